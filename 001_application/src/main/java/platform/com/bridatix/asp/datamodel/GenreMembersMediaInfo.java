/*
 * Writes and reads the genre membership of audio files. handleInsert turns the caller's values
 * into an audio_id and a genre_id before the base insert runs. It resolves the audio file through
 * AudioMediaInfo and the genre through GenreMediaInfo.findOrCreateGenre, which may add a GENRES
 * row. Queries use the detail views, and writes use the GENRE_MEMBERS table.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * The genres of each audio file: GENRE_MEMBERS rows, read with the audio details through
 * GENRE_MEMBERS_DETAIL. An insert names the genre and the audio file (by audio_id, or by
 * device_id and source_media_id).
 */
public class GenreMembersMediaInfo extends PublicMediaInfo {
    protected static final String TABLE_NAME = "GENRE_MEMBERS";
    protected static final String VIEW_NAME = "GENRE_MEMBERS_DETAIL";
    protected static final String API_VIEW_NAME = "API_GENRE_MEMBERS_DETAIL";

    public static GenreMembersMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Protected so that GenreMembersSyncMediaInfo can extend this type with its own view.
     */
    protected GenreMembersMediaInfo() {
    }

    @Override
    public long handleInsert(MediaInfoContext mediaInfoContext, ContentValues values, ContentValues origValues) {
        // An explicit audio_id wins; device_id and source_media_id are only looked at when it is
        // absent.
        Long audioId = values.getAsLong("audio_id");
        if (audioId == null) {
            final Integer deviceId = values.getAsInteger("device_id");
            final String sourceMediaId = values.getAsString("source_media_id");
            if (deviceId == null || sourceMediaId == null) {
                throw new IllegalArgumentException("Required values missing on insert");
            }
            audioId = AudioMediaInfo.findBySourceMediaId(mediaInfoContext.db, deviceId, sourceMediaId);
            // An unknown audio file yields -1 with nothing written, and no genre is created for
            // it.
            if (audioId == null) {
                return -1;
            }
        }
        // Only audio_id and genre_id reach the base insert; the genre name and any other caller
        // values stay out of the row, while origValues is passed on as given. For example
        // {device_id=2, source_media_id="a1", name="Jazz"} becomes {audio_id=found id,
        // genre_id=Jazz id}.
        final ContentValues insertValues = new ContentValues();
        insertValues.put("audio_id", audioId);
        insertValues.put("genre_id", GenreMediaInfo.getInstance().findOrCreateGenre(mediaInfoContext, values.getAsString("name")));
        return super.handleInsert(mediaInfoContext, insertValues, origValues);
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return buildEntryIdUri(entryId, ASPMediaStore.Audio.Genres.Members.PATH);
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return buildDeviceContentUri(deviceId, ASPMediaStore.Audio.Genres.Members.PATH);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Audio.Genres.Members.CONTENT_URI;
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
        return ASPMediaStore.Audio.Genres.Members.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Audio.Genres.Members.CONTENT_TYPE;
    }

    /**
     * GENRE_MEMBERS rows carry no device id.
     */
    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    private static final class InstanceHolder {
        private static GenreMembersMediaInfo sInstance = new GenreMembersMediaInfo();
    }
}
