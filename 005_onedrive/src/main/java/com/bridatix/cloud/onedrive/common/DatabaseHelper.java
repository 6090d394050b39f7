/*
 * Keeps one SQLite table of cloud directories for each storage, plus an in-memory map from cloud
 * id to the single CloudDirectory object handed out for that id. Reads go through
 * getDirectoryByCloudId, which checks the map first and otherwise calls readDirectory.
 * readDirectory rebuilds the parent chain by looking up parent_cloud_id recursively until it
 * reaches a root row. Writes go through saveOrUpdate, which inserts or updates the row and then
 * registers the object in the map, so later reads return that same object. Every public method is
 * synchronized on the helper, which guards both the map and each read-then-cache sequence.
 */
package com.bridatix.cloud.onedrive.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The plug-in's own store of the cloud directory tree, one database per storage type. Each cloud
 * id stands for one CloudDirectory instance while the plug-in runs, because holds, sync state and
 * list removals go by identity; a directory read back gets its parent chain rebuilt.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE = "directory";
    /**
     * readDirectory reads these columns by index (0 = _id through 7 = is_app), so reordering this
     * array changes what each getter returns.
     */
    private static final String[] COLUMNS = {"_id", "cloud_id", "parent_cloud_id", "name", "path", "description", "is_root", "is_app"};

    /**
     * Filled only by saveOrUpdate and readDirectory, and emptied only by reset, which keeps the
     * roots; entries are never evicted otherwise.
     */
    private final Map<String, CloudDirectory> directories = new HashMap<String, CloudDirectory>();

    public DatabaseHelper(CloudStorageBase<?> cloudStorage) {
        // The file name comes from the storage name, so a storage named "X" gets
        // "X_directories.db" and each storage keeps a separate tree.
        super(cloudStorage.getApplicationContext(), cloudStorage.getName() + "_directories.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on cloud_id is what makes CONFLICT_REPLACE in saveOrUpdate replace
        // the row for an id already stored instead of adding a second row.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_id TEXT UNIQUE, parent_cloud_id TEXT,"
                + " name TEXT, path TEXT, description TEXT, is_root INTEGER, is_app INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized CloudDirectory getRootDirectory(CloudContext context) {
        // Returns null when no row is flagged as root; if a root object is already in the map,
        // readDirectory returns that object instead of a new one.
        return readDirectory(context, "is_root = 1", null);
    }

    /**
     * Returns null for an id that is not stored. A stored directory whose parent is not stored
     * comes back without a parent.
     */
    public synchronized CloudDirectory getDirectoryByCloudId(CloudContext context, String cloudId) {
        CloudDirectory directory = directories.get(cloudId);
        // A map hit skips the database entirely, and a null id never reaches a query.
        if (directory == null && cloudId != null) {
            directory = readDirectory(context, "cloud_id = ?", new String[]{cloudId});
        }
        return directory;
    }

    public synchronized List<CloudDirectory> getSubDirectories(CloudContext context, CloudDirectory parent) {
        final List<CloudDirectory> result = new ArrayList<CloudDirectory>();
        final List<String> cloudIds = new ArrayList<String>();
        // The ids are collected and the cursor is closed before any directory is resolved, because
        // each getDirectoryByCloudId call may run further queries, recursively for parents.
        final Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"cloud_id"}, "parent_cloud_id = ?", new String[]{parent.getCloudId()}, null, null, null);
        while (cursor.moveToNext()) {
            cloudIds.add(cursor.getString(0));
        }
        cursor.close();
        for (String cloudId : cloudIds) {
            final CloudDirectory sub = getDirectoryByCloudId(context, cloudId);
            // A row with a null cloud_id resolves to null and is left out of the result.
            if (sub != null) {
                result.add(sub);
            }
        }
        return result;
    }

    /**
     * Returns the stored instance for the directory's cloud id, taking on a new name or path, or
     * stores the given directory when its id is new.
     */
    public synchronized CloudDirectory findOrSaveDirectory(CloudDirectory directory) {
        final CloudDirectory found = getDirectoryByCloudId(directory.getContext(), directory.getCloudId());
        if (found == null) {
            saveOrUpdate(directory);
            return directory;
        }
        // Only name and path are taken from the caller's object, and the rest of it is dropped;
        // callers must keep the returned instance, not the one they passed in.
        if (!StringUtils.equals(directory.getName(), found.getName()) || !StringUtils.equals(directory.getPath(), found.getPath())) {
            found.setName(directory.getName());
            found.setPath(directory.getPath());
            saveOrUpdate(found);
        }
        return found;
    }

    public synchronized void addDirectory(CloudDirectory directory) {
        saveOrUpdate(directory);
    }

    public synchronized void saveOrUpdate(CloudDirectory directory) {
        final ContentValues values = new ContentValues();
        final CloudDirectory parent = directory.getParent();
        values.put("cloud_id", directory.getCloudId());
        // A linked parent object takes precedence over the stored parent id, so a directory built
        // without a parent object keeps whatever getParentCloudId holds.
        values.put("parent_cloud_id", parent != null ? parent.getCloudId() : directory.getParentCloudId());
        values.put("name", directory.getName());
        values.put("path", directory.getPath());
        values.put("description", directory.getDescription());
        values.put("is_root", directory.isRoot() ? 1 : 0);
        values.put("is_app", directory.isAppDirectory() ? 1 : 0);
        final SQLiteDatabase db = getWritableDatabase();
        // A database id of 0 means the object has never been stored. If a row with the same
        // cloud_id exists, the replace deletes that row and inserts a new one with a fresh _id,
        // which is then set on this object.
        if (directory.getDatabaseId() == 0) {
            directory.setDatabaseId(db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE));
        } else {
            db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(directory.getDatabaseId())});
        }
        // Any earlier object cached under the same cloud id is displaced, so from here on lookups
        // return this one.
        directories.put(directory.getCloudId(), directory);
    }

    /**
     * Forgets every directory but the root, which the storage keeps using.
     */
    public synchronized void reset() {
        // Objects that callers still hold for removed directories drop out of the map, so lookups
        // of their ids return null until they are saved again.
        getWritableDatabase().delete(TABLE, "is_root = 0", null);
        final Map<String, CloudDirectory> kept = new HashMap<String, CloudDirectory>();
        for (CloudDirectory directory : directories.values()) {
            if (directory.isRoot()) {
                kept.put(directory.getCloudId(), directory);
            }
        }
        directories.clear();
        directories.putAll(kept);
    }

    private CloudDirectory readDirectory(CloudContext context, String selection, String[] selectionArgs) {
        final Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final String cloudId = cursor.getString(1);
            final String parentCloudId = cursor.getString(2);
            // The query has already run at this point, but a cached object is still returned in
            // preference to a new one, which keeps one object per id.
            final CloudDirectory cached = directories.get(cloudId);
            if (cached != null) {
                return cached;
            }
            // A root row skips the parent lookup, which ends the recursion. For example, reading
            // /a/b reads /a, reading /a reads the root, and the root stops there; a parent id with
            // no row gives a null parent.
            final CloudDirectory parent = cursor.getInt(6) == 1 ? null : getDirectoryByCloudId(context, parentCloudId);
            final CloudDirectory directory = new CloudDirectory(context, parent, cursor.getString(3));
            directory.setDatabaseId(cursor.getLong(0));
            directory.setCloudId(cloudId);
            directory.setParentCloudId(parentCloudId);
            directory.setPath(cursor.getString(4));
            directory.setDescription(cursor.getString(5));
            directory.setRoot(cursor.getInt(6) == 1);
            directory.setAppDirectory(cursor.getInt(7) == 1);
            directory.setReallyDirectory(true);
            // The object is cached only after its whole parent chain is built.
            directories.put(cloudId, directory);
            return directory;
        } finally {
            cursor.close();
        }
    }
}
