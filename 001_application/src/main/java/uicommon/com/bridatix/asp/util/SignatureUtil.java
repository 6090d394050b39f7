package uicommon.com.bridatix.asp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * OAuth 1.0 request signing with HMAC-SHA1, as the portal's security headers carry it.
 */
public class SignatureUtil {

	/**
	 * METHOD&url&params: the query parameters ("a=1&b=2") and the OAuth values ("k=v,k=v"),
	 * sorted, each part percent-encoded; a body is appended as a last encoded part.
	 */
	public static String buildBaseString(String method, String url, String urlParams, String authValue, String body)
			throws UnsupportedEncodingException {
		List<String> params = new ArrayList<String>();
		// defaultString turns null into "", and split drops empty tokens, so "a=1&&b=2" gives two
		// parameters and null gives none.
		for (String param : StringUtils.split(StringUtils.defaultString(urlParams), '&')) {
			params.add(param);
		}
		for (String param : StringUtils.split(StringUtils.defaultString(authValue), ',')) {
			params.add(param);
		}
		// Whole "k=v" strings are sorted in String order, so by name and then by value: "b=2",
		// "a=1" becomes "a=1", "b=2".
		Collections.sort(params);
		// The method is upper-cased. The URL and the joined parameters are each encoded once, so
		// the joining "&" and "=" become %26 and %3D.
		StringBuilder base = new StringBuilder(method.toUpperCase()).append('&').append(encode(url)).append('&')
				.append(encode(StringUtils.join(params, '&')));
		if (StringUtils.isNotEmpty(body)) {
			base.append('&').append(encode(body));
		}
		return base.toString();
	}

	/** Base64 of HMAC-SHA1 over the base string, keyed "&" + the token secret (no consumer secret). */
	public static String getSignature(String tokenSecret, String baseString) throws GeneralSecurityException, UnsupportedEncodingException {
		// The part before "&" is empty. A null token secret gives the key "&".
		String key = "&" + encode(StringUtils.defaultString(tokenSecret));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// NO_WRAP keeps the signature on one line for the header.
		return android.util.Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
	}

	private static String encode(String text) throws UnsupportedEncodingException {
		// URLEncoder does form encoding; the replacements turn it into plain percent-encoding. For
		// example, "a b*~" becomes "a%20b%2A~".
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
