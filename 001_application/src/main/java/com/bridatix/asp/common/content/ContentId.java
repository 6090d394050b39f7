/*
 * Parcelable row identity, filled from a cursor and compared against cursor rows.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcelable;

public interface ContentId extends Parcelable {

    void setValues(Cursor sourceCursor);

    boolean equalsCursorValues(Cursor cursor);

}
