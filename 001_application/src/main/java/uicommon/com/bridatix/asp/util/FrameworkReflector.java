package uicommon.com.bridatix.asp.util;

import android.app.ActionBar;

/**
 * Calls into framework methods that not every Android version has, by reflection.
 */
public class FrameworkReflector {

	/** ActionBar.setElevation, from Android 5.0. */
	public static void ActionBar_setElevation(ActionBar actionBar, float elevation) throws Exception {
		// On older versions getMethod throws NoSuchMethodException, which reaches the caller.
		ActionBar.class.getMethod("setElevation", float.class).invoke(actionBar, elevation);
	}
}
