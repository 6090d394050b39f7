/*
 * Compares a cloud directory listing with a caller's map of stored metadata, keyed by source media
 * id string, and marks each entry with a synchronization state. sync pops directories from a stack
 * seeded with the media type's root directory and loads each through storage.loadDirectoryFiles,
 * passing this object as the add-file listener. addFile handles each file it receives: a deleted
 * file marks its entry UNSEEN, a file of another media type is ignored, and any other file is
 * turned into Metadata and recorded as ADDED, UNCHANGED or CHANGED. The map given to the
 * constructor is updated in place, so the caller sees the results after sync returns.
 */
package com.bridatix.cloud.alibaba.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MetadataSynchronizer implements CloudContext.AddFileListener {
    protected Map<String, Metadata.Id> captionAndIndexFiles = new HashMap<String, Metadata.Id>();
    private final Stack<CloudDirectory> syncStack;
    /**
     * Checked before each directory is taken from the stack; a directory that is already loading
     * is not interrupted.
     */
    private boolean aborted = false;
    private final CloudStorageBase<? extends CloudContext> storage;
    private final LoggerIF logger;
    private final CloudStorageBase.MediaType mediaType;
    /**
     * Caller-owned map from source media id string to metadata; entries are added, replaced or
     * re-marked here but never removed.
     */
    private final Map<String, Metadata> aspMetadata;
    private final CloudDirectory mediaTypeRootDirectory;
    private String defaultAlbum ;
    private String defaultArtist;

    public MetadataSynchronizer(CloudStorageBase<? extends CloudContext> storage, CloudStorageBase.MediaType mediaType, Map<String, Metadata> aspMetadata, CloudDirectory mediaTypeRootDirectory) {
        this.syncStack = new Stack<CloudDirectory>();
        this.storage = storage;

        this.logger = storage.logger;

        this.mediaType = mediaType;
        this.aspMetadata = aspMetadata;
        this.mediaTypeRootDirectory = mediaTypeRootDirectory;

        // The root directory is the first item sync takes from the stack.
        this.syncStack.push(this.mediaTypeRootDirectory);
    }

    public void abort() {
        this.aborted = true;
    }

    /**
     * Processes directories until the stack is empty, a directory fails or abort is called, and
     * returns false only when the last processed directory failed; after abort it still returns
     * true if that directory loaded. Exceptions from loading propagate to the caller.
     */
    public boolean sync() throws Exception {
        logger.info("MetadataSynchronizer::Sync() called");
        CloudDirectory directory;
        boolean success = true;
        while (success && !this.aborted && !this.syncStack.isEmpty()) {
            directory = this.syncStack.pop();
            logger.info("MetadataSynchronizer::sync(), syncStack Poped : " + directory);
            success = this.syncDirectory(directory);
        }
        return success;
    }

    /**
     * return false only on an error condition
     */
    private boolean syncDirectory(CloudDirectory directory) throws Exception {
        if (logger.debug()) {
            logger.debug("syncDirectory: " + directory);
        }

        boolean success = false;
        try {
            // The storage loads the directory's files and is given this object as the add-file
            // listener.
            success = this.storage.loadDirectoryFiles(directory, this);
            if (!success) {
                if (logger.error()) {
                    logger.error("couldn't load metadata for directory " + directory.getPath());
                }
            }

        } finally {
            // Runs even when loading throws, with success still false in that case, so the
            // directory is told its sync ended either way.
            directory.doneSyncing(success);
        }
        return success;
    }

    /**
     * Marks the stored entry of a deleted file UNSEEN, keeping it in the map; a file with no
     * stored entry is only logged.
     */
    public void deleteMetadata(CloudFile file) {
        String sourceMediaId = this.storage.getSourceMediaId(file.getCloudId()).toString();
        logger.info("MetadataSynchronizer:: deleteMetadata(), sourceMediaId : " + sourceMediaId);
        Metadata oldMetadata = this.aspMetadata.get(sourceMediaId);
        if (oldMetadata == null) {
            logger.info("MetadataSynchronizer:: deleteMetadata(), oldMetadata is null ");
        } else {
            oldMetadata.state = Metadata.State.UNSEEN;
            // Puts back the same object; the state change is already visible through the map.
            this.aspMetadata.put(sourceMediaId, oldMetadata);
            if (logger.verbose()) {
                logger.verbose("deleteMetadata: [file] " + file.getName());
            }
        }
    }

    @Override
    public CloudFile addFile(CloudFile file, CloudDirectory parent) {
        logger.info("MetadataSynchronizer::addFile() called");
        /**
         * keep track of directories as we're syncing
         */
        if (parent != null) {
            // With a parent, the parent's addFile result replaces file and becomes this method's
            // return value; a top-level directory that isn't deleted is found or saved in the
            // database instead.
            file = parent.addFile(file, parent);
        } else if (file.isDirectory() && !file.isDeleted()) {
            this.storage.context.getDatabaseHelper().findOrSaveDirectory((CloudDirectory) file);
        }

        // see if it's deleted
        if (file.isDeleted()) {
            this.deleteMetadata(file);

            // see what type of file it is
        } else {
            CloudStorageBase.MediaType mediaType = CloudStorageBase.MediaType.forFile(file);
            // A file whose media type can't be determined or differs from the one being
            // synchronized leaves the map untouched.
            if ((mediaType == null) || (mediaType != this.mediaType)) {
                // wrong type
                if (logger.verbose()) {
                    logger.verbose("addFile: [file] " + file.getName() + "; wrong media type");
                }
            } else {
                // add the file or directory
                String sourceMediaId = this.storage.getSourceMediaId(file.getCloudId()).toString();
                logger.info("MetadataSynchronizer:: addFile(), sourceMediaId : " + sourceMediaId);
                Metadata oldMetadata = this.aspMetadata.get(sourceMediaId);

                // Built before the comparison; if the stored entry turns out equal, this new
                // object is dropped and the old one kept.
                Metadata newMetadata = this.metadataFromFile(mediaType, file, Metadata.State.ADDED);
                Metadata.State state = newMetadata.state;
                if (oldMetadata == null) {
                    // new file
                    this.aspMetadata.put(sourceMediaId, newMetadata);
                } else {
                    // compare metadata
                    boolean b = oldMetadata.equalTo(newMetadata);
                    // Decided by Metadata.equalTo alone, so a difference only in caption fields
                    // leaves the entry UNCHANGED.
                    if (b) {
                        // metadata is unchanged
                        oldMetadata.state = Metadata.State.UNCHANGED;
                        state = oldMetadata.state;
                    } else {
                        // update metadata
                        newMetadata.state = Metadata.State.CHANGED;
                        this.aspMetadata.put(sourceMediaId, newMetadata);
                        state = newMetadata.state;
                    }
                }

                if (logger.verbose()) {
                    logger.verbose("addFile: [file] " + file.getName() + "; metadata " + state.name());
                }
            }
        }

        return file;
    }


    /**
     * Gathers the cloud file's fields and builds a Metadata in the given state. An unknown caption
     * type name throws here, and the Metadata constructor throws if a needed caption or index id
     * is missing or its directory part differs from the file's.
     */
    private Metadata metadataFromFile(CloudStorageBase.MediaType mediaType, CloudFile file, Metadata.State state) {
        Metadata metadata = null;

        Metadata.Id id = this.storage.getSourceMediaId(file);
        long length = file.length();
        String parentId = file.getParentCloudId();
        String album = file.getAlbum();
        String albumArtist =file.getAlbumArtist();
        String artist = file.getArtist();

        long bitrate = file.getBitrate();
        String genre = file.getGenre();
        String title = file.getTitle();

        String composer = file.getComposer();
        String copyright = file.getCopyright();
        boolean hasDrm = file.getHasDrm();
        boolean isVBR = file.getIsVariableBitrate();

        // Both values use long division by 1000, which drops the remainder, e.g. 5999 becomes 5.
        long dateAdded = file.getCreated() / 1000L;
        long dateModified = file.getLastModifiedCloud() / 1000L;
        // dateTaken is read only for media types that have one; the others store 0.
        long dateTaken = (mediaType.hasDateTaken ? file.getDateTaken() : 0L);

        String displayName = file.getName();
        long duration = file.getDuration();
        double latitude = file.getLatitude();
        double longitude = file.getLongitude();
        String mimeType = file.getMimeType();
        // A null or empty title falls back to the file name.
        if (title == null || title.isEmpty() ) {
            title = file.getName();
        }
        String thumbnailURI = file.getThumbnailURL();
        // fullURI is the id's string form, which is its file part.
        String fullURI = id.toString();
        String fullPath = file.getPath();

        Metadata.Caption.Type captionType = null;
        Metadata.Id captionFileId = null;
        Metadata.Id captionIndexFileId = null;
        String captionTypeName = file.getCaptionType();
        if (captionTypeName != null) {
            captionType = Metadata.Caption.Type.byNameWithException(captionTypeName);
            captionFileId = this.storage.getSourceMediaId(file, file.getCaptionFileCloudId());
            // An index file id is looked up only for types that require one, matching the
            // constructor's check.
            if (captionType.requiresIndex()) {
                captionIndexFileId = this.storage.getSourceMediaId(file, file.getCaptionIndexFileCloudId());
            }
        }

        metadata = new Metadata(
                id, state, mediaType, length, parentId, album, albumArtist, artist, bitrate, genre,
                composer, copyright, hasDrm, isVBR, dateAdded, dateModified, dateTaken, displayName,
                duration, latitude, longitude, mimeType, title, thumbnailURI,
                fullURI, fullPath, captionType, captionFileId, captionIndexFileId);
        // sha1Digest is not a constructor argument, so it is set afterwards; equalTo compares it.
        metadata.sha1Digest = file.hash;
        return metadata;
    }
}
