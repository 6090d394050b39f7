/*
 * Holds the synced description of one cloud media file, including any caption files attached to
 * it, and turns it into Android ContentValues for storage. An Id splits a source media id into a
 * directory part and a file part. A Caption ties a caption type to the Id of its caption file and,
 * for types that need one, the Id of an index file. The main constructor checks that caption files
 * share the media file's directory id before it sets any field. equalTo compares the plain fields
 * and captionEqualTo compares only the captions, while toContentValues writes just the columns
 * listed by the given media type.
 */
package com.bridatix.cloud.dropbox.common;

import android.content.ContentValues;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class Metadata {
    /**
     * Sync status of a record. The synchronizer creates records as ADDED. It marks them CHANGED or
     * UNCHANGED after comparing them with the stored record, and UNSEEN when the file is deleted
     * or removed.
     */
    public enum State {
        ADDED,
        UNSEEN,
        UNCHANGED,
        CHANGED,
    }

    public static class Caption {
        /**
         * Caption formats, each with its file extension. SUB is the only one that also has the
         * extension of a companion index file.
         */
        public enum Type {
            SRT("srt", null),
            SMI("smi", null),
            SUB("sub", "idx"),
            TXT("txt", null),
            TTXT("ttxt", null);

            public final String extension;
            public final String indexExtension;

            Type(String extension, String indexExtension) {
                this.extension = extension;
                this.indexExtension = indexExtension;
            }

            /**
             * True only when the type needs a separate index file. With the current constants that
             * is SUB, whose index uses "idx".
             */
            public boolean requiresIndex() {
                return this.indexExtension != null;
            }

            /**
             * Does the same lookup as byName, but an unknown or null name throws instead of
             * returning null. Callers such as the Metadata string constructor therefore fail at
             * once on a bad stored name.
             */
            public static Type byNameWithException(String name) {
                Type type = byName(name);
                if (type == null) {
                    throw new RuntimeException("invalid caption type name");
                }
                return type;
            }

            /**
             * Matches the constant name exactly and case-sensitively, so "SRT" finds SRT while
             * "srt" returns null. A null name also returns null.
             */
            public static Type byName(String name) {
                Type result = null;
                if (name != null) {
                    for (Type type : values()) {
                        if (StringUtils.equals(type.name(), name)) {
                            result = type;
                            break;
                        }
                    }
                }
                return result;
            }

            /**
             * Matches the main caption extension, ignoring case, so "SRT" and "srt" both give SRT.
             * "idx" gives null because it is only an index extension, and a null argument never
             * matches.
             */
            public static Type byExtension(String extension) {
                Type result = null;

                for (Type type : values()) {
                    if (type.extension != null && StringUtils.equalsIgnoreCase(type.extension, extension)) {
                        result = type;
                        break;
                    }
                }
                return result;
            }

            /**
             * Matches only the index extension, ignoring case, and skips types without an index.
             * So only "idx", in any case, finds a type, namely SUB.
             */
            public static Type byIndexExtension(String indexExtension) {
                Type result = null;

                for (Type type : values()) {
                    if (type.indexExtension != null && StringUtils.equalsIgnoreCase(type.indexExtension, indexExtension)) {
                        result = type;
                        break;
                    }
                }
                return result;
            }
        }

        /**
         * These fields are public and mutable. indexFileId only matters when type.requiresIndex()
         * is true.
         */
        public Type type;
        public Id captionFileId;
        public Id indexFileId;

        public Caption(Type type, Id captionFileId, Id indexFileId) {
            this.type = type;
            this.captionFileId = captionFileId;
            this.indexFileId = indexFileId;
        }

        /**
         * Compares the type and the caption file id. Index file ids are compared, null-safely,
         * only for types that require an index, so two SRT captions with different index ids still
         * count as equal. captionFileId is dereferenced directly; the Metadata constructor checks
         * that it is present before it builds a Caption.
         */
        public boolean equalTo(Caption that) {
            return that != null &&
                    this.type == that.type &&
                    this.captionFileId.equalTo(that.captionFileId) &&
                    (!this.type.requiresIndex() || Id.equals(this.indexFileId, that.indexFileId));
        }
    }

    /**
     * Two-part identifier. equalTo compares directoryId and fileId as a pair, while toString
     * yields only fileId.
     */
    public static class Id {
        /**
         * Separator placed between the directory id and the rest of a source media id. It is used
         * by getDirectoryPrefix and getFilePathFromSourceMediaId.
         */
        private static final String DIRECTORY_SEPARATOR = "//";

        public final String directoryId;
        public final String fileId;

        public Id(String directoryId, String fileId) {
            this.directoryId = directoryId;
            this.fileId = fileId;
        }

        /**
         * Wraps a whole source media id with an empty directory id. Any two Ids built this way
         * share the same directory id, so the caption directory checks in the Metadata constructor
         * pass for ids built from strings.
         */
        public Id(String sourceMediaId) {
            this.directoryId = "";
            this.fileId = sourceMediaId;
        }

        /**
         * Splits at the last "/". "/Music/a.mp3" gives directory "/Music" and file "a.mp3", and
         * "/a.mp3" gives directory "" and file "a.mp3". "a.mp3" has no slash, so it gives a null
         * directory and the whole string as the file; filePath itself must not be null.
         */
        public static Id fromFilePath(String filePath) {
            int lastIndexOfSeparator = filePath.lastIndexOf("/");
            String directoryId = null;
            if (lastIndexOfSeparator >= 0) {
                directoryId = filePath.substring(0, lastIndexOfSeparator);
            }
            String fileId = filePath.substring(lastIndexOfSeparator + 1);
            return new Id(directoryId, fileId);
        }

        /**
         * Each string field is compared null-safely, but the argument itself must not be null. Use
         * the static equals for Ids that may be null.
         */
        public boolean equalTo(Id that) {
            return StringUtils.equals(this.directoryId, that.directoryId) &&
                    StringUtils.equals(this.fileId, that.fileId);
        }

        /**
         * Only fileId is returned. The synchronizer uses this string as the map key, the full URI
         * and the source_media_id column, so the directory id is left out of all three.
         */
        @Override
        public String toString() {
            return fileId;
        }

        /**
         * Appends the separator, so "dir" becomes "dir//". A null directoryId yields "null//"
         * through string concatenation.
         */
        public static String getDirectoryPrefix(String directoryId) {
            String directoryPrefix = directoryId + DIRECTORY_SEPARATOR;
            return directoryPrefix;
        }

        /**
         * Triple slashes are collapsed before double ones, so "a///b" becomes "a/b". Replacing
         * "//" first would leave "a//b".
         */
        public static String getFileIdFromSourceMediaId(String sourceMediaId) {
            return sourceMediaId.replace("///", "/").replace("//", "/");
        }

        /**
         * Turns each "//" separator into a single slash, for example "dir//song.mp3" becomes
         * "dir/song.mp3".
         */
        public static String getFilePathFromSourceMediaId(String sourceMediaId) {
            String filePath = sourceMediaId.replace(DIRECTORY_SEPARATOR, "/");
            return filePath;
        }

        /**
         * Null-safe equality. Two nulls are equal, a null and a non-null Id are not, and otherwise
         * equalTo decides.
         */
        public static boolean equals(Id x, Id y) {
            if (x == null && y == null) {
                return true;
            } else if (x != null && y != null) {
                return x.equalTo(y);
            } else {
                return false;
            }
        }
    }

    /**
     * Fallback genre list. The synchronizer uses its first entry when an audio file reports no
     * genre.
     */
    public static final String[] DEFAULT_GENRES = new String[]{"<unknown>"};

    /**
     * Column names for each kind of media, in the order listed. Of these lists, only the video one
     * includes the three caption columns.
     */
    static final String[] audioColumns = new String[]{
            "source_media_id",
            "parent_cloud_id",
            "album",
            "album_artist",
            "artist",
            "date_added",
            "date_modified",
            "_display_name",
            "duration",
            "mime_type",
            "_size",
            "title",
            "thumbnail_uri",
            "full_uri",
    };
    static final String[] imageColumns = new String[]{
            "source_media_id",
            "parent_cloud_id",
            "date_added",
            "date_modified",
            "datetaken",
            "description",
            "_display_name",
            "latitude",
            "longitude",
            "mime_type",
            "_size",
            "title",
            "thumbnail_uri",
            "full_uri",
    };
    static final String[] videoColumns = new String[]{
            "source_media_id",
            "parent_cloud_id",
            "album",
            "artist",
            "date_added",
            "date_modified",
            "datetaken",
            "description",
            "_display_name",
            "duration",
            "latitude",
            "longitude",
            "mime_type",
            "_size",
            "title",
            "thumbnail_uri",
            "full_uri",
            "caption_uri",
            "caption_type",
            "caption_index_uri",
    };
    static final String[] documentColumns = new String[]{
            "source_media_id",
            "parent_cloud_id",
            "date_added",
            "date_modified",
            "_display_name",
            "mime_type",
            "_size",
            "title",
            "thumbnail_uri",
            "full_uri",
    };
    static final String[] directoryColumns = new String[]{
            "source_media_id",
            "parent_cloud_id",
            "date_added",
            "date_modified",
            "datetaken",
            "_display_name",
            "mime_type",
            "_size",
            "title",
            "thumbnail_uri",
            "full_uri",
    };
    /**
     * All fields stay mutable after construction. The synchronizer rewrites state, and sha1Digest
     * and genres are set outside the constructors.
     */
    public State state;
    public CloudStorageBase.MediaType mediaType;
    public Id id;
    public long length;
    public String parentId;
    public String album;
    public String albumArtist;
    public String artist;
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
    public Caption caption;
    public String sha1Digest;
    public String[] genres;

    /**
     * String form of the main constructor. The source media id and the caption file ids are
     * wrapped with an empty directory id. A null caption type name means there is no caption, and
     * an unknown name throws from byNameWithException.
     */
    public Metadata(String sourceMediaId, State state, CloudStorageBase.MediaType mediaType,
                    long length, String parentId, String album, String albumArtist, String artist, long dateAdded, long dateModified,
                    long dateTaken, String displayName, long duration,
                    double latitude, double longitude, String mimeType, String title, String thumbnailURI, String fullURI,
                    String captionTypeName, String captionFileId,
                    String captionIndexFileId) {
        this(new Id(sourceMediaId), state, mediaType, length, parentId, album, albumArtist, artist,
                dateAdded, dateModified, dateTaken, displayName, duration, latitude, longitude, mimeType, title,
                thumbnailURI, fullURI, (captionTypeName == null ? null : Caption.Type
                .byNameWithException(captionTypeName)), (captionFileId == null ? null
                : new Id(captionFileId)),
                (captionIndexFileId == null ? null : new Id(captionIndexFileId)));
    }

    /**
     * All checks run before any field is assigned. A caption type needs a caption file id in the
     * same directory as the media id. Types requiring an index also need an index file id in that
     * same directory. When captionType is null, the caption ids are ignored and caption stays
     * null.
     */
    public Metadata(Id sourceMediaId, State state, CloudStorageBase.MediaType mediaType,
                    long length, String parentId,
                    String album, String albumArtist, String artist, long dateAdded,
                    long dateModified,
                    long dateTaken, String displayName, long duration,
                    double latitude, double longitude, String mimeType,
                    String title, String thumbnailURI, String fullURI
            , Caption.Type captionType, Id captionFileId, Id captionIndexFileId) {
        if (sourceMediaId == null) {
            throw new RuntimeException("no id specified");
        }

        if (state == null) {
            throw new RuntimeException("no state specified");
        }

        if (captionType != null) {
            if (captionFileId == null) {
                throw new RuntimeException("no caption file id specified");
            }

            // check that the caption file is in the same directory as the metadata's source media
            if (!StringUtils.equals(sourceMediaId.directoryId, captionFileId.directoryId)) {
                throw new RuntimeException("the caption file directory id is not the same as the metadata direcory id");
            }

            if (captionType.requiresIndex()) {
                if (captionIndexFileId == null) {
                    throw new RuntimeException("no caption idex file id specified");
                }

                if (!StringUtils.equals(sourceMediaId.directoryId, captionIndexFileId.directoryId)) {
                    throw new RuntimeException("the caption index file directory id is not the same as the metadata direcory id");
                }
            }
        }

        this.state = state;
        this.mediaType = mediaType;
        this.id = sourceMediaId;
        this.length = length;
        this.parentId = parentId;
        this.album = album;
        // An empty or null album artist falls back to the album. For example, album "Blue" with
        // album artist "" stores "Blue" in both fields.
        this.albumArtist = StringUtils.isEmpty(albumArtist) ? album : albumArtist;
        this.artist = artist;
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
        caption = (captionType == null ? null : new Caption(captionType, captionFileId,
                captionIndexFileId));
    }

    /**
     * Compares every plain field, including sha1Digest and genres, but not id, state or caption;
     * captions are compared by captionEqualTo. Arrays.equals treats two null genre arrays as
     * equal. that must not be null.
     */
    public boolean equalTo(Metadata that) {
        return this.mediaType == that.mediaType &&
                this.length == that.length &&
                StringUtils.equals(this.parentId, that.parentId) &&
                StringUtils.equals(this.album, that.album) &&
                StringUtils.equals(this.albumArtist, that.albumArtist) &&
                StringUtils.equals(this.artist, that.artist) &&
                this.dateAdded == that.dateAdded &&
                this.dateModified == that.dateModified &&
                this.dateTaken == that.dateTaken &&
                StringUtils.equals(this.displayName, that.displayName) &&
                this.duration == that.duration &&
                this.latitude == that.latitude &&
                this.longitude == that.longitude &&
                StringUtils.equals(this.mimeType, that.mimeType) &&
                StringUtils.equals(this.title, that.title) &&
                StringUtils.equals(this.thumbnailURI, that.thumbnailURI) &&
                StringUtils.equals(this.fullURI, that.fullURI) &&
                StringUtils.equals(this.sha1Digest, that.sha1Digest) &&
                Arrays.equals(this.genres, that.genres);
    }

    /**
     * Returns false for a null argument and true when neither record has a caption. Otherwise both
     * must have a caption, and Caption.equalTo decides.
     */
    public boolean captionEqualTo(Metadata that) {
        boolean result = false;

        if (that != null) {
            if (this.caption == null && that.caption == null) {
                result = true;
            } else if (this.caption != null && that.caption != null) {
                result = this.caption.equalTo(that.caption);
            }
        }
        return result;
    }

    /**
     * Puts device_id first, then one entry for each name in the media type's columnNames, in that
     * order. A null column list makes the whole result null, dropping device_id as well. Column
     * names not matched below are skipped without error.
     */
    public ContentValues toContentValues(CloudStorageBase.MediaType aspMediaType,
                                         Integer deviceID) {

        ContentValues values = new ContentValues();

        values.put("device_id", deviceID);

        String[] columnNames = aspMediaType.columnNames;

        if (columnNames == null) {
            values = null;
        } else {
            for (int i = 0; i < columnNames.length; ++i) {
                final String column = columnNames[i];

                // Ids are written through toString, so only the fileId part ends up in the row.
                if (column.contentEquals("source_media_id")) {
                    values.put("source_media_id", id.toString());
                } else if (column.contentEquals("parent_cloud_id")) {
                    values.put("parent_cloud_id", parentId);
                } else if (column.contentEquals("album")) {
                    values.put("album", album);
                } else if (column.contentEquals("album_artist")) {
                    values.put("album_artist", albumArtist);
                } else if (column.contentEquals("artist")) {
                    values.put("artist", artist);
                } else if (column.contentEquals("date_added")) {
                    values.put("date_added", dateAdded);
                } else if (column.contentEquals("date_modified")) {
                    values.put("date_modified", dateModified);
                } else if (column.contentEquals("datetaken")) {
                    values.put("datetaken", dateTaken);
                } else if (column.contentEquals("description")) {
                    values.put("description", displayName);
                } else if (column.contentEquals("_display_name")) {
                    values.put("_display_name", displayName);
                } else if (column.contentEquals("duration")) {
                    values.put("duration", duration);
                } else if (column.contentEquals("latitude")) {
                    values.put("latitude", latitude);
                } else if (column.contentEquals("longitude")) {
                    values.put("longitude", longitude);
                } else if (column.contentEquals("mime_type")) {
                    values.put("mime_type", mimeType);
                } else if (column.contentEquals("_size")) {
                    values.put("_size", length);
                } else if (column.contentEquals("title")) {
                    values.put("title", title);
                } else if (column.contentEquals("thumbnail_uri")) {
                    values.put("thumbnail_uri", thumbnailURI);
                } else if (column.contentEquals("full_uri")) {
                    values.put("full_uri", fullURI);
                } else if (column.contentEquals("caption_uri")) {
                    // When there is no caption, the caption columns are left out of the values
                    // entirely rather than put as null.
                    if (caption != null) {
                        values.put("caption_uri", caption.captionFileId.toString());
                    }
                } else if (column.contentEquals("caption_type")) {
                    if (caption != null) {
                        values.put("caption_type", caption.type.name());
                    }
                } else if (column.contentEquals("caption_index_uri")) {
                    // The index URI is also left out for captions that have no index file id.
                    if (caption != null && caption.indexFileId != null) {
                        values.put("caption_index_uri", caption.indexFileId.toString());
                    }
                } else if (column.contentEquals("file_digest")) {
                    values.put("file_digest", sha1Digest);
                }
            }
        }

        return values;
    }
}
