/*
 * Broadcasts media-location and initial-sync events to another package only while that package's
 * version parses below 3.0. It also probes for optional classes and installed packages, starts a
 * proxy service, and sends JSON requests through a helper class loaded by reflection. It drives
 * the runtime-permission flow as well. Several helpers reach the application object through
 * ServiceLocatorSLPF, so that locator must already hold an IASPApplication2 when they run. In the
 * permission flow, checkDangerousPermission probes real file and account access and requests what
 * is missing; popupPermissionSetting, checkPermissionDialogResult and gotoPermissionSetting send
 * the user to system settings.
 */
package platform.com.bridatix.asp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class AspCommonUtils {
    private static final Logger logger = LoggerFactory.getLogger(AspCommonUtils.class);

    /**
     * Bundle keys for the extras on the two broadcasts below; receivers must read them by these
     * exact strings.
     */
    public static final String MEDIA_PROVIDER_URI = "media_provider_uri";
    public static final String MEDIA_IDS = "media_ids";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_DISPLAY_NAME = "device_display_name";
    public static final String PACKAGE_NAME = "package_name";
    /**
     * Broadcast actions; the receiving package must listen for these exact action strings, so
     * changing them stops delivery.
     */
    public static final String MEDIA_LOCATION_UPDATE_ACTION = "com.samsung.android.app.galaxyfinder.tag.media_location_update_action";
    public static final String INITIAL_SYNC_COMPLETE_ACTION = "com.samsung.android.app.galaxyfinder.tag.initial_sync_complete_action";
    /**
     * Prefix of a per-device flag in the slpf_pref_20 preferences that records that the
     * initial-sync broadcast was sent; notifyInitialSyncDeviceToSFinder appends the device id.
     */
    public static final String INITIAL_SYNC_COMPLETE_NOTIFIED_PREF_KEY = "com.bridatix.asp.sync.AspCommonUtils.INITIAL_SYNC_COMPLETE_NOTIFIED_PREF_KEY";

    public static void notifySFinderMediaWithGeoLocation(final Uri mediaProviderUri, final ArrayList<Integer> mediaIds) {
        // The version gate runs first: once the target package reports version 3.0 or higher,
        // nothing is sent.
        if (!shouldNotifySFinder()) {
            logger.trace("::notifySFinderMediaWithGeoLocation() - No need to notify SFinfer");
            return;
        }

        // An empty id list or a null URI sends nothing; mediaIds must not be null, because isEmpty
        // is called before the URI test.
        if (mediaIds.isEmpty() || mediaProviderUri == null) {
            return;
        }

        Intent intent = new Intent(MEDIA_LOCATION_UPDATE_ACTION);
        Bundle bundle = new Bundle();
        bundle.putString(MEDIA_PROVIDER_URI, mediaProviderUri.toString());
        bundle.putIntegerArrayList(MEDIA_IDS, mediaIds);
        intent.putExtras(bundle);

        // If the locator returns null, the intent is dropped without a log; any exception while
        // sending is logged and swallowed, so callers never learn whether delivery happened.
        try {
            final IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
            if (aspApp != null) {
                aspApp.getApplicationContext().sendBroadcast(intent);
                logger.debug("::notifySFinderMediaWithGeoLocation() sendBroadcast MEDIA_IDS:{} bundle:{} intent:{}", mediaIds, bundle, intent);
            }
        } catch (Exception e) {
            logger.error("::notifySFinderMediaWithGeoLocation() sendBroadcast to SFinder failed.", e);
        }
    }

    public static void notifyInitialSyncDeviceToSFinder(final DeviceSLPF device) {
        if (!shouldNotifySFinder()) {
            logger.trace("::notifyInitialSyncDeviceToSFinder() - No need to notify SFinfer");
            return;
        }

        // This lookup sits outside the try, so an exception here, including one from a null
        // application object, reaches the caller.
        final SharedPreferences prefs = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences(
                "slpf_pref_20", Context.MODE_PRIVATE);

        // The key is the prefix plus "_DEVICE_ID_" plus the id, so a device with id 7 gets its own
        // flag ending in "_DEVICE_ID_7" and each device is announced at most once.
        final StringBuilder initialSyncComNotPrefKey = new StringBuilder();
        initialSyncComNotPrefKey.append(INITIAL_SYNC_COMPLETE_NOTIFIED_PREF_KEY).append("_DEVICE_ID_").append(device.getId());

        // Defaults to false, so a device never seen before is announced.
        Boolean isInitalSyncCompleteNotified = prefs.getBoolean(initialSyncComNotPrefKey.toString(), false);
        if (!isInitalSyncCompleteNotified) {
            Intent intent = new Intent(INITIAL_SYNC_COMPLETE_ACTION);
            Bundle bundle = new Bundle();
            bundle.putInt(DEVICE_ID, device.getId());
            bundle.putString(DEVICE_DISPLAY_NAME, device.getDisplayName());
            // The package-name extra is a fixed string, not read from the context.
            bundle.putString(PACKAGE_NAME, "com.samsung.android.slinkcloud");
            intent.putExtras(bundle);

            try {
                final IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
                if (aspApp != null) {
                    aspApp.getApplicationContext().sendBroadcast(intent);
                    logger.debug("::notifyInitialSyncDeviceToSFinder() sendBroadcast deviceId:{} display_name:{}", device.getId(), device.getDisplayName());

                    // The flag is written only after sendBroadcast returns, so a failed send
                    // leaves it false and the next call tries again; commit writes synchronously.
                    final SharedPreferences.Editor preferencesEditor = prefs.edit();
                    preferencesEditor.putBoolean(initialSyncComNotPrefKey.toString(), true);
                    preferencesEditor.commit();
                    logger.trace("::notifyInitialSyncDeviceToSFinder() - " + initialSyncComNotPrefKey.toString() + " set to true ");
                }
            } catch (Exception e) {
                logger.error("::notifyInitialSyncDeviceToSFinder() - sendBroadcast to SFinder failed.", e);
            }
        }
    }

    public static boolean shouldNotifySFinder() {
        final double sfinderVersion = getSFinderVersion();

        // Version 2.5 gives true and 3.1 gives false; 0, returned when the package is absent or
        // its version name does not parse, also gives true.
        return !(sfinderVersion >= 3.0);
    }

    public static boolean shouldStartReverseGeoLocationService() {
        final SharedPreferences prefs = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences(
                "slpf_pref_20", Context.MODE_PRIVATE);
        // A missing key defaults to true, so the service starts unless false has been stored under
        // SUPPORT_REVERSE_GEO_LOC_SERVICE_PREF_KEY.
        boolean shouldStartReverseGeoLocService = prefs.getBoolean(IASPApplication2.SUPPORT_REVERSE_GEO_LOC_SERVICE_PREF_KEY, true);
        if (shouldStartReverseGeoLocService) {
            logger.trace("::shouldStartReverseGeoLocationService() - return true");
        }

        return shouldStartReverseGeoLocService;
    }

    public static double getSFinderVersion() {
        double sfinderVersion = 0;
        try {
            final IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
            final PackageInfo pckgInfo = aspApp.getPackageManager().getPackageInfo("com.samsung.android.app.galaxyfinder", 0);
            // versionName must be a plain decimal: "2.5" parses to 2.5, but a name such as "3.0.1"
            // throws NumberFormatException and falls into the catch.
            sfinderVersion = Double.parseDouble(pckgInfo.versionName);
            logger.trace("::getSFinderVersion() - sfinderVersion:" + sfinderVersion);
        } catch (Exception e) {
            logger.error("::getSFinderVersion() failed.", e);
            // Every failure, including a missing package or a null version name, yields 0, which
            // shouldNotifySFinder treats as below 3.0.
            sfinderVersion = 0;
        }
        return sfinderVersion;
    }

    public static boolean canUseTouchWiz() {
        try {
            // All three classes must load; the first one that is missing throws, and the result is
            // false.
            Class.forName("com.sec.android.touchwiz.widget.TwIndexScrollView");
            Class.forName("com.sec.android.touchwiz.widget.TwLangIndexScrollView");
            Class.forName("com.sec.android.touchwiz.widget.TwAbstractIndexer");

            logger.trace("::canUseTouchWiz() - touchwiz is  present");

            return true;
        } catch (ClassNotFoundException exception) {
            logger.trace("::canUseTouchWiz() - touchwiz is NOT present");

            return false;
        }
    }

    /**
     * Two candidate packages for the same service action; startNTSCProxyService picks between
     * them.
     */
    public static final String NTS_PROXY_PACKAGE_OLD = "com.sec.msc.nts.android.proxy";
    public static final String NTS_PROXY_PACKAGE_NEW = "com.sec.pcw";
    public static final String NTS_PROXY_SERVICE_ACTION = "com.sec.msc.nts.android.proxy.NTSCProxyService";

    public static boolean isPackageExisted(String targetPackage) {
        final IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
        final PackageManager pm = aspApp.getPackageManager();
        try {
            // Only NameNotFoundException means the package is absent; other exceptions, and a null
            // application object at the lines above, reach the caller.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            logger.trace("::isPackageExisted() - targetPackage:{} returns false", targetPackage);
            return false;
        }
        logger.trace("::isPackageExisted() - targetPackage:{} returns true", targetPackage);
        return true;
    }

    /**
     * Start NTSC Proxy Service, preferring the independent proxy package when installed.
     */
    public static void startNTSCProxyService( Context mContext ) {

        logger.trace("::startNTSCProxyService()");
        Intent intent = null;
        // The old package wins whenever it is installed; otherwise the new package is targeted
        // with no install check. Setting the package makes the service intent explicit, which
        // startService needs on Android 5.0 and later.
        if( isPackageExisted(NTS_PROXY_PACKAGE_OLD ) )
        {
            intent = new Intent(NTS_PROXY_SERVICE_ACTION);
            intent.setPackage(NTS_PROXY_PACKAGE_OLD);
            mContext.startService(intent);
            logger.debug("::startNTSCProxyService: start Independent Proxy service " + NTS_PROXY_PACKAGE_OLD);

        }
        else
        {
            intent = new Intent(NTS_PROXY_SERVICE_ACTION);
            intent.setPackage(NTS_PROXY_PACKAGE_NEW);
            mContext.startService(intent);
            logger.debug("::startNTSCProxyService: start Integrated Proxy service com.sec.msc.nts.proxy");
        }
    }

    public static String buildNtsUrl(final String applicationPath) {
        final StringBuilder sb = new StringBuilder();
        sb.append("ntcl://host").append(applicationPath.startsWith("/") ? "" : "/").append(applicationPath);
        return sb.toString();
    }
     /**
      * Each call looks up the helper class by name, gets its singleton through a no-argument
      * static getInstance, and calls its executeJSONGetRequest(DeviceSLPF, String). Any lookup
      * failure leaves mth or objNTS null, and the method returns null.
      */
     public static JSONObject executeJSONGetRequest(final DeviceSLPF device, final String query)
             throws IOException, JSONException {
         JSONObject objRet = null;
         Class<?> cls = null;
         Object objNTS = null;
         Method mth = null;
         final String RF_NTS_UTILS = "d2d.com.samsung.net.NTSUtils";
         try {
             cls = Class.forName(RF_NTS_UTILS);
             if (cls != null) {
             Method getInstance = cls.getMethod("getInstance");
                 if (getInstance != null) {
                     objNTS = getInstance.invoke(null);
                     mth = cls.getMethod("executeJSONGetRequest",DeviceSLPF.class, String.class);
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         // Errors inside the target method arrive wrapped in InvocationTargetException and are
         // printed, not rethrown, so callers see null instead of an exception.
         if ((mth != null) && (objNTS != null)) {
             try {
                 objRet= (JSONObject) mth.invoke(objNTS, device, query);
             } catch (IllegalAccessException e) {
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 e.printStackTrace();
             }
         }
         return objRet;
     }

     /**
      * Same reflective path as the two-argument version; int.class matches a primitive int
      * parameter, and invoke boxes timeOut and unboxes it for the call.
      */
     public static JSONObject executeJSONGetRequest(final DeviceSLPF device, final String query, int timeOut)
             throws IOException, JSONException {
         JSONObject objRet = null;
         Class<?> cls = null;
         Object objNTS = null;
         Method mth = null;
         final String RF_NTS_UTILS = "d2d.com.samsung.net.NTSUtils";
         try {
             cls = Class.forName(RF_NTS_UTILS);
             if (cls != null) {
             Method getInstance = cls.getMethod("getInstance");
                 if (getInstance != null) {
                     objNTS = getInstance.invoke(null);
                     mth = cls.getMethod("executeJSONGetRequest",DeviceSLPF.class, String.class, int.class);
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         if ((mth != null) && (objNTS != null)) {
             try {
                 objRet =  (JSONObject) mth.invoke(objNTS, device, query, timeOut);
             } catch (IllegalAccessException e) {
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 e.printStackTrace();
             }
         }
         return objRet;
     }

     /**
      * Same pattern, resolving executeJSONPostRequest(DeviceSLPF, String, JSONObject); a null
      * result covers both a failed lookup and a failed call.
      */
     public static JSONObject executeJSONPostRequest(final DeviceSLPF device, final String query, final JSONObject requestPayload)
             throws IOException, JSONException {
         JSONObject objRet = null;
         Class<?> cls = null;
         Object objNTS = null;
         Method mth = null;
         final String RF_NTS_UTILS = "d2d.com.samsung.net.NTSUtils";
         try {
             cls = Class.forName(RF_NTS_UTILS);
             if (cls != null) {
             Method getInstance = cls.getMethod("getInstance");
                 if (getInstance != null) {
                     objNTS = getInstance.invoke(null);
                     mth = cls.getMethod("executeJSONPostRequest", DeviceSLPF.class, String.class, JSONObject.class);
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         if ((mth != null) && (objNTS != null)) {
             try {
                 objRet = (JSONObject) mth.invoke(objNTS, device, query, requestPayload);
             } catch (IllegalAccessException e) {
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 e.printStackTrace();
             }
         }
         return objRet;
     }

     /**
      * Same pattern with the arguments in request-then-device order, matching
      * executeJSONRequest(HttpUriRequest, DeviceSLPF) on the helper class.
      */
     public static JSONObject executeJSONRequest(final HttpUriRequest request, DeviceSLPF device)
             throws IOException, JSONException {
         JSONObject objRet = null;
         Class<?> cls = null;
         Object objNTS = null;
         Method mth = null;
         final String RF_NTS_UTILS = "d2d.com.samsung.net.NTSUtils";
         try {
             cls = Class.forName(RF_NTS_UTILS);
             if (cls != null) {
             Method getInstance = cls.getMethod("getInstance");
                 if (getInstance != null) {
                     objNTS = getInstance.invoke(null);
                     mth = cls.getMethod("executeJSONRequest", HttpUriRequest.class, DeviceSLPF.class);
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         if ((mth != null) && (objNTS != null)) {
             try {
                 objRet = (JSONObject) mth.invoke(objNTS, request, device);
             } catch (IllegalAccessException e) {
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 e.printStackTrace();
             }
         }
         return objRet;
     }

     /**
      * Tests storage write access by actually creating a directory instead of reading the
      * permission state; an existing directory counts as success.
      */
     public static boolean checkFileOpertionPermissioin()
     {
         boolean bRet = false;
         try
         {
             File writeNew = new File("/storage/emulated/0/DCIM/.cloudthumbnails");
             // mkdir returns false when writing is refused or the parent path does not exist, and
             // both read as no access.
             if( !writeNew.exists () )
             {
                 // With the flag set, the new directory is kept; otherwise a directory made by the
                 // probe is deleted again, so the check leaves nothing behind.
                 if( CMHServiceInterface.bUseCMHDeltaUpdate )
                 {
                     bRet = writeNew.mkdir();
                 }
                 else
                 {
                     bRet = writeNew.mkdir();
                     if(bRet) writeNew.delete();
                 }
             }
             else bRet = true;
         }
         catch(Exception ex){
             // A SecurityException or any other exception counts as no access.
             bRet = false;
         }

         return bRet;
     }

     /**
      * Bit flags for nCheckType in checkDangerousPermission; 0x0005 turns on both forced checks.
      */
     public static final int CHECK_PERMISSION_FORCE_FILEOP      = 0x0001;
     public static final int CHECK_PERMISSION_FORCE_ACCOUNTOP   = 0x0004;
    /**
     * When true, the matching forced check in checkDangerousPermission is skipped; the code here
     * only reads these flags.
     */
    public static boolean bPrevFileOpChecked = false;
    public static boolean bPrevAccountOpChecked = false;

    public static boolean  checkAccountOperation( Context context )
    {
        boolean bRet = false;
        try
        {
            AccountManager acm = AccountManager.get( context );
            // A non-null account array counts as account access; an exception from getAccounts,
            // such as a SecurityException, gives false.
            Account[] accList = acm.getAccounts();
            if( accList != null ) bRet = true;
            else bRet = false;
        }
        catch( Exception e)
        {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    /**
     * Set when checkDangerousPermission sends a request; sCheckTime records, in epoch
     * milliseconds, when the last check on API 23 or later started.
     */
    public static boolean sIsRequestPermission = false;
    public static long sCheckTime = 0;
    /**
     * Request code that checkPermissionDialogResult recognizes; both dialog buttons pass it.
     */
    public static final int MSG_CODE_FOR_PERMISSION_SETTING = 20192;
    /**
     * Handles only MSG_CODE_FOR_PERMISSION_SETTING: the positive button opens the app's settings
     * page, either button finishes the activity, and true reports that the code was handled; any
     * other code returns false and does nothing.
     */
    public static boolean checkPermissionDialogResult(Activity act, int requestCode, int which, Bundle extras){
        boolean bRet = false;
        if( requestCode == MSG_CODE_FOR_PERMISSION_SETTING )
        {
            if( which == DialogInterface.BUTTON_POSITIVE )
            {
                gotoPermissionSetting(act);
            }
            act.finish();
            bRet = true;
        }
        return bRet;
    }

    public static void popupPermissionSetting(Activity activity)
    {
        // Final copy so the anonymous listeners can reach the activity.
        final Activity tmpAct =  activity;
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
        // Both start at -1 and never change, so the message always names both the storage and the
        // contacts permission, joined by ", ".
        int nFileOperation = -1;
        int nAccountOperation = -1;

        String strFormat =activity.getResources().getString(R.string.runtime_permission_msg1) + "\r\n\r\n";
        if( nFileOperation < 0 )
        {
            strFormat = strFormat + activity.getResources().getString( R.string.storage_permission);
        }

        if( nAccountOperation< 0 )
        {
            if( nFileOperation < 0 )
            {
                strFormat = strFormat + ", ";
            }
            strFormat = strFormat+ activity.getResources().getString( R.string.contacts_permission );
        }

        String strAppName = activity.getResources().getString(R.string.cloud_access_settings_title);
        if( !IASPApplication2.IS_CLOUD_GATEWAY )
            strAppName = activity.getResources().getString(R.string.app_name);
        // The assembled text is a format string that receives only the app name, so any
        // placeholder in the resources past the first makes String.format throw.
        String strMsg = String.format(strFormat, strAppName);
        // Not cancelable, so the user must pick a button, and each one finishes the activity.
        alt_bld.setMessage( strMsg )
            .setCancelable(false)
            .setPositiveButton( R.string.app_menu_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkPermissionDialogResult(tmpAct, MSG_CODE_FOR_PERMISSION_SETTING,
                                DialogInterface.BUTTON_POSITIVE, null );
                    }
            })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    checkPermissionDialogResult(tmpAct, MSG_CODE_FOR_PERMISSION_SETTING,
                            DialogInterface.BUTTON_NEGATIVE, null);
                }
        } );

        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(R.string.common_popup_notification);
        // The icon is set only outside cloud-gateway mode, matching the app-name choice above.
        if( !IASPApplication2.IS_CLOUD_GATEWAY )
            alert.setIcon( R.drawable.cloud_together);
        alert.show();
    }

    public static void gotoPermissionSetting( Activity activity ){
        // Opens the system app-details page for this package, where permissions can be granted;
        // NEW_TASK starts it in a separate task.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName ()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }



    /**
     * Returns true only when a permission request was sent; the answer then arrives in the
     * activity's onRequestPermissionsResult with nReqCode. Below API 23 nothing is checked and the
     * method returns false.
     */
    public static boolean checkDangerousPermission( Activity activity, Context context, int nCheckType, int nReqCode) {
        boolean bRet = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sCheckTime = System.currentTimeMillis();
            Log.i("INFO", "+target version over 23 check permissions");

            ArrayList<String> permissions = new ArrayList<>();
            int nFileOperation = 0;
            int nAccountOperation = 0;

            // Real operations are probed first, and -1 marks a failed probe.
            if(!AspCommonUtils.checkFileOpertionPermissioin() )
                nFileOperation = -1;
            if(!AspCommonUtils.checkAccountOperation( context))
                nAccountOperation = -1;

            int nRet = context.checkSelfPermission("android.permission.GET_ACCOUNTS");
            Log.i("INFO", "##GET_ACCOUNTS permission = " + nRet);
            // A missing grant resets the probe result to 0, so a failed account probe alone no
            // longer triggers the forced account check below.
            if (nRet != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.GET_ACCOUNTS");
                nAccountOperation = 0;
            }

            // Storage permissions are checked only outside cloud-gateway mode; the forced file
            // check below can still add them in that mode.
            if (!IASPApplication2.IS_CLOUD_GATEWAY) {
                nRet = context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                Log.i("INFO", "#WRITE_EXTERNAL_STORAGE permission = " + nRet);
                if (nRet != PackageManager.PERMISSION_GRANTED) {
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    nFileOperation = 0;
                }

                nRet = context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
                Log.i("INFO", "1#READ_EXTERNAL_STORAGE permission = " + nRet);
                if (nRet != PackageManager.PERMISSION_GRANTED) {
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                }
            }

            // Forced file check: when the caller sets the bit and the flag is false, a failed
            // directory probe adds both storage permissions even if they show as granted.
            if( ( ( nCheckType & CHECK_PERMISSION_FORCE_FILEOP ) > 0 )&& !bPrevFileOpChecked)
            {
                Log.i( "INFO", "##Real File Operation Result = " + nFileOperation);
                if( nFileOperation < 0 )
                {
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                }
            }

            // The forced account check also fires on a failed file probe. Example: nCheckType
            // 0x0005, all three permissions granted, directory probe fails: nFileOperation stays
            // -1, so WRITE, READ and GET_ACCOUNTS are all requested.
            if( ( ( nCheckType & CHECK_PERMISSION_FORCE_ACCOUNTOP ) > 0 ) && !bPrevAccountOpChecked)
            {
                Log.i( "INFO", "##Real Account Operation Result = " + nAccountOperation);
                if( nAccountOperation < 0 || nFileOperation < 0 )
                {
                    permissions.add("android.permission.GET_ACCOUNTS");
                }
            }

            // Copies the list, in the order the entries were added, into the array that
            // requestPermissions takes.
            if (!permissions.isEmpty()) {
                int nSize = permissions.size();
                String[] params = new String[nSize];
                for(int nCnt = 0; nCnt < nSize; nCnt++)
                {
                    params[nCnt] = permissions.get(nCnt);
                    if(params[nCnt].equals( "android.permission.GET_ACCOUNTS") )
                        ;
                    else if(params[nCnt].equals("android.permission.WRITE_EXTERNAL_STORAGE") )
                        ;
                }

                // The rationale flags are only logged; they do not change what is requested.
                boolean bAccountShould = activity.shouldShowRequestPermissionRationale("android.permission.GET_ACCOUNTS");
                boolean bStorageShould = activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
                Log.i("INFO", "check request permission rationale bStorageShould=" + bStorageShould + ", bAccountShould=" + bAccountShould);

                // Set before the asynchronous request, so it is already true when the result
                // callback runs.
                sIsRequestPermission = true;
                activity.requestPermissions(params, nReqCode);
                bRet = true;
            }
            Log.i("INFO", "check permissions end bRet="+bRet);
        }
        return bRet;
    }

}
