/*
 * Keeps the shared keyword list and its URIs under the store's Files.KeywordList path.
 * findOrCreateKeywordRecord turns a keyword into a KEYWORDS id, adding the row when the exact text
 * is not there yet. Unlike the genre lookup it has no cache, so each call queries the table.
 * Queries and writes both use KEYWORDS, and KeywordMapMediaInfo deletes rows from it during orphan
 * cleanup.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * The keyword list: one KEYWORDS row per distinct keyword, shared by the keyword maps of all files.
 */
public class KeywordsMediaInfo extends MediaInfo {
    public static final String TABLE_NAME = "KEYWORDS";

    public static KeywordsMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private KeywordsMediaInfo() {
    }

    /**
     * The id of the KEYWORDS row for the keyword, inserted when there is none; null if the insert
     * fails.
     */
    public Integer findOrCreateKeywordRecord(MediaInfoContext mediaInfoContext, String keyword) {
        // Matches the keyword text exactly; the id of the first matching row is returned.
        final Cursor cursor = mediaInfoContext.db.query(TABLE_NAME, new String[] {"_id"}, "keyword=?", new String[] {keyword}, null, null,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                // The finally block closes the cursor on the early return above as well.
                cursor.close();
            }
        }
        final ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        final long id = mediaInfoContext.db.insert(TABLE_NAME, null, values);
        // Any id of 0 or less counts as failure. For example, an existing keyword with id 7
        // returns 7, a new one inserted as id 12 returns 12, and an insert that reports -1 returns
        // null.
        return (id > 0) ? Integer.valueOf((int) id) : null;
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, ASPMediaStore.Files.KeywordList.PATH);
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Files.KeywordList.CONTENT_URI;
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, ASPMediaStore.Files.KeywordList.PATH);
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
        return ASPMediaStore.Files.KeywordList.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Files.KeywordList.CONTENT_TYPE;
    }

    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    private static final class InstanceHolder {
        private static KeywordsMediaInfo sInstance = new KeywordsMediaInfo();
    }
}
