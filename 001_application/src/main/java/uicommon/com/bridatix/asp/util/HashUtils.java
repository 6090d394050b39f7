/*
 * Returns the SHA-1 digest of a string's UTF-8 bytes as lower-case hex, using HexUtils.
 */
package uicommon.com.bridatix.asp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of text as hexadecimal.
 */
public class HashUtils {

	/**
	 * A 20-byte digest gives 40 hex characters.
	 */
	public static String shaOne(String text) throws NoSuchAlgorithmException {
		return HexUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
