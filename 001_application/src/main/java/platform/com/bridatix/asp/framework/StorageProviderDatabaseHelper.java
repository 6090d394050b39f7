/*
 * Keeps a local SQLite catalogue of storage providers, one row per provider in the providers
 * table, plus a key/value meta table, behind one process-wide helper obtained through getInstance.
 * Writes go through storageInfoToColumnBuilder, which flattens a StorageProviderInfo into
 * ContentValues. Reads come back through mapCursorToObject, which fills a fresh
 * StorageProviderInfo from a cursor row selected with PROVIDER_SELECT_COLUMNS. Most public
 * accessors are synchronized on the helper, so calls from different threads run one at a time
 * against the shared database. A master-reset broadcast empties both tables while leaving the
 * schema in place.
 */
package platform.com.bridatix.asp.framework;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for handling access to the local storage providers table.
 */
public class StorageProviderDatabaseHelper extends SQLiteOpenHelper {
    private static final Logger logger = LoggerFactory.getLogger(StorageProviderDatabaseHelper.class);
    private static final String DATABASE_NAME = "sp.db";
    private static final String TABLE_STORAGE_PROVIDER = "providers";
    private static final String TABLE_META = "meta";
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it triggers onUpgrade on existing
     * installs, so each new column needs both an entry in onCreate and a matching "oldVersion < N"
     * step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 16;

    // Column names
    private static final String KEY_ID = "id";
    private static final String NAME_KEY = "nameKey";
    private static final String SPNAME = "spName";
    private static final String TYPE_KEY = "typeKey";
    private static final String IS_OAUTH = "isOAuth";
    private static final String LOGIN_STATUS = "loginStatus";
    private static final String MAIN = "main";
    private static final String LOCATION = "location";
    private static final String JARNAME = "jarname";
    private static final String SMALL_ICON = "smallIcon";
    private static final String MIDDLE_ICON = "middleIcon";
    private static final String LARGE_ICON = "largeIcon";
    private static final String LOGO_ICON = "logoIcon";
    private static final String VERSION_ON_SERVER = "versionOnServer";
    private static final String VERSION_ON_DEVICE = "versionOnDevice";
    private static final String SUPPORTS_SIGNUP = "supportsSignup";
    private static final String COUNTRY = "country";
    private static final String META_KEY = "key";
    private static final String META_VALUE = "value";
    private static final String MD5_SUM = "md5sum";
    private static final String API_VERSION_ON_DEVICE = "apiOnDevice";
    private static final String API_VERSION_ON_SERVER = "apiOnServer";
    private static final String FILESIZE = "filesize";
    private static final String SORT_KEY = "sort_key";
    private static final String SMALL_ICON_WHITE_THEME = "smallIconWhiteTheme";
    private static final String SMALL_ICON_BLACK_THEME = "smallIconBlackTheme";
    private static final String IS_FORBIDDEN = "is_forbidden";
    private static final String OAUTH_WEBVIEW_JS = "oAuthWebViewJS";
    private static final String MAX_NUM_TX_CONN = "max_num_tx_conn";
    private static final String DISPLAY_ORDER = "displayOrder";

    /**
     * Columns read back for provider lookups; every column that mapCursorToObject asks for by name
     * must be listed here. TYPE_KEY and DISPLAY_ORDER are not included, so objects loaded by this
     * helper never carry those values.
     */
    private static final String[] PROVIDER_SELECT_COLUMNS = new String[]{
            KEY_ID, NAME_KEY, SPNAME, IS_OAUTH, LOGIN_STATUS, MAIN, LOCATION, JARNAME,
            SMALL_ICON, MIDDLE_ICON, LARGE_ICON, LOGO_ICON, VERSION_ON_SERVER, VERSION_ON_DEVICE,
            SUPPORTS_SIGNUP, COUNTRY, MD5_SUM, API_VERSION_ON_SERVER, API_VERSION_ON_DEVICE,
            FILESIZE, SORT_KEY, SMALL_ICON_WHITE_THEME, SMALL_ICON_BLACK_THEME, IS_FORBIDDEN,
            MAX_NUM_TX_CONN, OAUTH_WEBVIEW_JS
    };

    /**
     * Lazily created single instance, guarded by the static synchronized getInstance.
     */
    private static StorageProviderDatabaseHelper sInstance;

    /**
     * Registered once in the constructor, so a master-reset broadcast clears the provider and meta
     * rows for as long as the singleton lives.
     */
    private final BroadcastReceiver masterResetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("masterReset");
            reset();
        }
    };

    private StorageProviderDatabaseHelper(Context context) {
        // The application context is handed to SQLiteOpenHelper, so the long-lived singleton does
        // not keep a reference to whatever shorter-lived context the caller passed in.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Only broadcasts sent in-process through LocalBroadcastManager reach this receiver; a
        // system-wide broadcast with the same action does not.
        LocalBroadcastManager.getInstance(context).registerReceiver(masterResetBroadcastReceiver, new IntentFilter(IASPApplication2.BROADCAST_MASTER_RESET));
    }

    /**
     * Rejects a null context even when the instance already exists. The first non-null context
     * creates the helper and later contexts are ignored.
     */
    public synchronized static StorageProviderDatabaseHelper getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new StorageProviderDatabaseHelper(context);
        }
        return sInstance;
    }

    /**
     * Versions below 11 are rebuilt from scratch through onDowngrade, losing every row. From 11
     * on, each block is a separate if rather than else-if, so the steps accumulate while existing
     * rows are kept. Example: oldVersion 13 runs the 14, 15 and 16 steps, adding
     * smallIconWhiteTheme, smallIconBlackTheme, is_forbidden, max_num_tx_conn and oAuthWebViewJS
     * in that order. Columns added this way hold NULL in rows that existed before the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgrade paths
        if (oldVersion < 11) {
            onDowngrade(db, oldVersion, newVersion);
        } else {
            if (oldVersion < 12) {
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, FILESIZE + " INTEGER");
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, API_VERSION_ON_DEVICE + " INTEGER");
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, API_VERSION_ON_SERVER + " INTEGER");
            }
            if (oldVersion < 13) {
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, SORT_KEY + " INTEGER");
            }
            if (oldVersion < 14) {
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, SMALL_ICON_WHITE_THEME + " TEXT");
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, SMALL_ICON_BLACK_THEME + " TEXT");
            }
            if (oldVersion < 15) {
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, IS_FORBIDDEN + " INTEGER");
            }
            if (oldVersion < 16) {
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, MAX_NUM_TX_CONN + " INTEGER");
                addColumnToTable(db, TABLE_STORAGE_PROVIDER, OAUTH_WEBVIEW_JS + " TEXT");
            }
        }
    }

    /**
     * Issues one ALTER TABLE ... ADD COLUMN per call; columnDef carries the name and SQL type
     * together, e.g. "filesize INTEGER". SQLite rejects adding a column that already exists, so
     * each step must run only for versions that lack it.
     */
    private void addColumnToTable(final SQLiteDatabase db, final String tableName, final String columnDef) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnDef + ";");
    }

    /**
     * Also reached from onUpgrade for versions below 11. It drops both tables and recreates them,
     * so every stored provider and meta entry is discarded.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORAGE_PROVIDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_META);
        this.onCreate(db);
    }

    /**
     * The providers table enforces UNIQUE on nameKey, so inserting a second row with the same name
     * fails and SQLiteDatabase.insert returns -1 instead of throwing. The meta table has no
     * uniqueness on its key column; saveOrUpdateMetaData keeps one row per key by checking before
     * it inserts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_FOLDERS_TABLE = "CREATE TABLE " + TABLE_STORAGE_PROVIDER + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NAME_KEY + " TEXT,"
                + SPNAME + " TEXT,"
                + DISPLAY_ORDER + " INTEGER, "
                + TYPE_KEY + " TEXT,"
                + IS_OAUTH + " INTEGER,"
                + LOGIN_STATUS + " INTEGER,"
                + MAIN + " TEXT,"
                + LOCATION + " TEXT,"
                + JARNAME + " TEXT,"
                + MD5_SUM + " TEXT,"
                + FILESIZE + " INTEGER,"
                + SMALL_ICON + " TEXT,"
                + MIDDLE_ICON + " TEXT,"
                + LARGE_ICON + " TEXT,"
                + LOGO_ICON + " TEXT,"
                + VERSION_ON_SERVER + " TEXT,"
                + VERSION_ON_DEVICE + " TEXT,"
                + API_VERSION_ON_SERVER + " INTEGER,"
                + API_VERSION_ON_DEVICE + " INTEGER,"
                + SUPPORTS_SIGNUP + " INTEGER,"
                + COUNTRY + " TEXT,"
                + SORT_KEY + " INTEGER,"
                + SMALL_ICON_WHITE_THEME + " TEXT,"
                + SMALL_ICON_BLACK_THEME + " TEXT,"
                + IS_FORBIDDEN + " INTEGER,"
                + MAX_NUM_TX_CONN + " INTEGER,"
                + OAUTH_WEBVIEW_JS + " TEXT,"
                + " UNIQUE"
                + " (nameKey)" + ")";
        db.execSQL(CREATE_FOLDERS_TABLE);

        String CREATE_META_TABLE = "CREATE TABLE " + TABLE_META + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + META_KEY + " TEXT,"
                + META_VALUE + " TEXT" + ")";
        db.execSQL(CREATE_META_TABLE);
    }

    /**
     * Deletes every row but keeps the tables. Because the id column is AUTOINCREMENT, SQLite keeps
     * its sequence, so new rows get ids above the previous maximum instead of restarting at 1. It
     * is called from the master-reset receiver and is not synchronized on the helper.
     */
    public void reset() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_STORAGE_PROVIDER);
        db.execSQL("DELETE FROM " + TABLE_META);
    }

    /**
     * Every column except a null type is written on every save, including update. Any other null
     * getter value therefore overwrites the stored value with NULL.
     */
    private void storageInfoToColumnBuilder(StorageProviderInfo storageProviderInfo, ContentValues values) {
        String name = storageProviderInfo.getName();
        // nameKey is the column under the UNIQUE constraint, so two infos with the same name
        // cannot both be inserted.
        values.put(NAME_KEY, name);
        values.put(SPNAME, storageProviderInfo.getSpName());
        if (storageProviderInfo.getType() != null) {
            values.put(TYPE_KEY, storageProviderInfo.getType());
        }
        values.put(IS_OAUTH, storageProviderInfo.isOAuth());
        values.put(LOGIN_STATUS, storageProviderInfo.isLoginStatus());
        values.put(MAIN, storageProviderInfo.getMain());
        values.put(LOCATION, storageProviderInfo.getLocation());
        values.put(JARNAME, storageProviderInfo.getJarName());
        values.put(MD5_SUM, storageProviderInfo.getMd5sum());
        values.put(FILESIZE, storageProviderInfo.getFilesize());
        values.put(SMALL_ICON, storageProviderInfo.getSmallIconUrl());
        values.put(MIDDLE_ICON, storageProviderInfo.getMedIconUrl());
        values.put(LARGE_ICON, storageProviderInfo.getLargeIconUrl());
        values.put(LOGO_ICON, storageProviderInfo.getLogoUrl());
        values.put(VERSION_ON_SERVER, storageProviderInfo.getVersionOnServer());
        values.put(VERSION_ON_DEVICE, storageProviderInfo.getVersionOnDevice());
        values.put(API_VERSION_ON_DEVICE, storageProviderInfo.getApiVersionOnDevice());
        values.put(API_VERSION_ON_SERVER, storageProviderInfo.getApiVersionOnServer());
        values.put(SUPPORTS_SIGNUP, storageProviderInfo.getSupportSignUp());
        values.put(COUNTRY, storageProviderInfo.getCountry());
        values.put(SORT_KEY, storageProviderInfo.getSortKey());
        values.put(SMALL_ICON_WHITE_THEME, storageProviderInfo.getSmallIconWhiteThemeUrl());
        values.put(SMALL_ICON_BLACK_THEME, storageProviderInfo.getSmallIconBlackThemeUrl());
        values.put(IS_FORBIDDEN, storageProviderInfo.getForbidden());
        values.put(MAX_NUM_TX_CONN, storageProviderInfo.getMaxNumTxConn());
        values.put(OAUTH_WEBVIEW_JS, storageProviderInfo.getOAuthWebViewJS());
    }

    /**
     * Expects a cursor already positioned on a row and built with PROVIDER_SELECT_COLUMNS; a
     * column missing from the projection gives index -1 and the read fails. Cursor.getInt returns
     * 0 for a NULL value, so a NULL isOAuth, loginStatus or supportsSignup maps to false, and NULL
     * api versions or sort key map to 0.
     */
    private void mapCursorToObject(Cursor cursor, StorageProviderInfo spInfo) {
        spInfo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        spInfo.setName(cursor.getString(cursor.getColumnIndex(NAME_KEY)));
        spInfo.setSpName(cursor.getString(cursor.getColumnIndex(SPNAME)));
        if (cursor.getInt(cursor.getColumnIndex(IS_OAUTH)) != 0) {
            spInfo.setOAuth(true);
        } else {
            spInfo.setOAuth(false);
        }
        if (cursor.getInt(cursor.getColumnIndex(LOGIN_STATUS)) != 0) {
            spInfo.setLoginStatus(true);
        } else {
            spInfo.setLoginStatus(false);
        }
        spInfo.setSmallIconUrl(cursor.getString(cursor.getColumnIndex(SMALL_ICON)));
        spInfo.setMedIconUrl(cursor.getString(cursor.getColumnIndex(MIDDLE_ICON)));
        spInfo.setLargeIconUrl(cursor.getString(cursor.getColumnIndex(LARGE_ICON)));
        spInfo.setLogoUrl(cursor.getString(cursor.getColumnIndex(LOGO_ICON)));
        spInfo.setMain(cursor.getString(cursor.getColumnIndex(MAIN)));
        spInfo.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
        spInfo.setJarName(cursor.getString(cursor.getColumnIndex(JARNAME)));
        spInfo.setMd5sum(cursor.getString(cursor.getColumnIndex(MD5_SUM)));
        spInfo.setFilesize(cursor.getLong(cursor.getColumnIndex(FILESIZE)));
        spInfo.setVersionOnServer(cursor.getString(cursor.getColumnIndex(VERSION_ON_SERVER)));
        spInfo.setVersionOnDevice(cursor.getString(cursor.getColumnIndex(VERSION_ON_DEVICE)));
        spInfo.setApiVersionOnDevice(cursor.getInt(cursor.getColumnIndex(API_VERSION_ON_DEVICE)));
        spInfo.setApiVersionOnServer(cursor.getInt(cursor.getColumnIndex(API_VERSION_ON_SERVER)));
        spInfo.setSortKey(cursor.getInt(cursor.getColumnIndex(SORT_KEY)));
        spInfo.setSmallIconWhiteThemeUrl(cursor.getString(cursor.getColumnIndex(SMALL_ICON_WHITE_THEME)));
        spInfo.setSmallIconBlackThemeUrl(cursor.getString(cursor.getColumnIndex(SMALL_ICON_BLACK_THEME)));
        spInfo.setForbidden(CursorUtils.getBoolean(cursor, IS_FORBIDDEN));
        spInfo.setMaxNumTxConn(CursorUtils.getInt(cursor, MAX_NUM_TX_CONN));
        spInfo.setOAuthWebViewJS(CursorUtils.getString(cursor, OAUTH_WEBVIEW_JS));

        if (cursor.getInt(cursor.getColumnIndex(SUPPORTS_SIGNUP)) != 0) {
            spInfo.setSupportsSignUp(true);
        } else {
            spInfo.setSupportsSignUp(false);
        }
        spInfo.setCountry(cursor.getString(cursor.getColumnIndex(COUNTRY)));
    }

    /**
     * Returns true as soon as one provider row has is_forbidden equal to 0; an empty table gives
     * false. Rows where is_forbidden is NULL, as left by the version 15 upgrade, fail the SQL "=
     * 0" test and do not count.
     */
    public synchronized boolean canClientAddStorage() {
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor =
                db.query(TABLE_STORAGE_PROVIDER, PROVIDER_SELECT_COLUMNS, IS_FORBIDDEN + " = 0", null, null, null, null, null);
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }

    /**
     * Passes the caller's projection, selection, arguments and sort order straight to the
     * providers table and hands back the open cursor, which the caller must close.
     */
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_STORAGE_PROVIDER, projection, selection, selectionArgs, null, null, sortOrder, null);
        return cursor;
    }

    /**
     * Matches the argument against the spName column, not nameKey, and returns the first matching
     * row or null. A null or empty name returns null without touching the database. With no sort
     * order given, which row comes first among several matches is not fixed.
     */
    public synchronized StorageProviderInfo get(String name) {
        StorageProviderInfo provider = null;
        if (!StringUtils.isEmpty(name)) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor =
                    db.query(TABLE_STORAGE_PROVIDER, PROVIDER_SELECT_COLUMNS, SPNAME + " = ?", new String[]{name}, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    provider = new StorageProviderInfo();
                    mapCursorToObject(cursor, provider);
                }
                cursor.close();
            }
        }
        return provider;
    }

    /**
     * Selects rows whose loginStatus equals 1, forbidden ones included. The bound string "1" is
     * converted under SQLite's INTEGER column affinity before comparing. The result is an empty
     * list, never null, when nothing matches.
     */
    public synchronized List<StorageProviderInfo> findLoggedInStorageProviders() {
        List<StorageProviderInfo> storageProviders = new ArrayList<StorageProviderInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor =
                db.query(TABLE_STORAGE_PROVIDER, PROVIDER_SELECT_COLUMNS, LOGIN_STATUS + " = ?", new String[]{"1"}, null, null,
                        null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StorageProviderInfo spInfo = new StorageProviderInfo();
                mapCursorToObject(cursor, spInfo);
                storageProviders.add(spInfo);
                logger.trace("::findLoggedInStorageProviders: getting reg storage: {}", spInfo);
            }
            cursor.close();
        }
        return storageProviders;
    }

    public synchronized List<StorageProviderInfo> findLoggedOutStorageProviders() {
        List<StorageProviderInfo> storageProviders = new ArrayList<StorageProviderInfo>();

        // only providers that are logged out and not forbidden
        SQLiteDatabase db = getReadableDatabase();
        // Both conditions must hold. A row with NULL in loginStatus or is_forbidden matches
        // neither equality test, so rows carried over from an upgrade without those values are
        // left out.
        Cursor cursor =
                db.query(TABLE_STORAGE_PROVIDER, PROVIDER_SELECT_COLUMNS, LOGIN_STATUS + " = ? AND " + IS_FORBIDDEN + " = ?",
                        new String[]{"0", "0"}, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StorageProviderInfo spInfo = new StorageProviderInfo();
                mapCursorToObject(cursor, spInfo);
                storageProviders.add(spInfo);
                logger.trace("::findLoggedOutStorageProviders: getting reg storage: {}", spInfo);
            }
            cursor.close();
        }
        return storageProviders;
    }

    /**
     * Loads every provider row, forbidden or not, in no guaranteed order. Each row becomes a new
     * StorageProviderInfo, and an empty table gives an empty list.
     */
    public synchronized List<StorageProviderInfo> findAllStorageProviders() {
        List<StorageProviderInfo> storageProviders = new ArrayList<StorageProviderInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor =
                db.query(TABLE_STORAGE_PROVIDER, PROVIDER_SELECT_COLUMNS, null, null, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                StorageProviderInfo spInfo = new StorageProviderInfo();
                mapCursorToObject(cursor, spInfo);
                storageProviders.add(spInfo);
                logger.trace("::findAllStorageProviders: getting all storage: {}", spInfo);
            }
            cursor.close();
        }
        return storageProviders;
    }

    /**
     * Always inserts, even if the info already has an id. On success the new row id is copied into
     * the info, narrowed to int. On failure, such as a duplicate nameKey, insert returns -1 and
     * the id stays as it was, so a later saveOrUpdate tries to insert again.
     */
    public synchronized void add(StorageProviderInfo storageProviderInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        storageInfoToColumnBuilder(storageProviderInfo, values);
        long result = db.insert(TABLE_STORAGE_PROVIDER, null, values);
        if (result > 0) {
            storageProviderInfo.setId((int) result);
        }
    }

    /**
     * Overwrites the row whose id equals the info's id with all columns from
     * storageInfoToColumnBuilder. If no row has that id, nothing is written and nothing is
     * reported, since the affected-row count is ignored. A NullPointerException during the update
     * is logged and swallowed, and the same object is returned either way.
     */
    public synchronized StorageProviderInfo update(StorageProviderInfo storageProviderInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        storageInfoToColumnBuilder(storageProviderInfo, values);

        try {
            db.update(TABLE_STORAGE_PROVIDER, values, KEY_ID + " = ?",
                    new String[]{Integer.toString(storageProviderInfo.getId())});
        } catch (NullPointerException e) {
            logger.error("Bad things are happening....{}", e.getMessage(), e);
        }
        return storageProviderInfo;
    }

    /**
     * An id of 0 marks an unsaved info and routes to add; any other id routes to update. Example:
     * a fresh info with id 0 is inserted and receives, say, id 7, and saving it again updates row
     * 7. A null argument raises IllegalStateException.
     */
    public synchronized void saveOrUpdate(StorageProviderInfo storageProviderInfo) {
        if (storageProviderInfo == null) {
            throw new IllegalStateException();
        }

        if (storageProviderInfo.getId() == 0) {
            add(storageProviderInfo);
        } else {
            update(storageProviderInfo);
        }
    }

    /**
     * Removes every meta row with this key; callers reach it through saveOrUpdateMetaData with a
     * null value.
     */
    private synchronized void deleteMeta(String key) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_META, META_KEY + " = ?", new String[]{key});
    }

    /**
     * A null value deletes the key instead of storing NULL, so getMetaValue then falls back to its
     * default. Otherwise the key is looked up first: no row means insert, and an existing row
     * means every row with that key is updated. Example: saving ("a", "x") inserts, ("a", "y")
     * changes that row to y, and ("a", null) removes it.
     */
    public synchronized void saveOrUpdateMetaData(String key, String value) {
        if (value == null) {
            deleteMeta(key);
        } else {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(TABLE_META, new String[]{
                    META_VALUE
            }, META_KEY + " = ?", new String[]{key}, null, null, null, null);
            try {
                ContentValues values = new ContentValues();
                values.put(META_VALUE, value);
                // A null cursor is treated the same as no match and leads to an insert.
                if (cursor == null || cursor.getCount() == 0) {
                    values.put(META_KEY, key);
                    db.insert(TABLE_META, null, values);
                } else {
                    db.update(TABLE_META, values, META_KEY + " = ?", new String[]{
                            String.valueOf(key)
                    });
                }
            } finally {
                // Runs even when the insert or update throws, so the lookup cursor is not left
                // open.
                cusorCloseHelper(cursor);
            }
        }
    }

    /**
     * Not synchronized, unlike the writers. Returns the value of the first row for the key, or
     * defaultValue when no row exists. Rows written by saveOrUpdateMetaData never hold NULL, so a
     * hit on such a row yields a non-null string.
     */
    public String getMetaValue(String key, String defaultValue) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_META, new String[]{
                META_VALUE
        }, META_KEY + " = ?", new String[]{key}, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    defaultValue = cursor.getString(0);
                }
            }
        } finally {
            cusorCloseHelper(cursor);
        }

        return defaultValue;
    }

    /**
     * Closes the cursor only if it is non-null and still open. Any exception from close is logged,
     * not rethrown, so a finally block that calls this never replaces the exception already in
     * flight.
     */
    private void cusorCloseHelper(Cursor cursor) {
        try {
            if ((null != cursor) && (!cursor.isClosed())) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.error("::cursorCloseHelper:failed to close cursor becuase: {}", e.getMessage(), e);
        }
    }
}
