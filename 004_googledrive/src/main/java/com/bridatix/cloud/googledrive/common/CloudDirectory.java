/*
 * A directory node that caches its children in a list loaded on demand, filled by acting as the
 * listener for the context's directory listing. getCount and getFileByCloudId call loadFiles,
 * which under the holdCount monitor waits for any running sync, snapshots the known subdirectories
 * from the database, then lists the cloud directory. addFile saves each subdirectory and strikes
 * it from that snapshot, and doneSyncing clears the snapshot and wakes waiters. holdFiles and
 * releaseFiles keep a reference count up the parent chain, and a directory's cached list is
 * dropped when its count reaches zero. The other lookups search only the list already loaded.
 */
package com.bridatix.cloud.googledrive.common;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudDirectory extends CloudFile implements CloudContext.AddFileListener {

	/**
	 * null means not loaded; an empty list means loaded with no children.
	 */
	List<CloudFile> files;
	/**
	 * Reference count for holdFiles and releaseFiles, and also the monitor that guards
	 * syncingSubDirectories and the start of a load.
	 */
	AtomicInteger holdCount = new AtomicInteger(0);
	private long databaseId = 0;
	private boolean isRoot = false;
	private boolean isAppDirectory = false;
	/**
	 * Non-null while a load or sync owns this directory; it holds the database's subdirectories
	 * not yet seen in the listing, and other loaders wait until it is null.
	 */
	private List<CloudDirectory> syncingSubDirectories = null;

	public CloudDirectory(CloudContext context, CloudDirectory parent, String cloudId) {
		super(context, parent, cloudId, CloudDirectory.class.getName());
	}

	/**
	 * Only the file fields and the two flags are copied; the children list, hold count and
	 * database id stay as they are.
	 */
	public void copyFromDirectory(CloudDirectory source) {
		copyFromFile(source);
		isRoot = source.isRoot;
		isAppDirectory = source.isAppDirectory;
	}

	public boolean filesLoaded() {
		logger.info("CloudDirectory:: filesLoaded() called, files value : " + this.files);
		return this.files != null;
	}
	
	public int getCount() {
		logger.info("CloudDirectory:: getCout() called");
		// loadFiles() can return true while another caller has cleared files, so files is read once
		// and checked for null.
		final List<CloudFile> loaded = loadFiles() ? this.files : null;
		if (loaded == null) {
			return 0;
		}
		return loaded.size();
	}
	
	public int getCount(CloudStorageBase<?> cloudStorage) {
		logger.info("CloudDirectory:: getCout(cloudstorage) called");
		// Lists through the storage object instead of the context and replaces the cache without
		// taking the lock or waiting for a sync.
		final List<CloudFile> loaded = loadFiles(cloudStorage) ? this.files : null;
		if (loaded == null) {
			return 0;
		}
		return loaded.size();
	}
	
	/**
	 * Case-insensitive name match against the already loaded list, returning the first hit; no
	 * load is triggered, so an unloaded directory yields null.
	 */
	public CloudFile getFile(String name) {
		logger.error("CloudDirectory - getFile - name : " + name);
		if (name == null) {
			return null;
		}

		final List<CloudFile> loaded = this.files;
		if (loaded != null) {
			for (CloudFile file : loaded) {
				logger.debug("CloudDirectory - getFile - file : " + file.getName() + " ;; " + name.equalsIgnoreCase(file.getName()));
				if (name.equalsIgnoreCase(file.getName())) {
					return file;
				}
			}
		} else {
			logger.error("CloudDirectory - getFile - this.files == null");
		}

		return null;
	}
	
	public CloudFile getFilePath(String path) {
		logger.error("CloudDirectory - getFilePath - path : " + path);
		
		final List<CloudFile> loaded = this.files;
		if ((path != null) && (loaded != null)) {
			for (CloudFile file : loaded) {
				if (path.equalsIgnoreCase(file.getPath())) {
					logger.error("CloudDirectory - getFilePath - returned file : " + file);
					return file;
				}
			}
		}

		return null;
	}
	
	/**
	 * Compares the argument with each child's cloud id, ignoring case, in the already loaded list
	 * only.
	 */
	public CloudFile getFileCloudId(String path) {
		logger.error("CloudDirectory - getFileCloudId - cloudId : " + path);
		final List<CloudFile> loaded = this.files;
		if ((path != null) && (loaded != null)) {
			for (CloudFile file : loaded) {
				if (path.equalsIgnoreCase(file.getCloudId())) {
					return file;
				}
			}
		}

		return null;
	}
	
	/**
	 * Callers must load the list first and pass a non-negative index; an index at or past the size
	 * gives null.
	 */
	public CloudFile getFile(int index) {
		final List<CloudFile> loaded = this.files;
		logger.info("CloudDirectory::getFile(), index = " + index + ", this.files.size() = " + loaded.size());
		logger.info("CloudDirectory::getFile() returns " + (index < loaded.size() ? loaded.get(index) : null));
		if (index < loaded.size()) {
			return loaded.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike the other lookups this one loads the children first, and compares cloud ids exactly,
	 * case included.
	 */
	public CloudFile getFileByCloudId(String cloudId) {
		if (cloudId == null) {
			return null;
		}
		
		final List<CloudFile> loaded = loadFiles() ? this.files : null;
		if (loaded == null) {
			return null;
		}

		for (CloudFile file : loaded) {
			if (cloudId.contentEquals(file.getCloudId())) {
				return file;
			}
		}

		return null;
	}

	/**
	 * Each hold also holds every ancestor, so a parent's list stays cached while any descendant is
	 * held.
	 */
	public void holdFiles() {
		logger.info("CloudDirectory::holdFiles() called");
		holdCount.incrementAndGet();
		CloudDirectory parent = getParent();

		if (parent != null)
			parent.holdFiles();
	}

	public void releaseFiles() {
		logger.info("CloudDirectory::releaseFiles() called, target dir = " + this);
		// The list is unloaded only when the count drops to exactly 0; the parent is released
		// while this directory's monitor is still held, so locks are taken child before parent.
		synchronized (holdCount) {
			final int newValue = holdCount.decrementAndGet();
			logger.info("CloudDirectory::releaseFiles(), holdCount = " + newValue);
			if (newValue == 0) {
				unloadFiles();
			}

			final CloudDirectory parent = getParent();

			if (parent != null)
				parent.releaseFiles();
		}
	}

	public void unloadFiles() {
		logger.info("CloudDirectory::unloadFiles() called, target directory = " + this);
		files = null;
	}

	/**
	 * Waits until no other load or sync owns this directory, then claims it by storing the
	 * database's subdirectories; doneSyncing must follow or later loaders wait forever.
	 */
	public void initializeForSync() {
		synchronized (holdCount) {
			while (syncingSubDirectories != null) {
				try {
					// An interrupt is ignored and the wait resumes while the snapshot is still
					// set.
					holdCount.wait();
				} catch (InterruptedException e) {
				}
			}
			syncingSubDirectories = context.getDatabaseHelper()
					.getSubDirectories(context, this);
		}
	}

	/**
	 * Clears the snapshot whether or not loading succeeded and wakes every thread waiting in
	 * loadFiles or initializeForSync.
	 */
	public void doneSyncing(boolean success) {
		synchronized (holdCount) {
			if (syncingSubDirectories != null) {
				syncingSubDirectories = null;
			}
			holdCount.notifyAll();
		}
	}

	private boolean loadFiles() {
		logger.info("CloudDirectory:: loadFiles() called, TargetDir = " + this);
		boolean success = false;
		boolean needToLoadFiles = false;

		synchronized (holdCount) {
			logger.debug("CloudDirectory::loadFiles(), syncingSubDirectories : " + syncingSubDirectories);
			logger.debug("CloudDirectory::loadFiles(), holdCount : " + holdCount);
			
			while (syncingSubDirectories != null) {
				try {
					holdCount.wait();
				} catch (InterruptedException e) {
				}
			}

			// Only a thread that finds the list unloaded claims the load: it bumps holdCount so a
			// concurrent releaseFiles cannot reach 0 and unload mid-load, and sets the snapshot so
			// other loaders wait.
			if (files == null) {
				needToLoadFiles = true;
			}
			logger.info("CloudDirectory:: loadFiles(), needToLoadFiles = " + needToLoadFiles);
			if (needToLoadFiles) {
				holdCount.incrementAndGet();
				syncingSubDirectories = context.getDatabaseHelper().getSubDirectories(context, this);
			}
		}

		if (needToLoadFiles) {
			try {
				// An empty list is installed first because the addFile callbacks append to it; a
				// failed or throwing listing resets it to null so the next call tries again.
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
				// Runs even when the listing throws, so waiters are always woken and the temporary
				// hold is always undone.
				doneSyncing(success);
				holdCount.decrementAndGet();
			}
		} else {
			// Already loaded: reported as success without contacting the cloud.
			success = true;
		}

		return success;
	}
	
	private boolean loadFiles(CloudStorageBase<?> cloudStorage_) {
		logger.error(">>> CloudDirectory - loadFiles cloudStorage !!!");
		List<CloudFile> children = cloudStorage_.getChildren(cloudId, true);
		this.files = children;
		return true;
	}

	/**
	 * Lists again through the context every time, appending to the existing list when one is
	 * loaded, and drops the list on failure; unlike loadFiles it takes no lock and does not wait
	 * for a sync.
	 */
	public boolean loadFilesUsingDelta() {
		logger.error(">>> CloudDirectory - loadFilesUsingDelta !!!");
		boolean success = false;
		if (files == null) {
			logger.debug(">>> CloudDirectory - loadFilesUsingDelta - this.files == null");
			
			files = new ArrayList<CloudFile>();
			try {
				success = context.loadDirectoryFiles(this);
				logger.debug(">>> CloudDirectory - loadDirectoryFiles - success : " + success);
				if (!success) {
					files = null;
				}
			} catch (Exception e) {
				Log.e(logTag, "exception loading files for " + getPath(), e);
				files = null;
			}
		} else {
			logger.debug(">>> CloudDirectory - loadFilesUsingDelta - this.files != null");
			try {
				success = context.loadDirectoryFiles(this);
				logger.debug(">>> CloudDirectory - loadDirectoryFiles - success : " + success);
				if (!success) {
					files = null;
				}
			} catch (Exception e) {
				Log.e(logTag, "exception loading files for " + getPath(), e);
				files = null;
			}			
		}			
		
		return success;
		
	}

	// AddFileListener implementation
	@Override
	public CloudFile addFile(CloudFile child, CloudDirectory target) {
		// The list is created on the first child, so callbacks also work when no load set it up.
		if (this.files == null) {
			logger.info("CloudDirectory::addFile():: - this.files = new ArrayList<CloudFile>()");
			this.files = new ArrayList<CloudFile>();			
		}
		
		if (files != null) {			
			logger.info("CloudDirectory::addFile():: Current dir is " + this);
			logger.info("CloudDirectory::addFile():: Target file is " + child);
			files.add(child);
		}

		if (child instanceof CloudDirectory) {
			logger.debug("CloudDirectory::addFile():: file is directory");
			CloudDirectory die = (CloudDirectory) child;

			// Subdirectories are matched to or saved in the database and struck from the sync
			// snapshot; the list keeps the parsed instance, while the caller gets the database's
			// instance.
			die = getContext().getDatabaseHelper().findOrSaveDirectory(die);
			child = die;
			if (syncingSubDirectories != null) {
				logger.debug("syncingSubDirectories is not null");
				syncingSubDirectories.remove(die);
			}
		}

		return child;
	}

	@Override
	public void removeFile(CloudFile file) {
		// Removes by equals through indexOf; nothing happens when the list is unloaded or the file
		// is absent.
		final int index = this.getIndex(file);
		logger.info("CloudDirectory:: removeFile(), file index : " + index);
		if (index >= 0) {
			this.files.remove(index);
		}
	}

	private int getIndex(CloudFile file) {
		return !filesLoaded() ? -1 : files.indexOf(file);
	}

	@Override
	public String toString() {
		return "CloudDirectory: path: " + getPath() + ", id = " + cloudId + ", files: " + ((files != null) ? files.size() : "not loaded");
	}

	// AddFileListener implementation
	@Override
	public void removeFile(CloudFile file, CloudDirectory target) {
		this.removeFile(file);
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

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}
	
	/**
	 * Pages through the Drive file listing with the context's client, following the next page
	 * token until it is null or empty. The collected Drive files are only logged, since the local
	 * list hides the field; only an exception outside the paging loop changes the cached children,
	 * setting them to null.
	 */
	public void makeFileList() 
	{		
		logger.debug(getContext().mDrive.getRootUrl() + " >> makeFileList" );
		try {			
		
			Drive.Files.List request = getContext().mDrive.files().list();
			
			List<File> files = new ArrayList<File>();
			do {
				try {
					FileList Items = request.execute();
					if (Items == null)
					{
						logger.debug("files null -_-;;");
					}
					else {
						files.addAll(Items.getItems());
						logger.debug("getItem() : " + files.size());
						
						for (File gfile : files)
						{
							logger.debug(gfile.getTitle());
							logger.debug(gfile.getMimeType());
						}
						request.setPageToken(Items.getNextPageToken());
					}
				} catch (Exception e) {
					// Any page error clears the token, which ends the loop.
					request.setPageToken(null);
				}
			} while (request.getPageToken() != null
					&& request.getPageToken().length() > 0);
			
			

		} catch (Exception e) {
			Log.e(logTag, "exception loading files for " + getPath(), e);
			files = null;
		}
	}
	
	public boolean isAppDirectory() {
		return isAppDirectory;
	}

	public void setAppDirectory(boolean isAppDirectory) {
		this.isAppDirectory = isAppDirectory;
	}

}
