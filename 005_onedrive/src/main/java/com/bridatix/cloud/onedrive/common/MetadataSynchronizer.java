/*
 * Walks a cloud directory tree and reconciles each file of one media type with a caller-supplied
 * map of Metadata keyed by source media id string. sync pops directories from a stack seeded with
 * the root. syncDirectory asks storage to load each directory's files, passing this object as the
 * AddFileListener, and addFile pushes each subdirectory it receives, so the walk goes depth-first.
 * addFile updates the map in place, marking entries ADDED, CHANGED or UNCHANGED, and
 * deleteMetadata marks deleted files UNSEEN.
 */
package com.bridatix.cloud.onedrive.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MetadataSynchronizer implements CloudContext.AddFileListener {

	/**
	 * Caption and index files seen in the directory being loaded, keyed by file name with the
	 * extension spelled as the type's own; cleared at the start of every syncDirectory.
	 */
	protected Map<String,Metadata.Id> captionAndIndexFiles = new HashMap<String,Metadata.Id>();
	/**
	 * The caller's map, changed in place; keys are source media id strings from
	 * storage.getSourceMediaId.
	 */
	public final Map<String,Metadata> aspMetadata;

	private String defaultAlbum;
	private String defaultArtist;

	/**
	 * Directories still to load; with LIFO order, subdirectories found during one load are
	 * processed next.
	 */
	private final Stack<CloudDirectory> syncStack = new Stack<CloudDirectory>();
	private final CloudDirectory mediaTypeRootDirectory;
	private final CloudStorageBase<? extends CloudContext> storage;
	private final CloudStorageBase.MediaType mediaType;
	private final LoggerIF logger;

	/**
	 * Checked only between directories in sync, so a directory already loading runs to completion.
	 */
	private boolean aborted = false;


	public MetadataSynchronizer(CloudStorageBase<? extends CloudContext> storage, CloudStorageBase.MediaType mediaType, Map<String,Metadata> metadata, CloudDirectory rootDirectory) {
		this.storage = storage;
		this.logger = storage.logger;
		this.mediaType = mediaType;
		this.aspMetadata = metadata;
		this.mediaTypeRootDirectory = rootDirectory;
		syncStack.push(rootDirectory);
	}

	public void abort() {
		aborted = true;
	}

	/**
	 * Loops until the stack is empty, a directory fails, or abort is called. On failure it returns
	 * false with the rest still stacked, so a second call resumes after the failed directory.
	 * After a full run, a further call returns true at once.
	 */
	public boolean sync() throws Exception {
		Log.i("testtest", "MetadataSynchronizer::Sync() called");
		boolean result = true;
		while (result && !aborted && !syncStack.isEmpty()) {
			CloudDirectory directory = syncStack.pop();
			Log.i("testtest", "MetadataSynchronizer::sync(), syncStack Poped : " + directory);
			result = syncDirectory(directory);
		}
		return result;
	}

	private boolean syncDirectory(CloudDirectory directory) throws Exception {
		if (logger.debug()) logger.debug("syncDirectory: " + directory);

		this.captionAndIndexFiles.clear();
		// The finally makes doneSyncing(false) run even when loadDirectoryFiles throws; the
		// exception then leaves sync.
		directory.initializeForSync();
		boolean success = false;
		try {
			if (!(success = storage.loadDirectoryFiles(directory, this))) {
				if (logger.error()) logger.error("couldn't load metadata for directory " + directory.getPath());
			}
		} finally {
			directory.doneSyncing(success);
		}
		return success;
	}

	/**
	 * Marks an existing entry UNSEEN instead of removing it, so the map keeps the item. An id not
	 * in the map is ignored.
	 */
	public void deleteMetadata(CloudFile file) {
        String sourceMediaId = storage.getSourceMediaId(file.getCloudId()).toString();
        Log.i("testtest", "MetadataSynchronizer:: deleteMetadata(), sourceMediaId : " + sourceMediaId);
        Metadata oldMetadata = aspMetadata.get(sourceMediaId);
        if (oldMetadata == null) {
            Log.i("testtest", "MetadataSynchronizer:: deleteMetadata(), oldMetadata is null ");
            return;
        }
        oldMetadata.state = Metadata.State.UNSEEN;
        aspMetadata.put(sourceMediaId, oldMetadata);
        if (logger.verbose()) logger.verbose("deleteMetadata: [file] " + file.getName());
        return;
    }

	@Override
	public CloudFile addFile(CloudFile file, CloudDirectory directory) {
		Log.i("testtest", "MetadataSynchronizer::addFile() called");
		if (directory != null) {
			file = directory.addFile(file, directory);
		} else if (file.isDirectory() && !file.isDeleted()) {
			storage.context.getDatabaseHelper().findOrSaveDirectory((CloudDirectory) file);
		}

		// Only subdirectories reported with a parent directory are queued, and this push is what
		// drives the recursive walk.
		if (directory != null && file.isDirectory()) {
			if (logger.verbose()) logger.verbose("addFile: [directory] " + file.getPath());
			syncStack.push((CloudDirectory)file);
		}

        String parentCloudId = file.getParentCloudId();
        // Files whose parent cloud id ends in "!0" skip caption and metadata handling; a
        // subdirectory among them has already been queued above. getParentCloudId must not return
        // null here.
        if (parentCloudId.endsWith("!0")){
            return file;
        }

        if (this.mediaType.captioned) {
			String fileName = file.getName();

			int extensionIndex = fileName.lastIndexOf('.');

			if (extensionIndex >= 0) {
				String extension = fileName.substring(extensionIndex + 1);
				Metadata.Caption.Type type = Metadata.Caption.Type.byExtension(extension);
				// No extension is both a caption and an index extension (only "idx" is an index
				// extension), so at most one flag is true.
				boolean isCaptionFile = (type != null);
				Metadata.Caption.Type indexType = Metadata.Caption.Type.byIndexExtension(extension);
				boolean isIndexFile = (indexType != null);

				if (isCaptionFile || isIndexFile) {
					Metadata.Id id = storage.getSourceMediaId(file);
                    if (isCaptionFile) {
						extension = type.extension;
					}
					if (isIndexFile) {
						extension = indexType.indexExtension;
					}
					// The key uses the type's own lower-case extension, so "movie.IDX" is stored as
					// "movie.idx" and "movie.SRT" as "movie.srt".
					fileName = fileName.subSequence(0, extensionIndex+1).toString() + extension;
					Metadata.Id fileId = id;
					captionAndIndexFiles.put(fileName, fileId);
				}
			}
		}

		// Deleted files only touch existing entries; live files are compared only when their media
		// type equals this synchronizer's.
		if (file.isDeleted()) {
			deleteMetadata(file);
		} else {
			CloudStorageBase.MediaType mediaType = CloudStorageBase.MediaType.forFile(file);
			if (mediaType != null && mediaType == this.mediaType) {
                String sourceMediaId = storage.getSourceMediaId(file.getCloudId()).toString();
                Log.i("testtest", "MetadataSynchronizer:: addFile(), sourceMediaId : " + sourceMediaId);
                Metadata oldMetadata = aspMetadata.get(sourceMediaId);
                // A fresh ADDED snapshot is built on every call, even when it is then discarded.
                Metadata newMetadata = metadataFromFile(mediaType, file, Metadata.State.ADDED);
                Metadata.State newMetadataState;
				if (oldMetadata == null) {
                    aspMetadata.put(sourceMediaId, newMetadata);
                    newMetadataState = newMetadata.state;
				} else {
					// equalTo ignores captions and state, so a caption-only change stays
					// UNCHANGED. When equal, the old object is kept and only its state changes,
					// which preserves fields equalTo does not compare.
					boolean upToDate = oldMetadata.equalTo(newMetadata);
					if (!upToDate) {
						newMetadata.state = Metadata.State.CHANGED;
                        aspMetadata.put(sourceMediaId, newMetadata);
                        newMetadataState = newMetadata.state;
                    } else {
						oldMetadata.state = Metadata.State.UNCHANGED;
                        newMetadataState = oldMetadata.state;
                    }
                }
				if (logger.verbose()) logger.verbose("addFile: [file] " + file.getName() + "; metadata " + newMetadataState.name());
            }
            else {
				if (logger.verbose()) logger.verbose("addFile: [file] " + file.getName() + "; wrong media type");
			}
		}

		return file;
	}

	/**
	 * Copies the file's reported properties into a Metadata; an unknown caption type name throws
	 * RuntimeException out through addFile.
	 */
	private Metadata metadataFromFile(CloudStorageBase.MediaType mediaType, CloudFile file, Metadata.State state) {

		Metadata.Id id = storage.getSourceMediaId(file);

		long length = file.length();
		String parentCloudId = file.getParentCloudId();
        String parentName = file.getParentName();
		String album = file.getAlbum();

		String albumArtist = file.getAlbumArtist();

		String artist = file.getArtist();

        long bitrate = file.getBitrate();
		String genre = file.getGenre();
		String title = file.getTitle();
		String composer = file.getComposer();
		String copyright = file.getCopyright();
		boolean hasDrm = file.getHasDrm();
		boolean isVBR = file.getIsVariableBitrate();
		long dateAdded = file.getCreated();
		// Only the creation time is divided by 1000 (1500000 becomes 1500); dateModified is stored
		// as reported.
		dateAdded = (dateAdded == 0) ? 0 : (dateAdded / 1000);
		long dateModified = file.getLastModifiedCloud();
		// dateTaken stays 0 unless the media type declares hasDateTaken.
		long dateTaken = mediaType.hasDateTaken ? file.getDateTaken() : 0;

		String displayName = file.getName();

		long duration = file.getDuration();
		double latitude = file.getLatitude();
		double longitude = file.getLongitude();
		String mimeType = file.getMimeType();

		// A null or empty title falls back to the file name, such as "clip.mp4".
		if (title == null || title.isEmpty()) {
			title = file.getName();
		}
		String thumbnailURI = file.getThumbnailURL();
		// fullURI is the same string as the source media id.
		String fullURI = id.toString();

		String fullPath = file.getPath();

		// Caption
		Metadata.Caption.Type captionType = null;
		Metadata.Id captionFileId = null;
		Metadata.Id captionIndexFileId = null;

		String type = file.getCaptionType();
		if (type != null) {
			captionType = Metadata.Caption.Type.byNameWithException(type);
			String fileCloudId = file.getCaptionFileCloudId();
			captionFileId = storage.getSourceMediaId(file, fileCloudId);
			// The index id is looked up only when the type requires one (SUB), which is when the
			// constructor demands it.
			if (captionType.requiresIndex()) {
				fileCloudId = file.getCaptionIndexFileCloudId();
				captionIndexFileId = storage.getSourceMediaId(file, fileCloudId);
			}
		}

		Metadata result = new Metadata(id, state, mediaType, length, parentCloudId, parentName, album, albumArtist, artist, bitrate, genre, composer, copyright, hasDrm, isVBR, dateAdded, dateModified,	dateTaken, displayName, duration, latitude, longitude, mimeType, title, thumbnailURI, fullURI, fullPath, captionType, captionFileId, captionIndexFileId);
		// sha1Digest has no constructor parameter, so it is assigned here; equalTo compares it.
		result.sha1Digest = file.hash;
		return result;
	}
}
