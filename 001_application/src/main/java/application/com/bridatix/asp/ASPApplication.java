/*
 * Sets up the app process: it checks that the user is the device owner and that the cloud platform
 * is enabled, then records version data, clears old notifications, sets the state of the app's
 * receivers, and binds shared services (data model, image cache, storage, analytics, broadcast
 * manager) into ServiceLocator before it starts the aggregator service. It registers itself for
 * every activity lifecycle callback, so it tracks the resumed activity and a live activity count,
 * and on each owner resume it checks the sign-in state. A signed-out state triggers masterReset
 * and, for most screens, a jump to LoginActivity. masterReset clears cookies, caches, receiver
 * states and preferences in a fixed order, keeping one user choice, and then hands over to the
 * base reset. Other methods answer version, device and string queries, create a DialogManager when
 * first needed for dialogs, and trim the image cache under memory pressure.
 */
package application.com.bridatix.asp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.AttachmentActivity;
import application.com.bridatix.asp.ui.LoginActivity;
import application.com.bridatix.asp.ui.MobileChargesNotificationActivity;
import application.com.bridatix.asp.ui.ShareViaSupportActivity;
import application.com.bridatix.asp.ui.UpgradeActivity;
import application.com.bridatix.asp.util.DialogManager;
import application.com.bridatix.asp.util.ImageCache;
import application.com.bridatix.asp.util.UiUtils;
import application.com.bridatix.asp.util.UpgradeManager;
import application.com.bridatix.asp.util.VersionLogger;
import application.com.sec.pcw.analytics.AnalyticsUploaderSetting;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.squareup.otto.Bus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.util.AspFileUtilsSLPF;
import platform.com.bridatix.asp.util.UtilityPluginSLPF;

import uicommon.com.bridatix.asp.AuthInfoHelper;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.IPCNotificationMiniPlayer;
import uicommon.com.bridatix.asp.IPlayerController;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.datamodel.NTSSettings;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import uicommon.com.bridatix.asp.util.CrashNotificationCanceler;
import uicommon.com.bridatix.asp.util.HttpHelper;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MFLStorageManager;
import uicommon.com.bridatix.asp.util.MUMUtils;

/**
 * Each lifecycle callback either calls the base implementation and then does its own work, or, for
 * created, destroyed, paused and resumed, goes through a do* helper inside a try block, so an
 * exception there is printed and never reaches the framework.
 */
public class ASPApplication extends IASPApplication2 {

    private static final Logger logger = LoggerFactory.getLogger(ASPApplication.class);

    public static final boolean PRODUCTION_BUILD = false;
    public static final boolean UPDATE_ENABLED = true;

    private static final boolean bugSenseEnable = false;

    public static final boolean isD2DSupport = false;

    // This is an additional variable to further determine logging.
    // Log level is stored in aspLogLevels so that it can be read by classes other than IASPApplication
    // but all code should use LOG_LEVEL instead of aspLogLevels.LOGLEVEL_GENERAL
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * getTargetPackageName returns one of these two: the UI package while isOneAPK is true, the
     * platform package otherwise.
     */
    public static final String PLATFORM_PACKAGE_NAME = "com.samsung.android.sdk.slinkcloud";
    public static final String UI_PACKAGE_NAME = "com.samsung.android.cloudmanager";

    private static final String platformPackageName = "com.samsung.android.sdk.slinkcloud";
    /**
     * Filled from the "setds" key of the SET_DEVICE_PREFERENCES_NAME file on each owner resume; it
     * stays empty until then.
     */
    private String localDeviceSeq = "";

    /**
     * Static count of activities created and not yet destroyed, changed only by doActivityCreated
     * and doActivityDestroyed, so it is shared by the whole process.
     */
    private static int activityCount = 0;

    /**
     * Main preference file: getSharedPreferences() with no arguments opens this file, so GUID, the
     * was-home flag, chinaCSC and the master-reset flag all live here.
     */
    public static final String PREFERENCES_NAME = "asp_pref_15";

    /**
     * masterReset sets this key to true after the preferences are cleared, so it survives the
     * reset along with the mobile charges choice.
     */
    public static final String PREFERENCES_KEY_MASTER_RESET_BY_USER = "mreset";

    /**
     * Action of the local broadcast that goHome sends; it is built from this class's name.
     */
    public static final String BROADCAST_GO_HOME = ASPApplication.class.getName() + "_BROADCAST_GO_HOME";
    private static final String TAG = "mfl_ASPApplication";
    /**
     * The version strings start at "0". setVersion, setVersionHash and setInstalledPlatformVersion
     * overwrite them in onCreate, so they stay "0" when onCreate returns early for a guest or a
     * disabled platform.
     */
    private String version = "0";
    private static int nVersionCode = 0;
    private String versionHash = "0";
    private String platformVersion = "0";
    private String platformHash = "0";
    /**
     * Stays true unless onCreate finds the platform disabled, which switches getTargetPackageName
     * to the platform package.
     */
    private static boolean isOneAPK = true;

    /**
     * Large memory class from ActivityManager, in megabytes; it stays 0 if onCreate returns before
     * that step.
     */
    private int memoryClass;

    public static final String VERIFICATION_TAG = "VerificationLog";

    /**
     * VERSION_FILENAME and PLATFORM_HASH_FILENAME are read from the platform package's assets,
     * VERSION_HASH_FILENAME from this app's own assets; only the first line of each is used.
     */
    private static final String VERSION_FILENAME = "version.txt";
    private static final String VERSION_HASH_FILENAME = "uiappVersion.txt";
    private static final String PLATFORM_HASH_FILENAME = "platformVersion.txt";

    public static final String LEGACY_PUSH_PREFERENCE = "asp_push_pref_15";

    public static final String SET_DEVICE_PREFERENCES_NAME = "asp_set_15";

    public static final String SLINK_FEATURE = "com.sec.feature.samsunglinkplatform";

    public static String SSTREAM_LANDING_CONTENT = null;
    /**
     * Looked up by reflection on WindowManager.LayoutParams, with null passed as the default value
     * for the lookup.
     */
    public static final Integer PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION = ReflectionUtils.getConstant(
        WindowManager.LayoutParams.class, "PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION", (Integer) null
    );

    /**
     * Set when anything in onCreate throws after the owner and platform checks; setup then stops
     * at the step that failed.
     */
    public static boolean bWrongVersionDisable = false;
    public static int nUnknownExceptionCounter = 0;
    public static boolean ENABLE_FAST_SCROLL = false;
    /**
     * Created by the first getEventBus call and shared by all callers after that.
     */
    private static Bus eventBus;

    // Any message clears the pending SStream landing content
    public static Handler sstreamHandler = new Handler() {
        // Built with no Looper argument, so messages run on the looper of the thread that runs
        // this class's static initializer.
        @Override
        public void handleMessage(Message msg) {
            ASPApplication.SSTREAM_LANDING_CONTENT = null;
            // Also drops any further queued messages with what 0, so one clear serves all of them.
            ASPApplication.sstreamHandler.removeMessages(0);
        }
    };

    /**
     * Manifest meta-data key: a receiver that declares it is skipped by
     * setApplicationReceiversEnabledState, so its enabled state is never changed here.
     */
    private static final String DONT_MANAGE_RECEIVER = "application.com.mfluent.asp.ASPApplication.DONT_MANAGE_RECEIVER";

    /**
     * The activity the owner last resumed. It is cleared on pause, so it is null while no activity
     * is in front.
     */
    private Activity mCurrentActivity;

    private boolean mIsDebugMode;
    /**
     * Created by showDialog or dismissDialog when first needed and dropped by uiExit; pause,
     * resume and locale changes use it only when it exists.
     */
    private DialogManager mDialogManager;
    /**
     * Copy of the last configuration seen, compared in onConfigurationChanged to find which fields
     * changed; it stays null if onCreate returned early.
     */
    private Configuration mOldConfig;

    public ASPApplication() {
        // Binds the instance to ServiceLocator as soon as it is constructed, before onCreate runs;
        // onCreate binds it again.
        ServiceLocator.bind(this, ASPApplication.class);
    }

    @Override
    public boolean hasSoftKey() {
        // The base call's result is not used; the answer is true only when the device has no
        // permanent menu key.
        super.hasSoftKey();
        return !ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    @Override
    public boolean isTablet() {
        super.isTablet();
        // A device counts as a tablet when its smallest screen width is at least 580 dp: 600 dp
        // gives true, 411 dp gives false.
        return getResources().getConfiguration().smallestScreenWidthDp >= 580;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // log app version info
            try {
                // The version is logged from the package info in its own try block, so a lookup
                // failure never stops startup.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                logger.info("::onCreate: PackageInfo versionName: {} versionCode: {}", pInfo.versionName, pInfo.versionCode);
            } catch (Exception e) {
                logger.info("::onCreate: Failed to get package info for logging version info");
            }

            // For a non-owner user nothing below is bound, started or registered.
            if (!MUMUtils.isOwnner(this)) {
                Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");

                return;
            }

            // A disabled platform also stops setup, and it clears isOneAPK so getTargetPackageName
            // points at the platform package.
            if (!CloudGatewaySignInUtils.getInstance(this).isPlatformEnabled()) {
                isOneAPK = false;
                Log.w(TAG, "Because the samsunglink platform is not enabled, and then exit the Samsung link.");
                return;
            }

            long startTimeMs = System.currentTimeMillis();
            // The was-home flag, which goHome sets on the first arrival at home, decides whether
            // managed receivers are forced on or returned to their manifest default.
            if (wasHome()) {
                enableApplicationReceivers();
            } else {
                logger.debug("Resetting receivers because wasHome == false");
                resetApplicationReceivers();
            }

            // Log levels are loaded from this context before the remote logging and version steps
            // run.
            AspLogLevels.loadLogLevels(this);


            setupRemoteLogging();
            setupNotificationCanceler();

            // maintain version number in wrapper
            setVersion();
            setVersionHash();
            setInstalledPlatformVersion();

            // Called for its side effect: Android creates the app's external files directory if it
            // is missing. uiExit later deletes a file under it.
            this.getExternalFilesDir(null);

            // A device between 480 and 579 dp is neither IS_TABLET nor IS_PHONE; for example, 540
            // dp sets both to false.
            IS_TABLET = getResources().getConfiguration().smallestScreenWidthDp >= 580;

            IS_PHONE = getResources().getConfiguration().smallestScreenWidthDp < 480;
            isOneAPK = true;

            // IS_WHITE_THEME_MODEL is only ever set to true here, when the model string matches
            // White_Theme_Model.
            if (White_Theme_Model.matcher(Build.MODEL).find()) {
                IS_WHITE_THEME_MODEL = true;
            }

            try {
                // Class.forName either returns a class or throws, so the flag becomes true when
                // the player class is in the build and keeps its prior value otherwise.
                IS_EMBEDDED_PLAYER_INSTALLED = null != Class.forName("player.bridatix.asp.ui.PlayerActivity");
            } catch (ClassNotFoundException e) {
                // no big deal.  IS_EMBEDDED_PLAYER_INSTALLED tells if the player is in the build at all.
            }

            // value() <= Log.DEBUG holds when the configured level is DEBUG or more verbose.
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::onCreate::isEmbeddedPlayerInstalled: " + IS_EMBEDDED_PLAYER_INSTALLED);
            }

            ServiceLocator.bind(this, ASPApplication.class);

            ServiceLocator.bind(new VersionLogger(), VersionLogger.class);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            ServiceLocator.bind(localBroadcastManager, LocalBroadcastManager.class);

            AuthInfoHelper authInfoHelper = new AuthInfoHelper();
            ServiceLocator.bind(authInfoHelper, AuthInfoHelper.class);

            memoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
            // The cache budget is a quarter of the large memory class converted from megabytes to
            // bytes: a class of 256 gives 1024*1024*256/4 = 67,108,864.
            int cacheSize = 1024 * 1024 * memoryClass / 4;
            ImageCache imageCache = new ImageCache(cacheSize);
            ServiceLocator.bind(imageCache, ImageCache.class);

            // initInstance must run before the getInstance calls that follow.
            DataModel.initInstance(getApplicationContext());
            DataModel.getInstance().registerContentObserver();
            ServiceLocator.bind(DataModel.getInstance(), DataModel.class);

            ServiceLocator.bind(new MFLStorageManager(getApplicationContext()), MFLStorageManager.class);

            Log.i("INFO", "ServiceLocator.bind(analyticsUploaderSetting, AnalyticsUploaderSetting.class)");
            AnalyticsUploaderSetting analyticsUploaderSetting = new AnalyticsUploaderSetting(getApplicationContext());
            ServiceLocator.bind(analyticsUploaderSetting, AnalyticsUploaderSetting.class);
            // Log upload is turned on at every owner start.
            analyticsUploaderSetting.setLogAllow(true);

            // The aggregator service starts at every owner start; goHome starts it again the first
            // time the user reaches home.
            startService(new Intent(this, ContentAggregatorServiceClouds.class));
            // From here on this object gets every activity lifecycle callback, which drives
            // activityCount, mCurrentActivity and the sign-out check.
            registerActivityLifecycleCallbacks(this);

            ServiceLocator.bind(UpgradeManager.getInstance(), UpgradeManager.class);

            // initPlayer is attempted only when the player class was found above.
            if (IS_EMBEDDED_PLAYER_INSTALLED) {
                initPlayer();
            }

            // A copy is kept rather than the live object, so later diffs compare against the state
            // at this point.
            mOldConfig = new Configuration(getResources().getConfiguration());


            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::onCreate:ASPApplication onCreate() DONE: " + (System.currentTimeMillis() - startTimeMs) + "ms");
            }
        } catch (Exception e) {
            // Any failure in the steps above lands here: the remaining setup is skipped and
            // bWrongVersionDisable is set.
            e.printStackTrace();
            bWrongVersionDisable = true;
        }
    }

    /**
     * Scans the system feature list for SLINK_FEATURE and returns true on the first match; entries
     * with a null name, which Android uses for the OpenGL ES version entry, are skipped.
     */
    public static boolean isSLinkSystemFeatureAvailable(Context context) {
        boolean result = false;
        PackageManager manager = context.getPackageManager();
        FeatureInfo[] features = manager.getSystemAvailableFeatures();
        for (FeatureInfo f : features) {
            if (f.name != null) {
                if (f.name.equals(SLINK_FEATURE)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public static int getVersionCode() {
        return nVersionCode;
    }

    /**
     * Reads versionName into version, falling back to "2.1" when the package cannot be found, and
     * versionCode into the static nVersionCode; a failure in the second lookup goes to the outer
     * catch and leaves nVersionCode at 0.
     */
    private void setVersion() {
        try {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::setVersion: version file not found");
            }

            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
                version = packageInfo.versionName;
                Log.i(TAG, "::setVersion: version (PACKAGE): " + version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "::setVersion: package name not found");
                version = "2.1";
            }


            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (packageInfo != null) {
                Log.i(TAG, "::setVersion pcw version code=" + packageInfo.versionCode);
                nVersionCode = packageInfo.versionCode;
            }

        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::setVersion:problem reading version file");
            }
            e.printStackTrace();
        }
    }

    @Override
    public String getVersionHash() {
        return versionHash;
    }

    /**
     * Takes the first line of the uiappVersion asset, trimmed; versionHash stays "0" when the
     * asset is missing or its first line is null or blank. Closing the reader in finally also
     * closes the stream under it.
     */
    private void setVersionHash() {
        String line = "";
        InputStream i = null;
        BufferedReader r = null;
        try {
            i = getAssets().open(VERSION_HASH_FILENAME);
            r = new BufferedReader(new InputStreamReader(i, "UTF-8"));
            line = r.readLine();
            if (line != null && !isStringNullOrWhiteSpace(line)) {
                versionHash = line.trim();
            }

            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::setVersion: version (FILE): " + versionHash);
            }
        } catch (IOException ioe) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::setVersion:problem reading version file");
            }
            ioe.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getPlatformVersion() {
        return platformVersion;
    }

    @Override
    public String getPlatformHash() {
        return platformHash;
    }

    /**
     * Both values are reset to empty first, so after a missing platform package or a read failure
     * they read as "" rather than the initial "0"; a failure on the second file keeps
     * platformVersion and leaves platformHash empty.
     */
    @Override
    public void setInstalledPlatformVersion() {
        platformVersion = "";
        platformHash = "";

        BufferedReader r = null;
        try {
            Context pcwContext = null;
            try {
                // A context for the platform package is needed to open that package's assets
                // rather than this app's.
                pcwContext = this.createPackageContext(platformPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ERROR", "setInstalledPlatformVersion: Platform is not installed");
                return;
            }

            // read version and hash from the platform package's assets
            AssetManager am = pcwContext.getAssets();
            InputStream i = am.open(VERSION_FILENAME);
            r = new BufferedReader(new InputStreamReader(i, "UTF-8"));
            String line = r.readLine();
            if (line != null && !isStringNullOrWhiteSpace(line)) {
                platformVersion = line.trim();
            }
            i.close();

            i = am.open(PLATFORM_HASH_FILENAME);
            // This file is read with the platform's default charset, while the version file above
            // is read as UTF-8.
            r = new BufferedReader(new InputStreamReader(i));
            line = r.readLine();
            if (line != null && !isStringNullOrWhiteSpace(line)) {
                platformHash = line.trim();
            }

            i.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels every notification this app has posted, logging any failure, then registers a
     * CrashNotificationCanceler on the same NotificationManager.
     */
    private void setupNotificationCanceler() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nm.cancelAll();
        } catch (Exception e) {
            Log.d(TAG, "setupNotificationCanceler - Exception : " + e);
        }
        CrashNotificationCanceler crashNotificationCanceler = new CrashNotificationCanceler(nm);
        crashNotificationCanceler.register();
    }

    /**
     * When its AspLogLevels switch is on, each branch looks up the package version name; a failed
     * lookup is logged at ERROR level and does not stop onCreate.
     */
    private void setupRemoteLogging() {
        if (AspLogLevels.BUGSENSE_LOGGING) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = packageInfo.versionName;
            } catch (Exception e) {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::onCreate:Could not get application version");
                }
            }

        }

        if (AspLogLevels.SAVE_LOG_ON_CRASH) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = packageInfo.versionName;
            } catch (Exception e) {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::setupRemoteLogging:" + e.getMessage());
                }
            }
        }


    }

    @Override
    public void masterReset() {
        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::masterReset:ASPApplication master reset called");
        }
        try {
            HttpHelper.getInstance().clearCookies();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::masterReset:Trouble clearing http cookies", e);
            }
        }

        clearCaches();

        // put the application receivers back to their default state
        resetApplicationReceivers();

        // keep the mobile charges "do not show" choice across the reset
        boolean bObChargeCheck = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("do_not_show_mobile_charges_notification", false);
        // clearSharedPreferences uses apply, which empties the in-memory preferences at once, so
        // the puts that follow land on the cleared file and are not wiped by the pending write.
        clearAllSharedPreferences();
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("do_not_show_mobile_charges_notification", bObChargeCheck).commit();

        // getSharedPreferences() opens the same PREFERENCES_NAME file, so this flag is written
        // after the clear and survives it.
        SharedPreferences globalPrefs = getSharedPreferences();
        SharedPreferences.Editor prefsEditor = globalPrefs.edit();
        prefsEditor.putBoolean(PREFERENCES_KEY_MASTER_RESET_BY_USER, true);
        prefsEditor.commit();

        // Sort orders are reset for the all-devices entry and then for each device the model
        // lists.
        final IDataModel dataModel = DataModel.getInstance();
        dataModel.getAllDevicesDevice().resetSortOrder();
        for (IDevice device : dataModel.getDevices()) {
            device.resetSortOrder();
        }

        // the platform's reset: transfers cancelled, sync stopped, the credential reset, and the apps told of the
        // sign-out; it ends with the reset-complete broadcast, so it runs last
        super.masterReset();

        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::masterReset:ASPApplication master reset finished");
        }
    }

    /**
     * Looks up the image cache in ServiceLocator; if the lookup or the clear throws, the failure
     * is only logged at WARN level.
     */
    @Override
    public void clearCaches() {
        try {
            ImageCache imageCache = ServiceLocator.get(ImageCache.class);
            imageCache.clearCaches();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::clearCaches:Trouble clearing ImageCache", e);
            }
        }
    }

    /**
     * Clears the main, cloud storage type, legacy push and set-device files; the ntsSettings file
     * is cleared and the NTSSettings binding removed only when isScsUsed is true.
     */
    private void clearAllSharedPreferences() {

        clearSharedPreferences(PREFERENCES_NAME);

        clearSharedPreferences("cloudStorageTypes");
        clearSharedPreferences(LEGACY_PUSH_PREFERENCE);
        if (IASPApplication.isScsUsed()) {
            clearSharedPreferences("ntsSettings");
        }

        clearSharedPreferences(SET_DEVICE_PREFERENCES_NAME);
        if (IASPApplication.isScsUsed()) {
            ServiceLocator.unbind(NTSSettings.class);
        }

    }

    /**
     * Empties one preference file; a failure is logged at WARN level and ignored.
     */
    private void clearSharedPreferences(String prefName) {
        try {
            getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::clearSharedPreferences:Trouble clearing preferences for " + prefName, e);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        try {
            doActivityPaused(a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because mCurrentActivity is cleared here, checkForSignOut sees null between a pause and the
     * next resume and does not start LoginActivity in that gap.
     */
    private void doActivityPaused(Activity a) {
        super.onActivityPaused(a);
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityPaused: activity is - " + a);
        }

        mCurrentActivity = null;
        // mDialogManager is null until showDialog or dismissDialog has run, and again after
        // uiExit.
        if (null != mDialogManager) {
            mDialogManager.dismissDialog(null, false);
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        try {
            doActivityResumed(a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doActivityResumed(Activity a) {
        super.onActivityResumed(a);


        // For a non-owner user the resume stops here: mCurrentActivity stays null and no sign-out
        // check runs.
        if (!MUMUtils.isOwnner(this)) {
            Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");

            return;
        }

        mCurrentActivity = a;
        // The GUID is read only for the debug log below.
        String guid = getSharedPreferences().getString("GUID", "");
        setLocalDeviceSeq(getSharedPreferences(SET_DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("setds", ""));

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityResumed: activity is - " + a + ", guid=" + guid);
        }


        // Queued dialogs are shown only while the user is still signed in; after a sign-out, the
        // reset and rerouting in checkForSignOut happen instead.
        boolean isSignedIn = checkForSignOut();
        if (isSignedIn && mDialogManager != null) {
            mDialogManager.showNextDialogDelayed();
        }

    }

    public static boolean isOneAPKVersion() {
        return isOneAPK;
    }

    public static String getTargetPackageName() {
        if (isOneAPK) {
            return ASPApplication.UI_PACKAGE_NAME;
        } else {
            return ASPApplication.PLATFORM_PACKAGE_NAME;
        }
    }

    /**
     * Returns the current sign-in state. When signed out, it first runs masterReset, then starts
     * LoginActivity in a new, cleared task, except when no activity is in front, the front one is
     * one of the five classes listed below, or its class name contains
     * AccountFullRegistrationActivity or SignInActivity. For example, a sign-out with a home
     * screen in front gives the reset plus LoginActivity; with LoginActivity in front, only the
     * reset runs.
     */
    private boolean checkForSignOut() {

        Log.v(TAG, "::checkForSignOut()");
        boolean isSignedIn = CloudGatewaySignInUtils.getInstance(this).isSignedIn();
        if (!isSignedIn) {
            masterReset(); // Signed out - Trigger master reset
            // based on current activity, reroute to sign in activity
            if (mCurrentActivity != null) {
                // These five screens get the reset but are not rerouted.
                if ((mCurrentActivity instanceof LoginActivity) ||
                        (mCurrentActivity instanceof MobileChargesNotificationActivity) ||
                        (mCurrentActivity instanceof AttachmentActivity) ||
                    (mCurrentActivity instanceof UpgradeActivity) ||
                    (mCurrentActivity instanceof ShareViaSupportActivity)) {
                    Log.d(TAG, "::checkForSignOut() do nothing");
                    // do nothing
                } else {

                    // don't reroute while a sign-in / full-registration activity is shown
                    boolean bSignInActivity = false;
                    // Matching is by substring of the full class name, so a class from any package
                    // whose name contains either text is excluded.
                    String strName = mCurrentActivity.getClass().getName();
                    Log.i(TAG, "::checkForSignOut() is class name = " + strName);
                    if (strName != null) {
                        if (strName.contains("AccountFullRegistrationActivity")) {
                            bSignInActivity = true;
                        } else if (strName.contains("SignInActivity")) {
                            bSignInActivity = true;
                        }
                    }

                    if (bSignInActivity == false) {
                        Log.d(TAG, "::onActivityResumed: no token, sending to login activity");
                        Intent showLoginActivityIntent = new Intent(this, LoginActivity.class);
                        // NEW_TASK is required to start an activity from an Application context;
                        // CLEAR_TASK removes the existing task, so back does not lead to the
                        // screens shown before the sign-out.
                        showLoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Log.v(TAG, "::checkForSignOut() start LoginActivity");
                        startActivity(showLoginActivityIntent);
                    }
                }
            }
        }
        return isSignedIn;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
        try {
            doActivityCreated(a, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the base call throws, the count is not raised, because the caller's catch takes over
     * before this line.
     */
    private void doActivityCreated(Activity a, Bundle b) {
        super.onActivityCreated(a, b);
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityCreated: activity is - " + a);
        }
        activityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        try {
            doActivityDestroyed(a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the base call throws, the count is not lowered, for the same reason as in
     * doActivityCreated.
     */
    private void doActivityDestroyed(Activity a) {
        super.onActivityDestroyed(a);
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityDestroyed: activity is - " + a);
        }
        activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivitySaveInstanceState: activity is - " + a);
        }
        super.onActivitySaveInstanceState(a, b);
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityStarted: activity is - " + a);
        }
        super.onActivityStarted(a);
    }

    @Override
    public void onActivityStopped(Activity a) {
        super.onActivityStopped(a);
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onActivityStopped: activity is - " + a);
        }

        // For a non-owner user only a log line is written here.
        if (!MUMUtils.isOwnner(this)) {
            Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onConfigurationChanged: (old)" + mOldConfig);

            Log.d(TAG, "::onConfigurationChanged: (new)" + newConfig + ", currentActivity: " + mCurrentActivity);
        }

        // A mini player notification that is showing is drawn again: on L or later it is hidden
        // and then shown, on older releases it is only shown again.
        if (IS_EMBEDDED_PLAYER_INSTALLED) {
            IPlayerController playerController = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
            if (playerController != null) {
                IPCNotificationMiniPlayer notificationMiniPlayer = playerController.getNotificationMiniPlayer();
                if (notificationMiniPlayer != null && notificationMiniPlayer.isDisplayed()) {
                    if (UiUtils.isLOrLater()) {
                        notificationMiniPlayer.hidePlayer();
                    }
                    notificationMiniPlayer.showPlayer();
                }
            }
        }

        // diff returns a bit mask of the fields that differ; with no saved configuration the mask
        // is 0 and nothing below fires. For example, a language change sets CONFIG_LOCALE in the
        // mask, while a rotation alone does not.
        int changedFlag = (null == mOldConfig) ? 0 : newConfig.diff(mOldConfig);

        // restart dialog/activity if needed.
        if (null != mOldConfig && ActivityInfo.CONFIG_LOCALE == (changedFlag & ActivityInfo.CONFIG_LOCALE)) {
            if (LOG_LEVEL.canLog(Log.DEBUG)) {
                Log.d(TAG, "::onConfigurationChanged: locale changed or previous status is empty");
            }
            // set the flag in case we're interrupted by settings
            if (isLockSettingEnabled()) {
                UIContext.getInstance().mLocaleChanged = true;
            }

            if (null != mDialogManager) {
                mDialogManager.reload();
            }
        }

        // Stored as a copy, so the next change is compared against this one.
        mOldConfig = new Configuration(newConfig);
    }

    /**
     * Removes the data model's UI context, clears debug mode, clears all dialogs and drops the
     * manager so the next showDialog creates a new one, then deletes a private file under the
     * external files directory.
     */
    @Override
    public void uiExit() {
        DataModel model = ServiceLocator.get(DataModel.class);
        model.removeUIContext();

        mIsDebugMode = false;

        if (null != mDialogManager) {
            mDialogManager.clearAllDialogs();
            mDialogManager = null;
        }

        AspFileUtilsSLPF.deletePrivateFile(getExternalFilesDir(null));
    }

    @Override
    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    @Override
    public void setDebugMode(boolean enabled) {
        mIsDebugMode = enabled;
    }

    @Override
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public String getStringChinaFriendly(final int resid) {
        // use the stored setting if there is one, otherwise ask the sales code region
        SharedPreferences pref = getSharedPreferences();
        // A stored chinaCSC value wins whenever the key exists, even when it is false; only
        // without the key does the sales code region decide, and "CN" also counts because the
        // compare ignores case.
        boolean isChina = pref.getBoolean("chinaCSC", false);
        boolean isCSCSet = pref.contains("chinaCSC");
        if (!isCSCSet) {
            String region = UtilityPluginSLPF.getSalesCodeRegion();
            isChina = "cn".equalsIgnoreCase(region);
        }
        String result = getString(resid);
        // For example, "Turn on Wi-Fi" becomes "Turn on WLAN".
        if (isChina) {
            // r/ 'Wi-Fi' to 'WLAN' and use the China domain
            result = StringUtils.replace(StringUtils.replace(result, "Wi-Fi", "WLAN"), "link.samsung.com", "link.samsung.cn");
        }
        return result;
    }

    /**
     * Unlike the overload above, this one uses only the stored chinaCSC value and treats a missing
     * key as not China; the format arguments are filled in before the replacements.
     */
    @Override
    public String getStringChinaFriendly(final int resid, final Object... replace) {
        final SharedPreferences pref = getSharedPreferences();
        boolean isChina = pref.getBoolean("chinaCSC", false);
        String result = getString(resid, replace);
        if (isChina) {
            // r/ 'Wi-Fi' to 'WLAN' and use the China domain
            result = StringUtils.replace(StringUtils.replace(result, "Wi-Fi", "WLAN"), "link.samsung.com", "link.samsung.cn");
        }
        return result;
    }

    @Override
    public String getLocalDeviceSeq() {
        return localDeviceSeq;
    }

    @Override
    public void setLocalDeviceSeq(String localDeviceSeq) {
        this.localDeviceSeq = localDeviceSeq;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // The null check covers the case where no image cache is bound.
        ImageCache imageCache = ServiceLocator.get(ImageCache.class);

        if (null != imageCache) {
            float remmove = 1.0f;
            // 1.0 won't remove anything.
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    remmove = 0f;
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    remmove = 0.50f;
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    remmove = 0.75f;
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    remmove = 0.75f;
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    remmove = 0.9f;
                    break;
            }

            if (remmove < 1.0f) {
                imageCache.trimToSize(remmove);
            }
        }
    }

    @Deprecated
    @Override
    public void showDialog(Dialog dialog) {
        // Takes the same path as the two-argument form, with no dismiss listener.
        showDialog( dialog, null );
    }

    @Deprecated
    @Override
    public void showDialog(Dialog dialog, DialogInterface.OnDismissListener dateDismissListener) {
        // The manager is created when first needed, so showDialog also works after uiExit has
        // dropped it.
        if (null == mDialogManager) {
            mDialogManager = new DialogManager();
        }

        mDialogManager.showDialog(dialog, dateDismissListener);
    }

    @Deprecated
    @Override
    public void dismissDialog(Dialog dialog) {
        // As in showDialog, the manager is created when first needed before the dismiss is passed
        // on.
        if (null == mDialogManager) {
            mDialogManager = new DialogManager();
        }

        if (null != mDialogManager) {
            mDialogManager.dismissDialog(dialog, true);
        }
    }

    @Override
    public void goHome() {
        // The first call after install or after a reset sets the was-home flag, enables managed
        // receivers and starts the aggregator service; every call then sends BROADCAST_GO_HOME
        // with REFRESH_FROM_KEY set.
        super.goHome();
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // masterReset clears this file, so the next goHome after a reset repeats the first-time
        // steps.
        boolean hasDoneEverythingAnnoyed10Times = preferences.getBoolean(LoginActivity.WAS_HOME_PREF_KEY, false);
        if (!hasDoneEverythingAnnoyed10Times) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putBoolean(LoginActivity.WAS_HOME_PREF_KEY, true);
            prefsEditor.commit();

            enableApplicationReceivers();
            startService(new Intent(this, ContentAggregatorServiceClouds.class));

        }

        Intent goHomeIntent = new Intent(BROADCAST_GO_HOME); // To be received by the various Activities and Fragments.
        goHomeIntent.putExtra("REFRESH_FROM_KEY", 7);
        // Uses the LocalBroadcastManager that onCreate bound into ServiceLocator.
        ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(goHomeIntent);
    }

    @Override
    public String getGUID() {
        return getSharedPreferences().getString("GUID", "");
    }

    @Override
    public boolean wasHome() {
        // onCreate reads this to choose the receiver state; it is false until goHome sets it.
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getBoolean(LoginActivity.WAS_HOME_PREF_KEY, false);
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
     * 0 until onCreate reaches the memory class step.
     */
    @Override
    public int getMemoryClass() {
        return memoryClass;
    }

    private void enableApplicationReceivers() {
        setApplicationReceiversEnabledState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    private void resetApplicationReceivers() {
        setApplicationReceiversEnabledState(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    /**
     * Lists this package's receivers and sets each managed one to the given state; DONT_KILL_APP
     * keeps the process running through the change. If the package or its receiver list cannot be
     * read, nothing is changed.
     */
    private void setApplicationReceiversEnabledState(int state) {
        logger.info("::setApplicationReceiversEnabledState: entered with state = " + state);
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // GET_DISABLED_COMPONENTS lists disabled receivers too, so they can be enabled again;
            // GET_META_DATA lets shouldManageReceiverEnabledState see DONT_MANAGE_RECEIVER.
            packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to find our app's package: {}", getPackageName());
        }
        if (packageInfo != null && packageInfo.receivers != null) {
            for (ActivityInfo info : packageInfo.receivers) {
                if (shouldManageReceiverEnabledState(info)) {
                    ComponentName componentName = new ComponentName(this, info.name);
                    pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
                }
            }
        } else {
            logger.error("::setApplicationReceiversEnabledState: Quitting without setting enabled state. No receivers found.");
        }
    }

    private boolean shouldManageReceiverEnabledState(ActivityInfo info) {
        // A receiver with no meta-data at all is managed.
        return info.metaData == null || !info.metaData.containsKey(DONT_MANAGE_RECEIVER);
    }

    @Override
    public int getActivityCount() {
        return activityCount;
    }

    /**
     * Calls the static initializePlayer method of the player setup class by reflection; any
     * failure, including a missing class or method, is logged at ERROR level and ignored.
     */
    private void initPlayer() {
        try {
            Class player = Class.forName("player.bridatix.asp.util.PlayerSetup");
            Method m = player.getMethod("initializePlayer");
            m.invoke(null);
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::initPlayer: failed", e);
            }
        }
    }

    @Override
    public boolean isLockSettingEnabled() {
        return false;
    }

    public static Bus getEventBus() {
        if (eventBus == null) {
            eventBus = new Bus();
        }
        return eventBus;
    }

    /**
     * True for null, empty and all-whitespace strings: "  \t" gives true, while " a" gives false
     * at the first non-whitespace character.
     */
    public static boolean isStringNullOrWhiteSpace(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * On a broadcast, clears the main preference file when the user is signed out, then runs
     * checkForSignOut, which performs the master reset and may start LoginActivity for the
     * activity in front.
     */
    private class SignInStateChangedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("onReceive SignInStateChanged");
            boolean isSignedIn = CloudGatewaySignInUtils.getInstance(getApplicationContext()).isSignedIn();
            if (!isSignedIn) {
                clearSharedPreferences(PREFERENCES_NAME);
            }
            checkForSignOut();
        }
    }

}
