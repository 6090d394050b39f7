/*
 * Maps the albums table and its detail views into the media store: it normalizes album names and
 * keys on insert and update, and resolves an album and album-artist pair to a row id.
 * findOrCreateAlbum checks the inherited cache, then the table, and inserts a row only when
 * neither has the pair. handleUpdate and handleOrphanCleanup drop cache entries for rows they are
 * about to change or delete, so later lookups go back to the table. Queries group by album_id and
 * choose a projection by the caller's permission.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.util.LanguageUtil;

public class AlbumMediaInfo extends AggregateAudioMediaInfo<AlbumKeyStruct> {
    public static AlbumMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected static final String TABLE_NAME = "ALBUMS";
    protected static final String VIEW_NAME = "ALBUM_DETAIL";
    protected static final String ORPHAN_VIEW_NAME = "ALBUM_ORPHANS";
    protected static final String API_VIEW_NAME = "API_ALBUM_DETAIL";
    protected static final String INDEX_NAME = "ALBUMS_DEVICE_IDX";
    /**
     * The aggregate columns summarize the rows grouped under one album_id: the year range, the row
     * count and the distinct dup_id count.
     */
    public static final String[] AGGREGATE_PROJECTION = new String[]{"_id", "album", "album_index_char", "album_key", "album_id",
            "artist", "artist_index_char", "artist_id", "source_album_id", "thumbnail_uri", "media_type",
            "MIN(year) AS minyear", "MAX(year) AS maxyear", "COUNT(*) AS numsongs", "COUNT(DISTINCT dup_id) AS num_dup_reduced_songs", "device_id",
            "transport_type"};
    /**
     * This projection is the full one without source_album_id and thumbnail_uri.
     */
    public static final String[] API_AGGREGATE_PROJECTION = new String[]{"_id", "album", "album_index_char", "album_key",
            "album_id", "artist", "artist_index_char", "artist_id", "media_type",
            "MIN(year) AS minyear", "MAX(year) AS maxyear", "COUNT(*) AS numsongs", "COUNT(DISTINCT dup_id) AS num_dup_reduced_songs",
            "device_id", "transport_type"};

    @Override
    public Uri getEntryUri(long entryId) {
        return buildEntryIdUri(entryId, "album");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return buildDeviceContentUri(deviceId, "album");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Audio.Albums.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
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
        return ASPMediaStore.Audio.Albums.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Audio.Albums.CONTENT_TYPE;
    }

    @Override
    public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
        // albums is not streamable
        return null;
    }

    private AlbumMediaInfo() {
    }

    /**
     * Null, empty and unknown names are folded to MediaStore.UNKNOWN_STRING before keying, so all
     * three resolve to one album row. Matching uses MediaStore.Audio.keyFor keys rather than raw
     * names, so names that give the same key share a row.
     */
    public Integer findOrCreateAlbum(MediaInfoContext mediaInfoContext, String album, String albumArtist) {
        if (StringUtils.isEmpty(album) || MediaStore.UNKNOWN_STRING.equals(album)) {
            album = MediaStore.UNKNOWN_STRING;
        }

        if (StringUtils.isEmpty(albumArtist) || MediaStore.UNKNOWN_STRING.equals(albumArtist)) {
            albumArtist = MediaStore.UNKNOWN_STRING;
        }

        AlbumKeyStruct keyStruct = new AlbumKeyStruct();
        keyStruct.mAlbumKey = MediaStore.Audio.keyFor(album);
        keyStruct.mAlbumArtistKey = MediaStore.Audio.keyFor(albumArtist);
        Integer retVal = lookupInCache(mediaInfoContext, keyStruct);
        if (retVal == null) {

            // On a cache miss the table is searched on both keys, and the _id of the first
            // matching row is used.
            Cursor cursor = mediaInfoContext.db.query(TABLE_NAME, new String[]{"_id"}, "album_key=? AND album_artist_key=?",
                    new String[]{keyStruct.mAlbumKey, keyStruct.mAlbumArtistKey}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        retVal = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            /**
             * If not found
             */
            if (retVal == null) {
                ContentValues values = new ContentValues();
                values.put("album", album);
                values.put("album_artist", albumArtist);
                values.put("album_key", keyStruct.mAlbumKey);
                values.put("album_artist_key", keyStruct.mAlbumArtistKey);
                values.put("album_index_char", Character.toString(LanguageUtil.getUnicodeIndexLetter(album)));
                long id = mediaInfoContext.db.insert(TABLE_NAME, null, values);
                // The row id is narrowed to int to fit the Integer cache values, and it is cached
                // below whether it was found or inserted.
                retVal = (int) id;
            }
            putInCache(mediaInfoContext, keyStruct, retVal);
        }
        return retVal;
    }

    @Override
    public int handleOrphanCleanup(MediaInfoContext mediaInfoContext, String where, String[] whereArgs, int transportTypes) {
        // Cache entries for orphan rows are removed before those rows are deleted, and the query
        // is skipped when the cache is empty. One key object is reused, because removal needs it
        // only for the length of each call.
        if (getCacheSize() > 0) {

            Cursor cursor = mediaInfoContext.db.query(ORPHAN_VIEW_NAME, new String[]{"album_key", "album_artist_key"}, where, whereArgs, null, null, null);
            if (cursor != null) {
                AlbumKeyStruct keyStruct = new AlbumKeyStruct();
                while (cursor.moveToNext()) {
                    keyStruct.mAlbumKey = cursor.getString(0);
                    keyStruct.mAlbumArtistKey = cursor.getString(1);
                    removeFromCache(keyStruct);
                }
                cursor.close();
            }
        }

        // With a where of "x=?", the clause becomes "_id IN (SELECT _id FROM ALBUM_ORPHANS) AND
        // (x=?)", and whereArgs bind to the caller's part.
        StringBuilder deleteWhereClause = new StringBuilder(100);
        deleteWhereClause.append("_id").append(" IN (");
        deleteWhereClause.append("SELECT ").append("_id");
        deleteWhereClause.append(" FROM ").append(ORPHAN_VIEW_NAME);
        deleteWhereClause.append(')');

        if (StringUtils.isNotEmpty(where)) {
            deleteWhereClause.append(" AND (").append(where).append(')');
        }

        return mediaInfoContext.db.delete(TABLE_NAME, deleteWhereClause.toString(), whereArgs);
    }

    /**
     * Returns null when values has no album entry, which makes handleInsert return -1 and
     * handleUpdate return 0. Otherwise the result holds only the normalized album, its keyFor key
     * and its index letter, and other columns in values are not copied.
     */
    private ContentValues normalizeContentValues(ContentValues values) {
        ContentValues retVal = null;
        String album = null;

        if (values.containsKey("album")) {
            album = values.getAsString("album");
            if (StringUtils.isEmpty(album) || MediaStore.UNKNOWN_STRING.equals(album)) {
                album = MediaStore.UNKNOWN_STRING;
            }

            retVal = new ContentValues();
            if (album != null) {
                retVal.put("album", album);
                // The key uses the same MediaStore.Audio.keyFor value that findOrCreateAlbum matches on.
                retVal.put("album_key", MediaStore.Audio.keyFor(album));
                retVal.put("album_index_char", Character.toString(LanguageUtil.getUnicodeIndexLetter(album)));
            }
        }

        return (retVal);
    }

    @Override
    protected String getDefaultGroupBy(MediaInfoContext mediaInfoContext) {
        return "album_id";
    }

    @Override
    protected String[] getDefaultProjection(MediaInfoContext mediaInfoContext) {
        String[] retVal = null;

        // Callers through an external binder that lack private API permission get the reduced
        // projection, and all other callers get the full one.
        if (mediaInfoContext.provider.isExternalBinder() && !mediaInfoContext.provider.hasPrivateApiPermission()) {
            retVal = API_AGGREGATE_PROJECTION;
        } else {
            retVal = AGGREGATE_PROJECTION;
        }

        return retVal;
    }

    @Override
    public long handleInsert(final MediaInfoContext mediaInfoContext, ContentValues values, ContentValues extrasValues) {
        long rowId = -1;

        ContentValues normalizedValues = normalizeContentValues(values);
        if (normalizedValues != null) {
            // normalizeContentValues never sets album_artist_key, so every insert that reaches
            // this point is filed under the unknown album artist. It is keyed the same way
            // findOrCreateAlbum keys that artist.
            if (!normalizedValues.containsKey("album_artist_key")) {
                normalizedValues.put("album_artist", MediaStore.UNKNOWN_STRING);
                normalizedValues.put("album_artist_key", MediaStore.Audio.keyFor(MediaStore.UNKNOWN_STRING));
            }

            rowId = super.handleInsert(mediaInfoContext, normalizedValues, extrasValues);
        }
        return rowId;
    }

    @Override
    public int handleUpdate(MediaInfoContext mediaInfoContext, ContentValues values, String where, String[] whereArgs, long recordId, ContentValues extrasValues) {
        int count = 0;

        ContentValues normalizedValues = normalizeContentValues(values);
        if (normalizedValues != null) {
            // Cached ids for the rows matching where are dropped before the update, because the
            // old keys would otherwise keep resolving to rows that no longer carry them.
            if (getCacheSize() > 0) {
                Cursor cursor = mediaInfoContext.db.query(TABLE_NAME, new String[]{"album_key", "album_artist_key"}, where, whereArgs, null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            AlbumKeyStruct keyStruct = new AlbumKeyStruct();
                            keyStruct.mAlbumKey = cursor.getString(0);
                            keyStruct.mAlbumArtistKey = cursor.getString(1);
                            removeFromCache(keyStruct);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            count = super.handleUpdate(mediaInfoContext, normalizedValues, where, whereArgs, recordId, extrasValues);
        }

        return count;
    }

    /**
     * The shared cache holds at most 100 album key pairs.
     */
    private static final int CACHE_MAX_SIZE = 100;

    @Override
    protected int getCacheMaxSize() {
        return CACHE_MAX_SIZE;
    }

    private static final class InstanceHolder {
        private static AlbumMediaInfo sInstance = new AlbumMediaInfo();
    }


}
