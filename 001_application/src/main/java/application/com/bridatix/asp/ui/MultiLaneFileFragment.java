/*
 * Shows files from several devices side by side in a multi-lane view and routes that view's
 * selection, drag, scroll and menu events into the shared content-list actions such as play,
 * delete, send, share, lock and details. One SingleMediaTypeContentAdapter, created lazily by
 * checkContentAdapter over the gateway files table, mirrors the lanes' selection so the base-class
 * actions can read ids and build media sets from it. Device-list changes arrive through
 * onChangeDeviceListStatus, which compares the prepared device ids with a stored snapshot and then
 * either runs loadData once or re-checks the device list and schedules a throttled reload through
 * notifyDataChangeFromDB. Drag-and-drop moves, deletes and transfers go through dialogs and
 * activities whose request codes come back in onDialogResult and onActivityResult, where edit mode
 * is closed.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.laneview.ISourceChangeListener;
import application.com.bridatix.asp.ui.laneview.MultiLaneFileAdapter;
import application.com.bridatix.asp.ui.laneview.MultiLaneFileView;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.SourceHelperFactory;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.ContactUsConnector;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DetailsDialogFragment;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

public class MultiLaneFileFragment extends ContentListFragment implements ContentsActivity.ContentsPageInterface, ISourceChangeListener {
    /**
     * Log tag used by the lifecycle and action messages; the lane, selection and delete messages
     * log under their own literal tags.
     */
    private String TAG = "MainFile_Fragment";

    /**
     * Adapter that feeds the lane view; onCreateView creates it only when absent, so it survives
     * view re-creation, and onDestroy clears it and sets it to null.
     */
    MultiLaneFileAdapter multiLaneAdapter;
    /**
     * Application context taken in onCreate; onCreateView and loadData use it to build adapters
     * and read preferences, so onCreate has to run before them, which the fragment lifecycle
     * guarantees.
     */
    private Context mContext = null;
    /**
     * Size of mPreparedDeviceList as recorded by checkDeviceList, used there as the loop bound
     * when searching for the web storage device.
     */
    private int mDevSize = 0;
    /**
     * Devices shown as lanes; fetched from the data model on the first view creation and replaced
     * on every onChangeDeviceListStatus.
     */
    private ArrayList<IDevice> mPreparedDeviceList = null;

    /**
     * Minimum spacing in milliseconds between the end of one reload and the start of the next one
     * scheduled by notifyDataChangeFromDB.
     */
    public static final int DBNOTI_MIN_INTERVAL_MSEC = 3000;
    /**
     * Bundle key for the multi-selected rows, written by onSaveInstanceState only in edit mode and
     * read back in onCreateView.
     */
    private static final String SELECTED_ROWS = "SELECTED_ROWS";

    private static final String SHOW_C2C_DIALOG = "show_c2c_transfer_dialog";

    /**
     * Set once loadData has run against a view; onChangeDeviceListStatus uses it to choose between
     * the first load and a refresh.
     */
    private boolean mbCheckLoadDone = false;
    private static boolean mbCheckFirstCreateDone = false;
    /**
     * True while DBNotificationTask reloads the adapter; it is written on the background thread
     * and read on the main thread, hence volatile.
     */
    private volatile boolean mbDuringChangeData = false;
    /**
     * True from scheduling a reload until the background task finishes; with mbDuringChangeData it
     * makes notifyDataChangeFromDB drop new requests, so at most one reload is pending or running.
     */
    private volatile boolean mbIsThereDelayedEvent = false;
    /**
     * Handler bound to the thread that constructs the fragment; it posts the delayed reload.
     */
    final Handler mDBEventDelayingHandler = new Handler();

    /**
     * List adapter handed to the base class; it forwards counts and sizes to the lane view.
     */
    private DummyListAdapter mDummyListAdapter = null;
    /**
     * Content adapter over the gateway files table that mirrors the lanes' selection for the
     * base-class actions; created by checkContentAdapter and also used as the lock object while
     * DBNotificationTask reloads it.
     */
    SingleMediaTypeContentAdapter mConverterAdapter = null;

    /**
     * Observer registered on the images and files URIs in onCreateView and unregistered in
     * onDestroy.
     */
    protected ContentObserver mContentObserver = null;

    /**
     * Device ids seen at the last comparison, in list order; checkPreparedDeviceListChanged
     * compares against it and then overwrites it.
     */
    private ArrayList<Integer> mOldDeviceList = new ArrayList<>();

    /**
     * Device of the item last tapped outside edit mode; createExpandedPhotoContentAdapter uses it
     * to limit the playlist to that device.
     */
    private int mSingleSelectedDevId = 0;
    /**
     * Lock state of that tapped item; when true the playlist covers locked items of every device
     * instead of one device.
     */
    private boolean mSingleSelectedIsLock = false;
    /**
     * One-shot trigger copied from the tapped item's lock flag; when set the tap starts an unlock
     * instead of playback and is cleared right after.
     */
    private boolean mSingleSelectedCleanThumbnail = false;

    /**
     * Remembers that the last device check was in cloud sign mode, so checkDeviceList can detect
     * leaving that mode and offer the add-storage guide.
     */
    private boolean mCurrentCloudSignMode = false;

    /**
     * Time at which the last reload finished, used to compute the delay of the next one.
     */
    private long mLastTimeNotificationDB = 0;
    private AlertDialog mTransferErrorDlg = null;

    /**
     * Columns read by every query built here: the main adapter, the playlist adapter and the
     * delete adapter.
     */
    public final static String[] DEFAULT_PROJECTION = {
            "_id",
            "device_id",
            "source_media_id",
            "date_added",
            "date_modified",
            "datetaken",
            "full_uri",
            "_data",
            "mime_type",
            "media_type",
            "_display_name",
            "title",
            "burst_dup_id",
            "burst_id",
            "dup_id",
            "thumb_width",
            "thumb_height",
            "width",
            "height",
            "orientation",
            "_size",
            "is_lock",
            "parent_cloud_id",
            "is_loading",
    };

    /**
     * Serves both as the name of the preference file and as the key inside it that stores the
     * chosen sort index.
     */
    private static final String FILEVIEW_AS_PREFERENCE = "FileView_As";
    /**
     * Sort orders offered in the sort dialog; the position in ASP_SORT_MAP is what gets stored and
     * passed to the lane view.
     */
    enum SortType {
        SORT_DATE_MODIFIED,
        SORT_FILE_TYPE,
        SORT_FILE_NAME,
        SORT_FILE_SIZE,
    }
    /**
     * Maps a sort index, as stored in preferences or picked in the dialog, to a SortType; the
     * dialog option at position i selects ASP_SORT_MAP[i], so index 2 gives SORT_FILE_NAME.
     */
    private static final SortType[] ASP_SORT_MAP = new SortType[] { SortType.SORT_DATE_MODIFIED,
            SortType.SORT_FILE_TYPE, SortType.SORT_FILE_NAME, SortType.SORT_FILE_SIZE};
    /**
     * Id setup shared by all adapters built here: the single "_id" column with field type 1.
     */
    protected static final String[] FIELD_IDS_NORMAL_SINGLE_DEVICE = { "_id" };
    protected static final int[] FIELD_TYPES_NORMAL = { 1 };
    /**
     * Sort index currently marked in the sort dialog; it takes effect only when Done is pressed
     * and differs from sortOption.
     */
    private int mSelcectedOption;
    MultiLaneFileView mView;
    /**
     * Drag shadow container found in each inflated layout and given to the lane view; being
     * static, it holds whatever layout was inflated last.
     */
    public static FrameLayout mDragView = null;
    /**
     * Target device, source devices and moved items of the last drag-and-drop, kept so the
     * copy/move and lock dialog results can still reach them.
     */
    private int mTargetDeviceId;
    private List<Integer> mSourceDeviceIds;
    private List<Source> mSources;

    /**
     * Open sort dialog or null; while non-null the sort menu item opens no second dialog.
     */
    AlertDialog mDialog = null;
    /**
     * Sort order last applied; the sort dialog compares its choice with it to skip unchanged
     * picks.
     */
    private SortType sortOption = SortType.SORT_DATE_MODIFIED;

    /**
     * Screen width in pixels, measured once on the first onSizeChange and reused afterwards.
     */
    private int mPhoneWidth = 0;
    /**
     * Horizontal scroll range given to the title tabs, four times the screen width; a 1080 pixel
     * screen gives 4320.
     */
    private int mScrollHTotal = 0;

    /**
     * Running sum of the horizontal scroll deltas reported by the lane view, passed to the title
     * tabs as an absolute offset.
     */
    private int mCurScrollX = 0;

    /**
     * Title tab container looked up lazily through ServiceLocator and cached once found.
     */
    private TitleTabContainer m_tabContainnerSingleTone = null;

    /**
     * Lock and unlock availability reported to the base class; onChangedSelection recomputes them
     * from the lock flag of the selected sources.
     */
    private boolean isPossibleToLock = true;
    private boolean isPossibleToUnlock = false;

    /**
     * Inflates the lane layout, wires the drag shadow, makes sure adapter and device list exist,
     * loads data when devices are present, registers the observer once, restores a saved
     * multi-selection and finally checks the initial scroll position.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "MultiLaneFileFragment:onCreateView() ^0^ ^0^ ^0^ ^0^ ");
        if ( savedInstanceState != null )  {
            savedInstanceState.getString("action");
        }

        // Reset so that this new view gets loadData, either just below or from the next
        // device-list change.
        mbCheckLoadDone = false;

        View v = inflater.inflate(R.layout.activity_multilane_file, null);
        mView = (MultiLaneFileView)v.findViewById(R.id.multilaneview);
        mDragView = (FrameLayout) v.findViewById( R.id.drag_shadow_layout );
        mView.setDragImageView(mDragView);


        // An adapter from an earlier view is kept, so recreated lanes keep their data.
        if ( multiLaneAdapter == null ) {
            multiLaneAdapter = new MultiLaneFileAdapter(mContext);
        }

        if ( mPreparedDeviceList == null ) {
            mPreparedDeviceList = DataModel.getAppInstance().getPreparedDeviceList();
        }

        // With no prepared devices nothing loads here; the first onChangeDeviceListStatus that
        // sees a changed list calls loadData instead.
        if ( !mPreparedDeviceList.isEmpty() ) {
            Log.i(TAG, "MultiLaneFileFragment:onCreateView():loadData ^0^ ^0^ ^0^ ^0^ ");
            loadData();
            checkContentAdapter();
        }

        mbCheckFirstCreateDone = true;

        // Registered only once per fragment instance because the view can be recreated several
        // times; onDestroy unregisters it.
        if ( mContentObserver == null ) {
            mContentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                }
            };


            mContext.getContentResolver().registerContentObserver(CloudGatewayMediaStore.Images.Media.CONTENT_URI, true, mContentObserver);
            mContext.getContentResolver().registerContentObserver(CloudGatewayMediaStore.Files.CONTENT_URI, true, mContentObserver);
        }

        setHasOptionsMenu(true);

        // restore the multi-selection saved in onSaveInstanceState
        if ( savedInstanceState != null ) {
            // Present only when the fragment was in edit mode at save time, as onSaveInstanceState
            // writes it only then.
            int[] selectedRows = savedInstanceState.getIntArray(SELECTED_ROWS);
            if ( selectedRows != null ) {
                // The adapter may be missing when no devices were prepared, so it is created here
                // before rows are restored.
                if ( getContentAdapter() == null ) {
                    checkContentAdapter();
                }

                // Loading synchronously makes the saved row positions exist in the adapter before
                // they are selected again.
                getContentAdapter().loadDataSynchronously();
                getContentAdapter().setIsEditing(true);
                for (int i = 0; i < selectedRows.length; i++) {
                    getContentAdapter().setRowMultiSelected(selectedRows[i], true);
                }

                // Editing flag and selections are set first so the navigation mode reflects the
                // restored selection.
                setupNaviMode();
            }
        }

        checkScrollByImageid();
        checkScrollByDeviceId();
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");
        // After a configuration change such as rotation the lane view lays out its lanes again.
        mView.resetLane();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Keeps the menu in the inherited optionsMenu field for later menu-state updates by the
        // base class.
        this.optionsMenu = menu;
    }

    /**
     * Coalesces reload requests: a request is dropped while one is pending or running, otherwise a
     * reload is posted 20 ms later, or later still when the last one finished less than
     * DBNOTI_MIN_INTERVAL_MSEC ago.
     */
    private void notifyDataChangeFromDB() {
        Log.i("MLV", "notifyDataChangeFromDB called 1");
        if (mbDuringChangeData == false && mbIsThereDelayedEvent == false) {
            Log.i("MLV", "notifyDataChangeFromDB called 2");
            mbIsThereDelayedEvent = true;
            long nCurTime = System.currentTimeMillis();
            long nDelayTime = 20;

            // Example: last reload finished at 10000 ms and now is 11200 ms, so 11200 < 13000 and
            // the delay becomes 10000 + 3000 - 11200 = 1800 ms; at 13500 ms the default 20 ms
            // stays.
            if (nCurTime < mLastTimeNotificationDB + DBNOTI_MIN_INTERVAL_MSEC) {
                nDelayTime = (mLastTimeNotificationDB + DBNOTI_MIN_INTERVAL_MSEC - nCurTime);
            }

            // The list height is fitted on the handler's thread first, then the data reload moves
            // to a background AsyncTask.
            mDBEventDelayingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mView.FitFilelistHeight();
                    new DBNotificationTask().execute(0);
                }
            }, nDelayTime);
        }
    }

    /**
     * Reloads the content adapter synchronously while holding its lock, then tells the lane
     * adapter its data changed; any exception, including one from a null mConverterAdapter, is
     * printed and the flags and timestamp are still reset.
     */
    private class DBNotificationTask extends AsyncTask<Integer, Integer, Long> {
        @Override
        protected Long doInBackground(Integer... nCode) {

            mbDuringChangeData = true;
            try {
                synchronized (mConverterAdapter) {
                    refreshContentAdapter();
                    multiLaneAdapter.notifyDataSetChanged();
                    Log.i("MLV", "notifyDataSetChanged called");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Flags clear only after the reload, so requests arriving during it are dropped rather
            // than queued; the timestamp set here starts the next minimum interval.
            mbDuringChangeData = false;
            mbIsThereDelayedEvent = false;
            mLastTimeNotificationDB = System.currentTimeMillis();

            return null;
        }
    }

    /**
     * Decides whether the lane view runs in cloud sign mode: only a list of two or three devices
     * whose first id is 9999 turns it on, while leaving that mode shows the add-storage guide
     * once.
     */
    private void checkDeviceList(boolean bFirstLoading) {
        boolean bCloudSignInMode = false;

        if ( mPreparedDeviceList != null )
            mDevSize = mPreparedDeviceList.size();

        // Lists of other sizes neither change the view mode nor show the tutorial, but an active
        // sign mode still ends in the else branch below.
        if ( mPreparedDeviceList != null
                && ( ( mPreparedDeviceList.size() == 3 ) || ( mPreparedDeviceList.size() == 2 ) ) ) {

            if (  mPreparedDeviceList.get(0).getId() == 9999 ) {
                bCloudSignInMode = true;
            } else {

                // A normal two or three device list switches the special mode off and may show the
                // zoom tutorial.
                mView.setCloudSignSpecialMode(false);

                checkTutorial();

            }
        }

        if ( bCloudSignInMode ) {
            mCurrentCloudSignMode = true;
            mView.setCloudSignSpecialMode(true);

            // Lane sizes are recomputed for the new mode, and the settings visit flag is cleared
            // so a visit made while in this mode can suppress the guide shown later.
            mView.checkLaneSize();
            ((ContentsActivity) getActivity()).setSettingsVisitFlag(false);
        } else {
            // Runs only on the check that leaves sign mode, because the flag is cleared at once.
            if ( mCurrentCloudSignMode ) {
                mCurrentCloudSignMode = false;
                mView.checkLaneSize();

                String strCloudName = "";
                // The first device with web storage transport gives its display name to the guide
                // message; with none the name stays empty.
                for ( int nDevCnt=0; nDevCnt<mDevSize; nDevCnt++ ) {
                    final IDevice curDev = mPreparedDeviceList.get(nDevCnt);
                    if ( curDev.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) ) {
                        strCloudName = curDev.getDisplayName();
                        break;
                    }
                }

                // show the add-storage guide
                BasicDialogBuilder builder = new BasicDialogBuilder();
                int positiveBtnId = R.string.common_popup_confirm;

                boolean isVisitedSettings = ((ContentsActivity) getActivity()).getSettingsVisitFlag();
                // The guide appears only if settings were not visited since sign mode began; its
                // result returns to onDialogResult under R.string.main_add_storage.
                if ( !isVisitedSettings ) {
                    builder.setTitle( R.string.main_add_storage );
                    String strMsg = String.format(getResources().getString(R.string.storage_cloud_add_guide), strCloudName);
                    builder.setMessage( strMsg );
                    builder.setPositiveButton(positiveBtnId);

                    builder.showForResult(this, R.string.main_add_storage, "SHOW_CLOUD_ADD_TAG");
                }
            }
        }

    }

    /**
     * Shows tutorial 4 through the host activity unless the "skip_tutorial_zoom_in_out_for_file"
     * preference is set; any other host activity shows nothing.
     */
    private void checkTutorial()
    {
        SharedPreferences pref = getActivity().getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
        if ( pref != null ) {
            boolean isSkipZoomInOut = pref.getBoolean("skip_tutorial_zoom_in_out_for_file", false);
            if ( isSkipZoomInOut == false ) {
                if ( getActivity() instanceof ContentsActivity ) {
                    ((ContentsActivity)getActivity()).showTutorial(4);
                }
            }
        }
    }

    /**
     * First full setup of the lanes: registers this fragment as listener, applies the stored sort,
     * installs the file source helper and adapter, then checks the device list; without a view it
     * returns and mbCheckLoadDone stays false.
     */
    private void loadData() {
        Log.i(TAG, "MultiLaneFileFragment:loadData() ");

        if ( mView == null ) {
            Log.i(TAG, "MultiLaneFileFragment:loadData() failed - mView is null");
            return;
        }

        mbCheckLoadDone = true;

        mView.addSourceChangeListener(this);

        SharedPreferences prefs = mContext.getSharedPreferences(FILEVIEW_AS_PREFERENCE, Context.MODE_PRIVATE);

        // When nothing is stored the default is the position of SORT_DATE_MODIFIED in the map,
        // which is 0.
        mSelcectedOption = prefs.getInt(FILEVIEW_AS_PREFERENCE, ArrayUtils.indexOf(getSortMap(), SortType.SORT_DATE_MODIFIED));
        // Applying the stored index also passes it to the view and writes it back to preferences.
        onSortByChoiceMade(mSelcectedOption);

        multiLaneAdapter.setSourceHelper( SourceHelperFactory.getFileSourceHelper(getActivity()) );

        mView.setAdapter(multiLaneAdapter);
        // Runs after setAdapter so the mode and lane-size changes act on a view that already has
        // its adapter.
        checkDeviceList(true);
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory category, IDevice targetDevice) {
    }

    @Override
    public void onStartedSelection() {
        // A selection started in the lane view puts the whole fragment into edit mode.
        this.enterEditMode();
    }

    @Override
    public void onMovedSelectedSources(List<Integer> fromDeviceIds, int toDeviceId,
                                       List<Source> sources) {
        /*
         * Moving to the main device id (-100) or back onto the single source device
         * only restores the edit toolbar; no confirmation dialog is needed.
         */
        if (toDeviceId == -100) {
            if(getActivity() instanceof ContentsActivity){
                ((ContentsActivity)getActivity()).showEditToolbar();
            }
        } else if( (fromDeviceIds.size() == 1 && fromDeviceIds.get(0).intValue() == toDeviceId) )  {
            Log.d("MLPhotoFragment", "::onMovedSelectedSources : Source is same with target!");
            if (getActivity() instanceof ContentsActivity) {
                ((ContentsActivity)getActivity()).showEditToolbar();
            }
        } else {
            // Keep information to use it for dialog click event
            mTargetDeviceId = toDeviceId;
            // The copy/move dialog result arrives later in onDialogResult, so the drag data must
            // be kept in fields.
            mSourceDeviceIds = fromDeviceIds;
            mSources = sources;

            // The lane view builds the message from its own drag state, not from the fields just
            // stored.
            String dialogMessage = mView.buildDialogMessage();

            // Show copy/move popup
            final int neutralButton = R.string.cancel;
            final int positiveButton = R.string.edit_copy_text;
            final int negativeButton = R.string.edit_move_text;
            BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();

            dialogBuilder.setMessage(dialogMessage);
            dialogBuilder.setNeutralButton(neutralButton).setPositiveButton(positiveButton).setNegativeButton(negativeButton);

            // The request code is the copy button's string id, which is what onDialogResult
            // matches for this dialog.
            dialogBuilder.showForResult(this, positiveButton, "FILE_OPERATION_DIALOG");
        }
    }

    /**
     * Builds the copy/move prompt from the stored drag data; one source device uses the two- or
     * three-argument text depending on the item count, several devices use the four-argument text.
     */
    private String buildDialogMessage() {
        final String targetName = DataModel.getAppInstance().getDeviceById(mTargetDeviceId).getDisplayName();
        String message;

        if (mSourceDeviceIds.size() == 1) {
            final int sourceId = mSourceDeviceIds.get(0).intValue();
            final String sourceName = DataModel.getAppInstance().getDeviceById(sourceId).getDisplayName();
            if (mSources.size() == 1) {
                message = String.format(getString(R.string.file_operation_2params), sourceName, targetName);
            } else {
                message = String.format(getString(R.string.file_operation_3params), mSources.size(), sourceName, targetName);
            }
        } else {
            // [0]: the remaining source names joined by ", ", [1]: the first source name
            final String[] sourceNames = {"", ""};
            int idx = 0;
            for (Integer sourceId : mSourceDeviceIds) {
                final String deviceName = DataModel.getAppInstance().getDeviceById(sourceId).getDisplayName();
                if (idx == 0) {
                    sourceNames[1] = deviceName;
                } else {
                    if (!sourceNames[0].isEmpty()) {
                        sourceNames[0] = sourceNames[0] + ", ";
                    }
                    sourceNames[0] = sourceNames[0] + deviceName;
                }
                idx++;
            }
            message = String.format(getString(R.string.file_operation_4params), mSources.size(),
                    sourceNames[0], sourceNames[1], targetName);
        }
        return message;
    }


    /**
     * Handles a tap outside edit mode: it selects the tapped row in the content adapter and either
     * unlocks it when locked or plays it; nothing happens while the adapter has no rows.
     */
    @Override
    public void onSelectedSingleSource(Source source) {
        if (source == null) {
            Log.e("ERROR", "onSelectedSingleSource source is null");
            return;
        }

        Log.i("MLV", "traking onPlay onSelectedSingleSource");

        checkContentAdapter();

        if ( getContentAdapter() != null && getContentAdapter().getCount() > 0  ) {

            // Device and lock state are saved first because onPlayAction builds its playlist from
            // them.
            mSingleSelectedDevId = source.deviceId;
            mSingleSelectedIsLock = source.isLocked;
            mSingleSelectedCleanThumbnail = source.isLocked;

            // The row is marked before the action so the unlock or player works on this item.
            getContentAdapter().setSingleSelectedRow( source.index );

            if (mSingleSelectedCleanThumbnail) {
                // A locked item is unlocked instead of being played
                lockMode = SafeLockActivityManager.UNLOCK;
                onSafeLockAction();
                mSingleSelectedCleanThumbnail = false;
            } else {
                onPlayAction();
            }
        }
    }

    /**
     * Mirrors one lane selection toggle into the content adapter and updates the selection count;
     * items still loading cannot be selected.
     */
    @Override
    public void onSelectedWhenEditMode(Source source) {
        if (source == null) {
            Log.e("ERROR", "onSelectedWhenEditMode source is null");
            return;
        }

        if ( source.is_loading != 0 ) {
            Log.i("MLV", "onSelectedWhenEditMode source is loading selection canceled!");
            return;
        }

        checkContentAdapter();

        if ( getContentAdapter() != null ) {
            Log.i("TEST","~onSelectedWhenEditMode source="+source.id+", selected="+source.isSelected+",num="+getContentAdapter().getNumRowsMultiSelected());
            getContentAdapter().setRowMultiSelected(source.index, source.isSelected);
            updateSelection(getContentAdapter().getNumRowsMultiSelected(), false);
        }
    }

    /**
     * Replaces the whole multi-selection in the content adapter with the lane view's list and
     * recomputes lock availability.
     */
    @Override
    public void onChangedSelection(List<Source> sources) {
        if (sources == null) {
            Log.e("ERROR", "onChangedSelection source is null");
            return;
        }

        checkContentAdapter();

        if ( getContentAdapter() != null ) {
            ContentAdapter<?> ct = getContentAdapter();

            // Everything is cleared first so rows deselected in the view are deselected here as
            // well.
            ct.setAllRowsMultiSelected(false);

            for ( final Iterator<Source> itr = sources.iterator(); itr.hasNext(); ) {
                final Source it = itr.next();
                // Each source overwrites both flags, so the last source decides: unlocked then
                // locked gives lock false and unlock true; an empty list leaves them as they were.
                if ( it.isLocked ) {
                    isPossibleToLock = false;
                    isPossibleToUnlock = true;
                } else {
                    isPossibleToLock = true;
                    isPossibleToUnlock = false;
                }

                // Loading items keep their row unselected in the adapter.
                if ( it.is_loading == 0 ) {
                    ct.setRowMultiSelected(it.index, it.isSelected);
                }
            }

            // The count comes from the lane view rather than from the adapter.
            updateSelection( mView.getSelectedCount() , false);
        }
    }

    // Keeps the title tabs in step with the horizontal scrolling of the lanes.
    @Override
    public void onHScrollChange(int nScrollX) {
        // Deltas accumulate, so +30 followed by -10 leaves the tabs at offset 20.
        mCurScrollX += nScrollX;

        if ( m_tabContainnerSingleTone == null ) {
            m_tabContainnerSingleTone = ServiceLocator.get(TitleTabContainer.class);
        }

        if ( m_tabContainnerSingleTone != null ) {
            m_tabContainnerSingleTone.setScrollX( mCurScrollX );
        }
    }

    /**
     * Passes the screen width, the fixed total scroll range and the lane view's new width to the
     * title tabs; the width is measured only once from the default display.
     */
    @Override
    public void onSizeChange(int nWidth) {
        if ( m_tabContainnerSingleTone == null ) {
            m_tabContainnerSingleTone = ServiceLocator.get(TitleTabContainer.class);
        }

        if ( mPhoneWidth == 0 ) {
            WindowManager manager = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(outMetrics);

            mPhoneWidth = outMetrics.widthPixels;
            mScrollHTotal = mPhoneWidth * 4;
        }

        if ( m_tabContainnerSingleTone != null ) {
            m_tabContainnerSingleTone.setWidth(mPhoneWidth, mScrollHTotal, nWidth);
        }
    }



    @Override
    protected int getMediaType() {
        return 0;
    }

    @Override
    protected boolean isPossibleToLock() {
        return isPossibleToLock;
    }

    @Override
    protected boolean isPossibleToUnlock() {
        return isPossibleToUnlock;
    }

    @Override
    protected ContentListFragment.ContextItemType getContextItemType(View view) {
        return null;
    }

    @Override
    protected void loadTotalFileSizeSelectedForDelete() {
    }

    /**
     * The base class works with the dummy adapter, whose counts come from the lane view.
     */
    @Override
    protected ContentListFragment.ContentListAdapter getContentListAdapter() {
        return mDummyListAdapter;
    }

    /**
     * All base-class actions reach the same lazily created adapter; it is null until
     * checkContentAdapter has run.
     */
    @Override
    public ContentAdapter<?> getContentAdapter() {
        return mConverterAdapter;
    }

    /**
     * Lane adapters come from the view; without a view this returns null.
     */
    @Override
    public ArrayList<ContentAdapter<?>> getContentAdapters() {
        if (mView != null) {
            return mView.getContentAdapters();
        }
        return null;
    }

    @Override
    protected String getSendToDialogFragValue() {
        return null;
    }

    /**
     * Satisfies the base list adapter contract for the lane view: selection counts, selected size
     * and item count are read from mView and are 0 when no view exists, while whole-list selection
     * and scroll position are no-ops.
     */
    public class DummyListAdapter extends ContentListFragment.ContentListAdapter {
        public DummyListAdapter(ContentListFragment f) {
            super(f);
        }
        @Override
        protected void setAllSelected(boolean selected) {
            // no-op
        }

        @Override
        public boolean isDataLoaded() {
            // Reports data as loaded at all times, since loading is handled by the lane view.
            return true;
        }

        @Override
        protected void retainListViewPosition(ListView list) {
            // no-op
        }

        @Override
        protected void setListViewPosition(ListView list) {
            // no-op
        }
        @Override
        public int getNumItemsSelected() {
            return mView != null ? mView.getSelectedCount() : 0;
        }
        @Override
        public long getSizeItemsSelected() {
            return mView != null ? mView.getSelectedSize() : 0;
        }
        @Override
        protected boolean isAllSelected() {
            return false;
        }

        @Override
        public int getCount() {
            return mView != null ? mView.getFileCount() : 0;
        }

        @Override
        public String toString() {
            return "MultiLanePhoto";
        }

    }

    /**
     * Takes the application context before any view is created and makes the dummy list adapter
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        if(mDummyListAdapter == null) {
            mDummyListAdapter = new DummyListAdapter(this);
        }
    }

    /**
     * Saves the selected row positions only in edit mode with an adapter, matching the restore in
     * onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final ContentAdapter<?> adapter = getContentAdapter();

        if (isEditing() && adapter != null) {
            outState.putIntArray(SELECTED_ROWS, adapter.getAllSelectedRows());
        }
    }

    /**
     * Releases what onCreateView and checkContentAdapter set up: the observer, the content adapter
     * and the lane adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }

        if (mConverterAdapter != null) {

            mConverterAdapter.destroy();
        }

        // An exception from clear is printed and the adapter is still dropped.
        if ( multiLaneAdapter != null ) {
            try {
                multiLaneAdapter.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            multiLaneAdapter = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Adds a remote log entry each time the fragment resumes.
        RemoteLogger.addGsimLog("0819", null, -1);
    }


    // Policies on what gets displayed given edit mode and the number of items.
    @Override
    protected ContentListFragment.MenuState isMenuVisible(int id, boolean itemSelected, int itemCount, int selectedCount,
                                                          boolean isAllDevices) {

        Log.i("INFO", "editCount="+selectedCount+",itemCount="+itemCount);

        // Any selected item hides every item here; otherwise edit mode shows only with at least
        // one file, contact us only when supported, storage status and device info stay hidden,
        // and unknown ids fall through to the base class.
        if (itemSelected) {
            return MenuState.GONE;
        } else {
            switch (id) {
                case R.id.ab_item_search_id:
                    return itemSelected ? MenuState.GONE : MenuState.VISIBLE;
                case R.id.option_refresh:
                    return MenuState.VISIBLE;
                case R.id.ab_item_editmode_id:
                    return itemSelected ? MenuState.GONE : itemCount > 0 ? MenuState.VISIBLE : MenuState.GONE;
                case R.id.option_sortby:
                    return MenuState.VISIBLE;
                case R.id.option_settings:
                    return MenuState.VISIBLE;
                case R.id.option_contact_us:
                    return ContactUsConnector.getInstance(getActivity()).getIsContactUsSupported() ? MenuState.VISIBLE : MenuState.GONE;
                case R.id.option_duplicate_file_view:
                    return MenuState.VISIBLE;
                case R.id.option_storage_status:
                    return MenuState.GONE;
                case R.id.option_device_info:
                    return MenuState.GONE;
                default:
                    return super.isMenuVisible(id, itemSelected, itemCount, selectedCount, isAllDevices);
            }
        }
    }

    private void onEncryptionAction() {
        final ContentAdapter<?> contentAdapter = getContentAdapter();
        final int[] ids = new int[contentAdapter.getNumRowsMultiSelected() + 1];
        final int idColumn = contentAdapter.getColumnIndex("source_media_id");
        final int[] selectedRows = contentAdapter.getAllSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            final boolean isOk = contentAdapter.moveToPosition(selectedRows[i]);
            if (isOk) {
                ids[i] = contentAdapter.getInt(idColumn);
            } else {
                break;
            }
        }
        if (isEditing()) {
            exitEditMode();
        }
    }

    private void onEncryptionListAction() {
    }

    /**
     * Logs the entry to the duplicate view remotely and to analytics, then opens
     * DuplicateImageActivity.
     */
    private void onDuplicateFileAction() {
        RemoteLogger.addGsimLog("0845", null, -1);
        AnalyticsManager.logEvent(getActivity(), "Entering duplicated files", "Main view : All files");

        Intent intent;
        intent = new Intent(getActivity(), DuplicateImageActivity.class);
        startActivity(intent);
    }

    private SortType[] getSortMap() {
        return ASP_SORT_MAP;
    }

    /**
     * Applies a sort index to sortOption and the lane view and stores it with a blocking commit;
     * indexes outside the map, such as -1 or 4, change nothing.
     */
    @Override
    protected void onSortByChoiceMade(int sortByChoiceIdx) {
        final SortType[] map = getSortMap();

        if (sortByChoiceIdx >= 0 && sortByChoiceIdx < map.length) {
            sortOption = map[sortByChoiceIdx];

            if ( mView != null )
                mView.setSort(sortByChoiceIdx);

            Activity activity = getActivity();
            // Reads preferences through the activity, so this needs the fragment attached.
            SharedPreferences prefs = activity.getSharedPreferences(FILEVIEW_AS_PREFERENCE, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(FILEVIEW_AS_PREFERENCE, sortByChoiceIdx);
            editor.commit();

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handles refresh, sort and duplicate view here; every other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.option_refresh:
                onRefreshAction();
                result = true;
                break;
            case R.id.option_sortby:
                // A second tap while the dialog is open opens nothing; done, cancel and dismiss
                // all reset mDialog.
                if (mDialog == null) {
                    // The dialog starts on the current sort's position, which stays -1 only if
                    // sortOption were missing from the map.
                    mSelcectedOption = ArrayUtils.indexOf(getSortMap(), this.sortOption);

                    mDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_menu_sort)
                            .setSingleChoiceItems(getResources().getStringArray(R.array.file_sortby_options), mSelcectedOption,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mSelcectedOption = which;
                                        }
                                    })
                            .setPositiveButton(R.string.option_done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Reapplies only a changed choice: picking index 2 while
                                    // sorted by date (index 0) calls onSortByChoiceMade(2),
                                    // picking 0 again does nothing.
                                    if (ArrayUtils.indexOf(getSortMap(), MultiLaneFileFragment.this.sortOption) != mSelcectedOption) {
                                        onSortByChoiceMade(mSelcectedOption);
                                    }
                                    mDialog = null;
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mDialog = null;
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDialog = null;
                                }
                            })
                            .show();
                }

                result = true;
                break;

            case R.id.option_duplicate_file_view:

                onDuplicateFileAction();
                result = true;

                break;
        }

        // Items not handled above keep the base class's result.
        if ( !result )
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void setToDragMode(Bitmap bitmap) {
        Log.d("shlee_d" , "MultiLaneFileFragment >>>> setToDragMode !");

        // The lane view draws the drag image from this bitmap.
        mView.setToDragMode(bitmap);
    }

    /**
     * Enters edit mode in the base class, the content adapter and the lane view, skipping the view
     * when it is already editing so its own selection start does not repeat.
     */
    @Override
    public void enterEditMode() {
        Log.i("TEST","enterEditMode !");
        super.enterEditMode();

        if ( getContentAdapter() != null )
            getContentAdapter().setIsEditing(true);

        if ( mView != null && mView.isEditMode() == false ) {
            mView.enterEditMode();
        }
    }

    /**
     * Leaves edit mode in the base class, the content adapter and the lane view; the view is only
     * told when it is still editing.
     */
    @Override
    public void exitEditMode() {
        super.exitEditMode();

        if ( getContentAdapter() != null )
            getContentAdapter().setIsEditing(false); // to exit normal edit mode during the ML mode for contentadapter

        if ( mView != null && mView.isEditMode() ) {
            mView.exitEditMode();
        }
    }

    /**
     * Creates the content adapter once: instantiation, context, query setup and load must run in
     * this order, since prepareContentAdapter configures mConverterAdapter and loadData needs that
     * query.
     */
    private void checkContentAdapter() {
        if ( mConverterAdapter == null ) {
            mConverterAdapter = instantiateDefaultContentAdapter();
            mConverterAdapter.initContext(mContext);

            prepareContentAdapter(null);

            mConverterAdapter.loadData();
        }
    }

    /**
     * Reloads synchronously only an adapter that has already loaded; a missing or unloaded adapter
     * is left alone.
     */
    private void refreshContentAdapter() {
        if ( mConverterAdapter != null ) {
            if ( mConverterAdapter.isDataLoaded() ) {
                mConverterAdapter.loadDataSynchronously();
            }
        }
    }

    /**
     * Builds an empty adapter keyed on "_id"; prepareContentAdapter fills in its query.
     */
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {

        final String[] idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        final int[] idTypes = FIELD_TYPES_NORMAL;

        final SingleMediaTypeContentAdapter c = new SingleMediaTypeContentAdapter(idFields, idTypes);

        return c;
    }

    /**
     * Derives a playlist or delete adapter from a filtered copy of the content adapter and gives
     * it its own query; for playback it listens for file changes, for delete it has no
     * notification URI.
     */
    private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter(boolean groupByDevice, boolean addMediaType,
                                                                            boolean isForDelete) {
        final SingleMediaTypeContentAdapter modelAdapter = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(groupByDevice);
        getDevice().isAllDevicesDevice();

        Uri notificationUri = null;
        if (!isForDelete) {
            notificationUri = CloudGatewayMediaStore.Files.CONTENT_URI;
        }
        final String[] idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        final Uri uri = CloudGatewayMediaStore.Files.CONTENT_URI;
        final String[] projection = DEFAULT_PROJECTION;

        Log.i("TEST", "!getContentAdapter().getSingleSelectedRow()="+getContentAdapter().getSingleSelectedRow());

        final SingleMediaTypeContentAdapter c = modelAdapter;
        c.setProjection(projection);
        c.setIdFields(idFields, FIELD_TYPES_NORMAL);

        if ( !isForDelete ) {
            String szSelection = "";

            // Example for a locked tap: arguments "1", "3", "1" select media type 1 or 3 with
            // is_lock 1 on every device.
            if ( mSingleSelectedIsLock ) {
                szSelection = "( media_type = ? OR media_type = ? ) AND is_lock = ?";

                c.setSelection(szSelection);

                c.setSortOrder("datetaken DESC");
                String[] selectionArgs = {"1", "3", "1"};
                c.setSelectionArgs(selectionArgs);

            } else {
                // Example for an unlocked tap on device 7: arguments "1", "3", "7", "0" select
                // media type 1 or 3, device 7, is_lock 0.
                szSelection = "( media_type = ? OR media_type = ? ) AND device_id = ? AND is_lock = ? ";

                c.setSelection(szSelection);
                c.setSortOrder("datetaken DESC");
                String[] selectionArgs = {"1", "3", mSingleSelectedDevId + "", "0"};
                c.setSelectionArgs(selectionArgs);
            }
        } else {
            // The delete adapter filters only by media type; doDeleteAction then replaces this
            // selection with the chosen ids.
            c.setSelection("media_type = ? OR media_type = ?");
            c.setSortOrder("datetaken DESC");
            String[] selectionArgs = {"1","3"};
            c.setSelectionArgs(selectionArgs);
        }

        c.setUri(uri);
        c.setNotificationUri(null, notificationUri);

        return c;
    }


    /**
     * Sets the query of the content adapter: media type 1 or 3 over the files URI with the shared
     * projection and id setup; returns true when uri, projection, selection, arguments or sort
     * order changed.
     */
    protected boolean prepareContentAdapter(String initialQuery) {
        final String where = "media_type = ? OR media_type = ?";
        final String[] args = {"1", "3"};
        final SingleMediaTypeContentAdapter adapter = mConverterAdapter;
        final int[] idTypes = FIELD_TYPES_NORMAL;
        final Uri uri = CloudGatewayMediaStore.Files.CONTENT_URI;
        final String[] idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        final Uri notificationUri = CloudGatewayMediaStore.Files.CONTENT_URI;
        final String[] projection = DEFAULT_PROJECTION;
        // Locked rows get key 0 and unlocked rows get minus their device id, so unlocked devices 5
        // and 2 give -5 and -2 and sort before all locked rows, newest first within each key.
        final String sortBy = "device_id*(is_lock-1) ASC, datetaken DESC";

        adapter.setIdFields(idFields, idTypes);
        boolean changed = adapter.setUri(uri);
        changed |= adapter.setProjection(projection);
        changed |= adapter.setSelection(where);
        changed |= adapter.setSelectionArgs(args);
        changed |= adapter.setSortOrder(sortBy);
        adapter.setSectionContentAdapter(null);
        adapter.setNotificationUri(null, notificationUri);

        return changed;
    }

    /**
     * The parameter is not read; the delete adapter is always grouped by device.
     */
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean addMediaType) {
        return createExpandedPhotoContentAdapter(true, false, true);
    }

    /**
     * Plays the tapped item within a playlist built from its device and lock state, then leaves
     * edit mode if needed.
     */
    @Override
    protected void onPlayAction() {
        Log.i("MLV", "traking onPlay onPlayAction");

        final ContentAdapter<?> filtered = createExpandedPhotoContentAdapter(false, false, false);
        startPlayer( (SingleMediaTypeContentAdapter)filtered, 0, null, mConverterAdapter, null, 0 );

        if ( isEditing() ) {
            exitEditMode();
        }
    }

    /**
     * Returns true when the prepared device ids differ in count or order from the last snapshot,
     * then stores the new ids; before the data model finishes its init or with an empty list it
     * returns false and keeps the old snapshot.
     */
    private boolean checkPreparedDeviceListChanged() {
        boolean bRet = false;

        if ( DataModelSLPF.IS_DONE_INIT
                && ( mPreparedDeviceList != null )
                && ( mPreparedDeviceList.size() > 0 ) ) {
            try {
                int nOldSize = mOldDeviceList.size();
                int nNewSize = mPreparedDeviceList.size();

                // Example: old [1, 2] and new [1, 3] have equal size, so the loop finds 2 != 3 and
                // returns true; [1, 2] against [1, 2, 3] is already true here.
                if ( nOldSize != nNewSize) {
                    bRet = true;
                }

                if (!bRet) {

                    int nCnt;
                    for (nCnt = 0; nCnt < nNewSize; nCnt++) {
                        if (mOldDeviceList.get(nCnt).intValue() != mPreparedDeviceList.get(nCnt).getId()) {
                            Log.i("MLV", "refresh MLV! old id=" + String.valueOf(mOldDeviceList.get(nCnt)) + ",new id=" + mPreparedDeviceList.get(nCnt).getId());
                            bRet = true;
                            break;
                        }
                    }
                }

                mOldDeviceList.clear();
                int nCnt;
                for (nCnt = 0; nCnt < nNewSize; nCnt++) {
                    mOldDeviceList.add(mPreparedDeviceList.get(nCnt).getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return bRet;
    }


    /**
     * Refreshes the prepared device list and, only when its ids changed, makes sure the content
     * adapter exists and either runs the first load or re-checks the device list and schedules a
     * reload.
     */
    @Override
    public void onChangeDeviceListStatus() {
        try {
            Log.i("MLV", "onChangeDeviceListStatus");

            if (mPreparedDeviceList != null)
                mPreparedDeviceList.clear();

            mPreparedDeviceList = DataModel.getAppInstance().getPreparedDeviceList();

            if (checkPreparedDeviceListChanged()) {
                Log.i("MLV", "onChangeDeviceListStatus...refresh mlv");
                checkContentAdapter();

                // A failed device check still schedules the reload through the finally block.
                if (!mbCheckLoadDone)
                    loadData();
                else {
                    try {
                        checkDeviceList(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        notifyDataChangeFromDB();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows that cannot be positioned are skipped, and the order follows getAllSelectedRows.
     */
    protected ArrayList<Integer> getIdsInDB() {
        // Collects the database _id of every multi-selected row.
        Log.i("testtest", "MultiLanePhotoFragment::getIdsInDB() called");

        SingleMediaTypeContentAdapter mediaContentAdapter = (SingleMediaTypeContentAdapter) getContentAdapter();
        int ids[] = mediaContentAdapter.getAllSelectedRows();
        ArrayList<Integer> ret = new ArrayList<Integer>();

        for (int i = 0; i < ids.length; i++) {
            if (mediaContentAdapter.moveToPosition(ids[i])) {
                final int deviceId = CursorUtils.getInt(mediaContentAdapter, "_id");
                Log.i("testtest", "MultiLanePhotoFragment::getDeviceIds(), deviceId to add is " + deviceId);
                ret.add(deviceId);
            }
        }

        return ret;
    }

    /**
     * Handles request 102 from the send-to activity and 103 from the delete activity; both leave
     * edit mode on RESULT_OK or result 1, and without a view everything goes to the base class
     * instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mView == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 102:
                    // The lane view stops waiting for a result whatever the result code was.
                    mView.setisWaitingForActivityResult(false);
                    if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                        if (isEditing()) {
                            exitEditMode();
                        }
                    }
                    break;
                case 103:
                    if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                        if (isEditing()) {
                            exitEditMode();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deletion is started by the lane view.
     */
    @Override
    protected void onDeleteAction(boolean useRecycleBin) {
        Log.d(TAG, "onDeleteAction~~~~~ 3");
        if ( mView != null )
            mView.onDeleteAction(useRecycleBin);
    }

    /**
     * Opens the gateway delete activity for the selected rows: their _id values become a
     * parameterized IN selection on the delete adapter, the media set is built from it and the
     * result returns as request 103.
     */
    protected void doDeleteAction(int deviceIds[], boolean useRecycleBin) {
        final SingleMediaTypeContentAdapter deleteAdapter = getDeleteContentAdapter(false);
        deleteAdapter.setSortOrder("device_id");

        ArrayList<Integer> ids = getIdsInDB();

        // The clause gets one placeholder per id and is wrapped in parentheses.
        String selection = "(" + UiUtils.createSqlInParameterizedString("_id", ids.size()) + ")";
        Log.i("testtest", "MultiLanePhotoFragment::doDeleteAction(), selection = " + selection);
        deleteAdapter.setSelection(selection);

        String[] selectionArgs;
        // Arguments are replaced only when there is at least one id.
        if (ids.size() > 0) {
            selectionArgs = new String[ids.size()];
            for (int i=0; i<ids.size(); i++) {
                selectionArgs[i] = Integer.toString(ids.get(i));
                Log.i("testtest", "MultiLanePhotoFragment::doDeleteAction(), selectionArgs[" + i + "] = " + selectionArgs[i]);
            }
            deleteAdapter.setSelectionArgs(selectionArgs);
        }

        final CloudGatewayMediaSet items = deleteAdapter.createMediaSet();

        final Intent modalDeleteActivityIntent = CloudGatewayFileDeleteUtils.getInstance(getActivity()).createModalDeleteActivityIntent(items);

        // Use the SLINK app theme in the delete dialog UI.
        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);

        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", useRecycleBin);

        // A single given device id wins; otherwise the fragment's device id is sent when a device
        // exists.
        if (null != deviceIds && deviceIds.length == 1) {
            modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", deviceIds[0]);
        } else if (getDevice() != null) {
            modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getDevice().getId());
        }
        // The number of selected ids goes with the intent.
        modalDeleteActivityIntent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", ids.size());
        startActivityForResult(modalDeleteActivityIntent, 103);
    }

    /**
     * Opens the send-to activity for the selection after checking network, source device presence
     * and the 2000 item limit; the result returns as request 102 to the activity.
     */
    @Override
    protected void onSendToAction(boolean isMove) {
        boolean isFilesOrDocumentsTabSource = false;
        Log.d(TAG, "onSendToAction~~~~~ 1");
        if (this.mView == null) {
            return;
        }
        if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
            showDialog(R.string.common_no_network);
            return;
        }
        final IDevice device = getContextSourceDevice();
        if (device == null || !device.isPresence()) {
            showDialog(R.string.send_connect_detail);
            return;
        }

        // More than 2000 selected rows stops here with an error dialog showing that limit.
        if ( getContentAdapter().getNumRowsMultiSelected() > 2000 ) {
            ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum
                    ,String.valueOf(2000));
            return;
        }

        try {
            final ContentAdapter<?> sendToContentAdapter = getContentAdapter().createFilteredAdapter(true);
            final CloudGatewayMediaSet mediaSet = sendToContentAdapter.createMediaSet();
            final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
            options.allowCloudStorageTargetDevice = true;
            options.deleteSourceFilesWhenTransferIsComplete = isMove;
            // Items from more than one device are sent as multi-source when the fragment shows all
            // devices.
            if (getDevice().isAllDevicesDevice()) {
                options.multiSource = true;
            } else {
                options.multiSource = false;
            }
            options.useReducedSyncTransfer = true;
            final String sourceTab = getSendToDialogFragValue();

            // With getSendToDialogFragValue returning null as defined in this class, the flag
            // stays false.
            if ("document".equals(sourceTab) || "file_lane".equals(sourceTab)) {
                isFilesOrDocumentsTabSource = true;
            }
            // isWaitingForActivityResult blocks a second launch until a result comes back.
            if (!isWaitingForActivityResult) {
                final Intent intent = CloudGatewayActionItem.createSendToActivityIntent(mediaSet, options);

                intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
                intent.putExtra("isFilesOrDocumentsTabSource", isFilesOrDocumentsTabSource);
                intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
                getActivity().startActivityForResult(intent, 102);
                isWaitingForActivityResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Edit mode is left after the launch or after an exception, but not after the early
            // returns above.
            if (mView != null && mView.isEditMode()) {
                exitEditMode();
            }
        }
    }

    /**
     * With a view the lane view shares; otherwise the selection is shared through ShareViaActivity
     * as request 104. Returns false only when the source device is missing or absent.
     */
    @Override
    protected boolean onShareAction() {
        Log.d(TAG, "onShareAction~~~~~");
        if (mView != null) {
            mView.onShareAction();
        } else {
            final IDevice device = getContextSourceDevice();
            if (device == null || !device.isPresence()) {
                showDialog(R.string.send_connect_detail);
                return false;
            }
            final CloudGatewayMediaSet items = getContentAdapter().createFilteredAdapter(false).createMediaSet();

            final Intent shareViaIntent = new Intent(getActivity().getApplicationContext(), ShareViaActivity.class);
            items.writeToIntent(shareViaIntent);

            shareViaIntent.putExtra("EXTRA_DEVICE_ID", getDevice().getId());

            getActivity().startActivityForResult(shareViaIntent, 104);
            if (isEditing()) {
                exitEditMode();
            }
        }
        return true;
    }

    /**
     * Passes the inherited lockMode, set for example to UNLOCK by onSelectedSingleSource, to the
     * lane view.
     */
    @Override
    protected void onSafeLockAction() {
        Log.d(TAG, "onSafeLockAction~~~~~");
        if ( mView != null )
            mView.onSafeLockAction(lockMode);
    }

    private void onSafeLockAction(List<Source> sources) {
        final int[] ids = new int[sources.size()];
        for (int i=0; i<sources.size(); i++) {
            ids[i] = sources.get(i).id;
        }
    }

    @Override
    public void onRenameAction() {
        // Renaming is done by the lane view; without a view nothing happens.
        if ( mView != null )
            mView.onRenameAction();
    }

    /**
     * Shows details for the first selected row; with no selection the position is -1 and the
     * dialog opens only when moveToPosition succeeds.
     */
    @Override
    protected void onDetailsAction() {
        final ContentAdapter<?> contentAdapter = getContentAdapter();
        int position = -1;
        if(contentAdapter.getAllSelectedRows().length > 0) {
            position = contentAdapter.getAllSelectedRows()[0];
        }
        if( contentAdapter.moveToPosition(position) ) {
            DetailsDialogFragment newFrag = null;
            // The dialog is told whether the fragment shows all devices.
            if(getDevice().isAllDevicesDevice()) {
                newFrag = DetailsDialogFragment.newInstance(getActivity(),contentAdapter,true);
            } else {
                newFrag = DetailsDialogFragment.newInstance(getActivity(),contentAdapter,false);
            }
            newFrag.show(getActivity().getFragmentManager(), "dialog");
        }
    }

    /**
     * Sends the selection straight to a known device without the send-to activity, after the same
     * network, presence and 2000 item checks; the transfer runs on the shared executor after the
     * toast.
     */
    @Override
    protected void onSendToAction(boolean isMove, int destinationDeviceId) {
        Log.d(TAG, "onSendToAction~~~~~ 2");
        if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
            showDialog(R.string.common_no_network);
            return;
        }
        final IDevice device = getContextSourceDevice();
        if (device == null || !device.isPresence()) {
            showDialog(R.string.send_connect_detail);
            return;
        }
        if ( getContentAdapter().getNumRowsMultiSelected() > 2000 ) {
            ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum
                    ,String.valueOf(2000));
            return;
        }
        try {
            final ContentAdapter<?> sendToContentAdapter = getContentAdapter().createFilteredAdapter(true);
            final CloudGatewayMediaSet mediaSet = sendToContentAdapter.createMediaSet();
            final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
            options.allowCloudStorageTargetDevice = true;
            if (getDevice().isAllDevicesDevice()) {
                options.multiSource = true;
            } else {
                options.multiSource = false;
            }
            options.deleteSourceFilesWhenTransferIsComplete = isMove;
            options.useReducedSyncTransfer = true;
            final String sourceTab = getSendToDialogFragValue();

            boolean isFilesOrDocumentsTabSource = false;
            if ("document".equals(sourceTab) || "file_lane".equals(sourceTab)) {
                isFilesOrDocumentsTabSource = true;
            }
            Log.i("MultiLanePhotoFragment", "::onSendToAction");

            final int targetId = destinationDeviceId;

            makeToastForTransfer(isMove);
            // The transfer call runs off the calling thread; this method does not wait for it.
            CachedExecutorService.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    CloudGatewayFileTransferUtils.getInstance(getActivity()).transferFiles(mediaSet, targetId, options);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mView != null && mView.isEditMode()) {
                exitEditMode();
            }
        }
    }

    /**
     * With a view, the lane view transfers into the given directory; otherwise the content adapter
     * selection is sent like the two-argument variant with path as the target directory.
     */
    @Override
    protected void onSendToAction(boolean isMove, int destinationDeviceId, String path) {
        Log.d(TAG, "onSendToAction~~~~~ 3");
        if (mView != null) {
            // The toast count comes from the selected tab's list adapter, which needs the host to
            // be ContentsActivity.
            int all_count = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getNumItemsSelected();
            makeToastForTransfer(isMove, all_count);
            mView.onSendToAction(isMove, destinationDeviceId, path);
            if (mView != null && mView.isEditMode()) {
                exitEditMode();
            }
        } else {
            if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
                showDialog(R.string.common_no_network);
                return;
            }
            final IDevice device = getContextSourceDevice();
            if (device == null || !device.isPresence()) {
                showDialog(R.string.send_connect_detail);
                return;
            }
            if ( getContentAdapter().getNumRowsMultiSelected() > 2000 ) {
                ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum
                        ,String.valueOf(2000));
                return;
            }
            try {
                final ContentAdapter<?> sendToContentAdapter = getContentAdapter().createFilteredAdapter(true);
                final CloudGatewayMediaSet mediaSet = sendToContentAdapter.createMediaSet();
                final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                options.allowCloudStorageTargetDevice = true;
                if (getDevice().isAllDevicesDevice()) {
                    options.multiSource = true;
                } else {
                    options.multiSource = false;
                }
                options.deleteSourceFilesWhenTransferIsComplete = isMove;
                options.useReducedSyncTransfer = true;
                final String sourceTab = getSendToDialogFragValue();
                boolean isFilesOrDocumentsTabSource = false;
                if ("document".equals(sourceTab) || "file_lane".equals(sourceTab)) {
                    isFilesOrDocumentsTabSource = true;
                }
                // The only difference from the two-argument variant: files go into this directory
                // on the target.
                options.targetDirectoryPath = path;
                Log.i("MultiLanePhotoFragment", "::onSendToAction");
                final int targetId = destinationDeviceId;

                makeToastForTransfer(isMove);
                CachedExecutorService.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        CloudGatewayFileTransferUtils.getInstance(getActivity()).transferFiles(mediaSet, targetId, options);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mView != null && mView.isEditMode()) {
                    exitEditMode();
                }
            }
        }
    }

    /**
     * Asks the host activity to refresh its devices, then lets the lane view refresh.
     */
    private void onRefreshAction() {
        Log.d(TAG, "onShareAction~~~~~");
        ((ContentsActivity) getActivity()).refresh_devices();
        if ( mView != null )
            mView.onRefreshAction();
    }


    /**
     * Handles results of the copy/move dialog, the add-storage guide and the lock dialogs, then
     * always leaves edit mode when the lane view is still editing, even after cancel.
     */
    @Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        switch (requestCode) {
            case R.string.edit_copy_text:
                boolean isMove = false;
                // Neutral is the cancel button; nothing is logged or forwarded then.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // Cancel button pressed
                } else {
                    // Negative is the move button and positive the copy button, matching the
                    // buttons set in onMovedSelectedSources.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        isMove = true;
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        isMove = false;
                    }

                    String contentType = "File copy";
                    if (isMove) {
                        contentType = "File move";
                    }
                    // The stored drag target supplies the name for the analytics event.
                    IDevice targetDevice = DataModel.getInstance().getDeviceById(mTargetDeviceId);
                    String targetName = targetDevice.getDisplayName();

                    AnalyticsManager.logEvent(getActivity(), contentType, "to " + targetName + " by drag and drop");

                    // The lane view performs the copy or move from its own drag state.
                    mView.onDialogResult(requestCode, which, extras);
                }

                break;

            case R.string.main_add_storage:

                SharedPreferences pref = getActivity().getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
                if ( pref != null ) {
                    // After the add-storage guide the zoom tutorial (1) shows unless its skip
                    // preference is set.
                    boolean isSkip = pref.getBoolean("skip_tutorial_zoom_in_out", false);
                    if ( isSkip == false ) {
                        if ( getActivity() instanceof ContentsActivity ) {
                            ((ContentsActivity)getActivity()).showTutorial(1);
                        }
                    }
                }
                break;

            case R.string.lock_files:
            case R.string.unlock_files:
                // Only the positive button applies the lock change to the stored sources.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onSafeLockAction(mSources);
                }
                break;
            default:
                super.onDialogResult(requestCode, which, extras);
        }

        if (mView != null && mView.isEditMode()) {
            exitEditMode();
        }
    }

}
