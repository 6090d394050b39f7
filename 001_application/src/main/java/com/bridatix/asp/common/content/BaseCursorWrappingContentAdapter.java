/*
 * Adapts a Cursor to the content adapter API: each Cursor method is forwarded to mCursor, and a
 * fixed fallback value is returned while no cursor is loaded. A load runs through doRequery, which
 * checks the load token, opens a cursor through the subclass's openCursor while the section
 * adapter holds its source read lock, lets the section adapter compute sections from it, and then
 * finds the rows of the current selections, packing it all into a CursorLoadContext.
 * finishDataLoad swaps that cursor in, closing the old one and moving the content observer across,
 * and cancelLoad closes a cursor that will not be used. The observer turns cursor change callbacks
 * into data-set-changed notifications, and it exists only after initContext has run.
 */
package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;

import com.bridatix.asp.common.util.IntVector;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @param <T>
 *            The ContentId type that this ContentAdapter supports.
 */
public abstract class BaseCursorWrappingContentAdapter<T extends ContentId> extends BaseContentAdapter<T> {
    private static final Logger logger = LoggerFactory.getLogger(BaseCursorWrappingContentAdapter.class);

    /**
     * The cursor that readers see. It is null until the first load finishes and again after close.
     * The adapter owns it and closes it when it is replaced or closed.
     */
    protected Cursor mCursor = null;
    /**
     * One observer is shared by every cursor this adapter wraps. registerCursor and
     * unregisterCursor pass whatever this field holds, so it stays null until initContext runs.
     */
    private ContentObserver mContentObserver = null;

    protected BaseCursorWrappingContentAdapter() {
        super();
    }

    protected BaseCursorWrappingContentAdapter(final Parcel parcel) throws BadParcelableException {
        super(parcel);
    }

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#initContext(android.content.Context)
     */
    @Override
    public void initContext(final Context context) {
        super.initContext(context);
        // The guard keeps one observer across repeated initContext calls, so unregisterCursor on
        // an existing cursor still removes the same instance that was registered on it.
        if (mContentObserver == null) {
            mContentObserver = new ContentObserver(mHandler) {
                /**
                 * @see android.database.ContentObserver#onChange(boolean)
                 */
                @Override
                public void onChange(final boolean selfChange) {
                    // Change callbacks arrive through mHandler and are passed on as a
                    // data-set-changed notification to the adapter's listeners.
                    notifyListenersDataSetChanged();
                }
            };
        }
    }

    // ------------- Methods that are delegated directly to mCursor ------------------------

    /**
     * @see android.database.Cursor#getCount()
     */
    @Override
    public int getCount() {
        // With no cursor, every delegate makes the adapter look like an empty, closed result:
        // count 0, position -1, moves fail, getters return null or 0, isNull returns true, and
        // getType returns FIELD_TYPE_NULL.
        return (mCursor != null)
            ? mCursor.getCount()
            : 0;
    }

    /**
     * @see android.database.Cursor#getPosition()
     */
    @Override
    public int getPosition() {
        return (mCursor != null)
            ? mCursor.getPosition()
            : -1;
    }

    /**
     * @see android.database.Cursor#move(int)
     */
    @Override
    public boolean move(final int offset) {
        return (mCursor != null)
            ? mCursor.move(offset)
            : false;
    }

    /**
     * @see android.database.Cursor#moveToPosition(int)
     */
    @Override
    public boolean moveToPosition(final int position) {
        boolean bRet = false;

        // An empty cursor returns false without trying to move. Any exception from the cursor is
        // printed and reported as false, not thrown.
        if (mCursor != null && mCursor.getCount() > 0) {
            try {
                bRet = mCursor.moveToPosition(position);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return bRet;
    }

    /**
     * @see android.database.Cursor#moveToFirst()
     */
    @Override
    public boolean moveToFirst() {
        return (mCursor != null)
            ? mCursor.moveToFirst()
            : false;
    }

    /**
     * @see android.database.Cursor#moveToLast()
     */
    @Override
    public boolean moveToLast() {
        return (mCursor != null)
            ? mCursor.moveToLast()
            : false;
    }

    /**
     * @see android.database.Cursor#moveToNext()
     */
    @Override
    public boolean moveToNext() {
        return (mCursor != null)
            ? mCursor.moveToNext()
            : false;
    }

    /**
     * @see android.database.Cursor#moveToPrevious()
     */
    @Override
    public boolean moveToPrevious() {
        return (mCursor != null)
            ? mCursor.moveToPrevious()
            : false;
    }

    /**
     * @see android.database.Cursor#isFirst()
     */
    @Override
    public boolean isFirst() {
        return (mCursor != null)
            ? mCursor.isFirst()
            : false;
    }

    /**
     * @see android.database.Cursor#isLast()
     */
    @Override
    public boolean isLast() {
        return (mCursor != null)
            ? mCursor.isLast()
            : false;
    }

    /**
     * @see android.database.Cursor#isBeforeFirst()
     */
    @Override
    public boolean isBeforeFirst() {
        return (mCursor != null)
            ? mCursor.isBeforeFirst()
            : false;
    }

    /**
     * @see android.database.Cursor#isAfterLast()
     */
    @Override
    public boolean isAfterLast() {
        return (mCursor != null)
            ? mCursor.isAfterLast()
            : false;
    }

    /**
     * @see android.database.Cursor#getColumnIndex(java.lang.String)
     */
    @Override
    public int getColumnIndex(final String columnName) {
        return (mCursor != null)
            ? mCursor.getColumnIndex(columnName)
            : -1;
    }

    /**
     * @see android.database.Cursor#getColumnIndexOrThrow(java.lang.String)
     */
    @Override
    public int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
        // This goes through getColumnIndex, so a missing cursor yields -1 and throws just as an
        // unknown column does.
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException(new StringBuilder("Column ").append(columnName).append(" not found.").toString());
        }
        return index;
    }

    /**
     * @see android.database.Cursor#getColumnName(int)
     */
    @Override
    public String getColumnName(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getColumnName(columnIndex)
            : null;
    }

    /**
     * @see android.database.Cursor#getColumnNames()
     */
    @Override
    public String[] getColumnNames() {
        return (mCursor != null)
            ? mCursor.getColumnNames()
            : null;
    }

    /**
     * @see android.database.Cursor#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return (mCursor != null)
            ? mCursor.getColumnCount()
            : 0;
    }

    /**
     * @see android.database.Cursor#getBlob(int)
     */
    @Override
    public byte[] getBlob(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getBlob(columnIndex)
            : null;
    }

    /**
     * @see android.database.Cursor#getString(int)
     */
    @Override
    public String getString(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getString(columnIndex)
            : null;
    }

    /**
     * @see android.database.Cursor#copyStringToBuffer(int, android.database.CharArrayBuffer)
     */
    @Override
    public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
        if (mCursor != null) {
            mCursor.copyStringToBuffer(columnIndex, buffer);
        }
    }

    /**
     * @see android.database.Cursor#getShort(int)
     */
    @Override
    public short getShort(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getShort(columnIndex)
            : 0;
    }

    /**
     * @see android.database.Cursor#getInt(int)
     */
    @Override
    public int getInt(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getInt(columnIndex)
            : 0;
    }

    /**
     * @see android.database.Cursor#getLong(int)
     */
    @Override
    public long getLong(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getLong(columnIndex)
            : 0;
    }

    /**
     * @see android.database.Cursor#getFloat(int)
     */
    @Override
    public float getFloat(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getFloat(columnIndex)
            : 0;
    }

    /**
     * @see android.database.Cursor#getDouble(int)
     */
    @Override
    public double getDouble(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getDouble(columnIndex)
            : 0;
    }

    /**
     * @see android.database.Cursor#getType(int)
     */
    @Override
    public int getType(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.getType(columnIndex)
            : Cursor.FIELD_TYPE_NULL;
    }

    /**
     * @see android.database.Cursor#isNull(int)
     */
    @Override
    public boolean isNull(final int columnIndex) {
        return (mCursor != null)
            ? mCursor.isNull(columnIndex)
            : true;
    }

    /**
     * @see android.database.Cursor#deactivate()
     */
    @Deprecated
    @Override
    public void deactivate() {
        // This is treated as a full close: the cursor is released, and isDataLoaded stays false
        // until the next load finishes.
        close();
    }

    /**
     * @see android.database.Cursor#close()
     */
    @Override
    public void close() {
        // The observer is unregistered before the cursor is closed. Nulling the field makes
        // isDataLoaded false and sends every delegate to its fallback.
        super.close();
        if (mCursor != null) {
            unregisterCursor(mCursor);
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * @see android.database.Cursor#isClosed()
     */
    @Override
    public boolean isClosed() {
        return (mCursor != null)
            ? mCursor.isClosed()
            : true;
    }

    // -------- End Delegated Cursor methods --------------------------------------------------------

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#isDataLoaded()
     */
    @Override
    public boolean isDataLoaded() {
        return mCursor != null;
    }

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#getIdOfCurrentRow()
     */
    @Override
    protected T getIdOfCurrentRow() {
        // When there is no cursor, or it sits before the first row or after the last, the new id
        // is returned with no values set rather than null.
        T result = instantiateId();
        if (mCursor != null && !mCursor.isAfterLast() && !mCursor.isBeforeFirst()) {
            result.setValues(mCursor);
        }
        return result;
    }

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#getRowOfId(com.bridatix.asp.common.content.ContentId)
     */
    @Override
    public int getRowOfId(final T id) {
        return findRowOfId(id, mCursor);
    }

    /**
     * A linear scan from the first row compares each row with equalsCursorValues. It returns the
     * 0-based row index, or -1 for a null id, a missing, closed or empty cursor, or no match; for
     * example, a match on the third row returns 2. The scan moves the cursor, leaving it on the
     * matched row or past the end, so any code that relies on the position must move it back.
     */
    private int findRowOfId(final ContentId id, final Cursor cursor) {
        int result = -1;
        if (id == null) {
            result = -1;
        } else if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            int row = 0;
            do {
                if (id.equalsCursorValues(cursor)) {
                    result = row;
                    // All done.
                    break;
                }
                // isClosed is checked again before each step, so a cursor closed during the scan
                // ends it and returns -1.
                row++;
            } while (!cursor.isClosed() && cursor.moveToNext());
        }
        return result;
    }

    /**
     * Unregister the ContentObserver from the given cursor.
     *
     * @param cursor
     *            the Cursor to unregister the ContentObserver from.
     * @see Cursor#unregisterContentObserver(ContentObserver)
     */
    protected void unregisterCursor(final Cursor cursor) {
        cursor.unregisterContentObserver(mContentObserver);
    }
    /**
     * Register our ContentObserver with the given Cursor.
     *
     * @param cursor
     *            the Cursor to register the ContentObserver on.
     * @see Cursor#registerContentObserver(ContentObserver)
     */
    protected void registerCursor(final Cursor cursor) {
        cursor.registerContentObserver(mContentObserver);
    }

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#loadDataSynchronously()
     */
    @Override
    public void loadDataSynchronously() {
        // A destroyed adapter ignores load requests.
        if (isDestroyed()) {
            return;
        }

        super.loadDataSynchronously();

        // Passing false means no message is posted, and the context is applied here on the calling
        // thread. A null context from a failed or stale load still goes to finishDataLoad, where
        // the instanceof check leaves the current cursor in place.
        final CursorLoadContext loadContext = doRequery(false, getAndIncrementLoadToken());
        finishDataLoad(loadContext);
    }

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#finishDataLoad(java.lang.Object)
     */
    @Override
    protected void finishDataLoad(final Object loadContextObj) {
        // An exception from the base class's finish step is printed and swallowed, so the cursor
        // swap below still runs.
        try {
            super.finishDataLoad(loadContextObj);
        } catch (Exception e){
            e.printStackTrace();
        }

        if (loadContextObj instanceof CursorLoadContext) {
            final CursorLoadContext loadContext = (CursorLoadContext) loadContextObj;
            // The old cursor is unregistered and closed before it is replaced. If cancelLoad
            // already cleared the context's cursor, mCursor becomes null and the adapter reads as
            // unloaded.
            if (mCursor != null) {
                unregisterCursor(mCursor);
                mCursor.close();
            }
            mCursor = loadContext.mCursor;
            if (mCursor != null) {
                registerCursor(mCursor);
            }
        }

    }

    /**
     * @see com.bridatix.asp.common.content.BaseContentAdapter#cancelLoad(java.lang.Object)
     */
    @Override
    protected void cancelLoad(final Object loadContextObj) {
        // The pending cursor is closed so a discarded load does not keep it open. Nulling the
        // field stops a later finishDataLoad from installing a closed cursor.
        super.cancelLoad(loadContextObj);

        if (loadContextObj instanceof CursorLoadContext) {
            final CursorLoadContext loadContext = (CursorLoadContext) loadContextObj;
            if (loadContext.mCursor != null) {
                loadContext.mCursor.close();
                loadContext.mCursor = null;
            }
        }
    }

    /**
     * @param postLoadMessage
     *            Should a load finish/load failed message be posted to our message handler. True for an asynchronous load,
     *            false for a synchronous load.
     */
    protected CursorLoadContext doRequery(final boolean postLoadMessage, final int loadToken) {
        // Returns null when the token is stale, when openCursor returns null, or when an exception
        // is thrown before the context is built.
        CursorLoadContext result = null;
        // A request carrying an older token than the latest is dropped without opening a cursor.
        if (loadToken != getLoadToken()) {
            if (logger.isTraceEnabled()) {
                logger.trace("::doRequery Load token ({}) does not match the latest token ({}). Skipping load. {}.",
                        Integer.valueOf(loadToken), Integer.valueOf(getLoadToken()), toString());
            }
        } else {
            try {
                SectionContentAdapter<?> sectionAdapter = null;
                boolean searching = false;
                if (mSectionAdapter != null) {
                    // Save a reference to the section adapter so that we can release our read lock.
                    sectionAdapter = mSectionAdapter;
                    // The lock is held while the cursor is opened and the sections are computed
                    // from it, so both read the same source state.
                    sectionAdapter.acquireSourceReadLock();
                }
                try {
                    final Cursor newCursor = openCursor();
                    if (newCursor != null) {
                        result = new CursorLoadContext();
                        result.mCursor = newCursor;
                        result.mLoadToken = loadToken;
                        if (mSectionAdapter != null) {
                            // The section adapter builds its sections from the same new cursor
                            // while the read lock is still held.
                            result.mSectionLoadContext = mSectionAdapter.loadData(result.mCursor);
                        }
                    }
                } finally {
                    // The lock is released, and mIsLoading cleared, even when openCursor or the
                    // section load throws. Both happen before the selection scan below.
                    if (sectionAdapter != null) {
                        sectionAdapter.releaseSourceReadLock();
                    }
                    mIsLoading = false;
                }

                // The selection scan walks the rows once. Example: single id B, multi-selections
                // {A, C}, rows A, B, C, D. Row 0 matches A, so 0 is added; row 1 matches B, so the
                // single index becomes 1; row 2 matches C, which empties the set, and with
                // searching false the loop exits without reading D.
                if (result != null) {
                    // Find the rows of the current selections in the new cursor.
                    result.mSingleSelectedId = getSingleSelectedId();
                    if (result.mSingleSelectedId != null) {
                        searching = true;
                    }
                    T tempId = null;
                    if (isEditing()) {
                        // Multi-selections are restored only while editing. They are copied so
                        // that found ids can be removed without touching mMultiSelections; ids
                        // that are never found stay in the copy.
                        result.mMultiSelectedRows = new IntVector(20, 20, true, true);
                        result.mNotFoundMultiSelections = new HashSet<ContentId>(mMultiSelections);
                        // One id is reused for every row. Removing it from the HashSet depends on
                        // ContentId's equals and hashCode matching the stored selections.
                        tempId = instantiateId();
                    }
                    int row = 0;
                    // The loop runs until the single id is found (or there is none) and no
                    // multi-selection is left, or until the cursor runs out. row starts at 0 and
                    // counts moveToNext steps, so it matches cursor positions only if the cursor
                    // starts before its first row.
                    while (searching || (result.mNotFoundMultiSelections != null && result.mNotFoundMultiSelections.size() > 0)) {
                        if (result.mCursor.moveToNext()) {
                            if (searching) {
                                if (result.mSingleSelectedId.equalsCursorValues(result.mCursor)) {
                                    // Found the singly selected ID in the new cursor. Lets mark it.
                                    searching = false;
                                    result.mSingleSelectedIndex = row;
                                }
                            }
                            if (result.mNotFoundMultiSelections != null && result.mNotFoundMultiSelections.size() > 0) {
                                tempId.setValues(result.mCursor);
                                if (result.mNotFoundMultiSelections.remove(tempId)) {
                                    // Found one of the multi selections.
                                    result.mMultiSelectedRows.insert(row);
                                }
                            }
                        } else {
                            // The cursor has run out. Lets bail as fast as possible.
                            break;
                        }
                        row++;
                    }
                }

            } catch (Exception e) {
                // The error is logged and not rethrown; result keeps whatever value it had when
                // the exception was thrown.
                logger.error("::doRequery error loading data.", e);
            }
        }
        // An asynchronous caller gets one message: loaded with the context, or failed when it is
        // null, including the case of a stale token.
        if (postLoadMessage) {
            if (result != null) {
                postDataLoadedMessage(result);
            } else {
                postLoadFailedMessage();
            }
        }
        return result;
    }

    /**
     * Subclasses supply a fresh cursor here. It is called from doRequery while the section read
     * lock is held. A null return makes the load fail, and a returned cursor becomes owned by the
     * adapter.
     */
    protected abstract Cursor openCursor();

    /**
     * Carries the new cursor, together with the token, section context and selection results
     * inherited from LoadContext, until finishDataLoad installs it or cancelLoad closes it.
     */
    public static class CursorLoadContext extends LoadContext {
        public Cursor mCursor;

        protected CursorLoadContext() {
        }
    }
}
