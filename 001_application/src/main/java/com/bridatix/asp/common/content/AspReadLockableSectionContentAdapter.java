package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Subclass of {@link SingleIdFieldSectionContentAdapter} that uses the ASP media provider
 * in order to obtain a read lock for the duration of its data sets usage.
 */
public class AspReadLockableSectionContentAdapter extends SingleIdFieldSectionContentAdapter {
    /**
     * Open cursor on the provider's read lock URI; the lock lasts as long as this cursor stays
     * open.
     */
    private Cursor mLockCursor;

    public AspReadLockableSectionContentAdapter(final String idField, final int idFieldType) {
        super(idField, idFieldType);
    }

    public static final Parcelable.Creator<AspReadLockableSectionContentAdapter> CREATOR =
        new Parcelable.Creator<AspReadLockableSectionContentAdapter>() {
            @Override
            public AspReadLockableSectionContentAdapter createFromParcel(final Parcel source) {
                return new AspReadLockableSectionContentAdapter(source);
            }

            @Override
            public AspReadLockableSectionContentAdapter[] newArray(final int size) {
                return new AspReadLockableSectionContentAdapter[size];
            }
        };

    public AspReadLockableSectionContentAdapter(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Acquires a read lock from the provider.
     *
     * @see com.bridatix.asp.common.content.SectionContentAdapter#acquireSourceReadLock()
     */
    @Override
    public void acquireSourceReadLock() {
        // Drop any lock still held before asking for a new one, so repeated acquires never leave
        // an open lock cursor behind.
        releaseSourceReadLock();
        // Request a read lock.
        mLockCursor = mContentResolver.query(ASPMediaStore.ReadLock.CONTENT_URI, null, null, null, null);
    }

    /**
     * Releases the read lock acquired from the provider.
     *
     * @see com.bridatix.asp.common.content.SectionContentAdapter#releaseSourceReadLock()
     */
    @Override
    public void releaseSourceReadLock() {
        // Safe to call when no lock is held, and called again by close() and destroy(), so a
        // second release does nothing.
        if (mLockCursor != null) {
            mLockCursor.close();
            mLockCursor = null;
        }
    }

    /**
     * @see com.bridatix.asp.common.content.SectionContentAdapter#close()
     */
    @Override
    public void close() {
        // The read lock is released even when no acquire matched it, so closing also ends any lock
        // still held.
        super.close();
        releaseSourceReadLock();
    }

    /**
     * @see com.bridatix.asp.common.content.SectionContentAdapter#destroy()
     */
    @Override
    public void destroy() {
        super.destroy();
        releaseSourceReadLock();
    }
}
