/*
 * Stand-in for the native "SLPF_security" library behind com.sec.pcw.server.NativeCall, which
 * ships nowhere here: AES (CBC, random IV ahead of the text) under the library's own key, in
 * URL-safe Base64. Registered as a Robolectric shadow (robolectric.properties "shadows=").
 */
package stubs.securejpeg;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.sec.pcw.server.NativeCall", isInAndroidSdk = false)
public class ShadowNativeCall {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected static String encryptAESUrl(String value) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Null for a text that this key did not encrypt. */
    @Implementation
    protected static String decryptAESUrl(String value) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(value);
            byte[] data = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("SLPF_security".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
