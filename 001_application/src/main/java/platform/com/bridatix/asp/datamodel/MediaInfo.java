package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.FileNotFoundException;
import java.util.List;

import platform.com.bridatix.asp.util.TokenBasedReadWriteLock;

/**
 * Maps one media type of ASPMediaStoreProvider to its table or view: the provider hands each
 * query, insert, update and delete for the type's URIs to its MediaInfo.
 */
public abstract class MediaInfo {

    /**
     * What one provider operation works on: the provider, its open database, the URI and its
     * matched pattern, the open batch transaction (or null) and the provider's lock.
     */
    public static class MediaInfoContext {
        public final ASPMediaStoreProvider provider;
        public final SQLiteDatabase db;
        public final Uri uri;
        public final int uriPattern;
        public final ASPMediaStoreProvider.ASPMediaStoreProviderTransaction transaction;
        public final TokenBasedReadWriteLock<Long> dbLock;

        public MediaInfoContext(ASPMediaStoreProvider provider, SQLiteDatabase db, Uri uri, int uriPattern, TokenBasedReadWriteLock<Long> dbLock) {
            this(provider, db, uri, uriPattern, null, dbLock);
        }

        public MediaInfoContext(ASPMediaStoreProvider provider, SQLiteDatabase db, Uri uri, int uriPattern,
                ASPMediaStoreProvider.ASPMediaStoreProviderTransaction transaction, TokenBasedReadWriteLock<Long> dbLock) {
            this.provider = provider;
            this.db = db;
            this.uri = uri;
            this.uriPattern = uriPattern;
            this.transaction = transaction;
            this.dbLock = dbLock;
        }
    }

    public static Uri buildEntryIdUri(long entryId, String mediaType) {
        return CloudGatewayMediaStore.buildUriInternally(entryId, mediaType);
    }

    public static Uri buildDeviceContentUri(long deviceId, String mediaType) {
        return Uri.withAppendedPath(CloudGatewayMediaStore.buildContentUri(mediaType), "device/" + deviceId);
    }

    public abstract Uri getEntryUri(long entryId);

    public abstract Uri getContentUri();

    public abstract Uri getContentUriForDevice(long deviceId);

    public abstract String getQueryTableName(MediaInfoContext mediaInfoContext);

    public abstract String getInsertUpdateDeleteTableName();

    public abstract String getEntryContentType();

    public abstract String getContentType();

    public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
        return null;
    }

    public Uri getSourceEntryUri(long recordId) {
        return null;
    }

    /**
     * The column that ties a row to its device, or null where rows have none.
     */
    protected String getDeviceIdColumn() {
        return "device_id";
    }

    public boolean isPublicApi() {
        return false;
    }

    /**
     * The media_type value that the provider adds to updates and deletes on shared tables, or null.
     */
    public String getFilteredMediaTypeArg() {
        return null;
    }

    public Cursor handleQuery(MediaInfoContext mediaInfoContext, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String groupBy, String having, String limit, long id) {
        return queryTable(mediaInfoContext, getQueryTableName(mediaInfoContext), projection, selection, selectionArgs, sortOrder, groupBy,
                having, limit);
    }

    protected Cursor queryTable(MediaInfoContext mediaInfoContext, String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
        return mediaInfoContext.db.query(table, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public long handleInsert(MediaInfoContext mediaInfoContext, ContentValues values, ContentValues origValues) {
        return mediaInfoContext.db.insert(getInsertUpdateDeleteTableName(), null, values);
    }

    public int handleUpdate(MediaInfoContext mediaInfoContext, ContentValues values, String selection, String[] selectionArgs, long id,
            ContentValues origValues) {
        return mediaInfoContext.db.update(getInsertUpdateDeleteTableName(), values, selection, selectionArgs);
    }

    public int handleDelete(MediaInfoContext mediaInfoContext, String selection, String[] selectionArgs, boolean deleteFromCloud) {
        return mediaInfoContext.db.delete(getInsertUpdateDeleteTableName(), selection, selectionArgs);
    }

    /**
     * Removes rows that nothing refers to any more; only the aggregate tables have such rows.
     */
    public int handleOrphanCleanup(MediaInfoContext mediaInfoContext, String selection, String[] selectionArgs, int deviceId) {
        return 0;
    }

    /**
     * Adds to deviceIds the ids of the devices whose rows match the selection, as the query table
     * shows them.
     */
    public void getAffectedDeviceIds(MediaInfoContext mediaInfoContext, String selection, String[] selectionArgs, List<String> deviceIds) {
        final String column = getDeviceIdColumn();
        if (column == null) {
            return;
        }
        final Cursor cursor = mediaInfoContext.db.query(true, getQueryTableName(mediaInfoContext), new String[] {column}, selection,
                selectionArgs, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String deviceId = cursor.getString(0);
                    if (deviceId != null && !deviceIds.contains(deviceId)) {
                        deviceIds.add(deviceId);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public ParcelFileDescriptor openFile(MediaInfoContext mediaInfoContext, long rowId) throws FileNotFoundException, InterruptedException {
        throw new FileNotFoundException("No file for " + mediaInfoContext.uri);
    }

    public void commitTransaction(ASPMediaStoreProvider provider, SQLiteDatabase db, Object transactionData) {
    }

    public void failedTransaction(ASPMediaStoreProvider provider, SQLiteDatabase db, Object transactionData) {
    }
}
