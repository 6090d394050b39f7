/*
 * Stores a count for each package name in a SQLite file, with one table per media group chosen
 * from a MIME type prefix: "image/" goes to photo, "video/" goes to video, and anything else goes
 * to others. create() must run first to build the helper, since open() uses it; every data method
 * then calls open() itself and keeps the handle in the static mDB, which all instances share.
 * updateCount adds one to a stored count, insertValues adds a new row, and the getters return
 * cursors or counts. Cursors returned by getAllValues and getValues stay open and belong to the
 * caller.
 */
package application.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ShareviaAppCountDataBaseOpenHelper {
	
	/**
	 * This class serves as a wrapper for database field names.
	 */
	private static class DataBases {

		/**
		 * All three tables share one schema in column order _id (0), packagename (1), count (2);
		 * updateCount relies on count being at index 2.
		 */
		private class CreateDB implements BaseColumns	{

			public static final String PACKAGENAME = "packagename";
			public static final String COUNT = "count";

			public static final String PHOTO_TABLENAME = "photo";
			public static final String PHOTO_CREATE = "create table " + PHOTO_TABLENAME + "(_id integer primary key autoincrement, " 
					+ PACKAGENAME + " text not null , " + COUNT + " integer not null );";
			
			public static final String VIDEO_TABLENAME = "video";
			public static final String VIDEO_CREATE = "create table " + VIDEO_TABLENAME + "(_id integer primary key autoincrement, " 
					+ PACKAGENAME + " text not null , " + COUNT + " integer not null );";
			
			public static final String OTHERS_TABLENAME = "others";
			public static final String OTHERS_CREATE = "create table " + OTHERS_TABLENAME + "(_id integer primary key autoincrement, " 
					+ PACKAGENAME + " text not null , " + COUNT + " integer not null );";
			
		}
	}
	
	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which drops every stored
	 * count.
	 */
	private static final String DATABASE_NAME = "sharevia_app_count.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Static, so every instance reads and replaces the same handle; each open() call reassigns it.
	 */
	public static SQLiteDatabase mDB;

	private final Context mCtx;
	/**
	 * Stays null until create() runs.
	 */
	private DatabaseHelper mDBHelper;

	// Constructor
	public ShareviaAppCountDataBaseOpenHelper(Context context) {
		this.mCtx = context;
	}

	//DB 생성 
	public void create() throws SQLException{
		// Creating the helper does not touch the file; the database is created or opened later in
		// getWritableDatabase.
		mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public ShareviaAppCountDataBaseOpenHelper open() throws SQLException{
		// On first use this runs DatabaseHelper.onCreate to build the three tables before
		// returning.
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	//DB 종료
	public void close(){
		// Because mDB is shared, this closes the handle for all instances; the next data call
		// reopens it through open().
		if(mDB.isOpen()){
			mDB.close();
		}
	}

	//Insert DB
	public long insertValues(String type, String packagename, int count){
		// Every data method starts with open(), so callers need only create() beforehand.
		open();
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.PACKAGENAME, packagename);
		values.put(DataBases.CreateDB.COUNT, count);

		// Routing example: "image/jpeg" goes to photo, "video/mp4" to video, and "audio/mpeg" or
		// "text/plain" to others.
		if(type.startsWith("image/")) {
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
			return mDB.insert(DataBases.CreateDB.PHOTO_TABLENAME, null, values);
		} else if(type.startsWith("video/")) {
			return mDB.insert(DataBases.CreateDB.VIDEO_TABLENAME, null, values);
		} else {
			return mDB.insert(DataBases.CreateDB.OTHERS_TABLENAME, null, values);
		}

	}

	//Update DB
	public boolean updateValues(String type, long id, String packagename, int count){
		open();
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.PACKAGENAME, packagename);
		values.put(DataBases.CreateDB.COUNT, count);

		if(type.startsWith("image/")) {
			// The numeric id is joined straight into the WHERE clause; the result is true when at
			// least one row changed.
			return mDB.update(DataBases.CreateDB.PHOTO_TABLENAME,values, DataBases.CreateDB._ID + "=" + id, null) > 0;
		} else if(type.startsWith("video/")) {
			return mDB.update(DataBases.CreateDB.VIDEO_TABLENAME,values, DataBases.CreateDB._ID + "=" + id, null) > 0;
		} else {
			return mDB.update(DataBases.CreateDB.OTHERS_TABLENAME,values, DataBases.CreateDB._ID + "=" + id, null) > 0;
		}

	}

	//count를 체크하여 1증가하여 update
	public boolean updateCount(String type, String packagename){
		// Reads the first row matching the package, then writes that count plus one; example: a
		// stored count of 3 becomes 4. Returns false and inserts nothing when no row matches.
		open();
		ContentValues values = new ContentValues();
		Cursor c;
		String[] args = new String[] { String.valueOf(packagename) };
		if(type.startsWith("image/")) {
			c = mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c == null || c.getCount() == 0) {
				if(c != null)
					c.close();

				return false;
			}

			c.moveToFirst();
			// Index 2 is the count column, going by the schema order in CreateDB.
			values.put(DataBases.CreateDB.COUNT, c.getInt(2) + 1);
			c.close();
			// The WHERE clause matches every row with this package name, so duplicate rows all
			// receive the first row's count plus one.
			return mDB.update(DataBases.CreateDB.PHOTO_TABLENAME,values, DataBases.CreateDB.PACKAGENAME + "=?", args) > 0;
		} else if(type.startsWith("video/")) {
			c = mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c == null || c.getCount() == 0) {
				if(c != null)
					c.close();

				return false;
			}

			c.moveToFirst();
			values.put(DataBases.CreateDB.COUNT, c.getInt(2) + 1);
			c.close();
			return mDB.update(DataBases.CreateDB.VIDEO_TABLENAME,values, DataBases.CreateDB.PACKAGENAME + "=?", args) > 0;
		} else {
			c = mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c == null || c.getCount() == 0) {
				if(c != null)
					c.close();

				return false;
			}

			c.moveToFirst();
			values.put(DataBases.CreateDB.COUNT, c.getInt(2) + 1);
			c.close();
			return mDB.update(DataBases.CreateDB.OTHERS_TABLENAME,values, DataBases.CreateDB.PACKAGENAME + "=?", args) > 0;
		}

	}


	//모든 정보를 얻기
	public Cursor getAllValues(String type) {
		// Returns every row of the chosen table; the caller must close the cursor.
		open();

		if(type.startsWith("image/")) {
			return mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, null, null, null, null, null);
		} else if(type.startsWith("video/")) {
			return mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, null, null, null, null, null);
		} else {
			return mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, null, null, null, null, null);
		}

	}

	//패키지 정보를 얻기
	public Cursor getValues(String type, String packagename) {
		// A non-empty cursor is already moved to its first row, so callers can read columns
		// without moving it; the caller must close it.
		open();
		Cursor c;
		String[] args = new String[] { String.valueOf(packagename) };
		if(type.startsWith("image/")) {
			c = mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c != null && c.getCount() != 0)
				c.moveToFirst();
		} else if(type.startsWith("video/")) {
			c = mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c != null && c.getCount() != 0)
				c.moveToFirst();
		} else {
			c = mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c != null && c.getCount() != 0)
				c.moveToFirst();
		}
		return c;
	}

	//있는지 아니지 체크
	public boolean isValid(String type, String packagename) {
		// True when at least one row holds the package name; the cursor is closed on both paths.
		open();
		Cursor c;
		String[] args = new String[] { String.valueOf(packagename) };
		if(type.startsWith("image/")) {
			c = mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c != null && c.getCount() != 0) {
				c.close();
				return true;
			} else {
				if(c != null)
					c.close();

				return false;
			}
		} else if(type.startsWith("video/")) {
			c = mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c != null && c.getCount() != 0) {
				c.close();
				return true;
			} else {
				if(c != null)
					c.close();

				return false;
			}
		} else {
			c = mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?", args, null, null, null);
			if(c != null && c.getCount() != 0) {
				c.close();
				return true;
			} else {
				if(c != null)
					c.close();

				return false;
			}
		}
	}

	/**
	 * Returns the row count of the chosen table, or 0 when the query yields no row.
	 */
	public int getCount(String type) {
		open();
		Cursor c;
		int value = 0;

		if(type.startsWith("image/")) {
			// The table names here are written out by hand and match the CreateDB constants.
			c = mDB.rawQuery("select count(*) from photo", null);
			if(c != null && c.getCount() != 0) {
				c.moveToFirst();
				value = c.getInt(0);
			}
			if(c != null)
				c.close();
		} else if(type.startsWith("video/")) {
			c = mDB.rawQuery("select count(*) from video", null);
			if(c != null && c.getCount() != 0) {
				c.moveToFirst();
				value = c.getInt(0);
			}
			if(c != null)
				c.close();

		} else {
			c = mDB.rawQuery("select count(*) from others", null);
			if(c != null && c.getCount() != 0) {
				c.moveToFirst();
				value = c.getInt(0);
			}
			if(c != null)
				c.close();

		}
		return value;
	}

	//Table을 생성
	private static class DatabaseHelper extends SQLiteOpenHelper{
		/**
		 * The name, factory and version arguments are ignored; the class constants are always
		 * used.
		 */
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the file is first created, and builds all three tables.
			db.execSQL(DataBases.CreateDB.PHOTO_CREATE);
			db.execSQL(DataBases.CreateDB.VIDEO_CREATE);
			db.execSQL(DataBases.CreateDB.OTHERS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops all three tables and recreates them empty, so all counts start
			// again from nothing.
			db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.PHOTO_TABLENAME);
			db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.VIDEO_TABLENAME);
			db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.OTHERS_TABLENAME);
			onCreate(db);
		}
	}
}
