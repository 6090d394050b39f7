/*
 * Abstract list-fragment base for the content pages of one device, or of the aggregate all-devices
 * device when the argument id resolves to nothing. onCreate resolves the device and its type
 * flags, registers a local sync-finished receiver and restores edit mode; onStart then installs
 * the subclass adapter, restores the list position and refreshes the empty view, navigation mode
 * and loading overlay through setupViewState. LoadingProgressManager keeps a bit mask of active
 * loading reasons that decides what the overlay shows. Menu, context menu, dialog and activity
 * results are routed to abstract or overridable actions, and lockMode and isEditing are shared
 * across the lock and edit flows.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.datamodel.Device;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDLNADevice;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.BundleReadingUtils;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.DLNAUtils;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

/**
 * Concrete pages must supply both adapters, the item type behind a long-pressed view and the send,
 * share, delete and lock actions; this base decides when those run and cleans up edit mode after
 * the results come back.
 */
public abstract class ContentListFragment extends ListFragment implements ContentsActivity.ContentsPageInterface, BasicDialogListener, ILockIntentCallback {
    private static final Logger logger = LoggerFactory.getLogger(ContentListFragment.class);

    /**
     * Request codes for startActivityForResult. SEND_TO, DELETE and GET_CONTENT have cases in
     * onActivityResult; SHARE_VIA has none there, so a result with that code reaches the default
     * branch and super. PLAYER_ACTIVITY_RESULT is passed to the activity in startPlayer.
     */
    protected static final int PLAYER_ACTIVITY_RESULT = 101;
    protected static final int SEND_TO_ACTIVITY_RESULT = 102;
    protected static final int DELETE_ACTIVITY_RESULT = 103;
    protected static final int SHARE_VIA_ACTIVITY_RESULT = 104;
    protected static final int GET_CONTENT_ACTIVITY_RESULT = 105;

    /**
     * Bundle key for edit mode: written in onSaveInstanceState and read back in onCreate from the
     * saved state and the arguments.
     */
    protected static final String SAVE_STATE_IS_EDITING = "mfl_content_list_editing";
    protected static final String SAVE_STATE_SELECTED_EDIT_MODE = "mfl_content_list_selected_edit_mode";
    protected static final String SAVE_STATE_SELECTED_EDIT_MODE_TITLE = "mfl_content_list_selected_edit_mode_title";

    /**
     * Context menu candidates in display order. Each string id is both the menu item id and its
     * title, and the array index becomes the item order. isContextMenuItemVisible throws for any
     * id it has no case for, so a new entry here needs a matching case there and in
     * onContextItemSelected.
     */
    private static final int[] CONTEXT_MENU_ITEMS = {
            R.string.option_sendto,
            R.string.option_sharevia,
            R.string.option_change_display,
            R.string.option_delete,
            R.string.app_menu_detail,
    };

    /**
     * Result type of isMenuVisible: DISABLED is kept apart from GONE so that an item can stay on
     * screen without being usable.
     */
    public enum MenuState {
        VISIBLE, DISABLED, GONE
    }

    /**
     * Set in onCreate from the DataModel singleton; it stays null if reading the arguments throws.
     */
    protected IDataModel dataModel;
    /**
     * The device whose contents are listed. It comes from the INTENT_DEVICE_ID argument, or from
     * the all-devices device when no device has that id. It stays null only if onCreate bails out
     * on an exception or if both lookups return null, and many methods below use it without a null
     * check.
     */
    private IDevice device;
    /**
     * Device type flags, computed once in onCreate from the resolved device and read by the menu
     * rules (isBluRay, isWindows) and setEmptyListView (isWebStorage).
     */
    protected boolean isLocalDevice = false;
    protected boolean isWebStorage = false;
    protected boolean isBluRay = false;
    protected boolean isSPC = false;
    protected boolean isWindows = false;
    protected boolean isAll = false;

    /**
     * Set to true by every showLoading call and cleared by every hideLoading call, whatever flags
     * remain in the mask.
     */
    protected boolean isLoadingProgress = false;
    private boolean isEditing = false;
    protected boolean isTablet = false;
    protected boolean isPlaying = false;
    protected String mTitle;
    protected String mSubtitle;
    private boolean mMenuVisible = false;
    /**
     * Starts as ORIENTATION_UNDEFINED, so the first onActivityCreated call fires
     * onOrientationChanged whenever the orientation it resolves differs from that value.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * isStarted is true between onStart and onStop. isPageSelected is recorded only while started,
     * because onPageSelected and onPageUnselected ignore calls made outside that window.
     */
    private boolean isStarted = false;
    private boolean isPageSelected = false;
    /**
     * Cleared when the SEND_TO result arrives in onActivityResult; subclasses set it when they
     * launch that flow.
     */
    protected boolean isWaitingForActivityResult = false;
    protected boolean isSort = false;

    public IDevice getDevice() {
        return device;
    }

    protected Menu optionsMenu;

    /**
     * Recomputed on each updateSelection(int, boolean) call from the "_size" column of the
     * selected rows: the sum and the single largest value.
     */
    protected long totalTransferSize;
    protected long largestFileSize;
    /**
     * Read from the ATTACHMENT_MODE argument; getInt yields 0 when the key is absent, and any
     * nonzero value makes isAttachmentMode true and suppresses the context menu.
     */
    protected int mAttachmentMode;
    /**
     * One AnimationSet shared by all empty-list views. It is built in onCreate, so it is null if
     * onCreate returned early; the animate methods check for that, but the clear methods do not.
     */
    protected AnimationSet emptyViewAnim;
    /**
     * Set by subclasses through setLockMode and passed again to startActivityForLock whenever the
     * lock flow is relaunched after account sign-in.
     */
    protected int lockMode;
    /**
     * Message codes posted to mHandler from the background lock worker in onActivityResult, so
     * that the toasts are shown on the handler's thread.
     */
    private final int ADD_LOCK_COMPLETE = 1;
    private final int ADD_UNLOCK_COMPLETE = 2;

    // Refreshes the view once the shown device has finished syncing.
    private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device is re-checked here: the broadcast alone does not prove that the shown
            // device has stopped syncing.
            logger.debug("syncFinishedReceiver::onReceive invoked.");
            if (device != null && !device.isSyncing()) {
                // A missing extra defaults to 0, so a broadcast without DEVICE_ID_EXTRA_KEY only
                // matches a device whose id is 0.
                int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
                if (device != null && deviceId == device.getId()) {
                    // Only the syncing bit is cleared, so other loading reasons such as content
                    // loading keep the overlay up; setupViewState then redraws the empty view with
                    // the new data.
                    hideLoading(LoadingProgressManager.FLAG_LOADING_SYNCING);
                    setupViewState();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is required. If it is null, or the lookup throws, the exception is printed
        // and onCreate returns before the flags, the receiver, edit mode and emptyViewAnim are set
        // up.
        try{
            dataModel = DataModel.getInstance();
            device = dataModel.getDeviceById(getArguments().getInt("INTENT_DEVICE_ID"));
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // An id with no matching device falls back to the aggregate all-devices device, so pages
        // opened without a valid id show every device's content.
        if (device == null) {
            device = dataModel.getAllDevicesDevice();
        }

        mTitle = null;
        mSubtitle = null;
        if (device != null) {
            isLocalDevice = device.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL);
            isWebStorage = device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);
            isBluRay = device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY);
            isWindows = device.isWindowsDevice();
            isAll = device.isAllDevicesDevice();
            mTitle = device.getDisplayName();
        }

        // Read outside the try block, so null arguments would already have caused an early return
        // above.
        mAttachmentMode = getArguments().getInt(AttachmentActivity.ATTACHMENT_MODE);

        // The receiver is registered only when a device is known, and the filter is built by the
        // device from the action string, so only that device's state-change broadcasts arrive.
        // onDestroy unregisters it on every path.
        if (device != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(syncFinishedReceiver,
                            device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA.CLOUDLINK"));
        }

        ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
        isTablet = aspApplication.isTablet();

        // Both the saved state and the arguments are passed, saved state first, so that a fragment
        // can start in edit mode after recreation or when it is opened that way;
        // BundleReadingUtils decides how the two are combined.
        Bundle[] bundles = new Bundle[]{savedInstanceState, getArguments()};

        isEditing = BundleReadingUtils.getBoolean(SAVE_STATE_IS_EDITING, bundles);

        // true makes the set's interpolator apply to its children, so the 250 ms fade-in runs
        // linearly.
        emptyViewAnim = new AnimationSet(true);
        emptyViewAnim.setInterpolator(new LinearInterpolator());
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(250);
        emptyViewAnim.addAnimation(fadeIn);
    }

    /**
     * Ignored when no device is known, so mTitle stays null in that case.
     */
    public void setTitle(String title) {
        if (device != null) {
            mTitle = title;
        }
    }

    /**
     * Returns the title to display in the action bar, if applicable.
     */
    public final String getTitle() {
        return mTitle;
    }

    /**
     * Returns the subtitle to display in the action bar, if applicable.
     */
    public final String getSubtitle() {
        return mSubtitle;
    }

    public void setLockMode(int mode) {
        lockMode = mode;
    }

    /**
     * The orientation reported by a LifecycleTrackingActivity is preferred over the resource
     * configuration, and onOrientationChanged runs only when the value differs from the one stored
     * on the previous call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int oldOrientation = orientation;

        if (getActivity() instanceof LifecycleTrackingActivity) {
            orientation = ((LifecycleTrackingActivity) getActivity()).getCurrentOrientation();
        } else {
            orientation = getResources().getConfiguration().orientation;
        }

        if (oldOrientation != orientation) {
            onOrientationChanged(orientation, oldOrientation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only edit mode is saved here; list position is kept by the adapter through
        // retainListViewPosition in onPause.
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVE_STATE_IS_EDITING, isEditing);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate. It runs after super.onDestroy, while
        // getActivity still returns the host activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncFinishedReceiver);
    }

    /**
     * Returns null for any other host type, and showDialog(int, String) treats null as a reason
     * not to show anything.
     */
    public LifecycleTrackingActivity getLifecycleTrackingActivity() {
        if (getActivity() instanceof LifecycleTrackingActivity) {
            return (LifecycleTrackingActivity) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Refreshes the empty-list views, the activity navigation mode and the loading overlay in that
     * order. It does nothing until both view and activity exist, and any exception is logged and
     * swallowed so a failed refresh cannot crash a lifecycle callback.
     */
    protected void setupViewState() {
        try {
            if (getView() == null || getActivity() == null) {
                return;
            }

            // FileListFragment is excluded from the base empty-view handling here.
            if (!(this instanceof FileListFragment)) {
                setEmptyListView();
            }

            setupNaviMode();

            mLoadingProgressManager.updateViewStates();

        } catch (Exception e) {
            Log.e("mfl_ContentListAdapter", "setupViewState Exception!!! Err: " + e);
        }
    }

    /**
     * Passes 1 when in edit mode and 0 otherwise; what each value means is defined by the host
     * activity, and hosts that do not implement ContentsActivityInterface are skipped.
     */
    protected void setupNaviMode() {
        if (getActivity() instanceof ContentsActivityInterface) {
            if (this.isEditing) {
                ((ContentsActivityInterface) getActivity()).setNaviMode(this, 1);
            } else {
                ((ContentsActivityInterface) getActivity()).setNaviMode(this, 0);
            }
        }
    }

    /**
     * Casts without an instanceof check, so callers must make sure the host activity implements
     * ContentsActivityInterface.
     */
    protected void checkScrollByImageid() {
        ((ContentsActivityInterface) getActivity()).doScrollByImageid(this);
    }

    protected void checkScrollByDeviceId() {
        ((ContentsActivityInterface) getActivity()).doScrollByDeviceId(this, 0);
    }

    /**
     * Hook for subclasses, called from onActivityCreated only when the resolved orientation
     * changed.
     */
    @SuppressWarnings("unused")
    protected void onOrientationChanged(int newOrientation, int oldOrientation) {

    }

    /**
     * Returns the child row view for an adapter position, or null when there is no view, no list,
     * or the position is outside the visible range. The range uses getLastVisiblePosition, which
     * subtracts header views: with first 10, last child position 18 and one header, bottom is 17,
     * so pos 18 returns null without searching.
     */
    protected View getListItemViewForPosition(int pos) {

        if (getView() == null || getListView() == null)
            return null;

        ListView list = getListView();
        int top = getFirstVisiblePosition(list);
        int bottom = getLastVisiblePosition(list);

        if (pos < top || pos > bottom) {
            return null;
        }

        // Rows are recycled, so the child index cannot be derived from the position; each child is
        // asked for its position until one matches.
        int limit = list.getChildCount();
        for (int i = 0; i < limit; i++) {
            View temp = list.getChildAt(i);
            if (list.getPositionForView(temp) == pos)
                return temp;
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marked as started first, so the onPageSelected call below records the selection rather
        // than ignoring it.
        setStarted(true);

        // Brings isPageSelected in line with the activity's current page, since page callbacks
        // delivered while stopped were dropped.
        if (getActivity() instanceof ContentsActivity) {
            ContentsActivity parent = (ContentsActivity) getActivity();
            if (parent.isCurrentPage(this)) {
                if (!isPageSelected()) {
                    onPageSelected(null, false);
                }
            } else {
                if (isPageSelected()) {
                    onPageUnselected(false);
                }
            }
        }

        // The adapter is installed only when it differs, which avoids resetting the list on each
        // restart; setListViewPosition then restores the position saved in onPause.
        if (getListAdapter() != getContentListAdapter()) {
            setListAdapter(getContentListAdapter());
        }

        getContentListAdapter().setListViewPosition(getListView());
        setupViewState();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Runs before setStarted(false), so onPageUnselected still accepts the call and clears
        // isPageSelected.
        if (isPageSelected()) {
            onPageUnselected(false);
        }

        // Clears every loading flag and any pending timeout without redrawing; onStart calls
        // setupViewState, which redraws the overlay from the cleared state.
        mLoadingProgressManager.reset();

        setStarted(false);
    }

    protected int getCurrentOrientation() {
        return orientation;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the scroll position for onStart or reloadListView to restore; an exception, for
        // example from a missing adapter, is printed and ignored.
        try {
            getContentListAdapter().retainListViewPosition(getListView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the thread that constructs the fragment. It receives lock and unlock counts from
     * the background worker in onActivityResult and also runs the loading timeout and delayed
     * scroll-to-top runnables.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == ADD_LOCK_COMPLETE) makeToastForLock(true, msg.arg1);
            else if(msg.what == ADD_UNLOCK_COMPLETE) makeToastForLock(false, msg.arg1);
        }
    };

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * One manager per fragment. It is final and created at construction time, so it exists even
     * when onCreate returns early.
     */
    protected final LoadingProgressManager mLoadingProgressManager = new LoadingProgressManager();

    /**
     * Tracks why a loading overlay is up as a bit mask: the overlay stays visible while any bit is
     * set, and one reason can be cleared without hiding the others. As a Runnable it clears the
     * timeout bit when its delayed post fires.
     */
    public class LoadingProgressManager implements Runnable {
        /**
         * Each flag is a separate bit (1, 4, 2, 8), so flags can be OR-ed together; the numeric
         * order of the values has no meaning.
         */
        public static final int FLAG_NONE = 0x00000000;
        public static final int FLAG_LOADING_CONTENT = 0x00000001;
        public static final int FLAG_LOADING_SYNCING = 0x00000004;
        public static final int FLAG_LOADING_DISMISS_TIMEOUT = 0x00000002;
        public static final int FLAG_LOADING_GENERAL_WORKING = 0x00000008;

        /**
         * mMsg is the text shown in the toast-style panel; it is set only by syncing requests, and
         * while it is non-null the panel replaces the plain spinner.
         */
        private int mFlags = FLAG_NONE;
        private String mMsg = null;

        /**
         * Drops all flags and the pending timeout post but keeps mMsg and does not redraw the
         * views.
         */
        public void reset() {
            mFlags = FLAG_NONE;
            getHandler().removeCallbacks(this);
        }

        @Override
        public void run() {
            hideLoading(FLAG_LOADING_DISMISS_TIMEOUT);
        }

        /**
         * Adds the given bits and redraws only if the mask or the syncing message changed. For
         * example, with the mask at CONTENT (1), a call for SYNCING (4) with text "x" gives 5,
         * stores "x" and redraws. A timeout is honoured only when the mode contains the timeout
         * bit; otherwise it is forced to 0.
         */
        public void showLoading(int modeFlag, String msg, long timeout) {
            boolean dirty;
            int newMode = mFlags | modeFlag;
            // if no change in mode, there is no work to do
            dirty = newMode != mFlags;
            isLoadingProgress = true;
            if ((modeFlag & FLAG_LOADING_SYNCING) != 0) {
                // The message counts as a change only for syncing requests, so a new text for an
                // already-set syncing bit still redraws the panel.
                dirty |= !StringUtils.equals(msg, mMsg);
                mMsg = msg;
            }
            if ((modeFlag & FLAG_LOADING_DISMISS_TIMEOUT) == 0) {
                timeout = 0;
            }

            if (dirty) {
                mFlags = newMode;
                updateViewStates();
            }

            // The timer is re-posted even when nothing changed, so repeated timeout requests push
            // the dismissal back; removeCallbacks keeps at most one pending post.
            if (timeout > 0) {
                getHandler().removeCallbacks(this);
                getHandler().postDelayed(this, timeout);
            }
        }

        /**
         * Clears the given bits and tells a ContentsActivity host that loading finished on every
         * call, even when no bit changed. mMsg is cleared only when CONTENT is being hidden and
         * was set. With SYNCING|CONTENT and a message set, hiding SYNCING alone leaves CONTENT and
         * keeps the message on screen.
         */
        public void hideLoading(int modeFlag) {
            boolean dirty = false;
            int newMode = mFlags & ~modeFlag;
            isLoadingProgress = false;

            dirty = newMode != mFlags;

            if (getActivity() instanceof ContentsActivity) {
                ContentsActivity parent = (ContentsActivity) getActivity();
                if (parent != null) {
                    parent.setFinishLoading(true);
                }
            }
            if (dirty) {
                if ((modeFlag & FLAG_LOADING_CONTENT) != 0) {
                    if ((mFlags & FLAG_LOADING_CONTENT) != 0) {
                        mMsg = null;
                    }
                }
                mFlags = newMode;
                updateViewStates();
            }
        }

        /**
         * Requires the three overlay views in the fragment layout; if any is missing it returns
         * silently. With no flags all three are hidden. With flags set, the overlay is shown
         * together with the message panel when mMsg is non-null, or with the plain progress bar
         * otherwise.
         */
        public void updateViewStates() {

            View main = getView();
            if (main == null) {
                return;
            }

            View primary = main.findViewById(R.id.toast_progressbar_layout);
            View secondary = main.findViewById(R.id.progressbar);
            View overlay = main.findViewById(R.id.toast_top_overlay);
            if (primary == null || secondary == null || overlay == null) {
                return;
            }

            if (mFlags == FLAG_NONE) {
                primary.setVisibility(View.GONE);
                secondary.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
            } else {
                // A clickable overlay consumes touches, so the list beneath cannot be used while
                // loading is shown.
                overlay.setClickable(true);
                if (mMsg != null) {
                    secondary.setVisibility(View.GONE);
                    TextView message = (TextView) main.findViewById(R.id.toast_message);
                    message.setText(mMsg);

                    primary.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                } else {
                    primary.setVisibility(View.GONE);
                    overlay.setVisibility(View.VISIBLE);
                    secondary.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Passes a timeout of 0, so using this for FLAG_LOADING_DISMISS_TIMEOUT sets the bit without
     * any automatic dismissal; that needs showLoadingTimeout or an explicit hideLoading.
     */
    public void showLoading(int mode) {
        mLoadingProgressManager.showLoading(mode, null, 0);
    }

    public void showLoadingSyncing(String msg) {
        mLoadingProgressManager.showLoading(LoadingProgressManager.FLAG_LOADING_SYNCING, msg, 0);
    }

    /**
     * Adds only the timeout bit and schedules its removal after milli milliseconds; a value of 0
     * or less schedules nothing.
     */
    public void showLoadingTimeout(long milli) {
        mLoadingProgressManager.showLoading(LoadingProgressManager.FLAG_LOADING_DISMISS_TIMEOUT, null, milli);
    }

    public void hideLoading(int mode) {
        mLoadingProgressManager.hideLoading(mode);
    }

    public final boolean isEditing() {
        return isEditing;
    }

    // When you changing state of isEdit Mode and just want to reload listView,
    // this method should be called.
    protected void setIsEditingAndReload(boolean value) {
        if (isEditing() != value) {
            this.isEditing = value;
            editingChanged(this.isEditing);
            getContentListAdapter().reloadListView(true);
        }
    }

    // When editing mode is exited or is entered,
    // this method is called
    protected void editingChanged(boolean isEditing) {
        setupViewState();
    }

    /**
     * Returns true only when it consumed the back press by leaving edit mode. Several
     * onActivityResult branches also call it to close edit mode after an action finishes.
     */
    protected boolean onBackPressed() {

        boolean returnVal = false;
        Log.d("LYB", "ContentListFragment [onBackPressed()]");
        if (getContentListAdapter() == null) {
            logger.error("::onBackPressed:Content Adapter was NULL.");
        } else if (this.isEditing()) {
            exitEditMode();
            returnVal = true;
        }
        return returnVal;
    }

    //
    // Local native context menu
    //

    protected int getContextMenuGroupId() {
        return getTag().hashCode();
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // No context menu while picking attachments.
        if (isAttachmentMode()) {
            return;
        }
        if (getActivity() != null) {
            ContextItemType contextItemType = getContextItemType(v);
            // As written, && binds tighter than ||, so this returns early for ALBUM items when the
            // device id is -1 (the id isOfflineContent treats as the all-devices view) and for
            // GENRE items on any device.
            if (device.getId() == -1 &&
                    contextItemType == ContextItemType.ALBUM ||
                    contextItemType == ContextItemType.GENRE) {
                return;
            }

            IDevice contextSourceDevice = getContextSourceDevice();
            if (contextSourceDevice != null) {

                int groupId = getContextMenuGroupId();

                // Each visible item uses its string id as the item id and its array index as the
                // order, and is always added enabled; isContextMenuItemEnabled is not consulted
                // here.
                for (int i = 0; i < CONTEXT_MENU_ITEMS.length; ++i) {
                    final int resourceId = CONTEXT_MENU_ITEMS[i];
                    boolean visible = isContextMenuItemVisible(resourceId, contextSourceDevice, contextItemType);
                    if (visible) {
                        String title = getString(resourceId);
                        menu.add(groupId, resourceId, i, title).setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Visibility rules by item: share via for photo, video, document and file, except on BLURAY
     * devices; change display for photo, video, audio, album and genre; send to for every type but
     * DIRECTORY; delete for non-directories on non-BLURAY devices; details for all but album,
     * genre and image location. A null type hides everything. For example, a DIRECTORY on a normal
     * device shows only details.
     */
    @SuppressWarnings("unused")
    protected boolean isContextMenuItemVisible(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
        boolean value = false;
        if (contextItemType == null) {
            logger.error("::isContextMenuItemVisible:ContextItemType contextItemType was NULL.");
        } else {
            switch (resourceId) {
                case R.string.option_sharevia:
                    switch (contextItemType) {
                        case PHOTO:
                        case VIDEO:
                        case DOCUMENT:
                        case FILE:
                            value = !contextSourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY);
                            break;

                        default:
                            break;
                    }
                    break;

                case R.string.option_change_display:
                    switch (contextItemType) {
                        case PHOTO:
                        case VIDEO:
                        case AUDIO:
                        case ALBUM:
                        case GENRE:
                            value = true;
                            break;
                        default:
                            break;
                    }
                    break;

                case R.string.option_sendto:
                    value = !contextItemType.equals(ContextItemType.DIRECTORY);
                    break;

                case R.string.option_delete:
                    value = !(contextSourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY)) && !contextItemType.equals(ContextItemType.DIRECTORY);
                    break;

                case R.string.app_menu_detail:
                    switch (contextItemType) {
                        case ALBUM:
                        case GENRE:
                        case IMAGE_LOCATION:
                            value = false;
                            break;
                        default:
                            value = true;
                            break;
                    }
                    break;

                default:
                    // Fails loudly so that an id added to CONTEXT_MENU_ITEMS without a rule is
                    // caught.
                    throw new IllegalArgumentException("Unknown context menu item with resourceId " + resourceId);
            }
        }
        return value;
    }

    /**
     * Details is always enabled, delete is enabled on the local device, and every item is enabled
     * when the local device's network mode is not OFF and the source device is present.
     */
    @SuppressWarnings("unused")
    protected boolean isContextMenuItemEnabled(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
        boolean returnVal = (resourceId == R.string.app_menu_detail) ||
                (resourceId == R.string.option_delete && contextSourceDevice.isLocalDevice()) ||
                ((dataModel.getLocalDevice().getDeviceNetworkMode() != CloudGatewayNetworkMode.OFF) && (contextSourceDevice.isPresence()));

        return returnVal;
    }

    public abstract ContentAdapter<?> getContentAdapter();

    protected abstract ContentListAdapter getContentListAdapter();

    /**
     * Defaults to the page's device; subclasses whose items come from several devices can return
     * the device of the pressed item instead.
     */
    public IDevice getContextSourceDevice() {
        return getDevice();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Only the page visible to the user handles the selection, since every fragment in the
        // activity receives the callback.
        if (!getUserVisibleHint()) {
            return false;
        }

        if (item.getGroupId() != getContextMenuGroupId()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.string.option_sharevia:
                onShareAction();
                return true;
            case R.string.option_sendto:
                onSendToAction(false);
                return true;
            case R.string.option_change_display:
                onChangeDisplayAction();
                return true;
            case R.string.app_menu_detail:
                onDetailsAction();
                return true;
            case R.string.option_delete:
                onDeletePrompt();
                return true;
            default:
                // Unknown ids from this fragment's group are still reported as consumed.
                return true;
        }
    }

    //
    // Delete
    //

    public void onDeletePrompt() {
        // PC devices first go through loadTotalFileSizeSelectedForDelete, which subclasses
        // implement; other devices delete directly with the recycle bin flag false.
        if (this.device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.PC)) {
            this.loadTotalFileSizeSelectedForDelete();
        } else {
            onDeletePrompt(false);
        }
    }

    @SuppressWarnings("unused")
    protected void onDeletePrompt(boolean useRecycleBinIfAvailable) {
        this.onDeleteAction(useRecycleBinIfAvailable);
    }

    /**
     * Static and holding an explicit fragment reference, so it can be built outside the fragment;
     * any button that triggers it runs onDeleteAction(false) without checking which.
     */
    public static class DeleteConfirmationListener implements DialogInterface.OnClickListener {

        private final ContentListFragment mFragment;

        public DeleteConfirmationListener(ContentListFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog,
                            int which) {

            mFragment.onDeleteAction(false);
        }
    }

    //
    // Miscellaneous checks
    //

    @SuppressWarnings("unused")
    protected boolean isChangeDisplayAllowed(IDLNADevice.DeviceType selectedDeviceType) {
        // Delegates to DLNAUtils, which receives this fragment along with the chosen device type
        // and the source device.
        return DLNAUtils.handleInvalidChangeDisplayConditions(selectedDeviceType, getContextSourceDevice(), ContentListFragment.this);
    }

    //
    // Miscellaneous
    //

    public abstract ArrayList<ContentAdapter<?>> getContentAdapters();

    //
    // UI Utilities
    //

    public void showDialog(String msg) {
        showDialog(R.string.common_popup_notification, msg);
    }

    public void showDialog(int msgId) {
        showDialog(R.string.common_popup_notification, msgId);
    }

    public void showDialog(int titleId, int msgId) {
        showDialog(titleId, getString(msgId));
    }

    /**
     * Builds the dialog only when the host is a LifecycleTrackingActivity that has not yet saved
     * its state; otherwise the message is dropped. The dialog is created and shown on the UI
     * thread, so callers on background threads can use the public overloads.
     */
    private void showDialog(int titleId, final String msg) {

        LifecycleTrackingActivity activity = getLifecycleTrackingActivity();
        if (activity != null && !activity.hasSavedInstanceState()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(titleId);
            builder.setMessage(msg);
            builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialogObj = builder.create();
                    UiUtils.setDialogButtonTextColor(dialogObj, getResources());
                    showDialog(dialogObj);
                }
            });
        }
    }

    @Deprecated
    public void showDialog(Dialog dialog) {
        // Shows the dialog through the application object instead of this fragment's activity.
        final ASPApplication app = ServiceLocator.get(ASPApplication.class);
        app.showDialog(dialog);
    }

    //
    // Default title bar handling
    //


    protected void setupTopCell(boolean isEditingModeEnabled) {
        // Nothing to do in default implementation.
    }


    public void onRenameAction() {

    }

    //
    // Miscellaneous context initializations and tear downs
    //

    protected enum ContextItemType {PHOTO, VIDEO, AUDIO, ALBUM, GENRE, DOCUMENT, FILE, DIRECTORY, IMAGE_LOCATION}

    protected abstract ContextItemType getContextItemType(View v);

    //
    // Actions
    //

    private String getPackageName() {
        return getActivity().getPackageName();
    }

    private PackageManager getPackageManager () {
        return getActivity().getPackageManager();
    }

    /**
     * Opens a feedback screen through a URI carrying the package name. If no activity resolves the
     * URI, it falls back to an explicit store activity with the package name as GUID. Only the
     * fallback launch is wrapped in try, since the first intent is started only after
     * resolveActivity found a handler.
     */
    public void onBetaFeedback() {

        String voiceOfCustomerURI = "voc://view/feedback";
        String packageName = getPackageName();
        String regKey = "YOUR_REG_KEY";

        String formattedURL = voiceOfCustomerURI + "?packageName=" + packageName +"&regKey=" + regKey;
        Intent intentOpenVoC = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedURL));

        Log.d("CM_CBT", "ContentListFragment::onBetaFeedback(), url = " + formattedURL);
        if (intentOpenVoC.resolveActivity(getPackageManager()) != null) {
            // Galaxy Care Installed
            Log.d("CM_CBT", "ContentListFragment::onBetaFeedback(), Galaxy Care NOT Installed ");
            startActivity(intentOpenVoC);
        } else {
            // Galaxy Care Not Installed
            Log.d("CM_CBT", "ContentListFragment::onBetaFeedback(), Galaxy Care NOT Installed !! ");
            // Samsung App Store
            Intent intentOpenSamsungApps = new Intent();
            intentOpenSamsungApps.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
            intentOpenSamsungApps.putExtra("directcall", true);
            intentOpenSamsungApps.putExtra("CallerType", 1);
            intentOpenSamsungApps.putExtra("GUID", getPackageName());
            // NEW_TASK with CLEAR_TOP starts the store in its own task, and
            // INCLUDE_STOPPED_PACKAGES lets the intent reach a package that has not been launched
            // yet.
            intentOpenSamsungApps.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            try {
                startActivity(intentOpenSamsungApps);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is passed straight to the subclass; the menu and context menu routes here both pass
     * false.
     */
    protected abstract void onSendToAction(boolean filterContentType);


    //
    // Menu actions
    //

    protected abstract boolean onShareAction();

    /**
     * Further overloads that add a capability value and a target device id; the meaning of both is
     * defined by the implementing subclass.
     */
    protected abstract void onSendToAction(boolean filterContentType, int capability);

    protected abstract void onSendToAction(boolean filterContentType, int capability, String targetDeviceId);
    
    protected abstract String getSendToDialogFragValue();

    protected abstract int getMediaType();

    protected abstract void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory analyticsCategory, IDevice sourceDevice);

    protected abstract boolean isPossibleToLock();

    protected abstract boolean isPossibleToUnlock();

    protected abstract void onSafeLockAction();


    protected void onDetailsAction() {
    }

    /**
     * With more than two items, play is shown in the bar only on music tags or BLURAY devices,
     * delete moves to the overflow and menuArray is cleared; with two or fewer, both are pinned to
     * the bar. For example, itemCount 3 on tag "video" of a normal device puts both play and
     * delete in the overflow. The menu must contain both items, since findItem results are used
     * without a null check.
     */
    protected void setShowMenuAsAction(String currentTag, String FlowOffername, Menu menu, int itemCount, ArrayList<Integer> menuArray, boolean isEdits) {
        if (itemCount > 2) {
            if (currentTag.equals("music") || currentTag.equals("music_second")) {
                menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                if (isBluRay) {
                    menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
            menu.findItem(R.id.actionbutton_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menuArray.clear();
        } else {
            menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.actionbutton_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Per-item rules: play needs edit mode and a selection; rename and detail need exactly one
     * selected item in edit mode; change display is always gone; the edit-mode entry is gone while
     * editing and DISABLED on an empty list; unknown ids are GONE.
     */
    protected MenuState isMenuVisible(int menuID, boolean isEdit, int itemCount, int selectedItemCount, boolean isDeviceAllDevice) {
        MenuState result;

        switch (menuID) {
            case R.id.actionbutton_play:
                if (isEdit && selectedItemCount > 0) {
                    result = MenuState.VISIBLE;
                } else {
                    result = MenuState.GONE;
                }
                break;
            case R.id.actionbutton_delete:
                // Delete is gone on BLURAY or Windows devices, or when every selected item is a
                // BLURAY item. For example, 2 of 2 selected BLURAY items hides it, 2 of 3 shows it
                // in edit mode, and 0 selected also matches 0 and hides it.
                if (menuID == R.id.actionbutton_delete && ((isBluRay || isWindows || getContentListAdapter().getBluRayContentsCount() == selectedItemCount))) {
                    result = MenuState.GONE;
                } else if (isEdit && selectedItemCount > 0) {
                    result = MenuState.VISIBLE;
                } else {
                    result = MenuState.GONE;
                }
                break;
            case R.id.actionbutton_rename:
                if (isEdit) {
                    if (selectedItemCount == 1) {
                        result = MenuState.VISIBLE;
                    } else {
                        result = MenuState.GONE;
                    }
                } else{
                    result = MenuState.GONE;

                }
                break;
            case R.id.actionbutton_detail:
                if (isEdit) {
                    if (selectedItemCount == 1) {
                        result = MenuState.VISIBLE;
                    } else {
                        result = MenuState.GONE;
                    }
                } else{
                    result = MenuState.GONE;

                }
                break;
            case R.id.actionbutton_change_display:
                result = MenuState.GONE;
                break;
            case R.id.ab_item_editmode_id:
                if (isEdit) {
                    result = MenuState.GONE;
                } else {
                    if (itemCount > 0) {
                        result = MenuState.VISIBLE;
                    } else {
                        result = MenuState.DISABLED;
                    }
                }
                break;
            case R.id.actionbutton_more:
            case R.id.option_more:
            case R.id.option_faq:
                result = MenuState.VISIBLE;
                break;
            case R.id.option_device_info:
            case R.id.option_information:
                if (isDeviceAllDevice) {
                    result = MenuState.VISIBLE;
                } else {
                    if (!isEdit) {
                        result = MenuState.VISIBLE;
                    } else {
                        result = MenuState.VISIBLE;
                    }
                }
                break;
            case R.id.option_beta_feedback:
                // Visible only when the build constant IS_CLOUD_MANAGER_FOR_CBT is true.
                result = IASPApplication2.IS_CLOUD_MANAGER_FOR_CBT ? MenuState.VISIBLE : MenuState.GONE;
                break;
            default:
                result = MenuState.GONE;
                break;
        }
        return result;
    }

    /**
     * Base play action only logs; subclasses override it and onPlayerSelectAction reaches it.
     */
    protected void onPlayAction() {
        Log.i("VerificationLog", "onPlay");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes action bar and overflow ids to the matching action. Unknown ids go to super and
        // return false so the activity or other fragments can handle them.
        logger.debug("onOptionItemSelected: item id:{}, name:{}", item.getItemId(), item.getTitle());
        boolean returnval = true;
        switch (item.getItemId()) {
            case R.id.actionbutton_sendto:
                onSendToAction(false);
                break;
            case R.id.actionbutton_play:
                onPlayAction();
                break;
            case R.id.actionbutton_delete:
                onDeletePrompt();
                break;
            case R.id.actionbutton_rename:
                onRenameAction();
                break;
            case R.id.actionbutton_detail:
                onDetailsAction();
                break;
            case R.id.actionbutton_share:
                onShareAction();
                break;
            case R.id.actionbutton_change_display:
                onChangeDisplayAction();
                break;
            case R.id.option_sortby:
                showSortByDialog();
                break;
            case R.id.option_device_info:
            case R.id.option_information:
                onDeviceInfoAction();
                break;
            case R.id.option_beta_feedback:
                onBetaFeedback();
                break;
            default:
                super.onOptionsItemSelected(item);
                returnval = false;
                break;
        }

        return returnval;
    }

    /**
     * The value is cached because getMenuVisibility is redeclared final here and answers from this
     * field.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        mMenuVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
    }

    public final boolean getMenuVisibility() {
        return mMenuVisible;
    }

    //
    // Edit mode support
    //

    @SuppressWarnings("unused")
    public void setToDragMode(Bitmap img) {

    }

    /**
     * && binds tighter than ||, so edit mode starts when the adapter has items, or when its
     * toString() is "MultiLanePhoto" even with zero items; a null adapter does nothing.
     */
    public void enterEditMode() {
        Log.i("TEST", "enterEditMode !");
        if (getContentListAdapter() != null) {
            if (getContentListAdapter().getCount() != 0 || getContentListAdapter().toString() != null && getContentListAdapter().toString().equals("MultiLanePhoto")) {
                setIsEditingAndReload(true);
            }
        }
    }

    /**
     * The BLURAY selection and the single selected id are cleared before the reload, so the
     * redrawn rows show no stale selection. An exception is logged and the fragment can stay in
     * edit mode.
     */
    public void exitEditMode() {
        Log.i("TEST", "exitEditMode !");
        if (getContentListAdapter() != null) {
            try {
                getContentListAdapter().clearSelectedBluRayContentsArray();
                getContentAdapter().setSingleSelectedId(null);
                setIsEditingAndReload(false);
            } catch (Exception E) {
                Log.e("ERROR", "exitEditMode() Exception:" + E.toString());
            }
        }
    }

    //
    // Play action and friends
    //

    @SuppressWarnings("unused")
    protected void onPlayerSelectAction(int index, int playerType) {
        this.onPlayerSelectAction(index, null, playerType);
    }

    /**
     * The index, forcePlayerStart and playerType arguments are ignored here; the base only checks
     * that a device exists and then calls onPlayAction.
     */
    @SuppressWarnings("unused")
    protected void onPlayerSelectAction(int index, Boolean forcePlayerStart, int playerType) {
        IDevice sourceDevice = this.getDevice();

        if (sourceDevice != null) {
            this.onPlayAction();
        }
    }

    protected void onChangeDisplayAction() {

    }

    @SuppressWarnings("static-method")
    protected void prepareSelectAllCell() {
    }

    @SuppressWarnings("unused")
    protected void onDeviceInfoAction() {
        // Nothing to do here
    }

    /**
     * Performs the delete; the boolean asks for a recycle bin where the device supports one.
     * Reached from the confirmation listener, the delete dialog result and
     * onDeletePrompt(boolean).
     */
    protected abstract void onDeleteAction(boolean useRecycleBinIfAvailable);

    /**
     * Called instead of an immediate delete for PC devices, so the selected size is known before
     * deleting.
     */
    protected abstract void loadTotalFileSizeSelectedForDelete();


    /**
     * The empty message appears only when the adapter has finished loading, holds zero rows and
     * the device is not syncing, so no empty text flickers during loading or sync; in every other
     * case the empty views are hidden and their animation cleared. The layout must contain all
     * three empty views, since they are used without null checks.
     */
    protected void setEmptyListView() {
        final View main = getView();
        if (main == null || getActivity() == null) {
            logger.debug("Null view!");
            return;
        }

        ImageView emptyListIcon = (ImageView) getView().findViewById(R.id.empty_list_icon);
        TextView emptyList = (TextView) getView().findViewById(R.id.empty_list);
        TextView emptyList2 = (TextView) getView().findViewById(R.id.empty_list_text2);

        ContentListAdapter cla = getContentListAdapter();

        if (cla != null && cla.isDataLoaded() && cla.getCount() == 0 && !device.isSyncing()) {
            emptyList.setText(R.string.no_items);

            if (isWebStorage) {
            }
            emptyList2.setText(R.string.list_device_4_1);

            // The fade-in starts only when the icon is not already visible.
            if (emptyListIcon.getVisibility() != View.VISIBLE) {
                animateEmptyView(emptyListIcon, emptyList, emptyList2);
            }

            emptyList.setVisibility(View.VISIBLE);
            emptyList2.setVisibility(View.VISIBLE);

        } else {
            clearAnimiationEmptyView(emptyListIcon, emptyList, emptyList2);
            emptyListIcon.setVisibility(View.GONE);
            emptyList.setVisibility(View.GONE);
            emptyList2.setVisibility(View.GONE);
        }
    }

    /**
     * The shared set is cancelled and reset before it is restarted, so a second call replays from
     * the start. The same Animation instance on all views makes them fade in together after the
     * 500 ms offset plus 250 ms fade.
     */
    protected void animateEmptyView(View v1, View v2, View v3) {
        if (emptyViewAnim != null) {
            emptyViewAnim.cancel();
            emptyViewAnim.reset();
            emptyViewAnim.setStartOffset(500);
            emptyViewAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                }
            });
            v1.startAnimation(emptyViewAnim);
            v2.startAnimation(emptyViewAnim);
            v3.startAnimation(emptyViewAnim);
        }
    }

    /**
     * Two-view form of the method above, with the same shared animation and timing.
     */
    protected void animateEmptyView(View v1, View v2) {
        if (emptyViewAnim != null) {
            emptyViewAnim.cancel();
            emptyViewAnim.reset();
            emptyViewAnim.setStartOffset(500);
            emptyViewAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                }
            });
            v1.startAnimation(emptyViewAnim);
            v2.startAnimation(emptyViewAnim);
        }
    }


    /**
     * Uses emptyViewAnim without a null check, so it relies on onCreate having built it.
     */
    protected void clearAnimiationEmptyView(View v1, View v2, View v3) {
        emptyViewAnim.cancel();
        v1.clearAnimation();
        v2.clearAnimation();
        v3.clearAnimation();
    }

    protected void clearAnimiationEmptyView(View v1, View v2) {
        emptyViewAnim.cancel();
        v1.clearAnimation();
        v2.clearAnimation();
    }

    /**
     * Unlike setEmptyListView it does not check getView(), so it must only run while the view
     * exists.
     */
    protected void removeEmptyListView() {
        ImageView emptyListIcon;
        TextView emptyList;
        TextView emptyList2;

        emptyListIcon = (ImageView) getView().findViewById(R.id.empty_list_icon);
        emptyList = (TextView) getView().findViewById(R.id.empty_list);
        emptyList2 = (TextView) getView().findViewById(R.id.empty_list_text2);

        clearAnimiationEmptyView(emptyListIcon, emptyList, emptyList2);
        emptyListIcon.setVisibility(View.GONE);
        emptyList.setVisibility(View.GONE);
        emptyList2.setVisibility(View.GONE);
    }


    @Override
    public ListView getListView() {
        // ListFragment throws when its content view is missing; returning null instead lets the
        // callers above use a simple null check.
        return getView() == null ? null : super.getListView();
    }

    @SuppressWarnings("WeakerAccess")
    public void setScrollTop(int delay) {
        if (delay <= 0) {
            this.setScrollTop();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContentListFragment.this.setScrollTop();
                }
            }, delay);
        }
    }

    private void setScrollTop() {
        ListView listView = getListView();
        if (listView != null) {
            listView.setSelectionFromTop(0, 0);
        }
    }

    protected int getFirstVisiblePosition(ListView listView) {
        // Returns -1 when there is no list, which getListItemViewForPosition's range check treats
        // as out of range for every valid position.
        return (listView != null ? listView.getFirstVisiblePosition() : -1);
    }

    protected int getLastVisiblePosition(ListView listView) {
        // Header rows are subtracted and the result is clamped at -1. For example, last position 5
        // with 2 headers gives 3, and last 0 with 2 headers gives -1.
        return (listView != null ? Math.max(-1, listView.getLastVisiblePosition() - listView.getHeaderViewsCount()) : -1);
    }

    /**
     * Sums the "_size" column over the selected rows and keeps the largest value, then reports the
     * count and total to the host. For example, sizes 100, 250 and 50 give total 400 and largest
     * 250. A row the cursor cannot reach is skipped, and an exception leaves whatever partial
     * totals were reached. As written, a ContentsActivity or DuplicateImageMultilaneActivity host
     * receives updateSelectionCount twice per call: once through the overload and once directly
     * below.
     */
    protected void updateSelection(int nSelectedContentCount, boolean selectAllEnabled) {
        Activity activity = getActivity();
        ContentAdapter<?> contentAdapter = this.getContentAdapter();


        if (contentAdapter == null) {
            Log.i("CLF", "updateSelection: no content adapter return");
            return;
        } else {
            try {
                final String COLUMN_SIZE = "_size";
                final int[] selectedArray = contentAdapter.getAllSelectedRows();
                // Both totals restart at zero on every call, so they always describe the current
                // selection and never accumulate.
                totalTransferSize = 0;    // Reset the size to zero
                largestFileSize = 0;

                for (int i = 0; i < selectedArray.length; i++) {
                    int row = selectedArray[i];
                    if (contentAdapter.moveToPosition(row)) {
                        long filesize = CursorUtils.getLong(contentAdapter, COLUMN_SIZE);
                        totalTransferSize += filesize;

                        if (largestFileSize < filesize) {
                            largestFileSize = filesize;
                        }
                    }
                }
                updateSelection(nSelectedContentCount, totalTransferSize, selectAllEnabled);

                if (activity instanceof ContentsActivity) {
                    ((ContentsActivity) activity).updateSelectionCount(this
                            , nSelectedContentCount
                            , totalTransferSize
                            , selectAllEnabled);
                } else if (activity instanceof DuplicateImageMultilaneActivity) {
                    ((DuplicateImageMultilaneActivity) activity).updateSelectionCount(this
                            , nSelectedContentCount
                            , totalTransferSize
                            , selectAllEnabled);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the selection to whichever of the two host activity types is present; other hosts
     * get nothing.
     */
    protected void updateSelection(int nSelectedContentCount, long selectedContentSize, boolean selectAllEnabled) {
        Activity activity = getActivity();
        if (activity instanceof ContentsActivity) {
            ((ContentsActivity) activity).updateSelectionCount(this, nSelectedContentCount, selectedContentSize, selectAllEnabled);
        } else if (activity instanceof DuplicateImageMultilaneActivity) {
            ((DuplicateImageMultilaneActivity) activity).updateSelectionCount(this, nSelectedContentCount, selectedContentSize, selectAllEnabled);
        }
    }

    public void onChangeDeviceListStatus() {
    }


    /**
     * Snapshots each Device's current network mode as its previous mode and as its all-contents
     * mode; devices of other IDevice types are skipped.
     */
    protected void setDevicePreviousNetworkMode() {
        IDataModel dataModel = DataModel.getInstance();

        for (IDevice d : dataModel.getDevices()) {
            if(d instanceof Device){
                ((Device) d).setDevicePreviousNetworkMode(d.getDeviceNetworkMode());
                ((Device) d).setDeviceNetworkModeForAllContents(d.getDeviceNetworkMode());
            }
        }
    }

    /**
     * A null or empty key makes startPlayer skip the one-time help toast preference.
     */
    protected String getPlayerToastedPrefKey() {
        return null;
    }

    /**
     * @see application.com.bridatix.asp.ui.AttachmentActivity#ATTACHMENT_MODE
     */
    protected boolean isAttachmentMode() {
        return mAttachmentMode != 0;
    }

    /**
     * Subclasses fill in the string-array id, title and current index; leaving sortByChoiceList at
     * 0 means showSortByDialog shows nothing.
     */
    protected void setSortByChoiceList(SortByDialogValues values) {
    }

    protected void onSortByChoiceMade(int which) {

    }

    /**
     * Defaults: the standard sort title, no choice list (0) and no current choice (-1, which
     * matches no row, so no radio button is checked).
     */
    protected class SortByDialogValues {
        public int sortByDialogTitle = R.string.app_menu_sort;
        public int sortByChoiceList = 0;
        public int sortByCurrentSelection = -1;
    }
    /**
     * Adapter for the sort dialog: one text and radio row per entry, with the radio checked only
     * at currentSortPosition.
     */
    private class SortListAdapter extends BaseAdapter {
        private Context mContext = null;
        private ArrayList<String> sortlist;
        private int currentSortPosition = 0;
        private AlertDialog dialog;

        public SortListAdapter(Context context, final String[] listTextRes) {
            mContext = context;
            setSortList(listTextRes);

        }



        /**
         * Copies the entries into a new list on each call, so later changes to the passed array do
         * not affect the dialog.
         */
        private void setSortList(String[] listTextRes) {
            sortlist = new ArrayList<>();
            for (String aListTextRes : listTextRes) {
                sortlist.add(aListTextRes);
            }
        }

        public void setDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            return sortlist.size();
        }

        @Override
        public String getItem(int position) {
            return sortlist.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (sortlist != null && sortlist.size() != 0) {
                // Rows are recycled when possible; a new row is inflated without a parent.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.custom_alert_dialog_sortlist_item, null);
                }

                String menu = sortlist.get(position);
                TextView tv;
                RadioButton rb;
                tv = (TextView) convertView.findViewById(R.id.sort_text);
                rb = (RadioButton) convertView.findViewById(R.id.sort_radio_btn);
                // A non-focusable radio button lets the row itself take the click, so the
                // builder's item listener receives the choice.
                rb.setFocusable(false);
                if (currentSortPosition == position) {
                    rb.setChecked(true);
                } else {
                    rb.setChecked(false);
                }
                tv.setText(menu);
                // The row is tagged with its position.
                convertView.setTag(position);
                // Dismiss the dialog if the fragment has lost its activity meanwhile.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null) {
                            dialog.dismiss();
                        }
                    }
                }, 300);

            } else {
                // An empty list yields no row view.
                convertView = null;
            }

            return convertView;
        }

        public void setCurrentSortType(int currentSortIdx) {
            currentSortPosition = currentSortIdx;
        }

    }

    /**
     * No sort dialog while editing, and none when the subclass set no choice list. A pick calls
     * onSortByChoiceMade with the row index and dismisses the dialog; cancel just closes it.
     */
    protected void showSortByDialog() {

        if (isEditing()) {
            return;
        }

        SortByDialogValues values = new SortByDialogValues();
        setSortByChoiceList(values);

        if (values.sortByChoiceList != 0) {

            String[] sortlist = getResources().getStringArray(values.sortByChoiceList);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (values.sortByDialogTitle != 0) {
                builder.setTitle(values.sortByDialogTitle);
            }


          final  SortListAdapter sortListAdapter = new SortListAdapter(getActivity(), sortlist);
            sortListAdapter.setCurrentSortType(values.sortByCurrentSelection);
            builder.setAdapter(sortListAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onSortByChoiceMade(which);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            // create alert dialog
            AlertDialog alertDialog = builder.create();
            // Tablets drop the list dividers; the divider is changed after create() so the
            // dialog's list view already exists.
            if (isTablet) {
                alertDialog.getListView().setDivider(null);
            }
            UiUtils.setDialogButtonTextColor(alertDialog, getResources());
            // Shown through the application, like every dialog this fragment shows.
            showDialog(alertDialog);
        }
    }

    protected void setListviewHoverEnable(boolean enabled) {

    }


    @Override
    public void onPageSelected(ContentsActivity.ContentsPageInterface previous, boolean wasSwipe) {
        if (isStarted()) {
            setPageSelected(true);
        }
    }

    @Override
    public void onPageUnselected(boolean wasSwipe) {
        if (isStarted()) {
            setPageSelected(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for flows this fragment started. Most successful outcomes end by leaving edit
        // mode through onBackPressed; results from other request codes go to super.
        switch (requestCode) {
            case SEND_TO_ACTIVITY_RESULT:
                isWaitingForActivityResult = false;
                // Codes -1 (RESULT_OK) and 1 both count as success here.
                if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                    if (isEditing()) {
                        onBackPressed();
                    }
                }
                break;
            case DELETE_ACTIVITY_RESULT:
                // Leaves edit mode on -1, 1 and also 0 (RESULT_CANCELED), so edit mode closes even
                // when the delete screen was backed out of.
                if (resultCode == Activity.RESULT_OK || resultCode == 1 || resultCode == 0) {
                    if (isEditing()) {
                        onBackPressed();
                    }
                }
                break;
            case GET_CONTENT_ACTIVITY_RESULT:
                // Passes the picked content back to whoever started this activity and closes it;
                // only RESULT_OK does this.
                if (resultCode == Activity.RESULT_OK) {
                    final Activity activity = getActivity();
                    activity.setResult(resultCode, data);
                    activity.finish();
                }
                break;
            case SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK:
                if (resultCode == Activity.RESULT_OK) {

                    final int[] arrayIds = data.getIntArrayExtra("ids");
                    // With no ids in the result, the adapter's filtered media set is locked or
                    // unlocked on this thread. operatedCount[0] drives the lock toast and log
                    // lines, operatedCount[1] the unlock ones, with one log call per item.
                    if (arrayIds == null || arrayIds.length == 0) {
                        CloudGatewayMediaSet mediaSet = getContentAdapter().createFilteredAdapter(true).createMediaSet();
                        int[] operatedCount = null;

                        operatedCount = SafeLockManager.getInstance(getActivity()).addMediaSet(mediaSet);
                        if (operatedCount != null) {
                            if (operatedCount[0] > 0) {

                                makeToastForLock(true, operatedCount[0]);
                                for (int i = 0; i < operatedCount[0]; i++) {
                                    RemoteLogger.addGsimLog("0842", null, -1);
                                }
                                AnalyticsManager.logEvent(getActivity(), "Lock content", "Main view - count : " + operatedCount[0]);

                            }

                            if (operatedCount[1] > 0) {

                                makeToastForLock(false, operatedCount[1]);
                                for (int i = 0; i < operatedCount[1]; i++) {
                                    RemoteLogger.addGsimLog("0843", null, -1);
                                }
                                AnalyticsManager.logEvent(getActivity(), "Unlock content", "Main view - count : " + operatedCount[1]);
                            }
                        }
                    } else {

                        // With explicit ids the work runs on the shared executor. Toasts are
                        // handed to mHandler as ADD_LOCK_COMPLETE or ADD_UNLOCK_COMPLETE messages
                        // carrying the count in arg1 instead of being shown from the worker
                        // thread.
                        CachedExecutorService.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {

                                int[] operatedCount = SafeLockManager.getInstance(getActivity()).addMediaStoreIds(arrayIds);

                                if (operatedCount != null) {
                                    if (operatedCount[0] > 0) {

                                        Message msg = Message.obtain();
                                        msg.what = ADD_LOCK_COMPLETE;
                                        msg.arg1 = operatedCount[0];
                                        mHandler.sendMessage(msg);
                                        for (int i = 0; i < operatedCount[0]; i++) {
                                            RemoteLogger.addGsimLog("0842", null, -1);
                                        }
                                        AnalyticsManager.logEvent(getActivity(), "Lock content", "Main view - count : " + operatedCount[0]);

                                    }

                                    if (operatedCount[1] > 0) {
                                        Message msg = Message.obtain();
                                        msg.what = ADD_UNLOCK_COMPLETE;
                                        msg.arg1 = operatedCount[1];
                                        mHandler.sendMessage(msg);

                                        for (int i = 0; i < operatedCount[1]; i++) {
                                            RemoteLogger.addGsimLog("0843", null, -1);
                                        }
                                        AnalyticsManager.logEvent(getActivity(), "Unlock content", "Main view - count : " + operatedCount[1]);
                                    }

                                }
                            }
                        });
                    }
                    // Runs right after the worker is queued, so edit mode closes before the lock
                    // counts come back.
                    this.onBackPressed();
                } else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN) {
                    // Raises the timeout overlay bit, without a timer, while the lock screen is
                    // relaunched after sign-in; onReceivedLockIntentCallback clears it.
                    showLoading(LoadingProgressManager.FLAG_LOADING_DISMISS_TIMEOUT);

                    SafeLockActivityManager lm = new SafeLockActivityManager(getActivity());
                    Intent intent = new Intent();

                    // Ids from the result are forwarded to the relaunched lock flow only when
                    // present and non-empty, so an empty set falls back to the filtered-adapter
                    // path above.
                    int[] lockIds = data.getIntArrayExtra("ids");
                    if (lockIds != null && lockIds.length != 0) {
                        intent.putExtra("ids", lockIds);
                    }

                    lm.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, lockMode, intent);

                } else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT) {

                    // The sign-in prompt uses its string id as the dialog id, so onDialogResult
                    // can match it; the result extras, which can carry the ids, travel with the
                    // dialog when present.
                    BasicDialogBuilder dialog = new BasicDialogBuilder().setTitle(R.string.popup_sign_in_samsung_account).setDialogType(BasicDialogBuilder.DialogType.OK).setMessage(R.string.popup_sign_in_samsung_account_detail).setPositiveButton(R.string.button_signin).setNegativeButton(R.string.cancel);
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        dialog.showForResult(this, R.string.popup_sign_in_samsung_account, String.valueOf(R.string.popup_sign_in_samsung_account), extras);
                    } else {

                        dialog.showForResult(this, R.string.popup_sign_in_samsung_account, String.valueOf(R.string.popup_sign_in_samsung_account));
                    }

                } else if (resultCode == 0) {
                    if (isEditing()) {
                        onBackPressed();
                    }
                }

                break;

            case SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB:
                // After the clean-thumbnail flow succeeds, play starts and edit mode is closed.
                if (resultCode == Activity.RESULT_OK) {
                    onPlayAction();
                    onBackPressed();
                } else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN) {
                    // Same sign-in relaunch as the lock branch, with an empty intent and the
                    // clean-thumbnail request code.
                    showLoading(LoadingProgressManager.FLAG_LOADING_DISMISS_TIMEOUT);

                    SafeLockActivityManager lm = new SafeLockActivityManager(getActivity());
                    Intent intent = new Intent();
                    lm.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB, lockMode, intent);
                } else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT) {
                    new BasicDialogBuilder().setTitle(R.string.popup_sign_in_samsung_account).setDialogType(BasicDialogBuilder.DialogType.OK).setMessage(R.string.popup_sign_in_samsung_account_detail).setPositiveButton(R.string.button_signin).setNegativeButton(R.string.cancel).showForResult(this, R.string.popup_sign_in_samsung_account, String.valueOf(R.string.popup_sign_in_samsung_account));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When adapter is null, a filtered copy is built from contentadapter, which must then be
     * non-null. Launches the player activity by explicit class name with the adapter, remote
     * display id, controller type, edit-mode flag and device id as extras.
     */
    protected void startPlayer(ContentAdapter<?> adapter, final int position, final String nearbyId, final ContentAdapter<?> contentadapter, final Boolean forcePlayerStart, final int nPlayerControllerType) {

        if (adapter == null) {
            adapter = contentadapter.createFilteredAdapter(false);
        }
        if (contentadapter != null) {
            Log.i("TEST", "clv startPlayer=" + contentadapter.getCount());
        }
        boolean bUseAspPlayer = true;
        if (bUseAspPlayer) {
            // toasted defaults to true, so without a preference key the player never gets the help
            // toast flag; with a key it is asked for only until the preference is set below.
            boolean toasted = true;
            String playerToastedPrefKey = getPlayerToastedPrefKey();
            if (StringUtils.isNotEmpty(playerToastedPrefKey)) {
                SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                toasted = pref.getBoolean(playerToastedPrefKey, false);
            }

            final Intent intent = new Intent();

            intent.setClassName("com.samsung.android.cloudmanager", "player.bridatix.asp.ui.PlayerActivity");
            intent.putExtra("REMOTE_DISPLAY_ID", nearbyId);
            intent.putExtra("PLAYER_MODE", 0);
            intent.putExtra("PLAYER_HELP_TOAST", !toasted);
            intent.putExtra("CONTENT_ADAPTER", adapter);
            intent.putExtra("PLAYER_CONTROLLER_TYPE", nPlayerControllerType);

            if (forcePlayerStart != null) {
                intent.putExtra("FORCE_PLAYER_START", forcePlayerStart);
            }
            intent.putExtra("IS_VIDEO_SELECT_MODE", this.isEditing());

            IDevice device = this.getDevice();
            if (device != null && device.isAllDevicesDevice()) {
                intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST);
            }
            if (device != null) {
                intent.putExtra("PLAYER_SELECTED_DEVICE", device.getId());
            }

            Activity activity = this.getActivity();
            // Started through the activity, so the PLAYER_ACTIVITY_RESULT result goes to the
            // activity's onActivityResult, not this fragment's.
            activity.startActivityForResult(intent, PLAYER_ACTIVITY_RESULT);

            // Marks the help toast as shown only after the launch and only once; commit() writes
            // it synchronously.
            if (StringUtils.isNotEmpty(playerToastedPrefKey) && !toasted) {
                SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(playerToastedPrefKey, true);
                editor.commit();
            }
        }
    }

    @Override
    public void onDialogResult(int id, int result, Bundle extras) {
        switch (id) {
            case R.string.dlna_device_list_no_wifi:
                if (result == Dialog.BUTTON1) { //OK
                    startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                }
                break;
            case R.string.option_delete:
                if (result == Dialog.BUTTON1) {
                    onDeleteAction(false);
                }
                break;
            case R.string.popup_sign_in_samsung_account:
                if (result == Dialog.BUTTON1) {

                    SafeLockActivityManager lm = new SafeLockActivityManager(getActivity());
                    Intent intent = new Intent();
                    if (extras != null)  {
                        int[] arrayIds = extras.getIntArray("ids");
                        if (arrayIds != null && arrayIds.length != 0) {
                            intent.putExtra("ids", arrayIds);
                        }
                    }

                    lm.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, lockMode, intent);
                }
                break;
        }
    }

    /**
     * Package-private so that pages in this package can read and adjust the selection state that
     * onStart and onStop reconcile.
     */
    boolean isPageSelected() {
        return isPageSelected;
    }

    void setPageSelected(boolean isPageSelected) {
        this.isPageSelected = isPageSelected;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    protected void makeToastForTransfer(boolean isCutAction) {
        // Takes the count from the list adapter, so it must only be called while the adapter
        // exists.
        int numSelected = getContentListAdapter().getNumItemsSelected();
        makeToastForTransfer(isCutAction, numSelected);
    }

    protected void makeToastForTransfer(boolean isCutAction, int numSelected) {
        // Zero shows no toast; one uses the singular move or copy text, and more than one the
        // plural text with the count.
        if (numSelected != 0) {
            String transferText = "";
            if (numSelected == 1) {
                if (isCutAction) {
                    transferText = String.format(getString(R.string.move_file_toast_msg));
                } else {
                    transferText = String.format(getString(R.string.copy_file_toast_msg));
                }
            } else if (numSelected > 1) {
                if (isCutAction) {
                    transferText = String.format(getString(R.string.move_files_toast_msg), numSelected);
                } else {
                    transferText = String.format(getString(R.string.copy_files_toast_msg), numSelected);
                }
            }
            Toast.makeText(getActivity().getApplicationContext(), transferText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the singular or plural lock or unlock text; every caller in this class passes a count
     * above zero.
     */
    protected void makeToastForLock(boolean isLockAction, int numSelected) {
        String transferText = "";

        if (numSelected == 1) {
            if (isLockAction) {
                transferText = String.format(getString(R.string.edit_mode_lock_popup));
            } else {
                transferText = String.format(getString(R.string.edit_mode_unlock_popup));
            }
        } else if (numSelected > 1) {

            if (isLockAction) {
                transferText = String.format(getString(R.string.edit_mode_files_lock_popup), numSelected);
            } else {
                transferText = String.format(getString(R.string.edit_mode_files_unlock_popup), numSelected);
            }
        }
        Toast.makeText(getActivity().getApplicationContext(), transferText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceivedLockIntentCallback(Intent callbackIntent) {

        // Either way the timeout overlay raised before the lock relaunch is cleared. An error
        // extra shows the no-network dialog; otherwise the returned intent is started from this
        // fragment so its result comes back to onActivityResult here.
        if (callbackIntent.getBooleanExtra("error", false)) {
            hideLoading(ContentListFragment.LoadingProgressManager.FLAG_LOADING_DISMISS_TIMEOUT);
            NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
            noNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");
        } else {
            hideLoading(ContentListFragment.LoadingProgressManager.FLAG_LOADING_DISMISS_TIMEOUT);
            int noneState = SafeLockActivityManager.NONE;
            int request = SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK;
            if (callbackIntent != null) {
                int lockState = callbackIntent.getIntExtra("lockState", request);
                // A lockState equal to CLEAN_THUMB makes the result arrive under the
                // clean-thumbnail request code instead of the safe-lock one.
                if (lockState == SafeLockActivityManager.CLEAN_THUMB) request = SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB;
            }
            startActivityForResult(callbackIntent, request);
        }
    }

    /**
     * Base list adapter: holds the owning fragment and a list of selected positions that hold
     * BLURAY items, which isMenuVisible compares with the total selected count. Subclasses
     * implement selection, row views and scroll position retention.
     */
    public abstract static class ContentListAdapter extends BaseAdapter {
        /**
         * Holds each position at most once, because the add methods check contains first.
         */
        private final ArrayList<Integer> mSelectedBluRayContentsArray = new ArrayList<>();
        protected final ContentListFragment fragment;

        public ContentListAdapter(ContentListFragment fragment) {
            this.fragment = fragment;
        }

        public LayoutInflater getLayoutInflater() {
            // Needs the fragment to be attached; getActivity() is used without a null check.
            return (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Exceptions from subclass selection are logged instead of thrown. Unlike deselectAll it
         * leaves the BLURAY position list as it is.
         */
        public final void selectAll() {
            try {
                setAllSelected(true);
                notifyDataSetChanged();
            } catch (Exception E) {
                Log.e("mfl_ContentListAdapter", "ContentListAdapter >> selectAll >> Exception ::" + E.toString());
            }
        }

        public final ContentListFragment getFragment() {
            return fragment;
        }

        public void deselectAll() {
            clearSelectedBluRayContentsArray();
            setAllSelected(false);
            notifyDataSetChanged();
        }

        // Only contents shown in the all-devices view can be offline.
        protected boolean isOfflineContent(Cursor cursor, int contentPosition) {
            boolean result = false;
            // Moves the cursor to contentPosition as a side effect. The result is true only for an
            // item whose device is a Device with SLINK transport and no presence in the
            // all-contents network mode; any exception yields false.
            IDevice device = getFragment().getDevice();
            if (device.getId() != -1) {
                result = false;
            } else {
                try {
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToPosition(contentPosition)) {
                        int deviceId = CursorUtils.getInt(cursor, "device_id");
                        IDevice foundDevice = DataModel.getInstance().getDeviceById(deviceId);
                        if (foundDevice != null && foundDevice instanceof Device
                                && foundDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.SLINK)
                                && !((Device) foundDevice).isPresenceOfNetworkModeForAllContents()) {
                            result = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected boolean isBluRayContent(Cursor cursor, int contentPosition) {
            boolean result = false;
            // Also moves the cursor, and unlike isOfflineContent it does not catch exceptions.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToPosition(contentPosition)) {
                int deviceId = CursorUtils.getInt(cursor, "device_id");
                IDevice foundDevice = DataModel.getInstance().getDeviceById(deviceId);
                if (foundDevice != null && foundDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY)) {
                    result = true;
                }
            }
            return result;
        }

        protected void clearSelectedBluRayContentsArray() {
            mSelectedBluRayContentsArray.clear();
        }

        /**
         * Returns 0 for an empty list, which equals a selection count of 0 in isMenuVisible's
         * delete rule.
         */
        protected int getBluRayContentsCount() {
            if (mSelectedBluRayContentsArray != null && !mSelectedBluRayContentsArray.isEmpty()) {
                return mSelectedBluRayContentsArray.size();
            }
            return 0;
        }

        protected boolean hasBluRayContentsArray(int position) {
            boolean result = false;
            if (mSelectedBluRayContentsArray.contains(position)) {
                result = true;
            }
            return result;
        }

        protected void addSelectedBluRayContentsArray(int position) {
            if (!mSelectedBluRayContentsArray.contains(position)) {
                mSelectedBluRayContentsArray.add(Integer.valueOf(position));
            }
        }

        protected void removeSelectedBluRayContentsArray(int position) {
            if (mSelectedBluRayContentsArray.contains(position)) {
                // Integer.valueOf makes remove drop the value; remove(int) would remove by index.
                mSelectedBluRayContentsArray.remove(Integer.valueOf(position));
            }
        }

        /**
         * Toggles a position: for 3, the first call adds it and a second call removes it.
         */
        protected void setSelectedBluRayContentsArray(int position) {
            if (mSelectedBluRayContentsArray.contains(position)) {
                mSelectedBluRayContentsArray.remove(Integer.valueOf(position));
            } else {
                mSelectedBluRayContentsArray.add(Integer.valueOf(position));
            }
        }

        protected boolean hasSelectableFiles() {
            return true;
        }

        protected int getFirstItemIdex() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, so the ListView's built-in empty-view switching never
            // hides the list; emptiness is shown through setEmptyListView instead.
            return false;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position only; both getItem and getItemId return it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * With retainPos, the current scroll position is saved before the data change and restored
         * after it; without it, the last saved position is restored. Without a list nothing
         * happens, not even the change notification.
         */
        protected void reloadListView(boolean retainPos) {
            ListView list = fragment.getListView();
            if (list != null) {
                if (retainPos) {
                    retainListViewPosition(list);
                }
                notifyDataSetChanged();
                setListViewPosition(list);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        public void searchContent(String query) {
        }

        /**
         * Used by makeToastForTransfer to size its message.
         */
        public abstract int getNumItemsSelected();

        public abstract long getSizeItemsSelected();

        protected abstract boolean isAllSelected();

        /**
         * Gates the empty-list message in setEmptyListView so that no empty text shows before the
         * first load finishes.
         */
        public abstract boolean isDataLoaded();

        /**
         * Saves the scroll position; called from onPause and from reloadListView when retaining.
         */
        protected abstract void retainListViewPosition(ListView listView);

        protected abstract void setAllSelected(boolean selected);

        /**
         * Restores the position saved by retainListViewPosition; called from onStart and after
         * every reload.
         */
        protected abstract void setListViewPosition(ListView listView);
    }
}
