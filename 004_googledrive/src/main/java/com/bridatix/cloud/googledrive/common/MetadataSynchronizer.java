package com.bridatix.cloud.googledrive.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

import com.bridatix.cloud.googledrive.common.Metadata.Caption;
import com.bridatix.cloud.googledrive.common.Metadata.Id;
import com.bridatix.cloud.googledrive.common.Metadata.State;

/**
 * Walks a media type's directory tree and marks each file's metadata ADDED, CHANGED, UNCHANGED or
 * UNSEEN in the shared map.
 */
public class MetadataSynchronizer implements CloudContext.AddFileListener {

    protected Map<String, Id> captionAndIndexFiles = new HashMap<>();
    public final CloudStorageBase<? extends CloudContext> storage;
    private final LoggerIF logger;
    private final CloudStorageBase.MediaType mediaType;

    /**
     * A map keyed by source media id string, updated in place as files are reported.
     */
    public final Map<String, Metadata> aspMetadata;
    private final CloudDirectory mediaTypeRootDirectory;
    /**
     * Starts with the root directory. sync pops directories from it; because this is a stack, any
     * directories pushed later are handled last in, first out.
     */
    private final Stack<CloudDirectory> syncStack = new Stack<CloudDirectory>();

    private String defaultArtist;
    private String defaultAlbum;
    private boolean aborted = false;

    public MetadataSynchronizer(CloudStorageBase<? extends CloudContext> storage,
                                CloudStorageBase.MediaType mediaType,
                                Map<String, Metadata> aspMetadata,
                                CloudDirectory mediaTypeRootDirectory) {
        this.storage = storage;
        this.logger = storage.logger;
        this.mediaType = mediaType;
        this.aspMetadata = aspMetadata;
        this.mediaTypeRootDirectory = mediaTypeRootDirectory;
        syncStack.push(mediaTypeRootDirectory);
    }

    public void abort() {
        this.aborted = true;
    }

    public boolean sync() throws Exception {
        boolean success = true;

        // Stops at the first directory that fails or when abort is called; the remaining
        // directories stay on the stack.
        while (success && !aborted && !syncStack.isEmpty()) {
            CloudDirectory topDirectory = syncStack.pop();
            success = syncDirectory(topDirectory);
        }
        return success;
    }

    private boolean syncDirectory(CloudDirectory cloudDirectory) throws Exception {
        if (logger.debug()) {
            logger.debug("syncDirectory: " + cloudDirectory);
        }

        if (mediaType.useArtistAlbumInPath) {
            // find album and artist directories
            String artist = null;
            String album = null;
            CloudDirectory artistDir = null;
            CloudDirectory albumDir = null;

            CloudDirectory currentDir = cloudDirectory;

            // Climbs toward the root, shifting the names as it goes. When the loop ends, artistDir
            // is the child of the root and albumDir is the grandchild. For root/A/B/C, artist is
            // "A" and album is "B".
            while (true) {
                // A directory outside the root tree gets no default artist or album.
                if (currentDir == null) {
                    // not below the media type root directory
                    albumDir = artistDir = null;
                    break;
                } else if (currentDir == mediaTypeRootDirectory) {
                    break;
                } else {
                    albumDir = artistDir;
                    artistDir = currentDir;
                    currentDir = currentDir.getParent();
                }
            }

            if (artistDir != null) {
                artist = artistDir.getName();
                // The placeholder directory name "_unknown_" means no artist; the album below gets
                // the same treatment.
                if (StringUtils.equals(artist, "_unknown_")) {
                    artist = null;
                }
            }

            defaultArtist = artist;

            if (albumDir != null) {
                album = albumDir.getName();
                if (StringUtils.equals(album, "_unknown_")) {
                    album = null;
                }
            }

            defaultAlbum = album;
        }

        // Caption lookups are kept for one directory only, so they are cleared before each load.
        captionAndIndexFiles.clear();

        cloudDirectory.initializeForSync();

        boolean success = false;

        try {
            success = storage.loadDirectoryFiles(cloudDirectory, this, mediaType);

            if (!success) {
                if (logger.error()) {
                    logger.error("couldn't load metadata for directory " + cloudDirectory.getPath());
                }
            }
        } finally {
            // Runs even when loading throws, so the directory is always told whether the sync
            // finished.
            cloudDirectory.doneSyncing(success);
        }

        return success;
    }

    @Override
    public CloudFile addFile(CloudFile aspFile, CloudDirectory cloudDirectory) {
        State state;
        if (aspFile.isDirectory())
        {
            logger.verbose("MetadataSynchronizer::addFile(), file is directory = " + aspFile);
            storage.context.getDatabaseHelper().findOrSaveDirectory((CloudDirectory) aspFile);
            syncStack.push((CloudDirectory) aspFile);
        }
        if (mediaType.captioned) {
            String fileName = aspFile.getName();

            int index = fileName.lastIndexOf('.');

            if (index >= 0) {
                String extension = fileName.substring(index + 1);

                Caption.Type type = Caption.Type.byExtension(extension);
                boolean mainCaptionFile = type != null;
                Caption.Type indexType = Caption.Type.byIndexExtension(extension);
                boolean indexFile = indexType != null;

                if (mainCaptionFile || indexFile) {
                    // stash the id for later use
                    Metadata.Id id = storage.getSourceMediaId(aspFile);
                    if (mainCaptionFile) {
                        extension = type.extension;
                    }
                    // When one extension matches both lookups, the index mapping wins because it
                    // is applied last.
                    if (indexFile) {
                        extension = indexType.indexExtension;
                    }

                    // Keys a caption or index file by its base name plus its type's extension. For
                    // example, "movie.IDX" is keyed as "movie.idx", apart from its "movie.sub".
                    String key = fileName.subSequence(0, (index + 1)) + extension;
                    captionAndIndexFiles.put(key, id);
                }
            }
        }

        CloudStorageBase.MediaType aspMediaType = CloudStorageBase.MediaType.forFile(aspFile);

        if (aspMediaType == null || aspMediaType != mediaType) {
            if (logger.verbose()) {
                logger.verbose("MetadataSynchronizer::addFile: file " + aspFile.getName() +
                        "; wrong media type");
            }
        } else {
            // device id will be added when create content values for adding/updating metadata
            // into the content provider

            if (aspMediaType.useArtistAlbumInPath) {
                logger.debug("MetadataSynchronizer - addFile ; file : " + aspFile);
                logger.debug("MetadataSynchronizer - addFile ; file.getParentName() : " + aspFile.getParentName());
                String artist = aspFile.getArtist();

                if ((artist == null) || (artist.length() == 0)) {
                    // Under these two music folders, the parent directory name is used as the
                    // artist instead of the path-derived default.
                    if (!aspFile.getPath().contains("/Samsung Link/Music") && !aspFile.getPath().contains("/AllShare Play/Music")) {
                        aspFile.setArtist(defaultArtist);
                    } else {
                        aspFile.setArtist(aspFile.getParentName());
                    }
                }

                String album = aspFile.getAlbum();

                if ((album == null) || (album.length() == 0)) {
                    aspFile.setAlbum(defaultAlbum);
                }
            }

            String fileID = storage.getSourceMediaId(aspFile).toString();
            Metadata oldMeta = aspMetadata.get(fileID);
            // Metadata is always rebuilt, so a CHANGED entry replaces the old object, including
            // its fields.
            Metadata newMeta = metadataFromFile(aspMediaType, aspFile, State.ADDED);

            if (oldMeta == null) { // if there is no old metadata in previous MetadataMap, add new metadata
                aspMetadata.put(fileID, newMeta);
                state = newMeta.state;
            } else { // old metadata exist in the map
                boolean isEqual = oldMeta.equalTo(newMeta);

                if (!isEqual) { // compare old metadata with new ones, if same then the metadata unchanged, else replace the old one with new ones
                    newMeta.state = State.CHANGED;
                    aspMetadata.put(fileID, newMeta);
                    state = newMeta.state;
                } else { // old metadata found but equal to new; no change detected
                    // When nothing changed, the old object is kept and only its state is updated.
                    oldMeta.state = State.UNCHANGED;
                    state = oldMeta.state;
                }

                logger.debug("MetadataSynchronizer - file.isDeleted() : " + aspFile.isDeleted());

                // we have found matching metadata, now check if this file has been deleted
                // and mark it if so
                if (aspFile.isDeleted()) {
                    newMeta.state = State.UNSEEN;
                    aspMetadata.put(fileID, newMeta);
                    state = newMeta.state;
                }
            }

            if (logger.verbose()) {
                logger.verbose("MetadataSynchronizer::addFile: file " + aspFile.getName() +
                        "; metadata " + state.name());
            }
        }

        return aspFile;
    }

    /**
     * <pre>
     *  metadataFromFile
     *
     *  Converts a CloudFile object to a Metadata object.
     * </pre>
     *
     * @param aspFile  the file to convert
     * @param newState the state of the new metadata
     * @return a populated Metadata object
     */
    private Metadata metadataFromFile(CloudStorageBase.MediaType aspMediaType, CloudFile aspFile,
                                      State newState) {

        String id = storage.getSourceMediaId(aspFile).toString();
        String captionTypeName = aspFile.getCaptionType();
        String captionFileId = null;
        String captionIndexFileId = null;

        if (captionTypeName != null) {
            captionFileId = storage.getSourceMediaId(aspFile, aspFile.getCaptionFileCloudId()).toString();
            if (Caption.Type.byNameWithException(captionTypeName).requiresIndex()) {
                captionIndexFileId = storage.getSourceMediaId(aspFile, aspFile.getCaptionIndexFileCloudId()).toString();
            }
        }

        // The dates, title and URIs are those that GoogleDriveContext writes for a listed file, so
        // an unchanged file compares equal to its row.
        Metadata res = new Metadata(id, newState, aspMediaType, aspFile.length(), aspFile.getParentCloudId(),
                aspFile.getParentName(), aspFile.getAlbum(), aspFile.getAlbumArtist(), aspFile.getArtist(),
                aspFile.getLastModifiedCloud() / 1000, aspFile.getLastModifiedCloud(), aspFile.getDateTaken(),
                aspFile.getName(), aspFile.getDuration(), aspFile.getLatitude(), aspFile.getLongitude(),
                aspFile.getMimeType(), aspFile.getTitle(), aspFile.getThumbnailURL(), aspFile.getDownloadURL(),
                aspFile.getPath(), captionTypeName, captionFileId, captionIndexFileId);

        // audio media type
        if (aspMediaType.aspMediaType == 2) {
            String genre = aspFile.genre;
            if (StringUtils.isEmpty(genre)) {
                genre = Metadata.DEFAULT_GENRES[0];
            }

            res.genres = new String[]{genre};
        }

        return res;
    }

    /**
     * A file that is gone is known by its cloud id alone: its row, if this media type has one,
     * becomes UNSEEN and is deleted after the sync.
     */
    @Override
    public void removeFile(CloudFile aspFile) {
        Metadata metadata = aspMetadata.get(storage.getSourceMediaId(aspFile).toString());
        logger.debug("MetadataSynchronizer::removeFile(), file = " + aspFile + ", known = " + (metadata != null));
        if (metadata != null) {
            metadata.state = State.UNSEEN;
        }
    }

    @Override
    public void removeFile(CloudFile aspFile, CloudDirectory parentDir) {
        removeFile(aspFile);
    }

}
