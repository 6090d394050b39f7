/*
 * Maps the file transfer sessions type to its store URIs, MIME types and the one table it both
 * reads and writes. Each method returns a fixed constant, either from the store's
 * FileTransferSessions definition or from the shared MediaInfo URI builder, and getInstance hands
 * out the single instance.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * The file transfer sessions of the app, one FILE_TRANSFER_SESSIONS row each; a row names its
 * source and target devices rather than one device.
 */
public class FileTransferSessionsMediaInfo extends MediaInfo {
    static final String TABLE_NAME = ASPMediaStore.FileTransferSessions.TABLE_NAME;

    public static FileTransferSessionsMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private FileTransferSessionsMediaInfo() {
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return ASPMediaStore.FileTransferSessions.getEntryUri(entryId);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.FileTransferSessions.CONTENT_URI;
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        // Only the per-device URI is built here, from the device id and this type's path; entry
        // and content URIs come ready-made from the store.
        return MediaInfo.buildDeviceContentUri(deviceId, ASPMediaStore.FileTransferSessions.PATH);
    }

    /**
     * The context is not consulted: queries read the same table that writes change.
     */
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
        return ASPMediaStore.FileTransferSessions.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.FileTransferSessions.CONTENT_TYPE;
    }

    /**
     * No device column is named, though getContentUriForDevice still builds per-device URIs.
     */
    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    /**
     * Holds the single instance, built when getInstance first touches this class; JVM class
     * initialization runs that once, even with many threads.
     */
    private static final class InstanceHolder {
        private static FileTransferSessionsMediaInfo sInstance = new FileTransferSessionsMediaInfo();
    }
}
