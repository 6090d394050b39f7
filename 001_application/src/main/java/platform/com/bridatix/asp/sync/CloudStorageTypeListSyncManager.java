/*
 * Keeps the app's cloud storage providers in step with a plugin catalog, installs each provider's
 * plugin jar in app-private storage, refreshes provider icons, and turns every installed provider
 * into a web-storage device in the data model. doSync runs these steps in a fixed order: framework
 * provider list, catalog metadata into the provider database, jar cache, icons, then devices. The
 * device step skips providers whose jar has no device version yet, so it must come after the jar
 * step. A throttle based on the last sync time, held in a field and in shared preferences, blocks
 * repeat runs within 30 seconds or 12 hours depending on the trigger. A timer triggers sync again
 * while the app is in the background, and plugin upgrades found while the app is in the foreground
 * wait in updatePending for a later sync.
 */
package platform.com.bridatix.asp.sync;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferTask;
import platform.com.bridatix.asp.framework.DynamicCloudStorageLoader;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageGatewayManager;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.ui.StorageSignInOutHelper;
import platform.com.bridatix.asp.ui.StorageTypeHelper;
import platform.com.bridatix.asp.util.Common;
import platform.com.bridatix.asp.util.PluginCheck;

import uicommon.com.bridatix.asp.util.AccountUtil;
import uicommon.com.bridatix.asp.util.HexUtils;
import uicommon.com.bridatix.asp.util.HttpHelper;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Instance state (previousSyncTime, jarUpdated, updatePending, upgradeTimer) is shared between
 * doSync, its helper steps, the timer task and the reinstall receiver.
 */
public class CloudStorageTypeListSyncManager extends SingleThreadedSyncManagerSLPF
{

    /**
     * Every log call that is guarded by LOG_LEVEL.value() runs only when the configured level is
     * at or below the Log level it checks against.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CLOUD;

    /**
     * Chunk size of 64 KiB (65,536 bytes) for plugin downloads; each chunk is written to the temp
     * file and fed to the MD5 digest in the same loop pass.
     */
    private static final int BUF_SIZE = 64 * 1024;
    private static final String TAG = "mfl_CloudStorageTypeListSyncManager";

    public static final int STORAGE_ORDER_LAST_NUM = 3;

    /**
     * 12 hours, which is 43,200,000 ms. It is the throttle for ordinary sync reasons and, through
     * DEV_TIMEOUT and UPGRAGE_CHECK_TIMEOUT_IN_MILLIS, also the timer period.
     */
    private static final long PROD_TIMEOUT = TimeUnit.HOURS.toMillis(12);
    private static final long DEV_TIMEOUT = PROD_TIMEOUT;
    private static final long UPGRAGE_CHECK_TIMEOUT_IN_MILLIS = DEV_TIMEOUT;

    /**
     * Appended to the catalog host to form the catalog URL when the host is not a file URL; only
     * the CM path is used in this class.
     */
    private static final String CATALOG_URL_FOR_CM = "/cloudmanager/android/plugins/v2/catalog_for_cm.json";
    private static final String CATALOG_URL_FOR_GW = "/cloudmanager/android/plugins/v2/catalog_for_gw.json";

    /**
     * CLOUDPLUGINS_DIR holds installed jars. CLOUDPLUGINS_DL_DIR holds a download only until its
     * size and checksum pass, after which it is moved into CLOUDPLUGINS_DIR.
     */
    private static final String CLOUDPLUGINS_DIR = "cloudplugins";
    private static final String CLOUDPLUGINS_DL_DIR = "cloudplugins_dl";

    /**
     * Key under which the last sync time is stored, in a preferences file named after the runtime
     * class.
     */
    private static final String PREVIOUS_SYNC_TIME_KEY = "com.bridatix.asp.sync.CloudStorageTypeListSyncManager.PREVIOUS_SYNC_TIME";

    /**
     * A server version equal to this string makes syncJarCache download the jar on every pass,
     * whatever version the device has.
     */
    private static final String DO_NOT_CACHE = "0";

    // if the host starts with "file", then host is a local file URL
    private static final String DEFAULT_HOST = "https://plugin-catalog.example";
    /**
     * The catalog host is tested with startsWith(FILE); a host such as "file:/sdcard/catalog.json"
     * is read from disk through its URL path instead of over HTTP.
     */
    private static final String FILE = "file";

    /**
     * Set by checkDoUpgrade when an upgrade is applied in the background, which makes syncIcons
     * force-refresh. It is reset at the end of every doSync that passes the throttle.
     */
    private boolean jarUpdated = false;

    /**
     * Epoch milliseconds of the last finished sync. Zero means not yet loaded or reset, and doSync
     * then reloads it from preferences.
     */
    private long previousSyncTime = 0;

    /**
     * Set when a plugin upgrade is found while the app is in the foreground; the next doSync that
     * passes the throttle calls checkDoUpgrade again.
     */
    private boolean updatePending = false;
    /**
     * Created on the first doSync. doStop cancels it and sets it to null, so the next doSync
     * builds a new one.
     */
    private Timer upgradeTimer = null;

    public static final boolean STORAGE_JAR_REINSTALL_EVERYTIME_TO_TEST = true;

    /**
     * Registered once per instance in the constructor; each broadcast it receives deletes the
     * installed plugin jars through checkCloudTest.
     */
    private CloudJarReinstallReceiver cloudJarReinstaller = null;

    /**
     * Action of the intent the timer hands to sync, so timer-started runs can be told apart from
     * broadcast-started ones.
     */
    private static final String SYNC_ON_TIMER_INTENT = "SYNC_ON_TIMER_INTENT";

    public CloudStorageTypeListSyncManager(Context context) {
        super(context);

        if (cloudJarReinstaller == null) {
            cloudJarReinstaller = new CloudJarReinstallReceiver();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            // Local broadcasts only reach this receiver from within the same process. The action
            // string must match what the sender uses exactly.
            localBroadcastManager.registerReceiver(cloudJarReinstaller, new IntentFilter("CloudJarReinstallReceiver.BR"));
        }
    }

    /**
     * Idempotent while a timer exists. The task runs first after 1 second and then every 12 hours,
     * and only triggers a sync when the app is not in the foreground.
     */
    private void startUpgradeMonitor() {
        //  Cloud Upgrade monitor
        if (upgradeTimer == null) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::startUpgradeMonitor:  init cloud upgrade timer");
            }
            upgradeTimer = new Timer();
            final TimerTask upgradeTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!isAppOnForeground()) {
                            sync(new Intent(SYNC_ON_TIMER_INTENT));
                        }
                    } catch (Exception e) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                            Log.d(TAG, "::run:" + e, e);
                        }
                    }
                }
            };
            // java.util.Timer.schedule with a period is fixed-delay: each run is timed from when
            // the previous one actually started, so delays add up instead of being made up.
            upgradeTimer.schedule(upgradeTask, 1000L, UPGRAGE_CHECK_TIMEOUT_IN_MILLIS);
        }

    }

    @Override
    protected boolean syncOnServiceCreate() {
        return true;
    }

    /**
     * Runs the whole sync pipeline unless a transfer is active or the throttle blocks it. The
     * order of the five steps matters, as the inline comments below note.
     */
    @Override
    protected void doSync(Intent intent) {
        // Returns without touching the sync time, so the next trigger after the transfer ends is
        // not throttled by this attempt.
        if (FileTransferTask.bDuringMultiChannelTransfer) {
            return;
        }

        // This local shadows the field on purpose: it takes a snapshot of the field after the lazy
        // load below.
        long previousSyncTime;

        // The timer is started before the throttle check, so even a throttled call ensures
        // background syncing is scheduled.
        startUpgradeMonitor();

        // Loads from preferences only when the field is zero. After resetPreviousSyncTime the key
        // is gone, so the load yields zero again.
        if (this.previousSyncTime == 0l) {
            unpersistPreviousSyncTime();
        }

        previousSyncTime = this.previousSyncTime;

        // Example: a sync 10 minutes ago gives 600,000 ms. On a first sync, previousSyncTime is 0
        // and the difference is the whole current epoch time, which is far above either timeout.
        long sinceLastSync = (System.currentTimeMillis() - previousSyncTime);

        boolean doContinue = false;

        int syncReason = getSyncReason(intent);

        // an explicit cloud refresh and sync reasons 5 to 8 may resync after 30 seconds, anything else waits PROD_TIMEOUT
        long timeout = TimeUnit.SECONDS.toMillis(30L);
        if (!"com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD".equals(intent.getAction())) {
            switch (syncReason) {
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    timeout = PROD_TIMEOUT;
            }
        }

        // Example: a REFRESH_ALL.SLPF_CLOUD broadcast 40,000 ms after the last sync passes the
        // 30,000 ms limit. A sync-on-timer intent 2 hours later has 7,200,000 < 43,200,000 and
        // returns here unless its reason is 5 to 8.
        if (!doContinue && (sinceLastSync < timeout)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::doSync: trying to sync too soon. Canceling sync. reason: " + syncReason
                        + ", sinceLastSync: " + sinceLastSync + ", timeout: " + timeout);
            }
            return;
        }

        final long start = System.currentTimeMillis();

        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::doSync: start sync. Reason: " + syncReason);
        }

        // sync the storage provider list from the framework
        syncStorageProviderListFromFramework();

        // sync the newer plugins from the catalog.json (DEFAULT_HOST)
        syncWebStorageList();

        //download newer plugins to the local. (This should be done before syncStorageDeviceList.)
        syncJarCache();

        //download icons(local/server) for the latest storage providers
        syncIcons(false);

        // sync the storage providers as gateway devices
        try {
            // Only this step can throw a checked exception here; the other steps catch and log
            // their own failures, so they never stop the run.
            syncStorageDeviceList();
        } catch (InterruptedException e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::doSync: Failed to syncDeviceList()", e);
            }
        } finally {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::doSync: finish sync " + (System.currentTimeMillis() - start) + " ms");
            }
        }

        // Retries a deferred upgrade. If the app is still in the foreground, checkDoUpgrade just
        // leaves updatePending set.
        if (updatePending) {
            checkDoUpgrade();
        }
        // Cleared after every run so the next syncIcons forces a refresh only if a new upgrade
        // sets it again.
        jarUpdated = false;

        // Recorded after the run even when inner steps failed and logged errors, so a failing
        // catalog fetch still waits out a full throttle window before the next try.
        this.previousSyncTime = System.currentTimeMillis();

        persistPreviousSyncTime();

    }

    /**
     * Adds four broadcast actions to the base class filters, so the cloud refresh, go-home,
     * sign-out and new-account broadcasts also trigger a sync.
     */
    @Override
    protected Collection<IntentFilter> getSyncIntentFilters() {
        Collection<IntentFilter> syncIntentFilters = super.getSyncIntentFilters();
        syncIntentFilters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD"));
        syncIntentFilters.add(new IntentFilter(IASPApplication2.BROADCAST_GO_HOME));
        syncIntentFilters.add(new IntentFilter(StorageSignInOutHelper.BROADCAST_SIGNOUT));
        syncIntentFilters.add(new IntentFilter("com.bridatix.asp.AccessManager.BROADCAST_NEW_ACCOUNT"));
        return syncIntentFilters;
    }

    /**
     * Cancelling the timer stops future background syncs; a task already running finishes its
     * current sync.
     */
    @Override
    protected void doStop(Intent intent) {
        super.doStop(intent);
        if (upgradeTimer != null) {
            upgradeTimer.cancel();
            upgradeTimer = null;
        }
    }

    /**
     * Sync storage-provider list from the database in the framework side
     */

    private void syncStorageProviderListFromFramework() {
        StorageGatewayManager sgManager = StorageGatewayManager.getInstance(mContext);
        sgManager.getStorageProviderList();
    }

    /**
     * Sync supported storage list from the plugin catalog.
     */
    private void syncWebStorageList() {
        final DataModelSLPF dataModel = DataModelSLPF
                .getInstance();

        syncStorageList(dataModel);
    }

    /**
     * Deletes every plain file, but not subdirectories, in the installed plugin directory. The
     * next syncJarCache then finds no local jar and reinstalls each provider. If listing fails,
     * listFiles returns null and the resulting exception is caught and printed.
     */
    public static void checkCloudTest() {
        try {
            IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
            File dexdir = new File(aspApp.getDir(CLOUDPLUGINS_DIR, 0).getAbsolutePath());
            File[] files = dexdir.listFiles();
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Sync supported storage list from the plugin catalog.
     */
    private void syncStorageList(DataModelSLPF dataModel) {

        try {
            Log.v(TAG, "::syncStorageList: called");
            StorageProviderDatabaseHelper dbHelper = StorageProviderDatabaseHelper.getInstance(mContext);

            JSONObject json;

            // Either flag switches the catalog source to the bundled asset clouds/catalog.json and
            // skips any network access.
            if (Common.USING_LOCAL_PLUGIN || IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL) {
                Log.v(TAG, "::syncStorageList: Using local plugin");

                final IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);

                json = new JSONObject(aspApp.getContentOfFileInAsset("clouds/catalog.json"));
            } else {

                // The host comes from the database meta value "CatalogHost", with DEFAULT_HOST as
                // the fallback.
                String catalogHost = dbHelper.getMetaValue("CatalogHost", DEFAULT_HOST);

                if (!catalogHost.startsWith(FILE)) {
                    URL catalogUrl = new URL(catalogHost + CATALOG_URL_FOR_CM);
                    Log.v(TAG, "::syncStorageList:catalogUrl : " + catalogUrl);

                    json = HttpHelper.getInstance().sendRestRequest(catalogUrl);
                } else {
                    URL catalogUrl = new URL(catalogHost);
                    String jsonString = IOUtils.toString(new FileInputStream(catalogUrl.getPath()));
                    json = new JSONObject(jsonString);
                }
            }

            // The catalog must have a top-level "Items" array; if it is missing, getJSONArray
            // throws and the outer catch logs the whole sync as failed.
            JSONArray items = json.getJSONArray("Items");
            for (int i = 0; i < items.length(); i++) {
                // Each entry has its own try block, so one malformed entry is logged and the
                // remaining entries are still processed.
                try {
                    JSONObject item = items.getJSONObject(i);

                    String provider = item.getString("SpName");
                    if (StringUtils.isEmpty(provider)) {
                        if (LOG_LEVEL.value() <= Log.ERROR) {
                            Log.e(TAG, "::syncStorageList:Did not expect an empty provider here.");
                        }
                        continue;
                    }

                    StorageProviderInfo storageInfo = dbHelper.get(provider);
                    if (storageInfo == null) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                            Log.d(TAG, "::syncStorageList:Will not load: " + provider);
                        }
                        continue;
                    }

                    // Every catalog entry is stamped with API version 2. syncJarCache compares
                    // this with the device API version, so a jar installed under a different API
                    // version is downloaded again.
                    storageInfo.setApiVersionOnServer(2);

                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "::syncStorageList:load: " + provider);
                    }
                    String mainClass = item.getString("mainClass");
                    storageInfo.setMain(mainClass);

                    // The download URL is stored as the provider location, which downloadPlugin
                    // later opens directly.
                    String jarSource = item.getString("download");
                    storageInfo.setLocation(jarSource);

                    String jarName = item.getString("jarName");
                    storageInfo.setJarName(jarName);

                    // Kept as a string here, but syncJarCache parses it as an integer to compare
                    // versions.
                    String version = item.getString("ver");
                    storageInfo.setVersionOnServer(version);

                    String md5sum = item.getString("md5sum");
                    storageInfo.setMd5sum(md5sum);

                    // Optional field; when absent, the stored size is kept. A size of 0 turns off
                    // the size check in downloadPlugin.
                    long filesize = item.optLong("filesize", storageInfo.getFilesize());
                    storageInfo.setFilesize(filesize);

                    String smallIcon = item.getString("iconSmall");
                    storageInfo.setSmallIconUrl(smallIcon);

                    String smallIconWhiteTheme = item.getString("iconSmallWhiteTheme");
                    storageInfo.setSmallIconWhiteThemeUrl(smallIconWhiteTheme);

                    String smallIconBlackTheme = item.getString("iconSmallBlackTheme");
                    storageInfo.setSmallIconBlackThemeUrl(smallIconBlackTheme);

                    String medIcon = item.getString("iconMed");
                    storageInfo.setMedIconUrl(medIcon);

                    String largeIcon = item.getString("iconLarge");
                    storageInfo.setLargeIconUrl(largeIcon);

                    String logo = item.getString("logo");
                    storageInfo.setLogoUrl(logo);

                    // Always false, regardless of what the catalog contains.
                    storageInfo.setSupportsSignUp(false);

                    int maxNumTxConn = item.getInt("maxNumTxConn");
                    storageInfo.setMaxNumTxConn(maxNumTxConn);

                    String OAuthWebViewJS = item.getString("OAuthWebViewJS");
                    storageInfo.setOAuthWebViewJS(OAuthWebViewJS);

                    // Reached only if every getString and getInt above succeeded. A missing
                    // required key throws first, so nothing from that entry is saved.
                    dbHelper.saveOrUpdate(storageInfo);
                } catch (Exception e) {
                    if (LOG_LEVEL.value() <= Log.ERROR) {
                        Log.e(TAG, "::syncStorageList:Failed up update plugin information because: " + e.getMessage() + " json(" + json.toString() + ")", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Trouble syncing web storage list because " + e.getMessage());
        }

    }

    /**
     * Installs or upgrades plugin jars for every provider that has server version data, then
     * triggers checkDoUpgrade if a plugin that is already loaded was replaced.
     */
    private void syncJarCache() {
        Log.e(TAG, "::syncJarCache: called");
        StorageProviderDatabaseHelper dbHelper = StorageProviderDatabaseHelper.getInstance(mContext);
        boolean pluginUpdated = false;
        IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);

        List<StorageProviderInfo> providers = dbHelper.findAllStorageProviders();
        for (StorageProviderInfo provider : providers) {
            // Providers never stamped by syncStorageList (empty server version or API version 0)
            // are skipped, so no jar is fetched for them.
            if (StringUtils.isEmpty(provider.getVersionOnServer()) || provider.getApiVersionOnServer() == 0) {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::syncJarCache: error provider had no version information from server." + provider);
                }
                continue;
            }

            // Whether this file exists decides pluginIsLocal, so deleting it through
            // checkCloudTest forces a reinstall.
            final File dexInternalStoragePath = new File(aspApplication.getDir(CLOUDPLUGINS_DIR, 0), provider.getJarName());

            final boolean pluginIsLocal = dexInternalStoragePath.exists();
            boolean success = false;
            int plugin_version_on_server = 0;
            int plugin_version_on_device = 0;

            // Versions are compared as integers; a null version counts as 0.
            if (provider.getVersionOnServer() != null) {
                plugin_version_on_server = Integer.parseInt(provider.getVersionOnServer());
            }

            if (provider.getVersionOnDevice() != null) {
                plugin_version_on_device = Integer.parseInt(provider.getVersionOnDevice());
            }

            if (!Common.USING_LOCAL_PLUGIN) {
                Log.i(TAG, "::syncJarCache: plugin version on server = " + plugin_version_on_server);
                Log.i(TAG, "::syncJarCache: plugin version on device = " + plugin_version_on_device);

                Log.i(TAG, "::syncJarCache: api version on server = " + provider.getApiVersionOnServer());
                Log.i(TAG, "::syncJarCache: api version on device = " + provider.getApiVersionOnDevice());
            }

            if (Common.USING_LOCAL_PLUGIN || IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL) {
                success = getPluginFromAsset(provider);
            } else {
                // Example: device "3" and server "4" triggers a download. Device "4", server "4",
                // file present and both API versions 2 skips the download, so success stays false
                // and nothing is saved. Server "0" always downloads.
                if ((!pluginIsLocal)
                        || DO_NOT_CACHE.equals(provider.getVersionOnServer())
                        || plugin_version_on_device < plugin_version_on_server
                        // API VERSIONS DO NOT MATCH. We need to redownload the jars and install them.
                        || provider.getApiVersionOnServer() != provider.getApiVersionOnDevice()) {
                    success = downloadPlugin(provider);
                }
            }

            if (success) {
                if (LOG_LEVEL.value() <= Log.INFO) {
                    Log.i(TAG, "::syncJarCache: upgraded " + provider.getName() + " from "
                            + provider.getVersionOnDevice() + " to " + provider.getVersionOnServer());
                }

                // Counts as an upgrade only when an earlier version was installed and its classes
                // are already loaded in the running app; a first install needs no reload.
                if (StringUtils.isNotEmpty(provider.getVersionOnDevice())) {
                    if (DynamicCloudStorageLoader.isStorageProviderLoaded(provider, aspApplication)) {
                        pluginUpdated = true;
                    }
                }
                // set the version number to remove any possibility of looping or updating unnecessarily.
                provider.setVersionOnDevice(provider.getVersionOnServer());

                // set the api version on the device to the server's version
                provider.setApiVersionOnDevice(provider.getApiVersionOnServer());

                // Saving both device versions stops the next pass from downloading the same jar
                // again.
                dbHelper.saveOrUpdate(provider);
            }
        }

        // with a pre-loaded plugin no upgrade is triggered
        if (PluginCheck.isPluginPreloaded()) {
            pluginUpdated = false;
        }

        if (pluginUpdated) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::syncJarCache:Storage Plugin Upgraded. Restarting SyncManger.");
            }
            // Runs inside this sync, so in the background the icons are force-refreshed before
            // syncIcons(false) runs later in doSync.
            checkDoUpgrade();
        }
    }

    /**
     * In the background, it marks jarUpdated and force-refreshes all icons at once. In the
     * foreground, it only sets updatePending so the work waits for a later doSync.
     */
    private void checkDoUpgrade() {
        if (!isAppOnForeground()) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::checkDoUpgrade:");
            }
            jarUpdated = true;
            syncIcons(true);
        }
        else {
            updatePending = true;
        }
    }

    //get the plugin jars from the assets
    private boolean getPluginFromAsset(StorageProviderInfo provider) {
        boolean bRet = true;
        Log.i(TAG, "::getPluginFromAsset() called");
        try {
            String strJarName = provider.getJarName();
            IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);
            InputStream in = aspApplication.getApplicationContext().getAssets().open("clouds/" + strJarName);
            BufferedInputStream bis = new BufferedInputStream(in);
            // resolvePluginFile throws if the jar name resolves outside the plugin directory; the
            // catch then returns false.
            File dexInternalStoragePath = resolvePluginFile(aspApplication.getDir(CLOUDPLUGINS_DIR, 0), strJarName);

            // The old jar is deleted before writing; if deletion fails, the method aborts and
            // returns false.
            if (dexInternalStoragePath.exists()) {
                boolean bRes = dexInternalStoragePath.delete();

                if (!bRes) {
                    throw new Exception("Could not delete file to move temp file over. File:" + dexInternalStoragePath.getAbsolutePath());
                }
            }

            OutputStream dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));

            int nReadSize = 32 * 1024 * 1024;

            byte[] buf = new byte[nReadSize];
            long totalBytes = 0;
            int len;

            while ((len = bis.read(buf, 0, nReadSize)) > 0) {
                dexWriter.write(buf, 0, len);
                totalBytes += len;
            }

            dexWriter.close();
            bis.close();

            Log.i("INFO", "strJarName=" + strJarName + ",path=" + dexInternalStoragePath);
        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }


    /**
     * @return true if the plugin was downloaded and installed.
     */
    //Download the plugin jar from the provider's download location
    private boolean downloadPlugin(StorageProviderInfo provider) {
        Log.i(TAG, "downloadPlugin() called");
        boolean success = false;
        BufferedInputStream bis = null;
        OutputStream dexWriter = null;
        IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);
        File dexTempStoragePath = null;
        try {
            // Resolved inside the download directory so an unverified file never sits where
            // installed plugins are loaded from.
            dexTempStoragePath = resolvePluginFile(aspApplication.getDir(CLOUDPLUGINS_DL_DIR, 0), provider.getJarName());
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "Loading remote jar: [" + provider.getMain() + "]");
            }

            InputStream in = new URL(provider.getLocation()).openStream();

            bis = new BufferedInputStream(in);

            dexWriter = new BufferedOutputStream(new FileOutputStream(dexTempStoragePath));

            byte[] buf = new byte[BUF_SIZE];

            int len;
            long totalBytes = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
                dexWriter.write(buf, 0, len);
                digest.update(buf, 0, len);
                totalBytes += len;
            }

            // Closed before the checks so all buffered bytes are on disk before the file is moved.
            dexWriter.close();
            bis.close();

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "Stored Temp Cloud plugin: " + dexTempStoragePath.getAbsolutePath());
            }

            // Make sure the filesize is 0 or equal to the expected size.
            if (totalBytes != provider.getFilesize() && provider.getFilesize() != 0) {
                throw new Exception("Downloaded filesize does not match. Downloaded: " + totalBytes + " expected:" + provider.getFilesize());
            }

            // Check the MD5 checksum
            String fileMd5 = HexUtils.toHexString(digest.digest());
            if (!StringUtils.equalsIgnoreCase(fileMd5, provider.getMd5sum())) {
                throw new Exception("MD5 checksum for downloaded JAR is invalid. downloaded:" + fileMd5 + " expected:" + provider.getMd5sum());
            }

            //move successfully downloaded and error checked JAR file to the perm location.
            File dexInternalStoragePath = resolvePluginFile(aspApplication.getDir(CLOUDPLUGINS_DIR, 0), provider.getJarName());

            // The old jar must be removed first because commons-io FileUtils.moveFile fails when
            // the destination already exists.
            if (dexInternalStoragePath.exists()) {
                boolean bRet = dexInternalStoragePath.delete();

                if (!bRet) {
                    throw new Exception("Could not delete file to move temp file over. File:" + dexInternalStoragePath.getAbsolutePath());
                }
            }

            FileUtils.moveFile(dexTempStoragePath, dexInternalStoragePath);

            success = true;
        } catch (Exception e) {
            success = false;
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "Failed to download [" + provider.getMain() + "] ", e);
            }
        } finally {
            // closeQuietly ignores null and already-closed streams, so this covers both failure
            // before the streams opened and the normal path.
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(dexWriter);
        }

        // Finally make sure we didn't leave the temp file in the temp directory.
        if (dexTempStoragePath != null && dexTempStoragePath.exists()) {
            dexTempStoragePath.delete();
        }

        return success;
    }

    /**
     * Rejects jar names that resolve, after canonicalization, outside baseDir. Example: base /d/p
     * gives prefix "/d/p/"; "a.jar" gives /d/p/a.jar and passes, while "../q/a.jar" gives
     * /d/q/a.jar and throws. The trailing separator stops a sibling such as /d/p2 from matching.
     */
    private static File resolvePluginFile(File baseDir, String jarName) throws IOException {
        File file = new File(baseDir, jarName);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid plugin jar name: " + jarName);
        }
        return file;
    }

    /**
     * This will sync the storage provider list, synchronizing all of the storage providers as registered
     * gateway devices.
     *
     * @throws InterruptedException
     */
    private void syncStorageDeviceList() throws InterruptedException {
        final DataModelSLPF dataModel = DataModelSLPF
                .getInstance();

        boolean needSyncCloud = false;

        // gather up our existing device list
        ConcurrentHashMap<String, DeviceSLPF> webTypeToDeviceMap = new ConcurrentHashMap<String, DeviceSLPF>();
        for (DeviceSLPF device : dataModel.getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
            // If two devices share a storage type, the later one replaces the earlier one in the
            // map, so only it can be swept.
            webTypeToDeviceMap.put(device.getWebStorageType(), device);
        }

        // Pull the storage provider list from the backing store. This is synced using the syncWebStorageList
        StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
        List<StorageProviderInfo> allProviders = providerDB.findAllStorageProviders();

        Log.d("cloud_poc", "--------------------");
        for (StorageProviderInfo p : allProviders) {
            Log.d("cloud_poc", p.getSpName() + " : " + p.isLoginStatus() + ", oAuth: " + p.isOAuth());
        }
        Log.d("cloud_poc", "--------------------");

        // go through storage providers and sync to the device list.
        for (StorageProviderInfo provider : allProviders) {
            DeviceSLPF device = dataModel.getFirstDeviceForStorageType(provider.getSpName());
            // Removed before any skip below, so a provider whose jar is not installed yet still
            // keeps its existing device from being swept.
            webTypeToDeviceMap.remove(provider.getSpName());

            // if we don't know this device, create it as a gateway device.
            if (device == null) {
                device = new DeviceSLPF(mContext);
                device.setDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);

                // An empty name is only logged; processing continues with it.
                if (StringUtils.isEmpty(provider.getSpName())) {
                    if (LOG_LEVEL.value() <= Log.ERROR) {
                        Log.e(TAG, "::syncDeviceList:Storage type should not be null here.");
                    }
                }

                // plugin is not installed on the device yet
                if (StringUtils.isEmpty(provider.getVersionOnDevice())) {
                    continue;
                }
                device.setWebStorageType(provider.getSpName());
                device.setAliasName(provider.getName());

                // Substring match on the storage type; the account flag is set only on newly
                // created devices.
                if (device.getWebStorageType().indexOf("googledrive") >= 0) {
                    if (AccountUtil.hasGoogleAccount(mContext)) {
                        device.setWebStorageAccountExist(true);
                    } else {
                        device.setWebStorageAccountExist(false);
                    }
                }
            }

            // Alias is refreshed for existing devices too, so a renamed provider updates on the
            // next sync.
            device.setAliasName(provider.getName());

            // Login status is copied only to devices not yet stored (id <= 0) and not yet signed
            // in; it never signs a device out.
            if (provider.isLoginStatus() && !device.isWebStorageSignedIn() && device.getId() <= 0) {
                device.setWebStorageSignedIn(true);
            }
            int sortKey = provider.getSortKey();
            device.setServerSortKey(sortKey);
            device.setMaxNumTxConnection(provider.getMaxNumTxConn());
            device.setOAuthWebViewJS(provider.getOAuthWebViewJS());

            // Only a commit that returns true broadcasts the change, flags the device for its
            // first cloud update, and later sends the enabled-state broadcast.
            if (device.commitChanges()) {
                device.broadcastDeviceStateChange();
                device.setCloudNeedFirstUpdate(true);
                needSyncCloud = true;
            }
        }

        // Clearing the flag here means the local-asset plugin path is used until the first device
        // sync that sees it set.
        if (needSyncCloud || IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL) {
            IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL = false;
            Log.d(TAG, "::syncStorageDeviceList(), set the NEED_TO_GET_PLUGIN_FROM_LOCAL to false");
            Log.i("INFO", "DingDong");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(CloudStorageSyncEnabler.ACTION_CLOUD_ENABLED_STATE_CHANGED));
        }

        // now anything left in webTypeToDeviceMap should be removed, as it is no longer known to be available.
        for (DeviceSLPF device : webTypeToDeviceMap.values()) {
            // Devices still in setup are kept even though no provider row matches them.
            if (!device.getPendingSetup()) {
                if (LOG_LEVEL.value() <= Log.INFO) {
                    Log.i(TAG, " ::syncDeviceList: Removing: storage device: " + device);
                }

                // remove it
                StorageSignInOutHelper signOutHelper = new StorageSignInOutHelper(mContext);
                signOutHelper.signOutOfStorageService(device);
            }
        }
    }

    /**
     * Fetches six image types per provider into the app cache. The refresh is forced when
     * forceUpdate is true or a jar was upgraded during this sync.
     */
    private void syncIcons(boolean forceUpdate) {

        boolean shouldForceUpdateIcons = jarUpdated;

        if (forceUpdate) {
            shouldForceUpdateIcons = true;
        }

        StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
        List<StorageProviderInfo> storageProviders = providerDB.findAllStorageProviders();

        IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
        File cacheDir = app.getCacheDir();
        StorageTypeHelper storageTypeHelper;
        for (StorageProviderInfo storageProvider : storageProviders) {

            storageTypeHelper = StorageTypeHelper.getInstance(mContext);
            storageTypeHelper.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_SMALL, storageProvider.getSpName(), shouldForceUpdateIcons);
            storageTypeHelper.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_SMALL_WHITE_THEME, storageProvider.getSpName(), shouldForceUpdateIcons);
            storageTypeHelper.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME, storageProvider.getSpName(), shouldForceUpdateIcons);
            storageTypeHelper.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_MED, storageProvider.getSpName(), shouldForceUpdateIcons);
            storageTypeHelper.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_LARGE, storageProvider.getSpName(), shouldForceUpdateIcons);
            storageTypeHelper.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.LOGO, storageProvider.getSpName(), shouldForceUpdateIcons);
        }
    }

    /**
     * True only when a process named exactly like the package has IMPORTANCE_FOREGROUND. A null
     * process list counts as background.
     */
    private boolean isAppOnForeground() {
        boolean bRet = false;
        Context context = ServiceLocatorSLPF.get(IASPApplication2.class);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return bRet;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Removes the stored key as well, so the next doSync reloads zero and passes the throttle.
     */
    public void resetPreviousSyncTime() {
        previousSyncTime = 0;
        persistPreviousSyncTime();
    }

    private void persistPreviousSyncTime() {
        SharedPreferences preferences = getSharedPreferences();

        SharedPreferences.Editor edit = preferences.edit();

        if (previousSyncTime == 0) {
            edit.remove(PREVIOUS_SYNC_TIME_KEY);
        } else {
            edit.putLong(PREVIOUS_SYNC_TIME_KEY, previousSyncTime);
        }

        // commit writes synchronously, so the value is stored before the method returns.
        edit.commit();
    }

    private void unpersistPreviousSyncTime() {
        previousSyncTime = getSharedPreferences().getLong(PREVIOUS_SYNC_TIME_KEY, 0);
    }

    /**
     * The file name is the runtime class name, so a subclass would read and write its own file.
     */
    private SharedPreferences getSharedPreferences() {
        final IASPApplication2 aspApplication = ServiceLocatorSLPF.get(IASPApplication2.class);

        final String instanceName = this.getClass().getName();

        SharedPreferences preferences = aspApplication.getSharedPreferences(instanceName, Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the jar deletion in checkCloudTest
     * runs there.
     */
    private class CloudJarReinstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive of CloudJarReinstallReceiver, intent : " + intent.getAction());
            checkCloudTest();
        }
    }
}
