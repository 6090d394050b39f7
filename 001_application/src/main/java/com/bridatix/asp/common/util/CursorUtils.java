package com.bridatix.asp.common.util;

import android.database.Cursor;

/**
 * Reads the current row of a cursor by column name. A missing column gives 0, false or null; the
 * "OrThrow" variants throw IllegalArgumentException instead.
 */
public class CursorUtils {

	/** Rows whose time column lies within this many seconds of now count as recently modified. */
	private static final long RECENTLY_MODIFIED_SECONDS = 24 * 60 * 60;

	public static int getInt(final Cursor cursor, final String columnName) {
		final int index = cursor.getColumnIndex(columnName);
		// getColumnIndex gives -1 for a missing column.
		return index < 0 ? 0 : cursor.getInt(index);
	}

	public static long getLong(final Cursor cursor, final String columnName) {
		final int index = cursor.getColumnIndex(columnName);
		return index < 0 ? 0 : cursor.getLong(index);
	}

	public static String getString(final Cursor cursor, final String columnName) {
		final int index = cursor.getColumnIndex(columnName);
		return index < 0 ? null : cursor.getString(index);
	}

	public static boolean getBoolean(final Cursor cursor, final String columnName) {
		// Any non-zero value counts as true.
		return getInt(cursor, columnName) != 0;
	}

	public static int getIntOrThrow(final Cursor cursor, final String columnName) {
		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
		return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
	}

	public static String getStringOrThrow(final Cursor cursor, final String columnName) {
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}

	/** A missing column counts as null. */
	public static boolean isNull(final Cursor cursor, final String columnName) {
		final int index = cursor.getColumnIndex(columnName);
		return index < 0 || cursor.isNull(index);
	}

	/** The column holds epoch seconds, as MediaStore's date_added and date_modified do. */
	public static boolean isRecentlyModified(final Cursor cursor, final String columnName) {
		final long seconds = getLong(cursor, columnName);
		// 0 or less, as from a missing column, never counts. With now at 1,000,000 s, a value of
		// 950,000 is 50,000 s old and counts; times in the future count too.
		return seconds > 0 && System.currentTimeMillis() / 1000 - seconds < RECENTLY_MODIFIED_SECONDS;
	}
}
