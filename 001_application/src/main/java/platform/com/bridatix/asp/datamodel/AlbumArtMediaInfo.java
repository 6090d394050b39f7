/*
 * Serves album art as a thumbnail media type, read from the album detail view and held as one
 * instance. getImageInfo looks up an album id under the context's read lock. It returns image info
 * from the first row, in device_priority order, that has a thumbnail URI or thumbnail data, and
 * null when no row does.
 */
package platform.com.bridatix.asp.datamodel;

import android.database.Cursor;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import org.apache.commons.lang3.StringUtils;

public class AlbumArtMediaInfo extends ThumbnailMediaInfo {
    public static AlbumArtMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private AlbumArtMediaInfo() {
    }

    /**
     * The media_type column is the literal 12 rather than a stored value, matching getMediaType,
     * so every row of this projection reports the same type.
     */
    private static final String[] PROJECTION = new String[]{"_id", "12 AS media_type", "album_id", "album", "thumbnail_uri", "thumb_data",
            "thumb_width", "thumb_height", "device_id", "physical_type", "transport_type", "artist_id",
            "source_album_id"};

    @Override
    protected ImageInfo getImageInfo(MediaInfoContext mediaInfoContext, long albumId) {
        Long token = mediaInfoContext.dbLock.readLock();
        try {

            ImageInfo retVal = null;
            String[] projection = getQueryTableProjection();
            // One album id can return several rows, and ordering by device_priority means rows
            // with smaller priority values are tried first.
            final Cursor cursor = mediaInfoContext.db.query(getQueryTableName(mediaInfoContext), projection, "_id=?", new String[]{Long.toString(albumId)}, null, null,
                    "device_priority");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int thumbnailUriColumn = cursor.getColumnIndex("thumbnail_uri");
                    final int thumbDataColumn = cursor.getColumnIndex("thumb_data");
                    do {
                        final String thumbnailUri = cursor.getString(thumbnailUriColumn);
                        final String thumbData = cursor.getString(thumbDataColumn);

                        if (StringUtils.isNotEmpty(thumbnailUri) || StringUtils.isNotEmpty(thumbData)) {
                            retVal = ImageInfo.fromCursor(cursor);
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return (retVal);
        } finally {
            // The lock is released in finally so a failed query still gives up the read lock taken
            // above.
            mediaInfoContext.dbLock.readUnlock(token);
        }
    }

    @Override
    protected String[] getQueryTableProjection() {
        return PROJECTION;
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        return AlbumMediaInfo.VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {

        return null;
    }

    @Override
    public String getEntryContentType() {

        return CloudGatewayMediaStore.Audio.AlbumArt.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {

        return CloudGatewayMediaStore.Audio.AlbumArt.CONTENT_TYPE;
    }

    @Override
    protected int getMediaType() {
        return 12;
    }

    /**
     * Class initialization creates the instance on the first getInstance call, and the JVM runs
     * that initialization once.
     */
    private static final class InstanceHolder {
        private static AlbumArtMediaInfo sInstance = new AlbumArtMediaInfo();
    }
}
