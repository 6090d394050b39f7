/*
 * Holds the metadata of one item in cloud storage: identity, name and path, size and timestamps,
 * revision and hash, media tags, captions and a list of image renditions. It also links the item
 * to its parent directory and the shared context. Objects are filled through setters, or copied
 * field by field through the copy constructor and copyFromFile. The name has a lazily built
 * collation key that setName invalidates, and that key drives locale-aware ordering. The nested
 * ImageInfoList picks the rendition that best matches a requested size, and getFloorImageInfo
 * reaches it.
 */
package com.bridatix.cloud.alibaba.common;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;

public class CloudFile implements ASPFile {

    // ////////////////////////////////////////////////////////////////
    // /////////////////////// Constructors ///////////////////////////
    // ////////////////////////////////////////////////////////////////

    public CloudFile(CloudContext context, CloudDirectory parent, String name, String logTag) {
        // Only parent, logTag, context and name are set here; every other field keeps its Java
        // default (false, 0 or null) until a setter or copyFromFile runs.
        this.parent = parent;
        this.logTag = logTag;
        this.context = context;
        this.name = name;
    }

    /**
     * The final fields parent, context and logTag can be assigned only in a constructor, so they
     * are taken from file here before copyFromFile copies the mutable rest.
     */
    public CloudFile(CloudFile file) {
        logTag = file.logTag;
        context = file.context;
        parent = file.parent;

        copyFromFile(file);
    }

    public CloudFile(CloudContext context, CloudDirectory parent, String name) {
        this(context, parent, name, CloudFile.class.getName());
    }

    /**
     * Overwrites this object's mutable fields with those of file but keeps this object's parent,
     * context and logTag. childCount, childDirCount and description are not among the copied
     * fields, so they keep this object's own values. Object fields are assigned by reference, so
     * once the list exists imageInfos is the same list in both objects and addImageInfo on either
     * adds to both.
     */
    public void copyFromFile(CloudFile file) {
        deleted = file.deleted;
        cloudId = file.cloudId;
        isReallyDirectory = file.isReallyDirectory;
        parentCloudId = file.parentCloudId;

        name = file.name;

        // The cached collation key is copied together with name, so the cache stays matched to the
        // name just copied.
        nameCollationKey = file.nameCollationKey;
        length = file.length;
        created = file.created;
        dateTaken = file.dateTaken;
        lastModifiedClient = file.lastModifiedClient;
        lastModifiedCloud = file.lastModifiedCloud;

        revision = file.revision;
        hash = file.hash;

        hasThumbnail = file.hasThumbnail;
        thumbnailURL = file.thumbnailURL;
        type = file.type;
        mimeType = file.mimeType;

        uploadURL = file.uploadURL;
        downloadURL = file.downloadURL;

        title = file.title;
        artist = file.artist;
        album = file.album;
        albumArtist = file.albumArtist;
        genre = file.genre;
        imageInfos = file.imageInfos;
        height = file.height;
        width = file.width;
        latitude = file.latitude;
        longitude = file.longitude;

        captionFileCloudId = file.captionFileCloudId;
        captionType = file.captionType;
        captionIndexFileCloudId = file.captionIndexFileCloudId;

        path = file.path;
        duration = file.duration;
        bitrate = file.bitrate;
        composer = file.composer;
        copyright = file.copyright;
        hasDrm = file.hasDrm;
        isVariableBitrate = file.isVariableBitrate;
    }

    // ////////////////////////////////////////////////////////////////
    // ///////////////// ASPFile implementation ///////////////////////
    // ////////////////////////////////////////////////////////////////

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        // True only when the runtime class is CloudDirectory or a subclass of it; the stored
        // isReallyDirectory flag is not consulted.
        boolean isDirectory = this instanceof CloudDirectory;
        return isDirectory;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public long lastModified() {
        // Reports the client-side modification time; the cloud-side time is kept separately in
        // lastModifiedCloud and is not returned here.
        return lastModifiedClient;
    }

    public CloudDirectory getParent() {
        return parent;
    }

    // ////////////////////////////////////////////////////////////////
    // /////////////// protected implementation ///////////////////////
    // ////////////////////////////////////////////////////////////////

    protected final CloudDirectory parent;

    protected boolean deleted = false;
    protected String cloudId;

    /**
     * Stored flag set through setReallyDirectory, independent of isDirectory(), which depends only
     * on the runtime class.
     */
    protected boolean isReallyDirectory = false;

    protected String parentCloudId;
    /**
     * Plain stored counts, not computed from any listing; copyFromFile leaves them unchanged.
     */
    protected int childCount;
    protected int childDirCount;

    protected String name;
    /**
     * Cache of the collation key of the lower-cased name; null means not yet computed or no name.
     * setName clears it and getNameCollationKey rebuilds it.
     */
    private CollationKey nameCollationKey;
    protected String path;

    protected final CloudContext context;

    protected long length;

    protected long created;
    protected long dateTaken;
    protected long lastModifiedClient;
    protected long lastModifiedCloud;

    protected String revision;
    protected String hash;

    protected boolean hasThumbnail;
    private String thumbnailURL;
    protected String type;

    protected String mimeType;

    protected String uploadURL;
    protected String downloadURL;

    protected String title;
    protected String artist;
    protected String album;
    protected String albumArtist;
    protected String genre;

    /**
     * Holder for one rendition of the item; its fields are set one by one, and ImageInfoList.floor
     * reads them through getHeight and getWidth.
     */
    public static class ImageInfo {
        // height in pixels
        private int height;
        // width in pixels;
        private int width;
        // absolute location
        private String url;
        // transcoding type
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

        public void setUrl(String mediaUrl) {
            url = mediaUrl;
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
     * Renditions in insertion order; order matters only when two candidates have equal area, in
     * which case floor keeps the earlier one because it replaces only on a strictly smaller or
     * larger area.
     */
    private static class ImageInfoList extends ArrayList<ImageInfo> {
        private static final long serialVersionUID = -4987011862473628409L;

        private ImageInfoList(int initialSize) {
            super(initialSize);
        }

        /**
         * Finds the image that best fits the requested size.
         * The "floor" image is the smallest image that is at least as high and as wide as requested. If no image is
         * that large, then the largest of the smaller images is returned (the "ceil" image).
         *
         * @param height requested height in pixels
         * @param width requested width in pixels
         * @return The smallest of large enough images or the largest of smaller images.
         */
        public ImageInfo floor(final int height, final int width) {
            // With renditions 100x100, 200x200 and 400x300 and a request of 150x150, both 200x200
            // (area 40000) and 400x300 (area 120000) fit, so floor becomes 200x200. A request of
            // 500x500 fits none, so ceil, the largest by area, is returned as 400x300.
            ImageInfo floor = null, ceil = null;
            // find the best floor and ceil...
            final int size = size();
            for (int ii = 0; ii < size; ii++) {
                final ImageInfo ii2 = get(ii);
                // An image fits only when both dimensions are at least as large; an image short in
                // either dimension goes to the ceil candidates even if its area is bigger.
                if (height <= ii2.getHeight() && width <= ii2.getWidth()) {
                    if (floor == null || ii2.getWidth() * ii2.getHeight() < floor.getWidth() * floor.getHeight()) {
                        floor = ii2;
                    }
                }
                else {
                    if (ceil == null || ii2.getWidth() * ii2.getHeight() > ceil.getWidth() * ceil.getHeight()) {
                        ceil = ii2;
                    }
                }
            }
            // Every element lands in one of the two branches, so both candidates are null only for
            // an empty list, and then null is returned.
            if (floor == null) {
                floor = ceil;
            }

            return floor;
        }
    }

    /**
     * Null until the first addImageInfo call; the accessors below treat null as having no
     * renditions.
     */
    protected ImageInfoList imageInfos;

    protected int height;
    protected int width;

    protected double latitude;
    protected double longitude;

    protected String captionFileCloudId;
    protected String captionType;

    protected String captionIndexFileCloudId;

    protected String copyright;

    protected long duration;
    protected long bitrate;
    protected String description;
    protected String composer;
    protected boolean hasDrm;
    protected boolean isVariableBitrate;

    /**
     * Set to the class name when the three-argument constructor is used; copied from the source by
     * the copy constructor.
     */
    protected final String logTag;

    // ////////////////////////////////////////////////////////////////
    // ////////////////// Object overrides ////////////////////////////
    // ////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // A file with no path set prints "path: null", because string concatenation turns a null
        // reference into that text.
        return "CloudFile: path: " + getPath() + ", size: " + length() + ", modified: " + lastModified();
    }

    // //////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////
    // //////////////// Setters and getters follow ///////////////////////
    // //////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String id) {
        cloudId = id;
    }

    public void setName(String name) {
        this.name = name;
        // Clearing the cache makes the next getNameCollationKey call rebuild the key from the new
        // name; without this the file would keep sorting under its former name.
        nameCollationKey = null;
    }

    public CollationKey getNameCollationKey() {
        if (nameCollationKey == null && name != null) {
            // Built on first use from the lower-cased name with the default-locale Collator, so
            // name ordering ignores case; the result stays null while name is null.
            nameCollationKey = Collator.getInstance().getCollationKey(name.toLowerCase());
        }
        return nameCollationKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public CloudContext getContext() {
        return context;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getCreated() {
        return this.created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getDateTaken() {
        return this.dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setLastModified(long lastModifiedClient) {
        // Stores the client time that lastModified() returns; the cloud time has its own setter.
        this.lastModifiedClient = lastModifiedClient;
    }

    public long getLastModifiedCloud() {
        return this.lastModifiedCloud;
    }

    public void setLastModifiedCloud(long lastModifiedCloud) {
        this.lastModifiedCloud = lastModifiedCloud;
    }

    public String getRevision() {
        return this.revision;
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

    public void setDescription(String desc) {
        description = desc;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isReallyDirectory() {
        return this.isReallyDirectory;
    }

    public void setReallyDirectory(boolean isReallyDirectory) {
        this.isReallyDirectory = isReallyDirectory;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long value) {
        this.duration = value;
    }

    public long getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(long value) {
        this.bitrate = value;
    }

    public String getComposer() {
        return this.composer;
    }

    public void setComposer(String value) {
        this.composer = value;
    }

    public String getCopyright() {
        return this.copyright;
    }

    public void setCopyright(String value) {
        this.copyright = value;
    }

    public boolean getHasDrm() {
        return this.hasDrm;
    }

    public void setHasDrm(boolean value) {
        this.hasDrm = value;
    }

    public boolean getIsVariableBitrate() {
        return this.isVariableBitrate;
    }

    public void setIsVariableBitrate(boolean value) {
        this.isVariableBitrate = value;
    }

    public String getUploadURL() {
        return this.uploadURL;
    }

    public void setUploadURL(String uploadURL) {
        this.uploadURL = uploadURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String location) {
        this.downloadURL = location;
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
        // The list is created lazily with room for four entries; duplicates are allowed and kept
        // in insertion order.
        if (imageInfos == null) {
            imageInfos = new ImageInfoList(4);
        }
        imageInfos.add(imageInfo);
    }

    public int getImageInfoCount() {
        return imageInfos == null ? 0 : imageInfos.size();
    }

    public ImageInfo getImageInfo(int index) {
        // Returns null for an index at or past the end, or when no list exists; a negative index
        // reaches ArrayList.get, which throws IndexOutOfBoundsException.
        return imageInfos != null && index < imageInfos.size() ? imageInfos.get(index) : null;
    }

    public ImageInfo getFloorImageInfo(int height, int width) {
        // Null when no rendition was ever added; otherwise returns the floor or ceil choice that
        // ImageInfoList.floor makes for this size.
        return imageInfos == null ? null : imageInfos.floor(height, width);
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

    /**
     * Fixed ASPFile answers: no special directory type, not secure, not personal; only an override
     * in a subclass reports otherwise.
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

    /**
     * Identifier stored by the setter; it is kept apart from the parent object given to the
     * constructor and is not checked against it.
     */
    public String getParentCloudId() {
        return parentCloudId;
    }

    public void setParentCloudId(String parentCloudId) {
        this.parentCloudId = parentCloudId;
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

}
