/*
 * Keeps one typed preference cached in memory and writes it to SharedPreferences only when it
 * changes. The constructor reads the stored value once through the subclass's getValue hook. Later
 * reads return the cache, and each setter compares against the cache before calling the putValue
 * hook. A read-write lock guards the cache, so getters do not block each other while a setter
 * holds it exclusively.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ObjectUtils;

@SuppressWarnings( {
	"JavaDoc",
	"UnusedDeclaration"
})
public abstract class PrefsPersistedField<T> {

	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final SharedPreferences prefs;
	private final String key;
	private final T defaultValue;
	// Cached copy returned by getValue(); it can run ahead of storage if a caller's editor is
	// never applied.
	private T value;

	public PrefsPersistedField(final SharedPreferences prefs, final String key, final T defaultValue) {
		this.prefs = prefs;
		this.key = key;
		this.defaultValue = defaultValue;
		// Calls the subclass hook before the subclass constructor body runs, so overrides must not
		// rely on the subclass's own fields.
		this.value = getValue(prefs, key, defaultValue);
	}

	public T getValue() {
		lock.readLock().lock();
		try {
			return this.value;
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean setValue(final T value) {
		lock.writeLock().lock();
		try {
			final SharedPreferences.Editor editor = this.prefs.edit();
			final boolean changed = setValueInner(value, editor);
			editor.apply();
			return changed;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean setValue(final T value, final SharedPreferences.Editor editor) {
		lock.writeLock().lock();
		try {
			// Leaves the editor unapplied so the caller can batch several fields and then apply or
			// commit once.
			return setValueInner(value, editor);
		} finally {
			lock.writeLock().unlock();
		}
	}

	private boolean setValueInner(final T value, final SharedPreferences.Editor editor) {
		final boolean changed;
		// ObjectUtils.equals is null-safe, so setting the same value again, or null over null,
		// returns false and writes nothing.
		if (ObjectUtils.equals(this.value, value)) {
			changed = false;
		} else {
			this.value = value;
			putValue(editor, this.key, value);
			changed = true;
		}
		return changed;
	}

	public void resetToDefault() {
		setValue(this.defaultValue);
	}

	public void resetToDefault(final SharedPreferences.Editor editor) {
		setValue(this.defaultValue, editor);
	}

	protected abstract T getValue(SharedPreferences prefs, String key, T defaultValue);

	protected abstract void putValue(SharedPreferences.Editor editor, String key, T value);

}
