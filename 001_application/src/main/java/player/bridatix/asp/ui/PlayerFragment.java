/*
 * Base fragment for one page of a PlayerActivity pager: it tracks whether it is started and
 * whether its page is selected. While both hold, it keeps a local broadcast receiver and,
 * optionally, a battery receiver registered. onActivityCreated binds the parent activity and the
 * AudioManager, then onStart and onStop turn visibility changes into onPageSelected and
 * onPageUnselected calls, and those calls register and unregister the receivers. Volume,
 * play-button and seek-bar changes are forwarded to the parent, and a resolution, device-type and
 * network heuristic estimates whether video playback may be degraded. Subclasses supply the
 * logging tag, device type, position and the device-state and track-change reactions.
 */
package player.bridatix.asp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import player.bridatix.asp.util.PlayerUtils;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDLNADevice;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.NetworkUtil;

public abstract class PlayerFragment extends Fragment implements PlayerActivity.PlayerInterface {

	protected static final int CONTROL_HIDE_DELAY_MS  = 5000;
	protected static final int MSG_HIDE_CONTROLS      = 0;


    public static final int NOTIFICATION_DIALOG_REQUEST_CODE = 1;

    /**
     * Logs the message at debug level, but only if LOG_LEVEL allows it.
     */
	public void aspLog(String msg) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(getLoggingTag(), msg);
        }
	}

    /**
     * Static, so every subclass shares one level; a lower Log constant means more output, hence
     * the "value() <= Log.X" checks throughout.
     */
    protected static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    // logging tag of the concrete fragment, used by aspLog() and the other log calls
    protected abstract String getLoggingTag();

    /**
     * Resolved once when the class loads and shared by all instances; getDevice() looks mDeviceId
     * up in it on each call rather than caching the device.
     */
    protected static IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
    /**
     * Stays null until onActivityCreated, so onStart, page selection, volume and dialog code all
     * rely on that callback having run first.
     */
    protected PlayerActivity parent = null;
	protected int mDeviceId;
    /**
     * Cursor position set by initialize() or setCursorIndex() and returned by getCurrentIndex().
     */
    protected int mCurrentIndex = 0;
    protected int mIsLock;
    /**
     * Saved under "FIRST_PAGE", restored in onActivityCreated and cleared at the end of every
     * onStart, so it is only true up to the first start.
     */
    protected boolean mFirstEntry = false;

    protected AudioManager audioManager = null;
    /**
     * True while the pager reports a non-zero scroll offset; selection and unselection both reset
     * it to false.
     */
    protected boolean mScrolling = false;

    private boolean mIsStarted = false;
    private boolean mIsStoppingInProgress = false;
    private AlertDialog alertDialog = null;

    /**
     * Saved and restored under "PLAYER_MODE"; initialize() overwrites it.
     */
    protected int mPlayerMode = 0;
    // 1 = page selected, 0 = page unselected
    private int mSelectedState = 0;

    /**
     * When non-empty it overrides the device display name in getDeviceNamesForContent(); kept
     * across recreation under SAVE_STATE_DEVICE_NAME_LIST.
     */
    private String mDeviceNameList = null;


    public final boolean isStarted() {
        return mIsStarted;
    }

    public final boolean isStoppingInProgress() {
        return mIsStoppingInProgress;
    }

    public IDevice getDevice() {
        return dataModel.getDeviceById(mDeviceId);
    }

    /**
     * Prefers the stored name list; for example a null or "" list with a device named "Living
     * Room" returns "Living Room", and returns null when the device id is no longer known to the
     * data model.
     */
    public String getDeviceNamesForContent() {
        String deviceNamesForContent = null;
        if (StringUtils.isEmpty(mDeviceNameList)) {
            IDevice device = this.getDevice();
            if (device != null) {
                deviceNamesForContent = device.getDisplayName();
            }
        } else {
            deviceNamesForContent = mDeviceNameList;
        }

        return deviceNamesForContent;
    }

    public boolean hasDeviceNamesForContent() {
        return StringUtils.isNotEmpty(mDeviceNameList);
    }

    public void setDeviceNamesForContent(String deviceNamesForContent) {
        this.mDeviceNameList = deviceNamesForContent;
    }

    private static final String SAVE_STATE_DEVICE_NAME_LIST = "com.bridatix.asp.ui.PlayerFragment.SAVE_STATE_DEVICE_NAME_LIST";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the name list and player mode are restored here; the first-entry flag is read
            // later in onActivityCreated.
            mDeviceNameList = savedInstanceState.getString(SAVE_STATE_DEVICE_NAME_LIST);

                // The key must match the one written in onSaveInstanceState.
                mPlayerMode = savedInstanceState.getInt("PLAYER_MODE");
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(getLoggingTag(), "::onCreate:");
                }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            // The verbose message reads parent, so it is built only for the selected page.
            if (isPageSelected()) {
                Log.v(getLoggingTag(),
                        "onSaveInstanceState: saving mCurrentIndex: " + mCurrentIndex + ", mRemoteDLNAId:" + parent.getRemoteDeviceId());
            }
        }
		outState.putBoolean("FIRST_PAGE", mFirstEntry);
        outState.putInt("PLAYER_MODE", mPlayerMode);
        outState.putString(SAVE_STATE_DEVICE_NAME_LIST, mDeviceNameList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast requires the hosting activity to be a PlayerActivity; every later parent call
		// depends on this assignment.
		parent = (PlayerActivity)getActivity();

		audioManager = (AudioManager) (parent.getSystemService(Context.AUDIO_SERVICE));

		if (savedInstanceState != null) {
			mFirstEntry = savedInstanceState.getBoolean("FIRST_PAGE", false);
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(getLoggingTag(), "onActivityCreated: mcurrentIndex:" + mCurrentIndex+ ", " + "mRemoteDLNAId:" + parent.getRemoteDeviceId() + ", firstPage:" + mFirstEntry);
            }
		}
	}

    /**
     * Routes three local broadcast actions to the onRemoteDeviceListChanged, onDeviceStateChanged
     * and onTrackChanged hooks; it is registered in onPageSelected and unregistered in
     * onPageUnselected and onDestroy.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String playerId = intent.getStringExtra("com.bridatix.asp.util.IAudioPlayer.remoteId");
            // A missing reason extra arrives as 0.
            final int changedReason = intent.getIntExtra("com.bridatix.asp.util.IAudioPlayer.CHANGED_REASON", 0);
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(getLoggingTag(), "onReceive: "+action+", playerId: "+playerId+", changeReason: "+changedReason);
            }
            if (StringUtils.equals("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE_CLOUDS", action)) {
                onRemoteDeviceListChanged();
            } else if (StringUtils.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED", action)) {
                onDeviceStateChanged(playerId, changedReason);
            } else if (StringUtils.equals("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED", action)) {
                onTrackChanged();
            }
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // Unregisters again here, which covers a fragment destroyed while its page was still
        // selected.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);
    }

	public boolean onBackPressed() {
		return false;
	}

	protected View findViewById(int id) {
        View view;
		// Returns null instead of throwing when the view has not been created yet or was already
		// destroyed.
		if (getView() == null) {
	        if (LOG_LEVEL.value() <= Log.DEBUG) {
		        Log.d(getLoggingTag(), "findViewById: VIEW == NULL! id: " + id);
            }
            view = null;
	    } else {
            view = getView().findViewById(id);
        }
        return view;
	}

	protected abstract void showLoadingProgress(boolean show);

    public abstract int getPosition();

	public void stop() {

	}

	public void close() {

	}

    @Override
    public void onStart() {
        super.onStart();

        // Must be set before the selection call below, because onPageSelected does nothing unless
        // isStarted() is true.
        mIsStarted = true;

		if (parent.getCurrentPage() == this) {
			if (LOG_LEVEL.canLog(Log.VERBOSE)) {
				Log.v(getLoggingTag(), "onStart: calling onPageSelected(null) for " + mCurrentIndex);
			}
            // Comparing with mSelectedState avoids selecting twice, which would register the
            // receivers a second time.
            if (mSelectedState != 1) {
			    onPageSelected(null, null);
            }
		} else {
            if (mSelectedState != 0) {
			    onPageUnselected();
            }
		}

		mFirstEntry = false;
    }

	@Override
	public void onStop() {
		super.onStop();
		try {
            // marks that the fragment is being stopped while the page is unselected
            mIsStoppingInProgress = true;

	        if (getPageSelectedState() == 1) {
				onPageUnselected();
	        }

			// If onPageUnselected throws, these two assignments are skipped and both flags keep
			// their previous values.
			mIsStarted = false;
            mIsStoppingInProgress = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    protected boolean shouldShowLowBatteryWarning() {
        return true;
    }

	/**
	 * Warns through the parent when the raw level is at or below LOW_BATTERY_LEVEL and the device
	 * is not charging, and dismisses the warning once charging; for example level 1 while
	 * discharging warns, and any level while charging dismisses.
	 */
	private final BroadcastReceiver batteryCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing level extra reads as 0 and so counts as low; a missing status reads as
			// unknown, which is treated as not charging.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			if (shouldShowLowBatteryWarning() && level <= LOW_BATTERY_LEVEL && status != BatteryManager.BATTERY_STATUS_CHARGING) {
				if (parent != null) {
					parent.onLowBattery(PlayerFragment.this);
				}
			} else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				parent.dismissLowBatteryDialog();
			}
		}
	};

	
	@Override
	public void initialize(int playerMode, boolean firstEntry, int position, int cursorPosition) {
		mPlayerMode = playerMode;
		mFirstEntry = firstEntry;
		mCurrentIndex = cursorPosition;
	}

	@Override
	public void setCursorIndex(int cursorIndex) {
		mCurrentIndex = cursorIndex;
	}

	@Override
	public void onPageSelected(PlayerActivity.PlayerInterface prevSelectedPlayer, PlayerActivity.PlayerInterface.SelectionReason info) {
		// When not yet started this call is a no-op and mSelectedState stays 0, so onStart
		// performs the selection later.
		if (isStarted()) {
			mScrolling = false;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
            intentFilter.addAction("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE_CLOUDS");
            intentFilter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalBroadcastReceiver, intentFilter);

			mSelectedState = 1;

            try {
                // Layout failures are printed and counted in the application-wide counter instead
                // of propagating, so the battery receiver below is still registered.
                parent.updateLayout(this);
            } catch (Exception e) {
                e.printStackTrace();
                ASPApplication.nUnknownExceptionCounter++;
            }

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state right after registering; the override must give the same answer here
            // and in onPageUnselected so register and unregister stay paired.
            if (shouldShowLowBatteryWarning()) {
                parent.registerReceiver(batteryCheckReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
		}
	}

	@Override
	public void onPageUnselected() {
        // Runs even when the fragment is not started, unlike the rest of this method.
        parent.setLaunchFromBGP(false);
		if (isStarted()) {
			mScrolling = false;
	        mSelectedState = 0;

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);

            if (shouldShowLowBatteryWarning()) {
                parent.unregisterReceiver(batteryCheckReceiver);
            }
		}
	}

	@Override
	public int getPageSelectedState() {
		return mSelectedState;
	}

	@Override
	public void onPageScrolled(float offset, int pixelOffset) {
		// Any offset above 0 means the page is mid-swipe; 0.0 marks it as settled.
		mScrolling = offset > 0.0F;
	}

	@Override
	public void onPageSettled() {
	}

	@Override
	public void onPageOffscreen() {
	}

	public boolean isPageSelected() {
		// Identity comparison with the parent's current page; requires parent to be set.
		return this == parent.getCurrentPage();
	}


    public abstract IDLNADevice.DeviceType getDLNADeviceType();
	
	protected abstract void onDeviceStateChanged(String playerId, int changeReason);
	
	protected abstract void onTrackChanged();
	
	protected void onRemoteDeviceListChanged() {
	}

	protected void showNotificationDialog(int strRes, final boolean shouldFinish) {

        // alertDialog holds at most one dialog: a second request while one is showing is dropped,
        // and so is a request while the fragment is detached.
        if (getActivity() == null || (alertDialog != null && alertDialog.isShowing())) {
            return;
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.dlna_device_list_notification));
		builder.setMessage(getString(strRes));
		builder.setPositiveButton(R.string.common_popup_confirm,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                // The button text color selector is only applied on Lollipop and later; null
                // buttons are skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (positiveButton != null) {
                        positiveButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
                    }
                    if (negativeButton != null) {
                        negativeButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
                    }
                }
			}
		});

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// With shouldFinish, closing the dialog clears the parent's remote device id and
				// restarts the activity.
				if (shouldFinish) {
					parent.setRemoteDeviceId((String) null);
					parent.restartActivity(null);
				}

				// Clearing the field lets the next showNotificationDialog call build a new dialog.
				alertDialog = null;
			}
		});
		alertDialog.show();
	}

    /**
     * A null device is never local; otherwise the device needs both a local IP address and a
     * reachable web server.
     */
    protected static boolean isOnLocalNetwork(IDevice device) {
        boolean bResult = false;
        if (null != device) {
            String localIp = device.getLocalIp();
            if (NetworkUtil.isLocalAddress(localIp) && device.isWebServerReachable()) {
                bResult = true;
            }
        }
        return bResult;
    }

    // Reads the video resolution from the cursor and checks it against the device and the local network mode.
    protected boolean isVideoPlayPossiblyDegraded(Cursor cursor, IDevice remoteDevice) {
        int width = getVideoWidth(cursor);
        int height = getVideoHeight(cursor);
        // The network mode comes from the local device, so a phone on 3G lowers the threshold in
        // the overload below.
        CloudGatewayNetworkMode expectedCloudNetworkNode = dataModel.getLocalDevice().getDeviceNetworkMode();
        return isVideoPlayPossiblyDegraded(width, height, remoteDevice, expectedCloudNetworkNode);
    }

    /**
     * Reads the WIDTH column on Jelly Bean or later and otherwise falls back to parsing the
     * RESOLUTION text: "1280X720" is lowercased, split on 'x' into ["1280","720"] and gives 1280.
     * Any other part count leaves 0, and a non-numeric part makes Integer.parseInt throw
     * NumberFormatException.
     */
    protected int getVideoWidth(Cursor item) {
        int width = 0;
        if (PlayerUtils.isJellyBeanOrLater()) {
            width = item.getInt(item.getColumnIndex(MediaStore.Video.Media.WIDTH));
        }
        if (width == 0) {
            String resolution = "";
            int iColIndex = item.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
            // The check is "> 0", so a RESOLUTION column at index 0 is treated like a missing one
            // (-1).
            if (iColIndex > 0) {
                resolution = item.getString(iColIndex);
            }
            if (StringUtils.isNotBlank(resolution)) {
                String[] res = StringUtils.split(resolution.toLowerCase(Locale.US), 'x');
                if (res.length == 2) {
                    width = Integer.parseInt(res[0]);
                }
            }
        }
        return width;
    }

    /**
     * Same lookup and fallback as getVideoWidth, but takes the second part: "1280x720" gives 720.
     */
    protected int getVideoHeight(Cursor item) {
        int height = 0;
        if (PlayerUtils.isJellyBeanOrLater()) {
            height = item.getInt(item.getColumnIndex(MediaStore.Video.Media.HEIGHT));
        }
        if (height == 0) {
            String resolution = "";
            int iColIndex = item.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
            if (iColIndex > 0) {
                resolution = item.getString(iColIndex);
            }
            if (StringUtils.isNotBlank(resolution)) {
                String[] res = StringUtils.split(resolution.toLowerCase(Locale.US), 'x');
                if (res.length == 2) {
                    height = Integer.parseInt(res[1]);
                }
            }
        }
        return height;
    }

    // Guesses whether playback may be degraded from the device type, the network mode of the local device,
    // whether the device is on the local network and the resolution of the video to be played
    protected boolean isVideoPlayPossiblyDegraded(int width, int height, IDevice remoteDevice, CloudGatewayNetworkMode expectedCloudNetworkNode) {
        // Worked example: a PC source at 640x480 gives 307200, not above VIDEO_SIZE_480P; on 3G or
        // off the local network it exceeds 76800 and counts as degraded, while 320x240 (76800)
        // never does. Physical types outside the two groups always give false.
        boolean playPossiblyDegraded = false;
        // A local source is never considered degraded
        if (!remoteDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL)) {
            // Web storage playback is always considered possibly degraded
            if (remoteDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
                playPossiblyDegraded = true;
            } else {
                // Pixel count compared against the VIDEO_SIZE_* products; a width or height of 0
                // gives 0, which passes every threshold.
                int resolution = width * height;

                if (remoteDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.PC) ||
                        remoteDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC) ||
                        remoteDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY)) {
                    if (resolution > VIDEO_SIZE_480P) {
                        playPossiblyDegraded = true;
                    } else if (CloudGatewayNetworkMode.MOBILE_3G == expectedCloudNetworkNode && resolution > VIDEO_SIZE_240P) {
                        playPossiblyDegraded = true;
                    } else if (!isOnLocalNetwork(remoteDevice) && resolution > VIDEO_SIZE_240P) {
                        playPossiblyDegraded = true;
                    }
                } else if (remoteDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.DEVICE_TAB) ||
                        remoteDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.DEVICE_PHONE) ||
                        remoteDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
                    if (resolution > VIDEO_SIZE_480P) {
                        playPossiblyDegraded = true;
                    } else if (CloudGatewayNetworkMode.MOBILE_3G == expectedCloudNetworkNode && resolution > VIDEO_SIZE_240P) {
                        playPossiblyDegraded = true;
                    } else if (!isOnLocalNetwork(remoteDevice) && resolution > VIDEO_SIZE_240P) {
                        playPossiblyDegraded = true;
                    }
                }
            }
        }
        return playPossiblyDegraded;
    }

	/**
	 * get/setMediaInfo synchronize on the fragment instance.
	 */
	protected MediaInfo mediaInfo;

    protected void updateLocatorInfo(int mediaCategoryId) {}

    public synchronized MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public synchronized void setMediaInfo(MediaInfo _mediaInfo) {
		mediaInfo = _mediaInfo;
	}

	// Media Key Helpers ////////////////////////////////////////////////

	@Override
	public void onVolumeDown() {
        // Without an AudioManager the request is only logged; flag 0 lowers by one step without
        // showing the system volume panel.
        if (audioManager == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
			    Log.e(getLoggingTag(), "audioManager is not set!");
            }
		} else {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			// Reads back the real level so the bar shows the clamped result, for example staying
			// at 0 when already muted.
			int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			parent.setVolumeBarCurrent(index);
		}
	}

	@Override
	public void onVolumeUp() {
        if (audioManager == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
			    Log.e(getLoggingTag(), "audioManager is not set!");
            }
		} else {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			parent.setVolumeBarCurrent(index);
		}
	}

    protected void setVolumeBarMax() {
        // Requires audioManager, which is set in onActivityCreated.
        parent.setVolumeBarMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

	@Override
	public void onVolumeSet(int level) {
		// adjust volume will NOT show sys volume level dialog
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
		// Reading back rather than echoing level shows what the system accepted after clamping to
		// the stream range.
		int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		parent.setVolumeBarCurrent(index);
	}

    @Override
    public boolean shouldHandleHeadsetChange() {
        return false;
    }

    @Override
    public void onAudioBecomingNoisy() {
    }

    @Override
	public void handleFastForward(RepeatingOnTouchListener.HoldEventType holdEventType, int holdAmount) {
	}

	@Override
	public void handleRewind(RepeatingOnTouchListener.HoldEventType holdEventType, int holdAmount) {
	}

    @Override
    public void handlePrevTrack() {
    }

    @Override
    public void handleNextTrack() {
    }

	protected void setPlayButton(boolean isPlaying) {
		parent.setPlayButton(this, isPlaying);
	}

    protected void setSeekBarCurrent(int currentDurationSeconds) {
        parent.setSeekBarCurrent(this, currentDurationSeconds);
    }

    protected void setSeekBarDuration(int durationSeconds) {
        parent.setSeekBarDuration(this, durationSeconds);
    }

    protected void updateSeekBar(int currentSeconds, int totalSeconds, int seekMaxSeconds) {
        parent.updateSeekBar(this, currentSeconds, totalSeconds, seekMaxSeconds);
    }

    protected boolean showControls(boolean showControls) {
        return parent.showControls(this, showControls);
    }

	@Override
	public int getCurrentIndex() {
		return mCurrentIndex;
	}

    @Override
    public void stopPlayingFilesToBeDeleted(IDevice playingDevice, String playingItemId) {
        // stop() is empty in this class, so this only has an effect in subclasses that override
        // it.
        if (isPlaying()) {
            stop();
        }
    }

    @Override
    public void loadLockContentTurnOn() {
    }


    protected static final int ERROR_UNSUPPORTED = -1010;

    // HTTP error definition

    protected static final int ERROR_CODE_HTTP_400 = -5400;
    protected static final int ERROR_CODE_HTTP_500 = -5500;
    protected static final int ERROR_CODE_HTTP_501 = -5501;

    // Transcoding error definition

    protected static final int ERROR_TRANSCODING_UNSPECIFIED_ERROR = -6010;
    protected static final int ERROR_TRANSCODING_CODEC_ALLOCATION_ERROR = -6011;
    protected static final int ERROR_TRANSCODING_DRM_CONTENTS_IS_ALREADY_PLAYING = -6012;
    protected static final int ERROR_TRANSCODING_LACK_OF_RESOURCE = -6013;

    protected static final int ERROR_CODEC_INIT = -1101;
    protected static final int ERROR_CODEC_DECODE = -1102;

    protected static final int ERROR_CODE_UNEXPETED = -991991;



    //////////////////////////////////////////////////////////
    ///////////////////Video Playback Degrade Related/////////
    ////////////////////////////////////////////////////////
    public static final String VIDEO_DEGRADED_DIALOG_PREF = "DoNotShowAgainVideoDegradedDialog";    
    
    /**
     * Pixel counts: 76800, 307200, 921600 and 2073600; isVideoPlayPossiblyDegraded compares
     * width*height against the first two.
     */
    public static final int VIDEO_SIZE_240P = 320*240;
    public static final int VIDEO_SIZE_480P = 640*480;
    public static final int VIDEO_SIZE_720P = 1280*720;;
    public static final int VIDEO_SIZE_1080P = 1920*1080;


    //////////////////////////////////////////////////////////
    /////////////////////Shuffle and Repeat///////////////////
    //////////////////////////////////////////////////////////
    @Override
    public void onShufflePressed() {
    }

    @Override
    public boolean isShuffleOn() {
        // Defaults to no shuffle and, below, no repeat; subclasses override these.
        return false;
    }

    @Override
    public void onRepeatPressed() {
    }

    @Override
    public IAudioPlayer.RepeatMode getRepeatMode() {
        return IAudioPlayer.RepeatMode.REPEAT_NONE;
    }
    
    protected void setDMRName(String dlnaDevice) {
    	// Does nothing when the view is not created or the layout has no dmr_name view;
    	// showDMRInfo below follows the same rule.
    	if (null != getView()) {
	    	TextView text = (TextView) getView().findViewById(R.id.dmr_name);
	    	if (null != text) {
	    		text.setText(dlnaDevice);
	    	}
    	}
    }

    protected void showDMRInfo(boolean visible) {
    	if (null != getView()) {
    		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.dmr_info);
    		if (null != layout) {
    			// GONE rather than INVISIBLE, so the hidden info row takes no layout space.
    			layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    		}
    	}
    }

	@Override
	public boolean isDlnaMuted() {
		return false;
	}

	@Override
	public void setDlnaMuted(boolean muted) {
	}

	/**
	 * Compared with "<=" against the unscaled EXTRA_LEVEL, so only levels 0 and 1 trigger the
	 * warning.
	 */
	private static final int LOW_BATTERY_LEVEL = 1;
}
