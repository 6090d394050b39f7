/*
 * Holds one media item's metadata and turns it into Android ContentValues for a database row. The
 * constructor checks the id, state and caption arguments, then builds the nested Id and Caption
 * values. MetadataSynchronizer creates one Metadata per listed file, compares it to the stored one
 * with equalTo to choose its State, and toContentValues maps the fields onto a media type's column
 * names. Caption.Type ties each caption format to its file extension and, for SUB only, to an
 * index extension.
 */
package com.bridatix.cloud.googledrive.common;

import android.content.ContentValues;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * One file's row in the app's media store, as read from it or to be written to it.
 */
public class Metadata {

    /**
     * Genre list for an item with no genre. MetadataSynchronizer uses its first entry when an
     * audio file's genre is empty.
     */
    public static final String[] DEFAULT_GENRES = new String[] {"<unknown>"};

	/**
	 * Column names for each kind of media. Every name in these lists has a branch in
	 * toContentValues, so a row built from any list fills each column it names, except caption
	 * columns when no caption is set.
	 */
	static final String[] audioColumns = new String[] {
		"source_media_id",
		"parent_cloud_id",
		"album",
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
	 * The only list with caption columns.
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
     * The document list plus datetaken.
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
	 * The image list without description, latitude and longitude.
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
	 * Both constructors store an empty directory id, so two ids match exactly when their file ids
	 * match.
	 */
	public static class Id {

        /**
         * Used only by getFileIdFromSourceMediaId; getFilePathFromSourceMediaId uses its own "//"
         * literal.
         */
        private static final String DIRECTORY_SEPARATOR = "//";
		public final String directoryId;
		public final String fileId;

        /**
         * Metadata builds its own id and its caption ids through this form.
         */
        public Id(String sourceMediaId) {
            this("", sourceMediaId);
        }

		public Id(String directoryId, String fileId) {
            // the given directory id is ignored; every id uses the empty directory id
			this.directoryId = "";
			this.fileId = fileId;
		}

		/**
		 * that must be non-null; use the static equals when either side may be null.
		 */
		public boolean equalTo(Id that) {
			return StringUtils.equals(this.directoryId, that.directoryId) && StringUtils.equals(this.fileId, that.fileId);
		}

		@Override
		public String toString() {
			// The file id alone. toContentValues writes it as source_media_id, and
			// MetadataSynchronizer uses it as the map key.
			return fileId;
		}

        public static String getFileIdFromSourceMediaId(String sourceMediaId) {
            // The part after the last separator is kept, e.g. "a//b//c": index 4, substring(6)
            // gives "c".
            int index = sourceMediaId.lastIndexOf(DIRECTORY_SEPARATOR);
            if (index < 0) {
                // no separator: the whole id is the file id
                index = -DIRECTORY_SEPARATOR.length();
            }
            String fileId = sourceMediaId.substring(index + DIRECTORY_SEPARATOR.length());
            return fileId;
        }
        public static String getFilePathFromSourceMediaId(String sourceMediaId) {
            // Each "//" becomes "/", e.g. "root//dir//x.mp4" gives "root/dir/x.mp4".
            String filePath = sourceMediaId.replace("//","/");
            return filePath;
        }

		public static boolean equals(Id a, Id b) {
			// Null-safe: two nulls are equal, and a single null is never equal to an id.
			return ((a == null && b == null) || ((a != null && b != null) ? a.equalTo(b) : false));
		}
	}

	public static class Caption {
		public Type type;
		public  Id captionFileId;
		public  Id indexFileId;

		public Caption(Type type, Id captionFileId, Id indexFileId) {
			this.type = type;
			this.captionFileId = captionFileId;
			this.indexFileId = indexFileId;
		}

		public boolean equalTo(Caption that) {
			// The index ids are compared only for a type that needs an index, so for SRT a
			// differing or missing index id still matches. captionFileId is dereferenced, so it
			// must be set.
			return ((that != null) && (this.type == that.type) &&
				(this.captionFileId.equalTo(that.captionFileId)) &&
				(!this.type.requiresIndex() || Id.equals(this.indexFileId, that.indexFileId)));
		}

		public enum Type {
			/**
			 * Only SUB has an index extension, so SUB is the only type for which requiresIndex is
			 * true.
			 */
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
			 * Unlike byName, an unknown or null name throws instead of returning null.
			 */
			public static Type byNameWithException(String captionType) {
				Type type = byName(captionType);
				if (type == null) {
					throw new RuntimeException("invalid caption type name");
				}
				return type;
			}

			/**
			 * Case-sensitive match on the constant name: "SUB" finds SUB, but "sub" returns null.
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
			 * Case-insensitive, e.g. "SRT" and "Srt" both give SRT. A null extension matches
			 * nothing and returns null.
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
			 * Only SUB has an index extension, so "idx" in any case gives SUB and anything else
			 * gives null.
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
	 * MetadataSynchronizer sets ADDED for a new file, CHANGED or UNCHANGED after equalTo, and
	 * UNSEEN for a file that is deleted or gone.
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
	 * The constructor does not set this, so it stays null unless a caller assigns it.
	 * MetadataSynchronizer does so for audio files.
	 */
	public String[] genres;
	/**
	 * MetadataSynchronizer passes the cloud modification time divided by 1000 here, but passes the
	 * undivided value to dateModified.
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
	public State state;
	public Caption caption;
	public String parentName;

	/**
	 * Id and state are required. A caption type needs its caption file id, and SUB needs an index
	 * file id too.
	 */
	public Metadata(String id, State state, CloudStorageBase.MediaType mediaType, long length, String parentId, String parentName,
			String album, String albumArtist, String artist, long dateAdded, long dateModified, long dateTaken, String displayName,
			long duration, double latitude, double longitude, String mimeType, String title, String thumbnailURI, String fullURI,
			String fullPath, String captionType, String captionFileId, String captionIndexFileId) {
		// Both checks run before any field is set, so a failed call leaves no partly built object.
		if (id == null) throw new RuntimeException("no id specified");
		if (state == null) throw new RuntimeException("no state specified");

		// A null type name means no caption, and any caption ids given with it are ignored. A name
		// that is not an enum constant throws.
		Caption.Type type = (captionType == null) ? null : Caption.Type.byNameWithException(captionType);
		if (type != null) {
			if (captionFileId == null) throw new RuntimeException("no caption file id specified");
			// Only SUB reaches this check, since it is the only type that needs an index.
			if (type.requiresIndex() && captionIndexFileId == null) throw new RuntimeException("no caption idex file id specified");
		}

		this.state = state;
		this.mediaType = mediaType;
		this.id = new Id(id);
		this.length = length;
		this.parentId = parentId;
		this.parentName = parentName;
		this.album = album;
		// A null or empty album artist falls back to the album, e.g. albumArtist "" with album
		// "Live" stores "Live".
		this.albumArtist = !StringUtils.isEmpty(albumArtist) ? albumArtist : album;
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
		this.fullPath = fullPath;
		// An index id that is given is kept even when the type needs none.
		this.caption = (type == null) ? null : new Caption(type, new Id(captionFileId),
				(captionIndexFileId == null) ? null : new Id(captionIndexFileId));
	}

	/**
	 * id, state, caption and parentName are not compared, so a change in only these leaves a
	 * stored row UNCHANGED in MetadataSynchronizer.addFile. Two null genre arrays compare equal.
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
				StringUtils.equals(this.fullPath, that.fullPath) &&
                Arrays.equals(this.genres, that.genres));
	}

	/**
	 * The columns come from the mediaType argument, not the field of that name. The result is null
	 * when that type has no column list.
	 */
	public ContentValues toContentValues(CloudStorageBase.MediaType mediaType, Integer deviceId) {
		ContentValues cv = null;

		cv = new ContentValues();
		// device_id is put before the null check, so it is dropped along with cv when there are no
		// columns.
		cv.put("device_id", deviceId);

		final String[] columnNames = mediaType.columnNames;

		if (columnNames == null) {
			cv = null;
		} else {
			for (int i = 0; i < columnNames.length; i++) {
				final String name = columnNames[i];
				// A name with no branch below gets no value in cv.
				if (name.contentEquals("source_media_id")) {
					cv.put("source_media_id", this.id.toString());
				} else if (name.contentEquals("parent_cloud_id")) {
					cv.put("parent_cloud_id", this.parentId);
				} else if (name.contentEquals("bucket_id")) {
                    // The lower-cased parent id's hash, so parents that differ only in case share
                    // a bucket id. parentId must be non-null whenever the list has bucket_id.
                    int hashCode = this.parentId.toLowerCase().hashCode();
                    cv.put("bucket_id", hashCode);
                } else if (name.contentEquals("bucket_display_name")) {
                    cv.put("bucket_display_name", this.parentName);
				} else if (name.contentEquals("album")) {
					cv.put("album", this.album);
				} else if (name.contentEquals("album_artist")) {
					// The albumArtist field is never written, even when the list names this
					// column.
					continue;
				} else if (name.contentEquals("artist")) {
					cv.put("artist", this.artist);
				} else if (name.contentEquals("date_added")) {
					cv.put("date_added", this.dateAdded);
				} else if (name.contentEquals("date_modified")) {
					cv.put("date_modified", this.dateModified);
				} else if (name.contentEquals("datetaken")) {
					cv.put("datetaken", this.dateTaken);
				} else if (name.contentEquals("description")) {
					// The description column gets the display name.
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
					// Without a caption, the three caption columns are left out of cv rather than
					// set to null.
					if (this.caption != null) {
						cv.put("caption_uri", this.caption.captionFileId.toString());
					}
				} else if (name.contentEquals("caption_type")) {
					if (this.caption != null) {
						cv.put("caption_type", this.caption.type.name());
					}
				} else if (name.contentEquals("caption_index_uri")) {
					// Written only when an index id exists, e.g. for a SUB caption.
					if ((this.caption != null) && (this.caption.indexFileId != null)) {
						cv.put("caption_index_uri", this.caption.indexFileId.toString());
					}
				}
			}
		}
		return cv;
	}
}
