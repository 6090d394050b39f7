/*
 * Serves thumbnails for media rows whose subclasses supply the row lookup, the projection and the
 * media type. openFile loads the row's ImageInfo, applies the requested size and then branches on
 * the row's transport type. Web storage rows are fetched from the device's cloud plug-in, local
 * rows go through LocalThumbnailGetter with the URI's cache flags, and any other transport is
 * refused. handleQuery only reports the sizes of an already cached thumbnail and never builds one.
 * Thumbnails have no URIs of their own, so the URI builders throw.
 */
package platform.com.bridatix.asp.datamodel;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import platform.com.bridatix.asp.media.AspThumbnailCache;
import platform.com.bridatix.asp.media.LocalThumbnailGetter;
import uicommon.com.bridatix.asp.util.FileImageInfo;

/**
 * Serves the thumbnail of one media row through openFile: "<type>/entry/<id>?width&height
 * [&skip_cache_get][&skip_cache_put][&cache_only][&group_id]". Thumbnails are read-only.
 */
public abstract class ThumbnailMediaInfo extends MediaInfo {

    /**
     * Returns null when the row does not exist; openFile turns that into FileNotFoundException.
     */
    protected abstract ImageInfo getImageInfo(MediaInfoContext mediaInfoContext, long id);

    protected abstract String[] getQueryTableProjection();

    protected abstract int getMediaType();

    /**
     * The first row of the query table with the given id, or null.
     */
    protected ImageInfo queryImageInfo(MediaInfoContext mediaInfoContext, long id) {
        // The provider's read lock is held around the query and released in finally with the same
        // token, even if the query throws.
        final Long token = mediaInfoContext.dbLock.readLock();
        try {
            ImageInfo result = null;
            final Cursor cursor = mediaInfoContext.db.query(getQueryTableName(mediaInfoContext), getQueryTableProjection(), "_id=?",
                    new String[] {Long.toString(id)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used; ImageInfo is built from the subclass
                    // projection and this class's media type.
                    result = ImageInfo.fromCursor(cursor, getMediaType());
                }
                cursor.close();
            }
            return result;
        } finally {
            mediaInfoContext.dbLock.readUnlock(token);
        }
    }

    /**
     * The thumbnail's entry in the provider's file cache, in the columns and order that the SDK reads (by name, or by
     * index as ThumbnailUtility's projection lists them): the size it was asked at, the size of the cached thumbnail and
     * the full image's. No row when none is cached: the caller opens the file.
     */
    @Override
    public Cursor handleQuery(MediaInfoContext mediaInfoContext, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String groupBy, String having, String limit, long id) {
        // Always returns a cursor, never null; it is empty when nothing is cached.
        final MatrixCursor cursor = new MatrixCursor(new String[] {"width", "height", "thumb_width", "thumb_height", "full_width", "full_height"});
        // The cache is looked up by row id and media type only, so the requested width and height
        // do not select an entry.
        final FileImageInfo cached = AspThumbnailCache.getInstance(mediaInfoContext.provider.getContext()).getCachedOnly(id, getMediaType());
        if (cached != null) {
            final ImageInfo info = cached.getImageInfo();
            cursor.addRow(new Object[] {info.getDesiredWidth(), info.getDesiredHeight(), info.getThumbWidth(), info.getThumbHeight(),
                    info.getFullWidth(), info.getFullHeight()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(MediaInfoContext mediaInfoContext, long id) throws FileNotFoundException, InterruptedException {
        final ImageInfo imageInfo = getImageInfo(mediaInfoContext, id);
        if (imageInfo == null) {
            throw new FileNotFoundException("No thumbnail for " + mediaInfoContext.uri);
        }
        final Uri uri = mediaInfoContext.uri;
        // The size is set before the transport branch so that both paths see it. For example,
        // "?width=320" gives 320, and no width gives the default; values beyond int range are
        // truncated by the cast.
        imageInfo.setDesiredWidth((int) getParameter(uri, "width", ASPMediaStore.DEFAULT_THUMBNAIL_WIDTH));
        imageInfo.setDesiredHeight((int) getParameter(uri, "height", ASPMediaStore.DEFAULT_THUMBNAIL_HEIGHT));
        // Cloud rows are handled first; only LOCAL rows reach the local getter.
        if (imageInfo.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
            return openCloudThumbnail(mediaInfoContext, imageInfo);
        }
        if (imageInfo.getDeviceTransportType() != CloudGatewayDeviceTransportType.LOCAL) {
            throw new FileNotFoundException("Thumbnail of a remote device is not available for " + uri);
        }
        // getBooleanQueryParameter gives false when the parameter is absent, and also for "false"
        // or "0". So "skip_cache_get=1" turns cache reads off, and a missing flag leaves them on.
        final boolean cacheOnly = uri.getBooleanQueryParameter("cache_only", false);
        final ParcelFileDescriptor result = new LocalThumbnailGetter(imageInfo).openThumbnailFileDescriptor(mediaInfoContext.provider,
                !uri.getBooleanQueryParameter("skip_cache_get", false), !uri.getBooleanQueryParameter("skip_cache_put", false), cacheOnly,
                getParameter(uri, "group_id", 0));
        // A null descriptor from the getter is reported as a missing file rather than returned.
        if (result == null) {
            throw new FileNotFoundException("No thumbnail for " + uri);
        }
        return result;
    }

    /**
     * The thumbnail that the cloud's plug-in serves, through a copy in the provider's cache that goes once it is open.
     */
    private static ParcelFileDescriptor openCloudThumbnail(MediaInfoContext mediaInfoContext, ImageInfo imageInfo) throws FileNotFoundException {
        // An unknown device and a device without a plug-in both end in FileNotFoundException.
        final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(imageInfo.getDeviceId());
        final CloudStorageSync plugin = (device == null) ? null : device.getCloudStorageSync();
        if (plugin == null) {
            throw new FileNotFoundException("No plug-in loaded for " + mediaInfoContext.uri);
        }
        // The preferred size is set on the plug-in before getThumbnail so that the fetch can use
        // it.
        plugin.setPreferredThumbnailSize(imageInfo.getDesiredWidth(), imageInfo.getDesiredHeight());
        File copy = null;
        // try-with-resources closes the stream on every path and skips closing when it is null.
        try (InputStream in = plugin.getThumbnail(imageInfo)) {
            if (in == null) {
                // FileNotFoundException is an IOException, so this one is caught below and
                // rethrown with the "Could not read" message.
                throw new FileNotFoundException("No thumbnail for " + mediaInfoContext.uri);
            }
            // The temporary file goes in the app's cache directory; with a null suffix, its name
            // ends in ".tmp".
            copy = File.createTempFile("cloudthumb", null, mediaInfoContext.provider.getContext().getCacheDir());
            FileUtils.copyInputStreamToFile(in, copy);
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException("Could not read the thumbnail for " + mediaInfoContext.uri + ": " + e.getMessage());
        } finally {
            // copy is still null when the failure comes before the file is created, which
            // deleteQuietly accepts.
            FileUtils.deleteQuietly(copy);
        }
    }

    private static long getParameter(Uri uri, String name, long defaultValue) {
        final String value = uri.getQueryParameter(name);
        // A non-numeric value throws NumberFormatException, which is unchecked and leaves openFile
        // uncaught.
        return (value == null) ? defaultValue : Long.parseLong(value);
    }

    /**
     * Thumbnails are reached only through the URI patterns the provider maps to them, so this
     * builder and the two below always throw.
     */
    @Override
    public Uri getEntryUri(long entryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Thumbnails are open to public API callers, unlike the MediaInfo default.
     */
    @Override
    public boolean isPublicApi() {
        return true;
    }
}
