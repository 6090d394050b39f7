package uicommon.com.bridatix.asp.util;

/**
 * Base64 without line breaks, as the AES helpers put keys and cipher text into text.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		// NO_WRAP keeps the text on one line with no trailing newline; decode uses the same flag.
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
	}
}
