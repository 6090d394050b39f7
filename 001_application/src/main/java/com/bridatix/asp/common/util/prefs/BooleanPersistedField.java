/*
 * Keeps one Boolean setting under a SharedPreferences key and gives PrefsPersistedField the typed
 * read and write that it calls.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class BooleanPersistedField extends PrefsPersistedField<Boolean> {
	public BooleanPersistedField(final SharedPreferences prefs, final String key, final Boolean defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected Boolean getValue(final SharedPreferences prefs, final String key, final Boolean defaultValue) {
		// The Boolean default is unboxed here, so a null default throws NullPointerException
		// instead of being returned.
		return prefs.getBoolean(key, defaultValue);
	}

	@Override
	protected void putValue(final SharedPreferences.Editor editor, final String key, final Boolean value) {
		editor.putBoolean(key, value);
	}
}
