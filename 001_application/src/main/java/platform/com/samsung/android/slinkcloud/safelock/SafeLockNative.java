/*
 * Declares the Java entry points into the native "securejpeg" library, plus the int codes those
 * calls return, which the key manager compares results against. The key-creating calls return byte
 * arrays, which can be null on failure; the others return these codes.
 */
package platform.com.samsung.android.slinkcloud.safelock;

public class SafeLockNative {

    /**
     * These codes are public static but not final, so any code can reassign them at run time.
     */
    public static int SUCCESS = 1;
    public static int FAIL = 0;
    public static int PASSWORD_FAIL = -1;
    public static int VERIFY_FAIL = -2;
    public static int EXIST = 2;
    public static int NOT_EXIST = -3;
    public static int MASTER_KEY_NOT_EXIST = -4;
    public static int ENC_MASTER_KEY_NOT_EXIST = -5;

    public static native int set_enc_master_key(byte[] encMasterKey);

    public static native int is_exist_master_key();

    public static native int is_exist_enc_master_key();

    public static native int decrypt_master_key_with_whitebox(byte[] wbPassword);

    public static native int check_password(String password);

    public static native byte[] create_master_key(String password);

    public static native byte[] recreate_master_key(String currentPassword, String newPassword);

    public static native byte[] get_master_key_hash();

    public static native byte[] reset_master_key();

    public static native byte[] get_wb_password(String password);

    static {
        // The library loads when this class is first initialized. If it cannot be found, the JVM
        // throws UnsatisfiedLinkError, and no native call here can run.
        System.loadLibrary("securejpeg");
    }
}
