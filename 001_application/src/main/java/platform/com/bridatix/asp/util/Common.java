/*
 * Builds the pieces of Android MediaStore queries: content URIs, projections, selection fragments,
 * and integer sort codes that the sort*Clause methods turn into SQL ORDER BY strings. Each of
 * those methods falls back to a title- or name-based order, and logs an error, for codes it does
 * not handle. putMediaRevision queries the audio, image, video and document providers and writes
 * one revision string per type into a caller's JSON object. When the class is initialized, a
 * static block probes two fixed sdcard paths once and stores the answers in IS_STAGING and
 * USING_LOCAL_PLUGIN. getServerType can also clear two stored preference entries on the way.
 */
package platform.com.bridatix.asp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.File;

import org.json.JSONObject;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.SortHelper;
import uicommon.com.bridatix.asp.util.Log;

public class Common {

    /**
     * Tag for the Log calls in putMediaRevision, getServerType, isUsingLocalPlugin and the static
     * block; the sort methods log under their own literal tag "Sorting Error" instead.
     */
    private static final String TAG = "mfl_Common";
    /**
     * putMediaRevision logs its failure only when this level's value is at most Log.ERROR; the
     * field is not final, so the level can be changed at runtime for the whole class.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * External-volume content URIs; MEDIA_URI, PHOTO_URI and VIDEO_URI are the ones
     * putMediaRevision queries, and they pair with the projections below.
     */
    public static final Uri ARTIST_URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    public static final Uri ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    public static final Uri MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri PLAYLIST_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    public static final Uri GENRE_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    public static final Uri PHOTO_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Selection fragment that keeps only rows whose is_music flag equals 1, so audio entries not
     * flagged as music are left out.
     */
    public final static String MUSIC_SELECTION = MediaStore.Audio.Media.IS_MUSIC + " = 1";
    /**
     * Selection fragment that drops images whose display name ends in DCF in any letter case:
     * UPPER turns "img.dcf" into "IMG.DCF", which matches LIKE '%DCF', so NOT LIKE rejects that
     * row.
     */
    public final static String PHOTO_EXCEPTION = "UPPER(" + MediaStore.Images.Media.DISPLAY_NAME + ") NOT LIKE '%DCF'";

    /**
     * Filter keywords kept as plain strings; nothing in this class reads them.
     */
    public static final String FILTER_ANY = "any";
    public static final String FILTER_PICTURE = "picture";
    public static final String FILTER_VIDEO = "video";

    /**
     * Marker path: getServerType answers Staging whenever this path exists.
     */
    public static final String SL_STAGING_PATH = "/mnt/sdcard/SL_STAGING";

    /**
     * Marker path whose existence alone decides what isUsingLocalPlugin returns.
     */
    public static final String CM_LOCAL_PATH = "/mnt/sdcard/CM_LOCAL";

    /**
     * One-column projection for fetching only the album-art path.
     */
    public static final String[] PROJECT_ALBUM_ART = {
            MediaStore.Audio.Albums.ALBUM_ART
    };

    /**
     * Projection for album rows; a cursor built from it exposes columns in this order, so _ID is
     * at index 0 and ALBUM_ART at index 5.
     */
    public static final String[] PROJECT_ALBUM = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums.LAST_YEAR,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    /**
     * Projection for audio rows; column indices follow array order, so the note marks ARTIST at
     * index 8 after the eight file columns at indices 0 to 7, and inserting or removing an entry
     * ahead of a column shifts that column's index.
     */
    public static final String[] PROJECT_MEDIA = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TRACK,

            MediaStore.Audio.Media.ARTIST, // 8
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,

            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.MIME_TYPE
    };

    /**
     * Projection for artist rows, adding each artist's album and track counts.
     */
    public static final String[] PROJECT_ARTIST = {
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    /**
     * Id and name are the only playlist columns fetched.
     */
    public static final String[] PROJECT_PLAYLIST = {
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME
    };

    /**
     * Id and name are the only genre columns fetched; sortGenrelistClause orders on the same NAME
     * column.
     */
    public static final String[] PROJECT_GENRE = {
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME
    };

    /**
     * Projection for full image rows, including orientation, pixel height and width.
     */
    public static final String[] PROJECT_PHOTO = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.WIDTH
    };

    /**
     * Reduced image projection that carries only the id, the date taken and the file path.
     */
    public static final String[] PROJECT_PHOTO_BY_DATE = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA
    };

    /**
     * Projection for full video rows, including duration and resolution.
     */
    public static final String[] PROJECT_VIDEO = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION
    };

    /**
     * Video counterpart of PROJECT_PHOTO_BY_DATE, with the same three columns in the same order.
     */
    public static final String[] PROJECT_VIDEO_BY_DATE = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATA
    };

    /**
     * CAPTION_EXTENSIONS, CAPTION_INDEX_EXTENSIONS and CAPTION_TYPES are parallel arrays of length
     * five, where one index describes one caption format, so an entry must be added or reordered
     * in all three together.
     */
    public static final String[] CAPTION_EXTENSIONS = { ".smi", ".srt", ".sub", ".txt", ".ttxt" };
    /**
     * Companion index-file extension per caption format; only SUB at index 2 has one (".idx"), and
     * every other slot is null.
     */
    public static final String[] CAPTION_INDEX_EXTENSIONS = { null, null, ".idx", null, null };
    /**
     * Type names that convertCaptionTypeToExention matches case-insensitively.
     */
    public static final String[] CAPTION_TYPES = { "SMI", "SRT", "SUB", "TXT", "TTXT" };

    /*
     * Sort Types
     */

    public static final int SORT_NATURAL = 0;
    /**
     * Sort codes accepted by the sort*Clause methods; each method handles only a subset and treats
     * any other code like SORT_NATURAL after logging an error, e.g. SORT_DATETAKEN_ASCENDING
     * passed to sortSongClause gives the title order.
     */
    public static final int SORT_SONG_TITLE_ASCENDING = 1;
    public static final int SORT_SONG_TITLE_DESCENDING = 2;
    public static final int SORT_ALBUM_RELEASE_ASCENDING = 3;
    public static final int SORT_ALBUM_RELEASE_DESCENDING = 4;
    public static final int SORT_ARTIST_NAME_ASCENDING = 5;
    public static final int SORT_ARTIST_NAME_DESCENDING = 6;
    public static final int SORT_GENRE_NAME_ASCENDING = 7;
    public static final int SORT_GENRE_NAME_DESCENDING = 8;
    public static final int SORT_ALBUM_TITLE_ASCENDING = 9;
    public static final int SORT_ALBUM_TITLE_DESCENDING = 10;
    public static final int SORT_SIZE_ASCENDING = 11;
    public static final int SORT_SIZE_DESCENDING = 12;
    public static final int SORT_FILENAME_ASCENDING = 13;
    public static final int SORT_FILENAME_DESCENDING = 14;
    public static final int SORT_TITLE_ASCENDING = 15;
    public static final int SORT_TITLE_DESCENDING = 16;
    public static final int SORT_DATETAKEN_ASCENDING = 17;
    public static final int SORT_DATETAKEN_DESCENDING = 18;
    public static final int SORT_DURATION_ASCENDING = 19;
    public static final int SORT_DURATION_DESCENDING = 20;
    public static final int SORT_DATEMODIFIED_ASCENDING = 21;
    public static final int SORT_DATEMODIFIED_DESCENDING = 22;
    public static final int SORT_DATEADDED_ASCENDING = 23;
    public static final int SORT_DATEADDED_DESCENDING = 24;
    /**
     * Handled only by sortDocumentClause, and there is no matching descending code.
     */
    public static final int SORT_TYPE_ASCENDING = 25;
    
    /*
     * Types
     */

    public static final int TYPE_AUDIO = 0;

    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_NOT_MEDIA = 3;

    /*
     * Groupby-type
     */

    public static final int GROUPBY_DATE_TAKEN = 0;

    /**
     * Seconds in one day, 24 × 60 × 60 = 86400; the lowercase l suffix makes it a long literal.
     */
    public static final long ONE_DAY_SECS = 86400l;
    
    /**
     * Mutable flags that the static block at the end of the class sets during class
     * initialization; these false initializers run first because they come earlier in the text.
     */
    public static boolean USING_LOCAL_PLUGIN = false;
    public static boolean IS_STAGING = false;

    /**
     * Maps a caption type name to its file extension by scanning CAPTION_TYPES for a
     * case-insensitive match and returning the extension at the same index, e.g. "srt" matches
     * index 1 and yields ".srt". An unknown type, or null (equalsIgnoreCase returns false for
     * null), leaves the result null.
     */
    public static String convertCaptionTypeToExention(String type) {
        String extensionStr = null;
        for(int i = 0; i < CAPTION_TYPES.length; i++) {
            if(CAPTION_TYPES[i].equalsIgnoreCase(type)) {
                extensionStr = CAPTION_EXTENSIONS[i];
                // Stops at the first match; the five type names are distinct, so at most one can
                // match.
                break;
            }
        }
        return extensionStr;
    }

    /**
     * Builds the ORDER BY clause for audio track queries from raw column names (title, artist,
     * album, year, duration, date_added, _id). Every variant ends in _id, so rows equal on the
     * leading keys still come back in a fixed order. COLLATE LOCALIZED orders text by the device
     * locale's rules.
     */
    public static String sortSongClause(int sortType) {

        // Natural order
        String sortClause = "title COLLATE LOCALIZED ASC,"
                + " _id ASC"; // default for SORT_NATURAL

        // Codes not listed here, such as SORT_SIZE_ASCENDING or SORT_FILENAME_ASCENDING, reach
        // default, log an error and return the natural title order.
        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            case Common.SORT_SONG_TITLE_ASCENDING:
            // The generic title code falls through to the same clause as the song-specific one;
            // the descending pair below works the same way.
            case Common.SORT_TITLE_ASCENDING:
                sortClause = "title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_SONG_TITLE_DESCENDING:
            case Common.SORT_TITLE_DESCENDING:
                sortClause = "title COLLATE LOCALIZED DESC,"
                        + " _id DESC";
                break;

            case Common.SORT_ARTIST_NAME_ASCENDING:
                sortClause = "artist COLLATE LOCALIZED ASC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_ARTIST_NAME_DESCENDING:
                // Descending artist order still breaks ties within one artist by title ascending,
                // while the final _id key runs descending.
                sortClause = "artist COLLATE LOCALIZED DESC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id DESC";
                break;

            // Genre codes produce the same clause as SORT_SONG_TITLE_ASCENDING, and the descending
            // genre code the same as its descending twin.
            case Common.SORT_GENRE_NAME_ASCENDING:
                sortClause = "title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_GENRE_NAME_DESCENDING:
                sortClause = "title COLLATE LOCALIZED DESC,"
                        + " _id DESC";
                break;

            case Common.SORT_ALBUM_TITLE_ASCENDING:
                sortClause = "album COLLATE LOCALIZED ASC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_ALBUM_TITLE_DESCENDING:
                sortClause = "album COLLATE LOCALIZED DESC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id DESC";
                break;

            // Release order sorts on the track's year column, then by title and finally _id within
            // a year.
            case Common.SORT_ALBUM_RELEASE_ASCENDING:
                sortClause = "year ASC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_ALBUM_RELEASE_DESCENDING:
                sortClause = "year DESC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id DESC";
                break;

            // Duration order sorts on the track length, then by title and _id among tracks of
            // equal length.
            case Common.SORT_DURATION_ASCENDING:
                sortClause = "duration ASC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_DURATION_DESCENDING:
                sortClause = "duration DESC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id DESC";
                break;

            // Date-added order sorts on when the row entered the store, with title and _id as
            // tiebreakers.
            case Common.SORT_DATEADDED_ASCENDING:
                sortClause = "date_added ASC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id ASC";
                break;

            case Common.SORT_DATEADDED_DESCENDING:
                sortClause = "date_added DESC,"
                        + " title COLLATE LOCALIZED ASC,"
                        + " _id DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }

    /**
     * ORDER BY for album list queries; unlike the song clause it has no _id tiebreaker, so SQL
     * leaves the order of albums with equal keys unspecified.
     */
    public static String sortAlbumClause(int sortType) {

        // Natural order
        String sortClause = "album COLLATE LOCALIZED ASC"; // default for SORT_NATURAL

        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            case Common.SORT_ALBUM_TITLE_ASCENDING:
            case Common.SORT_TITLE_ASCENDING:
                sortClause = "album COLLATE LOCALIZED ASC";
                break;

            case Common.SORT_ALBUM_TITLE_DESCENDING:
            case Common.SORT_TITLE_DESCENDING:
                sortClause = "album COLLATE LOCALIZED DESC";
                break;

            // Release codes sort on maxyear, a column of album rows, rather than the per-track
            // year that sortSongClause uses.
            case Common.SORT_ALBUM_RELEASE_ASCENDING:
                sortClause = "maxyear ASC";
                break;

            case Common.SORT_ALBUM_RELEASE_DESCENDING:
                sortClause = "maxyear DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }

    /**
     * ORDER BY for image queries, built from MediaStore column constants; each clause pairs one
     * key with _id in the same direction, so equal keys resolve by id. Codes outside the listed
     * ones, such as the artist codes, log an error and keep title order.
     */
    public static String sortPhotoClause(int sortType) {
        // Natural order
        String sortClause = MediaStore.Images.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Images.Media._ID
                + " ASC"; // default for SORT_NATURAL

        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            // Filename order sorts on DATA, the full file path, so the folder part compares first,
            // e.g. "/a/z.jpg" comes before "/b/a.jpg".
            case Common.SORT_FILENAME_ASCENDING:
                sortClause = MediaStore.Images.Media.DATA + " COLLATE LOCALIZED ASC, " + MediaStore.Images.Media._ID + " ASC";
                break;

            case Common.SORT_FILENAME_DESCENDING:
                sortClause = MediaStore.Images.Media.DATA + " COLLATE LOCALIZED DESC, " + MediaStore.Images.Media._ID + " DESC";
                break;

            case Common.SORT_SIZE_ASCENDING:
                sortClause = MediaStore.Images.Media.SIZE + " ASC, " + MediaStore.Images.Media._ID + " ASC";
                break;

            case Common.SORT_SIZE_DESCENDING:
                sortClause = MediaStore.Images.Media.SIZE + " DESC, " + MediaStore.Images.Media._ID + " DESC";
                break;

            case Common.SORT_TITLE_ASCENDING:
                sortClause = MediaStore.Images.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Images.Media._ID + " ASC";
                break;

            case Common.SORT_TITLE_DESCENDING:
                sortClause = MediaStore.Images.Media.TITLE + " COLLATE LOCALIZED DESC, " + MediaStore.Images.Media._ID + " DESC";
                break;

            // Date-taken codes are handled here but not in sortVideoClause, which falls to its
            // default for them.
            case Common.SORT_DATETAKEN_ASCENDING:
                sortClause = MediaStore.Images.Media.DATE_TAKEN + " ASC, " + MediaStore.Images.Media._ID + " ASC";
                break;

            case Common.SORT_DATETAKEN_DESCENDING:
                sortClause = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC";
                break;

            case Common.SORT_DATEMODIFIED_ASCENDING:
                sortClause = MediaStore.Images.Media.DATE_MODIFIED + " ASC, " + MediaStore.Images.Media._ID + " ASC";
                break;

            case Common.SORT_DATEMODIFIED_DESCENDING:
                sortClause = MediaStore.Images.Media.DATE_MODIFIED + " DESC, " + MediaStore.Images.Media._ID + " DESC";
                break;

            case Common.SORT_DATEADDED_ASCENDING:
                sortClause = MediaStore.Images.Media.DATE_ADDED + " ASC, " + MediaStore.Images.Media._ID + " ASC";
                break;

            case Common.SORT_DATEADDED_DESCENDING:
                sortClause = MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }
    
    /**
     * ORDER BY for video queries, following sortPhotoClause with the video column constants and
     * adding the duration codes.
     */
    public static String sortVideoClause(int sortType) {
        // Natural order
        String sortClause = MediaStore.Video.VideoColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID
                + " ASC"; // default for SORT_NATURAL

        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            case Common.SORT_FILENAME_ASCENDING:
                sortClause = MediaStore.Video.VideoColumns.DATA + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
                break;

            case Common.SORT_FILENAME_DESCENDING:
                sortClause = MediaStore.Video.VideoColumns.DATA + " COLLATE LOCALIZED DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";
                break;

            case Common.SORT_SIZE_ASCENDING:
                sortClause = MediaStore.Video.VideoColumns.SIZE + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
                break;

            case Common.SORT_SIZE_DESCENDING:
                sortClause = MediaStore.Video.VideoColumns.SIZE + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";
                break;

            // Title codes sort videos by DISPLAY_NAME, while the natural default sorts by TITLE.
            case Common.SORT_TITLE_ASCENDING:
                sortClause = MediaStore.Video.VideoColumns.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
                break;

            case Common.SORT_TITLE_DESCENDING:
                sortClause = MediaStore.Video.VideoColumns.DISPLAY_NAME + " COLLATE LOCALIZED DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";
                break;

            case Common.SORT_DATEMODIFIED_ASCENDING:
                sortClause = MediaStore.Video.VideoColumns.DATE_MODIFIED + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
                break;

            case Common.SORT_DATEMODIFIED_DESCENDING:
                sortClause = MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";
                break;

            case Common.SORT_DATEADDED_ASCENDING:
                sortClause = MediaStore.Video.VideoColumns.DATE_ADDED + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
                break;

            case Common.SORT_DATEADDED_DESCENDING:
                sortClause = MediaStore.Video.VideoColumns.DATE_ADDED + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";
                break;

            case Common.SORT_DURATION_ASCENDING:
                    sortClause = MediaStore.Video.VideoColumns.DURATION + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
                break;

            case Common.SORT_DURATION_DESCENDING:
                sortClause = MediaStore.Video.VideoColumns.DURATION+ " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }

    /**
     * ORDER BY for document queries using literal column names (_data, _size, _display_name,
     * date_modified, date_added), each followed by an _id tiebreaker in the same direction.
     */
    public static String sortDocumentClause(int sortType) {
        // Natural order
        String sortClause = "title COLLATE LOCALIZED ASC,"
                + " _id ASC"; // default for SORT_NATURAL
        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            // The type order is taken unchanged from SortHelper.fileTypeSortClause.
            case Common.SORT_TYPE_ASCENDING:
                sortClause = SortHelper.fileTypeSortClause;
                break;
            case Common.SORT_FILENAME_ASCENDING:
                sortClause = "_data COLLATE LOCALIZED ASC, _id ASC";
                break;

            case Common.SORT_FILENAME_DESCENDING:
                sortClause = "_data COLLATE LOCALIZED DESC, _id DESC";
                break;

            case Common.SORT_SIZE_ASCENDING:
                sortClause = "_size ASC, _id ASC";
                break;

            case Common.SORT_SIZE_DESCENDING:
                sortClause = "_size DESC, _id DESC";
                break;

            case Common.SORT_TITLE_ASCENDING:
                sortClause = "_display_name COLLATE LOCALIZED ASC, _id ASC";
                break;

            case Common.SORT_TITLE_DESCENDING:
                sortClause = "_display_name COLLATE LOCALIZED DESC, _id DESC";
                break;

            case Common.SORT_DATEMODIFIED_ASCENDING:
                sortClause = "date_modified ASC, _id ASC";
                break;

            case Common.SORT_DATEMODIFIED_DESCENDING:
                sortClause = "date_modified DESC, _id DESC";
                break;

            case Common.SORT_DATEADDED_ASCENDING:
                sortClause = "date_added ASC, _id ASC";
                break;

            case Common.SORT_DATEADDED_DESCENDING:
                sortClause = "date_added DESC, _id DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }

    /**
     * ORDER BY for artist lists: the generic title codes fall through to the artist-name clauses,
     * and any other code except SORT_NATURAL logs an error and keeps ascending artist order.
     */
    public static String sortArtistClause(int sortType) {

        // Natural order
        String sortClause = "artist COLLATE LOCALIZED ASC"; // default for
        // SORT_NATURAL

        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            case Common.SORT_ARTIST_NAME_ASCENDING:
            case Common.SORT_TITLE_ASCENDING:
                sortClause = "artist COLLATE LOCALIZED ASC";
                break;

            case Common.SORT_ARTIST_NAME_DESCENDING:
            case Common.SORT_TITLE_DESCENDING:
                sortClause = "artist COLLATE LOCALIZED DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }

    /**
     * ORDER BY for genre lists, keyed on the genre name column, with the same fallthrough of the
     * generic title codes as sortArtistClause.
     */
    public static String sortGenrelistClause(int sortType) {

        // Natural order
        String sortClause = MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC"; // default for
        // SORT_NATURAL

        switch (sortType) {
            case Common.SORT_NATURAL:
                break;

            case Common.SORT_GENRE_NAME_ASCENDING:
            case Common.SORT_TITLE_ASCENDING:
                sortClause = MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC";
                break;

            case Common.SORT_GENRE_NAME_DESCENDING:
            case Common.SORT_TITLE_DESCENDING:
                sortClause = MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED DESC";
                break;

            default:
                Log.e("Sorting Error", "Not Define Sorting Index");
                break;
        }

        return sortClause;
    }

    public static void putMediaRevision(JSONObject in) {
        // Adds a revision value per media type to 'in' ("musicRevision", "photoRevision",
        // "videoRevision", "docRevision"): the _id of the last row followed by the row count.

        ContentResolver resolver = ServiceLocatorSLPF.get(IASPApplication2.class).getContentResolver();
        Cursor audioCursor = null;
        Cursor photoCursor = null;
        Cursor videoCursor = null;
        Cursor documentCursor = null;

        // Only _id is projected, because the revision needs nothing but the last row's id and the
        // row count.
        String[] columns = { BaseColumns._ID };
        try {
            audioCursor= resolver.query(MEDIA_URI, columns, null, null, null);
            if (audioCursor != null) {
                // moveToLast returns false for an empty result, so a media type with no rows adds
                // no key at all.
                if (audioCursor.moveToLast()) {
                    String id = audioCursor.getString(audioCursor.getColumnIndex(BaseColumns._ID));
                    // String plus int concatenates, so a last _id of "57" with 12 rows gives
                    // "5712"; the query passes no sort order, so which row counts as last follows
                    // the provider's default order.
                    in.put("musicRevision", id+audioCursor.getCount());
                }
            }
            photoCursor = resolver.query(PHOTO_URI, columns, null, null, null);
            if (photoCursor != null) {
                if (photoCursor.moveToLast()) {
                    String id = photoCursor.getString(photoCursor.getColumnIndex(BaseColumns._ID));
                    in.put("photoRevision", id+photoCursor.getCount());
                }
            }
            videoCursor = resolver.query(VIDEO_URI, columns, null, null, null);
            if (videoCursor != null) {
                if (videoCursor.moveToLast()) {
                    String id = videoCursor.getString(videoCursor.getColumnIndex(BaseColumns._ID));
                    in.put("videoRevision", id+videoCursor.getCount());
                }
            }
            // Documents come from ASPMediaStore.Documents.Media.CONTENT_URI rather than from a
            // MediaStore URI.
            documentCursor = resolver.query(ASPMediaStore.Documents.Media.CONTENT_URI, columns, null, null, null);
            if (documentCursor != null) {
                if (documentCursor.moveToLast()) {
                    String id = documentCursor.getString(documentCursor.getColumnIndex(BaseColumns._ID));
                    in.put("docRevision", id+documentCursor.getCount());
                }
            }
        } catch (Exception e) {
            // A failure in any query or put, including a JSONException from JSONObject.put, skips
            // all later media types, while keys already put stay in the object.
            if(LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::putMediaRevision:", e);
        } finally {
            // Each cursor is closed on its own in finally, so the cursors opened before a failure
            // are still released.
            if (audioCursor!=null) {
                audioCursor.close();
            }
            if (photoCursor!=null) {
                photoCursor.close();
            }
            if (videoCursor!=null) {
                videoCursor.close();
            }
            if (documentCursor!=null) {
                documentCursor.close();
            }
        }
    }
    
    /**
     * Result type of getServerType, with exactly two values.
     */
    public enum ServerType {
        Production,
        Staging
    }
    
    /**
     * Returns Staging when SL_STAGING_PATH exists, after removing the "baseUrl" and "fwkUrl"
     * entries from the "slpf_pref_20" preferences. A missing path yields Production. Any
     * exception, including one from the application lookup, is logged as a warning and also yields
     * Production.
     */
    public static ServerType getServerType() {
        try {
            File file = new File(SL_STAGING_PATH);
            Log.i(TAG, "getServerType:: SL_STAGING_PATH = " + file.exists());
            if (file.exists()) {
                SharedPreferences pref = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
                // Each removal uses its own edit and synchronous commit, so "baseUrl" is already
                // gone if the second commit fails.
                pref.edit().remove("baseUrl").commit();
                pref.edit().remove("fwkUrl").commit();
                return ServerType.Staging;
            }
        } catch (Exception e) {
            Log.w(TAG, "getServerType:: Exception occurred : " + e.getMessage());
        }
        return ServerType.Production;
    }
    
    /**
     * Reports whether CM_LOCAL_PATH exists; an exception while checking is logged as a warning and
     * answered with false.
     */
    public static boolean isUsingLocalPlugin() {
        try {
            File file = new File(CM_LOCAL_PATH);
            Log.i(TAG, "::isUsingLocalPlugin(), CM_LOCAL_PATH exists? = " + file.exists());
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "::isUsingLocalPlugin(), Exception occurred : " + e.getMessage());
        }
        return false;
    }
    
    static {
        // Runs once at class initialization, after the field initializers above, so the false
        // defaults cannot overwrite what it sets. Under Java rules, reading a compile-time
        // constant such as SORT_NATURAL or TAG does not initialize the class, while reading a Uri
        // field or calling a method does.
        if (ServerType.Staging.equals(getServerType())) {
            IS_STAGING = true;
        }
        Log.i(TAG, "IS_STAGING : " + IS_STAGING);
        USING_LOCAL_PLUGIN = isUsingLocalPlugin();
        Log.i(TAG, "USING_LOCAL_PLUGIN : " + USING_LOCAL_PLUGIN);
    }

}
