/*
 * Keeps one String setting under a SharedPreferences key and gives PrefsPersistedField the typed
 * read and write that it calls.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class StringPersistedField extends PrefsPersistedField<String> {
	public StringPersistedField(final SharedPreferences prefs, final String key, final String defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected String getValue(final SharedPreferences prefs, final String key, final String defaultValue) {
		// A String needs no unboxing, so a null default is returned as it is when the key is
		// absent.
		return prefs.getString(key, defaultValue);
	}

	@Override
	protected void putValue(final SharedPreferences.Editor editor, final String key, final String value) {
		editor.putString(key, value);
	}
}
