package player.bridatix.asp.ui;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

import player.bridatix.asp.util.AudioPlayer;
import player.bridatix.asp.util.PlayerUtils;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.AdvancedHandler;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;

public class PlayerActivity extends PasswordCheckActivity
		implements DoNotShowAgainDialog.DoNotShowAgainDialogListener, ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private final AdvancedHandler mainHandler = new AdvancedHandler();
	private ContentAdapter<ContentId> contentAdapter = null;

	private int mPlayerMode = 0;
	private PlayerFragmentAdapter mPagerAdapter;
	private ImageView mShuffleButton = null;
	private ImageView mRepeatButton = null;
	private TextView mRewButtonHoverTextView = null;
	private TextView mFFButtonHoverTextView = null;
	private ImageButton mLockImageButton = null;
	private SeekBar mSeekBar = null;
	private Intent mOnDestroyPIPLaunchIntent = null;

	private DisplayManager mDisplayManager = null;
	private boolean connectedHdmi = false;
	private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
	private int lockMode = 0;
	private PlayerViewPager mViewPager = null;
	private LinearLayout captionSyncLayout;
	private String mRemoteDeviceId = null;
	private boolean mDoToast = false;

	private boolean syncDisplayedPageOnResume = false;

        private DisplayManager.DisplayListener mDisplayListener = null;

	private final Handler mMessageHandler = new PlayerActivityHandler(this);

	public void updateHoverText() {
		PlayerInterface player = getCurrentPage();
		if (player != null && player instanceof MusicPlayerFragment) {

			IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);

			if (audioPlayer == null) {
				if (LOG_LEVEL.canLog(5)) {
					Log.w("mfl_PlayerActivity", "updateHoverText: invalid parameter (player is null)");
				}
				return;
			}

			// The repeat mode is read through a static call on IAudioPlayer, not from the located
			// instance.
			boolean repeatAll = IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL;

			IAudioPlayer.Content nextSong = audioPlayer.getNextSong(repeatAll);

			final boolean skipToBeginningIfNeeded = true;
			// With repeat-all on, previous-song lookup is told not to skip to the beginning.
			// Otherwise it is told to.
			IAudioPlayer.Content prevSong = audioPlayer.getPreviousSong(repeatAll ? false : skipToBeginningIfNeeded);

			// Hover text is only touched on Jelly Bean or later and when a hover popup exists. A
			// missing next or previous song clears both the label and the popup.
			if (PlayerUtils.isJellyBeanOrLater() && mFFButtonHoverTextView.getHoverPopupWindow() != null) {
				if (nextSong != null) {
					mFFButtonHoverTextView.setText(nextSong.title);
					mFFButtonHoverTextView.getHoverPopupWindow().setContent(nextSong.title);
					if (LOG_LEVEL.canLog(4)) {
						Log.i("mfl_PlayerActivity", "updateHoverText::next Song : " + nextSong.toString());
					}
				} else {
					mFFButtonHoverTextView.setText(null);
					mFFButtonHoverTextView.getHoverPopupWindow().setContent("");
				}

				if (prevSong != null) {
					mRewButtonHoverTextView.setText(prevSong.title);
					mRewButtonHoverTextView.getHoverPopupWindow().setContent(prevSong.title);
					if (LOG_LEVEL.canLog(4)) {
						Log.i("mfl_PlayerActivity", "updateHoverText::prev Song : " + prevSong.toString());
					}
				} else {
					mRewButtonHoverTextView.setText(null);
					mRewButtonHoverTextView.getHoverPopupWindow().setContent("");
				}
			}
		}
	}

	private void setCaptionUIRotation() {
		Handler mhandler = new Handler();
		mhandler.post(runnable);
	}

	private boolean outOfWindowcheck(float x, float y, int winw, int winh) {
		// A point counts as outside when it is above the top, within half the caption layout's
		// height of the bottom, more than three quarters of its width past the left edge, or
		// within a quarter of its width of the right edge. For a 200x40 layout in a 1080x1920
		// window, y >= 1900, x <= -150 and x >= 1030 are all outside.
		return (y < 0) || (y >= (winh - (captionSyncLayout.getHeight()/2))) ||
			(x <= (0 - (captionSyncLayout.getWidth()*3/4))) || (x >= (winw - (captionSyncLayout.getWidth()/4)));
	}

	/////////////////////////////////////// CONTENT ADAPTER ///////////////////////////////////////

	private String getDisplayNameForCurrentRow(Cursor cursor) {
		int mediaType = CursorUtils.getInt(cursor, "media_type");
		String displayNameColumn = PlayerUtils.getDisplayNameColumnForMediaType(mediaType);
		String currentName = CursorUtils.getString(cursor, displayNameColumn);
		return currentName;
	}

	private void updateRepeatButtonState(PlayerInterface player) {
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
			// Any repeat mode other than the three handled here is treated as a programming error.
			throw new RuntimeException("Unrecognized repeat mode " + player.getRepeatMode());
		}
	}

	private void updateShuffleButtonState(PlayerInterface player) {
		mShuffleButton.setSelected(player.isShuffleOn());
		if (player.isShuffleOn()) {
			mShuffleButton.setContentDescription(getResources().getString(R.string.talkback_shuffle_on));
		} else {
			mShuffleButton.setContentDescription(getResources().getString(R.string.talkback_shuffle_off));
		}
	}

	private int getDp(int id) {
		Resources resources = getResources();
		return resources.getDimensionPixelSize(id);
	}

	// -9999 leaves the width or height unchanged
	private void setlp (int id, int w, int h)
	{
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
		// A missing property defaults to disconnected. The match against connected ignores case.
		return SystemProperties.get("wlan.wfd.status", "disconnected").equalsIgnoreCase("connected");
	}

	public boolean isBluetoothHeadsetConnected() {
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Any active A2DP route is reported as a connected headset.
		if (mAudioManager.isBluetoothA2dpOn()) {
			Log.v("mfl_PlayerActivity", "Bluetooth headset is connected!");
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mainHandler.resume();

		Log.d("mfl_PlayerActivity", "PlayerActivity.syncDisplayedPageOnResume::" + syncDisplayedPageOnResume);

		if (syncDisplayedPageOnResume) {
			// The flag is cleared before syncing, so each pause triggers at most one sync.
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

		// On older releases mDisplayManager is never assigned here, so the presentation-display
		// check and listener registration below are skipped.
		if (PlayerUtils.isKitKatOrLater()) {
			mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		}

		if (mDisplayManager != null) {
			// Any presentation display counts as HDMI. This method only ever sets connectedHdmi to
			// true.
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
		// This registration is paired with the unregister in onPause. Both must stay in the
		// resume/pause pair.
		localBroadcaster.registerReceiver(mLocalReceiver, filter);

		final IntentFilter connectFilter = new IntentFilter();

		if (mDisplayManager != null) {
                        // A null handler makes display callbacks run on the calling thread's
                        // looper.
                        mDisplayManager.registerDisplayListener(mDisplayListener, null);
                }

		if (mDoToast) {
			// Fades from opaque to invisible over 500 ms after a 1500 ms delay, so the hint shows
			// for about 2 s. mDoToast is cleared only when the animation ends, so an interrupted
			// fade shows the hint again on the next resume.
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

		hideDLNAPreparing();

		if ((player instanceof MusicPlayerFragment) && isTablet) {
			mViewPager.forceLayout();
			mViewPager.transformPage();
		}

		// The seek bar is enabled only for local playback (blank remote id). It is never disabled
		// here.
		if (StringUtils.isBlank(mRemoteDeviceId)) {
			mSeekBar.setEnabled(true);
		}

		Handler delay200 = new Handler();
		// Runs 200 ms after resume, reading mode and current page at that time rather than now.
		delay200.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getPlayerMode() == 0) {
					PlayerInterface currentPage = PlayerActivity.this.getCurrentPage();					
					if (currentPage == null)
						Log.d("mfl_PlayerActivity", "currentPage is null ");
					// In mode 0 the full-screen state is set for remote playback, when the mini
					// player is not displayed, when there is no page, or for a music page. A photo
					// or video page played locally while the mini player shows is left alone.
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
					// In mode 1 the full-screen state is set only when a remote device id is
					// present.
					if (StringUtils.isNotEmpty(PlayerActivity.this.getRemoteDeviceId()))
						ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(true,
								PlayerActivity.this.getRemoteDeviceId(), mPlayerMode);
				}
			}
		}, 200);

		updateScreenRotate();

		registerContentObserver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		final LocalBroadcastManager localBroadcaster = ServiceLocator.get(LocalBroadcastManager.class);
		localBroadcaster.unregisterReceiver(mLocalReceiver);

		mainHandler.pause();

		// hide the volume and playlist controls
		showControls(getCurrentPage(), false);

		IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
		PlayerInterface currentPlayer = getCurrentPage();

		// Sync on resume is requested when audio is not paused or the current page is of type 0.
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
        // The PIP intent is started at most once, then dropped.
        if(null != mOnDestroyPIPLaunchIntent) {
            startService(mOnDestroyPIPLaunchIntent);
            mOnDestroyPIPLaunchIntent = null;
        }

        if (contentAdapter != null) {
            // The listener is removed before the adapter is destroyed and the reference cleared,
            // so a later onDestroy path cannot reach it.
            contentAdapter.deregisterListener(this);
            contentAdapter.destroy();
            contentAdapter = null;
        }

        mMessageHandler.removeMessages(1000);
        mMessageHandler.removeMessages(1001);

        NotificationMiniPlayer notiMiniPlayer = ServiceLocator.get(NotificationMiniPlayer.class);
        IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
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
        // The image memory cache is cleared only when the heap has grown past 50,000,000 bytes
        // (about 47.7 MiB).
        if (memNow > 50000000L) {
            CloudGatewayImageLoaderSingleton.clearMemCache();
        }

        unregisterReceiver(bluetoothHeadsetPlugBroadcastReceiver);
 
        PhotoPlayerFragment.deleteOriginalImageCacheDir();
    }


	@Override
	protected void onStart() {
		super.onStart();

		// This must run before the adapter's notifications resume. It moves the adapter's cursor
		// and may start the lock prompt through onSafeLockAction(true).
		boolean isRequireShowLockBypass = checkLockPermission();

		if (contentAdapter != null) {
			// A true result means changes arrived while notifications were paused, so the data is
			// reloaded and the pager set up.
			boolean changeNotificationsPaused = contentAdapter.resumeDataSetChangedNotifications(this);
			if (!isRequireShowLockBypass) {
				if (changeNotificationsPaused) {
					// the change notifications were paused, but the had changed. We need to refresh it
					contentAdapter.loadData();
					setupPagerAdapter();

				} else if (contentAdapter.isDataLoaded()) {
					mViewPager.setCurrentItem(contentAdapter.getSingleSelectedRow());
					setupPagerAdapter();
				}

				// A row of -1 means nothing is selected. moveToPosition positions the adapter so
				// the is_lock read refers to that row.
				if (contentAdapter.getSingleSelectedRow() > -1 && contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
					if (CursorUtils.getInt(contentAdapter, "is_lock") == 1) {
						lockMode = SafeLockActivityManager.UNLOCK;
						mLockImageButton.setImageDrawable(getResources().getDrawable(R.drawable.detail_icon_unlock_selector));
					} else {
						lockMode = SafeLockActivityManager.LOCK;
					}
				}
			} else {
				// While the lock prompt is required, the data is refreshed but lockMode and the
				// lock button are left unchanged.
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
		registerReceiver(headsetPlugBroadcastReceiver, filter);
    }

	private boolean checkLockPermission() {
		boolean isRequireShowLockBypass = false;
        if (contentAdapter != null) {
        	// When the bypass flag is set, locked items open without a prompt.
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

	private void setupPagerAdapter() {
		// The pager adapter is created once. Later calls do nothing, so data changes must reach it
		// through the content adapter.
		if (mPagerAdapter == null) {
			this.mPagerAdapter = new PlayerFragmentAdapter(getSupportFragmentManager(), this);
			// An exception from setAdapter is only printed. The page-change listener is still
			// attached.
			try {
				mViewPager.setAdapter(this.mPagerAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mViewPager.setOnPageChangeListener(mPagerAdapter);
		}
	}
}
