/*
 * Stores a cloud's known directories in an SQLite table, one database per storage name, and keeps
 * a map from cloud id to the CloudDirectory objects it has saved or rebuilt. Lookups try that map
 * first and fall back to the table. findOne turns a row back into a CloudDirectory and, through
 * getDirectoryByCloudId, rebuilds its parent chain as well, caching each directory it builds.
 * Writes go through saveOrUpdate, which also refreshes the map, and reset empties both. Every
 * public method synchronizes on the helper, so one thread at a time uses the map and the database.
 */
package com.bridatix.cloud.alibaba.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cloud's directories (cloud id, parent cloud id, name, path, root and app flags) in a
 * database of the storage, so they survive restarts. One instance stands for each stored
 * directory while this helper lives.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "directories";
    /**
     * findOne reads the cursor by position, so this order must match the indexes 0 to 6 used
     * there.
     */
    private static final String[] COLUMNS = {"_id", "cloud_id", "parent_cloud_id", "name", "path", "is_root", "is_app"};

    /**
     * Filled by saveOrUpdate and findOne with entries whose cloud id is not null; a directory
     * without a cloud id is always read back from the table.
     */
    private final Map<String, CloudDirectory> directories = new HashMap<String, CloudDirectory>();

    public DatabaseHelper(final CloudStorageBase<? extends CloudContext> cloudStorage) {
        // Schema version 1, with a file name taken from the storage's name; a storage named "x"
        // uses "x_directories.db".
        super(cloudStorage.getApplicationContext(), cloudStorage.getName() + "_directories.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // cloud_id is UNIQUE, so the CONFLICT_REPLACE insert in saveOrUpdate replaces an existing
        // row for the same cloud id instead of failing. SQLite lets several rows share a NULL
        // cloud_id.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_id TEXT UNIQUE, parent_cloud_id TEXT,"
                + " name TEXT, path TEXT, is_root INTEGER, is_app INTEGER)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public synchronized CloudDirectory getRootDirectory(final CloudContext context) {
        // Cached directories are scanned first; the table is queried for the first is_root row
        // only when no cached directory is marked root.
        for (CloudDirectory known : this.directories.values()) {
            if (known.isRoot()) {
                return known;
            }
        }
        return findOne(context, "is_root = 1", null);
    }

    public synchronized CloudDirectory getDirectoryByCloudId(final CloudContext context, final String cloudId) {
        // A null cloud id can match no map key and no row, so the method returns null at once.
        if (cloudId == null) {
            return null;
        }
        final CloudDirectory known = this.directories.get(cloudId);
        return known != null ? known : findOne(context, "cloud_id = ?", new String[] {cloudId});
    }

    public synchronized List<CloudDirectory> getSubDirectories(final CloudContext context, final CloudDirectory directory) {
        final List<CloudDirectory> result = new ArrayList<CloudDirectory>();
        // A directory without a cloud id can't be anyone's parent in the table, so it gets an
        // empty list.
        if (directory.getCloudId() != null) {
            // Child ids come in _id order, which is insertion order. Each child is taken from the
            // cache or rebuilt, and an id whose row is gone by then is skipped.
            for (String cloudId : findCloudIds("parent_cloud_id = ?", new String[] {directory.getCloudId()})) {
                final CloudDirectory sub = getDirectoryByCloudId(context, cloudId);
                if (sub != null) {
                    result.add(sub);
                }
            }
        }
        return result;
    }

    /** Inserts the directory, or updates the row with its database id. */
    public synchronized void saveOrUpdate(final CloudDirectory directory) {
        final ContentValues values = new ContentValues();
        values.put("cloud_id", directory.getCloudId());
        // The linked parent object's cloud id is preferred; the stored parent id is used only for
        // a directory that has no parent object.
        values.put("parent_cloud_id", directory.getParent() != null ? directory.getParent().getCloudId() : directory.getParentCloudId());
        values.put("name", directory.getName());
        values.put("path", directory.getPath());
        values.put("is_root", directory.isRoot() ? 1 : 0);
        values.put("is_app", directory.isAppDirectory() ? 1 : 0);
        final SQLiteDatabase db = getWritableDatabase();
        // A database id of 0 means the directory was never stored. The insert's row id is kept, so
        // later saves take the update branch.
        if (directory.getDatabaseId() == 0) {
            directory.setDatabaseId(db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE));
        } else {
            db.update(TABLE, values, "_id = ?", new String[] {String.valueOf(directory.getDatabaseId())});
        }
        // The cache is refreshed after either branch, so later lookups return this same object.
        if (directory.getCloudId() != null) {
            this.directories.put(directory.getCloudId(), directory);
        }
    }

    public synchronized void addDirectory(final CloudDirectory directory) {
        saveOrUpdate(directory);
    }

    /** The stored directory with the same cloud id, or this one once saved. */
    public synchronized CloudDirectory findOrSaveDirectory(final CloudDirectory directory) {
        final CloudDirectory found = getDirectoryByCloudId(directory.getContext(), directory.getCloudId());
        if (found != null) {
            return found;
        }
        saveOrUpdate(directory);
        return directory;
    }

    public synchronized void reset() {
        // Every row is deleted and the cache is cleared, but CloudDirectory objects held elsewhere
        // keep their old database ids.
        getWritableDatabase().delete(TABLE, null, null);
        this.directories.clear();
    }

    private List<String> findCloudIds(final String selection, final String[] args) {
        final List<String> result = new ArrayList<String>();
        // Only the cloud_id column is read, sorted by _id, and the cursor is closed even if
        // reading throws.
        final Cursor c = getReadableDatabase().query(TABLE, new String[] {"cloud_id"}, selection, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** Builds the first matching directory under its stored parent chain. */
    private CloudDirectory findOne(final CloudContext context, final String selection, final String[] args) {
        // With order by _id and limit "1", the query returns the oldest matching row.
        final Cursor c = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "_id", "1");
        // All column values are copied into locals before the cursor closes, because the parent
        // lookup below opens cursors of its own.
        final long id;
        final String cloudId, parentCloudId, name, path;
        final boolean root, app;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            id = c.getLong(0);
            cloudId = c.getString(1);
            parentCloudId = c.getString(2);
            name = c.getString(3);
            path = c.getString(4);
            root = c.getInt(5) != 0;
            app = c.getInt(6) != 0;
        } finally {
            c.close();
        }
        // Root rows, rows without a parent id and rows that name themselves as parent get no
        // parent. Any other parent is looked up recursively: row C with parent B, where B's parent
        // is the root row A, builds A, then B, then C.
        final CloudDirectory parent = root || parentCloudId == null || parentCloudId.equals(cloudId) ? null : getDirectoryByCloudId(context, parentCloudId);
        final CloudDirectory directory = new CloudDirectory(context, parent, name);
        directory.setDatabaseId(id);
        directory.setCloudId(cloudId);
        directory.setParentCloudId(parentCloudId);
        directory.setPath(path);
        directory.setRoot(root);
        directory.setAppDirectory(app);
        // Only rows with a cloud id are cached, matching saveOrUpdate.
        if (cloudId != null) {
            this.directories.put(cloudId, directory);
        }
        return directory;
    }
}
