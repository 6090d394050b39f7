/*
 * Encodes bytes as lower-case hex, two digits per byte.
 */
package uicommon.com.bridatix.asp.util;

/**
 * Bytes as lower-case hexadecimal text.
 */
public class HexUtils {

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The 0xF masks undo sign extension, so byte -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
