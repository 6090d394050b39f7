package application.com.bridatix.asp.util;

import android.content.Context;

import application.com.sec.pcw.analytics.AnalyticsLogger;

/**
 * Usage events (a category and a label) from the screens, written to the statistics log that the
 * analytics uploader sends.
 */
public class AnalyticsManager {

	public static void logEvent(Context context, String category, String label) {
		// Category and label go to AnalyticsLogger as given.
		AnalyticsLogger.write(category, label);
	}
}
