package player.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import application.com.bridatix.asp.ui.NoNetworkDialogFragment;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.VerticalSeekBar;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.AdvancedHandler;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;
import uicommon.com.bridatix.asp.util.WeakReferencingHandler;

public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener,
    ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {

    private static final String TAG = "mfl_" + PlayerActivity.class.getSimpleName();
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private static final Logger logger = LoggerFactory.getLogger(PlayerActivity.class);


    /**
     * Bounds for the DLNA preparing dialog, in milliseconds.
     */
    private static final int MAX_DLNA_PREPARING_DIALOG_TIME = 2000;
    private static final int MIN_DLNA_PREPARING_DIALOG_TIME = 500;

    private static final int REQUEST_CODE_DELETE_FILE = 1000;

    private static final int ACTIVITY_RESULT_SHAREVIA = 1;
    private static final int ACTIVITY_RESULT_SEND_TO = 2;

    public static final int OFFSCREEN_PAGE_LIMIT = 5;
    /**
     * Sentinel chosen to differ from real sizes and from the negative layout constants
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    private static final int NOT_SET_LAYOUT_WIDTH_OR_HEIGHT = -9999;

    /**
     * Delays in milliseconds before controls (5 s) and the volume panel (3 s) are hidden.
     */
    private static final int CONTROL_HIDE_DELAY_MS = 5000;
    private static final int VOLUME_HIDE_DELAY_MS = 3000;

    /**
     * Static, so the value is shared by every instance of this activity and outlives any single
     * one. -1 means no index.
     */
    private static int mCurrentIdx = -1;

    private final AdvancedHandler mainHandler = new AdvancedHandler();

    protected final static String[] FIELD_IDS_NORMAL = {MediaStore.MediaColumns._ID};
    protected final static int[] FIELD_TYPES_NORMAL = {Cursor.FIELD_TYPE_INTEGER};
    protected static final String NUM_DEVICES = "num_devices";

    private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

    private ContentAdapter<ContentId> contentAdapter = null;

    private ContentId returnContentId = null;

    private int mStartPosition = 0;
    private int mPlayerMode = 0;
    private boolean firstEntry = true;
    private PlayerFragmentAdapter mPagerAdapter;
    private boolean mPagerSwitching = false;
    private boolean mDataChangedWhilePageSwitching = false;
    private boolean mForceLocalPlayerStart = false;
    private boolean mLaunchFromBGP = false;
    private PlayerConstants.LaunchingActivity mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;

    private static final int MSG_HIDE_CONTROLS = 1000;
    private static final int MSG_HIDE_VOLUME = 1001;
    private int mPlayerType = 0;

    private boolean mIsLandscape = false;
    private boolean mVideoPlaying = false;

    private boolean mSeekBarPressed = false;
    private boolean pausedForPopup = false;
    private boolean mSuppressVideoDegradedPrompt;
    private JumpToDeviceListDialog popup;

    private long mDLNAPreparingTimeout = 0;
    private ProgressDialog mDLNAPreparingDialog = null;
    private Runnable mDLNAPreparingDialogCloser = null;

    private View mVolumeLayout = null;
    private View mDlnaVolumeLayout = null;

    private ImageButton mVolumeButton = null;
    private ImageButton mDlnaVolumeUpButton = null;
    private ImageButton mDlnaVolumeDownButton = null;
    private ImageButton mDlnaVolumeMuteButton = null;

    private ImageView mShuffleButton;
    private ImageView mRepeatButton;
    private ImageButton mFFButton;
    private ImageButton mRewButton;

    private RelativeLayout mShuffleLayout;
    private RelativeLayout mRepeatLayout;
    private TextView mPlayer_menu_button;

    private TextView mRewButtonHoverTextView;
    private TextView mFFButtonHoverTextView;
    private TextView mArtistLabel;
    private TextView mTitleLabel;
    private TextView mAlbumLabel;

    private ImageButton mBackImageButton;
    private ImageButton mShareImageButton;
    private ImageButton mLockImageButton;
    private ImageButton mDetailsImageButton;
    private ImageButton mDeleteImageButton;
    private ImageButton mSaveImageButton;
    private Button mShareButton;
    private ImageView mStorageIcon;
    private ImageButton mAppInAppButton;
    private ImageButton mVideoZoomButton;
    private ImageButton mVideoRotateButton;
    private ImageButton mPlayButton;

    private SeekBar mSeekBar;
    private TextView mCurrentTimeLabel;
    private TextView mDurationLabel;
    private View mVolumeContainer = null;
    private VerticalSeekBar mAudioVolumeSlider = null;
    private TextView mAudioVolumeLevel = null;

    private boolean mPaused = true;

    private Intent mOnDestroyPIPLaunchIntent = null;
    private PlayerInterface.SelectionReason mSelectionReason = null;

    private boolean mIsVideoSelectMode = false;

    private LinearLayout captionSyncLayout;
    private TextView captionSyncRate;
    private ImageView captionSyncMinus;
    private ImageView captionSyncPlus;
    private TextView captionSyncSecond;
    private SeekBar captionSyncSeekbar;
    private int capSynRcnt = 0;
    private boolean mScreenRotateLocked = false;
    private ContentObserver mRotationObserver = null;
    private boolean islowBatteryPopupRunning = false;
    private DisplayManager mDisplayManager = null;
    private boolean connectedHdmi = false;
    private boolean triggered;
    private boolean isActivityFinished = false;
    private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
    private boolean isOrientationChanged = false;
    private boolean isSetMusicLayoutTablet = false;
    private int lockMode = 0;
    private DoNotShowAgainDialog.DoNotShowAgainDialogListener doNotShowAgainListener;
    private int requestForLockAction;

    private RepeatingOnTouchListener.HoldEventType eventType;
    private int repeatCount;
    private boolean showedStartPauseEnabledToast;
    private AlertDialog lowbatteryAlertDialog;


    private PlayerViewPager mViewPager = null;

    private String mRemoteDeviceId = null;

    private boolean mDoToast = false;

    private int mInitialCurrentTime = 0;
    private int mInitialDurationTime = 0;

    private boolean syncDisplayedPageOnResume = false;

    private boolean shouldSyncLocalVolume = false;

    private DisplayManager.DisplayListener mDisplayListener = null;

    private int mSelectedDeviceId = -1;

    private final BroadcastReceiver headsetPlugBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedIntent = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(receivedIntent)) {
                handleHeadsetPlug();
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(receivedIntent)) {
                handleAudioBecomingNoisy();
            }
        }

        private void handleAudioBecomingNoisy() {
            if (LOG_LEVEL.value() <= 4) {
                Log.i(TAG, "::handleAudioBecomingNoisy: Audio becoming noisy");
            }
            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
            // Only a page whose selected state is 1 is told about the noisy-audio event.
            if (null != currentPlayer && currentPlayer.getPageSelectedState() == 1) {
                currentPlayer.onAudioBecomingNoisy();
            }
        }

        private void handleHeadsetPlug() {
            if (LOG_LEVEL.canLog(4)) {
                Log.i(TAG, "::handleHeadsetPlug: Headset plug state changed");
            }
            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
            if (null != currentPlayer && currentPlayer.shouldHandleHeadsetChange()) {
                syncLocalVolume();
                // ACTION_HEADSET_PLUG is sticky, so registering the receiver replays the last plug
                // state at once. The volume is still synced for that replay, but the volume panel
                // only pops up on a real plug change.
                if (!isInitialStickyBroadcast()) {
                    showVolumeControl(true);
                }
            }
        }
    };

    private final BroadcastReceiver bluetoothHeadsetPlugBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int bluetoothHeadSetState = intent.getExtras().getInt("android.bluetooth.profile.extra.STATE");
            if (LOG_LEVEL.canLog(4)) {
                Log.d(TAG, "onReceive - bluetoothHeadSetState : " + bluetoothHeadSetState);
            }

            // Only settled states raise the flag. Connecting and disconnecting states are ignored.
            // Nothing in this receiver clears it again.
            if (bluetoothHeadSetState == BluetoothProfile.STATE_DISCONNECTED ||
                    bluetoothHeadSetState == BluetoothProfile.STATE_CONNECTED) {
                shouldSyncLocalVolume = true;
            }
        }
    };

    private final View.OnTouchListener mVolumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is handled. A down on any view other than the volume container is
            // consumed. A down on the container while the volume layout is showing hides it and is
            // consumed. Everything else returns false and passes through.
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

            // Each pass that finds the layout inside the window re-posts itself 10 ms later. Once
            // the count passes 10 (about 110 ms of polling) the counter resets and polling stops.
            if (capSynRcnt > 10) {
                capSynRcnt = 0;
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                if (outOfWindowcheck(x, y, screenWidth, screenHeight)) {
                    if (y < 0) {
                        captionSyncLayout.setY(0);
                    } else if (y >= screenHeight - captionSyncLayout.getHeight() / 2) {
                        // This local shadows the isTablet field with a fresh lookup.
                        Boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
                        if (!isTablet)
                            captionSyncLayout.setY(screenHeight - captionSyncLayout.getHeight() / 2);
                    }

                    // The layout may hang up to three quarters of its width off the left edge.
                    // With a width of 200 px, x is held at no less than -150.
                    if (x <= 0 - captionSyncLayout.getWidth() * 3 / 4) {
                        captionSyncLayout.setX(0 - captionSyncLayout.getWidth() * 3 / 4);
                    } else if (x >= screenWidth - captionSyncLayout.getWidth() / 4) {
                        captionSyncLayout.setX(screenWidth - captionSyncLayout.getWidth() / 4);
                    }
                    // A correction ends the polling: the counter resets and nothing is re-posted.
                    capSynRcnt = 0;
                } else {
                    capSynRcnt++;
                    // new Handler() binds to the looper of the thread running this runnable, so
                    // the recheck runs on that same thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(this, 10);
                }
            }
        }
    };


    private final ArrayList<MediaLocator> mLocatorList = new ArrayList<MediaLocator>();

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED")) {
                aspLog("audioplayer state changed");
                PlayerInterface currentPlayer = getCurrentPage();
                // Only player state broadcasts from the local player count. The page is resynced
                // only when a music page is showing, no remote device is set and the state is
                // STARTED.
                if (StringUtils.equals(intent.getStringExtra("com.bridatix.asp.util.IAudioPlayer.remoteId"), "LOCAL")) {
                    IAudioPlayer.AudioPlayerState state = (IAudioPlayer.AudioPlayerState) intent
                            .getSerializableExtra("com.bridatix.asp.util.IAudioPlayer.playerStateKey");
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
                // && binds tighter than ||, so this reads as "music page, or (any non-photo page
                // and a remote device id is set)". A local video page with no remote device never
                // resyncs here.
                if (currentPlayer instanceof MusicPlayerFragment || !(currentPlayer instanceof PhotoPlayerFragment)
                        && StringUtils.isNotBlank(mRemoteDeviceId)) {
                    // This broadcast carries the index under "playlistIndex", not the key used by
                    // the state-changed broadcast.
                    int playlistIndex = intent.getIntExtra("playlistIndex", IAudioPlayer.INVALID_PLAYLIST_INDEX);
                    syncDisplayedPageWithCurrentPlaylistItem(playlistIndex);
                }
            } else if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET")) {
                aspLog("BROADCAST_REMOTEID_RESET");
                setRemoteDeviceId(intent.getStringExtra("REMOTE_DISPLAY_ID"));
            } else if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_DONE")) {
                ContentAdapter<ContentId> contentAdapter = getContentAdapter();
                if (null != contentAdapter) {
                    // After the safe lock finishes, the adapter reloads its data. The null check
                    // covers the case where the adapter has not been created yet.
                    contentAdapter.loadData();
                }
            } else if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_POPUP")) {
                int id = -1;
                ContentAdapter<ContentId> contentAdapter = getContentAdapter();
                // The first selected row is used. With no selection, id stays -1.
                if (contentAdapter.getAllSelectedRows().length > 0) {
                    id = contentAdapter.getAllSelectedRows()[0];
                }
                if (contentAdapter.moveToPosition(id)) {
                    int imageId = CursorUtils.getInt(contentAdapter, "_id");
                    int errId = intent.getIntExtra("SafeLockManager.imageId", 0);
                    // The error dialog is shown only when the failing image is the item at the
                    // selected row.
                    if (imageId == errId) {
                        int titleId = intent.getIntExtra("SafeLockManager.errTitle", 0);
                        int msgId = intent.getIntExtra("SafeLockManager.errMsg", 0);
                        // 0 is the default for an absent extra, so both a title and a message id
                        // must be present.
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
     * Being a static nested class, this handler holds no implicit reference to the activity. The
     * activity arrives as ref in handleMessage.
     */
    private static class PlayerActivityHandler extends WeakReferencingHandler<PlayerActivity> {
        public PlayerActivityHandler(final PlayerActivity object) {
            super(object);
        }

        @Override
        public void handleMessage(final Message msg, final PlayerActivity ref) {
            if (msg.what == MSG_HIDE_CONTROLS) {
                ref.showControls(ref.getCurrentPage(), false);
            } else if (msg.what == MSG_HIDE_VOLUME) {
                ref.showVolumeControl(false);
            }
        }
    }

    private boolean mShowingVolumeLayout = false;
    /**
     * Hide-controls and hide-volume messages are queued here and dispatched to showControls /
     * showVolumeControl with false.
     */
    private final Handler mMessageHandler = new PlayerActivityHandler(this);

    private void aspLog(String text) {
        if (LOG_LEVEL.value() <= 3) {
            Log.d(TAG, text);
        }
    }

    @Override
    public void onReceivedLockIntentCallback(Intent intent) {
        // An intent flagged with "error" shows the no-network dialog instead of launching
        // anything.
        boolean isErrorIntent = intent.getBooleanExtra("error", false);
        if (isErrorIntent) {
            NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
            noNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");

        } else {

            // The loading indicator is hidden before the lock activity is started, so it does not
            // stay up behind it.
            PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
            if (null != currentPlayer) {
                currentPlayer.showLoadingProgress(false);
            }

            // The request code is whatever was last stored in requestForLockAction, and the result
            // comes back under that code.
            startActivityForResult(intent, requestForLockAction);
        }
    }

}
