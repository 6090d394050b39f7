package com.samsung.android.sdk.slinkcloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudGatewayFileTransferUtils {
    private static final String TAG = "mfl_ApiLib_" + CloudGatewayFileTransferUtils.class.getSimpleName();

    /**
     * Represents transfer options that can be specified for file transfers.
     */
    public static final class TransferOptions implements Parcelable {
        /**
         * Set to delete source files when transfer completes
         */
        public boolean deleteSourceFilesWhenTransferIsComplete;
        /**
         * If set to true, duplicate files will be skipped.
         */
        public boolean skipIfDuplicate = true;
        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public boolean temporary;
        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public boolean homesyncSecureTransfer;
        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public boolean homesyncPersonalTransfer;
        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public boolean autoUpload;
        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public boolean hideTransferStatusWhenSkipped;
        /**
         *  Set to true to allow a cloud storage device as the target device.
         */
        public boolean allowCloudStorageTargetDevice;
        /**
        *  Set to true to transfer from multiple devices at once.
        *  Default false.
        */
        public boolean multiSource;

        /**
         * When video is present, set true to transfer only video and it's paired files.
         * Default false.
         */
        public boolean transferVideoPairedFilesOnly;

        /**
         * If true, the transfer will occur immediately.  Otherwise, file transfers will be queued up.
         * @hide
         */
        public boolean transferImmediately;

        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public boolean safetyLockTransfer;

        /**
         *
         * Tells the filetransfer to use reduced sync transfer
         * @hide
         */
        public boolean useReducedSyncTransfer;

        /**
         * Tells the filetransfer to use a tracking session.
         * @hide
         */
        public boolean useTrackingSession;

        /**
         * When set to true, the transfer waits for a rename response if necessary.
         * @hide
         */
        public boolean waitForRename;

        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public String targetDirectoryPath;

        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         */
        public transient boolean isUiAppTheme;


        /**
         * This field is intentionally left blank. Do not use it.
         * @hide
         **/
        public TransferOptions() {
            // no-op.
        }

        /**
         * Rebuilds options from the layout written by writeToParcel: a boolean array whose entry
         * order is fixed, followed by targetDirectoryPath. Entries 0 to 8 must always be present.
         * Shorter arrays throw ArrayIndexOutOfBoundsException here.
         */
        private TransferOptions(Parcel in) {
            final boolean[] booleans = in.createBooleanArray();
            deleteSourceFilesWhenTransferIsComplete = booleans[0];
            skipIfDuplicate = booleans[1];
            temporary = booleans[2];
            homesyncSecureTransfer = booleans[3];
            homesyncPersonalTransfer = booleans[4];
            autoUpload = booleans[5];
            hideTransferStatusWhenSkipped = booleans[6];
            allowCloudStorageTargetDevice = booleans[7];
            multiSource = booleans[8];
            // Entries from index 9 on are read only if the array is long enough, so a shorter
            // array from a writer with fewer flags still parses. Flags not found keep their field
            // defaults (false). A new flag must be appended at the end with a matching length
            // check, never inserted.
            if (booleans.length >= 10) {
                transferVideoPairedFilesOnly = booleans[9];
            }
            if (booleans.length >= 11) {
                transferImmediately = booleans[10];
            }
            if (booleans.length >= 12) {
                safetyLockTransfer = booleans[11];
            }
            if (booleans.length >= 13) {
                useReducedSyncTransfer = booleans[12];
            }
            if (booleans.length >= 14) {
                useTrackingSession = booleans[13];
            }
            if (booleans.length >= 15) {
                waitForRename = booleans[14];
            }
            // Must be read after the boolean array, in the same order writeToParcel writes it. It
            // may be null.
            targetDirectoryPath = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes all boolean flags as one array, then the path. The index of each flag here must
         * match the constructor above. isUiAppTheme is not written, so it is always false on the
         * receiving side.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order of this array is the wire format. Add new flags only at the end, and add a
            // length-guarded read in the parcel constructor.
            final boolean[] booleans = new boolean[] {
                    deleteSourceFilesWhenTransferIsComplete,
                    skipIfDuplicate,
                    temporary,
                    homesyncSecureTransfer,
                    homesyncPersonalTransfer,
                    autoUpload,
                    hideTransferStatusWhenSkipped,
                    allowCloudStorageTargetDevice,
                    multiSource,
                    transferVideoPairedFilesOnly,
                    transferImmediately,
                    safetyLockTransfer,
                    useReducedSyncTransfer,
                    useTrackingSession,
                    waitForRename,
            };
            dest.writeBooleanArray(booleans);
            dest.writeString(targetDirectoryPath);
        }

        public static final Creator<TransferOptions> CREATOR = new Creator<TransferOptions>() {
            @Override
            public TransferOptions createFromParcel(Parcel in) {
                return new TransferOptions(in);
            }

            @Override
            public TransferOptions[] newArray(int size) {
                return new TransferOptions[size];
            }
        };
    }

    private final Context context;

    public final static String ACTION_DOWNLOAD_MODAL = "com.samsung.android.sdk.slinkcloud.filetransfer.DownloadModal";
    public final static String ACTION_DOWNLOAD = "com.samsung.android.sdk.slinkcloud.filetransfer.Download";
    public final static String ACTION_UPLOAD = "com.samsung.android.sdk.slinkcloud.filetransfer.Upload";
    public final static String ACTION_TRANSFER = "com.samsung.android.sdk.slinkcloud.filetransfer.Transfer";
    public final static String ACTION_CANCEL = "com.samsung.android.sdk.slinkcloud.filetransfer.Cancel";
    public final static String ACTION_CHOOSE_DEVICE = "com.samsung.android.sdk.slinkcloud.filetransfer.ChooseDevice";
    public final static String ACTION_FILE_TRANSFER_LIST = "com.samsung.android.sdk.slinkcloud.filetransfer.FileTransferList";

    public final static String ACTION_RENAME_REQ = "com.samsung.android.sdk.slinkcloud.filetransfer.RenameReq";
    public final static String ACTION_RENAME_RSP = "com.samsung.android.sdk.slinkcloud.filetransfer.RenameRsp";

    public final static int    RENAME_STATUS_REQ_INUSE = 1;
    public final static int    RENAME_STATUS_REQ_STRANGE_CHARACTER = 2;
    public final static int    RENAME_STATUS_RSP_START = 3;
    public final static int    RENAME_STATUS_RSP_RENAME = 4;
    public final static int    RENAME_STATUS_RSP_REPLACE = 5;
    public final static int    RENAME_STATUS_RSP_SKIP = 6;
    public final static int    RENAME_STATUS_RSP_CANCEL = 7;

    public final static String EXTRA_RENAME_STATUS = "renameStatus";
    public final static String EXTRA_RENAME_OLDNAME = "renameOldName";
    public final static String EXTRA_RENAME_NEWNAME = "renameNewName";
    public final static String EXTRA_RENAME_APPLYALL = "renameAplyAll";
    public final static String EXTRA_RENAME_ISDIRECTORY = "renameIsDirectory";
    public final static String EXTRA_RENAME_TOKEN = "renameToken";

    public final static String EXTRA_IS_CANCEL_FOR_AUTO_UPLOAD = "isCancelForAutoUpload";

    public final static String BROADCAST_AUTO_UPLOAD_STATE_CHANGED = "com.samsung.android.sdk.slinkcloud.AUTO_UPLOAD_STATE_CHANGED";
    /**
     * Intent extra: Asynchronously broadcast results of the modal download - value is boolean
     */
    public final static String EXTRA_BROADCAST_RESULTS = "broadcastResults";
    /**
     * Intent extra: Transfer options - value is com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils.TransferOptions
     */
    public final static String EXTRA_TRANSFER_OPTIONS = "transferOptions";
    /**
     * Intent extra: List of files to download: value is Parcelable[] containing Uri[]
     */
    public final static String EXTRA_URIS = "uris";
    /**
     * Intent extra: List of rowIds of files to download: value is long[]
     */
    public final static String EXTRA_ROW_IDS = "rowIds";
    /**
     * Intent extra: Downloading text in modal download activity
     */
    public final static String EXTRA_DOWNLOADING_TEXT = "downloadingText";
    /**
     * Intent extra: Title of modal download activity
     */
    public final static String EXTRA_TITLE = "title";
    /**
     * Intent extra: Target device of a file transfer operation
     */
    public final static String EXTRA_TARGET_DEVICE_ID = "targetDeviceId";
    /**
     * Intent extra: Device id used by various actions - value is long
     */
    public final static String EXTRA_DEVICE_ID = "deviceId";
    /**
     * Intent extra: The session id of a file transfer operation - value is String
     */
    public final static String EXTRA_SESSION_ID = "sessionId";
    /**
     * Intent extra: Status of file transfer operation
     */
    public final static String EXTRA_SESSION_STATUS_CODE = "sessionStatus";
    /**
     * Intent extra: Number of files in the transfer file list
     */
    public final static String EXTRA_SESSION_STATUS_FILENUM = "sessionFileNum";
    /**
     * Intent extra: Number of files that have been transferred
     */
    public final static String EXTRA_SESSION_STATUS_SENTFILENUM = "sessionCurSentFileNum";
    /**
     * Intent extra: First file name of the transfer file list
     */
    public final static String EXTRA_SESSION_STATUS_FIRSTFILENAME = "sessionFirstFileName";
    /**
     * Intent extra: File list of the transfer operation
     */
    public final static String EXTRA_SESSION_STATUS_FILELIST = "sessionFileList";
    /**
     * Intent extra: Source device that is used by file transfer tracking.
     */
    public final static String EXTRA_SESSION_STATUS_SRCDEV_ID = "sessionSourceID";
    /**
     * Intent extra: Target device that is used by file transfer tracking.
     */
    public final static String EXTRA_SESSION_STATUS_TARGETDEV_ID = "sessionTargetID";
    /**
     * Intent extra: Percentage of the file transfer progress
     */
    public final static String EXTRA_SESSION_STATUS_PERCENTAGE = "sessionPercent";
    /**
     * Intent extra: Transferred bytes during file transfer operation
     */
    public final static String EXTRA_SESSION_STATUS_SENTBYTES = "sessionCurBytes";
    /**
     * Intent extra: Total bytes of the transfer file list
     */
    public final static String EXTRA_SESSION_STATUS_TOTALBYTES = "sessionTotalBytes";
    /**
     * Intent extra: Paths of local files - value is String[]
     */
    public final static String EXTRA_PATHS = "paths";
    /**
     * Intent extra: whether the source is secure
     */
    public static final String EXTRA_IS_SOURCE_SECURE = "isSourceSecure";
    /**
     * Intent extra: show the UI for choosing internal of external storage to save files for device chooser dialog
     */
    public static final String EXTRA_CHOOSE_STORAGE = "choose_storage";
    /**
     * Intent extra: device chooser filter mode
     */
    public static final String EXTRA_DEVICE_CHOOSER_MODE = "deviceChooserMode";
    /**
     * Intent extra: is Files or Documents Tab Source
     */
    public static final String EXTRA_IS_FILES_OR_DOCUMENTS_TAB_SOURCE = "isFilesOrDocumentsTabSource";

    /**
     * Intent action name to use with broadcast receiver. Results of device chooser are posted here.
     */
    public final static String DEVICE_CHOOSER_RESULT_BROADCAST_ACTION = "com.samsung.android.sdk.slinkcloud.DEVICE_CHOOSER_RESULT_BROADCAST_ACTION";

    /**
     * Intent action name to use with {@link android.content.BroadcastReceiver}. Upon receiving this broadcast,
     * the receiver must obtain the asynchronous file transfer session ID using:
     * intent.getStringExtra(CloudGatewayFileTransferUtils.EXTRA_SESSION_ID)
     *
     * Note: a session ID of null means the operation did not result in a session ID.
     */
    public final static String FILE_TRANSFER_SESSION_ID_BROADCAST_ACTION = "com.samsung.android.sdk.slinkcloud.FILE_TRANSFER_SESSION_ID_BROADCAST_ACTION";

    /**
     * Intent action name to use with {@link android.content.BroadcastReceiver} that is specified in {@link CloudGatewayFileTransferUtils#EXTRA_BROADCAST_RESULTS}.
     * Upon receiving this broadcast, the receiver must obtain the downloaded paths using:
     * intent.getStringArrayExtra(CloudGatewayFileTransferUtils.EXTRA_PATHS)
     */
    public final static String DOWNLOAD_RESULT_BROADCAST_ACTION = "com.samsung.android.sdk.slinkcloud.DOWNLOAD_RESULT_BROADCAST_ACTION";

    public static final int SESSION_STATUS_ERROR        = -1;
    public static final int SESSION_STATUS_STARTED      = 0;
    public static final int SESSION_STATUS_CANCELED     = 1;
    public static final int SESSION_STATUS_INPROGRESS   = 2;
    public static final int SESSION_STATUS_COMPLETED    = 3;

    private static CloudGatewayFileTransferUtils sInstance;

    /**
     * Lazily creates a single process-wide instance. Only the first caller's context is used.
     * Later contexts are checked for null but otherwise ignored.
     */
    public static synchronized CloudGatewayFileTransferUtils getInstance(Context context) {
        if(context == null)
            throw new NullPointerException("context is null");
        if (sInstance == null) {
            sInstance = new CloudGatewayFileTransferUtils(context);
        }
        return sInstance;
    }

    private CloudGatewayFileTransferUtils(Context context)
    {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a short-lived component such as an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the background download service for the provided media.
     * @param samsungLinkMediaStoreRowIds row ids in SamsungLink Media Store - use URIs where possible instead.
     * @param options transfer options or null
     */
    @Deprecated
    public void downloadFiles(long[] samsungLinkMediaStoreRowIds, TransferOptions options) {
        Log.v(TAG, "Enter ::" + "downloadFiles(samsungLinkMediaStoreRowIds, TransferOptions)");
        // Converts the row ids to a media set and delegates, so both overloads build the same
        // intent.
        downloadFiles(CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(samsungLinkMediaStoreRowIds), options);
    }

    /**
     * Starts the background download service for the provided media.
     * @param mediaSet the files
     * @param options transfer options or null
     */
    public void downloadFiles(CloudGatewayMediaSet mediaSet, TransferOptions options) {
        Log.v(TAG, "Enter ::" + "downloadFiles(mediaSet, TransferOptions)");
        Intent downloadIntent = new Intent(ACTION_DOWNLOAD);
        // Explicit component, so the intent goes only to this service in the target package.
        downloadIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.filetransfer.FileTransferStarterService"));
        // mediaSet must be non-null here. Unlike transferFiles, it is not checked.
        mediaSet.writeToIntent(downloadIntent);
        // Leaving the extra out when options is null lets the service apply its own defaults.
        if(options != null) {
            downloadIntent.putExtra(EXTRA_TRANSFER_OPTIONS, options);
        }
        // Adds the caller's app id before the service is started, so the request goes out with it.
        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(downloadIntent);
		context.startService(downloadIntent);
    }

    /**
     * Starts a file transfer to the given remote device.
     * @param samsungLinkMediaStoreRowIds row ids in SamsungLink Media Store - use URIs where possible instead.
     * @param remoteDeviceId the remote device getId
     * @param options transfer options or null
     */
    @Deprecated
    public void transferFiles(long[] samsungLinkMediaStoreRowIds, long remoteDeviceId, TransferOptions options) {
        Log.v(TAG, "Enter ::transferFiles(samsungLinkMediaStoreRowIds, remoteDeviceId:"+remoteDeviceId+", TransferOptions)");
        transferFiles(CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(samsungLinkMediaStoreRowIds), remoteDeviceId, options);
    }

    /**
     * Starts a file transfer to the given remote device.
     * @param mediaSet the files
     * @param remoteDeviceId the remote device getId
     * @param options transfer options or null
     */
    public void transferFiles(CloudGatewayMediaSet mediaSet, long remoteDeviceId, TransferOptions options) {
        // A null premade session means no EXTRA_SESSION_ID is added.
        this.transferFiles(mediaSet, remoteDeviceId, options, null);
    }

    /**
     * Starts a file transfer to the given remote device.
     * @param mediaSet the files or null
     * @param remoteDeviceId the remote device getId
     * @param options transfer options or null
     * @param strPremadeSession created session Id or null
     */
    public void transferFiles(CloudGatewayMediaSet mediaSet, long remoteDeviceId, TransferOptions options, String strPremadeSession) {
        Log.v(TAG, "Enter ::transferFiles(mediaSet, remoteDeviceId:"+remoteDeviceId+", TransferOptions)");
        Intent transferIntent = new Intent(ACTION_TRANSFER);
        transferIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.filetransfer.FileTransferStarterService"));
        // A null media set is allowed here and simply adds no file extras.
        if(mediaSet != null){
            mediaSet.writeToIntent(transferIntent);
        }
        transferIntent.putExtra(EXTRA_DEVICE_ID, remoteDeviceId);
        if(options != null) {
            transferIntent.putExtra(EXTRA_TRANSFER_OPTIONS, options);
        }

        // When a session id made by createPremadeUniqueSessionID is passed, it goes along as
        // EXTRA_SESSION_ID.
        if(strPremadeSession != null){
            transferIntent.putExtra(EXTRA_SESSION_ID, strPremadeSession);
        }

        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(transferIntent);
        context.startService(transferIntent);
    }

    /**
     * Starts an upload of media store files to the given remote device.
     * @param mediaStoreRowIds media store row ids.
     * @param remoteDeviceId the remote device getId
     * @param options transfer options or null
     */
    @Deprecated
    public void uploadMediaStoreFiles(long[] mediaStoreRowIds, long remoteDeviceId, TransferOptions options) {
        Log.v(TAG, "Enter ::uploadMediaStoreFiles(mediaStoreRowIds, remoteDeviceId:"+remoteDeviceId+", TransferOptions)");
        uploadMediaStoreFiles(CloudGatewayMediaSet.createFromMediaStoreIds(mediaStoreRowIds), remoteDeviceId, options);
    }

    /**
     * Starts an upload of media store files to the given remote device.
     * @param mediaSet the files.
     * @param remoteDeviceId the remote device getId
     * @param options transfer options or null
     */
    public void uploadMediaStoreFiles(CloudGatewayMediaSet mediaSet, long remoteDeviceId, TransferOptions options) {
        Log.v(TAG, "Enter ::uploadMediaStoreFiles(mediaSet, remoteDeviceId:"+remoteDeviceId+", TransferOptions)");

        Intent uploadIntent = new Intent(ACTION_UPLOAD);
        uploadIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.filetransfer.FileTransferStarterService"));

        // mediaSet must be non-null. There is no null check on this path.
        mediaSet.writeToIntent(uploadIntent);

        uploadIntent.putExtra(EXTRA_DEVICE_ID, remoteDeviceId);
        if(options != null) {
            uploadIntent.putExtra(EXTRA_TRANSFER_OPTIONS, options);
        }

        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(uploadIntent);
        context.startService(uploadIntent);
    }

    /**
     * Returns whether a direct 3box device to device transfer is possible.
     * @param sourceDeviceId source device getId
     * @param targetDeviceId target device getId
     * @return whether a direct 3box device to device transfer is possible, false if the call fails
     */
    public boolean is3boxSupported(long sourceDeviceId, long targetDeviceId) {
        // Asks the content provider through ContentResolver.call. The result is a boolean under
        // "method_result".
        Log.v(TAG, "Enter ::" + "is3boxSupported( sourceDeviceId:"+ sourceDeviceId+", targetDeviceId:"+targetDeviceId+")");
        Bundle bundleFd = new Bundle();
        bundleFd.putLong("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID", sourceDeviceId);
        bundleFd.putLong("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID", targetDeviceId);
        Bundle bundle = null;
        try {
            // IllegalArgumentException here is logged and treated as unsupported. The method then
            // returns false instead of throwing.
            bundle = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.Is3boxSupported.NAME", null, bundleFd);
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled is3boxSupported");
        }
		// A missing bundle, such as when the call failed above, gives false.
		return bundle == null ? false : bundle.getBoolean("method_result");
    }

    /**
     * Creates an intent that starts a modal download activity for the given item(s).
     * You can start it using startActivity() or startActivityForResult(). Use
     * {@link #getLocalUrisFromSuccessfulModalDownloadResult(Intent)} or
     * {@link #getLocalPathsFromSuccessfulModalDownloadResult(Intent)} to read the result.
     *
     * @param samsungLinkMediaStoreRowIds item(s) to download - use URIs where possible instead
     * @param title title of progress bar activity, not set if empty
     * @param downloadingText text to show while downloading, not set if empty
     * @param broadcastResults if true, the results are broadcast with
     *        {@link CloudGatewayFileTransferUtils#DOWNLOAD_RESULT_BROADCAST_ACTION}
     * @param options transfer options or null
     * @return intent pointing to a modal download activity
     */
    @Deprecated
    public Intent createModalDownloadActivityIntent(long[] samsungLinkMediaStoreRowIds, String title, String downloadingText, boolean broadcastResults, TransferOptions options) {
        Log.v(TAG, "Enter ::"+ "createModalDownloadActivityIntent( samsungLinkMediaStoreRowIds, title, downloadingText, broadcastResults, TransferOptions)");
        return createModalDownloadActivityIntent(CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(samsungLinkMediaStoreRowIds), title, downloadingText, broadcastResults, options);
    }

    /**
     * Creates an intent that starts a modal download activity for the given item(s).
     * You can start it using startActivity() or startActivityForResult(). Use
     * {@link #getLocalUrisFromSuccessfulModalDownloadResult(Intent)} or
     * {@link #getLocalPathsFromSuccessfulModalDownloadResult(Intent)} to read the result.
     *
     * @param mediaSet item(s) to download
     * @param title title of progress bar activity, not set if empty
     * @param downloadingText text to show while downloading, not set if empty
     * @param broadcastResults if true, the results are broadcast with
     *        {@link CloudGatewayFileTransferUtils#DOWNLOAD_RESULT_BROADCAST_ACTION}
     * @param options transfer options or null
     * @return intent pointing to a modal download activity
     */
    public Intent createModalDownloadActivityIntent(CloudGatewayMediaSet mediaSet, String title, String downloadingText, boolean broadcastResults, TransferOptions options) {
        Log.v(TAG, "Enter ::"+ "createModalDownloadActivityIntent( mediaSet, title:"+title+", downloadingText:"+downloadingText+", broadcastResults:"+broadcastResults+", TransferOptions)");
        // The result of this check is not used. Any exception from it is printed and ignored, and
        // the intent is still built.
        try { CloudGatewaySignInUtils.getInstance(context).isPlatformEnabled(); } catch (Exception e) {e.printStackTrace();}
        Intent downloadModalIntent = new Intent(ACTION_DOWNLOAD_MODAL);
        // Points at an activity rather than the file transfer service, so the caller must start it
        // with startActivity or startActivityForResult.
        downloadModalIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "application.com.bridatix.asp.oldslpfui.DownloadActivity"));

        mediaSet.writeToIntent(downloadModalIntent);

        // Empty or null strings are left out, so the activity falls back to its own texts.
        if(!TextUtils.isEmpty(title)) {
            downloadModalIntent.putExtra(EXTRA_TITLE, title);
        }
        if(!TextUtils.isEmpty(downloadingText)) {
            downloadModalIntent.putExtra(EXTRA_DOWNLOADING_TEXT, downloadingText);
        }
        // The extra is added only when true. Its absence means results are not broadcast.
        if(broadcastResults) {
            downloadModalIntent.putExtra(EXTRA_BROADCAST_RESULTS, true);
        }
        if(null != options) {
            downloadModalIntent.putExtra(EXTRA_TRANSFER_OPTIONS, options);
        }
        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(downloadModalIntent);
        return downloadModalIntent;
    }

    /**
     * Assuming the Intent is the result of a successful modal download, obtain
     * the {@link android.net.Uri}s of the downloaded item(s).
     * @param resultData the Intent with the result
     * @return {@link android.net.Uri}s pointing to the downloaded media item(s), empty if none
     */
    public List<Uri> getLocalUrisFromSuccessfulModalDownloadResult(Intent resultData) {
        Log.v(TAG, "Enter ::"+ "getLocalUrisFromSuccessfulModalDownloadResult(Intent)");
        List<Uri> uris;
        // resultData must be non-null. Each element is cast to Uri, so any other Parcelable in the
        // array throws ClassCastException.
        Parcelable[] uriParcels = resultData.getParcelableArrayExtra(EXTRA_URIS);
        if(uriParcels == null) {
            // The empty list is immutable. Callers must not add to it.
            uris = Collections.emptyList();
        } else {
            uris = new ArrayList<>(uriParcels.length);
            for(Parcelable parcel : uriParcels) {
                uris.add((Uri) parcel);
            }
        }
        return uris;
    }

    /**
     * Assuming the Intent is the result of a successful modal download, obtain the local paths of the downloaded item(s).
     * @param resultData the Intent with the result
     * @return file paths of media stored on the phone, empty if none
     */
    public List<String> getLocalPathsFromSuccessfulModalDownloadResult(Intent resultData) {
        Log.v(TAG, "Enter ::"+ "getLocalPathsFromSuccessfulModalDownloadResult(Intent)");
        String[] paths = resultData.getStringArrayExtra(EXTRA_PATHS);
        // The returned list is backed by the extra's array and has fixed size. The empty case is
        // immutable.
        return paths == null ? Collections.<String>emptyList() : Arrays.asList(paths);
    }

    /**
     * Gets the device id from the result Intent of a device chooser.
     *
     * @param resultData the Intent with the result
     * @return deviceId, or -1 if not present
     * @deprecated use {@link Intent#getLongExtra(String, long)} with {@link #EXTRA_DEVICE_ID}.
     */
    @Deprecated
    public long getTargetDeviceIdFromSuccessfulDeviceChooserResult(Intent resultData) {
        Log.v(TAG, "Enter ::"+ "getTargetDeviceIdFromSuccessfulDeviceChooserResult(Intent)");
        // -1 is returned when the extra is missing.
        return resultData.getLongExtra(EXTRA_DEVICE_ID, -1);
    }

    /**
     * Gets detailed session info of a file transfer task.
     * @param sessionId a session ID
     * @return session info object, or null if it is not available
     */
    public CloudGatewayFileTransferSessionInfo getSessionInfo(String sessionId) {
        Log.v(TAG, "Enter ::"+ "getSessionInfo(sessionId)");
        // A null id is rejected up front. Every later failure gives null instead of an exception.
        if (sessionId == null) {
            throw new NullPointerException("sessionId is null");
        }

        CloudGatewayFileTransferSessionInfo fileTransferSessionInfo = null;
        try {
            Bundle bundle = context.getContentResolver().call(
                            CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.FileTransferSessionInfo.NAME", String.valueOf(sessionId), null);
            // A null bundle throws NullPointerException here, which is caught below, so null is
            // returned.
            String sessionInfo = bundle.getString("method_result");
            // An empty string, invalid JSON or an unknown status throws IllegalArgumentException
            // from the parser, which is caught below, so null is returned.
            fileTransferSessionInfo = new CloudGatewayFileTransferSessionInfo(sessionInfo);
        } catch (NullPointerException e) {
            // return null
        } catch (IllegalArgumentException e) {
            // return null
        }
        return fileTransferSessionInfo;
    }

    /**
     * Process-wide counter appended to every premade session id. It is incremented on each call.
     */
    public static int m_nSessionIdCount = 0;

    /**
     * Builds an id as "DEV-<target>-<app>-<hex millis>-<hex random>-<counter>". For example,
     * target 5, app "x", time 255 ms, seed 16 and counter 0 give "DEV-5-x-ff-10-0". The counter
     * and random part keep ids made in the same millisecond apart.
     */
    public String createPremadeUniqueSessionID(String strAppName, int nTargetDevID) {
        long nCurTime = System.currentTimeMillis();
        // The seed is in the range 0 to 999999 and is printed in hex, so it has at most 5 hex
        // digits.
        int nSeed = (new Random()).nextInt(1000000);
        int nNextID = m_nSessionIdCount++;

        String strResult = "DEV-" + nTargetDevID + "-" + strAppName + "-" + Long.toHexString(nCurTime) + "-" + Integer.toHexString(nSeed) + "-" + nNextID;

        return strResult;
    }

    public boolean isAutoUploadInProgress() {
        Log.v(TAG, "Enter ::"+ "isAutoUploadInProgress()");
        Bundle bundle = null;
        try {
            // No argument or extras are sent. The provider answers about auto upload as a whole.
            bundle = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsAutoUploadInProgress.NAME", null, null);
        } catch (IllegalArgumentException e) {
            // A failed call is logged and reported as false, meaning not in progress.
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled isAutoUploadInProgress");
        }
        return bundle == null ? false : bundle.getBoolean("method_result");
    }

    /**
     * Check whether any transfers are in progress for the given remote device.
     *
     * @param deviceId device id of remote device to check
     * @return transfer in progress status
     */
    public boolean isTransferInProgressForDevice(long deviceId) {
        Log.v(TAG, "Enter ::"+ "isTransferInProgressForDevice(deviceId:"+deviceId+")");
        try {
            // The device id is sent as the string argument of the call, not in the extras bundle.
            final Bundle bundle
                    = context.getContentResolver().call(
                    CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsFileTransferInProgress.NAME",
                    String.valueOf(deviceId),
                    null);
            // A null bundle counts as no transfer in progress.
            return bundle != null && bundle.getBoolean("method_result");
        }
        catch (NullPointerException e) {
            return false;
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled iTPFD");
            return false;
        }
    }

    /**
     * Cancels by auto upload flag instead of by session id, so no EXTRA_SESSION_ID is sent.
     */
    public void cancelFilesForAutoUpload() {
        Log.v(TAG, "Enter ::"+ "cancleFilesForAutoUpload()");
        Intent cancelIntent = new Intent(ACTION_CANCEL);
        cancelIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.filetransfer.FileTransferStarterService"));

        cancelIntent.putExtra(EXTRA_IS_CANCEL_FOR_AUTO_UPLOAD, true);

        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(cancelIntent);
        context.startService(cancelIntent);
    }

    public void cancelFileTransferBySessionId(String sessionId) {
        Log.v(TAG, "Enter ::"+ "cancelFileTransferBySessionId() : "+ sessionId);
        // An empty id is rejected with the same NullPointerException as null.
        if (null == sessionId || sessionId.isEmpty()) {
            throw new NullPointerException("sessionId is null!");
        }

        Intent cancelIntent = new Intent(ACTION_CANCEL);
        cancelIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.filetransfer.FileTransferStarterService"));

        // Explicitly false, so the service cancels only the given session and not auto upload.
        cancelIntent.putExtra(EXTRA_IS_CANCEL_FOR_AUTO_UPLOAD, false);
        cancelIntent.putExtra(EXTRA_SESSION_ID, sessionId);
        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(cancelIntent);
        context.startService(cancelIntent);
    }

    /**
     * Synchronous cancel through the provider. Unlike cancelFileTransferBySessionId, a null id is
     * not rejected here. Any exception is printed and reported as false.
     */
    public boolean cancelFileTransferWithResult(String sessionId) {
        Bundle fields = new Bundle();
        // The id goes in the extras under this key, not as the string argument of the call.
        fields.putString("INTENT_ARG_SESSION_ID", sessionId);
        Bundle bundle = null;
        try {
            bundle = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI
                    , "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CancelFileTransfer.NAME", null, fields);
        } catch (Exception e){e.printStackTrace();}

        return bundle == null ? false : bundle.getBoolean("method_result");
    }


    /**
     * Immutable view of one transfer session, parsed from the JSON string the provider returns.
     * Missing optional fields fall back to sentinels: -100 for byte counts, -1 for indexes and
     * counts, "NULL" for names.
     */
    public static final class CloudGatewayFileTransferSessionInfo {
        public enum CloudGatewayFileTransferState {PENDING, IN_PROGRESS, COMPLETE, ERROR, CANCELLED};

        private String sessionId;
        private long totalBytes;
        private long sentBytes;
        private int percent;
        private String controlDeviceName;
        private String sourceDeviceName;
        private String targetDeviceName;
        private String currentFileName;
        private int currentFileIndex;
        private int totalNumberOfFiles;
        private CloudGatewayFileTransferState state;

        private CloudGatewayFileTransferSessionInfo(String sessionInfo) {
            // Null or empty input is rejected with IllegalArgumentException, which getSessionInfo
            // turns into a null result.
            if (TextUtils.isEmpty(sessionInfo)) {
                throw new IllegalArgumentException("sessionInfo must be non-empty");
            }

            try {
                JSONObject json = new JSONObject(sessionInfo);

                // "id" is the only required key. If it is missing, a JSONException is thrown and
                // reported as invalid format.
                sessionId = json.getString("id");
                sentBytes = json.optLong("currentBytesSent", -100);
                totalBytes = json.optLong("totalBytesSent", -100);
                controlDeviceName = json.optString("controllerName", "NULL");
                sourceDeviceName = json.optString("sourceName", "NULL");
                targetDeviceName = json.optString("targetName", "NULL");
                // A missing status becomes ERROR. A status that is not an enum constant makes
                // valueOf throw IllegalArgumentException.
                state = CloudGatewayFileTransferState.valueOf(json.optString("status", "ERROR"));
                currentFileName = json.optString("currentFileName", "NULL");
                currentFileIndex = json.optInt("currentFileIndex", -1);
                totalNumberOfFiles = json.optInt("numberOfFiles", -1);

                // Percent is capped to 0 to 100. A total of zero or less, including the -100
                // sentinel, gives 0. A sent count above the total gives 100. Otherwise the result
                // is truncated: 50 sent of 200 gives 25, and 199 of 200 gives 99.
                percent = totalBytes <= 0L ? 0
                        : sentBytes > totalBytes ? 100
                        : (int) (sentBytes * 100 / totalBytes);
            } catch (JSONException e) {
                e.printStackTrace();
                // JSON errors are rethrown as IllegalArgumentException, so callers handle a single
                // exception type.
                throw new IllegalArgumentException("sessionInfo must be json format");
            }
        }

        public String getSessionId() {
            return sessionId;
        }

        public CloudGatewayFileTransferState getFileTransferState() {
            return state;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public long getSentBytes() {
            return sentBytes;
        }

        public int getPercent() {
            return percent;
        }

        public String getControlDeviceName() {
            return controlDeviceName;
        }

        public String getSourceDeviceName() {
            return sourceDeviceName;
        }

        public String getTargetDeviceName() {
            return targetDeviceName;
        }

        public String getCurrentFileName() {
            return currentFileName;
        }

        public int getCurrentFileIndex() {
            return currentFileIndex;
        }

        public int getTotalNumberOfFiles() {
            return totalNumberOfFiles;
        }
    }
}
