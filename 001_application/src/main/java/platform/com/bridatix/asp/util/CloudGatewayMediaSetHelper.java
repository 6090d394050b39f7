/*
 * Builds a SQL selection from a CloudGatewayMediaSet, with its own selection, its arguments and an
 * IN or NOT IN over its ids, and queries the set's uri. Each row is handed to a CursorRowHandler
 * while the cursor is open. Include lists are split into batches of at most MAX_IDS_PER_QUERY ids.
 * getSourceDevice uses runQueries to check whether all rows share one device_id.
 * runMediaStoreQueries does the same batching against the Android media store's files table.
 */
package platform.com.bridatix.asp.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.util.ArrayList;
import java.util.List;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Runs the query that a CloudGatewayMediaSet describes (its uri, selection and the ids it includes or
 * excludes) and hands each row of the result to a handler.
 */
public class CloudGatewayMediaSetHelper {

	/**
	 * Ids go into the selection in batches, below SQLite's limit of bound arguments.
	 */
	private static final int MAX_IDS_PER_QUERY = 500;

	/**
	 * The cursor is closed once all rows are handled, so a handler must read what it needs during
	 * the call.
	 */
	public interface CursorRowHandler {
		/**
		 * Called for each row, with the cursor on it.
		 */
		boolean handleCursorRow(Cursor cursor);
	}

	public void runQueries(ContentResolver contentResolver, CloudGatewayMediaSet mediaSet, String[] projection, CursorRowHandler handler) {
		final String[] ids = mediaSet.getIds();
		// An exclude list cannot be split, because each batch's NOT IN would let through ids that
		// are excluded by other batches; it therefore goes into a single query at full length. A
		// set with no ids runs once with its own selection only.
		if (ids == null || !mediaSet.isInclude()) {
			runQuery(contentResolver, mediaSet, projection, ids, handler);
		} else {
			// For example, 1200 ids give batches of 500, 500 and 200. The sort order holds only
			// within each batch, and an include set with zero ids runs no query at all.
			for (int i = 0; i < ids.length; i += MAX_IDS_PER_QUERY) {
				final String[] batch = new String[Math.min(MAX_IDS_PER_QUERY, ids.length - i)];
				System.arraycopy(ids, i, batch, 0, batch.length);
				runQuery(contentResolver, mediaSet, projection, batch, handler);
			}
		}
	}

	private void runQuery(ContentResolver contentResolver, CloudGatewayMediaSet mediaSet, String[] projection, String[] ids, CursorRowHandler handler) {
		final StringBuilder selection = new StringBuilder();
		final List<String> args = new ArrayList<String>();
		if (mediaSet.getSelection() != null) {
			// The parentheses keep an OR inside the set's selection from binding with the AND
			// added below.
			selection.append('(').append(mediaSet.getSelection()).append(')');
			// The set's arguments come first, in the order of their placeholders, and the ids
			// follow.
			if (mediaSet.getSelectionArgs() != null) {
				for (String arg : mediaSet.getSelectionArgs()) {
					args.add(arg);
				}
			}
		}
		if (ids != null && ids.length > 0) {
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			// For example, selection "a=?" with args {"1"} and the include ids {"7","9"} becomes
			// "(a=?) AND <idColumn> IN (?,?)" with args {"1","7","9"}.
			selection.append(mediaSet.getIdColumnName()).append(mediaSet.isInclude() ? " IN (" : " NOT IN (");
			for (int i = 0; i < ids.length; i++) {
				selection.append(i == 0 ? "?" : ",?");
				args.add(ids[i]);
			}
			selection.append(')');
		}
		// An empty selection is passed as null, which selects every row of the uri.
		query(contentResolver, mediaSet.getUri(), projection, selection.length() == 0 ? null : selection.toString(),
				args.toArray(new String[args.size()]), mediaSet.getSortOrder(), handler);
	}

	/**
	 * Whether the set's ids are ids of the Android media store (the local device's source media ids).
	 */
	public boolean isMediaStoreSet(CloudGatewayMediaSet mediaSet) {
		// The match on the column name must be exact.
		return "source_media_id".equals(mediaSet.getIdColumnName());
	}

	/**
	 * Looks the ids up in the Android media store's files table.
	 */
	public void runMediaStoreQueries(ContentResolver contentResolver, String[] ids, String[] projection, CursorRowHandler handler) {
		// ids must not be null. Batches are formed as in runQueries, and without a sort order rows
		// come in the provider's order.
		for (int start = 0; start < ids.length; start += MAX_IDS_PER_QUERY) {
			final String[] batch = new String[Math.min(MAX_IDS_PER_QUERY, ids.length - start)];
			System.arraycopy(ids, start, batch, 0, batch.length);
			final StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns._ID).append(" IN (");
			for (int i = 0; i < batch.length; i++) {
				selection.append(i == 0 ? "?" : ",?");
			}
			selection.append(')');
			query(contentResolver, MediaStore.Files.getContentUri("external"), projection, selection.toString(), batch, null, handler);
		}
	}

	/**
	 * The one device that all rows of the set are on, or null when they are on several (or none);
	 * files of the local file system are on the local device.
	 */
	public DeviceSLPF getSourceDevice(ContentResolver contentResolver, CloudGatewayMediaSet mediaSet, DataModelSLPF dataModel) {
		// Sets of local file paths are answered without a query.
		if (mediaSet.isLocalFilePathsMediaSet()) {
			return dataModel.getLocalDevice();
		}
		// Single-element arrays let the anonymous handler update these values.
		final long[] deviceId = {-1};
		final boolean[] several = {false};
		runQueries(contentResolver, mediaSet, new String[] {"device_id"}, new CursorRowHandler() {
			@Override
			public boolean handleCursorRow(Cursor cursor) {
				final long id = cursor.getLong(0);
				// Once a second device id has been seen, several stays true for the remaining
				// rows.
				if (deviceId[0] != -1 && deviceId[0] != id) {
					several[0] = true;
				}
				deviceId[0] = id;
				return true;
			}
		});
		// -1 means no rows were found. For example, rows on devices 3 and 3 give device 3, while
		// rows on devices 3 and 5 give null.
		return several[0] || deviceId[0] == -1 ? null : dataModel.getDeviceById((int) deviceId[0]);
	}

	private static void query(ContentResolver contentResolver, android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder,
			CursorRowHandler handler) {
		final Cursor cursor = contentResolver.query(uri, projection, selection, args, sortOrder);
		// A null cursor counts as no rows, and the handler is not called.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				handler.handleCursorRow(cursor);
			}
		} finally {
			// Closed even when the handler throws.
			cursor.close();
		}
	}
}
