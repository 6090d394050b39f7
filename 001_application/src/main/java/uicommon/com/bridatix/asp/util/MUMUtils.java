package uicommon.com.bridatix.asp.util;

import android.content.Context;
import android.os.UserManager;

/**
 * Multi-user checks: the app's services run for the device's owner only.
 */
public class MUMUtils {

	public static boolean isOwnner(Context context) {
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		// A missing UserManager counts as the owner, so the services still run.
		return userManager == null || userManager.isSystemUser();
	}
}
