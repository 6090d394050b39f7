package application.com.bridatix.asp.util;

import android.view.WindowManager;

import application.com.bridatix.asp.ASPApplication;

/**
 * This class is for calling framework-level APIs that are not backwards-compatible. All calls must occur in a safe
 * manner so as not to cause a crash during startup if they are not present.
 */
public class SafeFrameworkApiUtil {

    /**
     * XOR toggles the flag rather than setting it, so calling this twice clears it again. A field
     * or constant missing on an older framework is caught here and does not crash.
     */
    public static void setLayoutEnableStatusBar(WindowManager.LayoutParams lp) {
        try {
            lp.privateFlags = lp.privateFlags ^ ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
        }
    }


}
