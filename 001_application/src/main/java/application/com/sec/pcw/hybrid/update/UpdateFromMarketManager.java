/*
 * Decides whether a newer build of either the UI app or the SDK package can be installed from a
 * store, and later opens that store. checkUpdateAvailable builds a VersionParser from a version
 * descriptor address, records whether the update is forced, and walks either the per-model or the
 * global market list, setting availability flags as it goes. updateApkFromMarket then pops that
 * list again and uses the flags to launch a store, so the check must run first on the same
 * instance. In UI mode, a positive check is also saved to preferences and announced by local
 * broadcast.
 */
package application.com.sec.pcw.hybrid.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import application.com.bridatix.asp.ASPApplication;

import com.samsung.android.slinkcloud.R;

import java.net.MalformedURLException;
import java.net.URL;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class UpdateFromMarketManager {
    public static final String TAG ="mfl_UpdateFromMarketManager";
    public static final String BROADCAST_UPGRADE_AVAIL = "com.sec.pcw.hybrid.update.UpdateFromMarketManager.BROADCAST_UPGRADE_AVAIL";

    /**
     * Selects which package's installed version is compared and which version descriptor file is
     * fetched.
     */
    public enum UpdateMode {
        UI,     // updating UI APK by user
        SLPF    // updating SLPF SDK by UI APK
    }

    /**
     * These hold the results of the last checkUpdateAvailable call. updateApkFromMarket and the
     * launch walks read them, so they only mean something after a check has run.
     */
    private boolean isForce = false;
    private boolean hasModelMarket = false;
    private boolean availableUpdateFromModelMarket = false;
    private boolean availableUpdateFromGlobalMarket = false;
    private boolean availableUpdateFromSamsungApps = false;
    private boolean availableUpdateFromGooglePlay = false;

    private VersionParser vp = null;

    private final ASPApplication app;
    private final UpdateMode updateMode;
    private final String packageName;
    private final String versionTextName;

    /**
     * Installed version code of the selected package, read once at construction, so a later
     * install is not seen by this instance.
     */
    private final int LOCAL_APK_VERSION;
    private final int SDK_VERSION;

    public UpdateFromMarketManager(UpdateMode updateMode) {
        app = ServiceLocator.get(ASPApplication.class);
        this.updateMode = updateMode;

        if (UpdateMode.UI == updateMode) {
            packageName = "com.samsung.android.cloudmanager";
            versionTextName = "/version.xml";
        } else {
            packageName = "com.samsung.android.sdk.slinkcloud";
            versionTextName = "/version_slpf2.xml";
        }

        LOCAL_APK_VERSION = UpdateUtil.getAppVersionCode(app, packageName);
        SDK_VERSION = Build.VERSION.SDK_INT;
    }

    private Uri getVersionTextUrl() {
        Log.i(TAG, "::getVersionTextUrl");

        final SharedPreferences prefs = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

        StringBuilder updateCheckBase = new StringBuilder(prefs.getString("baseUrl", app.getString(R.string.base_url)));
        if(!updateCheckBase.toString().startsWith("http"))
            updateCheckBase.insert(0, "http://");

        String rs = ASPApplication.IS_TABLET ? "/tab" : "/web";

        updateCheckBase.append(rs);
        updateCheckBase.append(versionTextName);

        Log.i(TAG, "::getVersionTextUrl   updateCheckBase:"+ updateCheckBase);
        return Uri.parse(updateCheckBase.toString());
    }

    /**
     * Clears the force flag and the two list-level results so that a repeated check does not reuse
     * the previous outcome.
     */
    private void init() {
        Log.i(TAG,"::init");
        isForce = false;
        hasModelMarket = false;
        availableUpdateFromModelMarket = false;
        availableUpdateFromGlobalMarket = false;
    }

    /**
     * Runs the check on a new thread and ignores its return value. Callers learn the result
     * through the preferences and the broadcast written in UI mode. The catch only covers a
     * failure to start the thread.
     */
    public void checkUpdate() {
        try {
            Log.i(TAG, "::checkUpdate  Start UpdateCheck Thread!");

            new Thread(new Runnable() {
                public void run() {
                    checkUpdateAvailable();
                }
            }, "UpdateCheckThread").start();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "::checkUpdate  UpdateCheck Thread is running");
        }
    }

    /**
     * A model market takes precedence when the descriptor has one. Otherwise the global list is
     * used, which matches the branch taken by the last check.
     */
    public void updateApkFromMarket(Context context){
        Log.i(TAG, "::updateApkFromMarket");

        if (hasModelMarket && availableUpdateFromModelMarket) {
            updateFromModelMarket(context);
        } else if (availableUpdateFromGlobalMarket) {
            updateFromGlobalMarket(context);
        } else {
            Log.e(TAG, "::updateApkFromMarket  never happen!!!");
        }
    }

    /**
     * Does not consult the availability flags. It opens the store app if installed, otherwise the
     * Play listing if that store exists, and otherwise does nothing.
     */
    public void tryToUpdateFromSamsungApps(Context context) {
        if (hasSamsungAppsInDevice()) {
            startSamsungApps(context);
            Log.d(TAG, "succeed to update through samsung apps!");
        } else {
            if (hasGooglePlayStoreInDevice()) {
                startGooglePlay();
            }
        }
    }

    public boolean checkUpdateAvailable() {
        boolean ret = true;

        Log.i(TAG,"::checkUpdate");
        init();

        vp = new VersionParser(getVersionTextUrl(), Build.MODEL, SDK_VERSION);

        // The update is forced when the descriptor's force version is above the installed one. For
        // example, 120 against an installed 110 gives true, while 110 against 110 gives false.
        isForce = (vp.getForceUpdateVer() > LOCAL_APK_VERSION);
        Log.i(TAG,"::checkUpdate  isForce : " + isForce);
        hasModelMarket = vp.hasModelMarket();
        Log.i(TAG,"::checkUpdate  hasModelMarket : " + hasModelMarket);

        // Only one list is walked, so at most one of the two list-level flags can become true.
        if (hasModelMarket) {
            availableUpdateFromModelMarket = isAvailableUpdateFromModelMarket();
        } else {
            availableUpdateFromGlobalMarket = isAvailableUpdateFromGlobalMarket();
        }

        // The launch walks in updateApkFromMarket pop the market lists again, and they run after
        // this call.
        vp.clearMarketIndex();

        // UI mode persists the result and notifies listeners, and SLPF mode only returns true.
        // When no market is available, the method returns false and writes nothing.
        if (UpdateMode.UI == updateMode && (availableUpdateFromModelMarket || availableUpdateFromGlobalMarket)) {
            Log.i(TAG, "::checkUpdate  sendBroadcast(UpdateFromMarketManager.BROADCAST_UPGRADE_AVAIL)");
            SharedPreferences prefs = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("update_available", true);
            editor.putBoolean("update_is_force", isForce);
            editor.commit();

            LocalBroadcastManager localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
            Intent newIntent = new Intent(BROADCAST_UPGRADE_AVAIL);
            localBroadcastManager.sendBroadcast(newIntent);

        } else if (UpdateMode.SLPF == updateMode && (availableUpdateFromModelMarket || availableUpdateFromGlobalMarket)) {
            // update is available; the result stays true
        } else {
            ret = false;
            Log.i(TAG, "::checkUpdate  sendBroadcast(UpdateFromMarketManager.BROADCAST_UPGRADE_UNAVAIL)");
        }

        return ret;
    }

    /**
     * Pops one market name per call and recurses to the next entry when the named store has no
     * update. Any other value, including null, stops the walk with false. For example, with
     * GooglePlay then SamsungApps, the first entry is skipped because its check is false, and the
     * result is that of the store server check.
     */
    private boolean isAvailableUpdateFromModelMarket() {
        boolean ret = true;
        String MARKET = vp.popModelMarket();
        Log.i(TAG, "::updateFromModelMarket MARKET : " + MARKET);

        if ("SamsungApps".equals(MARKET)) {
            availableUpdateFromSamsungApps = isAvailableUpdateFromSamsungApps();
            if (availableUpdateFromSamsungApps) {
                Log.i(TAG, "succeed to update through samsung apps!");
            } else {
                ret = isAvailableUpdateFromModelMarket();
            }
        } else if ("GooglePlay".equals(MARKET)) {
            availableUpdateFromGooglePlay = isAvailableUpdateFromGooglePlay();
            if (availableUpdateFromGooglePlay) {
                Log.i(TAG, "succeed to update through google play!");
            } else {
                ret = isAvailableUpdateFromModelMarket();
            }
        } else {
            Log.d(TAG, "::updateFromModelMarket fail to update!!");
            ret = false;
        }

        return ret;
    }

    /**
     * Same walk as the model-market version, but over the global list.
     */
    private boolean isAvailableUpdateFromGlobalMarket() {
        boolean ret = true;
        String MARKET = vp.popGlobalMarket();
        Log.i(TAG, "::isAvailableUpdateFromGlobalMarket MARKET : " + MARKET);

        if ("SamsungApps".equals(MARKET)) {
            availableUpdateFromSamsungApps = isAvailableUpdateFromSamsungApps();
            if (availableUpdateFromSamsungApps) {
                Log.d(TAG, "succeed to update through samsung apps!");
            } else {
                ret = isAvailableUpdateFromGlobalMarket();
            }
        } else if ("GooglePlay".equals(MARKET)) {
            availableUpdateFromGooglePlay = isAvailableUpdateFromGooglePlay();
            if (availableUpdateFromGooglePlay) {
                Log.d(TAG, "succeed to update through google play!");
            } else {
                ret = isAvailableUpdateFromGlobalMarket();
            }
        } else {
            Log.d(TAG, "::isAvailableUpdateFromGlobalMarket Update is unavailable!!");
            ret = false;
        }

        return ret;
    }

    /**
     * Consumes entries in the same order as the check. An entry is used only when its store is
     * installed, was found available during the check, and reports a successful launch; otherwise
     * the next entry is tried. An unknown name or null ends the walk without launching anything.
     */
    private void updateFromModelMarket(Context context) {
        String MARKET = vp.popModelMarket();
        Log.i(TAG, "::updateFromModelMarket MARKET : " + MARKET);

        if ("SamsungApps".equals(MARKET)) {
            if (hasSamsungAppsInDevice() && availableUpdateFromSamsungApps && startSamsungApps(context)) {
                Log.i(TAG, "succeed to update through samsung apps!");
            } else {
                updateFromModelMarket(context);
            }

        } else if ("GooglePlay".equals(MARKET)) {
            if (hasGooglePlayStoreInDevice() && availableUpdateFromGooglePlay && startGooglePlay()) {
                Log.i(TAG, "succeed to update through google play!");
            } else {
                updateFromModelMarket(context);
            }
        } else {
            // just return
            Log.d(TAG, "::updateFromModelMarket fail to update!!");
        }
    }

    /**
     * Global-list counterpart of updateFromModelMarket, with the same stopping rules.
     */
    private void updateFromGlobalMarket(Context context) {
        String MARKET = vp.popGlobalMarket();
        Log.i(TAG, "::updateFromGlobalMarket MARKET : " + MARKET);

        if ("SamsungApps".equals(MARKET)) {
            if (hasSamsungAppsInDevice() && availableUpdateFromSamsungApps && startSamsungApps(context)) {
                Log.d(TAG, "succeed to update through samsung apps!");
            } else {
                Log.d(TAG, "Call updateFromGlobalMarket 1");
                updateFromGlobalMarket(context);
            }
        } else if ("GooglePlay".equals(MARKET)) {
            if (hasGooglePlayStoreInDevice() && availableUpdateFromGooglePlay && startGooglePlay()) {
                Log.d(TAG, "succeed to update through google play!");
            } else {
                Log.d(TAG, "Call updateFromGlobalMarket 2");
                updateFromGlobalMarket(context);
            }
        } else {
            // just return
            Log.d(TAG, "::updateFromGlobalMarket Update is unavailable!!");
        }
    }

    /**
     * Always returns false, so GooglePlay entries never count as available and the launch walks
     * skip them. Only tryToUpdateFromSamsungApps reaches startGooglePlay directly.
     */
    private boolean isAvailableUpdateFromGooglePlay() {
        return false;
    }

    private boolean isAvailableUpdateFromSamsungApps() {
        URL server_url;
        UpdateInfo ui;
        boolean ret = false;

        // Without the store app installed, the server is not asked and the result is false.
        if (!hasSamsungAppsInDevice()) {
            Log.e(TAG, "::isAvailableUpdateFromSamsungApps   SamsungApps is not installed!!");
        } else {
            try {
                server_url = UpdateUtil.getUpdateCheckUrl(app, packageName, false);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed check URL gives false without contacting the server.
                return ret;
            }

            ui = UpdateParser.checkUpdate(server_url);
            Log.d(TAG, "## Samsung Apps Update Info ## : " + ui);

            // Requires the update-available code and an app id equal to the package being checked.
            // A code of 1 (product exists) or the error code -1 both give false.
            if (ui.getResultCode() == UpdateInfo.RESULT_CODE_UPDATE_AVAILABLE && packageName != null && packageName.equals(ui.getAppId())) {
                ret = true;
            }
        }

        return ret;
    }

    private boolean hasSamsungAppsInDevice() {
        return UpdateUtil.hasAppStore(app);
    }

    private boolean hasGooglePlayStoreInDevice() {
        return UpdateUtil.hasPlayStore(app);
    }

    /**
     * UI mode hands off to UpdateUtil and returns its result. SLPF mode opens the store's main
     * screen directly with the package as GUID, using request code 100 for a result when the
     * context is an Activity. Any exception during launch makes the result false.
     */
    private boolean startSamsungApps(Context context) {
        boolean isSuccess = true;
        if (UpdateMode.UI == updateMode) {
            isSuccess = UpdateUtil.sendIntentToAppStore(app, packageName);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("com.sec.android.app.samsungapps",
                        "com.sec.android.app.samsungapps.Main");
                intent.putExtra("directcall", true);
                intent.putExtra("GUID", packageName);

                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 100);
                } else {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Opens the market details page for the package from the application's current activity. Any
     * exception, including one caused by a null current activity, is printed and gives false.
     */
    private boolean startGooglePlay() {
        boolean isSuccess;
        Activity act = app.getCurrentActivity();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = "market://details?id=" + this.packageName;
        intent.setData(Uri.parse(url));

        try {
            act.startActivity(intent);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }
}
