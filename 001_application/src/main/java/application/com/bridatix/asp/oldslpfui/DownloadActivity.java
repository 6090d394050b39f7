/*
 * Gives a calling component local copies of a set of media or document items. The item set is read
 * from the launching intent, and a background check looks for each item on this device. If every
 * item is there, their content Uris and paths are returned at once; otherwise the whole set is
 * downloaded and the Uris produced by media scanning are returned. Two dialog fragments drive the
 * screen, and each watches a task fragment: the preparing dialog watches ProgressTaskFragment, and
 * the download dialog watches DownloadTaskFragment. DownloadTaskFragment sends transfer,
 * content-change and scan callbacks through a background handler and publishProgress into a small
 * state machine. Results leave through setResult and, when the intent asks for it, a local
 * broadcast sent from finish.
 */
package application.com.bridatix.asp.oldslpfui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferInfo;
import platform.com.bridatix.asp.filetransfer.FileTransferListener;
import platform.com.bridatix.asp.filetransfer.FileTransferManager;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerImpl;
import platform.com.bridatix.asp.filetransfer.FileTransferTask;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.ui.BasicDialogBuilderSLPF;
import platform.com.bridatix.asp.ui.BasicDialogListenerSLPF;
import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;
import platform.com.bridatix.asp.util.HandlerFactorySLPF;
import platform.com.bridatix.asp.util.MFLStorageManagerSLPF;
import platform.com.bridatix.asp.util.MinimumRunningTimeAsyncTask;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

import uicommon.com.bridatix.asp.ui.AsyncTaskFragment;
import uicommon.com.bridatix.asp.ui.AsyncTaskWatcherDialogFragment;
import uicommon.com.bridatix.asp.util.Log;

public class DownloadActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(DownloadActivity.class);
    /**
     * Number of files the dialogs report. It is set in onCreate by setCntOfFileToDownload and read
     * by DownloadProgressDialogFragment. Because it is static, it is shared by every instance of
     * this activity and its nested fragments. It is only recomputed when the activity starts
     * without saved state.
     */
    private static int fileCntToDownload = 0;
    public static final boolean USE_SYNCDONE_FOR_DOWNLOAD_COMPLETE = false;
    /**
     * Extras of the successful result, kept so finish() can copy them into the broadcast. It stays
     * null on every cancel path.
     */
    private Intent resultData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be chosen before any dialog is built, so it is set straight after
        // super.onCreate. The intent flag takes priority over the light or dark model setting.
        boolean isUiAppTheme = getIntent().getBooleanExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", false);

        if (isUiAppTheme) {
            setTheme(R.style.ASP_Theme_Transparent_Exported);
        } else if (IASPApplication2.IS_WHITE_THEME_MODEL) {
            setTheme(R.style.SLPF_Theme_Transparent_Exported_Light);        //set sLink theme.
        } else { // Dark theme
            setTheme(R.style.SLPF_Theme_Transparent_Exported);            //set sLink theme.
        }

        // On a fresh start only. After recreation the fragment manager brings back whichever
        // dialog was showing, so creating another one here would stack a second dialog.
        if (savedInstanceState == null) {
            // The count must be ready before the download dialog is created, because that dialog
            // formats its text from it.
            setCntOfFileToDownload(getMediaSet());
            Log.i("INFO", "DownloadModal created");
            // The preparing dialog's createAsyncTaskFragment supplies a ProgressTaskFragment,
            // which decides whether anything needs downloading.
            PreparingDialogFragment preparingDialogFragment = new PreparingDialogFragment();
            preparingDialogFragment.show(getFragmentManager(), "preparing");
        }
    }

    /**
     * Success, cancel and error paths all end in finish(), so overriding it lets each of them
     * notify in-process listeners when the caller set broadcastResults. The broadcast goes out
     * before super.finish().
     */
    @Override
    public void finish() {
        if (getIntent().getBooleanExtra("broadcastResults", false)) {
            Intent broadcastIntent = new Intent("com.samsung.android.sdk.slinkcloud.DOWNLOAD_RESULT_BROADCAST_ACTION");
            // On cancel resultData is still null, so the broadcast carries no uris or paths
            // extras. Receivers can use that absence to tell a cancel from a result.
            if (resultData != null) {
                broadcastIntent.putExtras(resultData);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        super.finish();
    }

    /**
     * Fills fileCntToDownload. For a file-list Uri the count is simply the number of ids, so three
     * ids give 3. Otherwise the set is queried row by row, and only rows whose device is web
     * storage are counted. For example, two web storage rows and one local row give 2. The field
     * is reset to zero first, so a missing id array leaves 0.
     */
    private void setCntOfFileToDownload(CloudGatewayMediaSet mediaSet) {
        fileCntToDownload = 0;
        Log.d("INFO", "DownloadActivity::setCntOfFileToDownload(), mediaSet = " + mediaSet);
        if (CloudGatewayMediaStore.FileBrowser.FileList.isFileListUri(mediaSet.getUri())) {
            Log.d("INFO", "DownloadActivity::setCntOfFileToDownload(), mediaSet Uri is fileListUri");
            String[] ids = mediaSet.getIds();
            if (ids != null) {
                fileCntToDownload = ids.length;
            }
        } else {
            CloudGatewayMediaSetHelper slinkMediaSetHelper = new CloudGatewayMediaSetHelper();
            slinkMediaSetHelper.runQueries(getContentResolver(), mediaSet, null,
                    new CloudGatewayMediaSetHelper.CursorRowHandler() {
                        @Override
                        public boolean handleCursorRow(Cursor cursor) {
                            // Each row's device is looked up in the shared data model by its
                            // device_id column. Returning true keeps the helper iterating, so
                            // every row is counted.
                            int device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
                            Log.d("INFO", "DownloadActivity::handleCursorRow(), device_id = " + device_id);
                            if (DataModelSLPF.getInstance().getDeviceById(device_id).getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
                                fileCntToDownload++;
                            }

                            return true;
                        }
                    });
        }
        Log.d("INFO", "DownloadActivity::setCntOfFileToDownload(), fileCntToDownload = " + fileCntToDownload);
    }

    /**
     * Resolves the item set with three fallbacks in turn: the SDK's own intent encoding, then a
     * parcelable mediaSet extra, then a rowIds long array. Both task fragments call it again, so
     * each rebuilds the set from the same intent instead of sharing one object.
     */
    private CloudGatewayMediaSet getMediaSet() {
        CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromIntent(getIntent());
        if (mediaSet == null) {
            mediaSet = getIntent().getParcelableExtra("mediaSet");
        }
        if (mediaSet == null) {
            long[] rowIds = getIntent().getLongArrayExtra("rowIds");
            mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(rowIds);
        }
        return mediaSet;
    }

    /**
     * Packs the two lists into parallel arrays under uris and paths, so index i in one matches
     * index i in the other. Empty lists still give RESULT_OK, with empty arrays.
     */
    private void sendResult(List<Uri> localUris, List<String> localPaths) {
        Intent intent = new Intent();
        // Uri implements Parcelable, so the list can be stored as a Parcelable array extra.
        Parcelable[] uris = localUris.toArray(new Parcelable[localUris.size()]);
        intent.putExtra("uris", uris);
        String[] paths = localPaths.toArray(new String[localPaths.size()]);
        intent.putExtra("paths", paths);
        resultData = intent;
        // The same Intent is stored in resultData for the broadcast before finish() reads it.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void sendResultCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows an indeterminate progress dialog while ProgressTaskFragment checks for local copies.
     * It then hands off either to the download dialog or to a direct result.
     */
    public static class PreparingDialogFragment extends AsyncTaskWatcherDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.popup_preparing_to_open));
            // A touch outside does not close it, but back still cancels. That reaches onCancel,
            // which returns RESULT_CANCELED.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
            ProgressTaskFragment taskFragment = (ProgressTaskFragment) asyncTaskFragment;
            // State callbacks can arrive before the check ends. Only the complete flag, set in
            // onPostExecute, triggers the hand-off.
            if (taskFragment.complete) {
                dismiss();
                // A single missing item sends the whole set to download, including items already
                // found locally. The partly filled local lists are then not used.
                if (taskFragment.foundRemoteMedia) {
                    // start download
                    DownloadProgressDialogFragment downloadProgressDialogFragment = new DownloadProgressDialogFragment();
                    downloadProgressDialogFragment.show(getFragmentManager(), "downloadProgress");
                } else {
                    // send local
                    ((DownloadActivity) getActivity()).sendResult(taskFragment.localUris, taskFragment.localPaths);
                }
            }
        }

        @Override
        protected AsyncTaskFragment createAsyncTaskFragment() {
            return new ProgressTaskFragment();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            ((DownloadActivity) getActivity()).sendResultCanceled();
            super.onCancel(dialog);
        }
    }

    /**
     * Shows determinate download progress and reacts to each state DownloadTaskFragment publishes.
     * Errors turn into a message dialog whose OK ends the activity as cancelled; completion
     * returns the scanned Uris and paths.
     */
    public static class DownloadProgressDialogFragment extends AsyncTaskWatcherDialogFragment implements BasicDialogListenerSLPF {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final TypedValue colorValue = new TypedValue();
            int[] attr = new int[]{R.attr.is_ui_theme};

            // Reads the is_ui_theme attribute, defaulting to false, and recycles the array
            // straight away. When the flag is true, the buttons of the finished dialog are
            // recoloured.
            TypedArray a = getActivity().obtainStyledAttributes(colorValue.data, attr);

            boolean isUITheme = a.getBoolean(0, false);
            a.recycle();

            String title = getActivity().getIntent().getStringExtra("title");
            String downloadingText = getActivity().getIntent().getStringExtra("downloadingText");

            // One file always uses the fixed single-file string. With more than one, the caller's
            // downloadingText is used as a format string, falling back to the built-in n-files
            // string, and the count is the only argument: with 4 files, 4 is passed in. With zero
            // files the caller's text is kept unchanged, or the layout's own text remains if there
            // is none.
            if (fileCntToDownload == 1) {
                downloadingText = getString(R.string.popup_download_one_file);
            } else if (fileCntToDownload > 1) {
                downloadingText = String.format(downloadingText != null ? downloadingText : getString(R.string.popup_download_n_files), fileCntToDownload);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent because the dialog becomes the view's container once it is
            // passed to setView.
            View root = inflater.inflate(R.layout.download_dialog, null, false);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(root);
            // Being cancelable means back and the Cancel button both go through onCancel, which
            // finishes the activity as cancelled.
            builder.setCancelable(true);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    logger.trace("cancel clicked");
                    dialog.cancel();
                }
            });


            // Title and text are applied only when non-empty, so a missing extra leaves the
            // dialog's and layout's defaults in place.
            if (StringUtils.isNotEmpty(title)) builder.setTitle(title);
            if (StringUtils.isNotEmpty(downloadingText)) {
                TextView text = (TextView) root.findViewById(R.id.transfer_text);
                text.setText(downloadingText);
            }

            AlertDialog dialog = builder.create();

            if (isUITheme) {
                UiUtilsSLPF.setDialogButtonTextColor(dialog, getActivity().getResources());
            }

            return dialog;
        }

        /**
         * Builds a similar dialog from the download_dialog_uiapp layout for a given context. It
         * does no theme lookup, does not recolour the buttons and does not apply the file count.
         */
        private Dialog buildCustomDialog(Context context, String title, String downloadingText) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View root = inflater.inflate(R.layout.download_dialog_uiapp, null, false);
            builder.setView(root);
            builder.setCancelable(true);

            if (StringUtils.isNotEmpty(title)) builder.setTitle(title);
            if (StringUtils.isNotEmpty(downloadingText)) {
                TextView text = (TextView) root.findViewById(R.id.transfer_text);
                text.setText(downloadingText);
            }

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    logger.trace("cancel clicked");
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();

            return dialog;
        }

        /**
         * Cancel sets RESULT_CANCELED on the activity directly instead of calling
         * sendResultCanceled. finish() still sends the broadcast if one was requested, without
         * extras.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            logger.trace("onCancel");
            super.onCancel(dialog);
            // The fragment can already be detached when the cancel arrives, and getActivity() then
            // returns null.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }

        @Override
        public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
            DownloadTaskFragment taskFragment = (DownloadTaskFragment) asyncTaskFragment;
            switch (taskFragment.state) {
                // Every error removes the task fragment and shows a one-button message. For the
                // device-full case too, its result comes back to onDialogResult with the
                // download-error title id as the request code.
                case ERROR_DEVICE_FULL:
                    taskFragment.remove(getFragmentManager());
                    new BasicDialogBuilderSLPF().setTitle(R.string.not_enough_storage).setMessage(R.string.popup_not_enough_space_body)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok_2)
                            .showForResult(this, R.string.popup_title_download_error, String.valueOf(R.string.popup_title_download_error));
                    break;
                case ERROR_FATAL:
                case ERROR_RETRYABLE:
                    taskFragment.remove(getFragmentManager());
                    new BasicDialogBuilderSLPF().setTitle(R.string.popup_title_download_error).setMessage(R.string.popup_body_download_error)
                            .setCancelable(true).setPositiveButton(R.string.ok_2)
                            .showForResult(this, R.string.popup_title_download_error, String.valueOf(R.string.popup_title_download_error));
                    break;
                case DOWNLOADING:
                    // Progress is treated as a percentage from 0 to 100. With 5 files at 50
                    // percent, n = 5 * 50 / 100 = 2 under integer division, so the label reads
                    // 2/5. Multiplying before dividing keeps small percentages from truncating to
                    // zero too early.
                    int progress = taskFragment.getProgress();
                    ProgressBar progressBar = (ProgressBar) getDialog().findViewById(R.id.transfer_progress);
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                    if (fileCntToDownload > 1) {
                        int n = (fileCntToDownload * progress / 100);
                        TextView TV = (TextView) getDialog().findViewById(R.id.transfer_files_count);
                        TV.setText(n + "/" + fileCntToDownload);
                    }
                    TextView text = (TextView) getDialog().findViewById(R.id.transfer_progress_text);
                    if (text != null) {
                        text.setText(progress + "%");
                    }
                    break;
                // Once the transfer stops reporting progress, the header text is rebuilt from the
                // built-in strings only, so any caller-supplied downloadingText is replaced. With
                // zero files the n-files string is shown as stored, without formatting.
                case SCANNING:
                    String downloadingText = getString(R.string.popup_download_n_files);
                    if (fileCntToDownload == 1) {
                        downloadingText = getString(R.string.popup_download_one_file);
                    } else if (fileCntToDownload > 1) {
                        downloadingText = String.format(downloadingText, fileCntToDownload);
                    }
                    TextView textCr = (TextView) getDialog().findViewById(R.id.transfer_text);

                    if (textCr != null) {
                        textCr.setText(downloadingText);
                    }
                    break;

                // The task fragment is removed and the dialog dismissed before sendResult, because
                // sendResult finishes the activity.
                case COMPLETE:
                    taskFragment.remove(getFragmentManager());
                    dismiss();
                    ((DownloadActivity) getActivity()).sendResult(taskFragment.scannedUris, taskFragment.scannedPaths);
                    break;
            }
        }

        @Override
        protected DownloadTaskFragment createAsyncTaskFragment() {
            return new DownloadTaskFragment();
        }

        /**
         * Only the positive button of an error message ends the activity, with RESULT_CANCELED.
         * Any other outcome leaves the activity running.
         */
        @Override
        public void onDialogResult(int requestCode, int which, Bundle b) {
            if ((requestCode == R.string.popup_title_download_error || requestCode == R.string.not_enough_storage) && which == Dialog.BUTTON_POSITIVE) {
                dismiss();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }
    }

    /**
     * Decides in the background whether each item of the set already exists on this device. It
     * collects a content or file Uri and a path for every local item and stops at the first one
     * that is not local.
     */
    public static class ProgressTaskFragment extends AsyncTaskFragment {
        /**
         * Filled on the background thread. The dialog reads it only after complete has been set on
         * the main thread.
         */
        private final List<Uri> localUris = new ArrayList<Uri>();
        private final List<String> localPaths = new ArrayList<String>();
        /**
         * Set when any row is not on this device or is not present with the right size. It makes
         * the preparing dialog start the download.
         */
        private boolean foundRemoteMedia = false;
        private boolean complete = false;

        @Override
        protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
            // The media set and resolver are captured here, while the fragment is attached, so the
            // background body never calls getActivity().
            final CloudGatewayMediaSet mediaSet = ((DownloadActivity) getActivity()).getMediaSet();
            final ContentResolver contentResolver = getActivity().getContentResolver();
            return new MinimumRunningTimeAsyncTask<Bundle, Void, Void>(1, TimeUnit.SECONDS) {
                @Override
                protected Void doInBackgroundInner(Bundle... bundleArray) {
                    final CloudGatewayMediaSetHelper slinkMediaSetHelper = new CloudGatewayMediaSetHelper();
                    // File-list sets are documents checked against files on disk; any other set is
                    // media checked through its device id.
                    boolean isDocument = CloudGatewayMediaStore.FileBrowser.FileList.isFileListUri(mediaSet.getUri());
                    if (!isDocument) {
                        // Column order fixes the indexes read below: 0 is the data path, 1 the
                        // source media id, 2 the media type and 3 the device id.
                        String[] projection = new String[]{
                                "_data",
                                "source_media_id",
                                "media_type",
                                "device_id",};
                        slinkMediaSetHelper.runQueries(contentResolver, mediaSet, projection, new CloudGatewayMediaSetHelper.CursorRowHandler() {
                            @Override
                            public boolean handleCursorRow(Cursor cursor) {
                                String data = cursor.getString(0);
                                long id = cursor.getLong(1);
                                int mediaType = cursor.getInt(2);
                                int nDevId = cursor.getInt(3);
                                Uri uri = null;
                                // device id 1 is the local device
                                if (nDevId != 1) {
                                    // found remote - exit early
                                    foundRemoteMedia = true;
                                    return false;
                                }
                                // Media types 1, 2 and 3 select the image, audio and video tables,
                                // and anything else selects the generic files table. The source id
                                // is then appended, so id 42 of type 1 becomes the images table
                                // Uri ending in /42.
                                switch (mediaType) {
                                    case 1:
                                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                        break;
                                    case 2:
                                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                        break;
                                    case 3:
                                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                        break;

                                    default:
                                        uri = MediaStore.Files.getContentUri("external");
                                        break;
                                }
                                if (nDevId == 1) {
                                    Uri singleUri = ContentUris.withAppendedId(uri, id);
                                    localPaths.add(data);
                                    localUris.add(singleUri);
                                }
                                return true;
                            }
                        });
                    } else {
                        // Default folder for cached documents, used when a row has no usable local
                        // path.
                        final File storageFilesDirectory = MFLStorageManagerSLPF.getStorageFilesDirectory(false);
                        // Only index 1 (display name), 3 (size) and 4 (local data path) are read
                        // below.
                        String[] docProjection = new String[]{
                                "document_id",
                                "_display_name",
                                "home_sync_flags",
                                "_size",
                                "local_data"};
                        slinkMediaSetHelper.runQueries(contentResolver, mediaSet, docProjection, new CloudGatewayMediaSetHelper.CursorRowHandler() {
                            @Override
                            public boolean handleCursorRow(Cursor cursor) {
                                // size is the expected byte length. A copy of a different length,
                                // for example 900 bytes against 1000, is treated as absent, just
                                // like a missing file.
                                long size = cursor.getLong(3);
                                String path = cursor.getString(4);
                                File file;
                                // A stored path counts only if it contains /storage/emulated/.
                                // Otherwise the file is looked for by its display name in the
                                // storage files folder.
                                if (TextUtils.isEmpty(path) || path.indexOf("/storage/emulated/") < 0) {
                                    // use default file if we dont have a path
                                    file = new File(storageFilesDirectory, cursor.getString(1));
                                } else {
                                    file = new File(path);
                                }

                                // Second chance: the cursor's extras may hold a folder path, in
                                // which case the file is the display name inside that folder.
                                if (!file.exists() || file.length() != size) {
                                    path = cursor.getExtras().getString("path");
                                    if (!TextUtils.isEmpty(path) && path.indexOf("/storage/emulated/") >= 0) {
                                        file = new File(path, cursor.getString(1));
                                    }
                                }

                                // Check for file existence and matching size. Start download if not.
                                if (!file.exists() || file.length() != size) {
                                    // start download
                                    foundRemoteMedia = true;
                                    return false;
                                }

                                // At this point we have the file regardless of it being in the cache
                                // or not. File exists in the given location. All that's left is to
                                // see if we can figure out the content Uri or if we need to just use
                                // a file Uri.

                                path = file.getAbsolutePath();
                                // A MediaStore content Uri is preferred. A file Uri is the
                                // fallback when the file is not indexed as an image, audio or
                                // video.
                                Uri singleUri = getContentUriFromPath(contentResolver, path);
                                localPaths.add(path);
                                localUris.add(singleUri != null ? singleUri : Uri.fromFile(file));

                                return true;
                            }

                            // Finds the path in the MediaStore files table by its DATA column. For
                            // the first match of type 1, 2 or 3, it builds that table's Uri with
                            // the row id. Any other type, no match or a null cursor gives null.
                            private Uri getContentUriFromPath(ContentResolver contentResolver, String path) {
                                Uri contentUri = null;
                                Cursor mediaStoreCursor = contentResolver.query(
                                        MediaStore.Files.getContentUri("external"),
                                        new String[]{
                                                MediaStore.Files.FileColumns._ID,
                                                MediaStore.Files.FileColumns.MEDIA_TYPE
                                        },
                                        MediaStore.Files.FileColumns.DATA + "=?",
                                        new String[]{path},
                                        null);

                                if (mediaStoreCursor != null) {
                                    if (mediaStoreCursor.moveToFirst()) {
                                        int id = mediaStoreCursor.getInt(0);
                                        int mediaType;
                                        try {
                                            mediaType = mediaStoreCursor.getInt(1);
                                        } catch (Exception e) {
                                            // MediaStore.Files.FileColumns.MEDIA_TYPE has not always contained an integer value.
                                            logger.warn("MEDIA_TYPE column for file does not contain an integer value. path=" + path);
                                            // The cursor is closed before this early return so it
                                            // is released on this path as well.
                                            mediaStoreCursor.close();
                                            return null;
                                        }
                                        Uri mediaStoreUri = null;
                                        switch (mediaType) {
                                            case 1:
                                                mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                break;
                                            case 2:
                                                mediaStoreUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                break;
                                            case 3:
                                                mediaStoreUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                                break;
                                        }

                                        if (mediaStoreUri != null) {
                                            contentUri = Uri.withAppendedPath(mediaStoreUri, String.valueOf(id));
                                        }
                                    }
                                    mediaStoreCursor.close();
                                }

                                return contentUri;
                            }
                        });
                    }
                    return null;
                }

                // Runs on the main thread once the check ends, whether or not remote media was
                // found, so the watcher always gets a final callback.
                @Override
                protected void onPostExecute(Void aVoid) {
                    complete = true;
                    notifyStateChanged();
                }
            };
        }
    }

    /**
     * Runs one download of the media set and follows it through the State machine. state and
     * progress are written only inside Runnables executed by onProgressUpdate on the main thread,
     * while the scanned lists are filled on the handler thread.
     */
    public static class DownloadTaskFragment extends AsyncTaskFragment {
        /**
         * The usual path is INITIAL, DOWNLOADING, SCANNING, COMPLETE. The error states come from
         * transfer callbacks, a failed scan or a setup failure.
         */
        enum State {
            INITIAL, ERROR_DEVICE_FULL, ERROR_RETRYABLE, ERROR_FATAL, SCANNING, COMPLETE, DOWNLOADING
        }

        /**
         * Session of the active transfer, used by onCancelled to cancel it. It is null until setup
         * succeeds.
         */
        private String sessionId;
        private int progress;
        private State state = State.INITIAL;
        /**
         * Kept across createAsyncTask calls, so a task created again finds the existing manager
         * and transfer and retries that session instead of starting another download.
         */
        private FileTransferManager fileTransferManager;
        private FileTransferTask fileTransferTask;
        private final List<Uri> scannedUris = new ArrayList<Uri>();
        private final List<String> scannedPaths = new ArrayList<String>();
        /**
         * Background handler created lazily inside doInBackground. All listener callbacks run on
         * it, and its looper is quit in onDestroy.
         */
        private Handler handler;
        /**
         * One fixed listener is handed to download(), and each run of the task sets or clears its
         * real target. That way the transfer manager only ever holds this instance.
         */
        final DelegatingOnScanCompletedListener scanListener = new DelegatingOnScanCompletedListener();

        /**
         * Holds scan callbacks until a delegate is set, so a scan that finishes before setDelegate
         * runs waits instead of being lost. await releases the lock while waiting; an interrupt
         * drops that callback.
         */
        private static class DelegatingOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
            private MediaScannerConnection.OnScanCompletedListener delegate;
            private final Lock delegateLock = new ReentrantLock();
            private final Condition delegateChangedCondition = delegateLock.newCondition();

            @Override
            public void onScanCompleted(String path, Uri uri) {
                delegateLock.lock();
                try {
                    // The loop rechecks after every wake-up, because the delegate may have been
                    // set back to null by then.
                    while (delegate == null) {
                        try {
                            delegateChangedCondition.await();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // The delegate is called while the lock is held, so setDelegate blocks until a
                    // callback already in progress returns.
                    delegate.onScanCompleted(path, uri);
                } finally {
                    delegateLock.unlock();
                }
            }

            public void setDelegate(MediaScannerConnection.OnScanCompletedListener delegate) {
                delegateLock.lock();
                try {
                    this.delegate = delegate;
                    // Wakes every waiting scan thread, not just one, because several files can
                    // finish scanning before a delegate appears.
                    delegateChangedCondition.signalAll();
                } finally {
                    delegateLock.unlock();
                }
            }
        }

        public String getSessionId() {
            return sessionId;
        }

        /**
         * Percentage from the most recent in-progress transfer callback; 0 before any has arrived.
         */
        public int getProgress() {
            return progress;
        }

        /**
         * Called for every run of the task. It resets state but keeps the handler, manager and
         * transfer from earlier runs.
         */
        @Override
        protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
            state = State.INITIAL;
            // The application context outlives the activity, so it stays valid for registering and
            // later unregistering the content observer.
            final Context context = getActivity().getApplicationContext();
            if (fileTransferManager == null) {
                fileTransferManager = new FileTransferManagerImpl(context, true);
            }
            return new AsyncTask<Bundle, Runnable, Void>() {

                private ContentObserver contentObserver;
                private FileTransferListener fileTransferListener;
                // Opened in the finally block once setup ends, whether it succeeded or failed.
                // Every callback waits on it, so none reads fileTransferTask or publishes before
                // setup is done.
                private final CountDownLatch initializedLatch = new CountDownLatch(1);
                // Keeps doInBackground blocked until cleanup() counts it down. The task therefore
                // stays running through the whole transfer and scan, and onPostExecute never comes
                // first.
                private final CountDownLatch completeLatch = new CountDownLatch(1);

                @Override
                protected Void doInBackground(Bundle... bundleArray) {
                    // If the handler factory is interrupted, the run ends with ERROR_FATAL before
                    // any listener or observer is registered.
                    if (handler == null) {
                        try {
                            handler = HandlerFactorySLPF.getInstance().start(null);
                        } catch (InterruptedException e) {
                            logger.warn("Interrupted while trying to create a handler", e);
                            publishProgress(new Runnable() {
                                @Override
                                public void run() {
                                    state = State.ERROR_FATAL;
                                }
                            });
                            return null;
                        }
                    }
                    fileTransferListener = new FileTransferListener() {
                        @Override
                        public void transferStateChanged(final FileTransferInfo fileTransferInfo) {
                            // Transfer callbacks are moved onto the handler thread, where they
                            // wait for setup and then pass the change to the main thread through
                            // publishProgress.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        initializedLatch.await();
                                    } catch (InterruptedException e) {
                                        logger.warn("Interrupted while waiting for initialization to complete", e);
                                        return;
                                    }
                                    publishProgress(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Errors are ranked: device full first, then
                                                // retryable, otherwise fatal. Without an error, an
                                                // in-progress report sets DOWNLOADING and copies the
                                                // percentage. A finished transfer moves INITIAL or
                                                // DOWNLOADING to SCANNING and leaves error states
                                                // and COMPLETE untouched.
                                                if (fileTransferInfo.isErrorOccurred()) {
                                                    if (fileTransferInfo.isDeviceFull()) {
                                                        state = State.ERROR_DEVICE_FULL;
                                                    } else {
                                                        if (fileTransferInfo.isRetryable()) {
                                                            state = State.ERROR_RETRYABLE;
                                                        } else {
                                                            state = State.ERROR_FATAL;
                                                        }
                                                    }
                                                } else {
                                                    if (fileTransferInfo.isInProgress()) {
                                                        state = State.DOWNLOADING;
                                                        progress = fileTransferInfo.getProgress();
                                                    } else {
                                                        if (state == State.INITIAL || state == State.DOWNLOADING) {
                                                            state = State.SCANNING;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                logger.warn("Changing DownStatus Err", e);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    fileTransferManager.registerListener(fileTransferListener);
                    // Runs on the handler thread and watches the whole content tree, including
                    // descendants. While in SCANNING, each change runs checkComplete again, so
                    // completion is not tied only to scan callbacks.
                    contentObserver = new ContentObserver(handler) {

                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            try {
                                initializedLatch.await();
                            } catch (InterruptedException e) {
                                logger.warn("Interrupted while waiting for initialization to complete", e);
                                return;
                            }
                            if (state == State.SCANNING) {
                                checkComplete();
                            }
                        }
                    };
                    context.getContentResolver().registerContentObserver(ASPMediaStore.buildContentUri(""), true,
                            contentObserver);
                    try {
                        // An existing transfer means the task was created again, and that session
                        // is retried. Only when there is none does a new download start, using the
                        // caller's transferOptions extra.
                        if (fileTransferTask != null) {
                            logger.debug("retrying download");
                            fileTransferManager.retry(fileTransferTask.getSessionId());
                        }

                        if (fileTransferTask == null) {
                            logger.debug("starting new download");
                            CloudGatewayMediaSet mediaSet = ((DownloadActivity) getActivity()).getMediaSet();
                            CloudGatewayFileTransferUtils.TransferOptions options = getActivity().getIntent().getParcelableExtra(
                                    "transferOptions");
                            fileTransferTask = fileTransferManager.download(mediaSet, scanListener, options);
                        }

                        // The delegate is set after download() has started. Scans that finish
                        // earlier wait in DelegatingOnScanCompletedListener until this call.
                        scanListener.setDelegate(new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path, final Uri uri) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            initializedLatch.await();
                                        } catch (InterruptedException e) {
                                            logger.warn("Interrupted while waiting for initialization to complete", e);
                                            return;
                                        }
                                        logger.debug("onScanCompleted {}, {}", path, uri);
                                        // A null Uri means the scan failed, and the whole run
                                        // becomes ERROR_FATAL.
                                        if (uri == null) {
                                            logger.warn("Scanning failed for file " + path);
                                            publishProgress(new Runnable() {
                                                @Override
                                                public void run() {
                                                    state = State.ERROR_FATAL;
                                                }
                                            });
                                        } else {
                                            // Files are added in the order their scans finish, so
                                            // the returned order may differ from the order of the
                                            // set.
                                            scannedUris.add(uri);
                                            scannedPaths.add(path);
                                            checkComplete();
                                        }
                                    }
                                });
                            }

                        });

                        sessionId = fileTransferTask.getSessionId();

                        // This update is queued before initializedLatch opens, so it runs ahead of
                        // any callback's update. The INITIAL check leaves state alone if it has
                        // already moved on.
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                if (state == State.INITIAL) {
                                    state = State.DOWNLOADING;
                                }
                            }
                        });

                    } catch (Exception e) {
                        logger.warn("transferFiles: Exception: ", e);
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                state = State.ERROR_FATAL;
                            }
                        });
                        cleanup();
                    } finally {
                        // Opened even on failure, so callbacks already waiting can go ahead rather
                        // than block their thread.
                        initializedLatch.countDown();
                    }
                    try {
                        completeLatch.await();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Runnable... updateArray) {
                    // Each publishProgress call passes exactly one Runnable, so only the first is
                    // taken. It runs on the main thread before the watcher is told.
                    Runnable runnable = updateArray[0];
                    runnable.run();
                    notifyStateChanged();
                }

                @Override
                protected void onCancelled(Void result) {
                    cleanup();
                    fileTransferManager.cancel(sessionId, false);
                }

                // Completion is reached once scanned files plus the files the transfer reported as
                // not found reach the total. For example, 5 files with 1 not found complete after
                // 4 scans, since 4 + 1 >= 5. Cleanup runs first, and then the COMPLETE update is
                // queued.
                private void checkComplete() {
                    if (scannedUris == null || fileTransferTask == null) {
                        logger.error("DownloadTaskFragment: null error scannedUris-null=" + (scannedUris == null) + " fileTransferTask-null="
                                + (fileTransferTask == null));
                        return;
                    }
                    if ((scannedUris.size() + fileTransferTask.getNumberOfNotFoundFiles()) >= fileTransferTask.getNumberOfFiles()) {
                        cleanup();
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                state = State.COMPLETE;
                            }
                        });
                    }
                }

                // Stops every callback source: the observer, the transfer listener and the scan
                // delegate. Clearing the delegate makes later scan callbacks wait in the
                // delegating listener. Counting down completeLatch lets doInBackground return.
                private void cleanup() {
                    logger.debug("DownloadTaskFragment cleaning up");
                    if (contentObserver != null) {
                        context.getContentResolver().unregisterContentObserver(contentObserver);
                    }
                    if (fileTransferListener != null) {
                        fileTransferManager.unregisterListener(fileTransferListener);
                    }
                    scanListener.setDelegate(null);
                    completeLatch.countDown();
                }

            };
        }

        @Override
        public void onDestroy() {
            if (handler != null) {
                handler.getLooper().quit();
            }
            super.onDestroy();
        }
    }
}
