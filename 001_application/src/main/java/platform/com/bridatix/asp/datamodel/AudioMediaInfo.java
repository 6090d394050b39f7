/*
 * Handles audio rows, which are written to the FILES table and read through AUDIO_DETAILS or its
 * API_ counterpart. handleInsert checks the required ids and derives title_key. It turns album and
 * artist names into album_id and artist_id through AlbumMediaInfo and ArtistMediaInfo, then puts
 * the names back and defaults the play counters before the superclass writes.
 * processGeneralKeywords supplies searchable words. getDupId gives copies of one track a shared id
 * when album, artist and title match.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioMediaInfo extends BaseTypedMediaFileInfo {
    @Deprecated
    protected static final String TITLE_INDEX = "AUDIO_TITLE_IDX";
    @Deprecated
    protected static final String ARTIST_INDEX = "AUDIO_ARTIST_IDX";
    @Deprecated
    protected static final String ALBUM_INDEX = "AUDIO_ALBUM_IDX";
    @Deprecated
    protected static final String SOURCE_MEDIA_INDEX = "AUDIO_SRC_MDA_IDX";
    @Deprecated
    protected static final String DATE_ADDED_INDEX = "AUDIO_DATE_ADDED_IDX";

    protected static final String VIEW_NAME = "AUDIO";
    protected static final String API_VIEW_NAME = "API_" + VIEW_NAME;
    protected static final String DETAIL_VIEW_NAME = "AUDIO_DETAILS";
    protected static final String API_DETAIL_VIEW_NAME = "API_" + DETAIL_VIEW_NAME;

    private static Logger LOGGER = LoggerFactory.getLogger(AudioMediaInfo.class);

    public static AudioMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected AudioMediaInfo() {
    }

    @Override
    protected int getMediaType() {
        return 2;
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, "audio");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "audio");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Audio.Media.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return DETAIL_VIEW_NAME;
    }

    @Override
    protected String getPublicQueryTableName() {
        return API_DETAIL_VIEW_NAME;
    }

    /**
     * Writes go to the shared FILES table, not to the audio views used for reads.
     */
    @Override
    public String getInsertUpdateDeleteTableName() {
        return "FILES";
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Audio.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Audio.Media.CONTENT_TYPE;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Replaces the album name with an album_id, but only when the values hold "album" and also
     * "artist" or "album_artist". Otherwise the album stays as given and null is returned. The
     * album artist falls back to the track artist: album "X", artist "Y" and no album_artist give
     * findOrCreateAlbum(ctx, "X", "Y"). A caller-supplied album_id is kept and no lookup is made.
     * album_artist is removed and not returned.
     */
    private String transformAlbumContentValues(MediaInfoContext mediaInfoContext, ContentValues values, Integer deviceId) {
        values.remove("album_key");
        String albumStr = null;
        String albumArtistStr = null;

        if (values.containsKey("album") && (values.containsKey("artist") || values.containsKey("album_artist"))) {
            albumStr = values.getAsString("album");
            albumArtistStr = values.getAsString("album_artist");
            values.remove("album");
            values.remove("album_artist");

            /* Fall back to the artist when there is no album artist */
            if (StringUtils.isEmpty(albumArtistStr)) {
                albumArtistStr = values.getAsString("artist");
            }

            if (!values.containsKey("album_id")) {
                Integer albumTranslation = AlbumMediaInfo.getInstance().findOrCreateAlbum(mediaInfoContext, albumStr, albumArtistStr);

                values.put("album_id", albumTranslation);
            }
        }

        return albumStr;
    }

    /**
     * Replaces the artist name with an artist_id from findOrCreateArtist unless artist_id is
     * already set. Any caller artist_key is dropped, and the name is returned so the caller can
     * put it back.
     */
    private String transformArtistContentValues(MediaInfoContext mediaInfoContext, ContentValues values, Integer deviceId) {
        values.remove("artist_key");

        String artistStr = null;

        if (values.containsKey("artist")) {
            artistStr = values.getAsString("artist");
            values.remove("artist");

            if (!values.containsKey("artist_id")) {
                Integer artistTranslation = ArtistMediaInfo.getInstance().findOrCreateArtist(mediaInfoContext, artistStr);

                values.put("artist_id", artistTranslation);
            }
        }

        return artistStr;
    }

    /**
     * A missing or empty source_media_id, or a device_id that is null, zero or negative, throws
     * IllegalArgumentException before any write. The work is done on a copy. title_key is always
     * recomputed as the Locale.US lowercase title, for example "Hello" gives "hello".
     */
    @Override
    public long handleInsert(MediaInfoContext mediaInfoContext, ContentValues values, ContentValues origValues) {
        Integer deviceId = values.getAsInteger("device_id");
        String tempStr = values.getAsString("source_media_id");

        if (StringUtils.isEmpty(tempStr) || (deviceId == null) || (deviceId <= 0)) {
            throw new IllegalArgumentException("Required values missing on insert");
        }

        ContentValues insertValues = new ContentValues(values);

        insertValues.remove("title_key");

        if (insertValues.containsKey("title")) {
            String title = insertValues.getAsString("title");

            if (title != null) {
                insertValues.put("title_key", title.toLowerCase(Locale.US));
            }
        }

        // The album and the artist name their rows (album_id, artist_id: ALL_MEDIA, the album and
        // artist views and the dup id read them); FILES keeps the names, which the AUDIO view reads.
        String album = transformAlbumContentValues(mediaInfoContext, insertValues, deviceId);
        // The album step must run first, because it reads "artist" as the album-artist fallback
        // and this step removes that key.
        String artist = transformArtistContentValues(mediaInfoContext, insertValues, deviceId);
        if (album != null) {
            insertValues.put("album", album);
        }
        if (artist != null) {
            insertValues.put("artist", artist);
        }

        // Play counters start at zero unless the caller supplied them.
        if (!insertValues.containsKey("recently_played")) {
            insertValues.put("recently_played", 0L);
        }

        if (!insertValues.containsKey("most_played")) {
            insertValues.put("most_played", 0);
        }

        return super.handleInsert(mediaInfoContext, insertValues, origValues);
    }

    /**
     * Builds keywords from the original display name, title, album and artist, lowercased,
     * skipping null, empty and UNKNOWN_STRING values. A title equal to the display name loses its
     * extension: "Track.mp3" as both gives "track.mp3" and "track". The HashSet drops repeats.
     */
    @Override
    protected void processGeneralKeywords(MediaInfoContext mediaInfoContext, ContentValues origValues, long recordId, boolean isInsert) {
        HashSet<String> keywords = new HashSet<String>();

        String[] keywordFields = {
                "_display_name",
                "title",
                "album",
                "artist"
        };

        for (int i = 0; i < keywordFields.length; ++i) {
            String temp = origValues.getAsString(keywordFields[i]);

            if ((temp != null) && StringUtils.isNotEmpty(temp) && !MediaStore.UNKNOWN_STRING.equals(temp)) {
                temp = temp.toLowerCase(Locale.US);
                if ("title".equals(keywordFields[i])) {
                    String displayName = origValues.getAsString("_display_name");

                    if ((displayName != null) && temp.equals(displayName.toLowerCase(Locale.US))) {
                        temp = FilenameUtils.removeExtension(temp);
                    }
                }

                if (StringUtils.isNotEmpty(temp)) {
                    keywords.add(temp);
                }
            }
        }

        setKeywordList(mediaInfoContext, keywords.toArray(new String[keywords.size()]), 1, recordId, isInsert);
    }

    /**
     * Unlike insert, album and artist values go to the superclass unchanged here. Only title_key
     * is rebuilt, on a copy of the values.
     */
    @Override
    public int handleUpdate(MediaInfoContext mediaInfoContext, ContentValues values, String where, String[] whereArgs, long recordId, ContentValues origValues) {
        ContentValues updateValues = new ContentValues(values);

        updateValues.remove("title_key");

        if (updateValues.containsKey("title")) {
            String title = updateValues.getAsString("title");

            if (title != null) {
                updateValues.put("title_key", title.toLowerCase(Locale.US));
            }
        }

        return super.handleUpdate(mediaInfoContext, updateValues, where, whereArgs, recordId, origValues);
    }

    /**
     * Returns the _id of the first AUDIO view row with this source media id and device, or null
     * when none matches. deviceId must be non-null, because it is turned into a string for the
     * query.
     */
    protected static Long findBySourceMediaId(SQLiteDatabase db, Integer deviceId, String sourceMediaId) {
        Long result = null;
        Cursor cursor = db.query(VIEW_NAME, new String[]{"_id"}, "source_media_id=? AND device_id=?", new String[]{sourceMediaId, deviceId.toString()}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();
        }

        return result;
    }

    private static final String[] JOINED_COLUMN_NAMES = {
            "_id",
            "_data",
            "thumb_data",
            "source_media_id",
            "source_album_id"
    };

    @Override
    protected String[] getJoinedTableColumnNames() {
        return JOINED_COLUMN_NAMES;
    }

    /**
     * When album_id and artist_id are non-zero and the title is non-empty, returns the dup_id of
     * another FILES row with the same three values, or else the record's own id. Record 42 with
     * album 5, artist 7 and title "Song", matched by a row holding dup_id 30, gives 30; with no
     * match it gives 42. If a value is missing, an insert gets its own id and an update gets 0.
     */
    @Override
    protected long getDupId(MediaInfoContext mediaInfoContext, ContentValues values, long recordId, boolean isInsert) {
        Long albumId = values.getAsLong("album_id");
        Long artistId = values.getAsLong("artist_id");
        String title = values.getAsString("title");
        long result;

        if ((albumId != null) && (artistId != null) && (title != null) && (albumId != 0) && (artistId != 0) && !StringUtils.isEmpty(title)) {
            // _id!=? stops a record from matching itself on update, and dup_id IS NOT NULL skips
            // rows that have no dup id yet.
            Cursor cursor = mediaInfoContext.db.query("FILES", new String[]{"dup_id"}, "_id!=? AND dup_id IS NOT NULL AND album_id=? AND artist_id=? AND title=?", new String[]{Long.toString(recordId), albumId.toString(), artistId.toString(), title}, null, null, null);

            result = recordId;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }

                cursor.close();
            }
        } else {
            result = isInsert ? recordId : 0;
        }

        return result;
    }

    private static final class InstanceHolder {
        private static AudioMediaInfo sInstance = new AudioMediaInfo();
    }
}
