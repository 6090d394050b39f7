package uicommon.com.bridatix.asp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * The Samsung and Google accounts registered on the device, from the AccountManager.
 */
public class AccountUtil {

	private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** The name of the first account of the type, or "" if there is none. */
	private static String getRegisteredAccount(Context context, String type) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(type);
		// When several accounts of a type exist, only the first counts. The result is "" rather
		// than null, which is what the has...Account checks test for.
		return accounts.length > 0 ? accounts[0].name : "";
	}

	public static String getRegisteredSamsungAccount(Context context) {
		return getRegisteredAccount(context, SAMSUNG_ACCOUNT_TYPE);
	}

	public static String getRegisteredGoogleAccount(Context context) {
		return getRegisteredAccount(context, GOOGLE_ACCOUNT_TYPE);
	}

	public static boolean hasSamungAccount(Context context) {
		return !TextUtils.isEmpty(getRegisteredSamsungAccount(context));
	}

	public static boolean hasGoogleAccount(Context context) {
		return !TextUtils.isEmpty(getRegisteredGoogleAccount(context));
	}

	/** Whether no Google account of the saved name is on the device any more. */
	public static boolean isGoogleAccountDeleted(Context context, String savedAccount) {
		// Names are compared exactly, case included. A null savedAccount matches no account and so
		// counts as deleted; with no Google account at all, any name counts as deleted.
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(savedAccount)) {
				return false;
			}
		}
		return true;
	}
}
