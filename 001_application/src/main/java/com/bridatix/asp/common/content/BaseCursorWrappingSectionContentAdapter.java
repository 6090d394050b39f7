/*
 * Wraps a cursor in which each row describes one section, with a count column giving how many
 * items that section holds, and turns those counts into section offsets and lengths. loadDataImpl
 * asks the subclass's loadCursor for a new cursor, builds the SectionInfo list from it, and
 * returns both in a CursorWrappingLoadContext. finishLoad then closes the previous cursor and
 * installs the new one before handing the context to the base class, while cancelLoad closes a
 * cursor that will not be installed. Cursor methods forward to the installed cursor, with empty or
 * closed defaults when there is none.
 */
package com.bridatix.asp.common.content;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * Base implementation of the {@link SectionContentAdapter} interface which wraps a Cursor. The load process impliments a basic algorithm
 * which should be appropriate for most implementations. The cursor data returned by the sub class of this class must have a particular
 * column that contains the number of items in each section.
 *
 * @param <T>
 *            The ContentId type that this ContentAdapter supports.
 */
public abstract class BaseCursorWrappingSectionContentAdapter<T extends ContentId>
        extends BaseSectionContentAdapter<T> {

    /**
     * The installed section cursor, one row per section. It is null before the first load finishes
     * and after close, and it is closed when a later load replaces it.
     */
    private Cursor mCursor = null;

    protected BaseCursorWrappingSectionContentAdapter() {
        super();
    }

    protected BaseCursorWrappingSectionContentAdapter(Parcel parcel) throws BadParcelableException {
        super(parcel);
    }

    /**
     * @see com.bridatix.asp.common.content.SectionContentAdapter#isDataLoaded()
     */
    @Override
    public boolean isDataLoaded() {
        return mCursor != null;
    }

    /**
     * @see android.database.Cursor#getCount()
     */
    @Override
    public int getCount() {
        // With no cursor the delegates return empty defaults: count 0, position -1, failed moves,
        // null or 0 values, isNull true, and FIELD_TYPE_NULL.
        return (mCursor != null) ? mCursor.getCount() : 0;
    }

    /**
     * @see android.database.Cursor#getPosition()
     */
    @Override
    public int getPosition() {
        return (mCursor != null) ? mCursor.getPosition() : -1;
    }

    /**
     * @see android.database.Cursor#move(int)
     */
    @Override
    public boolean move(int offset) {
        return (mCursor != null) ? mCursor.move(offset) : false;
    }

    /**
     * @see android.database.Cursor#moveToPosition(int)
     */
    @Override
    public boolean moveToPosition(int position) {
        return (mCursor != null) ? mCursor.moveToPosition(position) : false;
    }

    /**
     * @see android.database.Cursor#moveToFirst()
     */
    @Override
    public boolean moveToFirst() {
        return (mCursor != null) ? mCursor.moveToFirst() : false;
    }

    /**
     * @see android.database.Cursor#moveToLast()
     */
    @Override
    public boolean moveToLast() {
        return (mCursor != null) ? mCursor.moveToLast() : false;
    }

    /**
     * @see android.database.Cursor#moveToNext()
     */
    @Override
    public boolean moveToNext() {
        return (mCursor != null) ? mCursor.moveToNext() : false;
    }

    /**
     * @see android.database.Cursor#moveToPrevious()
     */
    @Override
    public boolean moveToPrevious() {
        return (mCursor != null) ? mCursor.moveToPrevious() : false;
    }

    /**
     * @see android.database.Cursor#isFirst()
     */
    @Override
    public boolean isFirst() {
        return (mCursor != null) ? mCursor.isFirst() : false;
    }

    /**
     * @see android.database.Cursor#isLast()
     */
    @Override
    public boolean isLast() {
        return (mCursor != null) ? mCursor.isLast() : false;
    }

    /**
     * @see android.database.Cursor#isBeforeFirst()
     */
    @Override
    public boolean isBeforeFirst() {
        return (mCursor != null) ? mCursor.isBeforeFirst() : false;
    }

    /**
     * @see android.database.Cursor#isAfterLast()
     */
    @Override
    public boolean isAfterLast() {
        return (mCursor != null) ? mCursor.isAfterLast() : false;
    }

    /**
     * @see android.database.Cursor#getColumnIndex(java.lang.String)
     */
    @Override
    public int getColumnIndex(String columnName) {
        return (mCursor != null) ? mCursor.getColumnIndex(columnName) : -1;
    }

    /**
     * @see android.database.Cursor#getColumnIndexOrThrow(java.lang.String)
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        // This goes through getColumnIndex, so a missing cursor yields -1 and throws like an
        // unknown column.
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException(new StringBuilder("Column ").append(columnName)
                    .append(" not found.").toString());
        }
        return index;
    }

    /**
     * @see android.database.Cursor#getColumnName(int)
     */
    @Override
    public String getColumnName(int columnIndex) {
        return (mCursor != null) ? mCursor.getColumnName(columnIndex) : null;
    }

    /**
     * @see android.database.Cursor#getColumnNames()
     */
    @Override
    public String[] getColumnNames() {
        return (mCursor != null) ? mCursor.getColumnNames() : null;
    }

    /**
     * @see android.database.Cursor#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return (mCursor != null) ? mCursor.getColumnCount() : 0;
    }

    /**
     * @see android.database.Cursor#getBlob(int)
     */
    @Override
    public byte[] getBlob(int columnIndex) {
        return (mCursor != null) ? mCursor.getBlob(columnIndex) : null;
    }

    /**
     * @see android.database.Cursor#getString(int)
     */
    @Override
    public String getString(int columnIndex) {
        return (mCursor != null) ? mCursor.getString(columnIndex) : null;
    }

    /**
     * @see android.database.Cursor#copyStringToBuffer(int, android.database.CharArrayBuffer)
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        if (mCursor != null) {
            mCursor.copyStringToBuffer(columnIndex, buffer);
        }
    }

    /**
     * @see android.database.Cursor#getShort(int)
     */
    @Override
    public short getShort(int columnIndex) {
        return (mCursor != null) ? mCursor.getShort(columnIndex) : 0;
    }

    /**
     * @see android.database.Cursor#getInt(int)
     */
    @Override
    public int getInt(int columnIndex) {
        return (mCursor != null) ? mCursor.getInt(columnIndex) : 0;
    }

    /**
     * @see android.database.Cursor#getLong(int)
     */
    @Override
    public long getLong(int columnIndex) {
        return (mCursor != null) ? mCursor.getLong(columnIndex) : 0;
    }

    /**
     * @see android.database.Cursor#getFloat(int)
     */
    @Override
    public float getFloat(int columnIndex) {
        return (mCursor != null) ? mCursor.getFloat(columnIndex) : 0;
    }

    /**
     * @see android.database.Cursor#getDouble(int)
     */
    @Override
    public double getDouble(int columnIndex) {
        return (mCursor != null) ? mCursor.getDouble(columnIndex) : 0;
    }

    /**
     * @see android.database.Cursor#getType(int)
     */
    @Override
    public int getType(int columnIndex) {
        return (mCursor != null) ? mCursor.getType(columnIndex) : Cursor.FIELD_TYPE_NULL;
    }

    /**
     * @see android.database.Cursor#isNull(int)
     */
    @Override
    public boolean isNull(int columnIndex) {
        return (mCursor != null) ? mCursor.isNull(columnIndex) : true;
    }

    /**
     * @see android.database.Cursor#deactivate()
     */
    @Deprecated
    @Override
    public void deactivate() {
        // This is a full close, so isDataLoaded stays false until the next finishLoad.
        close();
    }

    /**
     * @see android.database.Cursor#close()
     */
    @Override
    public void close() {
        // Only this adapter's cursor is released, and the base class's close is not called.
        // Afterwards isDataLoaded is false and every delegate returns its default.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * @see android.database.Cursor#isClosed()
     */
    @Override
    public boolean isClosed() {
        return (mCursor != null) ? mCursor.isClosed() : true;
    }

    /**
     * @return The Cursor to be wrapped for data.
     */
    protected abstract Cursor loadCursor(Cursor oldCursor);

    /**
     * @see com.bridatix.asp.common.content.BaseSectionContentAdapter#loadDataImpl(android.database.Cursor)
     */
    @Override
    protected BaseSectionLoadContext loadDataImpl(Cursor oldCursor) {
        // A null from loadCursor gives a null context, which hasLoadToFinish rejects, so no cursor
        // is installed.
        CursorWrappingLoadContext loadContext = null;
        final Cursor newCursor = loadCursor(oldCursor);
        if (newCursor != null) {
            loadContext = new CursorWrappingLoadContext();
            loadContext.mLoadCursor = newCursor;
            // Pre-allocate our list so that we dont have to realloc later on.
            loadContext.mLoadSections = new ArrayList<BaseSectionContentAdapter.SectionInfo>(
                    newCursor.getCount());
            // Each offset is the running sum of the earlier section lengths. For counts 3, 5 and 2
            // the sections are (offset 0, length 3), (3, 5) and (8, 2). An empty cursor gives an
            // empty list, but it still returns a context.
            int offset = 0;
            if (newCursor.moveToFirst()) {
                // The count column is looked up once, only when there is at least one row. If
                // getCountFieldName names a column the cursor lacks, an IllegalArgumentException
                // leaves loadDataImpl.
                final int countColumn = newCursor.getColumnIndexOrThrow(getCountFieldName());
                do {
                    final SectionInfo section = new SectionInfo();
                    section.mOffset = offset;
                    section.mLength = newCursor.getInt(countColumn);
                    loadContext.mLoadSections.add(section);
                    // After the loop the new cursor sits past its last row, so readers must move
                    // it before reading values.
                    offset += section.mLength;
                } while (newCursor.moveToNext());
            }
        }
        return loadContext;
    }

    /**
     * @see com.bridatix.asp.common.content.BaseSectionContentAdapter#cancelLoad(java.lang.Object)
     */
    @Override
    public void cancelLoad(Object loadContext) {
        // The cursor of the discarded load is closed before the base class cancels. Nulling it
        // makes a repeated cancel on the same context do nothing.
        if (loadContext instanceof CursorWrappingLoadContext) {
            final CursorWrappingLoadContext context = (CursorWrappingLoadContext) loadContext;
            if (context.mLoadCursor != null) {
                context.mLoadCursor.close();
                context.mLoadCursor = null;
            }
        }
        super.cancelLoad(loadContext);
    }

    /**
     * @see com.bridatix.asp.common.content.BaseSectionContentAdapter#hasLoadToFinish(java.lang.Object)
     */
    @Override
    public boolean hasLoadToFinish(Object loadContext) {
        // This is true only for contexts built by loadDataImpl; a null context returns false.
        return loadContext instanceof CursorWrappingLoadContext;
    }

    /**
     * @see com.bridatix.asp.common.content.SectionContentAdapter#finishLoad(java.lang.Object)
     */
    @Override
    public void finishLoad(Object context) {
        // The old cursor is closed before the new one is installed. The base class's finishLoad
        // runs afterwards, so the new cursor is already in place when it does.
        if (context instanceof CursorWrappingLoadContext) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = ((CursorWrappingLoadContext) context).mLoadCursor;
        }
        super.finishLoad(context);
    }

    /**
     * Holds the pending cursor between loadDataImpl and finishLoad or cancelLoad. The section list
     * comes from BaseSectionLoadContext.
     */
    protected static class CursorWrappingLoadContext extends BaseSectionLoadContext {
        public Cursor mLoadCursor;
    }
}
