/*
 * Loads the native securejpeg library when the class is first initialized and exposes two native
 * entry points, swmaze_init and swmaze_get_status, plus integer status codes 0 to 6.
 */
package platform.com.samsung.android.slinkcloud.safelock;

public class APKIV {
    static {
        System.loadLibrary("securejpeg");
    }

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_IV_FAIL = 1;
    public static final int STATUS_AD_FAIL = 2;
    public static final int STATUS_NO_INIT = 3;
    public static final int STATUS_NO_VERIFY = 4;
    public static final int STATUS_NULL_ARGUMENT = 5;
    public static final int STATUS_NATIVE_EXCEPTION = 6;

    public native static int swmaze_init(String key, String iv, String aad, String key2, int encrypt);
    public native static int swmaze_get_status();
}
