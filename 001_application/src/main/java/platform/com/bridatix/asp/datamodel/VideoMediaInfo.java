/*
 * Media type 3 rows are read through the VIDEOS view or its API_ counterpart and written to the
 * shared FILES table. Entry and per-device URIs are built with the "video" media type, and its own
 * logger is handed to the camera-typed base class. A single instance is created on first use.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Videos are FILES rows of media type 3, read through the VIDEOS view.
 */
public class VideoMediaInfo extends BaseCameraTypedMediaInfo {
    static final String VIEW_NAME = "VIDEOS";
    /**
     * The public query table is the VIDEOS view name with an "API_" prefix, "API_VIDEOS".
     */
    static final String API_VIEW_NAME = "API_" + VIEW_NAME;

    private static final Logger LOGGER = LoggerFactory.getLogger(VideoMediaInfo.class);

    public static VideoMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected VideoMediaInfo() {
    }

    @Override
    protected int getMediaType() {
        return 3;
    }

    @Override
    public Uri getEntryUri(long entryId) {
        // Builds the entry URI from the row id and "video", through the SDK's internal URI
        // builder.
        return MediaInfo.buildEntryIdUri(entryId, "video");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "video");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Video.Media.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
    }

    @Override
    protected String getPublicQueryTableName() {
        return API_VIEW_NAME;
    }

    /**
     * Writes go to FILES, which holds every media type, not to the view.
     */
    @Override
    public String getInsertUpdateDeleteTableName() {
        return "FILES";
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Video.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Video.Media.CONTENT_TYPE;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * The holder class creates the single instance on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static VideoMediaInfo sInstance = new VideoMediaInfo();
    }
}
