package com.samsung.android.sdk.slinkcloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class CloudGatewaySignInUtils {
	
    /**
     * ==========================================================================================
     * -- Constants
     * ==========================================================================================
     */
	public static final int SIGN_IN_RESULT_ACCOUNT_FULL = 1;
	
	/**
	 * Action to launch sign-in.
	 *  
	 * To launch sign-in, use {@link #createSignInActivityIntent()} rather than constructing
	 * an intent from scratch. 
	 */
	public static final String ACTION_SDK_SIGNIN = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.ACTION_SDK_SIGNIN";
	
	/**
	 * Intent action to start the "Confirm Samsung Link Usage" activity.
	 * 
	 * To start the "Confirm Samsung Link Usage" activity, use {@link #createSamsungLinkUsageConfirmationIntent()}
	 * rather than constructing an intent from scratch.
	 */
	public static final String ACTION_CONFIRM_SAMSUNG_LINK_USAGE = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.ACTION_CONFIRM_SAMSUNG_LINK_USAGE";
	/**
	 * The name of the bundle extra for the human-readable name of the app that is requesting sign-in (used for the ACTION_SDK_SIGNIN action)
	 */
	@Deprecated
	public final static String EXTRA_SDK_SIGNIN_APP_LABEL = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.EXTRA_SDK_SIGNIN_APP_LABEL";
	/**
	 * Samsung account type.
	 */
	private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";
	/**
	 * Intent action to start UpgradeActivity.
	 */
	public static final String ACTION_SAMSUNG_LINK_PLATFORM_UPGARDE = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.ACTION_SAMSUNG_LINK_PLATFORM_UPGARDE";
    
    /**
     * ==========================================================================================
     * -- Fields
     * ==========================================================================================
     */
	private static final String TAG = "mfl_ApiLib_" + CloudGatewaySignInUtils.class.getSimpleName();
	private static CloudGatewaySignInUtils sInstance = null;
	private final Context context;

    /**
     * ==========================================================================================
     * -- Methods
     * ==========================================================================================
     */
	
	// Singleton accessor (Initialize the class only if there is NO existing object)
	public static synchronized CloudGatewaySignInUtils getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		
		if (sInstance == null) {
			sInstance = new CloudGatewaySignInUtils(context);
		}
		
		return sInstance;
	}
	
	// Private constructor for Singleton
	private CloudGatewaySignInUtils(Context context) {
		// Only the application context is kept, so the process-wide singleton never holds an
		// Activity.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Determines whether the user is currently signed in to Samsung Link.
	 * @return true if the user is signed in.
	 */
	public boolean isSignedIn() {
		boolean isSignedIn = false;
		Log.v(TAG, "::isSignedIn()");
		
		// Every failure path leaves the result false: no context or resolver, a null bundle, or
		// IllegalArgumentException. Other runtime exceptions from the provider still propagate.
		if (context != null && context.getContentResolver() != null) {
			
			Bundle result = null;
			try{
				result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
						"com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetSignInStatus.NAME", null, null);
			} catch (IllegalArgumentException e){
				Log.e(TAG, "::isSignedIn IllegalArgumentException", e);
				// most probable cause of this exception is that the platform is disabled
				return isSignedIn;
			}
			
			if (result == null) {
				Log.e(TAG, "::isSignedIn result is null");
			} else {
				isSignedIn = result.getBoolean("method_result");	
			}
		} else {
			Log.e(TAG, "::isSignedIn context is null");
		}
		
		return isSignedIn;
	}


	// Check if current app is cloud manager app and change the intent host uri accordingly.
	public void checkApkRelations() {
		Log.v(TAG, "::checkApkRelations()");
		boolean bUiApp = false;
		// check if is cloud manager app
		try {
			String strPackageName = context.getPackageName();
			if( null!=strPackageName && strPackageName.equals("com.samsung.android.cloudmanager")) {
				bUiApp = true;
			}
		} catch(Exception e){
			e.printStackTrace();;
		}
		if(bUiApp) {
			CloudGatewayMediaStore.setAuthority(true);
			Log.v(TAG, "::checkApkRelations(): switch to cloudmngr apk");
		} else {
			CloudGatewayMediaStore.setAuthority(false);
			Log.v(TAG, "::checkApkRelations(): switch to cloudgateway apk");
		}
		
	}
	

    /**
     * <p>Parameters are built automatically and a sign-in intent is returned.
     *
     * @return The sign-in intent to start, or null if the context is null
     */
	public Intent createSignInActivityIntent() {
		Log.v(TAG, "createSignInActivityIntent");

		Intent intentSignin = null;
		
		CharSequence appLabel = null;
		if (context == null) {
			Log.e(TAG, "::createSignInActivityIntent context is null");
		} else {
	        ApplicationInfo applicationInfo = context.getApplicationInfo();
	        PackageManager packageManager = context.getPackageManager();
		    if (packageManager != null && applicationInfo != null) {
		    	appLabel = packageManager.getApplicationLabel(applicationInfo);
		    }
			intentSignin = new Intent( ACTION_SDK_SIGNIN);
			ComponentName cn = new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.ui.SignInActivity");
	        intentSignin.setComponent(cn);
	        // EXTRA_SDK_SIGNIN_APP_LABEL is deprecated but is still filled in here for the
	        // receiving activity.
	        intentSignin.putExtra(EXTRA_SDK_SIGNIN_APP_LABEL, appLabel);
	        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intentSignin);
		}
		
		return intentSignin;
	}
	

	/**
     * <p>Returns an intent to start the Confirm Samsung Link Usage activity.
     * 
     * @return Intent
     */	
	public Intent createSamsungLinkUsageConfirmationIntent() {
		Intent intentCSLU = null;
		intentCSLU = new Intent(ACTION_CONFIRM_SAMSUNG_LINK_USAGE);
		ComponentName cn = new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.ui.ConfirmSamsungLinkUsageActivity");
		intentCSLU.setComponent(cn);
		CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intentCSLU);
		return intentCSLU;
		
	}
	
	/**
     * <p>Returns true if a samsung account has been registered on this device. Note
     * that this does not necessarily mean the user is signed in. To determine if
     * a samsung account is registered and the user is signed in, use {@link #isSignedIn()}.
     * 
     * @return True if a samsung account has been registered on the device
     */	
	public boolean samsungAccountExists() {
       final AccountManager accountManager = AccountManager.get(context);
       final Account[] samsungAccounts = accountManager.getAccountsByType(SAMSUNG_ACCOUNT_TYPE);
       return samsungAccounts.length > 0;
	}
	
	public void signIn() {
		signIn(false);
	}
	
	/**
	 * @hide This method should not be used
	 * @param bPostFailureNotification
	 */
	@Deprecated
	public void signIn( boolean bPostFailureNotification) {
		Bundle inBundle = new Bundle(1);
		inBundle.putBoolean("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignIn.INTENT_ARG_POST_FAILURE_NOTIFICATION", bPostFailureNotification);
		try{
			context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignIn.NAME", null, inBundle);
		} catch (IllegalArgumentException e){
			// most probable cause of this exception is that the platform is disabled
			Log.e(TAG, "::signIn maybe platform is disabled");
		}
	}
	
	/**
	 * Returns an intent that can be used to sign-in to Samsung Account,
	 * or null if the platform returned no result.
	 */
	public Intent getSamsungAccountSignInIntent() {
		Intent intent = null;
		
		if (context == null) {
			Log.e(TAG, "::getSamsungAccountSignInIntent context is null");
		} else {
			Bundle result = null;
			try{
				result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
						"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSamsungAccountSignInIntent.NAME", null, null);
			} catch (IllegalArgumentException e){
				// most probable cause of this exception is that the platform is disabled
				Log.e(TAG, "::getSamsungAccountSignInIntent maybe platform is disabled");
			}
		
			if (result == null) {
				Log.e(TAG, "::getSamsungAccountSignInIntent result is null");
			} else {
				// The parcelable may be absent and come back null. In that case the null is still
				// passed to addAppIdToIntent and then returned.
				intent = (Intent) result.getParcelable("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSamsungAccountSignInIntent.RESULT_INTENT");
				CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intent);
			}
		}
		
		return intent;
	}

	/**
	 * @hide
	 */
	public String getAuthInfo() {
		String userEmail = null;
		
		if (context == null) {
			Log.e(TAG, "::getAuthInfo context is null");
		} else {
			Bundle result = null;
			try{
				result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
						"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAuthInfo.NAME", null, null);
			} catch (IllegalArgumentException e){
				// most probable cause of this exception is that the platform is disabled
				Log.e(TAG, "::getAuthInfo maybe platform is disabled");
			}
		
			if (result == null) {
				Log.e(TAG, "::getAuthInfo result is null");
			} else {
				userEmail = result.getString("method_result");
			}
		}
		
		return userEmail;
	}
	
	/**
	 * @return true if the platform reports that an upgrade is available
	 * @hide
	 */
	public boolean isUpgradeAvailable() {
		boolean bUpgradeAvailable = false;
		
		if (context == null) {
			Log.e(TAG, "::isUpgradeAvailable context is null");
		} else {
			Bundle result = null;
			try{
				result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
						"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsUpgradeAvailable.NAME", null, null);
			} catch (IllegalArgumentException e){
				// most probable cause of this exception is that the platform is disabled
				Log.e(TAG, "::isUpgradeAvailable maybe platform is disabled");
			}
	
			if (result == null) {
				Log.e(TAG, "::isUpgradeAvailable result is null");
			} else {
				bUpgradeAvailable = result.getBoolean("method_result");		
			}	
		}
		
		return bUpgradeAvailable;
	}

	/**
	 * Returns an intent to start UpgradeActivity.
	 */
	public Intent getPlatformUpgradeIntent () {
		Intent intentupgrade = new Intent(ACTION_SAMSUNG_LINK_PLATFORM_UPGARDE);
		ComponentName cn = new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.ui.UpgradeActivity");
		intentupgrade.setComponent(cn);
		CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intentupgrade);
		return intentupgrade;
	}

	/**
	 * Returns an intent to start CloudAccessSettingActivity.
	 * @param storageTypeList
	 */
	public Intent getCloudSettingIntent(String storageTypeList){
		Intent intentCloudSetting = new Intent(ACTIVITY_CLOUD_ACCESS_SETTING);
		ComponentName cn = new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.ui.CloudAccessSettingActivity");
		intentCloudSetting.setComponent(cn);
		// The storage type list is passed through unchanged under the "STORAGE_TYPE_LIST" key. A
		// null value is allowed.
		intentCloudSetting.putExtra("STORAGE_TYPE_LIST", storageTypeList);
		CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intentCloudSetting);
		
		return intentCloudSetting;
	}

	@Deprecated
	public static final String BROADCAST_TIME_DIFF_ERROR = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_TIME_DIFF_ERROR";
	@Deprecated
	public static final String BROADCAST_AUTH_CHANGED = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_AUTH_CHANGED";
	public final static String EXTRA_SIGNIN_STATE_SIGNED_IN = "CloudGatewaySignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN";
	

	/**
	 * Broadcast action for changes to the sign-in state.
	 */
	public final static String BROADCAST_SIGNIN_STATE_CHANGED =                    "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED";

	/** Intent action for the cloud access setting activity */
	public static final String ACTIVITY_CLOUD_ACCESS_SETTING = "com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.CLOUDSETTING";
	
	/**
	 * This returns the versionCode of CloudGatewayConstants.TARGET_APK_PACKAGE, or null if it
	 * cannot be read.
	 */
	public Integer getPlatformVersionCode() {
		PackageInfo packageInfo = null;
		Integer pkgVerCode = null;
		try {
			// The NameNotFoundException message is logged only when
			// CloudGatewayMediaStore.ENABLE_LOGGING is set. The NullPointerException message is
			// always logged.
			packageInfo = context.getPackageManager().getPackageInfo(CloudGatewayConstants.TARGET_APK_PACKAGE, 0);
		} catch( PackageManager.NameNotFoundException e ) {
			packageInfo = null;
			if(CloudGatewayMediaStore.ENABLE_LOGGING){ Log.e(TAG, "::getPlatformVersion did not find Samsung Link Platform package: com.samsung.android.slinkcloud", e); }
		} catch( NullPointerException e ) {
			Log.e(TAG, "::getPlatformVersionCode null pointer exception ", e);
		}
		// This returns null instead of throwing when the package is missing or the PackageManager
		// lookup hits a NullPointerException. Callers must check for null before unboxing.
		pkgVerCode = packageInfo == null ? null : Integer.valueOf(packageInfo.versionCode);
		return pkgVerCode;
	}
	
	public final static int SLINK_PLATFORM_VERSION_WITHOUT_REVERSE_GEO_LOC_SERVICE = 30059;
	
	/** check if samsung link is enabled */
	public boolean isPlatformEnabled() {
		boolean bRet = false;
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo("com.samsung.android.slinkcloud", 0);
			if( null!=ai ) {
				if( ai.enabled ) {
					bRet = true;
				}
			}
		} catch( Exception e ) {
			ai = null;
		}
		// This branch runs only when the platform package lookup failed, not when the package
		// exists but is disabled. In that case, being the cloud manager app itself counts as
		// enabled.
		if( null==ai ) {
			String package_name;
			try {
				package_name = context.getPackageName();
				if( "com.samsung.android.cloudmanager".equals(package_name) ) {
					bRet = true;
				}
			} catch( Exception e ) {
			}
		}
		return bRet;
	}
	
	public ArrayList<Integer> getInitialSyncDoneDevices() {
		Log.v(TAG, "::Enter getInitialSyncDoneDevices()");
		
		ArrayList<Integer> result = null;
		
		if (context == null) {
			Log.e(TAG, "::getInitialSyncDoneDevices context is null");
		} else {
			Bundle bundleResult = null;
			try {
				bundleResult = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
							"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetInitialSyncDoneDevices.NAME", null, null);
			} catch (Exception e) {
				Log.e(TAG, "::getInitialSyncDoneDevices failed with exception.", e);
			}
		
			if (bundleResult == null) {
				Log.e(TAG, "::getInitialSyncDoneDevices result is null");
			} else {
				// The result can be null if the key is absent. Callers must distinguish null,
				// meaning unknown, from an empty list.
				result = bundleResult.getIntegerArrayList("method_result");
			}
		}
		
		return result;
	}
	
	public boolean isReverseGeoLocationServiceEnabled() {
		boolean result = false;
		// If the platform package is not installed, getPlatformVersionCode()
		// returns null and the service is reported as disabled. Only versions strictly below
		// 30059 report the service as enabled; 30058 gives true and 30059 gives false.
		Integer verCode = getPlatformVersionCode();
		if( verCode != null && verCode.intValue() < SLINK_PLATFORM_VERSION_WITHOUT_REVERSE_GEO_LOC_SERVICE ) {
			result = true;
		} else {
			result = false;
		}
		Log.v(TAG, "::isReverseGeoLocationServiceEnabled() returns " + result );
		return result;
	}
	
	public void setWifiOnlyMode(boolean bEnable) {
		Bundle arg = new Bundle(1);
		arg.putBoolean("INTENT_ARG_ENABLE_BOOLEAN", bEnable);
		try {
			context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetWifiOnly.NAME", null, arg);
		} catch( Exception e ) {
			Log.e(TAG, "::setWifiOnlyMode error=" + e);
		}
	}

	public boolean getWifiOnlyMode() {
		// The default is true, so a null result or any exception reports Wi-Fi-only mode as on. A
		// bundle without the key keeps the same default.
		boolean bRet = true;
		Bundle result;
		try {
			// The same method name as setWifiOnlyMode is used, but with a null extras bundle. The
			// provider must tell a read from a write by whether extras are present.
			result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, 
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetWifiOnly.NAME", null, null);
			if( null!=result ) {
				bRet = result.getBoolean("RET_ENABLE_BOOLEAN", bRet);
			}
		} catch( Exception e ) {
			Log.e(TAG, "::getWifiOnlyMode error=" + e);
		}
		return bRet;
	}
	
	/**
	 * The caller's package name is sent along so the provider can tell which app is asking to keep
	 * the service alive.
	 */
	public void keepServiceAlive(boolean bEnable) {
		Bundle arg = new Bundle(1);
		String strPackageName = context.getPackageName();
		arg.putBoolean("INTENT_ARG_ENABLE_BOOLEAN", bEnable);
		arg.putString("INTENT_ARG_PKGNAME", strPackageName);
		try {
			context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.KeepServiceAlive.NAME", null, arg);
		} catch( Exception e ) {
			Log.e(TAG, "::keepServiceAlive error=" + e);
		}
	}

public boolean checkProviderInit(){
        
        boolean bRet = false;
        Log.v(TAG, "::checkProviderInit()");
        
        // This must run before the provider call. It selects the authority behind
        // CloudGatewayMediaStore.CallMethods.CONTENT_URI, so skipping it can route the call to the
        // wrong package.
        checkApkRelations();
        
        if (context != null && context.getContentResolver() != null) {            
            try{
            	// The package name is passed as the call's String argument, not in the extras
            	// bundle.
            	String appId = context.getPackageName();
                context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                        "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ProviderReservation.NAME",
                        appId, null);
                // Success means only that the call did not throw; the returned bundle is ignored.
                bRet = true;
            } catch(Exception e){
                Log.e(TAG, "::checkProviderInit Exception=", e);
            }
        } else {
            // This log message names isSignedIn, but it is logged from this method.
            Log.e(TAG, "::isSignedIn context is null");
        }       
        return bRet;
    }

}
