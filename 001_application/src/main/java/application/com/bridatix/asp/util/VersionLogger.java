package application.com.bridatix.asp.util;

import application.com.bridatix.asp.ASPApplication;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Logs the versions of the app and the platform once, when the application binds it at start.
 */
public class VersionLogger {
	private static final String TAG = "mfl_VersionLogger";

	public VersionLogger() {
		final ASPApplication app = ServiceLocator.get(ASPApplication.class);
		// When the locator has no application, nothing is logged and construction still succeeds.
		if (app != null) {
			Log.i(TAG, "app version: " + app.getVersion() + " (" + app.getVersionHash() + "), platform version: " + app.getPlatformVersion()
					+ " (" + app.getPlatformHash() + ")");
		}
	}
}
