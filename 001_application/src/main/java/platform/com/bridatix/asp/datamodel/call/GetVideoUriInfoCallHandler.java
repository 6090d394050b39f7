/*
 * Keeps the image handler's lookup order but changes how each copy is recorded. Instead of a
 * single URI per key, each copy yields a nested Bundle of URIs. A local copy also adds caption and
 * caption index URIs, read from the two extra projection columns.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.common.util.CursorUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Answers GetVideoUriInfo: as for images, but each way of reading the video is a Bundle of its
 * own, holding the video URI and, for a local copy, its caption files.
 */
public class GetVideoUriInfoCallHandler extends GetImagesUriInfoCallHandler {
    private static final String PREFIX = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.";
    /**
     * Extends the image projection with the two caption columns that the local case reads.
     */
    private static final String[] PROJECTION = {"_id", "device_id", "dup_id", "_data", "full_uri", "source_media_id", "_display_name",
            "caption_uri", "caption_index_uri"};

    @Override
    protected String getKeyPrefix() {
        return PREFIX;
    }

    @Override
    protected int getMediaType() {
        return 3;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected void putCopyUris(Bundle result, Cursor cursor, DeviceSLPF device) {
        final String key;
        final Bundle info = new Bundle();
        if (device == null) {
            return;
        }
        switch (device.getDeviceTransportType()) {
            case LOCAL:
                key = PREFIX + "KEY_RESULT_LOCAL_FILE_INFO";
                putUri(info, "KEY_RESULT_VIDEO_URI", MediaUriRequestHelper.buildLocalFileUri(CursorUtils.getString(cursor, "_data")));
                putUri(info, "KEY_RESULT_CAPTION_URI", MediaUriRequestHelper.buildLocalFileUri(CursorUtils.getString(cursor, "caption_uri")));
                putUri(info, "KEY_RESULT_CAPTION_INDEX_URI",
                        MediaUriRequestHelper.buildLocalFileUri(CursorUtils.getString(cursor, "caption_index_uri")));
                break;
            case WEB_STORAGE:
                key = PREFIX + "KEY_RESULT_HTTP_PROXY_INFO";
                // Cloud copies carry no caption URIs, only the proxy video URI.
                putUri(info, "KEY_RESULT_VIDEO_URI", buildProxyUri(cursor, device));
                break;
            default:
                return;
        }
        // A copy whose URIs all came out null adds nothing, and as with images the first copy to
        // fill a key keeps it.
        if (!info.isEmpty() && !result.containsKey(key)) {
            result.putBundle(key, info);
        }
    }

    /**
     * Skips null URIs and keys every entry with this class's prefix, so the inner keys follow the
     * same form as the outer ones.
     */
    private static void putUri(Bundle info, String key, Uri uri) {
        if (uri != null) {
            info.putParcelable(PREFIX + key, uri);
        }
    }
}
