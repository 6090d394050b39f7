package com.sec.android.cloudagent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.cloudagent.exception.CloudException;

import java.io.Serializable;

/**
 * Contract for the cloud content provider: URIs, column names and call() method keys shared
 * between clients and the provider.
 */
public class CloudStore {

	public static final String AUTHORITY = "cloud";

	public static final String CONTENT_AUTHORITY = "content://"+AUTHORITY + "/" + "data" + "/";

	protected static final String TABLENAME_FILES = "cloudfiles";
	public static final String TABLENAME_MUSIC = "music";
    public static final String TABLENAME_VIDEO = "video";
    public static final String TABLENAME_IMAGES = "images";
    
    public static final String STREAMING_URL = "STREAMING_URL";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
    public static final String SHARE_URL = "SHARE_URL";
    private static final String MEDIA = "media";
    
    public static final String KEY_CONTENT_URI = "content_uri";
    public static final String KEY_ACTION = "com.sec.android.cloudagent.exception.action";
    public static final String CLOUD_EXCEPTION = "com.sec.android.cloudagent.exception";
    public static final String CACHED_PATH = "CACHED_PATH";
    
    public static final String THUMBNAIL_BITMAP = "ThumbnailBitmap";
	
    /**
     * Offset for row ids; the shown code does not use it, so keep the value in step with whatever
     * does.
     */
    public static final int CLOUDDB_BASE_INDEX = 10000000;
	
	/**
	 * Wraps any object so it can travel in a Bundle as a Serializable; the API methods below put a
	 * CloudException in o. Changing the class shape or serialVersionUID breaks exchange with a
	 * provider built against the other form.
	 */
	public static class CloudSerializable implements Serializable {
		private static final long serialVersionUID = 3905055037930679393L;
		public Object o;
		public CloudSerializable(Object e) {
			o=e;
		}
	}
	
	


	public static final class Files {
		/**
		 * The content:// style URL for this table
		 */
		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "cloudfiles");
		}

		/**
		 * DataSource Path
		 * <P>
		 * Type:TEXT
		 * </P>
		 */
		public static final String CLOUD_SERVER_ID = "cloud_server_id";

		/**
		 * _data
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String _DATA = "_data";

		/**
		 * _id
		 * <P>Type:Long
		 * </P>
		 */
		public static final String _ID = "_id";

		/**
		 * The display name of the cloud source. Eg: photo.png
		 * <P>
		 * Type:TEXT
		 * </P>
		 */
		public static final String DISPLAY_NAME = "_display_name";

		/**
		 * The size of the file in bytes
		 * <P>
		 * Type:INTEGER (long)
		 * </P>
		 */
		public static final String SIZE = "_size";

		/**
		 * mime_type
		 */
		public static final String MIME_TYPE = "mime_type";

		/**
		 * The title of the content
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String TITLE = "title";

		/**
		 * The time the file was added to the cloud source, in seconds since UTC
		 * 1970
		 * <P>
		 * Type: INTEGER (long)
		 * </P>
		 */
		public static final String DATE_ADDED = "date_added";

		/**
		 * The time the file was last modified<./br> Note that this is a bit
		 * tricky because we want to display the date in terms of GMT to avoid
		 * the user moving between timezones thinking the date has changed.
		 * <P>
		 * Type: INTEGER (long)
		 * </P>
		 */
		public static final String DATE_MODIFIED = "date_modified";

		/**
		 * The height, in units of pixels, of the image
		 * <P>Type: INTEGER</P>
		 */
		public static final String HEIGHT = "height";

		/**
		 * The width, in units of pixels, of the image
		 * <P>Type: INTEGER</P>
		 */
		public static final String WIDTH = "width";

		/**
		 * The clockwise rotation, in degrees, of the image when displayed
		 * <P>Type: INTEGER</P>
		 */
		public static final String ORIENTATION = "orientation";

		/**
		 * The time, in units of thousandths of a second, the photo was taken
		 * <P>Type: INTEGER</P>
		 */
		public static final String DATETAKEN = "datetaken";

		/**
		 * The latitude where the image was captured
		 * <P>Type: FLOAT</P>
		 */
		public static final String LATITUDE = "latitude";

		/**
		 * The longitude where the image was captured
		 * <P>Type: FLOAT</P>
		 */
		public static final String LONGITUDE = "longitude";

		/**
		 * The absolute path to the file view in Full screen view
		 * <P>Type: TEXT NOT NULL</P>
		 */
		public static final String CLOUD_CACHED_PATH = "cloud_cached_path";

		/**
		 * Check if the file is directory or not
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_DIR = "cloud_is_dir";

		/**
		 * Check if the file is cached
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_CACHED = "cloud_is_cached";

		/**
		 * Check if the file is available offline
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_AVAILABLE_OFFLINE = "cloud_is_available_offline";

		/**
		 * Check if a thumbnail of the file is available
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_AVAILABLE_THUMB = "cloud_is_available_thumb";

		/**
		 * Time of last viewed in milliseconds since since January 1, 1970 00:00.
		 * <P>Type: INTEGER</P>
		 */
		public static final String CLOUD_LAST_VIEWED = "cloud_last_viewed";

		/**
		 * path to cloud server
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_SERVER_PATH = "cloud_server_path";

		/**
		 * cloud_thumb_path
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_THUMB_PATH = "cloud_thumb_path";

		/**
		 * duration
		 */
		public static final String DURATION = "duration";

		/**
		 * cloud etag
		 */
		public static final String CLOUD_ETAG = "cloud_etag";

		/**
		 * cloud parent id
		 */
		public static final String CLOUD_PARENT_ID = "cloud_parent_id";

		/**
		 * Album coverart path
		 *
		 */
		public static final String CLOUD_COVERART_PATH = "cloud_coverart_path";

		/**
		 * The version of cloud server
		 */
		public static final String CLOUD_REVISION = "cloud_revision";

		/**
		 * Column names without javadoc; their values match the other tables so a projection can be
		 * reused across them.
		 */
		public static final String ALBUM = "album";
		public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
		public static final String BUCKET_ID = "bucket_id";
		public static final String COMPOSER = "composer";
		public static final String GENRE_NAME = "genre_name";
		public static final String TRACK = "track";
		public static final String YEAR = "year";
		public static final String ARTIST = "artist";
		
		/**
		 * The type of the content
		 * <P>Type: INTEGER</P>
		 */
		public static final String MEDIA_TYPE = "media_type";

        /**
         * The value of MEDIA_TYPE = ?
         * <P>Type: INTEGER</P>
         */
        public static final int MEDIA_TYPE_NONE = 0;
        /**
         * Values stored in MEDIA_TYPE; they are part of the stored data, so renumbering would
         * misread existing rows.
         */
        public static final int MEDIA_TYPE_IMAGE = 1;
        public static final int MEDIA_TYPE_AUDIO = 2;
        public static final int MEDIA_TYPE_VIDEO = 3;
        public static final int MEDIA_TYPE_DOC = 4;
        public static final int MEDIA_TYPE_ALL = 5;
        
	}

	
	public static final class Videos {
		/**
		 * The content:// style URL for this table
		 */
		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "video" + "/" + "media");
		}
		/**
		 * _data
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String _DATA = "_data";

		/**
		 * _id
		 * <P>Type:Long
		 * </P>
		 */
		public static final String _ID = "_id";
		/**
		 * mime_type
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String MIME_TYPE = "mime_type";
		/**
		 * The title of the content
		 * <P>Type: TEXT</P>
		 */
		public static final String TITLE = "title";
		/**
		 * The time the file was added to the cloud source, in seconds since January 1, 1970 00:00.
		 * <P>Type: INTEGER (long)</P>
		 */
		public static final String DATE_ADDED = "date_added";
		/**
		 * The time the file was last modified
		 * <br>Note that this is a bit tricky because we want to display the date in
		 * terms of GMT to avoid the user moving between timezones thinking the
		 * date has changed.
		 * <P>Type: INTEGER (long)</P>
		 */
		public static final String DATE_MODIFIED = "date_modified";
		/**
		 * The absolute path to the file view in Full screen view
		 * <P>Type: TEXT NOT NULL</P>
		 */
		public static final String CLOUD_CACHED_PATH = "cloud_cached_path";
		/**
		 * Check if the file is directory or not
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_DIR = "cloud_is_dir";
		/**
		 * Check if the file is cached
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_CACHED = "cloud_is_cached";
		/**
		 * Check if the file is available offline
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_AVAILABLE_OFFLINE = "cloud_is_available_offline";
		/**
		 * cloud_thumb_path
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_THUMB_PATH = "cloud_thumb_path";
		/**
		 * cloud_server_id
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_SERVER_ID = "cloud_server_id";
		/**
		 * The version of cloud server
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_REVISION = "cloud_revision";
		
		public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
		
		public static final String BUCKET_ID = "bucket_id";
		
		public static final String DURATION = "duration";		

	}
	
	public static final class Images {
		/**
	     * The content:// style URL for this table
	     */
		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "images" + "/" + "media");
		}
		
		/**
		 * _id
		 * <P>Type:Long
		 * </P>
		 */
		public static final String _ID = "_id";
		
		/**
		 * The title of the content
		 * <P>Type: TEXT</P> 
		 */
		public static final String TITLE = "title";
		/**
		 * The time the file was added to the cloud source, in seconds since January 1, 1970 00:00.
		 * <P>Type: INTEGER (long)</P>
		 */
		public static final String DATE_ADDED = "date_added";
		/**
		 * _data
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String _DATA = "_data";

		/**
		 * mime_type
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String MIME_TYPE = "mime_type";
		
		/**
		 * cloud_server_id
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_SERVER_ID = "cloud_server_id";
		
		/**
		 * The time the file was last modified
		 * Note that this is a bit tricky because we want to display the date in
		 * terms of GMT to avoid the user moving between timezones thinking the
		 * date has changed.
		 * <P>Type: INTEGER (long)</P>
		 */
		public static final String DATE_MODIFIED = "date_modified";
		
		/**
		 * cloud_thumb_path
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_THUMB_PATH = "cloud_thumb_path";
		
		/**
		 * cloud_cached_path
		 * <P>Type: TEXT</P> 
		 */
		public static final String CLOUD_CACHED_PATH = "cloud_cached_path";
		/**
		 * Check if the file is cached
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_CACHED = "cloud_is_cached";
		/**
		 * Check if the file is directory or not
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_DIR = "cloud_is_dir";
		
		public static final String CLOUD_LAST_VIEWED = "cloud_last_viewed";
		
		/**
		 * The height, in units of pixels, of the image
		 * <P>Type: INTEGER</P>
		 */
		public static final String HEIGHT = "height";
		
		/**
		 * The width, in units of pixels, of the image
		 * <P>Type: INTEGER</P>
		 */
		public static final String WIDTH = "width";
		
		/**
		 * The clockwise rotation, in degrees, of the image when displayed
		 * <P>Type: INTEGER</P> 
		 */
		public static final String ORIENTATION = "orientation";
		
		/**
		 * The time, in units of thousandths of a second, the photo was taken
		 * <P>Type: INTEGER</P>
		 */
		public static final String DATETAKEN = "datetaken";
		
		/**
		 * The longitude where the image was captured
		 * <P>Type: FLOAT</P>
		 */
		public static final String LONGITUDE = "longitude";
		
		/**
		 * The version of cloud server
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_REVISION = "cloud_revision";
		
		/**
		 * The latitude where the image was captured
		 * <P>Type: FLOAT</P>
		 */
		public static final String LATITUDE = "latitude";
		
		public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
		
		public static final String BUCKET_ID = "bucket_id";
		
		public static final String DISPLAY_NAME = "_display_name";
		
		public static final String SIZE = "_size";
	}
	
	public static final class Music {
		/**
		 * The content:// style URL for this table
		 */
		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + TABLENAME_MUSIC + "/"+ MEDIA);
		}
		
		/**
		 * _id
		 * <P>Type:Long
		 * </P>
		 */
		public static final String _ID = "_id";
		
		/**
		 * _data
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String _DATA = "_data";
		
		/**
		 * The url of cloud
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String CLOUD_SERVER_ID = "cloud_server_id";
		
		/**
		 * The title of the content
		 * <P>Type: TEXT</P>
		 */
		public static final String TITLE = "title";
		/**
		 * The time the file was added to the cloud source, in seconds since January 1, 1970 00:00.
		 * <P>Type: INTEGER (long)</P>
		 */
		public static final String DATE_ADDED = "date_added";
		
		/**
		 * The time the file was last modified
		 * Note that this is a bit tricky because we want to display the date in
		 * terms of GMT to avoid the user moving between timezones thinking the
		 * date has changed.
		 * <P>Type: INTEGER (long)</P>
		 */
		public static final String DATE_MODIFIED = "date_modified";
		
		/**
		 * mime_type
		 * <P>Type:TEXT
		 * </P>
		 */
		public static final String MIME_TYPE = "mime_type";
		
		/**
		 * cloud_cached_path
		 * <P>Type: TEXT</P> 
		 */
		public static final String CLOUD_CACHED_PATH = "cloud_cached_path";
		/**
		 * Check if the file is cached
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_CACHED = "cloud_is_cached";
		/**
		 * Check if the file is directory or not
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_IS_DIR = "cloud_is_dir";
		/**
		 * The version of cloud server
		 * <P>Type: TEXT</P>
		 */
		public static final String CLOUD_REVISION = "cloud_revision";
		
		/**
		 * Album coverart path
		 * 
		 */
		public static final String CLOUD_COVERART_PATH = "cloud_coverart_path";
		
		public static final String CLOUD_THUMB_PATH = "cloud_thumb_path";
		
		public static final String CLOUD_IS_AVAILABLE_OFFLINE = "cloud_is_available_offline";
		
		public static final String DISPLAY_NAME = "_display_name";
		
		public static final String SIZE = "_size";
		
		/**
		 * duration
		 * <P>Type: TEXT</P>
		 */
		public static final String DURATION = "duration";
		
		/**
		 * artist
		 * <P>Type: TEXT</P>
		 */
		public static final String ARTIST = "artist";
		
		/**
		 * album
		 * <P>Type: TEXT</P>
		 */
		public static final String ALBUM = "album";
		
		/**
		 * track
		 * <P>Type: TEXT</P>
		 */
		public static final String TRACK = "track";
		
		/**
		 * composer
		 * <P>Type: TEXT</P>
		 */
		public static final String COMPOSER = "composer";
		
		/**
		 * year
		 * <P>Type: TEXT</P>
		 */
		public static final String YEAR = "year";
		
		public static final String GENRE_NAME = "genre_name";
		

	}

		/**
		 * Static wrappers over ContentResolver.call. Each sends a method key and, where given, the
		 * target URI as text in the arg parameter, then reads the result Bundle. A null Bundle is
		 * treated as no result, never as an error.
		 */
		public final static class API {
			public final static String KEY_SYNC = "sync";


            public final static String KEY_GETTHUMBNAIL = "get_thumbnail";
            public final static String KEY_SHARE_URL = "get_share_URL";
			public final static String KEY_GETSTREAMING_URL = "get_streaming_URL";
			public final static String KEY_GETDOWNLOAD_URL = "get_download_URL";
			public final static String KEY_DOWNLOAD = "download";
			public final static String KEY_PREFETCH = "prefetch";
			public final static String KEY_PREFETCH_WITH_BLOCKING = "prefetch_with_blocking";
			public final static String KEY_MAKE_AVAILABLE_OFFLINE = "make_available_offline";
			public final static String KEY_REVERT_AVAILABLE_OFFLINE = "revert_available_offline";
		    public final static String KEY_CLOUD_AVAILABLE = "cloud_available";
		    public final static String KEY_CLOUD_VENDOR_AVAILABLE = "cloud_vendor_available";
		    public static final String KEY_CLOUD_VENDOR = "cloud_vendor";

            public final static String KEY_EXCEPTION = "exception";
		    
			/**
			 * Fire-and-forget: the returned Bundle is ignored.
			 */
			public static void sync(Context context) {
				context.getContentResolver().call(
						CloudStore.Files.getContentUri(), KEY_SYNC, null, null);
			}


            /**
             * Get the thumbnail for the given image
             *
             * @param context
             * @param uri The uri for the cloud image.
             * @return The Bitmap, or NULL if there was a problem.
             */
            public static Bitmap getThumbnail(Context context, Uri uri) {
                Bitmap b = null;
                // Unlike the other calls, this one targets the Images URI, not Files.
                Bundle b2 = context.getContentResolver().call(
                        CloudStore.Images.getContentUri(), KEY_GETTHUMBNAIL,
                        uri.toString(), null);
                if (b2 != null) {
                    String thumbPath = b2.getString(THUMBNAIL_BITMAP);
                    // The provider returns a file path under THUMBNAIL_BITMAP, not a bitmap.
                    // decodeFile returns null when the file cannot be decoded, so the result can
                    // be null even with a Bundle.
                    b = BitmapFactory.decodeFile(thumbPath);
                }
                return b;
            }


			/**
			 * Get the URL used to share the given file through the web.
			 *
			 * @param context
			 * @param uri The uri of the cloud file
			 * @return The url, or NULL if there was a problem.
			 */
            public static String getSharedURL(Context context, Uri uri) throws CloudException {
                String url = null;
                Bundle b = context.getContentResolver().call(
                        CloudStore.Files.getContentUri(), KEY_SHARE_URL,
                        uri.toString(), null);
                if (b != null) {
                    // A null URL means either failure or no URL; the exception entry below tells
                    // the two apart.
                    url = b.getString(SHARE_URL);
                    // if no url is found, check if an exception was returned instead
                    if (url == null) {
                        CloudSerializable e = (CloudSerializable) b.getSerializable(API.KEY_EXCEPTION);
                        if (e != null) {
                            // Rethrows the provider's exception. The casts assume the provider
                            // only stores a CloudSerializable wrapping a CloudException under
                            // KEY_EXCEPTION; anything else throws ClassCastException.
                            throw (CloudException) e.o;
                        }
                    }
                }

                // Null when the provider returned no Bundle, or neither a URL nor an exception.
                return url;
            }

			/**
			 * Get the streaming URL for the given media
			 *
			 * @param context
			 * @param uri The uri for a media file
			 * @return The url, or NULL if there was a problem.
			 */
            public static String getStreamingURL(Context context, Uri uri) throws CloudException {
                String url = null;
                Bundle b = context.getContentResolver().call(
                        CloudStore.Files.getContentUri(), KEY_GETSTREAMING_URL,
                        uri.toString(), null);
                if (b != null) {
                    // Same result protocol as getSharedURL, read under the STREAMING_URL key.
                    url = b.getString(STREAMING_URL);
                    // if no url is found, check if an exception was returned instead
                    if (url == null) {
                        CloudSerializable e = (CloudSerializable) b.getSerializable(API.KEY_EXCEPTION);
                        if (e != null) {
                            throw (CloudException) e.o;
                        }
                    }
                }
                return url;
            }


			/**
			 * Get the download URL for the given file
			 *
			 * @param context
			 * @param uri The uri to a cloud file
			 * @return A url, or null if there was a problem.
			 */
            public static String getDownloadURL(Context context, Uri uri) throws CloudException {
                String url = null;
                Bundle b = context.getContentResolver().call(
                        CloudStore.Files.getContentUri(), KEY_GETDOWNLOAD_URL,
                        uri.toString(), null);
                if (b != null) {
                    // Same result protocol as getSharedURL, read under the DOWNLOAD_URL key.
                    url = b.getString(DOWNLOAD_URL);
                    // if no url is found, check if an exception was returned instead
                    if (url == null) {
                        CloudSerializable e = (CloudSerializable) b.getSerializable(KEY_EXCEPTION);
                        if (e != null) {
                            throw (CloudException) e.o;
                        }
                    }
                }
                return url;
            }

			/**
			 * Download the given file to the cloud-cache.
			 *
			 * @param context
			 * @param uri The uri to a cloud file
			 * @throws CloudException if the provider reported an error.
			 */
            public static void download(Context context, Uri uri) throws CloudException {
                // Nothing is returned on success; the only outcome checked is an exception in the
                // Bundle.
                Bundle b = context.getContentResolver().call(
                        CloudStore.Files.getContentUri(), KEY_DOWNLOAD,
                        uri.toString(), null);
                if (b != null) {
                    // check if an error occurred
                    CloudSerializable e = (CloudSerializable) b.getSerializable(KEY_EXCEPTION);
                    if (e != null) {
                        throw (CloudException) e.o;
                    }
                }
            }

			/**
			 * Ask the provider to prefetch the given file.
			 *
			 * @param context
			 * @param uri The uri to a cloud file
			 */
            public static void prefetch(Context context, Uri uri) {
                // Unlike the methods above, this is sent to the file's own URI, not the Files
                // table URI, so the provider is picked by that URI's authority. The result is
                // ignored, so failures go unreported.
                context.getContentResolver().call(uri, KEY_PREFETCH,
                        uri.toString(), null);
            }

			/**
			 * Make the given file available offline.
			 *
			 * @param context
			 * @param uri The uri to a cloud file
			 */
            public static void makeAvailableOffline(Context context, Uri uri) {
                // Sent to the file's own URI like prefetch; the result is ignored.
                context.getContentResolver().call(uri,
                        KEY_MAKE_AVAILABLE_OFFLINE, uri.toString(), null);
            }

			/**
			 * Revert the given file to not-offline.
			 *
			 * @param context
			 * @param uri The uri to a cloud file
			 */
            public static void revertAvailableOffline(Context context, Uri uri) {
                // Sent to the file's own URI like prefetch; the result is ignored.
                context.getContentResolver().call(uri,
                        KEY_REVERT_AVAILABLE_OFFLINE, uri.toString(), null);
            }


		    /**
		     * Check whether a connection to the content source can be established.
		     *
		     * @param context used to access the content provider
		     * @return true if a successful connection can be established, otherwise false
			 * 
			 */    
		    public static boolean isCloudAvailable(Context context) {
		    	boolean result = false;
		        Bundle b = context.getContentResolver().call(CloudStore.Files.getContentUri(), KEY_CLOUD_AVAILABLE, null, null);
		        if (b != null) {
		            // Reads the literal key "cloudAvailable", not KEY_CLOUD_AVAILABLE
		            // ("cloud_available"); both sides must agree on this exact spelling. A missing
		            // key gives false.
		            result = b.getBoolean("cloudAvailable");
		        }
		        return result;
		    }
		    /**
		     * Prefetch the given file in its original size with blocking I/O.<br>
		     * The location of the cached file is looked up using the key
		     * CloudStore.CACHED_PATH from the result bundle.
		     *
		     * @param context
		     * @param uri The uri for a file or an image
		     * @return The path of the cached file, or null.
		     * @throws CloudException if an error occurs.
		     */
		    public static String prefetchWithBlocking(Context context, Uri uri) throws CloudException {
		        // Blocks until the provider call returns, so avoid calling it on the main thread.
		        String path = null;
		        Bundle b = context.getContentResolver().call(CloudStore.Files.getContentUri(), 
		                KEY_PREFETCH_WITH_BLOCKING, uri.toString(), null);
		        
		        if (b != null) {
		            // Looked up under CACHED_PATH; a null path with no exception entry is returned
		            // as null.
		            path = b.getString(CACHED_PATH);
                    if (path == null) {
                        // if no path is found, check if an exception was returned instead
                        CloudSerializable e = (CloudSerializable) b.getSerializable(KEY_EXCEPTION);
                        if (e != null) {
                            throw (CloudException) e.o;
                        }
                    }
		        }
		        return path;
		    }

		    /**
		     * Check whether a connection to the vendor(ex.S-Cloud/HotMail) can be established.
		     *
		     * @param context used to access the content provider
		     * @return true if a successful connection can be established, otherwise false
		     * 
		     */ 
		    public static boolean isCloudVendorAvailable(Context context) {
		        boolean isCloudAPIHandler = false;
		        Bundle b = context.getContentResolver().call(CloudStore.Files.getContentUri(), KEY_CLOUD_VENDOR_AVAILABLE, null, null);

		        if (b != null) {
		            // Here the result key is the same as the method key, unlike isCloudAvailable.
		            // A missing key gives false.
		            isCloudAPIHandler = b.getBoolean(KEY_CLOUD_VENDOR_AVAILABLE);
		        }

		        return isCloudAPIHandler;
		    }
			

		    /**
		     * Get the vendor name for cloud service.
		     *
		     * @param context used to access the content provider
		     * @return Cloud vendor name, or null if the provider gave no result.
		     * 
		     */ 
		    public static String getCloudVendorName(Context context) {
		        String vendorName = null;
		        Bundle b = context.getContentResolver().call(CloudStore.Files.getContentUri(), KEY_CLOUD_VENDOR, null, null);

		        if (b != null) {
		            // Read under the same key as the method name; null if the provider omits it.
		            vendorName = b.getString(KEY_CLOUD_VENDOR);
		        }

		        return vendorName;
		    }
			
		}
}
