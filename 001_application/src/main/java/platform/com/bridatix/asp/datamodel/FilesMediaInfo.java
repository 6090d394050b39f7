/*
 * Describes the all-files media type: its URIs and MIME types, the views it reads and the FILES
 * table it writes. Reads and writes use different names, so rows changed through
 * getInsertUpdateDeleteTableName are seen by queries only through the views. getInstance shares
 * one instance.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * All FILES rows whatever their media type, read with their device's priority and transport
 * through the FILES_DEVICES view.
 */
public class FilesMediaInfo extends BaseMediaFileInfo {
    /**
     * There are two names to read from: the full view returned by getPrivateQueryTableName and the
     * API_ view returned by getPublicQueryTableName.
     */
    static final String VIEW_NAME = "FILES_DEVICES";
    static final String API_VIEW_NAME = "API_FILES";

    public static FilesMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private FilesMediaInfo() {
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, ASPMediaStore.Files.PATH);
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, ASPMediaStore.Files.PATH);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Files.CONTENT_URI;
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
        // Writes go to the FILES table itself, never to either view.
        return "FILES";
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Files.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Files.CONTENT_TYPE;
    }

    private static final class InstanceHolder {
        private static FilesMediaInfo sInstance = new FilesMediaInfo();
    }
}
