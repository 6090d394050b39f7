/*
 * Base activity for the safe-lock screens. From onCreate until finishActivity or onDestroy it
 * listens for account sign-out and connectivity broadcasts. On sign-out it closes the screen with
 * a result; when both network checks fail it raises a no-network dialog. While instance state is
 * saved, showNoNetworkPopup only sets a pending flag, which onPostResume consumes after checking
 * the network again. Subclasses fill ids, which finishActivity returns to the caller as the "ids"
 * extra, and on API M and later onCreate also ORs an extra bit into a window layout field by
 * reflection.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import application.com.bridatix.asp.ui.NoNetworkDialogFragment;
import org.apache.commons.lang3.reflect.FieldUtils;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.NetworkUtil;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class SafeLockBaseActivity extends Activity implements NoNetworkDialogFragment.NoNetworkDialogListener {
    public static final String TAG = "SAFE_LOCK_BASE_ACTIVITY";

    /**
     * Filled by subclasses and sent back as the "ids" extra by finishActivity; it is still null
     * there if no subclass set it.
     */
    protected int[] ids = null;

    private BroadcastReceiver samsungAccoungSignOutReceiver = null;
    private BroadcastReceiver networkDisableReceiver = null;

    /**
     * True from onSaveInstanceState until the next onPostResume. While it is set, a fragment
     * transaction could fail, so the dialog is only marked pending.
     */
    private boolean stateSaved = false;
    private boolean pendingNoNetworkPopup = false;

    private class SamsungAccountSignoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, ":SamsungAccountSignoutReceiver:: action : " + intent.getAction());
            if ("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED".equals(intent.getAction())) {
                // Ends this screen using the sign-out constant as the result code, which the
                // calling screen receives in onActivityResult.
                finishActivity(SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers();
        setContentResizeAnimation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        stateSaved = false;
        // The network is checked again before the deferred dialog is shown, so a connection that
        // came back while the activity was stopped shows nothing.
        if (pendingNoNetworkPopup) {
            pendingNoNetworkPopup = false;
            if (!NetworkUtil.isNetworkAvailable()
                    && !NetworkUtil.isWiFiConnected()) {
                showNoNetworkPopup();
            }
        }
    }

    @Override
    protected void onDestroy() {
        unRegisterReceivers();
        super.onDestroy();
    }

    private void unRegisterReceivers() {
        // Each field is nulled after it is unregistered. The second call (finishActivity, then
        // onDestroy) therefore skips it instead of unregistering twice, which the platform rejects
        // with IllegalArgumentException.
        if (samsungAccoungSignOutReceiver != null) {
            unregisterReceiver(samsungAccoungSignOutReceiver);
            samsungAccoungSignOutReceiver = null;
        }
        if (networkDisableReceiver != null) {
            unregisterReceiver(networkDisableReceiver);
            networkDisableReceiver = null;
        }
    }

    private void registerReceivers() {
        // Samsung Account Signout Receiver
        samsungAccoungSignOutReceiver = new SamsungAccountSignoutReceiver();
        IntentFilter SAFilter = new IntentFilter("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
        registerReceiver(samsungAccoungSignOutReceiver, SAFilter);

        //Network Disable Receiver
        boolean isInputPasswordTransparentActivity = this instanceof InputPasswordTransparentActivity;
        // The transparent password subclass gets no network receiver, so a connectivity change
        // never raises the dialog there.
        if (!isInputPasswordTransparentActivity) {
            networkDisableReceiver = new NetworkDisableReceiver();
            IntentFilter NETFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The connectivity broadcast is sticky, so registering can deliver the current state
            // at once and show the dialog right after onCreate when offline.
            registerReceiver(networkDisableReceiver, NETFilter);
        }

    }

    private class NetworkDisableReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is raised only when both the general availability check and the Wi-Fi
            // check report no connection.
            if (!NetworkUtil.isNetworkAvailable()
                    && !NetworkUtil.isWiFiConnected()) {
                showNoNetworkPopup();
            }
        }
    }

    @Override
    public void onDialogSucces() {
    }

    @Override
    public void onDialogCanceled() {
    }

    @Override
    public void finishActivity(int resultCode) {
        Intent newIntent = new Intent();
        newIntent.putExtra("ids", ids);

        // Receivers are dropped before finish, so no broadcast reaches an activity that is
        // finishing.
        unRegisterReceivers();

        setResult(resultCode, newIntent);
        finish();
    }

    protected void showNoNetworkPopup() {
        // The tag lookup keeps a second broadcast from stacking another dialog on one already
        // shown.
        if (getFragmentManager().findFragmentByTag("noNetworkDialog") != null) {
            return;
        }
        if (stateSaved) {
            pendingNoNetworkPopup = true;
            return;
        }
        NoNetworkDialogFragment dialog = new NoNetworkDialogFragment();
        dialog.show(getFragmentManager(), "noNetworkDialog");
        // Running the transaction now makes the dialog findable by tag immediately, so a broadcast
        // that arrives right after is caught by the check above.
        getFragmentManager().executePendingTransactions();
    }

    private void setContentResizeAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Applied only from API level M upward, on builds whose LayoutParams have the
            // field; the flag is ORed in so flags already set on the window stay set.
            try {
                FieldUtils.writeField(lp, "samsungFlags", (Integer) FieldUtils.readField(lp, "samsungFlags") | 0x4000);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Log.d(TAG, "no samsungFlags: " + e.getMessage());
            }
            // The attributes are written back whether or not the reflective write succeeded.
            getWindow().setAttributes(lp);
        }
    }
}
