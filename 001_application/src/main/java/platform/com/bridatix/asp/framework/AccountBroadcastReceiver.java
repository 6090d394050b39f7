/*
 * Listens for changes to the device's account list and signs out of a storage service when the
 * account behind it is gone. On China products it checks the "alibaba" storage device, and
 * elsewhere the "googledrive" one, both fetched from the shared DataModelSLPF singleton. All
 * checks run on a new background thread. A missing device or user id ends the work quietly, and
 * sign-out itself is handed to StorageSignInOutHelper.
 */
package platform.com.bridatix.asp.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.ui.StorageSignInOutHelper;
import platform.com.bridatix.asp.util.MFLEnvironmentSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Receive the LOGIN_ACCOUNTS_CHANGED Intent Action, and if an account is removed that was signed-in
 * to storage, sign out of the storage server.
 */
public class AccountBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "mfl_AccountBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "::onReceive(), Received Intent : " + intent.getAction());

        // Other actions are only logged. The constant comes first, so a null action simply fails
        // the comparison instead of throwing.
        if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction())) {

            // The account and data-model lookups run on their own thread, so onReceive returns
            // before the check or sign-out has finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "::onReceive(), run() ");
                    DeviceSLPF storageDevice;
                    // The product type alone picks which one storage device is checked; the other
                    // service is never examined in the same call.
                    if (MFLEnvironmentSLPF.isRunningOnChinaProduct()) {
                        storageDevice = DataModelSLPF.getInstance().getDeviceByStorageType("alibaba");
                        if (storageDevice == null) {
                            Log.d(TAG, "::onReceive(), run(), alibaba device is null");
                            return;
                        }
                        final String accountId = storageDevice.getWebStorageUserId();
                        if (accountId == null) {
                            Log.d(TAG, "::onReceive(), run(), alibaba accountId is null");
                            return;
                        }

                        Account[] AlibabaAccounts = AccountManager.get(context).getAccountsByType("com.osp.app.signin");
                        // Any account of this type keeps the session, whatever its name, because
                        // accountId is never compared here. Sign-out happens only once no account
                        // of the type remains.
                        if (AlibabaAccounts.length > 0) {
                            return;
                        }
                    } else {
                        storageDevice = DataModelSLPF.getInstance().getDeviceByStorageType("googledrive");
                        if (storageDevice == null) {
                            Log.d(TAG, "::onReceive(), run(), googledrive device is null");
                            return;
                        }
                        final String googleAccountId = storageDevice.getWebStorageUserId();
                        if (googleAccountId == null) {
                            Log.d(TAG, "::onReceive(), run(), accountId is null");
                            return;
                        }

                        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                        if (accounts.length > 0) {
                            // Only an exact, case-sensitive match on the name keeps the session.
                            // For example, with a stored id "a" and a single Google account "b",
                            // the loop ends and control falls through to sign-out.
                            for (Account account : accounts) {
                                if (account.name.equals(googleAccountId)) {
                                    Log.d(TAG, "::onReceive(), run(), google accounts found");
                                    return;
                                }
                            }
                        }
                    }
                    // Control reaches here only when the device and its user id exist but no
                    // qualifying account was found, so storageDevice is non-null.
                    Log.d(TAG, "::onReceive(), run(), signout will be done");
                    StorageSignInOutHelper signOutHelper = new StorageSignInOutHelper(context);
                    signOutHelper.signOutOfStorageService(storageDevice);
                }
            }).start();
        }
    }
}
