/*
 * Base for audio media types whose rows come from aggregate queries; it fills in a default GROUP
 * BY, HAVING and projection before handing the query to PublicMediaInfo. It also keeps a bounded
 * cache that maps keys to row ids. Inside a transaction, putInCache writes to a HashMap attached
 * to that transaction, and lookups check the shared cache first and then that map.
 * commitTransaction copies the map into the shared cache, so transaction entries reach the shared
 * cache only through it.
 */
package platform.com.bridatix.asp.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

abstract class AggregateAudioMediaInfo<T> extends PublicMediaInfo {
    private static final String[] JOINED_COLUMN_NAMES = {"source_album_id"};

    protected AggregateAudioMediaInfo() {
    }

    /**
     * This initializer calls getCacheMaxSize while the superclass part is being constructed,
     * before any subclass fields are set, so overrides must return a constant. LruCache rejects a
     * size of zero or less.
     */
    private final LruCache<T, Integer> mCache = new LruCache<T, Integer>(getCacheMaxSize());

    @Override
    public Cursor handleQuery(MediaInfoContext mediaInfoContext, String[] projection, String where, String[] whereArgs, String sortBy, String groupBy, String having,
                              String limit, long requestedDeviceId) {
        if (StringUtils.isEmpty(groupBy)) {

            groupBy = getDefaultGroupBy(mediaInfoContext);
        }

        if (StringUtils.isEmpty(having)) {
            having = getDefaultHaving(mediaInfoContext);
        }

        if (projection == null) {

            projection = getDefaultProjection(mediaInfoContext);

        } else {
            // Only the first "*" is expanded. For example, {"a","*","b"} with the default
            // {"x","y","z"} gives an array of 3-1+3 = 5 entries: {"a","x","y","z","b"}.
            int idx = ArrayUtils.indexOf(projection, "*");

            if (idx >= 0) {
                // expand the "*" entry into the default projection
                String[] temp = getDefaultProjection(mediaInfoContext);
                String[] fixed = new String[projection.length - 1 + temp.length];
                if (idx > 0) {
                    System.arraycopy(projection, 0, fixed, 0, idx);
                }
                System.arraycopy(temp, 0, fixed, idx, temp.length);
                if (idx < projection.length - 1) {
                    System.arraycopy(projection, idx + 1, fixed, temp.length + idx, projection.length - idx - 1);
                }
                projection = fixed;
            }
        }

        return super.handleQuery(mediaInfoContext, projection, where, whereArgs, sortBy, groupBy, having, limit, requestedDeviceId);
    }

    protected abstract String getDefaultGroupBy(MediaInfoContext mediaInfoContext);

    protected abstract String[] getDefaultProjection(MediaInfoContext mediaInfoContext);

    protected abstract int getCacheMaxSize();

    protected String getDefaultHaving(MediaInfoContext mediaInfoContext) {
        return null;
    }

    @Override
    protected String[] getJoinedTableColumnNames() {
        return JOINED_COLUMN_NAMES;
    }

    protected Integer lookupInCache(MediaInfoContext mediaInfoContext, T key) {
        Integer result = mCache.get(key);

        // A miss in the shared cache falls back to values stored earlier in the same transaction,
        // so lookups inside it find the rows it created.
        if (result == null && mediaInfoContext.transaction != null) {

            @SuppressWarnings("unchecked")
            HashMap<T, Integer> transactionData = (HashMap<T, Integer>) mediaInfoContext.transaction.getTransactionData(this);
            if (transactionData != null) {
                result = transactionData.get(key);
            }
        }

        return result;
    }

    protected void putInCache(MediaInfoContext mediaInfoContext, T key, Integer value) {
        if (mediaInfoContext.transaction != null) {

            @SuppressWarnings("unchecked")
            HashMap<T, Integer> transactionData = (HashMap<T, Integer>) mediaInfoContext.transaction.getTransactionData(this);
            if (transactionData == null) {
                transactionData = new HashMap<T, Integer>();
                mediaInfoContext.transaction.setTransactionData(this, transactionData);
            }
            transactionData.put(key, value);
        } else {

            mCache.put(key, value);
        }
    }

    @Override
    public void commitTransaction(ASPMediaStoreProvider provider, SQLiteDatabase db, Object transactionObject) {

        // transactionObject is the map that putInCache attached to the transaction. Its entries
        // are promoted in one pass and replace any shared values stored under the same keys.
        @SuppressWarnings("unchecked")
        HashMap<T, Integer> transactionData = (HashMap<T, Integer>) transactionObject;

        Set<Map.Entry<T, Integer>> entries = transactionData.entrySet();
        for (Map.Entry<T, Integer> entry : entries) {
            mCache.put(entry.getKey(), entry.getValue());
        }
    }

    protected int getCacheSize() {
        return mCache.size();
    }

    protected void removeFromCache(T key) {
        mCache.remove(key);
    }
}
