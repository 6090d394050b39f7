package player.bridatix.asp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import player.bridatix.asp.util.AudioPlayer;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DetailsDialogFragment;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;

public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener, ContentAdapter.ContentAdapterListener,
        BasicDialogListener, ILockIntentCallback {
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Paired with FIELD_TYPES_NORMAL by index, so both arrays must keep the same length and order.
     */
    protected static final String[] FIELD_IDS_NORMAL = new String[]{"_id"};
    protected static final int[] FIELD_TYPES_NORMAL = new int[]{Cursor.FIELD_TYPE_INTEGER};
    private static final Logger logger = LoggerFactory.getLogger(PlayerActivity.class);
    private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
    private ContentAdapter<ContentId> contentAdapter = null;
    private boolean pausedForPopup = false;
    private AlertDialog lowbatteryAlertDialog;
    private boolean islowBatteryPopupRunning = false;
    private int lockMode = 0;
    private LinearLayout captionSyncLayout;
    private ImageView captionSyncMinus;
    private ImageView captionSyncPlus;
    private TextView captionSyncRate;
    private SeekBar captionSyncSeekbar;

    private int requestForLockAction;

    public LinearLayout getCaptionSyncLayout() {
        return captionSyncLayout;
    }

    public SeekBar getCaptionSyncSeekbar() {
        return captionSyncSeekbar;
    }

    public TextView getCaptionSyncRate() {
        return captionSyncRate;
    }

    public ImageView getCaptionSyncMinus() {
        return captionSyncMinus;
    }

    public ImageView getCaptionSyncPlus() {
        return captionSyncPlus;
    }

    private void changePlayer() {
    }

    private boolean isAllSoundMute() {
        boolean mResult = false;
        try {
            // Any nonzero value counts as muted. A missing setting is logged and treated as not
            // muted.
            mResult = Settings.System.getInt(getContentResolver(), "all_sound_off") != 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.d("mfl_PlayerActivity","isAllSoundMute exception : "+e);
        }
        return mResult;
    }

    public void onLowBattery(PlayerInterface caller) {
        // Only one low-battery dialog at a time, never while finishing, and only for the page
        // currently shown. Calls from other pages are ignored.
        if (!isFinishing() && !islowBatteryPopupRunning) {
            if (caller != null && caller == getCurrentPage()) {
                logger.trace("::onLowBattery: showing dialog and pausing caller");

                // Set before the dialog is built and shown, so repeated calls during that time
                // return early.
                islowBatteryPopupRunning = true;

                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.warning))
                        .setMessage(R.string.battery_low)
                        .setPositiveButton(getString(R.string.common_popup_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clears the flag before leaving, so a later low-battery
                                        // event can show the dialog again.
                                        islowBatteryPopupRunning = false;
                                        onBackPressed();
                                    }
                                }
                        );

                lowbatteryAlertDialog = builder.create();
                lowbatteryAlertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        final Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        final Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);

                        // The text selector is applied only on API 21 and later; older versions
                        // keep the default button colours. Null checks cover buttons the dialog
                        // does not provide.
                        if (Build.VERSION.SDK_INT >= 21)
                        {
                            if (positiveButton != null)
                            {
                                positiveButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
                            }
                            if (negativeButton != null)
                            {
                                negativeButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
                            }
                        }
                    }
                });
                lowbatteryAlertDialog.show();

                // The caller is paused only after the dialog is on screen.
                caller.pause();
            }
        }
    }

    public void dismissLowBatteryDialog() {
        // The flag is cleared only when a dialog instance exists to dismiss.
        if(islowBatteryPopupRunning) {
            if(lowbatteryAlertDialog != null) {
                lowbatteryAlertDialog.dismiss();
                islowBatteryPopupRunning = false;
            }
        }
    }

    public boolean isLowBatteryPopupRunning(){
        return islowBatteryPopupRunning;
    }

    private void openMoreMenu(View v) {
        openOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();

        if(R.id.option_sharevia == item.getItemId()) {
            // Pauses only a playing video player whose page state is 1. pausedForPopup records
            // that this pause came from opening the share popup.
            if(currentPlayer != null && currentPlayer.getPageSelectedState() == 1 && isVideoPlayerType(currentPlayer.getType()) && currentPlayer.isPlaying()) {
                pausedForPopup = true;
                currentPlayer.pause();
            }

            IDevice device = dataModel.getDeviceById(getSourceDeviceId());
            if(device != null && device.isPresence()){
                final ContentAdapter<ContentId> adapter = getContentAdapter();
                final ContentAdapter<?> newContentAdapter = adapter.createFilteredAdapter(true);
                final CloudGatewayMediaSet mediaSet = newContentAdapter.createMediaSet();

                Intent intent = new Intent(getApplicationContext(), ShareViaActivity.class);
                mediaSet.writeToIntent(intent);
                startActivityForResult(intent, 1);
            }
            else
            {
                ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.send_connect_detail);
            }

            retValue = true;
        }
        else if (R.id.option_sendto == item.getItemId()) {
            // The offline check runs before any selection or device checks, so it wins over them.
            if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
                ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.failed_to_connect);
                retValue = true;
            } else {
                // Send To needs loaded data and exactly one selected row; getSingleSelectedRow is
                // negative otherwise.
                boolean bResult = (contentAdapter.isDataLoaded() && contentAdapter.getSingleSelectedRow() >= 0);
                if (bResult) {
                    int deviceCount = dataModel.getDevices().size();
                    // With one device or none, no target besides the source exists.
                    if (deviceCount <= 1) {
                        ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.no_sendto_devices);
                        // Returns straight away, and the item still counts as handled.
                        return true;
                    }
                    IDevice device = dataModel.getDeviceById(getSourceDeviceId());
                    if (device == null || !device.isPresence()) {
                        ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.send_connect_detail);
                        return true;
                    }
                    final ContentAdapter<ContentId> adapter = getContentAdapter();
                    final ContentAdapter<?> newContentAdapter = adapter.createFilteredAdapter(true);
                    CloudGatewayMediaSet mediaSet = newContentAdapter.createMediaSet();
                    // The filtered adapter can yield a media set without a URI. In that case the
                    // set is rebuilt from the audio player's now-playing id, as the log message
                    // below describes.
                    if(mediaSet.getUri() == null) {
                        final IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                        final int nowPlayingId = audioPlayer.getNowPlayingId();
                        if (LOG_LEVEL.value() <= 3) Log.d("mfl_PlayerActivity", "::onOptionsItemSelected: mediaSet is invalid. Maybe, player was started from mini player. creating mediaset as nowPlayingId : " + nowPlayingId);
                        mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[]{(long) nowPlayingId});
                    }
                    final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                    // Lets a cloud storage device be offered as a target.
                    options.allowCloudStorageTargetDevice = true;
                    final Intent intent = CloudGatewayActionItem.createSendToActivityIntent(mediaSet, options);
                    // Switches on the dark background theme
                    intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
                    startActivityForResult(intent, 2);
                } else {
                    if (LOG_LEVEL.value() <= 5) Log.w("mfl_PlayerActivity", "::onOptionsItemSelected Send To Pressed, but no valid selection. " + "SelectedRow=" + contentAdapter.getSingleSelectedRow() + " isDataLoaded=" + contentAdapter.isDataLoaded());
                }
                retValue = true;
            }
        }
        else if(R.id.option_caption == item.getItemId()){
            // Only shows the caption sync layout; nothing here hides it.
            captionSyncLayout.setVisibility(View.VISIBLE);
            retValue = true;
        }
        else if(R.id.option_chageplayer == item.getItemId()){
            changePlayer();
            retValue = true;
        }
        else if(R.id.option_details == item.getItemId()){
            onDetailsAction();
            retValue = true;
        }
        else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void onSafeLockAction(boolean isFromThumbSelected) {
        PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
        // Progress is shown before the lock activity starts.
        if (currentPlayer != null) currentPlayer.showLoadingProgress(true);

        SafeLockActivityManager safeLockActivityManager = new SafeLockActivityManager(this);
        // 123 is the default request code, and 130 marks a lock started from thumbnail selection,
        // so the two results can be told apart.
        requestForLockAction = 123;

        if (isFromThumbSelected)
            requestForLockAction = 130;

        safeLockActivityManager.startActivityForLock(this, requestForLockAction, lockMode, new Intent());
    }

    private void onDetailsAction() {
        // With no selection the position stays -1. moveToPosition(-1) returns false, so no dialog
        // is shown.
        int position = -1;
        if(contentAdapter.getAllSelectedRows().length > 0) {
            position = contentAdapter.getAllSelectedRows()[0];
        }

        if (contentAdapter.moveToPosition(position)) {
            DetailsDialogFragment dialog = null;
            final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
            // In the all-devices view, an item stored on more than one device gets an expanded
            // adapter with one row per device. That adapter is loaded synchronously on the calling
            // thread.
            if (dataModel.getAllDevicesDevice().isAllDevicesDevice()) {
                int numDevicesWithItem = CursorUtils.getInt(contentAdapter, "num_devices");
                Log.e("srin", "PA - numDevices = "+numDevicesWithItem);
                if (numDevicesWithItem > 1) {
                    SingleMediaTypeContentAdapter expandedContentAdapter = createExpandedPhotoContentAdapter();
                    // Null means the filtered adapter was not single-media-type, so the plain
                    // all-devices dialog is used instead.
                    if (expandedContentAdapter != null) {
                        expandedContentAdapter.initContext(this);
                        expandedContentAdapter.loadDataSynchronously();
                        dialog = DetailsDialogFragment.newInstance(this, contentAdapter, expandedContentAdapter);
                    } else {
                        dialog = DetailsDialogFragment.newInstance(this, contentAdapter, true);
                    }
                } else {
                    dialog = DetailsDialogFragment.newInstance(this, contentAdapter, true);
                }
            } else {
                dialog = DetailsDialogFragment.newInstance(this, contentAdapter, false);
            }
            // Any exception from show is printed, not rethrown.
            try {
                dialog.show( getFragmentManager(), "dialog" );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDeleteAction() {
        ContentAdapter<?> p_contentAdapter = getContentAdapter();
        int position = -1;
        // Only the first selected row is deleted. With no selection nothing happens.
        if(p_contentAdapter.getAllSelectedRows().length < 1) {
            return;
        }
        position = p_contentAdapter.getAllSelectedRows()[0];
        if (p_contentAdapter.moveToPosition(position)) {
            //Delete
            {
                final Cursor cursor = p_contentAdapter;
                long id = CursorUtils.getLong(cursor, "_id");
                String name = CursorUtils.getString(cursor, "_display_name");
                new File(name);
                int savedDeviceId = CursorUtils.getInt(cursor, "device_id");
                String dname = DataModel.getInstance().getDeviceById(savedDeviceId).getDisplayName();

                RemoteLogger.addGsimLog("0823", dname, 1L);
                AnalyticsManager.logEvent(getApplicationContext(), "File delete", "Remove(detail view) : " + dname);

                long[] ids = null;
                // A single id, matching the DELETE_NUM of 1 put on the intent below.
                ids = new long[] { (long)id };
                CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(ids);
                CloudGatewayFileDeleteUtils fileDeleteUtils = CloudGatewayFileDeleteUtils.getInstance(this);
                Intent intent = fileDeleteUtils.createModalDeleteActivityIntent(mediaSet, "", false);
                intent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", 1);
                intent.setFlags(1009);
                // Request code 1000 identifies the delete result.
                startActivityForResult(intent,1000);
            }
        }
    }

    /**
     * Exceptions from building the error dialog are printed and dropped, so callers continue.
     */
    private void showError(int rId){
        try {
            ErrorDialogBuilder.showSimpleErrorDialogForResult(this, rId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, whether the download started or an error was shown.
     */
    private boolean downloadAction() {
        if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
            showError(R.string.failed_to_connect);
        } else {
            boolean bResult = (contentAdapter.isDataLoaded() && contentAdapter.getSingleSelectedRow() >= 0);
            if (bResult) {
                int deviceCount = dataModel.getDevices().size();
                if (deviceCount <= 1) {
                    showError(R.string.no_sendto_devices);
                } else {
                    IDevice device = dataModel.getDeviceById(getSourceDeviceId());
                    if (device == null || !device.isPresence()) {
                        showError(R.string.send_connect_detail);
                    } else {
                        final ContentAdapter<ContentId> adapter = getContentAdapter();
                        final ContentAdapter<?> newContentAdapter = adapter.createFilteredAdapter(true);
                        CloudGatewayMediaSet mediaSet = newContentAdapter.createMediaSet();
                        // Same fallback as the Send To path: with no URI, the media set falls back
                        // to the audio player's now-playing id.
                        if(mediaSet.getUri() == null) {
                            final IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                            final int nowPlayingId = audioPlayer.getNowPlayingId();
                            if (LOG_LEVEL.value() <= 3) Log.d("mfl_PlayerActivity", "::downloadAction: mediaSet is invalid. Maybe, player was started from mini player. creating mediaset as nowPlayingId : " + nowPlayingId);
                            mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[]{(long) nowPlayingId});
                        }

                        // The generic text is kept when there is no media info. Media type 3
                        // switches to the video text.
                        int rId = R.string.downloading;
                        final PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
                        final MediaInfo currentMedia = currentPlayer.getMediaInfo();
                        if (currentMedia != null && currentMedia.mediaType == 3) {
                            rId = R.string.downloading_video;
                        }
                        // 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(this, rId, 0).show();

                        // Fixed directory passed as the transfer's target directory path.
                        String remoteDirPathStr = "/storage/emulated/0/Download";
                        final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                        options.allowCloudStorageTargetDevice = true;
                        options.targetDirectoryPath = remoteDirPathStr;
                        /* Find the local device to use as the transfer target. */
                        final ArrayList<IDevice> tempDeviceList = DataModel.getAppInstance().getPreparedDeviceList(true);
                        // Stays 0 if the prepared device list holds no local device, and 0 is then
                        // passed as the transfer target.
                        int targetDeviceIdTemp = 0;
                        for (int index = 0, cnt = tempDeviceList.size(); index < cnt; index++) {
                            IDevice dev = tempDeviceList.get(index);
                            if (dev.isLocalDevice()) {
                                targetDeviceIdTemp = dev.getId();
                                break;
                            }
                        }
                        // The anonymous Runnable can capture only effectively final locals.
                        // mediaSet may have been reassigned above, so these final copies are what
                        // the background task sees.
                        final int targetDeviceId = targetDeviceIdTemp;
                        final CloudGatewayMediaSet mediaSetForThread = mediaSet;
                        final CloudGatewayFileTransferUtils.TransferOptions optionsForThread = options;

                        // The transfer runs on the shared executor, off the UI thread. The toast
                        // above is shown before it starts, so the toast never confirms that the
                        // transfer succeeded.
                        CachedExecutorService.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                CloudGatewayFileTransferUtils.getInstance(PlayerActivity.this).transferFiles(mediaSetForThread, targetDeviceId, optionsForThread);
                            }
                        });
                        // Repeats the source lookup. It depends on the presence check above having
                        // found this same device.
                        String name = dataModel.getDeviceById(getSourceDeviceId()).getDisplayName();
                        RemoteLogger.addGsimLog("0822", name, 1L);

                        AnalyticsManager.logEvent(getApplicationContext(), "File download", "Download from : " + name);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a per-device adapter from a twice-filtered copy of the current adapter. It returns
     * null unless that copy is a SingleMediaTypeContentAdapter. The projection is cleared, the id
     * field is set to integer _id, and the image grouping URI by device_id is used whatever the
     * media type.
     */
    private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter() {
        final ContentAdapter<ContentId> adapter = getContentAdapter();
        final ContentAdapter<? extends ContentId> newContentAdapterT = adapter.createFilteredAdapter(true);
        SingleMediaTypeContentAdapter rContentAdapter = null;
        if (newContentAdapterT instanceof SingleMediaTypeContentAdapter) {
            rContentAdapter = (SingleMediaTypeContentAdapter) newContentAdapterT.createFilteredAdapter(true);
            Uri uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("device_id");
            rContentAdapter.setProjection(null);
            rContentAdapter.setIdFields(FIELD_IDS_NORMAL, FIELD_TYPES_NORMAL);
            rContentAdapter.setUri(uri);
        }
        return rContentAdapter;
    }

    /**
     * Returns the device_id of the selected row, or 0 when it cannot be read. As a side effect it
     * moves contentAdapter's cursor to the single selected row. When no row is selected (negative
     * index), it reads from wherever the cursor already sits. Any exception, including a failed
     * move or a missing column, is printed and turned into 0.
     */
    private int getSourceDeviceId() {
        int deviceId;
        try {
            if (contentAdapter.getSingleSelectedRow() >= 0 && !contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
                throw new IllegalStateException("Unable to move contentAdapter to position " + contentAdapter.getSingleSelectedRow() + " isDataLoaded=" + contentAdapter.isDataLoaded());
            }
            deviceId = CursorUtils.getIntOrThrow(contentAdapter, "device_id");
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = 0;
        }
        return deviceId;
    }
}
