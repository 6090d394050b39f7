/*
 * Runs one file transfer session from a set of source devices to one target device. run resets
 * state, then doMultiChannelTransfer submits up to nMultiChannelTasks MultiChannelTransferJob
 * callables to a shared executor, each calling the subclass hook doThreadSafeTransfer with its
 * channel id, and polls them every 200 ms while sending progress broadcasts. Channels divide work
 * through checkMultiChannelItem, which records in mapDoneJob the first channel to claim an item
 * index, under that map's monitor. Byte counts arrive through bytesTransferred and are passed to
 * the FileTransferTaskListener; when tracking is on they also become a session-status broadcast
 * whose percent is clamped so it does not drop below the last value sent. Static helpers negotiate
 * renames through a token-keyed repository filled by a broadcast receiver, check names for special
 * characters and duplicates, and create target folders for relative paths using a
 * path-to-folder-id cache filled as folders are resolved.
 */
package platform.com.bridatix.asp.filetransfer;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import platform.com.bridatix.asp.datamodel.DBFilterForFileTransferItem;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileBrowserManager;
import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileProviderFactory;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileProvider;
import platform.com.bridatix.asp.dws.RequestHelper;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.media.AspThumbnailCache;
import platform.com.bridatix.asp.util.ProcessorManager;
import platform.com.samsung.android.slinkcloud.NetResourceCacheManager;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Plays three roles: the Runnable the executor runs, the StreamProgressListener fed by the copying
 * streams, and the FileTransferSession that status code reads; subclasses supply the item list,
 * file counts, names and the addTask overloads.
 */
public abstract class FileTransferTask implements Runnable, StreamProgressListener,
        FileTransferSession {

    /**
     * Debug and error logging in this class happens only when this level's value is at or below
     * the matching Log level; the field is static and not final, so a change applies to every task
     * at once.
     */
    protected static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private static final String TAG = "mfl_FileTransferTask";

    /**
     * Values stored by setTransferType; checkAutoRetry branches only on THREEBOX and UPLOAD.
     */
    public static final int TRANSFER_TYPE_UNKNONW = 0;
    public static final int TRANSFER_TYPE_DOWNLOAD = 1;
    public static final int TRANSFER_TYPE_UPLOAD = 2;
    public static final int TRANSFER_TYPE_THREEBOX = 3;

    private static final boolean USE_CPULOCK_FOR_FILETRANSFER = false;

    /**
     * Default channel count; the constructor replaces it with the device's connection limit for
     * web storage targets, and checkMultiChannelUse lowers it to 1 when its flag file exists.
     */
    public static final int MAX_CHANNEL_NUM = 8;    // not bigger than 8

    /**
     * Result codes returned by checkAutoRetry.
     */
    public static final int RET_NOOLDSESSION = 0;
    public static final int RET_CANGO = 1;
    public static final int RET_FAILAGAIN = 2;
    public static final int RET_COMPLETED = 3;

    /**
     * The marker path that checkTargetRelativePathAndReturnNewRealtivePath returns when the user
     * chose to skip a folder; addDirectoryTask compares with the same literal and queues nothing
     * below such a folder.
     */
    public static final String mRenameSkipResult = "SKIP^ANYWAY";
    /**
     * Static, so it is shared by every task in the process; doMultiChannelTransfer sets it on
     * entry and clears it in its finally block.
     */
    public static boolean bDuringMultiChannelTransfer = false;
    /**
     * Set by tmpLaodingMltiLaneThumbnailsHide; tmpLoadingMultiLaneThumbnailCheckDirtyContents
     * schedules its cleanup only after finding a hide trigger set.
     */
    public static boolean isTriggerTmpLoadHide = false;

    /**
     * Appended to each rename token so two requests from the same session get different keys in
     * mRenameDataRepo.
     */
    private static int mRenameCounter = 0;
    /**
     * Guarded by mRenameReceiverObject, so the static receiver is registered once per process by
     * whichever task is constructed first.
     */
    private static boolean mRenameReceiverInit = false;
    private static final Object mRenameReceiverObject = new Object();
    /**
     * Pending rename requests keyed by token: renameApiRequestRenameToApplication adds and removes
     * entries, renameApiProcessRenameResult updates them, and every access synchronizes on the map
     * itself.
     */
    private static final HashMap<String, RenameDataItem> mRenameDataRepo = new HashMap<String, RenameDataItem>();
    /**
     * Holds the application context taken in the constructor, not the caller's component.
     */
    private final Context context;
    private final DeviceSLPF targetDevice;
    /**
     * Filled through addSourceDevice and exposed read-only by getSourceDevices.
     */
    private final Set<DeviceSLPF> sourceDevices = new HashSet<DeviceSLPF>();
    private final FileTransferTaskListener listener;
    private final CloudGatewayFileTransferUtils.TransferOptions options;
    private final String sessionId;

    /**
     * Progress is bytesTransferred over totalBytesToTransfer; until a subclass sets the total,
     * getProgress reports 0.
     */
    private long totalBytesToTransfer = 0;
    private long bytesTransferred = 0;
    private final long createdTime = System.currentTimeMillis();
    /**
     * Stamped with the finish time in run's finally block whether or not an error happened, and
     * zeroed by reset.
     */
    private long errorTime;
    private boolean inProgress;
    private boolean interrupted;
    private boolean isDeleteSessionAfterCancel;
    private boolean isTransferStarted;
    private boolean hasNotifiedServiceOfStart;
    private boolean syncWhenComplete;
    private boolean deviceFull;
    private boolean targetOffline;
    private boolean maxFileSizeExceeded;
    private boolean errorOccurred;
    private int numberOfNotFoundFiles = 0;
    /**
     * Set back to true by reset and overwritten only when run classifies a generic exception.
     */
    private boolean bIsCriticalError = true;
    /**
     * Read through isPausedDuringAutoRetry; in this class only reset assigns it, to false.
     */
    private boolean bIsPaused = false;
    /**
     * Read by checkAutoRetry; cleared by the constructor and at the end of every run.
     */
    public boolean bDuringAutoRetry;
    private int nTransferType = TRANSFER_TYPE_UNKNONW;
    private boolean bIsController = true;

    private boolean bIsRemoteCancel = false;

    private ProcessorManager.ProcessorLock processorLock = null;
    /**
     * Stays -1 until setCloudGatewayPlatformClientAppId is called.
     */
    protected int clientAppId = -1;
    /**
     * Id of the first source device added, sent as the session source id in status broadcasts; 0
     * means none recorded yet, so a device whose id is 0 leaves it unset for the next device.
     */
    private int nFirstSourceId = 0;
    /**
     * Added to getNumberOfFiles when the status broadcast computes its total file count.
     */
    public int nFolderNumber = 0;
    /**
     * Smoothed percent kept across status broadcasts; reset to 0 at the start of each
     * doMultiChannelTransfer.
     */
    private int mInterpolationPercent = 0;

    /**
     * Folder analysis in beginFolderSourceAnalysisBeforSending is set up only when this is true
     * and there is exactly one source device.
     */
    public boolean mIsFileList = false;
    /**
     * Chooses the tab name returned by getTab.
     */
    public boolean mFromFileTab = false;
    /**
     * Parallel to mSourceFolderDeviceList: index i of that list holds the device id for the folder
     * id at index i here, and addSourceFolder appends to both together.
     */
    private ArrayList<String> mSourceFolderList = new ArrayList<String>();
    private ArrayList<Integer> mSourceFolderDeviceList = new ArrayList<Integer>();
    /**
     * Makes cancel act once; doMultiChannelTransfer checks it after preparation and
     * addDirectoryTask checks it to stop recursing. reset does not clear it, so a canceled task
     * that is run again returns right after prepareMultiChannel.
     */
    boolean flagCanceled = false;
    /**
     * Largest total file count broadcast so far, so the reported total does not shrink between
     * broadcasts.
     */
    private int mOldTotalNumForBR = 0;
    /**
     * Last percent broadcast; later broadcasts report no less than this value.
     */
    private int mOldPecent = 0;

    // for multi-channel transfer
    private int nMultiChannelTasks = MAX_CHANNEL_NUM;
    private boolean isMultiChannelTransfer = true;
    /**
     * Jobs sized by nMultiChannelTasks, created on the first doMultiChannelTransfer and reused by
     * later runs of the same task.
     */
    private ArrayList<MultiChannelTransferJob> mMultiChannelJobList = null;
    private ArrayList<Future<Void>> mMultiChannelFutureList = null;
    /**
     * Recreated by each doMultiChannelTransfer; lockMultiChannel and unlockMultiChannel
     * dereference it, so they must not be called before a transfer has started.
     */
    protected ReentrantLock mMultiChannelLock = null;
    /**
     * Item index to the channel that claimed it; this map's monitor also guards
     * mapChannelCurrentItem and the decrement of nJobCounter.
     */
    private final HashMap<Integer, Integer> mapDoneJob = new HashMap<Integer, Integer>();
    /**
     * Channel id to the item index it claimed last, so errorMultiChannelJobCounter can release
     * that item after a failure.
     */
    private final HashMap<Integer, Integer> mapChannelCurrentItem = new HashMap<Integer, Integer>();
    /**
     * Starts at the channel count and drops by one as each job ends; the job that succeeds while
     * it is 1 makes one extra pass.
     */
    private int nJobCounter = 0;
    /**
     * When the user applies a rename answer to all items, the answer is stored in these two fields
     * and reused for later folders without asking again; status 7 cancels the session in
     * doMultiChannelTransfer and stops addDirectoryTask.
     */
    public boolean mbRenameApplyedAll = false;
    public int m_nRenameApplyedAllStatus = 0;
    /**
     * Folder-id cache and source device for one folder analysis pass, set by
     * beginFolderSourceAnalysisBeforSending and cleared by endFolderSourceAnalysisBeforSending.
     */
    protected HashMap<String, String> cacheMapForFolderAnalysis = null;
    protected DeviceSLPF sourceDeviceForFolderAnalysis = null;

    /**
     * Static receiver for rename answers from the application; it only forwards them to
     * renameApiProcessRenameResult, which ignores tokens that are not pending.
     */
    private static final BroadcastReceiver sFileTransferRenameResultBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                String strToken = intent.getStringExtra("renameToken");
                String strNewName = intent.getStringExtra("renameNewName");
                // A missing status defaults to 0, which the polling loop in
                // renameApiRequestRenameToApplication treats as not yet answered.
                int nStatus = intent.getIntExtra("renameStatus", 0);
                boolean bApplyAll = intent.getBooleanExtra("renameAplyAll", false);
                if (strToken != null) {
                    renameApiProcessRenameResult(strToken, strNewName, nStatus, bApplyAll);
                }
            }
        }
    };

    public FileTransferTask(final Context context, final DeviceSLPF targetDevice,
            final FileTransferTaskListener listener,
            final CloudGatewayFileTransferUtils.TransferOptions options) {
        // A null session id makes the other constructor generate a new one.
        this(context, targetDevice, listener, null, options);
    }

    public FileTransferTask(final Context context, final DeviceSLPF targetDevice,
            final FileTransferTaskListener listener,
            final String sessionId,
            final CloudGatewayFileTransferUtils.TransferOptions options) {
        this.context = context.getApplicationContext();
        this.targetDevice = targetDevice;
        this.listener = listener;
        // Registers the static rename receiver before any rename request from this task can be
        // broadcast.
        renameApiCheckStarted(context);
        // A null options object becomes a default one, so options is not null anywhere after
        // construction.
        this.options = options == null ? new CloudGatewayFileTransferUtils.TransferOptions() : options;
        // Must follow the options assignment, because setTargetFolderToCloudManager writes the
        // default target path into this.options; for a remote target this can create a folder on
        // that device.
        if (this.options.targetDirectoryPath == null || this.options.targetDirectoryPath.equals("")) {
            setTargetFolderToCloudManager(targetDevice);
        }
        // StringUtils.isEmpty treats null and "" alike, so both get a generated id.
        if (StringUtils.isEmpty(sessionId)) {
            this.sessionId = createSessionId();
        } else {
            this.sessionId = sessionId;
        }

        // web storages limit the number of parallel connections
        if (targetDevice.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
            // The limit replaces the default of MAX_CHANNEL_NUM; checkMultiChannelUse may still
            // lower it to 1 at run time.
            nMultiChannelTasks = targetDevice.getMaxNumTxConnection();
        }
        bDuringAutoRetry = false;
    }

    /**
     * Builds the local peer id, a dash and the local time to the second formatted with the US
     * locale so the digits stay ASCII; two sessions created in the same second on one device get
     * the same id.
     */
    private String createSessionId() {
        String peerId = DataModelSLPF.getInstance().getLocalDevice().getPeerId();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String strDate = sdf.format(new Date());

        StringBuilder sb = new StringBuilder();
        sb.append(peerId).append("-").append(strDate);

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::createSessionId:" + sb.toString());
        }

        return sb.toString();
    }

    @Override
    public Set<DeviceSLPF> getSourceDevices() {
        // Callers get a read-only view; adding goes through addSourceDevice.
        return (Collections.unmodifiableSet(sourceDevices));
    }

    protected void addSourceDevice(final DeviceSLPF device) {
        // Only the first device added sets nFirstSourceId; later devices go only into the set.
        if (nFirstSourceId == 0) {
            nFirstSourceId = device.getId();
        }
        this.sourceDevices.add(device);
    }

    @Override
    public DeviceSLPF getTargetDevice() {
        return targetDevice;
    }

    /**
     * Whole-number percent: a total of 0 or less gives 0 and an overshoot gives 100; otherwise,
     * for example, 250 of 1000 bytes gives 25000 / 1000 = 25. Multiplying before dividing keeps
     * the integer result from truncating to 0.
     */
    @Override
    public int getProgress() {
        if (totalBytesToTransfer <= 0) {
            return 0;
        } else if (bytesTransferred > totalBytesToTransfer) {
            return 100;
        } else {
            return (int) ((bytesTransferred * 100) / totalBytesToTransfer);
        }
    }

    @Override
    public long getTotalBytesToTransfer() {
        return totalBytesToTransfer;
    }

    public void setTotalBytesToTransfer(final long totalBytesToTransfer) {
        this.totalBytesToTransfer = totalBytesToTransfer;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public long getErrorTime() {
        return errorTime;
    }

    @Override
    public boolean errorOccurred() {
        return errorOccurred;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Keeps the processor lock hooks paired with the flag; both hooks are empty in this class, so
     * only overriding subclasses see an effect.
     */
    public void setInProgress(final boolean inProgress) {
        this.inProgress = inProgress;
        if (inProgress) {
            acquireProcessorLock();
        } else {
            releaseProcessorLock();
        }
    }

    /**
     * Hook called by setInProgress, reset and run; does nothing here.
     */
    public synchronized void acquireProcessorLock() {
    }

    public synchronized void releaseProcessorLock() {
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(final boolean interrupted) {
        this.interrupted = interrupted;
    }

    @Override
    public boolean isTransferStarted() {
        return isTransferStarted;
    }

    /**
     * Returns the _id of the first row of baseUri whose _data equals the file's absolute path, or
     * -1 when the query returns no cursor or no rows; the cursor is closed on both branches.
     */
    protected long getDuplicateSourceMediaId(final File path, final Uri baseUri) {
        long nID = -1;
        String[] projection = {
                "_id"
        };

        String selection = "_data = ?";
        String[] selectionArgs = {path.getAbsolutePath()};

        Cursor cursor = context.getContentResolver()
                .query(baseUri, projection, selection, selectionArgs, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            nID = cursor.getLong(columnIndex);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return nID;
    }

    /**
     * Media types 1, 2, 3 and 15 select the image, audio, video and document stores; any other
     * type, including the extra audio codes 12 to 14 that isAudio accepts, returns null.
     */
    protected String getDuplicateSourceMediaId(final int deviceId,
            final int mediaType,
            final long dupId,
            final long srcId) {

        Uri baseUri = null;
        switch (mediaType) {
            case 1:
                baseUri = ASPMediaStore.Images.Media.CONTENT_URI;
                break;
            case 2:
                baseUri = ASPMediaStore.Audio.Media.CONTENT_URI;
                break;
            case 3:
                baseUri = ASPMediaStore.Video.Media.CONTENT_URI;
                break;
            case 15:
                baseUri = ASPMediaStore.Documents.Media.CONTENT_URI;
                break;
            default:
                break;
        }
        if (baseUri == null) {
            return null;
        }

        // With no duplicate id given, it is read from the source row srcId; dupId 0 with srcId 0
        // or less ends in null at the next check.
        long newDupId = dupId;
        if (newDupId == 0 && srcId > 0) {
            Cursor cursor = context.getContentResolver().query(
                    baseUri,
                    new String[] {"dup_id"},
                    "_id=?",
                    new String[] {Long.toString(srcId)}, null
                    );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    newDupId = cursor.getLong(0);
                }
                cursor.close();
            }
        }

        if (newDupId == 0) {
            return null;
        }

        String sourceMediaId = null;

        // Returns source_media_id of the first row on deviceId in the same duplicate group; for
        // example dup_id 42 on device 5 returns that row's value, or null when the device has no
        // such row.
        Cursor cursor = context.getContentResolver()
                .query(baseUri,
                        new String[] {"source_media_id"},
                        "device_id=? AND dup_id=?",
                        new String[] {
                                Integer.toString(deviceId),
                                Long.toString(newDupId)
                        },
                        null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sourceMediaId = cursor.getString(0);
            }
            cursor.close();
        }

        return sourceMediaId;
    }

    /**
     * The listener is notified only on a real change, so repeating the current value is silent.
     */
    public void setTransferStarted(final boolean isTransferStarted) {
        if (isTransferStarted != this.isTransferStarted) {
            this.isTransferStarted = isTransferStarted;
            updateListener();
        }
    }

    /**
     * Records a source folder and its device for removeSourceFolder; the two lists must stay the
     * same length.
     */
    public void addSourceFolder(final String strCloudID, final DeviceSLPF sourceDevice)
    {
        mSourceFolderList.add(strCloudID);
        mSourceFolderDeviceList.add(sourceDevice.getId());
    }

    /**
     * Sends control command 2 for each recorded folder to the device it came from;
     * doMultiChannelTransfer calls it only when source files are to be deleted and no channel
     * failed. An exception ends the loop silently, leaving later folders in place.
     */
    public void removeSourceFolder()
    {
        HashMap<String, String> dupChecker = new HashMap<String, String>();

        int nSize = mSourceFolderList.size();
        try {
            for (int nCnt = 0; nCnt < nSize; nCnt++) {
                String strID = mSourceFolderList.get(nCnt);
                int nDevId = mSourceFolderDeviceList.get(nCnt);
                if (dupChecker.isEmpty() || dupChecker.get(strID) == null) {
                    // 2: remove
                    CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommand(nDevId,
                            2, null, strID, null);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Default of no files; subclasses that download can override it.
     */
    public List<File> getDownloadedFiles() {
        return Collections.emptyList();
    }

    /**
     * Prepares a run: clears the byte count and the error flags, marks the task in progress and
     * calls the lock hook. totalBytesToTransfer, numberOfNotFoundFiles and flagCanceled keep their
     * values.
     */
    public void reset() {
        bytesTransferred = 0;
        inProgress = true;
        acquireProcessorLock();
        errorOccurred = false;
        interrupted = false;
        deviceFull = false;
        targetOffline = false;
        maxFileSizeExceeded = false;
        errorTime = 0;

        bIsCriticalError = true;
        bIsPaused = false;
    }

    public boolean checkIsThisController() {
        return bIsController;
    }

    /**
     * Reports no auto-retry in this class; subclasses may override it.
     */
    public boolean checkDuringAutoRetry() {
        return false;
    }

    /**
     * Returns true when the exception is critical and the channel should stop, false when retrying
     * may help. The Wi-Fi-only block makes every exception critical.
     */
    public boolean checkExceptionForAutoRetry(Exception e) {
        String tmpStrException = null;
        boolean bIsCritical = true;

        if (IASPApplication2.checkNeedWifiOnlyBlock()) {
            Log.i("FTT", "it's wifi only mode return error during filetransfer...");
        } else if (e.getClass().toString().contains(".IOException")) {
            bIsCritical = false;
            // No space left: critical only when the local device is the target, which also sets
            // deviceFull; on a remote target it stays retryable.
            if (StringUtils.contains(e.getMessage(), "ENOSPC")) {
                if (getTargetDevice().isLocalDevice()) {
                    Log.e("FTT", "checkExceptionForAutoRetry ENOSPC (Device full)");
                    bIsCritical = true;
                    setDeviceFull(true);
                }
            }
        } else if (e.getClass().toString().contains("ConnectException")) {
            bIsCritical = false;        // connect to server fail case (includes in airplane mode)
        } else {
            // Otherwise the message, and then the cause's message, is searched for a timeout or a
            // failed host lookup; anything else, including a null message, stays critical.
            tmpStrException = e.getMessage();
            if (tmpStrException != null && tmpStrException.contains("Connection timed out")) {
                bIsCritical = false;
            } else if (e.getCause() != null) {
                tmpStrException = e.getCause().getMessage();
                if (tmpStrException != null && (tmpStrException.contains("Connection timed out") || tmpStrException.contains("Unable to resolve host"))) {
                    bIsCritical = false;
                }
            }
        }

        return bIsCritical;
    }

    /**
     * Runs one session: reset, notify, choose the channel count, transfer, then in every case mark
     * not in progress, stamp errorTime, notify again and refresh the target if asked. Errors end
     * up in flags rather than being rethrown, so the executor's future completes normally.
     */
    @Override
    public void run() {
        reset();
        updateListener();
        try {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::run:Starting transfer for " + this);
            }
            // Must run before doMultiChannelTransfer, which reads nMultiChannelTasks to decide how
            // many jobs to submit.
            checkMultiChannelUse();

            doMultiChannelTransfer();
        } catch (InterruptedException ie) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::run:Transfer interrupted " + this, ie);
            }
            errorOccurred = true;
            interrupted = true;
            Thread.currentThread().interrupt();
        } catch (FileUploader.StorageUploadFileTooLargeException fuftle) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::run:Trouble transferring; file too large " + this, fuftle);
            }
            errorOccurred = true;
            setMaxFileSizeExceeded(true);
            if (Thread.currentThread().isInterrupted()) {
                interrupted = true;
            }
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::run:Trouble transferring " + this, e);
            }
            errorOccurred = true;
            // Only generic exceptions are classified; the two earlier catches leave
            // bIsCriticalError at true.
            bIsCriticalError = checkExceptionForAutoRetry(e);
            // Unlike checkExceptionForAutoRetry, this marks the device full for any target, local
            // or remote.
            if (StringUtils.contains(e.getMessage(), "ENOSPC")) {
                setDeviceFull(true);
            }
            if (Thread.currentThread().isInterrupted()) {
                interrupted = true;
            }
        } finally {
            inProgress = false;
            releaseProcessorLock();
            errorTime = System.currentTimeMillis();
            bDuringAutoRetry = false;
            updateListener();

            // The refresh broadcast is sent whether the run succeeded or failed.
            if (isSyncWhenComplete()) {
                targetDevice.broadcastDeviceRefresh();
            }
        }
    }

    @Override
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Every increment reaches the listener, but stateChanged fires only when the whole percent
     * changes; with a total of 1000, going from 249 to 251 bytes updates the state once, while 251
     * to 258 does not.
     */
    @Override
    public void bytesTransferred(final long numberOfBytes) {
        int oldProgress = getProgress();
        bytesTransferred += numberOfBytes;
        listener.bytesTransferred(numberOfBytes);
        if (getProgress() != oldProgress) {
            updateListener();
        }
    }

    public FileTransferTaskListener getListener() {
        return (listener);
    }

    public void updateListener() {
        listener.stateChanged(this);
    }

    /**
     * Broadcasts status 1 on every call, repeated or not; the rest runs once, guarded by
     * flagCanceled.
     */
    public void cancel(boolean isDeleteSessionAfterCancel) {
        sendStatusBroadcastForNativeApplication(1);
        if (!flagCanceled) {
            flagCanceled = true;
            // These flags are set before the future is canceled, so the interrupted run thread
            // finds them already set when it reaches its catch and finally blocks.
            errorOccurred = true;
            interrupted = true;
            inProgress = false;
            this.isDeleteSessionAfterCancel = isDeleteSessionAfterCancel;

            if (future != null) {
                // Cancelling with interruption wakes the run thread from its 200 ms sleep; the
                // channel jobs are stopped separately by cancelMultiChannel below.
                future.cancel(true);
            }
            releaseProcessorLock();
            updateListener();

            cancelMultiChannel();
            // Removes this session's placeholder rows from the media store and returns source rows
            // flagged for deletion to normal.
            tmpLoadingMultiLaneThumbnailCancel(getSessionId());
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isSyncWhenComplete() {
        return syncWhenComplete;
    }

    public void setSyncWhenComplete(boolean syncWhenComplete) {
        this.syncWhenComplete = syncWhenComplete;
    }

    public boolean isDeviceFull() {
        return deviceFull;
    }

    public void setDeviceFull(boolean deviceFull) {
        this.deviceFull = deviceFull;
    }

    public boolean isMaxFileSizeExceeded() {
        return maxFileSizeExceeded;
    }

    public boolean isTargetOffline() {
        return targetOffline;
    }

    public void setTargetOffline(boolean targetOffline) {
        this.targetOffline = targetOffline;
    }

    public void setMaxFileSizeExceeded(boolean maxFileSizeExceeded) {
        this.maxFileSizeExceeded = maxFileSizeExceeded;
    }

    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    public void setErrorOccurred(boolean errorOccurred) {
        this.errorOccurred = errorOccurred;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Empty hook in this class.
     */
    public void destroy() {
    }

    /**
     * Both flags come straight from the options given at construction.
     */
    public boolean isSecureTransfer() {
        return this.options.homesyncSecureTransfer;
    }

    public boolean isPersonal() {
        return this.options.homesyncPersonalTransfer;
    }

    private boolean hasWrittenComplete;
    private boolean hasWrittenInProgress;

    public boolean getHasWrittenComplete() {
        return hasWrittenComplete;
    }

    public void setHasWrittenComplete(boolean hasWrittenComplete) {
        this.hasWrittenComplete = hasWrittenComplete;
    }

    public boolean getHasWrittenInProgress() {
        return hasWrittenInProgress;
    }

    public void setHasWrittenInProgress(boolean hasWrittenInProgress) {
        this.hasWrittenInProgress = hasWrittenInProgress;
    }

    private Future<?> future;

    public Future<?> getFuture() {
        return future;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    @Override
    public int getCurrentFileIndex() {
        return 0;
    }

    public int getSentFileNumForMultiChannelSending() {
        return 0;
    }

    public int getTotalFileNumForMultiChannelSending() {
        return 0;
    }

    @Override
    public String getCurrentFileName() {
        return null;
    }

    @Override
    public long getCurrentBytesSent() {
        return 0;
    }

    @Override
    public long getCurrentFileSize() {
        return 0;
    }

    /**
     * Not started gives INIT, running gives SENDING, finished with an error gives STOPPED,
     * otherwise COMPLETED; because cancel sets errorOccurred, a canceled task that had started
     * reads STOPPED.
     */
    @Override
    public Status getStatus() {
        return !isTransferStarted
                ? Status.INIT
                : inProgress
                        ? Status.SENDING
                        : errorOccurred
                                ? Status.STOPPED
                                : Status.COMPLETED;
    }

    /**
     * Reports FILE when the task came from the file tab and IMAGE in every other case.
     */
    @Override
    public String getTab() {
        String s;
        if (mFromFileTab == true) {
            Log.i("FileTransferTask", "TransferTask MediaSet : FILE");
            s = "FILE";
        } else {
            Log.i("FileTransferTask", "TransferTask MediaSet : IMAGE");
            s = "IMAGE";
        }
        return s;
    }

    @Override
    public abstract int getNumberOfFiles();

    @Override
    public abstract int getNumberOfSkippedFiles();

    @Override
    public abstract String getFirstFileName();

    public boolean getHasNotifiedServiceOfStart() {
        return this.hasNotifiedServiceOfStart;
    }

    public void setHasNotifiedServiceOfStart(boolean hasNotifiedServiceOfStart) {
        this.hasNotifiedServiceOfStart = hasNotifiedServiceOfStart;
    }

    public CloudGatewayFileTransferUtils.TransferOptions getOptions() {
        return this.options;
    }

    /**
     * @return Whether the status of this task may be hidden: the options ask to hide skipped
     *         transfers and the transfer has not started.
     */
    public boolean isHideTransferStatus() {
        return this.options.hideTransferStatusWhenSkipped && !this.isTransferStarted();
    }

    @Override
    public boolean isDeleteSessionAfterCancel() {
        return isDeleteSessionAfterCancel;
    }

    /**
     * When both flags are set, download wins over threebox; neither set means upload.
     */
    public void setTransferType(final boolean bController, final boolean bDownload, final boolean bThreebox) {
        bIsController = bController;
        if (bDownload) {
            nTransferType = TRANSFER_TYPE_DOWNLOAD;
        } else if (bThreebox) {
            nTransferType = TRANSFER_TYPE_THREEBOX;
        } else {
            nTransferType = TRANSFER_TYPE_UPLOAD;
        }
    }

    public int getTransferType() {
        return nTransferType;
    }

    @Override
    public boolean isPausedDuringAutoRetry() {
        return bIsPaused;
    }

    @Override
    public boolean isUiAppTheme() {
        return getOptions().isUiAppTheme;
    }

    /**
     * Only COMPLETED has an effect, clearing errorOccurred so getStatus reports COMPLETED once the
     * task is no longer in progress; other statuses are ignored.
     */
    @Override
    public void setStatus(Status status) {
        if (status == Status.COMPLETED) {
            errorOccurred = false;
        }
    }

    /**
     * Returns RET_NOOLDSESSION for any arguments.
     */
    private int checkSessionCanceledByRemote(final String oldSessionID, final DeviceSLPF srcDevice, final DeviceSLPF targetDevice) {
        return RET_NOOLDSESSION;
    }

    /**
     * Uses the field targetDevice for its null check. A missing old session id, a three-box
     * transfer without a source, or no target only logs. During auto-retry, three-box passes the
     * source device, upload passes null, and downloads are not checked.
     */
    protected int checkAutoRetry(final String oldSessionID, final DeviceSLPF srcDevice, final int nTransferType) {
        int nRet = RET_NOOLDSESSION;

        if (oldSessionID == null || oldSessionID.isEmpty() || (srcDevice == null && nTransferType == TRANSFER_TYPE_THREEBOX) || targetDevice == null) {
            /* in this case, there is no option of "retry" so, move to next file.. */
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.i("AutoRetry", "checkAutoRetry wrong parameter error");
            }
        } else {
            if (bDuringAutoRetry) {
                if (nTransferType == TRANSFER_TYPE_THREEBOX) {
                    nRet = checkSessionCanceledByRemote(oldSessionID, srcDevice, getTargetDevice());
                } else if (nTransferType == TRANSFER_TYPE_UPLOAD) {
                    nRet = checkSessionCanceledByRemote(oldSessionID, null, getTargetDevice());
                }
            }
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i("AutoRetry", "checkAutoRetry ioex duringautoretry=false watcherror=false");
            }
        }

        return nRet;
    }

    public int getNumberOfNotFoundFiles() {
        return numberOfNotFoundFiles;
    }

    /**
     * Adds nNum, which may be any count, and returns the new total; reset does not clear it,
     * resetNumberOfNotFoundFiles does.
     */
    public int increaseNumberOfNotFoundFiles(final int nNum) {
        numberOfNotFoundFiles = numberOfNotFoundFiles + nNum;
        return numberOfNotFoundFiles;
    }

    public void resetNumberOfNotFoundFiles() {
        numberOfNotFoundFiles = 0;
    }

    /**
     * Set the client app ID
     *
     * @param clientAppId set App ID
     */
    public void setCloudGatewayPlatformClientAppId(final int clientAppId) {
        // Logged at verbose level so the id a client set can be traced later.
        Log.v(TAG, "::setCloudGatewayPlatformClientAppId() : clientAppId: " + clientAppId);
        this.clientAppId = clientAppId;
    }

    /**
     * Get the client app ID
     *
     * @return Set App ID
     */
    public int getCloudGatewayPlatformClientAppId() {
        return clientAppId;
    }

    public boolean isImage(final int mediaType) {
        return mediaType == 1;
    }

    /**
     * Codes 12, 13 and 14 count as audio here, while checkFileListCache files 13 and 14 under the
     * video tab.
     */
    public boolean isAudio(final int mediaType) {
        return mediaType == 2
                || mediaType == 12
                || mediaType == 13
                || mediaType == 14;
    }

    public boolean isVideo(final int mediaType) {
        return mediaType == 3;
    }

    public boolean isDocument(final int mediaType) {
        return mediaType == 15;
    }

    void setRemoteCencel(boolean bFlag) {
        bIsRemoteCancel = bFlag;
    }

    boolean isRemoteCancel() {
        return bIsRemoteCancel;
    }

    /**
     * Marks the target directory's cached listing on the target device as changed. The tab from
     * the media type is used only when options has no target directory; options is not null after
     * construction, so that fallback depends on targetDirectoryPath alone.
     */
    void checkFileListCache(final int mediaType, final int deviceId) {
        String tab = "FILE";
        switch (mediaType) {
            case 1:
                tab = "PHOTO";
                break;
            case 2:
                tab = "MUSIC";
                break;
            case 3:
            case 13:
            case 14:
                tab = "VIDEO";
                break;
            case 15:
                tab = "DOC";
                break;
            default:
                break;
        }

        File targetDirectory = null;
        if (options != null && options.targetDirectoryPath != null) {
            targetDirectory = new File(options.targetDirectoryPath);
        } else {
            targetDirectory = RequestHelper.getTargetDirectory(tab);
        }

        // Devices with id 0 or 1 are skipped.
        if (deviceId > 1) {
            NetResourceCacheManager.getInstance(context).notifyRemoteDirectoryChanged(
                    deviceId,
                    "cachedfilelist://" + targetDirectory.getAbsolutePath());
        }
    }

    /**
     * Returns the percent it sent, or 0 without sending anything when tracking sessions are off.
     * The percent goes through several steps that keep mInterpolationPercent and mOldPecent
     * consistent across calls.
     */
    public int sendStatusBroadcastForNativeApplication(final int nStatusCode) {
        int nPrePercent = 0;
        if (getOptions().useTrackingSession == false) {
            return nPrePercent;
        }

        String strFirstFileName = "";
        // getFirstFileName is abstract and may throw; the name then falls back to an empty string.
        try {
            strFirstFileName = getFirstFileName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (strFirstFileName == null) {
            strFirstFileName = "";
        }

        try {
            Log.i("FTT", "sendStatusBroadcastForNativeApplication start nStatusCode=" + nStatusCode);
            Intent intent = new Intent("com.samsung.android.sdk.slinkcloud.FILE_TRANSFER_SESSION_ID_BROADCAST_ACTION");
            intent.putExtra("sessionStatus", nStatusCode);
            intent.putExtra("sessionId", getSessionId());
            nPrePercent = getProgress();
            long nSentBytes = getBytesTransferred();
            long nTotalSentBytes = getTotalBytesToTransfer();
            int nTotalFiles = getNumberOfFiles() + nFolderNumber;
            // Keeps the total from shrinking: if an earlier broadcast reported 12 files and the
            // subclass now reports 10, 12 is sent again.
            if (mOldTotalNumForBR > 0) {
                if (mOldTotalNumForBR > nTotalFiles) {
                    nTotalFiles = mOldTotalNumForBR;
                }
            }

            mOldTotalNumForBR = nTotalFiles;

            int nCurSent = getSentFileNumForMultiChannelSending();

            // Clamps the values to their ranges before the status overrides below.
            if (nPrePercent > 100) {
                nPrePercent = 100;
            }

            if (nPrePercent < 0) {
                nPrePercent = 0;
            }

            if (nSentBytes > nTotalSentBytes) {
                nSentBytes = nTotalSentBytes;
            }

            if (nCurSent > nTotalFiles) {
                nCurSent = nTotalFiles;
            }

            // Finished sessions (status 3, 1 or -1) always report 100 percent
            if (nStatusCode == 3) {
                nPrePercent = 100;
            } else if (nStatusCode == 1) {
                nPrePercent = 100;
            } else if (nStatusCode == -1) {
                nPrePercent = 100;
            }

            // At 100 percent every file counts as sent, including the forced 100 of the finishing
            // statuses.
            if (nPrePercent == 100) {
                nCurSent = nTotalFiles;
            }

            // Last fail-safe in case of total file number is not zero but bytes are not known exactly
            if (nPrePercent == 0 && nCurSent > 0 && nCurSent < nTotalFiles) {
                // For example, 3 of 12 files sent with no byte progress gives 3 * 100 / 12 = 25.
                nPrePercent = nCurSent * 100 / nTotalFiles;
            }

            // A real percent above the interpolated one replaces it; otherwise the interpolated
            // value grows by 0 or 1 per call, chosen by the parity of the current millisecond, and
            // is capped at 71. For example, real 40 with interpolated 40 gives 40 or 41 on the
            // next call.
            if (mInterpolationPercent < nPrePercent) {
                mInterpolationPercent = nPrePercent;
            } else {
                long nTime = System.currentTimeMillis();
                mInterpolationPercent += (int) (nTime % 2);
                if (mInterpolationPercent >= 71)        // cap the interpolated progress
                {
                    mInterpolationPercent = 71;
                }
                if (nPrePercent > mInterpolationPercent) {
                    mInterpolationPercent = nPrePercent;
                }
            }
            // Any value below 100 is replaced by the interpolated one, which is never below it
            // after the block above, so the shown percent may run ahead of the real one but not
            // behind.
            if (nPrePercent < 100) {
                nPrePercent = mInterpolationPercent;
            }

            // No progress yet: don't report every file as already sent
            if (nPrePercent == 0 && nCurSent == nTotalFiles && nCurSent > 0) {
                nCurSent = 0;
            }

            // Fail-safe for case of it is still on-going(Status==2) but it's 100%
            if (nPrePercent >= 100 && nStatusCode == 2) {
                nPrePercent = 99;
            }

            // The sent percent does not fall below the last one; for example after 60 a later 55
            // is sent as 60.
            if (mOldPecent > nPrePercent) {
                nPrePercent = mOldPecent;
            } else {
                mOldPecent = nPrePercent;
            }

            intent.putExtra("sessionPercent", nPrePercent);    // Main Percent
            intent.putExtra("sessionCurBytes", nSentBytes);    // currentBytes
            intent.putExtra("sessionTotalBytes", nTotalSentBytes);    // totalBytes
            intent.putExtra("sessionSourceID", nFirstSourceId);    // sourceDevice
            intent.putExtra("sessionTargetID", getTargetDevice().getId());    // targetDevice
            intent.putExtra("sessionFirstFileName", strFirstFileName);    // First file
            intent.putExtra("sessionFileNum", nTotalFiles); // Total File Number
            intent.putExtra("sessionCurSentFileNum", nCurSent); // Current File Number

            // The list of transferred files is attached only to a broadcast at 100 percent, and
            // only when a subclass returns one.
            if (nPrePercent == 100) {
                String strSourceFileList = getTransferedFileList();
                if (strSourceFileList != null) {
                    intent.putExtra("sessionFileList", strSourceFileList);
                }
            }

            // Sent as a normal broadcast and again in-process through LocalBroadcastManager, so
            // receivers of either kind get it; any exception is printed and the computed percent
            // is still returned.
            context.sendBroadcast(intent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Log.i("FTT", "sendStatusBroadcastForNativeApplication end");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return nPrePercent;
    }

    /**
     * A file at the fixed path on external storage switches this task to one channel; the check
     * runs on each run, and nothing here switches it back.
     */
    private boolean checkMultiChannelUse() {
        File tmpFile = new File(TMP_MULTICHANNEL_FLAG);
        if (tmpFile != null) {
            if (tmpFile.exists()) {
                isMultiChannelTransfer = false;
                nMultiChannelTasks = 1;
            }
        }

        return isMultiChannelTransfer;
    }

    private static final String TMP_MULTICHANNEL_FLAG = "/storage/emulated/0/MINC2C";

    private void doMultiChannelTransfer() throws Exception {
        bDuringMultiChannelTransfer = true;
        mInterpolationPercent = 0;
        // Each job decrements this as it ends; see the extra pass in MultiChannelTransferJob.call.
        nJobCounter = nMultiChannelTasks;
        // Clearing the claim maps lets a rerun claim every item index again.
        mapDoneJob.clear();
        mapChannelCurrentItem.clear();
        boolean isOver60 = false;

        try {
            mMultiChannelLock = new ReentrantLock();
            // Jobs are created once, on the first run, and reused by later runs of this task.
            if (mMultiChannelJobList == null) {
                mMultiChannelJobList = new ArrayList<MultiChannelTransferJob>();
                for (int nCnt = 0; nCnt < nMultiChannelTasks; nCnt++) {
                    MultiChannelTransferJob tmpJob = new MultiChannelTransferJob(nCnt);
                    mMultiChannelJobList.add(tmpJob);
                }
                mMultiChannelFutureList = new ArrayList<Future<Void>>();
            }

            // Under the Wi-Fi-only block the session is canceled with its data deleted before
            // anything is prepared or transferred.
            if (IASPApplication2.checkNeedWifiOnlyBlock()) {
                Log.i("FTT", "it's wifi only mode return error before filetransfer start...");
                cancel(true);
                return;
            }

            // Marks the transfer started and may block device sync; the rename answers checked
            // next come from this step or earlier.
            prepareMultiChannel();

            // 7: the user canceled the whole session from a rename request
            if ((mbRenameApplyedAll == true) && (m_nRenameApplyedAllStatus == 7)) {
                cancel(true);
            }

            // Also catches a cancel that arrived from another thread during preparation.
            if (flagCanceled) {
                return;
            }

            int nCnt = 0;
            // Only the first nMultiChannelTasks jobs are submitted, which matters when
            // checkMultiChannelUse has lowered the count to 1 after the jobs were created.
            for (nCnt = 0; nCnt < nMultiChannelTasks; nCnt++) {
                mMultiChannelJobList.get(nCnt).refresh();
                // running from the hand-over, so the wait below can't end before the job's thread starts
                mMultiChannelJobList.get(nCnt).isRunning = true;
                Future<Void> future = CachedExecutorService.getInstance().submit(mMultiChannelJobList.get(nCnt));
                mMultiChannelFutureList.add(future);
            }

            int nBroadcastCount = 0;
            int nErrorCount = 0;
            // Polls every 200 ms until no job reports isRunning. The error count is complete only
            // on the pass that finds every job stopped, which is the pass that leaves the loop.
            while (true) {
                boolean bDone = true;
                nErrorCount = 0;
                for (nCnt = 0; nCnt < nMultiChannelTasks; nCnt++) {
                    if ((mMultiChannelJobList.get(nCnt).isRunning)) {
                        bDone = false;
                        break;
                    }
                    else
                    if (mMultiChannelJobList.get(nCnt).bCriticalError) {
                        nErrorCount++;
                    }
                }

                if (bDone) {
                    Log.i("INFO", "all done multichannel jobs");
                    break;
                } else {
                    Thread.sleep(200);
                    nBroadcastCount++;

                    // Broadcasts status 2 on about every fourth poll, roughly every 800 ms; once a
                    // broadcast returns more than 90 percent, every poll broadcasts.
                    if (isOver60 || nBroadcastCount > 3) {
                        nBroadcastCount = 0;
                        int nPercent = sendStatusBroadcastForNativeApplication(2);
                        if (nPercent > 90) {
                            isOver60 = true;
                        }
                    }
                }
            }

            // Subclass hook, called after every job has stopped and before the final status
            // broadcast.
            onExitMultiChannel();

            // Any channel that ended critically marks the whole session failed and changes the
            // shared options to skip duplicates and not wait for rename answers, which also
            // applies to any later run of this task.
            if (nErrorCount > 0) {
                Log.i("INFO", "error happen during file transfer nErrorCount="+nErrorCount);
                setErrorOccurred(true);
                getOptions().skipIfDuplicate = true;
                getOptions().waitForRename = false;
                sendStatusBroadcastForNativeApplication(-1);
            } else {
                // Source folders are removed only when the session finished with no critical
                // channel error.
                if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
                    removeSourceFolder();
                }
                sendStatusBroadcastForNativeApplication(3);
            }
        } catch (Exception ex) {
            Log.i("FTT", "multichannel exception");
            ex.printStackTrace();
            // Rethrown so run records the error; the finally block still clears the static flag.
            throw (ex);
        } finally {
            bDuringMultiChannelTransfer = false;
        }
    }

    /**
     * Hook that logs a warning unless overridden; nothing in this class calls it.
     */
    protected void onBuildTaskEnd() {
        Log.w("WARN", "onBuildTaskEnd: no implementation (override this function)");
    }

    /**
     * Blocks device sync for the target when reduced-sync transfer is on; a failure there is
     * printed and ignored, and the task is marked started regardless, which notifies the listener.
     */
    protected void prepareMultiChannel() {
        try {
            if (getOptions().useReducedSyncTransfer) {
                DBFilterForFileTransferItem.getInstance().blockDeviceSyncDuringTransfer(getTargetDevice().getId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setTransferStarted(true);
    }

    protected void onExitMultiChannel() {
        Log.w("WARN", "onExitMultiChannel: no implementation (override this function)");
    }

    public abstract String getContentId();

    protected abstract void doTransfer() throws Exception;

    /**
     * Per-channel work hook called in a loop by MultiChannelTransferJob. checkMultiChannelItem
     * lets a channel claim an item index so no other channel takes it; a normal return ends the
     * channel, and an exception makes the job release its last claimed item and retry after 5
     * seconds unless the exception is critical.
     */
    protected void doThreadSafeTransfer(final int nChannelId) throws Exception {
        Log.w("WARN", "doTransferMultiChannel: no implementation (override this function)");
    }

    /**
     * One channel's loop: call doThreadSafeTransfer, then stop on success, a critical error,
     * needExit, or more than MAX_ERROR_CNT retryable errors, and otherwise wait 5 seconds and try
     * again.
     */
    private class MultiChannelTransferJob implements Callable<Void> {

        /**
         * With a 5 second wait after each of the first 100 errors, a channel keeps retrying for
         * more than eight minutes before giving up.
         */
        public static final int MAX_ERROR_CNT = 100;

        public int nChannelId = 0;
        /**
         * volatile so the polling thread in doMultiChannelTransfer sees the job's final false
         * without taking a lock.
         */
        public volatile boolean isRunning = false;    // it must be changed by one-by-one, so no needed locker.

        /**
         * Clears the error state left by a previous run before the job is submitted again.
         */
        public void refresh() {
            bCriticalError = false;
            nErrorCnt = 0;
        }

        /**
         * Set by cancelMultiChannel; volatile so the job's thread sees it between passes.
         */
        public volatile boolean needExit = false;
        public volatile boolean bCriticalError = false;
        public int nErrorCnt = 0;

        MultiChannelTransferJob(final int nId) {
            nChannelId = nId;
        }

        @Override
        public Void call() {

            isRunning = true;
            if (needExit) {
                Log.i("INFO", "MultiChannelTransferJob: immediate returen cause needExit true");
                return null;
            }
            while (needExit == false) {
                boolean bError = false;
                try {
                    doThreadSafeTransfer(nChannelId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Releases the item this channel last claimed, so another channel, or the last
                    // job's extra pass, can claim it again.
                    errorMultiChannelJobCounter(nChannelId);
                    // The classification decides whether this channel stops now or retries after
                    // the wait below.
                    bCriticalError = checkExceptionForAutoRetry(e);
                    Log.i("FTT", "check critical exception rsult bCriticalError=" + bCriticalError);
                    bError = true;
                }
                if (bCriticalError) {
                    break;
                }

                if (needExit) {
                    break;
                }

                if (bError == false) {
                    // The job that succeeds while the counter is 1 sets it to 0 and loops once
                    // more to pick up items that failed channels released; others stop. With 8
                    // channels, after 7 jobs have ended the counter is 1, so the eighth runs one
                    // extra pass.
                    if (nJobCounter == 1) {
                        nJobCounter = 0;    // the last running job makes one more pass to pick up remaining files
                        Log.i("FTT", "check remaining files in the last thread");
                        continue;
                    } else {
                        break;
                    }
                }

                nErrorCnt++;
                if (nErrorCnt > MAX_ERROR_CNT) {
                    Log.e("ERROR", "MultiChannelTransferJob: multichannel id="
                            + nChannelId + ", too many error exit!");
                    bCriticalError = true;
                    break;
                }

                Log.e("ERROR", "MultiChannelTransferJob: multichannel id="
                        + nChannelId + ", error retry after 5sec");
                try {
                    // An interrupt from cancelMultiChannel lands here during the wait and ends the
                    // loop.
                    Thread.sleep(5000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            // Cleared before the counter is decremented; the poller only reads isRunning, so the
            // decrement order does not affect it.
            isRunning = false;

            synchronized (mapDoneJob) {
                if (nJobCounter > 0) {
                    nJobCounter--;
                }
            }
            return null;
        }
    }

    ;

    /**
     * Guards subclass state shared by the channels inside doThreadSafeTransfer; each lock must be
     * paired with an unlock on the same thread, as ReentrantLock requires.
     */
    protected void lockMultiChannel() {
        mMultiChannelLock.lock();
    }

    protected void unlockMultiChannel() {
        mMultiChannelLock.unlock();
    }

    /**
     * Removes the claim on the channel's last item so it can be claimed again; the channel's entry
     * in mapChannelCurrentItem stays as it was.
     */
    public void errorMultiChannelJobCounter(final int nChannelId) {
        synchronized (mapDoneJob) {
            Integer nItemCnt = mapChannelCurrentItem.get(nChannelId);
            if (nItemCnt != null && nItemCnt >= 0) {
                mapDoneJob.remove(nItemCnt);
            }
        }
    }

    
    /**
     * Returns true only for the first claim of an index; for example channel 2 claiming item 5
     * gets true and records 5 as its current item, then channel 4 asking for item 5 gets false.
     */
    public boolean checkMultiChannelItem(final int nChannelId, final int nItemCnt) {
        boolean bRet = false;

        synchronized (mapDoneJob) {
            Integer obj = mapDoneJob.get(nItemCnt);
            if (obj == null) {
                mapDoneJob.put(nItemCnt, nChannelId);        // the first channel to claim an item owns it
                mapChannelCurrentItem.remove(nChannelId);
                mapChannelCurrentItem.put(nChannelId, nItemCnt);
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Sets needExit and interrupts each submitted job; the size check skips jobs never created,
     * and an exception, such as a missing future, is printed and ends the loop.
     */
    protected void cancelMultiChannel() {
        if (mMultiChannelJobList == null) {
            return;
        }
        int nCnt = 0;
        try {
            for (nCnt = 0; nCnt < nMultiChannelTasks; nCnt++) {
                if (mMultiChannelJobList.size() > nCnt) {
                    mMultiChannelJobList.get(nCnt).needExit = true;
                    mMultiChannelFutureList.get(nCnt).cancel(true);
                    Log.i("INFO", "cancelMultiChannel:task id=" + nCnt);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only outside cloud gateway mode and only after a hide was triggered, clearing the
     * trigger; the media store delete then runs on a background thread so the caller does not wait
     * for it.
     */
    public static void tmpLoadingMultiLaneThumbnailCheckDirtyContents(final String strSession)
    {
        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            return;
        }

        if (C2CTransferTask.isTriggerTmpLoadHide == true) {
            C2CTransferTask.isTriggerTmpLoadHide = false;
        } else {
            return;
        }

        CachedExecutorService.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                IASPApplication2 objApp = ServiceLocatorSLPF.get(IASPApplication2.class);
                if (objApp != null) {
                    Log.i("FTT", "clear tmp image for loadingsession=" + strSession);
                    // Delete tmp files
                    objApp.getApplicationContext().getContentResolver().delete(CloudGatewayMediaStore.Files.CONTENT_URI, "is_loading >= ? AND loadingsession = ?", new String[] {"2", strSession});
                }
            }
        });
    }

    /**
     * Cleans up after a cancel in two steps that depend on is_loading values set by
     * tmpLaodingMltiLaneThumbnailsShow and tmpLaodingMltiLaneThumbnailsHide.
     */
    public void tmpLoadingMultiLaneThumbnailCancel(final String strSession) {
        ContentValues values = new ContentValues();
        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            return;
        }

        // remove the temporary items of this session and turn the rest back into normal items
        context.getContentResolver().delete(CloudGatewayMediaStore.Files.CONTENT_URI, "is_loading >= ? AND loadingsession = ?", new String[] {"1", strSession});
        // Rows below 0 are source rows that tmpLaodingMltiLaneThumbnailsShow marked -1 for
        // deletion after transfer; they are set back to 0.
        values.put("is_loading", 0);
        context.getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, values, "is_loading < ? AND loadingsession = ?", new String[] {"0", strSession});
    }

    public void tmpLaodingMltiLaneThumbnailsHide(final String strSession) {
        ContentValues values = new ContentValues();
        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            return;
        }

        // hide the loading items and make the remaining ones normal items
        values.put("is_loading", 2);
        context.getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, values, "is_loading = ? AND loadingsession = ?", new String[] {"1", strSession});
        // The same ContentValues object is reused; putting is_loading again replaces the 2 with 0
        // for the second update.
        values.put("is_loading", 0);
        context.getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, values, "is_loading < ? AND loadingsession = ?", new String[] {"0", strSession});

        // Lets the next tmpLoadingMultiLaneThumbnailCheckDirtyContents call delete the rows hidden
        // above.
        isTriggerTmpLoadHide = true;
    }

    public void tmpLaodingMltiLaneThumbnailsDone(final int nDoneAspId) {
    }

    /**
     * Inserts a placeholder copy of media row nAspId for the target device, marked is_loading 1
     * with the session id. Returns the new row id, 0 when reduced-sync is off, in cloud gateway
     * mode, when the row is missing or on failure, and -1 when the row is itself a placeholder.
     */
    public int tmpLaodingMltiLaneThumbnailsShow(final int nAspId, final String sessionId, final DeviceSLPF devSource, final DeviceSLPF deviceTarget) {
        ContentValues values = new ContentValues();
        long nID = -1;
        int nRetId = 0;
        
        if (getOptions().useReducedSyncTransfer == false) {
            Log.i("FTT", "tmpLaodingMltiLaneThumbnailsShow useReducedSyncTransfer false");
            return nRetId;
        }
        
        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            return nRetId;
        }

        int nMediaType = 1;
        try {
            long nTaken = 0;
            long nOrgId = 0;
            int orientation = 0;
            String strDisplayName = null;
            Cursor cursor = context.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, null, "_id = ?", new String[] {"" + nAspId}, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // A row that is already a placeholder is not copied again.
                if (CursorUtils.getInt(cursor, "is_loading") >= 1) {
                    Log.i("FTT", "skip loading gara file item! id=" + nAspId);
                    cursor.close();
                    return -1;
                }

                nID = nAspId;
                try {
                    orientation = CursorUtils.getInt(cursor, "orientation");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                values.put("device_id", deviceTarget.getId());
                values.put("date_added", CursorUtils.getInt(cursor, "date_added"));
                values.put("date_modified", CursorUtils.getInt(cursor, "date_modified"));
                values.put("_data", CursorUtils.getString(cursor, "_data"));
                values.put("source_media_id", String.valueOf(0));
                values.put("mime_type", CursorUtils.getString(cursor, "mime_type"));
                values.put("_size", CursorUtils.getInt(cursor, "_size"));
                nMediaType = CursorUtils.getInt(cursor, "media_type");
                values.put("media_type", nMediaType);
                strDisplayName = CursorUtils.getString(cursor, "_display_name");
                values.put("_display_name", strDisplayName);
                values.put("title", CursorUtils.getString(cursor, "title"));
                int nDupID = CursorUtils.getInt(cursor, "dup_id");
                Random tmpRand = new Random();
                // For example a source dup_id of 10 becomes a value from 12345688 to 12346687.
                values.put("dup_id", nDupID + (12345678 + tmpRand.nextInt(1000)));
                values.put("burst_dup_id", CursorUtils.getLong(cursor, "burst_dup_id"));
                values.put("burst_id", CursorUtils.getInt(cursor, "burst_id"));
                values.put("thumb_data", CursorUtils.getString(cursor, "thumb_data"));
                values.put("thumb_width", CursorUtils.getInt(cursor, "thumb_width"));
                values.put("thumb_height", CursorUtils.getInt(cursor, "thumb_height"));
                values.put("file_digest", CursorUtils.getString(cursor, "file_digest"));
                values.put("width", CursorUtils.getInt(cursor, "width"));
                values.put("height", CursorUtils.getInt(cursor, "height"));
                nTaken = CursorUtils.getLong(cursor, "datetaken");
                values.put("datetaken", nTaken);
                values.put("group_id", CursorUtils.getInt(cursor, "group_id"));
                values.put("is_lock", CursorUtils.getInt(cursor, "is_lock"));
                nOrgId = CursorUtils.getInt(cursor, "_id");
                // Links the placeholder back to the source row's id.
                values.put("loading_link", nOrgId);
                values.put("is_loading", 1);
                values.put("loadingsession", sessionId);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            if (nID > 0) {
                Uri retUri = context.getContentResolver().insert(CloudGatewayMediaStore.Files.CONTENT_URI, values);
                if (retUri != null) {
                    String strUri = retUri.getLastPathSegment();
                    Log.i("FTT", "insert result uri=" + strUri);
                    // The new id is the last path segment of the inserted row's URI; a segment
                    // that is not a number throws, and the method then returns 0.
                    nRetId = Integer.parseInt(strUri);
                    if (nRetId > 0) {
                        // Copies only an already cached thumbnail from the source row to the
                        // placeholder, for the source and target devices.
                        AspThumbnailCache.getInstance(context).copyCahedOnlyBitmap(nAspId, nRetId, nMediaType, devSource.getId(), deviceTarget.getId(), true, orientation);
                    }

                    if (strDisplayName != null) {
                        // Records the taken date under the display name, linking the source id and
                        // the placeholder id for this session.
                        DBFilterForFileTransferItem.getInstance().setTakenDate(strDisplayName, nTaken, sessionId, nOrgId, nRetId);
                    }
                }

                // The source row is marked -1 with the session so the cancel and hide methods can
                // later set it back to 0.
                if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
                    ContentValues updatevalues = new ContentValues();
                    updatevalues.put("is_loading", -1);
                    updatevalues.put("loadingsession", sessionId);
                    context.getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, updatevalues, "_id = ?", new String[] {"" + nAspId});
                }
                // Bumps the provider's change counter after any successful lookup, even when the
                // insert returned no URI.
                ASPMediaStoreProvider.sRecentChangeCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRetId;
    }

    protected String getTransferedFileList() {
        return null;
    }

    @Override
    public abstract boolean isTransferTypeMove();

    /**
     * Registers with a broadcast permission, so only senders holding that permission can deliver
     * rename answers.
     */
    public static void renameApiCheckStarted(final Context context) {
        synchronized (mRenameReceiverObject) {
            if (!mRenameReceiverInit) {
                context.registerReceiver(sFileTransferRenameResultBroadcastReceiver,
                            new IntentFilter("com.samsung.android.sdk.slinkcloud.filetransfer.RenameRsp"),
                            "com.samsung.android.sdk.slinkcloud.permission.BROADCAST_SAMSUNG_LINK", null);
                mRenameReceiverInit = true;
            }
        }
    }

    /**
     * Does not reset mRenameReceiverInit, so a later renameApiCheckStarted does not register the
     * receiver again.
     */
    public static void renameApiDestroy(final Context context) {
        context.unregisterReceiver(sFileTransferRenameResultBroadcastReceiver);
    }

    public static String renameApiCheckSpecialCharacterCondition(final Context context, final DeviceSLPF targetDevice, final String strTargetDirectoryCloudID, final String strFileName) {
        return renameApiCheckSpecialCharacterCondition(context,targetDevice,strTargetDirectoryCloudID,strFileName,false);
    }

    /**
     * Returns the name with reserved characters replaced by "-"; an empty directory id or name
     * returns the name unchanged.
     */
    public static String renameApiCheckSpecialCharacterCondition(final Context context, final DeviceSLPF targetDevice, final String strTargetDirectoryCloudID, final String strFileName, final boolean isDirectoryProcessing) {

        String strRet = strFileName;
        String strRet2 = strRet;

        if (TextUtils.isEmpty(strTargetDirectoryCloudID) || TextUtils.isEmpty(strFileName)) {
            return strRet;
        }
        // Replaces each of * / : ? " < > and backslash, and the won sign U+20A9, with "-"; for
        // example "a:b?.txt" becomes "a-b-.txt".
        strRet2 = strFileName.replaceAll("[*]|/|[:]|[?]|\"|[<]|[>]|\\\\", "-").replace("\u20a9", "-");
        if (isDirectoryProcessing) {
            // For directories, a name of "." becomes "-" and ".." becomes "--".
            if (strRet2 != null && strRet2.equals(".")) {
                strRet2 = "-";
            } else if (strRet2 != null && strRet2.equals("..")) {
                strRet2 = "--";
            }
        }
        Log.i("special", "2 post=" + strRet2);
        return strRet2;
    }

    /**
     * Finds a name not yet used in the target directory by adding a counter. "a.txt" taken gives
     * "a (0).txt", then "a (1).txt". A name that already ends in a number in brackets, such as
     * "photo (3).jpg", goes to "photo (4).jpg". Without an extension the current candidate is
     * reused as the prefix, so "readme" gives "readme (0)" and then "readme (1)". Any failure
     * returns the last candidate.
     */
    public static String renameApiCheckDuplicationCondition(final Context context, final DeviceSLPF targetDevice, final String strTargetDirectoryCloudID, final String strFileName) {
        String strRet = strFileName;

        // In cloud gateway mode an empty directory id returns the name unchanged; an empty name
        // returns it in every mode.
        if ((IASPApplication2.isCloudGateway() && TextUtils.isEmpty(strTargetDirectoryCloudID)) || TextUtils.isEmpty(strFileName)) {
            return strRet;
        }

        ASPFileBrowserManager.ASPFileBrowserReference tmpBrowserRef = null;
        try {
            ASPFileProvider fileProvider = ASPFileProviderFactory.getFileProviderForDevice(context, targetDevice);
            if (fileProvider instanceof CachedFileProvider) {
                CachedFileProvider newProvider = (CachedFileProvider) fileProvider;
                // A non-blocking browser lets the lookup use the cached listing.
                newProvider.setNonBlockingBrowser();
            }

            Log.i("INFO", "strTargetDirectoryCloudID=" + strTargetDirectoryCloudID);
            tmpBrowserRef = ASPFileBrowserManager.getInstance().getLoadedFileBrowser2(fileProvider, strTargetDirectoryCloudID, null, null, true, null);
            ASPFileBrowser<?> tmpBrowser = tmpBrowserRef.getFileBrowser();

            int nCnt = 0;
            while ((findFileInFileBrowser(tmpBrowser, strRet, false) != null)) {
                String strExt = "";
                String strPrefix = strRet;
                int nLastIndex = strFileName.lastIndexOf(".");
                if (nLastIndex > 0) {
                    strPrefix = strFileName.substring(0, nLastIndex);
                    strExt = strFileName.substring(nLastIndex);
                }

                int nParenthesisCount = -1;
                int nStrLen = strPrefix.length();
                if (nStrLen > 3) {
                    if (strPrefix.charAt(nStrLen - 1) == ')' && strPrefix.indexOf('(') > 0) {
                        Log.i("FTT", "rename ( detected");
                        int nStartPTH = strPrefix.indexOf('(');
                        String strNewSub = strPrefix.substring(nStartPTH + 1, nStrLen - 1);
                        if (strNewSub != null) {
                            Log.i("FTT", "rename strNewSub is not null");
                            try {
                                nParenthesisCount = Integer.parseInt(strNewSub);
                            } catch (Exception ex1) {
                            }
                        }

                        if (nParenthesisCount >= 0) {
                            Log.i("FTT", "rename nParenthesisCount=" + nParenthesisCount);
                            String strNewPrefix = strPrefix.substring(0, nStartPTH);
                            String strNoSpacePrefix = strNewPrefix.trim();

                            // After more than 50 attempts the loop counter is added to the
                            // bracketed number.
                            if (nCnt > 50) {
                                nParenthesisCount += nCnt;
                            }

                            strRet = strNoSpacePrefix + " (" + (nParenthesisCount + 1) + ")" + strExt;
                        }
                    }
                }

                if (nParenthesisCount < 0) {
                    Log.i("FTT", "rename minus nParenthesisCount=" + nParenthesisCount);
                    strRet = strPrefix + " (" + nCnt + ")" + strExt;
                }
                Log.i("FTT", "rename api new name=" + strRet);
                nCnt++;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (tmpBrowserRef != null) {
                // The browser reference is released in finally whether or not the search
                // succeeded.
                ASPFileBrowserManager.getInstance().releaseLoadedFileBrowser(tmpBrowserRef, targetDevice.getId(), strTargetDirectoryCloudID, null, null, null);
            }
        }

        return strRet;
    }

    /**
     * Adds a pending entry under a token built from the session id, a fixed text and
     * mRenameCounter, then asks the application by broadcast in cloud gateway mode, or otherwise
     * answers itself with status 4 and the proposed name. It then polls every 200 ms for a final
     * status and returns the entry as last read.
     */
    public static RenameDataItem renameApiRequestRenameToApplication(final Context context, final String strSessionID, final String strOldName,
            final String strNewName, final boolean isDirectory, final boolean isSpecicalCharacter) {
        RenameDataItem objData = new RenameDataItem();

        try {
            String strToken = strSessionID + "-strOldName-" + (mRenameCounter++);
            objData.bIsDirectory = isDirectory;
            objData.nCheckTime = System.currentTimeMillis();
            objData.nStatus = 1;
            objData.strNewName = strNewName;
            objData.strOldName = strOldName;
            objData.strSessionID = strSessionID;
            objData.strRenameToken = strToken;

            synchronized (mRenameDataRepo) {
                mRenameDataRepo.put(strToken, objData);
            }

            if (IASPApplication2.isCloudGateway()) {
                Intent intent = new Intent("com.samsung.android.sdk.slinkcloud.filetransfer.RenameReq");
                // request status: 2 for a special character, 1 for a duplicate name
                if (isSpecicalCharacter) {
                    intent.putExtra("renameStatus", 2);
                } else {
                    intent.putExtra("renameStatus", 1);
                }
                intent.putExtra("sessionId", strSessionID);
                intent.putExtra("renameOldName", strOldName);
                intent.putExtra("renameNewName", strNewName);
                intent.putExtra("renameIsDirectory", isDirectory);
                intent.putExtra("renameToken", strToken);
                context.sendBroadcast(intent);
            } else {
                // Outside cloud gateway mode the answer is stored before polling starts, so the
                // loop ends on its first pass.
                renameApiProcessRenameResult(strToken, strNewName, 4, false);
                DBFilterForFileTransferItem.getInstance().changeKeyInTheTakenDateMap(strOldName, strNewName);
            }

            int nCnt = 0;
            int nStatus = 0;
            int nMaxWait = 100;
            while (true) {
                synchronized (mRenameDataRepo) {
                    objData = mRenameDataRepo.get(strToken);
                    if (objData != null) {
                        nStatus = objData.nStatus;
                    }
                }

                // final answers: 4 rename, 5 keep name, 6 skip, 7 cancel all
                if (nStatus == 4
                    || nStatus == 5
                    || nStatus == 7
                    || nStatus == 6) {
                    break;
                }
                nCnt++;
                // Times out after about 100 polls, around 20 seconds, only while the status is
                // below 3; any other status that is not final keeps the loop waiting without a
                // limit.
                if (nStatus < 3 && nCnt > nMaxWait) {
                    Log.i("FTT", "time out for rename rsp");
                    break;
                }
                Thread.sleep(200);
            }

            // The entry is removed whether it was answered or timed out, so a late answer finds no
            // pending token and is dropped.
            synchronized (mRenameDataRepo) {
                mRenameDataRepo.remove(strToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objData;
    }

    /**
     * Updates an entry only if its token is still pending; an empty new name keeps the proposed
     * one.
     */
    public static void renameApiProcessRenameResult(final String strToken, final String strNewName,
            final int nStatus, final boolean bApplyAll) {
        synchronized (mRenameDataRepo) {
            if (!mRenameDataRepo.isEmpty()) {
                try {
                    RenameDataItem objRet = mRenameDataRepo.get(strToken);
                    if (objRet != null) {
                        objRet.nCheckTime = System.currentTimeMillis();
                        objRet.nStatus = nStatus;
                        if (!TextUtils.isEmpty(strNewName)) {
                            objRet.strNewName = strNewName;
                        }

                        objRet.bApplyAll = bApplyAll;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear search for an exact, case-sensitive name over the browser's listing; with
     * bDirectoryOnly, plain files of the same name are passed over. Returns null when nothing
     * matches or reading the listing fails.
     */
    public static ASPFile findFileInFileBrowser(final ASPFileBrowser<?> tmpBrowser,
            final String strFileName, final boolean bDirectoryOnly) {
        ASPFile retFile = null;

        int nCnt = 0;
        int nSize = tmpBrowser.getCount();
        try {
            for (nCnt = 0; nCnt < nSize; nCnt++) {
                ASPFile file = tmpBrowser.getFile(nCnt);
                if (file != null) {
                    if (!bDirectoryOnly || file.isDirectory()) {
                        if (strFileName.equals(file.getName())) {
                            retFile = file;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retFile;
    }

    /**
     * Joins the first nDepth + 1 segments with "/"; for example the segments of "a/b/c" at depth 1
     * give "a/b". relativeTarget must not be empty, because its first character is read.
     */
    private static String makeTargetFolderPathUsingSplitArray(final String[] splitedArray, final int nDepth, final String relativeTarget) {
        boolean isStartWithSlash = false;
        if (relativeTarget.charAt(0) == '/')     // if this is relative_path, "/" is not included, so need this
        {
            isStartWithSlash = true;
        }

        StringBuffer assembledPath = new StringBuffer();
        if (isStartWithSlash) {
            assembledPath.append("/");
        }
        for (int nInnerCnt = 0; nInnerCnt <= nDepth; nInnerCnt++) {
            assembledPath.append(splitedArray[nInnerCnt]);
            if (nInnerCnt != nDepth) {
                assembledPath.append("/");
            }
        }

        return assembledPath.toString();
    }

    /**
     * Sends control command 1 to create strNewFolder under strTargetDirectory, up to 10 attempts
     * one second apart; a non-empty reply other than "OK" is taken as the result and returned, and
     * no such reply after 10 attempts throws.
     */
    private static String checkTargetCreateFolder(final Context context, final String[] splitedArray, final int nDepth, final FileTransferTask upTask,
            final DeviceSLPF devTarget,
            final String strTargetDirectory,
            final String relativeTarget,
            final String strNewFolder,
            final Map<String, String> folderIdMap,
            final boolean bNeedToPutMap) throws Exception {
        // directory not found in this depth. need to create folder for this
        String strRet = "";
        int nMaxRetry = 10;
        int nCnt = 0;
        for (nCnt = 0; nCnt < nMaxRetry; nCnt++) {
            // 1: create directory
            strRet = CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommandWithStringReturn(devTarget.getId(),
                    1, strTargetDirectory, null, strNewFolder);
            if (strRet != null && !strRet.isEmpty()) {
                if (!strRet.equals("OK")) {
                    break;
                }
            }

            String strError = "uploadFile failure when create directory=" + strNewFolder;
            Log.i("FTT", strError);
            Log.i("FTT", "retry again cnt=" + nCnt);
            Thread.sleep(1000);
        }
        if (nCnt == nMaxRetry) {
            throw (new Exception("uploadFile failure when create directory"));
        }

        // Stores strTargetDirectory under the path of the first nDepth + 1 segments.
        if ((folderIdMap != null) && bNeedToPutMap) {
            String assembledPath = makeTargetFolderPathUsingSplitArray(splitedArray, nDepth, relativeTarget);
            folderIdMap.put(assembledPath, strTargetDirectory);
        }

        return strRet;
    }

    /**
     * Returns the cached folder id for relativeTarget, or null when the map is null, empty or has
     * no entry.
     */
    public static String findFolderIDfromRelativePath(final ASPFile targetAspFile, final Context context,
            final FileTransferTask upTask,
            final String relativeTarget,
            Map<String, String> folderIdMap) {
        if ((folderIdMap != null) && (!folderIdMap.isEmpty())) {
            String s = folderIdMap.get(relativeTarget);
            if (s != null) {
                Log.i("FTT", "cachedFolderID=" + s);
                return s;
            }
        }

        return null;
    }

    /**
     * Walks relativeTarget one segment at a time from the task's target directory, following
     * existing subdirectories or cached ids and creating missing intermediate folders. The last
     * segment is created at the end unless a rename answer already created it. Returns the
     * possibly changed relative path; the final folder id goes into folderIdMap under
     * relativeTarget, except after a rename or skip.
     */
    public static String checkTargetRelativePathAndReturnNewRealtivePath(final ASPFile targetAspFile, final Context context,
            final FileTransferTask upTask,
            final String relativeTarget,
            Map<String, String> folderIdMap,
            final boolean bNeedToCheckRename) {
        DeviceSLPF devTarget = upTask.getTargetDevice();
        String targetDirectoryPath = upTask.getOptions().targetDirectoryPath;
        String strTargetDirectory = null;
        String strDirName = "";
        boolean isNeedToPutIDLastTime = true;
        boolean bTargetFolderCreated = false;
        boolean bNeedCreate = false;
        StringBuffer strNewRelatedTarget = new StringBuffer(relativeTarget);

        if (targetDirectoryPath != null) {
            if (devTarget.isLocalDevice()) {
                // local folder ids are the URL-safe Base64 form of the path
                strTargetDirectory = new String(Base64.encode(targetDirectoryPath.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            } else {
                strTargetDirectory = targetDirectoryPath;
            }
            Log.i("FTT", "targetDirectory2=" + targetDirectoryPath);
        }

        // A cached path returns at once, without touching the file browser.
        if ((folderIdMap != null) && (!folderIdMap.isEmpty()) && (!TextUtils.isEmpty(relativeTarget))) {
            String cachedFolderID = folderIdMap.get(relativeTarget);
            if (cachedFolderID != null) {
                Log.i("FTT", "cachedFolderID=" + cachedFolderID);
                return relativeTarget;
            }
        }

        ASPFileProvider fileProvider = ASPFileProviderFactory.getFileProviderForDevice(context, devTarget);
        if (fileProvider instanceof CachedFileProvider) {
            CachedFileProvider newProvider = (CachedFileProvider) fileProvider;
            newProvider.setNonBlockingBrowser();
        }

        // Each segment is looked up in the listing of the folder found at the previous depth.
        String[] splitedArray = relativeTarget.split("/");
        int nDepth;
        String strTargetOld = strTargetDirectory;

        // An exception at one depth is printed and the walk moves on to the next segment from the
        // same directory.
        for (nDepth = 0; nDepth < splitedArray.length; nDepth++) {
            try {
                ASPFileBrowser<?> tmpBrowser = ASPFileBrowserManager.getInstance().getLoadedFileBrowser2(
                        fileProvider, strTargetDirectory, null, null, true, null).getFileBrowser();

                strDirName = splitedArray[nDepth];
                ASPFile file = findFileInFileBrowser(tmpBrowser, strDirName, true);
                if (file != null) {
                    strTargetOld = strTargetDirectory;
                    strTargetDirectory = fileProvider.getStorageGatewayFileId(file);
                } else {
                    boolean bFileListFound = false;
                    if ((folderIdMap != null) && (!folderIdMap.isEmpty()) && (splitedArray.length >= 2)) {
                        String assembledPath = makeTargetFolderPathUsingSplitArray(splitedArray, nDepth, relativeTarget);
                        String cachedFolderID = folderIdMap.get(assembledPath);

                        if (cachedFolderID != null) {
                            bFileListFound = true;
                            Log.i("FTT", "cachedFolderID=" + cachedFolderID + "for path=" + assembledPath);
                            strTargetOld = strTargetDirectory;
                            strTargetDirectory = cachedFolderID;
                        }
                    }

                    if (!bFileListFound) {
                        String strRet;
                        // Only intermediate segments are created here; the last one is marked
                        // through bNeedCreate and created after the rename check below, under its
                        // own name or the new name from the answer.
                        if (nDepth < (splitedArray.length - 1)) {
                            strRet = checkTargetCreateFolder(context, splitedArray, nDepth, upTask, devTarget, strTargetDirectory,
                                    relativeTarget,
                                    splitedArray[nDepth],
                                    folderIdMap,
                                    (nDepth != (splitedArray.length - 1)));
                        } else {
                            bNeedCreate = true;
                            strRet = strTargetDirectory;
                        }
                        strTargetOld = strTargetDirectory;
                        strTargetDirectory = strRet;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        try {
            // rename folder..
            if (targetAspFile.isDirectory()) {
                String strNewFolder = null;
                String strSpecial = null;
                boolean bSpecialCase = false;

                if (upTask.getOptions().waitForRename) {
                    Log.i("FTT", "strDirName=" + strDirName);
                    // Checked against the parent directory strTargetOld, since strTargetDirectory
                    // now points at the last segment's result.
                    strSpecial = renameApiCheckSpecialCharacterCondition(context, devTarget, strTargetOld, strDirName, true);
                    if ((strSpecial != null) && !(strSpecial.equals(strDirName))) {
                        bSpecialCase = true;
                    }

                    strNewFolder = null;
                    if (bSpecialCase) {
                        strNewFolder = strSpecial;
                    }

                    // Checks the name after the special-character step, so both checks combine:
                    // "a:b" with "a-b" already present proposes "a-b (0)".
                    if (bNeedToCheckRename) {
                        strNewFolder = renameApiCheckDuplicationCondition(context, devTarget, strTargetOld, strSpecial);
                    }

                    // Asks only when the name has special characters or the duplicate check
                    // changed it; an apply-to-all answer is reused without asking.
                    if (bSpecialCase || (bNeedToCheckRename && !(strNewFolder.equals(strSpecial)))) {
                        RenameDataItem objRet = null;
                        int nRspStatus = 0;

                        // Reuse the answer the user applied to all
                        if (upTask.mbRenameApplyedAll) {
                            nRspStatus = upTask.m_nRenameApplyedAllStatus;
                        } else {
                            objRet = renameApiRequestRenameToApplication(context, upTask.getSessionId(),
                                    strDirName, strNewFolder, true, bSpecialCase);
                            if (objRet != null) {
                                nRspStatus = objRet.nStatus;
                                if (objRet.bApplyAll) {
                                    upTask.mbRenameApplyedAll = true;
                                    upTask.m_nRenameApplyedAllStatus = nRspStatus;
                                }
                            }
                        }

                        // Status 4 creates the folder under the new name, replaces the last
                        // segment of the returned path with it and caches its id under that path.
                        if (nRspStatus == 4) {
                            bTargetFolderCreated = true;
                            String strRet = checkTargetCreateFolder(context, splitedArray, nDepth, upTask, devTarget, strTargetOld,
                                    relativeTarget, strNewFolder, folderIdMap, false);
                            isNeedToPutIDLastTime = false;
                            int nLastIndex = relativeTarget.lastIndexOf("/");
                            if (nLastIndex > 0) {
                                strNewRelatedTarget.delete(0, strNewRelatedTarget.length());
                                strNewRelatedTarget.append(relativeTarget.substring(0, nLastIndex));
                                strNewRelatedTarget.append("/" + strNewFolder);
                            } else {
                                strNewRelatedTarget.delete(0, strNewRelatedTarget.length());
                                strNewRelatedTarget.append(strNewFolder);
                            }

                            if (folderIdMap != null) {
                                folderIdMap.put(strNewRelatedTarget.toString(), strRet);
                            }

                            Log.i("FTT", "RENAME_STATUS_RSP_RENAME new folder id strRet=" + strRet + ", strNewRelatedTarget=" + strNewRelatedTarget);
                        } else if (nRspStatus == 5) {
                            // do nothing.. return folder id same as old path.
                        } else if (nRspStatus == 6) {
                            // skip this one..
                            strTargetDirectory = "SKIP^ANYWAY";
                            strNewRelatedTarget.delete(0, strNewRelatedTarget.length());
                            strNewRelatedTarget.append("SKIP^ANYWAY");
                            isNeedToPutIDLastTime = false;
                        }
                    }
                }
                ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creates the last segment under its own name when no rename created it; nDepth here
        // equals the segment count, and no map entry is added by that call.
        if (bNeedCreate && !bTargetFolderCreated) {
            if (strTargetDirectory != "SKIP^ANYWAY") {
                String s = relativeTarget;
                try {
                    strTargetDirectory = checkTargetCreateFolder(context, splitedArray, nDepth, upTask, devTarget, strTargetDirectory, s, strDirName, folderIdMap, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // After a rename or skip, the entry was already written or is not wanted, so this final
        // put is left out.
        if (folderIdMap != null && isNeedToPutIDLastTime) {
            folderIdMap.put(relativeTarget, strTargetDirectory);
        }

        Log.i("FTT", "checkTargetRelativePathAndReturnFolderID return, strTargetDirectory=" + strTargetDirectory);

        return strNewRelatedTarget.toString();
    }

    /**
     * Outside cloud gateway mode, sets options.targetDirectoryPath: for the local device a fixed
     * folder path on shared storage, for other devices the id of a directory with that fixed name
     * in the cloud root, created there when missing.
     */
    private void setTargetFolderToCloudManager(final DeviceSLPF targetDevice) {
        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            return;
        }

        if (options == null) {
            return;
        }

        String targetDirectoryPath = options.targetDirectoryPath;

        if (targetDevice.isLocalDevice()) {
            options.targetDirectoryPath = "/storage/emulated/0/Cloud Together";
        } else {
            String strRoot = CachedFileProvider.getCloudRootDirectory(targetDevice);

            ASPFileBrowserManager.ASPFileBrowserReference tmpBrowserRef = null;
            try {
                ASPFileProvider fileProvider = ASPFileProviderFactory.getFileProviderForDevice(context, targetDevice);
                if (fileProvider instanceof CachedFileProvider) {
                    CachedFileProvider newProvider = (CachedFileProvider) fileProvider;
                    newProvider.setNonBlockingBrowser();
                }

                tmpBrowserRef = ASPFileBrowserManager.getInstance().
                        getLoadedFileBrowser2(fileProvider, strRoot, null, null, true, null);
                ASPFileBrowser<?> tmpBrowser = tmpBrowserRef.getFileBrowser();
                // the cloud's own id of the root that the browser lists as strRoot, as ASPFileBrowserManager.getUriArray joins them
                String strRootId = fileProvider.getStorageGatewayFileId(tmpBrowser.getCurrentDirectory());

                ASPFile file = findFileInFileBrowser(tmpBrowser, "Cloud Together", true);
                if (file != null) {
                    options.targetDirectoryPath = fileProvider.getStorageGatewayFileId(file);
                } else {
                    // 1: create directory
                    String strRet = CloudGatewayFileBrowserUtils.getInstance(context).mrrControlCommandWithStringReturn(targetDevice.getId(),
                            1, strRootId, null, "Cloud Together");

                    // A reply other than null or "OK" is the new folder's id; otherwise the root's
                    // id is used, so files go to the root. An exception leaves the path unchanged.
                    if (strRet != null && !strRet.equals("OK")) {
                        options.targetDirectoryPath = strRet;
                    } else {
                        options.targetDirectoryPath = strRootId;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (tmpBrowserRef != null) {
                    ASPFileBrowserManager.getInstance().releaseLoadedFileBrowser(tmpBrowserRef, targetDevice.getId(), strRoot, null, null, null);
                }
            }
        }

        return;
    }

    /**
     * Queues every file under directoryId recursively: records the folder for removeSourceFolder,
     * resolves or creates the matching target path, adds each file through addTask and recurses
     * into subdirectories while treeDepth is below 18. Returns the number of files queued.
     */
    protected int addDirectoryTask(final ASPFile curDirectoryAspFile, final FileTransferTask task,
            final String directoryId, String curPath,
            final DeviceSLPF sourceDevice,
            final ASPFileBrowserManager.ASPFileBrowserReference fileBrowserRef,
            final ASPFileProvider fileProvider, final int treeDepth, Map<String, String> cacheFolderID,
            boolean bNeedToRenameCheck) {
        boolean bChecked = true;
        int nCheckFileCount = 0;
        ASPFileSortType sortType = ASPFileSortType.getDefaultSortType();
        try {
            Log.i("FTT", "addDirectoryTask curPath=" + curPath);
            task.addSourceFolder(directoryId, sourceDevice);
            ASPFileBrowserManager.ASPFileBrowserReference tmpBrowserRef = ASPFileBrowserManager.getInstance()
                    .getLoadedFileBrowser2(fileProvider, directoryId, sortType, null, bChecked, null);
            ASPFileBrowser<?> tmpBrowser = tmpBrowserRef.getFileBrowser();

            int nCnt = 0;
            int nSize = tmpBrowser.getCount();
            ASPFile file;

            // The target path is resolved before any file is queued, so a rename or skip answer
            // applies to the whole folder.
            String strNewPath = checkTargetRelativePathAndReturnNewRealtivePath(curDirectoryAspFile, context, task,
                    curPath, cacheFolderID, bNeedToRenameCheck);

            // Once a folder is renamed, its subfolders go under the new path and are no longer
            // checked for renaming.
            if (strNewPath != null && !strNewPath.equals(curPath)) {
                bNeedToRenameCheck = false;
                curPath = strNewPath;
            }

            if ("SKIP^ANYWAY".equals(curPath)) {
                Log.i("INFO", "RenameAPI: this folder is skipped, directoryId=" + directoryId);
            } else if (task.m_nRenameApplyedAllStatus == 7) {
                Log.i("INFO", "RenameAPI: session is canceled.");
            } else {
                for (nCnt = 0; nCnt < nSize; nCnt++) {

                    file = tmpBrowser.getFile(nCnt);

                    if (!file.isDirectory()) {
                        fileProvider.getStorageGatewayFileId(file);
                        task.addTask(file, sourceDevice, curPath, cacheFolderID);
                        nCheckFileCount++;
                        Log.i("INFO", "nCheckFileCount=" + nCheckFileCount + "file=" + file);
                    } else {
                        // Starting from depth 1 in checkSourceFolderBeforeSending, a folder at
                        // depth 18 still has its files queued but none of its subfolders.
                        if (treeDepth < 18) {    // limit the folder depth
                            String subDirID = fileProvider.getStorageGatewayFileId(file);
                            String newPath = curPath + "/" + file.getName();
                            nCheckFileCount += addDirectoryTask(file, task, subDirID, newPath, sourceDevice,
                                    fileBrowserRef, fileProvider, treeDepth + 1, cacheFolderID, bNeedToRenameCheck);

                            // Checked only after a subdirectory returns, so files of the current
                            // folder keep being added after a cancel until the next subfolder.
                            if (task.flagCanceled) {
                                break;
                            }

                            Log.i("INFO", "nCheckFileCount=" + nCheckFileCount + ", newPath=" + newPath);
                        }
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return nCheckFileCount;
    }

    /**
     * Picks the first source device in the set's iteration order; for a file-list task with
     * exactly one source it returns that device's provider and starts a new folder-id cache,
     * otherwise it returns null.
     */
    protected ASPFileProvider beginFolderSourceAnalysisBeforSending() {
        Set<DeviceSLPF> srcSet = getSourceDevices();
        ASPFileProvider fileProvider = null;

        if (srcSet != null) {
            Iterator<DeviceSLPF> it = srcSet.iterator();
            sourceDeviceForFolderAnalysis = null;
            if (it.hasNext()) {
                sourceDeviceForFolderAnalysis = it.next();
            }

            // folders are only analysed for a single source device
            if (mIsFileList && (srcSet.size() == 1)) {
                fileProvider = ASPFileProviderFactory.getFileProviderForDevice(context,
                        sourceDeviceForFolderAnalysis);
                if (fileProvider instanceof CachedFileProvider) {
                    // Only web storage sources get the non-blocking browser.
                    if (sourceDeviceForFolderAnalysis.getWebStorageType() != null) {
                        CachedFileProvider newProvider = (CachedFileProvider) fileProvider;
                        newProvider.setNonBlockingBrowser();
                    }
                }
                cacheMapForFolderAnalysis = new HashMap<String, String>();
            }
        }

        return fileProvider;
    }

    /**
     * Queues the contents of one source folder with renaming checks on; it must follow
     * beginFolderSourceAnalysisBeforSending, which sets the source device and cache used here, and
     * any failure is printed and ignored.
     */
    protected void checkSourceFolderBeforeSending(final ASPFileProvider fileProvider, final String strCloudId,
            final ASPFileSortType sortType,
            final ASPFile srcDirFile, final String strFolderName) {
        if (strCloudId != null) {
            try {
                ASPFileBrowserManager.ASPFileBrowserReference fileBrowserRef = ASPFileBrowserManager.getInstance().getLoadedFileBrowser2(
                        fileProvider,
                        strCloudId,
                        sortType,
                        null, true, null);
                if (fileBrowserRef != null) {
                    fileBrowserRef.getFileBrowser();
                    addDirectoryTask(srcDirFile, this, strCloudId, strFolderName,
                            sourceDeviceForFolderAnalysis,
                            fileBrowserRef, fileProvider, 1, cacheMapForFolderAnalysis, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the pass; the cache is discarded, so a later pass resolves target folders again.
     */
    protected void endFolderSourceAnalysisBeforSending() {
        cacheMapForFolderAnalysis = null;
        sourceDeviceForFolderAnalysis = null;
    }

    public abstract void addTask(final ASPFile aspFile, final DeviceSLPF sourceDevice);

    /**
     * Queues one file under a relative target path, using folderIdMap to find the target folder
     * id; addDirectoryTask calls this form.
     */
    public abstract boolean addTask(final ASPFile aspFile, final DeviceSLPF sourceDevice,
            final String path, Map<String, String> folderIdMap);

    public abstract void addTask(final Cursor mediaCursor, final boolean isImage);

    public abstract long getSourceMediaId(final int index);

}
