/*
 * A directory node in the CloudFile tree whose child list is loaded lazily through the context and
 * dropped again when nobody holds it. holdFiles and releaseFiles keep a count that runs up the
 * parent chain, and the list is unloaded when this directory's count reaches zero. A load or sync
 * is marked by a non-null syncingSubDirectories, guarded by holdCount's monitor, and other loaders
 * wait on it until doneSyncing clears the mark and wakes them. While a load runs, the context
 * calls addFile for each child, which fills the list and drops each found directory from the
 * pending set taken from the database.
 */
package com.bridatix.cloud.alibaba.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudDirectory extends CloudFile  implements CloudContext.AddFileListener {

   /**
    * Null means not loaded; an empty list means loaded with no children.
    */
   List<CloudFile> files;
   /**
    * Counts holds and also serves as the lock and wait/notify monitor for syncingSubDirectories.
    */
   AtomicInteger holdCount;
   private long databaseId;
   private boolean isRoot, isAppDirectory;
   /**
    * Non-null while a load or sync of this directory is running; it holds database subdirectories
    * not yet seen in the current listing.
    */
   private List<CloudDirectory> syncingSubDirectories;

   public CloudDirectory(CloudContext context, CloudDirectory parent, String name) {
      super(context, parent, name, CloudDirectory.class.getName());
      this.holdCount = new AtomicInteger(0);
      this.databaseId = 0;
      this.isRoot = false;
      this.isAppDirectory = false;
      this.syncingSubDirectories = null;
   }

   /**
    * Copies the inherited file fields and the two flags only; children, hold count and database id
    * stay as they are.
    */
   public void copyFromDirectory(CloudDirectory other) {
      this.copyFromFile(other);
      this.isRoot = other.isRoot;
      this.isAppDirectory = other.isAppDirectory;
   }

   public boolean filesLoaded() { return this.files != null; }

   /**
    * Loads on demand and returns 0 if the load fails.
    */
   public int getCount() {
      final List<CloudFile> loaded = loadFiles() ? this.files : null;
      return loaded != null ? loaded.size() : 0;
   }

   /**
    * Counts whatever the storage returns, without the wait and lock used by the other loader.
    */
   public int getCount(CloudStorageBase<?> cloudStorage) {
      final List<CloudFile> loaded = loadFiles(cloudStorage)? this.files : null;
      return loaded != null ? loaded.size() : 0;
   }

   public CloudFile getFile(String name) {
      CloudFile found = null;
      final List<CloudFile> loaded = name != null && loadFiles() ? this.files : null;
      if (loaded != null) {
         for (CloudFile file : loaded) {
            if (name.contentEquals(file.getName())) {
               found = file;
               break;
            }
         }
      }
      return found;
   }

   /**
    * An index at or past the list size returns null.
    */
   public CloudFile getFile(int index) {
      final List<CloudFile> loaded = loadFiles() ? this.files : null;
      return loaded != null && index < loaded.size() ? loaded.get(index) : null;
   }

   public CloudFile getFileByCloudId(String cloudId) {
      CloudFile found = null;
      final List<CloudFile> loaded = cloudId != null && loadFiles() ? this.files : null;
      if (loaded != null) {
         for (CloudFile file : loaded) {
            if (cloudId.contentEquals(file.getCloudId())) {
               found = file;
               break;
            }
         }
      }
      return found;
   }

   /**
    * Every ancestor is held too, so a held child keeps its parents' lists loaded.
    */
   public void holdFiles() {
      holdCount.incrementAndGet();
      final CloudDirectory myParent = getParent();
      if (myParent != null) {
         myParent.holdFiles();
      }
   }

   /**
    * The lock on this count is held while the parent's release takes the parent's lock, so locks
    * are always taken child first, then parent.
    */
   public void releaseFiles() {
      synchronized (holdCount) {
         int count = holdCount.decrementAndGet();
         if (count == 0) {
            this.unloadFiles();
         }
         final CloudDirectory myParent = getParent();
         if (myParent != null) {
            myParent.releaseFiles();
         }
      }
   }

   public void unloadFiles() {
      this.files = null;
   }

   /**
    * Blocks until no other sync or load is running, then marks one as started; doneSyncing must
    * follow, or later loaders wait forever.
    */
   public void initializeForSync() {
      synchronized (holdCount) {
         while (this.syncingSubDirectories != null) {
            try {
               holdCount.wait();
            } catch (InterruptedException e) {
               continue;
            }
         }
         syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
      }
   }

   /**
    * Clears the running mark and wakes every thread waiting in loadFiles or initializeForSync.
    */
   public void doneSyncing(boolean success) {
      synchronized (holdCount) {
         if (syncingSubDirectories != null) {
            syncingSubDirectories = null;
         }
         holdCount.notifyAll();
      }
   }

   /**
    * Only the first caller on an unloaded directory fetches from the cloud; concurrent callers
    * wait, then see a non-null list and return true.
    */
   private boolean loadFiles() {
      Log.i("testtest", "CloudDirectory::loadFiles(cloudStorage) !!!");
      boolean success = false;
      final boolean loadFiles;
      synchronized(holdCount) {
         // wait until any running sync of this directory has finished
         while (syncingSubDirectories != null) {
            try {
               holdCount.wait();
            } catch (InterruptedException e) {
               continue;
            }
         }
         loadFiles = files == null;
         if (loadFiles) {
            // The count is raised for the length of the load and lowered in the finally block.
            holdCount.incrementAndGet();
            syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
         }
      }
      if (loadFiles) {
         try {
            // An empty list is set first so addFile callbacks have a list to add to; on failure it
            // goes back to null so the next call retries.
            files = new ArrayList<CloudFile>();
            try {
               success = context.loadDirectoryFiles(this);
               if (!success) {
                  files = null;
               }
            } catch (Exception e) {
               Log.e(logTag, "exception loading files for " + getPath(), e);
               files = null;
            }
         } finally {
            // Runs on every path, so waiting threads are woken even when the load throws.
            this.doneSyncing(success);
            holdCount.decrementAndGet();
         }
      } else {
         success = true;
      }
      return success;
   }

   /**
    * Replaces the list with the storage's children for this cloud id and always reports success.
    */
   private boolean loadFiles(CloudStorageBase<?> cloudStorage) {
      Log.i("testtest", "CloudDirectory::loadFiles(cloudStorage) !!!");
      files = cloudStorage.getChildren(cloudId);
      return true;
   }

   /**
    * Directories are resolved through the database, so the stored instance is returned and added.
    * A child is only recorded when the list is loaded, but it is returned either way.
    */
   @Override
   public CloudFile addFile(CloudFile file, CloudDirectory fileParent) {
      if (file instanceof CloudDirectory) {
         file = getContext().getDatabaseHelper().findOrSaveDirectory((CloudDirectory)file);
         if (syncingSubDirectories != null) {
            syncingSubDirectories.remove(file);
         }
      }
      if (files != null) {
         files.add(file);
      }
      return file;
   }

   /**
    * Does nothing when the list is not loaded or the file is not in it.
    */
   public void removeFile(CloudFile file) {
      final int index = getIndex(file);
      if (index >= 0) {
         files.remove(index);
      }
   }

   private int getIndex(CloudFile file) {
      return !filesLoaded() ? -1 : files.indexOf(file);
   }

   @Override
   public String toString() {
      return "CloudDirectory: path: " + getPath() + ", files: " + (files != null ? Integer.valueOf(files.size()) : "not loaded");
   }

   public void setDatabaseId(long databaseId) {
      this.databaseId = databaseId;
   }

   public long getDatabaseId() {
      return this.databaseId;
   }

   public boolean isRoot() {
      return isRoot;
   }

   public void setRoot(boolean root) {
      isRoot = root;
   }

   public boolean isAppDirectory() {
      return this.isAppDirectory;
   }

   public void setAppDirectory(boolean root) {
      this.isAppDirectory = root;
   }

}
