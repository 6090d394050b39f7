/*
 * Builds a list of downloads and copies each one from a cloud or local source device into a folder
 * on this device. The addTask overloads turn a media-store cursor row, an ASPFile or a gateway
 * file record into a DownloadTaskInfo. Each has a checked target file, and its size is added to
 * the byte total; video entries may also gain caption files that are copied alongside. doTransfer,
 * or doThreadSafeTransfer on each channel after prepareMultiChannel, walks the list in order. It
 * skips duplicates when asked and calls doItemTransfer, which streams into a temporary file, moves
 * it into place and starts a media scan.
 */
package platform.com.bridatix.asp.filetransfer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DBFilterForFileTransferItem;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileProviderFactory;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedCloudFile;
import platform.com.bridatix.asp.datamodel.filebrowser.LocalASPFileSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.AspFileUtilsSLPF;
import platform.com.bridatix.asp.util.Common;
import platform.com.bridatix.asp.util.MFLStorageManagerSLPF;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Download side of FileTransferTask: super receives the local device as the target, and each
 * source device is registered through addSourceDevice while tasks are added. All addTask calls are
 * expected before a transfer method runs, because the transfer loops, progress getters and content
 * id all read the same tasks list and the two sets below.
 */
class DownloadTask extends FileTransferTask {

    private static final Logger logger = LoggerFactory.getLogger(DownloadTask.class);

    /**
     * One entry per addTask call, kept in insertion order. Progress getters such as
     * getCurrentFileIndex depend on this order matching the order in which bytes are reported.
     */
    private final List<DownloadTaskInfo> tasks = new ArrayList<DownloadTaskInfo>();
    /**
     * Tasks that finished, whether copied or skipped. DownloadTaskInfo does not override equals or
     * hashCode, so membership is by object identity. A task already in this set is only counted
     * toward progress when a transfer loop reaches it again.
     */
    private final Set<DownloadTaskInfo> completedTasks = new HashSet<DownloadTaskInfo>();
    /**
     * Every task added here is also added to completedTasks in the same step, so this is a subset
     * of it. Members are left alone when sources are deleted after the transfer.
     */
    private final Set<DownloadTaskInfo> skippedTasks = new HashSet<DownloadTaskInfo>();
    /**
     * Maps a media type to its default folder, so each MFLStorageManagerSLPF lookup runs at most
     * once per media type for this task. It is only consulted when no explicit target directory
     * path is set in the options.
     */
    private final SparseArray<File> targetDirectoryCache = new SparseArray<File>();
    /**
     * Receives the final path and URI of each finished or skipped file. doTransfer and
     * doThreadSafeTransfer check it for null before their own notifications.
     */
    private final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener;
    /**
     * Folder for the per-item temporary files. doItemTransfer creates it on demand before every
     * item.
     */
    private final File cacheDir;
    private final DataModelSLPF dataModel;
    private Context context = null;
    /**
     * Count of finished tasks reported by getSentFileNumForMultiChannelSending. Only
     * doThreadSafeTransfer increments it, always between lockMultiChannel and unlockMultiChannel,
     * because several channels update it at once.
     */
    private int nSentFileNum = 0;

    /**
     * Starts a task with a new session. The target device passed to super is the local device from
     * the DataModelSLPF singleton, and the same singleton is kept in dataModel for device lookups
     * and duplicate checks.
     */
    public DownloadTask(final Context context, final FileTransferTaskListener listener,
                        final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener, final File cacheDir,
                        final CloudGatewayFileTransferUtils.TransferOptions options) {
        super(context, DataModelSLPF.getInstance().getLocalDevice(), listener, options);
        logger.trace("Enter ::DownloadTask()");
        this.onScanCompletedListener = onScanCompletedListener;
        this.cacheDir = cacheDir;
        this.dataModel = DataModelSLPF.getInstance();
        this.context = context;
    }

    /**
     * Same as the other constructor, except the caller supplies an existing session string that
     * super uses instead of creating one.
     */
    public DownloadTask(final Context context, final FileTransferTaskListener listener,
                        final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener, final File cacheDir,
                        final CloudGatewayFileTransferUtils.TransferOptions options, final String strPremadeSession) {
        super(context, DataModelSLPF.getInstance().getLocalDevice(), listener, strPremadeSession, options);
        logger.trace("Enter ::DownloadTask()");
        this.onScanCompletedListener = onScanCompletedListener;
        this.cacheDir = cacheDir;
        this.dataModel = DataModelSLPF.getInstance();
        this.context = context;
    }


    /**
     * Builds one task from the current row of a CloudGatewayMediaStore cursor; the cursor must
     * already be positioned on that row. Any other cursor is rejected at once, before anything is
     * recorded. The row supplies the display name, MIME type, size, media ids and URIs. Audio rows
     * also carry tags for later metadata repair, and video rows may carry captions. Only the main
     * file's size is added to the running total.
     */
    @Override
    public void addTask(final Cursor cursor, final boolean isCloudGatewayMediaStoreCursor) {
        logger.trace("Enter ::addTask()");
        if (!isCloudGatewayMediaStoreCursor) {
            throw new IllegalArgumentException("Downloads must use CloudGatewayMediaStore cursors");
        }
        final DownloadTaskInfo taskInfo = new DownloadTaskInfo();
        taskInfo.mainDownload = new DownloadItemInfo();
        // getColumnIndexOrThrow makes a cursor without a device_id column fail with
        // IllegalArgumentException before any task state exists.
        final int deviceId = cursor.getInt(cursor.getColumnIndexOrThrow("device_id"));
        taskInfo.sourceDevice = dataModel.getDeviceById(deviceId);
        // For device id 1 the row's DATA column is read as a local path and wrapped as a
        // LocalASPFileSLPF. doItemTransfer opens that file directly for LOCAL devices, and the
        // duplicate check compares against its length. For every other device aspFile stays null
        // and the media ids and full_uri identify the source.
        if (deviceId == 1) {
            final String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            taskInfo.mainDownload.aspFile = new LocalASPFileSLPF(new File(datapath));
        } else {
            taskInfo.mainDownload.aspFile = null;
        }
        taskInfo.mainDownload.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        taskInfo.mainDownload.fileName = CursorUtils.getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
        // An empty or missing display name becomes the literal "<unknown>", so resolveTargetFile
        // always receives a non-empty name.
        if (StringUtils.isEmpty(taskInfo.mainDownload.fileName)) {
            taskInfo.mainDownload.fileName = "<unknown>";
        }
        taskInfo.mainDownload.mimeType = CursorUtils.getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
        taskInfo.mainDownload.fullUri = CursorUtils.getString(cursor, "full_uri");
        taskInfo.mainDownload.sourceMediaId = CursorUtils.getString(cursor, "source_media_id");
        taskInfo.mainDownload.length = CursorUtils.getLong(cursor, MediaStore.MediaColumns.SIZE);
        taskInfo.mainDownload.id = CursorUtils.getInt(cursor, "_id");
        taskInfo.mainDownload.dupId = CursorUtils.getInt(cursor, "dup_id");
        taskInfo.mainDownload.mediaTitle = CursorUtils.getString(cursor, "title");

        // Resolved before the media-type switch because addVideoPairedFiles builds caption targets
        // inside this same directory.
        taskInfo.targetDirectory = getTargetDirectory(taskInfo.mainDownload.mediaType);
        taskInfo.targetRelativePath = null;

        // Image rows and media type 15 need no extra columns. Audio keeps artist and album for
        // MetadataFixingScanCompleteListener. Video looks for caption files in the same row.
        switch (taskInfo.mainDownload.mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            case 15:
                // nothing special to do
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                taskInfo.mainDownload.mediaArtist = CursorUtils.getString(cursor, "artist");
                taskInfo.mainDownload.mediaAlbum = CursorUtils.getString(cursor, "album");
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                addVideoPairedFiles(cursor, taskInfo);
                break;
            default:
                logger.error("::addTask: nsupported mediaType {}", taskInfo.mainDownload.mediaType);
                // The throw happens before the task is added and before the byte total changes. An
                // unsupported row therefore leaves this object as it was, apart from a possibly
                // filled targetDirectoryCache entry.
                throw new RuntimeException("Unsupported mediaType " + taskInfo.mainDownload.mediaType);
        }
        // Can throw IllegalArgumentException when the display name would escape the target
        // directory, for example a name containing "../". That also happens before the task is
        // recorded.
        taskInfo.mainDownload.targetFile = resolveTargetFile(taskInfo.targetDirectory, taskInfo.mainDownload.fileName);
        taskInfo.totalBytesToTransfer = taskInfo.mainDownload.length;
        // Running total across all tasks. Paired caption files start with length -1 and contribute
        // nothing here.
        setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
        tasks.add(taskInfo);

        // Records the source device with the base class; this is done for every task, so the same
        // device may be passed more than once.
        addSourceDevice(taskInfo.sourceDevice);
    }

    /**
     * Chooses where a file of the given media type is saved. An explicit targetDirectoryPath in
     * the options wins for every type. Otherwise each type maps to one of the storage manager's
     * folders, with media type 15 using the documents folder and any unlisted type, including
     * MEDIA_TYPE_NONE, using the general files folder.
     */
    private File getTargetDirectory(final int mediaType) {
        logger.trace("Enter ::getTargetDirectory() : mediaType:{}", mediaType);
        File targetDirectory;
        if (getOptions().targetDirectoryPath != null) {
            targetDirectory = new File(getOptions().targetDirectoryPath);
        } else {
            // SparseArray.get returns null for a type not seen yet, which is what triggers the
            // storage lookup and the put below.
            targetDirectory = targetDirectoryCache.get(mediaType);
            if (targetDirectory == null) {
                switch (mediaType) {
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                        targetDirectory = MFLStorageManagerSLPF.getStoragePicturesDirectory(false);
                        break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                        targetDirectory = MFLStorageManagerSLPF.getStorageVideosDirectory(false);
                        break;
                    case 15:
                        targetDirectory = MFLStorageManagerSLPF.getStorageDocumentsDirectory(false);
                        break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                        targetDirectory = MFLStorageManagerSLPF.getStorageMusicDirectory(false);
                        break;
                    default:
                        targetDirectory = MFLStorageManagerSLPF.getStorageFilesDirectory(false);
                        break;
                }
                targetDirectoryCache.put(mediaType, targetDirectory);
            }
        }

        return targetDirectory;
    }

    /**
     * Returns a hidden ".tmp" folder inside the app's external files directory, which secure
     * temporary downloads use. A ".nomedia" file is placed inside it so the media scanner does not
     * index what is written there. A failure to create that marker is only printed; the folder is
     * still returned.
     */
    private File getTargetPrivateDirectory() {
        logger.trace("Enter ::getTargetPrivateDirectory()");
        File tmpF = new File(getContext().getExternalFilesDir(null), ".tmp");
        // mkdirs returns false both when creation fails and when the folder already exists; the
        // result is deliberately not acted on.
        if (!tmpF.mkdirs()) {
            // the directory may already exist
        }

        File noMediaF = new File(tmpF, ".nomedia");
        if (!noMediaF.exists()) {
            try {
                noMediaF.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return tmpF;
    }

    /**
     * Folder for a renamed file chosen in prepareMultiChannel. With no options path it falls back
     * to the MEDIA_TYPE_NONE default folder. With options path "/x" and relative path "a/b" it
     * yields "/x/a/b"; with an empty relative path it yields "/x".
     */
    private File getTargetDirectoryConsideringOptions(final DownloadTaskInfo taskInfo) {
        return TextUtils.isEmpty(getOptions().targetDirectoryPath) ?
                getTargetDirectory(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) :
                (TextUtils.isEmpty(taskInfo.targetRelativePath) ?
                        new File(getOptions().targetDirectoryPath) :
                        new File(getOptions().targetDirectoryPath + "/" + taskInfo.targetRelativePath));
    }

    /**
     * Joins a directory and a file name and rejects the result unless its canonical path lies
     * strictly inside the directory. Example: directory "/d" and name "../e" canonicalise to "/e",
     * which does not start with "/d/", so IllegalArgumentException is thrown. An empty name
     * resolves to "/d" itself and is rejected too. An IOException from canonicalisation is
     * rethrown as IllegalArgumentException with the cause attached.
     */
    private static File resolveTargetFile(final File directory, final String fileName) {
        final File targetFile = new File(directory, fileName);
        try {
            // A null directory is compared against the current working directory, matching how new
            // File(null, name) resolves the name on its own.
            final String directoryPath = (directory != null ? directory : new File(".")).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/d2/f" from passing as a child of
            // "/d".
            final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
            if (!targetFile.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
        return targetFile;
    }

    /**
     * Adds up to two caption files to a video task, using caption_type, caption_uri and
     * caption_index_uri from the cursor's current row. The caption type's position in
     * Common.CAPTION_TYPES picks the extension from the parallel CAPTION_EXTENSIONS and
     * CAPTION_INDEX_EXTENSIONS arrays. The video's base name is reused, so for "clip.mp4" and
     * extension ".srt" the caption becomes "clip.srt" in the same target directory. An unknown
     * type or an empty URI adds nothing.
     */
    private void addVideoPairedFiles(final Cursor cursor, final DownloadTaskInfo taskInfo) {
        logger.trace("Enter ::addVideoPairedFiles()");
        final String captionType = CursorUtils.getString(cursor, "caption_type");
        if (!StringUtils.isEmpty(captionType)) {
            final int matchingCaptionType = ArrayUtils.indexOf(Common.CAPTION_TYPES, captionType);
            if (matchingCaptionType >= 0) {
                final String captionUri = CursorUtils.getString(cursor, "caption_uri");
                final String baseFileName = FilenameUtils.getBaseName(taskInfo.mainDownload.fileName);

                if (StringUtils.isNotEmpty(captionUri)) {
                    Log.i("FTT", "caption is found");
                    DownloadItemInfo captionItem = new DownloadItemInfo();
                    captionItem.fileName = baseFileName + Common.CAPTION_EXTENSIONS[matchingCaptionType];
                    captionItem.fullUri = captionUri;
                    // Caption sizes are unknown here. With length -1, doItemTransfer skips the
                    // progress-updating stream for this item, and the size check below adds
                    // nothing to the total.
                    captionItem.length = -1;
                    captionItem.mediaType = 13;
                    captionItem.sourceMediaId = taskInfo.mainDownload.sourceMediaId;
                    // The target is built directly from the task directory, so the caption sits
                    // next to the main file.
                    captionItem.targetFile = new File(taskInfo.targetDirectory, captionItem.fileName);

                    taskInfo.pairedFiles.add(captionItem);
                    if (captionItem.length > 0) {
                        taskInfo.totalBytesToTransfer += captionItem.length;
                    }

                    final String captionIndexUri = CursorUtils.getString(cursor, "caption_index_uri");
                    // The index file is only added when the caption itself was found, this caption
                    // type has a non-empty index extension, and the row has a caption_index_uri.
                    if (StringUtils.isNotEmpty(Common.CAPTION_INDEX_EXTENSIONS[matchingCaptionType]) && StringUtils.isNotEmpty(captionIndexUri)) {
                        DownloadItemInfo captionItem1 = new DownloadItemInfo();
                        captionItem1.fileName = baseFileName + Common.CAPTION_INDEX_EXTENSIONS[matchingCaptionType];
                        captionItem1.fullUri = captionIndexUri;
                        captionItem1.length = -1;
                        captionItem1.mediaType = 14;
                        captionItem1.sourceMediaId = taskInfo.mainDownload.sourceMediaId;
                        captionItem1.targetFile = new File(taskInfo.targetDirectory, captionItem1.fileName);
                        taskInfo.pairedFiles.add(captionItem1);
                        if (captionItem1.length > 0) {
                            taskInfo.totalBytesToTransfer += captionItem1.length;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one task from an ASPFile on a source device. A CachedCloudFile is downloaded by its
     * cloud id rather than as a file object. In a secure temporary transfer the name gets a
     * "(copy)" prefix and the file goes to the private hidden folder. The target is always
     * resolved through resolveTargetFile.
     */
    @Override
    public void addTask(final ASPFile file, final DeviceSLPF sourceDevice) {
        logger.trace("Enter ::addTask() ASPFile:{} sourceDevice:{}", file, sourceDevice);
        final DownloadTaskInfo taskInfo = new DownloadTaskInfo();
        taskInfo.mainDownload = new DownloadItemInfo();

        // With aspFile null, getCloudInputStream falls through to the storageGatewayFileId branch,
        // and duplicate detection in the transfer loops takes the media-store path instead of
        // comparing file lengths.
        if (file instanceof CachedCloudFile) {
            CachedCloudFile cachedFile = (CachedCloudFile) file;
            taskInfo.mainDownload.aspFile = null;
            taskInfo.mainDownload.storageGatewayFileId = cachedFile.getCloudId();
            Log.i("FTT", "addFile CachedCloudFile storageGatewayFileId=" + taskInfo.mainDownload.storageGatewayFileId);
        } else {
            taskInfo.mainDownload.aspFile = file;
        }

        if (this.isSecureTransfer() && getOptions().temporary) {
            taskInfo.mainDownload.fileName = "(copy)" + file.getName();
        } else {
            taskInfo.mainDownload.fileName = file.getName();
        }

        taskInfo.skipDownload = false;
        taskInfo.duplicateMediaStoreUri = null;
        taskInfo.mainDownload.fullUri = null;
        taskInfo.mainDownload.sourceMediaId = null;

        taskInfo.sourceDevice = sourceDevice;

        // For secure transfers a trailing ".enc" is dropped from the saved name and from the MIME
        // lookup, while fileName keeps it for display. Example: "(copy)photo.jpg.enc" is saved as
        // "(copy)photo.jpg" and typed from ".jpg".
        String convertedFileName = taskInfo.mainDownload.fileName;
        if (this.isSecureTransfer() && "enc".equalsIgnoreCase(FilenameUtils.getExtension(convertedFileName))) {
            convertedFileName = FilenameUtils.removeExtension(convertedFileName);
        }

        taskInfo.mainDownload.mimeType = UiUtilsSLPF.getMimeFromFilename(convertedFileName);
        taskInfo.mainDownload.mediaType = UiUtilsSLPF.getMediaType(taskInfo.mainDownload.mimeType);

        // The media type is ignored when choosing the folder: every file here uses the
        // MEDIA_TYPE_NONE default or the private folder.
        if (this.isSecureTransfer() && getOptions().temporary) {
            taskInfo.targetDirectory = getTargetPrivateDirectory();
        } else {
            taskInfo.targetDirectory = getTargetDirectory(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        }

        taskInfo.targetRelativePath = null;

        // An explicit options path overrides even the private folder chosen above, although
        // targetDirectory itself keeps the earlier value.
        if (getOptions().targetDirectoryPath != null) {
            taskInfo.mainDownload.targetFile = resolveTargetFile(new File(getOptions().targetDirectoryPath), convertedFileName);
        } else {
            taskInfo.mainDownload.targetFile = resolveTargetFile(taskInfo.targetDirectory, convertedFileName);
        }

        // The same length is used as the main item size and as the task total, because no paired
        // files are added for this kind of task.
        taskInfo.mainDownload.length = file.length();
        taskInfo.totalBytesToTransfer = file.length();
        setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
        tasks.add(taskInfo);

        addSourceDevice(sourceDevice);
    }

    /**
     * Like the two-argument overload, but for items found while walking a folder tree:
     * relativeTarget names the subfolder below the options path in which the item is placed.
     * Directories become tasks too, flagged so they are not downloaded and so prepareMultiChannel
     * can analyse them. The method returns true on every path; failures surface as exceptions
     * instead.
     */
    @Override
    public boolean addTask(final ASPFile file, final DeviceSLPF sourceDevice, final String relativeTarget, Map<String, String> targetFolderCache) {
        logger.trace("Enter ::addTask() ASPFile:{} sourceDevice:{}", file, sourceDevice);
        boolean bRet = true;
        final DownloadTaskInfo taskInfo = new DownloadTaskInfo();
        taskInfo.mainDownload = new DownloadItemInfo();

        if (file instanceof CachedCloudFile) {
            CachedCloudFile cachedFile = (CachedCloudFile) file;
            taskInfo.mainDownload.aspFile = null;
            taskInfo.mainDownload.storageGatewayFileId = cachedFile.getCloudId();
            Log.i("FTT", "addFile CachedCloudFile storageGatewayFileId=" + taskInfo.mainDownload.storageGatewayFileId);

        } else {
            taskInfo.mainDownload.aspFile = file;
        }

        // aspDirectory is what checkSourceFolderBeforeSending later receives for this entry.
        if (file.isDirectory()) {
            taskInfo.mainDownload.aspDirectory = file;
            taskInfo.mainDownload.isDirectory = true;
        }

        if (this.isSecureTransfer() && getOptions().temporary) {
            taskInfo.mainDownload.fileName = "(copy)" + file.getName();
        } else {
            taskInfo.mainDownload.fileName = file.getName();
        }

        // A directory task is never streamed. It still counts in getNumberOfFiles and adds its
        // reported length to the byte total.
        if (file.isDirectory()) {
            taskInfo.skipDownload = true;
        } else {
            taskInfo.skipDownload = false;
        }

        taskInfo.duplicateMediaStoreUri = null;
        taskInfo.mainDownload.fullUri = null;
        taskInfo.mainDownload.sourceMediaId = null;

        taskInfo.sourceDevice = sourceDevice;

        String convertedFileName = taskInfo.mainDownload.fileName;
        if (this.isSecureTransfer() && "enc".equalsIgnoreCase(FilenameUtils.getExtension(convertedFileName))) {
            convertedFileName = FilenameUtils.removeExtension(convertedFileName);
        }

        taskInfo.mainDownload.mimeType = UiUtilsSLPF.getMimeFromFilename(convertedFileName);
        taskInfo.mainDownload.mediaType = UiUtilsSLPF.getMediaType(taskInfo.mainDownload.mimeType);

        if (this.isSecureTransfer() && getOptions().temporary) {
            taskInfo.targetDirectory = getTargetPrivateDirectory();
        } else {
            taskInfo.targetDirectory = getTargetDirectory(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        }

        taskInfo.targetRelativePath = relativeTarget;

        // Example: options path "/x", relativeTarget "a" and file "f.txt" resolve to "/x/a/f.txt".
        // A null relativeTarget produces the literal segment "null" in the path.
        if (getOptions().targetDirectoryPath != null) {
            String strTargetPath = getOptions().targetDirectoryPath + "/" + relativeTarget;
            taskInfo.mainDownload.targetFile = resolveTargetFile(new File(strTargetPath), convertedFileName);
            Log.i("FTT", "~targetFile=" + taskInfo.mainDownload.targetFile.getAbsolutePath());
        } else {
            taskInfo.mainDownload.targetFile = resolveTargetFile(taskInfo.targetDirectory, convertedFileName);
        }

        taskInfo.mainDownload.length = file.length();
        taskInfo.totalBytesToTransfer = file.length();
        setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
        tasks.add(taskInfo);

        addSourceDevice(sourceDevice);

        return bRet;
    }

    /**
     * Builds one task from a gateway file record, which is downloaded by its id. Unlike the
     * ASPFile overloads, the target folder depends on the media type derived from the name's MIME
     * type. Video files get a search for caption files on the source device.
     */
    public void addTask(final StorageGatewayFileInfo storageGatewayFileInfo, final DeviceSLPF sourceDevice) {
        logger.trace("Enter ::addTask() : storageGatewayFileInfo:{} sourceDevice:{}", storageGatewayFileInfo, sourceDevice);
        final DownloadTaskInfo taskInfo = new DownloadTaskInfo();
        taskInfo.sourceDevice = sourceDevice;
        taskInfo.mainDownload = new DownloadItemInfo();
        taskInfo.mainDownload.storageGatewayFileId = storageGatewayFileInfo.getId();
        taskInfo.mainDownload.fileName = storageGatewayFileInfo.getName();

        taskInfo.skipDownload = false;
        taskInfo.duplicateMediaStoreUri = null;
        taskInfo.mainDownload.fullUri = null;
        taskInfo.mainDownload.sourceMediaId = null;

        taskInfo.mainDownload.mimeType = UiUtilsSLPF.getMimeFromFilename(taskInfo.mainDownload.fileName);
        taskInfo.mainDownload.mediaType = UiUtilsSLPF.getMediaType(taskInfo.mainDownload.mimeType);
        taskInfo.targetDirectory = getTargetDirectory(taskInfo.mainDownload.mediaType);
        taskInfo.mainDownload.targetFile = resolveTargetFile(taskInfo.targetDirectory, taskInfo.mainDownload.fileName);
        taskInfo.targetRelativePath = null;
        taskInfo.mainDownload.length = storageGatewayFileInfo.getLength();
        taskInfo.totalBytesToTransfer = storageGatewayFileInfo.getLength();
        // Runs before the total is updated so any positive caption lengths would be included in
        // it.
        if (taskInfo.mainDownload.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            addVideoPairedFilesForStorageTask(sourceDevice, taskInfo);
        }
        setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
        tasks.add(taskInfo);

        addSourceDevice(sourceDevice);
    }

    /**
     * Finds captions for a gateway video by scanning the source device's video rows that have a
     * caption_uri. Each row is mapped to its gateway file id, and the first row whose id equals
     * this task's id is handed to addVideoPairedFiles. If the device has no CloudStorageSync yet,
     * a device refresh is broadcast and no captions are added.
     */
    private void addVideoPairedFilesForStorageTask(final DeviceSLPF sourceDevice, final DownloadTaskInfo taskInfo) {
        logger.trace("Enter ::addVideoPairedFilesForStorageTask() : sourceDevice:{}", sourceDevice);
        final CloudStorageSync cloudStorageSync = sourceDevice.getCloudStorageSync();
        if (cloudStorageSync == null) {
            sourceDevice.broadcastDeviceRefresh();
        } else {
            final Uri uri = ASPMediaStore.Video.Media.getContentUriForDevice(sourceDevice.getId());
            // A null cursor from the query means no captions are added.
            final Cursor cursor = ServiceLocatorSLPF.get(IASPApplication2.class).getContentResolver()
                    .query(uri, null, "caption_uri IS NOT NULL", null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            final int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
                            final String sourceMediaId = CursorUtils.getStringOrThrow(cursor, "source_media_id");
                            final String sourceUrl = CursorUtils.getStringOrThrow(cursor, "full_uri");
                            final String storageGatewayFileId;
                            try {
                                storageGatewayFileId = cloudStorageSync.getStorageGatewayFileId(
                                        mediaType, sourceUrl, sourceMediaId);
                            } catch (FileNotFoundException e) {
                                logger.warn("FileNotFound for media " + DatabaseUtils.dumpCurrentRowToString(cursor), e);
                                // Inside a do-while, continue jumps to the moveToNext condition,
                                // so an unmappable row is skipped rather than ending the loop.
                                continue;
                            }
                            if (storageGatewayFileId.equals(taskInfo.mainDownload.storageGatewayFileId)) {
                                addVideoPairedFiles(cursor, taskInfo);
                                // Stops at the first match; the finally block still closes the
                                // cursor. addVideoPairedFiles reads caption columns from the row
                                // the cursor is on at this point.
                                return;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public boolean isDownload() {
        return true;
    }

    @Override
    public boolean isAutoUpload() {
        return false;
    }

    /**
     * Counts every task, including directory tasks and ones later skipped.
     */
    @Override
    public int getNumberOfFiles() {
        return tasks.size();
    }

    @Override
    public int getNumberOfSkippedFiles() {
        return skippedTasks.size();
    }

    /**
     * Built from a HashSet, so the order does not follow task order, and files that were skipped
     * as duplicates are included.
     */
    @Override
    public List<File> getDownloadedFiles() {
        List<File> list = new ArrayList<File>();
        for (DownloadTaskInfo task : completedTasks) {
            list.add(task.mainDownload.targetFile);
        }
        return (list);
    }

    /**
     * Single-threaded transfer of all tasks in list order. A task that is already complete only
     * adds its bytes to progress. With transferVideoPairedFilesOnly, just the caption files are
     * copied and the task counts as skipped. Otherwise duplicates may be detected and skipped;
     * each remaining task copies its paired files first and then the main file, and only the main
     * file is scanned. Afterwards, optionally, media-store sources of tasks that were actually
     * copied are deleted.
     */
    @Override
    protected void doTransfer() throws Exception {
        logger.trace("Enter ::doTransfer()");
        for (DownloadTaskInfo task : tasks) {
            // Reporting the bytes keeps getBytesTransferred aligned with the task order, which
            // getCurrentFileIndex relies on when the loop is run again.
            if (completedTasks.contains(task)) {
                bytesTransferred(task.totalBytesToTransfer);

            } else if (getOptions().transferVideoPairedFilesOnly) {
                logger.debug("::doTransfer: skip file due to transferVideoPairedFilesOnly options: {}", task.mainDownload.targetFile);
                for (DownloadItemInfo pairedItem :  task.pairedFiles) {
                    doItemTransfer(task, pairedItem, false);
                    // Caption files bypass the media scanner; the listener is given a plain file
                    // URI for each.
                    if (onScanCompletedListener != null) {
                        onScanCompletedListener.onScanCompleted(pairedItem.targetFile.getAbsolutePath(),
                                Uri.fromFile(new File(pairedItem.targetFile.getAbsolutePath())));
                    }
                }
                bytesTransferred(task.totalBytesToTransfer);
                completedTasks.add(task);
                skippedTasks.add(task);

            } else {
                // Duplicate detection only runs when skipIfDuplicate is set, and onBuildTaskEnd
                // clears that option for reduced-sync transfers.
                if (getOptions().skipIfDuplicate) {
                    if (task.mainDownload.aspFile != null) {
                        if (task.mainDownload.targetFile.exists()) {
                            // With a file source, a target that already exists counts as a
                            // duplicate if the lengths match, or if the source reports a length of
                            // zero or less.
                            if (task.mainDownload.aspFile.length() <= 0) {
                                task.skipDownload = true; // we don't have a size to compare; assume it is the same

                            } else if (task.mainDownload.targetFile.length() == task.mainDownload.aspFile.length()) {
                                task.skipDownload = true;
                            }
                            if (task.skipDownload) {
                                logger.debug("::doTransfer: duplicate file: {}", task.mainDownload.targetFile);
                            }
                        }
                    } else {
                        // Media-store sources ask for a local copy matching the row's dupId and
                        // id. A non-null result is the local media id of that copy, and it is
                        // parsed as a long below; media types outside the switch leave
                        // duplicateMediaStoreUri null.
                        final String dupSourceMediaId = getDuplicateSourceMediaId(dataModel.getLocalDevice().getId(), task.mainDownload.mediaType,
                                task.mainDownload.dupId, task.mainDownload.id);

                        if (dupSourceMediaId != null) {
                            task.skipDownload = true;
                            logger.debug("::doTransfer: duplicate file: {}, sourceMediaId:{}", task.mainDownload.fileName, dupSourceMediaId);

                            Uri baseUri = null;
                            switch (task.mainDownload.mediaType) {
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                    baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                    baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case 15:
                                    baseUri = MediaStore.Files.getContentUri("external");
                                    break;
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                                    baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                    break;
                            }

                            if (baseUri != null) {
                                final long localId = Long.parseLong(dupSourceMediaId);
                                task.duplicateMediaStoreUri = ContentUris.withAppendedId(baseUri, localId);
                            }
                        } else {
                            try {
                                // With no recorded duplicate, an existing target of the same
                                // length counts as a duplicate only if the local media store also
                                // has an entry for that path. Any failure in this check is printed
                                // and the task is downloaded normally.
                                if (task.mainDownload.targetFile.exists()) {
                                    if (task.mainDownload.targetFile.length() == task.mainDownload.length) {
                                        logger.info("::it seems duplicated file {},len={}", task.mainDownload.targetFile, task.mainDownload.length);
                                        Uri baseUri = null;
                                        switch (task.mainDownload.mediaType) {
                                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                break;
                                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                                break;
                                            case 15:
                                                baseUri = MediaStore.Files.getContentUri("external");
                                                break;
                                            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                                                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                break;
                                        }

                                        if (baseUri != null) {
                                            long localId = getDuplicateSourceMediaId(task.mainDownload.targetFile, baseUri);
                                            if (localId > 0) {
                                                task.duplicateMediaStoreUri = ContentUris.withAppendedId(baseUri, localId);
                                                task.skipDownload = true;
                                                logger.info("::task.duplicateMediaStoreUri=" + task.duplicateMediaStoreUri);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // A skipped task still counts its full bytes toward progress. The listener gets
                // the known media-store URI directly; without one, the existing target is
                // rescanned so the listener still receives a URI.
                if (task.skipDownload) {
                    bytesTransferred(task.totalBytesToTransfer);
                    if (onScanCompletedListener != null) {
                        if (task.duplicateMediaStoreUri == null) {
                            MediaScannerConnection.scanFile(getContext(), new String[]{task.mainDownload.targetFile.getAbsolutePath()},
                                    StringUtils.isEmpty(task.mainDownload.mimeType)
                                            ? null : new String[]{task.mainDownload.mimeType},
                                    new MetadataFixingScanCompleteListener(onScanCompletedListener, task.mainDownload));
                        } else {
                            onScanCompletedListener.onScanCompleted(task.mainDownload.targetFile.getAbsolutePath(), task.duplicateMediaStoreUri);
                        }
                    }
                    completedTasks.add(task);
                    skippedTasks.add(task);

                } else {
                    // Paired files go first so that the main item, the only one scanned, finishes
                    // last for this task.
                    setTransferStarted(true);
                    for (DownloadItemInfo pairedItem : task.pairedFiles) {
                        doItemTransfer(task, pairedItem, false);
                    }
                    doItemTransfer(task, task.mainDownload, true);
                    completedTasks.add(task);
                }
            }
        }

        // Only media store sources are deleted here; deleting ASPFile sources is only logged. A skipped file was not
        // transferred (its target may be the source itself), so it stays.
        if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
            // completedTasks is a HashSet, so deletions run in no fixed order.
            for (DownloadTaskInfo task : completedTasks) {
                if (skippedTasks.contains(task)) {
                    continue;
                }
                if (task.mainDownload.aspFile != null) {
                    logger.warn("TransferOptions.deleteSourceFilesWhenTransferIsComplete for non media files is not supported");
                } else {
                    CloudGatewayMediaStore.Files.deleteFile(getContext(), task.mainDownload.id);
                }
            }
        }
    }

    /**
     * Copies one item into its target file. The source stream comes from the cloud API for
     * WEB_STORAGE devices or from a local file for LOCAL devices. Bytes are written to a temporary
     * file in cacheDir and checked against the reported content length, and the temp file is then
     * moved to the target unless it duplicates the target and skipIfDuplicate is set. Last come a
     * size check on the target and either a direct listener call or a media scan.
     */
    private void doItemTransfer(DownloadTaskInfo task, DownloadItemInfo downloadItem, boolean scan) throws Exception {
        logger.trace("Enter ::doItemTransfer()");
        cacheDir.mkdirs();
        // Each item has its own UUID-based temp name. A temp file left from the task's previous
        // item is deleted, so at most one temp file per task exists at a time.
        final File oldTmpFile = task.tmpFile;
        task.tmpFile = new File(cacheDir, "DownloadTask.tmp." + downloadItem.downloadItemId);
        if (oldTmpFile != null && !oldTmpFile.equals(task.tmpFile)) {
            FileUtils.deleteQuietly(oldTmpFile);
        }

        final DeviceSLPF sourceDevice = task.sourceDevice;
        final InputStreamInfo inputStreamInfo;
        switch (sourceDevice.getDeviceTransportType()) {
            case WEB_STORAGE:
                try {
                    // Any failure to open the cloud stream is printed and replaced by a plain
                    // IOException, so the caller does not see the original exception.
                    inputStreamInfo = getCloudInputStream(sourceDevice, task, downloadItem);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException("getCloudInputStream exception");
                }
                break;
            case LOCAL:
                try {
                    inputStreamInfo = new InputStreamInfo();
                    if (downloadItem.aspFile != null) {
                        // The cast assumes a LOCAL source's aspFile is a LocalASPFileSLPF, as
                        // addTask produces for device id 1. Any other type ends in a
                        // ClassCastException, which the catch below turns into an IOException.
                        inputStreamInfo.inputStream = new FileInputStream(((LocalASPFileSLPF) downloadItem.aspFile).getFile());
                        inputStreamInfo.contentLength = downloadItem.aspFile.length();
                    } else {
                        // Without an aspFile the local source is read from the target path itself.
                        if (downloadItem.targetFile == null) {
                            logger.error("::doItemTransfer() - can't find target file");
                            throw new IOException("::doItemTransfer: file input stream exception");
                        } else {
                            inputStreamInfo.inputStream = new FileInputStream(downloadItem.targetFile);
                            inputStreamInfo.contentLength = downloadItem.targetFile.length();
                        }
                    }
                    inputStreamInfo.mimeType = downloadItem.mimeType;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException("::doItemTransfer: file input stream exception");
                }
                break;
            default:
                logger.error("::doItemTransfer: unsupported transport: {}", sourceDevice.getDeviceTransportType());
                throw new IllegalArgumentException("Failed to download " + downloadItem.aspFile +
                        ": unsupported device transport type " + sourceDevice.getDeviceTransportType());
        }

        if (IASPApplication2.FILE_TRANSFER_WITH_AUTO_RETRY <= 0 || inputStreamInfo != null) {

            OutputStream outputStream = null;
            OutputStream innerOutputStream = null;
            long bytesCopied;
            try {
                innerOutputStream = AspFileUtilsSLPF.openFileOutputStreamWithRetry(task.tmpFile, true);
                // Items with unknown or zero length, such as captions at -1, are written without
                // progress updates; their bytes are accounted in one step when their task
                // finishes.
                if (downloadItem.length > 0) {
                    innerOutputStream = new ProgressUpdatingOutputStream(innerOutputStream, this);
                }
                // The interruptible wrapper is outermost, so the copy stops at the next write when
                // the thread is interrupted.
                outputStream = new InterruptibleOutputStream(innerOutputStream);
                bytesCopied = IOUtils.copyLarge(inputStreamInfo.inputStream, outputStream);
            } finally {
                IOUtils.closeQuietly(innerOutputStream);
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStreamInfo.inputStream);
            }

            final long contentLength = inputStreamInfo.contentLength;
            // A content length of 0 disables this check. Example: 5000 reported but 4096 copied
            // throws "only 4096 of 5000 byte(s) were transferred!!!".
            if (contentLength != 0 && contentLength != bytesCopied) {
                throw new RuntimeException("only " + bytesCopied + " of " + contentLength + " byte(s) were transferred!!!");
            }

            File decryptedFile = null;
            final long tmpFileLength;
            boolean bNeedRename = true;
            try {
                // With waitForRename the rename decision was already made in prepareMultiChannel,
                // so moveFile is told not to rename.
                if (getOptions().waitForRename) {
                    bNeedRename = false;
                }

                // Measured before the move so it can be compared with the final target's size
                // afterwards.
                tmpFileLength = AspFileUtilsSLPF.getFileSizeWithRetry(task.tmpFile);
                // we got the temp file, now move it to the final destination

                // when a document file is downloaded, set the right extension to open it.
                if ((inputStreamInfo.mimeType != null) && (inputStreamInfo.mimeType.contains("application/vnd" + ".google" + "-app" + "s"))) {
                    // The target keeps its name and parent with ".pdf" appended, for example
                    // "report" becoming "report.pdf", and renaming is re-enabled even when
                    // waitForRename is set.
                    downloadItem.targetFile = new File(downloadItem.targetFile.getParent(), downloadItem.targetFile.getName() + ".p" + "df");
                    bNeedRename = true; // after setting .pdf explictly
                }
                // When the temp file duplicates the existing target and skipIfDuplicate is set,
                // nothing is moved; the finally block then deletes the temp file and the existing
                // target stays.
                if (!AspFileUtilsSLPF.chcekDuplicateFile(task.tmpFile, downloadItem.targetFile)) {
                    // moveFile returns the path actually written, which replaces targetFile, so
                    // the size check, the scan and getDownloadedFiles all use that path.
                    downloadItem.targetFile = AspFileUtilsSLPF.moveFile(task.tmpFile, downloadItem.targetFile, bNeedRename);
                    logAnalyticsDataForDownloading(task.mainDownload, sourceDevice);
                } else  if (!getOptions().skipIfDuplicate) {
                    downloadItem.targetFile = AspFileUtilsSLPF.moveFile(task.tmpFile, downloadItem.targetFile, bNeedRename);
                    logAnalyticsDataForDownloading(task.mainDownload, sourceDevice);
                }

            } finally {
                // The temp file is deleted even when the move fails, and clearing tmpFile keeps
                // destroy and the next item from touching it again.
                FileUtils.deleteQuietly(task.tmpFile);
                FileUtils.deleteQuietly(decryptedFile);
                task.tmpFile = null;
            }

            final long targetLength = AspFileUtilsSLPF.getFileSizeWithRetry(downloadItem.targetFile);
            // A size mismatch after the move is reported as a RuntimeException, so the task never
            // reaches completedTasks.
            if (tmpFileLength != targetLength) {
                throw new RuntimeException("only " + targetLength + " of " + tmpFileLength + " byte(s) were copied!!!");
            }

            // Secure temporary downloads live in the hidden private folder and are not scanned;
            // the listener is called at once with a plain file URI.
            if (this.isSecureTransfer() && getOptions().temporary) {
                Uri uri = Uri.fromFile(downloadItem.targetFile);
                onScanCompletedListener.onScanCompleted(downloadItem.targetFile.getPath(), uri);
            } else {
                // Only the main item asks for a scan. The scan callback fixes audio tags before
                // forwarding to the listener.
                if (scan) {
                    final Context context = getContext();
                    final String[] paths = new String[]{downloadItem.targetFile.getAbsolutePath()};
                    final String[] mimeTypes = StringUtils.isEmpty(downloadItem.mimeType) ? null : new String[]{downloadItem.mimeType};
                    MediaScannerConnection.scanFile(context, paths, mimeTypes,
                            new MetadataFixingScanCompleteListener(onScanCompletedListener, downloadItem));
                }
            }
        }
    }

    /**
     * Builds an HTTP Range value that asks for the rest of a file already partly written to f.
     * Example: f holds 1000 bytes and the item is 5000 bytes long, giving "bytes=1000-4999".
     */
    private String getHttpRangeHeaderValueForRemainderOfFile(File f, DownloadItemInfo downloadItem) {
        long firstByte = f.length();
        long lastByte = downloadItem.length - 1;
        return "bytes=" + firstByte + "-" + lastByte;
    }

    /**
     * Opens the cloud stream for one item and copies its stream, length and content type into an
     * InputStreamInfo. The item is identified by its ASPFile when present, else by its gateway
     * file id, else by media type, full URI and source media id, in that order. The request is
     * made with a null range. A missing CloudStorageSync raises a RuntimeException, which
     * doItemTransfer turns into an IOException.
     */
    private InputStreamInfo getCloudInputStream(final DeviceSLPF sourceDevice, DownloadTaskInfo task, DownloadItemInfo downloadItem) throws Exception {
        logger.trace("Enter ::getCloudInputStream(): sourceDevice:{}", sourceDevice);
        final CloudStorageSync cloudStorageSync = sourceDevice.getCloudStorageSync();
        if (cloudStorageSync == null) {
            throw new RuntimeException("CloudStorageSync instance not found.");
        }

        String range = null;

        final CloudStreamInfo cloudStreamInfo;
        if (downloadItem.aspFile != null) {
            cloudStreamInfo = cloudStorageSync.getFile(downloadItem.aspFile, range);
        } else if (downloadItem.storageGatewayFileId != null) {
            cloudStreamInfo = cloudStorageSync.getFile(downloadItem.storageGatewayFileId, range);
        } else {
            cloudStreamInfo = cloudStorageSync.getFile(downloadItem.mediaType, downloadItem.fullUri, downloadItem.sourceMediaId, range);
        }

        final InputStreamInfo inputStreamInfo = new InputStreamInfo();
        inputStreamInfo.inputStream = cloudStreamInfo.getInputStream();
        inputStreamInfo.contentLength = cloudStreamInfo.getContentLength();
        inputStreamInfo.mimeType = cloudStreamInfo.getContentType();
        return inputStreamInfo;
    }

    /**
     * tmpFile is cleared after each item, so this only removes temp files left by an item that
     * stopped before its cleanup ran.
     */
    @Override
    public void destroy() {
        for (DownloadTaskInfo task : tasks) {
            FileUtils.deleteQuietly(task.tmpFile);
        }
    }

    /**
     * Describes the work still pending as "deviceId.source;" per unfinished task, where source is
     * the ASPFile's URI or the media id, followed by one "deviceId.fullUri" entry per paired file.
     * Example: device 3, media id 42 and one caption with URI u give "3.42;3.u;". Finished tasks
     * drop out, so the string shrinks as the transfer advances.
     */
    @Override
    public String getContentId() {
        StringBuffer sb = new StringBuffer();
        for (DownloadTaskInfo task : tasks) {
            if (!completedTasks.contains(task)) {
                final DeviceSLPF sourceDevice = task.sourceDevice;
                sb.append(sourceDevice.getId()).append(".");
                if (task.mainDownload.aspFile != null) {
                    sb.append(AspFileUtilsSLPF.getUriFromASPFile(task.mainDownload.aspFile));
                } else {
                    sb.append(task.mainDownload.id);
                }
                for (DownloadItemInfo item : task.pairedFiles) {
                    sb.append(";").append(sourceDevice.getId()).append(".").append(item.fullUri);
                }
                sb.append(";");
            }
        }
        return sb.toString();
    }

    @Override
    public int getSentFileNumForMultiChannelSending() {
        return nSentFileNum;
    }

    @Override
    public int getTotalFileNumForMultiChannelSending() {
        return 0;
    }

    /**
     * Returns null, after printing the exception, when no task has been added.
     */
    @Override
    public String getFirstFileName() {
        String strFileName = null;
        try {
            strFileName = tasks.get(0).mainDownload.fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strFileName;
    }

    /**
     * Bytes of the current file so far: total bytes transferred minus the main lengths of all
     * earlier tasks. Example: lengths 100, 200 and 300 with 250 bytes transferred give index 1 and
     * 250 - 100 = 150.
     */
    @Override
    public long getCurrentBytesSent() {
        long currentBytesSent = getBytesTransferred();
        final int currentFileIndex = getCurrentFileIndex();
        for (int i = 0 ; i < currentFileIndex; i++) {
            currentBytesSent -= tasks.get(i).mainDownload.length;
        }
        return currentBytesSent;
    }

    /**
     * Walks the main lengths cumulatively and stops at the first task whose running sum reaches
     * the bytes transferred so far. Example: lengths 100, 200, 300 and 250 bytes give sums 100
     * (passed) and 300 (reached), so index 1. Zero bytes gives 0, and a count above the total of
     * all lengths gives the number of tasks.
     */
    @Override
    public int getCurrentFileIndex() {
        long totalBytesTransferred = getBytesTransferred();
        long sum = 0;
        int currentFileIndex = 0;
        for (DownloadTaskInfo downloadTaskInfo : tasks) {
            sum += downloadTaskInfo.mainDownload.length;
            if (totalBytesTransferred <= sum) {
                break;
            } else {
                currentFileIndex++;
            }
        }
        return currentFileIndex;
    }

    /**
     * Uses the index above directly, so with no tasks, or once the bytes exceed the sum of main
     * lengths, tasks.get throws IndexOutOfBoundsException.
     */
    @Override
    public String getCurrentFileName() {
        final int currentFileIndex = getCurrentFileIndex();
        return tasks.get(currentFileIndex).mainDownload.fileName;
    }

    @Override
    public long getCurrentFileSize() {
        final int currentFileIndex = getCurrentFileIndex();
        return tasks.get(currentFileIndex).mainDownload.length;
    }

    /**
     * Called after each successful move in doItemTransfer with the task's main item; empty here,
     * so it only has an effect where it is overridden.
     */
    protected void logAnalyticsDataForDownloading(final DownloadItemInfo downloadItem, final DeviceSLPF sourceDevice) {
    }

    /**
     * Runs once all tasks have been added. Reduced-sync transfers switch off duplicate skipping in
     * the shared options object, which every later skipIfDuplicate check reads.
     */
    @Override
    protected void onBuildTaskEnd() {
        if(getOptions().useReducedSyncTransfer) {
            getOptions().skipIfDuplicate = false;
        }

        // Show temporary loading thumbnails for the files being downloaded.
        for (DownloadTaskInfo task : tasks) {
            // Only media-store items have a positive id; the handle returned for the thumbnail is
            // stored in garaId.
            if (task.mainDownload.id > 0) {
                Log.i("FTT", "DownloadTask tmpLaodingMltiLaneThumbnailsShow id=" + task.mainDownload.id);
                task.mainDownload.garaId = tmpLaodingMltiLaneThumbnailsShow(task.mainDownload.id, getSessionId(), task.sourceDevice, getTargetDevice());
            }
        }
    }

    /**
     * Prepares a multi-channel run in two passes. First, if a folder analysis provider is
     * available, every directory task is analysed under a cloud id taken from its gateway id or
     * looked up through the provider. Second, when waitForRename and an explicit target path are
     * both set, each file's name is checked against the target folder and the application may
     * rename or skip it.
     */
    @Override
    protected void prepareMultiChannel() {
        super.prepareMultiChannel();
        // A null provider skips the directory pass entirely, including the end call and the
        // folder-count reset.
        ASPFileProvider fileProvider = beginFolderSourceAnalysisBeforSending();
        if (fileProvider != null) {
            String strCloudId = null;
            final ASPFileSortType sortType = ASPFileSortType.getDefaultSortType();

            for (int nCnt = 0, nSize = tasks.size() ; nCnt < nSize ; nCnt++) {
                DownloadTaskInfo taskInfo = tasks.get(nCnt);
                if (taskInfo.mainDownload.isDirectory == true) {
                    try{
                        if ( taskInfo.mainDownload.storageGatewayFileId!= null){
                            strCloudId = taskInfo.mainDownload.storageGatewayFileId;
                        } else if( taskInfo.mainDownload.aspFile != null) {

                            strCloudId = fileProvider.getStorageGatewayFileId(taskInfo.mainDownload.aspFile);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed lookup still calls checkSourceFolderBeforeSending, with a null
                        // cloud id.
                        strCloudId = null;
                    }
                    checkSourceFolderBeforeSending(fileProvider, strCloudId, sortType, taskInfo.mainDownload.aspDirectory, taskInfo.mainDownload.fileName);
                }
            }
            endFolderSourceAnalysisBeforSending();
            // nFolderNumber is inherited state; it is reset to zero once the analysis has ended.
            nFolderNumber = 0;
        }

        if (getOptions().waitForRename && getOptions().targetDirectoryPath != null) {
            for (DownloadTaskInfo taskInfo : tasks) {
                boolean bSpecialCase = false;
                String localTargetStorageGateway = null;
                String targetDirId = null;
                // Directory tasks were handled in the first pass and never need a rename.
                if (taskInfo.mainDownload.isDirectory == true) {
                    Log.i("FTT", "skip checkRename " +taskInfo.mainDownload.fileName + " due to dirprecheck done");
                    continue;
                }

                // The outer condition guarantees an options path here, so targetDirId is always
                // set: the path plus "/" plus the relative path when there is one, otherwise the
                // path alone.
                if (taskInfo.targetRelativePath != null) {
                    targetDirId = getOptions().targetDirectoryPath + "/" + taskInfo.targetRelativePath;

                } else if(getOptions().targetDirectoryPath != null) {
                    targetDirId = getOptions().targetDirectoryPath;
                }

                if( targetDirId!= null) {
                    try {
                        // The directory path is sent as URL-safe Base64 without line breaks, using
                        // the platform's default charset for the bytes. An encoding failure is
                        // ignored and leaves the value null.
                        localTargetStorageGateway = new String(Base64.encode(targetDirId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
                    }
                    catch (Exception e){
                    }
                }
                int nRspStatus = 0;

                // 	convert special character
                String strSpecial = renameApiCheckSpecialCharacterCondition(context, getTargetDevice(), localTargetStorageGateway, taskInfo.mainDownload.fileName);

                // bSpecialCase tells the application that the proposed name differs because of
                // special-character conversion, not only because of a name clash.
                if( strSpecial!= null && !strSpecial.equals(taskInfo.mainDownload.fileName))
                {
                    bSpecialCase = true;
                }

                //	check renaming condition
                String strRenamed = renameApiCheckDuplicationCondition(context, getTargetDevice(), localTargetStorageGateway, strSpecial);
                // The duplication check runs on the converted name; only a result that differs
                // from the original name leads to a prompt or a stored choice.
                if( strRenamed != null && !strRenamed.equals(taskInfo.mainDownload.fileName)){

                    // Once the user chose to apply one answer to all, that stored status is reused
                    // and the application is not asked again.
                    if( mbRenameApplyedAll){
                        nRspStatus = m_nRenameApplyedAllStatus;
                    }else {
                        // A null reply leaves the status at 0, which matches none of the handled
                        // values, so the task keeps its original target.
                        final RenameDataItem objRet = renameApiRequestRenameToApplication(context, getSessionId(), taskInfo.mainDownload.fileName, strRenamed, false, bSpecialCase);
                        if( objRet != null){
                            nRspStatus = objRet.nStatus;
                            if( objRet.bApplyAll){
                                mbRenameApplyedAll = true;
                                m_nRenameApplyedAllStatus = nRspStatus;
                            }
                        }
                        Log.i("FTT", "renameApiRequestRenameToApplication return with " + nRspStatus);
                    }

                    //	handle return status: 7 canceled, 4 renamed, 6 skipped
                    if( nRspStatus == 7 ) {
                        // Leaves the whole method, so the remaining tasks get no rename check at
                        // all.
                        return;
                    } else if( nRspStatus == 4) {
                        taskInfo.targetDirectory = getTargetDirectoryConsideringOptions(taskInfo);
                        // The renamed name is resolved inside the options path plus the task's
                        // relative path, through the same containment check as every other target.
                        taskInfo.mainDownload.targetFile = resolveTargetFile(taskInfo.targetDirectory, strRenamed);
                    } else if( nRspStatus == 6) {
                        // Marks the task so the transfer loop counts it as skipped instead of
                        // downloading it.
                        taskInfo.skipDownload = true;
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Runs when a multi-channel run ends. The sync unblock is wrapped on its own so a failure
     * there still lets the thumbnail cleanup and source deletion run.
     */
    @Override
    protected void onExitMultiChannel() {
        try {
            // This undoes the sync block that reduced-sync transfers use, releasing it for the
            // target device.
            if( getOptions().useReducedSyncTransfer) {
                DBFilterForFileTransferItem.getInstance().unblockDeviceSyncDuringTransfer(getTargetDevice().getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remove the temporary loading thumbnails shown for this session.
        tmpLaodingMltiLaneThumbnailsHide(getSessionId());

        // Media store items are deleted by id; other items are deleted through a control command
        // with code 2, using their cloud id. Failures are only printed. A skipped file was not
        // transferred (its target may be the source itself), so it stays.
        if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
            for (DownloadTaskInfo task : completedTasks) {
                if (skippedTasks.contains(task)) {
                    continue;
                }
                if (task.mainDownload.id > 0) {
                    CloudGatewayMediaStore.Files.deleteFile(getContext(), task.mainDownload.id);
                } else {
                    if (task.mainDownload.aspFile != null) {
                        try {
                            task.sourceDevice.getCloudStorageSync();
                            ASPFileProvider provider = ASPFileProviderFactory.getFileProviderForDevice(context, task.sourceDevice);
                            String cloudId = provider.getStorageGatewayFileId(task.mainDownload.aspFile);
                            CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommand(task.sourceDevice.getId(), 2, null, cloudId, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if( task.mainDownload.storageGatewayFileId!=null) {
                        try {
                            CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommand(task.sourceDevice.getId(), 2, null, task.mainDownload.storageGatewayFileId, null);
                            task.sourceDevice.getCloudStorageSync();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-channel body of a multi-channel run. Every channel walks the whole list, and
     * checkMultiChannelItem decides from the channel id and list position whether this channel
     * owns a task. The duplicate logic matches doTransfer. Shared sets and nSentFileNum are only
     * touched between lockMultiChannel and unlockMultiChannel, while the file copies themselves
     * run outside the lock.
     */
    @Override
    protected void doThreadSafeTransfer(int nChannelId) throws Exception {
        logger.trace("Enter ::doMultiChannelTransferItem id=" + nChannelId);
        int nItemCnt = 0;

        for (DownloadTaskInfo task : tasks) {
            // nItemCnt is incremented on both paths so it always equals the task's position in the
            // list, which is what checkMultiChannelItem is given.
            if (checkMultiChannelItem(nChannelId, nItemCnt) == false) {
                nItemCnt++;
                continue;
            }
            nItemCnt++;
            // The completed check is made under the lock because other channels add to the same
            // set.
            lockMultiChannel();
            if (completedTasks.contains(task)) {
                unlockMultiChannel();
                bytesTransferred(task.totalBytesToTransfer);

            } else {
                // The lock is released before any I/O so other channels can keep working while
                // this one copies.
                unlockMultiChannel();
                if (getOptions().transferVideoPairedFilesOnly) {
                    logger.debug("::doMultiChannelTransferItem: skip file due to transferVideoPairedFilesOnly options: {}", task.mainDownload.targetFile);
                    for (DownloadItemInfo pairedItem :  task.pairedFiles) {
                        doItemTransfer(task, pairedItem, false);
                        if (onScanCompletedListener != null) {
                            onScanCompletedListener.onScanCompleted(pairedItem.targetFile.getAbsolutePath(),
                                    Uri.fromFile(new File(pairedItem.targetFile.getAbsolutePath())));
                        }
                    }
                    bytesTransferred(task.totalBytesToTransfer);
                    lockMultiChannel();
                    completedTasks.add(task);
                    skippedTasks.add(task);
                    // Counted as sent even though only the caption files were copied.
                    nSentFileNum++;
                    Log.i("FTT", "nSentFileNum increased by transferVideoPairedFilesOnly");
                    unlockMultiChannel();

                } else {
                    // Same duplicate rules as in doTransfer: file sources compare lengths, and
                    // media-store sources look for a recorded local copy or a same-length target
                    // known to the media store.
                    if (getOptions().skipIfDuplicate) {
                        if (task.mainDownload.aspFile != null) {
                            if (task.mainDownload.targetFile.exists()) {
                                if (task.mainDownload.aspFile.length() <= 0) {
                                    task.skipDownload = true; // we don't have a size to compare; assume it is the same

                                } else if (task.mainDownload.targetFile.length() == task.mainDownload.aspFile.length()) {
                                    task.skipDownload = true;
                                }
                                if (task.skipDownload) {
                                    logger.debug("::doMultiChannelTransferItem: duplicate file: {}", task.mainDownload.targetFile);
                                }
                            }
                        } else {
                            final String dupSourceMediaId = getDuplicateSourceMediaId(dataModel.getLocalDevice().getId(), task.mainDownload.mediaType,
                                    task.mainDownload.dupId, task.mainDownload.id);

                            if (dupSourceMediaId != null) {
                                task.skipDownload = true;
                                logger.debug("::doMultiChannelTransferItem: duplicate file: {}, sourceMediaId:{}", task.mainDownload.fileName, dupSourceMediaId);

                                Uri baseUri = null;
                                switch (task.mainDownload.mediaType) {
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                        baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                        break;
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                        baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                        break;
                                    case 15:
                                        baseUri = MediaStore.Files.getContentUri("external");
                                        break;
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                                        baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                        break;
                                }

                                if (baseUri != null) {
                                    final long localId = Long.parseLong(dupSourceMediaId);
                                    task.duplicateMediaStoreUri = ContentUris.withAppendedId(baseUri, localId);
                                }
                            } else {
                                try {
                                    if (task.mainDownload.targetFile.exists()) {
                                        if (task.mainDownload.targetFile.length() == task.mainDownload.length) {
                                            logger.info("::it seems duplicated file {},len={}", task.mainDownload.targetFile, task.mainDownload.length);
                                            Uri baseUri = null;
                                            switch (task.mainDownload.mediaType) {
                                                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                                    baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                    break;
                                                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                                    baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                                    break;
                                                case 15:
                                                    baseUri = MediaStore.Files.getContentUri("external");
                                                    break;
                                                case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                                                    baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                    break;
                                            }

                                            if (baseUri != null) {
                                                long localId = getDuplicateSourceMediaId(task.mainDownload.targetFile, baseUri);
                                                if (localId > 0) {
                                                    task.duplicateMediaStoreUri = ContentUris.withAppendedId(baseUri, localId);
                                                    task.skipDownload = true;
                                                    logger.info("::task.duplicateMediaStoreUri=" + task.duplicateMediaStoreUri);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // A skipped task counts its full bytes, notifies the listener and is counted
                    // as sent, just like a copied one.
                    if (task.skipDownload) {
                        bytesTransferred(task.totalBytesToTransfer);
                        if (onScanCompletedListener != null) {
                            if (task.duplicateMediaStoreUri == null) {
                                MediaScannerConnection.scanFile(getContext(), new String[]{task.mainDownload.targetFile.getAbsolutePath()},
                                        StringUtils.isEmpty(task.mainDownload.mimeType)
                                                ? null : new String[]{task.mainDownload.mimeType},
                                        new MetadataFixingScanCompleteListener(onScanCompletedListener, task.mainDownload));
                            } else {
                                onScanCompletedListener.onScanCompleted(task.mainDownload.targetFile.getAbsolutePath(), task.duplicateMediaStoreUri);
                            }
                        }
                        lockMultiChannel();
                        completedTasks.add(task);
                        skippedTasks.add(task);
                        nSentFileNum++;
                        Log.i("FTT", "nSentFileNum increased by skipDownload");
                        unlockMultiChannel();

                    } else {
                        // Paired files first, then the main file with a scan. An exception here
                        // leaves the task out of completedTasks and nSentFileNum.
                        setTransferStarted(true);
                        for (DownloadItemInfo pairedItem : task.pairedFiles) {
                            doItemTransfer(task, pairedItem, false);
                        }
                        doItemTransfer(task, task.mainDownload, true);
                        lockMultiChannel();
                        completedTasks.add(task);

                        Log.i("FTT", "nSentFileNum increased by doItemTransfer");
                        nSentFileNum++;
                        unlockMultiChannel();

                        // Pauses this channel for 50 ms after each copied task before it takes its
                        // next item.
                        Thread.sleep(50);
                    }
                }
            }
        }
    }

    /**
     * Reports a move, rather than a copy, exactly when sources are deleted after the transfer.
     */
    @Override
    public boolean isTransferTypeMove() {
        return getOptions().deleteSourceFilesWhenTransferIsComplete;
    }

    /**
     * Tasks not built from a media-store row keep the default id of 0.
     */
    @Override
    public long getSourceMediaId(int index) {
        return tasks.get(index).mainDownload.id;
    }

    /**
     * Wraps the caller's scan listener. For audio files it first rewrites title, artist and album
     * in the media store with the values read from the source row, then forwards the scan result
     * unchanged.
     */
    private class MetadataFixingScanCompleteListener implements MediaScannerConnection.OnScanCompletedListener {
        private final MediaScannerConnection.OnScanCompletedListener baseOnScanCompletedListener;
        private final DownloadItemInfo downloadItemInfo;

        public MetadataFixingScanCompleteListener(final MediaScannerConnection.OnScanCompletedListener baseOnScanCompletedListener,
                                                  final DownloadItemInfo downloadItemInfo) {
            this.baseOnScanCompletedListener = baseOnScanCompletedListener;
            this.downloadItemInfo = downloadItemInfo;
        }

        /**
         * Metadata errors are logged and swallowed, so the wrapped listener is called after every
         * scan.
         */
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
            logger.trace("Enter MetadataFixingScanCompleteListener::onScanCompleted() : path:{} uri:{}", path, uri);
            try {
                fixMetadata(path, uri);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("::onScanCompleted: Trouble fixing metadata for " + path, e);
                }
            }

            if (baseOnScanCompletedListener != null) {
                baseOnScanCompletedListener.onScanCompleted(path, uri);
            }
        }

        /**
         * Only audio items are updated, and only when the scanned URI resolves to a row. Values
         * are compared with what the scanner stored, and only the ones that differ are written.
         */
        private void fixMetadata(final String path, final Uri uri) {
            logger.trace("Enter MetadataFixingScanCompleteListener::fixMetadata()");
            if (downloadItemInfo.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                final Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            final ContentValues updateValues = new ContentValues();
                            populateUpdateValues(cursor, updateValues, downloadItemInfo.mediaTitle, MediaStore.Audio.Media.TITLE);
                            populateUpdateValues(cursor, updateValues, downloadItemInfo.mediaArtist, MediaStore.Audio.Media.ARTIST);
                            populateUpdateValues(cursor, updateValues, downloadItemInfo.mediaAlbum, MediaStore.Audio.Media.ALBUM);

                            // No update is issued when every tag already matches; otherwise the
                            // modification time is stamped with the current milliseconds along
                            // with the changed tags.
                            if (updateValues.size() > 0) {
                                updateValues.put(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis());
                                getContext().getContentResolver().update(uri, updateValues, null, null);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Puts the source value into the update only when it is non-empty and differs from the
         * stored one. Example: source artist "A" over stored "B" puts "A"; an empty source value
         * or a stored "A" adds nothing.
         */
        private void populateUpdateValues(final Cursor cursor, final ContentValues updateValues, final String mediaValue,
                                          final String mediaStoreColumn) {
            if (StringUtils.isNotEmpty(mediaValue)) {
                final String mediaStoreValue = CursorUtils.getString(cursor, mediaStoreColumn);
                if (!StringUtils.equals(mediaStoreValue, mediaValue)) {
                    updateValues.put(mediaStoreColumn, mediaValue);
                }
            }
        }
    }

    /**
     * Result of opening an item's source. doItemTransfer reads and closes the stream, and compares
     * the copied byte count with contentLength.
     */
    private static class InputStreamInfo {
        InputStream inputStream;
        /**
         * Zero disables the copied-bytes check in doItemTransfer.
         */
        long contentLength;
        String mimeType;
    }

    /**
     * Everything about one requested download: the source device, the main item with any caption
     * items, where they go, and how the transfer loops decided to treat it.
     */
    private static class DownloadTaskInfo {
        DeviceSLPF sourceDevice;
        DownloadItemInfo mainDownload;
        /**
         * addVideoPairedFiles adds at most two items, a caption and its index file, which matches
         * this initial capacity.
         */
        ArrayList<DownloadItemInfo> pairedFiles = new ArrayList<DownloadItemInfo>(2);
        /**
         * Main length plus any positive paired lengths; reported as one step when the task is
         * skipped or already complete.
         */
        long totalBytesToTransfer;
        File targetDirectory;
        /**
         * Temp file of the item currently being copied; null between items.
         */
        File tmpFile;
        String targetRelativePath;
        /**
         * Set when the transfer loops find a matching local media-store entry, and handed to the
         * listener instead of rescanning.
         */
        Uri duplicateMediaStoreUri;
        boolean skipDownload = false; // indicates that the download logic decided to skip this download
    }

    /**
     * One file to copy: a main file or a caption file. Its source is identified by aspFile,
     * storageGatewayFileId, or fullUri with sourceMediaId, in the order getCloudInputStream checks
     * them.
     */
    private static class DownloadItemInfo {
        /**
         * Unique per item, so temp files of different items in cacheDir never share a name.
         */
        public final String downloadItemId = UUID.randomUUID().toString();
        public ASPFile aspFile;
        public String storageGatewayFileId;
        public String fullUri;
        public String sourceMediaId;
        public File targetFile;
        public long length;
        public int mediaType;
        public String mimeType;
        public String fileName;
        public String mediaTitle;
        public String mediaArtist;
        public String mediaAlbum;

        /**
         * Media-store row id; 0 marks a task not built from a cursor. onBuildTaskEnd and
         * onExitMultiChannel use id > 0 to pick their media-store paths.
         */
        public int id = 0;
        public int dupId;
        /**
         * Thumbnail handle returned in onBuildTaskEnd for media-store items; stays 0 otherwise.
         */
        public int garaId = 0;
        public boolean isDirectory = false;
        ASPFile aspDirectory = null;
    }
}
