/*
 * Describes the device table to the media provider. Entry and device URIs use the "device" path,
 * private queries read the DEVICES table, public API queries read the API_DEVICES view, and
 * inserts, updates and deletes go to DEVICES.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public class DeviceMediaInfo extends PublicMediaInfo {

    public static DeviceMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private DeviceMediaInfo() {
    }

    static final String TABLE_NAME = "DEVICES";
    /**
     * Public callers are pointed at this view instead of the raw table.
     */
    static final String API_VIEW_NAME = "API_DEVICES";

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, "device");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "device");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Device.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPublicQueryTableName() {
        return API_VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Device.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Device.CONTENT_TYPE;
    }

    @Override
    public Uri getSourceEntryUri(long recordId) {
        // Devices have no source entry URI, so asking for one throws.
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
        return null;
    }

    @Override
    protected boolean needsQueryTableJoin(MediaInfoContext mediaInfoContext, String[] projection, String selection, String groupBy, String having, String sortOrder) {
        // Returns false for every query, telling the base class that device queries need no join.
        return false;
    }

    @Override
    protected String getDeviceIdColumn() {
        // Null tells the base class that this table has no device id column.
        return null;
    }

    private static final class InstanceHolder {
        private static DeviceMediaInfo sInstance = new DeviceMediaInfo();
    }

}
