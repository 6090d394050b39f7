package com.bridatix.asp.common.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * Describes an intent for log messages.
 */
public class IntentHelper {

	/** The intent's own description followed by every extra as key=value. */
	public static String intentToString(final Intent intent) {
		if (intent == null) {
			return "null";
		}
		final StringBuilder result = new StringBuilder(intent.toString());
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			result.append(" extras:");
			for (final String key : extras.keySet()) {
				// Values are printed through their toString, so extras appear in full in the log.
				// The order follows the bundle's key set, not the order in which extras were put.
				result.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		return result.toString();
	}
}
