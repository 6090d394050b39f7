/*
 * Encrypts and decrypts strings with AES in CBC mode, using keys derived from device values. The
 * Context overloads derive a primary key from DeviceIDProviderSLPF.getContentKey and a candidate
 * key from getCandidateKey. Each key is an MD5 digest of a seed text plus the device value,
 * Base64-encoded and then used as raw key bytes. The three-argument methods try the primary key
 * and fall back to the candidate key if anything throws. The two-argument methods do the actual
 * cipher work and rethrow their errors.
 */
package platform.com.sec.pcw.service;

import android.content.Context;

import com.bridatix.asp.common.util.AspLogLevels;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uicommon.com.bridatix.asp.util.Base64;
import uicommon.com.bridatix.asp.util.Log;

public class AESCryptoSLPF {
    private static final String TAG = "mfl_AESCrypto";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * The transformation string also serves as the SecretKeySpec algorithm name below.
     */
    private static final String algorithm = "AES/CBC/PKCS5Padding";
    /**
     * Every encrypt and decrypt call uses this same IV, so data encrypted here decrypts only with
     * this IV and the matching key.
     */
    private static final byte[] iv = { (byte) 0x3e, (byte) 0xb5, (byte) 0x01, (byte) 0x45,
            (byte) 0xe4, (byte) 0xf8, (byte) 0x75, (byte) 0x3f,
            (byte) 0x08, (byte) 0x9d, (byte) 0x9f, (byte) 0x57,
            (byte) 0x3b, (byte) 0x63, (byte) 0xef, (byte) 0x4b };

    /**
     * Both keys are derived before any decryption. A failure deriving either one is logged and
     * rethrown, with no fallback.
     */
    public static String decryptAES(Context mContext, String content) throws Exception {
        try {            
            String skey = generateContentKey(mContext);
            String candidate = generateCandidateKey(mContext);
            return decryptAES(skey, candidate, content);
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::decryptAES:", e);
            }
            throw e;
        }
    }

    /**
     * content must be Base64 text. The key is the UTF-8 bytes of skey, whose length must be a
     * valid AES key size (16, 24 or 32 bytes). A wrong key usually fails in doFinal on bad
     * padding, and the error is rethrown.
     */
    public static String decryptAES(String skey, String content) throws Exception {
        try {
            byte[] encrypted = Base64.decode(content.getBytes("UTF-8"));
            SecretKey key = new SecretKeySpec(skey.getBytes("UTF-8"), algorithm);
            AlgorithmParameterSpec iv2 = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, iv2);
            byte[] decrypted = cipher.doFinal(encrypted);

            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::decryptAES:", e);
            }
            throw e;
        }
    }

    /**
     * Any failure with skey, including a null key or bad input, is logged and retried once with
     * candidate through the two-argument overload. If that also fails, its exception propagates.
     * Content that is not valid Base64 therefore fails twice.
     */
    public static String decryptAES(String skey, String candidate, String content) throws Exception {
        try {
            byte[] encrypted = Base64.decode(content.getBytes("UTF-8"));
            SecretKey key = new SecretKeySpec(skey.getBytes("UTF-8"), algorithm);
            AlgorithmParameterSpec iv2 = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, iv2);
            byte[] decrypted = cipher.doFinal(encrypted);

            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::decryptAES:", e);
            }
            // If failed to decrypt, try again with candidate key
            return decryptAES(candidate, content);
        }
    }

    /**
     * Computes the same two keys as decryptAES(Context, String), so text encrypted here decrypts
     * there on the same device.
     */
    public static String encryptAES(Context mContext, String content) throws Exception {
        try {
            String skey = generateContentKey(mContext);
            String candidate = generateCandidateKey(mContext);
            return encryptAES(skey, candidate, content);
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::encryptAES:", e);
            }
            throw e;
        }
    }

    /**
     * Returns Base64 text of the ciphertext, or null if the Base64 encoder returns null.
     * Encryption failures are logged and rethrown.
     */
    public static String encryptAES(String skey, String content) throws Exception {
        String enc = null;
        try {
            SecretKey key = new SecretKeySpec(skey.getBytes("UTF-8"), algorithm);
            AlgorithmParameterSpec iv2 = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv2);
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            byte[] base64Encrypted = Base64.encode(encrypted);

            enc = base64Encrypted == null ? null : new String(base64Encrypted, "UTF-8");
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::encryptAES:", e);
            }
            throw e;
        }
        return enc;
    }

    /**
     * The candidate is tried only when encrypting with skey throws, for example on a null key or
     * an invalid key length. Otherwise the output always comes from skey.
     */
    public static String encryptAES(String skey, String candidate, String content) throws Exception {
        String enc = null;
        try {
            SecretKey key = new SecretKeySpec(skey.getBytes("UTF-8"), algorithm);
            AlgorithmParameterSpec iv2 = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv2);
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            byte[] base64Encrypted = Base64.encode(encrypted);

            enc = base64Encrypted == null ? null : new String(base64Encrypted, "UTF-8");
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::encryptAES:", e);
            }
            
            // if failed to encrypt, try to encrypt with candidate
            enc = encryptAES(candidate, content);
        }
        return enc;
    }

    /**
     * The 16-byte MD5 digest encodes to 24 characters in padded Base64, which gives a 24-byte AES
     * key once the string's bytes are taken. The same device value always yields the same key.
     */
    public static String generateContentKey(Context mContext) throws Exception {
        String returnVal = null;
        try {
            String key = "CONTENT_ENCRYPT_KEY_SEED_TEXT";
            key += DeviceIDProviderSLPF.getContentKey(mContext);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key.getBytes("UTF-8"));
            byte[] base64Encrypted = Base64.encode(md5.digest());
            returnVal = base64Encrypted == null ? 
                    null : new String(base64Encrypted, "UTF-8");
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::generateContentKey:", e);
            }
            throw e;
        }
        
        return returnVal;
    }

    /**
     * Identical to generateContentKey except for the device value it appends, so the two keys
     * differ only when those device values differ.
     */
    public static String generateCandidateKey(Context mContext)
            throws Exception {
        String returnVal = null;
        try {
            String key = "CONTENT_ENCRYPT_KEY_SEED_TEXT";
            key += DeviceIDProviderSLPF.getCandidateKey(mContext);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key.getBytes("UTF-8"));
            byte[] base64Encrypted = Base64.encode(md5.digest());
            returnVal = base64Encrypted == null ? 
                    null : new String(base64Encrypted, "UTF-8");
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::generateCandidateKey:", e);
            }
            throw e;
        }
        
        return returnVal;
    }
}
