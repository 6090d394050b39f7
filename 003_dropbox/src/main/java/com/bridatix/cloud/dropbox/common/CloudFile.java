/*
 * Holds the metadata of one cloud storage entry and exposes it through the ASPFile view. The
 * metadata runs from identity (cloud id, parent id, revision, hash) through size and timestamps to
 * media tags, captions, location and thumbnail data. Whether an entry is a directory depends on
 * its runtime type: any CloudDirectory instance reports isDirectory. The copy constructor and
 * copyFromFile let a new instance take over another entry's values while keeping its own context,
 * parent and log tag. Names get a lazily built, case-folded collation key for locale-aware
 * sorting. Rendition images are kept in a list that can pick the best fit for a screen size.
 */
package com.bridatix.cloud.dropbox.common;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;

public class CloudFile implements ASPFile {
	
	protected boolean deleted = false;
	protected String cloudId;
	protected String parentCloudId;
	protected String name;
	/**
	 * Cache for getNameCollationKey, built on first use; setName resets it to null so the key
	 * never belongs to an older name.
	 */
	private CollationKey nameCollationKey;
	/**
	 * Starts as an empty string, so getPath and toString see a non-null value unless setPath is
	 * given null.
	 */
	protected String path = "";
	protected long length;
	protected long created;
	protected long dateTaken;
	/**
	 * lastModified() and setLastModified read and write this client-side time; the cloud-side time
	 * below has its own accessors.
	 */
	protected long lastModifiedClient;
	protected long lastModifiedCloud;
	protected String revision;
	protected String hash;
	protected boolean hasThumbnail;
	private String thumbnailURL;
	protected String type;
	/**
	 * A flag set from outside, separate from isDirectory(), which only checks whether this object
	 * is a CloudDirectory.
	 */
	protected boolean isReallyDirectory = false;
	protected String mimeType;
	protected long duration;
	protected String uploadURL;
	protected String downloadURL;
	protected String title;
	protected String artist;
	protected String album;
	protected String albumArtist;
	protected String genre;
	protected int height;
	protected int width;
	protected double latitude;
	protected double longitude;
	protected int childCount;
	protected String captionFileCloudId;
	protected String captionType;
	protected String captionIndexFileCloudId;
	protected String description;
	protected int childDirCount;

	protected String deltaCursor = null;
	
	/**
	 * Stays null until the first addImageInfo call; every reader checks for null first.
	 */
	protected ImageInfoList imageInfos;

	/**
	 * A null parent marks the root; CloudFileBrowser reports "/" as the path of a directory
	 * without a parent.
	 */
	protected final CloudDirectory parent;
	protected final String logTag;
	protected final CloudContext context;
	LoggerIF logger;

	/**
	 * Delegates with this class's name as the log tag.
	 */
	public CloudFile(CloudContext context, CloudDirectory parent, String name) {
		this(context, parent, name, CloudFile.class.getName());
	}

	/**
	 * The context must not be null, because the logger is taken from it here.
	 */
	public CloudFile(CloudContext context, CloudDirectory parent, String name,
      String logTag) {
		this.parent = parent;
		this.logTag = logTag;
      this.context = context;
		this.name = name;
      this.logger = context.getLogger();
	}

	/**
	 * The final fields are taken from the source first, since copyFromFile cannot assign them;
	 * everything else is copied there.
	 */
	public CloudFile(CloudFile cloudFile) {
      logTag = cloudFile.logTag;
      context = cloudFile.context;
      parent = cloudFile.parent;
      copyFromFile(cloudFile);
	}

   /**
    * Overwrites the assigned fields with the source's values by reference. The imageInfos list
    * object becomes shared, so an addImageInfo on either file is seen by both once the list
    * exists. The cached collation key is copied together with the name, so the cache still matches
    * the name.
    */
   public void copyFromFile(CloudFile cloudFile) {
      this.deleted = cloudFile.deleted;
      this.cloudId = cloudFile.cloudId;
      this.parentCloudId = cloudFile.parentCloudId;
      this.name = cloudFile.name;
      this.nameCollationKey = cloudFile.nameCollationKey;
      this.length = cloudFile.length;
      this.created = cloudFile.created;
      this.dateTaken = cloudFile.dateTaken;
      this.lastModifiedClient = cloudFile.lastModifiedClient;
      this.lastModifiedCloud = cloudFile.lastModifiedCloud;
      this.revision = cloudFile.revision;
      this.hash = cloudFile.hash;
      this.hasThumbnail = cloudFile.hasThumbnail;
      this.thumbnailURL = cloudFile.thumbnailURL;
      this.type = cloudFile.type;
      this.mimeType = cloudFile.mimeType;
      this.uploadURL = cloudFile.uploadURL;
      this.downloadURL = cloudFile.downloadURL;
      this.title = cloudFile.title;
      this.artist = cloudFile.artist;
      this.album = cloudFile.album;
      this.albumArtist = cloudFile.albumArtist;
      this.genre = cloudFile.genre;
      this.imageInfos = cloudFile.imageInfos;
      this.height = cloudFile.height;
      this.width = cloudFile.width;
      this.latitude = cloudFile.latitude;
      this.longitude = cloudFile.longitude;
      this.captionFileCloudId = cloudFile.captionFileCloudId;
      this.captionType = cloudFile.captionType;
      this.captionIndexFileCloudId = cloudFile.captionIndexFileCloudId;
      this.path = cloudFile.path;
   }

   @Override
	public String getName() {
		return name;
	}

   @Override
	public boolean isDirectory() {
		// Decided by runtime type alone, not by the isReallyDirectory flag.
		return this instanceof CloudDirectory;
	}

   @Override
	public long length() {
		return length;
	}

   @Override
	public long lastModified() {
		return lastModifiedClient;
	}


	public CloudDirectory getParent() {
		return parent;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public void setName(String name) {
		this.name = name;
		this.nameCollationKey = null;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Builds the key from the lower-cased name with the default-locale Collator, so case does not
	 * affect order. For example, "apple" still sorts before "Banana". A null name yields null,
	 * which CloudFileBrowser sorts first.
	 */
	public CollationKey getNameCollationKey() {
		if (nameCollationKey == null && name != null) {
			final Collator collator = Collator.getInstance();
			this.nameCollationKey = collator.getCollationKey(name.toLowerCase());
		}
		return nameCollationKey;
	}

	public String getPath() {
		return path;
	}

	public CloudContext getContext() {
		return context;
	}

	public void setLength(long filesize) {
		this.length = filesize;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public void setLastModified(long lastModified) {
		this.lastModifiedClient = lastModified;
	}

	public long getLastModifiedCloud() {
		return lastModifiedCloud;
	}

	public void setLastModifiedCloud(long lastModifiedCloud) {
		this.lastModifiedCloud = lastModifiedCloud;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String rev) {
		this.revision = rev;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public boolean hasThumbnail() {
		return hasThumbnail;
	}

	public void setHasThumbnail(boolean hasThumbnail) {
		this.hasThumbnail = hasThumbnail;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isReallyDirectory() {
		return isReallyDirectory;
	}

	public void setReallyDirectory(boolean isReallyDirectory) {
		this.isReallyDirectory = isReallyDirectory;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getUploadURL() {
		return uploadURL;
	}

	public void setUploadURL(String uploadURL) {
		this.uploadURL = uploadURL;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public void setAlbumArtist(String album_artist) {
		this.albumArtist = album_artist;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public ImageInfoList getImageInfos() {
		return imageInfos;
	}

	/**
	 * Creates the list on demand with room for 4 entries, then appends; duplicates are kept.
	 */
	public void addImageInfo(ImageInfo ii) {
		if (imageInfos == null) {
			imageInfos = new ImageInfoList(4);
		}
		imageInfos.add(ii);
	}

	public int getImageInfoCount() {
		return (imageInfos != null ? imageInfos.size() : 0);
	}

	/**
	 * Returns null when there is no list or when i is at or past its end.
	 */
	public ImageInfo getImageInfo(int i) {
		return ((imageInfos != null && i < imageInfos.size()) ? imageInfos.get(i) : null);
	}

	/**
	 * Returns null when no renditions were added; otherwise ImageInfoList.floor picks the
	 * rendition.
	 */
	public ImageInfo getFloorImageInfo(int screenHeight, int screenWidth) {
		return ((imageInfos == null) ? null : imageInfos.floor(screenHeight, screenWidth));
	}

	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCaptionFileCloudId() {
		return captionFileCloudId;
	}

	public void setCaptionFileCloudId(String captionFileCloudId) {
		this.captionFileCloudId = captionFileCloudId;
	}

	public String getCaptionType() {
		return captionType;
	}

	public void setCaptionType(String captionType) {
		this.captionType = captionType;
	}

	public String getCaptionIndexFileCloudId() {
		return captionIndexFileCloudId;
	}

	public void setCaptionIndexFileCloudId(String captionIndexFileCloudId) {
		this.captionIndexFileCloudId = captionIndexFileCloudId;
	}

   @Override
	public String toString() {
		final StringBuilder buf = new StringBuilder("CloudFile: ");
		// Produces text such as "CloudFile: path: /a.jpg, size: 10, modified: 5", using the
		// client-side modification time.
		buf.append("path: ").append(this.getPath()).append(", size: ").append(this.length()).append(", modified: ").append(this.lastModified());
		return buf.toString();
	}

   /**
    * This class reports fixed defaults: no special directory type, not secure and not personal.
    */
   @Override
	public String getSpecialDirectoryType() {
		return null;
	}

   @Override
	public boolean isSecure() {
		return false;
	}

   @Override
	public boolean isPersonal() {
		return false;
	}

	public String getParentCloudId() {
		return parentCloudId;
	}

	public void setParentCloudId(String parentCloudId) {
		this.parentCloudId = parentCloudId;
	}

	public String getDeltaCursor() {
		return deltaCursor;
	}

	public void setDeltaCursor(String deltaCursor) {
		this.deltaCursor = deltaCursor;
	}

	public int getChildDirCount() {
		return childDirCount;
	}

	public void setChildDirCount(int childDirCount) {
		this.childDirCount = childDirCount;
	}

	/**
	 * An ArrayList whose only addition is the screen-fit lookup below.
	 */
	private static class ImageInfoList extends ArrayList<ImageInfo> {
      private static final long serialVersionUID = -4987011862473628409L;
		
		private ImageInfoList(int initialSize) {
			super(initialSize);
		}

		/**
		 * Picks the smallest image that covers the screen in both dimensions. Take a screen of
		 * height 1080 and width 1920, and renditions 720x1280, 1200x2000 and 1440x2560. The last
		 * two cover it, and 1200x2000 has the smaller area, so it wins. Ties in area keep the
		 * earlier entry.
		 */
		public ImageInfo floor(int screenHeight, int screenWidth) {
			ImageInfo floorMatch = null;
			ImageInfo ceilMatch = null;

			final int size = size();
			for (int i = 0; i < size; ++i) {
				final ImageInfo img = get(i);
				if (screenHeight <= img.getHeight() && screenWidth <= img.getWidth()) {
					// this image is at least as large as the screen
					// check if it's smaller than any previous candidate
					if (floorMatch == null || img.getWidth() * img.getHeight() < floorMatch.getWidth() * floorMatch.getHeight()) {
						floorMatch = img;
					}
				} else {
					// this image is smaller than the screen
					if (ceilMatch == null || img.getWidth() * img.getHeight() > ceilMatch.getWidth() * ceilMatch.getHeight()) {
						ceilMatch = img;
					}
				}
			}
			// Prefers a covering image. If none covers the screen, it returns the largest image by
			// area. An empty list gives null.
			return floorMatch == null ? ceilMatch : floorMatch;
		}
	}

	/**
	 * Holds one rendition's URL, size and type, filled through setters.
	 */
	public static class ImageInfo {
		private String url;
		private int height;
		private int width;
		private String type;

		public void setHeight(int height) {
			this.height = height;
		}

		public int getHeight() {
			return height;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getWidth() {
			return width;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}
}
