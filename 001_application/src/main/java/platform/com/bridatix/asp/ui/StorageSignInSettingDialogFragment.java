/*
 * Runs a dialog that signs the user in to a cloud storage provider: it creates or reuses a
 * web-storage device in the shared data model and passes authentication on through local
 * broadcasts keyed by device id. The factory methods store the requested provider name and flags
 * in the arguments, and onStart starts sign-in once for that provider. startSignIn either commits
 * the device in the background and broadcasts a sign-in request, or, for the Google Drive provider
 * type, first picks a Google account. Three receivers, registered in onResume and removed in
 * onDestroy, match incoming broadcasts against selectedStorageDevice's id and report the outcome
 * to the hosting activity through StorageSignInDialogFragListener.
 */
package platform.com.bridatix.asp.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.bridatix.asp.util.CollectionUtils;
import platform.com.bridatix.asp.util.MFLEnvironmentSLPF;
import platform.com.bridatix.asp.util.NetworkUtilSLPF;
import platform.com.bridatix.asp.util.Predicate;

import uicommon.com.bridatix.asp.util.BundleReadingUtils;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Its sign-in state (selected device, loading and failure-dialog flags, pending sign-in) is
 * written in onSaveInstanceState and read back in onCreateDialog and onStart, so the flow survives
 * recreation such as rotation.
 */
public class StorageSignInSettingDialogFragment extends DialogFragment {
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private final static String TAG = "mfl_StorageSignInSettingDialogFragment";
    /**
     * Static, so the value is shared by every instance, including one recreated after rotation. It
     * is set while the authentication-unknown failure dialog is visible so a repeated broadcast
     * does not stack a second dialog. Only that dialog's OK button resets it.
     */
    private static boolean isCloudAuthUnknownDialogShowing = false;
    /**
     * Provider names compared with StorageProviderInfo.getSpName(). Within this class only
     * GOOGLEDRIVE_SPNAME changes the flow, sending sign-in through Google account selection.
     */
    public static final String DROPBOX_SPNAME = "dropbox";
    public static final String GOOGLEDRIVE_SPNAME = "googledrive";
    public static final String ONEDRIVE_SPNAME = "onedrive";
    public static final String ALIBABA_SPNAME = "alibaba";
    public static final String CALLING_DELEGATE_KEY = "calling_delegate_key";
    private static final String ARG_STORAGE_TYPE = "storageType";
    private static final String ARG_IS_UI_APP_THEME = "isUiAppTheme";
    private static final String ARG_IS_AUTO_UPLOAD = "isAutoUpload";

    /**
     * Set in onAttach and cleared in both dismiss overrides, so callbacks arriving after dismissal
     * are dropped. Every use checks it for null first.
     */
    private StorageSignInDialogFragListener delegate = null;
    /**
     * Null unless auto-upload is requested, in which case onCreateDialog creates it and appends
     * the PC entry.
     */
    private ArrayList<StorageProviderInfo> storageServices = null;
    private View mProgress = null;
    /**
     * Device being signed in. The receivers compare the broadcast's DEVICE_ID_EXTRA_KEY with its
     * id, and it is saved by id and looked up again in the data model after recreation.
     */
    private DeviceSLPF selectedStorageDevice = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Becomes true once the OAuth-launch broadcast for the selected device arrives. From then on
     * cloudAuthUnknownReceiver ignores broadcasts, so a late unknown result cannot show a failure
     * dialog over an OAuth flow that is already running.
     */
    private boolean isCloudLaunchOauthBroadcastReceived = false;
    /**
     * True while the progress view is meant to be visible. It is saved across recreation so
     * onResume can show the indicator again with a fresh timeout.
     */
    private boolean loading = false;
    /**
     * This is to avoid trying showing loading when Dialog is created.
     */
    private boolean loading_first = true;
    /**
     * True while the connection-failure dialog from showDialog is up. onResume shows that dialog
     * again when the flag survives recreation, and its OK button clears it.
     */
    private boolean isNetworkDialog = false;
    private boolean isAutoUpload = false;
    /**
     * Set in onPause only when both isRunningOnChinaProduct() and isCloudGateway() hold. The next
     * onResume then checks whether any account of the checked type is left and, if none is,
     * cancels the flow and finishes the activity.
     */
    private boolean wouldNeedToCancel = false;
    /**
     * The bundle this instance last filled in onSaveInstanceState. onStart reads the loading,
     * failure-dialog and auto-upload flags back from it.
     */
    private Bundle mSavedInstanceState = null;
    /**
     * Defaults to whether the arguments name a provider the database knows. It is cleared once
     * onStart starts that sign-in, and saved, so a recreated dialog does not start it again.
     */
    boolean mNeedToStartRequestedSignIn;
    private static final String SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN = "com.bridatix.asp.ui.StorageSignInSettingDialogFragment.SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN";
    /**
     * Mirrors the "additional_cloud_selection" argument that only newInstanceForAdditionalClouds
     * sets.
     */
    private boolean bAdditiaonlClouds = false;

    /**
     * The provider name is resolved through StorageProviderDatabaseHelper by getRequestedStorage.
     * When it resolves, onStart begins sign-in for it at once instead of waiting for a choice.
     */
    public static StorageSignInSettingDialogFragment newInstance(String storageType) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_STORAGE_TYPE, storageType);

        StorageSignInSettingDialogFragment dialogFragment = new StorageSignInSettingDialogFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public static StorageSignInSettingDialogFragment newInstance(String storageType, boolean isUiAppTheme) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_STORAGE_TYPE, storageType);
        bundle.putBoolean(ARG_IS_UI_APP_THEME, isUiAppTheme);

        StorageSignInSettingDialogFragment dialogFragment = new StorageSignInSettingDialogFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * No provider name is stored, so getRequestedStorage returns null and onStart starts no
     * sign-in on its own.
     */
    public static StorageSignInSettingDialogFragment newInstance(boolean isUiAppTheme) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_UI_APP_THEME, isUiAppTheme);

        StorageSignInSettingDialogFragment dialogFragment = new StorageSignInSettingDialogFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public static StorageSignInSettingDialogFragment newInstanceForAdditionalClouds(boolean isUiAppTheme) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_UI_APP_THEME, isUiAppTheme);
        bundle.putBoolean("additional_cloud_selection", true);

        StorageSignInSettingDialogFragment dialogFragment = new StorageSignInSettingDialogFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * With isAutoUpload true, onCreateDialog adds a PC entry to the list and uses the auto-upload
     * title.
     */
    public static StorageSignInSettingDialogFragment newInstance(String storageType, boolean isUiAppTheme, boolean isAutoUpload) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_STORAGE_TYPE, storageType);
        bundle.putBoolean(ARG_IS_UI_APP_THEME, isUiAppTheme);
        bundle.putBoolean(ARG_IS_AUTO_UPLOAD, isAutoUpload);

        StorageSignInSettingDialogFragment dialogFragment = new StorageSignInSettingDialogFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public static StorageSignInSettingDialogFragment newInstance(boolean isUiAppTheme, boolean isAutoUpload) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_UI_APP_THEME, isUiAppTheme);
        bundle.putBoolean(ARG_IS_AUTO_UPLOAD, isAutoUpload);

        StorageSignInSettingDialogFragment dialogFragment = new StorageSignInSettingDialogFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the selected device and the sign-in flags before the dialog is built, so the
        // receivers registered later in onResume can match broadcast ids against the restored
        // device.
        processSavedInstanceState(savedInstanceState);
        if (storageServices == null) {
            bAdditiaonlClouds = getArguments().getBoolean("additional_cloud_selection", false);
        }

        if (storageServices != null && storageServices.size() > 0) {
            // Puts the provider whose name equals the literal below (ignoring case) first, and
            // sorts the rest by case-sensitive String.compareTo. Example: names "b", "a" and that
            // literal sort to the literal, "a", "b"; "Box" would come before "apple" because
            // uppercase letters sort first.
            Collections.sort(storageServices, new Comparator<StorageProviderInfo>() {
                @Override
                public int compare(StorageProviderInfo lhs, StorageProviderInfo rhs) {
                    String lName = lhs.getName();
                    String rName = rhs.getName();
                    if (lName.equals(rName)) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else if ("sugarsync".equalsIgnoreCase(rName)) {
                        return Integer.MAX_VALUE;
                    } else if ("sugarsync".equalsIgnoreCase(lName)) {
                        return -1;
                    } else {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                }
            });
        }

        // Read from the arguments here. On recreation, restoreStateOnOrientationChangeForLoading
        // below overwrites it with the saved value.
        isAutoUpload = isAutoUpload();
        if (isAutoUpload) {
            if (storageServices == null) {
                storageServices = new ArrayList<StorageProviderInfo>();
            }
            // The PC entry has only its display name set; no id or provider name is given.
            storageServices.add(loadStorageProviderForPC());
        }

        View view = View.inflate(getActivity(), R.layout.dialog_frag_list, null);
        // The loading view inside the layout. If it is absent, mProgress stays null and both
        // showLoading and hideLoading only leave the view alone.
        mProgress = view.findViewById(R.id.loading_layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isAutoUpload) {
            builder.setTitle(R.string.add_service_auto_upload);
        }

        builder.setView(view);

        if (savedInstanceState != null) {
            restoreStateOnOrientationChangeForLoading(savedInstanceState);
        }

        final Dialog dialog = builder.create();
        // Outside touches are ignored, but Back still cancels the dialog and so reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement the listener; any other activity fails fast here instead of
        // silently losing every sign-in result.
        if (activity instanceof StorageSignInDialogFragListener) {
            delegate = (StorageSignInDialogFragListener) activity;
        } else {
            throw new IllegalStateException("StorageSignInSettingDialogFragment must be attached to"
                    + " activity that implements StorageSignInDialogFragListener.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when no device is selected. processSavedInstanceState only looks up ids
        // greater than 0, so -1 restores as null.
        mSavedInstanceState = outState;
        if (selectedStorageDevice == null) {
            outState.putInt("selected_device_key", -1);
        } else {
            outState.putInt("selected_device_key", selectedStorageDevice.getId());
        }
        outState.putBoolean("cloud_launch_broadcast_recd", isCloudLaunchOauthBroadcastReceived);
        outState.putBoolean("loading_status", loading);
        outState.putBoolean("network_dialog_status", isNetworkDialog);
        outState.putBoolean(SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN, mNeedToStartRequestedSignIn);
        outState.putBoolean("auto_upload_status", isAutoUpload);
    }

    /**
     * The default for mNeedToStartRequestedSignIn applies when nothing was saved. It is true
     * exactly when the arguments name a provider the database resolves, which is what makes a
     * fresh dialog start sign-in in onStart.
     */
    private void processSavedInstanceState(Bundle savedInstanceState) {
        int selectedDeviceId = BundleReadingUtils.getInt(
                "selected_device_key", 0, savedInstanceState);
        if (selectedDeviceId > 0) {
            DataModelSLPF dataModel = DataModelSLPF.getInstance();
            selectedStorageDevice = dataModel.getDeviceById(selectedDeviceId);
        } else {
            selectedStorageDevice = null;
        }
        isCloudLaunchOauthBroadcastReceived = BundleReadingUtils.getBoolean(
                "cloud_launch_broadcast_recd", false, savedInstanceState);

        mNeedToStartRequestedSignIn = BundleReadingUtils.getBoolean(
                SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN, (getRequestedStorage() != null), savedInstanceState);
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so a bundle without these entries clears
     * all three flags.
     */
    private void restoreStateOnOrientationChangeForLoading(Bundle savedInstanceState) {
        boolean lodingStatus = savedInstanceState.getBoolean("loading_status");
        boolean networkDialogStatus = savedInstanceState.getBoolean("network_dialog_status");
        boolean auto_upload_status = savedInstanceState.getBoolean("auto_upload_status");
        this.loading = lodingStatus;
        this.isNetworkDialog = networkDialogStatus;
        this.isAutoUpload = auto_upload_status;
    }

    /**
     * Request codes for startActivityForResult. ACCOUNT_CODE is used for the Google account
     * chooser; a result for AUTHORIZATION_CODE is accepted and ignored.
     */
    private static final int AUTHORIZATION_CODE = 1001;
    private static final int ACCOUNT_CODE = 1002;
    /**
     * Account picked in doAuth. The background thread in newInstanceOfGoogleAuthTask reads its
     * name for the response broadcast.
     */
    private Account mAccount;
    private AccountManager mAccountManager;
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive";

    @Override
    public void onStart() {
        super.onStart();

        // Sets loading_first so that the hideLoading call below only hides the view and keeps the
        // restored loading flag. onResume then sees loading still true and restarts the indicator
        // with its timeout.
        if (mSavedInstanceState != null) {
            loading_first = true;
            restoreStateOnOrientationChangeForLoading(mSavedInstanceState);
        }

        hideLoading();

        // This runs only while the flag is set, and the flag is cleared right after startSignIn,
        // so a later onStart on the same instance does not start the sign-in twice.
        if (mNeedToStartRequestedSignIn) {
            StorageProviderInfo requestedStorage = getRequestedStorage();
            if (requestedStorage != null) {
                // Clear the title so it doesn't flash when we create the dialog
                getDialog().setTitle("");
                // Get the OK button and confirm it is invisible so we don't see it flash
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                // Start signing in to the requested storage service
                startSignIn(requestedStorage);
                // Cleared only when a requested storage resolves; otherwise the flag stays set and
                // is checked again on the next onStart.
                mNeedToStartRequestedSignIn = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");
        // An account check that follows a pause under the condition set in onPause. With no
        // accounts of that type left, onCancel(null) runs the cancel path without calling
        // super.onCancel, and the host activity is finished.
        if (wouldNeedToCancel) {
            Log.v(TAG, "onResume(), wouldNeedtoCancel = " + wouldNeedToCancel);
            AccountManager accountManager = AccountManager.get(getActivity());
            Account[] accounts = accountManager.getAccountsByType("com.osp.app.signin");
            Log.v(TAG, "onResume(), accounts.length = " + accounts.length);
            if (accounts.length == 0) {
                wouldNeedToCancel = false;

                onCancel(null);
                getActivity().finish();
                return;
            }
            
        }

        // The OAuth-launch receiver goes through CloudStorageSyncManager; the success and
        // unknown-result receivers go through LocalBroadcastManager with their action filters. All
        // three are removed in onDestroy.
        CloudStorageSyncManager.registerForOAuthLaunch(getActivity(), cloudLaunchOauthBrowserReceiver);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signInAuthSuccess,
                new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cloudAuthUnknownReceiver,
                new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));

        // A restored loading state restarts the full LOGIN_TIMEOUT, not the time left before
        // recreation. Otherwise a failure dialog that was showing is shown again.
        if (loading) {
            showLoading(LOGIN_TIMEOUT);
        } else if (isNetworkDialog) {
            DataModelSLPF dataModel = DataModelSLPF.getInstance();
            DeviceSLPF localDevice = dataModel.getLocalDevice();
            if (!localDevice.isPresence()) {
                showDialog(R.string.cloud_access_settings_title, getResources().getString(R.string.failed_to_connect));
                Log.e(TAG, " Show Progress Dialog Timeout!!!");
            } else {
                showDialog(R.string.cloud_access_settings_title, getResources().getString(R.string.failed_to_connect));
                Log.e(TAG, "Unexpected status!! Show Progress Dialog Timeout!!!");
            }

        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");

        super.onPause();
        // Stops the timeout while paused, so HideLoadingRunnable cannot show a dialog over a
        // stopped screen. onResume posts it again through showLoading if loading is still set.
        if (mDelayedRunnable != null) {
            mHandler.removeCallbacks(mDelayedRunnable);
        }
        if (MFLEnvironmentSLPF.isRunningOnChinaProduct() && IASPApplication2.isCloudGateway()) {
            wouldNeedToCancel = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        // Pairs with the registrations in onResume.
        CloudStorageSyncManager.unregisterForOAuthLaunch(getActivity(), cloudLaunchOauthBrowserReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signInAuthSuccess);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cloudAuthUnknownReceiver);

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
    }

    private StorageProviderInfo loadStorageProviderForPC() {
        StorageProviderInfo pcStorageService = new StorageProviderInfo();
        pcStorageService.setName(getActivity().getResources().getString(R.string.storage_pc));

        return pcStorageService;
    }

    /**
     * Adds the requested provider to the list unless an entry with the same getId() is already
     * present, so the requested provider appears exactly once. A null requested provider leaves
     * the list unchanged.
     */
    private void ensureRequestedProviderIsInCollection(
            StorageProviderDatabaseHelper providerDB, List<StorageProviderInfo> cloudStorageTypesSet) {
        final StorageProviderInfo requestedStorage = getRequestedStorage();
        if (requestedStorage != null) {
            boolean alreadyAdded = CollectionUtils.exists(
                    cloudStorageTypesSet,
                    new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            StorageProviderInfo providerInfo = (StorageProviderInfo) object;
                            return providerInfo.getId() == requestedStorage.getId();
                        }
                    }
            );
            if (!alreadyAdded) {
                cloudStorageTypesSet.add(requestedStorage);
            }
        }
    }

    /**
     * Returns null when there are no arguments or no provider name in them. Otherwise it returns
     * whatever the provider database yields for that name.
     */
    private StorageProviderInfo getRequestedStorage() {
        StorageProviderInfo requestedStorage = null;
        Bundle args = getArguments();
        if (args != null) {
            final StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(getActivity());
            String requestedStorageName = args.getString(ARG_STORAGE_TYPE);
            if (requestedStorageName != null) {
                requestedStorage = providerDB.get(requestedStorageName);
            }
        }
        return requestedStorage;
    }

    private boolean isUiAppTheme() {
        Bundle args = getArguments();
        return (args != null) ? args.getBoolean(ARG_IS_UI_APP_THEME, false) : false;

    }

    private boolean isAutoUpload() {
        Bundle args = getArguments();
        return (args != null) ? args.getBoolean(ARG_IS_AUTO_UPLOAD, false) : false;

    }

    /**
     * Copies the data model's web-storage devices into a local list and returns the first whose
     * getWebStorageType() equals storageId, or null if none does. Callers pass the provider's sp
     * name, so each provider maps to at most the first matching device.
     */
    private DeviceSLPF storageDeviceExistsInDataModel(String storageId) {
        DataModelSLPF dataModel = DataModelSLPF.getInstance();
        ArrayList<DeviceSLPF> storages = new ArrayList<DeviceSLPF>();
        List<DeviceSLPF> storageDevicesInDataModel = dataModel.getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE);
        storages.clear();
        for (DeviceSLPF device : storageDevicesInDataModel) {
            storages.add(device);
        }

        for (DeviceSLPF slpf : storages) {
            if (slpf.getWebStorageType().equals(storageId)) {
                return slpf;
            }
        }
        return null;
    }

    /**
     * The device must already be committed, because the broadcast carries its database id. Both
     * callers send this from onPostExecute, after commitChanges has run.
     */
    private void signIn(int id) {
        Log.v(TAG, "::signIn : called");
        Intent signInIntent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN");
        signInIntent.putExtra("DEVICE_ID_EXTRA_KEY", id);
        localBroadcastManager.sendBroadcast(signInIntent);
    }

    /**
     * Used when the provider is already signed in: it tells listeners that the existing device
     * changed state instead of starting a new sign-in.
     */
    private void broadcastDeviceStateChange(int deviceId) {
        Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD");
        intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Reached from the framework with the cancelled dialog, or from onResume with null, in which
     * case super is skipped. Writing false to the preference keeps the cloud-selection popup from
     * appearing on its own again.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog != null) {
            super.onCancel(dialog);
        }
        Log.v(TAG, "onCancel()");
        SharedPreferences saPreferences = getActivity().getSharedPreferences("name_bShouldCloudSelectionPopupDisplayedAutomatically",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = saPreferences.edit();
        mPrefsEditor.putBoolean("key_bShouldCloudSelectionPopupDisplayedAutomatically", false);
        mPrefsEditor.commit();
        // Cancelled by end user, end sign in flow
        boolean deviceAdded = false;
        // deviceAdded means a device of the selected provider's type exists in the data model. It
        // is reported to the delegate, and that device is then signed out in the background.
        if (selectedStorageDevice != null) {
            DeviceSLPF device = storageDeviceExistsInDataModel(selectedStorageDevice.getWebStorageType());
            if (device != null) {
                deviceAdded = true;
            }
        }

        if (delegate != null) {
            delegate.storageSignInDialogDismissed(deviceAdded);
        }

        if (selectedStorageDevice != null) {
            selectedStorageDevice.setPendingSetup(false);
        }

        if (deviceAdded) {
            // The application context is captured because the sign-out task may outlive this
            // fragment and its activity.
            final Context context = getActivity().getApplicationContext();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    StorageSignInOutHelper signInOutHelper = new StorageSignInOutHelper(context);
                    signInOutHelper.signOutOfStorageService(selectedStorageDevice);
                }
            });
        }
    }

    /**
     * Shows the indicator without a timeout; only showLoading(int) posts HideLoadingRunnable.
     */
    protected void showLoading() {
        if (null != mProgress) {
            mProgress.setVisibility(View.VISIBLE);
            loading = true;
        }
    }

    /**
     * Shows the indicator and posts one shared HideLoadingRunnable after milli ms. With
     * LOGIN_TIMEOUT it fires after 30000 ms unless onPause or showDialog removes it first. The
     * runnable is created once and reused, so removeCallbacks can cancel it.
     */
    public void showLoading(int milli) {
        Log.i(TAG, "showLoading() called, milli = " + milli);

        if (null != mProgress) {
            mProgress.setVisibility(View.VISIBLE);

            loading = true;

            Log.e(TAG, " this.signInButtons.size() ");

            if (mDelayedRunnable == null) {
                mDelayedRunnable = new HideLoadingRunnable(this);
            }
            mHandler.postDelayed(mDelayedRunnable, milli);
        }
    }

    /**
     * The first call after creation or onStart only hides the view and keeps the loading flag.
     * Every later call also clears loading, so the state saved next reflects that loading ended.
     */
    public void hideLoading() {
        Log.i(TAG, "hideLoading() called");
        if (loading_first) {
            loading_first = false;
            if (null != mProgress) {
                mProgress.setVisibility(View.GONE);
            }
        } else {
            loading_first = false;
            loading = false;
            if (null != mProgress) {
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a pending timeout does not keep a destroyed
     * fragment alive. When the fragment is gone or detached it does nothing; otherwise it hides
     * loading and shows the connection-failure dialog whether or not the local device reports
     * presence.
     */
    private static class HideLoadingRunnable implements Runnable {
        private final WeakReference<StorageSignInSettingDialogFragment> mStorageSignInSettingDialogFragment;

        public HideLoadingRunnable(StorageSignInSettingDialogFragment storageSignInSettingDialogFragment) {
            mStorageSignInSettingDialogFragment = new WeakReference<StorageSignInSettingDialogFragment>(storageSignInSettingDialogFragment);
        }

        @Override
        public void run() {
            StorageSignInSettingDialogFragment fragment = mStorageSignInSettingDialogFragment.get();
            Log.e(TAG, "HideLoadingRunnable:: run(), fragment = " + fragment);

            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            fragment.hideLoading();

            DataModelSLPF dataModel = DataModelSLPF.getInstance();
            DeviceSLPF localDevice = dataModel.getLocalDevice();
            if (!localDevice.isPresence()) {
                fragment.showDialog(R.string.cloud_access_settings_title, fragment.getResources().getString(R.string.failed_to_connect));
            } else {
                fragment.showDialog(R.string.cloud_access_settings_title, fragment.getResources().getString(R.string.failed_to_connect));
                Log.e(TAG, "Unexpected status!! Show Progress Dialog Timeout!!!");
            }
        }
    };
    /**
     * Created with the looper of the thread that constructs the fragment; the timeout runnable
     * runs there.
     */
    private final Handler mHandler = new Handler();
    private Runnable mDelayedRunnable;

    /**
     * The delegate is cleared after dismissal so receivers still registered until onDestroy cannot
     * report to the host.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        delegate = null;
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        delegate = null;
    }

    /**
     * Cancels the pending timeout so the failure dialog cannot appear twice, and deletes the
     * half-set-up selected device. isNetworkDialog lets onResume show the dialog again after
     * recreation. The dialog can only be closed with OK, which reports failure and dismisses this
     * fragment.
     */
    private void showDialog(int titleId, String message) {
        if (null != mDelayedRunnable) {
            mHandler.removeCallbacks(mDelayedRunnable);
        }
        if (selectedStorageDevice != null) {
            selectedStorageDevice.delete();
        }
        isNetworkDialog = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isNetworkDialog = false;
                dialog.cancel();
                handleSignInFailed();
            }
        });

        // The builder is prepared on the calling thread, but create and show are posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * The listener is told first; the dismissal then clears it.
     */
    private void handleSignInFailed() {
        if (delegate != null) {
            delegate.signInFailed();
        }
        dismiss();
    }

    /**
     * Acts only on the OAuth-launch action for the selected device's id. With an OAUTH1_URI extra,
     * the delegate is asked to open an OAuthWebView built from this broadcast; without one, the
     * device is reported as added. Either way the fragment is dismissed with state loss allowed,
     * because the broadcast can arrive after state was saved.
     */
    private final BroadcastReceiver cloudLaunchOauthBrowserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "StorageSignInSettingDialogFragment:cloudLaunchOauthBrowserReceiver, RX broadcast: " + intent.getAction());
            }
            // Read before the action check, so every broadcast reaching this receiver must carry
            // extras.
            int broadcastedStorageId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
            if ("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent.getAction())
                    && selectedStorageDevice != null && broadcastedStorageId == selectedStorageDevice.getId()) {
                hideLoading();
                isCloudLaunchOauthBroadcastReceived = true;

                String oauthUrl = intent.getExtras().getString("OAUTH1_URI");
                if (oauthUrl != null) {
                    if (delegate != null) {
                        delegate.startOAuthSignInActivity(OAuthWebView.createOAuthWebViewIntent(context, intent));
                    }
                    dismissAllowingStateLoss();
                } else {
                    if (delegate != null) {
                        delegate.storageDeviceWasAddedInSignInDialogFrag();
                    }
                    dismissAllowingStateLoss();
                }
            }
        }
    };
    /**
     * Ignored once the OAuth browser was launched or while the failure dialog is up. For the
     * selected device, pending setup is cleared and a no-network dialog is shown. Its OK button
     * deletes the device, resets the static flag and reports the failure.
     */
    private final BroadcastReceiver cloudAuthUnknownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "StorageSignInSettingDialogFragment:cloudAuthUnknownReceiver, RX broadcast = " + intent.getAction());
            }
            Log.d(TAG, "StorageSignInSettingDialogFragment:cloudAuthUnknownReceiver, isCloudLaunchOauthBroadcastReceived = " + isCloudLaunchOauthBroadcastReceived);
            if (isCloudLaunchOauthBroadcastReceived || isCloudAuthUnknownDialogShowing) {
                // don't do anything here in this case
                return;
            }
            int id = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
            if (selectedStorageDevice != null && id == selectedStorageDevice.getId()) {
                selectedStorageDevice.setPendingSetup(false);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.home_no_network_connection);
                String message = getResources().getString(R.string.failed_to_connect);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        selectedStorageDevice.setPendingSetup(false);
                        selectedStorageDevice.delete();
                        isCloudAuthUnknownDialogShowing = false;
                        dialog.cancel();
                        handleSignInFailed();
                    }
                });
                isCloudAuthUnknownDialogShowing = true;
                AlertDialog alertReset = alertDialog.create();
                alertReset.show();
            }
        }
    };

    /**
     * Needs both a selected device and a data-model device for the broadcast id (a missing extra
     * reads as 0). Only a match with the selected id commits the device with pending setup
     * cleared, reports it as added, and dismisses. Exceptions from the dismissal are caught and
     * printed.
     */
    private final BroadcastReceiver signInAuthSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "testtest::onReceive:: " + IntentHelper.intentToString(intent));
            if (selectedStorageDevice == null) {
                Log.i(TAG, "testtest::oneceive:: selectedStorageDevice is null");
            } else {
                int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
                DataModelSLPF dataModel = DataModelSLPF.getInstance();
                DeviceSLPF storageDevice = dataModel.getDeviceById(deviceId);
                if (storageDevice == null) {
                    Log.i(TAG, "testtest::oneceive:: storageDevice is null");
                } else {

                    if (deviceId == selectedStorageDevice.getId()) {
                        selectedStorageDevice.setPendingSetup(false);
                        selectedStorageDevice.commitChanges();
                        if (delegate != null) {
                            delegate.storageDeviceWasAddedInSignInDialogFrag();
                        }
                        try {
                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    /**
     * 30 * 1000 = 30000 ms: how long the loading indicator waits for a sign-in broadcast before
     * HideLoadingRunnable shows the failure dialog.
     */
    protected static final int LOGIN_TIMEOUT = 30 * 1000;


    /**
     * Returns without feedback when detached, when the network is unavailable, or when the item is
     * null or has an empty getMain(). Providers that are not OAuth just dismiss the dialog. For
     * OAuth providers an existing device of the same sp name is reused; if it still needs its
     * first update, the activity result is set to cancelled and the user is backed out.
     */
    private void startSignIn(StorageProviderInfo selectedStorageItem) {
        Log.d("cloud_poc_1", "startSignIn() begin");
        // Flag which indicates whether loading should be shown.
        boolean bNeedLoading = true;
        if (getActivity() == null) return;

        if (!NetworkUtilSLPF.isNetworkAvailable()) {
            Log.i("INFO", "network is not available now (network disconnection detected from NetworkUtil)");
            return;
        }

        if (selectedStorageItem != null && StringUtils.isNotEmpty(selectedStorageItem.getMain())) {

            if (selectedStorageItem.isOAuth()) {
                Log.d("cloud_poc_1", "oAuth() is true");
                DataModelSLPF dataModel = DataModelSLPF.getInstance();
                // Reuse the existing device if this storage service has already been added
                selectedStorageDevice = storageDeviceExistsInDataModel(selectedStorageItem.getSpName());
                if (selectedStorageDevice != null && selectedStorageDevice.getCloudNeedFirstUpdate()) {
                    Log.i("cloud_poc_1", "selectedStorageDevice=" + selectedStorageDevice + " is first updated so can't login now...");
                    // just back! get the use out of here.
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    dismiss();
                    getActivity().onBackPressed();
                    return;
                }


                // An already signed-in device is only marked pending and announced with a
                // state-change broadcast, and loading then waits for the receivers' responses.
                if (selectedStorageDevice != null && selectedStorageDevice.isWebStorageSignedIn()) {
                    Log.d("cloud_poc_1", "-- if --");
                    selectedStorageDevice.setPendingSetup(true);
                    dataModel.updateDevice(selectedStorageDevice);
                    broadcastDeviceStateChange(selectedStorageDevice.getId());
                } else {
                    Log.d("cloud_poc_1", "-- else --");
                    if (selectedStorageDevice == null) {
                        selectedStorageDevice = new DeviceSLPF(getActivity());
                        selectedStorageDevice.setDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);
                        selectedStorageDevice.setAliasName(selectedStorageItem.getName());
                    }
                    selectedStorageDevice.setWebStorageEnableSync(true);
                    selectedStorageDevice.setWebStorageType(selectedStorageItem.getSpName());
                    selectedStorageDevice.setPendingSetup(true);

                    Log.i(TAG, "::startSignIn(), : storage type is " + selectedStorageItem.getSpName());

                    // For Google Drive, loading is skipped here because doAuth shows it only after
                    // an account is chosen. Showing it earlier would cover the account list and
                    // could time out during selection.
                    if (selectedStorageItem.getSpName().equals(GOOGLEDRIVE_SPNAME)) {

                        Log.d("cloud_poc_1", "-- if2 --");
                        doAuth();
                        bNeedLoading = false;
                    } else {
                        Log.d("cloud_poc_1", "-- else2 --");

                        // commitChanges runs on the thread pool, off the UI thread. onPostExecute
                        // runs on the UI thread and sends CLOUD_SIGNIN with the id that the commit
                        // assigned.
                        new AsyncTask<DeviceSLPF, Void, DeviceSLPF>() {
                            @Override
                            protected DeviceSLPF doInBackground(DeviceSLPF... params) {
                                Log.d("cloud_poc_1", "-- doInBackground --");
                                DeviceSLPF d = params[0];
                                if (LOG_LEVEL.value() <= Log.INFO) {
                                    Log.i(TAG, "::doInBackground: adding: " + d);
                                }
                                d.commitChanges();
                                return d;
                            }

                            @Override
                            protected void onPostExecute(DeviceSLPF result) {
                                Log.i(TAG, "testtest StartSignIn, device id" + result.getId());
                                signIn(result.getId());
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedStorageDevice);
                    }
                }
                if (bNeedLoading) {
                    showLoading(LOGIN_TIMEOUT);
                }
            } else {
                Log.d("cloud_poc_1", "oAuth() is false");
                dismiss();
            }

        } else {
            Log.i("INFO", "selectedStorageItem should not be null!! selectedStorageItem=" + selectedStorageItem);
        }
    }

    /**
     * With no Google accounts, it launches the GoogleAccountCredential chooser for the drive
     * scope, and the result comes back through onActivityResult with ACCOUNT_CODE. One account is
     * used directly. Several are offered in a list whose cancellation finishes the host activity.
     * Once an account is picked, loading starts and the auth task runs.
     */
    private void doAuth() {
        Log.i(TAG, "::doAuth() called");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_account);
        mAccountManager = AccountManager.get(getActivity());
        final Account[] accounts = mAccountManager.getAccountsByType("com.google");
        final int size = accounts.length;
        String[] names = new String[size];

        if (size == 0) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                    Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
            Intent intent = credential.newChooseAccountIntent();
            startActivityForResult(intent, ACCOUNT_CODE);
        } else if (size == 1) {
            showLoading(LOGIN_TIMEOUT);

            mAccount = accounts[0];
            newInstanceOfGoogleAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedStorageDevice);
        } else {
            for (int i = 0; i < size; i++) {
                names[i] = accounts[i].name;
            }
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    getActivity().finish();
                }
            });
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading(LOGIN_TIMEOUT);

                    mAccount = accounts[which];
                    newInstanceOfGoogleAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedStorageDevice);

                }
            }).show();
        }
    }

    /**
     * Commits the device in the background, then broadcasts CLOUD_SIGNIN. A plain thread then
     * waits 2000 ms, sends CLOUD_OAUTH1_RESPONSE with the account name and device id, and marks
     * the device's provider as logged in in the provider database. An interrupted sleep is only
     * logged and the broadcast is still sent.
     */
    private AsyncTask<DeviceSLPF, Void, DeviceSLPF> newInstanceOfGoogleAuthTask() {
        return new AsyncTask<DeviceSLPF, Void, DeviceSLPF>() {
            @Override
            protected DeviceSLPF doInBackground(DeviceSLPF... params) {
                DeviceSLPF d = params[0];
                if (LOG_LEVEL.value() <= Log.INFO) {
                    Log.i(TAG, "::doInBackground-: adding: " + d);
                }
                d.commitChanges();
                return d;
            }

            @Override
            protected void onPostExecute(final DeviceSLPF result) {
                Log.i(TAG, "testtest StartSignIn, device id" + result.getId());
                signIn(result.getId());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.i(TAG, e.getMessage());
                        }
                        Log.i(TAG, "testtest:: account name : " + mAccount.name);
                        // Runs on a plain thread after the delay, so it uses the manager obtained
                        // in onCreate rather than getActivity().
                        LocalBroadcastManager localBraodcastManager = localBroadcastManager;
                        Intent intentSuccess = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE");
                        intentSuccess.putExtra("GoogleAccount", mAccount.name);
                        intentSuccess.putExtra("DEVICE_ID_EXTRA_KEY", selectedStorageDevice.getId());
                        localBraodcastManager.sendBroadcast(intentSuccess);
                        Log.i(TAG, "testtest:: broadcasting intent : " + IntentHelper.intentToString(intentSuccess));
                        // The application context comes from the service locator because this
                        // thread can outlive the fragment's activity.
                        IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);

                        DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(selectedStorageDevice.getId());
                        if (device != null) {
                            Log.i(TAG, "testtest:: onActivityResult: device obj : " + device);

                            StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper
                                    .getInstance(aspApp.getApplicationContext());
                            StorageProviderInfo spInfo = providerDB.get(device.getWebStorageType());

                            if (spInfo != null) {
                                Log.e("TAG", "testtest:: storage provider name : " + spInfo.getSpName());
                                spInfo.setLoginStatus(true);
                                providerDB.saveOrUpdate(spInfo);
                            }
                        }

                    }
                }).start();

            }
        };
    }

    /**
     * For ACCOUNT_CODE, any result other than cancelled restarts the flow: startSignIn from the
     * requested storage when no device exists yet, otherwise doAuth, which reads the account list
     * again. A cancelled chooser broadcasts a state change for the selected device and backs out
     * of the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case AUTHORIZATION_CODE:
                break;
            case ACCOUNT_CODE:
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (selectedStorageDevice == null) {
                        startSignIn(getRequestedStorage());
                    } else {
                        doAuth();
                    }
                } else {
                    if (selectedStorageDevice != null) {
                        Intent intent = new Intent("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK");
                        intent.putExtra("DEVICE_ID_EXTRA_KEY", selectedStorageDevice.getId());
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }

                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host activity. storageDeviceWasAddedInSignInDialogFrag follows a
     * successful sign-in or an OAuth launch without a URI. signInFailed follows a failure dialog.
     * storageSignInDialogDismissed receives onCancel's deviceAdded result.
     * startOAuthSignInActivity receives the web view intent to launch.
     */
    interface StorageSignInDialogFragListener {
        public void storageDeviceWasAddedInSignInDialogFrag();

        public void signInFailed();

        public void storageSignInDialogDismissed(boolean deviceAdded);

        public void startOAuthSignInActivity(Intent signInIntent);

        public void startStandardSignInActivity(Intent signInIntent);
    }

}
