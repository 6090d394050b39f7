package platform.com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Runs after a sync: files that have the same content (file digest) on any devices are put in one
 * duplicate group, the group of the lowest dup_id among them. A file that another file's size
 * matches, and that has no digest of its current size and time, first gets one computed from its
 * content: the SHA-1 in lower-case hex, as the clouds give theirs.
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
		// The flag is cleared in finally, so a failed detection does not leave it set.
		bInUse = true;
		try {
			detect();
		} catch (Exception e) {
			Log.e(TAG, "duplicate detection failed", e);
		} finally {
			bInUse = false;
		}
	}

	private void detect() throws Exception {
		// Digests are brought up to date first, so the grouping below also sees files that only
		// just got one.
		digest();
		// Sorted by digest, then dup_id, so each digest's first row has its lowest dup_id, which
		// the rest of that group take.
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
				// A new digest starts a group. For example, rows (a,3),(a,5),(b,2) move the row
				// with dup_id 5 to 3.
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

	private void digest() throws Exception {
		// Only files that share a size with another file can match. A digest is redone when the
		// size or time it was made for no longer matches.
		final Cursor cursor = getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id", "_size", "date_modified"},
				"dup_id IS NOT NULL AND _size>0 AND (file_digest IS NULL OR file_digest_size!=_size OR file_digest_time!=date_modified)"
						+ " AND _size IN (SELECT _size FROM FILES WHERE dup_id IS NOT NULL GROUP BY _size HAVING COUNT(*)>1)", null, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				// A fresh digest for each file, so no state carries over from a file that failed.
				final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				try (InputStream in = getContentResolver().openInputStream(CloudGatewayMediaStore.Files.getEntryUri(cursor.getLong(0)))) {
					if (in == null) {
						continue;
					}
					final byte[] buffer = new byte[64 * 1024];
					// The buffer is not empty, so read never returns 0, and the loop ends only at
					// end of stream.
					for (int n; (n = in.read(buffer)) > 0;) {
						sha1.update(buffer, 0, n);
					}
				} catch (IOException e) {
					Log.e(TAG, "no digest for file " + cursor.getLong(0), e);
					// A file that cannot be read keeps its old digest and still matches this query
					// on the next run.
					continue;
				}
				final ContentValues values = new ContentValues();
				values.put("file_digest", Hex.encodeHexString(sha1.digest()));
				values.put("file_digest_size", cursor.getLong(1));
				values.put("file_digest_time", cursor.getLong(2));
				getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, values, "_id=?", new String[] {cursor.getString(0)});
			}
		} finally {
			cursor.close();
		}
	}
}
