package player.bridatix.asp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import player.bridatix.asp.util.AudioPlayer;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.VerticalSeekBar;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.DLNAUtils;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;

public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener,
		ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private ContentAdapter<ContentId> contentAdapter = null;
	
	private PlayerFragmentAdapter mPagerAdapter;

	private int mPlayerMode = 0;

	private PlayerConstants.LaunchingActivity mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;

	private int mPlayerType = 0;
	private boolean mIsLandscape = false;


	private ImageButton mVolumeButton = null;
	private VerticalSeekBar mAudioVolumeSlider = null;
	private TextView mAudioVolumeLevel = null;
	private JumpToDeviceListDialog popup;

	private PlayerInterface.SelectionReason mSelectionReason = null;

	private boolean isActivityFinished = false;
	private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
	private boolean isOrientationChanged = false;
	
	private int lockMode = 0;
	
	private PlayerViewPager mViewPager = null;
	private String mRemoteDeviceId = null;
	private boolean shouldSyncLocalVolume = false;
	
	private int mSelectedDeviceId = -1;
	
	private int requestForLockAction;

	private void showNoDLNADevicesDialog() {
		PlayerFragment fragment = (PlayerFragment)getCurrentPage();
		
		DLNAUtils.handleInvalidChangeDisplayConditions(fragment.getDLNADeviceType(), fragment.getDevice(), this, false);
		
		DLNAUtils.refreshChangeDisplayDevices();
	}

	public PlayerInterface getCurrentPage() {
		// Returns null until both the adapter and the pager exist, so callers must handle null.
		return ((mPagerAdapter == null) || (mViewPager == null)) ? null : mPagerAdapter.getCurrentItem();
	}

	public PlayerFragmentAdapter getPagerAdapter() {
		return mPagerAdapter;
	}
	
	public PlayerInterface getPlayerAt(int position) {
		return ((mPagerAdapter == null) || (mViewPager == null)) ? null : mPagerAdapter.getItemAt(position);
	}

	public ContentAdapter<ContentId> getContentAdapter() {
		return contentAdapter;
	}
	
	public void setVolumeBarMax(int maxVolume) {
		if (LOG_LEVEL.value() <= 3) {
			Log.d("mfl_PlayerActivity", "setVolumeBarMax: maxVolume: " + maxVolume);
		}

		if (mAudioVolumeSlider != null) {
			mAudioVolumeSlider.setMax(maxVolume);
		} else {
			if (LOG_LEVEL.value() <= 5) {
				Log.w("mfl_PlayerActivity", "setVolumeBarMax: Volume bar not initialized.");
			}
		}
	}

	private void volumeUp() {
		PlayerInterface currentPage = getCurrentPage();
		// Volume changes go only to a page whose selected state is 1. Otherwise the key is ignored
		// here.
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

	private void volumeSet(int newValue) {
		PlayerInterface currentPage = getCurrentPage();
		if ((currentPage != null) && (currentPage.getPageSelectedState() == 1)) {
			currentPage.onVolumeSet(newValue);
		}
		// The control is shown even when no page took the new value.
		showVolumeControl(true);
	}
	
	private void syncLocalVolume() {
		// Only local playback reads the music stream volume. With a remote device set, the flag
		// stays set and the slider is left alone.
		if (StringUtils.isEmpty(mRemoteDeviceId)) {
			int currentVol = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			setVolumeBarCurrent(currentVol);
			shouldSyncLocalVolume = false;
		}
	}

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
			
			boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// The mute icon is refreshed here only on tablets in landscape with player type 1.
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
		if (LOG_LEVEL.value() <= 3) {
			Log.d("mfl_PlayerActivity", "setVolumeBarCurrent: level: " + value);
		}
		if (mAudioVolumeSlider != null) {
			// Clamps the slider to 0..max. With max 15, a value of 20 shows 15 and -3 shows 0. The
			// label below reads the progress back, so it always shows the clamped number.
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
			// The icon shows "on" only for a positive level while sound is not all-muted. A remote
			// device counts as on even when local sound is all-muted. Only pages of type 1 get the
			// icon change.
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
			if (LOG_LEVEL.value() <= 5) {
				Log.w("mfl_PlayerActivity", "setVolumeBarCurrent: Volume bar not initialized.");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Volume keys, 168/169 and the headset hook are handled by the current player page
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == 168 || keyCode == 169 || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			// Refreshes the slider from the system stream before the key is applied. This happens
			// only while the flag is set, and the flag is cleared only for local playback.
			if(shouldSyncLocalVolume)
				syncLocalVolume();
			
			// With all sound muted and no remote device, the key is consumed without changing
			// anything, so the system volume panel does not appear either.
			if(isAllSoundMute() && StringUtils.isEmpty(mRemoteDeviceId))
				return handled;
			
			// Returning false passes the key back to the system, so type 0 pages keep the default
			// volume handling.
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
			updateLayout(getCurrentPage());

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void exitToBackKeyTarget() {
		finish();
	}
	
	public void gotoPage(int position) {
		mViewPager.setCurrentItem(position);
	}
	
	protected boolean selectNextPage(boolean allowRepeat, PlayerInterface.SelectionReason reason) {
		boolean returnValue = false;

		// Example: with 5 pages and row 4 selected, the target is 5, which wraps to 0 when repeat
		// is allowed. Without repeat the method returns false and the page stays put.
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
		// The wrap to the first page jumps without a scroll animation. A step from row -1 to 0
		// also jumps.
		if (targetRow == 0) {
			mViewPager.setCurrentItem(targetRow, false);
		} else {
			mViewPager.setCurrentItem(targetRow);
		}

		return true;
	}

	protected boolean selectPrevPage(boolean allowRepeat, PlayerInterface.SelectionReason reason) {
		boolean returnValue = false;

		// Example: with 5 pages and row 0 selected, the target is -1, which wraps to 4 when repeat
		// is allowed.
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
		// The wrap to the last page jumps without animation, as in selectNextPage.
		if (targetRow == mPagerAdapter.getCount() - 1) {
			mViewPager.setCurrentItem(targetRow, false);
		} else {
			mViewPager.setCurrentItem(targetRow);
		}

		return true;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (LOG_LEVEL.canLog(3)) {
			Log.d("mfl_PlayerActivity", "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
		}
		if (requestCode == 1) {
			super.onActivityResult(requestCode, resultCode, data);
			
		} else if (requestCode == 2) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 123){
			if (resultCode == RESULT_OK) {
				// The first row of the selection cursor supplies the _id that is handed to the
				// lock manager.
				contentAdapter.getSelectionCursor().moveToPosition(0);
				
				final int imageid = CursorUtils.getInt(contentAdapter, "_id");

				// The lock update runs off the UI thread. Index 0 of the result is logged as
				// locked items and index 1 as unlocked, with one remote log entry per item.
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
				
				// The message is picked from is_lock right after the task is submitted, not after
				// it finishes. A value of 1 shows the unlock message.
				if (contentAdapter.getSingleSelectedRow() > -1 && contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
					int isLock = CursorUtils.getInt(contentAdapter, "is_lock");
					if (isLock == 1) {
						Toast.makeText(this, R.string.edit_mode_unlock_popup, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.edit_mode_lock_popup, Toast.LENGTH_SHORT).show();	
					}
				}
			} else if (resultCode == 129){//  protect content disabled
				SafeLockActivityManager mSafeLockActManager = new SafeLockActivityManager(PlayerActivity.this);
				// The lock screen is relaunched with the same request code, so its result comes
				// back to this branch.
				requestForLockAction = 123;
				mSafeLockActManager.startActivityForLock(this, requestForLockAction, lockMode, new Intent());
			} else if (resultCode == 132){
				showSignOutDialog(false);
			}
		} else if (requestCode == 130){
			if(resultCode == RESULT_OK){
				PlayerInterface player = getCurrentPage();
				player.loadLockContentTurnOn();
			}else if (resultCode == RESULT_CANCELED){
			} else if (resultCode == 129){
				PlayerFragment fragment = (PlayerFragment) getCurrentPage();
				if(fragment != null){
					fragment.showLoadingProgress(true);
				}
				SafeLockActivityManager mSafeLockActManager = new SafeLockActivityManager(PlayerActivity.this);
				// As above, request code 130 routes the relaunched result back to the branch that
				// shows loading progress.
				requestForLockAction = 130;
				mSafeLockActManager.startActivityForLock(this, requestForLockAction, lockMode, new Intent());
			} else if (resultCode == 132){
				showSignOutDialog(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void showSignOutDialog(boolean requestCleanThumb){
		Bundle bundle = new Bundle();
		// The flag travels with the dialog so the result handler knows which path opened it. Only
		// the request 130 path passes true.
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
		if (LOG_LEVEL.canLog(2)) {
			Log.v("mfl_PlayerActivity", "Enter restartActivity()");
		}

		// finish() only schedules teardown, so the current fragment and seek bar can still be read
		// below before the new instance starts.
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
		if (contentAdapter == null) {
			adapterToUse = this.contentAdapter;
		} else {
			// Copies the current row's id into the new adapter as its single selection, so the
			// restarted player opens on the same item.
			MultiColumnContentId singleContentId = contentAdapter.instantiateId();
			singleContentId.setValues(this.contentAdapter);
			contentAdapter.setSingleSelectedId(singleContentId);
			adapterToUse = contentAdapter;
		}

		//Get content ID currently playing, id of content of current page for comparison
		int idNowPlaying = -1, idCurrentPage = -1;
		// -1 means unknown for either id. An unknown id makes the check below carry the current
		// position over.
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
		// Type 0 is the fallback when there is no current page.
		if(currentFragment == null)
			intent.putExtra("PLAYER_CONTROLLER_TYPE", 0);	
		else
			intent.putExtra("PLAYER_CONTROLLER_TYPE", currentFragment.getType());	
		Log.d("mfl_PlayerActivity", "currentPlayingContentIndex :: "+idNowPlaying);
		Log.d("mfl_PlayerActivity", "currentPageContentIndex :: "+idCurrentPage);
		// In mode 1, when the audio now playing differs from the page shown, the new instance
		// starts at 0 with no resume time or duration. Otherwise it keeps the page position and
		// the seek bar state.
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
		boolean prevOrientation = mIsLandscape;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsLandscape = true;
		} else {
			mIsLandscape = false;
		}
		// The pager is forced to its current item only when the orientation actually flips. Other
		// configuration changes leave it as is.
		if(prevOrientation!=mIsLandscape)
		{
			isOrientationChanged = true;
			mViewPager.forceToCurrentItem();
		}
		
		//Dismiss jumpto popup after rotation
		if(popup != null && popup.isVisible())
		{
			popup.dismiss();
			if(popup.isShow){
				showJumpToList();
			}
		}	
		updateLayout(getCurrentPage());
		setCaptionUIRotation();
	}
}
