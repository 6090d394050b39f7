package player.bridatix.asp.ui;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.VerticalSeekBar;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;

/**
 * Activity hosting the media player UI for photo, audio and video content.
 * Each page of the view pager is a PlayerInterface for one media item.
 **/
public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener,
		ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {
	/**
	 * Static, so a pending index outlives this instance; -1 means no index is pending, and each
	 * use below resets it to -1 once consumed.
	 */
	private static int mCurrentIdx = -1;
	private PlayerFragmentAdapter mPagerAdapter;
	private ContentAdapter<ContentId> contentAdapter = null;
	private int mPlayerMode = 0;
	private boolean firstEntry = true;

	private boolean mPagerSwitching = false;
	private boolean mDataChangedWhilePageSwitching = false;
	private boolean mSuppressVideoDegradedPrompt;
	private int mPlayerType = 0;
	private boolean pausedForPopup = false;

	private View mVolumeLayout = null;
	private View mDlnaVolumeLayout = null;
	private ImageButton mVolumeButton = null;
	private RelativeLayout mShuffleLayout = null;
	private RelativeLayout mRepeatLayout = null;
	private TextView mArtistLabel = null;
	private TextView mTitleLabel = null;
	private TextView mAlbumLabel = null;
	private ImageButton mLockImageButton = null;

	private ImageButton mPlayButton = null;
	private SeekBar mSeekBar = null;
	private TextView mCurrentTimeLabel = null;
	private TextView mDurationLabel = null;
	private View mVolumeContainer = null;
	private VerticalSeekBar mAudioVolumeSlider = null;

	private boolean mPaused = true;

	/**
	 * Read once when the activity is constructed.
	 */
	private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
	private int lockMode = 0;
	private PlayerViewPager mViewPager;
	private String mRemoteDeviceId;
	private boolean showedStartPauseEnabledToast;
	private int mInitialCurrentTime;
	private boolean syncDisplayedPageOnResume = false;
	private boolean mShowingVolumeLayout;
	private final Handler mMessageHandler = new PlayerActivityHandler(this);

	/**
	 * Shows or hides the player controls for the given page.
	 * Shown controls are hidden again after a delay.
	 *
	 * @param page
	 * @param isShow
	 * @return true if the page is the currently selected page.
	 */
	public boolean showControls(PlayerInterface page, boolean isShow) {
		if (page != null && page.getPageSelectedState() == 1) {
			boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

			if (isShow) {
				findViewById(R.id.player_top_controls_layout).setVisibility(View.VISIBLE);
				int pt = page.getType();
				// Types 0 and 4 skip the player bottom bar; type 0 gets the photo viewer bars
				// instead, and type 4 gets only the top bar.
				if (pt != 0 && pt != 4) {
					findViewById(R.id.player_bottom_controls_layout).setVisibility(View.VISIBLE);

					if (isTablet) {
						findViewById(R.id.player_middle_controls_layout).setVisibility(View.VISIBLE);
					}
				} else if (pt == 0) {
					findViewById(R.id.photo_viewer_bottom_controls_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.photo_viewer_lock_message_layout).setVisibility(View.VISIBLE);

					// Not every layout has a share control, so it is looked up and checked before
					// use.
					if (findViewById(R.id.share_control_layout) != null) {
						findViewById(R.id.share_control_layout).setVisibility(View.VISIBLE);
					}
				}
				// hide the controls again after 5 seconds
				Message msg = mMessageHandler.obtainMessage(1000);
				// The show and hide paths share message 1000, and only one can be pending, so each
				// call restarts the 5 second hide timer.
				mMessageHandler.removeMessages(1000);
				mMessageHandler.sendMessageDelayed(msg, 5000L);
			} else {
				if (popup != null && popup.isVisible()) {
					popup.dismiss();
				}

				// When the page refuses, nothing is hidden, but true is still returned because the
				// page is selected.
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
						// Shuffle and repeat are only hidden on tablets.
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
		return findViewById(R.id.player_top_controls_layout).getVisibility() == View.VISIBLE;
	}

	private void showVolumeControl(boolean isShow) {
		if (isShow) {
			mVolumeContainer.setVisibility(View.VISIBLE);
			mShowingVolumeLayout = true;
			// A non-blank remote device id selects the DLNA volume layout.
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
			// On a tablet in landscape with player type 1 the DLNA layout is used even for local
			// playback.
			if (isTablet && isLandscape && mPlayerType == 1) {
				mVolumeLayout.setVisibility(View.GONE);
				mDlnaVolumeLayout.setVisibility(View.VISIBLE);
			}

			// hide the volume control again after 3 seconds
			Message msg = mMessageHandler.obtainMessage(1001);
			// Only one hide message for the volume control can be pending; each show restarts its
			// 3 second timer.
			mMessageHandler.removeMessages(1001);
			mMessageHandler.sendMessageDelayed(msg, 3000L);
		} else {
			mVolumeContainer.setVisibility(View.GONE);
			mShowingVolumeLayout = false;
		}
	}

	public void delayedHideControls(PlayerInterface page, long delayTime) {
		// Replaces any pending hide, so the latest delay wins.
		Message msg = mMessageHandler.obtainMessage(1000);
		mMessageHandler.removeMessages(1000);
		mMessageHandler.sendMessageDelayed(msg, delayTime);
	}

	protected void stopHideControls() {
		mMessageHandler.removeMessages(1000);
	}

	public void updateVolumeIcon(boolean isVisible) {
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
		if (page != null && page == getCurrentPage() && mPlayButton != null) {
			if (playing) {
				mPaused = false;
				if (mCurrentTimeLabel != null)
					mCurrentTimeLabel.setTextColor(0xFF70ACFF);
                // Only type 1 pages change the button icon; other types update the time color and
                // the paused flag only.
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
			updateLayout(getCurrentPage());
		}
	}

	public boolean isUIPaused() {
	        return mPaused;
	}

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
			// The seek bar maximum is set only when the duration label exists.
			if (mSeekBar != null) {
				mSeekBar.setMax(msec);
			}
			String caption = "--:--";
			// A zero duration shows "--:--" rather than "00:00".
			if (msec != 0) {
				caption = stringForTime(msec);
			}
			mDurationLabel.setText(caption);
		}
	}

	public void updateSeekBar(PlayerInterface page, int current, int buffer, int duration) {
		// Goes by the page's selected state, not by identity with the current page as the other
		// setters do.
		if (page != null && page.getPageSelectedState() == 1) {
			updateSeekBarInternal(current, buffer, duration);
		}
	}

	private void updateSeekBarInternal(int current, int buffer, int duration) {
		if (mSeekBar != null) {
			// A negative value leaves that part of the bar unchanged, so callers can update one
			// field at a time.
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
		PlayerInterface page = getCurrentPage();
		// Only type 1 pages copy the progress into the secondary bar.
		if (page != null && page.getType() == 1)
			mSeekBar.setSecondaryProgress(seekBar.getProgress());
	}

	public int getSeekBarProgress() {
		// 0 is returned when there is no seek bar.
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

	/**
	 * Worked example: 3725000 ms gives 3725 s, so hour 1, min 62 % 60 = 2 and sec 5, shown as
	 * "01:02:05". Under an hour the hour field is dropped, so 125000 ms shows "02:05".
	 */
	public static String stringForTime(int msec) {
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

	private Intent mOnDestroyPIPLaunchIntent = null;

	public void launchPIPPlayer(Intent intent) {
		// The intent is stored before leaving the player.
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

	@Override
	public void onDataLoaded(ContentAdapter<?> adapter) {
		// If no content is left, close the player.
		int count = adapter.getCount();
		// An empty result closes the player.
		if (count == 0) {
			finish();
		} else {
			checkLockPermission();
			if (contentAdapter != null) {
				int contentAdaptersingleselectedpos = contentAdapter.getSingleSelectedRow();
				// On the first load the position is set before the adapter exists, so the pager
				// opens on the selected row, or the pending index, without a jump.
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
					// A selected row wins over the pager's own position; the pending index holds
					// it only while the adapter is rebuilt.
					if (contentAdaptersingleselectedpos >= 0) {
					    mCurrentIdx = contentAdaptersingleselectedpos;
					    mViewPager.setCurrentItem(mCurrentIdx, false);
                        setupPagerAdapter();
                        mCurrentIdx = -1;
					} else {
					    int pagerFocusidx = mViewPager.getCurrentItem();
                        // Page 0 is never stored, so an older pending index is kept in that case.
                        if (pagerFocusidx > 0) {
    						mCurrentIdx = pagerFocusidx;
                        }
                        mPagerAdapter.notifyDataSetChanged();
					}
				}

				// update the lock mode of the selected file
				if (contentAdapter.getSingleSelectedRow() > -1) {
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
		// While pages are switching the reload is not run; only the flag records that the data
		// changed.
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
		if (mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetInvalidated();
		}
	}

	public int getPlayerMode() {
		return mPlayerMode;
	}

	private boolean isVideoPlayerType(int type) {
		// Types 2 and 3 are the video types.
		return type == 2 || type == 3;
	}

	private ContentObserver mRotationObserver = null;

	private void registerContentObserver() {
	    aspLog("registerContentObserver");
		// Registers at most once; unregistering clears the field, so a later call registers a new
		// observer.
		if (mRotationObserver == null) {
			mRotationObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
				    aspLog("registerContentObserver onChange()");
					// Rotation is re-read before the layout is rebuilt for the current page.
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
        // With auto-rotate on, any fixed orientation is cleared; with it off only the flag changes
        // and the requested orientation is left as it is.
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            mScreenRotateLocked = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            mScreenRotateLocked = true;
        }

    }
    private boolean mScreenRotateLocked = false;

	private boolean islowBatteryPopupRunning = false;

	public void setSeekBarDrawable(LayerDrawable ldd, Drawable thumb) {
		LayerDrawable bd = (LayerDrawable) mSeekBar.getProgressDrawable();

		final int N = bd.getNumberOfLayers();
		Rect bound;
		Drawable[] outDrawable = new Drawable[N];
		Drawable d;
		int id;
		// Layers are matched by id, so ldd needs a layer for every id in the current progress
		// drawable; a missing id gives null and the setBounds call throws.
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
				// Flagged so the displayed page can be synced when the user returns from the Wi-Fi
				// picker.
				syncDisplayedPageOnResume = true;
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
		} else if (R.string.battery_low == requestCode) {
			// The flag is cleared whichever button closed the battery dialog.
			islowBatteryPopupRunning = false;
			onBackPressed();
		} else if (1 == requestCode) {
			// Restarts only when the bundle asks for it, dropping the remote device first.
			if (bundle != null && bundle.getBoolean("restartApp")) {
				setRemoteDeviceId(null);
				restartActivity(null);
			}
		} else if (R.string.popup_sign_in_samsung_account == requestCode) {
			if (result == DialogInterface.BUTTON_POSITIVE) {
				// Defaults to false when no bundle comes with the result.
				boolean requestTumbnail = false;
				if (bundle != null) {
					requestTumbnail = bundle.getBoolean("requestCleanThumb");
				}
				onSafeLockAction(requestTumbnail);
			}
		}
	}

	private JumpToDeviceListDialog popup;

	public boolean isPausedForPopup() {
		return pausedForPopup;
	}

	public PlayerViewPager getmViewPager() {
		return mViewPager;
	}
}
