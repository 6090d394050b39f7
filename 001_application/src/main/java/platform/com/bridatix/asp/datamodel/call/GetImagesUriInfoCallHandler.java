/*
 * Looks up the requested record, then collects readable URIs for it and for any duplicates into
 * one Bundle. Three protected hooks (key prefix, media type, projection) let subclasses reuse the
 * flow for other media. putCopyUris decides for each copy which key and URI to add, and the first
 * copy to fill a key keeps it.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.common.util.CursorUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Answers GetImageUriInfo: the URIs by which an image (extra INTENT_ARG_CONTENT_ID) can be read.
 * A copy on the local device gives the local file URI, a copy on a cloud storage the local
 * streaming proxy URI; the duplicates of the image on other devices count as copies. No result
 * when there is no such image.
 */
public class GetImagesUriInfoCallHandler implements CallHandler {
    private static final String PREFIX = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.";
    private static final String[] PROJECTION = {"_id", "device_id", "dup_id", "_data", "full_uri", "source_media_id", "_display_name"};

    /**
     * Subclasses override these three hooks, and call uses them for every extra key, result key
     * and record query.
     */
    protected String getKeyPrefix() {
        return PREFIX;
    }

    protected int getMediaType() {
        return 1;
    }

    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        // A null cursor means no record was found, and the call then answers null rather than an
        // empty Bundle.
        Cursor cursor = MediaUriRequestHelper.getContentRecord(context, extras, getKeyPrefix() + "INTENT_ARG_CONTENT_ID", getMediaType(),
                getProjection(), method);
        if (cursor == null) {
            return null;
        }
        final Bundle result = new Bundle();
        final DataModelSLPF dataModel = DataModelSLPF.getInstance();
        // Both dup_id reads happen before the cursor is closed below, because after close the
        // column could no longer be read.
        final boolean hasDuplicates = !CursorUtils.isNull(cursor, "dup_id");
        final long dupId = CursorUtils.getLong(cursor, "dup_id");
        // The requested record goes first, so its own URIs win over those of any duplicate for the
        // same key.
        putCopyUris(result, cursor, MediaUriRequestHelper.getDeviceFromContentRecord(cursor, dataModel));
        cursor.close();
        if (hasDuplicates) {
            cursor = MediaUriRequestHelper.getBestContentRecord(context, dupId, null, getMediaType(), getProjection(), method);
            if (cursor != null) {
                // The do-while reads the row the cursor already points at before moving on, so the
                // first duplicate record is not skipped.
                do {
                    putCopyUris(result, cursor, MediaUriRequestHelper.getDeviceFromContentRecord(cursor, dataModel));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Puts the URIs of the copy at the cursor's row, unless an earlier copy gave them.
     */
    protected void putCopyUris(Bundle result, Cursor cursor, DeviceSLPF device) {
        final String key;
        final Uri uri;
        if (device == null) {
            return;
        }
        switch (device.getDeviceTransportType()) {
            case LOCAL:
                key = getKeyPrefix() + "KEY_RESULT_LOCAL_FILE_URI";
                uri = MediaUriRequestHelper.buildLocalFileUri(CursorUtils.getString(cursor, "_data"));
                break;
            case WEB_STORAGE:
                key = getKeyPrefix() + "KEY_RESULT_HTTP_PROXY_URI";
                uri = buildProxyUri(cursor, device);
                break;
            default:
                return;
        }
        // Only the first URI for each key is kept: with two cloud copies, the earlier one's proxy
        // URI stays and the later one is dropped.
        if (uri != null && !result.containsKey(key)) {
            result.putParcelable(key, uri);
        }
    }

    protected Uri buildProxyUri(Cursor cursor, DeviceSLPF device) {
        // The extension comes from the display name: "photo.jpg" gives "jpg", while a name with no
        // extension gives an empty one, which is passed on as null.
        final String extension = FilenameUtils.getExtension(CursorUtils.getString(cursor, "_display_name"));
        return MediaUriRequestHelper.buildWebStorageProxyUri(device.getId(), getMediaType(), CursorUtils.getString(cursor, "full_uri"),
                CursorUtils.getString(cursor, "source_media_id"), StringUtils.isEmpty(extension) ? null : extension);
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
