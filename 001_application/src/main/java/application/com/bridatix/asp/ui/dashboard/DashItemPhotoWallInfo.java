/*
 * Describes the media query for one photo wall: a fixed content URI, a fixed column list and a
 * fixed sort clause, plus a selection and arguments supplied by the caller. The sort string
 * appends LIMIT 40, so rows come back in ascending date-taken order, at most 40 of them. Getters
 * return the held arrays themselves, so a caller that modifies one changes this object.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

public class DashItemPhotoWallInfo {

    /**
     * Replaced by the constructor argument, even when that argument is null.
     */
    private String photoWallTitle = " ";

	// Selections
	private String selection = null;
	private String[] selectionArgs = null;

	// Queries
	private Uri queryUri = CloudGatewayMediaStore.Files.CONTENT_URI;
	private String[] projection = { "_id",
			                        "device_id",
			                        "title",
			                        "_size",
			                        "date_added",
			                        "date_modified",
			                        "datetaken",
			                        "parent_cloud_id",
			                        "is_lock",
			                        "media_type",
			                        "orientation",
			                        "source_media_id",
			                        "_data",
			                        "thumb_data",
			                        "burst_dup_id",
			                        "burst_id",
			                        "dup_id",
				                    "mime_type",
				                    "_display_name",
				                    "full_uri",
				                    "thumb_width",
				                    "thumb_height",
				                    "width",
				                    "height"
		                          };

	// Sorting
	private String sortOrder = "datetaken ASC LIMIT 40";

	// Cursor Queries
	private String [] fieldNames = new String [] {"_id"};
	/**
	 * Matches fieldNames by index, so "_id" is read as an integer.
	 */
	private int [] fieldTypes = new int[] {Cursor.FIELD_TYPE_INTEGER};

	/**
	 * The selection and its arguments are stored as given, with no check that the argument count
	 * fits the placeholders.
	 */
	public DashItemPhotoWallInfo(String title, String selection, String[] selectionArgs) {
        this.photoWallTitle = title;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

	public String getPhotoWallTitle() {
	    return photoWallTitle;
	}

	public Uri getQueryUri() {
		return queryUri;
	}

	public String[] getProjection() {
		return projection;
	}

	public String getSelection() {
		return selection;
	}

	public String[] getSelectionArgs() {
		return selectionArgs;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public String [] getFieldNames() {
		return fieldNames;
	}

	public int [] getFieldTypes() {
		return fieldTypes;
	}
}
