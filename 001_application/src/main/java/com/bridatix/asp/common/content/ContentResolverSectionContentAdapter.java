/*
 * Supplies the source rows of a section adapter by running a ContentResolver query built from a
 * URI, projection, selection, arguments and sort order. Setters report whether a value changed,
 * and the query fields are written to the parcel after the superclass state, with no version
 * number. loadCursor runs the query with the resolver set by initContext and ignores the previous
 * cursor.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public abstract class ContentResolverSectionContentAdapter<T extends ContentId> extends
        BaseCursorWrappingSectionContentAdapter<T> {

    /**
     * Protected so subclasses can run their own queries; stays null until initContext gets a
     * non-null context.
     */
    protected ContentResolver mContentResolver;
    private Uri mUri;
    private String[] mProjection;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;

    public ContentResolverSectionContentAdapter() {
        super();
    }

    /**
     * Reads the query fields in the same order writeToParcel writes them, after the superclass
     * state; a null or empty URI string leaves the URI null.
     */
    public ContentResolverSectionContentAdapter(Parcel inParcel) {
        super(inParcel);
        String uriString = inParcel.readString();
        if (StringUtils.isNotEmpty(uriString)) {
            mUri = Uri.parse(uriString);
        }
        mProjection = inParcel.createStringArray();
        mSelection = inParcel.readString();
        mSelectionArgs = inParcel.createStringArray();
        mSortOrder = inParcel.readString();
    }

    @Override
    public void initContext(Context context) {
        super.initContext(context);
        // A null context leaves any earlier resolver in place.
        if (context != null) {
            mContentResolver = context.getContentResolver();
        }
    }

    public boolean setQueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean retval = false;
        // |= makes every setter run; the result is true if any of the five fields changed.
        retval |= setUri(uri);
        retval |= setProjection(projection);
        retval |= setSelection(selection);
        retval |= setSelectionArgs(selectionArgs);
        retval |= setSortOrder(sortOrder);
        return retval;
    }

    public boolean setUri(Uri uri) {
        boolean retval = false;
        // True for null to non-null, non-null to null, or unequal URIs; null to null is no change.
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
        // Compares contents, not identity, and keeps the caller's array by reference; the getter
        // returns a copy.
        if (!Arrays.equals(projection, mProjection)) {
            retval = true;
            mProjection = projection;
        }
        return retval;
    }

    public String[] getProjection() {
        String[] retval = null;
        if (mProjection != null) {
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
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        String uriString = null;
        if (mUri != null) {
            uriString = mUri.toString();
        }
        out.writeString(uriString);
        out.writeStringArray(mProjection);
        out.writeString(mSelection);
        out.writeStringArray(mSelectionArgs);
        out.writeString(mSortOrder);
    }

    @Override
    protected Cursor loadCursor(Cursor oldSourceCursor) {
        // initContext must have supplied a resolver first. The query may return null, and the old
        // cursor argument is not used.
        return mContentResolver.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
    }
}
