package player.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;
import java.util.ArrayList;
import player.bridatix.asp.util.PlayerUtils;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;

public class PlayerActivity extends PasswordCheckActivity
		implements DoNotShowAgainDialog.DoNotShowAgainDialogListener, ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private DoNotShowAgainDialog.DoNotShowAgainDialogListener doNotShowAgainListener;
	private PlayerFragmentAdapter mPagerAdapter;

	private JumpToDeviceListDialog popup;

	private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
	private ContentAdapter<ContentId> contentAdapter = null;

	private int mStartPosition = 0;
	private int mPlayerMode = 0;
	private boolean firstEntry = true;
	private boolean mPagerSwitching = false;
	private boolean mDataChangedWhilePageSwitching = false;
	private boolean mForceLocalPlayerStart = false;
	private boolean mLaunchFromBGP = false;
	private PlayerConstants.LaunchingActivity mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;
	private boolean mVideoPlaying = false;
	private boolean mSeekBarPressed = false;
	private boolean pausedForPopup = false;
	private long mDLNAPreparingTimeout = 0L;

	private ProgressDialog mDLNAPreparingDialog = null;

	private TextView mTitleLabel = null;
	private ImageButton mShareImageButton = null;
	private ImageButton mLockImageButton = null;
	private ImageButton mDeleteImageButton = null;
	private ImageButton mSaveImageButton = null;
	private ImageView mStorageIcon = null;
	private PlayerInterface.SelectionReason mSelectionReason = null;
	private boolean mIsVideoSelectMode = false;
	private boolean isActivityFinished = false;
	private PlayerViewPager mViewPager = null;
	private String mRemoteDeviceId = null;
	private final ArrayList<MediaLocator> mLocatorList = new ArrayList<>();

	public void setDetailViewerActionIcons() {
		boolean isLocalDevice = false;
        mStorageIcon = (ImageView) findViewById(R.id.player_storage_icon);
		if (mStorageIcon != null) {
			PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
			if (currentPlayer != null) {
				if (currentPlayer.getPageSelectedState() == 1) { // page state == selected
					if (isVideoPlayerType(currentPlayer.getType())) {
						if (currentPlayer.isPlaying()) {
							// Marks that the video was paused here; onStop clears the mark.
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

		// -1 means no single selected row, which counts as not loading.
		int isLoading = -1;
		if ((contentAdapter.getSingleSelectedRow() > -1) && 
				 contentAdapter.moveToPosition(getContentAdapter().getSingleSelectedRow())) {
			isLoading = CursorUtils.getInt(contentAdapter, "is_loading");
			Log.d("mfl_PlayerActivity", "isLoading Check");
		}
		
		Log.d("mfl_PlayerActivity", "isLoading:" + isLoading + " // " + mTitleLabel.getText().toString());
		// Any positive value disables lock and delete; only the value 1 also disables share and
		// save, so other positive values leave those two as they were.
		if (isLoading > 0) {
			if (isLoading == 1) {
				// 0.37 alpha dims the disabled buttons; the else branch restores full alpha and
				// enables all four.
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
	
	/**
	 * Hands out the reason once; later calls get null until a new reason is set.
	 */
	PlayerInterface.SelectionReason getAndClearSelectionReason() {
		PlayerInterface.SelectionReason result = mSelectionReason;
		mSelectionReason = null;
		return result;
	}

	public void setPagerSwitching(boolean pagerSwitching) {
		if (pagerSwitching != mPagerSwitching) {
			// A data change seen while the pager was switching is held back and loaded here once,
			// when switching ends. Turning switching on, or setting the same value again, never
			// reloads.
			if (!pagerSwitching && mDataChangedWhilePageSwitching) {
				mDataChangedWhilePageSwitching = false;
				contentAdapter.loadData();
			}
			mPagerSwitching = pagerSwitching;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		contentAdapter.pauseDataSetChangedNotifications(this);
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager.setOnPageChangeListener(null);
		}

		// With the adapter gone, a later BGP sync rebuilds it.
		mPagerAdapter = null;

		// full screen player is being stopped
		// notification mini player available
		if (!isActivityFinished) {
			ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(
					false, getRemoteDeviceId(), mPlayerMode);
		}
		pausedForPopup = false;

		unregisterReceiver(headsetPlugBroadcastReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("FIRST_PAGE", firstEntry);
		// The adapter is saved only when present, so a restore may find no "CONTENT_ADAPTER" key.
		if(null != contentAdapter) {
			outState.putParcelable("CONTENT_ADAPTER", contentAdapter);
		}
	}

	@Override
	public void onBackPressed() {
		PlayerFragment fragment = (PlayerFragment)getCurrentPage();
		// Only a page in the selected state (1) gets the back key; exitToBackKeyTarget runs after
		// it and before the default back handling.
		if(null != fragment && fragment.getPageSelectedState() == 1) // page state == selected
			fragment.onBackPressed();

		exitToBackKeyTarget();
		super.onBackPressed();
	}
	
	private void jumpto(int pos) {
		MediaLocator target = null;
		// pos must be a valid index into mLocatorList; with an empty list the call does nothing.
		if (mLocatorList.size() > 0) {
				target = mLocatorList.get(pos);

			if (target != null) {
				IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
				IDevice dev = model.getDeviceById(target.deviceId);
				if (dev != null) {
					// Web storage is reachable whatever its presence flag, so only absent non-web
					// devices get the connection notice.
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

	private void gotoContentList(boolean bAllDeviceView) {
		int mediaType = 0;
		int deviceId = -1;
		if ((contentAdapter.getSingleSelectedRow() > -1) && 
				contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
			
			mediaType = CursorUtils.getInt(contentAdapter, "media_type");
			// deviceId stays -1 for the all-device view or when no single row is selected;
			// mediaType then stays 0.
			if(bAllDeviceView == false) {
				deviceId = CursorUtils.getInt(contentAdapter, "device_id");
			}
		}
		gotoContentList(deviceId, mediaType);
	}
       
	private void gotoContentList(int deviceId, int mediaType) {
		IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
		IDevice dev = model.getDeviceById(deviceId);

		// If no device matches the id, nothing is started and the activity stays open.
		if (dev != null) {
	        // Jump to contentlist activity to show contents of the selected device
			Intent myIntent = new Intent();
			myIntent.setClassName("com.samsung.android.cloudmanager", "com.bridatix.asp.ui.ContentsActivity");
			// CLEAR_TOP removes any activities above an existing ContentsActivity in its task;
			// finish() below then closes this player too.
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
		boolean add = true;
		// Locators with deviceId 0 or below are dropped, and so is any later locator for a device
		// already listed, so the first one kept wins.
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
		// Posted to the UI thread so this can be called from any thread; isShow is set right after
		// show().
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
		int icon = R.drawable.player_option_phone_selector;

		// A null or unlisted type falls back to the phone icon.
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
		if (LOG_LEVEL.value() <= 3) {
			Log.d( "mfl_PlayerActivity", "Enter handleNextTrack()" );
		}

		if (mIsVideoSelectMode) { // Handle only in case of 'select' mode
			PlayerInterface player = getCurrentPage();
			if (player != null) {
				if (player.getPageSelectedState() == 1) { // page state == selected
					if (LOG_LEVEL.value() <= 3) {
						Log.d( "mfl_PlayerActivity", "Selection Mode. Checking for next video ...");
					}
					// The force-local flag is set before the current page handles the next track.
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
	 * synchronized so other threads see the latest id; the force-local flag below uses the same
	 * lock.
	 */
	public synchronized String getRemoteDeviceId() {
		return mRemoteDeviceId;
	}

	public synchronized void setRemoteDeviceId(String mRemoteDeviceId) {
		this.mRemoteDeviceId = mRemoteDeviceId;
	}

	
	public void hideDLNAPreparing() {
		// Does nothing until the timeout has passed, so calls made earlier leave the dialog
		// showing.
		if (mDLNAPreparingDialog != null && System.currentTimeMillis() >= mDLNAPreparingTimeout) {
			if(mDLNAPreparingDialog.isShowing()) {
				try {
					mDLNAPreparingDialog.dismiss();
				} catch(IllegalArgumentException e) {
					// ignored
				}
			}
			// Clearing both fields makes later calls no-ops until a new dialog is set.
			mDLNAPreparingDialog = null;
			mDLNAPreparingTimeout = 0;
		}
	}

	private void syncDisplayedPageWithCurrentPlaylistItem(int currentIndex) {
		if (isLaunchFromBGP()) {
			// onStop clears mPagerAdapter, so it is rebuilt here before the pager is moved.
			if (mPagerAdapter == null) {
				setupPagerAdapter();
			}
			Log.d("mfl_PlayerActivity", "syncDisplayedPageWithCurrentPlaylistItem : current Item =  "
					+ mViewPager.getCurrentItem() + " playlistIndex = " + currentIndex);
			// For index 0 the pager first jumps there without animation, then the smooth call
			// follows.
			if (currentIndex == 0) {
                mViewPager.setCurrentItem(currentIndex, false);
			}
			mViewPager.setCurrentItem(currentIndex, true);
		} else {
			PlayerFragment currentPlayerFragment = (PlayerFragment) getCurrentPage();

			if (currentPlayerFragment != null) {
				// Only mode 0 follows the playlist; other modes keep the displayed page.
				if (mPlayerMode != 0) {
					return;
				}

				int size = mViewPager.getAdapter().getCount();

				// Indexes outside 0..count-1 are ignored here, unlike the BGP branch above.
				if (currentIndex >= 0 && currentIndex < size) {
					Log.d("mfl_PlayerActivity", "syncDisplayedPageWithCurrentPlaylistItem: current Item: "
							+ mViewPager.getCurrentItem());
					if (currentIndex == 0) {
						mViewPager.setCurrentItem(currentIndex, false);
					}
					mViewPager.setCurrentItem(currentIndex, true);
				}
			}
		}
	}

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
		this.doNotShowAgainListener = listener;
		// The listener is stored even when no dialog is created, and false is returned in that
		// case.
		final DoNotShowAgainDialog dialog = DoNotShowAgainDialog.tryNewInstance(this, showDialogPreferenceKey, titleId, message, infoCNO);
		if (dialog == null) {
			return false;
		} else {
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(dialog, adddedPageKey);
			// commitAllowingStateLoss lets this run after state was saved, at the cost of the
			// dialog not coming back on restore.
			fragmentTransaction.commitAllowingStateLoss();
			return true;
		}
	}

	@Override
	public void onDoNotShowAgainDialogPositiveClick(DialogInterface dialog, int whichButton, boolean doNotShowAgainChecked) {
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
		// After a dismiss, further callbacks are no longer forwarded.
		doNotShowAgainListener = null;
	}
}
