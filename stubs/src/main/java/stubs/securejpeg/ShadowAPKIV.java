/*
 * Stand-in for the start-up check of the native "securejpeg" library (APKIV), which ships nowhere
 * here. Registered as a Robolectric shadow (robolectric.properties "shadows="), so the app's calls
 * reach it where System.loadLibrary would have bound the library.
 */
package stubs.securejpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "platform.com.samsung.android.slinkcloud.safelock.APKIV", isInAndroidSdk = false)
public class ShadowAPKIV {
    static final int STATUS_SUCCESS = 0;
    static final int STATUS_NO_INIT = 3;
    static final int STATUS_NO_VERIFY = 4;
    static final int STATUS_NULL_ARGUMENT = 5;
    static final int STATUS_NATIVE_EXCEPTION = 6;

    static boolean initialized;
    static int status = STATUS_NO_INIT;

    /** The app's package, its code and its cache folder: the key store works only after this. */
    @Implementation
    protected static int swmaze_init(String codePath, String packageName, String libPath, String cachePath, int log) {
        if (codePath == null || packageName == null || cachePath == null) {
            return status = STATUS_NULL_ARGUMENT;
        }
        initialized = true;
        return status = STATUS_SUCCESS;
    }

    @Implementation
    protected static int swmaze_get_status() {
        return status;
    }

    /** The status a key store call sets: no init, or the call's own outcome. */
    static boolean check() {
        if (!initialized) {
            status = STATUS_NO_INIT;
            return false;
        }
        status = STATUS_SUCCESS;
        return true;
    }
}
