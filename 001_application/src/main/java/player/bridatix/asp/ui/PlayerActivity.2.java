package player.bridatix.asp.ui;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import application.com.bridatix.asp.ui.FileBrowserContentAdapter;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;

import player.bridatix.asp.util.AudioPlayer;
import player.bridatix.asp.util.PlayerUtils;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.VerticalSeekBar;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.ui.hover.GenericActionHoverListener;
import uicommon.com.bridatix.asp.ui.hover.HoverUtils;
import uicommon.com.bridatix.asp.ui.hover.NotEmptyTextViewHoverEnabler;
import uicommon.com.bridatix.asp.util.DLNAUtils;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;

/**
 * A PlayerActivity is an Activity for handling an instance of track player
 */
public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener,
        ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback
{    
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
	private ContentAdapter<ContentId> contentAdapter = null;		
	private ContentId returnContentId = null;
	private int mPlayerMode = 0;
	private boolean firstEntry = true;
	private boolean mForceLocalPlayerStart = false;
	private boolean mLaunchFromBGP = false;
    private PlayerConstants.LaunchingActivity mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;
	private int mPlayerType = 0;
	private boolean mIsLandscape = false;
	private boolean pausedForPopup = false;
	private LinearLayout captionSyncLayout;
	private SeekBar captionSyncSeekbar;
	private TextView captionSyncRate;
	private TextView captionSyncSecond;
	private ImageView captionSyncMinus;
	private ImageView captionSyncPlus;
	private int repeatCount;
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
	private boolean mIsVideoSelectMode = false;
	private DisplayManager mDisplayManager = null;
	private boolean connectedHdmi = false;
	private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
	private PlayerViewPager mViewPager = null;
	private String mRemoteDeviceId = null;
	private boolean mDoToast = false;
	private int mInitialCurrentTime = 0;
	private int mInitialDurationTime = 0;
	private boolean syncDisplayedPageOnResume = false;
	private boolean shouldSyncLocalVolume = false;
	private DisplayManager.DisplayListener mDisplayListener = null;
	private int mSelectedDeviceId = -1;

    /**
     * Fades and shrinks pager pages by their distance from the centre. Scale falls linearly from 1
     * and stops at MIN_SCALE, and alpha maps that scale range onto MIN_ALPHA..1. For example, at
     * position 0.1 the scale is 0.9 and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. From |position|
     * 0.15 onward the scale stays at 0.85 and alpha stays at 0.5.
     */
    public static class ZoomOutPageTransformer implements ViewPagerEx.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            float alpha, scaleX, translationX = 0;

            // Pages more than one page away are made fully transparent and their scale is reset to
            // 1. translationX stays 0 on every path.
            if (position < -1 || position > 1) {
                alpha = 0;
                scaleX = 1;
                translationX = 0;
            } else {
                scaleX = Math.max(MIN_SCALE, 1 - Math.abs(position));
                alpha = MIN_ALPHA + (scaleX - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA);
            }
            view.setAlpha(alpha);
            view.setScaleX(scaleX);
            view.setScaleY(scaleX);
            view.setTranslationX(translationX);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A window feature must be requested before setContentView, which is called further down
        // in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (IASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // XOR toggles the bit, so the flag ends up set only if it was clear in the current
            // attributes.
            lp.privateFlags ^= IASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
            getWindow().setAttributes(lp);
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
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

                // This acts only when the current page is type 2 on Jelly Bean or later and no
                // mirroring connection remains. It then clears the HDMI state, makes the
                // app-in-app button clickable again, and pauses playback if it is playing.
                public void onDisplayRemoved(int displayId) {
                    Log.d("mfl_PlayerActivity", "Display hdmi #" + displayId + " removed.");
                    PlayerFragment player = (PlayerFragment) getCurrentPage();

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

        // Tablets drop FLAG_LAYOUT_NO_LIMITS again, which was set at the top of this method.
        if (IASPApplication.IS_TABLET) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Intent myIntent = getIntent();

        String from = myIntent.getStringExtra("ORIGINATOR");
        // When opened from the notification mini player with an empty playlist, every notification
        // from this app is cancelled and the activity finishes. finish() does not return early, so
        // the rest of onCreate still runs.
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

        // OR-assignment keeps a sync that is already pending. A launch from BGP always forces the
        // displayed page to sync on resume.
        syncDisplayedPageOnResume |= mLaunchFromBGP;

        // After recreation the saved adapter takes precedence over the one in the launching
        // intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("CONTENT_ADAPTER")) {
            contentAdapter = savedInstanceState.getParcelable("CONTENT_ADAPTER");
        }
        else {
            contentAdapter = myIntent.getParcelableExtra("CONTENT_ADAPTER");
        }
        boolean isFile = myIntent.getBooleanExtra("PLAYER_FROM_FILELIST", false);
        if(isFile){
            ContentAdapter<? extends ContentId> contentAdapterExtends = contentAdapter;
            // The single-adapter flag applies only to a FileBrowserContentAdapter. instanceof is
            // false for null, so a missing adapter is skipped here.
            if (contentAdapterExtends instanceof FileBrowserContentAdapter) {
                Log.d("shlee_test", "isfile = true");
                ((FileBrowserContentAdapter)contentAdapterExtends).setPlayerSingleAdapter(true);
            }
        }
		if ( contentAdapter != null ) {
			// The adapter is given this context before it registers the listener and before any
			// data load.
			contentAdapter.initContext(this);

            // The debug line is written only when the log level value is 3 or lower.
            if (LOG_LEVEL.value() <= 3) {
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

		// Types 0, 2 and 3 share the photo layout, and 1 uses the music layout. Any other value
		// sets no layout, yet several findViewById results below are used without a null check.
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

        // A missing extra yields 0 here, not the field's initial -1.
        mSelectedDeviceId = myIntent.getIntExtra("PLAYER_SELECTED_DEVICE", 0);
        Log.v("mfl_PlayerActivity", "::onCreate() : mSelectedDeviceId:" + mSelectedDeviceId);

		mVolumeContainer = findViewById(
                R.id.player_volume_container);
        mVolumeContainer.setOnTouchListener(mVolumeTouchListener);

		mPlayer_menu_button = (TextView) findViewById(R.id.player_menu_button);
		final TextView dummyView = (TextView) findViewById(R.id.player_menu_button_dummy);

		// Some controls may not exist in the inflated layout. Their handlers are attached only
		// when they are found.
		if (mPlayer_menu_button != null) {
			mPlayer_menu_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On API 18 only, the more menu is anchored to the dummy view instead of the
					// tapped button.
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
					PlayerFragment sc = (PlayerFragment) getCurrentPage();
					// A selected video that is playing is paused before the share screen opens,
					// and pausedForPopup records that the pause came from this popup.
					if ( sc != null && sc.getPageSelectedState() == 1
							&& isVideoPlayerType(sc.getType())
							&& sc.isPlaying() ) {
						pausedForPopup = true;
						sc.pause();
					}
					IDevice device = dataModel.getDeviceById(getSourceDeviceId());
					if ( device == null || !device.isPresence() ) {
						ErrorDialogBuilder.showSimpleErrorDialogForResult(PlayerActivity.this, R.string.send_connect_detail);
					}

                    CloudGatewayMediaSet tempContentAdapter = getContentAdapter().createFilteredAdapter(true).createMediaSet();

                    // Create an Intent representing the content you want to share
                    Intent guanlianIntent = new Intent(getApplicationContext(), ShareViaActivity.class);

                    tempContentAdapter.writeToIntent(guanlianIntent);

                    // Start the sharing activity
                    startActivityForResult(guanlianIntent, 1);
				}
			});
		}

		mLockImageButton = (ImageButton) findViewById(R.id.photo_viewer_control_lock_button);
		if(mLockImageButton != null)
        {
            // The lock action is hidden for video player types.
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
					// Any exception thrown by the delete action is printed and swallowed, so the
					// click handler never throws.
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
					}

                    CloudGatewayMediaSet tempContentAdapter = getContentAdapter().createFilteredAdapter(true).createMediaSet();

                    // Create an Intent representing the content you want to share
                    Intent guanlianIntent = new Intent(getApplicationContext(), ShareViaActivity.class);

                    tempContentAdapter.writeToIntent(guanlianIntent);

                    // Start the sharing activity
                    startActivityForResult(guanlianIntent, 1);
				}
			});
		}

		mTitleLabel = (TextView) findViewById(com.google.android.gms.R.id.title);
		mArtistLabel = (TextView) findViewById(R.id.artist_title);
		mAlbumLabel = (TextView) findViewById(R.id.album_title);
		mCurrentTimeLabel = (TextView) findViewById(R.id.current_time_text);
		mDurationLabel = (TextView) findViewById(R.id.duration_time_text);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// The labels and seek bar start from the resume and duration times passed in the intent,
		// before any page reports its own position.
		updateSeekBarInternal(mInitialCurrentTime, 0, mInitialDurationTime);
		mSeekBar.setProgress(mInitialCurrentTime);
		mSeekBar.setMax(mInitialDurationTime);
        if (PlayerUtils.isLOrLater()) {
            setSplitTrackDisable(mSeekBar);
        }
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			// While the thumb is dragged, the pressed flag is set and the controls are kept from
			// auto-hiding.
			public void onStartTrackingTouch(SeekBar seekBar) {
				setSeekbarPressed(true);
				stopHideControls();
				SetMusicSecondaryBar(seekBar, true);
			}

			// The pressed flag is cleared only after the seek has been handed to the page and the
			// controls are shown again.
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				PlayerInterface sc = getCurrentPage();
				// The seek bar's current value is updated even when no page will accept the seek.
				setSeekBarCurrent(sc, progress);
				if(sc != null && sc.getPageSelectedState() == 1){
					sc.handleSeekBarChange(progress);
					showControls(sc, true);
				}
				setSeekbarPressed(false);
			}
		});

		mAudioVolumeSlider = (VerticalSeekBar) findViewById(R.id.audio_volume_vseekbar);
		mAudioVolumeSlider.setProgress(0);
		if (PlayerUtils.isLOrLater()) {
			setSplitTrackDisable(mAudioVolumeSlider);
		}
		mAudioVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
                // Volume changes apply only while the slider's window has focus. Otherwise the
                // volume panel is closed instead.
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
                // A pending local volume sync is done before the play command is passed on.
                if (shouldSyncLocalVolume) {
                    syncLocalVolume();
                }

				PlayerInterface sc = getCurrentPage();
				// Player commands reach only the current page, and only while its selected state
				// is 1. Taps with no current page, or with a page in any other state, are ignored.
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
					PlayerInterface sc = getCurrentPage();
					if(sc != null && sc.getPageSelectedState() == 1) {
						sc.onShufflePressed();
						updateShuffleButtonState(sc);
						// The adapter data is reloaded after the shuffle state changes.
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
		// A tap skips to the next track. Holding the button sends fast-forward events with the
		// listener's repeat count.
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
		// Mirrors the pointer hover onto the button's hovered state and forwards every hover event
		// to the hint text view. Returning true consumes the event.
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
		// A tap goes to the previous track. Holding the button sends rewind events with the
		// listener's repeat count.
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
                // The panel toggle does nothing when all sound is muted, unless a remote device id
                // is set. StringUtils.isEmpty treats null as empty.
                if (!isAllSoundMute() || !StringUtils.isEmpty(mRemoteDeviceId)) {
                    int visibility =  mVolumeContainer.getVisibility();
                    if ( visibility == View.VISIBLE ) {
                        showVolumeControl(false);
                    }
                    else {
                        // The local volume is synced before the panel opens, so the slider shows
                        // the current level.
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
				// Each tap flips the DLNA mute state.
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
				// The requested orientation is set to the opposite of the current one, and from
				// then on it stays fixed.
				final boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
				if ( landscape )
					PlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					PlayerActivity.this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});

		mViewPager = (PlayerViewPager) super.findViewById(R.id.viewpager);
		// Up to five pages on each side of the current one are kept alive.
		mViewPager.setOffscreenPageLimit(5);

        // The zoom-out transition is used only for the music player on tablets.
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
		captionSyncSeekbar.setMax(720);
		// The caption sync bar starts at its midpoint, 360 of 720.
		captionSyncSeekbar.setProgress(captionSyncSeekbar.getMax() / 2);

		setSplitTrackDisable(captionSyncSeekbar);

		captionSyncRate = (TextView) findViewById(R.id.caption_sync_rate);
		captionSyncSecond = (TextView) findViewById(R.id.caption_sync_second);
		captionSyncMinus = (ImageView) findViewById(R.id.caption_sync_minus);
		captionSyncPlus = (ImageView) findViewById(R.id.caption_sync_plus);
		// The "%d" placeholder is removed from the label text, so it is shown without a number.
		captionSyncSecond.setText(captionSyncSecond.getText().toString().replace("%d", ""));

		// Data is loaded only after every view field has been looked up.
		if ( contentAdapter != null ) {
			contentAdapter.loadData();
		}
        // The display device list is refreshed only when no remote device id was passed in.
        if (mRemoteDeviceId == null) {
            DLNAUtils.refreshChangeDisplayDevices();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // From here on, this receiver gets Bluetooth headset connection state changes.
        registerReceiver(bluetoothHeadsetPlugBroadcastReceiver, filter);

		// The starting orientation is recorded after the layout is set.
		mIsLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        PhotoPlayerFragment.makeOriginalImageCacheDir();
	}
}
