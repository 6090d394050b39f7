/*
 * Content adapter whose row ids are MultiColumnContentId objects built from a configurable list of
 * id columns and their types. The column layout is set by a constructor or changed with
 * setIdFields, which rebuilds the single and multi selections from the current rows; it is written
 * to the Parcel after the superclass state. createFilteredSelection turns the current selection
 * into SQL: an IN list for one column, or OR-ed groups of AND conditions for several, switching
 * from bound ? arguments to inline values when there would be too many. copyId, instantiateId and
 * instantiateNewContentAdapter supply ids and fresh adapters with the same layout.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Pair;

import com.bridatix.asp.common.util.IntVector;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This class presents a uniform interface for content.
 */
public class SingleMediaTypeContentAdapter extends ContentResolverContentAdapter<MultiColumnContentId> {

    /**
     * Version 2 parcels store the id arrays; version 1 stored a single field name and type.
     */
    private static final int PARCEL_VERSION = 2;
    /**
     * Upper bound on bound arguments in one selection, counting both the base selection arguments
     * and the ids; above it the values are written into the SQL text.
     */
    private static final int LIMIT_BOUND_PARAMS = 250;

    private String[] mIdFieldNames;
    private int[] mIdTypes;

    public static final Parcelable.Creator<SingleMediaTypeContentAdapter> CREATOR = new Parcelable.Creator<SingleMediaTypeContentAdapter>() {
        @Override
        public SingleMediaTypeContentAdapter createFromParcel(Parcel in) {
            return new SingleMediaTypeContentAdapter(in);
        }

        @Override
        public SingleMediaTypeContentAdapter[] newArray(int size) {
            return new SingleMediaTypeContentAdapter[size];
        }
    };

    public SingleMediaTypeContentAdapter() {
        this(BaseColumns._ID, Cursor.FIELD_TYPE_INTEGER);
    }

    /**
     * Wraps one column in one-element arrays, so the other methods handle one or many columns the
     * same way.
     */
    public SingleMediaTypeContentAdapter(String idFieldName, int idType) {
        mIdFieldNames = new String[] { idFieldName };
        mIdTypes = new int[] {idType};
    }

    /**
     * Clones the arrays; their lengths are checked only when a MultiColumnContentId is built from
     * them.
     */
    public SingleMediaTypeContentAdapter(String[] idFieldNames, int[] idTypes) {
        mIdFieldNames = idFieldNames.clone();
        mIdTypes = idTypes.clone();
    }

    public String[] getIdFieldNamesCopy() {
        return mIdFieldNames != null ? mIdFieldNames.clone() : null;
    }

    public int[] getIdTypesCopy() {
        return mIdTypes != null ? mIdTypes.clone() : null;
    }

    /**
     * Reads the superclass state first, then the version and the id arrays in the order
     * writeToParcel writes them.
     */
    protected SingleMediaTypeContentAdapter(Parcel parcel) {
        super(parcel);

        int version = parcel.readInt();
        if (version < 1 || version > PARCEL_VERSION ) {
            throw new BadParcelableException("Bad parcel version.");
        }
        if (version < 2) {
            mIdFieldNames = new String[1];
            mIdFieldNames[0] = parcel.readString();
            mIdTypes = new int[1];
            mIdTypes[0] = parcel.readInt();
        } else {
            mIdFieldNames = parcel.createStringArray();
            mIdTypes = parcel.createIntArray();
        }
    }

    /**
     * Returns false and changes nothing when both arrays equal the current ones. Otherwise each
     * selected row is read again under the new layout: the single selection is rebuilt from its
     * row index, or cleared if that row cannot be reached. While editing, the multi-selection set
     * is rebuilt from its row indexes, leaving out rows that cannot be reached.
     */
    public boolean setIdFields(String[] idFieldNames, int[] idTypes) {
        boolean result;
        if (Arrays.equals(idFieldNames, mIdFieldNames) && Arrays.equals(idTypes, mIdTypes)) {
            result = false;
        } else {
            mSingleSelectedId = new MultiColumnContentId(idFieldNames, idTypes);
            if (mSingleSelectedIndex >= 0) {
                if (moveToPosition(mSingleSelectedIndex)) {
                    mSingleSelectedId.setValues(mCursor);
                } else {
                    mSingleSelectedIndex = -1;
                }
            }
            if (isEditing()) {
                IntVector indexes = getMultiSelectedRowIndexVector();
                HashSet<MultiColumnContentId> newSelections = new HashSet<MultiColumnContentId>(mMultiSelections.size());
                for (int i = 0; i < indexes.size(); ++i) {
                    if (moveToPosition(indexes.elementAt(i))) {
                        MultiColumnContentId tempId = new MultiColumnContentId(idFieldNames, idTypes);
                        tempId.setValues(mCursor);
                        newSelections.add(tempId);
                    }
                }
                mMultiSelections.clear();
                mMultiSelections.addAll(newSelections);
            }
            mIdFieldNames = idFieldNames;
            mIdTypes = idTypes;
            result = true;
        }
        return result;
    }

    /**
     * Creates an exclude set from this adapter's uri, selection and selection arguments.
     *
     * @return The exclude set.
     */
    @Override
	public CloudGatewayMediaSet createMediaSet() {
        return CloudGatewayMediaSet.createExcludeSet(
                getUri(),
                getSelection(),
                getSelectionArgs(),
                null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(PARCEL_VERSION);
        dest.writeStringArray(mIdFieldNames);
        dest.writeIntArray(mIdTypes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected Pair<String, String[]> createFilteredSelection() {
        String selection = null;
        String[] selectionArgs = null;
        if (mIsEditing) {
            StringBuffer sb = new StringBuffer(mMultiSelections.size() * 10 * mIdFieldNames.length);
            ArrayList<String> args = new ArrayList<String>(mMultiSelections.size() * mIdFieldNames.length);
            // For example, 200 selected ids on one column plus 60 base selection arguments gives
            // 260, above the limit of 250, so the values are embedded and no arguments are
            // collected.
            int numBoundParams = mMultiSelections.size() * mIdFieldNames.length + (getSelectionArgs() == null ? 0 : getSelectionArgs().length);
            // too many bound parameters: embed the values in the selection instead
            boolean usingEmbeddedValues = numBoundParams > LIMIT_BOUND_PARAMS;
            // One id column gives for example _id IN (?,?,?), or _id NOT IN (3,7) when values are
            // embedded and the selection is inverse.
            if (mIdTypes.length == 1) {
            	sb.append(mIdFieldNames[0]);
            	if (mIsInverseSelection) {
            		sb.append(" NOT");
            	}
                sb.append(" IN (");
            	int i = 0;
                for (MultiColumnContentId selId : mMultiSelections) {
                    try {
                        // The value is read before anything is appended for this id.
                        String value = selId.getMediaId().toString();
                        if (i > 0) {
                            sb.append(',');
                        }
                        if (usingEmbeddedValues) {
                            if (mIdTypes[0] == Cursor.FIELD_TYPE_STRING) {
                    			String temp = selId.getMediaId().toString().replace("'", "''");
                    			sb.append('\'').append(temp).append('\'');
                            } else {
                            	sb.append(selId.getMediaId());
                            }
                        } else {
                	        sb.append('?');
                	        // The value was read above, so a null id adds neither a ? nor a comma.
                	        args.add(value);
                        }
                        ++i;
                    } catch (NullPointerException npe) {
                        // ids without a value are left out
                    }
                }
                sb.append(')');
            } else {
                // Several id columns: each id becomes a parenthesized AND group and the groups are
                // joined by OR, for example NOT ((a=? AND b=?) OR (a=? AND b IS NULL)); with one
                // selected id the extra outer parentheses are left out.
                if (mIsInverseSelection) {
                	sb.append("NOT ");
                }
                sb.append('(');
                int i = 0;
                if (mMultiSelections.size() > 1) {
                    sb.append('(');
                }
                for (MultiColumnContentId selId : mMultiSelections) {
                    if (i > 0) {
                        sb.append(") OR (");
                    }
                    sb.append(selId.getSqlFilterSelection(usingEmbeddedValues));
                    if (!usingEmbeddedValues) {
                    	// Arguments come only from non-null values, so they line up with the
                    	// placeholders getSqlFilterSelection emitted for this id.
                    	String[] tempArgs = selId.getSqlFilterSelectionArgs();
                    	if (tempArgs != null) {
                    		args.addAll(Arrays.asList(tempArgs));
                    	}
                    }
                    ++i;
                }
                if (mMultiSelections.size() > 1) {
                    sb.append(')');
                }
                sb.append(')');
            }
            selection = sb.toString();
            // Stays null instead of an empty array when no arguments were collected, as when every
            // value is embedded.
            if (args.size() > 0) {
                selectionArgs = args.toArray(new String[args.size()]);
            }
        } else if (getSingleSelectedId() != null) {
            MultiColumnContentId selectedId = getSingleSelectedId();
            // Bound arguments are used here without checking the count, since a single id adds at
            // most one per column.
            selection = selectedId.getSqlFilterSelection(false);
            selectionArgs = selectedId.getSqlFilterSelectionArgs();
        }
        return new Pair<String, String[]>(selection, selectionArgs);
    }

	@Override
	protected MultiColumnContentId copyId(MultiColumnContentId orig) {
		return orig == null ? null : new MultiColumnContentId(orig);
	}

	@Override
	protected ContentResolverContentAdapter<MultiColumnContentId> instantiateNewContentAdapter() {
		return new SingleMediaTypeContentAdapter(mIdFieldNames, mIdTypes);
	}

	@Override
	public MultiColumnContentId instantiateId() {
		return new MultiColumnContentId(mIdFieldNames, mIdTypes);
	}
}
