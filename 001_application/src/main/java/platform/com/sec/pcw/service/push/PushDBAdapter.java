/*
 * Stores push delivery reports in one SQLite table and trims it so that an insert deletes the
 * oldest row once 20 rows are held. All instances share one static open-helper and one
 * single-permit fair semaphore, so each public query or update runs as an exclusive open, work,
 * close sequence: open() takes the permit and a database, and close() shuts the helper and gives
 * the permit back. The private select and delete helpers take an already open database and never
 * touch the lock, so they may only run inside such a sequence, as insertReport runs them inside
 * its transaction.
 */
package platform.com.sec.pcw.service.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import uicommon.com.bridatix.asp.util.Log;

public class PushDBAdapter {
    private static final String TAG = "mfl_PushDBAdapter";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * One permit with fair ordering, so waiting callers get it in arrival order and only one
     * thread at a time holds the database between open() and close(). Being static, it is shared
     * by every PushDBAdapter instance.
     */
    private static Semaphore mLock;

    private static final String DATABASE_NAME = "pcw.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * Built by the first constructor call with that call's context and reused by every later
     * instance. close() closes it after each operation, and the next getWritableDatabase or
     * getReadableDatabase call opens the database again.
     */
    private static PCWDBHelper mDBHelper;

    private static final String TABLE_DELIVERY_REPORT = "delivery_report";
    /**
     * AUTOINCREMENT keeps _id values rising and never reuses them, so the smallest _id is the
     * earliest row still stored. created_date holds System.currentTimeMillis() at insert time.
     */
    private static final String TABLE_DELIVERY_REPORT_CREATE = "CREATE TABLE " + TABLE_DELIVERY_REPORT + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_date INTEGER, action_code TEXT, report TEXT)";
    private static final String TABLE_DELIVERY_REPORT_DROP = "DROP TABLE IF EXISTS " + TABLE_DELIVERY_REPORT;

    private static final String COLUMNS_ID = "_id";
    private static final String COLUMNS_CREATED_DATE = "created_date";
    private static final String COLUMNS_REPORT = "report";
    private static final String COLUMNS_ACTION_CODE = "action_code";

    /**
     * This is a trim threshold, not the row limit: insertReport deletes one row when the count is
     * above 19, so the table settles at 20 rows.
     */
    private static final int LIST_MAX_VALUE = 19;
    /**
     * LIMIT clause for selectOldestReportID, so only the first row by ascending _id is read.
     */
    private static final String SELECT_LIMIT = "1";

    /**
     * Value object for one row: body maps to the report column and actionCode to action_code. The
     * row's _id and created_date are not carried.
     */
    public static class DeliveryReportData {
        private String body;
        private String actionCode;

        public DeliveryReportData() {
        }

        public DeliveryReportData(String body, String actionCode) {
            this.body = body;
            this.actionCode = actionCode;
        }

        public String getActionCode() {
            return actionCode;
        }

        public void setActionCode(String actionCode) {
            this.actionCode = actionCode;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        @Override
        public String toString() {
            return "[body : " + body + ", actionCode : " + actionCode + "]";
        }
    }

    /**
     * The static helper and lock are created only while still null, so later instances reuse the
     * first ones and their context argument is not used.
     */
    public PushDBAdapter(Context context) {
        if (mDBHelper == null) {
            mDBHelper = new PCWDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        if (mLock == null) {
            mLock = new Semaphore(1, true);
        }
    }

    /**
     * Returns null if the wait for the lock is interrupted. In that case no permit is held, so the
     * caller must not call close(). If opening fails after the lock is taken, the permit is given
     * back before null is returned.
     */
    private SQLiteDatabase open(boolean writable) throws SQLiteException {
        SQLiteDatabase db = null;
        if (mLock != null) {
            try {
                Log.i(TAG, "dblock acquire - before");
                mLock.acquire();
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::open:>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                }
            } catch (InterruptedException e) {
                Log.w(TAG, " InterruptedException is thrown and the current thread's interrupted status is cleared");
                return null;
            }
        }

        if (mDBHelper != null) {
            try {
                if (true == writable) {
                    db = mDBHelper.getWritableDatabase();
                } else {
                    db = mDBHelper.getReadableDatabase();
                }
            } catch (Exception e) {
                Log.w(TAG, "[Failed] open db");
                close();
            }
        }
        return db;
    }

    /**
     * Must run exactly once for each open() that returned a database, because it releases a permit
     * unconditionally. A failure while closing the helper is only logged, and the permit is still
     * released.
     */
    private void close() {
        try {
            if (mDBHelper != null) {
                mDBHelper.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "[Failed] close db");
        }
        if (mLock != null) {
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::close:<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            }
            mLock.release();
            Log.i(TAG, "dblock release - after");
        }
    }

    /**
     * Returns false without touching the database when data is null or its body is empty; a null
     * actionCode is stored as NULL. Returns true only when the insert produced a row id.
     */
    public boolean insertReport(DeliveryReportData data) {
        boolean isInserted = false;
        if (data == null || TextUtils.isEmpty(data.getBody())) {
            return isInserted;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMNS_CREATED_DATE, System.currentTimeMillis());
        values.put(COLUMNS_REPORT, data.getBody());
        values.put(COLUMNS_ACTION_CODE, data.getActionCode());

        SQLiteDatabase db = open(true);
        if (db == null || false == db.isOpen()) {
            return isInserted;
        }

        long rowID = -1;

        // The count, the trim and the insert share one transaction, so if any step throws,
        // setTransactionSuccessful is skipped and endTransaction discards the delete together with
        // the insert.
        db.beginTransaction();
        try {
            // Worked case: with 20 rows stored, count is 20 and 19 < 20, so the oldest row is
            // deleted and the insert brings the total back to 20. With 19 rows nothing is deleted
            // and the table grows to 20.
            int count = selectCount(db);
            // keep at most LIST_MAX_VALUE + 1 reports
            if (LIST_MAX_VALUE < count) {
                deleteOldestReport(db);
            }

            // insert reports failure by returning -1 rather than throwing, and the rowID check
            // below relies on that as well as on the catch.
            rowID = db.insert(TABLE_DELIVERY_REPORT, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            rowID = -1;
        } finally {
            // endTransaction must come before close(), which closes the helper and releases the
            // permit taken by open(true).
            if (db != null && true == db.isOpen()) {
                db.endTransaction();
                close();
            }
        }


        if (-1 != rowID) {
            isInserted = true;
        }

        return isInserted;
    }

    /**
     * Matches rows whose report column equals the text exactly. Returns false for empty input,
     * when open() returns null because the lock wait was interrupted or the database failed to
     * open, and when the query throws.
     */
    public boolean isExistReport(String report) {
        boolean isExist = false;

        if (TextUtils.isEmpty(report)) {
            return isExist;
        }

        SQLiteDatabase db = open(false);
        if (db == null) {
            return isExist;
        }

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_DELIVERY_REPORT, new String[]{COLUMNS_REPORT}, COLUMNS_REPORT + "=?", new String[]{report}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                isExist = true;
            } else {
                isExist = false;
            }
        } catch (Exception e) {
            Log.w(TAG, "[isExistReport] - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                close();
            }
        }

        return isExist;
    }

    /**
     * Reads every stored row into a new list, keeping only the report and the action code. No
     * ORDER BY is given, so the list is in whatever order SQLite returns. Each failure path
     * returns the list as built so far, never null.
     */
    public List<DeliveryReportData> selectReport() {
        List<DeliveryReportData> reportList = new ArrayList<DeliveryReportData>();

        SQLiteDatabase db = open(false);
        if (db == null) {
            return reportList;
        }

        Cursor cursor = null;

        try {
            cursor = db.query(false, TABLE_DELIVERY_REPORT, new String[]{COLUMNS_ID, COLUMNS_CREATED_DATE, COLUMNS_REPORT, COLUMNS_ACTION_CODE},
                    null, null, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(cursor.getColumnIndex(COLUMNS_REPORT));
                    String actionCode = cursor.getString(cursor.getColumnIndex(COLUMNS_ACTION_CODE));
                    reportList.add(new DeliveryReportData(data, actionCode));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[selectReport] - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                close();
            }
        }

        return reportList;
    }

    /**
     * Reads the single smallest _id, which under AUTOINCREMENT is the earliest row still stored.
     * Returns -1 when the table is empty or the query throws.
     */
    private int selectOldestReportID(SQLiteDatabase db) {
        int oldestID = -1;

        Cursor cursor = null;

        try {
            cursor = db.query(false, TABLE_DELIVERY_REPORT, new String[]{COLUMNS_ID},
                    null, null, null, null, COLUMNS_ID + " ASC", SELECT_LIMIT);
            if (cursor.moveToFirst()) {
                oldestID = cursor.getInt(cursor.getColumnIndex(COLUMNS_ID));
            }
        } catch (Exception e) {
            Log.w(TAG, "[selectOldestReportID] - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return oldestID;
    }

    /**
     * Counts rows with an empty projection by reading the cursor's row count. Returns 0 if the
     * query throws, and with 0 insertReport does no trim.
     */
    private int selectCount(SQLiteDatabase db) {
        int count = 0;

        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_DELIVERY_REPORT, new String[]{}, null, null, null, null, COLUMNS_ID + " ASC");
            count = cursor.getCount();
        } catch (Exception e) {
            Log.w(TAG, "[selectCount] - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Deletes every row whose report equals body, so duplicate bodies all go at once. Returns true
     * if at least one row was removed.
     */
    public boolean deleteReport(String body) {
        boolean isDeleted = false;
        if (TextUtils.isEmpty(body)) {
            return isDeleted;
        }

        SQLiteDatabase db = open(true);
        if (db == null) {
            return isDeleted;
        }

        try {
            int rows = db.delete(TABLE_DELIVERY_REPORT, COLUMNS_REPORT + "=?", new String[]{body});
            if (rows > 0) {
                isDeleted = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "[deleteReport] - " + e.getMessage());
        } finally {
            if (db != null) {
                close();
            }
        }

        return isDeleted;
    }

    /**
     * Deletes the row found by selectOldestReportID inside the caller's transaction. Returns true
     * only if a row was actually deleted.
     */
    private boolean deleteOldestReport(SQLiteDatabase db) {
        int rowID = selectOldestReportID(db);
        return (db.delete(TABLE_DELIVERY_REPORT, COLUMNS_ID + "=?", new String[]{String.valueOf(rowID)}) > 0);
    }

    /**
     * onCreate builds the table on first open. An upgrade drops the table and creates it again, so
     * stored reports are lost when DATABASE_VERSION is raised.
     */
    private static class PCWDBHelper extends SQLiteOpenHelper {
        public PCWDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_DELIVERY_REPORT_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(TABLE_DELIVERY_REPORT_DROP);
            onCreate(db);
        }
    }
}
