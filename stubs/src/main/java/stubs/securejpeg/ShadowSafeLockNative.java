/*
 * Stand-in for the key store of the native "securejpeg" library (SafeLockNative), which ships
 * nowhere here. Registered as a Robolectric shadow (robolectric.properties "shadows="). The master
 * key is 16 random bytes; the stored form is salt(16) + AES(KEK, master key + its check value),
 * 48 bytes, where KEK = PBKDF2(password, salt). Only a password (or the KEK that it gives, the
 * "whitebox password") opens it; the open master key stays in this process for Sjpeg.
 */
package stubs.securejpeg;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "platform.com.samsung.android.slinkcloud.safelock.SafeLockNative", isInAndroidSdk = false)
public class ShadowSafeLockNative {
    static final int SUCCESS = 1;
    static final int PASSWORD_FAIL = -1;
    static final int VERIFY_FAIL = -2;
    static final int EXIST = 2;
    static final int NOT_EXIST = -3;
    static final int ENC_MASTER_KEY_NOT_EXIST = -5;

    private static final int KEY_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] encMasterKey;
    private static byte[] masterKey;

    @Implementation
    protected static int set_enc_master_key(byte[] key) {
        if (!ShadowAPKIV.check() || key == null || key.length != 3 * KEY_SIZE) {
            return VERIFY_FAIL;
        }
        // An all-zero key is the reset form: no key.
        encMasterKey = isZero(key) ? null : key.clone();
        masterKey = null;
        return SUCCESS;
    }

    @Implementation
    protected static int is_exist_enc_master_key() {
        return encMasterKey != null ? EXIST : NOT_EXIST;
    }

    @Implementation
    protected static int check_password(String password) {
        if (!ShadowAPKIV.check()) {
            return VERIFY_FAIL;
        }
        if (encMasterKey == null) {
            return ENC_MASTER_KEY_NOT_EXIST;
        }
        return open(kek(password, Arrays.copyOf(encMasterKey, KEY_SIZE)));
    }

    @Implementation
    protected static int decrypt_master_key_with_whitebox(byte[] wbPassword) {
        if (!ShadowAPKIV.check()) {
            return VERIFY_FAIL;
        }
        if (encMasterKey == null) {
            return ENC_MASTER_KEY_NOT_EXIST;
        }
        return open(wbPassword);
    }

    /** The key encryption key of the stored master key, made from the password. */
    @Implementation
    protected static byte[] get_wb_password(String password) {
        if (!ShadowAPKIV.check() || encMasterKey == null) {
            return null;
        }
        return kek(password, Arrays.copyOf(encMasterKey, KEY_SIZE));
    }

    @Implementation
    protected static byte[] create_master_key(String password) {
        if (!ShadowAPKIV.check() || password == null || password.isEmpty()) {
            return null;
        }
        byte[] key = new byte[KEY_SIZE];
        RANDOM.nextBytes(key);
        return seal(key, password);
    }

    @Implementation
    protected static byte[] recreate_master_key(String currentPassword, String newPassword) {
        if (check_password(currentPassword) != SUCCESS || newPassword == null || newPassword.isEmpty()) {
            return null;
        }
        return seal(masterKey, newPassword);
    }

    /** The first 16 bytes of SHA-256 of the open master key; zeros while it is closed. */
    @Implementation
    protected static byte[] get_master_key_hash() {
        if (!ShadowAPKIV.check()) {
            return null;
        }
        return masterKey == null ? new byte[KEY_SIZE] : hash(masterKey);
    }

    /** The open master key, for Sjpeg; null until a password opened it. */
    static byte[] masterKey() {
        return masterKey;
    }

    static byte[] hash(byte[] key) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), KEY_SIZE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the master key; a wrong password closes it. */
    private static int open(byte[] kek) {
        masterKey = null;
        if (kek == null || kek.length != KEY_SIZE) {
            return PASSWORD_FAIL;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, kek, Arrays.copyOfRange(encMasterKey, KEY_SIZE, 3 * KEY_SIZE));
        byte[] key = Arrays.copyOf(plain, KEY_SIZE);
        if (!MessageDigest.isEqual(hash(key), Arrays.copyOfRange(plain, KEY_SIZE, 2 * KEY_SIZE))) {
            return PASSWORD_FAIL;
        }
        masterKey = key;
        return SUCCESS;
    }

    private static byte[] seal(byte[] key, String password) {
        byte[] salt = new byte[KEY_SIZE];
        RANDOM.nextBytes(salt);
        byte[] plain = Arrays.copyOf(key, 2 * KEY_SIZE);
        System.arraycopy(hash(key), 0, plain, KEY_SIZE, KEY_SIZE);
        byte[] sealed = Arrays.copyOf(salt, 3 * KEY_SIZE);
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, kek(password, salt), plain), 0, sealed, KEY_SIZE, 2 * KEY_SIZE);
        return sealed;
    }

    private static byte[] kek(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(String.valueOf(password).toCharArray(), salt, 10000, 8 * KEY_SIZE);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[KEY_SIZE]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isZero(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
