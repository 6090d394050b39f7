/*
 * Splits the rows of a source cursor into sections, each a contiguous run of rows with an offset
 * and a length, and tracks which sections the user has collapsed. Loading has two steps: loadData
 * hands the cursor to the subclass's loadDataImpl, which builds a new section list inside a
 * BaseSectionLoadContext, and finishLoad then swaps that list in. Until finishLoad runs, all
 * section queries read the previous list. Collapsed state is keyed by ids read from the adapter's
 * own row at a section's position, so it is held apart from the section list and is the only
 * section state written to a parcel. Most Cursor observer, extras and lock methods do nothing
 * here.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseSectionContentAdapter<T extends ContentId> implements SectionContentAdapter<T> {

    /**
     * Name of the count column; defaults to "_count" and subclasses read it through
     * getCountFieldName.
     */
    private String mCountFieldName;
    private boolean mIsDestroyed;
    /**
     * Ids of collapsed sections; membership relies on T's equals and hashCode, because each lookup
     * builds a fresh id instance.
     */
    private final HashSet<T> mCollapsedSections;
    /**
     * Current sections in ascending row order; replaced whole by finishLoad and emptied by
     * destroy.
     */
    private ArrayList<SectionInfo> mSections;

    /**
     * A section covers rows mOffset to mOffset + mLength - 1; for example, offset 3 and length 2
     * covers rows 3 and 4.
     */
    protected static class SectionInfo {
        public int mLength;
        public int mOffset;
    }

    protected static class BaseSectionLoadContext {
        public ArrayList<SectionInfo> mLoadSections;
    }

    public BaseSectionContentAdapter() {
        mCountFieldName = "_count";
        mIsDestroyed = false;
        mCollapsedSections = new HashSet<T>(10);
        mSections = new ArrayList<SectionInfo>(5);
    }

    /**
     * Reads fields in the order writeToParcel writes them: count field name, number of collapsed
     * ids, then each id. Sections start empty until a load finishes.
     */
    public BaseSectionContentAdapter(Parcel inParcel) {
        mCountFieldName = inParcel.readString();
        mIsDestroyed = false;
        int numCollapsed = inParcel.readInt();
        mCollapsedSections = new HashSet<T>(10);
        for (int i = 0; i < numCollapsed; ++i) {
            T section = inParcel.readParcelable(getClass().getClassLoader());
            mCollapsedSections.add(section);
        }
        mSections = new ArrayList<SectionInfo>(5);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCountFieldName);
        out.writeInt(mCollapsedSections.size());
        for (T section : mCollapsedSections) {
            out.writeParcelable(section, 0);
        }
    }

    @Override
    public void initContext(Context context) {
        // Clears the destroyed flag, so a destroyed adapter is live again after a new initContext.
        mIsDestroyed = false;
    }

    @Override
    public boolean setCountFieldName(String fieldName) {
        // StringUtils.equals treats two nulls as equal; returns true only when the name actually
        // changed.
        final boolean retval = !StringUtils.equals(mCountFieldName, fieldName);
        if (retval) {
            mCountFieldName = fieldName;
        }
        return retval;
    }

    protected final String getCountFieldName() {
        return mCountFieldName;
    }

    @Override
    public Object loadData(Cursor sourceCursor) {
        return loadDataImpl(sourceCursor);
    }

    @Override
    public void cancelLoad(Object loadContext) {
        // no-op
    }

    @Override
    public boolean hasLoadToFinish(Object loadContext) {
        // A null or foreign context gives false, because instanceof fails.
        return loadContext instanceof BaseSectionLoadContext;
    }

    @Override
    public void finishLoad(Object loadContext) {
        if (loadContext instanceof BaseSectionLoadContext) {
            final BaseSectionLoadContext context = (BaseSectionLoadContext)loadContext;
            // Takes over the context's list by reference; contexts of any other type are ignored.
            mSections = context.mLoadSections;
        }
    }

    @Override
    public int getNumRowsInSection(final int sectionIndex) {
        final SectionInfo section = mSections.get(sectionIndex);
        return section.mLength;
    }

    @Override
    public void destroy() {
        // Once both collections are cleared, getSectionForRow throws until a new load finishes;
        // close() is the Cursor close of this adapter.
        mIsDestroyed = true;
        mSections.clear();
        mCollapsedSections.clear();

        close();
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public boolean setSectionCollapsed(final int sectionIndex, final boolean isCollapsed) {
        boolean retval = false;
        // The adapter is itself the cursor: moving to sectionIndex puts it on the row that
        // describes the section, and setValues(this) reads the id from that row. An invalid
        // position returns false and changes nothing.
        if (moveToPosition(sectionIndex)) {
            T sectionId = instantiateSectionId();
            sectionId.setValues(this);
            final boolean currentlyCollapsed = mCollapsedSections.contains(sectionId);
            // True only when the requested state differs from the stored one, so repeated calls
            // with the same value return false.
            retval = (currentlyCollapsed != isCollapsed);
            if (retval) {
                if (isCollapsed) {
                    mCollapsedSections.add(sectionId);
                } else {
                    mCollapsedSections.remove(sectionId);
                }
            }
        }
        return retval;
    }

    @Override
    public boolean isSectionCollapsed(final int sectionIndex) {
        boolean retval = false;
        if (moveToPosition(sectionIndex)) {
            T sectionId = instantiateSectionId();
            sectionId.setValues(this);
            retval = mCollapsedSections.contains(sectionId);
        }
        return retval;
    }

    @Override
    public int getSectionForRow(final int rowIndex) {
        /*
         * Use a binary search to find the sectionIndex for the row.
         */
        if (mSections.size() == 0) {
            throw new IndexOutOfBoundsException("There are no sections available.");
        }

        int sectionIndex = -1;
        int left = 0;
        int right = mSections.size() - 1;
        // Checking the first and last sections up front rejects rows outside the whole range
        // before the loop starts. Example with sections covering rows 0-2, 3-4 and 5-8, looking up
        // row 4: first gives 1, last gives -1, then the loop tests mid 1, gets 0 and returns 1.
        int cmp = sectionContainsRow(mSections.get(left), rowIndex);
        if (cmp == 0) {
            sectionIndex = left;
        } else if (cmp < 0) {
            throw new IndexOutOfBoundsException("Illegal row. Before first section.");
        } else {
            cmp = sectionContainsRow(mSections.get(right), rowIndex);
            if (cmp == 0) {
                sectionIndex = right;
            } else if (cmp > 0) {
                throw new IndexOutOfBoundsException("Illegal row. Past last section.");
            } else {
                while (left < right) {
                    final int mid = left + ((right - left) / 2);
                    cmp = sectionContainsRow(mSections.get(mid), rowIndex);
                    if (cmp == 0) {
                        sectionIndex = mid;
                        break;
                    } else if (cmp < 0) {
                        right = mid;
                    } else {
                        // When right is left + 1, mid equals left, so setting left = mid would
                        // loop forever; jumping to right ends the loop instead.
                        if (left == mid) {
                            left = right;
                        } else {
                            left = mid;
                        }
                    }
                }
                // Reached when the row lies in a gap between sections or only in a zero-length
                // section.
                if (sectionIndex == -1) {
                    throw new IllegalStateException("Row was not found in section list.");
                }
            }
        }

        return sectionIndex;
    }

    /**
     * Returns -1 when the row is before the section, 1 when it is after, and 0 when it is inside.
     * A zero-length section at offset 5 has end row 4, so row 5 gives 1 and row 4 gives -1, and no
     * row gives 0.
     */
    private int sectionContainsRow(final SectionInfo section, final int rowIndex) {
        int retval = 0;
        final int endRow = section.mOffset + section.mLength - 1;
        if (rowIndex < section.mOffset) {
            retval = -1;
        } else if (rowIndex > endRow) {
            retval = 1;
        }
        return retval;
    }

    @Override
    public int getSectionStartRow(final int sectionIndex) {
        final SectionInfo section = mSections.get(sectionIndex);
        return section.mOffset;
    }

    @Override
    public int getSectionEndRow(final int sectionIndex) {
        final SectionInfo section = mSections.get(sectionIndex);
        // For a zero-length section this is mOffset - 1, one before its start row.
        return section.mOffset + section.mLength - 1;
    }

    /**
     * Must return an empty id that setValues can fill from the current row.
     */
    protected abstract T instantiateSectionId();

    protected abstract T copySectionId(T sectionId);

    /**
     * Must return a context whose mLoadSections holds the new list, leaving mSections alone;
     * finishLoad installs it later.
     */
    protected abstract BaseSectionLoadContext loadDataImpl(Cursor sourceCursor);

    @Override
    @Deprecated
    public boolean requery() {
        // no-op
        return false;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // no-op
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // no-op
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // no-op
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // no-op
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // no-op
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void acquireSourceReadLock() {
        // no-op
    }

    @Override
    public void releaseSourceReadLock() {
        // no-op
    }

}
