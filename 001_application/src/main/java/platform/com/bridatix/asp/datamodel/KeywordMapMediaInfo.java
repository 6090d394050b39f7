/*
 * Describes the file keyword map: URIs and MIME types under the store's Files.Keywords path, the
 * FILE_KEYWORD_DETAIL view for queries and KEYWORD_MAP for writes. It is marked as public API and
 * is extended by ImageKeywordMapMediaInfo, which only swaps the query view; that is why the
 * constructor is protected. Its orphan cleanup reaches into the KEYWORDS table owned by
 * KeywordsMediaInfo.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * The keywords of all files: rows of KEYWORD_MAP, read through FILE_KEYWORD_DETAIL. The typed
 * subclasses read the detail view of their media type.
 */
public class KeywordMapMediaInfo extends MediaInfo {
    public static final String TABLE_NAME = "KEYWORD_MAP";
    public static final String VIEW_NAME = "FILE_KEYWORD_DETAIL";

    public static KeywordMapMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected KeywordMapMediaInfo() {
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, ASPMediaStore.Files.Keywords.PATH);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Files.Keywords.CONTENT_URI;
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, ASPMediaStore.Files.Keywords.PATH);
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        return VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Files.Keywords.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Files.Keywords.CONTENT_TYPE;
    }

    @Override
    public boolean isPublicApi() {
        return true;
    }

    /**
     * KEYWORD_MAP rows carry no device id.
     */
    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    /**
     * Deletes the keywords that no file refers to any more.
     */
    @Override
    public int handleOrphanCleanup(MediaInfoContext mediaInfoContext, String where, String[] whereArgs, int deviceId) {
        // The target is the shared KEYWORDS list, not KEYWORD_MAP, and the rows to delete come
        // from the KEYWORD_ORPHANS view. The where arguments and the device id play no part, and
        // the number of deleted keywords is returned.
        return mediaInfoContext.db.delete(KeywordsMediaInfo.TABLE_NAME, "_id IN (SELECT _id FROM KEYWORD_ORPHANS)", null);
    }

    private static final class InstanceHolder {
        private static KeywordMapMediaInfo sInstance = new KeywordMapMediaInfo();
    }
}
