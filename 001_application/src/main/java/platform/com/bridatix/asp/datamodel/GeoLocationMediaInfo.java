/*
 * Maps the geolocation type to its store URIs and MIME types and to GEO_LOCATION, the one table
 * that both queries and writes use. Entry and content URIs come from the store's GeoLocation
 * definition and the per-device URI from the shared builder. getInstance hands out the single
 * instance.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * The places known from the geolocation of the files, one GEO_LOCATION row each.
 */
public class GeoLocationMediaInfo extends MediaInfo {
    static final String TABLE_NAME = "GEO_LOCATION";

    public static GeoLocationMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private GeoLocationMediaInfo() {
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return ASPMediaStore.GeoLocation.getEntryUri(entryId);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.GeoLocation.CONTENT_URI;
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, ASPMediaStore.GeoLocation.PATH);
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        return TABLE_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.GeoLocation.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.GeoLocation.CONTENT_TYPE;
    }

    /**
     * No device column is named, though getContentUriForDevice still builds per-device URIs.
     */
    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    /**
     * Built once, on the first getInstance call, by JVM class initialization.
     */
    private static final class InstanceHolder {
        private static GeoLocationMediaInfo sInstance = new GeoLocationMediaInfo();
    }
}
