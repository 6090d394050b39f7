package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stand-in for the device's media provider (the "media" authority, which Robolectric lacks), as the
 * media scanner leaves it: a table of rows for each kind of media that the device holds files of.
 * Queries of other tables (album art, playlists) find nothing. Its inserts, updates and deletes tell the observers of
 * their URI, as Android's do.
 */
public class MediaProvider extends ContentProvider {
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
			+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, orientation INTEGER, latitude REAL,"
			+ " longitude REAL, bucket_id TEXT, bucket_display_name TEXT, description TEXT, isprivate INTEGER, picasa_id TEXT, group_id TEXT,"
			+ " duration INTEGER, resolution TEXT, media_type INTEGER, image_id INTEGER, video_id INTEGER, album TEXT, artist TEXT, composer TEXT,"
			+ " album_id INTEGER, track INTEGER, year INTEGER, bookmark INTEGER, is_music INTEGER, is_podcast INTEGER";
	private static final String[] TABLES = {"images", "image_thumbs", "video", "video_thumbs", "audio", "files"};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table + " (" + COLUMNS + ")");
		}
		return true;
	}

	/**
	 * external/images/media, external/images/thumbnails, external/video/media, ..., external/audio/media, external/file.
	 */
	private static String table(Uri uri) {
		final String path = uri.getPath();
		if (path.startsWith("/external/images/media")) {
			return "images";
		} else if (path.startsWith("/external/images/thumbnails")) {
			return "image_thumbs";
		} else if (path.startsWith("/external/video/media")) {
			return "video";
		} else if (path.startsWith("/external/video/thumbnails")) {
			return "video_thumbs";
		} else if (path.startsWith("/external/audio/media")) {
			return "audio";
		} else if (path.startsWith("/external/file")) {
			return "files";
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String table = table(uri);
		if (table == null) {
			return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
		}
		return db.query(table, projection, row(uri, selection), args(uri, selectionArgs), null, null, sortOrder, uri.getQueryParameter("limit"));
	}

	/** The selection, narrowed to the row when the URI names one (external/images/media/ID); its id goes first among the arguments. */
	private static String row(Uri uri, String selection) {
		return !uri.getLastPathSegment().matches("\\d+") ? selection : "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return !uri.getLastPathSegment().matches("\\d+") ? selectionArgs : ArrayUtils.addFirst(selectionArgs, uri.getLastPathSegment());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final Uri row = Uri.withAppendedPath(uri, Long.toString(db.insert(table(uri), null, values)));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return changed(uri, table(uri) == null ? 0 : db.delete(table(uri), row(uri, selection), args(uri, selectionArgs)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return changed(uri, db.update(table(uri), values, row(uri, selection), args(uri, selectionArgs)));
	}

	/** Tells the observers of the URI of the rows changed, if any; their count. */
	private int changed(Uri uri, int count) {
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every URI, while Android's media provider gives a MIME type for its
		// tables and rows.
		return null;
	}
}
