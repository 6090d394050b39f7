/*
 * find skips a null array and null bundles; when no bundle has the key, each getter returns its
 * default (false, the given int, or null).
 */
package uicommon.com.bridatix.asp.util;

import android.os.Bundle;

/**
 * Reads a value from the first of several bundles (saved state, arguments, ...) that holds the key.
 */
public class BundleReadingUtils {

	private static Bundle find(String key, Bundle... bundles) {
		if (bundles != null) {
			for (Bundle bundle : bundles) {
				if (bundle != null && bundle.containsKey(key)) {
					return bundle;
				}
			}
		}
		return null;
	}

	public static boolean getBoolean(String key, Bundle... bundles) {
		return getBoolean(key, false, bundles);
	}

	public static boolean getBoolean(String key, boolean defaultValue, Bundle... bundles) {
		Bundle bundle = find(key, bundles);
		return bundle == null ? defaultValue : bundle.getBoolean(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue, Bundle... bundles) {
		Bundle bundle = find(key, bundles);
		return bundle == null ? defaultValue : bundle.getInt(key, defaultValue);
	}

	public static String getString(String key, Bundle... bundles) {
		Bundle bundle = find(key, bundles);
		// A bundle that holds the key with a null value still stops the search, so later bundles
		// are not read and null is returned.
		return bundle == null ? null : bundle.getString(key);
	}
}
