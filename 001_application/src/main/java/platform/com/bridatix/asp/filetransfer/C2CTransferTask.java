/*
 * Copies files from source cloud devices to the target cloud device held by the base class. The
 * addTask overloads each queue one C2CTaskInfo with its main item, any caption files paired with a
 * video, and a name in a private staging folder, and they add its size to the base class's byte
 * total. At transfer time each task is skipped, copied inside the same cloud through
 * CloudStorageSync.copyFile, or downloaded to a per-session, per-task cache file and then uploaded
 * to the target. The tasks, completedTasks and skippedTasks collections are shared by all channels
 * and are locked only when the multi-channel path calls in. Progress queries find the current file
 * by walking task lengths against the bytes transferred, and cache cleanup and deletion of move
 * sources run after the transfer.
 */
package platform.com.bridatix.asp.filetransfer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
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
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileProvider;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.AspFileUtilsSLPF;
import platform.com.bridatix.asp.util.Common;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Passes itself as the listener to FileUploader and to CloudStorageSync.upload, so finished
 * uploads come back to onUploadComplete.
 */
public class C2CTransferTask extends FileTransferTask implements FileUploader.UploadCompleteListener {

    private static final Logger logger = LoggerFactory.getLogger(C2CTransferTask.class);

    /**
     * One file to fetch: a task's main item or a caption file paired with it. getCloudInputStream
     * picks the source by trying aspFile first, then storageGatewayFileId, then mediaType with
     * fullUri and sourceMediaId.
     */
    private static class C2CItemInfo {
        String fileName;
        public String fullUri;
        String sourceMediaId;
        int mediaType;
        long length;
        /**
         * Path under the private .tmp folder whose name also names the cache file, or the path of
         * a local duplicate once checkDownloadSkip finds one.
         */
        File targetFile;
        int dupId;
        String mimeType;
        String mediaArtist;
        String mediaAlbum;
        String mediaTitle;

        public ASPFile aspFile = null;
        public ASPFile aspDirectory = null;

        public String storageGatewayFileId = null;
        public final String downloadItemId = UUID.randomUUID().toString();

        /**
         * The media store row _id, set only by the cursor addTask and zero otherwise; a positive
         * value selects media-store deletion for moves and thumbnail registration in
         * onBuildTaskEnd.
         */
        public int id = 0;
        /**
         * Holds the value returned when the thumbnail is registered in onBuildTaskEnd.
         */
        public int garaId = 0;
        public boolean isDirectory = false;
    }

    /**
     * Pairs a cloud stream with the length the cloud reports, so the copy in
     * doThreadSafeOneItemTransfer can be checked against it.
     */
    private static class InputStreamInfo {
        InputStream inputStream;
        long contentLength;
    }

    private final FileUploader fileUploader;
    private final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener;
    private final File cacheDir;

    /**
     * One queued file and everything needed to move it; nTaskId is unique within this transfer
     * because it comes from nTaskCount, and it names the task's cache folder.
     */
    private static class C2CTaskInfo {
        /**
         * addVideoPairedFiles adds at most a caption file and its index file, hence room for two.
         */
        ArrayList<C2CItemInfo> pairedFiles = new ArrayList<C2CItemInfo>(2);
        /**
         * Set by checkDownloadSkip to the local MediaStore row found as a duplicate of a media
         * item.
         */
        Uri duplicateMediaStoreUri;
        DeviceSLPF sourceDevice;
        C2CItemInfo mainDownload;
        File targetDirectory;
        /**
         * Staging file that is uploaded: the cache file after a download, or the existing target
         * file when the download is skipped; destroy deletes it unless it is that target file.
         */
        File tmpFile;
        /**
         * Bytes this task adds to the base total; it is credited again through bytesTransferred
         * when the single pass meets a task that is already completed.
         */
        long totalBytesToTransfer;
        /**
         * Cloud folder id found from a relative path; when set it takes precedence over the
         * options' targetDirectoryPath everywhere a target folder is chosen.
         */
        String targetFolderID = null;
        boolean skipDownload = false;
        /**
         * Set for directories and for a rename answer of skip; such tasks go straight to
         * skippedTasks.
         */
        boolean skipTransfer = false;
        int nTaskId = 0;
        /**
         * Set when the user answers replace; it turns off checkUploadSkip and, after a copy into
         * the source's own folder, leads to deleting the original.
         */
        boolean bNeedReplace = false;
        /**
         * Set in copyInSameTarget when the target storage type has the fixed marker and the copy
         * stays in one folder; the original is then kept.
         */
        boolean bSameFolderCopy = false;

        public C2CTaskInfo(int nNewTaskId) {
            nTaskId = nNewTaskId;
        }
    }

    private final DataModelSLPF dataModel;
    /**
     * Insertion order matters: the progress methods map byte counts to tasks by walking this list
     * from the start.
     */
    private final ArrayList<C2CTaskInfo> tasks = new ArrayList<C2CTaskInfo>();
    /**
     * C2CTaskInfo does not override equals or hashCode, so both sets compare tasks by identity.
     */
    private final Set<C2CTaskInfo> completedTasks = new HashSet<C2CTaskInfo>();
    private final Set<C2CTaskInfo> skippedTasks = new HashSet<C2CTaskInfo>();
    private Context context = null;
    /**
     * Set to true once any download starts and reported by isDownload.
     */
    private boolean isDownloading = false;
    /**
     * Running sum of the sizes handed to the uploader, used only for logging.
     */
    private long totalSizeToUpload = 0;

    private int nTaskCount = 0;
    /**
     * Counts items handled by doThreadSafeTransfer across all channels.
     */
    private int nSentFileNum = 0;

    public C2CTransferTask(Context context,
                           DeviceSLPF targetDevice,
                           FileTransferTaskListener taskListener,
                           MediaScannerConnection.OnScanCompletedListener onScanCompletedListener,
                           File cacheDir,
                           CloudGatewayFileTransferUtils.TransferOptions options,
                           String strPremadeSession) {
        super(context, targetDevice, taskListener, strPremadeSession, options);
        logger.trace("Enter ::C2CTransferTask()");

        this.onScanCompletedListener = onScanCompletedListener;
        this.cacheDir = cacheDir;
        this.dataModel = DataModelSLPF.getInstance();
        this.context = context;

        nTaskCount = 0;

        // The uploader takes this object as both of its listener arguments, and isAutoUpload
        // returning false makes it a manual upload.
        this.fileUploader = new FileUploader(
                getContext(),
                getTargetDevice(),
                isAutoUpload(),
                this,
                this,
                getSessionId(),
                isPersonal(),
                isSecureTransfer(),
                getOptions().targetDirectoryPath);
    }

    @Override
    public void addTask(Cursor cursor, boolean isCloudGatewayMediaStoreCursor) {
        logger.trace("Enter ::C2CTransfer ::addTask()");

        if (isCloudGatewayMediaStoreCursor) {
            // The id is taken before validation, so a row rejected below still uses up one id; ids
            // stay unique either way.
            C2CTaskInfo taskInfo = new C2CTaskInfo(nTaskCount++);
            taskInfo.mainDownload = new C2CItemInfo();
            int deviceId = cursor.getInt(cursor.getColumnIndexOrThrow("device_id"));
            taskInfo.sourceDevice = dataModel.getDeviceById(deviceId);
            taskInfo.mainDownload.aspFile = null;

            taskInfo.mainDownload.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
            taskInfo.mainDownload.fileName = CursorUtils.getString(cursor, "_display_name");
            // An empty display name is replaced so that the target file still has a name.
            if (StringUtils.isEmpty(taskInfo.mainDownload.fileName)) {
                taskInfo.mainDownload.fileName = "<unknown>";
            }

            taskInfo.mainDownload.mimeType = CursorUtils.getString(cursor, "mime_type");
            taskInfo.mainDownload.fullUri = CursorUtils.getString(cursor, "full_uri");
            taskInfo.mainDownload.sourceMediaId = CursorUtils.getString(cursor, "source_media_id");
            taskInfo.mainDownload.length = CursorUtils.getLong(cursor, "_size");
            taskInfo.mainDownload.id = CursorUtils.getInt(cursor, "_id");
            taskInfo.mainDownload.dupId = CursorUtils.getInt(cursor, "dup_id");
            taskInfo.mainDownload.mediaTitle = CursorUtils.getString(cursor, "title");

            taskInfo.targetDirectory = getTargetPrivateDirectory();

            // media types: 1 image, 2 audio, 3 video, 15 private cloud storage
            switch (taskInfo.mainDownload.mediaType) {
                case 1:
                case 15:
                    break;
                case 2:
                    taskInfo.mainDownload.mediaArtist = CursorUtils.getString(cursor, "artist");
                    taskInfo.mainDownload.mediaAlbum = CursorUtils.getString(cursor, "album");
                    break;
                case 3:
                    addVideoPairedFiles(cursor, taskInfo);
                    break;
                default:
                    logger.error("C2CTransferTask ::addTask: nsupported mediaType {}", taskInfo.mainDownload.mediaType);
                    throw new RuntimeException("Unsupported mediaType " + taskInfo.mainDownload.mediaType);
            }

            // Built after the switch so it uses the final display name.
            taskInfo.mainDownload.targetFile = new File(taskInfo.targetDirectory, taskInfo.mainDownload.fileName);

            logger.trace("Enter ::C2CTransfer ::addTask() file name : {}", taskInfo.mainDownload.fileName);

            // Assigned after addVideoPairedFiles has run, so the total counted here is the main
            // file's length alone.
            taskInfo.totalBytesToTransfer = taskInfo.mainDownload.length;
            setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
            tasks.add(taskInfo);

            addSourceDevice(taskInfo.sourceDevice);
        } else {
            throw new IllegalArgumentException("Downloads must use CloudGatewayMediaStore cursors");
        }
    }

    /**
     * Returns the .tmp folder under the app's external files dir, creating it when missing.
     */
    private File getTargetPrivateDirectory() {
        logger.trace("Enter ::C2CTransferTask ::getTargetPrivateDirectory()");
        File tmpF = new File(getContext().getExternalFilesDir(null), ".tmp");
        if (tmpF.mkdirs()) {
        }

        // A .nomedia file follows the Android convention that keeps the media scanner from
        // indexing files in this folder; failure to create it is only printed.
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
     * The caption type must appear in Common.CAPTION_TYPES, and its index selects the suffix from
     * the parallel CAPTION_EXTENSIONS and CAPTION_INDEX_EXTENSIONS arrays. For a video named
     * trip.mp4 whose type sits at index i, the caption file becomes "trip" plus
     * CAPTION_EXTENSIONS[i], placed in the task's target folder.
     */
    private void addVideoPairedFiles(Cursor cursor, C2CTaskInfo taskInfo) {
        logger.trace("Enter ::addVideoPairedFiles()");

        final String captionType = CursorUtils.getString(cursor, "caption_type");
        if (!StringUtils.isEmpty(captionType)) {
            final int matchingCaptionType = ArrayUtils.indexOf(Common.CAPTION_TYPES, captionType);
            if (matchingCaptionType >= 0) {
                final String captionUri = CursorUtils.getString(cursor, "caption_uri");
                // getBaseName drops both the directory part and the extension, so the caption file
                // takes the video's bare name.
                final String baseFileName = FilenameUtils.getBaseName(taskInfo.mainDownload.fileName);
                if (StringUtils.isNotEmpty(captionUri)) {
                    C2CItemInfo captionItem = new C2CItemInfo();
                    captionItem.fileName = baseFileName + Common.CAPTION_EXTENSIONS[matchingCaptionType];
                    captionItem.fullUri = captionUri;
                    captionItem.length = -1; // TODO: find the length of the paired files
                    captionItem.mediaType = 13;
                    captionItem.sourceMediaId = taskInfo.mainDownload.sourceMediaId;
                    captionItem.targetFile = new File(taskInfo.targetDirectory, captionItem.fileName);
                    taskInfo.pairedFiles.add(captionItem);
                    // Only positive lengths are added to the task total; -1 marks a length that is
                    // not known.
                    if (captionItem.length > 0) {
                        taskInfo.totalBytesToTransfer += captionItem.length;
                    }

                    final String captionIndexUri = CursorUtils.getString(cursor, "caption_index_uri");
                    // The index file is added only when its caption type has an index extension
                    // and the row gives an index uri.
                    if (StringUtils.isNotEmpty(Common.CAPTION_INDEX_EXTENSIONS[matchingCaptionType]) && StringUtils.isNotEmpty(captionIndexUri)) {
                        captionItem = new C2CItemInfo();
                        captionItem.fileName = baseFileName + Common.CAPTION_INDEX_EXTENSIONS[matchingCaptionType];
                        captionItem.fullUri = captionIndexUri;
                        captionItem.length = -1; // TODO: find the length of the paired files
                        captionItem.mediaType = 14;
                        captionItem.sourceMediaId = taskInfo.mainDownload.sourceMediaId;
                        captionItem.targetFile = new File(taskInfo.targetDirectory, captionItem.fileName);
                        taskInfo.pairedFiles.add(captionItem);
                        if (captionItem.length > 0) {
                            taskInfo.totalBytesToTransfer += captionItem.length;
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the target device has a web storage type string containing a fixed provider
     * marker; a null device or type gives false.
     */
    private boolean checkAlibaba() {
        final DeviceSLPF dev = getTargetDevice();
        return (dev != null) &&
                (dev.getWebStorageType() != null) &&
                (dev.getWebStorageType().indexOf("alibaba") >= 0);
    }

    @Override
    public void addTask(ASPFile file, DeviceSLPF sourceDevice) {
        addTask(file, sourceDevice, null, null);
    }

    @Override
    public boolean addTask(ASPFile file, DeviceSLPF sourceDevice, String relativeTarget, Map<String, String> targetFolderCache) {
        boolean bRet = true;

        logger.trace("Enter ::addTask() ASPFile:{} sourceDevice:{}", file, sourceDevice);
        C2CTaskInfo taskInfo = new C2CTaskInfo(nTaskCount++);
        taskInfo.mainDownload = new C2CItemInfo();
        // A cached cloud file is fetched by its cloud id rather than through aspFile, so
        // getCloudInputStream takes the id branch.
        if (file instanceof CachedCloudFile) {
            final CachedCloudFile cachedFile = (CachedCloudFile) file;
            taskInfo.mainDownload.aspFile = null;
            taskInfo.mainDownload.storageGatewayFileId = cachedFile.getCloudId();

            Log.i("FTT", "c2c addFile CachedCloudFile storageGatewayFileId=" + taskInfo.mainDownload.storageGatewayFileId);
        } else {
            taskInfo.mainDownload.aspFile = file;
        }
        // A directory is never transferred itself; aspDirectory is kept for the folder analysis in
        // prepareMultiChannel.
        if (file.isDirectory()) {
            taskInfo.mainDownload.isDirectory = true;
            taskInfo.skipTransfer = true;
            taskInfo.mainDownload.aspDirectory = file;
        }

        // The "(copy)" prefix goes before the name, so the extension, and thus the mime type found
        // below, is the same.
        if (isSecureTransfer() && getOptions().temporary) {
            taskInfo.mainDownload.fileName = "(copy)" + file.getName();
        } else {
            taskInfo.mainDownload.fileName = file.getName();
        }

        taskInfo.skipDownload = false;
        taskInfo.duplicateMediaStoreUri = null;
        taskInfo.mainDownload.fullUri = null;
        taskInfo.mainDownload.sourceMediaId = null;
        taskInfo.sourceDevice = sourceDevice;
        final String convertedFileName = taskInfo.mainDownload.fileName;
        taskInfo.mainDownload.mimeType = UiUtilsSLPF.getMimeFromFilename(convertedFileName);

        taskInfo.mainDownload.mediaType = UiUtilsSLPF.getMediaType(taskInfo.mainDownload.mimeType);

        taskInfo.targetDirectory = getTargetPrivateDirectory();

        taskInfo.mainDownload.targetFile = new File(taskInfo.targetDirectory, convertedFileName);


        // Directories count zero bytes, so they do not move the progress index.
        if (taskInfo.mainDownload.isDirectory) {
            taskInfo.mainDownload.length = 0;
            taskInfo.totalBytesToTransfer = 0;
        } else {
            taskInfo.mainDownload.length = file.length();
            taskInfo.totalBytesToTransfer = file.length();
        }

        // Resolves the relative path to a target cloud folder id, sharing the caller's cache map
        // between calls.
        if (!TextUtils.isEmpty(relativeTarget)) {
            taskInfo.targetFolderID = findFolderIDfromRelativePath(file, context, this, relativeTarget, targetFolderCache);
            if (taskInfo.targetFolderID == "SKIP^ANYWAY") {
                bRet = false;
            }
        }

        Log.i("FTT", "taskInfo.targetFolderID = " + taskInfo.targetFolderID);
        setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
        tasks.add(taskInfo);
        addSourceDevice(sourceDevice);

        return bRet;
    }

    /**
     * Queues a file known only by its storage gateway id; a video also gets its caption files when
     * the device's media store lists them.
     */
    public void addTask(StorageGatewayFileInfo storageGatewayFileInfo, DeviceSLPF sourceDevice) {

        logger.trace("Enter ::addTask() : storageGatewayFileInfo:{} sourceDevice:{}", storageGatewayFileInfo, sourceDevice);
        C2CTaskInfo taskInfo = new C2CTaskInfo(nTaskCount++);
        taskInfo.sourceDevice = sourceDevice;
        taskInfo.mainDownload = new C2CItemInfo();
        taskInfo.mainDownload.storageGatewayFileId = storageGatewayFileInfo.getId();
        taskInfo.mainDownload.fileName = storageGatewayFileInfo.getName();
        taskInfo.skipDownload = false;
        taskInfo.duplicateMediaStoreUri = null;
        taskInfo.mainDownload.fullUri = null;
        taskInfo.mainDownload.sourceMediaId = null;
        taskInfo.mainDownload.mimeType = UiUtilsSLPF.getMimeFromFilename(taskInfo.mainDownload.fileName);
        taskInfo.mainDownload.mediaType = UiUtilsSLPF.getMediaType(taskInfo.mainDownload.mimeType);

        taskInfo.targetDirectory = getTargetPrivateDirectory();
        taskInfo.mainDownload.targetFile = new File(taskInfo.targetDirectory, taskInfo.mainDownload.fileName);

        taskInfo.mainDownload.length = storageGatewayFileInfo.getLength();
        taskInfo.totalBytesToTransfer = storageGatewayFileInfo.getLength();

        // 3 = video
        if (taskInfo.mainDownload.mediaType == 3) {
            addVideoPairedFilesForStorageTask(sourceDevice, taskInfo);
        }

        setTotalBytesToTransfer(getTotalBytesToTransfer() + taskInfo.totalBytesToTransfer);
        tasks.add(taskInfo);

        addSourceDevice(sourceDevice);
    }

    /**
     * With no CloudStorageSync the device is only asked to refresh and no captions are added.
     * Otherwise every video row of the source device that has a caption uri is resolved to a
     * gateway id, until one matches the task's file; that cursor row is then handed to
     * addVideoPairedFiles.
     */
    private void addVideoPairedFilesForStorageTask(DeviceSLPF sourceDevice, C2CTaskInfo taskInfo) {
        logger.trace("Enter ::addVideoPairedFilesForStorageTask() : sourceDevice:{}", sourceDevice);
        final CloudStorageSync cloudStorageSync = sourceDevice.getCloudStorageSync();
        if (cloudStorageSync == null) {
            sourceDevice.broadcastDeviceRefresh();
        } else {
            final Uri uri = ASPMediaStore.Video.Media.getContentUriForDevice(sourceDevice.getId());
            final Cursor cursor = ServiceLocatorSLPF.get(IASPApplication2.class).getContentResolver().query(uri, null,
                    "caption_uri IS NOT NULL", null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            final int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
                            final String sourceMediaId = CursorUtils.getStringOrThrow(cursor, "source_media_id");
                            final String sourceUrl = CursorUtils.getStringOrThrow(cursor, "full_uri");
                            final String storageGatewayFileId;
                            try {
                                storageGatewayFileId = cloudStorageSync.getStorageGatewayFileId(mediaType, sourceUrl, sourceMediaId);
                            } catch (FileNotFoundException e) {
                                logger.warn("FileNotFound for media " + DatabaseUtils.dumpCurrentRowToString(cursor), e);
                                // In a do-while, continue still evaluates moveToNext, so the loop
                                // moves on to the next row.
                                continue;
                            }
                            if (storageGatewayFileId.equals(taskInfo.mainDownload.storageGatewayFileId)) {
                                addVideoPairedFiles(cursor, taskInfo);
                                break; // exit loop - we have found the video
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Runs on break and on exceptions alike, so the cursor is always closed once
                    // it was opened.
                    cursor.close();
                }
            }
        }
    }

    @Override
    public boolean isDownload() {
        return isDownloading;
    }

    @Override
    public boolean isAutoUpload() {
        return false;
    }

    @Override
    public int getNumberOfFiles() {
        // Counts every queued task, skipped ones and directories included.
        return tasks.size();
    }

    @Override
    public int getNumberOfSkippedFiles() {
        return skippedTasks.size();
    }

    @Override
    public List<File> getDownloadedFiles() {
        // Iterates a HashSet, so the order of the returned files is not defined.
        final List<File> list = new ArrayList<File>();
        final Iterator<C2CTaskInfo> iterator = completedTasks.iterator();
        while (iterator.hasNext()) {
            C2CTaskInfo task = iterator.next();
            list.add(task.mainDownload.targetFile);
        }
        return list;
    }

    /**
     * The cache file lives in a per-task folder inside a per-session folder under the cache dir, so
     * tasks with the same target name keep separate files.
     */
    private File getCacheFile(int nTaskId, String strTargetName) {
        // With cacheDir /c, session s and task 3 this gives the folder /c/s/3, and the file
        // /c/s/3/<name>.
        File tmpDir = new File(cacheDir + "/" + getSessionId() + "/" + nTaskId);

        // Creates the folder chain when it is not there yet.
        if (tmpDir == null) {
        } else if (tmpDir.exists() == true) {
        } else if (tmpDir.mkdirs() == true) {
        }

        return new File(tmpDir.getAbsolutePath(), strTargetName);
    }

    /**
     * Runs every task without locking, then clears cached files for completed tasks and, for a
     * move, deletes media store and cloud file id sources; other non-media sources are only logged.
     */
    protected void doTransferSingleTask() throws Exception {
        logger.trace("Enter ::C2C::doTransferAll()");
        Iterator<C2CTaskInfo> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            C2CTaskInfo task = iterator.next();
            // Passes false for the lock, as this loop runs on a single thread.
            doThreadSafeOneItemTransfer(task, task.mainDownload, false);
        }

        iterator = completedTasks.iterator();
        while (iterator.hasNext()) {
            C2CTaskInfo task = iterator.next();
            // Rebuilds the same path that doThreadSafeOneItemTransfer used, from the task id and
            // the target file name.
            File tmpFile = getCacheFile(task.nTaskId, task.mainDownload.targetFile.getName());
            if ((tmpFile != null) && tmpFile.exists()) {
                FileUtils.deleteQuietly(tmpFile);
            }

            if (this.getOptions().deleteSourceFilesWhenTransferIsComplete) {
                if (task.mainDownload.aspFile != null) {
                    logger.warn("TransferOptions.deleteSourceFilesWhenTransferIsComplete for non media files is not supported");
                } else if (task.mainDownload.id > 0) {
                    CloudGatewayMediaStore.Files.deleteFile(getContext(), task.mainDownload.id);
                } else if (task.mainDownload.storageGatewayFileId != null) {
                    try {
                        // Sends control command 2, the delete code also used in
                        // onExitMultiChannel, for the file's cloud id on the source device.
                        CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommand(task.sourceDevice.getId(),
                                2, null, task.mainDownload.storageGatewayFileId, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A file whose target is the file itself (on its own cloud, into the folder that it is in, under its own name) is
     * not uploaded onto itself: a move would then delete the only copy.
     */
    private boolean checkUploadSkip(C2CTaskInfo task) {
        // A task folder id takes precedence over the options' target path, the same order used in
        // copyInSameTarget and doWebStorageUpload.
        final String targetDirId = (task.targetFolderID != null) ? task.targetFolderID : getOptions().targetDirectoryPath;
        // Devices are compared by reference; a renamed task has a target name that differs from
        // fileName and is never skipped here.
        return (task.sourceDevice == getTargetDevice()) && (task.mainDownload.storageGatewayFileId != null) && !task.bNeedReplace
                && task.mainDownload.fileName.equals(task.mainDownload.targetFile.getName()) && targetDirId != null
                && targetDirId.equals(getSourceParentId(task));
    }

    /**
     * Decides, only when skipIfDuplicate is set, whether an existing local file can stand in for
     * the download. A cloud file qualifies when the target file exists and its size matches, or
     * when the source size is not positive. A media item qualifies when a local duplicate row is
     * found, and the target is then redirected to that row's _data path. Any exception keeps the
     * decision made so far, and a missing target cancels a skip.
     */
    private boolean checkDownloadSkip(C2CTaskInfo task) {
        boolean bSkip = false;
        try {
            if (this.getOptions().skipIfDuplicate) {
                if (task.mainDownload.aspFile != null) {
                    if (task.mainDownload.targetFile.exists()) {
                        // A source size of zero or less counts as a duplicate whenever the target
                        // exists.
                        if (task.mainDownload.aspFile.length() <= 0) {
                            bSkip = true;
                        } else {
                            if (task.mainDownload.targetFile.length() == task.mainDownload.aspFile.length()) {
                                bSkip = true;
                            }
                        }

                        if (bSkip) {
                            logger.debug("C2C::checkDuplication: duplicate file: {}", task.mainDownload.targetFile);
                        }
                    }
                } else {
                    // Looks for a local copy on the local device, matched by media type, dupId and
                    // the item's id.
                    final String dupSourceMediaId = getDuplicateSourceMediaId(dataModel.getLocalDevice().getId(), task.mainDownload.mediaType, task.mainDownload.dupId, task.mainDownload.id);

                    if (dupSourceMediaId != null) {
                        logger.debug("C2C::checkDuplication: duplicate file: {}, sourceMediaId:{}", task.mainDownload.fileName, dupSourceMediaId);

                        Uri baseUri = null;
                        // Maps the media types named in addTask to their MediaStore collections;
                        // any other type leaves baseUri null and no skip follows.
                        switch (task.mainDownload.mediaType) {
                            case 1:
                                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                break;
                            case 2:
                                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                break;
                            case 3:
                                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                break;
                            case 15:
                                baseUri = MediaStore.Files.getContentUri("external");
                                break;
                            default:
                                break;
                        }

                        if (baseUri != null) {
                            // The duplicate id must be numeric; a parse failure lands in the catch
                            // below.
                            final long localId = Long.parseLong(dupSourceMediaId);
                            task.duplicateMediaStoreUri = ContentUris.withAppendedId(baseUri, localId);

                            final Cursor cursor = context.getContentResolver().query(task.duplicateMediaStoreUri, null, null, null, null);
                            if (cursor != null) {
                                cursor.moveToNext();
                                bSkip = true;
                                // From here on the target is the local duplicate, so the upload
                                // reads it directly and destroy leaves it alone.
                                task.mainDownload.targetFile = new File(CursorUtils.getString(cursor, "_data"));
                                cursor.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The final check applies to both branches: whatever was decided, a null or missing target
        // file means the file must be downloaded.
        if ((task.mainDownload.targetFile == null) ||
                (task.mainDownload.targetFile.exists() == false)) {
            bSkip = false;
        }

        return bSkip;
    }

    /**
     * The cloud id of the folder that the task's cloud file is in, from its row in the provider; null when it isn't known.
     */
    private String getSourceParentId(C2CTaskInfo task) {
        final DeviceSLPF sourceDevice = task.sourceDevice;
        String strSrcParent = null;
        String[] projection = new String[2];
        projection[0] = "_id";
        projection[1] = "parent_cloud_id";

        Uri myUri = CloudGatewayMediaStore.Files.CONTENT_URI;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "" + task.mainDownload.storageGatewayFileId;

        try {
            // Matches rows whose source_media_id equals the task's cloud id, using the IS
            // operator.
            Cursor myCursor = context.getContentResolver().query(myUri,
                    projection,
                    "source_media_id IS ?",
                    selectionArgs, null);

            if (myCursor != null) {
                // Only the first matching row is read.
                if (myCursor.getCount() > 0) {
                    myCursor.moveToFirst();
                    strSrcParent = CursorUtils.getString(myCursor, "parent_cloud_id");
                    // An empty parent id means the file sits at the top, so the device's cloud
                    // root folder id is used.
                    if (TextUtils.isEmpty(strSrcParent)) strSrcParent = CachedFileProvider.getCloudRootDirectory(sourceDevice);
                }
                myCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            strSrcParent = null;
        }
        return strSrcParent;
    }

    /**
     * Copies the file inside the source cloud from its parent folder into the target folder under
     * the target name. Returns false when the parent is unknown or the copy fails, and the caller
     * then falls back to download and upload. After a replace into the file's own folder, the
     * original is deleted unless the target storage type has the fixed marker.
     */
    private boolean copyInSameTarget(C2CTaskInfo task, C2CItemInfo downloadItem, boolean bNeedLock) throws Exception {
        boolean bRet = false;

        final DeviceSLPF sourceDevice = task.sourceDevice;
        final CloudStorageSync cloudStorageSync = sourceDevice.getCloudStorageSync();

        String targetDirId = null;
        if (task.targetFolderID != null) {
            targetDirId = task.targetFolderID;
        } else if (this.getOptions().targetDirectoryPath != null) {
            targetDirId = this.getOptions().targetDirectoryPath;
        }

        Log.i("FTT", "copy file in same cloud device targetDirId=" + targetDirId);

        final String strSrcParent = getSourceParentId(task);

        if (strSrcParent != null) {
            bRet = cloudStorageSync.copyFile(strSrcParent, task.mainDownload.storageGatewayFileId, targetDirId, task.mainDownload.targetFile.getName());
            // The delete path applies only when the user chose replace and the copy landed in the
            // folder the file already was in.
            if (bRet && task.bNeedReplace && strSrcParent.equals(targetDirId)) {
                if (checkAlibaba() && strSrcParent.equals(targetDirId)) {
                    task.bSameFolderCopy = true;
                }

                if (!task.bSameFolderCopy) {
                    Log.i("FTT", "delete after replace");
                    // The source id is passed in both id positions, with 0 as the first argument.
                    cloudStorageSync.deleteFile(
                            0,
                            task.mainDownload.storageGatewayFileId,
                            task.mainDownload.storageGatewayFileId);
                }
            }
        }
        return bRet;
    }

    /**
     * Moves one task. In the unlocked single-pass mode a task that is already completed only has
     * its bytes credited again. Otherwise the task is skipped, copied inside the same cloud, or
     * downloaded to its cache file and uploaded, then recorded as completed. The shared sets are
     * touched under the multi-channel lock only when bNeedLock is true.
     */
    private void doThreadSafeOneItemTransfer(C2CTaskInfo task, C2CItemInfo downloadItem, boolean bNeedLock) throws Exception {
        boolean bTmpFileNeedToDelete = true;

        boolean bCheck = false;
        if (bNeedLock) lockMultiChannel();
        // Only the unlocked path checks for earlier completion; the multi-channel path goes
        // straight to the branches below.
        if (bNeedLock == false) {
            if (completedTasks.contains(task)) {
                bytesTransferred(task.totalBytesToTransfer);
                bCheck = true;
            }
        }
        if (bNeedLock) unlockMultiChannel();

        if (bCheck == false) {
            // Skips directories, tasks the user chose to skip, and, when skipIfDuplicate is set,
            // tasks whose target is the file itself.
            if ((task.skipTransfer == true) || (checkUploadSkip(task) && this.getOptions().skipIfDuplicate)) {
                if (bNeedLock) lockMultiChannel();
                skippedTasks.add(task);
                if (bNeedLock) unlockMultiChannel();

                logger.debug("C2C::skip upload: {}", downloadItem.targetFile);
            } else if ((task.sourceDevice == getTargetDevice()) && (task.mainDownload.storageGatewayFileId != null) && copyInSameTarget(task, downloadItem, bNeedLock)) {
                if (bNeedLock) lockMultiChannel();
                completedTasks.add(task);
                if (bNeedLock) unlockMultiChannel();

                Log.i("FTT", "copy in same cloud dev ok!");
            } else {
                final FileUploader.FileUploadInfo fileUpload = new FileUploader.FileUploadInfo();

                if (checkDownloadSkip(task) == false) {
                    logger.trace("Enter ::C2C::download start()");
                    isDownloading = true;
                    cacheDir.mkdirs();

                    // A staging file left by an earlier attempt is kept when its length equals the
                    // item's length. For example, a 5000-byte file with an item length of 5000 is
                    // uploaded without downloading again.
                    final File oldTmpFile = task.tmpFile;
                    task.tmpFile = getCacheFile(task.nTaskId, downloadItem.targetFile.getName());

                    if (oldTmpFile != null && oldTmpFile.exists() && oldTmpFile.length() == downloadItem.length) {
                        logger.info("::C2C: no need to delete already downloaded tmp file");
                    } else {
                        // A partial or mismatched earlier file is removed before the new download
                        // begins.
                        if ((oldTmpFile != null) && oldTmpFile.exists()) {
                            FileUtils.deleteQuietly(oldTmpFile);
                        }

                        final DeviceSLPF sourceDevice = task.sourceDevice;
                        InputStreamInfo inputStreamInfo = null;
                        try {
                            // Any failure to open the stream is rethrown as an IOException.
                            inputStreamInfo = getCloudInputStream(sourceDevice, task, downloadItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new IOException("getCloudInputStream exception");
                        }

                        // The null check runs only when the auto-retry constant is positive.
                        if ((IASPApplication2.FILE_TRANSFER_WITH_AUTO_RETRY > 0) && (inputStreamInfo == null)) {
                            throw new IOException("no cloud plugin or not login yet...");
                        }

                        final long contentLength;
                        long bytesCopied = 0;
                        OutputStream outputStream = null;
                        OutputStream innerOutputStream = null;
                        try {
                            innerOutputStream = AspFileUtilsSLPF.openFileOutputStreamWithRetry(task.tmpFile, true);

                            // Progress is wrapped in only when the item length is known and
                            // positive.
                            if (downloadItem.length > 0) {
                                innerOutputStream = new ProgressUpdatingOutputStream(innerOutputStream, null);
                            }

                            // The interruptible wrapper is outermost, so every write made by
                            // copyLarge passes through it first.
                            outputStream = new InterruptibleOutputStream(innerOutputStream);
                            bytesCopied = IOUtils.copyLarge(inputStreamInfo.inputStream, outputStream);

                        } finally {
                            // Closes both streams and the source, whether or not the copy threw.
                            IOUtils.closeQuietly(innerOutputStream);
                            IOUtils.closeQuietly(outputStream);
                            IOUtils.closeQuietly(inputStreamInfo.inputStream);
                        }

                        contentLength = inputStreamInfo.contentLength;

                        // The copy must match the length the cloud reports; for example, 4000
                        // bytes copied of a reported 4096 throws.
                        if (contentLength != bytesCopied) {
                            throw new RuntimeException("only " + bytesCopied + " of " + contentLength + " byte(s) were transferred!!!");
                        }
                    }

                    // A mismatch with the metadata size is only logged, since the length check
                    // above has already passed.
                    final long tmpFileLength = AspFileUtilsSLPF.getFileSizeWithRetry(task.tmpFile);
                    if (downloadItem.length > 0) {
                        if (tmpFileLength != downloadItem.length) {
                            logger.info("C2C::strange realdownloaddate_size=" + tmpFileLength + ",metadata_file_size=" + downloadItem.length);
                        }
                    }
                } else {
                    // The download was skipped, so the existing target file is uploaded directly
                    // and is kept afterwards.
                    bTmpFileNeedToDelete = false;
                    task.tmpFile = new File(task.mainDownload.targetFile.getAbsolutePath());
                }

                fileUpload.mimeType = downloadItem.mimeType;
                fileUpload.mediaType = downloadItem.mediaType;
                fileUpload.artist = null;
                fileUpload.album = null;
                fileUpload.fileToUpload = task.tmpFile;
                fileUpload.targetFolderID = task.targetFolderID;

                // Uses the real size of the staged file, not the metadata length.
                totalSizeToUpload += task.tmpFile.length();
                logger.debug("C2C::totalSizeToUpload : {}", UiUtilsSLPF.formatShortFileSize(context, totalSizeToUpload));
                logger.trace("C2C:: fileUpload.displayName:{} fileUpload.mediaType:{} fileUpload.mimeType:{}", task.mainDownload.fileName, task.mainDownload.mediaType, task.mainDownload.mimeType);
                doWebStorageUpload(fileUpload);

                // If doWebStorageUpload throws, this line and completion are not reached and the
                // staging file remains; destroy deletes leftover staging files.
                if (bTmpFileNeedToDelete) {
                    FileUtils.deleteQuietly(task.tmpFile);
                }

                if (bNeedLock) lockMultiChannel();
                completedTasks.add(task);
                if (bNeedLock) unlockMultiChannel();
            }
        }
    }

    @Override
    protected void doTransfer() throws Exception {
        setTransferStarted(true);
        doTransferSingleTask();
    }

    /**
     * Waits up to 30 seconds for the target web storage to be ready and throws IOException if it
     * is not. The upload runs inside an upload batch that is ended in finally, even on failure. OK
     * reports completion, TOO_LARGE throws the uploader's too-large exception, and any other
     * result throws IOException.
     */
    private void doWebStorageUpload(FileUploader.FileUploadInfo fileUploadInfo) throws Exception {
        final DeviceSLPF device = getTargetDevice();

        final boolean isWebStorageReadyForTransfers = device.waitForWebStorageToBeReadyForTransfers(30 * 1000L);
        if (!isWebStorageReadyForTransfers) {
            throw new IOException("web storage failed to upload. Plugin is not ready.");
        }

        final CloudStorageSync cloudStorageSync = device.getCloudStorageSync();
        if (cloudStorageSync == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                logger.trace("::doWebStorageUpload: Trying to upload to a device that is not found. {}", device);
            }
            throw new IllegalStateException("Device does not exist: " + device);
        }

        try {
            cloudStorageSync.startUploadBatch();

            // Info already marked complete by onUploadComplete is not uploaded again; its size is
            // only credited to the progress.
            if (fileUploadInfo.completed) {
                this.bytesTransferred(fileUploadInfo.fileToUpload.length());
            } else {

                String targetDirId = null;
                if (fileUploadInfo.targetFolderID != null) {
                    targetDirId = fileUploadInfo.targetFolderID;
                } else if (this.getOptions().targetDirectoryPath != null) {
                    targetDirId = this.getOptions().targetDirectoryPath;
                }

                Log.i("FTT", "C2C uploading targetDirId=" + targetDirId);
                // Passes this object to the upload call together with the folder, file and mime
                // type.
                final CloudStorageSync.UploadResult result = cloudStorageSync.upload(targetDirId,
                        fileUploadInfo.fileToUpload,
                        fileUploadInfo.mimeType,
                        this);

                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    logger.trace("::doWebStorageUpload: result = {}", result);
                }

                if (result == CloudStorageSync.UploadResult.OK) {
                    logger.debug("C2C::doTransfer: totalSizeUploaded : {}", UiUtilsSLPF.formatShortFileSize(context, getBytesTransferred()));
                    if (this != null) {
                        this.onUploadComplete(fileUploadInfo);
                    }
                } else if (result == CloudStorageSync.UploadResult.TOO_LARGE) {
                    throw new FileUploader.StorageUploadFileTooLargeException();
                } else {
                    throw new IOException("web storage upload failed: " + result);
                }
            }
        } finally {
            cloudStorageSync.endUploadBatch();
        }
    }

    /**
     * Builds an inclusive HTTP byte range from the current size of the partial file to the last
     * byte. For example, 1000 bytes already saved of a 5000-byte item gives "bytes=1000-4999".
     */
    private String getHttpRangeHeaderValueForRemainderOfFile(File f, C2CItemInfo downloadItem) {
        final long firstByte = f.length();
        final long lastByte = downloadItem.length - 1;
        return "bytes=" + firstByte + "-" + lastByte;
    }

    /**
     * Requires a CloudStorageSync on the source device. A range is requested only when the cloud
     * supports range downloads and the staging file already holds bytes, so task.tmpFile must be
     * set before this call.
     */
    private InputStreamInfo getCloudInputStream(DeviceSLPF sourceDevice, C2CTaskInfo task, C2CItemInfo downloadItem) throws Exception {
        logger.trace("Enter ::C2C::getCloudInputStream(): sourceDevice:{}", sourceDevice);
        CloudStorageSync cloudStorageSync = sourceDevice.getCloudStorageSync();
        if (cloudStorageSync == null) {
            throw new RuntimeException("CloudStorageSync instance not found.");
        }

        final String range;
        if (cloudStorageSync.isRangeDownloadSupported() && (task.tmpFile.length() > 0)) {
            range = getHttpRangeHeaderValueForRemainderOfFile(task.tmpFile, downloadItem);
        } else {
            range = null;
        }

        final CloudStreamInfo streamInfo;
        if (downloadItem.aspFile != null) {
            streamInfo = cloudStorageSync.getFile(downloadItem.aspFile, range);
        } else if (downloadItem.storageGatewayFileId != null) {
            streamInfo = cloudStorageSync.getFile(downloadItem.storageGatewayFileId, range);
        } else {
            streamInfo = cloudStorageSync.getFile(downloadItem.mediaType,
                    downloadItem.fullUri,
                    downloadItem.sourceMediaId,
                    range);
        }

        // Copies the stream and the length the cloud reports into the holder that the caller
        // checks after copying.
        final InputStreamInfo inputStreamInfo = new InputStreamInfo();
        inputStreamInfo.inputStream = streamInfo.getInputStream();
        inputStreamInfo.contentLength = streamInfo.getContentLength();

        return inputStreamInfo;
    }

    @Override
    public void destroy() {
        for (C2CTaskInfo task : tasks) {
            if ((task.tmpFile != null) && !task.tmpFile.getAbsolutePath().equals(task.mainDownload.targetFile.getAbsolutePath())) {
                FileUtils.deleteQuietly(task.tmpFile);
            }
        }
    }

    @Override
    public String getContentId() {

        final StringBuffer mirror = new StringBuffer();
        for (C2CTaskInfo task : tasks) {
            if (!completedTasks.contains(task)) {
                DeviceSLPF sourceDevice = task.sourceDevice;
                mirror.append(sourceDevice.getId());
                mirror.append(".");
                if (task.mainDownload.aspFile != null) {
                    mirror.append(AspFileUtilsSLPF.getUriFromASPFile(task.mainDownload.aspFile));
                } else {
                    mirror.append(task.mainDownload.id);
                }
                for (C2CItemInfo item : task.pairedFiles) {
                    mirror.append(";").append(sourceDevice.getId()).append(".").append(item.fullUri);
                }
                mirror.append(";");
            }
        }

        return mirror.toString();
    }

    @Override
    public String getFirstFileName() {
        String fileName;
        try {
            fileName = tasks.get(0).mainDownload.fileName;
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }

        return fileName;
    }

    @Override
    public long getCurrentBytesSent() {
        long currentBytesSent = getBytesTransferred();
        final int currentFileIndex = getCurrentFileIndex();
        for (int i = 0; i < currentFileIndex; ++i) {
            currentBytesSent -= tasks.get(i).mainDownload.length;
        }
        return currentBytesSent;
    }

    /**
     * Finds the task containing the current byte count by summing task lengths in order, e.g.
     * lengths 100 and 200 with 150 transferred gives index 1. If more bytes were transferred than
     * the total, the index is that of the last task.
     */
    @Override
    public int getCurrentFileIndex() {
        final long totalBytesTransferred = getBytesTransferred();
        long sum = 0;
        int currentFileIndex = 0;
        for (C2CTaskInfo downloadTaskInfo : tasks) {
            sum += downloadTaskInfo.mainDownload.length;
            // The last task stops the walk even if the sum is exceeded; an empty list leaves the
            // index at 0.
            if ((totalBytesTransferred <= sum) || (currentFileIndex == tasks.size() - 1)) {
                break;
            } else {
                ++currentFileIndex;
            }
        }
        return currentFileIndex;
    }

    @Override
    public String getCurrentFileName() {
        // Needs at least one task, since get on an empty list throws.
        final int currentFileIndex = getCurrentFileIndex();
        return tasks.get(currentFileIndex).mainDownload.fileName;
    }

    @Override
    public long getCurrentFileSize() {
        final int currentFileIndex = getCurrentFileIndex();
        return tasks.get(currentFileIndex).mainDownload.length;
    }

    @Override
    public void onUploadComplete(FileUploader.FileUploadInfo fileUploadInfo) {
        logger.trace("::onUploadComplete() fileUploadInfo.displayName:{} fileUploadInfo.mediaType:{} fileUploadInfo.mimeType:{}", fileUploadInfo.displayName, fileUploadInfo.mediaType, fileUploadInfo.mimeType);
        fileUploadInfo.completed = true;

        final Set<DeviceSLPF> sourceDevices = getSourceDevices();
        if (sourceDevices.size() == 1) {
        }
    }

    @Override
    protected void onBuildTaskEnd() {
        for (C2CTaskInfo task : tasks) {
            if (task.mainDownload.id > 0) {
                Log.i("FTT", "tmpLaodingMltiLaneThumbnailsShow id=" + task.mainDownload.id);
                task.mainDownload.garaId = tmpLaodingMltiLaneThumbnailsShow(task.mainDownload.id, getSessionId(), task.sourceDevice, getTargetDevice());
            }
        }
    }

    @Override
    protected void prepareMultiChannel() {
        super.prepareMultiChannel();
        Log.i("FTT", "C2C prepareMultiChannel");

        // Without a provider the folder analysis is skipped entirely.
        ASPFileProvider fileProvider = beginFolderSourceAnalysisBeforSending();

        if (fileProvider != null) {
            String strCloudId = null;
            final ASPFileSortType sortType = ASPFileSortType.getDefaultSortType();
            final int nSize = tasks.size();
            for (int nCnt = 0; nCnt < nSize; nCnt++) {
                C2CTaskInfo taskInfo = tasks.get(nCnt);
                if (taskInfo.mainDownload.isDirectory) {
                    try {
                        // A known cloud id takes precedence; otherwise the provider resolves the
                        // id from aspFile, and any failure passes a null id on.
                        if (taskInfo.mainDownload.storageGatewayFileId != null) {
                            strCloudId = taskInfo.mainDownload.storageGatewayFileId;
                        } else if (taskInfo.mainDownload.aspFile != null) {
                            strCloudId = fileProvider.getStorageGatewayFileId(taskInfo.mainDownload.aspFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        strCloudId = null;
                    }

                    checkSourceFolderBeforeSending(fileProvider, strCloudId, sortType, taskInfo.mainDownload.aspDirectory, taskInfo.mainDownload.fileName);
                }
            }

            // Ends the analysis and resets the folder counter kept by the base class.
            endFolderSourceAnalysisBeforSending();
            nFolderNumber = 0;
        }

        if (this.getOptions().waitForRename) {
            for (C2CTaskInfo taskInfo : tasks) {
                // Directories were handled by the folder analysis, so they are not checked for
                // rename.
                if (taskInfo.mainDownload.isDirectory) {
                    Log.i("FTT", "skip checkRename " + taskInfo.mainDownload.fileName + " due to dirprecheck done");
                    continue;
                }

                String targetDirId = null;
                if (taskInfo.targetFolderID != null) {
                    targetDirId = taskInfo.targetFolderID;
                } else if (this.getOptions().targetDirectoryPath != null) {
                    targetDirId = this.getOptions().targetDirectoryPath;
                }

                boolean bSpecialCase = false;
                String strRenamed = null;
                // Special characters are checked first, and the name that results is then checked
                // for duplicates in the target folder.
                String strSpecial = renameApiCheckSpecialCharacterCondition(context, this.getTargetDevice(), targetDirId, taskInfo.mainDownload.fileName);
                if ((strSpecial != null) && (!strSpecial.equals(taskInfo.mainDownload.fileName))) {
                    bSpecialCase = true;
                }
                strRenamed = renameApiCheckDuplicationCondition(context, this.getTargetDevice(), targetDirId, strSpecial);
                if ((strRenamed != null) && (!strRenamed.equals(taskInfo.mainDownload.fileName))) {
                    int nRspStatus = 0;
                    // Once the user has chosen apply-all, the saved answer is reused without
                    // asking again.
                    if (mbRenameApplyedAll) {
                        nRspStatus = m_nRenameApplyedAllStatus;
                    } else {
                        RenameDataItem objRet = renameApiRequestRenameToApplication(context, getSessionId(), taskInfo.mainDownload.fileName, strRenamed, false, bSpecialCase);
                        if (objRet != null) {
                            nRspStatus = objRet.nStatus;
                            if (objRet.bApplyAll) {
                                mbRenameApplyedAll = true;
                                m_nRenameApplyedAllStatus = nRspStatus;
                            }
                        }
                    }

                    // rename responses: 7 cancel, 4 rename, 5 replace, 6 skip
                    if (nRspStatus == 7) {
                        // Cancel stops the loop, so later tasks keep their names and flags
                        // unchanged.
                        break;

                    } else if (nRspStatus == 4) {
                        // Only the target file gets the new name; fileName stays the same, so
                        // checkUploadSkip sees different names, and the cache file takes the new
                        // name.
                        taskInfo.targetDirectory = getTargetPrivateDirectory();
                        taskInfo.mainDownload.targetFile = new File(taskInfo.targetDirectory, strRenamed);

                    } else if (nRspStatus == 5) {
                        taskInfo.bNeedReplace = true;

                    } else if (nRspStatus == 6) {
                        taskInfo.skipTransfer = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onExitMultiChannel() {
        tmpLaodingMltiLaneThumbnailsHide(getSessionId());
        try {
            if (getOptions().useReducedSyncTransfer) {
                DBFilterForFileTransferItem.getInstance().unblockDeviceSyncDuringTransfer(getTargetDevice().getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (C2CTaskInfo task : completedTasks) {
            File tmpFile = getCacheFile(task.nTaskId, task.mainDownload.targetFile.getName());
            if ((tmpFile != null) && tmpFile.exists()) {
                FileUtils.deleteQuietly(tmpFile);
            }

            if (this.getOptions().deleteSourceFilesWhenTransferIsComplete) {
                if (task.mainDownload.id > 0) {
                    CloudGatewayMediaStore.Files.deleteFile(getContext(), task.mainDownload.id);
                } else {
                    if (task.mainDownload.aspFile != null) {
                        try {
                            task.sourceDevice.getCloudStorageSync();
                            final ASPFileProvider fileProvider = ASPFileProviderFactory.getFileProviderForDevice(context, task.sourceDevice);
                            final String cloudId = fileProvider.getStorageGatewayFileId(task.mainDownload.aspFile);
                            // command 2 = delete
                            CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommand(task.sourceDevice.getId(),
                                    2, null, cloudId, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (task.mainDownload.storageGatewayFileId != null) {
                        try {
                            CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommand(task.sourceDevice.getId(),
                                    2, null, task.mainDownload.storageGatewayFileId, null);
                            task.sourceDevice.getCloudStorageSync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void doThreadSafeTransfer(int nChannelId) throws Exception {
        int nItemCnt = 0;
        for (C2CTaskInfo task : tasks) {
            if (checkMultiChannelItem(nChannelId, nItemCnt)) {
                ++nItemCnt;

                if (task != null) {
                    doThreadSafeOneItemTransfer(task, task.mainDownload, true);
                    ++nSentFileNum;
                }

                Thread.sleep(50);
            } else {
                ++nItemCnt;
            }
        }
    }

    @Override
    public boolean isTransferTypeMove() {
        return getOptions().deleteSourceFilesWhenTransferIsComplete;
    }

    @Override
    public long getSourceMediaId(int index) {
        return tasks.get(index).mainDownload.id;
    }

    @Override
    public int getSentFileNumForMultiChannelSending() {
        return nSentFileNum;
    }
}
