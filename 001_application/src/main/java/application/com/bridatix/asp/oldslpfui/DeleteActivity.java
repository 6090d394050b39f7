/*
 * Carries out a delete request handed over in the launching Intent: it asks the user to confirm,
 * deletes the items on a background task, shows progress and finishes with a result code.
 * onWindowFocusChanged shows the confirmation once, or goes straight to doDelete, and
 * onDialogResult calls doDelete after a positive answer. doDelete shows
 * DeleteProgressDialogFragment, whose DeleteTaskFragment runs an AsyncTask. That task deletes
 * file-browser ids one command at a time, or media rows through delete tasks chosen per media
 * type. The task fragment stores progress through its IDeleteProgress callbacks and calls
 * notifyStateChanged, and the dialog reads those fields to update its views or to set the result
 * and finish.
 */
package application.com.bridatix.asp.oldslpfui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.media.DeleteAudioMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteDocumentMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteImageMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteVideoMediaAsyncTask;
import platform.com.bridatix.asp.media.IDeleteProgress;
import platform.com.bridatix.asp.ui.BasicDialogBuilderSLPF;
import platform.com.bridatix.asp.ui.BasicDialogListenerSLPF;
import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;

import uicommon.com.bridatix.asp.ui.AsyncTaskFragment;
import uicommon.com.bridatix.asp.ui.AsyncTaskWatcherDialogFragment;
import uicommon.com.bridatix.asp.util.Log;

public class DeleteActivity extends Activity implements BasicDialogListenerSLPF {
    /**
     * Compared for equality against the intent's whole flags value in onCreate, not tested as a
     * bit mask.
     */
    public static final int USE_FULL_WINDOW_FLAG = 1009;

    private static final Logger logger = LoggerFactory.getLogger(DeleteActivity.class);

    private static final String SHOWED_CONFIRMATION_DIALOG = "showedConfirmationDialog";
    private static final String INDETERMINATE_ARG = "indeterminate";
    /**
     * Set once the confirmation step has run. It is saved and restored on recreation so that a
     * rebuilt activity does not prompt again.
     */
    private boolean showedConfirmationDialog = false;
    private String strCustomTitle = null;
    /**
     * When this is true and hideProgressMode is false, the confirmation is skipped and deletion
     * starts at first focus.
     */
    private boolean hideDlgMode = false;
    private boolean hideProgressMode = false;
    /**
     * Number of selected items taken from the intent; a value above 1 switches the prompt to the
     * plural message.
     */
    private int selectionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        strCustomTitle = intent.getStringExtra("TITLE");
        hideDlgMode = intent.getBooleanExtra("SHOWDLG", false);
        hideProgressMode = intent.getBooleanExtra("SHOWPROGRESS", false);
        selectionCount = intent.getIntExtra(
            "com.samsung.android.slinkcloud.DELETE_NUM", 0);

        setTheme(R.style.ASP_Theme_Transparent_Exported);
        // When UiUtils.isLOrLater() holds, the translucent status bar is replaced by one drawn in
        // the app's status bar color.
        if (UiUtils.isLOrLater()) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_basic_bg_color));
        }

        // Only an exact match goes fullscreen, so any extra flag bit on the intent prevents it.
        if (intent.getFlags() == USE_FULL_WINDOW_FLAG) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOWED_CONFIRMATION_DIALOG, showedConfirmationDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and before the window gains focus, so the restored flag is
        // already set when onWindowFocusChanged checks it.
        showedConfirmationDialog = savedInstanceState.getBoolean(SHOWED_CONFIRMATION_DIALOG);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Use the following flag so we only do this once... even if
            // onWindowFocusChanged is called again. (It is called
            // multiple times.)
            if (!showedConfirmationDialog) {
                showedConfirmationDialog = true;

                // Deletion starts without asking only when hideDlgMode is set and hideProgressMode
                // is not; every other combination shows the confirmation first.
                if (hideDlgMode && !hideProgressMode)
                    doDelete();
                else {
                    int messageID = R.string.edit_mode_delete_popup;
                    if ((getIntent() != null)) {
                        // Read as an int extra and widened to long. A missing extra gives 0, and 0
                        // or a negative id keeps the generic prompt.
                        long deviceID = getIntent().getIntExtra(
                            "com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", 0);
                        boolean useRecycleBin = getIntent().getBooleanExtra(
                            "com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", true);
                        // SPC devices get delete_prompt_confirm. PC devices get pc_noti_del_perm
                        // only when the recycle bin extra is false, and that extra defaults to
                        // true. All other devices keep edit_mode_delete_popup.
                        if (0 < deviceID) {
                            DataModelSLPF dm = DataModelSLPF.getInstance();
                            final DeviceSLPF device = dm.getDeviceById(deviceID);
                            if (device != null) {
                                if (device
                                    .isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC)) {
                                    messageID = R.string.delete_prompt_confirm;
                                } else if (device
                                    .isDevicePhysicalType(CloudGatewayDevicePhysicalType.PC)) {
                                    if (!useRecycleBin)
                                        messageID = R.string.pc_noti_del_perm;
                                }
                            }
                        }
                    }

                    BasicDialogBuilderSLPF slpfBuilder = new BasicDialogBuilderSLPF();
                    slpfBuilder.setNegativeButton(R.string.cancel);
                    slpfBuilder.setPositiveButton(R.string.edit_delete_text);
                    if (selectionCount > 1) { // for multiple selection
                        // Overrides any device-specific message: for example, a selectionCount of
                        // 3 formats edit_mode_files_delete_popup with 3.
                        messageID = R.string.edit_mode_files_delete_popup;
                        slpfBuilder.setMessage(getString(messageID, selectionCount));
                    } else {
                        slpfBuilder.setMessage(messageID);
                    }

                    // The request code R.string.edit_mode_delete_popup is the value onDialogResult
                    // matches. With no custom title, the code's string form is passed as the last
                    // argument instead.
                    if (TextUtils.isEmpty(strCustomTitle))
                        slpfBuilder.showForResult(this, R.string.edit_mode_delete_popup,
                                String.valueOf(R.string.edit_mode_delete_popup));
                    else
                        slpfBuilder.showForResult(this, R.string.edit_mode_delete_popup,
                                strCustomTitle);
                }
            }
        }
    }

    /**
     * Progress dialog for a running delete. It supplies its DeleteTaskFragment through
     * createAsyncTaskFragment and reacts to that fragment's state changes.
     */
    public static class DeleteProgressDialogFragment extends AsyncTaskWatcherDialogFragment {
        private TextView mFilesNameTextView;
        private TextView mFilesCountTextView;
        private ProgressBar mProgressBar;
        private TextView mProgressTextView;
        private DeleteTaskFragment mDeleteTaskFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back presses and outside touches cannot dismiss the dialog. The Cancel button calls
            // dialog.cancel(), which reaches onCancel below.
            setCancelable(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.delete_dialog, null, false);
            builder.setView(rootView);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logger.trace("cancel clicked");
                    dialog.cancel();
                }
            });
            String title = getString(R.string.delete_inprogress);
            if (StringUtils.isNotEmpty(title)) {
                builder.setTitle(title);
            }

            mFilesNameTextView = (TextView) rootView.findViewById(R.id.delete_filename);
            // The file name label starts empty and is filled from fileNames as progress arrives.
            String strfname = "";
            mFilesNameTextView.setText(strfname);

            mProgressBar = (ProgressBar) rootView.findViewById(R.id.delete_progress);
            mProgressBar.setIndeterminate(isIndeterminate());
            mProgressBar.setProgress(0);

            mFilesCountTextView = (TextView) rootView.findViewById(R.id.delete_files_count);
            mProgressTextView = (TextView) rootView.findViewById(R.id.delete_progress_text);
            mProgressTextView.setText("0%");

            AlertDialog dialog = builder.create();
            return dialog;
        }

        /**
         * Needs arguments that hold INDETERMINATE_ARG. doDelete always supplies them with false,
         * so the bar is determinate.
         */
        private boolean isIndeterminate() {
            Bundle arguments = getArguments();
            return arguments.getBoolean(INDETERMINATE_ARG);
        }

        @Override
        protected AsyncTaskFragment createAsyncTaskFragment() {
            // Kept in a field so that onCancel can stop the delete task.
            mDeleteTaskFragment = new DeleteTaskFragment();
            return mDeleteTaskFragment;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Stops the task, reports RESULT_CANCELED and closes the activity. Any exception
            // raised on the way is printed and swallowed.
            super.onCancel(dialog);
            try {
                if (mDeleteTaskFragment != null)
                    mDeleteTaskFragment.cancel();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
            DeleteTaskFragment deleteTaskFragment = (DeleteTaskFragment) asyncTaskFragment;
            int total;
            int progress;
            String fileName;
            String progressTxt;

            Log.i("INFO", "onAsyncTaskStateChanged=" + asyncTaskFragment);

            if (deleteTaskFragment.complete) {
                // Task completed; dismiss dialog
                dismiss();
                // Here total holds the number actually deleted, because onComplete overwrites it.
                // Zero deletions with a reported file name ends with RESULT_FIRST_USER.
                if (deleteTaskFragment.total == 0 && deleteTaskFragment.fileName != null) {
                    // we didn't delete any files at all
                    int rid;

                    // The toast uses the single-file wording only when exactly one deletion was
                    // expected.
                    if (deleteTaskFragment.numDeletes == 1) {
                        rid = R.string.toast_delete_1file_failed;
                    } else {
                        rid = R.string.toast_delete_files_failed;
                    }
                    String errorMsg = getResources().getString(rid);
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                    getActivity().setResult(Activity.RESULT_FIRST_USER);
                    getActivity().finish();
                } else if (deleteTaskFragment.total >= deleteTaskFragment.numDeletes
                        && deleteTaskFragment.fileName != null) {
                    // We deleted every file we tried to
                    if (deleteTaskFragment.getDeleteTask() != null) {
                        // Send the list of deleted files back
                        Intent intent = getActivity().getIntent();
                        // In this code only the media path assigns deleteTask. So only that path
                        // returns the deleted keys in EXTRA_DELETE_LIST on the launching intent,
                        // and the file-browser path returns a bare RESULT_OK.
                        intent.putExtra("EXTRA_DELETE_LIST",
                                deleteTaskFragment.getDeleteTask().getDeleteKeys());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                    getActivity().finish();
                } else {
                    // Reached for partial deletions or when no file name was reported. Examples
                    // are numDeletes 3 with total 2, or an empty media set (fileName null,
                    // numDeletes 1) that gives the single-file toast. Both end with
                    // RESULT_CANCELED.
                    int int2;
                    if (deleteTaskFragment.numDeletes == 1) {
                        int2 = R.string.toast_delete_1file_failed;
                    } else {
                        int2 = R.string.toast_delete_files_failed;
                    }
                    String errorMsg2 = getResources().getString(int2);
                    Toast.makeText(getActivity(), errorMsg2, Toast.LENGTH_LONG).show();
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            } else if (deleteTaskFragment.cancelled) {
                // A cancellation reported by the task closes both the dialog and the activity with
                // RESULT_CANCELED.
                dismiss();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else {
                Dialog dialog = getDialog();
                // The progress views are updated only for a dialog that is showing and has a
                // determinate bar.
                if ((dialog == null) || (mProgressBar == null) || (mProgressBar.isIndeterminate())) {
                    return;
                }

                total = deleteTaskFragment.total;
                progress = deleteTaskFragment.progress;
                if (mFilesNameTextView != null && deleteTaskFragment.fileNames != null) {
                    // progress counts the items already finished, so the label shows the last one
                    // processed. A progress of 0 leaves the label unchanged.
                    int index = progress - 1;
                    if ((index >= 0) && (index < deleteTaskFragment.fileNames.size())) {
                        fileName = deleteTaskFragment.fileNames.get(index);
                        mFilesNameTextView.setText(fileName);
                    }
                }

                mProgressBar.setMax(total);
                mProgressBar.setProgress(progress);

                // While the denominator is still 0, the expected count numDeletes is shown
                // instead, for example "0 / 5".
                progressTxt = progress + " / "
                        + (total > 0 ? String.valueOf(total) : deleteTaskFragment.numDeletes);
                if (mFilesCountTextView != null) {
                    mFilesCountTextView.setText(progressTxt);
                }

                if (total > 0 && mProgressTextView != null) {
                    // Integer percentage, computed only when total is positive: 2 of 3 gives 66%.
                    progressTxt = progress * 100 / total + "%";
                    mProgressTextView.setText(progressTxt);
                }
            }
        }
    }

    /**
     * Owns the delete AsyncTask and the progress state it reports. Each IDeleteProgress callback
     * stores values and, except setFileNames, calls notifyStateChanged so the watching dialog can
     * read the fields.
     */
    public static class DeleteTaskFragment extends AsyncTaskFragment implements IDeleteProgress {

        /**
         * First file name, set by setFileInfo. The dialog treats null as no deletion having been
         * set up.
         */
        private String fileName;
        /**
         * Number of items the task expects to delete, set by setFileInfo.
         */
        private int numDeletes;
        /**
         * Holds the denominator while the task runs, then is replaced in onComplete by the number
         * actually deleted.
         */
        private int total;
        private int progress;
        private boolean cancelled;
        private boolean complete;
        /**
         * Assigned only on the media path, where it ends up holding the delete task of the last
         * media type processed.
         */
        private DeleteMediaAsyncTask deleteTask;
        /**
         * Display names indexed by progress - 1. They come from the intent, from generated
         * placeholders or from setFileNames.
         */
        private ArrayList<String> fileNames;

        public DeleteMediaAsyncTask getDeleteTask() {
            return deleteTask;
        }

        @Override
        protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
            DeleteActivity deleteActivity = (DeleteActivity) getActivity();

            final Context applicationContext = deleteActivity.getApplicationContext();
            // The media set is built from the launching intent and captured, along with the
            // application context and the intent, for the background work.
            final CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromIntent(deleteActivity
                    .getIntent());

            final Intent finalIntent = deleteActivity.getIntent();
            return new AsyncTask<Bundle, Integer, Void>() {
                @Override
                protected Void doInBackground(Bundle... params) {
                    CloudGatewayMediaSetHelper helper = new CloudGatewayMediaSetHelper();

                    // Without a media set that carries a CloudGateway URI, the task returns
                    // without reporting progress or completion.
                    if (mediaSet == null || !mediaSet.isCloudGatewayUri()) {
                        logger.error("Unable perform delete. Unsupported mediaSet: {}",
                                mediaSet);
                        return null;
                    }

                    // File-browser URIs are deleted one item at a time, with progress after each.
                    // Other URIs go through the media-type delete tasks further down.
                    if (CloudGatewayMediaStore.FileBrowser.FileList.isFileListUri(mediaSet
                            .getUri())) {
                        logger.debug("Starting file browser delete task.");

                        long deviceId = CloudGatewayMediaStore.FileBrowser.FileList
                                .getDeviceIdFromUri(mediaSet.getUri());

                        fileNames = finalIntent
                                .getStringArrayListExtra("FILE_NAME_ARRAY");
                        final List<String> deleteOidList = new ArrayList<String>();

                        String[] oids = mediaSet.getIds();
                        try {
                            int size = oids.length;
                            int deletedKeys = 0;
                            // Without a FILE_NAME_ARRAY extra, one placeholder name is made per id
                            // so the progress label has something to show.
                            if (fileNames == null) {
                                fileNames = new ArrayList<String>();
                                for (int cnt = 0; cnt < size; cnt++) {
                                    String tmp = new String("selected file " + cnt);
                                    fileNames.add(tmp);
                                }
                            }
                            // With an empty id array this line throws. The catch then calls
                            // onComplete(0) before setFileInfo has run, so fileName stays null and
                            // the dialog shows a failure toast.
                            Log.i("INFO", "delete ids length=" + oids.length + ",fid=" + oids[0]
                                    + ",filenames=" + fileNames.get(0));
                            // Reports the expected count before any progress, so the dialog
                            // already has numDeletes when it formats the first update.
                            setFileInfo(fileNames.get(0), oids.length);
                            setFileNames(fileNames);
                            // OK, lets delete...
                            onProgress(deletedKeys, oids.length);

                            ASPFileSortType sortType = ASPFileSortType
                                    .getSortTypeFromCursorSortOrder(mediaSet.getSortOrder());
                            if (sortType == null) {
                                sortType = ASPFileSortType.getDefaultSortType();
                            }

                            // Issues one command per id, narrowing the device id to int. The loop
                            // stops early once this AsyncTask is cancelled, and completion is then
                            // not reported.
                            for (int i = 0; i < oids.length && !isCancelled(); i++) {
                                CloudGatewayFileBrowserUtils.getInstance(getActivity())
                                        .mrrControlCommand((int) deviceId, 2, null, oids[i], null);
                                deletedKeys++;
                                onProgress(deletedKeys, oids.length);
                            }
                            if (!isCancelled()) {
                                // Add a slight delay to show full progress bar
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Reports the number of commands issued. When the loop ran to the
                                // end this equals numDeletes, which the dialog treats as full
                                // success.
                                onComplete(deletedKeys);
                            }
                        } catch (Exception nle) {
                            // Any exception reports zero deletions, which leads the dialog to a
                            // failure toast.
                            nle.printStackTrace();
                            onComplete(0);
                        }
                        return null;
                    }

                    logger.debug("Starting media delete task");

                    // Distinct media_type values found across the set's rows, kept in first-seen
                    // order.
                    final ArrayList<Integer> mediaTypeHolder = new ArrayList<Integer>();
                    helper.runQueries(applicationContext.getContentResolver(), mediaSet,
                            new String[]{
                                "media_type"
                            },
                            new CloudGatewayMediaSetHelper.CursorRowHandler() {
                                @Override
                                public boolean handleCursorRow(Cursor cursor) {
                                    final Integer mediaType = cursor.getInt(0);
                                    if (!mediaTypeHolder.contains(mediaType)) {
                                        mediaTypeHolder.add(mediaType);
                                    }

                                    return false;
                                }
                            });

                    // An empty result is reported as one expected item with no file name and zero
                    // deleted, which ends in the dialog's failure branch.
                    if (mediaTypeHolder.size() == 0) {
                        logger.warn("empty mediaSet");
                        setFileInfo(null, 1);
                        onComplete(0);
                    } else {
                        for (int i = 0; i < mediaTypeHolder.size(); i++) {
                            int mediaType = mediaTypeHolder.get(i);
                            // Types 1, 2, 3 and 15 each map to a delete task. Any other type
                            // throws IllegalStateException out of doInBackground.
                            switch (mediaType) {
                                case 1: // image
                                    deleteTask = new DeleteImageMediaAsyncTask();
                                    break;
                                case 2: // audio
                                    deleteTask = new DeleteAudioMediaAsyncTask();
                                    break;
                                case 3: // video
                                    deleteTask = new DeleteVideoMediaAsyncTask();
                                    break;
                                case 15: // documents
                                    deleteTask = new DeleteDocumentMediaAsyncTask();
                                    break;
                                default:
                                    throw new IllegalStateException("No delete task for media type "
                                            + mediaType);
                            }
                            // Each delete task reports its progress and completion back through
                            // this fragment's IDeleteProgress methods.
                            deleteTask.init("_id", mediaSet, DeleteTaskFragment.this);
                            // This executor runs the command on the calling thread. Each delete
                            // task's work therefore runs inline on this background thread, and the
                            // media types are handled one after another.
                            deleteTask.executeOnExecutor(new Executor() {

                                @Override
                                public void execute(Runnable command) {
                                    command.run();
                                }
                            }, applicationContext);
                        }
                    }
                    return null;
                }
            };
        }

        @Override
        public void setFileInfo(String aFileName, int numDeletes) {
            fileName = aFileName;
            this.numDeletes = numDeletes;
            notifyStateChanged();
        }

        @Override
        public void setFileNames(ArrayList<String> fileNames) {
            this.fileNames = fileNames;
        }

        @Override
        public void onProgress(int progress, int total) {
            this.progress = progress;
            this.total = total;
            notifyStateChanged();
        }

        @Override
        public void onComplete(int total) {
            this.total = total;
            this.complete = true;
            notifyStateChanged();
        }

        @Override
        public void onCancelled() {
            this.cancelled = true;
            notifyStateChanged();
        }

        /**
         * Cancels the media delete task, interrupting it if it is running. It does nothing while
         * deleteTask is null.
         */
        public void cancel() {
            if (deleteTask != null)
                deleteTask.cancel(true);
        }
    }

    private void doDelete() {
        // Always passes INDETERMINATE_ARG as false, so the dialog shows counts and percentages.
        DeleteProgressDialogFragment progressDialogFragment = new DeleteProgressDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(INDETERMINATE_ARG, false);
        progressDialogFragment.setArguments(args);
        progressDialogFragment.show(getFragmentManager(), "progressDialog");
    }

    @Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        if (requestCode == R.string.edit_mode_delete_popup) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // User pressed the OK button from the delete dialog
                doDelete();
            } else {
                // User pressed cancel button from the delete dialog
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }
}
