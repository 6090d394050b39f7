/*
 * Stores a Date in SharedPreferences as its epoch milliseconds, giving PrefsPersistedField the
 * read and write hooks it uses to load and save the cached value.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

import java.util.Date;

public class DatePersistedField extends PrefsPersistedField<Date> {
	public DatePersistedField(final SharedPreferences prefs, final String key, final Date defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected Date getValue(final SharedPreferences prefs, final String key, final Date defaultValue) {
		// A missing key falls back to the default's milliseconds, so the default must not be null.
		return new Date(prefs.getLong(key, defaultValue.getTime()));
	}

	@Override
	protected void putValue(final SharedPreferences.Editor editor, final String key, final Date value) {
		editor.putLong(key, value.getTime());
	}
}
