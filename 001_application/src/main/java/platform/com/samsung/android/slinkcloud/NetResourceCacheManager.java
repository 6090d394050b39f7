/*
 * Keeps a disk cache of network response bodies in an app-private directory, with one SQLite row
 * per entry that maps a key built from device id, uri and optional param to a file name and its
 * timestamps. saveCache writes the bytes to a fresh tmp file and then inserts or replaces the row.
 * loadCache reads the file back and stamps checked_time, while getCheckTime and setCheckTime track
 * updated_time separately. A single ReentrantLock serializes database and file work between
 * callers and the background job that saveCache may start through checkNeedBGJob. That job evicts
 * the entries with the lowest checked_time once the folder reaches 100 MiB, and stops when it
 * falls below 50 MiB.
 */
package platform.com.samsung.android.slinkcloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Instances normally come from getInstance, but the constructor is public too; every instance
 * shares the one static CacheDBHelper.
 */
public class NetResourceCacheManager {
    private static final String TABLE_CACHE = "cache_table";

    /**
     * KEY is the primary key and holds the string from makeKeyColumn, e.g. "3_/photo_thumb".
     */
    private static final String COLUMNS_KEY = "KEY";
    /**
     * Both timestamps hold epoch seconds, not milliseconds; updated_time is written by saveCache
     * and setCheckTime and read by getCheckTime.
     */
    private static final String COLUMNS_UPDATED_TIME = "updated_time";
    /**
     * Stamped by saveCache and by every loadCache that finds a row; the background job evicts the
     * row with the smallest value first.
     */
    private static final String COLUMNS_USED_TIME = "checked_time";
    /**
     * Stores the caller's lmt unchanged; loadCache returns it as its result on a hit.
     */
    private static final String COLUMNS_LAST_MODIFIED_TIME = "last_modified_time";
    private static final String COLUMNS_FILE_ID = "asp_id";
    /**
     * Bare file name without directory, resolved against mBaseDirName wherever it is used.
     */
    private static final String COLUMNS_FILE_NAME = "filename";
    private static final String COLUMNS_ORIGINAL_SIZE = "original_size";
    private static final String COLUMNS_CACHED_SIZE = "cached_size";
    private static final String COLUMNS_ORIGINAL_WIDTH = "original_width";
    private static final String COLUMNS_ORIGINAL_HEIGHT = "original_height";
    private static final String COLUMNS_ORIGINAL_ORIENTATION = "original_orientation";
    private static final String COLUMNS_MIME_TYPE = "mime_type";
    private static final String COLUMNS_MEDIA_TYPE = "media_type";
    private static final String COLUMNS_DEVICE_ID = "device_id";
    private static final String COLUMNS_URI = "uri";
    private static final String COLUMNS_URI_PARAM = "uri_param";
    private static final String COLUMNS_NAME = "name";
    private static final String COLUMNS_ETC = "etc";

    /**
     * Raising this makes CacheDBHelper.onUpgrade drop and recreate the table, discarding every
     * row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CACHE_CREATE = "CREATE TABLE " + TABLE_CACHE + "("  //
            + COLUMNS_KEY + " TEXT PRIMARY KEY, " //
            + COLUMNS_UPDATED_TIME + " INTEGER, " //
            + COLUMNS_USED_TIME + " INTEGER, " //
            + COLUMNS_LAST_MODIFIED_TIME + " INTEGER, " //
            + COLUMNS_FILE_ID + " INTEGER, " //
            + COLUMNS_FILE_NAME + " TEXT, " //
            + COLUMNS_ORIGINAL_SIZE + " INTEGER, " //
            + COLUMNS_CACHED_SIZE + " INTEGER, " //
            + COLUMNS_ORIGINAL_WIDTH + " INTEGER, " //
            + COLUMNS_ORIGINAL_HEIGHT + " INTEGER, " //
            + COLUMNS_ORIGINAL_ORIENTATION + " INTEGER, " //
            + COLUMNS_MIME_TYPE + " TEXT, " //
            + COLUMNS_MEDIA_TYPE + " INTEGER, " //
            + COLUMNS_DEVICE_ID + " INTEGER, " //
            + COLUMNS_URI + " TEXT, " //
            + COLUMNS_URI_PARAM + " TEXT, " //
            + COLUMNS_NAME + " TEXT, " //
            + COLUMNS_ETC + " TEXT)";

    private static final String TABLE_CACHE_DROP = "DROP TABLE IF EXISTS " + TABLE_CACHE;

    private static final String CACHE_DIR_NAME = "netres_cache";
    private static final String DATABASE_NAME = "asp_cache.db";

    /**
     * Eviction starts once the folder holds at least 104857600 bytes (100 MiB) and runs until it
     * is below 52428800 bytes (50 MiB), so a run frees roughly half.
     */
    private static final int MAX_NETRES_CACHE_SIZE = 100 * 1024 * 1024;
    private static final int NORMAL_NETRES_CACHE_SIZE = MAX_NETRES_CACHE_SIZE / 2;
    /**
     * Used twice: getFolderSize pauses after more than 1000 entries, and one eviction run deletes
     * at most 1000 entries.
     */
    private static final int MAX_BGTHREAD_THROTTLE = 1000;
    /**
     * 43200000 ms, i.e. 12 hours; compared with the gap between consecutive checkNeedBGJob passes.
     */
    private static final int BGTHREAD_INTERVAL_MSEC = 12 * 60 * 60 * 1000;

    private static final String TAG = "mfl_CacheManager";
    private Context mContext = null;
    /**
     * Guards mDB and the cache files; each public method takes it, and the eviction job takes it
     * once per deletion rather than for the whole run.
     */
    private final ReentrantLock mCacheSync = new ReentrantLock();

    /**
     * Static, so all instances reuse one helper; the first constructor creates it.
     */
    private static CacheDBHelper mDBHelper;
    private SQLiteDatabase mDB;
    private String mBaseDirName;
    /**
     * Epoch milliseconds of the previous checkNeedBGJob pass; 0 means none yet, which makes the
     * first pass start a job.
     */
    private long nLastChangeTime;
    /**
     * Last submitted eviction job; checkNeedBGJob consults it so at most one runs at a time, and
     * finalize cancels it.
     */
    private Future<Void> mBgJob;

    private static NetResourceCacheManager mInstance = null;

    /**
     * On collection, closes the shared helper and interrupts an unfinished eviction job; errors
     * are only logged, so super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mDBHelper != null) {
                mDBHelper.close();
            }

            if (mBgJob != null && !mBgJob.isDone()) {
                mBgJob.cancel(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "error in finalize e=" + e);
        }
        super.finalize();
    }

    /**
     * Lazily creates the shared instance; the context passed on later calls is ignored.
     */
    public static NetResourceCacheManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new NetResourceCacheManager(context);
            return mInstance;
        } else {
            return mInstance;
        }
    }

    public NetResourceCacheManager(Context context) {
        // Kept only if getDir returns null; otherwise it is replaced with the absolute path below.
        mBaseDirName = "dummdirectory";
        nLastChangeTime = 0;
        mBgJob = null;
        mContext = context;

        if (mDBHelper == null) {
            mDBHelper = new CacheDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        // Opens the database eagerly, creating the table through onCreate on first run, so
        // construction does disk I/O.
        if (mDB == null) {
            mDB = mDBHelper.getWritableDatabase();
        }

        // getDir creates the directory if needed; on disk its name carries Android's app_ prefix.
        File baseDir = mContext.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
        if (baseDir != null) {
            mBaseDirName = baseDir.getAbsolutePath();
            Log.i("INFO", "mBaseDirName=" + mBaseDirName);
        }
    }

    /**
     * Appends the path's UTF-8 bytes in Base64 to "/api/pCloud/device/files/"; flags 10 are
     * NO_WRAP (2) plus URL_SAFE (8), so the id has no line breaks and uses - and _ instead of +
     * and /.
     */
    private String getFileListURL(String strPath) throws UnsupportedEncodingException {
        String strOldID = strPath;
        String strNewID = new String(Base64.encodeToString(strOldID.getBytes("utf-8"), 10));
        StringBuffer sbURL = new StringBuffer("/api/pCloud/device/files/");
        sbURL.append(strNewID);
        return sbURL.toString();
    }

    public void notifyRemoteDirectoryChanged(int nDevice, String strRemotePath) {
    }

    /**
     * Example: device 3, uri "/a", param "x" gives "3_/a_x"; a null param gives "3_/a", a
     * different key from any param variant.
     */
    private String makeKeyColumn(String strUri, String strParam, int nDevId) {
        StringBuffer strRet = new StringBuffer(nDevId + "_" + strUri);
        if (strParam != null) {
            strRet.append("_" + strParam);
        }
        return strRet.toString();
    }

    /**
     * Returns a not-yet-existing file named from the key's hash; it does not create the file.
     */
    private File makeTmpFileUsingKey(String strKey) {
        File file;
        String strTmpFileName;

        // Widened to long before negating, so Integer.MIN_VALUE becomes 2147483648 instead of
        // staying negative.
        long nHash = (long) strKey.hashCode();
        if (nHash < 0) {
            nHash = -nHash;
        }

        strTmpFileName = mBaseDirName + "/data_" + nHash + ".tmp";
        file = new File(strTmpFileName);

        // Probes data_<hash>_1.tmp, _2 and so on until a name is free, so hash collisions and
        // re-saves of the same key never overwrite a file another row may still reference.
        int nCount = 1;
        while (file.exists()) {
            strTmpFileName = mBaseDirName + "/data_" + nHash + "_" + nCount + ".tmp";
            file = new File(strTmpFileName);
            nCount++;
        }

        return file;
    }

    /**
     * Returns true only when it submitted a new eviction job; a job still running makes it return
     * false without touching nLastChangeTime.
     */
    private boolean checkNeedBGJob() {
        boolean bRet = false;
        long nCurTime = 0;

        do {
            // a cleanup job is still running
            if (mBgJob != null) {
                if (!mBgJob.isDone()) {
                    bRet = false;
                    break;
                }
            }

            nCurTime = System.currentTimeMillis();
            if (nLastChangeTime == 0) {
                bRet = true;
            } else {
                // Example: saves at t and at t+13h submit a job on the second call, while saves
                // every hour after the first never do, because each pass moves nLastChangeTime
                // forward.
                if (nCurTime > (nLastChangeTime + BGTHREAD_INTERVAL_MSEC)) {
                    bRet = true;
                }
            }

            if (bRet) {
                mBgJob = CachedExecutorService.getInstance().submit(new CheckCacheBackgroudJob());
            }
            // Updated on every pass that gets past the running-job check, whether or not a job was
            // started.
            nLastChangeTime = nCurTime;
        } while (false);

        return bRet;
    }

    /**
     * Sums the lengths of the directory's direct child files only, without recursing; an
     * unlistable path gives 0.
     */
    private long getFolderSize(String strPath, boolean isInBGJob) {
        long nTotalSize = 0;
        int nCount = 0;

        try {
            File file = new File(strPath);
            File[] childFileList = file.listFiles();

            if (childFileList == null) {
                nTotalSize = 0;
            } else {
                for (File childFile : childFileList) {
                    if (!childFile.isDirectory()) {
                        nTotalSize += childFile.length();
                    }

                    nCount++;
                    // Counts every entry, directories included; inside the background job it
                    // sleeps 100 ms each time the count passes 1000, then resets it.
                    if ((nCount > MAX_BGTHREAD_THROTTLE) && isInBGJob) {
                        nCount = 0;
                        Thread.sleep(100);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including the interrupt that cancel delivers during sleep, ends the
            // scan and returns the partial total.
            Log.e(TAG, "error during CheckCacheBackgroudJob e=" + e);
        }

        return nTotalSize;
    }

    //for background job
    private class CheckCacheBackgroudJob implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            int nLoopCount = 0;
            long nTotalSize = getFolderSize(mBaseDirName, true);

            // Below 100 MiB nothing is deleted, even if the folder is above 50 MiB.
            if (nTotalSize >= MAX_NETRES_CACHE_SIZE) {
                Log.i("INFO", "CacheBackgroudJob: start job nTotalSize=" + nTotalSize + ", MAX_NETRES_CACHE_SIZE=" + MAX_NETRES_CACHE_SIZE);
                // Stops after 1000 deletions even if the folder is still over 50 MiB; another run
                // waits for a later checkNeedBGJob.
                while (nTotalSize >= NORMAL_NETRES_CACHE_SIZE && nLoopCount < MAX_BGTHREAD_THROTTLE) {
                    StringBuffer strPath = null;
                    String strKey = null;
                    // With a bare MIN() aggregate, SQLite returns the KEY and filename from the
                    // row holding the smallest checked_time.
                    String strSql = "SELECT KEY, " + COLUMNS_FILE_NAME + ", MIN(" + COLUMNS_USED_TIME + ") FROM " + TABLE_CACHE + ";";

                    // Taken per iteration, so callers can interleave between deletions.
                    mCacheSync.lock();

                    Cursor cursor = null;
                    try {
                        cursor = mDB.rawQuery(strSql, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            strPath = new StringBuffer(cursor.getString(cursor.getColumnIndex(COLUMNS_FILE_NAME)));
                            strKey = cursor.getString(cursor.getColumnIndex(COLUMNS_KEY));
                        }

                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }

                        // No usable row ends the loop; break still runs the finally block that
                        // unlocks.
                        if (strPath == null || strKey == null) {
                            break;
                        }

                        strPath.insert(0, mBaseDirName + "/");
                        File file = new File(strPath.toString());
                        if (file != null) {
                            if (file.exists()) {
                                // Only existing files reduce the running total; the row is removed
                                // either way, so it cannot be picked again.
                                nTotalSize -= file.length();
                                file.delete();
                            }
                        }

                        strSql = COLUMNS_KEY + " =?";
                        String[] args = {strKey};
                        mDB.delete(TABLE_CACHE, strSql, args);
                        Log.i("INFO", "CacheBackgroudJob: delete strPath=" + strPath + ",nTotalSize=" + nTotalSize);
                    } catch (Exception e) {
                        Log.e(TAG, "CheckCacheBackgroudJob error=" + e);
                        // Setting the total to the 50 MiB stop level ends the loop after any
                        // error.
                        nTotalSize = NORMAL_NETRES_CACHE_SIZE;
                    } finally {

                        mCacheSync.unlock();

                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    nLoopCount++;

                    // Yields 100 ms when the count reaches 9, 19, 29 and so on, roughly every
                    // tenth deletion.
                    if (nLoopCount % 10 == 9) {
                        Thread.sleep(100);
                    }
                }
                Log.i("INFO", "CheckCacheBackgroudJob reducing job done nLoopCount=" + nLoopCount);
            } else {
                Log.i("INFO", "CacheBackgroudJob: no need to delete cache files nTotalSize=" + nTotalSize);
            }
            return null;
        }
    }

    /**
     * Removes cached files and rows for a device: a null strUri matches every uri of nDevId, and a
     * null strParam applies no param filter, so every variant of a uri goes. Files named by the
     * SELECT are deleted first, then the rows, all under one lock hold.
     */
    public void deleteCache(String strUri, String strParam, int nDevId) {
        StringBuffer strSql;
        if (strUri != null) {
            strSql = new StringBuffer("SELECT * FROM " + TABLE_CACHE + " WHERE " + COLUMNS_URI + " = " + DatabaseUtils.sqlEscapeString(strUri) + " AND " + COLUMNS_DEVICE_ID + " = " + nDevId);
        } else {
            strSql = new StringBuffer("SELECT * FROM " + TABLE_CACHE + " WHERE " + COLUMNS_DEVICE_ID + " = " + nDevId);
        }
        if (strParam != null) {
            strSql.append(" AND " + COLUMNS_URI_PARAM + " = " + DatabaseUtils.sqlEscapeString(strParam) + ";");
        } else {
            strSql.append(";");
        }
        mCacheSync.lock();

        try {
            Cursor cursor = mDB.rawQuery(strSql.toString(), null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        StringBuffer strPath = new StringBuffer(mBaseDirName + "/" + cursor.getString(cursor.getColumnIndex(COLUMNS_FILE_NAME)));
                        File file = new File(strPath.toString());
                        if (file != null) {
                            if (file.exists()) {
                                file.delete();
                                Log.i("INFO", "Delete NetResCache! url=" + strUri);
                            }
                        }
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            // The buffer is reused for the DELETE where clause, which binds the same filters as
            // arguments instead of escaped literals.
            strSql.delete(0, strSql.length());
            if (strUri != null) {
                strSql.append(COLUMNS_URI + " =? AND " + COLUMNS_DEVICE_ID + " =?");
                String[] args;
                if (strParam != null) {
                    strSql.append(" AND " + COLUMNS_URI_PARAM + " =?");
                    args = new String[]{strUri, "" + nDevId, strParam};
                } else {
                    args = new String[]{strUri, "" + nDevId};
                }
                mDB.delete(TABLE_CACHE, strSql.toString(), args);
            } else {
                strSql.append(COLUMNS_DEVICE_ID + " =?");
                String[] args;
                if (strParam != null) {
                    strSql.append(" AND " + COLUMNS_URI_PARAM + " =?");
                    args = new String[]{"" + nDevId, strParam};
                } else {
                    args = new String[]{"" + nDevId};
                }
                mDB.delete(TABLE_CACHE, strSql.toString(), args);
            }

        } catch (Exception e) {
            Log.e(TAG, "exception during deleteCache e=" + e);
        } finally {

            mCacheSync.unlock();

        }
    }

    /**
     * True only when a row with the exact key exists; the cached file itself is not checked, so a
     * later loadCache can still return -1.
     */
    public boolean checkExist(String strUri, String strParam, int nDevId) {
        boolean bRet = false;

        do {
            if (strUri == null) {
                break;
            }

            String strKey = makeKeyColumn(strUri, strParam, nDevId);
            String strSql = "SELECT * FROM " + TABLE_CACHE + " WHERE " + COLUMNS_KEY + " = " + DatabaseUtils.sqlEscapeString(strKey) + ";";

            mCacheSync.lock();

            try {
                Cursor cursor = mDB.rawQuery(strSql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        bRet = true;
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "erro during getCheckTime, " + e);
            } finally {

                mCacheSync.unlock();
            }

        } while (false);
        return bRet;
    }

    /**
     * Returns seconds since updated_time for the key. A missing row leaves nOldTime at 0, so the
     * result is the full current epoch second count; a null strUri or a stored time not earlier
     * than now gives 0.
     */
    public long getCheckTime(String strUri, String strParam, int nDevId) {
        long nOldTime = 0;
        long nRet = 0;

        long nCurTime = System.currentTimeMillis();
        nCurTime /= 1000;

        do {
            if (strUri == null) {
                break;
            }

            String strKey = makeKeyColumn(strUri, strParam, nDevId);
            String strSql = "SELECT * FROM " + TABLE_CACHE + " WHERE " + COLUMNS_KEY + " = " + DatabaseUtils.sqlEscapeString(strKey) + ";";

            mCacheSync.lock();

            try {
                Cursor cursor = mDB.rawQuery(strSql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        nOldTime = cursor.getLong(cursor.getColumnIndex(COLUMNS_UPDATED_TIME));
                    } else {
                        Log.i("INFO", "getCheckTime can't find url=" + strUri);
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "erro during getCheckTime, " + e);
            } finally {

                mCacheSync.unlock();
            }

            if (nCurTime > nOldTime) {
                nRet = nCurTime - nOldTime;
            }

        } while (false);

        return nRet;
    }

    /**
     * Stamps updated_time with the current epoch second only for a key that already has a row; it
     * never creates one.
     */
    public void setCheckTime(String strUri, String strParam, int nDevId) {
        do {
            if (strUri == null) {
                break;
            }

            String strKey = makeKeyColumn(strUri, strParam, nDevId);
            String strPath = null;
            String strSql = "SELECT * FROM " + TABLE_CACHE + " WHERE " + COLUMNS_KEY + " = " + DatabaseUtils.sqlEscapeString(strKey) + ";";
            mCacheSync.lock();

            try {
                Cursor cursor = mDB.rawQuery(strSql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        strPath = cursor.getString(cursor.getColumnIndex(COLUMNS_FILE_NAME));
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                // break inside try still runs finally, so the lock is released.
                if (strPath == null) {
                    break;
                }

                long nCurTime = System.currentTimeMillis();
                nCurTime /= 1000;

                ContentValues contentToUpdate = new ContentValues();
                contentToUpdate.put(COLUMNS_UPDATED_TIME, nCurTime);
                mDB.update(TABLE_CACHE, contentToUpdate, COLUMNS_KEY + "=?", new String[]{strKey});
            } catch (Exception e) {
                Log.e(TAG, "erro during setCheckTime, " + e);
            } finally {

                mCacheSync.unlock();
            }
        } while (false);
    }

    /**
     * Appends the cached bytes to retBuffer without resetting it and returns the stored
     * last-modified value, or -1 on null input, no row, database error or unreadable file.
     * checked_time is refreshed under the lock before the read, so eviction treats the entry as
     * recently used even if its file turns out to be missing.
     */
    public long loadCache(String strUri, String strParam, int nDevId, ByteArrayOutputStream retBuffer) {
        long retLM = -1;
        do {
            if (strUri == null || retBuffer == null) {
                break;
            }
            long tmpLM = -1;
            String strKey = makeKeyColumn(strUri, strParam, nDevId);
            String strSql = "SELECT * FROM " + TABLE_CACHE + " WHERE " + COLUMNS_KEY + " = " + DatabaseUtils.sqlEscapeString(strKey) + ";";
            StringBuffer strPath = null;

            mCacheSync.lock();

            try {
                Cursor cursor = mDB.rawQuery(strSql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        strPath = new StringBuffer(cursor.getString(cursor.getColumnIndex(COLUMNS_FILE_NAME)));
                        tmpLM = cursor.getLong(cursor.getColumnIndex(COLUMNS_LAST_MODIFIED_TIME));
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                if (strPath != null) {
                    long nCurTime = System.currentTimeMillis();
                    nCurTime /= 1000;

                    ContentValues contentToUpdate = new ContentValues();
                    contentToUpdate.put(COLUMNS_USED_TIME, nCurTime);
                    mDB.update(TABLE_CACHE, contentToUpdate, COLUMNS_KEY + "=?", new String[]{strKey});
                }
            } catch (Exception e) {
                strPath = null;
                Log.e(TAG, "erro during getCachedFile, " + e);
            } finally {

                mCacheSync.unlock();
            }

            // The file is read without holding the lock; if it is gone by now, retLM stays -1.
            if (strPath != null) {
                strPath.insert(0, mBaseDirName + "/");
                try {
                    File file = new File(strPath.toString());
                    if (file != null && file.exists()) {
                        byte[] buffer = new byte[8196];
                        FileInputStream fis;
                        fis = new FileInputStream(file);
                        while (true) {
                            int readcount = fis.read(buffer);
                            if (readcount == -1) {
                                break;
                            }
                            retBuffer.write(buffer, 0, readcount);
                        }
                        // Set only after the whole file was copied; a failure mid-read can leave
                        // partial bytes in retBuffer while -1 is returned.
                        retLM = tmpLM;
                        fis.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "can't read cache file to memory buffer e=" + e);
                }
            }
        } while (false);

        return retLM;
    }

    /**
     * Stores inBuffer's bytes under the key from strUri, strParam and nDevId, returning false on
     * invalid input or on any write or database error. A negative lmt is rejected, so a stored
     * value never equals loadCache's -1 miss result.
     */
    public boolean saveCache(String strUri, String strParam, int nDevId, long lmt, ByteArrayOutputStream inBuffer, String strMimeType) {
        boolean bRet = true;
        File file = null;
        String strKey = null;
        long nCacheFileSize = 0;

        do {
            if (strUri == null || lmt < 0 || inBuffer == null || strMimeType == null) {
                bRet = false;
                break;
            }
            strKey = makeKeyColumn(strUri, strParam, nDevId);
            // The file is written under this lock hold and the row under a second one, so another
            // thread can run between the two steps.
            mCacheSync.lock();

            try {
                file = makeTmpFileUsingKey(strKey);
                byte[] dataArray = inBuffer.toByteArray();
                // Both original_size and cached_size are set to this byte count.
                nCacheFileSize = dataArray.length;
                FileOutputStream fsOutput = new FileOutputStream(file);
                fsOutput.write(dataArray);
                fsOutput.close();
            } catch (Exception e) {
                e.printStackTrace();
                bRet = false;
                Log.e(TAG, "error during saveCache");
            } finally {

                mCacheSync.unlock();
            }

            if (bRet == true && file != null) {
                long nCurTime = System.currentTimeMillis();
                nCurTime /= 1000;

                ContentValues initialValues = new ContentValues();
                initialValues.put(COLUMNS_KEY, strKey);
                initialValues.put(COLUMNS_FILE_NAME, file.getName());
                initialValues.put(COLUMNS_LAST_MODIFIED_TIME, lmt);
                initialValues.put(COLUMNS_UPDATED_TIME, nCurTime);
                initialValues.put(COLUMNS_USED_TIME, nCurTime);
                initialValues.put(COLUMNS_MIME_TYPE, strMimeType);
                initialValues.put(COLUMNS_DEVICE_ID, nDevId);
                initialValues.put(COLUMNS_URI, strUri);
                initialValues.put(COLUMNS_ORIGINAL_SIZE, nCacheFileSize);
                initialValues.put(COLUMNS_CACHED_SIZE, nCacheFileSize);
                if (strParam != null) {
                    initialValues.put(COLUMNS_URI_PARAM, strParam);
                }


                mCacheSync.lock();

                try {
                    // CONFLICT_IGNORE yields -1 when the key already exists; the existing row is
                    // then overwritten by update below.
                    int id = (int) mDB.insertWithOnConflict(TABLE_CACHE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
                    if (id == -1) {
                        String strOldName = null;
                        Cursor oldCursor = mDB.query(TABLE_CACHE, new String[]{COLUMNS_FILE_NAME}, COLUMNS_KEY + "=?", new String[]{strKey}, null, null, null);
                        if (oldCursor != null) {
                            if (oldCursor.moveToFirst()) {
                                strOldName = oldCursor.getString(0);
                            }
                            oldCursor.close();
                        }
                        mDB.update(TABLE_CACHE, initialValues, COLUMNS_KEY + "=?", new String[]{strKey});
                        // Because makeTmpFileUsingKey never reuses an existing name, a re-save
                        // normally gets a new file, and the previous one is deleted here once the
                        // row points at the new name.
                        if (strOldName != null && !strOldName.equals(file.getName())) {
                            new File(mBaseDirName + "/" + strOldName).delete();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error during update cache DB e=" + e);
                    bRet = false;
                } finally {

                    mCacheSync.unlock();
                }

                // Reached after each saved file, even when the database step failed.
                checkNeedBGJob();
            }
        } while (false);

        return bRet;
    }

    /**
     * Creates the cache table on first open and rebuilds it on any version change.
     */
    private static class CacheDBHelper extends SQLiteOpenHelper {
        public CacheDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) { //DB 최초 생성
            db.execSQL(TABLE_CACHE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(TABLE_CACHE_DROP);
            onCreate(db);
        }
    }
}
