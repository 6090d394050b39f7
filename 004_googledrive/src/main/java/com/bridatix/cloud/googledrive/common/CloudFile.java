/*
 * A mutable metadata record for one item in cloud storage: identifiers and parent links, size and
 * timestamps, media tags, thumbnail and image renditions, location and caption ids. Each
 * constructor fixes the context, parent and log tag for the object's lifetime, while copyFromFile
 * overwrites most other fields from another instance. The sort key for the name is built lazily
 * and dropped whenever the name changes. Whether an item is a directory depends on its runtime
 * subclass, and equality depends on cloudId alone. The nested rendition list picks the smallest
 * image that covers a requested size.
 */
package com.bridatix.cloud.googledrive.common;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;

public class CloudFile implements ASPFile {

	protected boolean deleted = false;
	protected String cloudId;
	protected String parentCloudId;
	protected String parentName;
	protected String name;
	/**
	 * Cached sort key for the name; it stays null until getNameCollationKey first needs it, and
	 * setName resets it.
	 */
	private CollationKey nameCollationKey;
	protected String path = "";
	protected long length;
	protected long created;
	protected long dateTaken;
	protected long lastModifiedClient;
	/**
	 * lastModified() and setLastModified() use lastModifiedClient, so this value is reached only
	 * through its own getter and setter.
	 */
	protected long lastModifiedCloud; // cloud equivalent of the lastModified
										// time
	protected String hash;
	protected String revision;
	protected boolean hasThumbnail;
	private String thumbnailURL;
	protected String title;
	protected String type;
	protected String description;
	protected String mimeType;
	protected String downloadURL;
	protected String uploadURL;
	protected int height;
	protected int width;
	protected long duration;

	protected String artist;
	protected String album;
	protected String albumArtist;
	protected String genre;
	/**
	 * Stays null until the first addImageInfo; each reader treats null as "no renditions".
	 */
	protected ImageInfoList imageInfos;

	protected int childCount;
	protected int childDirCount;

	protected double latitude;
	protected double longitude;
	protected String captionFileCloudId;
	protected String captionType;
	protected String captionIndexFileCloudId;
	/**
	 * Kept apart from isDirectory(), which looks only at the runtime class, so a plain CloudFile
	 * can carry this flag.
	 */
	protected boolean isReallyDirectory = false;
	/**
	 * copyFromFile leaves this field unchanged, along with description, childCount, childDirCount
	 * and isReallyDirectory.
	 */
	protected String deltaCursor = null;

	/**
	 * The final fields are set only by constructors, so copyFromFile can never move an object
	 * under another parent or context.
	 */
	protected final CloudDirectory parent;
	protected final String logTag;
	protected final CloudContext context;
	protected Logger logger;

	public CloudFile(CloudContext context, CloudDirectory parent, String name) {
		this(context, parent, name, CloudFile.class.getName());
	}

	public CloudFile(CloudContext context, CloudDirectory parent, String name, String logTag) {
		this.parent = parent;
		this.logTag = logTag;
		this.context = context;
		this.name = name;
		// The context's logger is cast to this package's Logger type, so any other logger type
		// fails here with ClassCastException.
		this.logger = (Logger) context.getLogger();
	}

	/**
	 * The copy shares the source's parent and context. Because copyFromFile assigns references,
	 * both objects also hold the same rendition list.
	 */
	public CloudFile(CloudFile file) {
		this.logTag = file.logTag;
		this.context = file.context;
		this.parent = file.parent;
		copyFromFile(file);
	}

	public void copyFromFile(CloudFile file) {
		this.deleted = file.deleted;
		this.cloudId = file.cloudId;
		this.parentCloudId = file.parentCloudId;
		this.parentName = file.parentName;
		this.name = file.name;
		// The cached key is copied together with the name, so it still matches the copied name.
		this.nameCollationKey = file.nameCollationKey;
		this.length = file.length;
		this.created = file.created;
		this.dateTaken = file.dateTaken;
		this.lastModifiedClient = file.lastModifiedClient;
		this.lastModifiedCloud = file.lastModifiedCloud;
		this.revision = file.revision;
		this.hash = file.hash;
		this.hasThumbnail = file.hasThumbnail;
		this.thumbnailURL = file.thumbnailURL;
		this.type = file.type;
		this.mimeType = file.mimeType; // The mime-type of the resource.
		this.uploadURL = file.uploadURL;
		this.downloadURL = file.downloadURL;

		this.title = file.title;
		this.artist = file.artist;
		this.album = file.album;
		this.albumArtist = file.albumArtist;
		this.genre = file.genre;

		// The list is shared by reference, so once it exists, addImageInfo on either object is
		// seen by both.
		this.imageInfos = file.imageInfos;
		this.height = file.height;// or height of video
		this.width = file.width;// or width of video
		this.duration = file.duration;

		this.latitude = file.latitude;
		this.longitude = file.longitude;

		this.captionFileCloudId = file.captionFileCloudId;
		this.captionType = file.captionType;
		this.captionIndexFileCloudId = file.captionIndexFileCloudId;

		this.path = file.path;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		// A directory is any instance of the CloudDirectory subclass; isReallyDirectory plays no
		// part here.
		return (this instanceof CloudDirectory);
	}

	public long length() {
		return length;
	}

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
		// Clearing the key makes the next getNameCollationKey rebuild it from the new name.
		nameCollationKey = null;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The key is built from the lower-cased name with the default-locale Collator, so "Report" and
	 * "report" get equal keys. A null name gives a null key, which the browser's name comparison
	 * sorts first.
	 */
	public CollationKey getNameCollationKey() {
		if (nameCollationKey == null && this.name != null) {
			nameCollationKey = Collator.getInstance().getCollationKey(this.name.toLowerCase());
		}
		return this.nameCollationKey;
	}

	public String getPath() {
		return path;
	}

	public CloudContext getContext() {
		return context;
	}

	public void setLength(final long length) {
		this.length = length;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(final long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public void setLastModified(final long lastModified) {
		this.lastModifiedClient = lastModified;
	}

	public long getLastModifiedCloud() {
		return lastModifiedCloud;
	}

	public void setLastModifiedCloud(final long lastModifiedCloud) {
		this.lastModifiedCloud = lastModifiedCloud;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(final String revision) {
		this.revision = revision;
	}


	public String getHash() {
		return hash;
	}

	public void setHash(final String hash) {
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
	public void addImageInfo(ImageInfo imageInfo) {
		if (imageInfos == null) {
			// The list is created on first use with capacity 4.
			imageInfos = new ImageInfoList(4);
		}
		imageInfos.add(imageInfo);
	}
	public int getImageInfoCount() {
		int count = 0;
		if (imageInfos != null) {
			count = imageInfos.size();
		}
		return count;
	}

	public ImageInfo getImageInfo(int index) {
		ImageInfo imageInfo = null;
		// Only the upper bound is checked: an index at or past the size gives null, while a
		// negative index reaches ArrayList.get, which throws IndexOutOfBoundsException.
		if (imageInfos != null && index < imageInfos.size()) {
			imageInfo = imageInfos.get(index);
		}
		return imageInfo;
	}

	public ImageInfo getFloorImageInfo(int height, int width) {
		// Returns null when there are no renditions; otherwise the choice is made by the list's
		// floor method.
		return (imageInfos == null) ? null : imageInfos.floor(height,width);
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

	public String toString() {
		return "CloudFile: path: " + getPath() + ", id = " + cloudId + " , size: " + length() + ", modified: " + lastModified();
	}

	public String getSpecialDirectoryType() {
		return null;
	}

	public boolean isSecure() {
		return false;
	}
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
		return this.deltaCursor;
	}

	public void setDeltaCursor(String deltaCursor) {
		this.deltaCursor = deltaCursor;
	}

	public void setParentName(String parentNameParam) {
		parentName = parentNameParam;
	}

	public String getParentName() {
		return this.parentName;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(final int childCount) {
		this.childCount = childCount;
	}

	public int getChildDirCount() {
		return childDirCount;
	}

	public void setChildDirCount(final int childDirCount) {
		this.childDirCount = childDirCount;
	}

	/**
	 * Equality depends only on cloudId. A non-CloudFile, or an argument with a null cloudId, is
	 * not equal unless it is this same object. hashCode is overridden to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CloudFile)) {
			return false;
		}
		CloudFile file = (CloudFile) obj;
		// An argument whose cloudId is null is never equal, even to another object with a null
		// cloudId, although both hash to 0.
		return file.getCloudId() != null && file.getCloudId().equals(cloudId);
	}

	@Override
	public int hashCode() {
		return (cloudId == null) ? 0 : cloudId.hashCode();
	}

	/**
	 * One image rendition: its pixel size, where to fetch it and its type string.
	 */
	public static class ImageInfo {

		private int height;
		private int width;
		private String url;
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

	/**
	 * This list is created only by addImageInfo and adds floor() for choosing a rendition by size.
	 */
	private static class ImageInfoList extends ArrayList<ImageInfo> {
		private static final long serialVersionUID = -4987011862473628409L;

		private ImageInfoList(int initialSize) {
			super(initialSize);
		}

		/**
		 * Picks the smallest-area rendition whose height and width are both at least the requested
		 * ones. If no rendition covers the request, it picks the largest-area rendition instead,
		 * and an empty list gives null. For example, a request of 100x100 over 50x50, 200x200 and
		 * 120x150 returns 120x150 (area 18000 beats 40000). A request of 300x300 over the same
		 * list returns 200x200.
		 */
		public ImageInfo floor(int height, int width) {
			ImageInfo floor = null;
			ImageInfo ceil = null; // just in case we couldn't find anything
									// smaller/equal
			for (int i = 0, origSize = this.size(); i < origSize; i++) {
				ImageInfo imageInfo = get(i);
				if (height <= imageInfo.getHeight() && width <= imageInfo.getWidth()) {
					if (floor == null ||
							imageInfo.getWidth() * imageInfo.getHeight() < floor.getWidth() * floor.getHeight()) {
						floor = imageInfo;
					}
				} else {
					if (ceil == null ||
							imageInfo.getWidth() * imageInfo.getHeight() > ceil.getWidth() * ceil.getHeight()) {
						ceil = imageInfo;
					}
				}
			}
			//if we didn't find smaller/equal ImageInfo, use ceil
			if (floor == null) {
				floor = ceil;
			}
			return floor;
		}
	}
}
