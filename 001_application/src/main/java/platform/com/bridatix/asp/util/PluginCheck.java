/*
 * Probes once for a marker class and caches whether it loaded; later calls return the cached flag
 * without loading the class again.
 */
package platform.com.bridatix.asp.util;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;

public class PluginCheck {
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CLOUD;
	private static final String TAG = "mfl_PluginCheck";
	private static boolean isInited = false;
	private static boolean isPluginPreloaded = false;	
	
	public static boolean isPluginPreloaded() {
		boolean ret = true;
		if (isInited) {
			ret = isPluginPreloaded;
		} else {
			// Throwable is caught because Class.forName also initializes the class, so linkage or
			// static initializer errors count as not preloaded.
			try {
				Class<?>	cls = Class.forName("com.bridatix.cloud.preload.PreloadMarker");
				if (cls != null) {
					isPluginPreloaded = true;
				}
			} catch (Throwable e) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {Log.v(TAG, "::isPluginPreloaded:" + e.toString());}
				isPluginPreloaded = false;
			}

			if (LOG_LEVEL.value() <= Log.INFO) {Log.i(TAG, "::isPluginPreloaded: " + isPluginPreloaded);}
			ret = isPluginPreloaded;
			isInited = true;
		}
		return ret;
	}
}
