package stubs.google;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Google's OAuth token service, which the sign-in on the device (the GoogleAuthUtil
 * stand-in) and Google's servers (DriveServer) share: a token names the account and scope that it
 * was issued for and carries a signature made with the service's own key (HMAC-SHA256 with a key
 * drawn at random for the process), so a server tells the tokens that the service issued, and for which account, from any other.
 */
public final class TokenService {
	private static final byte[] KEY = new byte[32];

	static {
		new SecureRandom().nextBytes(KEY);
	}

	private TokenService() {
	}

	/** A new token for the account and scope. */
	public static String issue(String account, String scope) {
		// Tokens made here never expire, unlike Google's access tokens, which last only a limited
		// time.
		final String body = Base64.getUrlEncoder().withoutPadding().encodeToString((account + '\n' + scope + '\n' + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
		return body + '.' + sign(body);
	}

	/** The account that the service issued the token for; null when it didn't issue it. */
	public static String account(String token) {
		final int dot = token.lastIndexOf('.');
		if (dot <= 0 || !MessageDigest.isEqual(sign(token.substring(0, dot)).getBytes(StandardCharsets.US_ASCII),
				token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII))) {
			return null;
		}
		return new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split("\n")[0];
	}

	private static String sign(String body) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
