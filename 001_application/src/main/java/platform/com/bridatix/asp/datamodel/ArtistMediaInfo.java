/*
 * Maps artist names to rows of the ARTISTS table and serves per-artist aggregate queries.
 * findOrCreateArtist checks an in-memory cache, then the table, and inserts a row only when
 * neither has the key. Orphan cleanup evicts cached keys before it deletes rows, so the cache and
 * the table stay in step. Direct inserts and updates are cut down to the artist columns by
 * normalizeValues. External callers without private permission get a narrower aggregate
 * projection.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.util.LanguageUtil;

public class ArtistMediaInfo extends AggregateAudioMediaInfo<String> {
    protected static final String TABLE_NAME = "ARTISTS";
    protected static final String VIEW_NAME = "ARTISTS_DETAIL";
    protected static final String API_VIEW_NAME = "API_ARTISTS_DETAIL";
    protected static final String INDEX_NAME = "ARTISTS_DEVICE_INDEX";
    protected static final String ORPHAN_VIEW_NAME = "ARTIST_ORPHANS";

    public static ArtistMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private ArtistMediaInfo() {
    }

    /**
     * Returns 150 as this type's cache limit; the superclass manages the cache itself.
     */
    @Override
    protected int getCacheMaxSize() {
        return 150;
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, "artist");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "artist");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Audio.Artists.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
    }

    @Override
    public boolean isPublicApi() {
        return true;
    }

    @Override
    protected String getPublicQueryTableName() {
        return API_VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Audio.Artists.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Audio.Artists.CONTENT_TYPE;
    }

    @Override
    public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
        return null;
    }

    /**
     * Returns the ARTISTS row id for a name, creating the row when needed. Null, empty and
     * MediaStore.UNKNOWN_STRING all collapse to UNKNOWN_STRING, so every track without an artist
     * shares one row. The cache and the artist_key lookup both use the MediaStore.Audio.keyFor
     * key, so two spellings that give the same key map to one row.
     */
    protected Integer findOrCreateArtist(MediaInfoContext mediaInfoContext, String artistStr) {
        if (StringUtils.isEmpty(artistStr) || MediaStore.UNKNOWN_STRING.equals(artistStr)) {
            artistStr = MediaStore.UNKNOWN_STRING;
        }

        String artistKey = MediaStore.Audio.keyFor(artistStr);
        Integer result = lookupInCache(mediaInfoContext, artistKey);

        // On a cache miss the key is looked up in the table. A row holding the name, its key and
        // its LanguageUtil index letter is inserted only when no row is found.
        if (result == null) {
            Cursor cursor = mediaInfoContext.db.query(TABLE_NAME, new String[]{"_id"}, "artist_key=?", new String[]{artistKey}, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            if (result == null) {
                ContentValues values = new ContentValues();
                values.put("artist", artistStr);
                values.put("artist_key", artistKey);
                values.put("artist_index_char", Character.toString(LanguageUtil.getUnicodeIndexLetter(artistStr)));

                long insertedId = mediaInfoContext.db.insert(TABLE_NAME, null, values);

                result = (int) insertedId;
            }

            // The id is cached whether it was found or newly inserted, so later calls with the
            // same key skip both queries.
            putInCache(mediaInfoContext, artistKey, result);
        }

        return result;
    }

    /**
     * Deletes the ARTISTS rows listed by the ARTIST_ORPHANS view, narrowed by the caller's filter,
     * and returns how many were deleted. The same where and whereArgs filter the orphan view when
     * evicting cache keys and filter ARTISTS in the delete, so every column they name must exist
     * in both.
     */
    @Override
    public int handleOrphanCleanup(MediaInfoContext mediaInfoContext, String where, String[] whereArgs, int deviceId) {
        /*
		 * Remove orphaned artists from the cache so it doesn't become
		 * inconsistent with the data in the db.
		 */
        if (getCacheSize() > 0) {
            // only do this step if we have a cache that could be out of sync
            // with the db
            Cursor cursor = mediaInfoContext.db.query(ORPHAN_VIEW_NAME, new String[]{"artist_key"}, where, whereArgs, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String artistKey = cursor.getString(0);
                    removeFromCache(artistKey);
                }

                cursor.close();
            }
        }

        // A where of "device_id=?" gives "_id IN (SELECT _id FROM ARTIST_ORPHANS) AND
        // (device_id=?)", with whereArgs bound to the placeholders. An empty where leaves only the
        // subselect, so every orphan is deleted.
        StringBuilder whereClause = new StringBuilder(100);

        whereClause.append("_id").append(" IN (");
        whereClause.append("SELECT ").append("_id");
        whereClause.append(" FROM ").append(ORPHAN_VIEW_NAME);
        whereClause.append(')');

        if (StringUtils.isNotEmpty(where)) {
            whereClause.append(" AND (").append(where).append(')');
        }

        int numDeleted = mediaInfoContext.db.delete(TABLE_NAME, whereClause.toString(), whereArgs);
        return numDeleted;
    }

    /**
     * Cuts a caller's values down to the three artist columns and drops every other key. Returns
     * null when there is no "artist" key, so the two callers below can skip the write. An empty or
     * null name becomes UNKNOWN_STRING. The key here is the Locale.US lowercase of the name, for
     * example "Queen" gives "queen".
     */
    private ContentValues normalizeValues(ContentValues orig) {
        ContentValues result = null;

        if (orig.containsKey("artist")) {
            String artist = orig.getAsString("artist");

            if (StringUtils.isEmpty(artist) || MediaStore.UNKNOWN_STRING.equals(artist)) {
                artist = MediaStore.UNKNOWN_STRING;
            }

            result = new ContentValues();

            if (artist != null) {
                result.put("artist", artist);
                result.put("artist_key", artist.toLowerCase(Locale.US));
                result.put("artist_index_char", Character.toString(LanguageUtil.getUnicodeIndexLetter(artist)));
            }
        }

        return result;
    }

    /**
     * Grouping the detail view by _id makes the COUNT columns count albums and tracks per artist.
     */
    @Override
    protected String getDefaultGroupBy(MediaInfoContext mediaInfoContext) {
        return "_id";
    }

    /**
     * External binders without the private API permission get API_AGGREGATE_PROJECTION, which
     * leaves out source_media_id and thumbnail_uri.
     */
    @Override
    protected String[] getDefaultProjection(MediaInfoContext mediaInfoContext) {
        String[] result;

        if (mediaInfoContext.provider.isExternalBinder() && !mediaInfoContext.provider.hasPrivateApiPermission()) {
            result = API_AGGREGATE_PROJECTION;
        } else {
            result = AGGREGATE_PROJECTION;
        }
        return result;
    }

    /**
     * With no artist in values, nothing is inserted and -1 is returned. Otherwise only the
     * normalized artist columns reach the superclass, and origValues passes through as given.
     */
    @Override
    public long handleInsert(MediaInfoContext mediaInfoContext, ContentValues values, ContentValues origValues) {
        ContentValues actualValues = normalizeValues(values);
        return actualValues == null ? -1 : super.handleInsert(mediaInfoContext, actualValues, origValues);
    }

    /**
     * The same rule holds for updates: no artist key means no write and 0 rows reported.
     */
    @Override
    public int handleUpdate(MediaInfoContext mediaInfoContext, ContentValues values, String where, String[] whereArgs, long recordId, ContentValues origValues) {
        ContentValues actualValues = normalizeValues(values);
        return actualValues == null ? 0 : super.handleUpdate(mediaInfoContext, actualValues, where, whereArgs, recordId, origValues);
    }

    /**
     * Counts distinct albums, all tracks, and distinct dup_id values, so copies of one track count
     * once in num_dup_reduced_tracks.
     */
    public static final String[] AGGREGATE_PROJECTION = {"_id", "artist", "artist_index_char", "artist_key", "COUNT(DISTINCT album_id) AS number_of_albums", "COUNT(*) AS number_of_tracks", "COUNT(DISTINCT dup_id) AS num_dup_reduced_tracks", "album_id", "source_media_id", "thumbnail_uri", "source_album_id", "device_id", "media_type", "thumb_data"};

    public static final String[] API_AGGREGATE_PROJECTION = {"_id", "artist", "artist_index_char", "artist_key", "COUNT(DISTINCT album_id) AS number_of_albums", "COUNT(*) AS number_of_tracks", "COUNT(DISTINCT dup_id) AS num_dup_reduced_tracks", "album_id", "device_id", "media_type", "source_album_id", "thumb_data"};

    private static final class InstanceHolder {
        private static ArtistMediaInfo sInstance = new ArtistMediaInfo();
    }
}
