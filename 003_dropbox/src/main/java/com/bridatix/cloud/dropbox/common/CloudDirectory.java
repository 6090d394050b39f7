/*
 * Represents a cloud folder whose child list is fetched lazily from the context and cached in
 * files; null means not loaded. Index lookups, counts and getFileByCloudId trigger loadFiles,
 * while the name, path and getFileCloudId lookups only read a list already loaded. loadFiles waits
 * under the holdCount monitor for any running sync and snapshots known sub-directories from the
 * DatabaseHelper. It then lets context.loadDirectoryFiles fill the list through addFile, and
 * finally clears the snapshot and wakes waiters in doneSyncing. holdFiles and releaseFiles count
 * users up the parent chain, and a directory drops its list when its count reaches zero.
 */
package com.bridatix.cloud.dropbox.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudDirectory extends CloudFile implements CloudContext.AddFileListener {
    /**
     * Null means not loaded; an empty list means loaded with no entries.
     */
    List<CloudFile> files = new ArrayList<CloudFile>();
    /**
     * Counts holds and also serves as the lock and wait/notify monitor for loading and syncing.
     */
    AtomicInteger holdCount = new AtomicInteger(0);

    private List<CloudDirectory> syncingSubDirectories = null; // only the sub-directories that are needed for this sync operation

    /**
     * Stays 0 until setDatabaseId is called.
     */
    private long databaseId = 0;
    private boolean isRoot = false;
    private boolean isAppDirectory = false;

    public CloudDirectory(CloudContext context, CloudDirectory parent, String name) {
        super(context, parent, name, CloudDirectory.class.getName());
    }

    /**
     * Copies the file fields plus the root and app flags; the child list, hold count and database
     * id are not copied.
     */
    public void copyFromDirectory(CloudDirectory sourceDirectory) {
        copyFromFile(sourceDirectory);
        isRoot = sourceDirectory.isRoot;
        isAppDirectory = sourceDirectory.isAppDirectory;
    }

    public boolean filesLoaded() {
        return files != null;
    }

    public int getCount() {
        int count = 0;

        // files is read once and checked for null because a failed load elsewhere can set it to null.
        final List<CloudFile> loaded = loadFiles() ? files : null;
        if (loaded != null) {
            count = loaded.size();
        }

        return count;
    }

    /**
     * Takes the children straight from the storage, with no sync wait or database snapshot.
     */
    public int getCount(CloudStorageBase<?> cloudStorage) {
        int count = 0;

        final List<CloudFile> loaded = loadFiles(cloudStorage) ? files : null;
        if (loaded != null) {
            count = loaded.size();
        }

        return count;
    }

    /**
     * Case-insensitive match on the name, returning the first hit; nothing is loaded, so an
     * unloaded list gives null.
     */
    public CloudFile getFile(final String name) {
    	logger.error("CloudDirectory - getFile - name : " + name);
    	
        CloudFile file = null;

        final List<CloudFile> loaded = files;
        if (name != null) {
            if (loaded != null) {
                for (CloudFile f : loaded) {
                	logger.debug("CloudDirectory - getFile - file : " + f.getName() + " ;; " +  name.equalsIgnoreCase(f.getName()));

                    if (name.equalsIgnoreCase(f.getName())) {
                        file = f;
                        break;
                    }
                }
            } else {
            	logger.error("CloudDirectory - getFile - this.files == null");
            }
        }

        return file;
    }

    /**
     * Case-insensitive path match over the list already loaded; it never triggers a load.
     */
    public CloudFile getFilePath(final String path) {
    	logger.error("CloudDirectory - getFilePath - path : " + path);
    	
    	
    	CloudFile file = null;

        final List<CloudFile> loaded = files;
        if (path != null && loaded != null) {
            for (CloudFile f : loaded) {
                if (path.equalsIgnoreCase(f.getPath())) {
                    file = f;
                    break;
                }
            }
        }

        return file;
    }
    
    /**
     * Case-insensitive, unlike getFileByCloudId, and never triggers a load.
     */
    public CloudFile getFileCloudId(final String cloudId) {
    	logger.error("CloudDirectory - getFileCloudId - cloudId : " + cloudId);
    	
        CloudFile file = null;

        final List<CloudFile> loaded = files;
        if (cloudId != null && loaded != null) {
            for (CloudFile f : loaded) {
                if (cloudId.equalsIgnoreCase(f.getCloudId())) {
                    file = f;
                    break;
                }
            }
        }

        return file;
    }
      
    public CloudFile getFile(int index) {
        CloudFile file = null;

        final List<CloudFile> loaded = loadFiles() ? files : null;
        // An index at or past the end gives null.
        if (loaded != null && index < loaded.size()) {
            file = loaded.get(index);
        }

        return file;
    }

    public CloudFile getFileByCloudId(final String cloudId) {
        CloudFile cloudFile = null;

        // A null id skips loading and returns null.
        final List<CloudFile> loaded = cloudId != null && loadFiles() ? files : null;
        if (loaded != null) {
            for (CloudFile f : loaded) {
                // Exact, case-sensitive id comparison.
                if (cloudId.contentEquals(f.getCloudId())) {
                    cloudFile = f;
                    break;
                }
            }
        }

        return cloudFile;
    }

    // hold / release keeps the files loaded for fast file lookup; holds propagate to the parent directories

    public void holdFiles() {
        // Raises this directory's count and every ancestor's by one; holding a/b/c raises c, b and
        // a.
        holdCount.incrementAndGet();
        
        CloudDirectory parent = getParent();
        if (parent != null) {
            parent.holdFiles();
        }
    }
    
    public void releaseFiles() {
        // Each level locks its own monitor and calls the parent while still holding it, so locks
        // are taken from child to root.
        synchronized(holdCount) {
            int count = holdCount.decrementAndGet();
            
            // Only the step to exactly zero unloads; further releases below zero unload nothing
            // more.
            if (count == 0) {
                this.unloadFiles();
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
     * Waits until no load or sync is running, then claims the directory by storing the
     * sub-directory snapshot; doneSyncing must follow to release it.
     */
    public void initializeForSync() {
        synchronized (holdCount) {
            while (syncingSubDirectories != null) {
                try {
                    // Interrupts are swallowed and the loop checks again.
                    holdCount.wait();
                } catch (InterruptedException e) {
                    // ignore;
                }
            }

            syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
        }
    }
    
    public void doneSyncing(boolean success) {
        synchronized (holdCount) {
            if (syncingSubDirectories != null) {
                syncingSubDirectories = null;
            }

            // Wakes every thread waiting in loadFiles or initializeForSync.
            holdCount.notifyAll();
        }
    }

    private boolean loadFiles() {
    	logger.error(">>> CloudDirectory - loadFiles !!!");
    
        boolean success = false;
        boolean needToLoadFiles;
        synchronized (holdCount) {
            while (syncingSubDirectories != null) {
                try {
                    holdCount.wait();
                } catch (InterruptedException e) {
                    // ignore;
                }
            }

            // Decided under the lock, so only one thread starts a load while the others wait for
            // it.
            needToLoadFiles = files == null;

            if (needToLoadFiles) {
                // A temporary hold during the load, undone in the finally block.
                holdCount.incrementAndGet();
                
                syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
            }
        }

        logger.debug( "CloudDirectory - loadFiles - needToLoadFiles :  " + needToLoadFiles);
        if (needToLoadFiles) {
            try {
                // A fresh list is installed first so addFile appends to it; on failure it goes
                // back to null so the next call retries.
                files = new ArrayList<CloudFile>();
                try {
                    /*
                     * Load all files in current directory
                     */
                    success = context.loadDirectoryFiles(this);
                    
                    if (!success) {
                        files = null;
                    }
                } catch (Exception e) {
                    logger.error("exception loading files for " + getPath(), e);
                    files = null;
                }
            } finally {
            	// Runs even on exceptions, so waiters are woken and the temporary hold is undone.
            	this.doneSyncing(success);
                holdCount.decrementAndGet();
            }
        } else {
            // An already loaded list counts as success with no new request.
            success = true;
        }

        return success;
    }

    private boolean loadFiles(CloudStorageBase<?> cloudStorage) {
        logger.error("CloudDirectory::loadFiles(cloudStorage) called");
        
        // Replaces the list with the storage's children for this id and always reports success.
        files = cloudStorage.getChildren(cloudId);
        
        return true;
    }

    /**
     * Takes no lock and does not wait for syncs. An existing list is kept and the load appends to
     * it; an absent one starts empty. Any failure leaves the list null.
     */
    public boolean loadFilesUsingDelta() {
    	logger.error(">>> CloudDirectory - loadFilesUsingDelta !!!");
        
    	boolean success = false;

        if (files == null)
        {
        	logger.debug(">>> CloudDirectory - loadFilesUsingDelta - this.files == null");
        	
            files = new ArrayList<CloudFile>();
            try {
                /*
                 * Load delta files
                 */
                success = context.loadDirectoryFiles(this);

                logger.debug(">>> CloudDirectory - loadDirectoryFiles - success : " + success);
                
                if (!success) {
                    files = null;
                }
            } catch (Exception e) {
                logger.error("exception loading files for " + getPath(), e);
                files = null;
            }
        }
        else
        {
        	logger.debug(">>> CloudDirectory - loadFilesUsingDelta - this.files != null");
        	
        	try {
                /*
                 * Load delta files
                 */
                success = context.loadDirectoryFiles(this);
                
                logger.debug(">>> CloudDirectory - loadDirectoryFiles - success : " + success);
                
                if (!success) {
                    files = null;
                }
            } catch (Exception e) {
                logger.error("exception loading files for " + getPath(), e);
                files = null;
            }
        }

        return success;
    }

    @Override
    public CloudFile addFile(CloudFile file, CloudDirectory parentDirectory) {
        // Directories are swapped for the instance the database finds or saves, and that instance
        // is what gets stored and returned. Each one is removed from the sync snapshot, so what
        // remains are known sub-directories this load did not report.
        if (file instanceof CloudDirectory) {
            CloudDirectory directory = (CloudDirectory)file;
             
            directory = getContext().getDatabaseHelper().findOrSaveDirectory(directory);
            file = directory;
            
            if (syncingSubDirectories != null) {
                syncingSubDirectories.remove(directory);
            }
        }

        // When the list is not loaded, the file is returned but not stored.
        if (files != null) {
        	Log.d("addFile", ">>> CloudFile - file : " + file);
        	
            files.add(file);
        }
        
        return file;
    }

    /**
     * The listener form does nothing; removal goes through removeFile(CloudFile).
     */
    @Override
    public void removeFile(CloudFile file, CloudDirectory parentDirectory) {
    }

    /**
     * Removes by equals; nothing happens if the file is absent or the list is not loaded.
     */
    public void removeFile(CloudFile file) {
        int index = getIndex(file);
        if (index >= 0) {
            files.remove(index);
        }
    }

    private int getIndex(CloudFile file) {
        int index = -1;

        if (filesLoaded()) {
            index = files.indexOf(file);
        }

        return index;
    }

    @Override
    public String toString() {
        // Shows "not loaded" rather than 0 when the list is null.
        return "CloudDirectory: path: " + getPath() + ", files: " + ((files != null) ? files.size() : "not loaded");
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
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
