/*
 * Identifies a content row by the values of one or more cursor columns, held in parallel arrays of
 * column names, column types and current values that share indexes. Values are filled from the
 * cursor's current row by setValues or set one column at a time, and can then be compared with
 * another row, turned into an SQL selection with its bound arguments, or written to and read back
 * from a Parcel. Values are read and written only for integer and string column types, and a null
 * value stands for a column that has no id.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MultiColumnContentId implements ContentId {

    /**
     * Version written by writeToParcel; the Parcel constructor accepts versions 3 and 4, where
     * version 3 held a single type and field name instead of arrays.
     */
    private static final int PARCEL_VERSION = 4;

    /**
     * Index 0 of these arrays is the column the single-argument getters and setters use.
     */
    private final String[] mIdFields;
    private final int[] mIdTypes;
    private final Object[] mIdValues;

    public MultiColumnContentId() {
        this(BaseColumns._ID, Cursor.FIELD_TYPE_INTEGER);
    }

    /**
     * Builds a one-column id whose value starts as null.
     */
    public MultiColumnContentId(String idFieldName, int idType) {
        mIdTypes = new int[1];
        mIdFields = new String[1];
        mIdValues = new Object[1];
        
    	mIdTypes[0] = idType;
        mIdFields[0] = idFieldName;
    }

    /**
     * Rejects empty or mismatched arrays and clones them, so later changes to the caller's arrays
     * do not affect this id; every value starts as null.
     */
    public MultiColumnContentId(String[] idFieldNames, int[] idTypes) {
        if (idFieldNames.length == 0 || idTypes.length == 0 || idFieldNames.length != idTypes.length) {
            throw new IllegalArgumentException("Invalid length for array(s).");
        }
        mIdFields = idFieldNames.clone();
        mIdTypes = idTypes.clone();
        mIdValues = new Object[mIdFields.length];
    }

    /**
     * Clones all three arrays so values set on the copy leave the original unchanged.
     */
    public MultiColumnContentId(MultiColumnContentId orig) {
    	mIdValues = orig.mIdValues.clone();
    	mIdFields = orig.mIdFields.clone();
    	mIdTypes = orig.mIdTypes.clone();
    }
    
    /**
     * Reads in the order writeToParcel writes: the version, then the types and field names, then
     * for each column a presence byte followed by a long or a string depending on its type.
     */
    protected MultiColumnContentId(Parcel parcel) throws BadParcelableException {
        int version = parcel.readInt();
        if (version < 3 || version > PARCEL_VERSION) {
            throw new BadParcelableException(getClass().getName() + ": Invalid parcel version:" + version);
        }
        
        if (version < 4) {
            mIdFields = new String[1];
            mIdTypes = new int[1];
            mIdValues = new Object[1];
            
	        mIdTypes[0] = parcel.readInt();
	        mIdFields[0] = parcel.readString();
        }
        else {
        	mIdTypes = parcel.createIntArray();
        	mIdFields = parcel.createStringArray();
        	mIdValues = new Object[mIdTypes.length];
        }
        
        for (int i = 0; i < mIdTypes.length; ++i) {
	        // A zero byte means the column was written with a null value.
	        boolean hasId = (parcel.readByte() != 0);
	        if (hasId) {
		        switch (mIdTypes[i]) {
		            case Cursor.FIELD_TYPE_INTEGER:
		                mIdValues[i] = Long.valueOf(parcel.readLong()); 
		                break;
		            case Cursor.FIELD_TYPE_STRING:
		                mIdValues[i] = parcel.readString(); 
		                break;
		        }
	        } else {
	            mIdValues[i] = null;
	        }
        }
    }
    
    @Override
    public void setValues(Cursor cursor) {
		// Reads each column by name from the cursor's current row, so the cursor must already be
		// positioned; columns of other types keep their previous value.
		for (int i = 0; i < mIdTypes.length; ++i) {
	        switch (mIdTypes[i]) {
	            case Cursor.FIELD_TYPE_INTEGER:
	                mIdValues[i] = CursorUtils.getLong(cursor, mIdFields[i]);
	                break;
	            case Cursor.FIELD_TYPE_STRING:
	                mIdValues[i] = CursorUtils.getString(cursor, mIdFields[i]);
	                break;
	        }
		}
    }

    public Object getMediaId() {
        return mIdValues[0];
    }

    public Object getMediaId(int fieldIdx) {
        return mIdValues[fieldIdx];
    }

    public String getIdFieldName() {
        return mIdFields[0];
    }

    public String getIdFieldName(int fieldIdx) {
        return mIdFields[fieldIdx];
    }

    /**
     * Two ids are equal when they have the same class and equal values and field names; the types
     * are not compared, and hashCode likewise uses only the values.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == null) {
            result = false;
        } else if (this == o) {
            result = true;
        } else {
            if (o.getClass() != getClass()) {
                result = false;
            } else {
                MultiColumnContentId other = (MultiColumnContentId) o;
                result = Arrays.equals(other.mIdValues, mIdValues) && Arrays.equals(other.mIdFields, mIdFields);
            }
        }
        return result;
    }
    
    /**
     * Compares each stored value with the same column in the cursor's current row and stops at the
     * first difference; a cursor found closed gives false, and a null stored value matches only a
     * null cursor value.
     */
    @Override
    public boolean equalsCursorValues(Cursor cursor) {
        for (int i = 0; i < mIdTypes.length; ++i) {
            if (cursor.isClosed()) {
                return false;
            }
            
            Object value = null;
	        if (mIdTypes[i] == Cursor.FIELD_TYPE_INTEGER) {
	        	value = CursorUtils.getLong(cursor, mIdFields[i]);
	        }
	        else if (mIdTypes[i] == Cursor.FIELD_TYPE_STRING) {
	        	value = CursorUtils.getString(cursor, mIdFields[i]);
	        }
        	if (!ObjectUtils.equals(mIdValues[i], value)) {
        		return false;
        	}
        }
        return true;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();
        for (int i = 0; i < mIdValues.length; ++i) {
        	hash.append(mIdValues[i]);
        }
        return hash.build();
    }

    /**
     * Joins one condition per column with AND: a null value becomes IS NULL, otherwise a ?
     * placeholder or the value written inline, with single quotes doubled for string columns. For
     * fields {a, b} and values {5, null} this gives a=? AND b IS NULL, or a=5 AND b IS NULL when
     * embedded; a string it's is embedded as 'it''s'.
     */
    public String getSqlFilterSelection(boolean useEmbeddedValues) {
		StringBuilder sb = new StringBuilder(mIdFields.length * 5);
        for (int i = 0; i < mIdFields.length; ++i) {
        	if (i > 0) {
        		sb.append(" AND ");
        	}
        	sb.append(mIdFields[i]);
        	if (mIdValues[i] == null) {
        		sb.append(" IS NULL");
        	}
        	else if (useEmbeddedValues) {
        		sb.append('=');
        		if (mIdTypes[i] == Cursor.FIELD_TYPE_STRING) {
        			String temp = mIdValues[i].toString().replace("'", "''");
        			sb.append('\'').append(temp).append('\'');
        		}        		
        		else {
        			sb.append(mIdValues[i]);
        		}
        	}
        	else {
        		sb.append("=?");
        	}
        }
        return sb.toString();
    }
    
	/**
	 * Returns the non-null values as strings in column order, which lines up with the ?
	 * placeholders from getSqlFilterSelection(false), since null columns get IS NULL and no
	 * placeholder; returns null instead of an empty array when every value is null.
	 */
	public String[] getSqlFilterSelectionArgs() {
		ArrayList<String> args = new ArrayList<String>(mIdFields.length);
		for (int i = 0; i < mIdFields.length; ++i) {
			if (mIdValues[i] != null) {
				args.add(mIdValues[i].toString());
			}
		}
		
		return args.size() == 0 ? null : args.toArray(new String[args.size()]);
	}

    /**
     * Always writes the current version with the array layout, so a version 3 parcel that is read
     * and written again comes out as version 4.
     */
    private void writeToParcel(Parcel parcel) {
        parcel.writeInt(PARCEL_VERSION);
        parcel.writeIntArray(mIdTypes);
        parcel.writeStringArray(mIdFields);
	    for (int i = 0; i < mIdTypes.length; ++i) {
	        parcel.writeByte((byte) (mIdValues[i] == null ? 0 : 1));
	        if (mIdValues[i] != null) {
	            switch (mIdTypes[i]) {
	                case Cursor.FIELD_TYPE_INTEGER:
	                    parcel.writeLong((Long) mIdValues[i]);
	                    break;
	                case Cursor.FIELD_TYPE_STRING:
	                    parcel.writeString((String) mIdValues[i]);
	                    break;
	            }
	        }
	    }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcel(dest);
    }

    public void setMediaId(Long mediaId) {
    	setMediaId(mediaId, 0);
    }
    
    /**
     * The type check keeps the stored object matching the cast writeToParcel applies for this
     * column.
     */
    public void setMediaId(Long mediaId, int index) {
        if (mIdTypes[index] != Cursor.FIELD_TYPE_INTEGER) {
            throw new IllegalArgumentException("Id type is not FIELD_TYPE_INTEGER.");
        }
        mIdValues[index] = mediaId;
    }

    public void setMediaId(String mediaId) {
        setMediaId(mediaId, 0);
    }

    /**
     * The type check keeps the stored object matching the cast writeToParcel applies for this
     * column.
     */
    public void setMediaId(String mediaId, int index) {
        if (mIdTypes[index] != Cursor.FIELD_TYPE_STRING) {
            throw new IllegalArgumentException("Id type is not FIELD_TYPE_STRING.");
        }
        mIdValues[index] = mediaId;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(": ");
        for (int i = 0; i < mIdTypes.length; ++i) {
        	if (i > 0) {
        		sb.append(',');
        	}
        	sb.append(mIdFields[i]).append('=').append(mIdValues[i]);
        }
		return sb.toString();
	}
	
    public static final Parcelable.Creator<MultiColumnContentId> CREATOR = new Parcelable.Creator<MultiColumnContentId>() {
        @Override
		public MultiColumnContentId createFromParcel(Parcel source) {
            return new MultiColumnContentId(source);
        }

        @Override
		public MultiColumnContentId[] newArray(int size) {
            return new MultiColumnContentId[size];
        }
    };
}
