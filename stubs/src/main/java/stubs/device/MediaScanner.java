package stubs.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media scanner, as MediaScannerConnection.scanFile asks it (a Robolectric
 * shadow, listed under shadows= in robolectric.properties): a file that it is asked to scan gets its
 * row in the device's media store (MediaProvider), in the table of its kind, or its row there brought
 * up to date; a file that is gone loses its row. Then the caller hears of the row's URI.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
		final ContentResolver store = context.getContentResolver();
		for (int i = 0; i < paths.length; i++) {
			final File file = new File(paths[i]);
			final String mimeType = mimeTypes != null && mimeTypes[i] != null ? mimeTypes[i] : URLConnection.guessContentTypeFromName(file.getName());
			final Uri table = mimeType == null ? MediaStore.Files.getContentUri("external") : mimeType.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: mimeType.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
			Uri uri = null;
			try (Cursor row = store.query(table, new String[] {"_id"}, "_data = ?", new String[] {file.getPath()}, null)) {
				if (row != null && row.moveToFirst()) {
					uri = Uri.withAppendedPath(table, row.getString(0));
				}
			}
			if (!file.exists()) {
				if (uri != null) {
					store.delete(uri, null, null);
				}
				uri = null;
			} else if (uri != null) {
				store.update(uri, row(file, mimeType), null, null);
			} else {
				final ContentValues row = row(file, mimeType);
				row.put("date_added", System.currentTimeMillis() / 1000);
				uri = store.insert(table, row);
			}
			// The callback runs before scanFile returns, on the caller's thread. Android scans in
			// the background and calls back later on another thread.
			if (callback != null) {
				callback.onScanCompleted(file.getPath(), uri);
			}
		}
	}

	/** The columns that the scanner reads from a file: path, names, type, size, date modified (seconds), and an image's size. */
	public static ContentValues row(File file, String mimeType) {
		final String name = file.getName();
		final ContentValues row = new ContentValues();
		row.put("_data", file.getPath());
		row.put("_display_name", name);
		row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		row.put("mime_type", mimeType);
		row.put("_size", file.length());
		row.put("date_modified", file.lastModified() / 1000);
		if (mimeType != null && mimeType.startsWith("image/")) {
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(file.getPath(), bounds);
				row.put("width", bounds.outWidth);
				row.put("height", bounds.outHeight);
			} catch (RuntimeException e) {
				// an image that it can't read (Robolectric's legacy graphics throw where Android's give no size) has no size
			}
		}
		return row;
	}
}
