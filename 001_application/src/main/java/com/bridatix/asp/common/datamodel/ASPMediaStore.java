/*
 * Defines the contract between clients and the media content provider. For each table or view it
 * publishes a URI path, content types, URI builders and the column names that clients use in
 * projections, selections and ContentValues. Most nested classes build their URIs with helpers
 * inherited from CloudGatewayMediaStore; the two builders defined here add per-device cleanup
 * routes and file-id grouping routes. Classes that implement UriProvider let generic code fetch
 * content, per-device and entry URIs from an instance without knowing the concrete table. The
 * Journal classes bind each media type's journal to its DatabaseIntegrity keys and to a device
 * checkpoint column. A few helpers use a ContentResolver directly: DatabaseIntegrity reads and
 * writes name/value rows, and Genres.Members compares an audio item's genres against its stored
 * map rows and queues batch operations for the caller to apply.
 */
package com.bridatix.asp.common.datamodel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Extends CloudGatewayMediaStore, so AUTHORITY, the base column sets and the build* helpers used
 * across the nested classes all come from one place. The class is final and holds only constants,
 * nested types and static helpers.
 */
public final class ASPMediaStore extends CloudGatewayMediaStore {
    /**
     * Log tag prefixed with "mfl_". It is used by the verbose genre-map logging in Genres.Members.
     */
    private static final String TAG = "mfl_" + ASPMediaStore.class.getSimpleName();
    /**
     * Threshold checked before each verbose log call in setAudioGenresBySourceMediaId. It is not
     * final, so it could be reassigned, but nothing in this class does so.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;
    /**
     * Together with the height this gives 512 x 384, a 4:3 aspect ratio (512 / 384 = 1.333...).
     * Changing one value without the other changes that ratio.
     */
    public static final int DEFAULT_THUMBNAIL_WIDTH = 512;
    public static final int DEFAULT_THUMBNAIL_HEIGHT = 384;

    /**
     * Adds two columns on top of the base column set. MediaColumns extends this interface, so
     * every column interface built on MediaColumns also exposes SOURCE_MEDIA_ID and
     * PARENT_CLOUD_ID.
     */
    public interface BaseASPColumns extends CloudGatewayMediaStore.BaseSamsungLinkColumns {

        /**
         * rowId from the source 'files' table
         */
        public static final String SOURCE_MEDIA_ID = "source_media_id";

        /**
         * Parent Remote File ID
         */
        public static final String PARENT_CLOUD_ID = "parent_cloud_id";
    }

    private static Uri buildOrphanCleanupUri(long deviceId, String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table + "/cleanup/" + deviceId);
    }

    /**
     * Builds a URI that groups the entries of the given table by file id.
     */
    protected static Uri buildGroupByFileIdUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table + "/file_id_grouping");
    }

    /**
     * Routes for the geolocation table. Its extra column names are declared in GeolocationColumns.
     */
    public static class GeoLocation {
        public static final String PATH = "geolocation";
        public static final Uri CONTENT_URI = buildContentUri(PATH);
        public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
        public static final String CONTENT_TYPE = buildContentType(PATH);

        /**
         * Appends the row id to the "geolocation" path through the inherited entry builder.
         */
        public static Uri getEntryUri(long id) {
            return buildEntryIdUri(id, PATH);
        }
    }

    /**
     * Each file transfer goes through a path of states. This enum represents each state that the
     * transfer may be in and provides helper methods.
     */
    public static enum FileTransferState {
        /**
         * The transfer has not yet begun.
         */
        PENDING,
        /**
         * The transfer has begun, but has not yet completed.
         */
        IN_PROGRESS,
        /**
         * The transfer is complete without any errors.
         */
        COMPLETE,
        /**
         * The transfer failed.
         */
        ERROR,
        /**
         * The transfer was canceled.
         */
        CANCELLED;

        /**
         * Reads the STATE column as text and maps it back to a constant by exact, case-sensitive
         * name. getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks
         * STATE. valueOf throws IllegalArgumentException for an unknown string and
         * NullPointerException for a null column value. The cursor must therefore sit on a row
         * whose state was written the way toContentValues writes it.
         */
        public static FileTransferState fromCursor(Cursor cursor) {
            int columnIndex = cursor.getColumnIndexOrThrow(FileTransferSessionColumns.STATE);
            String state = cursor.getString(columnIndex);
            return FileTransferState.valueOf(state);
        }

        /**
         * Stores the constant's name(); for example, IN_PROGRESS is saved as "IN_PROGRESS".
         * Because fromCursor parses that text back, renaming or removing a constant makes existing
         * rows unreadable.
         */
        public void toContentValues(ContentValues values) {
            values.put(FileTransferSessionColumns.STATE, name());
        }
    }

    /**
     * TABLE_NAME "FILE_TRANSFER_SESSIONS" differs from the URI segment PATH
     * "fileTransferSessions". The two cannot be swapped when building URIs or SQL.
     */
    public static class FileTransferSessions {
        public static final String PATH = "fileTransferSessions";
        public static final String TABLE_NAME = "FILE_TRANSFER_SESSIONS";
        public static final Uri CONTENT_URI = buildContentUri(PATH);
        public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
        public static final String CONTENT_TYPE = buildContentType(PATH);

        /**
         * Appends the given row id to PATH through the inherited entry builder.
         */
        public static Uri getEntryUri(long rowId) {
            return buildEntryIdUri(rowId, PATH);
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns. The FileTransferState enum reads and writes STATE
     * through these names.
     */
    public static interface FileTransferSessionColumns extends BaseColumns {
        String UUID = "uuid";
        String SOURCE_DEVICE_ID = "sourceDeviceId";
        String TARGET_DEVICE_ID = "targetDeviceId";
        String CREATED_TIME = "createdTime";
        String END_TIME = "endTime";
        String STATE = "state";
        String NUM_FILES = "numFiles";
        String TRANSFER_SIZE = "transferSize";
        String NUM_FILES_SKIPPED = "numFilesSkipped";
        String CURRENT_TRANSFER_SIZE = "currentTransferSize";
        String TRANSFER_ARCHIVE = "transferarchive";
        String FIRST_FILE_NAME = "firstFileName";
        String EXTRA_INFOMATION = "extraInfo";
    }

    /**
     * Routes for searching across all media under the "all" path. Besides the plain content URI,
     * it offers a file-id grouping route and a grouping on a column the caller chooses.
     */
    public static class AllMediaSearch {
        public static final String PATH = "all";
        public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
        public static final Uri CONTENT_URI = buildContentUri(PATH);

        public static Uri getGroupByFileIdUri() {
            return buildGroupByFileIdUri(PATH);
        }

        /**
         * groupBy is passed unchanged to the inherited grouping builder, so the caller must supply
         * a column the provider can group on.
         */
        public static Uri getGeneralGroupingUri(String groupBy) {
            return buildGeneralGroupingUri(PATH, groupBy);
        }
    }

    public static class TemporaryFiles {
        /**
         * URL_SAFE replaces '+' and '/' with '-' and '_', and NO_WRAP drops line breaks, so the
         * encoded path forms a single URI path segment. Both directions must use the same flags or
         * decoding fails.
         */
        private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

        public static final String PATH = "tmpFiles";
        public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

        public static Uri getEntryUriForFile(File file) {
            String encodedPath = Base64.encodeToString(file.getAbsolutePath().getBytes(), BASE64_FLAGS);
            return Uri.parse("content://" + AUTHORITY + "/" + PATH + "/entry/" + encodedPath);
        }

        public static File getFileForUri(Uri uri) {
            // Takes only the last path segment, which is where getEntryUriForFile puts the encoded
            // path. A URI built any other way decodes to an unrelated path, or makes Base64.decode
            // throw IllegalArgumentException. Decoding uses the same default charset as encoding,
            // so on one device the round trip returns the original absolute path.
            String encodedPath = uri.getLastPathSegment();
            String path = new String(Base64.decode(encodedPath, BASE64_FLAGS));
            return new File(path);
        }
    }

    /**
     * Keeps the base Files CONTENT_URI but builds per-device and entry URIs from the literal
     * "files" segment. This lets Files take part in UriProvider-based generic code.
     */
    public static class Files extends CloudGatewayMediaStore.Files implements UriProvider {
        /**
         * Merges the base file columns with this store's MediaColumns, so file projections can
         * also use THUMBNAIL_URI, SOURCE_MEDIA_ID, PARENT_CLOUD_ID and the digest columns.
         */
        public interface FileColumns extends CloudGatewayMediaStore.Files.FileColumns, MediaColumns {

        }

        @Override
        public Uri instanceGetEntryUri(long fileId) {
            return buildEntryIdUri(fileId, "files");
        }

        @Override
        public Uri instanceGetContentUri() {
            return CONTENT_URI;
        }

        @Override
        public Uri instanceGetContentUriForDevice(long deviceId) {
            return buildDeviceContentUri(deviceId, "files");
        }

        /**
         * Groups file rows by the "device_id" column through the inherited general grouping
         * builder.
         */
        public static Uri getGroupByDeviceUri() {
            return buildGeneralGroupingUri("files", "device_id");
        }

        /**
         * Keyword rows for files under "file_keywords". Implementing both KeywordColumns and
         * FileColumns lets callers name keyword and file columns against the same URI. The static
         * helpers take an int id and the UriProvider methods take a long, but both reach the same
         * builders with PATH.
         */
        public static final class Keywords implements KeywordColumns, FileColumns, UriProvider {
            public static final String PATH = "file_keywords";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            public static Uri getContentUriForDevice(int deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }

            /**
             * The id appended here is named as a keyword map id, matching KEYWORD_MAP_ID in
             * KeywordColumns.
             */
            public static Uri getEntryUri(int keywordMapId) {
                return buildEntryIdUri(keywordMapId, PATH);
            }

            public static Uri getGroupByFileIdUri() {
                return buildGroupByFileIdUri(PATH);
            }

            /**
             * Per-device cleanup route for the file keyword table, built by buildOrphanCleanupUri.
             */
            public static Uri getOrphanCleanUriForDevice(int deviceId) {
                return buildOrphanCleanupUri(deviceId, PATH);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, PATH);
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }
        }

        /**
         * The keyword list table declares its column names inline instead of through a columns
         * interface. It has no UriProvider methods, only static URIs and types.
         */
        public static final class KeywordList {
            public static final String PATH = "keywords";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            public static final String _ID = "_id";
            public static final String KEYWORD = "keyword";
            /**
             * Same column name as KeywordColumns.KEYWORD_TYPE, whose KEYWORD_TYPE_* constants list
             * the known type codes.
             */
            public static final String KEYWORD_TYPE = "keyword_type";
            public static final String DEVICE_ID = "device_id";
        }
    }

    /**
     * Exposes only a content URI; no columns for this route are declared in this class.
     */
    public static class ReadLock {
        public static final String PATH = "read_lock";
        public static final Uri CONTENT_URI = buildContentUri(PATH);
    }

    /**
     * Like ReadLock, this publishes only a content URI under "thumb_cache".
     */
    public static class ThumbnailCache {
        public static final String PATH = "thumb_cache";
        public static final Uri CONTENT_URI = buildContentUri(PATH);
    }

    /**
     * The template is meant for String.format. The %d receives a cut-off timestamp in
     * milliseconds, and each %% collapses to the single % that strftime needs. For example,
     * formatting with 1000000L yields "WHEN datetaken<1000000 THEN strftime('%Y-%m-00',...)". A
     * row taken before the cut-off then gets a 'YYYY-MM-00' code, so all such rows from one month
     * share a group, while newer rows get a full 'YYYY-MM-DD' code. datetaken is divided by 1000
     * because SQLite's 'unixepoch' modifier expects seconds. Images.Media and Video.Media
     * implement this interface.
     */
    public static interface DateTakenGroupingColumns {
        // returns the date string (format is a SQL 'strftime' format) for the provided DATE_TAKEN (datetaken) column
        // - note, some SimpleDateFormat codes are not support by strftime (such as era, week in month, week of year and others)

        public static final String DATE_CODE_FORMAT_DIMINISH_BEFORE_TIMESTAMP =
                 // null or non-positive datetaken returns an empty string
                 "CASE WHEN datetaken IS NULL THEN '' "
                 + "WHEN datetaken<=0 THEN '' "
                 // when datetaken > 0 and < the 'before' timestamp, then remove the day precision (set day to '00')
                 + "WHEN datetaken<%d "
                 + "THEN strftime('%%Y-%%m-00',datetaken/1000, 'unixepoch', 'localtime') " // return the year and month, day is always '00'
                 // otherwise (datetaken>=timestamp), return full precision year, month and day
                 + "ELSE strftime('%%Y-%%m-%%d',datetaken/1000,'unixepoch','localtime') END AS "
                 + DateTakenGroupingColumns.DATE_CODE;

        /**
         * Alias given to the computed expression. The template above may use this constant before
         * its declaration because it refers to it by qualified name and it is a compile-time
         * constant.
         */
        public static final String DATE_CODE = "date_code";
    }

    /**
     * Shared media columns. FileColumns, ImageColumns, VideoColumns, AudioColumns and
     * DocumentColumns all extend this interface, so each of them carries these names plus
     * SOURCE_MEDIA_ID and PARENT_CLOUD_ID.
     */
    public interface MediaColumns extends CloudGatewayMediaStore.MediaColumns, BaseASPColumns {

        /**
         * URI of an associated thumbnail image.
         */
        public static final String THUMBNAIL_URI = "thumbnail_uri";

        public static final String QUERY_STR_INSERT_OR_UPDATE = "insert_or_update";

        public static final String FILE_DIGEST_SIZE = "file_digest_size";
        public static final String FILE_DIGEST_TIME = "file_digest_time";
    }

    /**
     * Device rows: per-device and entry URIs are built from the literal "device" segment, while
     * the content URI comes from the base class. Implementing DeviceColumns makes the extra
     * columns below reachable as Device constants.
     */
    public static class Device extends CloudGatewayMediaStore.Device implements DeviceColumns, UriProvider {
        @Override
        public Uri instanceGetContentUri() {
            return CONTENT_URI;
        }

        @Override
        public Uri instanceGetContentUriForDevice(long deviceId) {
            return buildDeviceContentUri(deviceId, "device");
        }

        @Override
        public Uri instanceGetEntryUri(long id) {
            return buildEntryIdUri(id, "device");
        }
    }

    /**
     * Adds device columns to the base set. Several are flag columns whose 0/1 meaning is noted
     * beside them.
     */
    public interface DeviceColumns extends CloudGatewayMediaStore.DeviceColumns {

        public static final String DEVICE_UNIQUE_ID = "device_unique_id";

        // indicate if a device is capable of sending the power on wake up command
        // - 0 = not supporting, 1 = supporting
        public static final String IS_REMOTE_WAKEUP_SUPPORT = "is_remote_wakeup_support";

        // indicate if the remote device has been powered off
        // - 0 = off, 1 = on
        public static final String IS_REMOTE_WAKEUP_AVAILABLE = "is_remote_wakeup";

        // for backward-compatibility with older 'unique' ID in previous versions of the SDK
        @Deprecated
        public static final String IMEI = "imei";

        // encrypted version of the IMEI
        public static final String ENCRYPTED_IMEI = "eimei";

        // the ASP peer ID for the remote device
        public static final String PEER_ID = "peer_id";

        // the ASP host peer ID
        public static final String HOST_PEER_ID = "host_peer_id";

        // contains an identification string (e.g. GAIA email or GaiaId) needed for remote wakeup
        public static final String WEB_STORAGE_ACCOUNT_ID = "web_storage_account_id";

        public static final String WEB_STORAGE_USED_CAPACITY = "web_storage_used_capacity_id";

        // indicate if the remote device is supporting push notifications
        //   - 0 = not supporting, 1 = supporting
        public static final String SUPPORTS_PUSH = "supports_push_notification";

        // indicate if the device is running as a Transport Stream based streaming server. (HLS)
        public static final String IS_HLS_SERVER = "is_hls_server";

        // max number of transmission (TX/upload) connection to this device
        // - should reflect this device's handling capacity
        public static final String MAX_NUM_TX_CONN = "max_num_tx_connection";

        // indicate if the device is this server will provide a synced 'media gallery' for clients
        public static final String IS_SYNC_SERVER = "is_sync_server";

        // indicate the server's paging sort key that was used to download this item
        public static final String SERVER_SORT_KEY = "server_sort_key";

        // udn used to determine P2P protocol
        public static final String UDN_WIFI = "udn_wifi";
        public static final String UDN_WIFI_DIRECT = "udn_wifi_direct";

        // string extracted from oAuth webstorage webview for mobile phone device pairing
        public static final String OAUTH_WEBVIEW_JS = "oAuth_webview_js";
        // if true, stop showing the video-remote-play degraded mode solution request
        public static final String VIDEO_REMOTE_PLAY_DEGRADED_DIALOG_DISABLED =
                "video_remote_play_degraded_dialog_disabled";
        //smallest total capacity of all storage in the device
        public static final String SMALLEST_DRIVE_CAPACITY = "smallest_drive_capacity";
        // the last checkpoint of journal_id for updates that have been received and processed
        public static final String LAST_RECV_MUSIC_JOURNAL_ID = "last_recv_music_journal_id";
        /**
         * Per-media-type checkpoint columns. Each Journal class returns one of these from
         * getDeviceSyncedJournalColumn, and the audio journal uses the music column declared just
         * above.
         */
        public static final String LAST_RECV_IMAGE_JOURNAL_ID = "last_recv_image_journal_id";
        public static final String LAST_RECV_VIDEO_JOURNAL_ID = "last_recv_video_journal_id";
        public static final String LAST_RECV_DOCUMENT_JOURNAL_ID = "last_recv_document_journal_id";
        //Contains an identification string (e.g. GAIA email or GaiaUserId) needed for remote wakeup
        public static final String WEB_STORAGE_USER_ID = "web_storage_user_id";
        public static final String WEB_STORAGE_EMAIL = "web_storage_email_id";
        public static final String WEB_STORAGE_PW = "web_storage_pw_id";

        // indicate if the device is this server will recieve and process client's devices
        //   info, item update and delete information.
        public static final String IS_TS_SERVER = "is_ts_server";
        // the bits set by this (local) device that indicate what media types (e.g. image, video, etc.)
        //   that needs to be synced with a remote Sync Server
        public static final String SYNC_SERVER_SUPPORTED_MEDIA_TYPES = "sync_server_supported_media_types";
        // the sync keys used between this device and the remote host
        public static final String SYNC_KEY_IMAGES = "sync_key_images";
        public static final String SYNC_KEY_VIDEOS = "sync_key_videos";
        public static final String SYNC_KEY_AUDIO = "sync_key_audio";
        public static final String SYNC_KEY_DOCUMENTS = "sync_key_documents";
    }

    /**
     * Integer media type codes. NONE 0, IMAGE 1, AUDIO 2 and VIDEO 3 are declared out of numeric
     * order, so rely on the values, not on the order of declaration.
     */
    public interface MediaTypes {
        public static final int AUDIO = 2;
        public static final int IMAGE = 1;
        public static final int VIDEO = 3;
        public static final int NONE = 0;

        public static final int ALBUM = 12;
        public static final int ARTIST = 13;
        public static final int GENRE = 14;
        public static final int CAPTION = 13;
        public static final int CAPTION_INDEX = 14;
        public static final int DIRECTORY = 16;
        public static final int DOCUMENT = 15;
    }

    /**
     * Table of name/value integrity flags. setValue and getValue give upsert-and-read access by
     * name, and the VALUE_* constants are the names stored there.
     */
    public static final class DatabaseIntegrity implements DatabaseIntegrityColumns {
        public static final String PATH = "db_integrity";
        public static final Uri CONTENT_URI = buildContentUri(PATH);
        public static final String CONTENT_TYPE = buildContentType(PATH);
        public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

        /**
         * Per-media "dropped" and "synced" keys. Each Journal class hands back its own pair
         * through getJournalDroppedKey and getJournalSyncedKey.
         */
        public static final String VALUE_IMAGE_JOURNAL_DROPPED = "image_journal_dropped";
        public static final String VALUE_DOCUMENT_JOURNAL_DROPPED = "document_journal_dropped";
        public static final String VALUE_AUDIO_JOURNAL_DROPPED = "audio_journal_dropped";
        public static final String VALUE_VIDEO_JOURNAL_DROPPED = "video_journal_dropped";

        public static final String VALUE_IMAGE_JOURNAL_SYNCED = "image_journal_synced";
        public static final String VALUE_DOCUMENT_JOURNAL_SYNCED = "document_journal_synced";
        public static final String VALUE_AUDIO_JOURNAL_SYNCED = "audio_journal_synced";
        public static final String VALUE_VIDEO_JOURNAL_SYNCED = "video_journal_synced";

        /**
         * No Journal class returns this key; code reads and writes it directly through getValue
         * and setValue.
         */
        public static final String VALUE_FILES_TABLE_VALIDITY = "files_table_validity";

        /**
         * Upsert by name: it first tries to update the row whose NAME matches, and inserts only
         * when no row changed. A null value is stored as SQL NULL, which getValue later returns as
         * null, the same result as a missing name.
         */
        public static void setValue(ContentResolver cr, String name, String value) {
            ContentValues cv = new ContentValues();
            cv.put(DatabaseIntegrityColumns.VALUE, value);
            cv.put(DatabaseIntegrityColumns.NAME, name);
            // Passing name as a selection argument keeps it out of the SQL text, so any characters
            // in it are matched literally. If several rows share the name, all of them are
            // updated.
            int count = cr.update(DatabaseIntegrity.CONTENT_URI,
                    cv,
                    DatabaseIntegrityColumns.NAME + "=?",
                    new String[]{name});

            // A count of 0 means no row had this name, so a new row with this name and value is
            // inserted. Any non-zero count skips the insert.
            if (count == 0) {
                cv.put(NAME, name);
                cr.insert(DatabaseIntegrity.CONTENT_URI, cv);
            }
        }

        /**
         * Returns the VALUE of the first matching row. It returns null when the cursor is null, is
         * empty or holds a null value. No sort order is passed, so if names were duplicated, which
         * row comes first is left to the provider.
         */
        public static String getValue(ContentResolver cr, String name) {
            String value = null;
            Cursor cursor = cr.query(DatabaseIntegrity.CONTENT_URI,
                    new String[]{VALUE},
                    DatabaseIntegrityColumns.NAME + "=?",
                    new String[]{name},
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        value = cursor.getString(0);
                    }
                } finally {
                    // Closing in finally releases the cursor even if getString throws.
                    cursor.close();
                }
            }
            return value;
        }
    }

    public interface DatabaseIntegrityColumns {
        public static final String NAME = "name";
        public static final String VALUE = "value";
    }

    /**
     * Contract for a per-media-type change journal. It pairs the column names shared by all
     * journal tables with accessors that tie an instance to its URI, its dropped and synced
     * integrity keys, and the device column for the last received journal id. The Images, Video,
     * Audio and Documents Journal classes implement it, so code can treat the four alike through
     * this interface.
     */
    public interface JournalColumns {
        String IS_DELETE = "is_delete";
        String MEDIA_ID = "media_id";
        String ORIG_JOURNAL_ID = "orig_journal_id";
        String TIMESTAMP = "timestamp";
        String _ID = "_id";

        /**
         * Instance accessor, so code holding only a JournalColumns reference can still reach the
         * table.
         */
        Uri getContentUri();

        String getDeviceSyncedJournalColumn();

        String getJournalDroppedKey();

        String getJournalSyncedKey();
    }

    /**
     * KEYWORD_TYPE values are 1 general, 2 geo location, 3 bucket and 4 user; they are declared
     * here out of numeric order.
     */
    public interface KeywordColumns {
        String FILE_ID = "file_id";
        String KEYWORD = "keyword";
        String KEYWORD_ID = "keyword_id";
        String KEYWORD_MAP_ID = "keyword_map_id";
        String KEYWORD_TYPE = "keyword_type";
        int KEYWORD_TYPE_BUCKET = 3;
        int KEYWORD_TYPE_GENERAL = 1;
        int KEYWORD_TYPE_GEO_LOC = 2;
        int KEYWORD_TYPE_USER = 4;
    }

    /**
     * Adds two geolocation columns on top of the base set.
     */
    public interface GeolocationColumns extends CloudGatewayMediaStore.GeolocationColumns {
        String GEO_IS_VALID_MAP_COORD = "geo_is_valid_map_coord";
        String GEO_LOC_LAST_TIMESTAMP = "geo_loc_last_timestamp";
    }

    /**
     * Extends the base image classes; ImageColumns adds MediaColumns to the base image columns.
     */
    public static final class Images extends CloudGatewayMediaStore.Images {
        public interface ImageColumns extends CloudGatewayMediaStore.Images.ImageColumns, MediaColumns {

        }

        /**
         * Image rows. Implementing DateTakenGroupingColumns makes DATE_CODE and its template
         * reachable as Images.Media constants. Each grouping helper passes a path segment and the
         * caller's column to an inherited builder: "image" for plain and best-device grouping, and
         * "image_cross_device" and "image_burst_shot" for the two special groupings.
         */
        public static final class Media extends CloudGatewayMediaStore.Images.Media implements ImageColumns, UriProvider, DateTakenGroupingColumns {
            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("image", groupBy);
            }

            public static Uri getGeneralGroupingUriBestDevice(String groupBy) {
                return buildGeneralGroupingUriBestDevice("image", groupBy);
            }

            public static Uri getCrossDeviceGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("image_cross_device", groupBy);
            }

            public static Uri getBurstShotGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("image_burst_shot", groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "image");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                // Per-device and entry URIs use the literal "image" segment, while the content URI
                // comes from the base class.
                return buildDeviceContentUri(deviceId, "image");
            }
        }

        /**
         * Image journal routes. It maps to VALUE_IMAGE_JOURNAL_DROPPED, VALUE_IMAGE_JOURNAL_SYNCED
         * and LAST_RECV_IMAGE_JOURNAL_ID. getContentUri returns the static CONTENT_URI, so an
         * instance can stand in for the class.
         */
        public static final class Journal implements JournalColumns {
            public static final String PATH = "image_journal";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            @Override
            public Uri getContentUri() {
                return CONTENT_URI;
            }

            @Override
            public String getJournalDroppedKey() {
                return DatabaseIntegrity.VALUE_IMAGE_JOURNAL_DROPPED;
            }

            @Override
            public String getJournalSyncedKey() {
                return DatabaseIntegrity.VALUE_IMAGE_JOURNAL_SYNCED;
            }

            @Override
            public String getDeviceSyncedJournalColumn() {
                return DeviceColumns.LAST_RECV_IMAGE_JOURNAL_ID;
            }

        }

        /**
         * Same shape as Files.Keywords, with image columns and PATH "image_keywords". It adds a
         * grouping route on any column the caller names.
         */
        public static final class Keywords implements ImageColumns, KeywordColumns, UriProvider {
            public static final String PATH = "image_keywords";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            public static Uri getContentUriForDevice(int deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }

            public static Uri getEntryUri(int keywordMapId) {
                return buildEntryIdUri(keywordMapId, PATH);
            }

            public static Uri getGroupByFileIdUri() {
                return buildGroupByFileIdUri(PATH);
            }

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri(PATH, groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, PATH);
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }
        }
    }

    /**
     * Extends the base video classes; VideoColumns adds MediaColumns plus two caption columns.
     */
    public static final class Video extends CloudGatewayMediaStore.Video {
        public interface VideoColumns extends CloudGatewayMediaStore.Video.VideoColumns, MediaColumns {

            public static final String CAPTION_URI = "caption_uri";
            public static final String CAPTION_INDEX_URI = "caption_index_uri";
        }

        /**
         * Video rows. Like Images.Media it also exposes the date-taken grouping template, and it
         * builds grouping, per-device and entry routes from the "video" segment.
         */
        public static final class Media extends CloudGatewayMediaStore.Video.Media implements VideoColumns, UriProvider, DateTakenGroupingColumns {
            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("video", groupBy);
            }

            public static Uri getGeneralGroupingUriBestDevice(String groupBy) {
                return buildGeneralGroupingUriBestDevice("video", groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "video");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, "video");
            }
        }

        /**
         * Video journal routes, tied to the video dropped and synced keys and to
         * LAST_RECV_VIDEO_JOURNAL_ID.
         */
        public static final class Journal implements JournalColumns {
            public static final String PATH = "video_journal";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            @Override
            public Uri getContentUri() {
                return CONTENT_URI;
            }

            @Override
            public String getJournalDroppedKey() {
                return DatabaseIntegrity.VALUE_VIDEO_JOURNAL_DROPPED;
            }

            @Override
            public String getJournalSyncedKey() {
                return DatabaseIntegrity.VALUE_VIDEO_JOURNAL_SYNCED;
            }

            @Override
            public String getDeviceSyncedJournalColumn() {
                return DeviceColumns.LAST_RECV_VIDEO_JOURNAL_ID;
            }
        }

        /**
         * Video keyword rows under "video_keywords", built the same way as the other Keywords
         * classes.
         */
        public static final class Keywords implements VideoColumns, KeywordColumns, UriProvider {
            public static final String PATH = "video_keywords";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            public static Uri getContentUriForDevice(int deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }

            public static Uri getEntryUri(int keywordMapId) {
                return buildEntryIdUri(keywordMapId, PATH);
            }

            public static Uri getGroupByFileIdUri() {
                return buildGroupByFileIdUri(PATH);
            }

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri(PATH, groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, PATH);
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }
        }
    }

    /**
     * Unlike Images and Video, this holder extends no base class; it only groups the audio tables
     * and their columns.
     */
    public static final class Audio {
        public interface AudioColumns extends CloudGatewayMediaStore.Audio.AudioColumns,
                MediaColumns {
            /**
             * Indicates the source album id of the audio.
             */
            public static final String SOURCE_ALBUM_ID = "source_album_id";
        }

        /**
         * Audio rows. Grouping uses "audio" for plain and best-device routes and
         * "audio_cross_device" for the cross-device route.
         */
        public static final class Media extends CloudGatewayMediaStore.Audio.Media implements AudioColumns, UriProvider {
            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("audio", groupBy);
            }

            public static Uri getGeneralGroupingUriBestDevice(String groupBy) {
                return buildGeneralGroupingUriBestDevice("audio", groupBy);
            }

            public static Uri getCrossDeviceGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("audio_cross_device", groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "audio");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, "audio");
            }
        }

        /**
         * Audio journal routes. The checkpoint column it returns is the music one,
         * LAST_RECV_MUSIC_JOURNAL_ID.
         */
        public static final class Journal implements JournalColumns {
            public static final String PATH = "audio_journal";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            @Override
            public Uri getContentUri() {
                return CONTENT_URI;
            }

            @Override
            public String getJournalDroppedKey() {
                return DatabaseIntegrity.VALUE_AUDIO_JOURNAL_DROPPED;
            }

            @Override
            public String getJournalSyncedKey() {
                return DatabaseIntegrity.VALUE_AUDIO_JOURNAL_SYNCED;
            }

            @Override
            public String getDeviceSyncedJournalColumn() {
                return DeviceColumns.LAST_RECV_MUSIC_JOURNAL_ID;
            }

        }

        /**
         * Audio keyword rows under "audio_keywords", built the same way as the other Keywords
         * classes.
         */
        public static final class Keywords implements KeywordColumns, AudioColumns, UriProvider {
            public static final String PATH = "audio_keywords";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            public static Uri getContentUriForDevice(int deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }

            public static Uri getEntryUri(int keywordMapId) {
                return buildEntryIdUri(keywordMapId, PATH);
            }

            public static Uri getGroupByFileIdUri() {
                return buildGroupByFileIdUri(PATH);
            }

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri(PATH, groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, PATH);
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }
        }

        /**
         * Genre rows: grouping, cleanup, per-device and entry routes all use the "genre" segment,
         * while the content URI comes from the base class.
         */
        public static final class Genres extends CloudGatewayMediaStore.Audio.Genres implements GenresColumns, UriProvider {

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("genre", groupBy);
            }

            public static Uri getOrphanCleanUriForDevice(int deviceId) {
                return buildOrphanCleanupUri(deviceId, "genre");
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "genre");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, "genre");
            }

            // normalized lookup key for a genre name
            public static String keyFor(String genreName) {
                // Trims, then lowercases with Locale.US, so the key does not depend on the device
                // locale; in a Turkish locale, "I" would otherwise lowercase to a dotless i. For
                // example, "  Rock " becomes "rock", and null stays null instead of throwing.
                return genreName == null ? null : genreName.trim().toLowerCase(Locale.US);
            }

            /**
             * Genre-to-audio map rows under "genre_members". It carries audio columns and adds a
             * separate per-device route on SYNC_PATH.
             */
            public static final class Members extends CloudGatewayMediaStore.Audio.Genres.Members implements AudioColumns, UriProvider {

                public static final String SYNC_PATH = "genre_members_sync";

                public static Uri getGeneralGroupingUri(String groupBy) {
                    return buildGeneralGroupingUri("genre_members", groupBy);
                }

                public static Uri getGeneralGroupingUriBestDevice(String groupBy) {
                    return buildGeneralGroupingUriBestDevice("genre_members", groupBy);
                }

                /**
                 * Per-device route on "genre_members_sync" rather than on "genre_members".
                 */
                public static Uri getSyncingUriForDevice(int deviceId) {
                    return buildDeviceContentUri(deviceId, SYNC_PATH);
                }

                @Override
                public Uri instanceGetEntryUri(long rowId) {
                    return buildEntryIdUri(rowId, "genre_members");
                }

                @Override
                public Uri instanceGetContentUri() {
                    return CONTENT_URI;
                }

                @Override
                public Uri instanceGetContentUriForDevice(long deviceId) {
                    return buildDeviceContentUri(deviceId, "genre_members");
                }

                /**
                 * Merges the sorted genre list with the existing genre map rows of the audio entry and
                 * queues insert operations for new genres and delete operations for stale ones.
                 */
                public static void setAudioGenresBySourceMediaId(ContentResolver resolver,
                                                                 ArrayList<ContentProviderOperation> operationList,
                                                                 String[] genreArray, int deviceId,
                                                                 String sourceMediaId) {

                    // The merge below needs a sorted array. Sorting reorders the caller's array in
                    // place, and a null array throws NullPointerException before any query. Java's
                    // String order must match the order in which the provider returns "name", or
                    // names that match can be missed.
                    Arrays.sort(genreArray);

                    // Loads this item's current map rows on this device, sorted by name, so they
                    // can be walked in step with the sorted array. The resolver is only read from
                    // here; every change goes into operationList, so nothing is written until the
                    // caller applies that list.
                    Cursor genreMapCursor = resolver.query(CONTENT_URI,
                            new String[]{
                                    "name",
                                    "genre_id",
                                    "audio_id",
                                    "_id",
                                    "genre_map_id"
                            },
                            "source_media_id=? AND device_id=?",
                            new String[]{
                                    sourceMediaId, Integer.toString(deviceId)
                            },
                            "name");

                    // Merge state: genreArrayIndex walks the array, onGenreMapRow says whether the
                    // cursor sits on a row, currentGenre keeps the row's name for logging, and
                    // localAudioMediaId caches audio_id once a row is seen.
                    int genreArrayIndex = 0;
                    boolean onGenreMapRow = genreMapCursor.moveToFirst();
                    String currentGenre = null;
                    int localAudioMediaId = 0;
                    // Each pass advances the array, the cursor or both, so the loop ends after at
                    // most array length plus row count passes. Example: {"Rock","Jazz"} sorts to
                    // {"Jazz","Rock"} and the rows are "Pop" and "Rock". "Jazz" vs "Pop" is
                    // negative, so Jazz is inserted. "Rock" vs "Pop" is positive, so the Pop row
                    // is deleted. "Rock" vs "Rock" is zero, so both advance, leaving one insert
                    // and one delete.
                    while ((genreArrayIndex < genreArray.length) || onGenreMapRow) {
                        int comparisonResult;
                        if (!onGenreMapRow) {
                            // No rows are left, so each remaining array entry is a new genre to
                            // insert.
                            comparisonResult = -1;
                        }
                        else if (genreArrayIndex >= genreArray.length) {
                            // The array is used up, so each remaining row names a genre the item
                            // no longer has and is deleted; the name is read only for the log
                            // message.
                            comparisonResult = 1;
                            currentGenre = genreMapCursor.getString(genreMapCursor.getColumnIndex("name"));
                        }
                        else {
                            // retrieve the genre map audio id only once
                            if (localAudioMediaId == 0) {
                                // Read only while both lists still have entries. If the item had
                                // no map rows, the id stays 0 and each insert falls back to
                                // source_media_id.
                                localAudioMediaId = genreMapCursor.getInt(genreMapCursor.getColumnIndex("audio_id"));
                            }
                            // check if names are (exactly) the same
                            currentGenre = genreMapCursor.getString(genreMapCursor.getColumnIndex("name"));
                            // compareTo is case-sensitive, so "rock" and "Rock" count as different
                            // genres.
                            comparisonResult = genreArray[genreArrayIndex].compareTo(currentGenre);
                        }
                        // determine if current genre needs to be inserted / removed
                        if (comparisonResult < 0) {
                            // insert genre relationship into audio genre map
                            ContentValues values = new ContentValues();
                            values.put("name", genreArray[genreArrayIndex]);
                            values.put("device_id", deviceId);
                            // With a cached audio_id the new row names the audio row directly;
                            // without one, the row is identified by source_media_id and device_id
                            // instead.
                            if (localAudioMediaId == 0) {
                                values.put("source_media_id", sourceMediaId);
                            }
                            else {
                                values.put("audio_id", localAudioMediaId);
                            }

                            // Log.VERBOSE is the lowest platform priority (2), so this logs only
                            // when the configured level's value is at or below it.
                            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                                Log.v(TAG,
                                        "::setAudioGenresBySourceMediaId: Inserting audio genre map:"
                                                + values);
                            }
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation
                                            .newInsert(CONTENT_URI);
                            builder.withValues(values);
                            operationList.add(builder.build());
                            // Only the array advances, so the same row is compared again with the
                            // next genre. If the array holds one name twice and a row matches it,
                            // the first copy uses up the row and the second is compared with the
                            // next row or the end, so it is queued as an insert.
                            ++genreArrayIndex;
                        }
                        else if (comparisonResult == 0) {
                            // move onto the next in both lists
                            ++genreArrayIndex;
                            // The names match, so the row is kept and both lists move on.
                            onGenreMapRow = genreMapCursor.moveToNext();
                        }
                        else /* comparisonResult > 0 */ {
                            // remove genre relationship in audio genre map (this genre in the map entry must have been removed from the audio entry)
                            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                                Log.v(TAG,
                                        "::setAudioGenresBySourceMediaId: Removing audio genre map:"
                                                + currentGenre
                                                + ", source_media_id:"
                                                + sourceMediaId);
                            }
                            // Targets the one map row by its genre_map_id entry URI on
                            // "genre_members", rather than by a selection.
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation
                                            .newDelete(buildEntryIdUri(
                                                    genreMapCursor.getLong(genreMapCursor.getColumnIndex("genre_map_id")),
                                                    "genre_members"));
                            operationList.add(builder.build());
                            // move onto the next genre map
                            onGenreMapRow = genreMapCursor.moveToNext();
                        }
                    }
                    // Closed after the loop; the queued operations already carry the values and
                    // ids read from the cursor.
                    genreMapCursor.close();
                }
            }
        }

        /**
         * Adds thumbnail and source id columns to the base genre columns.
         */
        public static interface GenresColumns extends CloudGatewayMediaStore.Audio.GenresColumns {

            // websotrage thumbnail url
            public static final String THUMBNAIL_URI = "thumbnail_uri";

            /**
             * Indicates the source album id.
             */
            public static final String SOURCE_ALBUM_ID = "source_album_id";

            /**
             * Indicates the source media id of thumbnail.
             */
            public static final String SOURCE_MEDIA_ID = "source_media_id";
        }

        /**
         * Artist rows: cleanup, per-device and entry routes use the "artist" segment.
         */
        public static final class Artists extends CloudGatewayMediaStore.Audio.Artists
                implements ArtistColumns, UriProvider {

            public static Uri getOrphanCleanUriForDevice(int deviceId) {
                return buildOrphanCleanupUri(deviceId, "artist");
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "artist");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, "artist");
            }

        }

        public static interface ArtistColumns extends CloudGatewayMediaStore.Audio.ArtistColumns {
        }

        /**
         * Album rows: grouping, cleanup, per-device and entry routes use the "album" segment,
         * while the content URI comes from the base class.
         */
        public static final class Albums extends CloudGatewayMediaStore.Audio.Albums implements UriProvider {

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("album", groupBy);
            }

            public static Uri getOrphanCleanUriForDevice(int deviceId) {
                return buildOrphanCleanupUri(deviceId, "album");
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "album");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, "album");
            }

        }

        /**
         * Adds thumbnail and source album columns to the base album columns.
         */
        public interface AlbumColumns extends CloudGatewayMediaStore.Audio.AlbumColumns {

            // websotrage thumbnail url
            public static final String THUMBNAIL_URI = "thumbnail_uri";

            /**
             * Indicates the source album id.
             */
            public static final String SOURCE_ALBUM_ID = "source_album_id";
        }
    }

    /**
     * Extends the base document classes; DocumentColumns adds MediaColumns to the base document
     * columns.
     */
    public static final class Documents extends CloudGatewayMediaStore.Documents {
        public static interface DocumentColumns extends CloudGatewayMediaStore.Documents.DocumentColumns,
                MediaColumns {
        }

        /**
         * Document rows. Grouping uses "document" for plain and best-device routes and
         * "document_cross_device" for the cross-device route.
         */
        public static final class Media extends CloudGatewayMediaStore.Documents.Media implements DocumentColumns, UriProvider {

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("document", groupBy);
            }

            public static Uri getGeneralGroupingUriBestDevice(String groupBy) {
                return buildGeneralGroupingUriBestDevice("document", groupBy);
            }

            public static Uri getCrossDeviceGroupingUri(String groupBy) {
                return buildGeneralGroupingUri("document_cross_device", groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, "document");
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, "document");
            }
        }

        /**
         * Document journal routes, tied to the document dropped and synced keys and to
         * LAST_RECV_DOCUMENT_JOURNAL_ID.
         */
        public static final class Journal implements JournalColumns {
            public static final String PATH = "document_journal";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            @Override
            public Uri getContentUri() {
                return CONTENT_URI;
            }

            @Override
            public String getJournalDroppedKey() {
                return DatabaseIntegrity.VALUE_DOCUMENT_JOURNAL_DROPPED;
            }

            @Override
            public String getJournalSyncedKey() {
                return DatabaseIntegrity.VALUE_DOCUMENT_JOURNAL_SYNCED;
            }

            @Override
            public String getDeviceSyncedJournalColumn() {
                return DeviceColumns.LAST_RECV_DOCUMENT_JOURNAL_ID;
            }
        }

        /**
         * Document keyword rows under "document_keywords", built the same way as the other
         * Keywords classes.
         */
        public static final class Keywords implements KeywordColumns, DocumentColumns, UriProvider {
            public static final String PATH = "document_keywords";
            public static final String CONTENT_TYPE = buildContentType(PATH);
            public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
            public static final Uri CONTENT_URI = buildContentUri(PATH);

            public static Uri getContentUriForDevice(int deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }

            public static Uri getEntryUri(int keywordMapId) {
                return buildEntryIdUri(keywordMapId, PATH);
            }

            public static Uri getGroupByFileIdUri() {
                return buildGroupByFileIdUri(PATH);
            }

            public static Uri getGeneralGroupingUri(String groupBy) {
                return buildGeneralGroupingUri(PATH, groupBy);
            }

            @Override
            public Uri instanceGetEntryUri(long rowId) {
                return buildEntryIdUri(rowId, PATH);
            }

            @Override
            public Uri instanceGetContentUri() {
                return CONTENT_URI;
            }

            @Override
            public Uri instanceGetContentUriForDevice(long deviceId) {
                return buildDeviceContentUri(deviceId, PATH);
            }
        }
    }

    /**
     * Re-exposes the base CallMethods under this class without adding members.
     */
    public static class CallMethods extends CloudGatewayMediaStore.CallMethods {
    }

    /**
     * Uniform URI access for table classes. Files, Device, each Media and Keywords class, Genres,
     * Genres.Members, Artists and Albums implement it, each supplying its own path segment, so
     * generic code can build URIs from an instance.
     */
    public interface UriProvider {
        Uri instanceGetContentUri();

        /**
         * Takes a long device id; the static helpers on the Keywords classes take an int for the
         * same purpose.
         */
        Uri instanceGetContentUriForDevice(long deviceId);

        Uri instanceGetEntryUri(long id);
    }
}
