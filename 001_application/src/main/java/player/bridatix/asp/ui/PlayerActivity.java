/*
 * Runs a full-screen player that shows one content item per page of a PlayerViewPager and drives
 * one shared set of controls (seek bar, play, fast-forward, rewind, shuffle, repeat, volume, photo
 * actions) for whichever page is current. Rows come from a ContentAdapter taken from saved state
 * or the launch intent. onDataLoaded moves the pager to the adapter's selected row and creates the
 * PlayerFragmentAdapter on first use, while onDataSetChanged reloads at once or defers the reload
 * until a page switch ends. Control events reach a page only when its selected state is 1, and
 * pages call back into setPlayButton, updateSeekBar, updateLayout and showControls to keep the
 * shared controls in step. Delayed hide messages for the controls (5 s) and the volume panel (3 s)
 * go through one handler, and each show restarts its timer. Receivers and observers are tied to
 * lifecycle pairs: headset in onStart/onStop, local broadcasts and the rotation observer in
 * onResume/onPause, Bluetooth in onCreate/onDestroy.
 */
package player.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.oldslpfui.DeleteActivity;
import application.com.bridatix.asp.ui.FileBrowserContentAdapter;
import application.com.bridatix.asp.ui.NoNetworkDialogFragment;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;
import player.bridatix.asp.util.AudioPlayer;
import player.bridatix.asp.util.PlayerUtils;
import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DetailsDialogFragment;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.VerticalSeekBar;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.ui.hover.GenericActionHoverListener;
import uicommon.com.bridatix.asp.ui.hover.HoverUtils;
import uicommon.com.bridatix.asp.ui.hover.NotEmptyTextViewHoverEnabler;
import uicommon.com.bridatix.asp.util.AdvancedHandler;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.DLNAUtils;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;
import uicommon.com.bridatix.asp.util.WeakReferencingHandler;

/**
 * A PlayerActivity is an Activity for handling an instance of track player
 *
 * Player screen that rearranges one shared layout for the page type of the current player (types 0
 * to 4) and for orientation and tablet or phone.
 *
 * Activity hosting the media player UI for photo, audio and video content.
 * Each page of the view pager is a PlayerInterface for one media item.
 */
public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener,
    ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {

    private static final String TAG = "mfl_" + PlayerActivity.class.getSimpleName();
    /**
     * Log threshold shared by all instances. Most log calls sit behind a comparison with a Log
     * level, so their message strings are only built when that level is enabled.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private static final Logger logger = LoggerFactory.getLogger(PlayerActivity.class);


    private static final int MAX_DLNA_PREPARING_DIALOG_TIME = 2000;
    private static final int MIN_DLNA_PREPARING_DIALOG_TIME = 500;

    /**
     * Request code that onDeleteAction passes to startActivityForResult. onActivityResult has no
     * branch of its own for it, so its result falls through to the superclass.
     */
    private static final int REQUEST_CODE_DELETE_FILE = 1000;

    /**
     * Request codes for the share and send-to activities. onActivityResult hands both straight to
     * the superclass without further handling.
     */
    private static final int ACTIVITY_RESULT_SHAREVIA = 1;
    private static final int ACTIVITY_RESULT_SEND_TO = 2;

    /**
     * Passed to the pager's setOffscreenPageLimit in onCreate. It is public and static, so other
     * classes can read the same bound.
     */
    public static final int OFFSCREEN_PAGE_LIMIT = 5;
    /**
     * Sentinel for setlp: a width or height equal to -9999 leaves that dimension of the view's
     * layout params unchanged. setlp and updateLayout write the literal -9999 rather than this
     * constant, so both must stay equal.
     */
    private static final int NOT_SET_LAYOUT_WIDTH_OR_HEIGHT = -9999;

    /**
     * Milliseconds before MSG_HIDE_CONTROLS hides the controls. showControls(page, true) removes
     * any pending hide before sending a new one, so the 5000 ms count restarts on every call.
     */
    private static final int CONTROL_HIDE_DELAY_MS = 5000;
    /**
     * Milliseconds before MSG_HIDE_VOLUME hides the volume panel. showVolumeControl(true) and
     * displayVolumeControl(true) both remove the pending message first, so each volume change
     * restarts the 3000 ms count.
     */
    private static final int VOLUME_HIDE_DELAY_MS = 3000;

	/**
	 * Static, so every instance of the activity shares it and it outlives any one of them.
	 * onDataLoaded uses it to carry a pager index across a reload, and -1 means no index is
	 * pending.
	 */
	private static int mCurrentIdx = -1;

    /**
     * Handler that the background lookup in getOnlineDeviceshavingSameContent posts its label
     * update to. It is paused in onPause and resumed in onResume.
     */
    private final AdvancedHandler mainHandler = new AdvancedHandler();

    /**
     * Id column and its cursor type. createExpandedPhotoContentAdapter installs these as the id
     * fields of the device-grouped adapter it builds.
     */
    protected static final String[] FIELD_IDS_NORMAL = new String[]{"_id"};
    protected static final int[] FIELD_TYPES_NORMAL = new int[]{Cursor.FIELD_TYPE_INTEGER};
    /**
     * Name of the column that onDetailsAction reads to count the devices holding an item. That
     * method writes the name as a literal.
     */
    protected static final String NUM_DEVICES = "num_devices";

    /**
     * Resolved once, when the instance is constructed, through the ServiceLocator lookup by class
     * name. It is then used for every device lookup in this class.
     */
    private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

    /**
     * Cursor-backed source of all pages and of the selected row. onCreate takes it from saved
     * state or the launch intent, onStop pauses its change notifications and onStart resumes them,
     * and onDestroy deregisters, destroys and nulls it.
     */
    private ContentAdapter<ContentId> contentAdapter = null;

    private ContentId returnContentId = null;

    /**
     * Start page index, read from PLAYER_START_POSITION. restartActivity writes the current page
     * position back into the same extra for the new instance.
     */
    private int mStartPosition = 0;
    /**
     * Launch mode from PLAYER_MODE. The code branches only on 0 and 1:
     * syncDisplayedPageWithCurrentPlaylistItem returns early unless it is 0, and updateLayout
     * gates the fast-forward, rewind and seek controls only when it is 1.
     */
    private int mPlayerMode = 0;
    /**
     * Stored under FIRST_PAGE in onSaveInstanceState. Pages read and write it through
     * getFirstEntry and setFirstEntry.
     */
    private boolean firstEntry = true;
    private PlayerFragmentAdapter mPagerAdapter;
    /**
     * Together these defer reloads. While a page switch is under way, onDataSetChanged only sets
     * the second flag, and setPagerSwitching(false) later issues the single pending loadData.
     */
    private boolean mPagerSwitching = false;
    private boolean mDataChangedWhilePageSwitching = false;
    /**
     * Read from FORCE_PLAYER_START, which restartActivity always sets to true. handleNextTrack
     * also sets it before asking the page for the next video. Access goes through synchronized
     * accessors.
     */
    private boolean mForceLocalPlayerStart = false;
    /**
     * Read from LAUNCH_FROM_BGP. When true, onCreate also requests a page sync on the first
     * onResume, and syncDisplayedPageWithCurrentPlaylistItem then skips its mode and bounds
     * checks.
     */
    private boolean mLaunchFromBGP = false;
    /**
     * Which screen launched the player. A missing extra falls back to UNKNOWN, and restartActivity
     * passes the value on unchanged to the new instance.
     */
    private PlayerConstants.LaunchingActivity mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;

    /**
     * What-codes for mMessageHandler. Each kind has at most one pending copy, because every send
     * removes the earlier message of that kind first.
     */
    private static final int MSG_HIDE_CONTROLS = 1000;
    private static final int MSG_HIDE_VOLUME = 1001;
    /**
     * Controller type from PLAYER_CONTROLLER_TYPE. It picks the layout in onCreate (0, 2 and 3 use
     * photo_controller, 1 uses music_controller) and, with isTablet, the tablet-only music layout
     * and volume choices.
     */
    private int mPlayerType = 0;

    /**
     * Orientation as last seen. onConfigurationChanged compares the new orientation with it to
     * tell a real rotation from other configuration changes.
     */
    private boolean mIsLandscape = false;
    private boolean mVideoPlaying = false;

    private boolean mSeekBarPressed = false;
    /**
     * Set when the share button, the share menu item or setDetailViewerActionIcons pauses a
     * playing video. It is cleared in onStop and read by pages through isPausedForPopup.
     */
    private boolean pausedForPopup = false;
    private boolean mSuppressVideoDegradedPrompt;
    /**
     * Jump-to device dialog. showControls(false) and onConfigurationChanged dismiss it, and a
     * rotation shows it again when its isShow flag is set.
     */
    private JumpToDeviceListDialog popup;

	/**
	 * Wall-clock time in milliseconds before which hideDLNAPreparing keeps the preparing dialog
	 * open. A value of 0 lets it close at once.
	 */
	private long mDLNAPreparingTimeout = 0L;
    private ProgressDialog mDLNAPreparingDialog = null;
    private Runnable mDLNAPreparingDialogCloser = null;

    /**
     * Local slider panel and remote up/down/mute panel. When showing, showVolumeControl makes
     * exactly one of them visible inside mVolumeContainer.
     */
    private View mVolumeLayout = null;
    private View mDlnaVolumeLayout = null;

    private ImageButton mVolumeButton = null;
    private ImageButton mDlnaVolumeUpButton = null;
    private ImageButton mDlnaVolumeDownButton = null;
    private ImageButton mDlnaVolumeMuteButton = null;

	private ImageView mShuffleButton = null;
	private ImageView mRepeatButton = null;
	private ImageButton mFFButton = null;
	private ImageButton mRewButton = null;

	private RelativeLayout mShuffleLayout = null;
	private RelativeLayout mRepeatLayout = null;
	private TextView mPlayer_menu_button = null;

	private TextView mRewButtonHoverTextView = null;
	private TextView mFFButtonHoverTextView = null;
	private TextView mArtistLabel = null;
	private TextView mTitleLabel = null;
	private TextView mAlbumLabel = null;

	private ImageButton mBackImageButton = null;
	private ImageButton mShareImageButton = null;
	private ImageButton mLockImageButton = null;
	private ImageButton mDetailsImageButton = null;
	private ImageButton mDeleteImageButton = null;
	private ImageButton mSaveImageButton = null;
	private Button mShareButton = null;
	private ImageView mStorageIcon = null;
	private ImageButton mAppInAppButton = null;
	private ImageButton mVideoZoomButton = null;
	private ImageButton mVideoRotateButton = null;
	private ImageButton mPlayButton = null;

	private SeekBar mSeekBar = null;
	private TextView mCurrentTimeLabel = null;
	private TextView mDurationLabel = null;
    private View mVolumeContainer = null;
    private VerticalSeekBar mAudioVolumeSlider = null;
    private TextView mAudioVolumeLevel = null;

    /**
     * Play state as last reported through setPlayButton. It starts as true and becomes false only
     * when the current page reports that it is playing.
     */
    private boolean mPaused = true;

    /**
     * Set by launchPIPPlayer. onDestroy starts it as a service after the activity has gone, then
     * clears it.
     */
    private Intent mOnDestroyPIPLaunchIntent = null;
    /**
     * One-shot reason for the next page change. selectNextPage and selectPrevPage set it just
     * before moving the pager, and getAndClearSelectionReason hands it out once and resets it to
     * null.
     */
    private PlayerInterface.SelectionReason mSelectionReason = null;

    /**
     * Read from IS_VIDEO_SELECT_MODE. handleNextTrack does nothing unless it is true.
     */
    private boolean mIsVideoSelectMode = false;

    private LinearLayout captionSyncLayout;
    private TextView captionSyncRate;
    private ImageView captionSyncMinus;
    private ImageView captionSyncPlus;
    private TextView captionSyncSecond;
    private SeekBar captionSyncSeekbar;
    /**
     * Number of times the caption clamping runnable has re-posted itself. It is reset to 0
     * whenever the runnable stops.
     */
    private int capSynRcnt = 0;
    /**
     * True when system auto-rotate is off, as found by updateScreenRotate. For page type 2,
     * updateLayout shows the rotate button only in that case.
     */
    private boolean mScreenRotateLocked = false;
    /**
     * Observer for the accelerometer-rotation setting. It is non-null only between
     * registerContentObserver and unregisterContentObserver, which keeps registration to one at a
     * time.
     */
    private ContentObserver mRotationObserver = null;
    /**
     * Guard that lets only one low-battery dialog be open. It is cleared by the dialog button,
     * dismissLowBatteryDialog and onDialogResult.
     */
    private boolean islowBatteryPopupRunning = false;
    private DisplayManager mDisplayManager = null;
    /**
     * Set true in onResume when any presentation display exists. The display listener sets it
     * false when a display is removed while no mirroring is reported.
     */
    private boolean connectedHdmi = false;
    /**
     * Hold state for D-pad left and right in dispatchKeyEvent. The first ACTION_DOWN sets it and
     * ACTION_UP clears it, so later downs before the up count as repeats.
     */
    private boolean triggered;
    private boolean isActivityFinished = false;
    /**
     * Fixed when the instance is constructed. Several methods instead ask the application again on
     * each call and use a local value of the same name.
     */
    private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
    /**
     * Set by onConfigurationChanged on a real rotation. setMusicPlayerLayout uses it on tablets to
     * re-run its global-layout pass and then clears it.
     */
    private boolean isOrientationChanged = false;
    /**
     * Becomes true after the first tablet music layout. Until then, and after each rotation,
     * setMusicPlayerLayout installs a global-layout listener instead of transforming pages
     * directly.
     */
    private boolean isSetMusicLayoutTablet = false;
    /**
     * Lock action for the selected row: UNLOCK when its is_lock column is 1, otherwise LOCK. It
     * starts at 0 and is passed to every startActivityForLock call.
     */
    private int lockMode = 0;
    private DoNotShowAgainDialog.DoNotShowAgainDialogListener doNotShowAgainListener;
    /**
     * Request code for the pending lock flow, either the safe-lock code or the clean-thumb code.
     * onReceivedLockIntentCallback launches with it, so onActivityResult can tell the two flows
     * apart.
     */
    private int requestForLockAction;

    /**
     * Last hold phase and auto-repeat count for the D-pad seek handling in dispatchKeyEvent. The
     * count restarts at 0 on each new press.
     */
    private RepeatingOnTouchListener.HoldEventType eventType;
    private int repeatCount;
    /**
     * Flag that pages read and write through its accessors. Nothing in this class changes it on
     * its own.
     */
    private boolean showedStartPauseEnabledToast;
    private AlertDialog lowbatteryAlertDialog;


    private PlayerViewPager mViewPager = null;

    /**
     * Id of the remote display that playback goes to. A non-blank value switches the volume panel
     * to the up/down/mute buttons, hides shuffle and repeat, and keeps the seek bar enabled only
     * while playing.
     */
    private String mRemoteDeviceId = null;

    /**
     * From PLAYER_HELP_TOAST. While it is true, each onResume fades out the swipe help layout, and
     * the end of the animation clears it.
     */
    private boolean mDoToast = false;

    /**
     * Position and duration handed over in the intent. They seed the seek bar and time labels in
     * onCreate before any page reports.
     */
    private int mInitialCurrentTime = 0;
    private int mInitialDurationTime = 0;

    /**
     * Requests a one-time move of the pager to the current playlist item on the next onResume. It
     * is set by onPause, the network dialog result and LAUNCH_FROM_BGP.
     */
    private boolean syncDisplayedPageOnResume = false;

    /**
     * Set when a Bluetooth headset connects or disconnects. The play button, volume keys and
     * headset plug handling then re-read the stream volume once and clear it.
     */
    private boolean shouldSyncLocalVolume = false;

    private DisplayManager.DisplayListener mDisplayListener = null;

    /**
     * Device id from PLAYER_SELECTED_DEVICE, defaulting to 0 when the extra is missing.
     * restartActivity passes it on to the new instance.
     */
    private int mSelectedDeviceId = -1;

    /**
     * Registered in onStart and unregistered in onStop, for wired headset plug and
     * audio-becoming-noisy events.
     */
    private final BroadcastReceiver headsetPlugBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedIntent = intent.getAction();
            // Dispatches on the action: a plug change re-syncs the volume bar, and the noisy event
            // is handed to the selected page.
            if (Intent.ACTION_HEADSET_PLUG.equals(receivedIntent)) {
                handleHeadsetPlug();
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(receivedIntent)) {
                handleAudioBecomingNoisy();
            }
        }

        private void handleAudioBecomingNoisy() {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::handleAudioBecomingNoisy: Audio becoming noisy");
            }
            // Casts to PlayerFragment, so every page is expected to be one. Only the page whose
            // selected state is 1 is told.
            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
            if (null != currentPlayer && currentPlayer.getPageSelectedState() == 1) {
                currentPlayer.onAudioBecomingNoisy();
            }
        }

        private void handleHeadsetPlug() {
            if (LOG_LEVEL.canLog(Log.INFO)) {
                Log.i(TAG, "::handleHeadsetPlug: Headset plug state changed");
            }
            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
            // The page decides whether headset changes matter to it. If so, the bar is re-read
            // from the music stream.
            if (null != currentPlayer && currentPlayer.shouldHandleHeadsetChange()) {
                syncLocalVolume();
                // Registering for the sticky plug broadcast delivers the current state at once.
                // Skipping the panel for that initial delivery keeps it from popping up on every
                // onStart.
                if (!isInitialStickyBroadcast()) {
                    showVolumeControl(true);
                }
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. It only raises shouldSyncLocalVolume,
     * and the actual volume read waits for the next play press, volume key or headset event.
     */
    private final BroadcastReceiver bluetoothHeadsetPlugBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the new profile state from the extra named by its literal key.
            final int bluetoothHeadSetState = intent.getExtras().getInt("android.bluetooth.profile.extra.STATE");
            if (LOG_LEVEL.canLog(Log.INFO)) {
                Log.d(TAG, "onReceive - bluetoothHeadSetState : " + bluetoothHeadSetState);
            }

            // Only the settled connected and disconnected states mark the volume for re-sync.
            // Connecting and disconnecting states are ignored.
            if (bluetoothHeadSetState == BluetoothProfile.STATE_DISCONNECTED ||
                    bluetoothHeadSetState == BluetoothProfile.STATE_CONNECTED) {
                shouldSyncLocalVolume = true;
            }
        }
    };

    /**
     * Set on mVolumeContainer and on the slider panel. On ACTION_DOWN, a touch on the panel is
     * consumed, and a touch on the container itself while the panel shows closes it. Any other
     * event passes through.
     */
    private final View.OnTouchListener mVolumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v != mVolumeContainer) {
                    return true;
                } else if (mShowingVolumeLayout) {
                    showVolumeControl(false);
                    return true;
                }
            }
            return false;
        }
    };

    Runnable runnable = new Runnable() { /* keeps captionSyncLayout on the screen, rechecking its
                                            position up to 10 times */

        @Override
        public void run() {
            float x = captionSyncLayout.getX();
            float y = captionSyncLayout.getY();

            // Bounded polling. While the layout stays inside the bounds, the runnable re-posts
            // itself every 10 ms. With the counter checked before incrementing, that is up to
            // eleven re-posts (about 110 ms) before it resets to 0 and stops.
            if (capSynRcnt > 10) {
                capSynRcnt = 0;
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                // Clamps only when outOfWindowcheck reports the same bounds. Clamping then ends
                // the polling at once.
                if (outOfWindowcheck(x, y, screenWidth, screenHeight)) {
                    if (y < 0) {
                        captionSyncLayout.setY(0);
                    } else if (y >= screenHeight - captionSyncLayout.getHeight() / 2) {
                        // On tablets a layout past the lower bound keeps its y; only phones pull
                        // it back to half its height above the bottom edge.
                        Boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
                        if (!isTablet)
                            captionSyncLayout.setY(screenHeight - captionSyncLayout.getHeight() / 2);
                    }

                    // At least a quarter of the layout stays on screen horizontally. For a 400 px
                    // wide layout on a 1080 px screen, x is clamped to between -300 and 980.
                    if (x <= 0 - captionSyncLayout.getWidth() * 3 / 4) {
                        captionSyncLayout.setX(0 - captionSyncLayout.getWidth() * 3 / 4);
                    } else if (x >= screenWidth - captionSyncLayout.getWidth() / 4) {
                        captionSyncLayout.setX(screenWidth - captionSyncLayout.getWidth() / 4);
                    }
                    capSynRcnt = 0;
                } else {
                    capSynRcnt++;
                    final Handler handler = new Handler();
                    handler.postDelayed(this, 10);
                }
            }
        }
    };


    /**
     * Devices holding the current content, as filled through addLocator with at most one entry per
     * device id. The jump-to dialog's adapter holds this same list.
     */
    private final ArrayList<MediaLocator> mLocatorList = new ArrayList<MediaLocator>();

    /**
     * Registered through the LocalBroadcastManager from ServiceLocator in onResume and
     * unregistered in onPause, so it only reacts while the activity is in the foreground.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED")) {
                aspLog("audioplayer state changed");
                PlayerInterface currentPlayer = getCurrentPage();
                if (StringUtils.equals(intent.getStringExtra("com.bridatix.asp.util.IAudioPlayer.remoteId"), "LOCAL")) {
                    IAudioPlayer.AudioPlayerState state = (IAudioPlayer.AudioPlayerState) intent
                            .getSerializableExtra("com.bridatix.asp.util.IAudioPlayer.playerStateKey");
                    // Follows the local audio player only when a music page is current, no remote
                    // display is set and the player has just STARTED. The pager then moves to the
                    // playlist index carried in the broadcast.
                    if (currentPlayer instanceof MusicPlayerFragment
                            && StringUtils.isBlank(mRemoteDeviceId)
                            && state == IAudioPlayer.AudioPlayerState.STARTED) {
                        int playlistIndex = intent.getIntExtra("com.bridatix.asp.util.IAudioPlayer.playlistIndexKey",
                                IAudioPlayer.INVALID_PLAYLIST_INDEX);
                        syncDisplayedPageWithCurrentPlaylistItem(playlistIndex);
                    }
                }
            } else if (action.equals("com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET")) {
                PlayerInterface currentPlayer = getCurrentPage();
                if (currentPlayer instanceof MusicPlayerFragment) {
                    setPlayButton(currentPlayer, false);
                }
            } else if (action.equals("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED")) {
                PlayerInterface currentPlayer = getCurrentPage();
                // By Java precedence this reads music page OR (not a photo page AND remote id
                // set). A video page therefore follows track changes only during remote playback.
                if (currentPlayer instanceof MusicPlayerFragment || !(currentPlayer instanceof PhotoPlayerFragment)
                        && StringUtils.isNotBlank(mRemoteDeviceId)) {
                    int playlistIndex = intent.getIntExtra("playlistIndex", IAudioPlayer.INVALID_PLAYLIST_INDEX);
                    syncDisplayedPageWithCurrentPlaylistItem(playlistIndex);
                }
            } else if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET")) {
                aspLog("BROADCAST_REMOTEID_RESET");
                // The extra may be absent, which clears the remote id and returns the controls to
                // local volume handling.
                setRemoteDeviceId(intent.getStringExtra("REMOTE_DISPLAY_ID"));
            } else if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_DONE")) {
                ContentAdapter<ContentId> contentAdapter = getContentAdapter();
                if (null != contentAdapter) {
                    // Reloads after a lock change, and the reload reaches onDataLoaded, which
                    // refreshes lockMode and the lock icon.
                    contentAdapter.loadData();
                }
            } else if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_POPUP")) {
                int id = -1;
                ContentAdapter<ContentId> contentAdapter = getContentAdapter();
                // The error applies only if it names the selected row's _id. With no selected row,
                // position -1 is used, which a standard cursor rejects.
                if (contentAdapter.getAllSelectedRows().length > 0) {
                    id = contentAdapter.getAllSelectedRows()[0];
                }
                if (contentAdapter.moveToPosition(id)) {
                    int imageId = CursorUtils.getInt(contentAdapter, "_id");
                    int errId = intent.getIntExtra("SafeLockManager.imageId", 0);
                    if (imageId == errId) {
                        int titleId = intent.getIntExtra("SafeLockManager.errTitle", 0);
                        int msgId = intent.getIntExtra("SafeLockManager.errMsg", 0);
                        // Both resource ids must be non-zero. The loading spinner is stopped
                        // before the error dialog appears.
                        if (titleId != 0 && msgId != 0) {
                            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
                            if (null != currentPlayer) {
                                currentPlayer.showLoadingProgress(false);
                            }
                            ErrorDialogBuilder.showSimpleErrorDialogForResult(PlayerActivity.this, titleId, msgId);
                        }
                    }
                }
            }
        }
    };

    /**
     * Handler behind mMessageHandler. Each message arrives in handleMessage together with the
     * activity reference kept by WeakReferencingHandler.
     */
    private static class PlayerActivityHandler extends WeakReferencingHandler<PlayerActivity> {
        public PlayerActivityHandler(final PlayerActivity object) {
            super(object);
        }

        // MSG_HIDE_CONTROLS hides the controls, MSG_HIDE_VOLUME hides the volume bar
        @Override
        public void handleMessage(Message msg, final PlayerActivity ref) {
            if (msg.what == MSG_HIDE_CONTROLS) {
                ref.showControls(ref.getCurrentPage(), false);
            }

            if (msg.what == MSG_HIDE_VOLUME) {
                ref.showVolumeControl(false);
            }
        }
    }

    /**
     * Mirrors whether the volume container is showing, as set by showVolumeControl and
     * displayVolumeControl. mVolumeTouchListener uses it to close the panel on a tap outside it.
     */
    private boolean mShowingVolumeLayout = false;
    /**
     * Carries the hide messages. onDestroy removes both kinds so none fires after the activity is
     * gone.
     */
    private final Handler mMessageHandler = new PlayerActivityHandler(this);

    /**
     * Debug logging under TAG, skipped unless LOG_LEVEL allows DEBUG.
     */
    private void aspLog(String text) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, text);
        }
    }

    /**
     * Second step of the lock flow started by onSafeLockAction. An error intent shows the
     * no-network dialog; otherwise the spinner is stopped and the intent is launched with
     * requestForLockAction, so onActivityResult can tell the safe-lock and clean-thumb results
     * apart.
     */
    @Override
    public void onReceivedLockIntentCallback(Intent intent) {
        boolean isErrorIntent = intent.getBooleanExtra("error", false);
        if (isErrorIntent) {
            NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
            noNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");

        } else {

            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
            if (null != currentPlayer) {
                currentPlayer.showLoadingProgress(false);
            }

            startActivityForResult(intent, requestForLockAction);
        }
    }

    /**
     * Used only for tablet music pages. Pages shrink toward 85% and fade toward 50% as they move
     * away from the centre, and pages more than one width away are fully transparent.
     */
    public static class ZoomOutPageTransformer implements ViewPagerEx.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            float alpha;
            float scale;
            float translationX;

            // The negated range test also sends a NaN position into the hidden branch.
            if (!(position >= -1 && position <= 1)) {
                alpha = 0f;
                translationX = 0f;
                scale = 1f;
            } else {
                // Worked values: position 0 gives scale 1 and alpha 1. Position ±0.1 gives scale
                // 0.9 and alpha 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.667. Position ±0.5 is held at scale
                // 0.85 and alpha 0.5.
                scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
                alpha = MIN_ALPHA +
                        (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA);
                translationX = 0f;
            }

            view.setAlpha(alpha);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translationX);
        }
    }

    /**
     * Sets up the window, reads every launch extra, picks the controller layout by type, binds all
     * shared controls to the current page, and starts the first content load, whose result arrives
     * in onDataLoaded. The steps run in this order because the views must exist before their
     * listeners are attached.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Full-screen, with layout allowed past the screen decorations. Tablets clear the
        // no-limits flag again further down.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature must run before setContentView, which happens later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (IASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // XOR flips the private flag bit rather than setting it. The flag is only touched when
            // the application exposes a value for it.
            lp.privateFlags ^= IASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
            getWindow().setAttributes(lp);
        }

        // While this activity is in front, hardware volume keys that it does not consume change
        // the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /**
         * display manager only for KK and later
         */
        if (PlayerUtils.isKitKatOrLater()) {
            mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        }

        if (mDisplayManager != null) {
            mDisplayListener = new DisplayManager.DisplayListener() {
                public void onDisplayAdded(int displayId) {
                    Log.d("mfl_PlayerActivity", "Display hdmi #" + displayId + " added.");
                }

                public void onDisplayChanged(int displayId) {
                    Log.d("mfl_PlayerActivity", "Display #" + displayId + " changed.");
                }

                public void onDisplayRemoved(int displayId) {
                    Log.d("mfl_PlayerActivity", "Display hdmi #" + displayId + " removed.");
                    PlayerFragment player = (PlayerFragment) getCurrentPage();

                    // Reacts only for a type 2 page on Jelly Bean or later. If no mirroring is
                    // reported either, the HDMI flag is cleared, the app-in-app button becomes
                    // clickable again and playback is paused.
                    if (player != null && player.getType() == 2 && PlayerUtils.isJellyBeanOrLater()) {

                        if (isMirroringConnected() == false) {
                            connectedHdmi = false;
                            mAppInAppButton.setClickable(true);
                            mAppInAppButton.requestLayout();

                            if (player.isPlaying()) {
                                player.pause();
                                Log.d("mfl_PlayerActivity", "Display #" + displayId + " removed so if playing -> pause");
                            }
                        }
                    }
                }
            };
        }
        else {
            connectedHdmi = false;
        }

        if (IASPApplication.IS_TABLET) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Intent myIntent = getIntent();

        String from = myIntent.getStringExtra("ORIGINATOR");
        // Opened from the notification mini player with an empty playlist: all notifications are
        // cancelled and the activity finishes. finish() does not return, so the rest of onCreate
        // still runs.
        if (from != null && from.equalsIgnoreCase(NotificationMiniPlayer.class.getSimpleName()))
        {
            IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);

            if (audioplayer != null && audioplayer.getPlaylistSize()==0)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                finish();
            }

        }

		setStartPosition(myIntent.getIntExtra("PLAYER_START_POSITION", 0));
		mPlayerMode = myIntent.getIntExtra("PLAYER_MODE", 0);
		mRemoteDeviceId = myIntent.getStringExtra("REMOTE_DISPLAY_ID");
		mDoToast = myIntent.getBooleanExtra("PLAYER_HELP_TOAST", false);
        mForceLocalPlayerStart = myIntent.getBooleanExtra("FORCE_PLAYER_START", false);
        mLaunchFromBGP = myIntent.getBooleanExtra("LAUNCH_FROM_BGP", false);

        // OR-assignment keeps any earlier request while adding one for a background-player launch.
        syncDisplayedPageOnResume |= mLaunchFromBGP;

        // Saved state wins over the intent, so a recreated activity keeps the adapter and
        // selection it had, not the one it was first launched with.
        if (savedInstanceState != null && savedInstanceState.containsKey("CONTENT_ADAPTER")) {
            contentAdapter = savedInstanceState.getParcelable("CONTENT_ADAPTER");
        }
        else {
            contentAdapter = myIntent.getParcelableExtra("CONTENT_ADAPTER");
        }
        // For a launch from the file list, a FileBrowserContentAdapter is switched to its
        // single-item player mode before use.
        boolean isFile = myIntent.getBooleanExtra("PLAYER_FROM_FILELIST", false);
        if(isFile){
            ContentAdapter<? extends ContentId> contentAdapterExtends = contentAdapter;
            if (contentAdapterExtends instanceof FileBrowserContentAdapter) {
                Log.d("shlee_test", "isfile = true");
                ((FileBrowserContentAdapter)contentAdapterExtends).setPlayerSingleAdapter(true);
            }
        }
		if ( contentAdapter != null ) {
			// The adapter needs its context before it can load or notify. Registering this
			// activity routes its callbacks to onDataLoaded, onDataSetChanged and
			// onDataSetInvalidated.
			contentAdapter.initContext(this);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d("mfl_PlayerActivity", "onCreate: mode: " + mPlayerMode
                        + (mRemoteDeviceId != null ? ", remoteDevice:" + mRemoteDeviceId : "")
                        + (getStartPosition() > 0 ? ", startPos: " + getStartPosition() : ""));
            }
			contentAdapter.registerListener(this, 5000L, 0L);
		}
		returnContentId = myIntent.getParcelableExtra("RETURN_CONTENT_ID");

		mInitialCurrentTime = myIntent.getIntExtra("INIT_RESUME_TIME", 0);
		mInitialDurationTime = myIntent.getIntExtra("INIT_DURATION_TIME", 0);

        mLaunchingActivity = (PlayerConstants.LaunchingActivity) myIntent.getSerializableExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity");
        if (mLaunchingActivity == null) {
            mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;
        }

		if ( savedInstanceState != null ) {

			firstEntry = savedInstanceState.getBoolean("FIRST_PAGE", true);
		}

		// Types 0, 2 and 3 share photo_controller and type 1 uses music_controller. updateLayout
		// later hides and shows parts of the chosen layout for each page type.
		mPlayerType = myIntent.getIntExtra("PLAYER_CONTROLLER_TYPE", 0);
		if(mPlayerType == 0 || mPlayerType == 2 || mPlayerType == 3){
			setContentView(R.layout.photo_controller);
		}
		else if(mPlayerType == 1){
			setContentView(R.layout.music_controller);
		}

        boolean suppressVideoPrompts = myIntent.getBooleanExtra("com.bridatix.asp.ui.PlayerActivity.SuppressDegradedVideoPrompt", false);
        setSuppressVideoDegradedPrompt(suppressVideoPrompts);

        mIsVideoSelectMode = myIntent.getBooleanExtra("IS_VIDEO_SELECT_MODE", false);

        // Defaults to 0 here even though the field starts at -1.
        mSelectedDeviceId = myIntent.getIntExtra("PLAYER_SELECTED_DEVICE", 0);
        Log.v("mfl_PlayerActivity", "::onCreate() : mSelectedDeviceId:" + mSelectedDeviceId);

		// Taps on the dim container outside the panel close the volume panel through
		// mVolumeTouchListener.
		mVolumeContainer = findViewById(
                R.id.player_volume_container);
        mVolumeContainer.setOnTouchListener(mVolumeTouchListener);

		mPlayer_menu_button = (TextView) findViewById(R.id.player_menu_button);
		final TextView dummyView = (TextView) findViewById(R.id.player_menu_button_dummy);

		if (mPlayer_menu_button != null) {
			mPlayer_menu_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On API 18 the menu is opened with the hidden dummy view rather than the
					// visible button.
					if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2){
						openMoreMenu(dummyView);
					}else{
						openMoreMenu(v);
					}
				}
			});
		}

		mBackImageButton = (ImageButton) findViewById(R.id.player_back_button);
		if(mBackImageButton != null){
			mBackImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PlayerActivity.this.finish();
				}
			});
		}

		mShareImageButton = (ImageButton) findViewById(R.id.photo_viewer_control_share_button);
		if ( mShareImageButton != null ) {
			mShareImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A playing video on the selected page is paused first and pausedForPopup is
					// set. Sharing is refused with an error unless the source device of the
					// selected row is present.
					PlayerFragment sc = (PlayerFragment) getCurrentPage();
					if ( sc != null && sc.getPageSelectedState() == 1
							&& isVideoPlayerType(sc.getType())
							&& sc.isPlaying() ) {
						pausedForPopup = true;
						sc.pause();
					}
					IDevice device = dataModel.getDeviceById(getSourceDeviceId());
					if ( device == null || !device.isPresence() ) {
						ErrorDialogBuilder.showSimpleErrorDialogForResult(PlayerActivity.this, R.string.send_connect_detail);
						return;
					}

                    // The filtered adapter (argument true) becomes a media set that is written
                    // into the ShareViaActivity intent.
                    CloudGatewayMediaSet tempContentAdapter = getContentAdapter().createFilteredAdapter(true).createMediaSet();

                    // Create an Intent representing the content you want to share
                    Intent guanlianIntent = new Intent(getApplicationContext(), ShareViaActivity.class);

                    tempContentAdapter.writeToIntent(guanlianIntent);

                    // Start the sharing activity
                    startActivityForResult(guanlianIntent, ACTIVITY_RESULT_SHAREVIA);
				}
			});
		}

		mLockImageButton = (ImageButton) findViewById(R.id.photo_viewer_control_lock_button);
		if(mLockImageButton != null)
        {
            // The lock button is hidden for video types 2 and 3 but keeps its listener.
            if ( isVideoPlayerType(mPlayerType) ) {
                mLockImageButton.setVisibility(View.GONE);
            }

			mLockImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onSafeLockAction(false);
				}
			});
		}

		mDetailsImageButton = (ImageButton) findViewById(R.id.photo_viewer_control_details_button);
		if(mDetailsImageButton != null){
			mDetailsImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onDetailsAction();
				}
			});
		}

		mDeleteImageButton = (ImageButton) findViewById(R.id.photo_viewer_control_delete_button);
		if(mDeleteImageButton != null){
			mDeleteImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Any exception from the delete flow is printed and otherwise ignored, so a
					// failed lookup leaves the screen as it was.
					try {
						onDeleteAction();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		mSaveImageButton = (ImageButton) findViewById(R.id.photo_viewer_control_save_button);
		if(mSaveImageButton != null){
			mSaveImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					downloadAction();
				}
			});
		}

		mShareButton = (Button) findViewById(R.id.share_image_button);
		if ( mShareButton != null ) {
			mShareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Same steps as the share image button: pause a playing video, require a
					// present source device, then open ShareViaActivity with the filtered media
					// set.
					PlayerFragment sc = (PlayerFragment) getCurrentPage();
					if ( sc != null && sc.getPageSelectedState() == 1
							&& isVideoPlayerType(sc.getType())
							&& sc.isPlaying() ) {
						pausedForPopup = true;
						sc.pause();
					}
					IDevice device = dataModel.getDeviceById(getSourceDeviceId());
					if ( device == null || !device.isPresence() ) {
						ErrorDialogBuilder.showSimpleErrorDialogForResult(PlayerActivity.this, R.string.send_connect_detail);
						return;
					}

                    CloudGatewayMediaSet tempContentAdapter = getContentAdapter().createFilteredAdapter(true).createMediaSet();

                    // Create an Intent representing the content you want to share
                    Intent guanlianIntent = new Intent(getApplicationContext(), ShareViaActivity.class);

                    tempContentAdapter.writeToIntent(guanlianIntent);

                    // Start the sharing activity
                    startActivityForResult(guanlianIntent, ACTIVITY_RESULT_SHAREVIA);
				}
			});
		}

		mTitleLabel = (TextView) findViewById(R.id.title);
		mArtistLabel = (TextView) findViewById(R.id.artist_title);
		mAlbumLabel = (TextView) findViewById(R.id.album_title);
		mCurrentTimeLabel = (TextView) findViewById(R.id.current_time_text);
		mDurationLabel = (TextView) findViewById(R.id.duration_time_text);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// Seeds the bar and both time labels from the handed-over values. For example, 65000 and
		// 200000 ms show "01:05" and "03:20" before any page reports.
		updateSeekBarInternal(mInitialCurrentTime, 0, mInitialDurationTime);
		mSeekBar.setProgress(mInitialCurrentTime);
		mSeekBar.setMax(mInitialDurationTime);
        // Split track is only switched off on Lollipop or later, through reflection in
        // setSplitTrackDisable.
        if (PlayerUtils.isLOrLater()) {
            setSplitTrackDisable(mSeekBar);
        }
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			// While dragging, the auto-hide timer is stopped and a music page's secondary bar
			// follows the thumb.
			public void onStartTrackingTouch(SeekBar seekBar) {
				setSeekbarPressed(true);
				stopHideControls();
				SetMusicSecondaryBar(seekBar, true);
			}

			// On release the time label is updated, and the selected page seeks to the progress
			// value, which uses the same units as the max set from the duration in milliseconds.
			// The controls are shown again, which restarts their hide timer.
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				PlayerInterface sc = getCurrentPage();
				setSeekBarCurrent(sc, progress);
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handleSeekBarChange(progress);
					showControls(sc, true);
				}
				setSeekbarPressed(false);
			}
		});

		// Starts at 0 until syncLocalVolume or setVolumeBarCurrent reads the real stream level.
		mAudioVolumeSlider = (VerticalSeekBar) findViewById(R.id.audio_volume_vseekbar);
		mAudioVolumeSlider.setProgress(0);
		if (PlayerUtils.isLOrLater()) {
			setSplitTrackDisable(mAudioVolumeSlider);
		}
		mAudioVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
                // onProgressChanged also fires for programmatic setProgress. With window focus,
                // every change, including a sync from setVolumeBarCurrent, reaches the page
                // through volumeSet; without focus the panel is hidden instead.
                if (seekBar.hasWindowFocus()) {
                    volumeSet(progress);
                }
                else {
                    showVolumeControl(false);
                }
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		mPlayButton = (ImageButton) findViewById(R.id.play_button);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // A pending Bluetooth change is applied to the volume bar before the press is
                // forwarded.
                if (shouldSyncLocalVolume) {
                    syncLocalVolume();
                }

				PlayerInterface sc = getCurrentPage();
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handlePlayButton();
				}
			}
		});

		mShuffleLayout = (RelativeLayout) findViewById(R.id.music_shuffle_button_layout);
		mShuffleButton = (ImageView) findViewById(R.id.music_shuffle_button);
		if (mShuffleLayout != null) {
			mShuffleLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// After toggling shuffle on the page, the icon is refreshed and the content
					// data reloaded.
					PlayerInterface sc = getCurrentPage();
					if(sc != null && sc.getPageSelectedState() == 1) {
						sc.onShufflePressed();
						updateShuffleButtonState(sc);
						getContentAdapter().loadData();
					}
				}
			});
		}

		mRepeatLayout = (RelativeLayout) findViewById(R.id.music_repeat_button_layout);
		mRepeatButton = (ImageView) findViewById(R.id.music_repeat_button);
		if (mRepeatLayout != null) {
			mRepeatLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PlayerInterface sc = getCurrentPage();
					if(sc != null && sc.getPageSelectedState() == 1) {
						sc.onRepeatPressed();
						updateRepeatButtonState(sc);
					}
				}
			});
		}

		mFFButton = (ImageButton) findViewById(R.id.ff_button);
		// A short tap skips to the next track. A hold sends START/REPEAT/END phases with a repeat
		// count to the page's fast-forward.
		mFFButton.setOnTouchListener(new RepeatingOnTouchListener(new RepeatingOnTouchListener.RepeatingOnTouchCallbacks() {

			@Override
			public void onTap() {
				PlayerInterface sc = getCurrentPage();
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handleNextTrack();
				}
			}

			@Override
			public void onHold(RepeatingOnTouchListener.HoldEventType eventType, int repeatCount) {
				PlayerInterface sc = getCurrentPage();
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handleFastForward(eventType, repeatCount);
				}
			}
		}));

		mFFButtonHoverTextView = (TextView) findViewById(R.id.ff_button_hover);
        HoverUtils.disableFHAnimation(mFFButtonHoverTextView);
		mFFButton.setHovered(false);
		// Hover enter and exit toggle the button's hovered state. Every hover event is forwarded
		// to the hidden text view that carries the next-track title and then consumed.
		mFFButton.setOnHoverListener(new GenericActionHoverListener(this, new NotEmptyTextViewHoverEnabler(mFFButtonHoverTextView)){
			protected void onHoverExit(View v, MotionEvent event) {
				mFFButton.setHovered(false);
			}
			protected void onHoverEnter(View v, MotionEvent event) {
				mFFButton.setHovered(true);

			}
			@Override
			protected boolean onHoverEvent(MotionEvent event) {
				mFFButtonHoverTextView.onHoverEvent(event);
				return true;
			}
		});

		mRewButton = (ImageButton) findViewById(R.id.rew_button);
		mRewButton.setOnTouchListener(new RepeatingOnTouchListener(new RepeatingOnTouchListener.RepeatingOnTouchCallbacks() {

			@Override
			public void onTap() {
				PlayerInterface sc = getCurrentPage();
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handlePrevTrack();
				}
			}

            @Override
            public void onHold(RepeatingOnTouchListener.HoldEventType eventType, int repeatCount) {
                PlayerInterface sc = getCurrentPage();
                if (sc != null && sc.getPageSelectedState() == 1) {
                    sc.handleRewind(eventType, repeatCount);
                }
            }
        }));

		mRewButtonHoverTextView = (TextView) findViewById(R.id.rew_button_hover);
        HoverUtils.disableFHAnimation(mRewButtonHoverTextView);
		mRewButton.setHovered(false);
		mRewButton.setOnHoverListener(new GenericActionHoverListener(this, new NotEmptyTextViewHoverEnabler(mRewButtonHoverTextView)){
			@Override
			protected void onHoverExit(View v, MotionEvent event) {
				mRewButton.setHovered(false);
			}
			@Override
			protected void onHoverEnter(View v, MotionEvent event) {
				mRewButton.setHovered(true);
			}
			@Override
			protected boolean onHoverEvent(MotionEvent event) {
				mRewButtonHoverTextView.onHoverEvent(event);
				return true;
			}
		});

		mVolumeLayout = findViewById(R.id.player_volume_layout);
		mDlnaVolumeLayout = findViewById(R.id.player_dlna_volume_layout);

		mVolumeButton = (ImageButton) findViewById(R.id.player_volume_button);

		mVolumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Ignored when the all-sound-off setting is on during local playback. Otherwise it
                // toggles the panel, re-reading the stream volume before showing it.
                if (!isAllSoundMute() || !StringUtils.isEmpty(mRemoteDeviceId)) {
                    int visibility =  mVolumeContainer.getVisibility();
                    if ( visibility == View.VISIBLE ) {
                        showVolumeControl(false);
                    }
                    else {
                        syncLocalVolume();
                        showVolumeControl(true);
                    }
                }
			}
		});

		mDlnaVolumeUpButton = (ImageButton) findViewById(R.id.player_music_dlna_volume_up);
		mDlnaVolumeDownButton = (ImageButton) findViewById(R.id.player_music_dlna_volume_down);
		mDlnaVolumeMuteButton = (ImageButton) findViewById(R.id.player_music_dlna_volume_mute);

		mDlnaVolumeUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				volumeUp();
			}
		});

		mDlnaVolumeDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				volumeDown();

			}
		});

		mDlnaVolumeMuteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles the remote mute state as reported by the selected page. With no selected
				// page, isDlnaMuted is false, so the tap asks to mute.
				if( isDlnaMuted() ){
					setDlnaMuted(false);
				}else{
					setDlnaMuted(true);
				}
			}
		});

		mAudioVolumeLevel = (TextView) findViewById(R.id.video_volume_level);
		mVolumeButton.setImageResource(R.drawable.music_control_vol_on_selector);

		mVideoZoomButton = (ImageButton) findViewById(R.id.video_zoom_button);

		mVideoZoomButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayerInterface sc = getCurrentPage();
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handleVideoZoomButton();
				}
			}
		});

		mAppInAppButton = (ImageButton) findViewById(R.id.video_appinapp_button);
		mAppInAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerInterface sc = getCurrentPage();
				if ( sc != null && sc.getPageSelectedState() == 1  ) {

				}
			}
		});

		mVideoRotateButton = (ImageButton) findViewById(R.id.video_rotate_button);
		mVideoRotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests the opposite of the current orientation. The button is only offered
				// while auto-rotate is off.
				final boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
				if ( landscape )
					PlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					PlayerActivity.this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});

		mViewPager = (PlayerViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);

        // Tablet music pages get the zoom-out transformer, which setMusicPlayerLayout later drives
        // through transformPage.
        if (isTablet && mPlayerType == 1) {
            mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());
        }
		firstEntry = true;

		captionSyncLayout = (LinearLayout) findViewById(R.id.caption_sync);
		findViewById(R.id.caption_sync_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				captionSyncLayout.setVisibility(View.GONE);
			}
		});

		captionSyncSeekbar = (SeekBar) findViewById(R.id.caption_sync_seek_bar);
		// The caption sync bar spans 0 to 720 and starts centred at 360.
		captionSyncSeekbar.setMax(720);
		captionSyncSeekbar.setProgress(captionSyncSeekbar.getMax() / 2);

		setSplitTrackDisable(captionSyncSeekbar);

		captionSyncRate = (TextView) findViewById(R.id.caption_sync_rate);
		captionSyncSecond = (TextView) findViewById(R.id.caption_sync_second);
		captionSyncMinus = (ImageView) findViewById(R.id.caption_sync_minus);
		captionSyncPlus = (ImageView) findViewById(R.id.caption_sync_plus);
		// Removes the "%d" placeholder from the seconds label text.
		captionSyncSecond.setText(captionSyncSecond.getText().toString().replace("%d", ""));

		// The load runs asynchronously, and the pager is first set up when onDataLoaded reports
		// the result.
		if ( contentAdapter != null ) {
			contentAdapter.loadData();
		}
        // The list of displays to switch to is only refreshed for local playback.
        if (mRemoteDeviceId == null) {
            DLNAUtils.refreshChangeDisplayDevices();
        }

        // Unregistered in onDestroy, so Bluetooth headset changes are tracked for the whole life
        // of the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothHeadsetPlugBroadcastReceiver, filter);

		// Baseline that the first onConfigurationChanged compares against.
		mIsLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Cache directory for original images. onDestroy deletes it again.
        PhotoPlayerFragment.makeOriginalImageCacheDir();
	}

    /**
     * Expose the caption-sync views found in onCreate. They are null before onCreate has run.
     */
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
            // Reads the integer "all_sound_off" system setting. Any non-zero value means muted,
            // and a missing setting counts as not muted.
            mResult = Settings.System.getInt(getContentResolver(), "all_sound_off") != 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.d("mfl_PlayerActivity","isAllSoundMute exception : "+e);
        }
        return mResult;
    }

    public void onLowBattery(PlayerInterface caller) {
        // Shows at most one dialog, never while finishing, and only for a caller that is the
        // current page. The caller is paused after the dialog is shown.
        if (!isFinishing() && !islowBatteryPopupRunning) {
            if (caller != null && caller == getCurrentPage()) {
                logger.trace("::onLowBattery: showing dialog and pausing caller");

                islowBatteryPopupRunning = true;

                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.warning))
                        .setMessage(R.string.battery_low)
                        .setPositiveButton(getString(R.string.common_popup_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Confirming clears the guard and leaves the player
                                        // through onBackPressed.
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

                        // From API 21 the buttons are recoloured from the selector. The negative
                        // button is null because the builder sets none.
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

                caller.pause();
            }
        }
    }

    public void dismissLowBatteryDialog() {
        // Dismisses only if the guard is set and a dialog was created, and clears the guard only
        // in that case.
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

    /**
     * Handles the player's menu items: share, send to, caption sync, change player and details.
     * Every handled item is reported as consumed even when it only showed an error.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();

        if(R.id.option_sharevia == item.getItemId()) {
            // Same checks as the share buttons: pause a playing video on the selected page, then
            // share only if the source device is present.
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
                startActivityForResult(intent, ACTIVITY_RESULT_SHAREVIA);
            }
            else
            {
                ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.send_connect_detail);
            }

            retValue = true;
        }
        else if (R.id.option_sendto == item.getItemId()) {
            // With the network off only an error is shown. Otherwise sending needs loaded data and
            // a selected row.
            if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
                ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.failed_to_connect);
                retValue = true;
            } else {
                boolean bResult = (contentAdapter.isDataLoaded() && contentAdapter.getSingleSelectedRow() >= 0);
                if (bResult) {
                    int deviceCount = dataModel.getDevices().size();
                    // A device count of 1 or less (for example only the local device) leaves
                    // nowhere to send, so an error is shown.
                    if (deviceCount <= 1) {
                        ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.no_sendto_devices);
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
                    // A media set without a Uri is rebuilt from the audio player's now-playing id.
                    if(mediaSet.getUri() == null) {
                        final IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                        final int nowPlayingId = audioPlayer.getNowPlayingId();
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d("mfl_PlayerActivity", "::onOptionsItemSelected: mediaSet is invalid. Maybe, player was started from mini player. creating mediaset as nowPlayingId : " + nowPlayingId);
                        mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[]{(long) nowPlayingId});
                    }
                    final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                    options.allowCloudStorageTargetDevice = true;
                    final Intent intent = CloudGatewayActionItem.createSendToActivityIntent(mediaSet, options);
                    // Switches on the dark background theme
                    intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
                    startActivityForResult(intent, ACTIVITY_RESULT_SEND_TO);
                } else {
                    // Without a valid selection nothing is sent. The state is logged and the item
                    // still counts as handled.
                    if (LOG_LEVEL.value() <= Log.WARN) Log.w("mfl_PlayerActivity", "::onOptionsItemSelected Send To Pressed, but no valid selection. " + "SelectedRow=" + contentAdapter.getSingleSelectedRow() + " isDataLoaded=" + contentAdapter.isDataLoaded());
                }
                retValue = true;
            }
        }
        else if(R.id.option_caption == item.getItemId()){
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

    /**
     * Starts the lock flow with a loading spinner. isFromThumbSelected picks the clean-thumb
     * request code over the safe-lock one, and the flow continues in onReceivedLockIntentCallback
     * and then onActivityResult.
     */
    private void onSafeLockAction(boolean isFromThumbSelected) {
        PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
        if (currentPlayer != null) currentPlayer.showLoadingProgress(true);

        SafeLockActivityManager safeLockActivityManager = new SafeLockActivityManager(this);
        requestForLockAction = SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK;

        if (isFromThumbSelected)
            requestForLockAction = SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB;

        safeLockActivityManager.startActivityForLock(this, requestForLockAction, lockMode, new Intent());
    }

    private void onDetailsAction() {
        int position = -1;
        // Uses the first selected row. With none, position -1 is used, which a standard cursor
        // rejects, so no dialog appears.
        if(contentAdapter.getAllSelectedRows().length > 0) {
            position = contentAdapter.getAllSelectedRows()[0];
        }

        if (contentAdapter.moveToPosition(position)) {
            DetailsDialogFragment dialog = null;
            final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
            // In the all-devices view an item found on more than one device gets a details dialog
            // backed by a per-device adapter. A single-device item or a missing adapter falls back
            // to the plain dialog.
            if (dataModel.getAllDevicesDevice().isAllDevicesDevice()) {
                int numDevicesWithItem = CursorUtils.getInt(contentAdapter, "num_devices");
                Log.e("srin", "PA - numDevices = "+numDevicesWithItem);
                if (numDevicesWithItem > 1) {
                    SingleMediaTypeContentAdapter expandedContentAdapter = createExpandedPhotoContentAdapter();
                    if (expandedContentAdapter != null) {
                        expandedContentAdapter.initContext(this);
                        // Loads synchronously on the calling thread, so the expanded data is in
                        // place before the dialog is built.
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
            // Any exception from showing the dialog is printed and ignored.
            try {
                dialog.show( getFragmentManager(), "dialog" );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only the first selected row, and returns at once when nothing is selected. It
     * records the event with the source device name, then opens the modal delete activity for that
     * single id, with a delete count of 1.
     */
    public void onDeleteAction() {
        ContentAdapter<?> p_contentAdapter = getContentAdapter();
        int position = -1;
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
                ids = new long[] { id };
                CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(ids);
                CloudGatewayFileDeleteUtils fileDeleteUtils = CloudGatewayFileDeleteUtils.getInstance(this);
                Intent intent = fileDeleteUtils.createModalDeleteActivityIntent(mediaSet, "", false);
                intent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", 1);
                // The delete activity replaces the screen's flags with the full-window flag.
                intent.setFlags(DeleteActivity.USE_FULL_WINDOW_FLAG);
                // The request code identifies the delete result.
                startActivityForResult(intent,REQUEST_CODE_DELETE_FILE);
            }
        }
    }

    /**
     * Shows a simple error dialog and prints any exception instead of passing it on.
     */
    private void showError(int rId){
        try {
            ErrorDialogBuilder.showSimpleErrorDialogForResult(this, rId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the selected item to the local device's download folder. It needs network on, more
     * than one device, and a present source device. The transfer runs on a pooled thread, so this
     * method only queues it and always returns true.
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
                        if(mediaSet.getUri() == null) {
                            final IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                            final int nowPlayingId = audioPlayer.getNowPlayingId();
                            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d("mfl_PlayerActivity", "::downloadAction: mediaSet is invalid. Maybe, player was started from mini player. creating mediaset as nowPlayingId : " + nowPlayingId);
                            mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[]{(long) nowPlayingId});
                        }

                        int rId = R.string.downloading;
                        final PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
                        final MediaInfo currentMedia = currentPlayer.getMediaInfo();
                        // Media type 3 switches the toast to the video download text.
                        if (currentMedia != null && currentMedia.mediaType == 3) {
                            rId = R.string.downloading_video;
                        }
                        Toast.makeText(this, rId, Toast.LENGTH_SHORT).show();

                        // Fixed target directory path passed in the transfer options.
                        String remoteDirPathStr = "/storage/emulated/0/Download";
                        final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                        options.allowCloudStorageTargetDevice = true;
                        options.targetDirectoryPath = remoteDirPathStr;
                        /* Find the local device to use as the transfer target. */
                        final ArrayList<IDevice> tempDeviceList = DataModel.getAppInstance().getPreparedDeviceList(true);
                        // Target is the first local device in the prepared list. If none is found,
                        // 0 is passed as the target id.
                        int targetDeviceIdTemp = 0;
                        for (int index = 0, cnt = tempDeviceList.size(); index < cnt; index++) {
                            IDevice dev = tempDeviceList.get(index);
                            if (dev.isLocalDevice()) {
                                targetDeviceIdTemp = dev.getId();
                                break;
                            }
                        }
                        final int targetDeviceId = targetDeviceIdTemp;
                        // Final copies, because the anonymous Runnable may only capture final
                        // locals.
                        final CloudGatewayMediaSet mediaSetForThread = mediaSet;
                        final CloudGatewayFileTransferUtils.TransferOptions optionsForThread = options;

                        // The transfer call runs off the UI thread. Its outcome is not reported
                        // back to this activity.
                        CachedExecutorService.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                CloudGatewayFileTransferUtils.getInstance(PlayerActivity.this).transferFiles(mediaSetForThread, targetDeviceId, optionsForThread);
                            }
                        });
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
     * Builds an adapter over the same selection but grouped by device_id, with the plain _id
     * column as id. It returns null when the filtered adapter is not a
     * SingleMediaTypeContentAdapter.
     */
    private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter() {
        final ContentAdapter<ContentId> adapter = getContentAdapter();
        final ContentAdapter<? extends ContentId> newContentAdapterT = adapter.createFilteredAdapter(true);
        SingleMediaTypeContentAdapter rContentAdapter = null;
        if (newContentAdapterT instanceof SingleMediaTypeContentAdapter) {
            // Filters a second time, then points the copy at the grouping Uri with no projection,
            // so the grouped query supplies its own columns.
            rContentAdapter = (SingleMediaTypeContentAdapter) newContentAdapterT.createFilteredAdapter(true);
            Uri uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("device_id");
            rContentAdapter.setProjection(null);
            rContentAdapter.setIdFields(FIELD_IDS_NORMAL, FIELD_TYPES_NORMAL);
            rContentAdapter.setUri(uri);
        }
        return rContentAdapter;
    }

    private int getSourceDeviceId() {
        int deviceId;
        try {
            // Moves to the selected row first. With no selected row (-1) it reads device_id from
            // wherever the cursor already is.
            if (contentAdapter.getSingleSelectedRow() >= 0 && !contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
                throw new IllegalStateException("Unable to move contentAdapter to position " + contentAdapter.getSingleSelectedRow() + " isDataLoaded=" + contentAdapter.isDataLoaded());
            }
            // Any failure, including a missing column or a failed move, yields device id 0.
            deviceId = CursorUtils.getIntOrThrow(contentAdapter, "device_id");
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = 0;
        }
        return deviceId;
    }

	/**
	 * Lets DLNAUtils handle the current page's invalid display-switch state, then refreshes the
	 * display list.
	 */
	private void showNoDLNADevicesDialog() {
		PlayerFragment fragment = (PlayerFragment)getCurrentPage();
		
		DLNAUtils.handleInvalidChangeDisplayConditions(fragment.getDLNADeviceType(), fragment.getDevice(), this, false);
		
		DLNAUtils.refreshChangeDisplayDevices();
	}

	/**
	 * Null until the pager adapter exists and again after onStop drops it, so callers must handle
	 * null between onStop and the next onStart or onDataLoaded.
	 */
	public PlayerInterface getCurrentPage() {
		return ((mPagerAdapter == null) || (mViewPager == null)) ? null : mPagerAdapter.getCurrentItem();
	}

	public PlayerFragmentAdapter getPagerAdapter() {
		return mPagerAdapter;
	}

	/**
	 * Page at a pager position, or null under the same conditions as getCurrentPage.
	 */
	public PlayerInterface getPlayerAt(int position) {
		return ((mPagerAdapter == null) || (mViewPager == null)) ? null : mPagerAdapter.getItemAt(position);
	}

	public ContentAdapter<ContentId> getContentAdapter() {
		return contentAdapter;
	}

	/**
	 * Sets the slider's range, normally to the stream's maximum level. The value is ignored, with
	 * a warning, before onCreate has found the slider.
	 */
	public void setVolumeBarMax(int maxVolume) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d("mfl_PlayerActivity", "setVolumeBarMax: maxVolume: " + maxVolume);
		}

		if (mAudioVolumeSlider != null) {
			mAudioVolumeSlider.setMax(maxVolume);
		} else {
			if (LOG_LEVEL.value() <= Log.WARN) {
				Log.w("mfl_PlayerActivity", "setVolumeBarMax: Volume bar not initialized.");
			}
		}
	}

	/**
	 * Volume steps go only to the page in selected state 1, which decides how to change local or
	 * remote volume.
	 */
	private void volumeUp() {
		PlayerInterface currentPage = getCurrentPage();
		if ((currentPage != null) && (currentPage.getPageSelectedState() == 1)) {
			currentPage.onVolumeUp();
		}
	}

	private void volumeDown() {
		PlayerInterface currentPage = getCurrentPage();
		if ((currentPage != null) && (currentPage.getPageSelectedState() == 1)) {
			currentPage.onVolumeDown();
		}
	}

	/**
	 * Every slider change also restarts the panel's 3-second hide timer through
	 * showVolumeControl(true).
	 */
	private void volumeSet(int newValue) {
		PlayerInterface currentPage = getCurrentPage();
		if ((currentPage != null) && (currentPage.getPageSelectedState() == 1)) {
			currentPage.onVolumeSet(newValue);
		}
		showVolumeControl(true);
	}

	private void syncLocalVolume() {
		// Only local playback reads the music stream. During remote playback the flag stays set
		// and the bar is left alone.
		if (StringUtils.isEmpty(mRemoteDeviceId)) {
			int currentVol = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			setVolumeBarCurrent(currentVol);
			shouldSyncLocalVolume = false;
		}
	}

	/**
	 * False when no page is selected, so the mute button then asks to mute.
	 */
	private boolean isDlnaMuted() {
		boolean returnValue = false;
		PlayerInterface currentPage = getCurrentPage();
		if ((currentPage != null) && (currentPage.getPageSelectedState() == 1)) {
			returnValue = currentPage.isDlnaMuted();
		}
		return returnValue;
	}

	private void setDlnaMuted(boolean value) {
		PlayerInterface currentPage = getCurrentPage();
		if ((currentPage != null) && (currentPage.getPageSelectedState() == 1)) {
			currentPage.setDlnaMuted(value);
			
			// On tablet music pages in landscape, the volume button icon shows the mute state
			// reported by the page after the change.
			boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if(isTablet && mPlayerType == 1 && isLand){
				if(currentPage.isDlnaMuted())
					mVolumeButton.setImageResource(R.drawable.music_control_vol_off_selector);
				else
					mVolumeButton.setImageResource(R.drawable.music_control_vol_on_selector);
			}
		}
	}

	/**
	 * Must be called from the UiThread
	 */
	public void setVolumeBarCurrent(final int value) {
		// Clamps the value into the slider's range before displaying it. For example, with max 15
		// a value of 20 shows 15 and 0 or below shows 0. The content description still uses the
		// unclamped value.
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d("mfl_PlayerActivity", "setVolumeBarCurrent: level: " + value);
		}
		if (mAudioVolumeSlider != null) {
			if (value >= mAudioVolumeSlider.getMax()) {
				mAudioVolumeSlider.setProgress(mAudioVolumeSlider.getMax());			
			} else if(value <= 0){
				mAudioVolumeSlider.setProgress(0);
			} else {
				mAudioVolumeSlider.setProgress(value);
			}
			mAudioVolumeLevel.setText(String.valueOf(mAudioVolumeSlider.getProgress()));
			if(value <= 0){
				mVolumeButton.setContentDescription(getResources().getString(R.string.talkback_volume_mute));
			} else {
				mVolumeButton.setContentDescription(String.format("%s %d", getResources().getString(R.string.talkback_volume), value));
			}
			PlayerFragment fragment = (PlayerFragment) getCurrentPage();
			// The on icon needs a positive value and either sound not globally off or a remote
			// display set. Only music pages (type 1) change the icon.
			if(value > 0 && ( (!isAllSoundMute()) || (!StringUtils.isEmpty(mRemoteDeviceId)) ) ){
				if(fragment != null ) {
					if(fragment.getType() == 1)
						mVolumeButton.setImageResource(R.drawable.music_control_vol_on_selector);
				}
			} else{
				if(fragment != null ) {
					if(fragment.getType() == 1)
						mVolumeButton.setImageResource(R.drawable.music_control_vol_off_selector);
				}
			}	
		} else {
			if (LOG_LEVEL.value() <= Log.WARN) {
				Log.w("mfl_PlayerActivity", "setVolumeBarCurrent: Volume bar not initialized.");
			}
		}
	}

	/**
	 * Volume keys, the two extra key codes and the headset hook are routed to the current page.
	 * Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Volume keys, 168/169 and the headset hook are handled by the current player page
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == 168 || keyCode == 169 || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			// A pending Bluetooth change is applied before the key is handled.
			if(shouldSyncLocalVolume)
				syncLocalVolume();
			
			// All sound off during local playback: the key is consumed without effect.
			if(isAllSoundMute() && StringUtils.isEmpty(mRemoteDeviceId))
				return handled;
			
			// Photo pages return false, so the default handling (pointed at the music stream by
			// setVolumeControlStream) changes the volume.
			if (getCurrentPage() != null && getCurrentPage().getType() == 0) {
				return false;
			}

			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case 168:
					volumeUp();
					showVolumeControl(true);
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case 169:
					volumeDown();
					showVolumeControl(true);
					break;
				case KeyEvent.KEYCODE_HEADSETHOOK:
					try{
						// The hook toggles pause and resume. With no current page the
						// NullPointerException is caught and printed.
						if (getCurrentPage().isPlaying()) {
							getCurrentPage().pause();
						} else {
							getCurrentPage().resume();
						}
					}catch(NullPointerException e){
						e.printStackTrace();
					}
					break;
			}
			// Re-runs updateLayout so the icons and enabled states match the new volume or play
			// state.
			updateLayout(getCurrentPage());

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void exitToBackKeyTarget() {
		finish();
	}

	/**
	 * Moves the pager with its default animation.
	 */
	public void gotoPage(int position) {
		mViewPager.setCurrentItem(position);
	}

	protected boolean selectNextPage(boolean allowRepeat, PlayerInterface.SelectionReason reason) {
		boolean returnValue = false;

		// Advances from the adapter's selected row. For example, with 5 pages and row 4 selected,
		// the target 5 is out of range and becomes 0 only when allowRepeat is true; otherwise it
		// returns false.
		int targetRow = contentAdapter.getSingleSelectedRow() + 1;
		if (targetRow >= mPagerAdapter.getCount()) {
			if (allowRepeat) {
				targetRow = 0;
			} else {
				return returnValue;
			}
		}

		Log.d("mfl_PlayerActivity", "selectNextPage: Selecting page:" + targetRow + ", prev: " + contentAdapter.getSingleSelectedRow());
		mSelectionReason = reason;
		// Jumping to page 0 is done without animation. This also covers no selection, where -1 + 1
		// gives 0.
		if (targetRow == 0) {
			mViewPager.setCurrentItem(targetRow, false);
		} else {
			mViewPager.setCurrentItem(targetRow);
		}

		return true;
	}

	protected boolean selectPrevPage(boolean allowRepeat, PlayerInterface.SelectionReason reason) {
		boolean returnValue = false;

		// Steps back from the selected row. From row 0 the target -1 becomes the last page only
		// when allowRepeat is true.
		int targetRow = contentAdapter.getSingleSelectedRow() - 1;
		if (targetRow < 0) {
			if (allowRepeat) {
				targetRow = mPagerAdapter.getCount() - 1;
			} else {
				return returnValue;
			}
		}
		
		Log.d("mfl_PlayerActivity", "selectPrevPage: Selecting page:" + targetRow + ", prev: " + contentAdapter.getSingleSelectedRow());
		mSelectionReason = reason;
		// Jumping to the last page is done without animation.
		if (targetRow == mPagerAdapter.getCount() - 1) {
			mViewPager.setCurrentItem(targetRow, false);
		} else {
			mViewPager.setCurrentItem(targetRow);
		}

		return true;
	}

	/**
	 * Share, send-to and unhandled codes go to the superclass. Lock results apply the lock change
	 * or restart the flow after sign-in. Clean-thumb results tell the current page to load locked
	 * content.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d("mfl_PlayerActivity", "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
		}
		if (requestCode == ACTIVITY_RESULT_SHAREVIA) {
			super.onActivityResult(requestCode, resultCode, data);
			
		} else if (requestCode == ACTIVITY_RESULT_SEND_TO) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK){
			if (resultCode == RESULT_OK) {
				// Resets the selection cursor to its first row, then reads _id from contentAdapter
				// at its current row.
				contentAdapter.getSelectionCursor().moveToPosition(0);
				
				final int imageid = CursorUtils.getInt(contentAdapter, "_id");

				// The lock change runs on a pooled thread. The two counts in its result are logged
				// under the lock and unlock events, and a null result logs nothing.
				CachedExecutorService.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						final int [] count = SafeLockManager.getInstance(getApplicationContext()).addMediaStoreIds(new int [] {imageid});
						if (count != null) {
							if (count[0] > 0) {
								for(int i =0; i<count[0]; i++) {
									RemoteLogger.addGsimLog("0842", null, -1L);
								}
							
								AnalyticsManager.logEvent(getApplicationContext(), "Lock content", "Detail view - count : " +count[0]);
							}
							if (count[1] > 0) {
								for(int i =0; i<count[1]; i++) {
									RemoteLogger.addGsimLog("0843", null, -1L);
								}									
								AnalyticsManager.logEvent(getApplicationContext(), "Unlock content", "Detail view - count : " +count[1]);
							}
						}

					}
				});
				
				// The toast is chosen from the selected row's is_lock value as read here, right
				// after the background change was queued: 1 picks the unlock text.
				if (contentAdapter.getSingleSelectedRow() > -1 && contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
					int isLock = CursorUtils.getInt(contentAdapter, "is_lock");
					if (isLock == 1) {
						Toast.makeText(this, R.string.edit_mode_unlock_popup, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.edit_mode_lock_popup, Toast.LENGTH_SHORT).show();	
					}
				}
			} else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN){//  protect content disabled
				// After a sign-in result the same safe-lock request is started again.
				SafeLockActivityManager mSafeLockActManager = new SafeLockActivityManager(PlayerActivity.this);
				requestForLockAction = SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK;
				mSafeLockActManager.startActivityForLock(this, requestForLockAction, lockMode, new Intent());
			} else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT){
				// A sign-out result shows the sign-in dialog for the safe-lock flow.
				showSignOutDialog(false);
			}
		} else if (requestCode == SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB){
			if(resultCode == RESULT_OK){
				PlayerInterface player = getCurrentPage();
				if (player != null) {
					player.loadLockContentTurnOn();
				}
			}else if (resultCode == RESULT_CANCELED){
			} else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN){
				// Same restart for the clean-thumb flow, with the spinner shown again first.
				PlayerFragment fragment = (PlayerFragment) getCurrentPage();
				if(fragment != null){
					fragment.showLoadingProgress(true);
				}
				SafeLockActivityManager mSafeLockActManager = new SafeLockActivityManager(PlayerActivity.this);
				requestForLockAction = SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB;
				mSafeLockActManager.startActivityForLock(this, requestForLockAction, lockMode, new Intent());
			} else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT){
				// The sign-in dialog for the clean-thumb flow.
				showSignOutDialog(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The request code is a string resource id, and the bundle carries requestCleanThumb.
	 * onDialogResult uses that flag to restart the matching lock flow on a positive answer.
	 */
	public void showSignOutDialog(boolean requestCleanThumb){
		Bundle bundle = new Bundle();
		bundle.putBoolean("requestCleanThumb", requestCleanThumb);
		new BasicDialogBuilder() //
				.setTitle(R.string.popup_sign_in_samsung_account)
				.setDialogType(BasicDialogBuilder.DialogType.OK)
				.setMessage(R.string.popup_sign_in_samsung_account_detail)
				.setPositiveButton(R.string.button_signin) //
				.setNegativeButton(R.string.cancel) //
				.showForResult(this, //
						R.string.popup_sign_in_samsung_account, //
						String.valueOf(R.string.popup_sign_in_samsung_account), //
						bundle);
	}


	protected void restartActivity(SingleMediaTypeContentAdapter contentAdapter) {
		if (LOG_LEVEL.canLog(Log.VERBOSE)) {
			Log.v("mfl_PlayerActivity", "Enter restartActivity()");
		}

		// Finishes with RESULT_OK and marks isActivityFinished before relaunching, so onStop
		// leaves the mini player state alone.
		Intent intent2 = new Intent();
		setResult(RESULT_OK, intent2);
		finish();
		isActivityFinished = true;

		int position = 0;
		PlayerFragment currentFragment = (PlayerFragment) getCurrentPage();

		if (currentFragment != null) {
			position = currentFragment.getPosition();
		}
		
		ContentAdapter<?> adapterToUse;
		// A given adapter takes over the current row's id as its single selection. Otherwise the
		// current adapter is reused.
		if (contentAdapter == null) {
			adapterToUse = this.contentAdapter;
		} else {
			MultiColumnContentId singleContentId = contentAdapter.instantiateId();
			singleContentId.setValues(this.contentAdapter);
			contentAdapter.setSingleSelectedId(singleContentId);
			adapterToUse = contentAdapter;
		}

		//Get content ID currently playing, id of content of current page for comparison
		int idNowPlaying = -1, idCurrentPage = -1;
		IAudioPlayer AudioIAudioPlayer = ServiceLocator.get(AudioPlayer.class);
		if(AudioIAudioPlayer != null)
			idNowPlaying = AudioIAudioPlayer.getNowPlayingId();
		if(currentFragment != null && currentFragment.mediaInfo != null)
			idCurrentPage = currentFragment.mediaInfo.sourceId;
	
		//Set position and time data into new start intent
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("REMOTE_DISPLAY_ID", mRemoteDeviceId);
		intent.putExtra("FORCE_PLAYER_START", true);
		intent.putExtra("PLAYER_MODE", mPlayerMode);
		intent.putExtra("CONTENT_ADAPTER", adapterToUse);
		if(currentFragment == null)
			intent.putExtra("PLAYER_CONTROLLER_TYPE", 0);	
		else
			intent.putExtra("PLAYER_CONTROLLER_TYPE", currentFragment.getType());	
		Log.d("mfl_PlayerActivity", "currentPlayingContentIndex :: "+idNowPlaying);
		Log.d("mfl_PlayerActivity", "currentPageContentIndex :: "+idCurrentPage);
		// In mode 1, when the audio player plays a different item than the current page shows, the
		// new instance starts at page 0 with zero times. Otherwise it keeps the page position and
		// seek state; for example, page 3 at 42000 of 180000 ms is passed through.
		if(mPlayerMode == 1 && idNowPlaying != -1 && idCurrentPage != -1 && idNowPlaying != idCurrentPage) {
			intent.putExtra("PLAYER_START_POSITION", 0);
			intent.putExtra("INIT_RESUME_TIME", 0);
			intent.putExtra("INIT_DURATION_TIME", 0);	
		}
		else{
			intent.putExtra("PLAYER_START_POSITION", position);
			intent.putExtra("INIT_RESUME_TIME", getSeekBarProgress());
			intent.putExtra("INIT_DURATION_TIME", getSeekBarMax());	
		}
		intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", mLaunchingActivity);
		intent.putExtra("PLAYER_SELECTED_DEVICE", mSelectedDeviceId);
		startActivity(intent);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation flip marks isOrientationChanged and re-applies the pager's
		// current item.
		boolean prevOrientation = mIsLandscape;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsLandscape = true;
		} else {
			mIsLandscape = false;
		}
		if(prevOrientation!=mIsLandscape)
		{
			isOrientationChanged = true;
			mViewPager.forceToCurrentItem();
		}
		
		//Dismiss jumpto popup after rotation
		if(popup != null && popup.isVisible())
		{
			// The jump-to dialog is dismissed and, if it was open, shown again in the new
			// orientation.
			popup.dismiss();
			if(popup.isShow){
				showJumpToList();
			}
		}	
		// Re-lays out the current page and re-runs the caption clamping for the new screen size.
		updateLayout(getCurrentPage());
		setCaptionUIRotation();
	}

    /**
     * Positions the music screen's pager, controllers, metadata and remote volume buttons for
     * orientation and device class. Base sizes are set first, each branch overrides them, and all
     * params are written back at the end. The player argument does not influence the result.
     */
    private void setMusicPlayerLayout(boolean landscape, PlayerInterface player) {

        // Despite the name, getDp returns pixel sizes from dimension resources.
        int middleLayoutPadding = getDp(R.dimen.tmi_player_middle_controller_button_margin);
        int timePadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge);
        int seekbarPadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge);

        View bottomBackground = findViewById(R.id.player_bottom_controls_background);
        ViewGroup.LayoutParams bottomControllerParam = bottomBackground.getLayoutParams();
        bottomControllerParam.height = getDp(R.dimen.tmi_video_player_bottom_controller_height);

        RelativeLayout.LayoutParams viewPagerParam = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        viewPagerParam.topMargin = 0;

        View controllerLayout = findViewById(R.id.controller_layout);
        RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) controllerLayout.getLayoutParams();

        View bottomControllerLayout = findViewById(R.id.player_bottom_controls_layout);
        LinearLayout metaInfoLayout = (LinearLayout) findViewById(R.id.meta_info_layout);
        RelativeLayout.LayoutParams metaInfoParams = (RelativeLayout.LayoutParams) metaInfoLayout.getLayoutParams();

        RelativeLayout.LayoutParams dlnaVolumeLayoutParams = (RelativeLayout.LayoutParams) mDlnaVolumeLayout.getLayoutParams();
        LinearLayout.LayoutParams dlnaVolumeUpButtonParms = (LinearLayout.LayoutParams) mDlnaVolumeUpButton.getLayoutParams();
        LinearLayout.LayoutParams dlnaVolumeDownButtonParms = (LinearLayout.LayoutParams) mDlnaVolumeDownButton.getLayoutParams();
        LinearLayout.LayoutParams dlnaVolumeMuteButtonParms = (LinearLayout.LayoutParams) mDlnaVolumeMuteButton.getLayoutParams();

        // Phone landscape: the album pager sits at the left, the controller to its right, and the
        // metadata at the top-left below the top controls.
        if (landscape) {
            bottomControllerParam.height = getDp(R.dimen.tmi_music_player_bottom_controller_land_height);

            viewPagerParam.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);
            viewPagerParam.leftMargin = getDp(R.dimen.tmi_player_music_album_left_margin_land);
            viewPagerParam.width = getDp(R.dimen.tmi_player_music_album_cover_width_land);
            viewPagerParam.height = getDp(R.dimen.tmi_player_music_album_cover_height_land);

            controllerParams.leftMargin = getDp(R.dimen.tmi_player_controller_left_margin);
            controllerParams.width = getDp(R.dimen.tmi_player_controller_land_width);
            controllerParams.addRule(RelativeLayout.RIGHT_OF, R.id.viewpager);

            dlnaVolumeLayoutParams.height = getDp(R.dimen.player_dlna_volume_controller_height_land);

            dlnaVolumeUpButtonParms.topMargin = 0;
            dlnaVolumeDownButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top_land);
            dlnaVolumeMuteButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top_land);

            // RelativeLayout.removeRule exists from API 17. Before that, addRule with anchor 0
            // clears the rule instead.
            if (Build.VERSION.SDK_INT >= 17) {
                metaInfoParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                metaInfoParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            }

            metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            metaInfoParams.addRule(RelativeLayout.BELOW, R.id.player_top_controls_layout);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mArtistLabel.getLayoutParams();
            params.gravity = Gravity.LEFT;
            mArtistLabel.setLayoutParams(params);
            mTitleLabel.setLayoutParams(params);
            mAlbumLabel.setLayoutParams(params);

            middleLayoutPadding = getDp(R.dimen.tmi_player_middle_controller_button_margin_land);

            timePadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge_land);
            seekbarPadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge_land);

            findViewById(R.id.main_frame).setBackgroundResource(R.drawable.music_player_bg_h);

            // Tablet landscape: the controller spans the width, the metadata sits above the bottom
            // controls, the album label is gone, and the pager stays invisible until the
            // global-layout listener below shows it.
            if (isTablet) {
                controllerParams.removeRule(RelativeLayout.RIGHT_OF);
                controllerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                controllerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                viewPagerParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                viewPagerParam.height = getDp(R.dimen.tmi_player_music_album_cover_height_land);

                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                metaInfoParams.removeRule(RelativeLayout.BELOW);

                metaInfoParams.addRule(RelativeLayout.ABOVE, R.id.player_bottom_controls_container);

                metaInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                metaInfoParams.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);

                mAlbumLabel.setVisibility(View.GONE);

                mViewPager.setVisibility(View.INVISIBLE);
            }
        } else {
            // Portrait: the pager fills below the top margin and the metadata is centred above the
            // middle controls.
            bottomControllerParam.height = getDp(R.dimen.tmi_music_player_bottom_controller_height);

            viewPagerParam.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin);
            viewPagerParam.leftMargin = 0;
            viewPagerParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPagerParam.height = ViewGroup.LayoutParams.MATCH_PARENT;

            controllerParams.leftMargin = 0;
            controllerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            dlnaVolumeLayoutParams.height = getDp(R.dimen.player_dlna_volume_controller_height);

            dlnaVolumeUpButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_up_margin_top);
            dlnaVolumeDownButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top);
            dlnaVolumeMuteButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top);

            bottomControllerLayout.setPadding(0, 0, 0, 0);

            if (Build.VERSION.SDK_INT >= 17) {
                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                metaInfoParams.removeRule(RelativeLayout.BELOW);
            } else {
                metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                metaInfoParams.addRule(RelativeLayout.BELOW, 0);
            }

            metaInfoParams.addRule(RelativeLayout.ABOVE, R.id.player_middle_controls_layout);
            metaInfoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            metaInfoParams.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mArtistLabel.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            mArtistLabel.setLayoutParams(params);
            mTitleLabel.setLayoutParams(params);
            mAlbumLabel.setLayoutParams(params);

            if (Build.VERSION.SDK_INT >= 17) {
                controllerParams.removeRule(RelativeLayout.RIGHT_OF);
            } else {
                controllerParams.addRule(RelativeLayout.RIGHT_OF, 0);
            }

            findViewById(R.id.main_frame).setBackgroundResource(R.drawable.music_player_bg);

            // Tablet portrait: the pager wraps its content, and a negative page margin lets
            // neighbouring covers show at the sides.
            if (isTablet) {
                viewPagerParam.leftMargin = getDp(R.dimen.tmi_player_music_album_left_margin_land);
                viewPagerParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewPagerParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                metaInfoParams.addRule(RelativeLayout.ABOVE, R.id.player_bottom_controls_container);
                metaInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                mAlbumLabel.setVisibility(View.INVISIBLE);

                mViewPager.setPageMargin(-getDp(R.dimen.tmi_music_player_viewpager_page_margin));
            }
        }
        bottomBackground.setLayoutParams(bottomControllerParam);
        mViewPager.setLayoutParams(viewPagerParam);
        controllerLayout.setLayoutParams(controllerParams);

        // tablet
        if (isTablet) {
            // Tablets always close the volume panel when the music layout is applied.
            showVolumeControl(false);
            // The first tablet layout, and each one after a rotation, waits for measurement
            // through a global-layout listener. Later calls only show and transform the pager.
            if (isOrientationChanged || !isSetMusicLayoutTablet) {
                ViewTreeObserver vto = mViewPager.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    // The listener removes itself once two passes in a row report the same width.
                    // For widths 0 → 1200 → 1200 it runs twice more; a first width of 0 matches
                    // the initial value and removes it at once.
                    private int prevViewPagerMeasuredWidth = 0;

                    @Override
                    public void onGlobalLayout() {

                        mViewPager.setVisibility(View.VISIBLE);
                        if (landscape) {
                            // In landscape the page margin is -80% of the pager width (-960 px for
                            // 1200 px), so neighbouring pages overlap the centre.
                            mViewPager.setPageMargin(-(int)(0.8f * mViewPager.getMeasuredWidth()));
                        }
                        mViewPager.forceToCurrentItem();
                        mViewPager.transformPage();

                        // stop listening once the measured width has settled
                        if (prevViewPagerMeasuredWidth == mViewPager.getMeasuredWidth()) {
                            // removeOnGlobalLayoutListener exists from API 16. Older versions use
                            // the deprecated name.
                            if (Build.VERSION.SDK_INT < 16) {
                                mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                        prevViewPagerMeasuredWidth = mViewPager.getMeasuredWidth();
                    }
                });
                isOrientationChanged = false;
            } else {
                mViewPager.setVisibility(View.VISIBLE);
                mViewPager.transformPage();
            }
            // Later calls take the cheaper path unless a rotation set isOrientationChanged again.
            isSetMusicLayoutTablet = true;
        }
       
        mDlnaVolumeLayout.setLayoutParams(dlnaVolumeLayoutParams);
        mDlnaVolumeUpButton.setLayoutParams(dlnaVolumeUpButtonParms);
        mDlnaVolumeDownButton.setLayoutParams(dlnaVolumeDownButtonParms);
        mDlnaVolumeMuteButton.setLayoutParams(dlnaVolumeMuteButtonParms);
        
        findViewById(R.id.player_middle_controls_layout).setPadding(middleLayoutPadding, 0, middleLayoutPadding, 0);

        mCurrentTimeLabel.setPadding(timePadding, 0, 0, 0);
        mDurationLabel.setPadding(0, 0, timePadding, 0);

        mSeekBar.setPadding(seekbarPadding, 0, seekbarPadding, 0);
    }

    /**
     * Re-applies the shared controls for the current page's type, orientation and playback state.
     * It does nothing unless the page is in selected state 1.
     */
    public void updateLayout(PlayerInterface player) {
        if ((player != null) && (player.getPageSelectedState() == 1)) {
            // Mode 1: the seek controls stay enabled unless the audio player is playing while this
            // page is not. Playing on another item disables fast-forward, rewind and the seek bar.
            if (mPlayerMode == 1) {
                IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                if (!audioPlayer.isPlaying() || player.isPlaying()) {
                    mFFButtonHoverTextView.setVisibility(View.VISIBLE);
                    mRewButtonHoverTextView.setVisibility(View.VISIBLE);
                    mFFButton.setEnabled(true);
                    mRewButton.setEnabled(true);
                    mSeekBar.setEnabled(true);
                } else {
                    mFFButtonHoverTextView.setVisibility(View.GONE);
                    mRewButtonHoverTextView.setVisibility(View.GONE);
                    mFFButton.setEnabled(false);
                    mRewButton.setEnabled(false);
                    mSeekBar.setEnabled(false);
                }
            }

            boolean landscape = false;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
            }

            View volumeLayout = findViewById(R.id.player_volume_layout);
            // The touch listener is re-attached on every call so the panel keeps consuming taps on
            // itself.
            volumeLayout.setOnTouchListener(mVolumeTouchListener);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) volumeLayout.getLayoutParams();

            // Page types follow the PlayerInterface constants: 0 photo, 1 music, 2 video, 3 remote
            // video, 4 document.
            switch (player.getType()) {
                case 0:

                    // Photo pages refresh the storage icon and the action buttons, then hide all
                    // music and volume parts.
                    setDetailViewerActionIcons();

                    mTitleLabel.setVisibility(View.GONE);
                    mArtistLabel.setVisibility(View.GONE);
                    mAlbumLabel.setVisibility(View.GONE);
                    mVolumeButton.setVisibility(View.GONE);
                    mVolumeContainer.setVisibility(View.GONE);
                    findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    mShuffleLayout.setVisibility(View.GONE);
                    mRepeatLayout.setVisibility(View.GONE);
                    mShuffleButton.setVisibility(View.GONE);
                    mRepeatButton.setVisibility(View.GONE);
                    break;

                case 1: {
                    // Music pages get the full music layout, shown controls and a volume panel
                    // sized for orientation.
                    setMusicPlayerLayout(landscape, player);

                    mTitleLabel.setVisibility(View.VISIBLE);

                    showControls(player, true);
                    mVolumeButton.setVisibility(View.VISIBLE);

                    if (landscape) {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin_land);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_volume_controller_width),
                              getDp(R.dimen.player_volume_controller_height_land));
                    } else {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_volume_controller_width),
                              getDp(R.dimen.player_volume_controller_height));
                    }

                    mAppInAppButton.setVisibility(View.GONE);
                    mVideoZoomButton.setVisibility(View.GONE);
                    mVideoRotateButton.setVisibility(View.GONE);
                    mAudioVolumeLevel.setVisibility(View.VISIBLE);

                    if(isTablet) {
                        findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    }

                    // Shuffle and repeat are only offered during local playback.
                    if (StringUtils.isEmpty(mRemoteDeviceId)) {
                        mShuffleLayout.setVisibility(View.VISIBLE);
                        mRepeatLayout.setVisibility(View.VISIBLE);
                    } else {
                        mShuffleLayout.setVisibility(View.GONE);
                        mRepeatLayout.setVisibility(View.GONE);
                    }
                    updateShuffleButtonState(player);
                    updateRepeatButtonState(player);

                }
                    break;
                case 2:
                case 3:
                    mTitleLabel.setVisibility(View.VISIBLE);
                    mArtistLabel.setVisibility(View.GONE);
                    mVolumeButton.setVisibility(View.VISIBLE);

                    if (landscape) {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin_land);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width),
                              getDp(R.dimen.player_video_volume_height_land));
                    } else {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width),
                              getDp(R.dimen.player_video_volume_height));
                    }

                    mAudioVolumeLevel.setVisibility(View.VISIBLE);

                    // Remote video (type 3) gets no zoom or rotate. Local video shows zoom, and
                    // shows rotate only while auto-rotate is off.
                    if (player.getType() == 3) {
                        mAppInAppButton.setVisibility(View.GONE);
                        mVideoZoomButton.setVisibility(View.GONE);
                        mVideoRotateButton.setVisibility(View.GONE);
                    } else {
                        mAppInAppButton.setVisibility(View.GONE);
                        mVideoZoomButton.setVisibility(View.VISIBLE);
                        mVideoRotateButton.setVisibility(mScreenRotateLocked ? View.VISIBLE : View.GONE);
                    }

                    // Video pages show the middle controls only on tablets.
                    if (isTablet) {
                        findViewById(R.id.player_middle_controls_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    }
                    mShuffleLayout.setVisibility(View.GONE);
                    mRepeatLayout.setVisibility(View.GONE);
                    mShuffleButton.setVisibility(View.GONE);
                    mRepeatButton.setVisibility(View.GONE);
                    break;

                // Documents show only the title and hide every audio control.
                case 4:
                    mTitleLabel.setVisibility(View.VISIBLE);
                    mArtistLabel.setVisibility(View.GONE);
                    mAlbumLabel.setVisibility(View.GONE);
                    mVolumeButton.setVisibility(View.GONE);
                    mVolumeContainer.setVisibility(View.GONE);
                    findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    mShuffleLayout.setVisibility(View.GONE);
                    mRepeatLayout.setVisibility(View.GONE);
                    mShuffleButton.setVisibility(View.GONE);
                    mRepeatButton.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }


            View bottomBackground = findViewById(R.id.player_bottom_controls_background);
            // consume touches on the bottom controller background
            bottomBackground.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Sets only the volume button's height. -9999 keeps its width.
            setlp(R.id.player_volume_button, -9999, getDp(R.dimen.player_volume_button_height));

            // Tablets re-set the labels through the setters, which add no prefix there. Phones
            // select the labels, which lets TextView run its marquee on long text.
            if (isTablet) {
                setTitleLabel(mTitleLabel.getText().toString());
                setArtistLabel(mArtistLabel.getText().toString());
                setAlbumLabel(mAlbumLabel.getText().toString());
            } else {
                mTitleLabel.setSelected(true);
                mArtistLabel.setSelected(true);
                mAlbumLabel.setSelected(true);
            }

            // The hover popup is configured through reflection only when getHoverPopupWindow
            // exists and returns a value. The hover texts are then refreshed.
            if (PlayerUtils.isJellyBeanOrLater()) {
                if (ReflectionUtils.invoke(mFFButtonHoverTextView, "getHoverPopupWindow") != null) {
                    ReflectionUtils.invoke(ReflectionUtils.invoke(mFFButtonHoverTextView, "getHoverPopupWindow"), "setPopupGravity", 12337);
                    ReflectionUtils.invoke(ReflectionUtils.invoke(mRewButtonHoverTextView, "getHoverPopupWindow"), "setPopupGravity", 12337);
                    ReflectionUtils.invoke(mFFButtonHoverTextView, "setHoverPopupType", 2);
                    ReflectionUtils.invoke(mRewButtonHoverTextView, "setHoverPopupType", 2);
                    updateHoverText();
                }
            }

            // During remote playback the seek bar is enabled only while the page reports playing.
            if (player.isPlaying() == false) {
                if (StringUtils.isNotBlank(mRemoteDeviceId)) {
                    mSeekBar.setEnabled(false);
                }
            } else {
                if (StringUtils.isNotBlank(mRemoteDeviceId)) {
                    mSeekBar.setEnabled(true);
                }
            }

        }
    }

	/**
	 * Puts the next and previous track titles into the hover texts of fast-forward and rewind.
	 * This happens only on music pages with an audio player present.
	 */
	public void updateHoverText() {
		PlayerInterface player = getCurrentPage();
		if (player != null && player instanceof MusicPlayerFragment) {

			IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);

			if (audioPlayer == null) {
				if (LOG_LEVEL.canLog(Log.WARN)) {
					Log.w("mfl_PlayerActivity", "updateHoverText: invalid parameter (player is null)");
				}
				return;
			}

			// Under repeat-all the next song wraps around the playlist, and the previous-song call
			// gets false instead of true.
			boolean repeatAll = IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL;

			IAudioPlayer.Content nextSong = audioPlayer.getNextSong(repeatAll);

			final boolean skipToBeginningIfNeeded = true;
			IAudioPlayer.Content prevSong = audioPlayer.getPreviousSong(repeatAll ? false : skipToBeginningIfNeeded);

			// Without the reflective popup nothing is updated. A missing neighbour track clears
			// both the text view and the popup content.
			if (PlayerUtils.isJellyBeanOrLater() && ReflectionUtils.invoke(mFFButtonHoverTextView, "getHoverPopupWindow") != null) {
				if (nextSong != null) {
					mFFButtonHoverTextView.setText(nextSong.title);
					ReflectionUtils.invoke(ReflectionUtils.invoke(mFFButtonHoverTextView, "getHoverPopupWindow"), "setContent", nextSong.title);
					if (LOG_LEVEL.canLog(Log.INFO)) {
						Log.i("mfl_PlayerActivity", "updateHoverText::next Song : " + nextSong.toString());
					}
				} else {
					mFFButtonHoverTextView.setText(null);
					ReflectionUtils.invoke(ReflectionUtils.invoke(mFFButtonHoverTextView, "getHoverPopupWindow"), "setContent", "");
				}

				if (prevSong != null) {
					mRewButtonHoverTextView.setText(prevSong.title);
					ReflectionUtils.invoke(ReflectionUtils.invoke(mRewButtonHoverTextView, "getHoverPopupWindow"), "setContent", prevSong.title);
					if (LOG_LEVEL.canLog(Log.INFO)) {
						Log.i("mfl_PlayerActivity", "updateHoverText::prev Song : " + prevSong.toString());
					}
				} else {
					mRewButtonHoverTextView.setText(null);
					ReflectionUtils.invoke(ReflectionUtils.invoke(mRewButtonHoverTextView, "getHoverPopupWindow"), "setContent", "");
				}
			}
		}
	}

	/**
	 * Posts the clamping runnable on a Handler created on the calling thread, which is the UI
	 * thread from onConfigurationChanged.
	 */
	private void setCaptionUIRotation() {
		Handler mhandler = new Handler();
		mhandler.post(runnable);
	}

	/**
	 * Same bounds as the runnable's clamps. For a 400×200 layout on a 1080×1920 screen, it is out
	 * when y < 0, y ≥ 1820, x ≤ -300 or x ≥ 980.
	 */
	private boolean outOfWindowcheck(float x, float y, int winw, int winh) {
		return (y < 0) || (y >= (winh - (captionSyncLayout.getHeight()/2))) ||
			(x <= (0 - (captionSyncLayout.getWidth()*3/4))) || (x >= (winw - (captionSyncLayout.getWidth()/4)));
	}

	/////////////////////////////////////// CONTENT ADAPTER ///////////////////////////////////////

	private String getDisplayNameForCurrentRow(Cursor cursor) {
		// The name column depends on the row's media type, so the cursor must already be on the
		// wanted row.
		int mediaType = CursorUtils.getInt(cursor, "media_type");
		String displayNameColumn = PlayerUtils.getDisplayNameColumnForMediaType(mediaType);
		String currentName = CursorUtils.getString(cursor, displayNameColumn);
		return currentName;
	}

	private void updateRepeatButtonState(PlayerInterface player) {
		// Picks the repeat icon and spoken description for the page's mode.
		switch (player.getRepeatMode()) {
		case REPEAT_NONE:
			mRepeatButton.setBackgroundResource(R.drawable.music_icn_repeat_none_selector);
			mRepeatButton.setContentDescription(getResources().getString(R.string.talkback_repeat_off));
			break;
		case REPEAT_ALL:
			mRepeatButton.setBackgroundResource(R.drawable.music_icn_repeat_all_selector);
			mRepeatButton.setContentDescription(getResources().getString(R.string.talkback_repeat_all));
			break;
		case REPEAT_SINGLE:
			mRepeatButton.setBackgroundResource(R.drawable.music_icn_repeat_selector);
			mRepeatButton.setContentDescription(getResources().getString(R.string.talkback_repeat_1));
			break;
		default:
			// Any other repeat mode throws, so a new mode needs a case here.
			throw new RuntimeException("Unrecognized repeat mode " + player.getRepeatMode());
		}
	}

	private void updateShuffleButtonState(PlayerInterface player) {
		// The selected state drives the shuffle icon, and the spoken description follows it.
		mShuffleButton.setSelected(player.isShuffleOn());
		if (player.isShuffleOn()) {
			mShuffleButton.setContentDescription(getResources().getString(R.string.talkback_shuffle_on));
		} else {
			mShuffleButton.setContentDescription(getResources().getString(R.string.talkback_shuffle_off));
		}
	}

	private int getDp(int id) {
		// Returns the resource converted to whole pixels by getDimensionPixelSize. For example,
		// 24dp at density 2.0 gives 48.
		Resources resources = getResources();
		return resources.getDimensionPixelSize(id);
	}

	// -9999 leaves the width or height unchanged
	private void setlp (int id, int w, int h)
	{
		// Reads, changes and re-sets the layout params so the view is laid out again. The view
		// must exist in the current layout.
		View v = findViewById(id);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if ( w != -9999 ) {
			lp.width = w;
		}
		if ( h != -9999 ) {
			lp.height = h;
		}
		v.setLayoutParams(lp);
	}

	public static boolean isMirroringConnected() {
		// Reads a system property, defaulting to "disconnected". Only a case-insensitive
		// "connected" counts as mirroring.
		return SystemProperties.get("wlan.wfd.status", "disconnected").equalsIgnoreCase("connected");
	}

	public boolean isBluetoothHeadsetConnected() {
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Reports the A2DP audio route as the headset state.
		if (mAudioManager.isBluetoothA2dpOn()) {
			Log.v("mfl_PlayerActivity", "Bluetooth headset is connected!");
			return true;
		}
		return false;
	}

	/**
	 * Syncs the page to the playing item if asked, detects presentation displays, registers the
	 * local receiver and display listener, runs the swipe help fade, and after 200 ms reports the
	 * full-screen state to the notification mini player. It ends by registering the rotation
	 * observer.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mainHandler.resume();

		Log.d("mfl_PlayerActivity", "PlayerActivity.syncDisplayedPageOnResume::" + syncDisplayedPageOnResume);

		if (syncDisplayedPageOnResume) {
			// The request is used once. A background-player launch follows the audio player's
			// playlist index.
			syncDisplayedPageOnResume = false;
			IAudioPlayer player = ServiceLocator.get(AudioPlayer.class);
			if (player != null) {
				if (isLaunchFromBGP()) {
					int playlistIndex = player.getPlaylistIndex();
					if (playlistIndex != IAudioPlayer.INVALID_PLAYLIST_INDEX) {
						syncDisplayedPageWithCurrentPlaylistItem(playlistIndex);
					}
				} else {
					PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
					if (currentPlayer != null) {
						// Video (2) and photo (0) pages sync to their own index. Other types use
						// the audio player's playlist index when it is valid.
						if (currentPlayer.getType() == 2 || currentPlayer.getType() == 0 ) {
							// for these player types the fragment's own index is used
							int currentIndex = currentPlayer.getCurrentIndex();
							syncDisplayedPageWithCurrentPlaylistItem(currentIndex);
						} else {
							int playlistIndex = player.getPlaylistIndex();
							if (playlistIndex != IAudioPlayer.INVALID_PLAYLIST_INDEX) {
								syncDisplayedPageWithCurrentPlaylistItem(playlistIndex);
							}
						}
					}
				}
			} else {
				Log.w("mfl_PlayerActivity", "onResume: No audio player found!");
			}
		}

		if (PlayerUtils.isKitKatOrLater()) {
			mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		}

		if (mDisplayManager != null) {
			// Any presentation display sets connectedHdmi. This path never clears it.
			Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
			if (displays.length > 0) {
				connectedHdmi = true;
			}
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");
		filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
		filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET");
		filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET");
		filter.addAction("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_DONE");
		filter.addAction("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_POPUP");

		// register local broadcast receiver
		final LocalBroadcastManager localBroadcaster = ServiceLocator.get(LocalBroadcastManager.class);
		// Unregistered in onPause, so local broadcasts only arrive while the activity is resumed.
		localBroadcaster.registerReceiver(mLocalReceiver, filter);

		final IntentFilter connectFilter = new IntentFilter();

		if (mDisplayManager != null) {
                        // Registered on each resume and unregistered only in onDestroy.
                        mDisplayManager.registerDisplayListener(mDisplayListener, null);
                }

		if (mDoToast) {
			// The help layout stays for 1.5 s, fades out over 0.5 s, is hidden, and clears
			// mDoToast so it is not shown again.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(500);
			anim.setStartOffset(1500);
			final View view = findViewById(R.id.swipe_help_layout);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					mDoToast = false;
				}

				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationStart(Animation animation) { }
			});
			view.setVisibility(View.VISIBLE);
			view.startAnimation(anim);
		}

		final PlayerInterface player = getCurrentPage();

		// Closes the preparing dialog if its minimum display time has passed.
		hideDLNAPreparing();

		// Tablet music pages are laid out and transformed again.
		if ((player instanceof MusicPlayerFragment) && isTablet) {
			mViewPager.forceLayout();
			mViewPager.transformPage();
		}

		// Local playback always gets an enabled seek bar on resume.
		if (StringUtils.isBlank(mRemoteDeviceId)) {
			mSeekBar.setEnabled(true);
		}

		Handler delay200 = new Handler();
		delay200.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Mode 0: the full-screen state is reported for remote playback, when the mini
				// player is not displayed, with no page, or on a music page. Otherwise it is
				// skipped for photo and image pages.
				if (getPlayerMode() == 0) {
					PlayerInterface currentPage = PlayerActivity.this.getCurrentPage();					
					if (currentPage == null)
						Log.d("mfl_PlayerActivity", "currentPage is null ");
					if (StringUtils
							.isNotBlank(PlayerActivity.this.getRemoteDeviceId())
							|| !ServiceLocator.get(NotificationMiniPlayer.class)
									.isDisplayed() || currentPage == null
							|| currentPage instanceof MusicPlayerFragment)
						ServiceLocator
								.get(NotificationMiniPlayer.class)
								.setFullScreenPlayerState(true,
										PlayerActivity.this.getRemoteDeviceId(),
										mPlayerMode);
					else
						Log.d("mfl_PlayerActivity", "into photo or image so notification not appear");
				} else if (getPlayerMode() == 1) {
					// Mode 1 reports the full-screen state only for remote playback.
					if (StringUtils.isNotEmpty(PlayerActivity.this.getRemoteDeviceId()))
						ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(true,
								PlayerActivity.this.getRemoteDeviceId(), mPlayerMode);
				}
			}
		}, 200);

		// Reads the auto-rotate setting before the observer starts watching it.
		updateScreenRotate();

		registerContentObserver();
	}

	@Override
	protected void onPause() {
		// Stops local broadcasts, pauses the posting handler, hides the controls and the rotation
		// observer, and remembers whether a page sync is needed on resume.
		super.onPause();
		final LocalBroadcastManager localBroadcaster = ServiceLocator.get(LocalBroadcastManager.class);
		localBroadcaster.unregisterReceiver(mLocalReceiver);

		mainHandler.pause();

		// hide the volume and playlist controls
		showControls(getCurrentPage(), false);

		IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
		PlayerInterface currentPlayer = getCurrentPage();

		// Audio still playing, or a photo page current, requests a page sync on the next resume.
		if ((audioPlayer != null && !audioPlayer.isPaused()) || (currentPlayer != null && currentPlayer.getType() == 0)) {
			/* if audio is playing when we go to the background, we need to
			 * sync the display update them when we resume.
			 */
			syncDisplayedPageOnResume = true;
		}

		// unregister content observer
        unregisterContentObserver();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset UIContext
        ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId = -1;
        ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition = 0;
        // The stored app-in-app intent is started as a service only now that the activity is being
        // destroyed.
        if(null != mOnDestroyPIPLaunchIntent) {
            startService(mOnDestroyPIPLaunchIntent);
            mOnDestroyPIPLaunchIntent = null;
        }

        // The adapter is deregistered before it is destroyed, so no callback reaches this activity
        // afterwards.
        if (contentAdapter != null) {
            contentAdapter.deregisterListener(this);
            contentAdapter.destroy();
            contentAdapter = null;
        }

        mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
        mMessageHandler.removeMessages(MSG_HIDE_VOLUME);

        NotificationMiniPlayer notiMiniPlayer = ServiceLocator.get(NotificationMiniPlayer.class);
        IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
        // A displayed mini player is shown again if audio keeps playing after the full-screen
        // player closes.
        if( notiMiniPlayer != null 
         && notiMiniPlayer.isDisplayed() 
         && audioplayer != null 
         && audioplayer.isPlaying() ) {
        	notiMiniPlayer.showPlayer();
        }

        if (mDisplayManager != null) {
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
         }

        long memNow = Runtime.getRuntime().totalMemory();
        Log.i("INFO", "checkMemory totalMem=" + memNow);
        // Runtime.totalMemory is the heap the runtime currently holds. Above 50,000,000 bytes, the
        // image loader's memory cache is cleared.
        if (memNow > 50000000L) {
            CloudGatewayImageLoaderSingleton.clearMemCache();
        }

        unregisterReceiver(bluetoothHeadsetPlugBroadcastReceiver);
 
        // Removes the image cache directory created in onCreate.
        PhotoPlayerFragment.deleteOriginalImageCacheDir();
    }


	/**
	 * Resumes adapter notifications and reinstalls the pager adapter dropped in onStop. It
	 * refreshes lockMode from the selected row unless the lock flow started, and registers the
	 * headset receiver.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Must run first. A locked row without bypass starts the clean-thumb flow here.
		boolean isRequireShowLockBypass = checkLockPermission();

		if (contentAdapter != null) {
			// True means changes arrived while paused, so the data is reloaded before the pager
			// adapter is set up.
			boolean changeNotificationsPaused = contentAdapter.resumeDataSetChangedNotifications(this);
			if (!isRequireShowLockBypass) {
				if (changeNotificationsPaused) {
					// the change notifications were paused, but the had changed. We need to refresh it
					contentAdapter.loadData();
					setupPagerAdapter();

				} else if (contentAdapter.isDataLoaded()) {
					// With data already loaded, the pager is pointed at the selected row and the
					// adapter is set up.
					mViewPager.setCurrentItem(contentAdapter.getSingleSelectedRow());
					setupPagerAdapter();
				}

				if (contentAdapter.getSingleSelectedRow() > -1 && contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
					// A locked row switches lockMode to UNLOCK and shows the unlock icon. Any
					// other value selects LOCK and leaves the icon unchanged.
					if (CursorUtils.getInt(contentAdapter, "is_lock") == 1) {
						lockMode = SafeLockActivityManager.UNLOCK;
						mLockImageButton.setImageDrawable(getResources().getDrawable(R.drawable.detail_icon_unlock_selector));
					} else {
						lockMode = SafeLockActivityManager.LOCK;
					}
				}
			} else {
				if(changeNotificationsPaused) {
					// the change notifications were paused, but the had changed. We need to refresh it
					contentAdapter.loadData();
					setupPagerAdapter();

				} else if(contentAdapter.isDataLoaded()) {
					mViewPager.setCurrentItem(contentAdapter.getSingleSelectedRow());
					setupPagerAdapter();
				}
			}
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Unregistered in onStop. The plug broadcast is sticky, so the current state is delivered
		// right after this call.
		registerReceiver(headsetPlugBroadcastReceiver, filter);
    }

	/**
	 * Returns true and starts the clean-thumb lock flow when lock bypass is off and the selected
	 * row has is_lock 1. Otherwise it returns false and changes nothing.
	 */
	private boolean checkLockPermission() {
		boolean isRequireShowLockBypass = false;
        if (contentAdapter != null) {
        	if (!SafeLockKeyManager.getInstance(this).getBypassForLock()) {
		        if (contentAdapter.getSingleSelectedRow() > -1 && contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
		            if(CursorUtils.getInt(contentAdapter, "is_lock") == 1) {
		            	isRequireShowLockBypass = true;
		            	onSafeLockAction(true);
		            }
		        }
        	} 
        }
        return isRequireShowLockBypass;
	}

	/**
	 * Creates the pager adapter only when none exists, which is again the case after each onStop.
	 * The adapter also serves as the page change listener.
	 */
	private void setupPagerAdapter() {
		if (mPagerAdapter == null) {
			this.mPagerAdapter = new PlayerFragmentAdapter(getSupportFragmentManager(), this);
			try {
				mViewPager.setAdapter(this.mPagerAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mViewPager.setOnPageChangeListener(mPagerAdapter);
		}
	}

	/**
	 * Sets the photo screen's storage icon, shows save only for non-local sources, and greys out
	 * actions while the selected row is loading. A playing video on the selected page is paused
	 * first.
	 */
	public void setDetailViewerActionIcons() {
		boolean isLocalDevice = false;
        mStorageIcon = (ImageView) findViewById(R.id.player_storage_icon);
		if (mStorageIcon != null) {
			PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
			if (currentPlayer != null) {
				if (currentPlayer.getPageSelectedState() == 1) { // page state == selected
					if (isVideoPlayerType(currentPlayer.getType())) {
						if (currentPlayer.isPlaying()) {
							pausedForPopup = true;
							currentPlayer.pause();
						}
					}
				}
			}

			IDevice sourceDevice = dataModel.getDeviceById(getSourceDeviceId());
			BitmapDrawable iconBitmap;
			if (sourceDevice != null) {

				String displayName = sourceDevice.getDisplayName();

				// A source whose display name matches one of three fixed cloud storage names gets
				// that storage's icon. Any other name gets the device icon and counts as local,
				// which hides the save button.
				if( displayName.equals("Dropbox")) {
					iconBitmap = (BitmapDrawable)getResources().getDrawable(R.drawable.default_icon_dropbox);
				} else if (displayName.equals("OneDrive")) {
					iconBitmap = (BitmapDrawable)getResources().getDrawable(R.drawable.default_icon_onedrive);
				} else if (displayName.equals("Google Drive")) {
					iconBitmap = (BitmapDrawable)getResources().getDrawable(R.drawable.default_icon_gdrive);
				} else {
					iconBitmap = (BitmapDrawable)getResources().getDrawable(R.drawable.default_icon_device);
					isLocalDevice = true;
				}

				mStorageIcon.setImageDrawable(iconBitmap);
			}

			if (isLocalDevice) {
				mSaveImageButton.setVisibility(View.GONE);
			} else {
				mSaveImageButton.setVisibility(View.VISIBLE);
			}
		}

		int isLoading = -1;
		if ((contentAdapter.getSingleSelectedRow() > -1) && 
				 contentAdapter.moveToPosition(getContentAdapter().getSingleSelectedRow())) {
			isLoading = CursorUtils.getInt(contentAdapter, "is_loading");
			Log.d("mfl_PlayerActivity", "isLoading Check");
		}
		
		Log.d("mfl_PlayerActivity", "isLoading:" + isLoading + " // " + mTitleLabel.getText().toString());
		// is_loading above 0 greys lock and delete to 37% alpha, and 1 also greys share and save.
		// For example, 2 leaves share and save as they were. Zero, negative or no row (-1) enables
		// all four.
		if (isLoading > 0) {
			if (isLoading == 1) {
				mShareImageButton.setAlpha(0.37f);
				mShareImageButton.setEnabled(false);
				mSaveImageButton.setAlpha(0.37f);
				mSaveImageButton.setEnabled(false);
			}
			mLockImageButton.setAlpha(0.37f);
			mLockImageButton.setEnabled(false);
			mDeleteImageButton.setAlpha(0.37f);
			mDeleteImageButton.setEnabled(false);
		} else {
			mShareImageButton.setAlpha(1.0f);
			mShareImageButton.setEnabled(true);
			mSaveImageButton.setAlpha(1.0f);
			mSaveImageButton.setEnabled(true);
			mLockImageButton.setAlpha(1.0f);
			mLockImageButton.setEnabled(true);
			mDeleteImageButton.setAlpha(1.0f);
			mDeleteImageButton.setEnabled(true);
		}
	}

	PlayerInterface.SelectionReason getAndClearSelectionReason() {
		// One-shot: the next page change sees the reason once, and later reads get null.
		PlayerInterface.SelectionReason result = mSelectionReason;
		mSelectionReason = null;
		return result;
	}

	public void setPagerSwitching(boolean pagerSwitching) {
		// Acts only on a change of state. Ending a switch with a deferred change issues exactly
		// one loadData.
		if (pagerSwitching != mPagerSwitching) {
			if (!pagerSwitching && mDataChangedWhilePageSwitching) {
				mDataChangedWhilePageSwitching = false;
				contentAdapter.loadData();
			}
			mPagerSwitching = pagerSwitching;
		}
	}

	@Override
	protected void onStop() {
		// Detaches the pager adapter and drops it, pauses adapter notifications, and tells the
		// mini player that full screen ended unless restartActivity is relaunching.
		super.onStop();
		if (contentAdapter != null) {
			contentAdapter.pauseDataSetChangedNotifications(this);
		}
		if (mViewPager != null) {
			// Clearing the adapter releases the pages, so getCurrentPage returns null until
			// onStart or onDataLoaded sets up a new adapter.
			mViewPager.setAdapter(null);
			mViewPager.setOnPageChangeListener(null);
		}

		mPagerAdapter = null;

		// full screen player is being stopped
		// notification mini player available
		if (!isActivityFinished) {
			ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(
					false, getRemoteDeviceId(), mPlayerMode);
		}
		pausedForPopup = false;

		// Balances the registration in onStart.
		unregisterReceiver(headsetPlugBroadcastReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The adapter is stored only when present. onCreate prefers the saved one over the
		// intent's.
		super.onSaveInstanceState(outState);
		outState.putBoolean("FIRST_PAGE", firstEntry);
		if(null != contentAdapter) {
			outState.putParcelable("CONTENT_ADAPTER", contentAdapter);
		}
	}

	@Override
	public void onBackPressed() {
		// The selected page gets its back handling before the activity finishes.
		PlayerFragment fragment = (PlayerFragment)getCurrentPage();
		if(null != fragment && fragment.getPageSelectedState() == 1) // page state == selected
			fragment.onBackPressed();

		// Finishes before calling super, which also finishes the activity.
		exitToBackKeyTarget();
		super.onBackPressed();
	}

	private void jumpto(int pos) {
		// pos indexes mLocatorList. An absent device that is not web storage only gets a notice
		// dialog; otherwise the player jumps to that device's content list.
		MediaLocator target = null;
		if (mLocatorList.size() > 0) {
				target = mLocatorList.get(pos);

			if (target != null) {
				IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
				IDevice dev = model.getDeviceById(target.deviceId);
				if (dev != null) {
					if(!dev.isPresence() && !dev.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
						//Show a dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.common_popup_notification))
						.setMessage(R.string.home_noti_check_connection)
						.setPositiveButton(getString(R.string.common_popup_confirm), null);

						AlertDialog alertDialog = builder.create();
						alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface dialog) {
								Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
								Button negative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									if(null == positive) {
									}
									if(null == negative) {
									}
								}
							}
						});
				       	alertDialog.show();
	    			} else {
				        // Jump to contentlist activity to show contents of the selected device
				        gotoContentList(target.deviceId, target.mediaType);
	    			}
				}
			}
		}
	}

	/**
	 * Reads the selected row's media type and device id. The all-devices view keeps device id -1
	 * and media type 0 when no row is selected.
	 */
	private void gotoContentList(boolean bAllDeviceView) {
		int mediaType = 0;
		int deviceId = -1;
		if ((contentAdapter.getSingleSelectedRow() > -1) && 
				contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
			
			mediaType = CursorUtils.getInt(contentAdapter, "media_type");
			if(bAllDeviceView == false) {
				deviceId = CursorUtils.getInt(contentAdapter, "device_id");
			}
		}
		gotoContentList(deviceId, mediaType);
	}

	private void gotoContentList(int deviceId, int mediaType) {
		// Does nothing unless the device id resolves to a device. Otherwise it opens the contents
		// screen by explicit component in a new task, clearing activities above it, and finishes
		// this player.
		IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
		IDevice dev = model.getDeviceById(deviceId);

		if (dev != null) {
	        // Jump to contentlist activity to show contents of the selected device
			Intent myIntent = new Intent();
			myIntent.setClassName("com.samsung.android.cloudmanager", "application.com.bridatix.asp.ui.ContentsActivity");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			String mediaTypeString = PlayerUtils.getJumpToMediaTypeFromAspMediaIdType(mediaType);
			
			myIntent.putExtra("INTENT_DEVICE_ID", dev.getId());
			myIntent.putExtra("jumpto_mediaType", mediaTypeString);

			startActivity(myIntent);

			finish();
		}
	}

	public ArrayList<MediaLocator> getLocatorList() {
		return mLocatorList;
	}

	protected void addLocator(MediaLocator device) {
		// Ignores ids of 0 or below, including the -1 that MediaLocator uses for unknown devices,
		// and skips duplicates. For example, adding devices 3, 3, 7 keeps two entries.
		boolean add = true;
		if(device.deviceId > 0) {
			for (MediaLocator owner : mLocatorList) {
				if (owner.deviceId == device.deviceId) {
					add = false;
					break;
				}
			}
			if (add) {
				mLocatorList.add(device);
			}
		}
	}

	private void showJumpToList() {
		// Runs on the UI thread and creates a fresh dialog each time. isShow marks it for
		// re-showing after rotation.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        popup = new JumpToDeviceListDialog();
		        popup.show(getFragmentManager(), "jupmto_dialog");
				popup.isShow = true;
			}
		});
	}

	public static int getIconByType(CloudGatewayDevicePhysicalType physicalType) {
		// Null or unlisted types fall back to the phone icon.
		int icon = R.drawable.player_option_phone_selector;

		if(null != physicalType) {
			switch(physicalType) {
			case PC:
				icon = R.drawable.player_option_lap_selector;
				break;
			case DEVICE_TAB:
				icon = R.drawable.player_option_tab_selector;
				break;
			case BLURAY:
				icon = R.drawable.player_option_bluray_selector;
				break;
			case CAMERA:
				icon = R.drawable.player_option_cam_selector;
				break;
			case SPC:
				icon = R.drawable.player_option_homesync_selector;
				break;
			default:
				icon = R.drawable.player_option_phone_selector;
				break;
			}
		}

		return icon;
	}

	public boolean isVideoPlaying() {
		return mVideoPlaying;
	}

	public void setVideoPlaying(boolean playing) {
		mVideoPlaying = playing;
	}

	public void handleNextTrack() {
		// Acts only in video select mode on the selected page. It forces a local player start
		// before asking the page for the next track.
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d( "mfl_PlayerActivity", "Enter handleNextTrack()" );
		}

		if (mIsVideoSelectMode) { // Handle only in case of 'select' mode
			PlayerInterface player = getCurrentPage();
			if (player != null) {
				if (player.getPageSelectedState() == 1) { // page state == selected
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d( "mfl_PlayerActivity", "Selection Mode. Checking for next video ...");
					}
					setForceLocalPlayerStart(true);
					player.handleNextTrack();
				}
			}
		}
	}

	protected boolean isSeekbarPressed()
	{
		return mSeekBarPressed;
	}

	protected void setSeekbarPressed(boolean isPressed)
	{
		mSeekBarPressed = isPressed;
	}

	public int getStartPosition() {
		return mStartPosition;
	}

	public void setStartPosition(int mStartPosition) {
		this.mStartPosition = mStartPosition;
	}

	/**
	 * The remote id accessors synchronize on the activity, so other threads read a consistent
	 * value.
	 */
	public synchronized String getRemoteDeviceId() {
		return mRemoteDeviceId;
	}

	public synchronized void setRemoteDeviceId(String mRemoteDeviceId) {
		this.mRemoteDeviceId = mRemoteDeviceId;
	}


	public void hideDLNAPreparing() {
		// Keeps the dialog until its timeout time. Dismissing a dialog whose window is already
		// gone throws IllegalArgumentException, which is ignored so the fields are still reset.
		if (mDLNAPreparingDialog != null && System.currentTimeMillis() >= mDLNAPreparingTimeout) {
			if(mDLNAPreparingDialog.isShowing()) {
				try {
					mDLNAPreparingDialog.dismiss();
				} catch(IllegalArgumentException e) {
					// ignored
				}
			}
			mDLNAPreparingDialog = null;
			mDLNAPreparingTimeout = 0;
		}
	}

	private void syncDisplayedPageWithCurrentPlaylistItem(int currentIndex) {
		// Background-player launch: sets up the adapter if needed and moves the pager without a
		// mode or bounds check.
		if (isLaunchFromBGP()) {
			if (mPagerAdapter == null) {
				setupPagerAdapter();
			}
			Log.d("mfl_PlayerActivity", "syncDisplayedPageWithCurrentPlaylistItem : current Item =  "
					+ mViewPager.getCurrentItem() + " playlistIndex = " + currentIndex);
			if (currentIndex == 0) {
                mViewPager.setCurrentItem(currentIndex, false);
			}
			mViewPager.setCurrentItem(currentIndex, true);
		} else {
			PlayerFragment currentPlayerFragment = (PlayerFragment) getCurrentPage();

			if (currentPlayerFragment != null) {
				// Otherwise it needs a current page and mode 0, and ignores indexes outside
				// 0..count-1. For example, with 10 pages an index of 10 is dropped.
				if (mPlayerMode != 0) {
					return;
				}

				int size = mViewPager.getAdapter().getCount();

				if (currentIndex >= 0 && currentIndex < size) {
					Log.d("mfl_PlayerActivity", "syncDisplayedPageWithCurrentPlaylistItem: current Item: "
							+ mViewPager.getCurrentItem());
					// Index 0 is first set without animation, then the animated call follows with
					// the same index.
					if (currentIndex == 0) {
						mViewPager.setCurrentItem(currentIndex, false);
					}
					mViewPager.setCurrentItem(currentIndex, true);
				}
			}
		}
	}

	/**
	 * Synchronized on the activity, like the remote id accessors.
	 */
	public synchronized boolean getForceLocalPlayerStart() {
		return mForceLocalPlayerStart;
	}

	public synchronized void setForceLocalPlayerStart(
			boolean mForceLocalPlayerStart) {
		this.mForceLocalPlayerStart = mForceLocalPlayerStart;
	}

	protected boolean isLaunchFromBGP() {
		Log.d("mfl_PlayerActivity", "isLaunchFromBGP : " + mLaunchFromBGP);
		return mLaunchFromBGP;
	}

	protected void setLaunchFromBGP(boolean mLaunchFromBGP) {
		Log.d("mfl_PlayerActivity",
				"setLaunchFromBGP : " + mLaunchFromBGP);
		this.mLaunchFromBGP = mLaunchFromBGP;
	}

	protected boolean isLaunchFromAllcontentList() {
		Log.d("mfl_PlayerActivity",
				"isLaunchFromAllcontentList : " + mLaunchingActivity);
		return mLaunchingActivity == PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST;
	}

	boolean showDoNotShowAgainDialog(DoNotShowAgainDialog.DoNotShowAgainDialogListener listener, final String showDialogPreferenceKey, final int titleId, final String message, final String adddedPageKey, int infoCNO) {
		// The listener receives this dialog's clicks and is dropped on dismiss. A null from
		// tryNewInstance means no dialog is shown and false is returned.
		this.doNotShowAgainListener = listener;
		final DoNotShowAgainDialog dialog = DoNotShowAgainDialog.tryNewInstance(this, showDialogPreferenceKey, titleId, message, infoCNO);
		if (dialog == null) {
			return false;
		} else {
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(dialog, adddedPageKey);
			// commitAllowingStateLoss lets the dialog be added even after the state has been
			// saved.
			fragmentTransaction.commitAllowingStateLoss();
			return true;
		}
	}

	@Override
	public void onDoNotShowAgainDialogPositiveClick(DialogInterface dialog, int whichButton, boolean doNotShowAgainChecked) {
		// The clicks are forwarded only while a listener is set.
		if (doNotShowAgainListener != null) {
			doNotShowAgainListener.onDoNotShowAgainDialogPositiveClick(dialog, whichButton, doNotShowAgainChecked);
		}
	}

	@Override
	public void onDoNotShowAgainDialogNegativeClick(DialogInterface dialog, int whichButton) {
		if (doNotShowAgainListener != null) {
			doNotShowAgainListener.onDoNotShowAgainDialogNegativeClick(dialog, whichButton);
		}
	}

	@Override
	public void onDoNotShowAgainDialogDismiss(DialogInterface dialog) {
		if (doNotShowAgainListener != null) {
			doNotShowAgainListener.onDoNotShowAgainDialogDismiss(dialog);
		}
		// Dropped after dismiss, so a later dialog needs a new listener.
		doNotShowAgainListener = null;
	}

	/**
	 * Shows or hides the player controls for the given page.
	 * Shown controls are hidden again after a delay.
	 *
	 * @param page
	 * @param isShow
	 * @return true if the page is the currently selected page.
	 */
	public boolean showControls(PlayerInterface page, boolean isShow) {
		// Acts only for the selected page and returns true for it, even when the page refuses to
		// hide.
		if (page != null && page.getPageSelectedState() == 1) {
			boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

			if (isShow) {
				findViewById(R.id.player_top_controls_layout).setVisibility(View.VISIBLE);
				int pt = page.getType();
				// Types other than 0 and 4 show the bottom controls. Photo pages show the photo
				// action bar and lock message. Documents (4) show only the top bar.
				if (pt != 0 && pt != 4) {
					findViewById(R.id.player_bottom_controls_layout).setVisibility(View.VISIBLE);

					if (isTablet) {
						findViewById(R.id.player_middle_controls_layout).setVisibility(View.VISIBLE);
					}
				} else if (pt == 0) {
					findViewById(R.id.photo_viewer_bottom_controls_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.photo_viewer_lock_message_layout).setVisibility(View.VISIBLE);

					if (findViewById(R.id.share_control_layout) != null) {
						findViewById(R.id.share_control_layout).setVisibility(View.VISIBLE);
					}
				}
				// hide the controls again after 5 seconds
				Message msg = mMessageHandler.obtainMessage(MSG_HIDE_CONTROLS);
				// The show and hide paths share MSG_HIDE_CONTROLS, and only one can be pending, so each
				// call restarts the 5 second hide timer.
				mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
				mMessageHandler.sendMessageDelayed(msg, CONTROL_HIDE_DELAY_MS);
			} else {
				if (popup != null && popup.isVisible()) {
					popup.dismiss();
				}

				// Pages can veto hiding. Hiding also removes the tablet middle controls, shuffle
				// and repeat, and closes the volume panel.
				if (page.canHideControls()) {
					findViewById(R.id.player_top_controls_layout).setVisibility(View.GONE);
					findViewById(R.id.player_bottom_controls_layout).setVisibility(View.GONE);
					findViewById(R.id.photo_viewer_bottom_controls_layout).setVisibility(View.GONE);
					findViewById(R.id.photo_viewer_lock_message_layout).setVisibility(View.GONE);

					if (isTablet) {
						findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);

						if (page.getType() == 0) {
							if (findViewById(R.id.share_control_layout) != null) {
								findViewById(R.id.share_control_layout).setVisibility(View.GONE);
							}
						}
						mShuffleLayout.setVisibility(View.GONE);
						mRepeatLayout.setVisibility(View.GONE);
					}
					showVolumeControl(false);
				}
			}
			return true;
		}
		return false;
	}

	public boolean isShowingControl() {
		// Visibility of the top controls stands for the whole control set.
		return findViewById(R.id.player_top_controls_layout).getVisibility() == View.VISIBLE;
	}

	private void showVolumeControl(boolean isShow) {
		// Remote playback shows the up/down/mute panel and local playback the slider. Tablet music
		// pages in landscape always use the button panel.
		if (isShow) {
			mVolumeContainer.setVisibility(View.VISIBLE);
			mShowingVolumeLayout = true;
			if (StringUtils.isNotBlank(mRemoteDeviceId)) {
				mDlnaVolumeLayout.setVisibility(View.VISIBLE);
				mVolumeLayout.setVisibility(View.GONE);
			} else {
				mVolumeLayout.setVisibility(View.VISIBLE);
				mDlnaVolumeLayout.setVisibility(View.GONE);
			}
			boolean isLandscape = false;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isLandscape = true;
			}
			if (isTablet && isLandscape && mPlayerType == 1) {
				mVolumeLayout.setVisibility(View.GONE);
				mDlnaVolumeLayout.setVisibility(View.VISIBLE);
			}

			// hide the volume control again after 3 seconds
			Message msg = mMessageHandler.obtainMessage(MSG_HIDE_VOLUME);
			mMessageHandler.removeMessages(MSG_HIDE_VOLUME);
			mMessageHandler.sendMessageDelayed(msg, VOLUME_HIDE_DELAY_MS);
		} else {
			mVolumeContainer.setVisibility(View.GONE);
			mShowingVolumeLayout = false;
		}
	}

	public void delayedHideControls(PlayerInterface page, long delayTime) {
		// Replaces any pending hide with one after delayTime milliseconds. It does not check
		// whether a page is selected.
		Message msg = mMessageHandler.obtainMessage(MSG_HIDE_CONTROLS);
		mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
		mMessageHandler.sendMessageDelayed(msg, delayTime);
	}

	protected void stopHideControls() {
		// Cancels the pending hide, so the controls stay until shown again. The seek bar drag uses
		// this.
		mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
	}

	public void updateVolumeIcon(boolean isVisible) {
		// Shows or hides only the volume button, leaving the panel as it is.
		if (mVolumeButton != null) {
			if (isVisible) {
				mVolumeButton.setVisibility(View.VISIBLE);
			} else {
				mVolumeButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the title label; on phones the text is prefixed with a tab.
	 * @param title to be displayed above screen.
	 */
	public void setTitleLabel(String title) {
		if (mTitleLabel != null) {
			boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
			mTitleLabel.setText((isTablet ? "" : "\t") + title);
		}
	}

	/**
	 * Sets the artist label; on phones the text is prefixed with a tab.
	 * @param title to be displayed above screen.
	 */
	public void setArtistLabel(String title) {
		if (mArtistLabel != null) {
			boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
			mArtistLabel.setText((isTablet ? "" : "\t") + title);
		}
	}

	/**
	 * Sets the album label; on phones the text is prefixed with a tab.
	 * @param title to be displayed above screen.
	 */
	public void setAlbumLabel(String title) {
		if (mAlbumLabel != null) {
			boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
			mAlbumLabel.setText((isTablet ? "" : "\t") + title);
		}
	}

	/**
	 * Updates the play button and time label according to the playing state of the current page.
	 *
	 * @param page the page reporting its state; ignored unless it is the current page.
	 * @param playing true while playing.
	 */
	public void setPlayButton(PlayerInterface page, boolean playing) {
		// Ignored unless the page is the current one and the play button exists. Only music pages
		// (type 1) change the button's icon.
		if (page != null && page == getCurrentPage() && mPlayButton != null) {
			if (playing) {
				mPaused = false;
				if (mCurrentTimeLabel != null)
					mCurrentTimeLabel.setTextColor(0xFF70ACFF);
                if (page.getType() == 1) {
                    mPlayButton.setBackgroundResource(R.drawable.music_icn_pause_selector);
                    mPlayButton.setContentDescription(getString(R.string.music_pause));
                }
			} else {
				mPaused = true;
				if (mCurrentTimeLabel != null)
					mCurrentTimeLabel.setTextColor(0xFFf0f0f0);
                if (page.getType() == 1) {
                    mPlayButton.setBackgroundResource(R.drawable.music_icn_play_selector);
                    mPlayButton.setContentDescription(getString(R.string.music_play));
                }
			}
			// Re-runs updateLayout so the mode 1 seek controls follow the new play state.
			updateLayout(getCurrentPage());
		}
	}

	public boolean isUIPaused() {
	        return mPaused;
	}

	/**
	 * Updates the current time label only for the current page. The bar's progress is left alone.
	 */
	public void setSeekBarCurrent(PlayerInterface page, int msec) {
		if (page != null && page == getCurrentPage()) {
			setSeekBarCurrentInternal(msec);
		}
	}

	private void setSeekBarCurrentInternal(int msec) {
		if (mCurrentTimeLabel != null) {
			mCurrentTimeLabel.setText(stringForTime(msec));
		}
	}

	public void setSeekBarDuration(PlayerInterface page, int msec) {
		if (page != null && page == getCurrentPage()) {
			setSeekBarDurationInternal(msec);
		}
	}

	private void setSeekBarDurationInternal(int msec) {
		if (mDurationLabel != null) {
			if (mSeekBar != null) {
				mSeekBar.setMax(msec);
			}
			String caption = "--:--";
			// A zero duration shows "--:--". The seek bar's max is also updated, but only when the
			// duration label exists.
			if (msec != 0) {
				caption = stringForTime(msec);
			}
			mDurationLabel.setText(caption);
		}
	}

	public void updateSeekBar(PlayerInterface page, int current, int buffer, int duration) {
		// Unlike the setters above, this checks the page's selected state rather than identity.
		if (page != null && page.getPageSelectedState() == 1) {
			updateSeekBarInternal(current, buffer, duration);
		}
	}

	private void updateSeekBarInternal(int current, int buffer, int duration) {
		if (mSeekBar != null) {
			// Negative values skip their part. For example, (-1, 5000, -1) updates only the
			// buffered position.
			if (duration >= 0) {
				mSeekBar.setMax(duration);
				setSeekBarDurationInternal(duration);
			}
			if (current >= 0) {
				mSeekBar.setProgress(current);
				setSeekBarCurrentInternal(current);
			}
			if (buffer >= 0) {
				mSeekBar.setSecondaryProgress(buffer);
			}
		}
	}

	private void SetMusicSecondaryBar(SeekBar seekBar, boolean isMax) {
		// On music pages the secondary bar takes the drag progress.
		PlayerInterface page = getCurrentPage();
		if (page != null && page.getType() == 1)
			mSeekBar.setSecondaryProgress(seekBar.getProgress());
	}

	public int getSeekBarProgress() {
		// Zero before the seek bar exists. restartActivity uses this to pass the resume time.
		return (mSeekBar != null) ? mSeekBar.getProgress() : 0;
	}

	public int getSeekBarMax() {
		return (mSeekBar != null) ? mSeekBar.getMax() : 0;
	}

	public void setVideoZoomButton(PlayerInterface page, int videoScaleMode) {
		if (page != null && page != getCurrentPage())
			return;
	}

	public int getAudioVolumeLevel() {
		return (mAudioVolumeSlider != null) ? mAudioVolumeSlider.getProgress() : 0;
	}

	public static String stringForTime(int msec) {
		// Truncates to whole seconds and shows hours only when there is at least one. For example,
		// 3725000 ms gives "01:02:05" and 65000 ms gives "01:05".
		int totalSec = msec / 1000;
		int min = (totalSec / 60) % 60;
		int hour = totalSec / 3600;
		int sec = totalSec % 60;

		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, min, sec);
		} else {
			return String.format("%02d:%02d", min, sec);
		}
	}

	public boolean shouldSuppressVideoDegradedPrompt() {
		return mSuppressVideoDegradedPrompt;
	}

	public void setSuppressVideoDegradedPrompt(boolean should) {
		mSuppressVideoDegradedPrompt = should;
	}

	public Parcelable createPIPPlayerReturnContext() {
		return null;
	}

	public void launchPIPPlayer(Intent intent) {
		// Stores the intent for onDestroy, finishes, and brings the home screen forward.
		mOnDestroyPIPLaunchIntent = intent;
		exitToBackKeyTarget();

		// Move to home.
		Intent movetoMain = new Intent(Intent.ACTION_MAIN);
		movetoMain.addCategory(Intent.CATEGORY_HOME);
		movetoMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(movetoMain);
	}

	public int getInitialResumeTime() {
		return mInitialCurrentTime;
	}

	public boolean isShowedStartPauseEnabledToast() {
		return showedStartPauseEnabledToast;
	}

	public void setShowedStartPauseEnabledToast(boolean showedStartPauseEnabledToast) {
		this.showedStartPauseEnabledToast = showedStartPauseEnabledToast;
	}

	/**
	 * An empty result closes the player. Otherwise the first load positions the pager and creates
	 * its adapter, later loads re-select the row or keep the pager position, and lockMode is
	 * refreshed from the selected row.
	 */
	@Override
	public void onDataLoaded(ContentAdapter<?> adapter) {
		// If no content is left, close the player.
		int count = adapter.getCount();
		if (count == 0) {
			finish();
		} else {
			// A locked selected row without bypass starts the clean-thumb flow.
			checkLockPermission();
			if (contentAdapter != null) {
				int contentAdaptersingleselectedpos = contentAdapter.getSingleSelectedRow();
				// First load: move to the selected row, or to a stashed mCurrentIdx, which is then
				// cleared, before the adapter is created.
				if (mPagerAdapter == null) {
					if (contentAdaptersingleselectedpos >= 0) {
						mViewPager.setCurrentItem(contentAdaptersingleselectedpos, false);
					} else {
						if (mCurrentIdx >= 0) {
							mViewPager.setCurrentItem(mCurrentIdx, false);
							mCurrentIdx = -1;
						}
					}
					setupPagerAdapter();
				} else {
					if (contentAdaptersingleselectedpos >= 0) {
					    // A selected row moves the pager there without animation.
					    // setupPagerAdapter is a no-op here because an adapter exists.
					    mCurrentIdx = contentAdaptersingleselectedpos;
					    mViewPager.setCurrentItem(mCurrentIdx, false);
                        setupPagerAdapter();
                        mCurrentIdx = -1;
					} else {
					    // Without a selection the pager position is stashed when above 0, and the
					    // pages are refreshed in place.
					    int pagerFocusidx = mViewPager.getCurrentItem();
                        if (pagerFocusidx > 0) {
    						mCurrentIdx = pagerFocusidx;
                        }
                        mPagerAdapter.notifyDataSetChanged();
					}
				}

				// update the lock mode of the selected file
				if (contentAdapter.getSingleSelectedRow() > -1) {
					// An unlocked row sets LOCK but does not restore the lock icon here.
					if (contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
						int islock = CursorUtils.getInt(contentAdapter, "is_lock");
						if (islock == 1) {
							lockMode = SafeLockActivityManager.UNLOCK;
							mLockImageButton.setImageResource(R.drawable.detail_icon_unlock_nor);
						} else {
							lockMode = SafeLockActivityManager.LOCK;
						}
					}
				}
			}
		}

	}

	@Override
	public void onLoadFailed(ContentAdapter<?> adapter) {
	}

	public void setFirstEntry(boolean entry) {
		firstEntry = entry;
	}

	public boolean getFirstEntry() {
		return firstEntry;
	}

	/**
	 * Reloads the ContentAdapter data when it has changed, or marks the change
	 * for later while the pager is switching pages.
	 *
	 * @param adapter
	 */
	@Override
	public void onDataSetChanged(ContentAdapter<?> adapter) {
		// The deferred reload is issued later by setPagerSwitching(false).
		if (!mPagerSwitching) {
			if (contentAdapter != null) {
				contentAdapter.loadData();
			}
		} else {
			mDataChangedWhilePageSwitching = true;
		}
	}

	@Override
	public void onDataSetInvalidated(ContentAdapter<?> adapter) {
		// Only an existing pager adapter is told that its data is invalid.
		if (mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetInvalidated();
		}
	}

	public int getPlayerMode() {
		return mPlayerMode;
	}

	private boolean isVideoPlayerType(int type) {
		// Types 2 and 3 count as video for pausing and for the lock button.
		return type == 2 || type == 3;
	}

	private void registerContentObserver() {
	    // Watches the accelerometer-rotation setting. A second call before unregistering keeps the
	    // existing observer.
	    aspLog("registerContentObserver");
		if (mRotationObserver == null) {
			// The Handler is created on the UI thread in onResume, so onChange updates the
			// rotation state and layout there.
			mRotationObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
				    aspLog("registerContentObserver onChange()");
					updateScreenRotate();
					updateLayout(getCurrentPage());
				}
			};
			ContentResolver cr = getContentResolver();
			Uri tmp = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
			cr.registerContentObserver(tmp, false, mRotationObserver);
			aspLog("registerContentObserver - mRotationObserver is now registered");
		} else {
		        aspLog("registerContentObserver - mRotationObserver already exists");
		}
	}

	private void unregisterContentObserver() {
	    // Unregisters and nulls the observer, so the next onResume registers a fresh one.
	    aspLog("unregisterContentObserver");
		ContentResolver cr = getContentResolver();
		if (cr != null) {
			if (mRotationObserver != null) {
				cr.unregisterContentObserver(mRotationObserver);
				mRotationObserver = null;
				aspLog("unregisterContentObserver - mObserver is now unregistered");
			}
		}
	}

    private void updateScreenRotate() {
        // Auto-rotate on (1) clears any orientation the rotate button requested. Off leaves the
        // requested orientation as it is and marks the screen as locked.
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            mScreenRotateLocked = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            mScreenRotateLocked = true;
        }

    }

	public void setSeekBarDrawable(LayerDrawable ldd, Drawable thumb) {
		// For each layer id of the current progress drawable, the layer with the same id in ldd
		// takes that layer's bounds. ldd must contain every id, or findDrawableByLayerId returns
		// null. The thumb is then replaced.
		LayerDrawable bd = (LayerDrawable) mSeekBar.getProgressDrawable();

		final int N = bd.getNumberOfLayers();
		Rect bound;
		Drawable[] outDrawable = new Drawable[N];
		Drawable d;
		int id;
		for (int i = 0; i < N; i++) {
			id = bd.getId(i);
			d = bd.findDrawableByLayerId(id);
			bound = d.getBounds();
			outDrawable[i] = ldd.findDrawableByLayerId(id);
			outDrawable[i].setBounds(bound);
		}
		LayerDrawable newbd = new LayerDrawable(outDrawable);
		for (int i = 0; i < N; i++) {
			id = bd.getId(i);
			newbd.setId(i, id);
		}
		mSeekBar.setThumb(thumb);
	}

	@Override
	public void onDialogResult(int requestCode, int result, Bundle bundle) {
		if (R.string.dlna_device_list_no_wifi == requestCode) {
			if (result == DialogInterface.BUTTON_POSITIVE) {
				// Positive answer: request a page sync on return and open the system network
				// picker.
				syncDisplayedPageOnResume = true;
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
		} else if (R.string.battery_low == requestCode) {
			// Any result of the low-battery dialog clears the guard and leaves the player.
			islowBatteryPopupRunning = false;
			onBackPressed();
		} else if (1 == requestCode) {
			if (bundle != null && bundle.getBoolean("restartApp")) {
				setRemoteDeviceId(null);
				restartActivity(null);
			}
		} else if (R.string.popup_sign_in_samsung_account == requestCode) {
			if (result == DialogInterface.BUTTON_POSITIVE) {
				boolean requestTumbnail = false;
				if (bundle != null) {
					requestTumbnail = bundle.getBoolean("requestCleanThumb");
				}
				onSafeLockAction(requestTumbnail);
			}
		}
	}

	public boolean isPausedForPopup() {
		// True once a share or action icon paused a playing video, until onStop.
		return pausedForPopup;
	}

	public PlayerViewPager getmViewPager() {
		return mViewPager;
	}

    /**
     * Contract every pager page implements. The activity forwards control events to it and reads
     * type and selected state to lay out the shared controls.
     */
    public interface PlayerInterface {
        /**
         * Selected state 1 is the only state that receives control events.
         */
        public int  PAGE_UNSELECTED = 0;
        public int  PAGE_SELECTED = 1;

        /**
         * Page types that updateLayout and showControls switch on.
         */
        public int  PLAYER_TYPE_PHOTO = 0;
        public int PLAYER_TYPE_MUSIC = 1;
        public int PLAYER_TYPE_VIDEO = 2;
        public int PLAYER_TYPE_DLNA_VIDEO = 3;
        public int PLAYER_TYPE_DOCUMENT = 4;

        public boolean shouldHandleHeadsetChange();
        public void onAudioBecomingNoisy();

        public void onPageOffscreen();
        public void onPageScrolled(float b, int c);
        public void onPageSelected(PlayerInterface player, SelectionReason reason);
        public void onPageUnselected();
        public void onPageSettled();

        public int getCurrentIndex();
        public int getType();
        public void setCursorIndex(int index);
        public int getPageSelectedState();
        public void onVolumeUp();
        public void onVolumeDown();
        public void onVolumeSet(int volume);
        public void onRepeatPressed();
        public IAudioPlayer.RepeatMode getRepeatMode();
        public void onShufflePressed();
        public void pause();
        public void resume();
        public boolean isPaused();
        public boolean isPlaying();
        public void stop();
        public void loadLockContentTurnOn();

        public boolean isShuffleOn();

        public void initialize(int playertype, boolean initialDisplayControl, int currentIndex, int pagePosition);

        public boolean onBackPressed();
        public void close();

        public void handlePlayButton();
        public void handleNextTrack();
        public void handleRewind(RepeatingOnTouchListener.HoldEventType eventType, int repeatCount);
        public void handleFastForward(RepeatingOnTouchListener.HoldEventType eventType, int repeatCount);
        public void handlePrevTrack();
        public void handleSeekBarChange(int progress);
        public boolean isDlnaMuted();
        public void setDlnaMuted(boolean mute);

        public void handleVideoAppInAppButton();
        public void handleVideoZoomButton();

        public void stopPlayingFilesToBeDeleted(IDevice device, String files);

        public boolean canHideControls();

        /**
         * Set by selectNextPage and selectPrevPage, then read once through
         * getAndClearSelectionReason.
         */
        public enum SelectionReason {
            UNKNOWN,
            CHANGE_TRACK_CLICKED,
            USER_SCROLLED_PAGE
        }
    }

    public View getMenuButton() {
        return mPlayer_menu_button;
    }

    public View getPlayerButton() {
        return mPlayButton;
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    public boolean getSyncLocalVolume() {
        return shouldSyncLocalVolume;
    }

    public void setSyncLocalVolume() {
        // Same as syncLocalVolume but public. During remote playback it does nothing.
        if (StringUtils.isEmpty(mRemoteDeviceId)) {
            final AudioManager audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            setVolumeBarCurrent(currentVolume);

            shouldSyncLocalVolume = false;
        }
    }

    public void displayVolumeControl(boolean visible) {
        // Shows the container and restarts the 3-second timer without choosing between the local
        // and remote panels, unlike showVolumeControl.
        if (visible) {
            mVolumeContainer.setVisibility(View.VISIBLE);
            mShowingVolumeLayout = true;
            Message msg = mMessageHandler.obtainMessage(MSG_HIDE_VOLUME);
            mMessageHandler.removeMessages(MSG_HIDE_VOLUME);
            mMessageHandler.sendMessageDelayed(msg, VOLUME_HIDE_DELAY_MS);
        } else {
            mVolumeContainer.setVisibility(View.GONE);
            mShowingVolumeLayout = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Log.d("mfl_PlayerActivity", "dispatchKeyEvent : " + event.getKeyCode() + ", " + event.getAction());

        // Reacts on ACTION_UP only, and consumes the event.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_MENU) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT)) && (event.getAction() == KeyEvent.ACTION_UP))  {

            Log.d("mfl_PlayerActivity", "dispatchKeyEvent : IASPApplication.IS_TABLET && isKitKatAndHasSoftKey()");
            View view = findViewById(R.id.player_menu_button);
            showControls(getCurrentPage(), true);

            if (Build.VERSION.SDK_INT == 18) {
                TextView v = (TextView) findViewById(R.id.player_menu_button_dummy);
                openMoreMenu(v);
            } else {
                openMoreMenu(view);
            }

            return true;
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_SPACE) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Any exception, including no current page, is printed and the key is still consumed.
            try {
                getCurrentPage().handlePlayButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            // Tablet check from the application; other devices fall through to the superclass.
            Boolean hdmiMode = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

            if (hdmiMode) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        volumeUp();

                        // show the volume layout
                        showVolumeControl(true);
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        volumeDown();

                        // show the volume layout
                        showVolumeControl(true);
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The first down sends START with count 0, and auto-repeat downs send
                        // REPEAT while counting. On release a count above 1 sends END; otherwise
                        // it counts as a tap and skips tracks. For example, three downs reach
                        // count 2 and end the seek. The page always receives 1 as the count.
                        if (triggered) {
                            repeatCount++;
                            eventType = RepeatingOnTouchListener.HoldEventType.REPEAT;
                        } else {
                            repeatCount = 0;
                            eventType = RepeatingOnTouchListener.HoldEventType.START;
                        }
                        getCurrentPage().handleRewind(eventType, 1);
                        triggered = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Release with a count of 1 or less skips to the previous track instead of
                        // ending a seek.
                        eventType = RepeatingOnTouchListener.HoldEventType.END;
                        if (triggered && repeatCount > 1) {
                            getCurrentPage().handleRewind(eventType, 1);
                        } else {
                            getCurrentPage().handlePrevTrack();
                        }
                        triggered = false;
                    }

                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (triggered) {
                            repeatCount++;
                            eventType = RepeatingOnTouchListener.HoldEventType.REPEAT;
                        } else {
                            repeatCount = 0;
                            eventType = RepeatingOnTouchListener.HoldEventType.START;
                        }
                        getCurrentPage().handleFastForward(eventType, 1);
                        triggered = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        eventType = RepeatingOnTouchListener.HoldEventType.END;
                        if (triggered && repeatCount > 1) {
                            getCurrentPage().handleFastForward(eventType, 1);
                        } else {
                            getCurrentPage().handleNextTrack();
                        }
                        triggered = false;
                    }

                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Snapshot of a content row's id and its device's name, type and presence, used by the jump-to
     * list.
     */
    public static class MediaLocator {
        public final long sourceId;
        public final int mediaType;
        public final int deviceId;
        public final String deviceName;
        public final CloudGatewayDevicePhysicalType deviceType;
        public final boolean presence;

        @Override
        public String toString() {
            return "MediaLocator [sourceId=" + sourceId + ", mediaType=" + mediaType + ", deviceId=" + deviceId
                    + ", deviceName=" + deviceName + "deviceType=" + deviceType + "]";
        }

        /**
         * An unknown device gives id -1, an empty name, UNKNOWN type and absence, which addLocator
         * then drops.
         */
        public MediaLocator(Cursor c, int type) {
            this.mediaType = type;
            sourceId = c.getLong(c.getColumnIndex(BaseColumns._ID));
            int tempDeviceId = CursorUtils.getInt(c, "device_id");
            final IDevice device = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDeviceById(tempDeviceId);
            if (device != null) {
                this.deviceId = tempDeviceId;
                this.deviceName = device.getDisplayName();
                this.deviceType = device.getDevicePhysicalType();
                this.presence = device.isPresence();
            } else {
                this.deviceId = -1;
                this.deviceName = "";
                this.deviceType = CloudGatewayDevicePhysicalType.UNKNOWN;
                this.presence = false;
            }
        }
    }

    /**
     * Lists mLocatorList. Tapping a row dismisses the dialog and jumps to that device's content.
     */
    public static class JumpToDeviceListDialog extends DialogFragment  {

        private boolean isShow = false;
        private PopupMenuAdapter mAdapter = null;

        @Override
        public Dialog onCreateDialog(Bundle sessionState) {
            AlertDialog.Builder popupList = new AlertDialog.Builder(getActivity());
            // Retained, so the fragment instance survives the activity being recreated.
            setRetainInstance(true);
            View view = View.inflate(getActivity(), R.layout.jump_to_list_dialog, null);
            popupList.setTitle(R.string.option_jump_to_button);
            popupList.setView(view);
            // The host must be a PlayerActivity, since its locator list and jumpto are used
            // directly.
            final PlayerActivity hostActivity =  (PlayerActivity) getActivity();
            mAdapter = new PopupMenuAdapter(getActivity(), hostActivity.mLocatorList);
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                            Log.d("mfl_PlayerActivity", "::onItemClick:" + "PopupListWindow" + " - SELECTED position=" + position);
                        }
                        hostActivity.popup.dismiss();
                        hostActivity.jumpto(position);
                    }
                });
            }
            return popupList.create();
        }

        @Override
        public void onDestroyView() {
            // For a retained fragment, clearing the dismiss message keeps the dialog's teardown
            // from being reported as a dismissal.
            if ((getDialog() != null) && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * List adapter over the list reference it was given, so later addLocator calls show on the
     * next refresh.
     */
    public static class PopupMenuAdapter extends BaseAdapter implements ListAdapter {

        public PopupMenuAdapter(Context context, List<MediaLocator> aList) {
            mList = aList;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private final List<MediaLocator> mList;
        private final LayoutInflater mInflater;

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaLocator locator = (MediaLocator) getItem(position);
            // Inflates a new row for every call, with the device name and an icon for its type and
            // presence.
            convertView = mInflater.inflate(R.layout.player_popup_menu_item, null);
            TextView txt = (TextView) convertView.findViewById(R.id.title);
            txt.setText(locator.deviceName);
            ImageView image = (ImageView) convertView.findViewById(R.id.icon);
            image.setImageResource(PlayerUtils.getSendToIconByType(locator.deviceType, locator.presence));
            return convertView;
        }

    }

    private void getOnlineDeviceshavingSameContent(final PlayerFragment playerFragment,  final int dupId) {
        // Without cached names it shows what the page has and queries the distinct device ids of
        // rows sharing dupId on the executor. It joins their names with ", " (for example "A, B"),
        // caches them on the page and posts a label update. Cached names are shown at once.
        if (!playerFragment.hasDeviceNamesForContent()) {
            if (!(isTablet && (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC || mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO))) {
                setAlbumLabel(playerFragment.getDeviceNamesForContent());
                mAlbumLabel.setVisibility(View.VISIBLE);
            }
            // The query and name lookups run off the UI thread. Only the label update is posted
            // back.
            final ExecutorService executor = ServiceLocator.get(ExecutorService.class);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Uri uri = ASPMediaStore.buildContentUri("files");
                    // The DISTINCT expression in the projection returns each device id once.
                    final String[] projection = new String[] {"DISTINCT (device_id)"};
                    final String selectionClause = "dup_id = ?";
                    final String[] selectionArgs = new String[] {String.valueOf(dupId)};
                    Cursor selectedDevices = PlayerActivity.this.getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);
                    StringBuilder collapsedDeviceNamesForDupId = new StringBuilder();
                    if (selectedDevices != null) {
                        if (selectedDevices.moveToFirst()) {
                            do {
                                final int deviceId = selectedDevices.getInt(0);
                                final IDevice device = dataModel.getDeviceById(deviceId);
                                if (device != null) {
                                    if (collapsedDeviceNamesForDupId.length() > 0) {
                                        collapsedDeviceNamesForDupId.append(", ");
                                    }
                                    collapsedDeviceNamesForDupId.append(device.getDisplayName());
                                }
                            } while (selectedDevices.moveToNext());
                        }
                        // The cursor is closed after the names are collected. A null cursor leaves
                        // an empty string to cache.
                        selectedDevices.close();
                    }
                    playerFragment.setDeviceNamesForContent(collapsedDeviceNamesForDupId.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The label changes only if the page is still selected when the post
                            // runs. An empty result hides the album label.
                            if (playerFragment.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
                                String deviceNamesForContent = playerFragment.getDeviceNamesForContent();
                                if (StringUtils.isNotEmpty(deviceNamesForContent)) {
                                    if (!(isTablet && (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC || mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO))) {
                                        setAlbumLabel(deviceNamesForContent);
                                        mAlbumLabel.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    mAlbumLabel.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            });

        } else if (!(isTablet && (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC || mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO))) {
            // Tablet music and photo controller types never show device names in the album label.
            setAlbumLabel(playerFragment.getDeviceNamesForContent());
            if (mAlbumLabel.getVisibility() != View.VISIBLE) {
                mAlbumLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNavigationButtonEnabled(final PlayerInterface currentPage, final boolean enabled) {

        mRewButton.setEnabled(enabled);
        mFFButton.setEnabled(enabled);
        mAppInAppButton.setEnabled(enabled);

        // SRC_ATOP with black at alpha 160 of 255 darkens only the buttons' opaque pixels by about
        // 63%.
        ColorFilter grayscaleColorFilter = new PorterDuffColorFilter(Color.argb(160, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        Paint paint = new Paint();
        paint.setColorFilter(grayscaleColorFilter);

        if (enabled) {
            mRewButton.setLayerType(View.LAYER_TYPE_NONE, null);
            mFFButton.setLayerType(View.LAYER_TYPE_NONE, null);
            mAppInAppButton.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            mRewButton.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            mFFButton.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            mAppInAppButton.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    public synchronized int getSelectedDeviceId() {
        // Synchronized on the activity like the other shared accessors.
        return mSelectedDeviceId;
    }

    public void setSplitTrackDisable(SeekBar s) {
        // setSplitTrack exists from Lollipop and is called through reflection. Any failure is only
        // logged.
        if (s != null && PlayerUtils.isLOrLater()) {
            Method m;
            try {
                m = s.getClass().getMethod("setSplitTrack", Boolean.TYPE);
                m.invoke(s, Boolean.FALSE);
            } catch (Exception e) {
                Log.w("mfl_PlayerActivity", "::setSplitTrackDisable: Trouble setting SplitTrack disable", e);
            }
        }
    }

}
