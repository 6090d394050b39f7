/*
 * Wraps the cursor from a ContentResolver query built from a URI, projection, selection, arguments
 * and sort order. Setters report whether a value changed, and the query state is written to a
 * versioned parcel after the superclass state. initContext must run before openCursor can return a
 * cursor: it fetches the resolver and registers an observer on the notification URI that forwards
 * changes to listeners, and destroy removes that observer. createFilteredAdapter copies the query
 * into a new adapter and either carries over the single selection or ANDs in a filter supplied by
 * the subclass.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.util.Pair;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ContentResolverContentAdapter<T extends ContentId> extends
        BaseCursorWrappingContentAdapter<T> {

    /**
     * Version 2 added the notification URI. Version 1 parcels are still read and leave it null,
     * and any other version is rejected.
     */
    private static final int PARCEL_VERSION = 2;

    private ContentResolver mContentResolver;
    private Uri mUri;
    private String[] mProjection;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;
    private Uri mNotificationUri;
    /**
     * Created once and reused across later registrations.
     */
    private ContentObserver mNotificationObserver;
    private boolean mNotificationUriRegistered;

    protected abstract ContentResolverContentAdapter<T> instantiateNewContentAdapter();

    protected abstract Pair<String, String[]> createFilteredSelection();

    protected ContentResolverContentAdapter() {
        super();
        mContentResolver = null;
        mUri = null;
        mNotificationUri = null;
        mNotificationObserver = null;
        mNotificationUriRegistered = false;
    }

    /**
     * The superclass reads its state first; the field order below must match writeToParcel
     * exactly.
     */
    protected ContentResolverContentAdapter(Parcel inParcel) throws BadParcelableException {
        super(inParcel);

        int version = inParcel.readInt();
        if (version < 1 || version > PARCEL_VERSION) {
            throw new BadParcelableException("Invalid Parcel version: " + version);
        }

        // A resolver cannot be parceled, so the adapter cannot query until initContext runs.
        mContentResolver = null; // will be set during initContext
        mUri = null;
        mNotificationUri = null;
        mNotificationObserver = null;
        mNotificationUriRegistered = false;

        String uriString = inParcel.readString();
        // Both null and empty strings leave the URI null.
        if (StringUtils.isNotEmpty(uriString)) {
            mUri = Uri.parse(uriString);
        }
        mProjection = inParcel.createStringArray();
        mSelection = inParcel.readString();
        mSelectionArgs = inParcel.createStringArray();
        mSortOrder = inParcel.readString();
        if (version >= PARCEL_VERSION) {
            uriString = inParcel.readString();
            if (StringUtils.isNotEmpty(uriString)) {
                mNotificationUri = Uri.parse(uriString);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(PARCEL_VERSION);
        // A null URI is written as null, but a null notification URI as an empty string; the
        // reading constructor turns both back into null through its isNotEmpty checks.
        String uriString = null;
        if (mUri != null) {
            uriString = mUri.toString();
        }
        out.writeString(uriString);
        out.writeStringArray(mProjection);
        out.writeString(mSelection);
        out.writeStringArray(mSelectionArgs);
        out.writeString(mSortOrder);
        if (mNotificationUri == null) {
            out.writeString("");
        } else {
            out.writeString(mNotificationUri.toString());
        }
    }

    @Override
    public void initContext(Context context) {
        super.initContext(context);
        // Registering here covers a notification URI that was set, or read from a parcel, before
        // any resolver existed.
        mContentResolver = context.getContentResolver();
        registerNotificationUri();
    }

    private void registerNotificationUri() {
        // The flag makes repeated calls harmless. Nothing is registered until both the resolver
        // and the URI exist; passing true to registerContentObserver also reports changes to
        // descendant URIs.
        if (!mNotificationUriRegistered) {
            if (mContentResolver != null && mNotificationUri != null) {
                if (mNotificationObserver == null) {
                    // Passing mHandler makes onChange run through that handler.
                    mNotificationObserver = new ContentObserver(mHandler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            notifyListenersDataSetChanged();
                        }
                    };
                }
                mContentResolver.registerContentObserver(mNotificationUri, true, mNotificationObserver);
                mNotificationUriRegistered = true;
            }
        }
    }

    private void unregisterNotificationUri() {
        // The flag is cleared only when an observer was actually unregistered.
        if (mNotificationUriRegistered) {
            if (mContentResolver != null && mNotificationObserver != null) {
                mContentResolver.unregisterContentObserver(mNotificationObserver);
                mNotificationUriRegistered = false;
            }
        }
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        unregisterNotificationUri();
    }

    public boolean setQueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean retval = false;
        // |= rather than || so every setter runs even after an earlier one reports a change; the
        // result is true if any field changed.
        retval |= setUri(uri);
        retval |= setProjection(projection);
        retval |= setSelection(selection);
        retval |= setSelectionArgs(selectionArgs);
        retval |= setSortOrder(sortOrder);
        return retval;
    }

    public boolean setUri(Uri uri) {
        boolean retval = false;
        // True for null to non-null, non-null to null, or two unequal URIs; null to null is no
        // change.
        if ((uri == null && mUri != null) || (uri != null && mUri == null) || (uri != null && !uri.equals(mUri))) {
            retval = true;
            mUri = uri;
        }
        return retval;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean setProjection(String[] projection) {
        boolean retval = false;
        // Arrays.equals compares contents, so a new array with the same entries counts as no
        // change. The array is kept by reference.
        if (!Arrays.equals(projection, mProjection)) {
            retval = true;
            mProjection = projection;
        }
        return retval;
    }

    public String[] getProjection() {
        String[] retval = null;
        if (mProjection != null) {
            // Returns a copy so callers cannot alter the stored array.
            retval = mProjection.clone();
        }
        return retval;
    }

    public boolean setSelection(String selection) {
        boolean retval = false;
        if (!StringUtils.equals(mSelection, selection)) {
            retval = true;
            mSelection = selection;
        }
        return retval;
    }

    public String getSelection() {
        return mSelection;
    }

    public boolean setSelectionArgs(String[] selectionArgs) {
        boolean retval = false;
        if (!Arrays.equals(selectionArgs, mSelectionArgs)) {
            retval = true;
            mSelectionArgs = selectionArgs;
        }
        return retval;
    }

    public String[] getSelectionArgs() {
        String[] retval = null;
        if (mSelectionArgs != null) {
            retval = mSelectionArgs.clone();
        }
        return retval;
    }

    public boolean setSortOrder(String sortOrder) {
        boolean retval = false;
        if (!StringUtils.equals(sortOrder, mSortOrder)) {
            retval = true;
            mSortOrder = sortOrder;
        }
        return retval;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    @Override
    public void loadData() {
        // A destroyed adapter ignores the request.
        if (!isDestroyed()) {
            super.loadData();
            // The token is taken on the calling thread before the task is queued, and the
            // background doRequery receives that exact value.
            final int loadToken = getAndIncrementLoadToken();
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    doRequery(true, loadToken);
                }
            });
        }
    }

    @Override
    protected Cursor openCursor() {
        Cursor cursor = null;
        // Returns null until initContext has supplied a resolver and a URI is set. The cursor is
        // told to watch the query URI, not mNotificationUri.
        if (mContentResolver != null && mUri != null) {
            cursor = mContentResolver.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
            if (cursor != null) {
                cursor.setNotificationUri(mContentResolver, mUri);
            }
        }
        return cursor;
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
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // The cr argument is ignored and the resolver from initContext is used. An equal URI,
        // including null to null, does nothing; otherwise the old observer is removed before the
        // new URI is registered.
        if (!ObjectUtils.equals(uri, mNotificationUri)) {
            unregisterNotificationUri();
            mNotificationUri = uri;
            registerNotificationUri();
        }
    }

    @Override
    public Uri getNotificationUri() {
        return mNotificationUri;
    }

    @Override
    public ContentAdapter<T> createFilteredAdapter(boolean forceFilterFromSelection) {
        // The copy gets no resolver and no observer registration until its own initContext runs.
        ContentResolverContentAdapter<T> retval = instantiateNewContentAdapter();
        retval.mUri = mUri;
        if (mProjection != null) {
            retval.mProjection = mProjection.clone();
        }
        retval.mSelection = mSelection;
        if (mSelectionArgs != null) {
            retval.mSelectionArgs = mSelectionArgs.clone();
        }
        retval.mSortOrder = mSortOrder;

        // If not editing and not forced, the copy keeps the same query and carries over only the
        // single selected id.
        if (!mIsEditing && !forceFilterFromSelection) {
            retval.mSingleSelectedId = copyId(mSingleSelectedId);
        } else {
            final Pair<String, String[]> filterResult = createFilteredSelection();
            if (StringUtils.isEmpty(retval.mSelection)) {
                retval.mSelection = filterResult.first;
            } else if (StringUtils.isNotEmpty(filterResult.first)) {
                // Parentheses keep an OR in either part from binding across the AND. Example:
                // "a=?" with filter "b IN (?,?)" gives "(a=?) AND (b IN (?,?))".
                retval.mSelection = "(" + retval.mSelection + ") AND (" + filterResult.first + ")";
            }
            if (ArrayUtils.isEmpty(retval.mSelectionArgs)) {
                retval.mSelectionArgs = filterResult.second;
            } else if (ArrayUtils.isNotEmpty(filterResult.second)) {
                // Filter arguments go after the existing ones, matching the order of their
                // placeholders: ["1"] plus ["2","3"] gives ["1","2","3"].
                retval.mSelectionArgs = ArrayUtils.addAll(retval.mSelectionArgs, filterResult.second);
            }
        }

        retval.mNotificationUri = mNotificationUri;

        return retval;
    }

    @Override
    public CloudGatewayMediaSet createMediaSet() {
        return null;
    }

}
