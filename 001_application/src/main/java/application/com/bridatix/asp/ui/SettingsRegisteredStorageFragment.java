/*
 * Shows up to three registered web storages on a settings page, each in a fixed slot view with
 * controls that change depending on whether that storage is signed in. A reload is triggered from
 * onResume, from two local broadcasts about device state or device-list changes, and from a
 * cancelled sign-out dialog. Each reload reads the WEB_STORAGE devices from DataModel, sorts them
 * newest registration first, fills storageArr and writes each slot's storage type to shared
 * preferences. The sign-in button opens the SDK's sign-in activity. The sign-out button shows a
 * confirm dialog whose result reaches onDialogResult, which signs out on a background thread;
 * broadcast receivers are registered in onStart and removed in onStop.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceInfoUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.NetworkUtil;

/**
 * Implements BasicDialogListener so the sign-out confirmation built in
 * onClickListenerForSigningOut reports its button back through onDialogResult.
 */
public class SettingsRegisteredStorageFragment extends Fragment implements BasicDialogListener {
    /**
     * Tags the sign-out confirmation so onDialogResult acts only on results carrying this code.
     */
    private static final int DEREGISTER_STORAGE_DIALOG_REQUEST_CODE = 2002;

    /**
     * Matches the three slot views storage1 to storage3 that getMainView can return;
     * loadStorageArray shows at most this many storages.
     */
    protected static final int MAX_ALLOWED_REG_STORAGE = 3;
    public static final String TAG = "mfl_SettingsRegisteredStorageFragment";
    /**
     * Passed to the hosting activity's startActivityForResult, so the sign-in result is delivered
     * to the activity's onActivityResult, not to this fragment.
     */
    public static final int ADD_STORAGE_REQUEST_CODE = 2003;

    private Context mAppContext;

    /**
     * Slot index to device, rebuilt as a new array on every loadStorageArray; slots past the
     * number of storages stay null, and the field is null until the first load.
     */
    private IDevice[] storageArr = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);    // keep this fragment instance alive even across activity recreations. Useful when
                                    // device rotated.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework itself adds the returned view to the
        // container.
        return inflater.inflate(R.layout.settings_registered_storage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Context is available but Fragment is attached to Activity
        mAppContext = activity.getApplicationContext();
    }

    @Override
    public void onStart() {
        // Every registration here is mirrored in onStop, so the receivers are live only while the
        // fragment is started.
        super.onStart();

        // we need to be notified when any of the devices in the model change state, as a result of sign in and sign out,
        // since any state change needs to reload this fragment's apparentState
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeviceStateChangedReceiver,
                                                                          new IntentFilter(
                                                                                  "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK"));
        // we need to be notified if any of the devices in the model get deleted/added, in which case we obviously need
        // to reload the display
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeviceListChangedReceiver,
                                                                          new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE_CLOUDS"));

        // A system-wide broadcast rather than a local one, restricted to senders holding the given
        // permission; the null handler runs onReceive on the main thread.
        getActivity().registerReceiver(mSignInAuthFailure,
                                       new IntentFilter("com.samsung.android.sdk.slinkcloud.CloudGatewayConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE"),
                                       "com.samsung.android.sdk.slinkcloud.permission.BROADCAST_SAMSUNG_LINK",
                                       null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume redraws the slots after the sign-in activity started from this page
        // returns.
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these calls rely on onStart having run first.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeviceStateChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeviceListChangedReceiver);

        getActivity().unregisterReceiver(mSignInAuthFailure);
    }

    /**
     * Wraps reload in a try/catch so an exception while redrawing is printed instead of escaping
     * onReceive.
     */
    private final BroadcastReceiver mDeviceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
        		reload();
        	} catch (Exception e) { e.printStackTrace(); }
        }
    };

    private final BroadcastReceiver mDeviceListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    protected BroadcastReceiver mSignInAuthFailure = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SDK turns the failure broadcast into an activity intent, which is started from
            // this fragment.
            Intent i1 = CloudGatewayStorageUtils.getInstance(context)
                    .createCloudAuthenticationEventHandlerIntent(intent);
            startActivity(i1);
        }
    };

    /**
     * Skips the load when there is no view yet or any longer, because setUpStorageButton calls
     * findViewById on getMainView's result, which is null without a view.
     */
    private void reload() {
        View main = getView();
        if (main != null) {
            loadStorageArray();
        }
    }

    /**
     * Rebuilds storageArr and the three storage_slot_N preferences from the model, then redraws
     * each used slot.
     */
    private void loadStorageArray() {
        // obtain reference to data model
        List<IDevice> storageDevicesInDataModel;
        ArrayList<IDevice> tempList = new ArrayList<IDevice>();

        IDataModel dataModel = DataModel.getInstance();

        // get a list of all devices in the model, but only keep the storages
        // the data model doesn't maintain the ordering of the storages actually, so I'm making a separate data
        // structure solely to maintain storage data to be displayed on this page

        storageDevicesInDataModel = dataModel.getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE); 
        
        // Copies into a separate list so sorting does not reorder the model's own list.
        for (IDevice device : storageDevicesInDataModel) {
            tempList.add(device);
        }

        // Equal dates sort by lower-cased display name, a date of 0 sorts after any set date, and
        // otherwise the larger date comes first; for example dates 500, 0 and 900 end up as 900,
        // 500, 0.
        Collections.sort(tempList, new Comparator<IDevice>() {
            @Override
            public int compare(IDevice a, IDevice b) {
                int tmpResult = 1;
                if (a.getRegistrationDate() == b.getRegistrationDate()) {
                    tmpResult = a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
                } else {
                    if (a.getRegistrationDate() == 0) {
                        tmpResult = 1;
                    } else {
                        if (b.getRegistrationDate() == 0) {
                            tmpResult = -1;
                        } else {
                            if (a.getRegistrationDate() > b.getRegistrationDate())
                                tmpResult = -1;
                            else
                                tmpResult = 1;
                        }
                    }
                }
                return tmpResult;
            }
        });

        // and then add them to the storage array and display them
        storageArr = new IDevice[MAX_ALLOWED_REG_STORAGE];
        // Opens the private preference file; each commit below writes synchronously before
        // returning.
        SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE); // get shared preferences of the
                                                                                       // activity
        SharedPreferences.Editor edit = pref.edit();

        // With no storages all three slot keys are cleared; putString with null removes the key,
        // just as remove would.
        if (tempList.size() == 0) {
            // if there are no registered storages, clear all saved storage_slot_X entries
            // hack, hardcoded for max supported web registered storages = 3
            storageArr[0] = null;
            edit.putString("storage_slot_0", null);
            edit.commit();
            storageArr[1] = null;
            edit.putString("storage_slot_1", null);
            edit.commit();
            storageArr[2] = null;
            edit.putString("storage_slot_2", null);
            edit.commit();
        } else {
            // Clears all three keys before refilling, so going from three storages to two does not
            // leave a stale type in storage_slot_2.
            int numberOfStoragesStillNotStored = tempList.size();

            if (numberOfStoragesStillNotStored > 0) {
                edit.putString("storage_slot_0", null);
                edit.commit();
                edit.putString("storage_slot_1", null);
                edit.commit();
                edit.putString("storage_slot_2", null);
                edit.commit();
            }

            // Extra storages are dropped after sorting; with five storages only the three newest
            // by registration date are shown.
            int numberOfStorages = tempList.size();
            // hack, hardcoded for max supported internal web registered storages = 3
            if (numberOfStorages > MAX_ALLOWED_REG_STORAGE)
                numberOfStorages = 3;

            Log.d("storage_ui", "loadStorageArray - number of web storages: " + numberOfStorages);
            // The device is stored before its slot is drawn, because setUpStorageButton reads it
            // back from storageArr.
            for (int i = 0; i < numberOfStorages; i++) {
                addDeviceToStorageArray(i, tempList.get(i), edit);
                // The signed-in state picks between the sign-out layout and the sign-in layout for
                // the slot.
                if (tempList.get(i).isWebStorageSignedIn()) {
                    setUpStorageButton(i, true);
                } else {
                    setUpStorageButton(i, false);
                }
            }
        }
    }

    /**
     * Puts the device in its slot and stores its web storage type under storage_slot_N, committing
     * at once; index 1 writes the key "storage_slot_1".
     */
    private void addDeviceToStorageArray(int index, IDevice device, SharedPreferences.Editor edit) {
        if (index < 0 || index > MAX_ALLOWED_REG_STORAGE)
            throw new IllegalArgumentException("Index out of bounds");
        storageArr[index] = device;
        // also need to store information about this storage to UI shared preferences: storage_slot_X = web storage type
        String prefKey = "storage_slot_" + String.valueOf(index);
        edit.putString(prefKey, device.getWebStorageType());
        edit.commit();
    }

    /**
     * Returns the array itself, which the next load replaces; null before any load.
     */
    public IDevice[] getStorageArray() {
        return storageArr;
    }

    // FOR NOW - assume slots 0-2 are active, not listing registered storages in random positions
    private void setUpStorageButton(int buttonNumber, boolean hasRegisteredStorage) {
        Log.d("storage_ui", "SettingsRegisteredStorageFragment::setUpStorageButton storage: " + buttonNumber);
        View currentStorageView = getMainView(buttonNumber);
        if (currentStorageView != null) {
            currentStorageView.setVisibility(View.VISIBLE);
        }

        // Only slots 0 and 1 get a divider; for slot 2 setPartDividerView does nothing.
        setPartDividerView(buttonNumber);

        // Reads from storageArr, so addDeviceToStorageArray must already have filled this index.
        IDevice device = storageArr[buttonNumber];

        ImageView imageView = (ImageView)getMainView(buttonNumber).findViewById(R.id.storage_image);
        TextView accountTextView = (TextView)getMainView(buttonNumber).findViewById(R.id.storage_account);
        TextView storageNameTextView = (TextView)getMainView(buttonNumber).findViewById(R.id.storage_name);

        // The alias shown here is what both click listeners read back to identify the storage, so
        // the displayed text is their lookup key.
        if (storageNameTextView != null && device != null) {
            storageNameTextView.setText(device.getAliasName());
        }

        Button signInButton = (Button)getMainView(buttonNumber).findViewById(R.id.storage_signin_button);
        // One listener object serves every slot; it finds the slot through the clicked button's
        // parent.
        if (signInButton != null && device != null) {
            signInButton.setOnClickListener(onClickListenerForSigningIn);
        }

        Button signOutButton = (Button)getMainView(buttonNumber).findViewById(R.id.storage_signout_button);
        if (signOutButton != null && device != null) {
            signOutButton.setOnClickListener(onClickListenerForSigningOut);
        }

        if (hasRegisteredStorage) {
            // Tags the slot view with its index as an Integer, which getTag can return later.
            setStorageButtonListener(buttonNumber);
            if (imageView != null && device != null) {
                // The icon is chosen by matching the alias case-insensitively against the
                // localized storage names; an unmatched alias is only logged and the image is left
                // as it was.
                if (device.getAliasName().equalsIgnoreCase(getString(R.string.dropbox))) {
                    imageView.setImageResource(R.drawable.dashboard_icon_active_dropbox);
                } else if (device.getAliasName().equalsIgnoreCase(getString(R.string.googledrive))) {
                    imageView.setImageResource(R.drawable.dashboard_icon_active_gdrive);
                } else if (device.getAliasName().equalsIgnoreCase(getString(R.string.onedrive))) {
                    imageView.setImageResource(R.drawable.dashboard_icon_active_onedrive);
                } else {
                    Log.d("storage_ui", "cannot draw storage icon - " + device.getAliasName());
                }
            }

            if (accountTextView != null && device != null) {
                String strAccountID = device.getWebStorageUserId();
                // A null or empty user id shows a placeholder text until the account info arrives.
                if (strAccountID != null && !strAccountID.isEmpty()) {
                    accountTextView.setText(strAccountID);
                } else {
                    accountTextView.setText(R.string.loading_account_info);
                }
                accountTextView.setVisibility(View.VISIBLE);
            }

            if (signOutButton != null && device != null)
                signOutButton.setVisibility(View.VISIBLE);

            if (signInButton != null && device != null)
                signInButton.setVisibility(View.GONE);

        } else {

            // Signed-out slots use the inactive variant of the same three icons, chosen the same
            // way.
            if (imageView != null) {
                if (device.getAliasName().equalsIgnoreCase(getString(R.string.dropbox))) {
                    imageView.setImageResource(R.drawable.dashboard_icon_dactive_dropbox);
                } else if (device.getAliasName().equalsIgnoreCase(getString(R.string.googledrive))) {
                    imageView.setImageResource(R.drawable.dashboard_icon_dactive_gdrive);
                } else if (device.getAliasName().equalsIgnoreCase(getString(R.string.onedrive))) {
                    imageView.setImageResource(R.drawable.dashboard_icon_dactive_onedrive);
                } else {
                    Log.d("storage_ui", "cannot draw storage icon - " + device.getAliasName());
                }
            }

            if (accountTextView != null && device != null) {
                accountTextView.setVisibility(View.GONE);
            }

            if (signOutButton != null) {
                signOutButton.setVisibility(View.GONE);
            }

            if (currentStorageView != null) {
                if (signInButton != null && device != null) {
                    // Undoes the dimming and disabling done when the sign-in button was tapped, so
                    // a reload after returning from sign-in makes it usable again.
                    signInButton.getBackground().setAlpha(255);
                    signInButton.setEnabled(true);
                    signInButton.setVisibility(View.VISIBLE);
                }
                // In the signed-out form the slot itself takes no clicks; only its sign-in button
                // does.
                currentStorageView.setClickable(false);
            }
        }
    }

    private void setStorageButtonListener(int buttonNumber) {
        // tag the slot view with its slot index
        View storageSlotBtn = getMainView(buttonNumber);
        if (storageSlotBtn != null) {
            storageSlotBtn.setTag(buttonNumber);
        }
    }

    /**
     * Maps slots 0 to 2 onto the three slot ids; it returns null when there is no fragment view
     * and throws IllegalStateException for any other number.
     */
    private View getMainView(int buttonNumber) {
        View main = getView();
        if (main == null) {
            return null;
        }

        switch (buttonNumber) {
        case 0:
            return main.findViewById(R.id.storage1);
        case 1:
            return main.findViewById(R.id.storage2);
        case 2:
            return main.findViewById(R.id.storage3);
        default: {
            throw new IllegalStateException("settings storage slot number out of bounds");
            }
        }

    }

    /**
     * Shows the divider under slot 0 or 1; other slot numbers and a missing fragment view change
     * nothing, and the found divider is used without a null check.
     */
    private void setPartDividerView(int buttonNumber) {
        View main = getView();
        if (main == null) {
            return;
        }

        switch (buttonNumber) {
            case 0: {
                main.findViewById(R.id.storage1_divider).setVisibility(View.VISIBLE);
                return;
            }
            case 1: {
                main.findViewById(R.id.storage2_divider).setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Always returns false, so no key event is consumed here.
     */
    public boolean FocusMoveFromKey(KeyEvent event) {
        return false;
    }

    @Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        if (DEREGISTER_STORAGE_DIALOG_REQUEST_CODE == requestCode) {
            // The positive button starts the sign-out; any other button just redraws the slots.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Offline, a failed-to-connect dialog is shown and no sign-out is attempted.
                if (NetworkUtil.isNetworkAvailable()) {
                    // The alias placed in the extras by onClickListenerForSigningOut.
                    String storageName = extras.getString("storageName");
                    int deviceId = -1;
                    // Takes the id of the first slot whose alias matches case-insensitively;
                    // deviceId stays -1 when no alias matches.
                    for (int i = 0; i < MAX_ALLOWED_REG_STORAGE; ++i) {
                        if (storageArr[i].getAliasName().equalsIgnoreCase(storageName)) {
                            deviceId = storageArr[i].getId();
                            break;
                        }
                    }
                    // The anonymous task can only capture a final or effectively final value, so
                    // the found id is copied here.
                    final int finalDeviceId = deviceId;
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            // getActivity is called from the background thread when the task runs.
                            Context context = getActivity().getApplicationContext();
                            // Sign-out goes through the SDK by device id; onPostExecute is empty,
                            // so the redraw is left to the broadcast receivers and onResume.
                            CloudGatewayStorageUtils.getInstance(context).signOutOfStorageService(finalDeviceId);
                            AnalyticsManager.logEvent(context, "Cloud de-registration", storageName);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }};
                    // Runs on the thread pool executor instead of the default serial one, so it is
                    // not queued behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    UiUtils.showDialog(getActivity(), R.string.failed_to_connect);
                }
            } else {
                reload();
            }
        }
    }

    /**
     * Starts sign-in for the storage shown in the clicked slot, first checking with the SDK
     * whether a known storage type is ready.
     */
    private View.OnClickListener onClickListenerForSigningIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String selectedCloud = "";
            String storageName = "";
            // Assumes the button is a direct child of a LinearLayout that also holds storage_name,
            // and that the name's text is a plain String.
            LinearLayout clickedStorage = (LinearLayout) v.getParent();
            TextView textView = (TextView) clickedStorage.findViewById(R.id.storage_name);
            storageName = (String) textView.getText();
            // Sign-in passes 1000L here, while the sign-out listener passes 0L for the same log
            // code.
            RemoteLogger.addGsimLog("0821", storageName, 1000L);
            // Maps the displayed name to the SDK's storage key, with one more name matched as a
            // literal; an unknown name leaves selectedCloud empty.
            if (storageName.equalsIgnoreCase(getString(R.string.dropbox))) selectedCloud = "dropbox";
            else if (storageName.equalsIgnoreCase(getString(R.string.googledrive))) selectedCloud = "googledrive";
            else if (storageName.equalsIgnoreCase(getString(R.string.onedrive))) selectedCloud = "onedrive";
            else if (storageName.equalsIgnoreCase("Alibaba")) selectedCloud = "alibaba";
            else Log.d("storage_ui", "name of storage to signin is unknown.");

            // The readiness check runs only for a known storage that already has a device in the
            // model; a null bundle or a false "result" shows a toast and cancels the sign-in.
            if (selectedCloud.isEmpty() == false) {
                Log.i("INFO", "selected cloud check=" + selectedCloud);
                //check if selectedCloud is ready to log in
                IDevice tmpDev = DataModel.getInstance().getFirstDeviceForStorageType(selectedCloud);
                if (tmpDev != null) {
                    Log.i("INFO", "check deleting");
                    CloudGatewayDeviceInfoUtils tmpUtils = CloudGatewayDeviceInfoUtils.getInstance(getActivity().getApplicationContext());
                    Bundle tmpRet = tmpUtils.getVersatileInformation("READY_TO_LOGIN", tmpDev.getId());
                    if ( (tmpRet != null) && tmpRet.getBoolean("result")) {
                        Log.i("INFO", "no deleting");
                    } else {
                        Toast.makeText(getActivity(), R.string.wait_cldb_toast_msg, Toast.LENGTH_LONG).show();
                        return;  //not ready yet, cancel adding the account; the user has to try again later.
                    }
                }
            }

            Intent intent;
            // A known storage gets a type-specific sign-in intent and an analytics event;
            // otherwise the intent is built with a null type.
            if (!selectedCloud.isEmpty()) {
                Context context = getActivity().getApplicationContext();
                intent = CloudGatewayStorageUtils.getInstance(context).createStorageSignInIntent(selectedCloud);
                AnalyticsManager.logEvent(context, "Cloud registration", "Settings - " + storageName);
            } else intent = CloudGatewayStorageUtils.getInstance(getActivity().getApplicationContext()).createStorageSignInIntent(null);
            intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
            // Started through the activity, so the result comes back with ADD_STORAGE_REQUEST_CODE
            // to the activity rather than to this fragment.
            getActivity().startActivityForResult(intent, ADD_STORAGE_REQUEST_CODE);
            // Disables the button and dims it to alpha 102 of 255 (about 40%) to block repeat
            // taps; setUpStorageButton restores it on the next signed-out redraw.
            v.setEnabled(false);
            v.getBackground().setAlpha(102);
        }
    };

    /**
     * Asks for confirmation before signing out, passing the slot's alias in the extras so
     * onDialogResult can find the device.
     */
    private View.OnClickListener onClickListenerForSigningOut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String storageName = "";
            LinearLayout clickedStorage = (LinearLayout) v.getParent();
            TextView textView = (TextView) clickedStorage.findViewById(R.id.storage_name);
            storageName = (String) textView.getText();
            RemoteLogger.addGsimLog("0821", storageName, 0L);
            // The alias is substituted into the localized confirmation message.
            String signOutMessage = getResources().getString(R.string.popup_signout_body, storageName);
            BasicDialogBuilder builder = new BasicDialogBuilder();
            builder.setTitle(R.string.setting_signout);
            builder.setMessage(signOutMessage);
            builder.setPositiveButton(R.string.common_popup_confirm);
            builder.setNegativeButton(R.string.cancel);

            Bundle extra = new Bundle();
            extra.putString("storageName", storageName);
            // The third argument is the resource id's number turned into text, not the string it
            // points to.
            builder.showForResult(SettingsRegisteredStorageFragment.this, DEREGISTER_STORAGE_DIALOG_REQUEST_CODE, String.valueOf(R.string.common_popup_confirm), extra);
        }
    };
}
