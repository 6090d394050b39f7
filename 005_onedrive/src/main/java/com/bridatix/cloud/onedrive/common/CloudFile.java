/*
 * Holds the metadata of one cloud entry as plain fields with getters and setters: identity, parent
 * link, path, size, timestamps, revision and hash, transfer URLs and media tags. The context,
 * parent and log tag are fixed at construction, and everything else can change. copyFromFile
 * refreshes the mutable fields from another entry. A sort key for the name is built on demand and
 * discarded when the name changes. Image variants sit in a small list from which getFloorImageInfo
 * picks the closest match to a requested size.
 */
package com.bridatix.cloud.onedrive.common;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;

public class CloudFile implements ASPFile {
    /**
     * Subclasses pass their own class name here, and CloudDirectory uses it as the tag when
     * logging load failures.
     */
    protected final String logTag;
    protected final CloudContext context;
    
    /**
     * Final, so an entry never moves to another parent object. A root has null here, which is
     * where the hold and release walk in CloudDirectory stops.
     */
    protected final CloudDirectory parent;
    protected String name;
    /**
     * Cached sort key for name; it stays null until getNameCollationKey builds it, and setName
     * resets it.
     */
    private CollationKey nameCollationKey;
    protected String path = "";
    /**
     * Records what the cloud data says about the entry, separately from isDirectory, which answers
     * by runtime type.
     */
    protected boolean isReallyDirectory = false;
    
    protected String cloudId;
    protected String parentCloudId;
    protected String parentName;
    protected int childCount;
    protected int childDirCount;
    protected long length;
    protected long created;
    protected long dateTaken;
    /**
     * lastModified and setLastModified read and write the client time; the cloud time has its own
     * accessors.
     */
    protected long lastModifiedClient;
    protected long lastModifiedCloud;
    protected String revision;
    protected String hash;
    protected boolean hasThumbnail;
    private String thumbnailURL;
    protected String type;
    protected String mimeType;
    protected String uploadURL;
    protected boolean deleted = false;
    protected String downloadURL;
    protected String title;
    protected String description;
    protected String artist;
    protected String album;
    protected String albumArtist;
    protected String genre;
    protected ImageInfoList imageInfos;
    protected int height;
    protected int width;
    protected double latitude;
    protected double longitude;
    protected String captionFileCloudId;
    protected String captionType;
    protected String captionIndexFileCloudId;
    protected long duration;
    protected long bitrate;
    protected String composer;
    protected String copyright;
    protected boolean hasDrm;
    protected boolean isVariableBitrate;

    public CloudFile(CloudContext context, CloudDirectory parent, String name) {
        this(context, parent, name, CloudFile.class.getName());
    }

    /**
     * Main constructor; the three-argument form passes this class's name as the log tag.
     */
    public CloudFile(CloudContext context, CloudDirectory parent, String name, String logTag) {
        this.parent = parent;
        this.logTag = logTag;
        this.context = context;
        this.name = name;
    }

    /**
     * Copy constructor: the final fields are taken from other, then copyFromFile fills in the
     * rest.
     */
    public CloudFile(CloudFile other) {
        logTag = other.logTag;
        context = other.context;
        parent = other.parent;
        copyFromFile(other);
    }

    /**
     * Copies field by field, so reference fields such as imageInfos end up shared with other. The
     * collation key is copied along with the name, so the two stay consistent. description,
     * childCount and childDirCount are not copied and keep their current values.
     */
    public void copyFromFile(CloudFile other) {
        deleted = other.deleted;
        cloudId = other.cloudId;
        parentCloudId = other.parentCloudId;
        parentName = other.parentName;
        name = other.name;
        path = other.path;
        isReallyDirectory = other.isReallyDirectory;
        nameCollationKey = other.nameCollationKey;
        length = other.length;
        created = other.created;
        dateTaken = other.dateTaken;
        lastModifiedClient = other.lastModifiedClient;
        lastModifiedCloud = other.lastModifiedCloud;
        revision = other.revision;
        hash = other.hash;
        hasThumbnail = other.hasThumbnail;
        thumbnailURL = other.thumbnailURL;
        type = other.type;
        mimeType = other.mimeType;
        uploadURL = other.uploadURL;
        downloadURL = other.downloadURL;
        title = other.title;
        artist = other.artist;
        album = other.album;
        albumArtist = other.albumArtist;
        genre = other.genre;
        imageInfos = other.imageInfos;
        height = other.height;
        width = other.width;
        latitude = other.latitude;
        longitude = other.longitude;
        captionFileCloudId = other.captionFileCloudId;
        captionType = other.captionType;
        captionIndexFileCloudId = other.captionIndexFileCloudId;
        duration = other.duration;
        bitrate = other.bitrate;
        composer = other.composer;
        copyright = other.copyright;
        hasDrm = other.hasDrm;
        isVariableBitrate = other.isVariableBitrate;
    }

    public String getName() {
        return name;
    }

    /**
     * Decided by runtime type, not by isReallyDirectory, so a plain CloudFile with that flag set
     * still reports false.
     */
    public boolean isDirectory() {
        return this instanceof CloudDirectory;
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
        return this.deleted;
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

    /**
     * Clears the cached key so the next getNameCollationKey rebuilds it; assigning name directly
     * would leave a key for the old name.
     */
    public void setName(String name) {
        this.name = name;
        this.nameCollationKey = null;
    }

    /**
     * Builds the key from the lower-cased name with the default-locale Collator, so comparing keys
     * gives a locale-aware, case-insensitive order. Returns null while name is null.
     */
    public CollationKey getNameCollationKey() {
        if (nameCollationKey == null && name != null) {
            nameCollationKey = Collator.getInstance().getCollationKey(name.toLowerCase());
        }
        
        return nameCollationKey;
    }
    
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public CloudContext getContext() {
        return context;
    }

    public void setLength(long length) {
        this.length = length;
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
        lastModifiedClient = lastModified;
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
    
    public void setRevision(String revision) {
        this.revision = revision;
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

    public void setReallyDirectory(boolean reallyDirectory) {
        isReallyDirectory = reallyDirectory;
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
    
    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }
    
    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public boolean getHasDrm() {
        return hasDrm;
    }

    public void setHasDrm(boolean hasDrm) {
        this.hasDrm = hasDrm;
    }

    public boolean getIsVariableBitrate() {
        return isVariableBitrate;
    }

    public void setIsVariableBitrate(boolean isVariableBitrate) {
        this.isVariableBitrate = isVariableBitrate;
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
     * The list is created on first use with room for four entries; entries are appended in call
     * order, and duplicates are not checked.
     */
    public void addImageInfo(CloudFile.ImageInfo imageInfo) {
        if (imageInfos == null) {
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

    public ImageInfo getImageInfo(int i) {
        ImageInfo imageInfoAt = null;
        // Gives null when there is no list or the index is at or past the end; a negative index
        // still reaches get and throws.
        if (imageInfos != null && i < imageInfos.size()) {
        	imageInfoAt = imageInfos.get(i);
        }
        return imageInfoAt;
    }

    /**
     * Null when no variants were added; otherwise ImageInfoList.floor chooses the variant.
     */
    public ImageInfo getFloorImageInfo(int height, int width) {
        return (imageInfos == null ? null : imageInfos.floor(height, width));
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
		StringBuilder sb = new StringBuilder("CloudFile: path: " + this.getPath() + ", id = " + this.cloudId);
		sb.append(" , size: ").append(this.length()).append(", modified: ").append(this.lastModified());

		return sb.toString();
	}

    // ASPFile interface

    @Override
    public String getSpecialDirectoryType() {
        // These ASPFile answers are fixed: no special directory type, not secure and not personal.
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

    public void setParentName(String parentNameParam) {
        this.parentName = parentNameParam;
    }

    public String getParentName() {
        return parentName;
    }
    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
    public int getChildDirCount() {
        return childDirCount;
    }

    public void setChildDirCount(int childDirCount) {
        this.childDirCount = childDirCount;
    }

    /**
     * List of image variants that adds a size-matching lookup; addImageInfo is the only place an
     * instance is created.
     */
    private static class ImageInfoList extends ArrayList<ImageInfo> {
        private static final long serialVersionUID = -4987011862473628409L;

        private ImageInfoList(int initialCapacity) {
            super(initialCapacity);
        }

        // smallest image at least as large as requested, else the largest smaller one
        public ImageInfo floor(int height, int width) {
            ImageInfo floor = null;
            ImageInfo ceiling = null;
            // Each entry either covers the request in both dimensions or it does not. Example: a
            // 100x100 request against 200x200, 150x120 and 80x80 returns 150x120, because its area
            // of 18000 is smaller than 40000. Against only 80x80 and 90x50, nothing covers the
            // request, so the larger area wins and 80x80 (6400 versus 4500) is returned.
            for (int i = 0, size = size(); i < size; i++) {
                ImageInfo test = get(i);
                if (height <= test.getHeight() && width <= test.getWidth()) {
                    // The comparison is strict, so when two covering entries have equal area the
                    // earlier one is kept.
                    if (floor == null || test.getWidth() * test.getHeight() < floor.getWidth() * floor.getHeight()) {
                        floor = test;
                    }
                } else {
                    if (ceiling == null || test.getWidth() * test.getHeight() > ceiling.getWidth() * ceiling.getHeight()) {
                        ceiling = test;
                    }
                }
            }
            // Null only when the list is empty.
            return (floor == null ? ceiling : floor);
        }
    }

    /**
     * Plain holder for one image variant: its pixel size, url and type. floor reads only the
     * height and width.
     */
    public static class ImageInfo {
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
        
        private int width;
        private int height;
        private String url;
        private String type;
    }
}
