/*
 * Holds the metadata of one cloud file as plain public fields and turns it into an Android
 * ContentValues row for a media table. Id names a file by a directory part and a file part, and
 * its static helpers split or rewrite source media ids around a double-slash separator. Caption
 * ties a subtitle type to its caption file and, for types that need one, an index file. The
 * constructors require an id and a state, and check that the caption ids fit the caption type,
 * before copying the fields. equalTo and captionEqualTo let a synchronizer decide whether stored
 * metadata changed, and toContentValues walks a media type's column list to choose which fields
 * are written.
 */
package com.bridatix.cloud.alibaba.common;

import android.content.ContentValues;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class Metadata {
    public static final String[] DEFAULT_GENRES = new String[]{"<unknown>"};

    /**
     * Identifies a file by a directory part and a file part. Only fileId reaches toString, so
     * anything keyed by toString, such as the source_media_id column, sees just the file part.
     */
    public static class Id {
        /**
         * Separator between the directory and file parts inside a source media id;
         * getDirectoryPrefix appends it, and the two parsers below split on it or replace it.
         */
        private static final String DIRECTORY_SEPARATOR = "//";
        public final String directoryId;
        public final String fileId;

        public Id(String directoryId, String fileId) {
            this.directoryId = "";
            this.fileId = fileId;
        }

        public Id(String sourceMediaId) {
            this.directoryId = "";
            this.fileId = sourceMediaId;
        }

        /**
         * Splits at the last single slash: "music/rock/a.mp3" has its last slash at 10, giving
         * directory part "music/rock" and file id "a.mp3". With no slash, lastIndexOf returns -1,
         * the directory part stays null and substring(0) keeps the whole path as the file id.
         */
        public static Id fromFilePath(String filePath) {
            int i = filePath.lastIndexOf("/");
            String directoryId = null;
            if (i >= 0) {
                directoryId = filePath.substring(0, i);
            }
            String fileId = filePath.substring(i + 1);
            return new Id(directoryId, fileId);
        }

        /**
         * Each field is compared null-safely through StringUtils.equals, but that itself must not
         * be null; use the static equals when either side may be null.
         */
        public boolean equalTo(Id that) {
            return StringUtils.equals(this.directoryId, that.directoryId) && StringUtils.equals(this.fileId, that.fileId);
        }

        public String toString() {
            return this.fileId;
        }

        /**
         * Builds the directory prefix for an id, e.g. "photos" becomes "photos//".
         */
        public static String getDirectoryPrefix(String directoryId) {
            String directoryPrefix = directoryId + DIRECTORY_SEPARATOR;
            return directoryPrefix;
        }

        public static String getFileIdFromSourceMediaId(String sourceMediaId) {
            int i = sourceMediaId.lastIndexOf(DIRECTORY_SEPARATOR);
            int length = DIRECTORY_SEPARATOR.length();
            // For "a//b//c.srt" the last separator is at 4 and the file id starts at 4 + 2, giving
            // "c.srt". With no separator, i becomes -2, so the substring starts at 0 and the whole
            // id is returned.
            if (i < 0) {
                i = -length;
            }
            String fileId = sourceMediaId.substring(i + length);
            return fileId;
        }

        public static String getFilePathFromSourceMediaId(String sourceMediaId) {
            // Turns each double-slash separator into a single slash, so "music//a.mp3" becomes
            // "music/a.mp3".
            String filePath = sourceMediaId.replace(DIRECTORY_SEPARATOR, "/");
            return filePath;
        }

        /**
         * Two null ids count as equal and exactly one null as different; otherwise both parts are
         * compared through equalTo.
         */
        public static boolean equals(Id x, Id y) {
            boolean equal;
            if ((x == null) && (y == null)) {
                equal = true;
            } else if ((x == null) || (y == null)) {
                equal = false;
            } else {
                equal = x.equalTo(y);
            }
            return equal;
        }

    }

    /**
     * Subtitle attachment of a media item: its format, the id of the caption file and, for formats
     * with an index, the id of the index file.
     */
    public static class Caption {
        public static enum Type {
            // type names are same database enum names!
            SRT("srt", null),
            SMI("smi", null),
            SUB("sub", "idx"),
            TXT("txt", null),
            TTXT("ttxt", null);

            /**
             * Only SUB declares an index extension, so it is the one type for which the Metadata
             * constructor demands an index file id.
             */
            public boolean requiresIndex() {
                return this.indexExtension != null;
            }

            /**
             * Strict lookup for caption type names: an unknown or null name raises a
             * RuntimeException instead of returning null, which is why a bad stored or cloud type
             * name aborts building a Metadata.
             */
            public static Type byNameWithException(String name) {
                Type type = Type.byName(name);
                if (type == null) {
                    throw new RuntimeException("invalid caption type name");
                }
                return type;
            }

            /**
             * Matches the constant name exactly and case-sensitively, so "SRT" finds SRT but "srt"
             * returns null; a null name also returns null.
             */
            public static Type byName(String name) {
                Type type = null;
                if (name != null) {
                    for (Type i : Type.values()) {
                        if (StringUtils.equals(i.name(), name)) {
                            type = i;
                            break;
                        }
                    }
                }
                return type;
            }

            /**
             * Matches the caption file extension case-insensitively, so "Srt" finds SRT. An index
             * extension such as "idx" is not found here and needs byIndexExtension; a null
             * extension finds nothing.
             */
            public static Type byExtension(String fileExtension) {
                Type found = null;
                for (Type i : Type.values()) {
                    if ((i.extension != null) && StringUtils.equalsIgnoreCase(i.extension, fileExtension)) {
                        found = i;
                        break;
                    }
                }
                return found;
            }

            /**
             * Reverse lookup from an index file's extension: "IDX" finds SUB, and the other types
             * are skipped because their index extension is null.
             */
            public static Type byIndexExtension(String fileExtension) {
                Type found = null;
                for (Type i : Type.values()) {
                    if ((i.indexExtension != null) && StringUtils.equalsIgnoreCase(i.indexExtension, fileExtension)) {
                        found = i;
                        break;
                    }
                }
                return found;
            }

            public final String extension;
            public final String indexExtension;

            Type(String extension, String indexExtension) {
                this.extension = extension;
                this.indexExtension = indexExtension;
            }
        }

        ;

        public Type type;
        public Id captionFileId;
        public Id indexFileId;

        public Caption(Type type, Id captionFileId, Id indexFileId) {
            this.type = type;
            this.captionFileId = captionFileId;
            this.indexFileId = indexFileId;
        }

        /**
         * Two captions match when type and caption file id agree; index ids are compared,
         * null-safely, only for types that require an index, so differing index ids on an SRT
         * caption are ignored. captionFileId on this side must be non-null, which the Metadata
         * constructor checks before it creates a Caption.
         */
        public boolean equalTo(Caption that) {
            boolean b = (that != null) && (this.type == that.type) && this.captionFileId.equalTo(that.captionFileId);

            if (b) {
                if (this.type.requiresIndex()) {
                    b = Id.equals(this.indexFileId, that.indexFileId);
                }
            }

            return b;
        }
    }

    /**
     * Outcome of a synchronization pass for one entry: MetadataSynchronizer sets ADDED for a new
     * file, UNSEEN for a deleted one, and UNCHANGED or CHANGED after comparing with the stored
     * entry.
     */
    public static enum State {
        ADDED,
        UNSEEN,
        UNCHANGED,
        CHANGED;
    }

    public State state;

    /**
     * Compared in equalTo; toContentValues takes its media type as a parameter instead of reading
     * this field.
     */
    public CloudStorageBase.MediaType mediaType;
    public Id id;
    /**
     * Written to the _size column.
     */
    public long length;

    public String parentId;
    public String album;
    public String albumArtist;
    public String artist;
    long bitrate;
    String genre;
    public String[] genres;
    String composer;
    String copyright;
    boolean hasDrm;
    boolean isVBR;

    /**
     * metadataFromFile fills dateAdded and dateModified from the file's created and last-modified
     * values divided by 1000; dateTaken stays 0 for media types without a date taken.
     */
    public long dateAdded;
    public long dateModified;
    public long dateTaken;

    public String displayName;

    public long duration;
    public double latitude;
    public double longitude;
    public String mimeType;
    public String title;
    public String thumbnailURI;
    public String fullURI;
    public String fullPath;

    public String sha1Digest;// from CloudFile.hash

    /**
     * Null when no caption type was given to the constructor.
     */
    public Caption caption;

    public Metadata(String id, State state,
                    CloudStorageBase.MediaType mediaType, long length, String parentId, String album, String albumArtist,
                    String artist, long bitrate, String genre, String composer, String copyright,
                    boolean hasDrm, boolean isVBR, long dateAdded, long dateModified, long dateTaken,
                    String displayName, long duration, double latitude, double longitude, String mimeType,
                    String title, String thumbnailURI, String fullURI, String fullPath, String captionType, String captionFileId, String captionIndexFileId) {
        // Converts the string ids into Id objects before delegating. An unknown caption type name
        // throws here, and null caption arguments stay null, so the main constructor then sees no
        // caption.
        this(
                new Id(id), state, mediaType, length, parentId, album, albumArtist, artist, bitrate, genre,
                composer, copyright, hasDrm, isVBR, dateAdded, dateModified, dateTaken, displayName,
                duration, latitude, longitude, mimeType, title, thumbnailURI, fullURI, fullPath,
                captionType == null ? null : Caption.Type.byNameWithException(captionType),
                captionFileId == null ? null : new Id(captionFileId),
                captionIndexFileId == null ? null : new Id(captionIndexFileId));
    }

    public Metadata(Id id, State state,
                    CloudStorageBase.MediaType mediaType, long length, String parentId, String album, String albumArtist,
                    String artist, long bitrate, String genre, String composer, String copyright,
                    boolean hasDrm, boolean isVBR, long dateAdded, long dateModified, long dateTaken,
                    String displayName, long duration, double latitude, double longitude, String mimeType,
                    String title, String thumbnailURI, String fullURI, String fullPath,
                    Caption.Type captionType, Id captionFileId, Id captionIndexFileId) {
        // An id and a state are mandatory. The caption checks below run only when a caption type
        // is given, and the index checks only for types that require an index.
        if (id == null) {
            throw new RuntimeException("no id specified");
        }
        if (state == null) {
            throw new RuntimeException("no state specified");
        }

        if (captionType != null) {
            if (captionFileId == null) {
                throw new RuntimeException("no caption file id specified");
            }
            // The caption and index files must have the same directory part as the media file,
            // compared null-safely.
            if (!StringUtils.equals(id.directoryId, captionFileId.directoryId)) {
                throw new RuntimeException("the caption file directory id is not the same as the metadata direcory id");
            }
            if (captionType.requiresIndex()) {
                if (captionIndexFileId == null) {
                    throw new RuntimeException("no caption idex file id specified");
                }
                if (!StringUtils.equals(id.directoryId, captionIndexFileId.directoryId)) {
                    throw new RuntimeException("the caption index file directory id is not the same as the metadata direcory id");
                }
            }
        }

        this.state = state;
        this.mediaType = mediaType;
        this.id = id;
        this.length = length;
        this.parentId = parentId;
        this.album = album;
        // A null or empty album artist falls back to the album, e.g. album "Blue" with albumArtist
        // "" stores "Blue".
        this.albumArtist = (StringUtils.isEmpty(albumArtist) ? album : albumArtist);
        ;
        this.artist = artist;
        this.bitrate = bitrate;
        this.genre = genre;
        this.composer = composer;
        this.copyright = copyright;
        this.hasDrm = hasDrm;

        this.isVBR = isVBR;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.dateTaken = dateTaken;
        this.displayName = displayName;
        this.duration = duration;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mimeType = mimeType;
        this.title = title;
        this.thumbnailURI = thumbnailURI;
        this.fullURI = fullURI;
        this.fullPath = fullPath;
        // genres and sha1Digest are not set here; metadataFromFile assigns sha1Digest after
        // construction.
        this.caption = (captionType == null ? null : new Caption(captionType, captionFileId, captionIndexFileId));
    }

    public boolean equalTo(Metadata that) {

        return (this.mediaType == that.mediaType)
                && (this.length == that.length)
                && StringUtils.equals(this.parentId, that.parentId)
                && StringUtils.equals(this.album, that.album)
                && StringUtils.equals(this.albumArtist, that.albumArtist)
                && StringUtils.equals(this.artist, that.artist)
                && (this.dateAdded == that.dateAdded)
                && (this.dateModified == that.dateModified)
                && (this.dateTaken == that.dateTaken)
                && StringUtils.equals(this.displayName, that.displayName)
                && (this.duration == that.duration)
                && (this.latitude == that.latitude)
                && (this.longitude == that.longitude)
                && StringUtils.equals(this.mimeType, that.mimeType)
                && StringUtils.equals(this.title, that.title)
                && StringUtils.equals(this.thumbnailURI, that.thumbnailURI)
                && StringUtils.equals(this.fullURI, that.fullURI)
                && StringUtils.equals(this.sha1Digest, that.sha1Digest)
                && Arrays.equals(this.genres, that.genres);
    }

    /**
     * Compares captions only: two missing captions match, one missing does not, and a null
     * argument gives false.
     */
    public boolean captionEqualTo(Metadata that) {
        boolean b = false;
        if (that != null) {
            if ((this.caption == null) && (that.caption == null)) {
                b = true;
            } else if ((this.caption == null) || (that.caption == null)) {
                b = false;
            } else {
                b = this.caption.equalTo(that.caption);
            }
        }
        return b;
    }

    /**
     * Column lists per media kind. Each name in these lists has a matching branch in
     * toContentValues, while the album_artist and file_digest branches appear in none of them.
     */
    static final String[] audioColumns = {
            "source_media_id", "parent_cloud_id", "album", "artist",
            "bitrate", "genre", "composer", "copyright", "hasDrm", "isVBR",
            "date_added", "date_modified", "_display_name", "duration",
            "mime_type", "_size", "title", "thumbnail_uri", "full_uri",
            "_data"
    };

    static final String[] imageColumns = {
            "source_media_id", "parent_cloud_id",
            "date_added", "date_modified", "datetaken",
            "description", "_display_name", "latitude", "longitude",
            "mime_type", "_size", "title",
            "thumbnail_uri", "full_uri",
            "_data"
    };

    static final String[] videoColumns = {
            "source_media_id", "parent_cloud_id", "album", "artist",
            "date_added", "date_modified", "datetaken",
            "description", "_display_name", "duration",
            "latitude", "longitude", "mime_type",
            "_size", "title", "thumbnail_uri",
            "full_uri", "caption_uri", "caption_type",
            "caption_index_uri", "_data"
    };

    static final String[] documentColumns = {
            "source_media_id", "parent_cloud_id",
            "date_added", "date_modified", "_display_name",
            "mime_type", "_size", "title",
            "thumbnail_uri", "full_uri", "_data"
    };

    static final String[] directoryColumns = {
            "source_media_id", "parent_cloud_id",
            "date_added", "date_modified", "datetaken", "_display_name",
            "mime_type", "_size", "title",
            "thumbnail_uri", "full_uri", "_data"
    };

    /**
     * Builds a row for the given media type by walking mediaType.columnNames in order and putting
     * the matching field under each name, after device_id. A column name without a branch is
     * skipped, so an unknown name adds nothing to the row.
     */
    public ContentValues toContentValues(CloudStorageBase.MediaType mediaType, Integer deviceId) {
        ContentValues values;

        values = new ContentValues();
        values.put("device_id", deviceId);

        String[] columns = mediaType.columnNames;
        // With no column list the whole row, including the device_id already put, is dropped and
        // null is returned.
        if (columns == null) {
            // nothing to insert for this media type
            values = null;
        } else {
            for (int n = 0; n < columns.length; ++n) {
                String column = columns[n];
                if (column.contentEquals("source_media_id")) {
                    // Only the file part of the id is stored, because Id.toString returns fileId.
                    values.put("source_media_id", this.id.toString());
                } else if (column.contentEquals("parent_cloud_id")) {
                    values.put("parent_cloud_id", this.parentId);
                } else if (column.contentEquals("album")) {
                    values.put("album", this.album);
                } else if (column.contentEquals("album_artist")) {
                    // album artist is not stored
                } else if (column.contentEquals("artist")) {
                    values.put("artist", this.artist);
                } else if (column.contentEquals("bitrate")) {
                    values.put("bitrate", this.bitrate);
                } else if (column.contentEquals("genre")) {
                    values.put("genre", this.genre);
                } else if (column.contentEquals("composer")) {
                    values.put("composer", this.composer);
                } else if (column.contentEquals("copyright")) {
                    values.put("copyright", this.copyright);
                } else if (column.contentEquals("hasDrm")) {
                    values.put("hasDrm", this.hasDrm);
                } else if (column.contentEquals("isVBR")) {
                    values.put("isVBR", this.isVBR);
                } else if (column.contentEquals("date_added")) {
                    values.put("date_added", this.dateAdded);
                } else if (column.contentEquals("date_modified")) {
                    values.put("date_modified", this.dateModified);
                } else if (column.contentEquals("datetaken")) {
                    values.put("datetaken", this.dateTaken);
                } else if (column.contentEquals("description")) {
                    // The description column is filled from displayName; there is no separate
                    // description field.
                    values.put("description", this.displayName);
                } else if (column.contentEquals("_display_name")) {
                    values.put("_display_name", this.displayName);
                } else if (column.contentEquals("duration")) {
                    values.put("duration", this.duration);
                } else if (column.contentEquals("latitude")) {
                    values.put("latitude", this.latitude);
                } else if (column.contentEquals("longitude")) {
                    values.put("longitude", this.longitude);
                } else if (column.contentEquals("mime_type")) {
                    values.put("mime_type", this.mimeType);
                } else if (column.contentEquals("_size")) {
                    values.put("_size", this.length);
                } else if (column.contentEquals("title")) {
                    values.put("title", this.title);
                } else if (column.contentEquals("thumbnail_uri")) {
                    values.put("thumbnail_uri", this.thumbnailURI);
                } else if (column.contentEquals("full_uri")) {
                    values.put("full_uri", this.fullURI);
                } else if (column.contentEquals("_data")) {
                    values.put("_data", this.fullPath);
                } else if (column.contentEquals("caption_uri")) {
                    // Caption columns are left out of the row when there is no caption, rather
                    // than being put as null.
                    if (this.caption != null) {
                        values.put("caption_uri", this.caption.captionFileId.toString());
                    }
                } else if (column.contentEquals("caption_type")) {
                    if (this.caption != null) {
                        values.put("caption_type", this.caption.type.name());
                    }
                } else if (column.contentEquals("caption_index_uri")) {
                    // The index column is also left out when the caption has no index file id.
                    if ((this.caption != null) && (this.caption.indexFileId != null)) {
                        values.put("caption_index_uri", this.caption.indexFileId.toString());
                    }
                } else if (column.contentEquals("file_digest")) {
                    values.put("file_digest", this.sha1Digest);
                }
            }
        }

        return values;
    }

}
