package platform.com.bridatix.asp.util;

import android.os.Environment;

import java.io.File;

/**
 * Where the product is sold, and where its removable card is mounted.
 */
public class MFLEnvironmentSLPF {

	public static boolean isRunningOnChinaProduct() {
		// True only for the sales codes that UtilityPluginSLPF maps to "cn".
		return "cn".equals(UtilityPluginSLPF.getSalesCodeRegion());
	}

	public static boolean isRunningOnKoreaProduct() {
		return "kr".equals(UtilityPluginSLPF.getSalesCodeRegion());
	}

	/**
	 * The removable card's folder beside the primary external storage.
	 */
	public static File getExternalStorageDirectorySd() {
		// A fixed folder name; nothing here checks that a card is mounted there.
		return new File(Environment.getExternalStorageDirectory(), "external_sd");
	}
}
