/*
 * Reacts to account sign-in and sign-out broadcasts for the device owner only, and does nothing in
 * cloud-gateway mode. On sign-in it saves the current content key, candidate key and register ID.
 * If already signed in, it then checks on a separate thread that the device account still matches
 * the registered user. If not signed in and the sales region is not cn, it starts a sign-in
 * instead. On sign-out, once no account of the sign-in type remains, it clears the cached keys and
 * register ID, resets access credentials and runs a master reset of the application.
 */
package platform.com.sec.pcw.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.UtilityPluginSLPF;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

public class SamsungAccountReceiver extends BroadcastReceiver {

	private static final String TAG = "mfl_SamsungAccountReceiver";

	public static final String ACTION_SIGNIN = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
	public static final String ACTION_SIGNOUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Non-owner users return before any state is read or changed.
		if (!MUMUtils.isOwnner(context)) {
			Log.e(TAG, "Because the user is a guest, and then exit the Samsung link.");
			return;
		}
		
		if(IASPApplication2.IS_CLOUD_GATEWAY) {
			return;
		}
		
		final String action = intent.getAction();
		Log.d(TAG, "Received " + action);
		
		if (SamsungAccountReceiver.ACTION_SIGNIN.equals(action)) {
			Log.e(TAG, "Received SAMSUNGACCOUNT_SIGNIN_COMPLETED.");
			// Save Config
			DeviceIDProviderSLPF.saveCurrentContentKey(context);
			DeviceIDProviderSLPF.saveCurrentCandidateKey(context);
			DeviceIDProviderSLPF.saveCurrentRegisterID(context);
			
			// start auto registration in a silent way
			Log.d(TAG, "start auto registration in a silent way.");
			String salesCode = UtilityPluginSLPF.getSalesCodeRegion();
			boolean isCN = "cn".equalsIgnoreCase(salesCode);

			// When signed in, the account comparison runs on its own thread rather than inside
			// onReceive.
			boolean signIn = CloudGatewaySignInUtils.getInstance(context).isSignedIn();
			
			if (signIn){
				Account[] accounts = AccountManager.get(context).getAccountsByType("com.osp.app.signin");
				// If no account of that type exists, no comparison runs even though the utility
				// reports a signed-in state.
				if (accounts.length > 0) {
					AccessManagerThread t = new AccessManagerThread(context, accounts);
					t.start();
				}
			} else if (!isCN) {
				// Sign In try
				CloudGatewaySignInUtils.getInstance(context).signIn();
			}
			
			Log.d(TAG, "end auto registration in a silent way.");
		} else if (SamsungAccountReceiver.ACTION_SIGNOUT.equals(action)) {
			Account[] sAccounts = AccountManager.get(context).getAccountsByType("com.osp.app.signin");
			// Reset happens only once the last account of this type is gone; if others remain,
			// sign-out leaves all state untouched.
			if (sAccounts.length <= 0) { // no more additional account.
				if (!IASPApplication2.isCloudGateway()) {
					SafeLockKeyManager.getInstance(context).resetEncryptedMasterKey();
				}
				
				// No Samsung Account signed in. Executing master reset
				Log.d(TAG, "No Samsung Account signed in. Executing master reset");
				
				// Clear Cached Values
				DeviceIDProviderSLPF.clearCachedContentKey(context);
				DeviceIDProviderSLPF.clearCachedCandidateKey(context);
				DeviceIDProviderSLPF.clearCachedRegisterID(context);
				IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
				AccessManager mgr = AccessManager.getInstance(context);
				// The cached keys, the register ID and the credentials are all cleared before
				// masterReset runs.
				mgr.resetAccessCredential();
				
				app.masterReset();
			}
		}
	}

	/**
	 * Carries the context and the account array from the sign-in broadcast; only the first
	 * account's name is compared.
	 */
	private static class AccessManagerThread extends Thread {
		private Context context;
		private Account[] accountArr;

		private AccessManagerThread(Context context, Account[] accounts) {
			this.context = context;
			accountArr = accounts;
		}

		@Override
		public void run() {
			Log.d(TAG, "AccessManager Thread Start");

			IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
			AccessManager mgr = AccessManager.getInstance(app);
			AuthInfoSLPF authInfo = mgr.getAuthInfo();
			Log.d(TAG, "AccessManager Thread End");
			// Without auth info there is nothing to compare against, so nothing is reset.
			if (authInfo != null) {
				String devEmail = authInfo.getUserEmail();

				// Reset when the signed-in account differs from the registered one
				if (!StringUtils.equals(accountArr[0].name, devEmail)) {
					app = ServiceLocatorSLPF.get(IASPApplication2.class);
					if (app != null) {
						Log.d(TAG, "Return auto registration in a silent way.");
						AccessManager.getInstance(context).resetAccessCredential();
						
						app.masterReset();
					}
				}
			}
		}
	}
}
