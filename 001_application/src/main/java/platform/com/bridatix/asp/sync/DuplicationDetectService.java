package platform.com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Runs after a sync: files that have the same content (file digest) on any devices are put in one
 * duplicate group, the group of the lowest dup_id among them.
 */
public class DuplicationDetectService extends IntentService {

	public static final String ACTION = "platform.com.bridatix.asp.sync.DuplicationDetectService.ACTION";
	public static final String ACTION1 = "platform.com.bridatix.asp.sync.DuplicationDetectService.ACTION1";

	/**
	 * Set while a detection runs, so that syncs don't queue another one.
	 */
	public static volatile boolean bInUse = false;

	private static final String TAG = "mfl_DuplicationDetectService";

	public DuplicationDetectService() {
		super("DuplicationDetectService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		bInUse = true;
		try {
			detect();
		} catch (Exception e) {
			Log.e(TAG, "duplicate detection failed", e);
		} finally {
			bInUse = false;
		}
	}

	private void detect() {
		final Cursor cursor = getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id", "file_digest", "dup_id"},
				"file_digest IS NOT NULL AND dup_id IS NOT NULL", null, "file_digest, dup_id");
		if (cursor == null) {
			return;
		}
		int updated = 0;
		try {
			String groupDigest = null;
			long groupDupId = 0;
			while (cursor.moveToNext()) {
				final String digest = cursor.getString(1);
				final long dupId = cursor.getLong(2);
				if (!digest.equals(groupDigest)) {
					groupDigest = digest;
					groupDupId = dupId;
				} else if (dupId != groupDupId) {
					final ContentValues values = new ContentValues();
					values.put("dup_id", groupDupId);
					updated += getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, values, "_id=?", new String[] {cursor.getString(0)});
				}
			}
		} finally {
			cursor.close();
		}
		Log.i(TAG, "files joined to a duplicate group: " + updated);
	}
}
