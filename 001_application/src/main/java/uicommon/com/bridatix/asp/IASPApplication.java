package uicommon.com.bridatix.asp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The Application that the platform (IASPApplication2) and the app (ASPApplication) build on:
 * what the shared code asks of the running application, which it finds in the ServiceLocator.
 */
public abstract class IASPApplication extends Application implements Application.ActivityLifecycleCallbacks {

	/** Whether the player's classes are in the build; the app sets it at start. */
	public static boolean IS_EMBEDDED_PLAYER_INSTALLED = false;

	public static boolean IS_TABLET = false;

	/** The window flag read by reflection; null where the platform lacks it. */
	public static Integer PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;

	/** Set by the provider when the database is older than it can upgrade. */
	public static boolean isDbTooOld = false;

	/** Whether the device-to-device core (SCS, with its NTS server settings) is in the build. */
	public static boolean isScsUsed() {
		try {
			// Found by name, so this class needs no compile-time link to the core. Class.forName
			// also runs the class's static initializer on the first successful lookup.
			Class.forName("d2d.com.samsung.net.nat.NetworkTraversal");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public abstract boolean hasSoftKey();

	public abstract boolean isTablet();

	public abstract String getVersion();

	public abstract String getVersionHash();

	public abstract String getPlatformVersion();

	public abstract String getPlatformHash();

	public abstract void setInstalledPlatformVersion();

	public abstract void masterReset();

	public abstract void clearCaches();

	public abstract Activity getCurrentActivity();

	public abstract void uiExit();

	public abstract boolean isDebugMode();

	public abstract void setDebugMode(boolean isDebugMode);

	public abstract String getStringChinaFriendly(int resourceId);

	public abstract String getStringChinaFriendly(int resourceId, Object... formatArgs);

	public abstract String getLocalDeviceSeq();

	public abstract void setLocalDeviceSeq(String seq);

	public abstract void goHome();

	public abstract String getGUID();

	public abstract boolean wasHome();

	public abstract SharedPreferences getSharedPreferences();

	public abstract boolean isNScreenSupport();

	public abstract int getMemoryClass();

	public abstract int getActivityCount();

	public abstract boolean isLockSettingEnabled();

	public abstract void showDialog(Dialog dialog);

	public abstract void showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener);

	public abstract void dismissDialog(Dialog dialog);
}
