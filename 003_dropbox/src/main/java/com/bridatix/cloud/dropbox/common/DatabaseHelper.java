/*
 * Stores the directory rows of one storage in an SQLite file named after it, with at most one row
 * per cloud id. A map caches the CloudDirectory instances handed out, keyed by cloud id: findOne
 * fills it, saveOrUpdate replaces entries, and deleteDirectory and reset prune it. findOne builds
 * each directory's parent chain by recursing through getDirectoryByCloudId. Every public method is
 * synchronized on the helper, which guards the map and the database together.
 */
package com.bridatix.cloud.dropbox.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the directory tree of one storage in its own SQLite database. Each directory is handed out
 * as one instance per cloud id, so callers can compare directories by identity.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "directories";
	private static final String[] COLUMNS = { "_id", "cloud_id", "parent_cloud_id", "name", "path", "description", "is_root", "is_app" };

	private final Map<String, CloudDirectory> directories = new HashMap<String, CloudDirectory>();

	public DatabaseHelper(CloudStorageBase<?> storage) {
		// Schema version 1; onUpgrade does nothing.
		super(storage.getApplicationContext(), storage.getName() + "_directories.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE cloud_id is what lets saveOrUpdate update by cloud id and insert only on a
		// miss.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_id TEXT UNIQUE, parent_cloud_id TEXT, "
				+ "name TEXT, path TEXT, description TEXT, is_root INTEGER, is_app INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized CloudDirectory getRootDirectory(CloudContext context) {
		// Takes the first row flagged as root.
		return findOne(context, "is_root = 1", null);
	}

	/**
	 * Builds the directory with its chain of parents, or returns the instance already handed out.
	 */
	public synchronized CloudDirectory getDirectoryByCloudId(CloudContext context, String cloudId) {
		CloudDirectory directory = directories.get(cloudId);
		// A cache miss with a null id returns null without a query.
		if (directory == null && cloudId != null) {
			directory = findOne(context, "cloud_id = ?", new String[] { cloudId });
		}
		return directory;
	}

	public synchronized List<CloudDirectory> getSubDirectories(CloudContext context, CloudDirectory parent) {
		List<CloudDirectory> subDirectories = new ArrayList<CloudDirectory>();
		// Each child is resolved through the cache, so a child already handed out comes back as
		// the same instance.
		for (String cloudId : cloudIds("parent_cloud_id = ?", new String[] { parent.getCloudId() })) {
			subDirectories.add(getDirectoryByCloudId(context, cloudId));
		}
		return subDirectories;
	}

	public synchronized void saveOrUpdate(CloudDirectory directory) {
		ContentValues values = new ContentValues();
		values.put("cloud_id", directory.getCloudId());
		// When no parent id is set, the parent object's cloud id is stored instead.
		values.put("parent_cloud_id", (directory.getParentCloudId() == null && directory.getParent() != null) ? directory.getParent().getCloudId() : directory.getParentCloudId());
		values.put("name", directory.getName());
		values.put("path", directory.getPath());
		values.put("description", directory.getDescription());
		values.put("is_root", directory.isRoot() ? 1 : 0);
		values.put("is_app", directory.isAppDirectory() ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		// Inserts only when the update matched no row, and records the new row id; an insert that
		// fails gives -1.
		if (db.update(TABLE, values, "cloud_id = ?", new String[] { directory.getCloudId() }) == 0) {
			directory.setDatabaseId(db.insert(TABLE, null, values));
		}
		// The given instance replaces any cached one under this id.
		directories.put(directory.getCloudId(), directory);
	}

	/**
	 * Returns the instance already known under the directory's cloud id, updated from the given
	 * one, or saves and returns the given one.
	 */
	public synchronized CloudDirectory findOrSaveDirectory(CloudDirectory directory) {
		CloudDirectory known = getDirectoryByCloudId(directory.getContext(), directory.getCloudId());
		if (known != null) {
			// The known instance is updated in place, so anyone holding it sees the new values.
			known.copyFromFile(directory);
			directory = known;
		}
		saveOrUpdate(directory);
		return directory;
	}

	/**
	 * Forgets the directory and everything below it.
	 */
	public synchronized void deleteDirectory(CloudDirectory directory) {
		String cloudId = directory.getCloudId();
		// The LIKE pattern covers the directory's subtree: "/a" matches "/a/b" and "/a/b/c" but
		// not "/ab".
		String[] args = { cloudId, cloudId + "/%" };
		// The ids are read before the rows are deleted, so the matching cache entries can be
		// removed.
		for (String id : cloudIds("cloud_id = ? OR cloud_id LIKE ?", args)) {
			directories.remove(id);
		}
		getWritableDatabase().delete(TABLE, "cloud_id = ? OR cloud_id LIKE ?", args);
	}

	/**
	 * Forgets every directory but the root.
	 */
	public synchronized void reset() {
		getWritableDatabase().delete(TABLE, "is_root = 0", null);
		// Iterates over a copy of the keys, because removing entries while iterating the live key
		// set would throw ConcurrentModificationException.
		for (String id : new ArrayList<String>(directories.keySet())) {
			if (!directories.get(id).isRoot()) {
				directories.remove(id);
			}
		}
	}

	private List<String> cloudIds(String selection, String[] args) {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "cloud_id" }, selection, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			// The cursor is closed in the finally block even when reading fails.
			cursor.close();
		}
		return ids;
	}

	private CloudDirectory findOne(CloudContext context, String selection, String[] args) {
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String cloudId = cursor.getString(1);
			// A cached instance takes precedence over the row, which keeps one instance per cloud
			// id.
			if (directories.containsKey(cloudId)) {
				return directories.get(cloudId);
			}
			String parentCloudId = cursor.getString(2);
			// The parent is resolved recursively. A row whose parent id is null or equal to its
			// own id gets no parent, which ends the recursion.
			CloudDirectory parent = (parentCloudId == null || parentCloudId.equals(cloudId)) ? null : getDirectoryByCloudId(context, parentCloudId);
			CloudDirectory directory = new CloudDirectory(context, parent, cursor.getString(3));
			directory.setDatabaseId(cursor.getLong(0));
			directory.setCloudId(cloudId);
			directory.setParentCloudId(parentCloudId);
			directory.setPath(cursor.getString(4));
			directory.setDescription(cursor.getString(5));
			directory.setRoot(cursor.getInt(6) != 0);
			directory.setAppDirectory(cursor.getInt(7) != 0);
			// The instance is cached before it is returned, so later lookups return the same
			// object.
			directories.put(cloudId, directory);
			return directory;
		} finally {
			cursor.close();
		}
	}
}
