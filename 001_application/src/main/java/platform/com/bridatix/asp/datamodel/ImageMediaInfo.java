/*
 * Describes the image media type: media type 1, image URIs and MIME types, the IMAGES views for
 * reads and the FILES table for writes. Writes go to the table shared by all media types while
 * reads use an image-only view, and getMediaType's value 1 is what marks FILES rows as images.
 * getInstance hands out the single instance, and getLogger gives the class its own logger.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images are FILES rows of media type 1, read through the IMAGES view.
 */
public class ImageMediaInfo extends BaseCameraTypedMediaInfo {
    static final String VIEW_NAME = "IMAGES";
    /**
     * Evaluates to API_IMAGES, the public counterpart of VIEW_NAME.
     */
    static final String API_VIEW_NAME = "API_" + VIEW_NAME;

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageMediaInfo.class);

    public static ImageMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected ImageMediaInfo() {
    }

    @Override
    protected int getMediaType() {
        return 1;
    }

    @Override
    public Uri getEntryUri(long entryId) {
        // The entry URI path is the literal "image", not a store constant, and the per-device URI
        // uses the same path.
        return MediaInfo.buildEntryIdUri(entryId, "image");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "image");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Images.Media.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
    }

    @Override
    protected String getPublicQueryTableName() {
        return API_VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return "FILES";
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Images.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Images.Media.CONTENT_TYPE;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final class InstanceHolder {
        private static ImageMediaInfo sInstance = new ImageMediaInfo();
    }
}
