/*
 * Keeps a table of directories keyed by a unique cloud id, each row naming its parent by that
 * parent's cloud id. findDirectory reads one row and then loads its parent by cloud id, repeating
 * until a row marked root, so the directory it returns has its whole parent chain. Writes go
 * through saveOrUpdate, which updates by the local row id when the directory has one and otherwise
 * inserts. findOrSaveDirectory first copies the stored row id for the cloud id onto the directory,
 * so an existing row is updated instead of inserted. reset deletes every row whose is_root is 0.
 */
package com.bridatix.cloud.googledrive.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's own store of the cloud's directory tree, one database per storage type: each
 * directory with its cloud id, its parent's cloud id, name and path.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "directories";
	private static final String[] COLUMNS = {"_id", "cloud_id", "parent_cloud_id", "name", "path", "description",
			"is_root", "is_app_directory"};

	public DatabaseHelper(CloudStorageBase<?> cloudStorage) {
		// The file name is built from the storage's name; the schema is version 1 and onUpgrade
		// does nothing.
		super(cloudStorage.getApplicationContext(), cloudStorage.getName() + "_directories.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE cloud_id is what lets the CONFLICT_REPLACE insert in saveOrUpdate replace a
		// row that has the same cloud id.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_id TEXT UNIQUE, "
				+ "parent_cloud_id TEXT, name TEXT, path TEXT, description TEXT, is_root INTEGER, is_app_directory INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public CloudDirectory getRootDirectory(CloudContext context) {
		// When several rows are marked root, the first row the query returns is used.
		return findDirectory(context, "is_root = 1", null);
	}

	/**
	 * The directory with its chain of parents up to the root, or null when it isn't stored.
	 */
	public CloudDirectory getDirectoryByCloudId(CloudContext context, String cloudId) {
		return findDirectory(context, "cloud_id = ?", new String[] {cloudId});
	}

	public List<CloudDirectory> getSubDirectories(CloudContext context, CloudDirectory directory) {
		List<CloudDirectory> subDirectories = new ArrayList<CloudDirectory>();
		// The children take the given object as their parent directly, with no further lookups up
		// the chain.
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "parent_cloud_id = ?",
				new String[] {directory.getCloudId()}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				subDirectories.add(fromRow(context, directory, row));
			}
		} finally {
			cursor.close();
		}
		return subDirectories;
	}

	public synchronized void saveOrUpdate(CloudDirectory directory) {
		ContentValues values = new ContentValues();
		values.put("cloud_id", directory.getCloudId());
		values.put("parent_cloud_id", directory.getParentCloudId());
		values.put("name", directory.getName());
		values.put("path", directory.getPath());
		values.put("description", directory.getDescription());
		values.put("is_root", directory.isRoot() ? 1 : 0);
		values.put("is_app_directory", directory.isAppDirectory() ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		// Row ids from an AUTOINCREMENT key start at 1, so a database id above 0 means the
		// directory has already been stored.
		if (directory.getDatabaseId() > 0) {
			db.update(TABLE, values, "_id = ?", new String[] {Long.toString(directory.getDatabaseId())});
		} else {
			// insertWithOnConflict returns the new row id, or -1 when the insert fails, and that
			// value becomes the directory's database id.
			directory.setDatabaseId(db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE));
		}
	}

	/**
	 * Stores the directory, over the row of the same cloud id when there is one.
	 */
	public synchronized CloudDirectory findOrSaveDirectory(CloudDirectory directory) {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"_id"}, "cloud_id = ?",
				new String[] {directory.getCloudId()}, null, null, null);
		try {
			// When no row matches, the database id stays as the caller set it.
			if (cursor.moveToFirst()) {
				directory.setDatabaseId(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		saveOrUpdate(directory);
		return directory;
	}

	/**
	 * Forgets every directory but the root.
	 */
	public void reset() {
		getWritableDatabase().delete(TABLE, "is_root = 0", null);
	}

	private CloudDirectory findDirectory(CloudContext context, String selection, String[] selectionArgs) {
		ContentValues row = new ContentValues();
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DatabaseUtils.cursorRowToContentValues(cursor, row);
		} finally {
			cursor.close();
		}
		// The parent is final in a CloudDirectory, so the chain is built from the root down.
		CloudDirectory parent = row.getAsInteger("is_root") != 0 ? null
				: getDirectoryByCloudId(context, row.getAsString("parent_cloud_id"));
		return fromRow(context, parent, row);
	}

	private CloudDirectory fromRow(CloudContext context, CloudDirectory parent, ContentValues row) {
		// The name and parent go to the constructor; the other fields are then copied over from
		// the row.
		CloudDirectory directory = new CloudDirectory(context, parent, row.getAsString("name"));
		directory.setDatabaseId(row.getAsLong("_id"));
		directory.setCloudId(row.getAsString("cloud_id"));
		directory.setParentCloudId(row.getAsString("parent_cloud_id"));
		directory.setPath(row.getAsString("path"));
		directory.setDescription(row.getAsString("description"));
		directory.setRoot(row.getAsInteger("is_root") != 0);
		directory.setAppDirectory(row.getAsInteger("is_app_directory") != 0);
		return directory;
	}
}
