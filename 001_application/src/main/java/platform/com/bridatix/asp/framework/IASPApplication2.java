/*
 * Android application object that, for the device owner, builds the platform's shared services at
 * start-up and binds them into service locators, then tracks activities and runs the home,
 * master-reset and logout flows. onCreate fixes the static flags (gateway or manager, tablet,
 * phone, soft key) that goHome, masterReset and uiExit branch on later. goHome starts the network
 * receiver, push registration, main service, streaming proxy and sync once per process run;
 * masterReset undoes most of that and restarts the pieces that must keep running. The preference
 * files PREFERENCES_NAME and SET_DEVICE_PREFERENCES_NAME carry the persistent state: the home
 * flag, the local device sequence and the last seen version name. checkForSecurityLogout and
 * onActivityResumed share one scheduled task handle, so whichever runs last decides whether that
 * task keeps running.
 */
package platform.com.bridatix.asp.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebViewDatabase;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileCheckService;
import platform.com.bridatix.asp.dws.MediaStreamingProxyServer;
import platform.com.bridatix.asp.filetransfer.FileTransferManager;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.media.AspThumbnailCache;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.bridatix.asp.sync.LocalDeviceMetadataSyncManager;
import platform.com.bridatix.asp.sync.MflNotificationManager;
import platform.com.bridatix.asp.sync.SyncManager;
import platform.com.bridatix.asp.util.AspFileUtilsSLPF;
import platform.com.bridatix.asp.util.BroadcastReceiverManager;
import platform.com.bridatix.asp.util.MFLStorageManagerSLPF;
import platform.com.bridatix.asp.util.NetworkUtilSLPF;
import platform.com.bridatix.asp.util.UtilityPluginSLPF;
import platform.com.samsung.android.slinkcloud.HeatManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;
import platform.com.sec.pcw.service.push.PCloudHandler;
import platform.com.sec.pcw.service.push.PreferencesUtil;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.AccountUtil;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.CrashNotificationCanceler;
import uicommon.com.bridatix.asp.util.HttpHelper;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

/**
 * Also registered as its own activity lifecycle listener in onCreate, which is why the onActivity*
 * callbacks below fire for every activity of the process.
 */
public class IASPApplication2 extends IASPApplication {
    public static final int AUTORETRY_ALL = 2;
    public static final int AUTORETRY_ONLY_DOWNLOAD = 1;
    public static final String Key_bShouldCloudSelectionPopupDisplayedAutomatically = "key_bShouldCloudSelectionPopupDisplayedAutomatically";
    public static final String Name_bShouldCloudSelectionPopupDisplayedAutomatically = "name_bShouldCloudSelectionPopupDisplayedAutomatically";
    public static final String PREFERENCES_KEY_MASTER_RESET_BY_USER = "mreset";
    public static final String PREFERENCES_NAME = "slpf_pref_20";
    public static final boolean PRODUCTION_BUILD = false;
    public static final String SET_DEVICE_PREFERENCES_NAME = "slpf_device_20";
    public static final String SFINDER_PACKAGE_NAME = "com.samsung.android.app.galaxyfinder";
    public static final double SFINDER_ZERO_UX_VERSION = 3.0;
    public static final int SLINK_PLATFORM_VERSION_WITHOUT_REVERSE_GEO_LOC_SERVICE = 30059;
    private static final String TAG = "mfl_IASPApplication2";
    public static final boolean UPDATE_ENABLED = true;
    public static final boolean USE_DRM_FILTERING = true;
    public static final boolean USE_NTS_CPU_LOCK_WITH_SAFETY_LATCH = true;
    public static final boolean USE_TWO_PROCESS = false;
    public static final String VERIFICATION_TAG = "VerificationLog";
    private static final String VERSION_FILENAME = "version.txt";
    private static final Logger logger = LoggerFactory.getLogger(IASPApplication2.class);
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    public static boolean MARKETING_PUSH_ENABLED = false;
    /**
     * Starts at AUTORETRY_ALL (2), not AUTORETRY_ONLY_DOWNLOAD (1); other code may change it at
     * runtime because it is not final.
     */
    public static int FILE_TRANSFER_WITH_AUTO_RETRY = 2;
    public static boolean isInGoogleDriveUserRecovering = false;
    /**
     * Static process-wide count, raised in onActivityCreated and lowered in onActivityDestroyed,
     * so it is the number of activities created and not yet destroyed.
     */
    private static int activityCount = 0;
    public static final String BROADCAST_MASTER_RESET = IASPApplication2.class.getName()
            + "_BROADCAST_MASTER_RESET_CLOUDS";
    public static final String BROADCAST_MASTER_RESET_COMPLETE = IASPApplication2.class.getName()
            + "_BROADCAST_MASTER_RESET_COMPLETE_CLOUDS";
    public static final String BROADCAST_GO_HOME = IASPApplication2.class.getName() + "_BROADCAST_GO_HOME_CLOUDS";
    public static final String BROADCAST_START_REVERSE_GEO_LOC_SERVICE = IASPApplication2.class.getName()
            + "_BROADCAST_START_REVERSE_GEO_LOC_SERVICE_CLOUDS";
    public static final String SUPPORT_REVERSE_GEO_LOC_SERVICE_PREF_KEY = IASPApplication2.class.getName()
            + "_SUPPORT_REVERSE_GEO_LOC_SERVICE_PREF_KEY_CLOUDS";
    public static String SSTREAM_LANDING_CONTENT = null;
    public static boolean HAS_SOFTKEY = false;
    public static boolean IS_PHONE = false;
    public static boolean IS_WHITE_THEME_MODEL = false;
    public static boolean IS_CLOUD_GATEWAY = false;
    /**
     * Evaluated once at class initialisation by isCloudManagerForCBT, so it reflects whether the
     * marker class was on the classpath when the class loaded.
     */
    public static final boolean IS_CLOUD_MANAGER_FOR_CBT = isCloudManagerForCBT();
    public static boolean NEED_TO_GET_PLUGIN_FROM_LOCAL = false;
    /**
     * Set to true only at the end of a successful owner onCreate; it stays false for a non-owner
     * user or when the main setup block throws.
     */
    public static boolean isAppInitDone = false;
    public static final Pattern White_Theme_Model = Pattern.compile("(^SM-E500[a-zA-Z]{0,2}$|^SM-A30[05][a-zA-Z]{0,2}$|^SM-N91[05][a-zA-Z]{0,1}$)");
    public static boolean IS_SFINDER_NEW_VERSION = false;
    public static boolean m_needToUpdateDuplication = false;
    public static final String WAS_HOME_PREF_KEY = IASPApplication2.class.getName() + "_WAS_HOME_PREF_KEY";
    /**
     * Set on resume and cleared on pause, so getCurrentActivity returns null whenever no activity
     * is in the foreground.
     */
    private Activity mCurrentActivity;
    private boolean mIsDebugMode;
    private Configuration mOldConfig;
    /**
     * Guards goHome so its start-up work runs once per process; masterReset clears it so the next
     * goHome repeats that work.
     */
    private boolean mWasHomeThisRun;
    private String localDeviceSeq = "";
    private final String version = "0";
    private String platformVersion = "0";
    private String appVersion = "1.0.0";

    public IASPApplication2() {
        // Bound in the constructor, before onCreate, so static helpers such as
        // checkNeedWifiOnlyBlock and sendIntentFromPlatformToApplication can reach this instance
        // as early as possible.
        ServiceLocatorSLPF.bind(this, IASPApplication2.class);

        try {
            // The constant is read reflectively because it is not public API; a null default is
            // passed for when the field is absent, and any reflection failure is only logged.
            PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION =
                ReflectionUtils.getConstant(WindowManager.LayoutParams.class, "PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION", (Integer) null);
        } catch (Exception e) {
            logger.info("::ASPApplication: Fail : ReflectionUtils.getConstant");
        }
    }

    /**
     * Throws and catches an exception only to print the stack of whoever called it; nothing is
     * rethrown and the caller continues.
     */
    public static void traceStack() {
        try {
            throw new Exception("trace stack"); // to know it's come from
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasSoftKey() {
        // A device without a permanent hardware menu key is treated as having on-screen soft keys.
        return !ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    @Override
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 580;
    }

    /**
     * Decides by class presence: if the update utility class loads, the build is the cloud manager
     * (false), otherwise a cloud gateway (true). The result is also written to the static
     * IS_CLOUD_GATEWAY, which later branches read.
     */
    public static boolean isCloudGateway() {
        Class tmpClass = null;
        try {
            tmpClass = Class.forName("application.com.sec.pcw.hybrid.update.UpdateUtil");
        } catch (Exception e) {
        }
        if (tmpClass != null) {
            IS_CLOUD_GATEWAY = false;
            Log.i("INFO", "Platform onCreate: it's cloud manager");
        } else {
            IS_CLOUD_GATEWAY = true;
            Log.i("INFO", "Platform onCreate: it's cloud gateway");
        }
        return IS_CLOUD_GATEWAY;
    }

    /**
     * Same class-presence test as isCloudGateway but for a marker class; unlike it, this one
     * writes no static field, and the result is kept in IS_CLOUD_MANAGER_FOR_CBT at class load.
     */
    public static boolean isCloudManagerForCBT() {
        Class tmpClass = null;
        try {
            tmpClass = Class.forName("cbt.CBT_Marker");
        } catch (Exception e) {
        }
        boolean isForCBT = false;
        if (tmpClass != null) {
            isForCBT = true;
            Log.i("INFO", "Platform onCreate: it's cloud manager for CBT");
        } else {
            isForCBT = false;
            Log.i("INFO", "Platform onCreate: it's cloud gateway not for CBT");
        }
        return isForCBT;
    }

    /**
     * Refreshes IS_CLOUD_GATEWAY through isCloudGateway and marks this as the provider process;
     * within this class m_isProviderProcess is only ever set to true.
     */
    public void checkProviderPID() {
        Context ctx = getApplicationContext();
        int pid = android.os.Process.myPid();
        boolean bGateway = isCloudGateway();
        Log.i("INFO", "gateway=" + bGateway);
        m_isProviderProcess = true;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first; the try around checkProviderPID keeps any failure there from
        // stopping start-up, and the field then keeps its initial value of true.
        super.onCreate();
        try {
            checkProviderPID();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every lifecycle callback below repeats this guard, so a process not marked as the
        // provider process skips all of this class's work.
        if (!m_isProviderProcess) {
            return;
        }

        Log.i("INFO", "Platform ASPApplication2 ::onCreate start");

        // A user who is not the device owner gets only the receiver reset, so the package's
        // managed receivers fall back to their manifest state and none of the services below are
        // created.
        if (!MUMUtils.isOwnner(this)) {
            Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");
            resetApplicationReceivers();
        } else {
            final long startTimeMs = System.currentTimeMillis();

            // The persisted home flag is written by the first goHome; on every later launch the
            // managed receivers are enabled again, and until then they stay at their manifest
            // default.
            if (wasHome()) {
                enableApplicationReceivers();
            } else {
                logger.debug("Resetting receivers because wasHome == false");
                resetApplicationReceivers();
            }

            // ServiceLocator must be initialized before anything tries to use it,
            // so don't do anything beyond this point which might get it.
            IASPApplication mockCtx = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
            // Binds this object as IASPApplication only when no instance is registered under that
            // name yet, so an existing binding is not replaced.
            if (mockCtx == null) {
                ServiceLocator.bind(this, IASPApplication.class);
            }

            HeatManager.getInstance(this);

            CloudStorageBroadcastManager.getInstance(this);

            AspLogLevels.loadLogLevels(this);

            setupNotificationCanceler();

            getExternalFilesDir(null);

            // Both flags come from the smallest screen width in dp: for example 600 gives tablet,
            // 360 gives phone, and 540 gives neither.
            IS_TABLET = getResources().getConfiguration().smallestScreenWidthDp >= 580;
            IS_PHONE = getResources().getConfiguration().smallestScreenWidthDp < 480;

            HAS_SOFTKEY = !ViewConfiguration.get(this).hasPermanentMenuKey();

            IS_WHITE_THEME_MODEL = true;
            ServiceLocatorSLPF.bind(this, IASPApplication2.class);

            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Uses the large-heap memory class in megabytes, which getMemoryClass returns later.
            memoryClass = activityManager.getLargeMemoryClass();

            if (CloudGatewaySignInUtils.getInstance(this).isPlatformEnabled()) {
                // The provider call is made only when the platform reports itself enabled;
                // otherwise it is skipped and only a warning is logged.
                getContentResolver().call(ASPMediaStore.CallMethods.CONTENT_URI, "", null, null);
                Log.e(TAG, "the samsunglink platform is enabled");
            } else {
                Log.w(TAG, "the samsunglink platform is not enabled, ignore dummy call");
            }

            // The steps inside this try run in order and any exception aborts the rest of onCreate
            // through the return below, leaving isAppInitDone false and the cached file scheduler
            // and null-device check unstarted.
            try {
                ServiceLocatorSLPF.bind(new MflNotificationManager(), MflNotificationManager.class);
                MFLStorageManagerSLPF sm = new MFLStorageManagerSLPF(getApplicationContext());
                ServiceLocatorSLPF.bind(sm, MFLStorageManagerSLPF.class);
                FileTransferManager ftm = FileTransferManagerSingleton.getInstance(this);
                // Leftover transfer cache files are removed before the main service starts, so a
                // new session does not begin with stale partial files.
                ftm.cleanupCacheFiles();

                startService(new Intent(this, CloudManagerMainService.class));
                ServiceLocatorSLPF.bind(new MediaStreamingProxyServer(this), MediaStreamingProxyServer.class);
                registerActivityLifecycleCallbacks(this);

                // only pick the digits of the version
                if (StringUtils.contains(appVersion, " ")) {
                    int indexOfSpace = StringUtils.indexOf(appVersion, " ");
                    appVersion = StringUtils.substring(appVersion, 0, indexOfSpace);
                }

                SharedPreferences setDevicePref = getSharedPreferences(SET_DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
                // Restores the local device sequence saved under "setds", or an empty string when
                // none was stored; onActivityResumed reloads it the same way.
                setLocalDeviceSeq(setDevicePref.getString("setds", ""));

                DataModelSLPF dataModel = DataModelSLPF.getInstance();
                // checkIfVersionChanged also saves the current version name, so this is true only
                // on the first launch after an install, an update or a master reset, or when the
                // check fails.
                NEED_TO_GET_PLUGIN_FROM_LOCAL = checkIfVersionChanged(setDevicePref);
                if (NEED_TO_GET_PLUGIN_FROM_LOCAL == true) {
                    File cloudpluginDir = getDir("cloudplugins", MODE_PRIVATE);
                    boolean exists = cloudpluginDir.exists();
                    Log.i(TAG, "onCreate(), cloudpluginDir exists? = " + exists);
                    if (exists == true) {
                        // When the version changed, previously downloaded cloud plug-ins are wiped
                        // so they are taken from the app's local copy again; the directory is only
                        // emptied, not removed.
                        FileUtils.cleanDirectory(cloudpluginDir);
                    }
                }

                logger.trace("::onCreate() create LocalDeviceMetadataSyncManager with local device:{}", dataModel.getLocalDevice());
                Log.i("INFO", "Platform ASPApplication2 ::onCreate ending...");
                // Created last in this block because it needs the data model's local device, which
                // is logged just above.
                ServiceLocatorSLPF.bind(new LocalDeviceMetadataSyncManager(this, dataModel.getLocalDevice()), LocalDeviceMetadataSyncManager.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            logger.info("::onCreate: ASPApplication onCreate() DONE: {}ms", System.currentTimeMillis() - startTimeMs);

            isAppInitDone = true;

            CachedFileCheckService.startScheduler();

            // Only the cloud manager build (not the gateway) sets this popup flag to true on every
            // launch, writing it synchronously with commit, and creates the safe-lock manager.
            if (IS_CLOUD_GATEWAY == false) {
                SharedPreferences pref = getSharedPreferences(Name_bShouldCloudSelectionPopupDisplayedAutomatically, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(Key_bShouldCloudSelectionPopupDisplayedAutomatically, true);
                editor.commit();

                SafeLockManager.getInstance(getApplicationContext());
            }

            startNullDeviceCheck();
        }

    }

    /**
     * Waits 4567 ms on the main looper and then hands the device status check to the cached
     * executor, so the check itself never runs on the main thread; a failure to submit is only
     * printed.
     */
    private void startNullDeviceCheck() {
        Handler some = new Handler(getMainLooper());
        some.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CachedExecutorService.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            CloudStorageSyncManager
                                    .checkNoDeviceStatus();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 4567);

    }

    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Sets a fixed platform version string of "0.9"; until it is called, getPlatformVersion
     * returns the initial "0".
     */
    private void setPlatformVersion() {
        platformVersion = "0.9";
    }

    /**
     * Cancels every notification this app has posted, then registers a canceler for crash
     * notifications; a failure to cancel is logged and registration still goes ahead.
     */
    private void setupNotificationCanceler() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            Log.d(TAG, "setupNotificationCanceler - Exception : " + e);
        }

        CrashNotificationCanceler crashNotificationCanceler = new CrashNotificationCanceler(notificationManager);
        crashNotificationCanceler.register();
    }

    /**
     * Order matters in this method: transfers and sync stop and the synchronous reset broadcast
     * goes out before any data is wiped; preferences are cleared before the reset flag is written,
     * so the flag survives; the completion broadcast is sent last.
     */
    @Override
    public void masterReset() {
        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::masterReset:ASPApplication master reset called");
        }

        // Clearing this lets the next goHome redo its full start-up, since the receivers, services
        // and sign-in are reset below.
        mWasHomeThisRun = false;

        try {
            FileTransferManager ftm = FileTransferManagerSingleton.getInstance(this);
            // cancel the whole session
            ftm.cancelAll(true);

            // clear the file transfer session cache
            ftm.getRetryCache().evictAll();
            // Runs after cancelAll so no session is still running while its saved records and
            // provider rows are being removed.
            ftm.removeAllSaveFileSessions();
            // erase all the session records in filetransfer table
            getContentResolver().delete(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, null);
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::masterReset:Trouble cancelling FileTransferManager tasks", e);
            }
        }

        // CloudSync: stop the SyncManager.
        SyncManager.getInstance(this).stop(null);

        // sendBroadcastSync runs every registered receiver before it returns, so listeners finish
        // their own reset before the web data, caches and preferences below are wiped.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(BROADCAST_MASTER_RESET));

        // wipe the web data
        try {
            WebViewDatabase wvdb = WebViewDatabase.getInstance(this);
            wvdb.clearFormData();
            wvdb.clearHttpAuthUsernamePassword();
            wvdb.clearUsernamePassword();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::masterReset:Trouble clearing webview database", e);
            }
        }

        try {
            HttpHelper.getInstance().clearCookies();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::masterReset:Trouble clearing http cookies", e);
            }
        }

        // Each wipe step catches its own exceptions, so one failing step does not stop the ones
        // after it.
        clearCaches();

        // Sets the managed receivers back to their manifest default, which undoes what goHome
        // enabled.
        resetApplicationReceivers();

        try {
            UserPortalManager.getInstance(getApplicationContext()).deleteUserDeviceListCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AccessManager accessManager = AccessManager.getInstance(this);

            // Resets the stored credential and then clears and commits the local device's peer id;
            // any failure in these steps is logged as one error.
            accessManager.resetAccessCredential();
            Log.i(TAG, "resetAccessCredential called by masterReset");

            // clear out the local device's peer id and commit it
            DataModelSLPF dataModel = DataModelSLPF.getInstance();
            final DeviceSLPF localDevice = dataModel.getLocalDevice();
            localDevice.setPeerId(null);
            localDevice.commitChanges();

        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::masterReset:failed to reset access manager.");
            }
        }

        // The reset flag written below is stored after this clear, so it is the only value left in
        // the main preference file.
        clearAllSharedPreferences();
        // the version that onCreate compares is cleared with them: the cloud plug-ins come from the app's own list again,
        // as after an install (the storage providers were reset above)
        NEED_TO_GET_PLUGIN_FROM_LOCAL = checkIfVersionChanged(getSharedPreferences(SET_DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE));
        DataModelSLPF.UnknownPeerIdBlacklist.getInstance(this).onMasterReset();

        // The "mreset" flag in the main preference file records that this reset was started by the
        // user.
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_KEY_MASTER_RESET_BY_USER, true);
        editor.commit();

        // The cloud manager build terminates any bound streaming proxy and binds a new unstarted
        // instance; goHome starts it again later.
        if (IS_CLOUD_GATEWAY == false) {
            MediaStreamingProxyServer mediaStreamingProxy = ServiceLocatorSLPF.get(MediaStreamingProxyServer.class);
            if (null != mediaStreamingProxy) {
                Log.d(TAG, "terminating MediaStreamingProxyServer...");
                mediaStreamingProxy.terminate();
            }
            ServiceLocatorSLPF.bind(new MediaStreamingProxyServer(this), MediaStreamingProxyServer.class);
        }

        startService(new Intent(getApplicationContext(), CloudManagerMainService.class));

        // Tells listeners through a local broadcast that the user is now signed out; this one is
        // asynchronous, unlike the start and completion broadcasts.
        Intent i = new Intent("com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
        i.putExtra("CloudGatewaySignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(BROADCAST_MASTER_RESET_COMPLETE));

        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::masterReset:ASPApplication master reset finished - shutting down");
        }
    }

    @Override
    public void clearCaches() {
        try {
            AspThumbnailCache cache = AspThumbnailCache.getInstance(this);
            cache.clearCache();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::clearCaches:Trouble clearing AspThumbnailCache", e);
            }
        }
    }

    /**
     * Push preferences are kept while an account is registered, and "ntsSettings" is cleared only
     * when isScsUsed is true. The device file goes last and holds both "setds" and the saved
     * version name.
     */
    private void clearAllSharedPreferences() {
        clearSharedPreferences(PREFERENCES_NAME);
        clearSharedPreferences("UploaderSetting");
        clearSharedPreferences("cloudStorageTypes");
        clearSharedPreferences("asp_device_pref_15");
        // PUSH preferences are kept while a samsung account is registered
        if (TextUtils.isEmpty(AccountUtil.getRegisteredSamsungAccount(this))) {
            Log.d(TAG, "::No samsung account - clearSharedPrefernece PUSH");
            clearSharedPreferences("asp_push_pref_15");
        } else {
            Log.d(TAG, "::Has samsung account - do not clearSharedPrefernece PUSH");
        }
        if (IASPApplication.isScsUsed()) {
            clearSharedPreferences("ntsSettings");
        }

        clearSharedPreferences(SET_DEVICE_PREFERENCES_NAME);
    }

    private void clearSharedPreferences(String preferenceCategory) {
        try {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after, such as the version check in masterReset, already
            // sees the cleared file.
            getSharedPreferences(preferenceCategory, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::clearSharedPreferences:Trouble clearing preferences for " + preferenceCategory, e);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity pausedActivity) {
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityPaused: activity is - " + pausedActivity);
        }
        // Pausing always clears the current activity, so between a pause and the next resume
        // getCurrentActivity returns null.
        mCurrentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity resumedActivity) {
        if (!m_isProviderProcess) {
            return;
        }

        if (!MUMUtils.isOwnner(this)) {
            Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");
        } else {
            // The resumed activity is tracked only for the owner user; for anyone else
            // mCurrentActivity keeps whatever value it had.
            mCurrentActivity = resumedActivity;

            SharedPreferences setDevicePref = getSharedPreferences(SET_DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
            setLocalDeviceSeq(setDevicePref.getString("setds", ""));

            // Returning to the UI cancels any pending security-logout checker started by uiExit or
            // checkForSecurityLogout.
            if (checkerHandle != null) {
                checkerHandle.cancel(true);
                checkerHandle = null;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState) {
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityCreated: activity is - " + createdActivity);
        }
        // Paired with the decrement in onActivityDestroyed; both skip counting when the provider
        // process guard fails.
        activityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity destroyedActivity) {
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityDestroyed: activity is - " + destroyedActivity);
        }
        activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity savedActivity, Bundle outState) {
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivitySaveInstanceState: activity is - " + savedActivity);
        }
    }

    @Override
    public void onActivityStarted(Activity startedActivity) {
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityStarted: activity is - " + startedActivity);
        }
    }

    @Override
    public void onActivityStopped(Activity stoppedActivity) {
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityStopped: activity is - " + stoppedActivity);
        }

        if (!MUMUtils.isOwnner(this)) {
            Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if (!m_isProviderProcess) {
            return;
        }

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onConfigurationChanged: (old)" + mOldConfig);
            Log.d(TAG, "::onConfigurationChanged: (new)" + newConfiguration);
        }

        // Taken on the first change (no earlier configuration stored) or when the locale bit
        // differs between the old and new configuration; this branch only logs.
        if (mOldConfig == null || (ActivityInfo.CONFIG_LOCALE == (newConfiguration.diff(mOldConfig) & ActivityInfo.CONFIG_LOCALE))) {
            if (LOG_LEVEL.canLog(Log.DEBUG)) {
                Log.d(TAG, "::onConfigurationChanged: locale changed or previous status is empty");
            }
        }

        // A copy is stored so the next diff compares against the values as they are now.
        mOldConfig = new Configuration(newConfiguration);
    }

    @Override
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void uiExit() {
        // Resets the UI context, then starts the security-logout checker right away in UI-exit
        // mode.
        UIContext.getInstance().reset();

        DataModelSLPF dataModel = DataModelSLPF.getInstance();
        checkForSecurityLogout(dataModel, true);

        mIsDebugMode = false;

        // Only the gateway build deletes its private external files directory on UI exit.
        if (IS_CLOUD_GATEWAY) {
            File storageDir = getExternalFilesDir(null);
            AspFileUtilsSLPF.deletePrivateFile(storageDir);
        }
    }

    @Override
    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    @Override
    public void setDebugMode(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
    }

    @Override
    public String getStringChinaFriendly(int resourceId) {
        // if the China CSC flag was never stored, decide it from the sales code region
        SharedPreferences pref = getSharedPreferences();
        boolean isChina = pref.getBoolean("chinaCSC", false);

        boolean wasSetPreviously = pref.contains("chinaCSC");
        if (!wasSetPreviously) {
            String regionCode = UtilityPluginSLPF.getSalesCodeRegion();
            if (true == "cn".equalsIgnoreCase(regionCode)) {
                isChina = true;
            } else {
                isChina = false;
            }
        }
        String result = getString(resourceId);

        // Example: with the flag set, a string containing "Wi-Fi" reads "WLAN" and the .com link
        // host becomes the .cn host.
        if (isChina) {
            result = StringUtils.replace(result, "Wi-Fi", "WLAN");
            result = StringUtils.replace(result, "link.samsung.com", "link.samsung.cn");
        }
        return result;
    }

    @Override
    public String getStringChinaFriendly(int resourceId, Object... formatArgs) {
        SharedPreferences pref = getSharedPreferences();
        // This overload reads only the stored flag, with a default of false, and does not fall
        // back to the sales region.
        boolean isChina = pref.getBoolean("chinaCSC", false);

        String result = getString(resourceId, formatArgs);

        if (isChina) {
            result = StringUtils.replace(result, "Wi-Fi", "WLAN");
            result = StringUtils.replace(result, "link.samsung.com", "link.samsung.cn");
        }
        return result;
    }

    @Override
    public String getLocalDeviceSeq() {
        return localDeviceSeq;
    }

    @Override
    public void setLocalDeviceSeq(String seq) {
        localDeviceSeq = seq;
    }

    /**
     * Marks the push user as valid and then makes sure push registration is in place; called from
     * goHome.
     */
    private void initializeApp() {

        // Push
        PreferencesUtil.setValidUser(this, true);
        PCloudHandler handler = new PCloudHandler(this);
        handler.ensureRegistration(this);
    }

    @Override
    public void goHome() {

        if (!m_isProviderProcess) {
            return;
        }

        try {
            // Calling from a background thread throws IllegalStateException to the caller; the
            // catch handles only NoSuchMethodError and does not stop that exception.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalStateException("Only call goHome() on the main thread.s");
            }
        } catch (NoSuchMethodError err) {
            Log.e(TAG, "ASPApplication exception", err);
        }

        // Once this run has been home, further calls return at once until masterReset clears the
        // flag.
        if (mWasHomeThisRun) {
            return;
        }
        mWasHomeThisRun = true;

        final BroadcastReceiverManager broadcastManager = BroadcastReceiverManager.getInstance(this);
        try {
            broadcastManager.initTelephonyManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The network receiver from the broadcast manager is registered for its network intent
        // filter on each first goHome of a run.
        registerReceiver(broadcastManager.getBroadcastReceiver(), broadcastManager.getNetworkIntentFilter());

        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean wasHome = pref.getBoolean(WAS_HOME_PREF_KEY, false);
        // The persisted home flag is written only the first time, with commit; from then on
        // onCreate enables the receivers at start-up through wasHome.
        if (!wasHome) {
            // record the fact that we've been home.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(WAS_HOME_PREF_KEY, true);
            editor.commit();

            enableApplicationReceivers();
        }

        initializeApp();
        startService(new Intent(this, CloudManagerMainService.class));

        // Only the cloud manager build starts the streaming proxy, and only if one has been bound.
        if (IS_CLOUD_GATEWAY == false) {
            MediaStreamingProxyServer mediaStreamingProxy = ServiceLocatorSLPF.get(MediaStreamingProxyServer.class);
            if (null != mediaStreamingProxy) {
                Log.d(TAG, "calling start on MediaStreamingProxyServer...");
                mediaStreamingProxy.start();
            }
        }

        // startup the SyncManager.
        Log.d(TAG, "start up  SyncManager...");
        // The sync manager is started with the main service's on-create intent.
        SyncManager.getInstance(this).start(new Intent(CloudManagerMainService.SERVICE_ON_CREATE_INTENT));
        Log.d(TAG, "end up  SyncManager...");

        // let other components know that the application is now entering the home state
        final Intent goHomeIntent = new Intent(BROADCAST_GO_HOME);
        goHomeIntent.putExtra("REFRESH_FROM_KEY", 7);
        // Sent asynchronously, so listeners handle the home transition after this method returns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(goHomeIntent);
    }

    @Override
    public String getGUID() {
        AuthInfoSLPF authInfo = AccessManager.getInstance(this).hasAuthInfo();
        // Returns null when the access manager has no auth info.
        return authInfo != null ? authInfo.getUserID() : null;
    }

    @Override
    public boolean wasHome() {
        // Reads the flag goHome writes into the main preference file; false until the first goHome
        // and again after a master reset clears that file.
        SharedPreferences pref = getSharedPreferences();
        return pref.getBoolean(WAS_HOME_PREF_KEY, false);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isNScreenSupport() {
        return false;
    }

    /**
     * Initialised to true and, in this class, only set to true again by checkProviderPID; every
     * lifecycle guard reads it.
     */
    public boolean m_isProviderProcess = true;

    /**
     * Starts the checker in non-UI-exit mode, with its first run after 6 seconds.
     */
    public void checkForSecurityLogout() {
        final DataModelSLPF dataModel = DataModelSLPF.getInstance();
        checkForSecurityLogout(dataModel, false);
    }

    // large memory class reported by the ActivityManager
    private int memoryClass;

    @Override
    public int getMemoryClass() {
        return memoryClass;
    }

    /**
     * A single-thread scheduler owned by this object, used only for the security-logout checker.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Shared by checkForSecurityLogout, the checker itself and onActivityResumed; whichever clears
     * it last stops the repeating task.
     */
    private ScheduledFuture<?> checkerHandle = null;

    /**
     * Schedules the checker at a fixed rate of 600 seconds, after cancelling any earlier one, so
     * at most one checker is tracked by checkerHandle at a time.
     */
    public void checkForSecurityLogout(final DataModelSLPF model, final boolean isUiExit) {
        final Runnable checker = new Runnable() {
            // Starts as isUiExit, so only a UI-exit checker waits for transfers; the flag is
            // cleared once no transfer is found.
            private boolean isReadyForOut = isUiExit;

            @Override
            public void run() {
                if (isReadyForOut) {
                    // Looks only at devices of physical type SPC; the checker stays pending while
                    // any of them has a file transfer in progress.
                    List<DeviceSLPF> devices = model.getDevicesByPhysicalType(CloudGatewayDevicePhysicalType.SPC);
                    boolean isTransfer = false;
                    if (devices != null) {
                        FileTransferManager fm = FileTransferManagerSingleton.getInstance(IASPApplication2.this);
                        for (DeviceSLPF device : devices) {
                            if (fm.isTransferInProgressForDevice(device)) {
                                isTransfer = true;
                            }
                        }
                    }
                    if (!isTransfer) {
                        isReadyForOut = false;
                    } else {
                        // A transfer is still running, so this run ends without cancelling and the
                        // check repeats 600 seconds later.
                        return;
                    }
                }
                // Reached right away in non-UI-exit mode, or once transfers are done in UI-exit
                // mode, and stops the repeating task.
                if (checkerHandle != null) {
                    checkerHandle.cancel(true);
                    checkerHandle = null;
                }
            }
        };
        if (checkerHandle != null) {
            checkerHandle.cancel(true);
            checkerHandle = null;
        }
        // Example: uiExit passes true, so the first check runs at 0 seconds;
        // checkForSecurityLogout() passes false, so it runs after 6 seconds and then cancels
        // itself.
        checkerHandle = scheduler.scheduleAtFixedRate(checker, isUiExit ? 0 : 6, 600, TimeUnit.SECONDS);
    }

    /**
     * A receiver whose manifest meta-data contains this key is left alone by the enable and reset
     * calls below.
     */
    private static final String DONT_MANAGE_RECEIVER = "com.bridatix.asp.ASPApplication.DONT_MANAGE_RECEIVER";

    private void enableApplicationReceivers() {
        setApplicationReceiversEnabledState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    private void resetApplicationReceivers() {
        // COMPONENT_ENABLED_STATE_DEFAULT returns each managed receiver to the enabled state
        // declared in its manifest, rather than forcing it off.
        setApplicationReceiversEnabledState(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    private void setApplicationReceiversEnabledState(int receiverState) {
        logger.info("::setApplicationReceiversEnabledState: entered with state = {}", receiverState);
        PackageManager pm = getPackageManager();
        // receivers carrying the DONT_MANAGE_RECEIVER meta-data keep their enabled state
        PackageInfo packageInfo = null;
        try {
            // GET_DISABLED_COMPONENTS is needed so that receivers currently disabled are listed
            // too and can be switched back on.
            packageInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to find our app's package: {}", getPackageName());
        }
        if (packageInfo != null && packageInfo.receivers != null) {
            for (ActivityInfo ai : packageInfo.receivers) {
                if (shouldManageReceiverEnabledState(ai)) {
                    ComponentName cn = new ComponentName(this, ai.name);
                    // DONT_KILL_APP keeps the running process alive while component states change.
                    pm.setComponentEnabledSetting(cn, receiverState, PackageManager.DONT_KILL_APP);
                }
            }
        } else {
            logger.error("::setApplicationReceiversEnabledState: Quitting without setting enabled state. No receivers found.");
        }
    }

    private boolean shouldManageReceiverEnabledState(ActivityInfo ai) {
        // A receiver with no meta-data at all is managed; only the presence of the key matters,
        // not its value.
        boolean manage = ai.metaData == null || !ai.metaData.containsKey(DONT_MANAGE_RECEIVER);
        return manage;
    }

    @Override
    public int getActivityCount() {
        return activityCount;
    }

    private static final String PLATFORM_VERSION_FILENAME = "platformVersion.txt";

    /**
     * Reads the whole asset in 1024-byte chunks and decodes it as UTF-8; any failure, such as a
     * missing asset, is printed and null is returned.
     */
    public String getContentOfFileInAsset(String filename) {
        String fileContent = null;
        try {
            Log.v(TAG, "::getFileContentFromAsset: filename : " + filename);
            InputStream ins = this.getAssets().open(filename);
            int size = 1024;
            byte[] buf = new byte[size];
            int readCnt = 0;
            ByteArrayOutputStream outString = new ByteArrayOutputStream();
            while ((readCnt = ins.read(buf)) != -1) {
                outString.write(buf, 0, readCnt);
            }
            fileContent = new String(outString.toByteArray(), "UTF-8");
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::getFileContentFromAsset:[file content] : \n" + fileContent);
            }
            ins.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileContent;

    }

    @Override
    public String getPlatformHash() {
        return null;
    }

    @Override
    public String getVersionHash() {
        return null;
    }

    @Override
    public boolean isLockSettingEnabled() {
        return false;
    }

    @Override
    @Deprecated
    public void showDialog(Dialog dialog) {
    }

    @Override
    @Deprecated
    public void showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener) {
    }

    @Override
    @Deprecated
    public void dismissDialog(Dialog dialog) {
    }

    @Override
    public void setInstalledPlatformVersion() {
    }

    /**
     * Builds a local intent with the fixed platform-to-application action and the command in the
     * "COMMAND" extra; pass it to sendIntentFromPlatformToApplication.
     */
    public static Intent makeIntentFromPlatformToApplication(String sztCommand) {

        Intent objIntent = new Intent("TO_APPLICATION_FROM_PLATFORM_API");
        objIntent.putExtra("COMMAND", sztCommand);

        return objIntent;
    }

    public static void sendIntentFromPlatformToApplication(Intent objIntent) {

        // When no instance has been bound yet, the intent is dropped without any error.
        IASPApplication2 objIASPApplication2 = ServiceLocatorSLPF.get(IASPApplication2.class);
        if (objIASPApplication2 != null) {
            LocalBroadcastManager.getInstance(objIASPApplication2.getApplicationContext()).sendBroadcast(objIntent);
        }

    }

    // Data Network Setting
    public static boolean sUseDataNetworkTmp = false;

    /**
     * Returns true only when the temporary data-network override is off, "RET_ENABLE_BOOLEAN"
     * (default true) is on, mobile data is available and Wi-Fi is not connected; for example data
     * up and Wi-Fi down gives true, and both up gives false.
     */
    public static boolean checkNeedWifiOnlyBlock() {

        boolean bRet = false;
        if (false == sUseDataNetworkTmp) {
            // Relies on the instance the constructor binds in ServiceLocatorSLPF.
            bRet = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getBoolean("RET_ENABLE_BOOLEAN", true);
            if (true == bRet) {
                if (true == NetworkUtilSLPF.isDataNetworkAvailable()) {
                    if (false == NetworkUtilSLPF.isWiFiConnected()) {
                        bRet = true;
                    } else {
                        bRet = false;
                    }
                } else {
                    bRet = false;
                }
            }

            Log.i("INFO", "checkNeedWifiOnlyBlock " + bRet);
        }
        return bRet;
    }

    /**
     * Compares the package's versionName with the "APP_VERSION_NAME" stored in the given
     * preferences, where a missing value reads as "0", and stores the new name when they differ.
     * Example: first launch of "1.2.3" gives "0" against "1.2.3", so true; the next launch gives
     * false. Any exception returns true.
     */
    private boolean checkIfVersionChanged(SharedPreferences prefs_param) {
        boolean versionChanged = false;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            String curVersionName = pInfo.versionName;
            String prevVersionName = prefs_param.getString("APP_VERSION_NAME", "0");
            Log.d(TAG, "IASPApplication2::checkIfVersionChanged(), curVersionName = " + curVersionName + ", prevVersionName = " + prevVersionName);

            if (prevVersionName.equals(curVersionName) == false) {
                versionChanged = true;
                SharedPreferences.Editor editor = prefs_param.edit();
                editor.putString("APP_VERSION_NAME", curVersionName);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        Log.d(TAG, "IASPApplication2::checkIfVersionChanged() will return " + versionChanged);
        return versionChanged;
    }

}
