/*
 * Persists an enum constant in SharedPreferences as its name() string, giving PrefsPersistedField
 * the hooks it uses to load and save the value.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class EnumPersistedField<T extends Enum<T>> extends PrefsPersistedField<T> {
	public EnumPersistedField(final SharedPreferences prefs, final String key, final T defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected T getValue(final SharedPreferences prefs, final String key, final T defaultValue) {
		final String name = prefs.getString(key, defaultValue.name());
		T result = defaultValue;
		try {
			// The enum class comes from the default constant, so the default must not be null; a
			// stored name that matches no constant makes valueOf throw, and the default is
			// returned instead.
			result = Enum.valueOf(defaultValue.getDeclaringClass(), name);
		} catch (IllegalArgumentException ignored) {
			// unknown stored name: keep the default value
		}
		return result;
	}

	@Override
	protected void putValue(final SharedPreferences.Editor editor, final String key, final T value) {
		editor.putString(key, value.name());
	}
}
