/*
 * Shows a chooser of transfer targets for the media set described by the launching intent: up to
 * three signed-in web storages and up to six other devices. Once a target is picked, the chosen
 * target and transfer options go to the file transfer manager on a background executor; in
 * device-chooser mode the chosen device id is returned as the activity result instead. onCreate
 * resolves the media set, transfer options and source device, and goes straight to
 * proceedWithSendTo when the intent already names a target. Otherwise onStart calls reload, which
 * rebuilds the storages and remotes lists, fills the fixed panels and starts an asynchronous count
 * and size of the selected files; those totals later gate the capacity and file-size checks.
 * Tapping a storage that is not signed in starts a sign-in and records its id, and
 * proceedPendingSendTo, run from onStart and onResume, resumes the send once that storage reports
 * as signed in and loaded.
 */
package application.com.bridatix.asp.oldslpfui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.framework.DynamicCloudStorageLoader;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.bridatix.asp.ui.BasicDialogBuilderSLPF;
import platform.com.bridatix.asp.ui.BasicDialogListenerSLPF;
import platform.com.bridatix.asp.ui.DeviceHelperSLPF;
import player.bridatix.asp.util.PlayerUtils;
import platform.com.bridatix.asp.ui.DeviceSorterSLPF;
import platform.com.bridatix.asp.ui.OAuthWebView;
import platform.com.bridatix.asp.ui.StorageTypeHelper;
import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

import uicommon.com.bridatix.asp.ui.HomeSyncDestination;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.WeakReferencingBroadcastReceiver;

/**
 * Implements BasicDialogListenerSLPF so that the notification dialog shown by reload, when there
 * is no target at all, reports back to onDialogResult, which finishes the activity.
 */
public class SendToActivity extends Activity implements BasicDialogListenerSLPF {
	private static final Logger logger = LoggerFactory.getLogger(SendToActivity.class);

	private static final String TAG = "mfl_SendToActivity";
	/**
	 * Request code matched in onActivityResult; an OK result carrying a device id leads to a
	 * PRIVATE send to that device.
	 */
	private static final int ACTIVITY_RESULT_HOMESYNC_LOGIN = 1;
	public static final String CONTENT_ADAPTER = "CONTENT_ADAPTER";
	public static final String SOURCE_DEVICE_ID_KEY = "SOURCE_DEVICE_ID";

	/**
	 * Its value equals the extra name that onCreate reads into isSourcePersonal.
	 */
	public static final String SOURCE_IS_PERSONAL_ID_KEY = "SOURCE_IS_PERSONAL";

	public static final String HOMESYNC_DESTINATION_KEY = "HOMESYNC_DESTINATION";
	public static final String HOMESYNC_SOURCEPERSONAL_KEY = "HOMESYNC_SOURCEPERSONAL";
	public static final String HOMESYNC_SOURCEPRIVATE_KEY = "HOMESYNC_SOURCEPRIVATE";
	public static final String HOMESYNC_CALLEDFROM_FILETAB_KEY = "HOMESYNC_FROMFILETAB";
	public static final String HOMESYNC_OWNTRANSFER_KEY = "HOMESYNC_OWNTRANSFER";
	public static final String HOMESYNC_HIDEPRIVATE_KEY = "HOMESYNC_HIDEPRIVATE";

	/**
	 * Key extra used with this broadcast intent for the tab which was selected as the source when share via was tapped
	 */
	public static final String SOURCE_TAB_EXTRA_KEY = "com.bridatix.asp.ui.SendToActivity.SOURCE_TAB_EXTRA_KEY";

	/**
	 * Null only in device-chooser mode; in every other mode onCreate finishes when no media set
	 * can be built from the intent.
	 */
	private CloudGatewayMediaSet mediaSet;
	/**
	 * Comes from the "transferOptions" extra or falls back to defaults. Outside chooser mode its
	 * allowCloudStorageTargetDevice decides chooseStorage, and its multiSource replaces the source
	 * with the local device and keeps the local device in the remotes list. proceedWithSendTo
	 * reads its own copy from the intent instead of this field.
	 */
	private CloudGatewayFileTransferUtils.TransferOptions transferOptions;
	/**
	 * Refreshed on each reload; its display name is used in the reason text when the source has
	 * the BLURAY physical type.
	 */
	private DeviceSLPF localDevice;
	/**
	 * Non-null whenever onCreate returns without finishing; the list builders, compatibility
	 * checks and reason text all dereference it.
	 */
	private DeviceSLPF sourceDevice;

	/**
	 * When true, devices of the BLURAY physical type are left out of the remotes list.
	 */
	private boolean isFilesOrDocumentsTabSource;

	/**
	 * Replaced by a new list on each reload and sorted with the storage comparator. Besides
	 * feeding the panels, it is what thisSignedInStorageHasCompletedLoading scans.
	 */
	private ArrayList<DeviceSLPF> storages = new ArrayList<DeviceSLPF>();
	/**
	 * Cleared and refilled on each reload. After sorting, entry i fills panel device(i+1)_layout,
	 * so only the first six can be shown.
	 */
	private final ArrayList<DeviceSLPF> remotes = new ArrayList<DeviceSLPF>();

	/**
	 * Id of a storage whose sign-in started from a tap, or -1 when none is pending. It is written
	 * to the saved state under "select_device" so that a recreated activity can still resume the
	 * send.
	 */
	private int mSelectedDeviceId = -1;

	/**
	 * Set only when file info has loaded. Until then it stays at -1, so the capacity check passes
	 * for any non-negative free space: with capacity 100 and used 100, free space 0 > -1 holds.
	 */
	private long totalFileByteSizeSelectedForXfer = -1;

	/**
	 * Raised from the background query callbacks as rows arrive. While it stays at -1, the
	 * maximum-file-size check in proceedWithSendTo cannot fail, because -1 is never above a
	 * positive limit.
	 */
	private long largestFileSize = -1;

	private boolean hidePrivate = false;
	/**
	 * When true and the source is not local, isDeviceTheeBoxCompatible rejects every non-local
	 * target, and device taps pass a PRIVATE destination.
	 */
	private boolean isSourceSecure = false;
	private boolean isSourcePersonal = false;

	/**
	 * When false, the storage panels stay hidden even though the storages list is still built.
	 */
	private boolean chooseStorage = false;
	private int bottomLayout_height = 0;
	/**
	 * Set by loadDeviceList as soon as any device of the BLURAY physical type is seen; nothing in
	 * this class sets it back to false. setReasonWhyItIsNotSupported reads it.
	 */
	private boolean hasBlurayDevice = false;
	/**
	 * Set as a side effect of isDeviceTheeBoxCompatible, so it reflects only the targets checked
	 * so far. reload therefore builds both lists before it picks the reason text.
	 */
	private boolean hasUnsupport3BoxDevice = false;
	private int clientAppId = -1;
	/**
	 * Read once when the activity object is constructed; onCreate uses it to choose between a
	 * title-less window and an action-bar overlay.
	 */
	private final boolean isTablet = ServiceLocatorSLPF.get(IASPApplication2.class).isTablet();
	/**
	 * Debounce flag shared by the storage and device click listeners; a tap that finds it set is
	 * ignored and schedules its reset 500 ms later.
	 */
	private boolean skipClickEvent = false;
	/**
	 * Set in onCreate. When true, it shows the file summary, starts loadFileInfoTask, and lets
	 * proceedWithSendTo finish at once instead of showing the loading overlay.
	 */
	private boolean isUiAppTheme;
	/**
	 * Holds the activity only weakly. It is registered when an OAuth sign-in starts, and
	 * unregistered in onStop and after it handles one broadcast.
	 */
	private final CloudLaunchOAuthReceiver cloudLaunchOauthBrowserReceiver = new CloudLaunchOAuthReceiver(this);
	/**
	 * True when the intent action is the ChooseDevice action; the activity then returns the chosen
	 * device id instead of starting a transfer.
	 */
	private boolean deviceChooserMode;
	/**
	 * Extras of the chosen-device result, copied into the local result broadcast by finish; null
	 * until a target is chosen in chooser mode.
	 */
	private Intent resultData;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.trace("Enter ::onCreate()");

		// Window features must be requested before setContentView further down, or the platform
		// throws.
		if (isTablet) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		// Applies only when the platform exposes this private flag. XOR toggles the bit, so the
		// bit ends up set only if it was clear in the current attributes.
		if (IASPApplication2.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.privateFlags ^= IASPApplication2.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(layoutParams);
		}

		final Intent intent = getIntent();

		// Falls back to the NONE client value when the caller sent no application id; the value is
		// only logged here.
		clientAppId = intent.getIntExtra("com.samsung.android.sdk.slinkcloud.APPLICATION_ID", CloudGatewayConstants.ClientApp.NONE.getValue());
		logger.info("::onCreate() : clientAppId:{}", clientAppId);

		isUiAppTheme = true;

		// The theme is applied before setContentView so that the layout inflates with it.
		if (isUiAppTheme) {
			setTheme(R.style.ASP_Theme_Transparent);
		} else {
			setTheme(R.style.SLPF_Theme_Default_Transparent_Light);
		}
		setContentView(R.layout.sendto_activity);
		setTitle(R.string.option_sendto);
		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			UiUtilsSLPF.setMarginLeftUpIcon(this);
		}

		deviceChooserMode = intent.getAction().equals("com.samsung.android.sdk.slinkcloud.filetransfer.ChooseDevice");
		// Builds the media set from the intent first; a "rowIds" long array is the fallback source
		// of media store ids.
		mediaSet = CloudGatewayMediaSet.createFromIntent(intent);
		if (mediaSet == null) {
			final long[] samsungLinkMediaStoreRowIds = intent.getLongArrayExtra("rowIds");
			if (samsungLinkMediaStoreRowIds != null) {
				mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(samsungLinkMediaStoreRowIds);
			}
		}
		logger.trace("::onCreate() mediaSet:{}", mediaSet);

		// A media set is required outside chooser mode. The file summary container is visible only
		// when a media set exists and the UI app theme is on.
		if (!deviceChooserMode && mediaSet == null) {
			logger.warn("mediaSet required for send to mode");
			finish();
			return;
		} else {
			if (mediaSet != null && isUiAppTheme) {
				findViewById(R.id.send_to_container).setVisibility(View.VISIBLE);;
			} else {
				findViewById(R.id.send_to_container).setVisibility(View.GONE);
			}
		}

		// Missing options are replaced by defaults, so later reads of their flags never hit null.
		transferOptions = getIntent().getParcelableExtra("transferOptions");
		if (transferOptions == null) {
			Log.i("INFO", "transferOptions is null create again.");
			transferOptions = new CloudGatewayFileTransferUtils.TransferOptions();
		} else {
			Log.i("INFO", "transferOptions is from EXTRA_TRANSFER_OPTIONS");
		}

		final DataModelSLPF dataModel = DataModelSLPF.getInstance();

		isFilesOrDocumentsTabSource = intent.getBooleanExtra("isFilesOrDocumentsTabSource", false);
		isSourceSecure = intent.getBooleanExtra("isSourceSecure", false);
		isSourcePersonal = intent.getBooleanExtra("SOURCE_IS_PERSONAL", false);

		// In chooser mode the caller decides through "choose_storage" whether storages are
		// offered; otherwise the transfer options decide.
		if (deviceChooserMode) {
			chooseStorage = intent.getBooleanExtra("choose_storage", false);
		} else {
			chooseStorage = transferOptions.allowCloudStorageTargetDevice;
		}

		if (deviceChooserMode) {
			// The id arrives as a long and is narrowed to int; a missing extra yields -1 and ends
			// the activity.
			final int sourceDeviceId = (int) intent.getLongExtra("deviceId", -1);
			if (sourceDeviceId == -1) {
				logger.warn("Expected a value for {} in intent", "deviceId");
				finish();
				return;
			}
			sourceDevice = dataModel.getDeviceById(sourceDeviceId);
		} else {
			// In send mode the source is the device that owns the media set, except with
			// multiSource, where the local device stands in.
			sourceDevice = new CloudGatewayMediaSetHelper().getSourceDevice(getContentResolver(), mediaSet, dataModel);
			if (transferOptions.multiSource) {
				sourceDevice = dataModel.getLocalDevice();
			}
		}

		if (sourceDevice == null) {
			logger.warn("Could not find source device");
			finish();
			return;
		}

		// True for every source other than the local device.
		hidePrivate = !sourceDevice.isLocalDevice();

		// With no "targetDeviceId" extra the id is 0. If that id resolves to a device, the chooser
		// UI is skipped and the send happens at once.
		final long targetDeviceId = getIntent().getLongExtra("targetDeviceId", 0);
		final DeviceSLPF targetDevice = dataModel.getDeviceById(targetDeviceId);

		logger.trace("::onCreate() isFilesOrDocumentsTabSource:{} sourceDevice:{} targetDevice:{}", isFilesOrDocumentsTabSource, sourceDevice, targetDevice);

		if (targetDevice != null) {
			HomeSyncDestination homeSyncDestination;
			// Personal takes priority over secure. For example, with both flags set the
			// destination is PERSONAL; with neither it is SHARED.
			if (transferOptions.homesyncPersonalTransfer) {
				homeSyncDestination = HomeSyncDestination.PERSONAL;
			} else {
				if (transferOptions.homesyncSecureTransfer) {
					homeSyncDestination = HomeSyncDestination.PRIVATE;
				} else {
					homeSyncDestination = HomeSyncDestination.SHARED;
				}
			}
			proceedWithSendTo(targetDevice, homeSyncDestination);
		} else {
			// Restores a pending storage sign-in so that proceedPendingSendTo can finish the send
			// after recreation.
			if (savedInstanceState != null) {
				restoreSelectedDeviceId(savedInstanceState);
			}

			findViewById(R.id.sendto_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}

	/**
	 * Every exit goes through here, including cancel, Up and back. When the caller asked for
	 * "broadcastResults", a local broadcast is sent first; it carries the chosen device extras
	 * only if proceedWithSendTo stored them in resultData.
	 */
	@Override
	public void finish() {
		if (getIntent().getBooleanExtra("broadcastResults", false)) {
			final Intent intent = new Intent("com.samsung.android.sdk.slinkcloud.DEVICE_CHOOSER_RESULT_BROADCAST_ACTION");
			if (resultData != null) {
				intent.putExtras(resultData);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		super.finish();
	}

	/**
	 * Resumes a send to a storage chosen before its sign-in finished. It proceeds only once the
	 * storage is signed in and, if it is in the storages list, reports a capacity above 0.
	 * Example: just after sign-in the capacity reads 0, so nothing happens until a later onStart
	 * or onResume finds it loaded.
	 */
	private void proceedPendingSendTo(){
		if (mSelectedDeviceId != -1) {
			final DataModelSLPF dataModel = DataModelSLPF.getInstance();
			final DeviceSLPF selectedDevice = dataModel.getDeviceById(mSelectedDeviceId);

			if (selectedDevice != null) {
				logger.debug("onStart selectedDevice getAliasName : " + selectedDevice.getAliasName());
				logger.debug("onStart selectedDevice isWebStorageSignedIn : " + selectedDevice.isWebStorageSignedIn());
				logger.debug("onStart thisSignedInStorageHasCompletedLoading : " + thisSignedInStorageHasCompletedLoading(selectedDevice));
				if (selectedDevice.isWebStorageSignedIn() && thisSignedInStorageHasCompletedLoading(selectedDevice)) {
					proceedWithSendTo(selectedDevice, null);
				}
			} else {
				logger.debug("onStart selectedDevice is NULL");
			}
		}
	}
	
	/**
	 * reload runs first so that the storages list, which the completed-loading check scans,
	 * reflects the current data model.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		reload();
		proceedPendingSendTo();
	}
	
	/**
	 * Checked again on resume, for example on return from the OAuth web view, without rebuilding
	 * the panels.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		proceedPendingSendTo();
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores -1 when no sign-in is pending.
		outState.putInt("select_device", mSelectedDeviceId);

		super.onSaveInstanceState(outState);
	}

	private void restoreSelectedDeviceId(Bundle b) {
		// Bundle.getInt yields 0 if the key is absent; onSaveInstanceState always writes the key.
		mSelectedDeviceId = b.getInt("select_device");
	}

	@Override
	protected void onStop() {
		// The receiver is registered only in signInToStorageService; stopping drops it so it
		// cannot outlive the visible activity.
		CloudStorageSyncManager.unregisterForOAuthLaunch(this, cloudLaunchOauthBrowserReceiver);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The Up arrow finishes the activity just as the cancel button does.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@SuppressWarnings("deprecation")
	private void reload() {
		final DataModelSLPF dataModel = DataModelSLPF.getInstance();
		localDevice = dataModel.getLocalDevice();

		//*************************************************************************************************************************************
		// Load a list of storage devices
		loadStorageList();

		//*************************************************************************************************************************************
		// Load a list of your devices
		loadDeviceList();

		//*************************************************************************************************************************************
		// Update reason_why_not_supported text
		setReasonWhyItIsNotSupported();

		// With no target of either kind, the layout is hidden and a dialog is shown whose request
		// code is the message string id; onDialogResult then finishes on any answer.
		if (remotes.size() == 0 && storages.size() == 0) {
			findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);

			final BasicDialogBuilderSLPF builder = new BasicDialogBuilderSLPF();
			builder.setTitle(R.string.common_popup_notification);
			builder.setMessage(R.string.no_sendto_device_or_storage);
			builder.setNegativeButton(R.string.common_popup_cancel);
			builder.setPositiveButton(R.string.common_popup_confirm);
			builder.showForResult(this, R.string.no_sendto_device_or_storage, String.valueOf(R.string.no_sendto_device_or_storage));
		} else {
			// With only devices and no storages, the loop stops at the first present device. If
			// none is present, i reaches nRemotes (for example 3 of 3) and the activity shows an
			// error and finishes.
			if (remotes.size() > 0 && storages.size() == 0) {
				int i;
				final int nRemotes = remotes.size();
				for (i = 0; i < nRemotes; i++) {
					final DeviceSLPF target = remotes.get(i);
					if (target.isPresence()) {
						break;
					}
				}
				if (i == nRemotes) {
					findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);
					ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.no_sendto_device_or_storage);
					return;
				}
			}

			// A failure while starting the file info load hides the summary instead of aborting
			// the chooser.
			try {
				loadFileInfoTask();
			} catch (Exception e) {
				findViewById(R.id.send_to_container).setVisibility(View.GONE);
				e.printStackTrace();
			}

			//*************************************************************************************************************************************
			// Update visibility of Storage layouts and info (up to 3)
			int size = storages.size();

			findViewById(R.id.storage1_layout).setVisibility(View.GONE);
			findViewById(R.id.storage2_layout).setVisibility(View.GONE);
			findViewById(R.id.storage3_layout).setVisibility(View.GONE);

			// Only three storage panels exist; storages beyond the third in sort order are not
			// shown.
			if (size > 3) {
				size = 3;
			}

			if (chooseStorage) {
				switch (size) {
				case 0:
					break;
				case 1:
					findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
					updateStorage(1, storages.get(0));
					break;
				case 2:
					findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
					updateStorage(1, storages.get(0));
					findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
					updateStorage(2, storages.get(1));
					break;
				case 3:
					findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
					updateStorage(1, storages.get(0));
					findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
					updateStorage(2, storages.get(1));
					findViewById(R.id.storage3_layout).setVisibility(View.VISIBLE);
					updateStorage(3, storages.get(2));
					break;
				default:
					break;
				}

			}

			//*************************************************************************************************************************************
			// Update visibility of a device list
			size = remotes.size();

			// Panels are shown by count first and filled later. With four remotes, panels 1 to 4
			// are visible and panels 5 and 6 stay gone.
			findViewById(R.id.device1_layout).setVisibility(View.GONE);
			findViewById(R.id.device2_layout).setVisibility(View.GONE);
			findViewById(R.id.device3_layout).setVisibility(View.GONE);
			findViewById(R.id.device4_layout).setVisibility(View.GONE);
			findViewById(R.id.device5_layout).setVisibility(View.GONE);
			findViewById(R.id.device6_layout).setVisibility(View.GONE);

			if (size >= 1) {
				findViewById(R.id.device1_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 2) {
				findViewById(R.id.device2_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 3) {
				findViewById(R.id.device3_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 4) {
				findViewById(R.id.device4_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 5) {
				findViewById(R.id.device5_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 6) {
				findViewById(R.id.device6_layout).setVisibility(View.VISIBLE);
			}

			// Every panel is blanked first, so a panel used in an earlier reload does not keep
			// stale image or name views.
			updateDevice(0, null, false);
			updateDevice(1, null, false);
			updateDevice(2, null, false);
			updateDevice(3, null, false);
			updateDevice(4, null, false);
			updateDevice(5, null, false);

			// Fills panels from the last sorted entry down to the first. Any entry past index 5
			// falls into updateDevice's default branch, which only logs and may flag an off-screen
			// TV.
			Collections.sort(remotes, DeviceSorterSLPF.DEVICE_COMPARATOR);
			for (int i = remotes.size() - 1; i >= 0; --i) {
				final DeviceSLPF device = remotes.get(i);
				updateDevice(i, device, true);
			}

		}
	}

	/************************************************************************
	*	Create a list of storage devices.
	************************************************************************/
	private void loadStorageList() {
		// A fresh list on every reload, so storages signed out since the last reload disappear.
		storages = new ArrayList<DeviceSLPF>();
		// Storages are offered only when the source supports cloud storage transfer. Each
		// candidate must be a web storage that is not pending setup, is signed in and is not the
		// source, and isDeviceTheeBoxCompatible must hold for sourceDevice.
		if (sourceDevice.isSupportsThreeBoxCloudStorageTransfer()) {
			final DataModelSLPF dataModel = DataModelSLPF.getInstance();
			for (final DeviceSLPF targetDevice : dataModel.getDevices()) {
				if (targetDevice.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE && !targetDevice.getPendingSetup()) {
					if (targetDevice.isWebStorageSignedIn() && !targetDevice.equals(sourceDevice)) {
						if (isDeviceTheeBoxCompatible(sourceDevice)) {
							storages.add(targetDevice);
						}
					}
				}
			}
			// The sort order decides which three storages get panels.
			Collections.sort(storages, DeviceSorterSLPF.STORAGE_DEVICE_COMPARATOR);
		}
	}
		
	/************************************************************************
	*	Create a list of your devices.
	************************************************************************/
	private void loadDeviceList() {
		final DataModelSLPF dataModel = DataModelSLPF.getInstance();
		// The list is final and reused, so it is cleared rather than replaced.
		remotes.clear();
		for (final DeviceSLPF targetDevice : dataModel.getDevices()) {
			// Web storages belong to loadStorageList, and unregistered devices are never
			// candidates.
			if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) || targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.UNREGISTERED)) {
				continue;
			}
			
			// The flag is set before any other filter, so a BLURAY device that is excluded later
			// still affects the reason text.
			if (targetDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY)) {
				hasBlurayDevice = true;
			}

			// Exclude source device from the candidate list
			if (sourceDevice.getId() == targetDevice.getId()) {
				// The source is normally skipped; the local source stays selectable only for a
				// multi-source transfer.
				if (sourceDevice.isLocalDevice() && transferOptions.multiSource) {
					remotes.add(targetDevice);
				}
				continue;
			}

			// The local device is always a candidate when it is not the source, with no
			// compatibility or type test.
			if (targetDevice.isLocalDevice()) {
				remotes.add(targetDevice);
				continue;
			}

			Log.e("CQTEST", targetDevice + " : " + targetDevice.isPresence());

			// Other devices need a compatible pairing with the source and one of the listed
			// physical types. This call may also set hasUnsupport3BoxDevice.
			if (isDeviceTheeBoxCompatible(targetDevice)) {
				final CloudGatewayDevicePhysicalType deviceType = targetDevice.getDevicePhysicalType();
				if (deviceType == CloudGatewayDevicePhysicalType.PC
					|| deviceType == CloudGatewayDevicePhysicalType.DEVICE_PHONE
					|| deviceType == CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS
					|| deviceType == CloudGatewayDevicePhysicalType.DEVICE_TAB 
					|| deviceType == CloudGatewayDevicePhysicalType.CAMERA
					|| deviceType == CloudGatewayDevicePhysicalType.SPC
					|| (deviceType == CloudGatewayDevicePhysicalType.BLURAY && !isFilesOrDocumentsTabSource)) {
					remotes.add(targetDevice);
				}
			}
		}
	}

	/************************************************************************
	*	Update reason_why_not_supported text
	************************************************************************/
	private void setReasonWhyItIsNotSupported() {
		// Picks at most one explanatory message, and only for a non-local source. The first match
		// wins, in this order: storage source, BLURAY source, source without transfer support, any
		// BLURAY device seen, any unsupported target seen. With no match the text becomes
		// invisible but keeps its space.
		final TextView reason = (TextView) findViewById(R.id.reason_why_not_supported);
		final RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.registered_devices_bottom);
		final ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
		bottomLayout_height = params.height;

		boolean shown = false;
		final Resources res = getResources();
		if (!shown && !sourceDevice.isLocalDevice()) {
			if (sourceDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
				reason.setText(res.getString(R.string.threebox_error_storage_to_storage));
				shown = true;
			} else if (sourceDevice.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
				reason.setText(res.getString(R.string.threebox_error_from_remote_bd, localDevice.getDisplayName()));
				shown = true;
			} else if (!sourceDevice.isSupportsThreeBoxTransfer()) {
				reason.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getDisplayName()));
				shown = true;
			} else if (hasBlurayDevice) {
				reason.setText(res.getString(R.string.threebox_error_to_remote_bd));
				shown = true;
			} else if (hasUnsupport3BoxDevice) {
				reason.setText(res.getString(R.string.threebox_error_to_remote));
				shown = true;
			}
		}
		if (!shown) {
			reason.setVisibility(View.INVISIBLE);
			params.height = bottomLayout_height;
			bottomLayout.setLayoutParams(params);
		} else {
			reason.setVisibility(View.VISIBLE);
			params.height = bottomLayout_height;
			bottomLayout.setLayoutParams(params);
		}
	}

	/************************************************************************
	*	Decide if the target device is compatible for transfer.
	************************************************************************/
	private boolean isDeviceTheeBoxCompatible(final DeviceSLPF targetDevice) {
		// Decides whether a transfer from sourceDevice to the given device is allowed. A local
		// target is always compatible, and a local source accepts any supported non-local target.
		// Otherwise secure sources are refused, storage sources need a storage target or one with
		// both support flags, and personal sources need the matching support flag on the target.
		// Example: a web storage source and a non-storage target that supports both kinds of
		// transfer gives true.
		boolean isCompatible = true;

		if (!targetDevice.isLocalDevice()) {
			// An unsupported device type is rejected before the source is even considered.
			if (!targetDevice.isSupportedDeviceType()) {
				return false;
			}

			// Side effect used by the reason text; a device that uses the SLINK transport but
			// lacks transfer support is remembered even when the method then returns true.
			if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.SLINK) && !targetDevice.isSupportsThreeBoxTransfer()) {
				hasUnsupport3BoxDevice = true;
			}

			if (!sourceDevice.isLocalDevice()) {
				if (isSourceSecure) {
					isCompatible = false;
				} else if (sourceDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
					// Storage to personal will be kicked
					isCompatible = targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) 
							|| (targetDevice.isSupportsThreeBoxTransfer() && targetDevice.isSupportsThreeBoxCloudStorageTransfer());
				} else if (!sourceDevice.isSupportsThreeBoxTransfer()) {
					isCompatible = false;
				} else {
					// Personal to storage
					if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
						if (!sourceDevice.isSupportsThreeBoxCloudStorageTransfer()) {
							isCompatible = false;
						}
					} else { // Personal to Personal
						if (!targetDevice.isSupportsThreeBoxTransfer()) {
							isCompatible = false;
						}
					}
				}
			}
		}
		return isCompatible;
	}

	/************************************************************************
	*	Update a storage device information.
	************************************************************************/
	private void updateStorage(int index, final DeviceSLPF device) {
		// Index 1 and 2 pick their own panels; any other value, including 3, falls to the third
		// panel.
		View panel;
		switch (index) {
		case 1:
			panel = findViewById(R.id.storage1_layout);
			break;
		case 2:
			panel = findViewById(R.id.storage2_layout);
			break;
		default:
			panel = findViewById(R.id.storage3_layout);
			break;
		}

		ImageView img;
		TextView text;
		TextView total;

		//*************************************************************************************************************************************
		// Update device_name
		panel.setFocusable(true);
		text = (TextView) panel.findViewById(R.id.device_name);
		text.setSelected(true);
		text.setText(device.getAliasName());

		//*************************************************************************************************************************************
		// Update device_image
		img = (ImageView) panel.findViewById(R.id.device_image);
		final StorageTypeHelper storageHelper = StorageTypeHelper.getInstance(this);
		storageHelper.setStorageImg(StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME, device.getWebStorageType(), img);

		//*************************************************************************************************************************************
		// Update device_capacity
		total = (TextView) panel.findViewById(R.id.device_capacity);

		// Compatible storages get a click listener; incompatible ones get only explanatory text in
		// the capacity view and stay without a listener.
		if (isDeviceTheeBoxCompatible(device)) {
			if (device.isWebStorageSignedIn()) {
				// A storage that now shows as signed in ends the pending sign-in tracked by the
				// static id, so later OAuth broadcasts for it are ignored.
				if (device.getId() == storageSigningInId) {
					storageSigningInId = -1;
				}
				// Capacity text appears only once the storage reports a capacity above 0, shown as
				// used/total.
				if (thisSignedInStorageHasCompletedLoading(device)){
					total.setVisibility(View.VISIBLE);
					final String usedString = UiUtilsSLPF.formatShortFileSize(SendToActivity.this, device.getUsedCapacityInBytes());
					final String totalString = UiUtilsSLPF.formatShortFileSize(SendToActivity.this, device.getCapacityInBytes());
					final String combined = String.format("%s/%s", usedString, totalString);
					total.setText(combined);
				}
			} else {
				total.setVisibility(View.GONE);
			}

			panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.trace("Enter ::updateStorage()::OnClickListener()::onClick()");
					// The first tap sets the flag and acts. A tap that finds the flag set is
					// dropped and clears it after 500 ms, so a quick double tap sends only once.
					if (skipClickEvent) {
						android.os.Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								skipClickEvent = false;
							}
						}, 500);
						return;
					}
					skipClickEvent = true;
					// A signed-in storage sends at once. Otherwise its id is kept for
					// proceedPendingSendTo, and a sign-in starts with the provider entry looked up
					// by storage type.
					if (device.isWebStorageSignedIn()) {
						proceedWithSendTo(device, null);
					} else {
						mSelectedDeviceId = device.getId();
						final String webStorageType = device.getWebStorageType();
						final StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(SendToActivity.this);
						final StorageProviderInfo provider = providerDB.get(webStorageType);
						signInToStorageService(provider);
					}
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				panel.setBackgroundResource(R.drawable.send_to_lollipop_list_selector);
			}
		} else {
			// Explains why the storage is unusable, depending on whether the source or this
			// storage fails the compatibility test.
			final Resources res = getResources();
			if (sourceDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)
				&& device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
				total.setText(res.getString(R.string.threebox_error_storage_to_storage));
			} else if (!isDeviceTheeBoxCompatible(sourceDevice)) {
				if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
					total.setText(res.getString(R.string.threebox_error_to_remote_bd));
				} else if (sourceDevice.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
					total.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getAliasName()));
				} else {
					total.setText(res.getString(R.string.threebox_error_to_remote));
				}
			} else if (!isDeviceTheeBoxCompatible(device)) {
				if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
					total.setText(res.getString(R.string.threebox_error_to_remote_bd));
				} else {
					total.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getAliasName()));
				}
			}
		}

		// The device is stored as the panel tag so that the panel carries its target.
		panel.setTag(device);
	}

	/**
	 * Id of the storage device whose sign in is in progress, or -1 if none.
	 */
	private static int storageSigningInId = -1;
	/**
	 * Starts an OAuth sign-in for a storage provider. It does nothing when no sync implementation
	 * loads, and only logs for auth types other than OAuth 1.0 and 2.0. An existing storage device
	 * is reused and announced as needing re-authentication. A new pending-setup device is first
	 * committed on a background thread so that it has an id, then a sign-in broadcast is sent for
	 * that id on the main thread.
	 */
	private void signInToStorageService(final StorageProviderInfo selectedStorageItem) {
		final IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);
		final CloudStorageSync cloudStorageSync = DynamicCloudStorageLoader.newInstanceOf(selectedStorageItem, aspApplication);

		if (cloudStorageSync != null) {
			final CloudStorageSync.AuthType type = cloudStorageSync.getAuthType();
			if (type == CloudStorageSync.AuthType.OAUTH10 || type == CloudStorageSync.AuthType.OAUTH20) {
				// Registered before the sign-in starts so that an OAuth launch broadcast arriving
				// soon after is not missed.
				CloudStorageSyncManager.registerForOAuthLaunch(this, cloudLaunchOauthBrowserReceiver);

				final DataModelSLPF dataModel = DataModelSLPF.getInstance();
				/* try to find existing StorageSource in datamodel */
				final ArrayList<DeviceSLPF> storageServices = new ArrayList<DeviceSLPF>();
				// Matches on the storage type name; the scratch list is filled by the helper
				// itself.
				final DeviceSLPF storageDevice = storageDeviceAlreadyExistsInDataModel(storageServices, selectedStorageItem.getSpName());

				if (storageDevice != null) {
					// Recording the id lets the receiver open the web view only for this storage's
					// OAuth broadcast.
					storageSigningInId = storageDevice.getId();
					dataModel.updateDevice(storageDevice);
					broadcastDeviceStateChange(storageDevice.getId());
				} else {
					/* Create the Local StorageSource DataModel */
					final DeviceSLPF newStorageDevice = new DeviceSLPF(this);
					newStorageDevice.setWebStorageType(selectedStorageItem.getSpName());
					newStorageDevice.setDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);
					newStorageDevice.setAliasName(selectedStorageItem.getName());
					newStorageDevice.setPendingSetup(true);

					/* Create database entry and signinto source */
					new AsyncTask<DeviceSLPF, Void, DeviceSLPF>() {
						@Override
						protected DeviceSLPF doInBackground(final DeviceSLPF... params) {
							// commitChanges runs off the main thread, and the id is read only
							// after it so that the sign-in uses the stored id.
							final DeviceSLPF d = params[0];
							logger.info("::signInToStorageService: adding: " + d);
							d.commitChanges();
							storageSigningInId = d.getId();
							return d;
						}

						@Override
						protected void onPostExecute(final DeviceSLPF result) {
							// Runs on the main thread after the commit, and sends the sign-in
							// request for the new device id.
							signIn(result.getId());
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newStorageDevice);
				}
			} else {
				logger.debug("Error: " + selectedStorageItem.getName() + " returned an unknown authentication type");
			}
		}
	}
	
	//**************************************************************************************
	// logins to a storage/device sync provider
	private void signIn(final int id) {
		// Asks the sign-in handler, through a local broadcast, to sign in the device with the
		// given id.
		final Intent intent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN");
		intent.putExtra("DEVICE_ID_EXTRA_KEY", id);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Refills storageServices with every web storage in the data model, then returns the first
	 * whose storage type equals the given name, or null when none does.
	 */
	private DeviceSLPF storageDeviceAlreadyExistsInDataModel(final ArrayList<DeviceSLPF> storageServices, final String selectedStorageItem) {
		final DataModelSLPF dataModel = DataModelSLPF.getInstance();
		storageServices.clear();
		for (final DeviceSLPF ref: dataModel.getDevices()) {
			if (ref.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
				storageServices.add(ref);	
			}
		}
		for (final DeviceSLPF ref: storageServices) {
			if (ref.getWebStorageType().equals(selectedStorageItem)) {
				return ref;
			}
		}
		return null;
	}

	/**
	 * Announces a state change for the device with needs_reauth set, so that the existing storage
	 * entry goes through sign-in again.
	 */
	private void broadcastDeviceStateChange(int deviceId) {
		final Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD");
		intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
		intent.putExtra("needs_reauth", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns false only when the device is in the storages list, is signed in and reports
	 * capacity 0 or less. A device missing from the list, or an empty list, counts as loaded.
	 * Example: a signed-in storage with capacity 0 in the list gives false; with capacity 5 GB it
	 * gives true.
	 */
	private boolean thisSignedInStorageHasCompletedLoading(final DeviceSLPF storage) {
		if (storages != null && storages.size() > 0) {
			for (final DeviceSLPF ref: storages) {
				if (ref.isWebStorageSignedIn() && ref.getCapacityInBytes() <= 0) {
					if (ref.getId() == storage.getId()) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/************************************************************************
	*	Update a device information.
	************************************************************************/

	private void updateDevice(int index, final DeviceSLPF device, boolean visible) {
		final int rid;
		switch (index) {
		case 0:
			rid = R.id.device1_layout;
			break;
		case 1:
			rid = R.id.device2_layout;
			break;
		case 2:
			rid = R.id.device3_layout;
			break;
		case 3:
			rid = R.id.device4_layout;
			break;
		case 4:
			rid = R.id.device5_layout;
			break;
		case 5:
			rid = R.id.device6_layout;
			break;
		default:
			logger.warn("Bad device index:{}", index);
			if (device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
				final UIContext uiContext = UIContext.getInstance();
				uiContext.mRegisteredTvIsOffScreen = true;
			}
			return;
		}

		final View panel = findViewById(rid);

		if (visible) {
			//*************************************************************************************************************************************
			// Show device_image
			//*************************************************************************************************************************************

			panel.findViewById(R.id.device_image).setVisibility(View.VISIBLE);

			//*************************************************************************************************************************************
			// Show device_name
			//*************************************************************************************************************************************

			final TextView deviceNameTextView = (TextView) panel.findViewById(R.id.device_name);
			deviceNameTextView.setVisibility(View.VISIBLE);
			deviceNameTextView.setSelected(true);

			//*************************************************************************************************************************************
			// Update device_image
			//*************************************************************************************************************************************

			final boolean pres = device.isPresence();
			final int backgroundResId = PlayerUtils.getSendToIconByType(device.getDevicePhysicalType(), pres);
			setDevicePresence(panel, rid, pres, backgroundResId);
			deviceNameTextView.setText(device.getDisplayName());
			//*************************************************************************************************************************************
			// Show device_capacity
			//*************************************************************************************************************************************

			final TextView total = (TextView) panel.findViewById(R.id.device_capacity);
			// Only present devices get capacity text and a click listener; absent ones hide the
			// capacity and use the disabled name colour.
			if (pres) {
				if (isDeviceTheeBoxCompatible(device)) {
					/************************************************************************
					*	Show capacity.
					************************************************************************/
					if (device.getCapacityInBytes() == 0) {
						total.setVisibility(View.GONE);
					} else {
						total.setVisibility(View.VISIBLE);

						final String usedString = UiUtilsSLPF.formatShortFileSize(SendToActivity.this, device.getUsedCapacityInBytes());
						final String totalString = UiUtilsSLPF.formatShortFileSize(SendToActivity.this, device.getCapacityInBytes());
						final String combined = String.format("%s/%s", usedString, totalString);
						total.setText(combined);
					}

					// Show the network mode, except for PC, SPC and Blu-ray devices
					final TextView info = (TextView) panel.findViewById(R.id.device_network);
					final String info_text = DeviceHelperSLPF.getDeviceNetworkModeString(this, device);
					if (device.getDevicePhysicalType().equals(CloudGatewayDevicePhysicalType.PC) || device.getDevicePhysicalType().equals(CloudGatewayDevicePhysicalType.SPC) || device.getDevicePhysicalType().equals(CloudGatewayDevicePhysicalType.BLURAY)) {
						info.setVisibility(View.GONE);
					} else {
						info.setVisibility(View.VISIBLE);
						info.setText(info_text);
					}

					// Uses the same 500 ms debounce as the storage panels. A secure source sends
					// with a PRIVATE destination, any other with none.
					panel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logger.trace("Enter ::updateDevice()::OnClickListener()::onClick()");
							if (skipClickEvent) {
								android.os.Handler handler = new Handler(Looper.getMainLooper());
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										skipClickEvent = false;
									}
								}, 500);
								return;
							}
							skipClickEvent = true;
							proceedWithSendTo(device, isSourceSecure ? HomeSyncDestination.PRIVATE : null);
						}
					});
				} else {
					// Present but incompatible devices get a reason in the capacity view, and no
					// click listener is set for them in this pass.
					final Resources res = getResources();
					if (!isDeviceTheeBoxCompatible(sourceDevice)) {
						if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
							total.setText(res.getString(R.string.threebox_error_to_remote_bd));
						} else if (sourceDevice.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
							total.setText(res.getString(R.string.threebox_error_from_remote_bd, localDevice.getDisplayName()));
						} else {
							total.setText(res.getString(R.string.threebox_error_to_remote));
						}
					} else if (!isDeviceTheeBoxCompatible(device)) {
						if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
							total.setText(res.getString(R.string.threebox_error_to_remote_bd));
						} else {
							total.setText(res.getString(R.string.threebox_error_from_remote));
						}
					}
				}
			} else {
				total.setVisibility(View.GONE);
			}

			if (pres) {
				deviceNameTextView.setTextColor(getResources().getColorStateList(R.drawable.platf_sendto_device_name_color_selector_white));
				total.setTextColor(getResources().getColorStateList(R.drawable.platf_sendto_device_capacity_color_selector_white));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					panel.setBackgroundResource(R.drawable.send_to_lollipop_list_selector);
				}
			} else {
				deviceNameTextView.setTextColor(getResources().getColorStateList(R.drawable.platf_sendto_device_disable_name_color_selector_white));
			}

			// The tag is set on filled panels only; hidden panels keep whatever tag they had.
			panel.setTag(device);
		} else {
			//*************************************************************************************************************************************
			// Hide device_image
			//*************************************************************************************************************************************

			panel.findViewById(R.id.device_image).setVisibility(View.INVISIBLE);

			//*************************************************************************************************************************************
			// Hide device_name
			//*************************************************************************************************************************************

			panel.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
		}
	}

	/************************************************************************
	*	Set a device presense state.
	************************************************************************/
	private void setDevicePresence(final View top, int rid, boolean enable, int res) {
		// Enable/Disable a device image
		final View layout = top.findViewById(rid);

		layout.setFocusable(true);
		
		final ImageView img = (ImageView) layout.findViewById(R.id.device_image);
		img.setImageResource(res);

		// Enable/Disable name
		top.setEnabled(enable);
		
		final View imgLayout = layout.findViewById(R.id.device_image_layout);
		imgLayout.setEnabled(enable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request code is handled. An OK result sends PRIVATE to the returned
		// device; if no device matches the id, including the MIN_VALUE default used when the extra
		// is missing, an error dialog is shown. Any other result code finishes.
		logger.trace("Enter ::onActivityResult() : requestCode:{} resultCode:{} Intent:{}", requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_RESULT_HOMESYNC_LOGIN:
			if (resultCode == RESULT_OK) {
				final int deviceId = data.getIntExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", Integer.MIN_VALUE);
				final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);
				if (device == null) {
					ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_connect_detail);
				} else {
					proceedWithSendTo(device, HomeSyncDestination.PRIVATE);
				}
			} else {
				finish();
			}
			break;
		}
	}

	//*************************************************************************************************************************************
	//
	// proceedWithSendTo
	//
	//***************************************************************
	private void proceedWithSendTo(final DeviceSLPF targetDevice, final HomeSyncDestination homeSyncDestination) {
		logger.trace("Enter ::proceedWithSendTo(targetDevice:{}, homeSyncDestination:{})", targetDevice, homeSyncDestination);
		final StorageTypeHelper storageHelper = StorageTypeHelper.getInstance(this);

		/*
		    Get Web storage type.
		    Show error popup if selected NDRIVE's location is japan and file transfer NOT posible for japan, stop processing.
		    */
		if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
			final String webStorageType = targetDevice.getWebStorageType();
			// Only this one storage type, compared case-insensitively, is checked against the
			// region; the error dialog leaves the chooser open.
			if (webStorageType.equalsIgnoreCase("ndrive")) {
				if (storageHelper.isJapan(targetDevice)) {
					ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.ndrive_japan_service_stop);
					return;
				}
			}
		}

		//*************************************************************************************************************************************
		// Determine if target device has sufficient capacity to receive
		//***************************************************************

		if (!targetDeviceHasSufficientCapacity(targetDevice)) {
			ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.popup_not_enough_space_body);
			return;
		}

		//*************************************************************************************************************************************
		// Determine if target device handles file as large as largest source file
		//***************************************************************
		
		if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
			final CloudStorageSync cloudStorageSync = targetDevice.getCloudStorageSync();
			if (cloudStorageSync != null) {
				final long targetFileSizeLimit = cloudStorageSync.getMaximumFileSize();
				// A limit of 0 or less means no limit. Example: a limit of 100 MB with a largest
				// file of 150 MB shows the error and finishes.
				if (targetFileSizeLimit > 0 && largestFileSize > targetFileSizeLimit) {
					ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.error_share_via_filesize);
					return;
				}
			}
		}

		final long targetDeviceId = targetDevice.getId();
		if (deviceChooserMode) {
			// The id goes back as a long under "deviceId" and is also kept in resultData so that
			// finish can broadcast it.
			final Intent data = new Intent();
			data.putExtra("deviceId", targetDeviceId);
			// mediaSet can be null in chooser mode, so it is written only when present.
			if (mediaSet != null) {
				mediaSet.writeToIntent(data);
			}
			resultData = data;
			setResult(RESULT_OK, data);
		} else {
			final CloudGatewayMediaSet finalMediaSet = mediaSet;
			// Builds a fresh copy from the intent extra, so the flags set below never touch the
			// transferOptions field.
			final CloudGatewayFileTransferUtils.TransferOptions extraTransferOption = getIntent().getParcelableExtra("transferOptions");
			final CloudGatewayFileTransferUtils.TransferOptions transferOption = extraTransferOption != null
					? extraTransferOption : new CloudGatewayFileTransferUtils.TransferOptions();

			//*************************************************************************************************************************************
			// Add HomeSync options based on the homeSyncDestination
			if (homeSyncDestination == HomeSyncDestination.PERSONAL) {
				transferOption.homesyncPersonalTransfer = true;
			} else {
				if (homeSyncDestination == HomeSyncDestination.PRIVATE) {
					transferOption.homesyncSecureTransfer = true;
				}
			}
			
			transferOption.isUiAppTheme = isUiAppTheme;
			Log.d(TAG, "isUiAppTheme : " + transferOption.isUiAppTheme);

			final CheckBox moveOption = (CheckBox) findViewById(R.id.send_type_move_checkbox);
			// A checked move option asks the transfer to delete the source files once the transfer
			// is complete.
			if (moveOption.isChecked()) {
				transferOption.deleteSourceFilesWhenTransferIsComplete = true;
			}

			// The transfer starts on a shared executor off the main thread, with final copies of
			// the media set and options.
			CachedExecutorService.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					logger.debug("::proceedWithSendTo(): targetDevice:{} finalMediaSet:{}", targetDevice, finalMediaSet);
					FileTransferManagerSingleton.getInstance(SendToActivity.this).transfer(finalMediaSet, targetDevice, transferOption);
				}
			});

			setResult(RESULT_OK);
		}
		
		// Without the UI app theme, show the loading overlay briefly before finishing
		if (isUiAppTheme || getIntent().hasExtra("targetDeviceId")){
			finish();
		} else {			
			showLoading();			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();					
				}
			}, 500);
		}				
	}

	/**
	 * A capacity of 0 is treated as unknown and always passes; otherwise free space must be
	 * strictly greater than the selected total. Example: 64 GB capacity, 60 GB used and 5 GB
	 * selected gives 4 > 5, which is false.
	 */
	private boolean targetDeviceHasSufficientCapacity(final DeviceSLPF device) {
		final long availableDeviceCapacityInBytes = device.getCapacityInBytes() - device.getUsedCapacityInBytes();
		return device.getCapacityInBytes() == 0 || availableDeviceCapacityInBytes > totalFileByteSizeSelectedForXfer;
	}

	//*************************************************************************************************************************************
	// loadFileInfoTask
	//
	// Loads information about selected files.
	//***************************************************************
	private void loadFileInfoTask() {

		// Runs only with a media set and the UI app theme. The background step counts the files
		// and sums their sizes, and onPostExecute shows the summary or an error dialog.
		if (mediaSet != null && isUiAppTheme) {

			new AsyncTask<Void, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(final Void... params) {
					final Map<String, Object> result = new HashMap<String, Object>();
					result.put("result_file_count", 0L);
					result.put("result_file_size", 0L);
					// For local file paths the count is the number of paths, and sizes come from
					// File.length, which gives 0 for a missing file; largestFileSize is not
					// updated on this path.
					if (mediaSet.isLocalFilePathsMediaSet()) {
						final String[] localFilePaths = mediaSet.getLocalFilePaths();
						result.put("result_file_count", (long) localFilePaths.length);

						for (int i = 0; i < localFilePaths.length; i++) {
							final File file = new File(localFilePaths[i]);
							result.put("result_file_size", (Long) result.get("result_file_size") + file.length());
						}
						final String fileInfo = getString(R.string.sendto_file_info);
						result.put("result_file_info", fileInfo);
						return result;
					} else {
						final ArrayList<String> copyIds = new ArrayList<String>(Arrays.asList(mediaSet.getIds()));
						// Queries the id column, or "_id" when the media set names none, together
						// with "_size". Each row adds to the count and size, raises
						// largestFileSize, and removes its id from copyIds so that only unmatched
						// ids remain.
						final String[] projection = { StringUtils.defaultIfEmpty(mediaSet.getIdColumnName(), "_id"), "_size" };
						final CloudGatewayMediaSetHelper slinkMediaSetHelper = new CloudGatewayMediaSetHelper();
						slinkMediaSetHelper.runQueries(getContentResolver(), mediaSet, projection, new CloudGatewayMediaSetHelper.CursorRowHandler() {
							@Override
							public boolean handleCursorRow(final Cursor cursor) {
								result.put("result_file_count", (Long) result.get("result_file_count") + 1);
								for (int i = 0; i < copyIds.size(); ++i) {
									final String id = copyIds.get(i);
									final String currentId = Long.toString(cursor.getLong(0));
									if (id != null && currentId != null && id.equals(currentId)) {
										copyIds.remove(i);
									}
								}
								copyIds.remove(Long.toString(cursor.getLong(0)));
								final long fileSize = cursor.getLong(1);
								result.put("result_file_size", (Long) result.get("result_file_size") + fileSize);
								final String fileType = getString(R.string.sendto_file_info);

								if (fileSize > largestFileSize) {
									largestFileSize = fileSize;
								}

								result.put("result_file_info", fileType);

								return true;
							}
						});

						// For a local source whose query returned fewer rows than ids, the
						// leftover ids are looked up again through media store queries, when the
						// helper reports a media store set.
						if ((result == null || (Long) (result.get("result_file_count")) < mediaSet.getIds().length) && sourceDevice.isLocalDevice()) {
							if (slinkMediaSetHelper.isMediaStoreSet(mediaSet)) {
								final String[] proj = { "_size" };
								final String[] privateIds = copyIds.toArray(new String[copyIds.size()]);
								slinkMediaSetHelper.runMediaStoreQueries(getContentResolver(), privateIds, proj, new CloudGatewayMediaSetHelper.CursorRowHandler() {
									@Override
									public boolean handleCursorRow(final Cursor cursor) {
										result.put("result_file_count", (Long) result.get("result_file_count") + 1);
										final long fileSize = cursor.getLong(0);
										result.put("result_file_size", (Long) result.get("result_file_size") + fileSize);
										final String fileType = getString(R.string.sendto_file_info);

										if (fileSize > largestFileSize) {
											largestFileSize = fileSize;
										}

										result.put("result_file_info", fileType);

										return true;
									}
								});
							}
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(final Map<String, Object> result) {
					// A count of 0 means nothing was found and shows the error. Otherwise the
					// total feeds the capacity check, and the format string receives the count and
					// the formatted size.
					if (result != null && (Long) result.get("result_file_count") > 0) {
						final long selectionCount = (Long) result.get("result_file_count");
						final long totalTransferSize = (Long) result.get("result_file_size");
						final String fileInfo = (String) result.get("result_file_info");
						totalFileByteSizeSelectedForXfer = totalTransferSize;
						final String fileInfoStr = String.format(fileInfo, selectionCount, UiUtilsSLPF.formatShortFileSize(SendToActivity.this, totalTransferSize));

						final TextView sendToContentsText = (TextView) findViewById(R.id.send_to_contents_text);
						sendToContentsText.setText(fileInfoStr);
					} else {
						fileInfoLoadingFailed();
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}

	/**
	 * The dialog is skipped once the activity is finishing, for example after a target was already
	 * chosen.
	 */
	private void fileInfoLoadingFailed() {
		if (!isFinishing()) {
			ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.sendto_load_files_dialog_error);
		}
	}

	private void showLoading() {
		// Shown by proceedWithSendTo for 500 ms before finishing when the UI app theme is off.
		final View ll = findViewById(R.id.overlay_dialog_layout);
		ll.setVisibility(View.VISIBLE);
	}

	/**
	 * Static class with a weak reference, so a pending broadcast cannot keep the activity alive.
	 * It opens the OAuth web view only for an OAuth 1 launch broadcast that carries a URI and
	 * names the storage recorded in storageSigningInId.
	 */
	private static class CloudLaunchOAuthReceiver extends WeakReferencingBroadcastReceiver<SendToActivity> {
		public CloudLaunchOAuthReceiver(final SendToActivity object) {
			super(object);
		}

		@Override
		protected void onReceive(final Context context, final Intent intent, final SendToActivity object) {
			logger.debug("HomeFragment RX broadcast: " + intent.getAction());
			// Bundle.getInt yields 0 when the id extra is absent, which matches no pending storage
			// unless storageSigningInId is 0.
			final int broadcastedStorageId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
			if (TextUtils.equals("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER", intent.getAction())) {
				if (intent.getExtras().getString("OAUTH1_URI") != null) {
					if (broadcastedStorageId == storageSigningInId) {
						OAuthWebView.startOauthWebView(context, intent);
					}
				}
			}

			// registered in signInToStorageService, so unregister it once a broadcast is handled
			LocalBroadcastManager.getInstance(object).unregisterReceiver(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Marks the result as cancelled; finish sends the result broadcast when the caller asked
		// for it.
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Enter and D-pad centre act on key release only; the event is always passed on to the
		// default handling as well.
		int code = event.getKeyCode();
		if(code == KeyEvent.KEYCODE_ENTER ||
				code == KeyEvent.KEYCODE_DPAD_CENTER){
			if(event.getAction() == KeyEvent.ACTION_UP){
				BTKeyboardEnter();
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * When the focused view is one of the nine device or storage panels, clicks that panel's
	 * device_image child; any other focus does nothing.
	 */
	void BTKeyboardEnter(){
		View v = getCurrentFocus();
		if(v != null){
			int device[] = { R.id.device1_layout, R.id.device2_layout, R.id.device3_layout,
					R.id.device4_layout, R.id.device5_layout, R.id.device6_layout,
					R.id.storage1_layout, R.id.storage2_layout, R.id.storage3_layout
					};
			for(int id : device){
				if(id == v.getId()){
					v.findViewById(R.id.device_image).performClick();
					break;
				}
			}
		}
	}
	
	//========================================================================
	@Override
	public void onDialogResult(final int requestCode, final int which, final Bundle extras) {
		
		// Only the no-target dialog uses this request code, and any answer to it finishes the
		// activity.
		if (requestCode == R.string.no_sendto_device_or_storage) {
				finish();
		}
	}
}
