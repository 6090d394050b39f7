package com.bridatix.asp.common.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

/**
 * The lint check is suppressed because an interface has no CREATOR; each implementation supplies
 * its own.
 */
@SuppressLint("ParcelCreator")
public interface SectionContentAdapter<T extends ContentId> extends Cursor, Parcelable {
    /**
     * Default name of the column that holds a per-section row count.
     */
    public static final String COUNT_FIELD = "_count";

    /**
     * Initializes the ContentAdapter with a Context. MUST be called after
     * construction or after restoring from a saved serialized state.
     *
     * @param context Context to use
     * @throws IllegalStateException if the ContentAdapter is already initialized
     */
    public void initContext(Context context) throws IllegalStateException;

    /**
     * Call when the ContentAdapter is no longer needed. The ContentAdapter cannot be reused
     * after calling this method.
     */
    public void destroy();

    public boolean isDestroyed();

    /**
     * @return true if data is loaded and false otherwise.
     */
    public boolean isDataLoaded();

    /**
     * If the section exists, returns its collapsed flag. If the section doesn't exist, returns false.
     *
     * @param section the section
     * @return <code>true</code> if the section is collapsed
     */
    public boolean isSectionCollapsed(int section);

    /**
     * Prevent modifications to underlying data source until releaseSourceReadLock is called.
     */
    public void acquireSourceReadLock();

    /**
     * Resume allowing modifications to the underlying data source.
     */
    public void releaseSourceReadLock();

    public int getNumRowsInSection(int section);

    public int getSectionStartRow(int section);

    public int getSectionEndRow(int section);

    public int getSectionForRow(int row);

    /**
     * Sets the content track data.
     *
     * @param cursor cursor containing the content track data.
     * @return Object to track the load process that can be used with the methods cancelLoad, hasLoadToFinish, and
     *         finishLoad. Null if failed to setup the load process.
     */
    public Object loadData(Cursor cursor);

    /**
     * Cancel loading soon-to-be an obsolete data set.
     *
     * @param what Object returned for the load.
     */
    public void cancelLoad(Object what);

    /**
     * Returns true if there is data to finish loading.
     *
     * @param what Object returned for the load.
     */
    public boolean hasLoadToFinish(Object what);

    /**
     * Finishes the loading process for the given Object. If a process is not pending pass in null, which will apply
     * any pending process, or do nothing if there isn't one pending.
     *
     * @param what Object returned for the load.
     */
    public void finishLoad(Object what);

    /**
     * The boolean result reports whether the setting changed.
     */
    public boolean setCountFieldName(String countField);

    /**
     * The boolean result reports whether the collapsed state changed.
     */
    public boolean setSectionCollapsed(int section, boolean collapsed);
}
