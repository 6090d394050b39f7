/*
 * Keeps name/value rows in the db_integrity table and serves them through getValue, with two
 * caches in front of the database. After an insert, or an update of exactly one row, the written
 * pair is recorded. Inside a transaction it goes into a map held by mediaInfoContext.transaction;
 * otherwise it goes straight into mCachedValues. commitTransaction copies that map into
 * mCachedValues after the base commit, so other callers see values written in a transaction only
 * once it commits. Lookups check the transaction map, then mCachedValues, then query the table and
 * cache what they find.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DbIntegrityMediaInfo extends MediaInfo {

    public static final String TABLE_NAME = "db_integrity";

    /**
     * Only the value column is read, and getValue takes it from index 0.
     */
    private static final String[] GET_VALUE_PROJECTION = new String[]{"value"};

    public static DbIntegrityMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private DbIntegrityMediaInfo() {
    }

    /**
     * Shared cache of name-to-value pairs for the single instance. A key stored with a null value
     * still counts as a hit in getValue, so that name is not read from the table again.
     */
    private final HashMap<String, String> mCachedValues = new HashMap<String, String>();

    @Override
    public Uri getEntryUri(long entryId) {
        // This table offers no per-entry or per-device URI, so callers get null.
        return null;
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.DatabaseIntegrity.CONTENT_URI;
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return null;
    }

    @Override
    public String getQueryTableName(MediaInfoContext context) {
        return TABLE_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.DatabaseIntegrity.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.DatabaseIntegrity.CONTENT_TYPE;
    }

    @Override
    public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
        return null;
    }

    @Override
    public Uri getSourceEntryUri(long recordId) {
        return null;
    }

    @Override
    protected String getDeviceIdColumn() {
        return null;
    }

    @Override
    public long handleInsert(final MediaInfoContext mediaInfoContext, final ContentValues values, final ContentValues origValues) {
        final long recordId;

    	recordId = super.handleInsert(mediaInfoContext, values, origValues);

        // A zero record id means nothing was inserted, so nothing is cached. A name or value
        // missing from ContentValues comes back as null, and putInCache drops a null or empty
        // name.
        if(recordId != 0) {
            final String name = values.getAsString("name");
            final String value = values.getAsString("value");
            putInCache(mediaInfoContext, name, value);
        }

        return recordId;
    }

    @SuppressWarnings("unchecked")
    private void putInCache(final MediaInfoContext mediaInfoContext, final String name, final String value) {
        // Null or empty names are skipped, so neither cache is ever keyed by them.
        if(StringUtils.isNotEmpty(name)) {
            // A write inside a transaction stays in the transaction's own map and reaches
            // mCachedValues only through commitTransaction.
            if(mediaInfoContext.transaction != null) {
                HashMap<String,String> transactionData = (HashMap<String, String>) mediaInfoContext.transaction.getTransactionData(this);
                // The map is created on the first write of each transaction and stored back, so
                // later writes and getValue in the same transaction find it.
                if(transactionData == null) {
                    transactionData = new HashMap<String, String>();
                    mediaInfoContext.transaction.setTransactionData(this, transactionData);
                }

                transactionData.put(name, value);
            }
            else {
                mCachedValues.put(name, value);
            }
        }
    }

    @Override
    public int handleUpdate(final MediaInfoContext mediaInfoContext, final ContentValues values, final String selection, final String[] selectionArgs,
            final long recordId, final ContentValues origValues) {

       final int count = super.handleUpdate(mediaInfoContext, values, selection, selectionArgs, recordId, origValues);

        // Caching happens only when exactly one row changed, because the name and value describe
        // one row. An update of zero or several rows leaves both caches as they are.
        if(count == 1) {
            final String name = values.getAsString("name");
            final String value = values.getAsString("value");
            if(StringUtils.isEmpty(name)) {
                // The updated row's name is not in the values, so drop cached values and let
                // getValue read them from the table again.
                mCachedValues.clear();
                // The current transaction's map is cleared too, since it may hold the old value of
                // the row whose name is unknown.
                if(mediaInfoContext.transaction != null) {
                    final Object transactionData = mediaInfoContext.transaction.getTransactionData(this);
                    if(transactionData instanceof HashMap) {
                        ((HashMap<?, ?>) transactionData).clear();
                    }
                }
            }
            else {
                putInCache(mediaInfoContext, name, value);
            }
        }

        return count;
    }

    @Override
    public void commitTransaction(final ASPMediaStoreProvider contentProvider, final SQLiteDatabase database, final Object transactionData) {
        super.commitTransaction(contentProvider, database, transactionData);
        // Only a HashMap built by putInCache is merged, and its entries overwrite cached values
        // with the same name. Null transaction data, from a transaction that never wrote here,
        // merges nothing.
        if (transactionData instanceof HashMap) {
            @SuppressWarnings("unchecked")
            final HashMap<String, String> data = (HashMap<String, String>) transactionData;
            Set<Map.Entry<String, String>> entrySet = data.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                mCachedValues.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public String getValue(final MediaInfoContext mediaInfoContext, final String key) {
        String result = null;
        boolean foundValue = false;

        // Lookup order is transaction map, shared cache, then table, so a value written earlier in
        // the same transaction wins. Example: mCachedValues holds "k"="1" and the open transaction
        // updated "k" to "2"; getValue returns "2" inside that transaction.
        if(mediaInfoContext.transaction != null) {
            final HashMap<String,String> transactionValues = (HashMap<String, String>) mediaInfoContext.transaction.getTransactionData(this);
            // containsKey is used rather than a null check, so a stored null value ends the
            // search.
            if(transactionValues != null && transactionValues.containsKey(key)) {
                foundValue = true;
                result = transactionValues.get(key);
            }
        }

        if(!foundValue){
            if(mCachedValues.containsKey(key)) {
                foundValue = true;
                result = mCachedValues.get(key);
            }
        }

        if(!foundValue) {
            // Falls back to an exact name match on the table, then returns and caches the first
            // row's value. When no row matches, the result stays null and nothing is cached, so
            // the next call queries again.
            final Cursor cursor = mediaInfoContext.db.query(getInsertUpdateDeleteTableName(), GET_VALUE_PROJECTION, "name=?", new String[] {key}, null, null, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    result = cursor.getString(0);
                    mCachedValues.put(key, result);
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The holder class creates the singleton on the first getInstance call, and JVM class
     * initialisation guarantees it is created once.
     */
    private static final class InstanceHolder {
        private static DbIntegrityMediaInfo sInstance = new DbIntegrityMediaInfo();
    }
}
