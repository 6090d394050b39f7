/*
 * Holds one media item's descriptive fields, compares them with another snapshot, and writes them
 * into Android ContentValues under fixed column names. The static arrays list those column names
 * for each kind of media, and toContentValues turns each name it recognises into one put taken
 * from a field. Id wraps the source media id string, Caption ties a subtitle type to its caption
 * file id and index file id, and State records what the last sync found. The main constructor
 * validates the id, state and caption ids before copying fields; sha1Digest is assigned after
 * construction.
 */
package com.bridatix.cloud.onedrive.common;

import android.content.ContentValues;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class Metadata {

    public static final String[] DEFAULT_GENRES = new String[] {"<unknown>"};

	static final String[] audioColumns = new String[] {
		"source_media_id",
		"parent_cloud_id",
		"album",
        "artist",
        "bitrate",
        "genre",
        "composer",
        "copyright",
        "hasDrm",
        "isVBR",
        "date_added",
        "date_modified",
        "_display_name",
        "duration",
        "mime_type",
        "_size",
        "title",
        "thumbnail_uri",
        "full_uri",
        "_data"
	};

	static final String[] imageColumns = new String[] {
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
        "_data",
        "bucket_id",
        "bucket_display_name"
	};

	/**
	 * Only list with the three caption columns; toContentValues writes them only when the item has
	 * a Caption.
	 */
	static final String[] videoColumns = new String[] {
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
        "_data",
        "bucket_id",
        "bucket_display_name"
    };

	static final String[] documentColumns = new String[] {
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
        "_data"
	};

    /**
     * Same names as documentColumns plus datetaken.
     */
    static final String[] directoryColumns = new String[] {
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
        "_data"
    };

	/**
	 * Same names as directoryColumns plus bucket_id and bucket_display_name.
	 */
	static final String[] defaultColumns = new String[] {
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
        "_data",
        "bucket_id",
        "bucket_display_name"
    };

	/**
	 * Every instance has directoryId "" (see the constructor), so equality and toString depend
	 * only on fileId, which holds whatever string was passed in.
	 */
	public static class Id {

        /**
         * Joins a directory prefix to a file id inside a source media id; getDirectoryPrefix
         * builds it and getFileIdFromSourceMediaId splits on it.
         */
        private static final String DIRECTORY_SEPARATOR = "//";
		public final String directoryId;
		public final String fileId;

        public Id(String sourceMediaId) {
            this("", sourceMediaId);
        }

		public Id(String directoryId, String fileId) {
            // the given directory id is ignored; every id uses the empty directory id
			this.directoryId = "";
			this.fileId = fileId;
		}

		/**
		 * Splits at the last "/": "music/a/song.mp3" gives fileId "song.mp3". A path without "/"
		 * gives lastIndexOf -1, so substring(0) keeps the whole path.
		 */
		public static Id fromFilePath(String filePath) {
			int separatorIndex = filePath.lastIndexOf("/");
			String directoryId = null;
			if (separatorIndex >= 0) {
				directoryId = filePath.substring(0, separatorIndex);
			}
			String fileId = filePath.substring(separatorIndex + 1);
			return new Id(directoryId, fileId);
		}

		/**
		 * that must be non-null because its fields are read directly; use the static equals for
		 * ids that may be null.
		 */
		public boolean equalTo(Id that) {
			return StringUtils.equals(this.directoryId, that.directoryId) && StringUtils.equals(this.fileId, that.fileId);
		}

		@Override
		public String toString() {
			// toContentValues writes this as source_media_id, and metadataFromFile stores it as
			// fullURI.
			return fileId;
		}

        /**
         * Example: "abc" becomes "abc//", the form getFileIdFromSourceMediaId splits on.
         */
        public static String getDirectoryPrefix(String sourceMediaId) {
            return sourceMediaId+DIRECTORY_SEPARATOR;
        }

        public static String getFileIdFromSourceMediaId(String sourceMediaId) {
            // Uses the last "//", so "a//b//c.mp3" yields "c.mp3".
            int index = sourceMediaId.lastIndexOf(DIRECTORY_SEPARATOR);
            if (index < 0) {
                // no separator: the whole id is the file id
                index = -DIRECTORY_SEPARATOR.length();
            }
            String fileId = sourceMediaId.substring(index + DIRECTORY_SEPARATOR.length());
            return fileId;
        }
        public static String getFilePathFromSourceMediaId(String sourceMediaId) {
            // Every "//" becomes "/", scanning left to right: "dir//sub//x.jpg" gives
            // "dir/sub/x.jpg".
            String filePath = sourceMediaId.replace("//","/");
            return filePath;
        }

		/**
		 * Null-aware comparison: two nulls are equal, exactly one null is unequal, otherwise it
		 * defers to equalTo.
		 */
		public static boolean equals(Id a, Id b) {
			return ((a == null && b == null) || ((a != null && b != null) ? a.equalTo(b) : false));
		}
	}

	/**
	 * The Metadata constructor guarantees captionFileId is set, and indexFileId too when the type
	 * requires an index.
	 */
	public static class Caption {
		public Type type;
		public  Id captionFileId;
		public  Id indexFileId;

		public Caption(Type type, Id captionFileId, Id indexFileId) {
			this.type = type;
			this.captionFileId = captionFileId;
			this.indexFileId = indexFileId;
		}

		/**
		 * Index ids are compared only when the type needs one, so two SRT captions with different
		 * indexFileId values still count as equal. this.captionFileId is read directly and must be
		 * non-null.
		 */
		public boolean equalTo(Caption that) {
			return ((that != null) && (this.type == that.type) &&
				(this.captionFileId.equalTo(that.captionFileId)) &&
				(!this.type.requiresIndex() || Id.equals(this.indexFileId, that.indexFileId)));
		}

		/**
		 * SUB is the only type with an index extension ("idx"), so requiresIndex is true for it
		 * alone.
		 */
		public enum Type {
			SRT("srt", null),
			SMI("smi", null),
			SUB("sub", "idx"),
			TXT("txt", null),
			TTXT("ttxt", null);

			public final String extension;
			public final String indexExtension;

			private Type(String extension, String indexExtension) {
				this.extension = extension;
				this.indexExtension = indexExtension;
			}

			public boolean requiresIndex() {
				return (this.indexExtension != null);
			}

			/**
			 * Strict form of byName: an unknown or null name throws RuntimeException instead of
			 * returning null.
			 */
			public static Type byNameWithException(String captionType) {
				Type type = byName(captionType);
				if (type == null) {
					throw new RuntimeException("invalid caption type name");
				}
				return type;
			}

			/**
			 * Matches the constant name exactly and case-sensitively: "SRT" finds SRT, "srt"
			 * returns null. Null input returns null.
			 */
			public static Type byName(String captionType) {
				if (captionType != null) {
					for (Type type : values()) {
						if (StringUtils.equals(type.name(), captionType)) {
							return type;
						}
					}
				}
				return null;
			}

			/**
			 * Case-insensitive match on the file extension, so "SRT" and "srt" both give SRT.
			 * "idx" gives null because it is only an index extension, and a null extension matches
			 * nothing.
			 */
			public static Type byExtension(String extension) {
				for (Type type : values()) {
					if (type.extension != null) {
						if (StringUtils.equalsIgnoreCase(type.extension, extension)) {
							return type;
						}
					}
				}
				return null;
			}

			/**
			 * Same lookup over index extensions: "IDX" or "idx" gives SUB, anything else gives
			 * null.
			 */
			public static Type byIndexExtension(String extension) {
				for (Type type : values()) {
					if (type.indexExtension != null) {
						if (StringUtils.equalsIgnoreCase(type.indexExtension, extension)) {
							return type;
						}
					}
				}
				return null;
			}
		}
	}

	/**
	 * Set by MetadataSynchronizer: ADDED for an id not yet in its map, CHANGED when equalTo fails
	 * against the stored entry, UNCHANGED when it holds, UNSEEN when the file is reported deleted.
	 */
	public enum State { ADDED, UNSEEN, UNCHANGED, CHANGED }

	public Id id;
	public String parentId;
	public long length;
	public CloudStorageBase.MediaType mediaType;
	public String album;
	public String albumArtist;
	public String artist;
	/**
	 * These audio tags are package-private; toContentValues writes them, but equalTo leaves them
	 * out.
	 */
	long bitrate;
	String genre;
	/**
	 * No constructor sets this; equalTo compares it with Arrays.equals, where two null arrays
	 * count as equal.
	 */
	public String[] genres;
	String composer;
	String copyright;
	boolean hasDrm;
	boolean isVBR;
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
	/**
	 * Not a constructor parameter; metadataFromFile copies file.hash here after construction. It
	 * is part of equalTo, so a new hash marks the item CHANGED.
	 */
	public String sha1Digest;
	public State state;
	public Caption caption;
    public String parentName;

	/**
	 * String form: wraps id and the caption file ids in Id, and resolves captionType by exact
	 * constant name, so "srt" throws before the main constructor runs.
	 */
	public Metadata(String id, State state, CloudStorageBase.MediaType mediaType, long length, String parentId, String parentName,
			String album, String albumArtist, String artist, long bitrate, String genre, String composer, String copyright, boolean hasDrm,
			boolean isVBR, long dateAdded, long dateModified, long dateTaken, String displayName, long duration,	double latitude,
			double longitude, String mimeType, String title, String thumbnailURI, String fullURI, String fullPath, String captionType,
		String captionFileId, String captionIndexFileId
	) {
		this(new Id(id), state, mediaType, length, parentId, parentName, album, albumArtist, artist, bitrate, genre, composer, copyright, hasDrm,
			isVBR, dateAdded, dateModified, dateTaken, displayName, duration, latitude, longitude, mimeType, title, thumbnailURI,
			fullURI, fullPath, (captionType == null) ? null : Caption.Type.byNameWithException(captionType),
			(captionFileId == null) ? null : new Id(captionFileId), (captionIndexFileId == null) ? null : new Id(captionIndexFileId));
	}

	public Metadata(Id id, State state, CloudStorageBase.MediaType mediaType, long length, String parentId, String parentName,
	String album, String albumArtist, String artist, long bitrate, String genre, String composer, String copyright, boolean hasDrm,
	boolean isVBR, long dateAdded, long dateModified, long dateTaken, String displayName, long duration, double latitude, double longitude,
	String mimeType, String title, String thumbnailURI, String fullURI, String fullPath, Caption.Type captionType, Id captionFileId,
	Id captionIndexFileId
	) {
		// Validation runs before any field is set: id and state are mandatory. With a caption
		// type, the caption file id is mandatory, plus the index id for SUB, and each must share
		// the metadata's directory id. mediaType is not checked.
		if (id == null) throw new RuntimeException("no id specified");
		if (state == null) throw new RuntimeException("no state specified");

		if (captionType != null) {
			if (captionFileId == null) throw new RuntimeException("no caption file id specified");
			if (!StringUtils.equals(id.directoryId, captionFileId.directoryId)) {
				throw new RuntimeException("the caption file directory id is not the same as the metadata direcory id");
			}
			if (captionType.requiresIndex()) {
				if (captionIndexFileId == null) throw new RuntimeException("no caption idex file id specified");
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
		this.parentName = parentName;
		this.album = album;
		// A null or empty albumArtist falls back to album: album "Hits" with albumArtist "" stores
		// "Hits" in both fields.
		this.albumArtist = !StringUtils.isEmpty(albumArtist) ? albumArtist : album;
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
		this.caption = (captionType == null) ? null : new Caption(captionType, captionFileId, captionIndexFileId);
	}

	/**
	 * Sync uses this content comparison to choose CHANGED or UNCHANGED. It ignores id, state,
	 * caption, parentName and the audio-only tags, so a change only in those fields leaves an item
	 * UNCHANGED. Doubles are compared with ==, and that must be non-null.
	 */
	public boolean equalTo(Metadata that) {
		return (this.mediaType == that.mediaType && this.length == that.length &&
				StringUtils.equals(this.parentId, that.parentId) &&
				StringUtils.equals(this.album, that.album) && StringUtils.equals(this.albumArtist, that.albumArtist) &&
				StringUtils.equals(this.artist, that.artist) && this.dateAdded == that.dateAdded &&
				this.dateModified == that.dateModified && this.dateTaken == that.dateTaken &&
				StringUtils.equals(this.displayName, that.displayName) && this.duration == that.duration &&
				this.latitude == that.latitude && this.longitude == that.longitude &&
				StringUtils.equals(this.mimeType, that.mimeType) && StringUtils.equals(this.title, that.title) &&
				StringUtils.equals(this.thumbnailURI, that.thumbnailURI) && StringUtils.equals(this.fullURI, that.fullURI) &&
				StringUtils.equals(this.fullPath, that.fullPath) && StringUtils.equals(this.sha1Digest, that.sha1Digest) &&
                Arrays.equals(this.genres, that.genres));
	}

	/**
	 * A null that gives false; two items without a caption give true; exactly one caption gives
	 * false; otherwise Caption.equalTo decides.
	 */
	public boolean captionEqualTo(Metadata that) {
		if (that != null) {
			if ((this.caption == null) && (that.caption == null)) {
				return true;
			} else if ((this.caption != null) && (that.caption != null)) {
				return this.caption.equalTo(that.caption);
			}
		}
		return false;
	}

	/**
	 * Builds one row: device_id first, then one entry for each recognised name in the argument's
	 * columnNames, not this.mediaType's. Unrecognised names are skipped, and a null column list
	 * returns null, discarding the device_id already put.
	 */
	public ContentValues toContentValues(CloudStorageBase.MediaType mediaType, Integer deviceId) {
		ContentValues cv = null;

		cv = new ContentValues();
		cv.put("device_id", deviceId);

		final String[] columnNames = mediaType.columnNames;

		if (columnNames == null) {
			cv = null;
		} else {
			for (int i = 0; i < columnNames.length; i++) {
				final String name = columnNames[i];
				if (name.contentEquals("source_media_id")) {
					cv.put("source_media_id", this.id.toString());
				} else if (name.contentEquals("parent_cloud_id")) {
					cv.put("parent_cloud_id", this.parentId);
				} else if (name.contentEquals("bucket_id")) {
                    // bucket_id is the String hash of the lower-cased parentId, so "Photos" and
                    // "photos" share a bucket. parentId must be non-null here.
                    int hashCode = this.parentId.toLowerCase().hashCode();
                    cv.put("bucket_id", hashCode);
                } else if (name.contentEquals("bucket_display_name")) {
                    cv.put("bucket_display_name", this.parentName);
				} else if (name.contentEquals("album")) {
					cv.put("album", this.album);
				} else if (name.contentEquals("album_artist")) {
					// album_artist is recognised but never written; continue moves on to the next
					// name.
					continue;
				} else if (name.contentEquals("artist")) {
					cv.put("artist", this.artist);
				} else if (name.contentEquals("bitrate")) {
					cv.put("bitrate", this.bitrate);
				} else if (name.contentEquals("genre")) {
					cv.put("genre", this.genre);
				} else if (name.contentEquals("composer")) {
					cv.put("composer", this.composer);
				} else if (name.contentEquals("copyright")) {
					cv.put("copyright", this.copyright);
				} else if (name.contentEquals("hasDrm")) {
					cv.put("hasDrm", this.hasDrm);
				} else if (name.contentEquals("isVBR")) {
					cv.put("isVBR", this.isVBR);
				} else if (name.contentEquals("date_added")) {
					cv.put("date_added", this.dateAdded);
				} else if (name.contentEquals("date_modified")) {
					cv.put("date_modified", this.dateModified);
				} else if (name.contentEquals("datetaken")) {
					cv.put("datetaken", this.dateTaken);
				} else if (name.contentEquals("description")) {
					// description reuses displayName, since Metadata has no description field.
					cv.put("description", this.displayName);
				} else if (name.contentEquals("_display_name")) {
					cv.put("_display_name", this.displayName);
				} else if (name.contentEquals("duration")) {
					cv.put("duration", this.duration);
				} else if (name.contentEquals("latitude")) {
					cv.put("latitude", this.latitude);
				} else if (name.contentEquals("longitude")) {
					cv.put("longitude", this.longitude);
				} else if (name.contentEquals("mime_type")) {
					cv.put("mime_type", this.mimeType);
				} else if (name.contentEquals("_size")) {
					cv.put("_size", this.length);
				} else if (name.contentEquals("title")) {
					cv.put("title", this.title);
				} else if (name.contentEquals("thumbnail_uri")) {
					cv.put("thumbnail_uri", this.thumbnailURI);
				} else if (name.contentEquals("full_uri")) {
					cv.put("full_uri", this.fullURI);
				} else if (name.contentEquals("_data")) {
					cv.put("_data", this.fullPath);
				} else if (name.contentEquals("caption_uri")) {
					// Without a caption the three caption columns are left out of the row
					// entirely, not put as null.
					if (this.caption != null) {
						cv.put("caption_uri", this.caption.captionFileId.toString());
					}
				} else if (name.contentEquals("caption_type")) {
					if (this.caption != null) {
						cv.put("caption_type", this.caption.type.name());
					}
				} else if (name.contentEquals("caption_index_uri")) {
					if ((this.caption != null) && (this.caption.indexFileId != null)) {
						cv.put("caption_index_uri", this.caption.indexFileId.toString());
					}
				} else if (name.contentEquals("file_digest")) {
					cv.put("file_digest", this.sha1Digest);
				}
			}
		}
		return cv;
	}
}
