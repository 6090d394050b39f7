/*
 * Connects the app's cloud-file model to a Google Drive v2 client (mDrive): it reads quota, lists
 * folder children page by page, turns Drive File and Change records into CloudFile or
 * CloudDirectory objects, and passes them to listeners or inserts them into a content provider.
 * Browsing goes through loadDirectoryFiles, which lists one folder (optionally cached in
 * driveFilelistCache) and feeds each child through parseMetadata and setFileMeta. doDeltaSync
 * reads the change feed once into cloudFilesMap_cache, then resolves paths and parent names from
 * that map for the listener. syncDirectoryWithBlockingQ walks the tree with a producer thread and
 * queues sub-folders on cloudDirListQToSync. initCacheForSync resets every cache and nulls that
 * queue, so the caller must assign a queue before the methods that lock on it.
 */
package com.bridatix.cloud.googledrive;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;
import com.google.api.services.drive.model.ParentReference;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.googledrive.common.CloudContext;
import com.bridatix.cloud.googledrive.common.CloudDirectory;
import com.bridatix.cloud.googledrive.common.CloudFile;
import com.bridatix.cloud.googledrive.common.CloudStorageBase;
import com.bridatix.cloud.googledrive.common.CloudStream;
import com.bridatix.cloud.googledrive.common.Metadata;
import com.bridatix.cloud.googledrive.common.MetadataSynchronizer;
import com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

public class GoogleDriveContext extends CloudContext {
	
	/**
	 * Matches any one of / \ < > : " * ? | taken literally, since \Q...\E quotes the whole set;
	 * sanitizeFileName replaces each match with "~".
	 */
	private static Pattern INVALID_CHARS_PATTERN = Pattern.compile("[\\Q/\\<>:\"*?|\\E]");
	/**
	 * Reserved device names; sanitizeFileName appends "~" to a name exactly equal to one of them.
	 * The lookup is case-sensitive and whole-name, so "aux" or "CON.txt" are left as they are.
	 */
	private static List<String> INVALID_LIST = Arrays.asList(
		"AUX", "CON", "COM0", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", 
		"COM7", "COM8", "COM9", "LPT0", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5",
		"LPT6", "LPT7", "LPT8", "LPT9", "NUL", "PRN");

	
    /**
     * Passed to the superclass constructor; the pattern has no fractional seconds and no time zone
     * field.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    
    static final String REQUESTED_SCOPE = "";


	/**
	 * Log prefix; getClass() is the runtime class, so a subclass logs under its own name.
	 */
	private String mClassName = this.getClass().getSimpleName();

	/**
	 * Set to true only after getAccountInfo or getQuotaInfo completes its request.
	 */
	private boolean userInfoValid = false;
    
	private String displayName;

    /**
     * The file-map cache is created here so that parseMetadata(Change) and initCacheForSync can
     * put into and clear it without null checks.
     */
    public GoogleDriveContext() {
		super(DATE_FORMAT);

		cloudFilesMap_cache = new HashMap<String, CloudFile>();
	}
    /**
     * Change feed from the first doDeltaSync; while non-null, later doDeltaSync calls skip the
     * network and replay cloudFilesList_cache.
     */
    private List<Change>  changeItems_cache = null;
    /**
     * Keyed by Drive file id (or the alias "root"); a later put for the same id replaces the
     * earlier entry, so the last change parsed for a file wins. getFileFullPathFromCache and
     * setFileMeta read it to resolve parents.
     */
    public HashMap<String,CloudFile> cloudFilesMap_cache = null;
    /**
     * Snapshot of cloudFilesMap_cache values taken once per change feed; its order is HashMap
     * iteration order, not change order.
     */
    private List<CloudFile> cloudFilesList_cache = null;
    
	@Override
	public boolean getAccountInfo() {
		boolean success = false;
		
		try {
			// get account info
			About about = mDrive.about().get().execute();

			displayName = about.getName();
			long quota = about.getQuotaBytesTotal();
			long used = about.getQuotaBytesUsed();
			long available = quota - used;
			
			setQuota(quota);
			setAvailable(available);
			
			userInfoValid = true;
			success = true;
		} catch (Exception e) {
			if (logger.error()) {
				logger.error("exception getting account information", e);
			}
		} 

		return success;
	}
	
	@Override
	public boolean getQuotaInfo() {
		boolean success = false;
		
		try {
			// get account info
			About about = mDrive.about().get().execute();

			displayName = about.getName();
			long quota = about.getQuotaBytesTotal();
			long used = about.getQuotaBytesUsed();
			long available = quota - used;
			
			setQuota(quota);
			setAvailable(available);
			
			userInfoValid = true;
			success = true;
		} catch (Exception e) {
			if (logger.error()) {
				logger.error("exception getting account information", e);
			}
		} 

		return success;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean createDirectory(CloudDirectory directory) throws CloudUnauthorizedException {
		boolean success = false;
		try {
			CloudDirectory parentDir = directory.getParent();
			if (parentDir == null) {
				throw new RuntimeException("can't create directory in null parent!!!");
			}
			success = true;
		} catch (Exception e) {
			if (logger.error()) {
				logger.error("exception getting directory metadata");
			}
		}

		return success;
	}

	@Override
	public boolean renameDirectory(CloudDirectory directory, String newName) throws CloudUnauthorizedException {
		boolean success = false;
		try {
			CloudDirectory parentDir = directory;
			if (parentDir == null) {
				throw new RuntimeException("can't rename null directory!!!");
			}
			success = true;
		} catch (Exception e) {
			if (logger.error()) {
				logger.error("exception renaming directory");
			}
		}

		return success;
	}

	@Override
	public boolean getDirectoryCloudId(CloudDirectory directory) {
		return false;
	}

    @Override
    public boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener) throws Exception {
        
        logger.debug(mClassName + "::loadDirectoryFiles() called");
        
        boolean success = false;
        if (directory == null) {
            logger.debug(mClassName + "::loadDirectoryFiles(), file = null, return false");
            return success;
        }
        
        CloudDirectory dir = (CloudDirectory) directory;
        
        if (directory != null) {
            logger.debug(">>> GoogleDriveContext - loadDirectoryFiles(), file path = " + directory.getPath());
            logger.debug(">>> GoogleDriveContext - loadDirectoryFiles(), file name = " + directory.getName());
        }
        
        List<File> filelist = null;
        if (dir.isRoot()) {
            filelist = getChildFiles("root");
        } else {
            filelist = getChildFiles(dir.getCloudId());
        }
        
        logger.debug(">>> GoogleDriveContext - loadDirectoryFiles : filelist is : " + filelist);
        
        if (filelist != null) {
            for(File sfileMeta : filelist) {
                parseMetadata(sfileMeta, dir, null, null);
            }

            success = true;
        }

        logger.debug("loadDirectoryFiles() return " +success);
        return success;
    }
	/**
	 * Only the root is handled; any other directory returns null. The request has no query filter,
	 * and the page token is forced to null after the first execute, so the loop runs once and
	 * returns at most the first page.
	 */
	public List<File> getDriveFiles(CloudDirectory dir) {
		List<File> googleDriveFileList = null;
		if (dir.isRoot()) {
			logger.debug("google drive getFile in root");
			try {
				Drive.Files.List request = mDrive.files().list();
				do {
					try {
						
						// A failure here is swallowed, leaving the result null because the list is
						// created only after a successful execute.
						FileList fileListOfPage = request.execute();

						googleDriveFileList = new ArrayList<File>();
						
						googleDriveFileList.addAll(fileListOfPage.getItems());
						

					} catch (Exception e) {
					}
					// only the first page is requested
					request.setPageToken(null);
					
				} while (request.getPageToken() != null && request.getPageToken().length() > 0);

			} catch (Exception e) {
				logger.error("exception loading files for  / ", e);
				googleDriveFileList = null;
			}
		}
		return googleDriveFileList;
	}
	
	/**
	 * Listings per folder cloud id for the three-argument loadDirectoryFiles; a null value is
	 * stored for a failed listing. Emptied by initCacheForSync.
	 */
	private final HashMap<String, List<File>> driveFilelistCache = new HashMap<String, List<File>>();

	   
    /**
     * Producer half of syncDirectoryWithBlockingQ: runs on its own thread and hands pages over
     * through dFilelistQ instead of returning a list, so the consumer can parse page one while
     * page two is fetched.
     */
    public void getChildFilesWithBlockingQ(String directory , LinkedBlockingQueue<List<File>> dFilelistQ) {
        logger.info("getChildFilesWithBlockingQ() called, folderId = " + directory);
        

        try {
            // Drive v2 search clause selecting items whose parent list contains this id, e.g.
            // 'root' in parents for the top level.
            String query = "'" + directory + "' in parents";
            Drive.Files.List request = mDrive.files().list().setQ(query);
            
            do {
                List<File> dFilelistOfPage = new ArrayList<File>();
                FileList files = request.execute();
                dFilelistOfPage.addAll(files.getItems());
                
                // A null or empty next-page token ends the loop after this page has been queued.
                request.setPageToken(files.getNextPageToken());
            	
                // Each non-empty page goes on the queue as soon as it arrives. An empty page would
                // be read by the consumer as the end of the listing, so it is not queued.
                if (!dFilelistOfPage.isEmpty()) {
                    dFilelistQ.add(dFilelistOfPage);
                }
                
            } while (request.getPageToken() != null &&
                     request.getPageToken().length() > 0);
            
            // an empty list marks the end for the consumer
            dFilelistQ.add(new ArrayList<File>(0));
        } 
        catch (IOException e) {
            System.out.println("An error occurred: " + e);
            // still mark the end so the consumer does not wait forever
            dFilelistQ.add(new ArrayList<File>(0));
        }
    }


	
	/**
	 * Follows every result page. An IOException stops the paging and returns null.
	 */
	public List<File> getChildFiles(String directory) {
		// Pages are accumulated in order; an IOException on any page discards the pages already
		// read and returns null. Other exception types are not caught here and reach the caller.
		logger.info("getChildFiles() called, folderId = " + directory);
		
		List<File> dFileList = new ArrayList<File>();
		try {
			
			String query = "'" + directory + "' in parents";
			logger.debug("execute set query: " + query);
			Drive.Files.List request = mDrive.files().list().setQ(query);
			
			do {
				FileList files = request.execute();
				dFileList.addAll(files.getItems());
				
				request.setPageToken(files.getNextPageToken());
			} while (request.getPageToken() != null &&
					request.getPageToken().length() > 0);
			
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
			dFileList = null;
		}
		return dFileList;
	}

	
	/**
	 * Compares only the subtype after the last slash, so "application/vnd.google-apps.folder"
	 * gives "vnd.google-apps.folder" and counts as a folder. A null MIME type throws
	 * NullPointerException.
	 */
	private boolean isDir(File dfile) {
		logger.debug(mClassName + "::isDir(), mimetype = " + dfile.getMimeType());
		return dfile.getMimeType().substring(dfile.getMimeType().lastIndexOf("/") + 1)
				            .equals("vnd.google-apps.folder");
	}
	
	
	/**
	 * True whenever Drive supplied a thumbnail link, whatever its content.
	 */
	private boolean hadThumb(File dfile) {
		String tLink = dfile.getThumbnailLink();
		logger.debug("hadThumb: " + tLink);
		if (tLink != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Only a type exactly equal to "jpeg" is prefixed, giving "image/jpeg"; any other value is
	 * returned unchanged. A null type throws from contentEquals.
	 */
	private String getMimeType(File dfile) {
		String tempType = dfile.getMimeType();
		logger.debug("tempType: " + tempType);
		if (tempType.contentEquals("jpeg")) {
			tempType = "image/" + tempType;
		} else {
			tempType = "" + tempType;
		}
		return tempType;
	}


	/**
	 * Replay step of doDeltaSync for one cached entry. Deleted entries go to removeFile. Others
	 * get a path from the cache when none is set, a parent name from the cache, "/" for the root,
	 * or the stored metadata otherwise; directories are saved to the database and files are copied
	 * into a plain CloudFile before addFile.
	 */
	private void setFileMeta(CloudFile file, AddFileListener metaListener) {
		logger.info(mClassName + "::setFileMeta() for deltasync called");
		logger.info("------------------------------------------------------");
		
		if (file.isDeleted()) {
			logger.debug("DELETED FILE!!!!!");
			metaListener.removeFile(file);
			
		} else {
			String filePath = file.getPath();
			
			if (filePath == null || filePath.isEmpty()) {
				// Can yield null when the parent chain cannot be resolved, since
				// getFileFullPathFromCache returns null on any exception.
				filePath = getFileFullPathFromCache(file.getCloudId());
				file.setPath(filePath);
				logger.info(mClassName + "::setFileMeta(), path = " + file.getPath());
			} 
			// filename already set in parseMetadata(Change changeItem)
			
			// find parent CloudFile in cache using parent cloud ID
			CloudFile parentFile = cloudFilesMap_cache.get(file.getParentCloudId());
			
			if (parentFile != null) {
				file.setParentName(parentFile.getName());
			} else 	if (file.getParentCloudId().equalsIgnoreCase("root")) {
				file.setParentName("/");
			} else {
				// Falls back to the metadata store for parents outside this change feed, e.g. a
				// file changed inside a folder that itself did not change.
				Metadata metadata = cloudStorage.getFileMetadata(CloudStorageBase.MediaType.none, file.getParentCloudId());
				file.setParentName(metadata.displayName);

			}
			logger.info(mClassName + "::setFileMeta(), # parentName = " + file.getParentName());
			

			if (file.isReallyDirectory()) {
				// The cast holds for entries built by parseMetadata(Change), which creates every
				// entry as a CloudDirectory.
				getDatabaseHelper().findOrSaveDirectory((CloudDirectory) file);

			} else {
				file = new CloudFile(file);
			}
			metaListener.addFile(file, null);
		}
	}

    /**
     * Browse step for one Drive child: copies title, folder flag, MIME type, id, first parent,
     * link, trash flag, size, dates, taken date, location, duration, thumbnail and version into
     * file, builds its path, then adds it to or removes it from the directory (listener) and, when
     * a media type and metalistener are given, reports matching files to the metalistener.
     */
    private void setFileMeta(File dfile, CloudFile file, AddFileListener listener, AddFileListener metalistener, CloudStorageBase.MediaType mediaType) {
    	if (dfile != null) {
    		logger.debug(mClassName + "::setFileMeta(), ----------------------------------");
    		file.setName(dfile.getTitle());
    		logger.debug("# filename = " + file.getName());

            boolean isDir = isDir(dfile);
            file.setReallyDirectory(isDir);
            
            logger.debug("# is Directory = " + isDir);
            
            if (isDir) {
            	file.setMimeType("vnd.asp.dir/dir");
            } else {
            	file.setMimeType(dfile.getMimeType());
            }
            logger.debug("# mimetype = " + file.getMimeType());
            
    		file.setCloudId(dfile.getId());
    		logger.debug("# cloudId = " + file.getCloudId());
    		
    		
    		// Drive items can have several parents; only the first is recorded.
    		List<String> parentcloudIdList = getParentsCloudId(dfile);
    		if ((parentcloudIdList != null) && (parentcloudIdList.size() > 0)) {
    			file.setParentCloudId(parentcloudIdList.get(0));
    			
    			
    			if (file.getParent().isRoot()) {
    				file.setParentName("/");
    			} else {
        			file.setParentName(file.getParent().getName());
    			}
    			logger.debug("# parentCloudId = " + file.getParentCloudId());
    			logger.debug("# parentName = " + file.getParentName());
    		}
    		
    		file.setDownloadURL(dfile.getAlternateLink());
    		logger.debug("# alternateLink = " + file.getDownloadURL());

    		file.setDeleted(dfile.getLabels().getTrashed());
    		logger.debug("# is trashed? = " + dfile.getLabels().getTrashed());
    		
    		Long filesize = dfile.getFileSize();
    		logger.debug("# size = " + filesize);
    		if (filesize != null) {
    			file.setLength(filesize);
    		}

    		// date modified
    		logger.debug("# modifiedDate = " + dfile.getModifiedDate());
    		// DateTime.getValue is milliseconds since the epoch; modified time fills both the
    		// local and the cloud modification fields.
    		file.setLastModified( dfile.getModifiedDate().getValue());
    		file.setLastModifiedCloud( dfile.getModifiedDate().getValue());

            logger.debug("# createdDate = " + dfile.getCreatedDate());
    		file.setCreated( dfile.getCreatedDate().getValue());
    		
    		long dateTaken = getTakenDate(dfile);
    		if (dateTaken > 0) {
    			file.setDateTaken(dateTaken);
    		} 
    		getLocationInfo(dfile, file);
    		getDurationInfo(dfile, file);
    		
    		String hadThumb = dfile.getThumbnailLink();
    		logger.debug("# thumb link = " + hadThumb);
    		
    		if (hadThumb != null) {
    			file.setHasThumbnail(true);
    			file.setThumbnailURL(hadThumb);
    		} else {
    			file.setHasThumbnail(false);
    		}
    		
    		Long version = dfile.getVersion();
    		logger.debug("# file version = " + version);
    		if (version != null) {
    			file.setRevision(dfile
    					.getVersion().toString());
    		}
    		
    		String neededFileFullPath = null;
    		// The root path is joined without a separator, so a root path of "/" with title
    		// "a.jpg" gives "/a.jpg", while parent "/Photos" gives "/Photos/a.jpg".
    		if (file.getParent().isRoot()) {
    			neededFileFullPath = file.getParent().getPath() + dfile.getTitle(); 
    		} else {
    			neededFileFullPath = file.getParent().getPath() + "/" + dfile.getTitle();
    		}
    		logger.debug("# parent = " + file.getParent());
    		logger.debug("# path = " + neededFileFullPath);
    		if (neededFileFullPath != null) {
    			file.setPath(neededFileFullPath);
    		}
    		
    		if (!file.isReallyDirectory()) {
    			// From here on file refers to the plain CloudFile copy, which is what the listener
    			// and metalistener receive for non-directories.
    			file = (new CloudFile(file));
    		}
    		
    		// In the parseMetadata(File, ...) path the listener argument is the parent directory
    		// itself, so this cast and lookup check whether that directory already holds an entry
    		// at this path. New trashed items are skipped; existing trashed items are removed from
    		// the parent and the metalistener.
    		if (((CloudDirectory) listener).getFilePath(file.getPath()) == null) {
    			// addFile
    			if (!file.isDeleted()) {
    				logger.debug("GoogleDriveContext :: setFileMeta - listener.addFile : "+file);
    				listener.addFile(file, file.getParent());
    				
    			} else {
    				logger.error("GoogleDriveContext :: setFileMeta - trashed file, so not added!");
    			}
    		} else {
    			logger.error("GoogleDriveContext :: setFileMeta - listener.addFile already exist : "+file);
    			if (file.isDeleted()) {
    				logger.debug("GoogleDriveContext :: setFileMeta - trashed file. removeFile() will called");

    				file.getParent().removeFile(file, file.getParent());
    				if(metalistener != null) {
    					metalistener.removeFile(file, file.getParent());
    				}
    			}
    		}


            // add to the synchronizeWithCloud metalistener
            CloudStorageBase.MediaType fileMediaType = CloudStorageBase.MediaType.forFile(file);

            if(mediaType == null) {
                logger.debug("GoogleDriveContext :: setFileMeta:: mediaType == null");
            }

            if(metalistener == null) {
                logger.debug("metalistener == null");
            }

            if (mediaType != null && metalistener != null) {
                if (!file.isDeleted()) {
                    if(fileMediaType != mediaType) {
                        logger.debug("GoogleDriveContext - fileMediaType : "+ fileMediaType + " | mediaType : " + mediaType);
                        // For a captioned media type, a file of another type still goes to the
                        // metalistener when its extension maps to a caption type: for "clip.abc"
                        // the extension is "abc" and the file is added only if
                        // Caption.Type.byExtension("abc") is non-null. A name without a dot is
                        // never treated as a caption.
                        if (mediaType.captioned) {

                            String containerName = file.getName();
                            int lastDot = containerName.lastIndexOf('.');
                            if (lastDot >= 0) {
                                String ext = containerName.substring(lastDot + 1);
                                Metadata.Caption.Type captionType = Metadata.Caption.Type.byExtension(ext);

                                boolean isCaption = captionType != null;
                                if(isCaption == true) {
                                    Log.d("caption", "GoogleDriveContext - fileMediaType : " + fileMediaType + " | mediaType : " + mediaType);
                                    metalistener.addFile(file, file.getParent());
                                }
                            }
                        }
                        // Directories are always passed on, so the metalistener sees the folder
                        // structure even though folders never match a media type.
                        if(file.isReallyDirectory()) {
                            metalistener.addFile(file, file.getParent());
                        }
                    } else {
                        logger.debug("metalistener added target file: "+ file);
                        logger.debug("metalistener added parent file: "+ file.getParent());
                        metalistener.addFile(file, file.getParent());
                    }
                }
            }
        }
    }

	/**
	 * Wraps each child in a CloudDirectory placeholder under directory, then passes directory as
	 * the add target and listener as the metadata listener to setFileMeta.
	 */
	private void parseMetadata(File dfile, final CloudDirectory directory,
			AddFileListener listener, CloudStorageBase.MediaType mediaType) {
        logger.debug("GoogleDriveContext - parseMetadata()," +
                "----------------------START----------------------");
        logger.debug("GoogleDriveContext - parseMetadata(), " +
                "directory: " + directory +", dfile : " + dfile.getTitle());

		CloudFile file = new CloudDirectory(this, directory, dfile.getTitle());
        setFileMeta(dfile, file, directory, listener, mediaType);

	}

	/**
	 * Turns one change into a cache entry; entries are only stored here and are resolved later by
	 * setFileMeta(CloudFile, ...). Items inside the photo folder are skipped, which costs at least
	 * one Drive parents request per change.
	 */
	private void parseMetadata(Change changeItem) {
		logger.info(mClassName + "::parseMetadata() for deltasync called");
		logger.info("------------------------------------------------------");

		if (isInTheGooglePhotoFolder(changeItem.getFileId())){
			logger.info(mClassName + "::parseMetadata(), GooglePhoto file, so.. Skip!");
		} else {
			// Every entry is a CloudDirectory placeholder without parent or name, so
			// setFileMeta(CloudFile, ...) can later cast directories without a check.
			CloudFile file = new CloudDirectory(this, null, null);
			
			logger.debug("# change id = " + changeItem.getId());
			file.setCloudId(changeItem.getFileId());
			logger.debug("# cloud id = " + file.getCloudId());

			// Deleted and trashed changes are stored with only the id and the deleted flag,
			// replacing any earlier entry for the same id.
			if (changeItem.getDeleted()) {
				logger.debug("DELETED FILE!!!!!");
				file.setDeleted(true);

				cloudFilesMap_cache.put(file.getCloudId(), file);
					
				return;
			}

			File dfile = changeItem.getFile();
			if (dfile != null) {

				boolean isDir = isDir(dfile);
				file.setReallyDirectory(isDir);
				logger.debug("# is directory? = " + isDir);

				if (file.isReallyDirectory()) {
					file.setMimeType("vnd.asp.dir/dir");
				} else {
					file.setMimeType(dfile.getMimeType());
				}
				logger.debug("# MimeType = " + file.getMimeType());
				
				boolean trashed = dfile.getLabels().getTrashed();
				
				if (trashed) {
					logger.debug("# trashed? " + trashed);
					file.setDeleted(true);
					
					cloudFilesMap_cache.put(file.getCloudId(), file);
						
					return;
				} else {
					// parent id
					List<String> parentcloudIdList = getParentsCloudId(dfile);

					if ((parentcloudIdList != null) && (parentcloudIdList.size() > 0)) {
						file.setParentCloudId(parentcloudIdList.get(0));
						logger.debug("# parentCloudId = " + file.getParentCloudId());
					} 

					file.setName(dfile.getTitle());
					logger.debug("# title = " + file.getName());

					file.setDownloadURL(dfile.getAlternateLink());
					logger.debug("# DownloadURL = " + file.getDownloadURL());

					Long filesize = dfile.getFileSize();
					logger.debug("# filesize = " + filesize);
					if (filesize != null) {
						file.setLength(filesize);
					}

					// date modified
					logger.debug("# modifiedDate = " + dfile.getModifiedDate());
					file.setLastModified( dfile.getModifiedDate().getValue());
					file.setLastModifiedCloud( dfile.getModifiedDate().getValue());

					logger.debug("# createdDate = " + dfile.getCreatedDate());
					file.setCreated( dfile.getCreatedDate().getValue());
					
					long dateTaken = getTakenDate(dfile);
					if (dateTaken > 0) {
						file.setDateTaken(dateTaken);
					} 
		    		getLocationInfo(dfile, file);
		    		getDurationInfo(dfile, file);
					
					String hadThumb = dfile.getThumbnailLink();
					logger.debug("# hadThumb = " + hadThumb);
					if (hadThumb != null ) {
						file.setHasThumbnail(true);
						file.setThumbnailURL(hadThumb);
					} else {
						file.setHasThumbnail(false);
					}
					Long version = dfile.getVersion();
					logger.debug("# file Version = " + version);
					if (version != null) {
						file.setRevision(dfile.getVersion().toString());
					}
				}
			} 
			
			// A change without file data is stored with just its id.
			cloudFilesMap_cache.put(file.getCloudId(), file);
		}
	}
	
	/**
	 * Negative start ids return false at once. The first call after initCacheForSync fetches and
	 * parses the whole change feed; later calls only replay the snapshot into the given listener
	 * and reapply any recorded directory rename. A null feed leaves changeItems_cache null, so the
	 * next call tries again. Any exception during replay yields false.
	 */
	public boolean doDeltaSync(long largestChangeID, AddFileListener listener) {
		boolean success = false;
		logger.info(mClassName + "::doDeltaSync() called, startChangeId = " + largestChangeID);
		
		if (largestChangeID < 0) {
			return success;
		} 
		
		try {
			
			if (changeItems_cache == null) {
				// changeItems_cache is empty, get the change items and cache them
				changeItems_cache = retrieveAllChanges(mDrive, new Long(largestChangeID));
	
				if (changeItems_cache == null) {
					return success;
				}
			
				for(Change item : changeItems_cache) {
					parseMetadata(item);
				}
				
				cloudFilesList_cache = new ArrayList<CloudFile>(cloudFilesMap_cache.values());
			}
			
			for (CloudFile file : cloudFilesList_cache) {
				setFileMeta(file, listener);
			}

			updateRenamedDirPath(listener);
			success = true; 
		} catch (Exception e) {
			
			logger.error(mClassName + "::doDeltaSync(), error!");
			e.printStackTrace();
		}
		
		return success;
	}
	
	enum ThumbnailFormat {
		jpeg, 
		png, 
		gif,
	}
	
	/**
	 * Declared in ascending size, which floor relies on when it returns the first fit.
	 */
	enum ThumbnailSize {
		xs(32, 32),
		s(64, 64),
		m(128, 128),
		l(640, 480),
		xl(1024, 768),
		;
		
		public final int width;
		public final int height;
		
		ThumbnailSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		/**
		 * Returns the smallest size covering both dimensions: floor(100, 100) skips xs and s and
		 * returns m (128x128); floor(700, 500) returns xl; anything above 1024x768 also returns
		 * xl.
		 */
		public static ThumbnailSize floor(int width, int height) {
			for (int i = 0; i < values().length; i++) {
				ThumbnailSize size = values()[i];
				if (size.width >= width && size.height >= height) {
					return size;
				}
			}
			
			return xl;
		}
	}

    @Override
    protected InputStream getThumbnailStream(CloudFile cloudFile) {
        InputStream is = null;
        is = getThumbnailStream(cloudFile.getPath(), ThumbnailFormat.jpeg, ThumbnailSize.xl);
        return is;
    }

    protected InputStream getThumbnailStream(String filePath, ThumbnailFormat format, ThumbnailSize size) {
		return null;
	}
	
	
	@Override
	public boolean loadFileMetaData(CloudFile file)	throws Exception, UnsupportedEncodingException, IOException, ParseException {
		boolean success = false;
		
		String cloudId = file.getCloudId();
		if (cloudId != null) {
			/// need to implement. 
			success = true;
		}

		return success;
	}
	@Override
	public boolean deleteFile(CloudFile srcFile) throws Exception {
		boolean success = false;
		if (srcFile != null) {
		/// need to implement. 			
			success = true;
		}
		return success;
	}
	
	
	@Override   
	public boolean uploadFile(String destFolderPath, String name, java.io.File file, String mediaType, StreamProgressListener progressListener) throws CloudUnauthorizedException {
		boolean success = false;		
		if (name != null) {
			File fileMetadata = new File();
			fileMetadata.setTitle(name);
			fileMetadata.setMimeType(mediaType);
			
			if (destFolderPath != null && destFolderPath.length() > 0) {
				// remove slash from argument
				destFolderPath = destFolderPath.replace("/", "");
				logger.info(mClassName + "::uploadFile(), cloudId = " + destFolderPath);
				fileMetadata.setParents(Arrays.asList(new ParentReference().setId(destFolderPath)));
			}
	
			FileContent mediaContent = new FileContent(mediaType, file);
	
			try {
				File modFile = mDrive.files().insert(fileMetadata, mediaContent).execute();
				if(modFile.getId() != null)
				{
					logger.debug(mClassName + "::uploadFile(), uploaded file id = " + modFile.getId());
					success = true;
					progressListener.bytesTransferred(file.length());
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logger.info(mClassName + "::uploadFile() returns " + success);
		return success;
	}
	@Override
	public CloudStreamInfo getFile(String cloudID, String range) throws FileNotFoundException, CloudUnauthorizedException {
		CloudFile file = new CloudFile(this, null, null);
		file.setCloudId(cloudID);
		CloudStreamInfo cloudStream = new CloudStream(logger, this, file, range);

		return cloudStream;
	}

	@Override
	protected String sanitizeFileName(String filename) {
		String sanitizedName = null;
		
		if (filename != null) {
			
			// Do the simple replacement
			sanitizedName = INVALID_CHARS_PATTERN.matcher(filename.trim()).replaceAll("~");
			
			// Strip trailing dots
			if (sanitizedName.endsWith(".")) {
				// Remove all the dots at the end.
				int lastIndex = sanitizedName.length() - 2;
				while (lastIndex >= 0 && sanitizedName.charAt(lastIndex) == '.') {
					lastIndex--;
				}
				
				if (lastIndex >= 0) {
					sanitizedName = sanitizedName.substring(0, lastIndex + 1);
				} else {
					// Pathological case of just all dots!! Replace with ~
					sanitizedName = "~";
				}
			}
			
			// Check against the invalid name list
			if (INVALID_LIST.contains(sanitizedName)) {
				sanitizedName = sanitizedName + "~";
			}
			
			if (logger.debug() && !sanitizedName.equals(filename)) {
				logger.debug("santizeFilename: \"" + filename + "\" -> \"" + sanitizedName + "\"");
			}
		}
		
		return sanitizedName;
	}

	
    /**
     * Retrieve a list of Change resources.
     *
     * @param service Drive API service instance.
     * @return List of Change resources.
     */
    private List<Change> retrieveAllChanges(Drive service, Long startChangeId) throws IOException {
    	
    	logger.info(mClassName + "::retrieveAllChanges() called");
    	List<Change> result = new ArrayList<Change>();
        Drive.Changes.List request = service.changes().list();
        
   
		// Without a start id the feed is read from its beginning.
		if (startChangeId != null) {
			request.setStartChangeId(startChangeId);
		}
        
		Long largestChangeId = null;
        
        do {
            try {
                ChangeList changes = request.execute();
                
                largestChangeId = changes.getLargestChangeId();
                
                result.addAll(changes.getItems());
                
                request.setPageToken(changes.getNextPageToken());
            } catch (IOException e) {
            
                // Any failed page abandons the whole feed and returns null, so the stored largest
                // change id is not updated.
                logger.error("An error occurred: " + e);
                request.setPageToken(null);
                
        	  return null;
        	
            }
        } while (request.getPageToken() != null &&
                 request.getPageToken().length() > 0);
        
        // The largest change id reported by the last page is stored only after every page
        // succeeded, so the next delta sync starts from it.
        cloudStorage.setLargestChangeID(largestChangeId);
   
        return result;
    }

	/**
	 * Root parents are mapped to the alias "root" so they compare equal to the "root" checks in
	 * setFileMeta and getFileFullPathFromCache. The result is empty when there are no parent
	 * references; a null parent list throws.
	 */
	private List<String> getParentsCloudId(File dFile) {

		logger.info(mClassName + "::getParentsCloudId() called");
		String parentId;
		
		ArrayList<String> parentIds = new ArrayList<String>();
		List<ParentReference> parents = dFile.getParents();
		for(ParentReference p: parents)
		{
			if( p.getIsRoot())
			{
				logger.info(mClassName + "::getParentsCloudId(), parent is root");
				parentId = "root"; 
			}
			else
				parentId = p.getId();
			
			parentIds.add(parentId);
			logger.info(mClassName + "::getParentsCloudId(), parentId = " + parentId);
		}
		
		return parentIds;
	}

	/**
	 * Resets all sync caches so the next doDeltaSync fetches the change feed again;
	 * cloudDirListQToSync is set to null and must be assigned before it is locked again.
	 */
	public void initCacheForSync() {
		driveFilelistCache.clear();
		changeItems_cache = null;
		cloudFilesMap_cache.clear();
		cloudFilesList_cache = null;
		cloudDirListQToSync = null;
	}

	/**
	 * Parses the image's date string in the pattern "yyyy:MM:dd HH:mm:ss" using the default time
	 * zone. Missing metadata or an unparseable string gives 0, and callers store the date only
	 * when it is above 0, so 0 means none.
	 */
	private long getTakenDate(File dfile) {
		long dateTaken = 0;
		
		File.ImageMediaMetadata imgMeta = dfile.getImageMediaMetadata();
		if (imgMeta != null) {
			String dateTakenStr = imgMeta.getDate();
			logger.debug("GoogleDriveContext - DateTaken : " + dateTakenStr);
			if (dateTakenStr != null) {
				SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				Date date;
				try {
					date = dataFormatter.parse(dateTakenStr);					
					dateTaken = date.getTime();
				} catch (Exception e) {
					e.printStackTrace();
					dateTaken = 0;
				}				
			}			
		} 		
		
		return dateTaken;
	}
	/**
	 * Copies latitude and longitude as Double objects, which may be null if Drive omitted them;
	 * nothing is set without location data.
	 */
	private void getLocationInfo(File fileFromDrive, CloudFile file) {
		File.ImageMediaMetadata imgMeta = fileFromDrive.getImageMediaMetadata();
		logger.debug("GoogleDriveContext - image meta : " + imgMeta);

		if (imgMeta != null) {
			File.ImageMediaMetadata.Location loc = imgMeta.getLocation();
			logger.debug("GoogleDriveContext - location info : " + loc);
			if (loc != null) {
				Double latitude = loc.getLatitude();
				Double longitude =loc.getLongitude();
				
				file.setLatitude(latitude);
				file.setLongitude(longitude);
			}
		}
		

	}
	
	/**
	 * Stores the video duration in milliseconds, possibly null; non-video files have no video
	 * metadata and are left untouched.
	 */
	private void getDurationInfo(File fileFromDrive, CloudFile file) {
		File.VideoMediaMetadata videoMeta = fileFromDrive.getVideoMediaMetadata();
		logger.debug(mClassName + "::getDurationInfo(), video meta : " + videoMeta);
		if (videoMeta != null) {
			Long duration = videoMeta.getDurationMillis();
			logger.debug(mClassName + "::getDurationInfo(), duration = " + duration);

			file.setDuration(duration);

			logger.debug(mClassName + "::getDurationInfo(), file.getDuration() = " + file.getDuration());

		}
	}

	/**
	 * Builds a path by walking parent ids through cloudFilesMap_cache. With A = ("Photos", parent
	 * "root") and B = ("x.jpg", parent A), B resolves to getFileFullPathFromCache(A) + "/x.jpg" =
	 * "/Photos/x.jpg". Any exception, such as an id missing from the cache, returns null.
	 */
	public String getFileFullPathFromCache(String fileCloudId) {
		String fullPath = null;
		try {
			if (fileCloudId.equals("root") ) {
				fullPath = "/";
			} else {
				CloudFile item = cloudFilesMap_cache.get(fileCloudId);
				if (item.getParentCloudId().equals("root")) {
					fullPath = "/" + item.getName();
				} else {
					fullPath = getFileFullPathFromCache(item.getParentCloudId()) + "/" + item.getName();
				}
				
				// parent path not found in the cache, fall back to the stored metadata
				 if (fullPath.startsWith("null")) {
					 if (item.getParentCloudId().equals("root")) {
						 fullPath = "/" + item.getName();
					 } else {
						Metadata parentMetadata = cloudStorage.getFileMetadata(CloudStorageBase.MediaType.none, item.getParentCloudId());
						 fullPath = parentMetadata.fullPath + "/" + item.getName();
					 }
				 }
			}
			return fullPath;
		} catch(Exception e) {

			e.printStackTrace();
		} 
		return null;
  }

	/**
	 * When cloudStorage recorded a directory rename, rewrites every synchronizer metadata entry
	 * under the old path: old "/A", new "/B" turns "/A/c/d.jpg" into "/B/c/d.jpg" and marks it
	 * CHANGED. The "/" suffix keeps "/AB/x" from matching. parentName becomes the new directory
	 * name for every matched entry at any depth. The listener must be a MetadataSynchronizer.
	 */
	private void updateRenamedDirPath(AddFileListener metadataSynchronizer) {
		if (cloudStorage.renamedDirInfo != null) {

			logger.info(mClassName + "::updateRenamedDirPath()");
			
			Collection<Metadata> values = ((MetadataSynchronizer)metadataSynchronizer).aspMetadata.values();
			List<Metadata> metadataList = new ArrayList<Metadata>(values);
			
			String oldDirectoryFullPath = cloudStorage.renamedDirInfo.mOldPath;
			String newDirectoryFullPath = cloudStorage.renamedDirInfo.mNewPath;
			
			String newDirectoryName = cloudStorage.renamedDirInfo.mNewName;
			
			
			for(Metadata m: metadataList) {
				if(m.fullPath.startsWith(oldDirectoryFullPath+"/")) {
					m.fullPath = newDirectoryFullPath + m.fullPath.substring(oldDirectoryFullPath.length());
					m.parentName = newDirectoryName;
					m.state = Metadata.State.CHANGED;
				}
			}
		}
	}
	
	/**
	 * Walks up the parent chain with one Drive parents request per visited folder, depth-first. A
	 * root parent returns false immediately, even if later parents were not checked; a match on
	 * googlePhotoFolderID anywhere up the chain returns true. An IOException gives false at that
	 * level.
	 */
	private boolean isInTheGooglePhotoFolder(String fileId)
	{
		logger.info(mClassName + "::isGooglePhotoFile(), fileId = " + fileId);
		boolean retVal = false;
		
	    try {
	    	ParentList parents = mDrive.parents().list(fileId).execute();
	    	for(ParentReference parent : parents.getItems()){
	    		if (parent.getIsRoot())
	    		{
	    			retVal = false;
	    			return retVal;
	    		}
	    		else
	    		{
	    			if(parent.getId().equals(this.cloudStorage.googlePhotoFolderID))
	    			{
	    				retVal = true;
	    			}
	    			else
	    				// call recursively, if given fileid has the parent Id
	    				retVal = isInTheGooglePhotoFolder(parent.getId());
	    			
	    			if(retVal) return retVal;
	    		}
	    	}
	    	      	
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
    
		return retVal;
	}
	
	/**
	 * Shared work queue of directories still to sync; null until assigned by a caller, and both
	 * methods below lock on the queue object itself.
	 */
	public Queue<CloudFile> cloudDirListQToSync = null;
	/**
	 * Returns the next queued directory or null when the queue is empty.
	 */
	public CloudFile getDirectoryFromQtoSync() {
		synchronized (cloudDirListQToSync) {
			logger.info(mClassName + "::getDirectoryFromQtoSync()");
	
			CloudFile rvDir = null;
			if (!cloudDirListQToSync.isEmpty()) {
				rvDir = cloudDirListQToSync.remove();
			} else {
				logger.info(mClassName + "::getDirectoryFromQtoSync(), Q has no item.");
			}
			return rvDir;
		}
	}

	/**
	 * A failed listing counts as not empty, so only a successful listing with no children returns
	 * true.
	 */
	public boolean isEmptyDirectory(String id) {
		boolean isEmpty = false;
		List<File> filelist = getChildFiles(id);
		if (filelist != null) {
			if (filelist.size() < 1) {
				isEmpty = true;
			} else {
				isEmpty = false;
			}
		} else {
			isEmpty = false;
		}
		logger.info(mClassName + "::isEmptyDirectory(), dirId = " + id + ", isEmpty = " + isEmpty);
		return isEmpty;
	}

	/**
	 * Consumes pages from the producer thread: each non-trashed child is collected,
	 * sub-directories are queued and saved to the database, and each page is inserted into the
	 * provider before the next take. When the end marker arrives, targetDir is cached by id.
	 * Interruption returns false; the producer thread is never joined.
	 */
	public boolean syncDirectoryWithBlockingQ(
			final CloudFile targetDir) {
		logger.info(mClassName + "::syncDirectoryWithBlockingQ(), target dir = " + targetDir);
	
		boolean success = false;
		
		List<CloudFile> parsedchildList = new ArrayList<CloudFile>();

		// The producer thread puts one list per non-empty result page and then an empty list as
		// the end marker; the consumer loop stops on the first empty list. If the listing throws
		// IOException, the end marker is still put, so take() here does not block for good.
		final LinkedBlockingQueue<List<File>> dFilelistQ = new LinkedBlockingQueue<List<File>>();
		
		Thread t = new Thread(new Runnable(){
			public void run() {  
				getChildFilesWithBlockingQ(targetDir.getCloudId(), dFilelistQ); 
			} 
		}); 
		t.start();
		
		try {
			List<File> filelist = null;
			while(true) {
				filelist = dFilelistQ.take();
				if ( filelist.size() > 0 ) {
				
					for(File item: filelist) {
					
						CloudFile cfile = parseMetadataInTreeTraversal(targetDir, item);
						
						if (!cfile.isDeleted()) {
							parsedchildList.add(cfile);
	
							// directories are queued to be synced later
							if(cfile.isReallyDirectory() ) {
								// Holds the queue lock that getDirectoryFromQtoSync also takes, so
								// a directory is saved to the database before another thread can
								// remove it from the queue.
								synchronized (cloudDirListQToSync) {
									cloudDirListQToSync.add(cfile);
									getDatabaseHelper().findOrSaveDirectory((CloudDirectory) cfile);
								}
							}
						}
					}
					
					logger.info(mClassName + "::syncDirectoryWithBlockingQ(), after parseMetadata, size = " + parsedchildList.size());
					/**
					 * insert to file list DB(contentProvider)
					 */
					writeFilelistToDB(parsedchildList);
					
					// Cleared per page so each insert batch holds only that page's children.
					parsedchildList.clear(); 
				} else {
					break;
				}
	
			}

			// all child files of the target dir have been received
			cloudFilesMap_cache.put(targetDir.getCloudId(), targetDir);
			
			success = true;
		} catch (InterruptedException e) {
	
			e.printStackTrace();
		}
		
		return success;
	}
	/**
	 * Inserts one row per file into its media type's content URI in batches of at most 250: 600
	 * files are applied as 250, 250, then 100. Not being signed in returns false without writing;
	 * files without a media type are skipped. A failed batch sets false but later batches still
	 * run, and the pending list is cleared either way.
	 */
	private boolean writeFilelistToDB(List<CloudFile> fileList) {
        logger.info(mClassName + "::writeFilelistToDB() called");
		boolean success = false;

        if (!cloudStorage.isSignedIn()) {
        	logger.info(mClassName + "::writeFilelistToDB() failed, not signed in state");
            return success;
        }
        success = true;
    	
    	
        final ArrayList<ContentProviderOperation> metaOpsList = new ArrayList<ContentProviderOperation>();
        
        for (CloudFile file :fileList) {
            
            final ContentValues contentValues = toContentValues(file);
            final CloudStorageBase.MediaType mediaType = CloudStorageBase.MediaType.forFile(file);

	        if (mediaType == null) {
	        	logger.error(mClassName + "::writeFilelistToDB(), mediaType is NULL!!!");
	        	logger.error(mClassName + "::writeFilelistToDB(), file = " + file.getName() + "mimetype = " + file.getMimeType());
	        	continue;
	        }

            final ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mediaType.aspContentUri).withValues(contentValues);

            metaOpsList.add(op.build());

            if (metaOpsList.size() >= 250) {
                try {
                    cloudStorage.getContentResolver().applyBatch(ASPMediaStore.AUTHORITY, metaOpsList);
                } catch (RemoteException re) {
                    if (logger.error()) {
                        logger.error("exception updating metadata", re);
                    }
                    success = false;
                } catch (OperationApplicationException aoe) {
                    if (logger.error()) {
                        logger.error("exception updating metadata", aoe);
                    }
                    success = false;
                }
                metaOpsList.clear();
            }
    	}
        if (metaOpsList.size() > 0) {
            try {
                cloudStorage.getContentResolver().applyBatch(ASPMediaStore.AUTHORITY, metaOpsList);
            } catch (RemoteException re) {
                if (logger.error()) {
                    logger.error("exception updating metadata", re);
                }
                success = false;
            } catch (OperationApplicationException aoe) {
                if (logger.error()) {
                    logger.error("exception updating metadata", aoe);
                }
                success = false;
            }
        }
        return success;
	}

	/**
	 * Builds a CloudDirectory placeholder for any child, taking parent id and name from parentDir
	 * rather than from Drive's parent list. A "/" parent gives "/title"; any other parent path
	 * gives parent path + "/" + title. No revision is set here.
	 */
	CloudFile parseMetadataInTreeTraversal(CloudFile parentDir, File dfile) {
        logger.info(mClassName + "::parseMetadataInTreeTraversal() called");
        logger.info("------------------------------------------------------");

        CloudFile file = new CloudDirectory(this, null, null);
		
		file.setName(dfile.getTitle());
		logger.debug("# filename = " + file.getName());

        boolean isDir = isDir(dfile);
        file.setReallyDirectory(isDir);
        logger.debug("# is Directory = " + isDir);

        if (isDir) {
        	file.setMimeType("vnd.asp.dir/dir");
        } else {
        	file.setMimeType(dfile.getMimeType());
        }
        logger.debug("# mimetype = " + file.getMimeType());

		file.setCloudId(dfile.getId());
		logger.debug("# cloudId = " + file.getCloudId());
		
		file.setParentCloudId(parentDir.getCloudId());
		logger.debug("# parentCloudId = " + file.getParentCloudId());
		
		file.setParentName(parentDir.getName());
		logger.debug("# parentName = " + file.getParentName());
		
		
		file.setDownloadURL(dfile.getAlternateLink());
		logger.debug("# alternateLink = " + file.getDownloadURL());

		file.setDeleted(dfile.getLabels().getTrashed());
		logger.debug("# is trashed? = " + dfile.getLabels().getTrashed());
		
		Long filesize = dfile.getFileSize();
		logger.debug("# size = " + filesize);
		if (filesize != null) {
			file.setLength(filesize);
		}

		// date modified
		logger.debug("# modifiedDate = " + dfile.getModifiedDate());
		file.setLastModified( dfile.getModifiedDate().getValue());
		file.setLastModifiedCloud( dfile.getModifiedDate().getValue());

        logger.debug("# createdDate = " + dfile.getCreatedDate());
		file.setCreated( dfile.getCreatedDate().getValue());
		
		long dateTaken = getTakenDate(dfile);
		if (dateTaken > 0) {
			file.setDateTaken(dateTaken);
		} 
		getLocationInfo(dfile, file);
		getDurationInfo(dfile, file);
		
		String hadThumb = dfile.getThumbnailLink();
		logger.debug("# thumb link = " + hadThumb);
		
		if (hadThumb != null) {
			file.setHasThumbnail(true);
			file.setThumbnailURL(hadThumb);
		} else {
			file.setHasThumbnail(false);
		}
		
		String filePath = null;
		// set full path
		if (parentDir.getPath().equals("/")) 
		{
			filePath = "/" + dfile.getTitle();
		} else {
			filePath = parentDir.getPath() + "/" + dfile.getTitle();
		}
		logger.debug("# path = " + filePath);
		file.setPath(filePath);
		
		return file;
	}

	/**
	 * Maps a CloudFile to provider columns. bucket_id is the hash of the lowercased parent id, so
	 * every child of one folder shares a bucket. date_added is in seconds (123456 ms gives 123)
	 * while date_modified keeps milliseconds. A null parent id throws NullPointerException.
	 */
	private ContentValues toContentValues(CloudFile file) {
		final ContentValues values = new ContentValues();
        values.put("device_id", this.cloudStorage.getDeviceId());
        values.put("source_media_id", file.getCloudId());
        values.put("parent_cloud_id", file.getParentCloudId());
        values.put("bucket_id", file.getParentCloudId().toLowerCase().hashCode());
        values.put("bucket_display_name", file.getParentName());
        values.put("date_added", file.getLastModifiedCloud() / 1000);
        values.put("date_modified", file.getLastModifiedCloud());
        values.put("datetaken", file.getDateTaken());

        String fileName = file.getName();

        values.put("_display_name", fileName);

        values.put("duration", file.getDuration());
        values.put("latitude", file.getLatitude());
        values.put("longitude", file.getLongitude());
    	values.put("mime_type", file.getMimeType());
        values.put("_size", file.length());
        values.put("title", file.getTitle());
        values.put("full_uri", file.getDownloadURL());
        values.put("_data", file.getPath());
        return values;
    }

	@Override
	public boolean loadDirectoryFiles(CloudFile directory,
			AddFileListener listener, CloudStorageBase.MediaType mediaType) throws Exception {

        boolean success = false;
        if (directory == null) {
            logger.debug(mClassName + "::loadDirectoryFiles(), file is null, return false");
            return success;
        }

        logger.debug(mClassName + "::loadDirectoryFiles() - google drive mediaType");

        logger.debug(mClassName + "::loadDirectoryFiles(), file.getPath() : " + directory.getPath());
        logger.debug(mClassName + "::loadDirectoryFiles(), file.getName() : " + directory.getName());

        CloudDirectory dir = (CloudDirectory) directory;

        List<File> filelist = null;
        if (dir.getCloudId() != null) {
            logger.debug(">>> GoogleDriveContext - loadDirectoryFiles : Dir Cloud ID: " + dir.getCloudId());
            filelist = driveFilelistCache.get(dir.getCloudId());
        }

        if (filelist == null) {
			logger.debug(">>> GoogleDriveContext - loadDirectoryFiles : filelist is not cached");

			if (dir.isRoot()) {
				// The root directory is given the id "root" here, so later calls find its listing
				// under "root" in driveFilelistCache.
				dir.setCloudId("root");
			}

			filelist = getChildFiles(dir.getCloudId());

			logger.debug("GoogleDriveContext - loadDirectoryFiles() - Caching Cloud ID ["+dir.getCloudId()+"]'s filelist.");

			// An IOException in getChildFiles returns null, which the cache lookup treats as not
			// cached, so the listing is fetched again.
			driveFilelistCache.put(dir.getCloudId(), filelist);
        }

        logger.debug(">>> GoogleDriveContext - loadDirectoryFiles : filelist is : " + filelist);

        if (filelist != null) {
            for(File sfileMeta : filelist) {
                parseMetadata(sfileMeta, dir, listener, mediaType);
            }

            success = true;
        }

        logger.debug("loadDirectoryFiles() return " + success);
		
		return  success;
	}
}
