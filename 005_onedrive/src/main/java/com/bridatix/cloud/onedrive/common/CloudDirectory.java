/*
 * Represents a cloud directory whose child list is loaded lazily and kept only while something
 * holds it. Accessors such as getCount and getFile call loadFiles, which waits under the holdCount
 * monitor until no sync is running. It then sets a sync marker from the database helper's known
 * subdirectories, fills a fresh list through the context, and calls doneSyncing to clear the
 * marker and wake waiters. holdFiles and releaseFiles keep a count that also runs up the parent
 * chain, and a directory's list is dropped when its count falls to zero.
 */
package com.bridatix.cloud.onedrive.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudDirectory extends CloudFile implements CloudContext.AddFileListener {
    /**
     * Count of current holders. The object is also the monitor that guards syncingSubDirectories,
     * and initializeForSync and loadFiles wait on it.
     */
    AtomicInteger holdCount = new AtomicInteger(0);
    /**
     * Null means not loaded, and filesLoaded and every accessor rely on that; a loaded directory
     * with no children has an empty list instead.
     */
    List<CloudFile> files; // all files in this directory
    private long databaseId = 0;
    private boolean isRoot = false;
    private boolean isAppDirectory = false;
    
    /**
     * Non-null while a sync or load is in progress. It starts as the subdirectories the database
     * knew, and addFile removes each one that is seen again.
     */
    private List<CloudDirectory> syncingSubDirectories = null;
    
    public CloudDirectory(CloudContext context, CloudDirectory parent, String name) {
        super(context, parent, name, CloudDirectory.class.getName());
    }

    /**
     * Copies the file fields plus the root and app-directory flags; holdCount, files, databaseId
     * and the sync marker keep their current values.
     */
    public void copyFromDirectory(CloudDirectory other) {
        copyFromFile(other);
        isRoot = other.isRoot;
        isAppDirectory = other.isAppDirectory;
    }
    
    public boolean filesLoaded() {
        return files != null;
    }

    public int getCount() {
        // loadFiles can report success while another thread has just unloaded the list, so
        // files is read once and checked for null before it is used.
        final List<CloudFile> loaded = loadFiles() ? files : null;
        if (loaded != null) {
        	return loaded.size();
        } else {
            return 0;
        }
    }

    /**
     * Loads from the given storage instead of through the context. This path takes no lock, so
     * each call replaces files with the storage's current children.
     */
    public int getCount(CloudStorageBase<?> cloudStorage) {
    	final List<CloudFile> loaded = loadFiles(cloudStorage) ? files : null;
    	if (loaded != null) {
        	return loaded.size();
        } else {
            return 0;
        }
    }

    public CloudFile getFile(String name) {
        if (name == null) {
            return null;
        }
        
        final List<CloudFile> loaded = loadFiles() ? files : null;
        if (loaded == null) {
            return null;
        }
        
        // Linear scan with an exact, case-sensitive match; if names repeat, the first child with
        // that name is returned.
        for (CloudFile file : loaded) {
            if (name.contentEquals(file.getName())) {
                return file;
            }
        }
        
        return null;
    }

    public CloudFile getFile(int i) {
    	
        // A negative index still reaches List.get and throws.
        final List<CloudFile> loaded = loadFiles() ? files : null;
        if (loaded == null || (i >= loaded.size())) {
            return null;
        }
        return loaded.get(i);
    }
    
    public CloudFile getFileByCloudId(String cloudId) {
        if (cloudId == null) {
            return null;
        }
        
        final List<CloudFile> loaded = loadFiles() ? files : null;
        if (loaded == null) {
            return null;
        }
        
        // Same scan as getFile(String) but keyed on the cloud id; the first match wins.
        for (CloudFile file : loaded) {
            if (cloudId.contentEquals(file.getCloudId())) {
                return file;
            }
        }
        
        return null;
    }
    
    /**
     * Increments this count and every ancestor's, so an ancestor's count only reaches zero once
     * all holds below it have been released.
     */
    public void holdFiles() {
        holdCount.incrementAndGet();

        CloudDirectory parent = getParent();
        if (parent != null) {
            parent.holdFiles();
        }
    }

    /**
     * Pairs with holdFiles and decrements this count and every ancestor's. Example: holding a
     * child twice gives child 2 and parent 2, and two releases bring both to 0 and unload both
     * lists. The parent is released while this monitor is still held, so locks are taken child
     * first, then parent.
     */
    public void releaseFiles() {
        synchronized (holdCount) {
            int newCount = holdCount.decrementAndGet();
            
            if (newCount == 0) {
                unloadFiles();
            }
            
            CloudDirectory parent = getParent();
            if (parent != null) {
                parent.releaseFiles();
            }
        }
    }

    public void unloadFiles() {
        files = null;
    }

    /**
     * Waits until no other sync or load is running, then claims the marker with the database's
     * current subdirectories. Callers must end with doneSyncing, or later loads wait indefinitely.
     */
    public void initializeForSync() {
        synchronized (holdCount) {
            while (syncingSubDirectories != null) {
                try {
                    // Interrupts are swallowed and the loop checks again, so the wait ends only
                    // when the marker clears.
                    holdCount.wait();
                } catch (InterruptedException ie) {
                }
            }
            
            syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
        }
    }
    
    /**
     * Clears the marker and wakes every thread waiting in initializeForSync or loadFiles; the all
     * flag is not read.
     */
    public void doneSyncing(boolean all) {
        synchronized (holdCount) {
            if (syncingSubDirectories != null) {
                syncingSubDirectories = null;
            }
            
            holdCount.notifyAll();
        }
    }
    
    private boolean loadFiles() {
        Log.i("testtest", "CloudDirectory::loadFiles(cloudStorage) !!!");
        boolean loadFiles;
        synchronized (holdCount) {
            
            while (syncingSubDirectories != null) {
                try {
                    holdCount.wait();
                } catch (InterruptedException ie) {
                }
            }
            
            // Only the thread that finds files null does the load. Threads arriving meanwhile wait
            // above and, after a success, find the list already loaded.
            loadFiles = (files == null);
            
            if (loadFiles) {
                // Raised for the duration of the load so that a concurrent releaseFiles cannot
                // reach zero and unload the list while it is being filled; it is lowered in the
                // finally block.
                holdCount.incrementAndGet();
                syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
            }
        }
        
        boolean success = true;
        if (loadFiles) {
            try {
                // An empty list is installed first because addFile only appends when files is
                // non-null.
                files = new ArrayList<CloudFile>();
                success = false;
                try {
                    success = context.loadDirectoryFiles(this);
                    
                    if (!success) {
                        // Going back to null makes the next accessor call try again, and false is
                        // returned.
                        files = null;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "exception loading files for " + getPath(), e);
                    files = null;
                }
            } finally {
                // Runs even after an exception, so waiting threads are always woken.
                doneSyncing(success);
                holdCount.decrementAndGet();
            }
        }

        return success;
    }
    
    private boolean loadFiles(CloudStorageBase<?> cloudStorage) {
        Log.i("testtest", "CloudDirectory::loadFiles(cloudStorage) !!!");
        files = cloudStorage.getChildren(cloudId);
        return true;
    }
    
    /**
     * A directory child is swapped for the instance the database helper finds or saves, and that
     * instance is both stored and returned, so callers should use the return value. Removing it
     * from the marker list means that, once a sync ends, only subdirectories that were not seen
     * again remain there.
     */
    @Override
    public CloudFile addFile(CloudFile file, CloudDirectory parent) {
        // if the file is a CloudDirectory, update the database
        if (file instanceof CloudDirectory) {
            CloudDirectory checkDir = (CloudDirectory) file;
            checkDir = context.getDatabaseHelper().findOrSaveDirectory(checkDir);
            file = checkDir;

            if (syncingSubDirectories != null) {
                syncingSubDirectories.remove(checkDir);
            }
        }

        // When the list is not loaded, the child is only saved to the database and not cached.
        if (files != null) {
            files.add(file);
        }
        
        return file;
    }

    /**
     * Remove the provided file from files.
     */
    public void removeFile(CloudFile removedFile) {
    	// indexOf compares with equals; a file not in the list, or an unloaded list, gives -1 and
    	// nothing is removed.
    	int index = getIndex(removedFile);
        if (index >= 0) {
            files.remove(index);
        }
    }
    
    private int getIndex(CloudFile removedFile) {
        if (!filesLoaded()) {
            return -1;
        }
        return files.indexOf(removedFile);
    }

    @Override
	public String toString() {
        return "CloudDirectory: path: " + this.getPath() + ", ID = " + this.cloudId;

    }
	
    public void setDatabaseId(long id) {
        databaseId = id;
    }
    
    public long getDatabaseId() {
        return databaseId;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public boolean isAppDirectory() {
        return isAppDirectory;
    }

    public void setAppDirectory(boolean isAppDirectory) {
        this.isAppDirectory = isAppDirectory;
    }

}
