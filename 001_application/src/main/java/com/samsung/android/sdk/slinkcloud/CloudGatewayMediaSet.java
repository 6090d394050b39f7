package com.samsung.android.sdk.slinkcloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * A Parcelable description of a subset of the rows of a content provider: a Uri, an optional selection,
 * and a list of ids (in a given id column) that are either included or excluded.
 */
public final class CloudGatewayMediaSet implements Parcelable {
	/////////////////////////////////////////////////////////////////////////////
	// Constants

	private static final String EXTRA_IDS = "com.samsung.android.sdk.slinkcloud.MediaSet.ids";
	private static final String EXTRA_ID_COLUMN_NAME = "com.samsung.android.sdk.slinkcloud.MediaSet.idColumnName";
	private static final String EXTRA_ID_COLUMN_TYPE = "com.samsung.android.sdk.slinkcloud.MediaSet.idColumnType";
	private static final String EXTRA_INCLUDE = "com.samsung.android.sdk.slinkcloud.MediaSet.include";
	private static final String EXTRA_LOCAL_FILE_PATHS = "com.samsung.android.sdk.slinkcloud.MediaSet.localFilePaths";
	private static final String EXTRA_SELECTION = "com.samsung.android.sdk.slinkcloud.MediaSet.selection";
	private static final String EXTRA_SELECTION_ARGS = "com.samsung.android.sdk.slinkcloud.MediaSet.selectionArgs";
	private static final String EXTRA_SORT_ORDER = "com.samsung.android.sdk.slinkcloud.MediaSet.sortOrder";
	private static final String EXTRA_URI = "com.samsung.android.sdk.slinkcloud.MediaSet.uri";


	/////////////////////////////////////////////////////////////////////////////
	// Members

	private Uri uri;
	private String idColumnName;
	private int idColumnType = 1;
	private String selection;
	private String[] selectionArgs;
	private String[] ids;
	private String sortOrder;
	private boolean include;
	private String[] localFilePaths;
	/**
	 * -1 until setCloudGatewayPlatformClientAppId or createFromIntent sets it; writeToIntent and
	 * writeToParcel never carry it.
	 */
	private int clientAppId = -1;


	/////////////////////////////////////////////////////////////////////////////
	// Constructors

	private CloudGatewayMediaSet() {
	}

	@Deprecated
	private CloudGatewayMediaSet(Parcel in) {
			// Reads must stay in the order writeToParcel writes them; idColumnType, sortOrder,
			// localFilePaths and clientAppId are not in the parcel and keep their defaults.
			this.uri = in.readParcelable(null);
			this.selection = in.readString();
			this.selectionArgs = in.createStringArray();
			this.ids = in.createStringArray();
			this.idColumnName = in.readString();
			this.include = in.readInt() == 1;

			// A blank id column falls back to _id, just as createFromIntent does.
			if (TextUtils.isEmpty(this.idColumnName)) {
				this.idColumnName = BaseColumns._ID;
			}
	}

	/**
	 * Builds a MediaSet which represents all files where the [sourceMediaStoreName]_id column is in the list of [sourceMediaStoreIds].  This allows
	 * a FileId from an Android source to map to a particular local device file (usually this is called with a set of MediaStore IDs.
	 * @param mediaStoreIds - a list of LOCAL ids which map into the SamsungLink DB from local files (used with the column "source_media_id")
	 */
	public static CloudGatewayMediaSet createFromMediaStoreIds(final long[] mediaStoreIds) {
		final CloudGatewayMediaSet ret = new CloudGatewayMediaSet();

		ret.uri = CloudGatewayMediaStore.Files.CONTENT_URI;
		ret.selection = "transport_type=?";
		ret.selectionArgs = new String[] { CloudGatewayDeviceTransportType.LOCAL.name() };
		ret.ids = convertToStringArray(mediaStoreIds);
		ret.include = true;
		ret.idColumnName = "source_media_id";

		return ret;
	}

	/**
	 * Builds a MediaSet from a list of files that are on the local filesystem.  The convention
	 * is that local files are represented by file:// URI's.
	 * @param localFilePaths - a list of file paths
	 */
	public static CloudGatewayMediaSet createFromLocalFilePaths(final String[] localFilePaths) {
		final CloudGatewayMediaSet ret = new CloudGatewayMediaSet();

		ret.uri = CloudGatewayMediaStore.buildFileUri();
		// Cloned so later changes to the caller's array do not alter this set; a null array throws
		// here.
		ret.localFilePaths = localFilePaths.clone();

		return ret;
	}

	/**
	 * Builds a MediaSet which represents files in the file browser listing of a directory, ordered by the given sort order.
	 * @param idsFileBrowser - a list of DOCUMENT_IDS that were in the file browser listing; null gives an empty list
	 */
	public static CloudGatewayMediaSet createFromFileBrowserIds(long deviceId, String parentDir, String[] idsFileBrowser, boolean include, String sortOrder) {
		final CloudGatewayMediaSet ret = new CloudGatewayMediaSet();

		if (TextUtils.isEmpty(parentDir)) {
			ret.uri = CloudGatewayMediaStore.FileBrowser.FileList.getDefaultFileListUri(deviceId);
		}
		else {
			ret.uri = CloudGatewayMediaStore.FileBrowser.FileList.getFileListUri(deviceId, parentDir);
		}
		ret.idColumnName = "document_id";
		// The other factories leave the default type 1; file browser ids use type 3.
		ret.idColumnType = 3;
		ret.include = include;
		// Null ids become an empty array so getIds never returns null for this factory.
		if (idsFileBrowser != null) {
			ret.ids = idsFileBrowser.clone();
		}
		else {
			ret.ids = new String[0];
		}
		ret.sortOrder = sortOrder;

		return ret;
	}

	/**
	 * Builds a MediaSet which represents all files where the BaseColumns._ID column is in the list of [slinkMediaStoreIds].
	 *
	 * @param slinkMediaStoreIds - a list of SLAPI ids which map into the SamsungLink DB
	 */
	public static CloudGatewayMediaSet createFromCloudGatewayMediaStoreIds(final long[] slinkMediaStoreIds) {
		final CloudGatewayMediaSet ret = new CloudGatewayMediaSet();

		ret.uri = CloudGatewayMediaStore.Files.CONTENT_URI;
		ret.idColumnName = BaseColumns._ID;
		ret.selection = null;
		ret.selectionArgs = null;
		ret.ids = convertToStringArray(slinkMediaStoreIds);
		ret.include = true;
		return ret;
	}

	/**
	 * Builds an exclusive CloudGatewayMediaSet, based on the cursor.  This is useful when the cursor would contain too many records, or the provided
	 * ids are known to be only a minority of the records.
	 * @param cursorUri - the arbitrary uri from a cursor
	 * @param cursorSelection - the arbitrary selection from a cursor
	 * @param cursorSelectionArgs - the arbitrary selectionArgs from a cursor.  If these parameters are not supported by CloudGatewayMediaStore, they must not be used.
	 * @param androidFileIdsToExclude - the list of android file ids to exclude.  These MUST map to _id column in CloudGatewayMediaStore
	 */
	public static CloudGatewayMediaSet createExcludeSet(final Uri cursorUri, final String cursorSelection, final String[] cursorSelectionArgs, final long[] androidFileIdsToExclude) {
		final CloudGatewayMediaSet ret = new CloudGatewayMediaSet();
		ret.idColumnName = BaseColumns._ID;
		ret.uri = cursorUri;
		ret.selection = cursorSelection;
		ret.selectionArgs = cursorSelectionArgs;
		ret.ids = convertToStringArray(androidFileIdsToExclude);
		// An exclude set: the ids name rows to leave out of the cursor's result, not rows to keep.
		ret.include = false;
		return ret;
	}

	/**
	 * Create a MediaSet from a CloudGatewayMediaSet that was sent through an Intent.
	 * @param intent
	 * @return a new CloudGatewayMediaSet, or null if the intent did not contain a CloudGatewayMediaSet
	 */
	public static CloudGatewayMediaSet createFromIntent(final Intent intent) {
		CloudGatewayMediaSet ret;

		// Sources are tried in order: the "mediaSet" parcelable, then the namespaced parcelable,
		// then the separate extras from writeToIntent.
		ret = intent.getParcelableExtra("mediaSet");

		if (ret == null) {
			ret = intent.getParcelableExtra("com.samsung.android.sdk.slinkcloud.extraMediaSet");

			if (ret == null) {
				// Rebuild the set from the separate extras written by writeToIntent
				if (intent.getParcelableExtra(EXTRA_URI) != null) {
					ret = new CloudGatewayMediaSet();
					ret.uri = intent.getParcelableExtra(EXTRA_URI);
					ret.idColumnName = intent.getStringExtra(EXTRA_ID_COLUMN_NAME);
					if (TextUtils.isEmpty(ret.idColumnName)) {
						ret.idColumnName = BaseColumns._ID;
					}
					ret.idColumnType = intent.getIntExtra(EXTRA_ID_COLUMN_TYPE, 1); // Default matches deprecated version.
					ret.selection = intent.getStringExtra(EXTRA_SELECTION);
					ret.selectionArgs = intent.getStringArrayExtra(EXTRA_SELECTION_ARGS);
					ret.ids = intent.getStringArrayExtra(EXTRA_IDS);
					// A missing include flag defaults to true, so a set without it counts as
					// inclusive.
					ret.include = intent.getBooleanExtra(EXTRA_INCLUDE, true);
					ret.sortOrder = intent.getStringExtra(EXTRA_SORT_ORDER);
					ret.localFilePaths = intent.getStringArrayExtra(EXTRA_LOCAL_FILE_PATHS);

					// The app id comes from the intent's application id extra, not from
					// writeToIntent, which never writes one.
					ret.clientAppId = intent.getIntExtra("com.samsung.android.sdk.slinkcloud.APPLICATION_ID",
							CloudGatewayConstants.ClientApp.NONE.getValue());
				}
			}
		}
		return ret;

	}


	/////////////////////////////////////////////////////////////////////////////
	// Methods

	/**
	 * Adds the fields of a CloudGatewayMediaSet as extras to an intent.  The client app id is not written.
	 * @param intent - the Intent which will have the parameters added
	 */
	public void writeToIntent(final Intent intent) {
		// Every field except clientAppId is written, and null fields are written as null extras.
		intent.putExtra(EXTRA_URI, this.uri);
		intent.putExtra(EXTRA_ID_COLUMN_NAME, this.idColumnName);
		intent.putExtra(EXTRA_ID_COLUMN_TYPE, this.idColumnType);
		intent.putExtra(EXTRA_SELECTION, this.selection);
		intent.putExtra(EXTRA_SELECTION_ARGS, this.selectionArgs);
		intent.putExtra(EXTRA_IDS, this.ids);
		intent.putExtra(EXTRA_INCLUDE, this.include);
		intent.putExtra(EXTRA_SORT_ORDER, this.sortOrder);
		intent.putExtra(EXTRA_LOCAL_FILE_PATHS, this.localFilePaths);

	}

	/**
	 * The Uri to use in conjunction with {@link android.content.ContentResolver}
	 */
	public Uri getUri() {
		return this.uri;
	}

	/**
	 * The selection to use in conjunction with {@link android.content.ContentResolver}
	 */
	public String getSelection() {
		return this.selection;
	}

	/**
	 * The selectionArgs to use in conjunction with {@link android.content.ContentResolver}
	 */
	public String[] getSelectionArgs() {
		return this.selectionArgs;
	}

	public String[] getIds() {
		return this.ids;
	}

	public String[] getLocalFilePaths() {
		return this.localFilePaths;
	}

	public String getSortOrder() {
		return this.sortOrder;
	}

	public String getIdColumnName() {
		return this.idColumnName;
	}

	/**
	 * Get the column type of the id column.
	 */
	public int getIdColumnType() {
		return this.idColumnType;
	}

	/**
	 * For use in conjunction with getIds() when building a selection.  For example:
	 *
	 * selection.append("(");
	 * selection.append(CloudGatewayMediaStore.Files.Columns.PATH).append(inclusionSelection ? " IN (" : " NOT IN (");
	 * for (String id : ids) {
	 *     selection.append(id).append(",");
	 * }
	 * selection.setLength(selection.length() - 1);
	 * selection.append("))");
	 */
	public boolean isInclude() {
		return this.include;
	}

	/**
	 * Throws NullPointerException when the uri or its authority is null.
	 */
	public boolean isCloudGatewayUri() {
		return getUri().getAuthority().equals(CloudGatewayMediaStore.AUTHORITY);
	}


	/**
	 * Check to see if this MediaSet has all of its files being represented by a local
	 * filesystem of the URI scheme.
	 */
	public boolean isLocalFilePathsMediaSet() {
		// Throws NullPointerException when the uri or its scheme is null; createFromLocalFilePaths
		// relies on buildFileUri to give a file scheme.
		return getUri().getScheme().equals("file");
	}


	/**
	 * Set the Id for which app is using this.
	 *
	 * @param  clientAppId the caller appId.
	 */
	public void setCloudGatewayPlatformClientAppId(int clientAppId) {
		this.clientAppId = clientAppId;
	}

	/**
	 * Get ClientAppId
	 *
	 * @return appId.
	 */
	public int getCloudGatewayPlatformClientAppId() {
		return clientAppId;
	}


	/////////////////////////////////////////////////////////////////////////////
	// Parcelable methods


	@Deprecated
	@Override
	public int describeContents() {
		return 0;
	}

	@Deprecated
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
			// Field order here defines the parcel layout read by the Parcel constructor; change
			// both together.
			dest.writeParcelable(this.uri, 0);
			dest.writeString(this.selection);
			dest.writeStringArray(this.selectionArgs);
			dest.writeStringArray(this.ids);
			dest.writeString(this.idColumnName);
			dest.writeInt(this.include ? 1 : 0);
	}

	@Deprecated
	public static final Creator<CloudGatewayMediaSet> CREATOR = new Creator<CloudGatewayMediaSet>() {
		@Override
		public CloudGatewayMediaSet createFromParcel(final Parcel in) {
			return new CloudGatewayMediaSet(in);
		}

		@Override
		public CloudGatewayMediaSet[] newArray(final int size) {
			return new CloudGatewayMediaSet[size];
		}
	};

	//////////////////////////////////////////////////////////////////////////////
	// Helper Method

	private static String[] convertToStringArray(long[] values) {
		String[] ret;
		// Null input gives an empty array, e.g. null becomes {} and {7, 9} becomes {"7", "9"}.
		if (values == null) {
			ret = new String[0];
		}
		else {
			ret = new String[values.length];

			for (int ii = 0; ii < values.length; ii++) {
				ret[ii] = String.valueOf(values[ii]);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(128);
		sb.append("CloudGatewayMediaSet:{");
		sb.append("uri:").append(this.uri).append(',');
		sb.append("selection:").append(this.selection).append(',');
		sb.append("selectionArgs:").append(Arrays.toString(this.selectionArgs)).append(',');
		sb.append("sortOrder:").append(this.sortOrder).append(',');
		sb.append("include:").append(this.include).append(',');
		sb.append("ids:").append(Arrays.toString(this.ids)).append(',');
		sb.append("idColumnName:").append(this.idColumnName).append(',');
		sb.append("idColumnType:").append(this.idColumnType).append(',');
		sb.append("localFilePaths:").append(Arrays.toString(this.localFilePaths)).append(',');
		sb.append("ClientAppId:").append(this.clientAppId);
		sb.append('}');
		return sb.toString();
	}

}
