/*
 * Keeps one Long setting under a SharedPreferences key and gives PrefsPersistedField the typed
 * read and write that it calls.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class LongPersistedField extends PrefsPersistedField<Long> {
	public LongPersistedField(final SharedPreferences prefs, final String key, final Long defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected Long getValue(final SharedPreferences prefs, final String key, final Long defaultValue) {
		// The default is unboxed here, and so is the value in putValue, so a null in either place
		// throws NullPointerException.
		return prefs.getLong(key, defaultValue);
	}

	@Override
	protected void putValue(final SharedPreferences.Editor editor, final String key, final Long value) {
		editor.putLong(key, value);
	}
}
