/*
 * Runs a delete in three steps on the background thread. First, queryRows builds one IN query from
 * the keys, groups the rows by device_id in cursor order, and records each row's key. Next, every
 * row's display name is handed to the progress object. Finally, each device's rows go to a deleter
 * chosen by the kind of device, and the counts are summed. Subclasses supply the content uri and
 * the local deleter, and may override getKeys. init must run before execute, because
 * doInBackground reads the progress object and key field that init sets.
 */
package platform.com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Deletes the rows of one media type whose key field is one of the given keys, on whatever device
 * each is: files of the local device through the type's local deleter, files of a cloud storage
 * through its plug-in. Progress goes to an IDeleteProgress.
 */
public abstract class BaseDeleteMediaAsyncTask extends AsyncTask<Context, Integer, Integer> {
	private static final String TAG = "mfl_DeleteMediaAsyncTask";

	private String keyField;
	private String[] keys;
	private String selection;
	private IDeleteProgress progress;
	/**
	 * queryRows fills this with the key of every matched row before any delete runs. So
	 * getDeleteKeys lists the rows found, including rows on skipped devices and rows whose delete
	 * did not succeed.
	 */
	private final ArrayList<String> deletedKeys = new ArrayList<String>();

	/**
	 * @param selection more conditions on the rows, or null
	 */
	public void init(String keyField, String[] keys, String selection, IDeleteProgress progress) {
		this.keyField = keyField;
		this.keys = keys;
		this.selection = selection;
		this.progress = progress;
	}

	/**
	 * The provider's uri of this media type.
	 */
	protected abstract Uri getContentUri();

	/**
	 * The deleter of this media type's local files.
	 */
	protected abstract MediaDeleter createLocalDeleter(DeviceSLPF device);

	/**
	 * The keys of the rows to delete; the ones given to init.
	 */
	protected String[] getKeys(ContentResolver cr) {
		// By default returns the keys from init; the resolver is passed so an override can look
		// its keys up first.
		return keys;
	}

	protected String getKeyField() {
		return keyField;
	}

	public String[] getDeleteKeys() {
		return deletedKeys.toArray(new String[deletedKeys.size()]);
	}

	@Override
	protected Integer doInBackground(Context... params) {
		final ContentResolver cr = params[0].getContentResolver();
		final Map<Integer, ArrayList<ContentValues>> rowsByDevice = queryRows(cr, getKeys(cr));
		final ArrayList<String> fileNames = new ArrayList<String>();
		for (List<ContentValues> rows : rowsByDevice.values()) {
			for (ContentValues row : rows) {
				fileNames.add(row.getAsString("_display_name"));
			}
		}
		final int total = fileNames.size();
		progress.setFileNames(fileNames);
		// With no rows, the first name is null and the total is 0.
		progress.setFileInfo(total > 0 ? fileNames.get(0) : null, total);
		// A one-element array lets the anonymous callback change a counter owned by this method,
		// since captured locals must be effectively final.
		final int[] count = {0};
		final MediaDeleter.MediaDeleterProgress callback = new MediaDeleter.MediaDeleterProgress() {
			@Override
			public void incrementProgress() {
				// The count runs across all devices. For example, if the first device had 2 files
				// and the total is 5, the second device's first file reports 3 of 5.
				progress.onProgress(++count[0], total);
			}

			@Override
			public boolean isCancelled() {
				return BaseDeleteMediaAsyncTask.this.isCancelled();
			}
		};
		int deleted = 0;
		for (Map.Entry<Integer, ArrayList<ContentValues>> entry : rowsByDevice.entrySet()) {
			final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(entry.getKey());
			// Rows of a device the data model no longer knows are skipped. After cancel, every
			// remaining device is skipped, but the loop still ends normally and returns the count
			// so far.
			if (device == null || isCancelled()) {
				continue;
			}
			try {
				// The local device uses the subclass's deleter and a web storage device uses
				// CloudMediaDeleter. Any other transport gets null, which is logged and skipped.
				final MediaDeleter deleter = device.isLocalDevice() ? createLocalDeleter(device)
						: device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) ? new CloudMediaDeleter(device, getContentUri()) : null;
				if (deleter == null) {
					Log.w(TAG, "no deleter for the media of " + device);
					continue;
				}
				deleted += deleter.deleteMedia(callback, cr, entry.getValue());
				// Orphan cleanup runs after each device's delete, even when that delete removed
				// nothing.
				deleter.deleteOrphanedRecordsAfterDelete(cr);
			} catch (InterruptedException e) {
				// An interrupt stops the remaining devices too; the count gathered so far is
				// returned.
				break;
			} catch (Exception e) {
				// Any other failure is logged and the next device still runs. If deleteMedia
				// throws, nothing is added for that device.
				Log.e(TAG, "delete failed on " + device, e);
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Integer deleted) {
		// AsyncTask calls this only when the task was not cancelled; after a cancel, onCancelled
		// runs instead.
		progress.onComplete(deleted);
	}

	@Override
	protected void onCancelled() {
		progress.onCancelled();
	}

	private Map<Integer, ArrayList<ContentValues>> queryRows(ContentResolver cr, String[] keys) {
		final Map<Integer, ArrayList<ContentValues>> rowsByDevice = new LinkedHashMap<Integer, ArrayList<ContentValues>>();
		// With no keys the map is empty, so doInBackground reports zero files and deletes nothing.
		if (keys == null || keys.length == 0) {
			return rowsByDevice;
		}
		// For keys {"a","b","c"} this builds "<keyField> IN (?,?,?)". The key values are bound as
		// selection arguments, not written into the SQL.
		final StringBuilder where = new StringBuilder(keyField).append(" IN (");
		for (int i = 0; i < keys.length; i++) {
			where.append(i == 0 ? "?" : ",?");
		}
		where.append(')');
		// The extra selection is added raw inside parentheses, so an OR in it stays within its own
		// condition. For example, the three keys above with selection "x" give "<keyField> IN
		// (?,?,?) AND (x)".
		if (selection != null) {
			where.append(" AND (").append(selection).append(')');
		}
		// A null projection returns every column, so each row holds whatever columns the later
		// steps read by name.
		final Cursor cursor = cr.query(getContentUri(), null, where.toString(), keys, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final ContentValues row = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, row);
					final Integer deviceId = row.getAsInteger("device_id");
					// LinkedHashMap keeps devices in the order they first appear in the cursor,
					// and that is the order they are deleted in.
					if (!rowsByDevice.containsKey(deviceId)) {
						rowsByDevice.put(deviceId, new ArrayList<ContentValues>());
					}
					rowsByDevice.get(deviceId).add(row);
					deletedKeys.add(row.getAsString(keyField));
				}
			} finally {
				// The cursor is closed even if copying a row throws.
				cursor.close();
			}
		}
		return rowsByDevice;
	}

	/**
	 * Deletes files of a cloud storage through its plug-in, then their rows.
	 */
	private static class CloudMediaDeleter extends MediaDeleter {
		CloudMediaDeleter(DeviceSLPF device, Uri deleteUri) {
			super(device, deleteUri);
		}

		@Override
		public int deleteMedia(MediaDeleterProgress callback, ContentResolver cr, ArrayList<ContentValues> rows) {
			// Without a plug-in the loop stops at once, no file is deleted, and an empty list is
			// passed on below.
			final CloudStorageSync plugin = getDevice().getCloudStorageSync();
			final ArrayList<ContentValues> deleted = new ArrayList<ContentValues>();
			for (ContentValues row : rows) {
				// Cancel is checked before each file, so the files already deleted stay counted.
				if (plugin == null || callback.isCancelled()) {
					break;
				}
				// Only files the plug-in reports as deleted are collected and counted; the rows of
				// the others are left alone.
				if (plugin.deleteFile(row.getAsInteger("media_type"), row.getAsString("full_uri"), row.getAsString("source_media_id"))) {
					deleted.add(row);
					callback.incrementProgress();
				}
			}
			// Only the collected rows go to doAspDatabaseDelete, whose result is this device's
			// count.
			return doAspDatabaseDelete(cr, deleted);
		}
	}
}
