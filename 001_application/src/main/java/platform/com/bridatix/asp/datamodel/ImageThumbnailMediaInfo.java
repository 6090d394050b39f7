/*
 * Serves image thumbnails. It reads the IMAGES view with the columns a thumbnail needs and builds
 * the image info for an id with the inherited queryImageInfo. It names no write table and reports
 * the gateway media store's image thumbnail MIME types.
 */
package platform.com.bridatix.asp.datamodel;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

/**
 * Thumbnails of the IMAGES rows, opened by image id.
 */
public class ImageThumbnailMediaInfo extends ThumbnailMediaInfo {
    /**
     * The columns read for each image: ids, source and thumbnail locations, sizes, orientation and
     * transport type.
     */
    private static final String[] PROJECTION = new String[]{"_id", "device_id", "source_media_id", "full_uri", "_data", "_display_name",
            "thumbnail_uri", "thumb_data", "thumb_width", "thumb_height", "orientation", "width", "height", "transport_type"};

    public static ImageThumbnailMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private ImageThumbnailMediaInfo() {
    }

    @Override
    protected ImageInfo getImageInfo(MediaInfoContext mediaInfoContext, long id) {
        return queryImageInfo(mediaInfoContext, id);
    }

    @Override
    protected String[] getQueryTableProjection() {
        return PROJECTION;
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        // Reads the same view as ImageMediaInfo, so thumbnails are looked up by image id.
        return ImageMediaInfo.VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return null;
    }

    @Override
    public String getEntryContentType() {
        return CloudGatewayMediaStore.Images.Thumbnails.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return CloudGatewayMediaStore.Images.Thumbnails.CONTENT_TYPE;
    }

    @Override
    protected int getMediaType() {
        // Media type 1, matching ImageMediaInfo.
        return 1;
    }

    private static final class InstanceHolder {
        private static ImageThumbnailMediaInfo sInstance = new ImageThumbnailMediaInfo();
    }
}
