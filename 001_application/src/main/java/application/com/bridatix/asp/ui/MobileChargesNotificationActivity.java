/*
 * Acts as the launch gate: it checks the required helper packages, the owner user, the platform
 * install and the network before handing the launch intent to LoginActivity. onCreate checks the
 * proxy and account packages when SCS is used, restores or sets up the install state, and starts
 * AccessInfo in the background. Each onResume then runs the gates in order, steps the platform
 * install state machine, and then shows the no-network dialog, shows the mobile-charges dialog, or
 * calls continueAppLaunch. The install state moves from NONE to WAITING_FOR_INSTALL when the
 * update dialog is shown, to INSTALL_FINISHED in onActivityResult, and back to NONE on the next
 * onResume, where the result is verified. The state and required version are saved across
 * recreation.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.hybrid.update.UpdateUtil;

import com.bridatix.asp.common.util.IntentHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.util.AspCommonUtils;
import platform.com.bridatix.asp.util.UtilityPluginSLPF;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.MUMUtils;
import uicommon.com.bridatix.asp.util.NetworkUtil;

/**
 * Button results from dialogs shown with showForResult come back through onDialogResult, and the
 * no-network dialog reports through onDialogSucces and onDialogCanceled.
 */
public class MobileChargesNotificationActivity extends Activity implements NoNetworkDialogFragment.NoNetworkDialogListener,
		BasicDialogListener {

	private static final String TAG = "mfl_MobileChargesNotificationActivity";
	private static final Logger logger = LoggerFactory.getLogger(MobileChargesNotificationActivity.class);

	/**
	 * Read from the "asp_pref_15" preferences in onResume and onDialogSucces; nothing in this
	 * class writes it, and its checkbox is hidden in the charges dialog.
	 */
	public static final String DO_NOT_SHOW_DIALOG_PREFERENCE_KEY =
			"do_not_show_mobile_charges_notification";

	public static final String SKIP_TO_LOGIN = "skipToLogin";
	public static final String SKIP_LOADING_PROGRESS = "skipLoadingProgress";

	public static final String SKIP_TO_CONTENTS_PEER_ID_INTENT_EXTRA =
			"skipToContentsPeerID";
	public static final String SKIP_TO_CONTENTS_CONTENT_TYPE_INTENT_EXTRA =
			"skipToContentsContentType";

	/**
	 * Passed to startActivityForResult for UpgradeActivity; onActivityResult advances the install
	 * state only for this code.
	 */
	private static final int REQUEST_CODE_PLATFORM_INSTALL = 1000;
	/**
	 * The platform-update and account dialogs use their message resource ids as request codes
	 * instead, so onDialogResult tells all three apart by these values.
	 */
	private static final int DIALOG_REQ_CODE_UPDATE_SCS_PROXY = 1002;
	/**
	 * Install state machine values; any other value, including 0 from a bundle missing the key,
	 * makes handlePlatformInstallState throw.
	 */
	private static final int PLATFORM_INSTALL_STATE_NONE = 700;
	private static final int PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL = 701;
	private static final int PLATFORM_INSTALL_STATE_INSTALL_FINISHED = 702;
	private static final String SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE = "save_instance_key_platform_install_state";
	private static final String SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION = "save_instance_key_bundled_platform_version";

	private static final String DIALOG_CHECKED_KEY = "dialog_checked_key";
	/**
	 * File name in the app's private files directory that readLineFromAPK opens as a ZIP.
	 */
	private static final String TEMP_APK_NAME = "bundledPlatform.apk";

	/**
	 * The same string is the fragment tag when the update dialog is shown and the lookup key when
	 * it is dismissed after a successful install.
	 */
	private static final String UPDATE_PLATFORM_DIALOG_TAG =
			String.valueOf(R.string.platform_update_force);

	/**
	 * Kept so onPause can dismiss the mobile-charges dialog without its dismiss listener finishing
	 * the activity.
	 */
	private Dialog mDialog;
	private boolean isChecked = false;

	private static final String CSC_VERIZON = "VZW";
	/**
	 * Held so onPause can dismiss the no-network dialog; the no-root fragment is shown but never
	 * dismissed here.
	 */
	private NoNetworkDialogFragment mNoNetworkDialogFragment = null;
	private NoRootUserFragment mNoRootUserFragment = null;

	private int mPlatformInstallState;
	/**
	 * Minimum platform version code that counts as compatible; it is saved so a recreated activity
	 * compares against the same value.
	 */
	private int mBundledPlatformVersion;

	private static final String platformPackageName = "com.samsung.android.sdk.slinkcloud";
	private final static String scsProxyPackageName = "com.sec.msc.nts.android.proxy";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("VerificationLog", "onCreate");
		/*
		 * When SCS is used, the SCS Proxy and Samsung account have to be available
		 */
		if(IASPApplication.isScsUsed() == true){
			if(isInstalledProxy() == false){
				(new BasicDialogBuilder())
						.setTitle(R.string.common_popup_notification)
						.setDialogType(BasicDialogBuilder.DialogType.YES_NO)
						.setMessage(R.string.force_update_to_use_normally)
						.showForResult(this, DIALOG_REQ_CODE_UPDATE_SCS_PROXY, String.valueOf(R.string.force_update_to_use_normally));
				return;
			}else if(SamsungAccountEnabled() == false){
				(new BasicDialogBuilder())
						.setTitle(R.string.common_popup_notification)
						.setDialogType(BasicDialogBuilder.DialogType.OK)
						.setMessage(R.string.samsung_account_disable)
						.showForResult(this, R.string.samsung_account_disable, String.valueOf(R.string.samsung_account_disable));
				return;
			}
		}
		// onResume repeats the proxy and account checks and returns early under the same
		// conditions, so it never reaches handlePlatformInstallState while mPlatformInstallState
		// is still 0.
		final Intent mIntent = getIntent();

		uicommon.com.bridatix.asp.util.Log.d(TAG, "Intent : " + IntentHelper.intentToString(mIntent));
		uicommon.com.bridatix.asp.util.Log.d(TAG, "Intent : " + mIntent.getType());

		// After recreation, resume the install state machine where it stopped; on a fresh start it
		// begins at NONE and requires this app's own version code.
		if (savedInstanceState != null) {
			isChecked = savedInstanceState.getBoolean(DIALOG_CHECKED_KEY);
			mPlatformInstallState = savedInstanceState.getInt(SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE);
			mBundledPlatformVersion = savedInstanceState.getInt(SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION);
		} else {
			mPlatformInstallState = PLATFORM_INSTALL_STATE_NONE;
			mBundledPlatformVersion = getRequiredMinimumPlatformVersion();
		}

		// Fetches auth info off the main thread; the result is discarded and nothing waits for it.
		AccessInfo accessInfo = new AccessInfo();
		accessInfo.execute();
	}

	/**
	 * A non-static inner class, so it can pass the enclosing activity to AccessManager as the
	 * context.
	 */
	public class AccessInfo extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			AccessManager.getInstance(MobileChargesNotificationActivity.this).getAuthInfo();
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("VerificationLog", "onResume");

		// when SCS is used, nothing proceeds without the SCS Proxy installed
		if(IASPApplication.isScsUsed() && (isInstalledProxy() == false)){
			return;
		}
		if(SamsungAccountEnabled() == false){
			return;
		}

		// If the current user is guest, show dialog here. skip other process
		if(!MUMUtils.isOwnner(MobileChargesNotificationActivity.this)){
			mNoRootUserFragment = new NoRootUserFragment();
			mNoRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
			return;
		}

		SharedPreferences doNotShowSharedPreferences = getSharedPreferences(
				"asp_pref_15",
				Context.MODE_PRIVATE);

		boolean hasSelectedDoNotShowOption = doNotShowSharedPreferences
				.getBoolean(
						DO_NOT_SHOW_DIALOG_PREFERENCE_KEY,
						false);
		// Network and launch handling run only once the platform is compatible; otherwise an
		// update dialog is up or an install is still pending.
		if (handlePlatformInstallState()) {
			// With neither a network nor Wi-Fi, the no-network dialog is shown and its callbacks
			// decide what happens next.
			if(!NetworkUtil.isNetworkAvailable()
					&& !NetworkUtil.isWiFiConnected()) {
				mNoNetworkDialogFragment = new NoNetworkDialogFragment();
				mNoNetworkDialogFragment.show(getFragmentManager(),
						"noNetworkDialog");
			} else if(hasSelectedDoNotShowOption
					|| UiUtils.isLaunchToLogin(getIntent())
					|| getIntent().hasExtra("com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID")) {
				continueAppLaunch();
			} else {
				// The charges dialog needs mobile data or Wi-Fi; otherwise the no-network dialog
				// is shown.
				if (NetworkUtil.isDataNetworkAvailable() || NetworkUtil.isWiFiConnected()) {
					showMobileChargesDoNotShowAgainDialog();
				} else {
					mNoNetworkDialogFragment = new NoNetworkDialogFragment();
					mNoNetworkDialogFragment.show(getFragmentManager(),
							"noNetworkDialog");
				}
			}
			// Runs after whichever branch ran, even when continueAppLaunch has already called
			// finish.
			AspCommonUtils.startNTSCProxyService(getApplicationContext());
		}
	}

	/**
	 * checks the state of the compatible Platform is installed and
	 * properly updated.
	 * @return true if the platform version is compatible
	 */
	private boolean handlePlatformInstallState() {
		final boolean platformVersionCompatible = isPlatformVersionCompatible();

		// Each onResume runs this once, so a state set here only takes effect on the following
		// resume.
		switch (mPlatformInstallState) {
			case PLATFORM_INSTALL_STATE_NONE: {
				// Example: platform missing in a multi-APK build, so the state becomes WAITING and
				// the update dialog is shown; tapping Update leads to installBundledPlatformAPK.
				if (!isInstalledPlatform() && !ASPApplication.isOneAPKVersion()) {
					mPlatformInstallState = PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL;

					// Platform not installed. Install the linked Platform package.
					(new BasicDialogBuilder())
							.setDialogType(BasicDialogBuilder.DialogType.OK_CANCEL)
							.setTitle(R.string.update)
							.setMessage(R.string.platform_update_force)
							.setPositiveButton(R.string.update)
							.showForResult(this, R.string.platform_update_force, UPDATE_PLATFORM_DIALOG_TAG);
				} else if (CloudGatewaySignInUtils.getInstance(this).isPlatformEnabled() &&
						!platformVersionCompatible && !ASPApplication.isOneAPKVersion()) {
					mPlatformInstallState = PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL;

					// Update. Install the linked Platform package.
					(new BasicDialogBuilder())
							.setDialogType(BasicDialogBuilder.DialogType.OK_CANCEL)
							.setTitle(R.string.update)
							.setMessage(R.string.platform_update_force)
							.setPositiveButton(R.string.update)
							.showForResult(this, R.string.platform_update_force, UPDATE_PLATFORM_DIALOG_TAG);
				}
				break;
			}
			// Reached when the user comes back before UpgradeActivity returns; the state stays
			// WAITING until onActivityResult changes it.
			case PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL : {
				if (platformVersionCompatible) {
					// Platform install succeeded.  Dismiss update platform dialog.
					final DialogFragment updatePlatformDialog = (DialogFragment)
							getFragmentManager().findFragmentByTag(UPDATE_PLATFORM_DIALOG_TAG);
					if (updatePlatformDialog != null) {
						updatePlatformDialog.dismiss();
					}
				}
				// Case : User press home key or take some other action while waiting for install
				// The version may be incompatible.
				break;
			}
			// Resetting to NONE first means a failed verify shows one error dialog, and a later
			// resume re-checks from scratch.
			case PLATFORM_INSTALL_STATE_INSTALL_FINISHED : {
				mPlatformInstallState = PLATFORM_INSTALL_STATE_NONE;
				// child process finished. verify upgrade success.
				if (!platformVersionCompatible) {
					showInstallErrorDialog();
				}
				else {
					final ASPApplication app = ServiceLocator.get(ASPApplication.class);
					app.setInstalledPlatformVersion();
				}
				break;
			}
			default : {
				throw new IllegalStateException("Unknown PlatformInstallState");
			}
		}

		return platformVersionCompatible;
	}

	/**
	 * Example: platform enabled at version code 300 with 310 required gives false; a disabled
	 * platform gives null and so false; in a one-APK build an enabled platform is always true.
	 */
	private boolean isPlatformVersionCompatible() {
		final CloudGatewaySignInUtils signInUtils = CloudGatewaySignInUtils.getInstance(this);

		final Integer platformVersion = signInUtils.isPlatformEnabled() ?
				signInUtils.getPlatformVersionCode() : null;

		boolean versionCompatible = platformVersion != null && platformVersion >= mBundledPlatformVersion;

		// for one package single apk
		if(ASPApplication.isOneAPKVersion() == true &&
				CloudGatewaySignInUtils.getInstance(this).isPlatformEnabled() == true){
			uicommon.com.bridatix.asp.util.Log.i("LOG", "one apk downloadable switching...");
			versionCompatible = true;
		}
		return versionCompatible;
	}

	private void showInstallErrorDialog() {
		// Install failed.  Display dialog then exit the app.
		ErrorDialogBuilder.showSimpleErrorDialogAndFinish(this.getFragmentManager(),
				R.string.platform_install_failed);
	}


	/**
	 * dismissAllowingStateLoss avoids an exception when the state may already be saved, and
	 * onResume will create a new dialog if one is still needed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mNoNetworkDialogFragment != null) {
			mNoNetworkDialogFragment.dismissAllowingStateLoss();
			mNoNetworkDialogFragment = null;
		}

		if (mDialog != null) {
			if (mDialog.isShowing()) {
				// The listener is cleared first because the dismiss listener finishes the
				// activity, which a pause must not do.
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}

	/**
	 * The install state and required version are saved so that after recreation the machine
	 * continues mid-install.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(DIALOG_CHECKED_KEY, isChecked);
		outState.putInt(SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE, mPlatformInstallState);
		outState.putInt(SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION, mBundledPlatformVersion);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wi-Fi outside the "cn" sales region launches at once; every other case shows a dialog whose
	 * text and title depend on the roaming, carrier and Wi-Fi flags.
	 */
	private void showMobileChargesDoNotShowAgainDialog() {
		final ASPApplication app = ServiceLocator.get(ASPApplication.class);
		boolean isDataRoaming;
		if (Settings.System.getInt(this.getContentResolver(),Settings.Global.DATA_ROAMING, 0) == 1) {
			// Data Roaming - ON
			isDataRoaming = true;
		} else {
			// Data Roaming - OFF
			isDataRoaming = false;
		}
		boolean isRoaming = NetworkUtil.isRoaming();

		boolean isVerizon = CSC_VERIZON.equalsIgnoreCase(UpdateUtil.getCSC());
		boolean isChina = "cn".equals(UtilityPluginSLPF.getSalesCodeRegion());
		boolean isWiFiConnected = NetworkUtil.isWiFiConnected();
		if (isWiFiConnected && !isChina) {
			continueAppLaunch();
		} else {
			LayoutInflater factory = getLayoutInflater();
			View doNotShowAgainView = factory.inflate(R.layout.do_not_show_again_dialog, null);
			TextView dialogText = (TextView)doNotShowAgainView.findViewById(R.id.do_not_show_textview_id);
			if (dialogText != null) {
				// Text priority: roaming with data roaming on, then Wi-Fi (reached only in the
				// "cn" region), then mobile data, where "cn" without the CSC_VERIZON carrier code
				// gets wlan_unable_connect.
				if (isRoaming && isDataRoaming) {
					dialogText.setText(app.getStringChinaFriendly(R.string.popup_body_warning_roaming));
				} else if (isWiFiConnected) {
					dialogText.setText(app.getString(R.string.wlan_connection_permission));
				} else {
					dialogText.setText(app.getStringChinaFriendly(
							isVerizon ? R.string.popup_body_warning_mobile :
									isChina ? R.string.wlan_unable_connect :
											R.string.popup_body_warning_mobile));
				}
			}
			CheckBox doNotShowAgainCheckBox =
					(CheckBox) doNotShowAgainView
							.findViewById(R.id.do_not_show_checkbox_id);
			// Hidden, so this dialog can never set the do-not-show preference.
			doNotShowAgainCheckBox.setVisibility(View.GONE);
			AlertDialog.Builder dialogBuilder =
					new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getResources().getString(getDialogTitleString(
					isVerizon, isDataRoaming, isRoaming, isWiFiConnected)));
			// Accepting turns Wi-Fi-only mode off, logs "DATA", and continues the launch; for the
			// CSC_VERIZON carrier code this button is labelled cancel.
			dialogBuilder.setPositiveButton(
					isVerizon ? R.string.cancel : R.string.common_popup_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							CloudGatewaySignInUtils.getInstance(getApplicationContext()).setWifiOnlyMode(false);
							RemoteLogger.addGsimLog("0853", "DATA", -1L);
							continueAppLaunch();
						}
					});
			// Declining switches to Wi-Fi-only mode and just dismisses, so the dismiss listener
			// finishes the activity without launching.
			dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					CloudGatewaySignInUtils.getInstance(getApplicationContext()).setWifiOnlyMode(true);
					RemoteLogger.addGsimLog("0853", "WIFIONLY", -1L);
					dialog.dismiss();
				}
			});
			dialogBuilder.setView(doNotShowAgainView);
			mDialog = dialogBuilder.create();
			UiUtils.setDialogButtonTextColor(mDialog, getResources());

			// Any dismiss finishes the activity, including the one from the positive button before
			// continueAppLaunch runs.
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MobileChargesNotificationActivity.this.finish();
				}
			});
			// Only the buttons can close the dialog, so each close goes through one of the two
			// choices above.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
	}

	/**
	 * Example: carrier code match wins first; otherwise roaming with data roaming on gives the
	 * roaming title, then Wi-Fi gives wlan_connection, else the mobile title.
	 */
	private int getDialogTitleString(final boolean isVerizon, final boolean isDataRoaming,
	                                 final boolean isRoaming, final boolean isWiFiConnected) {
		return isVerizon ? R.string.home_data_usage_applies :
				(isDataRoaming && isRoaming) ? R.string.popup_title_connect_roaming :
						isWiFiConnected ? R.string.wlan_connection  : R.string.popup_title_connect_mobile;
	}

	/**
	 * An explicit component sends each action to ContentAggregatorServiceClouds inside
	 * CloudGatewayConstants.TARGET_APK_PACKAGE.
	 */
	private void safeStartService(final Intent intent) {
		// start the service in the target APK using an explicit intent
		intent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE,
				"application.com.bridatix.asp.ContentAggregatorServiceClouds"));
		startService(intent);
	}

	private void continueAppLaunch() {
		uicommon.com.bridatix.asp.util.Log.v(TAG, "::continueAppLaunch()");
		// start services
		safeStartService(new Intent("application.com.bridatix.asp.ContentAggregatorServiceClouds.UPDATE_CHECK"));
		safeStartService(new Intent("application.com.bridatix.asp.ContentAggregatorServiceClouds.DEVICE_CHECK"));
		safeStartService(new Intent("application.com.bridatix.asp.ContentAggregatorServiceClouds.NOTIFICATION_CHECK"));
		safeStartService(new Intent("application.com.bridatix.asp.ContentAggregatorServiceClouds.SAMSUNG_HUB_CHECK"));

		// forward the launch intent to LoginActivity
		final Intent intent = new Intent(this, LoginActivity.class);
		// Action and extras are copied only when the launch intent has extras, so an intent with
		// an action but no extras reaches LoginActivity without its action.
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			intent.setAction(getIntent().getAction());
			intent.putExtras(getIntent().getExtras());
		}
		uicommon.com.bridatix.asp.util.Log.v(TAG, "::continueAppLaunch() - start LoginActivity Action:" + getIntent().getAction());
		startActivity(intent);
		// Finishing here takes the gate out of the back stack once LoginActivity is started.
		finish();
	}

	/**
	 * Network is back from the no-network dialog: the preference or Wi-Fi skips straight to launch
	 * (in any region), otherwise the charges dialog decides.
	 */
	@Override
	public void onDialogSucces() {
		SharedPreferences doNotShowSharedPreferences = getSharedPreferences(
				"asp_pref_15",
				Context.MODE_PRIVATE);

		boolean hasSelectedDoNotShowOption = doNotShowSharedPreferences
				.getBoolean(
						DO_NOT_SHOW_DIALOG_PREFERENCE_KEY,
						false);
		if (hasSelectedDoNotShowOption || NetworkUtil.isWiFiConnected()) {
			continueAppLaunch();
		} else {
			showMobileChargesDoNotShowAgainDialog();
		}
	}

	@Override
	public void onDialogCanceled() {
		finish();
	}

	/**
	 * True when CloudGatewaySignInUtils reports a signed-in user.
	 */
	public boolean checkLoginStatus() {
		final CloudGatewaySignInUtils utils = CloudGatewaySignInUtils.getInstance(this);
		return utils.isSignedIn();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the third space-separated token, trimmed; "1.0 build abc12" gives "abc12", and fewer
	 * than three tokens give null.
	 */
	private String getHash(final String version) {
			String revision = null;
			final String[] values = version.split(" ");
			if (values.length > 2) {
				revision = values[2].trim();
			}
			return revision;
		}

	/**
	 * Always returns false; the intent is not inspected.
	 */
	private boolean isHomeSyncIntent(final Intent intent) {

		return false;
	}

	/**
	 * The result code is ignored; whether the install worked is judged by the platform version on
	 * the next onResume.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PLATFORM_INSTALL && mPlatformInstallState == PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL) {
			mPlatformInstallState = PLATFORM_INSTALL_STATE_INSTALL_FINISHED;
		}
	}

	@Override
	public void onDialogResult(final int requestCode, final int which, final Bundle extras) {
		// Update starts the bundled install; any other button exits, since the app cannot run on
		// an incompatible platform.
		if (requestCode == R.string.platform_update_force) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Install the platform
				installBundledPlatformAPK();
			} else {
				// Exit the app.
				finish();
			}
		} else if(requestCode == DIALOG_REQ_CODE_UPDATE_SCS_PROXY){
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// install the SCS Proxy
				UpdateUtil.sendIntentToAppStore(this, scsProxyPackageName);
			}
			// Exit the app.
			finish();
		} else if(requestCode == R.string.samsung_account_disable){
			// Exit the app.
			finish();
		}
	}

	/**
	 * UpgradeActivity does the install; its return triggers onActivityResult with
	 * REQUEST_CODE_PLATFORM_INSTALL.
	 */
	private void installBundledPlatformAPK() {
		logger.debug("PlatformUpdate installBundledPlatformAPK()");

		final Intent marketInstall = new Intent(this, UpgradeActivity.class);
		startActivityForResult(marketInstall, REQUEST_CODE_PLATFORM_INSTALL);
	}

	/**
	 * True only when the proxy package is installed and its application is enabled.
	 */
	private boolean isInstalledProxy(){
		boolean bRet = false;
		PackageInfo info = null;
		PackageManager pManager = this.getPackageManager();
		try {
			info = pManager.getPackageInfo(scsProxyPackageName, 0);
			if(info != null){
				bRet = info.applicationInfo.enabled;
			}
		} catch(PackageManager.NameNotFoundException e){
			bRet = false;
		}
		return bRet;
	}

	/**
	 * True when the platform package is installed, whether enabled or not; enablement is checked
	 * through CloudGatewaySignInUtils instead.
	 */
	private boolean isInstalledPlatform() {
		boolean bRet = false;
		PackageInfo info = null;
		final PackageManager pManager = this.getPackageManager();
		try {
			info = pManager.getPackageInfo(platformPackageName, 0);
			if (info != null) {
				bRet = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * True only when the "com.osp.app.signin" package is installed and enabled.
	 */
	private boolean SamsungAccountEnabled(){
		boolean bRet = false;
		PackageInfo info = null;
		PackageManager pManager = this.getPackageManager();
		try {
			info = pManager.getPackageInfo("com.osp.app.signin", 0);
			if(info != null){
				bRet = info.applicationInfo.enabled;
			}
		} catch(PackageManager.NameNotFoundException e){
			bRet = false;
		}
		return bRet;
	}

	/**
	 * The platform must be at least as new as this app's own version code.
	 */
	private int getRequiredMinimumPlatformVersion() {
		return ASPApplication.getVersionCode();
	}

	/**
	 * Returns the first line of the named entry in the temp APK, trimmed, or null when the entry
	 * is missing, the line is blank, or an IOException occurs.
	 */
	private String readLineFromAPK(final String entryName) {
		logger.debug("PlatformUpdate readLineFromAPK() : " + entryName);
		BufferedReader reader = null;
		String retVal = null;
		try {
			// 1) Get the temp bundledPlatform.apk file.
			final File apkFile = getFileStreamPath(TEMP_APK_NAME);

			// getFileStreamPath returns a path even for a missing file; ZipFile then throws an
			// IOException, which is caught, so the result is null.
			if (apkFile != null) {
				// 2) Open the APK as ZIP
				final ZipFile tempFileZip = new ZipFile(apkFile.getAbsoluteFile());
				if (tempFileZip != null) {
					InputStream is = null;
					try {
						// 3) Get the requested entry
						final ZipEntry zipEntry = tempFileZip.getEntry(entryName);
						if (zipEntry != null) {
							is = tempFileZip.getInputStream(zipEntry);
							reader = new BufferedReader(new InputStreamReader(is));
							final String value = reader.readLine();

							if (value != null && value.trim().length() > 0) {
								retVal = value.trim();
							}

							if (is != null) {
								is.close();
							}
						}
					} finally{
						// Closing the reader also closes the entry stream it wraps.
						if (reader != null) {
							reader.close();
						}
					}
				}
			}
		} catch (IOException ex) {
		}

		return retVal;
	}
}
