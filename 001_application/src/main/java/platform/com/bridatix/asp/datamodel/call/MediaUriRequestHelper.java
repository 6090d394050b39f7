/*
 * Looks up content rows in the ASP media store and builds the URIs through which a media item can
 * be reached: a local file, a local MediaStore entry, a direct HTTP address, an ntcl address or a
 * streaming-proxy URL. The query helpers return a cursor already on its first row, or null when
 * nothing matches, and a non-null cursor is the caller's to close. Proxy URLs come only from a
 * MediaStreamingProxyServer that is registered with the service locator and reports it is up.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.dws.MediaStreamingProxyServer;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

//CHECKSTYLE:OFF
public class MediaUriRequestHelper {
    private static final Logger logger = LoggerFactory.getLogger(MediaUriRequestHelper.class);

    /**
     * Reads device_id from the cursor's current row, so the cursor must already sit on a record,
     * as the two query helpers leave it.
     */
    static DeviceSLPF getDeviceFromContentRecord(Cursor cursor, DataModelSLPF dataModel) {
        int deviceId = CursorUtils.getIntOrThrow(cursor, "device_id");
        return dataModel.getDeviceById(deviceId);
    }

    static Cursor getContentRecord(Context context, Bundle extras, String contentIdExtra, int mediaType,
            String[] projection, String method) {
        // Fails fast with the caller's method name, since Bundle.getLong on a missing key would
        // return 0 and quietly query id 0.
        if (!extras.containsKey(contentIdExtra)) {
            throw new IllegalArgumentException(method + " requires the extra: " + contentIdExtra);
        }
        long contentId = extras.getLong(contentIdExtra);
        logger.trace("::getContentRecord: Content ID {} requested", contentId);

        // Both the id and the media type must match, so an id of another media type finds nothing;
        // e.g. id 42 with type 1 binds "42" and "1".
        String selection = "_id=? AND media_type=?";
        String[] selectionArgs = { Long.toString(contentId), Integer.toString(mediaType) };

        Cursor cursor = context.getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, projection, selection, selectionArgs, null);
        // An empty result is closed here, so the caller never gets an unpositioned cursor.
        if (cursor == null || !cursor.moveToFirst()) {
            logger.debug("::getContentRecord: failed to find content with ID {}", contentId);
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Selects rows that share a dup_id rather than one row id; with no sort order, which duplicate
     * comes first is left to the provider.
     */
    static Cursor getBestContentRecord(Context context, long dup_id, String contentIdExtra, int mediaType,
            String[] projection, String method) {
        logger.trace("::getBestContentRecord: Content ID {} requested", dup_id);

        String selection = "dup_id=? AND media_type=?";
        String[] selectionArgs = { Long.toString(dup_id), Integer.toString(mediaType) };

        Cursor cursor = context.getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null || !cursor.moveToFirst()) {
            logger.debug("::getBestContentRecord: failed to find content with ID {}", dup_id);
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    static Uri buildSameAccessPointUri(String ipAddress, String path, String query) {
        return buildUri("http", ipAddress, 16720, path, query);
    }

    static Uri buildScsUri(String cdssid, String path, String query) {
        return buildUri("ntcl", cdssid, 8080, path, query);
    }

    /**
     * Authority, path and query are set in encoded form, so callers must pass already escaped
     * text.
     */
    private static Uri buildUri(String scheme, String authority, int key, String path, String query) {
        return new Uri.Builder()
                .scheme(scheme)
                .encodedAuthority(authority + ":" + Integer.toString(key))
                .encodedPath(path)
                .encodedQuery(query)
                .build();
    }

    /**
     * The device id is handed to the proxy as its decimal string; null means the proxy is missing
     * or down.
     */
    static Uri buildWebStorageProxyUri(int deviceId, int mediaType, String sourceDeviceId, String streamDetails, String cdssid) {
        MediaStreamingProxyServer uriGenerator = getUriGenerator();
        return uriGenerator == null ? null : Uri.parse(uriGenerator.buildCloudStreamUrl(String.valueOf(deviceId), mediaType,
                sourceDeviceId, streamDetails, cdssid));
    }

    static Uri buildSlinkProxyUri(String cdssid, String streamDetails, String contentType) {
        MediaStreamingProxyServer uriGenerator = getUriGenerator();
        return uriGenerator == null ? null : Uri.parse(uriGenerator.buildNtsStreamUrl(cdssid, streamDetails, contentType));
    }

    private static MediaStreamingProxyServer getUriGenerator() {
        MediaStreamingProxyServer uriGenerator = ServiceLocatorSLPF.get(MediaStreamingProxyServer.class);
        // A registered server that is not yet up is treated like an absent one, so both proxy
        // builders return null without calling Uri.parse.
        if (uriGenerator == null) {
            logger.debug("::buildWebStorageProxyUri: MediaStreamingProxyServer does not exist yet. Returning null");
        } else if (!uriGenerator.isServerUp()) {
            logger.debug("::buildWebStorageProxyUri: MediaStreamingProxyServer exists, but is not ready. Returning null");
            uriGenerator = null;
        }
        return uriGenerator;
    }

    public static Uri buildLocalFileUri(String path) {
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
    }

    /**
     * Only types 1, 2 and 3 map to the external images, audio and video tables; any other type or
     * an id of 0 or less gives null, e.g. (3, 17) gives the video table URI ending in /17.
     */
    public static Uri buildLocalMediaStoreUri(int mediaType, long contentId) {
        Uri baseUri = null;
        switch (mediaType) {
            case 1:
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2:
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3:
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
        }
        return baseUri == null || contentId <= 0 ? null : baseUri.buildUpon().appendPath(String.valueOf(contentId)).build();
    }
}
