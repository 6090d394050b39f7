package platform.com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Responsible for deleting a set of media entries.
 */
public abstract class MediaDeleter {
	/**
	 * One source media id per delete statement.
	 */
	protected static final int MAX_DELETE_SET_SIZE= 1;
	private final DeviceSLPF mDevice;
	private final Uri mDeleteUri;

	/**
	 * MediaDeleter constructor.
	 *
	 * @param device		  The specific device for this delete operation.
	 * @param deleteUri	 Content provider URI for deleting from this table.
	 */
	public MediaDeleter(DeviceSLPF device, Uri deleteUri) {
		mDevice= device;
		mDeleteUri= deleteUri;
	}

	/**
	 * @return the device
	 */
	protected DeviceSLPF getDevice() {
		return mDevice;
	}

	/**
	 * @return the deleteUri
	 */
	protected Uri getDeleteUri() {
		return mDeleteUri;
	}

	/**
	 * Deletes the media for the given rows.
	 *
	 * @param callback
	 * @param cr
	 * @param rows
	 * @return number of rows deleted
	 * @throws InterruptedException
	 */
	public abstract int deleteMedia(MediaDeleterProgress callback, ContentResolver cr, ArrayList<ContentValues> rows) throws InterruptedException;


	/**
	 * Perform the deletes on the delete URI table.
	 *
	 * @param cr
	 * @param rows
	 * @return number of rows deleted
	 */
	protected int doAspDatabaseDelete(ContentResolver cr, ArrayList<ContentValues> rows) {
		int rowsDeleted= 0;

		// Each batch deletes rows i up to limit-1; with batch size 1, rows 0,1,2 give three
		// deletes.
		for (int i= 0; i < rows.size(); i+= MAX_DELETE_SET_SIZE) {
			StringBuilder sb= new StringBuilder();
			int limit= Math.min(rows.size(), i + MAX_DELETE_SET_SIZE);
			// One slot for device_id plus one per row; unused trailing slots are trimmed before the delete.
			String[] deleteWhereArgs= new String[limit - i + 1];

			int argNdx= 0;

			// add device_id to the set to make sure not to delete stuff from other devices
			deleteWhereArgs[argNdx++]= Integer.toString(getDevice().getId());
			sb.append('(').append("device_id").append("=?) AND (");

			// add source media ids
			sb.append("source_media_id").append(" IN (");
			for (int j= i; j < limit; j++) {
				String sourceMediaId= rows.get(j).getAsString("source_media_id");
				if (StringUtils.isEmpty(sourceMediaId)) {
					// skip rows without a source media id
					continue;
				}

				deleteWhereArgs[argNdx++]= sourceMediaId;
				// The comma is keyed on j, not the count of added ids, so a skipped first row in a
				// larger batch would yield "(,?".
				if( j > i ) {
					sb.append(',');
				}
				sb.append('?');
			}
			sb.append("))");

			rowsDeleted+= cr.delete(getDeleteUri(), sb.toString(), Arrays.copyOf(deleteWhereArgs, argNdx));
		}

		return rowsDeleted;
	}

	/**
	 * Certain deleters may need to delete entries in other (possibly virtual) tables after main delete operation, such as SLPF.
	 *
	 * @param cr Content resolver for delete operation
	 * @return number of deleted records
	 */
	public int deleteOrphanedRecordsAfterDelete(ContentResolver cr) {
		return 0;
	}

	/**
	 * Progress reporting and cancellation polling for deleteMedia implementations.
	 */
	public interface MediaDeleterProgress {
		public void incrementProgress();
		public boolean isCancelled();
	}


}
