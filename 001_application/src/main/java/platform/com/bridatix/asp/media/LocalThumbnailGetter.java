/*
 * Finds a local thumbnail file for an item in the platform media store and opens it read-only,
 * through the base class's openThumbnailFileDescriptor. getThumbnailFileDescriptor chooses by
 * media type among a stored thumb path, a media-store thumbnail row, the original file and album
 * art. When no thumbnail row exists, getImageVideoThumbnailFile runs a blocking query and keeps an
 * unblock URI and resolver in fields, so onCancelled on another thread can release that query.
 */
package platform.com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

import uicommon.com.bridatix.asp.util.FileImageInfo;
import uicommon.com.bridatix.asp.util.Log;

public class LocalThumbnailGetter extends ThumbnailGetter {
	private static final String TAG = "mfl_LocalThumbnailGetter";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CACHE;

	/**
	 * Single column, read back as index 0 from every thumbnail query.
	 */
	private static String[] PROJECTION = {
		MediaStore.MediaColumns.DATA
	};

	/**
	 * Both fields are set only while the blocking thumbnail query runs and are cleared in its
	 * finally block; onCancelled reads them from another thread.
	 */
	private Uri mUnblockUri = null; // used to unblock content provider thread when query is cancelled
	private ContentResolver mUnblockCr = null;

	/**
	 * @param mediaInfo
	 */
	public LocalThumbnailGetter(ImageInfo mediaInfo) {
		super(mediaInfo);
	}

	/**
	 * Returns null, as does getCachedFileImageInfo, so this getter supplies results only through
	 * getThumbnailFileDescriptor.
	 */
	@Override
	protected FileImageInfo getThumbnail() throws Exception {
		return null;
	}

	/* (non-Javadoc)
	 * @see platform.com.bridatix.asp.media.ThumbnailGetter#getThumbnailFileDescriptor(platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider, boolean, boolean, boolean, long)
	 */
	@Override
	protected ParcelFileDescriptor getThumbnailFileDescriptor(ASPMediaStoreProvider provider,
															  boolean getFromCache,
															  boolean putInCache,
															  boolean readCacheOnly,
															  long handle) throws FileNotFoundException, InterruptedException {
		String path = null;
		ParcelFileDescriptor result = null;
		ImageInfo origInfo = getMediaInfo();
		ContentResolver cr = provider.getContext().getContentResolver();

		// Any other media type leaves path and result null, so the method returns null.
		switch (origInfo.getMediaType()) {
			case 3:
				path = origInfo.getThumbData();
				if (StringUtils.isEmpty(path)){
					path = getImageVideoThumbnailFile(cr, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID, handle);
				}
				break;
			case 1:
				// Without a known source thumbnail size, thumbnails up to 512 pixels on the longer
				// side are served; e.g. a 320x240 source thumb gives a cap of 320, so a 640x480
				// request reads the original file.
				int maxSupportedThumb = 512;
				if ((origInfo.getSourceThumbWidth() > 0) && (origInfo.getSourceThumbHeight() > 0)) {
					maxSupportedThumb = Math.max(origInfo.getSourceThumbWidth(),origInfo.getSourceThumbHeight());
				}
				if (Math.max(origInfo.getDesiredBitmapWidth(), origInfo.getDesiredBitmapHeight()) > maxSupportedThumb) {
					path = origInfo.getData();
					break;
				}
				path = origInfo.getThumbData();
				if (StringUtils.isEmpty(path)) {
					path = getImageVideoThumbnailFile(cr, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID, handle);
				}
				// path is null when neither the thumbnail row nor the blocking query yields one;
				// either way the original file is used.
				if (path == null || !(new File(path)).exists()) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG,"LocalThumbnailGetter::getThumbnailFileDescriptor: thumbPath is invalid. replace to the original. " + path);
					}
					path = origInfo.getData();
				}
				break;
			case 12:
				path = origInfo.getThumbData();
				if (StringUtils.isEmpty(path)) {
					// Looks up album art by the source album id; only the first row's value is
					// taken.
					Cursor c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + "=?", new String[] { origInfo.getSourceAlbumId() }, null);
					if (c != null) {
						if (c.moveToFirst()){
							String filePath = c.getString(0);
							if (StringUtils.isNotEmpty(filePath)){
								path = filePath;
							}
						}
						c.close();
					}
					if (!StringUtils.isEmpty(path)) {
						File f = new File(path);
						if (!f.exists()){
							path = null;
						}
					}
					// With no usable art file, the media store album art URI is opened by album
					// id; Long.parseLong throws NumberFormatException if that id is not numeric.
					if (StringUtils.isEmpty(path)) {
						result = cr.openFileDescriptor(ContentUris.withAppendedId(Uri
								.parse("content://media/external/audio/albumart"), Long
								.parseLong(origInfo.getSourceAlbumId())), "r");
					}
				}
				break;
		}

		// Album art opened above is kept only while path is empty; a non-empty path is opened here
		// instead.
		if (StringUtils.isNotEmpty(path)) {
			result = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		return result;
	}

	private String getImageVideoThumbnailFile(ContentResolver cr, Uri thumbnailsUri, String imageVideoIdField, long handle) {
		String thumbPath = null;
		String result = null;

		Cursor c = cr.query(thumbnailsUri, PROJECTION, imageVideoIdField + "=?", new String[] { getMediaInfo().getSourceMediaId() }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				thumbPath = c.getString(0);
			}
			c.close();
		}

		if (StringUtils.isEmpty(thumbPath)) {
			Uri.Builder builder;

			// The cancel URI is stored before the blocking query starts, so a cancel arriving
			// mid-query has something to send.
			builder = thumbnailsUri.buildUpon();
			builder.appendQueryParameter("cancel", "1");
			builder.appendQueryParameter("orig_id", getMediaInfo().getSourceMediaId());
			builder.appendQueryParameter("group_id", Long.toString(handle));
			mUnblockUri = builder.build();
			mUnblockCr = cr;

			// query in blocking mode until the thumbnail is created or this
			// query is cancelled
			builder = thumbnailsUri.buildUpon();
			builder.appendQueryParameter("blocking", "1");
			builder.appendQueryParameter("orig_id", getMediaInfo().getSourceMediaId());
			builder.appendQueryParameter("group_id", Long.toString(handle));
			try {
				c = cr.query(builder.build(), PROJECTION, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						thumbPath = c.getString(0);
					}
					c.close();
				}
			} finally {
				mUnblockUri = null;
				mUnblockCr = null;
			}
		}
		if (StringUtils.isNotEmpty(thumbPath)) {
			result = thumbPath;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see platform.com.bridatix.asp.media.ThumbnailGetter#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Acts only while a blocking query is in flight; querying the stored cancel URI releases
		// it, and the returned cursor is closed at once.
		if (mUnblockCr != null && mUnblockUri != null){
			Cursor cursor = mUnblockCr.query(mUnblockUri, null, null, null, null);
			if (cursor != null){
				cursor.close();
			}
		}
	}

	@Override
	public FileImageInfo getCachedFileImageInfo(){
		return null;
	}

}
