/*
 * Shows photos and videos (media types 1 and 3) from the prepared devices as lanes in a
 * MultiLaneView, and turns lane gestures and menu picks into selection, playback, copy, move,
 * delete, rename, share and safe lock actions. Two adapters work side by side. MultiLaneAdapter
 * feeds the lanes. mConverterAdapter, a SingleMediaTypeContentAdapter over the
 * CloudGatewayMediaStore files table, mirrors the lane selection so the inherited
 * ContentListFragment actions can read the selected rows as a cursor. The DB observer, device list
 * callbacks and onResume all go through notifyDataChangeFromDB, which throttles reloads and runs
 * them in DBNotificationTask. Drag results and menu choices open dialogs whose answers return
 * through onDialogResult or onActivityResult and end in startTransfer, the delete activity or the
 * safe lock flow.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.laneview.ISourceChangeListener;
import application.com.bridatix.asp.ui.laneview.MultiLaneAdapter;
import application.com.bridatix.asp.ui.laneview.MultiLaneView;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.ui.laneview.scroll.vertical.VerticalRecyclerViewScroller;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.SourceHelperFactory;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.ContactUsConnector;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SimpleContentAdapterListener;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DetailsDialogFragment;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

/**
 * Implements ISourceChangeListener so the lane view can report selection, drag-and-drop, scroll
 * and size changes here. loadData registers it through addSourceChangeListener each time it runs.
 */
public class MultiLanePhotoFragment extends ContentListFragment implements ContentsActivity.ContentsPageInterface, ISourceChangeListener {
    /**
     * Callers of notifyDataChangeFromDB pass one of these three values. Only FROM_CALL_DB_OBSERVER
     * can be skipped when nothing changed; the device and resume values always pick the fast
     * interval.
     */
    public static final int FROM_CALL_DB_OBSERVER = 0;
    public static final int FROM_CALL_DEVICE_OBSERVER = 1;
    public static final int FROM_CALL_RESUME = 2;
    /**
     * Minimum spacing in milliseconds between two reloads in notifyDataChangeFromDB. The slow
     * value is used only during a recent sync scan with few pending changes.
     */
    public static final int INTVAL_FAST = 3000;
    public static final int INTVAL_SLOW = 15000;
    /**
     * These view fields are static, so the onCreateView of the latest instance overwrites them,
     * and changingCloudType reads mAllChangeBtn from here.
     */
    public static FrameLayout mDragView = null;
    private static boolean mbCheckFirstCreateDone = false;
    /**
     * Snapshots of ASPMediaStoreProvider.sRecentChangeCount and
     * SafeLockManager.sRecnentChangeCount, taken when a reload is scheduled. An observer call that
     * finds both counters still equal to these snapshots schedules nothing. Being static, they are
     * shared by every instance of the fragment.
     */
    public static long sCurDBChangeCount = 0;
    public static long sCurLockChangeCount = 0;
    /**
     * Preference key in slpf_pref_20. When it holds true, the device-to-device transfer notice is
     * skipped and startTransfer runs at once.
     */
    private static final String SHOW_C2C_DIALOG = "show_c2c_transfer_dialog";
    /**
     * Request code used when opening DuplicateImageActivity from the options menu.
     */
    public static final int REQ_CODE_DUPLICATION = 709;
    /**
     * Bundle key for the selected row positions. They are saved only in edit mode and restored in
     * onCreateView.
     */
    private static final String SELECTED_ROWS = "SELECTED_ROWS";

    /**
     * Serves as both the preference file name and the key inside it; the stored int picks the
     * storage layout or the date timeline. The two mode values also serve as item positions in the
     * View as dialog, so TIMELINE must stay 0 and STORAGE 1.
     */
    private static final String VIEW_AS_PREFERENCE = "View_As";
    private static final int VIEW_AS_TIMELINE = 0;
    private static final int VIEW_AS_STORAGE = 1;

    /**
     * Columns read by every query of mConverterAdapter and of the filtered adapters built from it.
     * Filled in by the static block below.
     */
    public static final String[] DEFAULT_PROJECTION;
    public static FrameLayout mAllCloud = null;
    public static ImageView mAllChangeBtn = null;
    public static FrameLayout mAllFakeLayout = null;
    public static ImageView mAllFakeView = null;
    /**
     * The single id column and its type for the content adapters. The two arrays are always passed
     * together to setIdFields or the adapter constructor, and each holds one entry.
     */
    protected static final String[] FIELD_IDS_NORMAL_SINGLE_DEVICE = new String[] {
            "_id"
    };
    protected static final int[] FIELD_TYPES_NORMAL = new int[] {
            1
    };
    /**
     * Fast scroller that onCreateView wires into the lane view; onConfigurationChanged resets its
     * margin.
     */
    private VerticalRecyclerViewScroller mMultiLaneScroller;
    /**
     * Drag-and-drop state kept from onMovedSelectedSources until the dialog answer arrives in
     * onDialogResult: the source device ids, the target device id and the dragged sources.
     * onSendToAction also falls back on the lane view when the source ids are still null.
     */
    private List<Integer> mSourceDeviceIds;
    private List<Source> mSources;
    private int mTargetDeviceId;

    static {
        DEFAULT_PROJECTION = new String[] {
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
    }

    /**
     * Lane view and its adapter. The adapter survives view recreation because onCreateView creates
     * it only when null; onDestroy clears it and drops it.
     */
    MultiLaneView mView;
    MultiLaneAdapter multiLaneAdapter;
    /**
     * Application context taken in onCreate. Used for preferences, the content resolver and
     * adapter setup.
     */
    private Context mContext = null;
    private int mDevSize = 0;
    /**
     * Devices in lane order as given by DataModel. checkDeviceList and
     * checkPreparedDeviceListChanged read this list; onChangeDeviceListStatus replaces it.
     */
    private ArrayList<IDevice> mPreparedDeviceList = null;
    /**
     * Becomes true once loadData has attached the adapter to the view. onChangeDeviceListStatus
     * uses it to choose between a first full load and a refresh. onCreateView resets it because a
     * fresh view has no adapter yet.
     */
    private boolean mbCheckLoadDone = false;
    /**
     * Lock and unlock permission for the current selection, set from the lock state of the sources
     * seen last. Returned by the isPossibleToLock and isPossibleToUnlock overrides.
     */
    private boolean isPossibleToLock = true;
    private boolean isPossibleToUnlock = false;
    /**
     * Set by delete and transfer so that the next notifyDataChangeFromDB reloads at the fast
     * interval, even when the change counters have not moved. Cleared once a reload is scheduled.
     */
    private volatile boolean bActionTriggered = false;
    /**
     * True while DBNotificationTask reloads. It is written on the task's background thread and
     * read on the main thread, hence volatile.
     */
    private volatile boolean mbDuringChangeData = false;
    /**
     * True from the moment a reload is scheduled until DBNotificationTask finishes, so at most one
     * reload is pending at a time.
     */
    private volatile boolean mbIsThereDelayedEvent = false;
    /**
     * Handler bound to the thread that builds the fragment. It delays the start of
     * DBNotificationTask by the computed interval.
     */
    final Handler mDBEventDelayingHandler = new Handler();
    /**
     * List adapter returned by getContentListAdapter. It has no list view of its own and takes its
     * counts from mConverterAdapter.
     */
    private DummyListAdapter mDummyListAdapter = null;
    SingleMediaTypeContentAdapter mConverterAdapter = null;  // to get cursor that is having columnname
    /**
     * Observer for image and video table changes. It is registered once in onCreateView and
     * removed in onDestroy.
     */
    protected ContentObserver mContentObserver = null;
    /**
     * Device ids from the last checkPreparedDeviceListChanged call, in lane order.
     */
    private ArrayList<Integer> mOldDeviceList = new ArrayList<Integer>();

    /**
     * State of the last single tap. The device id and lock flag decide which rows
     * createExpandedPhotoContentAdapter puts into the player list.
     */
    private int mSingleSelectedDevId = 0;
    private boolean mSingleSelectedIsLock = false;  // only for lock
    private boolean mSingleSelectedCleanThumbnail = false;  // only for S Lock clean thumbnail
    /**
     * True while the view shows the cloud sign-in layout. checkDeviceList treats the change from
     * true to false as the moment to prompt for adding storage.
     */
    private boolean mCurrentCloudSignMode = false;

    /**
     * Finish time of the last DBNotificationTask, in milliseconds. It is the reference point for
     * the throttle in notifyDataChangeFromDB.
     */
    private long mLastTimeNotificationDB = 0;
    /**
     * Locale seen at creation or at the last locale change. Lets onConfigurationChanged rebuild
     * decorations only when the locale really differs.
     */
    private Locale mNowLocale = null;
    private AlertDialog mTransferErrorDlg = null;

    /**
     * Screen width, cached on the first onSizeChange, and four times that width as the horizontal
     * scroll range handed to the title tabs.
     */
    private int mPhoneWidth = 0;
    private int mScrollHTotal = 0;
    /**
     * Sum of all horizontal scroll deltas reported by the lane view since the fragment was
     * created.
     */
    private int mCurScrollX = 0;

    /**
     * Title tab container fetched lazily from ServiceLocator. It stays null until a container is
     * registered there.
     */
    private TitleTabContainer m_tabContainnerSingleTone = null;

    /**
     * selectedStorage holds the choice made inside the View as dialog, while currentMode holds the
     * applied mode. The two differ only until Done is pressed.
     */
    private int selectedStorage = VIEW_AS_STORAGE;
    private int currentMode = VIEW_AS_STORAGE;

    /**
     * The open View as dialog, or null when none is shown. A second menu tap cannot open another
     * one while this is set.
     */
    AlertDialog mDialog = null;

    /**
     * Toggles the lanes between one lane per device and a single merged lane. The adapter flag is
     * flipped before loadData and prepareContentAdapter because both read getIsAllLane: loadData
     * through checkDeviceList, and prepareContentAdapter to pick the sort order. The converter
     * adapter is then reloaded with that order. Nothing happens before the lane adapter exists.
     */
    public void changingCloudType() {

        if (multiLaneAdapter != null) {
            boolean isAll = multiLaneAdapter.getIsAllLane();

            if (isAll) {
                // view change to each lane
                mAllChangeBtn.setImageResource(R.drawable.alllane_icon_merge);
                mView.setupForEachLane();
            } else {
                mAllChangeBtn.setImageResource(R.drawable.alllane_icon_separate);
                mView.setupForAllLane();
            }
            multiLaneAdapter.setIsAllLane(!isAll);
            loadData();
            prepareContentAdapter(null);
            mConverterAdapter.loadData();
        }

    }

    /**
     * Lanes and scroller margins are rebuilt on every configuration change. Lane decorations are
     * rebuilt only when the locale differs from mNowLocale. A failure there is logged, and the new
     * locale is still recorded, so it is not retried.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("MainPhoto", "onConfigurationChanged");
        mView.resetLane();
        mMultiLaneScroller.setMargin();
        if (mNowLocale.equals(newConfig.locale) == false) {
            Log.d("MainPhoto", "onConfigurationChanged call locale");
            try {
                mView.resetDecoration();
            } catch (Exception e) {
                Log.d("MainPhoto", e.getMessage());
            }
            mNowLocale = newConfig.locale;
        }

    }

    /**
     * Builds the view, binds the static lane controls, loads lanes if devices are already known,
     * registers the DB observer once and restores a saved edit selection. The lane adapter and the
     * observer are reused across view recreation, since each is created only when null.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.getString("action");
        }
        mbCheckLoadDone = false;
        // Inflated without a parent; the returned view is attached by the fragment framework.
        View parent = inflater.inflate(R.layout.activity_multilane, null);
        mView = (MultiLaneView) parent.findViewById(R.id.multilaneview);

        mDragView = (FrameLayout) parent.findViewById(R.id.drag_shadow_layout);
        mView.setDragImageView(mDragView);

        mAllCloud = (FrameLayout) parent.findViewById(R.id.cloud_control_layout);
        mAllChangeBtn = (ImageView) mAllCloud.findViewById(R.id.cloud_control_btn);
        mAllChangeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changingCloudType();				
			}
		});
        
        mAllFakeLayout =  (FrameLayout) parent.findViewById(R.id.fake_zoom_layout);
        mAllFakeView = (ImageView) parent.findViewById(R.id.fake_zoom_image);
        // The fake zoom layer starts hidden and is handed to the lane view just below.
        mAllFakeLayout.setVisibility(View.GONE);

        mView.setFakeZoomView(mAllFakeLayout);
        mMultiLaneScroller = (VerticalRecyclerViewScroller) parent.findViewById(R.id.scroller);
        mView.settingFastScroll(mMultiLaneScroller);


        if (multiLaneAdapter == null) {
            multiLaneAdapter = new MultiLaneAdapter(mContext);
        }

        if (mPreparedDeviceList == null) {
            mPreparedDeviceList = DataModel.getAppInstance().getPreparedDeviceList();
        }

        // With no prepared devices the lanes stay empty here. onChangeDeviceListStatus does the
        // first load once devices show up and the list differs from its snapshot.
        if (!mPreparedDeviceList.isEmpty()) {
            loadData();
            checkContentAdapter();
        }

        mbCheckFirstCreateDone = true;

        if (mContentObserver == null) {
            // The handler is bound to the creating thread, so onChange runs there.
            // notifyDataChangeFromDB's scheduling flags are therefore checked on one thread.
            mContentObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    notifyDataChangeFromDB(FROM_CALL_DB_OBSERVER);
                }
            };

            // Passing true also reports changes to any item URI under these tables. Image and
            // video changes share one observer.
            mContext.getContentResolver().registerContentObserver(CloudGatewayMediaStore.Images.Media.CONTENT_URI, true, mContentObserver);
            mContext.getContentResolver().registerContentObserver(CloudGatewayMediaStore.Video.Media.CONTENT_URI, true, mContentObserver);
        }
        setHasOptionsMenu(true);

        // Restores a selection saved by onSaveInstanceState. The converter adapter is created if
        // needed and put in edit mode, each saved row is marked, and the navigation switches to
        // edit mode.
        if (savedInstanceState != null) {
            int[] selectedRows = savedInstanceState.getIntArray(SELECTED_ROWS);
            if (selectedRows != null) {
                if (getContentAdapter() == null) {
                    checkContentAdapter();
                }
                getContentAdapter().setIsEditing(true);
                for (int i = 0; i < selectedRows.length; i++) {
                    getContentAdapter().setRowMultiSelected(selectedRows[i], true);
                }
                setupNaviMode();
            }
        }

        checkScrollByImageid();

        return parent;
    }

    /**
     * Resume goes through notifyDataChangeFromDB with FROM_CALL_RESUME, which is never skipped for
     * unchanged counters. A reload is therefore scheduled unless one is already pending or
     * running.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mView != null) {
            mView.resetLane();
        }

        notifyDataChangeFromDB(FROM_CALL_RESUME);

        RemoteLogger.addGsimLog("0817", null, -1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
    }

    /**
     * Schedules one throttled DBNotificationTask. The interval is INTVAL_SLOW while a device sync
     * runs and the provider checked within the last ten minutes, unless more than 1000 changes
     * have piled up. Device, resume, action or lock triggers force INTVAL_FAST. The delay is what
     * remains of that interval since the last reload, or 20 ms if it has passed.
     */
    private void notifyDataChangeFromDB(int nFromCall) {
        long nDefaultDelay = INTVAL_FAST;
        boolean bIsDuringSync = false;
        long nCurTime;

        if (!mbDuringChangeData && !mbIsThereDelayedEvent) {
            // Set before any early decision so that a burst of observer callbacks arriving on the
            // same handler schedules at most one task. It is cleared at the end of
            // DBNotificationTask, or at once if no task is posted.
            mbIsThereDelayedEvent = true;
            nCurTime = System.currentTimeMillis();

            if (CloudStorageSyncManager.sSyncDevCount > 0) {
                bIsDuringSync = true;
            }

            // 60 * 10 * 1000 is ten minutes in milliseconds. A check time of zero means no check
            // has happened yet, which keeps the fast interval.
            if (bIsDuringSync && StorageProviderInfo.sRecentCheckTime != 0 && (StorageProviderInfo.sRecentCheckTime + (60 * 10 * 1000)) > nCurTime) {
                nDefaultDelay = INTVAL_SLOW; /// while Sync Dev Scanning, use long interval
                // Example: a snapshot of 5000 with the provider at 6200 exceeds 5000 + 1000, so
                // the screen updates fast despite the sync.
                if (ASPMediaStoreProvider.sRecentChangeCount > sCurDBChangeCount + 1000) {
                    nDefaultDelay = INTVAL_FAST;
                    Log.i("UPVIEW", "during sync, need screen update newchange=" + ASPMediaStoreProvider.sRecentChangeCount + ",oldchange=" + sCurDBChangeCount);
                } else {
                    Log.i("UPVIEW", "during sync, slow up screen update newchange=" + ASPMediaStoreProvider.sRecentChangeCount + ",oldchange=" + sCurDBChangeCount);
                }
            } else {
                nDefaultDelay = INTVAL_FAST;
                Log.i("UPVIEW", "update screen quick1, newchange=" + ASPMediaStoreProvider.sRecentChangeCount + ",oldchange=" + sCurDBChangeCount);
            }

            // Device list changes, resume, a pending user action or any new lock change always use
            // the fast interval.
            if (nFromCall == FROM_CALL_DEVICE_OBSERVER || nFromCall == FROM_CALL_RESUME
                    || bActionTriggered == true || SafeLockManager.sRecnentChangeCount > sCurLockChangeCount) {
                Log.i("UPVIEW", "update screen quick2, from=" + nFromCall + ",oldlock=" + sCurLockChangeCount + ",newlock=" + SafeLockManager.sRecnentChangeCount);
                nDefaultDelay = INTVAL_FAST;
            }

            // An observer call with no new DB or lock changes and no pending action schedules
            // nothing, and leaves the next call free to schedule.
            if (bActionTriggered == false && nFromCall == FROM_CALL_DB_OBSERVER && ASPMediaStoreProvider.sRecentChangeCount == sCurDBChangeCount && SafeLockManager.sRecnentChangeCount == sCurLockChangeCount) {
                Log.i("UPVIEW", "is lock is updated no need to update screen...sCurDBChangeCount=" + sCurDBChangeCount + ",sCurLockChangeCount=" + sCurLockChangeCount);
                mbIsThereDelayedEvent = false;
            } else {
                // Snapshots are taken when scheduling, not when the reload runs. The task still
                // queries the table when it runs, so changes made during the delay are read by it.
                bActionTriggered = false;
                sCurDBChangeCount = ASPMediaStoreProvider.sRecentChangeCount;
                sCurLockChangeCount = SafeLockManager.sRecnentChangeCount;

                // Example: last reload at 10000 ms, interval 3000, now 11500, so the task waits
                // 1500 ms. At 13000 ms or later it waits only 20 ms.
                long nDelayTime = 20;
                if (nCurTime < (mLastTimeNotificationDB + nDefaultDelay)) {
                    nDelayTime = (mLastTimeNotificationDB + nDefaultDelay) - nCurTime;
                }

                mDBEventDelayingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new DBNotificationTask().execute(0);
                    }
                }, nDelayTime);
            }


        }

    }

    /**
     * Reloads the converter adapter on an AsyncTask background thread, then notifies the lane
     * adapter. Holding the lock on mConverterAdapter serialises this block with any other code
     * that locks the same object. An exception is printed and the flags are still cleared, so a
     * failed reload never blocks later ones.
     */
    private class DBNotificationTask extends AsyncTask<Integer, Integer, Long> {
        @Override
        protected Long doInBackground(Integer... p) {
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

            mbDuringChangeData = false;
            mbIsThereDelayedEvent = false;
            // Stamped after the reload ends, so the throttle interval counts from its finish
            // rather than its start.
            mLastTimeNotificationDB = System.currentTimeMillis(); // update last
            return null;
        }
    }


    /**
     * Decides whether the lanes show the cloud sign-in layout: two or three devices, separate
     * lanes, and id 9999 first in the list. Otherwise it clears that layout and may show a
     * tutorial. With any other device count neither branch runs, though an earlier sign-in mode
     * still ends below.
     */
    private void checkDeviceList(boolean bFirstLoading) {
        if (mPreparedDeviceList == null) {
            Log.i("MultiLanePhotoFragment", "checkDeviceList() - prepared device list is null");
            return;
        }

        mDevSize = mPreparedDeviceList.size();
        boolean bCloudSignInMode = false;

        if(mPreparedDeviceList != null && (mPreparedDeviceList.size() == 3 || mPreparedDeviceList.size() == 2)) {
        	if ((multiLaneAdapter.getIsAllLane() == false) && (mPreparedDeviceList.get(0).getId() == 9999)) {
	            bCloudSignInMode = true;
	        } else {
	        	mView.setCloudSignSpecialMode(false);
	            checkTutorial();
	        }
        }

        // In sign-in mode the settings visit flag is reset, so the add-storage prompt that follows
        // the mode counts only visits made from now on.
        if (bCloudSignInMode) {
            mCurrentCloudSignMode = true;
            mView.setCloudSignSpecialMode(true);
            mView.checkLaneSize();

            ((ContentsActivity) getActivity()).setSettingsVisitFlag(false);
            return; // cloud sign in mode needn't check others.
        } else if (mCurrentCloudSignMode) {
            mCurrentCloudSignMode = false;
            String strCloudName = "";

            for (int nDevCnt = 0; nDevCnt < mDevSize; nDevCnt++) {
                IDevice curDev = mPreparedDeviceList.get(nDevCnt);
                if (curDev.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
                    strCloudName = curDev.getDisplayName();
                    break;
                }
            }

            BasicDialogBuilder builder = new BasicDialogBuilder();
            int positiveBtnId = R.string.common_popup_confirm;
            boolean isVisitedSettings = ((ContentsActivity) getActivity()).getSettingsVisitFlag();
            if(multiLaneAdapter.getIsAllLane() == false && !isVisitedSettings) {
                builder.setTitle(R.string.main_add_storage);
                String strMsg = String.format(getResources().getString(R.string.storage_cloud_add_guide), strCloudName);
                builder.setMessage(strMsg);
                builder.setPositiveButton(positiveBtnId);
                // Request code R.string.main_add_storage routes the answer to onDialogResult,
                // which may then show the zoom tutorial.
                builder.showForResult(this, R.string.main_add_storage, "SHOW_CLOUD_ADD_TAG");
            }

        }
    }

    /**
     * Shows at most one tutorial: the zoom one until it is skipped, then the multiple selection
     * one until that is skipped too. Only a ContentsActivity host shows either.
     */
    private void checkTutorial() {

        SharedPreferences pref = getActivity().getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
        if (pref != null) {
            boolean isSkipZoomInOut = pref.getBoolean("skip_tutorial_zoom_in_out", false);
            boolean isSkipMultipleSelection = pref.getBoolean("skip_tutorial_multiple_selection", false);

            if (!isSkipZoomInOut) {
                if (getActivity() instanceof ContentsActivity) {
                    ((ContentsActivity) getActivity()).showTutorial(1);
                }
            } else if (!isSkipMultipleSelection) {
                if (getActivity() instanceof ContentsActivity) {
                    ((ContentsActivity) getActivity()).showTutorial(2);
                }
            }
        }
    }

    /**
     * Attaches the lane adapter to the view, with the source helper that matches the saved View as
     * mode, then runs checkDeviceList. The helper is set before setAdapter. Without a view nothing
     * happens and mbCheckLoadDone stays false, so onChangeDeviceListStatus calls it again later.
     */
    private void loadData() {
        if (mView == null) {
            Log.i("TEST", "MultiLanePhotoFragment:loadData() failed - mView is null");
        } else {
            mbCheckLoadDone = true;
            mView.addSourceChangeListener(this);

            // Reads the saved mode, defaulting to the storage layout. A stored value other than
            // the two modes leaves the source helper unchanged.
            currentMode = mContext.getSharedPreferences(VIEW_AS_PREFERENCE, mContext.MODE_PRIVATE).getInt(VIEW_AS_PREFERENCE, VIEW_AS_STORAGE);
            if(currentMode == VIEW_AS_STORAGE){
                multiLaneAdapter.setSourceHelper(SourceHelperFactory.getVideoPhotoTopAlignSourceHelper(getActivity()));
                mView.setTimelineViewMode(false);
            }else if(currentMode == VIEW_AS_TIMELINE){
                multiLaneAdapter.setSourceHelper(SourceHelperFactory.getVideoPhotoSourceHelper(getActivity()));
                mView.setTimelineViewMode(true);
            }

            mView.setAdapter(multiLaneAdapter);
            checkDeviceList(true);
        }
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory category, IDevice targetDevice) {
    }

    /**
     * The lane view reports the start of a selection; this puts both the fragment and the lanes
     * into edit mode.
     */
    @Override
    public void onStartedSelection() {
        enterEditMode();

    }

    /**
     * Handles a drop of selected sources onto a lane. Target -100, or a drop back onto the single
     * lane the sources came from, only restores the edit toolbar. Otherwise the drag is stored in
     * fields and a dialog asks to lock on the safe lock lane, to unlock when the first source is
     * it, or to copy or move. The dialog's request code is its positive button id, which
     * onDialogResult switches on.
     */
    @Override
    public void onMovedSelectedSources(final List<Integer> fromDeviceIds, final int toDeviceId, List<Source> sources) {

        if (toDeviceId == -100) {
            // To show edit toolbar
            if (getActivity() instanceof ContentsActivity) {
                ((ContentsActivity) getActivity()).showEditToolbar();
            }

        } else {

            // fromDeviceIds.get(0) is an Integer compared with an int, so it is unboxed and
            // compared by value.
            if (fromDeviceIds.size() == 1 && fromDeviceIds.get(0) == toDeviceId) {
                Log.d("MLPhotoFragment", "::onMovedSelectedSources : Source is same with target!");
                if (getActivity() instanceof ContentsActivity) {
                    ((ContentsActivity) getActivity()).showEditToolbar();
                }
            } else {
                mSourceDeviceIds = fromDeviceIds;
                mTargetDeviceId = toDeviceId;
                mSources = sources;

                int dialogId = 0, positiveButtonId, negativeButtonId = R.string.cancel;
                String dialogMsg;

                // -9999 is the safe lock device id
                if (toDeviceId == -9999) {
                    if (mSources.size() == 1) {
                        dialogMsg = String.format(getString(R.string.edit_mode_lock_popup), sources.size());
                    } else {
                        dialogMsg = String.format(getString(R.string.edit_mode_files_lock_popup), sources.size());
                    }
                    positiveButtonId = R.string.edit_lock_text;
                    lockMode = SafeLockActivityManager.LOCK;
                } else if (fromDeviceIds.get(0) == -9999) {
                    if (mSources.size() == 1) {
                        dialogMsg = String.format(getString(R.string.edit_mode_unlock_popup), sources.size());
                    } else {
                        dialogMsg = String.format(getString(R.string.edit_mode_files_unlock_popup), sources.size());
                    }
                    positiveButtonId = R.string.edit_unlock_text;
                    lockMode = SafeLockActivityManager.UNLOCK;
                } else {
                    // Copy and move use three buttons: neutral cancels, positive copies and
                    // negative moves, matching the cases in onDialogResult.
                    dialogMsg = buildDialogMessage();
                    dialogId = R.string.cancel;
                    positiveButtonId = R.string.edit_copy_text;
                    negativeButtonId = R.string.edit_move_text;
                }
                BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();

                dialogBuilder.setMessage(dialogMsg);
                dialogBuilder.setNeutralButton(dialogId);
                dialogBuilder.setPositiveButton(positiveButtonId);
                dialogBuilder.setNegativeButton(negativeButtonId);

                dialogBuilder.showForResult(this, positiveButtonId, "FILE_OPERATION_DIALOG");
            }
        }
    }

    /**
     * Builds the copy or move question from device names. With one source device it names that
     * device and the target, adding the count when there are several files. With several devices,
     * sourceNames[1] gets the first id's name and sourceNames[0] the others joined by commas.
     * Devices A, B, C give "B, C" and "A".
     */
    private String buildDialogMessage() {
        String dialogMessage = "";
        String targetName = DataModel.getAppInstance().getDeviceById(mTargetDeviceId).getDisplayName();

        if (mSourceDeviceIds.size() == 1) {        // All source files are originated in the same device
            int sourceId = mSourceDeviceIds.get(0);
            String sourceName = DataModel.getAppInstance().getDeviceById(sourceId).getDisplayName();
            if (mSources.size() == 1) {
                dialogMessage = String.format(getString(R.string.file_operation_2params), sourceName, targetName);
            } else {
                dialogMessage = String.format(getString(R.string.file_operation_3params), mSources.size(), sourceName, targetName);
            }
        } else {   // Source files are originated in 2 or more devices
            String[] sourceNames = {"", ""};
            for (int i = 0, sourceId; i < mSourceDeviceIds.size(); i++) {
                sourceId = mSourceDeviceIds.get(i);
                String deviceName = DataModel.getAppInstance().getDeviceById(sourceId).getDisplayName();
                if (i == 0) {
                    sourceNames[1] = deviceName;
                } else {
                    if (!TextUtils.isEmpty(sourceNames[0])) {
                        sourceNames[0] += ", ";
                    }
                    sourceNames[0] += deviceName;
                }
            }

            dialogMessage = String.format(getString(R.string.file_operation_4params), mSources.size(), sourceNames[0], sourceNames[1], targetName);
        }
        return dialogMessage;
    }

    /**
     * Handles a tap outside edit mode. In attachment mode the entry URI goes back as a result.
     * Otherwise the tapped id becomes the converter adapter's single selection, and a locked item
     * starts the clean thumbnail lock flow while any other item opens the player. Failures are
     * printed and the tap is dropped.
     */
    @Override
    public void onSelectedSingleSource(Source source) {

        if (source == null) {
            Log.e("ERROR", "onSelectedSingleSource source is null");
            return;
        }

        // picking for another app (ACTION_GET_CONTENT through AttachmentActivity): the photo is handed back as the
        // result that the GET_CONTENT_ACTIVITY_RESULT case forwards
        if (isAttachmentMode()) {
            onActivityResult(GET_CONTENT_ACTIVITY_RESULT, Activity.RESULT_OK, new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setData(
                    source.mediaType == 3 ? CloudGatewayMediaStore.Video.Media.getEntryUri(source.id) : CloudGatewayMediaStore.Images.Media.getEntryUri(source.id)));
            return;
        }

        Log.i("MLV", "traking onPlay onSelectedSingleSource");
        try {
            checkContentAdapter();

            if (getContentAdapter() != null) {
                mSingleSelectedDevId = source.deviceId;
                mSingleSelectedIsLock = source.isLocked;
                // Both flags copy the lock state. The clean thumbnail flag is reset as soon as it
                // is used, while mSingleSelectedIsLock stays and picks the locked-only query in
                // createExpandedPhotoContentAdapter.
                mSingleSelectedCleanThumbnail = source.isLocked;

                // A content id built from the Source id, used as the media id, is marked as the
                // converter adapter's single selection.
                MultiColumnContentId id = mConverterAdapter.instantiateId();
                id.setMediaId((long) source.id);
                mConverterAdapter.setSingleSelectedId(id);


                if (mSingleSelectedCleanThumbnail) {
                    lockMode = SafeLockActivityManager.CLEAN_THUMB;
                    mSingleSelectedCleanThumbnail = false; // reset for update thumnail
                    onSafeLockAction();
                } else {
                    onPlayAction(source);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors one tap in edit mode into the converter adapter and refreshes the selection count.
     * Items still loading cannot be selected, and a failure is printed without changing the count.
     */
    @Override
    public void onSelectedWhenEditMode(Source source) {
        if (source == null) {
            Log.e("ERROR", "onSelectedWhenEditMode source is null");
            return;
        }
        if (source.is_loading != 0) {
            Log.i("MLV", "onSelectedWhenEditMode source is loading selection canceled!");
            return;
        }
        try {
            checkContentAdapter();
            if (getContentAdapter() != null) {
                Log.i("TEST", "~onSelectedWhenEditMode source=" + source.id + ", selected=" + source.isSelected + ",num=" + getContentAdapter().getNumRowsMultiSelected());

                MultiColumnContentId id = mConverterAdapter.instantiateId();
                id.setMediaId((long) source.id);
                mConverterAdapter.setIdMultiSelected(id, source.isSelected);
                // as onChangedSelection: the lane lets only locked or only unlocked photos be selected together
                isPossibleToLock = !source.isLocked;
                isPossibleToUnlock = source.isLocked;
                updateSelection(getContentAdapter().getNumRowsMultiSelected(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the converter adapter's selection from the full list the lane view sends: all rows
     * are cleared, then each loaded source gets its own selected flag. The lock and unlock
     * permissions follow the last source in the list. An empty list keeps them and leaves nothing
     * selected. If clearing fails, the method stops before the selection is touched.
     */
    @Override
    public void onChangedSelection(List<Source> sources) {

        if (sources == null) {
            Log.e("ERROR", "onChangedSelection source is null");
            return;
        }

        checkContentAdapter();
        if (getContentAdapter() != null) {
            ContentAdapter<?> contentAdapter = getContentAdapter();

            try {
                contentAdapter.setAllRowsMultiSelected(false);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            Iterator<Source> itr = sources.iterator();
            while (itr.hasNext()) {
                Source it = itr.next();
                if (it.isLocked) {
                    isPossibleToLock = false;
                    isPossibleToUnlock = true;
                } else {
                    isPossibleToLock = true;
                    isPossibleToUnlock = false;
                }
                // Sources still loading are skipped, so they never count as selected in the
                // converter adapter.
                if ((it.is_loading == 0)) {
                    MultiColumnContentId id = mConverterAdapter.instantiateId();
                    id.setMediaId((long) it.id);
                    mConverterAdapter.setIdMultiSelected(id, it.isSelected);
                }
            }

            updateSelection(getContentAdapter().getNumRowsMultiSelected(), false);
        }
    }

    /**
     * The lane view reports scroll deltas; summing them gives the absolute offset sent to the
     * title tabs. Deltas of 120 then -40 give 80.
     */
    @Override
    public void onHScrollChange(int nScrollX) {
        mCurScrollX += nScrollX;
        if (m_tabContainnerSingleTone == null) {
            m_tabContainnerSingleTone = ServiceLocator.get(TitleTabContainer.class);
        }
        if (m_tabContainnerSingleTone != null) {
            m_tabContainnerSingleTone.setScrollX(mCurScrollX);
        }
    }

    /**
     * The screen width is read once from the default display. The scroll range is four screen
     * widths, so a 1080 px screen gives 4320. Both values go to the title tabs with the new lane
     * width.
     */
    @Override
    public void onSizeChange(int nWidth) {
        if (m_tabContainnerSingleTone == null) {
            m_tabContainnerSingleTone = ServiceLocator.get(TitleTabContainer.class);
        }
        if (mPhoneWidth == 0) {
            Activity actvity = getActivity();
            if (actvity != null) {
                Context ctx = actvity.getApplicationContext();
                if (ctx != null) {
                    WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        final DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        mPhoneWidth = metrics.widthPixels;
                        mScrollHTotal = mPhoneWidth * 4;
                    }
                }
            }
        }
        if (m_tabContainnerSingleTone != null) {
            m_tabContainnerSingleTone.setWidth(mPhoneWidth, mScrollHTotal, nWidth);
        }
    }

    @Override
    protected int getMediaType() {
        return 1;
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
    protected ContextItemType getContextItemType(View view) {
        return null;
    }

    @Override
    protected void loadTotalFileSizeSelectedForDelete() {

    }

    @Override
    protected ContentListAdapter getContentListAdapter() {
        return mDummyListAdapter;
    }

    @Override
    public ContentAdapter<?> getContentAdapter() {
        return mConverterAdapter;
    }

    /**
     * A one-element list holding the converter adapter, which is still null until
     * checkContentAdapter has run.
     */
    @Override
    public ArrayList<ContentAdapter<?>> getContentAdapters() {
        ArrayList<ContentAdapter<?>> contentAdapters = new ArrayList<ContentAdapter<?>>();
        contentAdapters.add(mConverterAdapter);
        return contentAdapters;
    }

    @Override
    protected String getSendToDialogFragValue() {
        return null;
    }

    /**
     * Keeps the application context and the starting locale, and creates the list adapter once for
     * the fragment's lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity().getApplicationContext();

        if (mDummyListAdapter == null) {
            mDummyListAdapter = new DummyListAdapter(this);
        }

        mNowLocale = getResources().getConfiguration().locale;
    }

    /**
     * Nothing is saved outside edit mode, so a recreated view then restores no selection.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ContentAdapter<?> adapter = getContentAdapter();
        if (isEditing() && adapter != null) {
            outState.putIntArray(SELECTED_ROWS, adapter.getAllSelectedRows());
        }
    }

    /**
     * Unregisters the observer, destroys the converter adapter and clears the lane adapter. The
     * lane adapter is dropped even if clearing throws, so a later onCreateView builds a fresh one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MLV", "onDestroy called");

        if (mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }

        if (mConverterAdapter != null) {
            mConverterAdapter.destroy();
        }

        if (multiLaneAdapter != null) {
            try {
                multiLaneAdapter.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            multiLaneAdapter = null;
        }
    }

    /**
     * In edit mode every item is hidden. Outside it, the edit entry shows only when
     * ContentsActivity reports content, contact and beta feedback follow their flags, storage
     * status and device info stay hidden, and unknown ids fall through to the superclass.
     */
    @Override
    protected MenuState isMenuVisible(int id, boolean edit, int itemCount, int editCount, boolean allDevices) {
        MenuState ret;
        Log.i("INFO", "editCount=" + editCount + ",itemCount=" + itemCount);

        if (edit) {
            ret = MenuState.GONE;
        } else {
            switch (id) {
                case R.id.option_settings:
                case R.id.ab_item_search_id: {
                    ret = edit ? MenuState.GONE : MenuState.VISIBLE;
                    break;
                }
                case R.id.option_refresh: {
                    ret = MenuState.VISIBLE;
                    break;
                }
                case R.id.ab_item_editmode_id:
                    ret = !edit ? !ContentsActivity.sContentsEmpty ? MenuState.VISIBLE : MenuState.GONE
                            : MenuState.GONE;
                    break;
                case R.id.option_contact_us:
                    ret = ContactUsConnector.getInstance(getActivity()).getIsContactUsSupported() ? MenuState.VISIBLE : MenuState.GONE;
                    break;
                case R.id.option_beta_feedback:
                    ret = IASPApplication2.IS_CLOUD_MANAGER_FOR_CBT ? MenuState.VISIBLE : MenuState.GONE;
                    break;
                case R.id.viewas:
                    ret = MenuState.VISIBLE;
                    break;
                case R.id.option_duplicate_file_view:
                    ret = MenuState.VISIBLE;
                    break;
                case R.id.option_storage_status:
                    ret = MenuState.GONE;
                    break;
                case R.id.option_device_info:
                    ret = MenuState.GONE;
                    break;
                default:
                    ret = super.isMenuVisible(id, edit, itemCount, editCount, allDevices);
                    break;
            }
        }
        return ret;
    }

    private void onEncryptionAction() {
        ContentAdapter<?> contentAdapter = getContentAdapter();
        int items[] = new int[contentAdapter.getNumRowsMultiSelected() + 1];
        int idColumn = contentAdapter.getColumnIndex("source_media_id");
        int[] selectedRows = contentAdapter.getAllSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            boolean isOk = contentAdapter.moveToPosition(selectedRows[i]);
            if (!isOk) {
                break;
            }
            items[i] = contentAdapter.getInt(idColumn);
        }

        if (isEditing()) {
            exitEditMode();
        }
    }

    private void onEncryptionListAction() {
    }

    /**
     * Logs the visit, then opens the duplicate file screen with REQ_CODE_DUPLICATION.
     */
    private void onDuplicateFileAction() {

        RemoteLogger.addGsimLog("0845", null, -1);
        AnalyticsManager.logEvent(getActivity(), "Entering duplicated files", "Main view : Photo");

        Intent intent = new Intent(getActivity(), DuplicateImageActivity.class);
        startActivityForResult(intent, REQ_CODE_DUPLICATION);
    }

    /**
     * Anything not marked handled here, including View as and the all-devices refresh, is also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.actionbutton_encryption:
                onEncryptionAction();
                handled = true;
                break;
            case R.id.option_refresh: {
                // For a single device it shows loading with a 1000 ms timeout, asks the device to
                // refresh and scrolls to the top. For the all-devices view it restores the
                // previous network mode, shows loading and reloads the converter adapter.
                if (!getDevice().isAllDevicesDevice()) {
                    showLoadingTimeout(1000);
                    getDevice().broadcastDeviceRefresh(1);
                    handled = true;
                    setScrollTop(1000);
                } else {
                    setDevicePreviousNetworkMode();
                    showLoading(1);
                    getContentAdapter().loadData();
                }
                break;
            }
            case R.id.option_encryption:
                onEncryptionListAction();
                handled = true;
                break;
            case R.id.viewas:
                // The dialog opens only when none is up. Done, Cancel and dismiss all clear
                // mDialog.
                if (mDialog == null) {
                    Log.d("MainPhoto", "onConfigurationChanged mDia~~ show");
                    // Item positions equal the mode constants, so the preselected item is the
                    // current mode.
                    CharSequence[] items = new CharSequence[2];
                    items[VIEW_AS_TIMELINE] = getString(R.string.more_viewas_date);
                    items[VIEW_AS_STORAGE] = getString(R.string.more_menu_storage);

                    selectedStorage = currentMode;
                    mDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_menu_viewas)
                        .setSingleChoiceItems(items, selectedStorage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {selectedStorage = which;}
                        })
                        .setPositiveButton(R.string.option_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Done applies a change only when the choice differs from the
                                // current mode. It then swaps the source helper and the view mode,
                                // takes the column count from the view, reruns checkDeviceList,
                                // saves the mode and redraws.
                                if( currentMode != selectedStorage ){
                                    String viewAs = "View as date";
                                    if(selectedStorage == VIEW_AS_STORAGE){
                                        RemoteLogger.addGsimLog("0848", null, 0);
                                        viewAs = "View as storage";
                                        multiLaneAdapter.setSourceHelper(SourceHelperFactory.getVideoPhotoTopAlignSourceHelper(getActivity()));
                                        mView.setTimelineViewMode(false);
                                    }else if(selectedStorage == VIEW_AS_TIMELINE){
                                        RemoteLogger.addGsimLog("0847", null, 0);
                                        viewAs = "View as date";
                                        multiLaneAdapter.setSourceHelper(SourceHelperFactory.getVideoPhotoSourceHelper(getActivity()));
                                        mView.setTimelineViewMode(true);
                                    }
                                    AnalyticsManager.logEvent(getActivity(), "Select View as", viewAs);

                                    if(mView != null) {
                                        multiLaneAdapter.getSourceHelper().setColumnSize(mView.getItemsPerList());
                                    }

                                    checkDeviceList(false);

                                    SharedPreferences prefs = getActivity().getSharedPreferences(VIEW_AS_PREFERENCE, mContext.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(VIEW_AS_PREFERENCE,selectedStorage);
                                    editor.commit();

                                    currentMode = selectedStorage;
                                    multiLaneAdapter.notifyDataSetChanged();
                                    Log.d("MainPhoto", "onConfigurationChanged mDia~~ ok");
                                }

                                mDialog = null;
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mDialog = null;
                                Log.d("MainPhoto", "onConfigurationChanged mDia~~ cancel");
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                mDialog = null;
                                Log.d("MainPhoto", "onConfigurationChanged mDia~~ dissmiss");
                            }
                        }).show();
                }
                break;
            case R.id.option_duplicate_file_view:
                onDuplicateFileAction();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Keeps three edit states in step: the superclass, the converter adapter and the lane view.
     * The view is told only when it is not already editing.
     */
    @Override
    public void enterEditMode() {
        Log.i("TEST", "enterEditMode !");
        super.enterEditMode();
        if (getContentAdapter() != null) {
            getContentAdapter().setIsEditing(true);
        }
        if (mView != null && !mView.isEditMode()) {
            mView.enterEditMode();
        }
    }

    /**
     * Mirror of enterEditMode. The view leaves edit mode only when it is actually in it.
     */
    @Override
    public void exitEditMode() {
        super.exitEditMode();
        if (getContentAdapter() != null) {
            getContentAdapter().setIsEditing(false);
        }
        if (mView != null && mView.isEditMode()) {
            mView.exitEditMode();
        }
    }

    /**
     * Creates the converter adapter on first use. It gets the context and a listener,
     * prepareContentAdapter sets its query, and only then does loading start, so the very first
     * load already uses the right query. Later calls do nothing.
     */
    private void checkContentAdapter() {
        if (mConverterAdapter == null) {
            mConverterAdapter = instantiateDefaultContentAdapter();
            mConverterAdapter.initContext(mContext);
            // Its loads end the page's loading, as a list page's adapter ends it (onDataLoaded).
            mConverterAdapter.registerListener(new SimpleContentAdapterListener() {
                @Override
                public void onDataLoaded(ContentAdapter<?> adapter) {
                    hideLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                }
            }, 0, 0);
            prepareContentAdapter(null);
            mConverterAdapter.loadData();
        }
    }

    /**
     * Reloads synchronously on the calling thread, which is DBNotificationTask's background
     * thread. An adapter that has not finished its first load is not touched.
     */
    private void refreshContentAdapter() {
        if (mConverterAdapter != null) {
            if (mConverterAdapter.isDataLoaded()) {
                mConverterAdapter.loadDataSynchronously();
            }
        }
    }

    /**
     * Adapter that has only the _id column as its id. Uri, projection, selection and sort come
     * later from prepareContentAdapter.
     */
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        String[] fieldNames = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        int[] fieldTypes = FIELD_TYPES_NORMAL;
        SingleMediaTypeContentAdapter contentAdapter = new SingleMediaTypeContentAdapter(fieldNames, fieldTypes);

        return contentAdapter;
    }

    /**
     * Derives a filtered adapter from the converter adapter and gives it its own query over the
     * files table. For delete it takes every image and video, with no change notification.
     * Otherwise a locked tap lists all locked items, separate lanes list the tapped device's
     * unlocked items, and merged lanes group by dup_id. Every list is newest first.
     */
    private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter(
            boolean filterSingleSelection,
            boolean groupByDevice,
            boolean forDelete) {
        String[] projection;
        String selection;
        String[] selectionArgs;
        // This is so we update this fragment's content list when the content list is updated elsewhere.
        Uri notificationUri = forDelete ? null : CloudGatewayMediaStore.Files.CONTENT_URI;

        SingleMediaTypeContentAdapter result = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(filterSingleSelection);

        String[] idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;

        Uri uri = CloudGatewayMediaStore.Files.CONTENT_URI;
        projection = DEFAULT_PROJECTION;
        Log.i("TEST", "!getContentAdapter().getSingleSelectedRow()=" + getContentAdapter().getSingleSelectedRow());

        // Set the projection's columns
        result.setProjection(projection);
        // Set the id fields
        result.setIdFields(idFields, FIELD_TYPES_NORMAL);

        if (!forDelete) {
            if (mSingleSelectedIsLock) {
                selection = "( media_type = ? OR media_type = ? ) AND is_lock = ?";
                result.setSelection(selection);

                String sortBy = "datetaken DESC";
                result.setSortOrder(sortBy);
                // 1 and 3 are the image and video media types (onSelectedSingleSource treats 3 as
                // video), and the last 1 keeps only locked rows.
                selectionArgs = new String[]{"1", "3", "1"};
                result.setSelectionArgs(selectionArgs);
            } else {
                if (!multiLaneAdapter.getIsAllLane()) {
                    selection = "( media_type = ? OR media_type = ? ) AND device_id = ? AND is_lock = ? ";
                    result.setSelection(selection);
                    String sortBy = "datetaken DESC";
                    result.setSortOrder(sortBy);
                    // The device id comes from the tapped source, and is_lock 0 keeps locked items
                    // out of a device lane's player list.
                    selectionArgs = new String[]{"1", "3", mSingleSelectedDevId + "", "0"};
                    result.setSelectionArgs(selectionArgs);
                } else {
                    // The group by clause rides inside the selection text, so rows that share a
                    // dup_id come back as one row in the merged list.
                    selection = " (media_type = ? OR media_type = ?) group by dup_id ";
                    result.setSelection(selection);
                    String sortBy = "datetaken DESC";
                    result.setSortOrder(sortBy);
                    selectionArgs = new String[]{"1", "3"};
                    result.setSelectionArgs(selectionArgs);
                }
            }
        } else {
            selection = "media_type = ? OR media_type = ?";
            result.setSelection(selection);
            String sortBy = "datetaken DESC";
            result.setSortOrder(sortBy);
            selectionArgs = new String[]{"1", "3"};
            result.setSelectionArgs(selectionArgs);
        }

        result.setUri(uri);
        result.setNotificationUri(null, notificationUri);

        return result;
    }

    /**
     * Sets the main query: every image and video in the files table. Returns true when uri,
     * projection, selection, args or sort differ from before. Id fields, the section adapter and
     * the notification uri are set but do not count toward the result.
     */
    protected boolean prepareContentAdapter(String query) {
        String selection;
        String[] selectionArgs;
        String sortBy;
        // This is so we update this fragment's content list when the content list is updated elsewhere.
        Uri notificationUri = CloudGatewayMediaStore.Files.CONTENT_URI;

        selection = "media_type = ? OR media_type = ?";
        selectionArgs = new String[]{"1", "3"};
        SingleMediaTypeContentAdapter contentAdapter = mConverterAdapter;

        String[] idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        int[] idTypes = FIELD_TYPES_NORMAL;
        boolean changed = false;

        Uri uri = CloudGatewayMediaStore.Files.CONTENT_URI;
        String[] projection = DEFAULT_PROJECTION;
        if (multiLaneAdapter.getIsAllLane() == false) {
            // device_id*(is_lock-1) is minus the device id for unlocked rows and 0 for locked
            // ones. Ascending order puts unlocked rows first, grouped by device with the highest
            // positive id first, and locked rows last. Unlocked rows on devices 3 and 1 and a
            // locked row sort as -3, -1, 0, each group newest first.
            sortBy = "device_id*(is_lock-1) ASC, datetaken DESC";
        } else {
            sortBy = "datetaken DESC";
        }
        contentAdapter.setIdFields(idFields, idTypes);
        changed |= contentAdapter.setUri(uri);
        changed |= contentAdapter.setProjection(projection);
        changed |= contentAdapter.setSelection(selection);
        changed |= contentAdapter.setSelectionArgs(selectionArgs);
        changed |= contentAdapter.setSortOrder(sortBy);
        contentAdapter.setSectionContentAdapter(null);
        contentAdapter.setNotificationUri(null, notificationUri);

        return changed;
    }

    /**
     * Delegates with the filter flag set, no grouping, and the delete form of the query.
     */
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean groupByDevice) {
        return createExpandedPhotoContentAdapter(true, false, true);
    }

    /**
     * Starts the player at row 0 of the expanded list, then leaves edit mode.
     */
    @Override
    protected void onPlayAction() {

        Log.i("MLV", "traking onPlay onPlayAction");
        SingleMediaTypeContentAdapter filtered = createExpandedPhotoContentAdapter(false, false, false);

        startPlayer(filtered, 0, null, mConverterAdapter, null, 0);

        if (isEditing()) {
            exitEditMode();
        }
    }

    /**
     * Variant for a tapped Source: a video (media type 3) passes flag 2 to startPlayer, and any
     * other item passes 0.
     */
    protected void onPlayAction(Source source) {

        Log.i("MLV", "traking onPlay onPlayAction (Source)");
        SingleMediaTypeContentAdapter filtered = createExpandedPhotoContentAdapter(false, false, false);

        int mFlag = 0;

        if (source.mediaType == 3) {
            mFlag = 2;
        }

        startPlayer(filtered, 0, null, mConverterAdapter, null, mFlag); // start to track onPlay
        if (isEditing()) {
            exitEditMode();
        }
    }

    /**
     * Compares the prepared ids with the last snapshot, then replaces the snapshot, so each change
     * is reported once. Before DataModelSLPF finishes init, or with a null or empty list, it
     * returns false and leaves the snapshot as is. A snapshot of 1, 5 against a list of 1, 7 gives
     * true and a new snapshot of 1, 7.
     */
    private boolean checkPreparedDeviceListChanged() {
        boolean bRet = false;
        if (DataModelSLPF.IS_DONE_INIT && mPreparedDeviceList != null && mPreparedDeviceList.size() > 0) {
            try {
                int nOldSize = mOldDeviceList.size();
                int nNewSize = mPreparedDeviceList.size();
                if (nOldSize != nNewSize) {
                    bRet = true;
                }

                if (bRet == false) {
                    for (int nCnt = 0; nCnt < nNewSize; nCnt++) {
                        if (mOldDeviceList.get(nCnt) != mPreparedDeviceList.get(nCnt).getId()) {
                            Log.i("MLV", "refresh MLV! old id=" + mOldDeviceList.get(nCnt) + ",new id=" + mPreparedDeviceList.get(nCnt).getId());
                            bRet = true;
                            break;
                        }
                    }
                }
                mOldDeviceList.clear();
                for (int nCnt = 0; nCnt < nNewSize; nCnt++) {
                    mOldDeviceList.add(mPreparedDeviceList.get(nCnt).getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return bRet;
    }

    /**
     * Fetches the device list again. If the ids changed, it makes sure the converter adapter
     * exists, then either does the first load or rechecks the sign-in layout and schedules a fast
     * reload. An unchanged list only redraws the lane headers.
     */
    @Override
    public void onChangeDeviceListStatus() {
        try {
            Log.i("MLV", "onChangeDeviceListStatus");
            if (mPreparedDeviceList != null) {
                mPreparedDeviceList.clear();

            }
            mPreparedDeviceList = DataModel.getAppInstance().getPreparedDeviceList();

            if (checkPreparedDeviceListChanged()) {
                Log.i("MLV", "onChangeDeviceListStatus...refresh mlv");
                checkContentAdapter();
                if (mbCheckLoadDone == false) {
                    loadData();
                } else {
                    checkDeviceList(false);
                    notifyDataChangeFromDB(FROM_CALL_DEVICE_OBSERVER);
                }
            } else if (mView != null) {
                mView.redrawHeaders();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the _id of each selected row in getAllSelectedRows order. Rows the cursor cannot
     * move to are skipped.
     */
    protected ArrayList<Integer> getIdsInDB() {
        Log.i("testtest", "MultiLanePhotoFragment::getIdsInDB() called");
        SingleMediaTypeContentAdapter mediaContentAdapter = ((SingleMediaTypeContentAdapter) getContentAdapter());
        int[] selectedIndexes = mediaContentAdapter.getAllSelectedRows();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < selectedIndexes.length; i++) {
            if (mediaContentAdapter.moveToPosition(selectedIndexes[i])) {
                int id = CursorUtils.getInt(mediaContentAdapter, "_id");
                Log.i("testtest", "MultiLanePhotoFragment::getDeviceIds(), deviceId to add is " + id);
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Returns the device id of each selected row. The sort order is set to device_id before
     * reading and back to the separate-lane order afterwards.
     */
    protected ArrayList<Integer> getDeviceIdsInDB() {
        Log.i("testtest", "MultiLanePhotoFragment::getIdsInDB() called");
        SingleMediaTypeContentAdapter mediaContentAdapter = ((SingleMediaTypeContentAdapter) getContentAdapter());
        mediaContentAdapter.setSortOrder("device_id");

        int[] selectedIndexes = mediaContentAdapter.getAllSelectedRows();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < selectedIndexes.length; i++) {
            if (mediaContentAdapter.moveToPosition(selectedIndexes[i])) {
                int id = CursorUtils.getInt(mediaContentAdapter, "device_id");
                ids.add(id);
            }
        }

        mediaContentAdapter.setSortOrder("device_id*(is_lock-1) ASC, datetaken DESC");

        return ids;
    }

    @Override
    protected void onDeleteAction(boolean useRecycleBin) {
        doDeleteAction(null, useRecycleBin);
    }

    /**
     * Builds a delete query for exactly the selected _ids, logs one analytics event per run of
     * device ids, and starts the modal delete activity with request code 103. The device extra is
     * the single filtered device when one is given, otherwise the fragment's device. Setting
     * bActionTriggered makes the reload after the delete fast.
     */
    protected void doDeleteAction(final int[] deviceFilter, final boolean useRecycleBin) {
        bActionTriggered = true;
        SingleMediaTypeContentAdapter deleteAdapter = getDeleteContentAdapter(false);
        deleteAdapter.setSortOrder("device_id");

        ArrayList<Integer> ids = getIdsInDB();
        // The selection is built for ids.size() parameters, and the args below are the ids as
        // strings, one for each parameter.
        String selection = "(" + UiUtils.createSqlInParameterizedString("_id", ids.size()) + ")";
        Log.i("testtest", "MultiLanePhotoFragment::doDeleteAction(), selection = " + selection);
        deleteAdapter.setSelection(selection);

        if (ids.size() > 0) {
            String[] selectionArgs = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                selectionArgs[i] = Integer.toString(ids.get(i));
                Log.i("testtest", "MultiLanePhotoFragment::doDeleteAction(), selectionArgs[" + i + "] = " + selectionArgs[i]);
            }
            deleteAdapter.setSelectionArgs(selectionArgs);
        }
        ArrayList<Integer> deviceIds = getDeviceIdsInDB();
        if (deviceIds.size() > 0) {
            // Counts each device once per run of equal ids, so 2, 2, 5 logs for 2 and for 5. A
            // device id that reappears after another id is logged again.
            int preDeviceId = -1;
            for (int deviceId : deviceIds) {
                if (preDeviceId != deviceId) {
                    preDeviceId = deviceId;

                    int numberOfFiles = mView.getNumberOfContents(deviceId);
                    String extra = DataModel.getInstance().getDeviceById(deviceId).getDisplayName();

                    RemoteLogger.addGsimLog("0823", extra, numberOfFiles);
                    AnalyticsManager.logEvent(getActivity(),
                            "File delete",
                            "(by menu) in " + extra + ", " + numberOfFiles + " files");
                }
            }
        }

        CloudGatewayMediaSet mediaSet = deleteAdapter.createMediaSet();
        Intent modalDeleteActivityIntent = CloudGatewayFileDeleteUtils.getInstance(getActivity()).createModalDeleteActivityIntent(mediaSet);
        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", useRecycleBin);
        if (deviceFilter != null && 1 == deviceFilter.length) {
            modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", deviceFilter[0]);
        } else if (getDevice() != null) {
            modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getDevice().getId());
        }
        modalDeleteActivityIntent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", ids.size());
        startActivityForResult(modalDeleteActivityIntent, 103);
    }

    /**
     * Opens the send-to picker for the selection. It refuses when the local device is offline,
     * when the source device is absent, or when more than 2000 items are selected.
     * isWaitingForActivityResult, set after the start, keeps a second picker from opening, and the
     * result arrives with request code 102.
     */
    @Override
    protected void onSendToAction(boolean move) {

        if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
            showDialog(R.string.failed_to_connect);
        } else {
            IDevice sourceDevice = getContextSourceDevice();
            if (sourceDevice != null && sourceDevice.isPresence()) {
                if (getContentAdapter().getNumRowsMultiSelected() > 2000) {
                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(),
                            R.string.send_noti_transfer_maximum,
                            String.valueOf(2000));
                } else {
                    try {
                        ContentAdapter<?> sendToContentAdapter = getContentAdapter().createFilteredAdapter(true);
                        CloudGatewayMediaSet mediaSet = sendToContentAdapter.createMediaSet();
                        CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                        options.allowCloudStorageTargetDevice = true;
                        options.deleteSourceFilesWhenTransferIsComplete = move;
                        if(getDevice().isAllDevicesDevice()){
                            options.multiSource = true;
                        }else{
                            options.multiSource = false;
                        }
                        options.useReducedSyncTransfer = true;
                        boolean isFilesOrDocumentsTabSource;
                        String sourceTab = getSendToDialogFragValue();
                        // getSendToDialogFragValue returns null in this fragment, so this flag is
                        // always false here.
                        if ("document".equals(sourceTab) || "file_lane".equals(sourceTab)) {
                            isFilesOrDocumentsTabSource = true;
                        } else {
                            isFilesOrDocumentsTabSource = false;
                        }
                        if (!isWaitingForActivityResult) {
                            Intent intent = CloudGatewayActionItem.createSendToActivityIntent(mediaSet, options);
                            intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
                            intent.putExtra("isFilesOrDocumentsTabSource", isFilesOrDocumentsTabSource);
                            intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
                            getActivity().startActivityForResult(intent, 102);

                            isWaitingForActivityResult = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                showDialog(R.string.send_connect_detail);
            }
        }
    }

    /**
     * Exceptions from the three-argument form are logged and swallowed here.
     */
    @Override
    protected void onSendToAction(boolean move, int targetDeviceId) {
        try {
            onSendToAction(move, targetDeviceId, null);
        } catch (Exception e) {
            Log.e("MultiLanePhotoFrag", "onSendToAction >>> Exception Err ");
        }
    }

    /**
     * Checks, in order, the network, source presence, an empty selection, the 2000-item cap,
     * target space and the cloud file size limit. A transfer only from this phone, or to it,
     * starts at once. Any other route also needs free space on this phone, then shows the
     * device-to-device notice unless the user has turned it off.
     */
    @Override
    protected void onSendToAction(boolean move, int targetDeviceId, String targetPath) {
        if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
            showDialog(R.string.failed_to_connect);
        } else {

            IDevice sourceDevice = getContextSourceDevice();
            if (sourceDevice != null && sourceDevice.isPresence()) {

                if (getContentAdapter().getNumRowsMultiSelected() == 0) {
                    Log.e("MultiLanePhotoFrag", "::onSendToAction() - Nothing is selected in contents adapter. Stop to transfer.");
                    return;
                }

                DeviceSLPF targetDevice = DataModelSLPF.getInstance().getDeviceById(targetDeviceId);

                if (getContentAdapter().getNumRowsMultiSelected() > 2000) {
                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(),
                            R.string.send_noti_transfer_maximum,
                            String.valueOf(2000));
                    return;
                }

                if (!targetDeviceHasSufficientCapacity(targetDevice)) {
                    String deviceName;
                    if (targetDevice.isLocalDevice()) {
                        deviceName = getString(R.string.device);
                    } else {
                        deviceName = targetDevice.getDisplayName();
                    }


                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(),
                            R.string.popup_not_enough_memory, deviceName);
                    return;
                }

                if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
                    CloudStorageSync cloudStorageSync = targetDevice.getCloudStorageSync();
                    if (cloudStorageSync != null) {
                        long targetFileSizeLimit = cloudStorageSync.getMaximumFileSize();
                        // largestFileSize comes from the superclass. A limit of 0 or less applies
                        // no cap.
                        if (targetFileSizeLimit > 0 && largestFileSize > targetFileSizeLimit) {
                            ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.error_share_via_filesize);
                            return;
                        }
                    }
                }

                // When no drag has stored source ids, they are taken from the lane view.
                if (mSourceDeviceIds == null) {
                    mSourceDeviceIds = mView.getSourceDeviceId();
                }

                if (mSourceDeviceIds != null && DataModel.getAppInstance().getDeviceById(mSourceDeviceIds.get(0)) != null && targetDevice != null) {
                    if ((mSourceDeviceIds.size() == 1 && DataModel.getAppInstance().getDeviceById(mSourceDeviceIds.get(0)).isLocalDevice()) // From only this mobile
                            || targetDevice.isLocalDevice()) { // To this mobile

                        startTransfer(move, targetDeviceId, targetPath);

                    } else {
                        if (!targetDeviceHasSufficientCapacity(DataModelSLPF.getInstance().getLocalDevice())) {
                            ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.popup_not_enough_space_body);
                            return;
                        }

                        // C2C Transfer
                        boolean showDialog = mContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).getBoolean(SHOW_C2C_DIALOG, false);
                        if (!showDialog) {
                            showTransferViaDeviceDialog(targetDevice, move, targetDeviceId, targetPath);
                        } else {
                            startTransfer(move, targetDeviceId, targetPath);
                        }
                    }
                } else {
                    Log.e("MainPhoto", "Sned Error : Device null");
                }
            } else {
                showDialog(R.string.send_connect_detail);
            }
        }

    }

    /**
     * Logs one event per source device other than the target, builds a media set from the multi
     * selection, shows a toast and hands the transfer to a background executor. Edit mode is left
     * in the finally block, so it ends even when building the set throws.
     */
    private void startTransfer(boolean move, final int targetDeviceId, final String targetPath) {
        final boolean bMove = move;
        bActionTriggered = true;
        for (int sourceDeviceId : mSourceDeviceIds) {
            if (sourceDeviceId != targetDeviceId) {
                int numberOfFiles = mView.getNumberOfContents(sourceDeviceId);

                IDevice targetDevice = DataModel.getInstance().getDeviceById(targetDeviceId);
                IDevice sourceDevice = DataModel.getInstance().getDeviceById(sourceDeviceId);

                String sourceDisplayedName = sourceDevice.getDisplayName();
                String targetDisplayedName = targetDevice.getDisplayName();

                String extra = sourceDevice.getDisplayName() + ", " + targetDisplayedName;

                if (bMove) {
                    RemoteLogger.addGsimLog("0824", extra, numberOfFiles);
                } else {
                    RemoteLogger.addGsimLog("0825", extra, numberOfFiles);
                }

                if (targetDevice.isLocalDevice()) {
                    RemoteLogger.addGsimLog("0822", sourceDisplayedName, numberOfFiles);
                }
            }
        }

        try {
            ContentAdapter<?> sendToContentAdapter = getContentAdapter().createFilteredAdapter(true);
            final CloudGatewayMediaSet mediaSet = sendToContentAdapter.createMediaSet();
            final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
            options.allowCloudStorageTargetDevice = true;
            if (getDevice().isAllDevicesDevice()) {
                options.multiSource = true;
            } else {
                options.multiSource = false;
            }
            options.deleteSourceFilesWhenTransferIsComplete = bMove;
            options.useReducedSyncTransfer = true;

            boolean isFilesOrDocumentsTabSource;
            String sourceTab = getSendToDialogFragValue();
            if ("document".equals(sourceTab) || "file_lane".equals(sourceTab)) {
                isFilesOrDocumentsTabSource = true;
            } else {
                isFilesOrDocumentsTabSource = false;
            }
            if (targetPath != null) {
                options.targetDirectoryPath = targetPath;
            }


            Log.i("MultiLanePhotoFragment", "::startTransfer");

            makeToastForTransfer(bMove);

            CachedExecutorService.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    CloudGatewayFileTransferUtils.getInstance(getActivity()).transferFiles(mediaSet, targetDeviceId, options);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ((mView != null) && (mView.isEditMode() == true) ) {
                exitEditMode();
            }
        }
    }

    /**
     * Free space is capacity minus used space. A capacity of 0 accepts any size; otherwise free
     * space must exceed totalTransferSize from the superclass. With 64 GB capacity and 60 GB used,
     * a 5 GB transfer fails. Any exception counts as not enough space.
     */
    private boolean targetDeviceHasSufficientCapacity(DeviceSLPF device) {
        try {
            long deviceAvailableCapacity = device.getCapacityInBytes() - device.getUsedCapacityInBytes();
            if (device.getCapacityInBytes() == 0) {
                return true;
            }

            return deviceAvailableCapacity > totalTransferSize;

        } catch (Exception e) {
            e.printStackTrace();
            ASPApplication.nUnknownExceptionCounter ++;
        }
        return false;
    }

    /**
     * Shows the notice with a do-not-show-again box. Confirming saves the box state under
     * SHOW_C2C_DIALOG and starts the transfer. The dialog has only a confirm button, so closing it
     * any other way starts nothing.
     */
    private void showTransferViaDeviceDialog(DeviceSLPF targetDevice, final boolean bMove, final int targetDeviceId, final String targetPath) {
        final View doNotShowAgainView = View.inflate(getActivity(), R.layout.do_not_show_again_dialog, null);
        TextView dialogText = (TextView) doNotShowAgainView.findViewById(R.id.do_not_show_textview_id);
        dialogText.setText(getString(R.string.popup_body_1file_transfer_via_device, targetDevice.getDisplayName()));
        final CheckBox cbDoNotShowAgain = (CheckBox) doNotShowAgainView.findViewById(R.id.do_not_show_checkbox_id);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                boolean checked = (cbDoNotShowAgain != null) ? cbDoNotShowAgain.isChecked() : true;
                mContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).edit().putBoolean(SHOW_C2C_DIALOG, checked).commit();
                startTransfer(bMove, targetDeviceId, targetPath);
            }
        });
        dialogBuilder.setView(doNotShowAgainView);
        mTransferErrorDlg = dialogBuilder.create();

        UiUtils.setDialogButtonTextColor(mTransferErrorDlg, getResources());

        mTransferErrorDlg.show();
    }


    /**
     * Hands the filtered selection to ShareViaActivity with request code 104 and the device id.
     * With an absent source device it shows the connect message and returns false.
     */
    @Override
    protected boolean onShareAction() {
        boolean ret;
        IDevice sourceDevice = getContextSourceDevice();
        if (sourceDevice != null && sourceDevice.isPresence()) {
            CloudGatewayMediaSet mediaSet = getContentAdapter().createFilteredAdapter(false).createMediaSet();
            Intent shareViaIntent = new Intent(getActivity(), ShareViaActivity.class);
            mediaSet.writeToIntent(shareViaIntent);

            shareViaIntent.putExtra("EXTRA_DEVICE_ID", getDevice().getId());

            getActivity().startActivityForResult(shareViaIntent, 104);
            if (isEditing()) {
                exitEditMode();
            }
            ret = true;
        } else {
            showDialog(R.string.send_connect_detail);
            ret = false;
        }
        return ret;
    }

    /**
     * The request code follows lockMode: the clean thumbnail code for CLEAN_THUMB, the safe lock
     * code otherwise. An empty intent is passed along.
     */
    @Override
    protected void onSafeLockAction() {
        SafeLockActivityManager activityManager = new SafeLockActivityManager(getActivity());
        int requestCode;

        if (lockMode == SafeLockActivityManager.CLEAN_THUMB) {
            requestCode = SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB;
        } else {
            requestCode = SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK;
        }

        activityManager.startActivityForLock(this, requestCode, lockMode, new Intent());
    }

    /**
     * Passes the dragged source ids under the ids extra, with the lock or unlock mode chosen in
     * onMovedSelectedSources.
     */
    private void onSafeLockAction(List<Source> sources) {

        Intent intent = new Intent();
        int[] ids = new int[sources.size()];

        for (int i = 0; i < sources.size(); i++) {
            ids[i] = sources.get(i).id;
        }

        SafeLockActivityManager activityManager = new SafeLockActivityManager(getActivity());
        intent.putExtra("ids", ids);
        activityManager.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, lockMode, intent);

    }

    /**
     * Renames the first selected row. A local file (device id 1) is renamed on disk next to its
     * _data path; on other devices the display name is sent with mrrControlCommand. With nothing
     * selected the position stays -1, moveToPosition fails and nothing happens.
     */
    @Override
    public void onRenameAction() {
        ContentAdapter<?> contentAdapter = getContentAdapter();
        int id = -1;
        if (contentAdapter.getAllSelectedRows().length > 0) {
            id = contentAdapter.getAllSelectedRows()[0];
        }
        if (contentAdapter.moveToPosition(id)) {
            Cursor cursor = contentAdapter;
            final String fileId = CursorUtils.getString(cursor, "source_media_id");
            final int deviceId = CursorUtils.getInt(cursor, "device_id");
            final String dirId = null;
            final String path;

            if(deviceId == 1) {
                path = CursorUtils.getString(cursor, "_data");
            } else {
                path = CursorUtils.getString(cursor, "_display_name");
            }

            final File file = new File(path);
            final String filename = file.getName();

            android.util.Log.i("CloudManager", "MultiLanePhotoFragment::OnRenameAction(), path = " + path + ", filename = " + filename + ", dirId = " + dirId + ", fileId = " + fileId + ", deviceId = " + deviceId);
            final LinearLayout linear = (LinearLayout) View.inflate(getActivity(), R.layout.rename_file, null);
            final EditText renameEdit = (EditText) linear.findViewById(R.id.rename_popup_edit);
            renameEdit.setText(filename);
            // Caps the name at 50 characters. Past the cap it shows a toast and restores the last
            // text within the cap, or the first 50 characters if no such text was recorded yet.
            // Typing a 51st character puts back the 50-character text.
            renameEdit.addTextChangedListener(new TextWatcher() {
                String renameEditText = "";
                Toast maxLengthReachedToast = Toast.makeText(getActivity().getApplicationContext(),
                        String.format(getString(R.string.popup_max_characteres_reached), 50),
                        Toast.LENGTH_SHORT);

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 50) {
                        maxLengthReachedToast.show();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() <= 50) {
                        renameEditText = renameEdit.getText().toString();
                    } else {
                        if (renameEditText.equals("")) {
                            renameEditText = renameEdit.getText().toString().substring(0, 50);
                        }
                        // setText fires this watcher again, now with text within the cap, which
                        // only records it.
                        renameEdit.setText(renameEditText);
                        renameEdit.setSelection(renameEditText.length());
                    }
                }
            });


            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.option_rename_button)
                    .setIcon(R.drawable.drawer_icn_rename_dark)
                    .setView(linear)
                    .setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final EditText renameEdit = (EditText) linear.findViewById(R.id.rename_popup_edit);
                            final Editable renamed = renameEdit.getText();

                            showLoading(8);
                            final Activity activity = getActivity();

                            // The rename runs off the main thread, and the loading indicator is
                            // hidden on the UI thread once the call returns, whatever the outcome.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceId == 1) {
                                        String renamedFilePath;
                                        String parentDirPath;

                                        if((parentDirPath = file.getParent()) != null) {
                                            Log.i("Cloudmanager", "renamedFilePaht = " + (renamedFilePath = parentDirPath + "/" + renamed.toString()));
                                            File renamedFile = new File(parentDirPath + "/" + renamed.toString());
                                            Log.i("Cloudmanager", "result of renaming = " + file.renameTo(renamedFile));
                                        }
                                    } else {
                                        CloudGatewayFileBrowserUtils.getInstance(activity).mrrControlCommand(deviceId, 3, null, fileId, renamed.toString());
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading(8);   ///rename has no callback !!!!!
                                        }
                                    });

                                }
                            }).start();

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * Shows details for the first selected row, passing whether the all-devices view is active.
     * Nothing opens when no row is selected.
     */
    @Override
    protected void onDetailsAction() {
        ContentAdapter<?> contentAdapter = getContentAdapter();
        int id = -1;
        if (contentAdapter.getAllSelectedRows().length > 0) {
            id = contentAdapter.getAllSelectedRows()[0];
        }
        if (contentAdapter.moveToPosition(id)) {
            DetailsDialogFragment newFrag;
            if (getDevice().isAllDevicesDevice()) {
                newFrag = DetailsDialogFragment.newInstance(getActivity(), contentAdapter, true);
            } else {
                newFrag = DetailsDialogFragment.newInstance(getActivity(), contentAdapter, false);
            }
            newFrag.show(getActivity().getFragmentManager(), "dialog");
        }
    }

    /**
     * Routes dialog answers by request code, which is the positive button text id of the dialog
     * that asked. Unknown codes go to the superclass.
     */
    @Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        switch (requestCode) {
            case R.string.edit_copy_text:
                boolean bMove = false;
                // An empty path means no fixed destination. A local target gets the download
                // directory instead.
                String targetPath = "";
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    if (getActivity() instanceof ContentsActivity) {
                        ((ContentsActivity) getActivity()).showEditToolbar();
                    }
                    break;
                }
                if (which == DialogInterface.BUTTON_NEGATIVE) { // Move
                    bMove = true;
                } else if (which == DialogInterface.BUTTON_POSITIVE) { // Copy
                    bMove = false;
                }

                String contentType = "File copy";
                if (bMove)
                    contentType = "File move";

                IDevice targetDevice = DataModel.getInstance().getDeviceById(mTargetDeviceId);
                String targetName = targetDevice.getDisplayName();

                AnalyticsManager.logEvent(getActivity(), contentType, "to " + targetName + " by drag and drop");

                if(DataModelSLPF.getInstance().isLocalDevice(mTargetDeviceId)) targetPath = "/storage/emulated/0/Download";

                // Records the first transfer in the tutorial preferences unless the drag-and-drop
                // tutorial was already skipped.
                SharedPreferences pref = getActivity().getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
                if (pref != null) {
                    boolean isSkip = pref.getBoolean("skip_tutorial_drag_and_drop", false);
                    boolean transferredBefore = pref.getBoolean("have_transferred_action_before", false);
                    if (!isSkip && !transferredBefore) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("have_transferred_action_before", true);
                        editor.commit();
                    }
                }

                if(!targetPath.equals("")) {
                    onSendToAction(bMove, mTargetDeviceId, targetPath);
                } else {
                    onSendToAction(bMove, mTargetDeviceId);
                }

                break;

            case R.string.main_add_storage:
                SharedPreferences preference = getActivity().getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
                if (preference != null) {
                    boolean isSkip = preference.getBoolean("skip_tutorial_zoom_in_out", false);
                    if (!isSkip) {
                        if (getActivity() instanceof ContentsActivity) {
                            ((ContentsActivity) getActivity()).showTutorial(1);
                        }
                    }
                }
                break;
            case R.string.edit_lock_text:
            case R.string.edit_unlock_text:
                // Only a positive answer locks or unlocks, but edit mode ends either way.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onSafeLockAction(mSources);
                }
                if (mView != null && mView.isEditMode()) {
                    exitEditMode();
                }
                break;

            default:
                super.onDialogResult(requestCode, which, extras);
                break;
        }

    }

    /**
     * Receives the intent for the lock screen. On error it shows the no network dialog. Otherwise
     * it starts that intent with the clean thumbnail code when lockState asks for it, and with the
     * safe lock code in every other case.
     */
    @Override
    public void onReceivedLockIntentCallback(Intent intent) { 
        int requestCode;
        hideLoading(2);
        if (intent.getBooleanExtra("error", false) == true) {
            NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
            noNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");
        } else {

            requestCode = SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK;
            if (intent != null) {
                int lockState = intent.getIntExtra("lockState", requestCode);
                if (lockState == SafeLockActivityManager.CLEAN_THUMB) {
                    requestCode = SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB;
                }
            }

            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Only request 8000 is handled here, after the superclass: on success it transfers to the
     * picked path, falling back to the all-devices device id when none came back, uses the move or
     * copy choice from EditToolbarFragment, then leaves edit mode. GET_CONTENT_ACTIVITY_RESULT,
     * sent by onSelectedSingleSource, reaches only the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String targetPath = data.getStringExtra("SELECTED_TARGET_PATH");
                        int targetDeviceId = data.getIntExtra("TARGET_DEVICE_ID", DataModel.getInstance().getAllDevicesDevice().getId());
                        Log.i("EditToolbarFrag", ":: OnActivityResult : Target path: " + targetPath);
                        onSendToAction(EditToolbarFragment.sbMoveOrCopy, targetDeviceId, targetPath);
                        exitEditMode();

                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * List adapter for ContentListFragment with no list view behind it. List position, select-all
     * and reload hooks do nothing, data always counts as loaded, and selection and row counts come
     * from the converter adapter.
     */
    public class DummyListAdapter extends ContentListFragment.ContentListAdapter {
        @Override
        public void deselectAll() {

        }

        public DummyListAdapter(ContentListFragment f) {
            super(f);
        }

        @Override
        protected void reloadListView(boolean bRetainPos) {

        }

        @Override
        public int getNumItemsSelected() {
            return (getContentAdapter() != null) ? getContentAdapter().getNumRowsMultiSelected() : 0;
        }

        @Override
        public long getSizeItemsSelected() {
            return 0;
        }

        @Override
        protected void setAllSelected(boolean selected) {
        }

        @Override
        public boolean isDataLoaded() {
            return true;
        }

        @Override
        protected void retainListViewPosition(ListView lv) {
        }

        @Override
        protected void setListViewPosition(ListView lv) {
        }

        @Override
        protected boolean isAllSelected() {
            return false;
        }

        /**
         * Creates the converter adapter if needed, so asking for the count can start the first
         * load. Returns 0 without an adapter.
         */
        @Override
        public int getCount() {
            int count = 0;
            checkContentAdapter();
            if (getContentAdapter() != null) {
                count = getContentAdapter().getCount();
                if (count == 0) {
                    count = getContentAdapter().getCount();
                }
            }

            return count;
        }

        @Override
        public String toString() {
            return "MultiLanePhoto";
        }
    }
}
