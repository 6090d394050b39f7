package platform.com.bridatix.asp.dws;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Signs the URLs of the local streaming proxy, so that it serves only URLs that this process built:
 * a timestamp and an HMAC (xsig) of the path and query, under a key made when the process starts,
 * are added to the query. The host is not signed, so a URL is checked as the proxy receives it.
 */
public class RequestSigningHelper {

	private static final String TIMESTAMP = "xts";
	private static final String SIGNATURE = "xsig";
	/**
	 * A signed URL serves for a day, long enough for a player to come back to it.
	 */
	private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;
	/**
	 * The key is new and random at each start of the process, so URLs signed in an earlier run
	 * fail the signature check.
	 */
	private static final byte[] KEY = new byte[32];

	static {
		new SecureRandom().nextBytes(KEY);
	}

	public static String signRequest(String url) throws MalformedURLException {
		// The timestamp goes in before the signature, so the signature covers it. "?" starts the
		// query only when the URL has none. For example, /a becomes /a?xts=<now> and /a?x=1
		// becomes /a?x=1&xts=<now>.
		final String signed = url + (new URL(url).getQuery() == null ? "?" : "&") + TIMESTAMP + "=" + System.currentTimeMillis();
		// getFile gives the path and query without the host; it is what isSignatureValid signs
		// again.
		return signed + "&" + SIGNATURE + "=" + sign(new URL(signed).getFile());
	}

	public static boolean isSignatureValid(String url) throws MalformedURLException {
		final String file = new URL(url).getFile();
		// The signature is the last parameter, so everything before the last "&xsig=" is what was
		// signed.
		final int at = file.lastIndexOf("&" + SIGNATURE + "=");
		// The offset skips the "&" and "=" around "xsig". The rest must equal the 64 hex digits of
		// the HMAC, with nothing after them.
		return at >= 0 && sign(file.substring(0, at)).equals(file.substring(at + SIGNATURE.length() + 2));
	}

	/**
	 * False only for a URL whose timestamp is unreadable, in the future or too old; an unsigned URL
	 * is left to the signature check.
	 */
	public static boolean isTimestampValid(String url) throws MalformedURLException {
		final String query = new URL(url).getQuery();
		if (query == null) {
			return true;
		}
		for (String param : query.split("&")) {
			if (param.startsWith(TIMESTAMP + "=")) {
				try {
					// A negative age means a timestamp in the future. MAX_AGE_MS is 86,400,000 ms.
					final long age = System.currentTimeMillis() - Long.parseLong(param.substring(TIMESTAMP.length() + 1));
					return age >= 0 && age <= MAX_AGE_MS;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}
		// Only the first xts parameter is read; a URL without one passes this check.
		return true;
	}

	private static String sign(String pathAndQuery) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			return Hex.encodeHexString(mac.doFinal(pathAndQuery.getBytes("UTF-8")));
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			// Java always provides HmacSHA256 and UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}
}
