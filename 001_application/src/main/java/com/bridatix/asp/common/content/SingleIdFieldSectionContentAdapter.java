/*
 * Section content adapter whose section ids are keyed on one cursor column, with its name and type
 * set by the constructor. The name and type are written to the Parcel after the superclass state
 * and read back in the same order. instantiateSectionId and copySectionId use them to build the
 * MultiColumnContentId objects the superclass works with.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * Uses a single ID field to track content.
 */
public class SingleIdFieldSectionContentAdapter extends ContentResolverSectionContentAdapter<MultiColumnContentId> {

    public static final Parcelable.Creator<SingleIdFieldSectionContentAdapter> CREATOR = new Parcelable.Creator<SingleIdFieldSectionContentAdapter>() {
        @Override
        public SingleIdFieldSectionContentAdapter createFromParcel(Parcel in) {
            return new SingleIdFieldSectionContentAdapter(in);
        }

        @Override
        public SingleIdFieldSectionContentAdapter[] newArray(int size) {
            return new SingleIdFieldSectionContentAdapter[size];
        }
    };

    private String mIdField = BaseColumns._ID;
    /**
     * The type is written to the parcel along with the field name; defaults to INTEGER.
     */
    private int mIdType = Cursor.FIELD_TYPE_INTEGER;

    /**
     * Reads the superclass state first, then the field name and type, which is the order
     * writeToParcel writes them.
     */
    protected SingleIdFieldSectionContentAdapter(Parcel in) {
        super(in);
        mIdField = in.readString();
        mIdType = in.readInt();
    }

    public SingleIdFieldSectionContentAdapter(String idField, int idFieldType) {
        mIdField = idField;
        mIdType = idFieldType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mIdField);
        dest.writeInt(mIdType);
    }

    public String getIdField() {
        return mIdField;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected MultiColumnContentId instantiateSectionId() {
        return new MultiColumnContentId(mIdField, mIdType);
    }

    @Override
    protected MultiColumnContentId copySectionId(MultiColumnContentId orig) {
    	return new MultiColumnContentId(orig);
    }

}
