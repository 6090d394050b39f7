/*
 * Manages the genre aggregate: it maps genre names to GENRES ids, removes genres left without
 * tracks, and tells queries how to group the aggregate view. findOrCreateGenre is the entry for
 * writers such as GenreMembersMediaInfo.handleInsert. It shares a key-to-id cache, keyed by
 * genre_key, with handleOrphanCleanup, so both must keep that cache in step with the table. Reads
 * use AGGREGATE_PROJECTION grouped by _id over the aggregate views, while writes go to GENRES.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Genre aggregate over audio: GENRES rows, found by key and created on demand, read with their
 * tracks through GENRES_AGGREGATE.
 */
public class GenreMediaInfo extends AggregateAudioMediaInfo<String> {
    protected static final String TABLE_NAME = "GENRES";
    protected static final String VIEW_NAME = "GENRES_AGGREGATE";
    protected static final String API_VIEW_NAME = "API_GENRES_AGGREGATE";
    protected static final String ORPHAN_VIEW_NAME = "GENRE_ORPHANS";

    /**
     * With grouping by _id, each genre gives one row. number_of_tracks counts its rows in the view
     * and dup_reduced_count counts its distinct dup_id values, so duplicates of one track count
     * once; the other columns are plain values taken from the group.
     */
    public static final String[] AGGREGATE_PROJECTION = {"_id", "name", "genre_key", "COUNT(*) AS number_of_tracks",
            "COUNT(DISTINCT dup_id) AS dup_reduced_count", "album_id", "artist_id", "source_media_id", "thumbnail_uri", "source_album_id",
            "thumb_data", "device_id", "media_type"};

    public static GenreMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private GenreMediaInfo() {
    }

    /**
     * Size bound of the genre cache, in entries.
     */
    @Override
    protected int getCacheMaxSize() {
        return 50;
    }

    /**
     * The GENRES row id for the name, inserted when there is none.
     */
    protected Integer findOrCreateGenre(MediaInfoContext mediaInfoContext, String name) {
        // The cache and the table are both searched by key, not by name. Names with the same key
        // therefore share one row, which keeps the name it was created with.
        final String genreKey = ASPMediaStore.Audio.Genres.keyFor(name);
        Integer result = lookupInCache(mediaInfoContext, genreKey);
        if (result == null) {
            final Cursor cursor = mediaInfoContext.db.query(TABLE_NAME, new String[] {"_id"}, "genre_key=?", new String[] {genreKey}, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
            }
            if (result == null) {
                final ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("genre_key", genreKey);
                // The new row id is cached below just like a found one, so the next call with this
                // key skips the database.
                result = (int) mediaInfoContext.db.insert(TABLE_NAME, null, values);
            }
            putInCache(mediaInfoContext, genreKey, result);
        }
        return result;
    }

    @Override
    public int handleOrphanCleanup(MediaInfoContext mediaInfoContext, String where, String[] whereArgs, int deviceId) {
        // The orphan keys are read and dropped from the cache before the rows are deleted. After
        // the delete, the view would no longer list them, and findOrCreateGenre would hand out the
        // cached id of a deleted genre.
        final Cursor cursor = mediaInfoContext.db.query(ORPHAN_VIEW_NAME, new String[] {"genre_key"}, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                removeFromCache(cursor.getString(0));
            }
            cursor.close();
        }
        return mediaInfoContext.db.delete(TABLE_NAME, "_id IN (SELECT _id FROM " + ORPHAN_VIEW_NAME + ")", null);
    }

    @Override
    protected String getDefaultGroupBy(MediaInfoContext mediaInfoContext) {
        return "_id";
    }

    @Override
    protected String[] getDefaultProjection(MediaInfoContext mediaInfoContext) {
        return AGGREGATE_PROJECTION;
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return buildEntryIdUri(entryId, ASPMediaStore.Audio.Genres.PATH);
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return buildDeviceContentUri(deviceId, ASPMediaStore.Audio.Genres.PATH);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Audio.Genres.CONTENT_URI;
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
        return ASPMediaStore.Audio.Genres.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Audio.Genres.CONTENT_TYPE;
    }

    /**
     * GENRES rows carry no device id.
     */
    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    private static final class InstanceHolder {
        private static GenreMediaInfo sInstance = new GenreMediaInfo();
    }
}
