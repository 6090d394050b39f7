/*
 * Holds the in-memory cache of devices loaded from the media store's device table, keyed by int id
 * in a SparseArray guarded by devicesLock, plus a separately synchronized set of allowed devices.
 * initInstance must run before getInstance returns anything but null; it loads the cache, makes
 * sure a local device exists and builds the all-devices pseudo device that getDeviceById returns
 * for id -1. addDevice and removeDevice change the cache and then send device-list-change intents
 * through LocalBroadcastManager, while updateDevice commits a device on a background executor. A
 * master-reset broadcast, registered in the constructor, deletes non-local devices and local files
 * without location and clears journal and orphan rows. UnknownPeerIdBlacklist keeps a persistent
 * set of peer ids in SharedPreferences.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.util.BroadcastReceiverManager;
import platform.com.bridatix.asp.util.CollectionUtils;
import platform.com.bridatix.asp.util.DeviceUtilSLPF;
import platform.com.bridatix.asp.util.Predicate;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

public class DataModelSLPF implements CloudDataModel {
    private static final Logger logger = LoggerFactory.getLogger(DataModelSLPF.class);
    private static String SAMSUNGTV_MODEL;

    /**
     * Set true in the finally of initializeFromDB, so it becomes true even if loading threw.
     */
    public static boolean IS_DONE_INIT = false;

    private static DataModelSLPF sInstance = null;

    public static final String BROADCAST_DEVICE_LIST_CHANGE = "com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE.SLPF_CLOUD";
    public static final String BROADCAST_DEVICE_LIST_REFRESH = "com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH.SLPF_CLOUD";
    public static final String BROADCAST_DLNA_DEVICE_LIST_CHANGE = "com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE.SLPF_CLOUD";
    public static final String BROADCAST_DLNA_DEVICE_LIST_REFRESH = "com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_REFRESH.SLPF_CLOUD";
    public static final String BROADCAST_REFRESH_ALL = "com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD";

    /**
     * A ReentrantLock, so getDeviceByPeerId and similar finders can hold it and still call
     * getDevices, which locks it again.
     */
    private final ReentrantLock devicesLock = new ReentrantLock();
    /**
     * Keyed by device id cast to int; a put with an existing id replaces the older device.
     */
    private final SparseArray<DeviceSLPF> devices = new SparseArray<DeviceSLPF>();
    /**
     * Guarded by synchronizing on the set itself; duplicates are decided by AllowedDevice's equals
     * and hashCode.
     */
    private final Set<AllowedDevice> allowedDevices = new HashSet<AllowedDevice>();

    private final ASPMediaStoreProvider provider;
    private final LocalBroadcastManager localBraodcastManager;
    private DeviceSLPF localDevice;
    private DeviceSLPF allDevicesDevice;

    private DataModelSLPF(ASPMediaStoreProvider provider) {
        this.provider = provider;
        this.localBraodcastManager = LocalBroadcastManager.getInstance(provider.getContext());

        // Registering here makes reset handling active from the moment the instance exists.
        this.localBraodcastManager
                .registerReceiver(this.masterResetBroadcastReceiver, new IntentFilter(IASPApplication2.BROADCAST_MASTER_RESET));
    }

    /**
     * Returns null until initInstance has been called.
     */
    public static DataModelSLPF getInstance() {
        return sInstance;
    }

    /**
     * Only the first call builds the instance; later calls, even with another provider, are
     * ignored.
     */
    static void initInstance(ASPMediaStoreProvider provider) {
        if (sInstance == null) {
            sInstance = new DataModelSLPF(provider);
            sInstance.initializeFromDB();
            // Runs after initializeFromDB, so it is set only once the cache has been loaded.
            SAMSUNGTV_MODEL = provider.getContext().getString(R.string.dlna_samsung_tv_model);
        }
    }

    public Context getContext() {
        return provider.getContext();
    }

    /**
     * Returns a new set copied under the lock, so callers can iterate it while others change the
     * cache.
     */
    public Set<DeviceSLPF> getDevices() {
        this.devicesLock.lock();
        try {
            HashSet set = new HashSet<DeviceSLPF>();
            for (int i = 0; i < this.devices.size(); i++) {
                DeviceSLPF device = this.devices.valueAt(i);
                set.add(device);
            }
            return set;
        } finally {
            this.devicesLock.unlock();
        }
    }

    /**
     * Result order follows the SparseArray, which is ascending device id.
     */
    public List<DeviceSLPF> getDevicesByType(CloudGatewayDeviceTransportType type) {
        ArrayList devicesWithType = new ArrayList<DeviceSLPF>();
        this.devicesLock.lock();
        try {
            for (int i = 0; i < this.devices.size(); i++) {
                DeviceSLPF device = this.devices.valueAt(i);
                if (device.getDeviceTransportType().equals(type)) {
                    devicesWithType.add(device);
                }
            }
            return devicesWithType;
        } finally {
            this.devicesLock.unlock();
        }
    }

    /**
     * @return a List of all online devices
     */
    public List<DeviceSLPF> getOnlineDevices() {
        ArrayList onlineDevices = new ArrayList<DeviceSLPF>();
        this.devicesLock.lock();
        try {
            for (int i = 0; i < this.devices.size(); i++) {
                DeviceSLPF device = this.devices.valueAt(i);
                // Only devices whose presence flag is set are returned.
                if (device.isPresence()) {
                    onlineDevices.add(device);
                }
            }
            return onlineDevices;
        } finally {
            this.devicesLock.unlock();
        }
    }

    public List<DeviceSLPF> getDevicesByPhysicalType(CloudGatewayDevicePhysicalType type) {
        ArrayList devicesWithType = new ArrayList<DeviceSLPF>();
        this.devicesLock.lock();
        try {
            for (int i = 0; i < this.devices.size(); i++) {
                DeviceSLPF device = this.devices.valueAt(i);
                if (device.getDevicePhysicalType().equals(type)) {
                    devicesWithType.add(device);
                }
            }
            return devicesWithType;
        } finally {
            this.devicesLock.unlock();
        }
    }

    /**
     * Throws until initializeFromDB has run and set or created the local device.
     */
    public DeviceSLPF getLocalDevice() {
        if (this.localDevice == null) {
            throw new IllegalStateException("no local device");
        }

        return this.localDevice;
    }

    public DeviceSLPF getAllDevicesDevice() {
        return this.allDevicesDevice;
    }

    /**
     * Returns the first device in ascending id order whose web storage type matches exactly and
     * case-sensitively; StringUtils.equals treats two nulls as equal, so a null argument finds a
     * device with no storage type. Any exception is printed and null returned.
     */
    public DeviceSLPF getDeviceByStorageType(String storageType) {

        DeviceSLPF retDev = null;
        try {
            for (int i = 0; i < this.devices.size(); i++) {
                DeviceSLPF device = this.devices.valueAt(i);
                if (StringUtils.equals(device.getWebStorageType(), storageType)) {
                    retDev = device;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retDev;
    }

    /**
     * Id -1 selects the all-devices pseudo device; other ids are cast to int, so an id of
     * 4294967297 is looked up as 1. Unknown ids give null.
     */
    public DeviceSLPF getDeviceById(long deviceId) {
        if (deviceId == -1) {
            return this.allDevicesDevice;
        } else {
            return this.devices.get((int) deviceId);
        }
    }


    void sendLocalBroadcast(Intent intent) {
        this.localBraodcastManager.sendBroadcast(intent);
    }

    /**
     * First device in ascending id order whose local IP equals the address; null if none does.
     */
    public DeviceSLPF getDeviceByLocalIp(String address) {
        this.devicesLock.lock();
        try {
            for (int i = 0; i < this.devices.size(); i++) {
                DeviceSLPF slpf = this.devices.valueAt(i);
                if (StringUtils.equals(slpf.getLocalIp(), address)) {
                    return slpf;
                }
            }
            return null;
        } finally {
            this.devicesLock.unlock();
        }
    }

    /**
     * Throws IllegalStateException through getLocalDevice when there is no local device.
     */
    public boolean isLocalDevice(int deviceId) {
        return this.getLocalDevice().getId() == deviceId;
    }

    /**
     * Reads every device row, fills the cache under devicesLock, creates a local device if none
     * was stored, builds the all-devices device and commits the local device with the current
     * network status.
     */
    private void initializeFromDB() {
        Cursor cursor = provider.query(ASPMediaStore.Device.CONTENT_URI, null, null, null, null);
        this.devicesLock.lock();
        try {
            this.devices.clear();
            int nUnregisterCount = 0;

            try {
                while (cursor != null && cursor.moveToNext()) {
                    DeviceSLPF device = new DeviceSLPF(getContext(), cursor);

                    // skip unregistered device
                    nUnregisterCount++;
                    // The counter grows for every row read, not only unregistered ones, so the
                    // first 16 rows are always cached and only from the 17th on are unregistered
                    // devices skipped. With 20 rows where rows 3 and 18 are unregistered, row 3 is
                    // kept and row 18 dropped.
                    if (nUnregisterCount > 16
                            && device.getDeviceTransportType() == CloudGatewayDeviceTransportType.UNREGISTERED) {
                        continue;
                    }

                    logger.debug("::initializeFromDB:caching device: {}", device);
                    // If several rows are local, the last one read wins.
                    if (device.isLocalDevice()) {
                        this.localDevice = device;
                    }

                    this.devices.put(device.getId(), device);
                }
                Log.i("INFO", "initializeFromDB nUnregisterCount=" + nUnregisterCount);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A newly created local device is not added to the devices map here; it only becomes
            // reachable through getLocalDevice.
            if (this.localDevice == null) {
                logger.debug("::initializeFromDB:creating local device");
                this.localDevice = new DeviceSLPF(getContext());
                this.localDevice.setDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL);
                this.localDevice.setImei(DeviceUtilSLPF.getDeviceID(provider.getContext()));
                this.localDevice.setAllSyncsMediaType(DeviceSLPF.DEFAULT_LOCAL_SYNCED_MEDIA_TYPES);
            }
            // Rebuilt on every load, so it never comes from the database.
            this.allDevicesDevice = new AllDevicesDeviceSLPF(provider.getContext().getApplicationContext());
            this.localDevice.setDeviceNetworkMode(BroadcastReceiverManager.getInstance(provider.getContext()).getNetworkStatus());

            // Commits after the network mode is refreshed, so the local device's stored state
            // matches the current network status.
            this.localDevice.commitChanges();
        } finally {
            devicesLock.unlock();
            // Released and flagged in finally so a failed load still frees the lock.
            IS_DONE_INIT = true;
        }
    }

    /**
     * Serializes the enum names as a JSON array in the set's iteration order; an empty set gives
     * [].
     */
    public static String getStorageStringFromSyncMediaTypes(Set<DeviceSLPF.SyncedMediaType> mediaTypesCollection) {
        JSONArray syncedMediaTypes = new JSONArray();
        for (DeviceSLPF.SyncedMediaType mediaType : mediaTypesCollection) {
            syncedMediaTypes.put(mediaType.name());
        }
        return syncedMediaTypes.toString();
    }

    /**
     * Devices with id 0 are ignored. The broadcast is sent only after the lock is released, and
     * the peer id is first removed from the blacklist so a newly added device is no longer treated
     * as unknown.
     */
    public void addDevice(DeviceSLPF device) {
        logger.debug("::addDevice:add device [{}]", device);
        if (device.getId() == 0) {
            return;
        }
        this.devicesLock.lock();
        try {
            this.devices.put(device.getId(), device);
        } finally {
            this.devicesLock.unlock();
        }
        UnknownPeerIdBlacklist.getInstance(provider.getContext()).remove(device.getPeerId());
        this.localBraodcastManager.sendBroadcast(new Intent(BROADCAST_DEVICE_LIST_CHANGE));
    }


    /**
     * Removes by id, then sends both the list-change intent and a device-deleted intent whose data
     * is that device's entry URI.
     */
    public void removeDevice(DeviceSLPF device) {
        this.devicesLock.lock();
        try {
            this.devices.remove(device.getId());
        } finally {
            this.devicesLock.unlock();
        }
        this.localBraodcastManager.sendBroadcast(new Intent(BROADCAST_DEVICE_LIST_CHANGE));

        // notify deletion of registered device
        Intent intent2 = new Intent("com.samsung.android.sdk.slinkcloud.device.DeviceDeleted");
        intent2.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(device.getId()),
                CloudGatewayMediaStore.Device.CONTENT_TYPE);
        this.localBraodcastManager.sendBroadcast(intent2);
    }

    /**
     * Returns at once; the commit happens later on the executor, and a CloudDevice that is not a
     * DeviceSLPF fails there with a ClassCastException.
     */
    @Override
    public void updateDevice(final CloudDevice cloudDevice) {
        // commit device changes to the db in a background thread
        CachedExecutorService.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DeviceSLPF deviceSLPF = (DeviceSLPF) cloudDevice;
                deviceSLPF.commitChanges();
            }
        });
    }

    /**
     * Adding a device that is already in the set leaves it unchanged and logs nothing further.
     */
    public void addAllowedDevice(AllowedDevice aDevice) {
        logger.debug("addAllowedDevice invoked with device: {}", aDevice);
        synchronized (allowedDevices) {
            if (this.allowedDevices.add(aDevice)) {
                logger.debug("addAllowedDLNADevice added device: {}", aDevice);
            }
        }
    }

    public void removeAllowedDevice(AllowedDevice aDevice) {
        logger.debug("removeDevice invoked with device: {}", aDevice);
        synchronized (allowedDevices) {
            if (this.allowedDevices.remove(aDevice)) {
                logger.debug("removeAllowedDevice removed device: {}", aDevice);
            }
        }
    }

    public void clearAllowedDeviceList() {
        logger.debug("clear AllowedDeviceList");
        synchronized (allowedDevices) {
            this.allowedDevices.clear();
        }
    }

    /**
     * Returns a read-only copy, so later changes to the set are not seen by the caller.
     */
    public Set<AllowedDevice> getAllowedDevices() {
        synchronized (allowedDevices) {
            return Collections.unmodifiableSet(new HashSet<AllowedDevice>(this.allowedDevices));
        }
    }

    public DeviceSLPF getDeviceByPeerId(final String peerId) {
        try {
            this.devicesLock.lock();
            // Searches a HashSet snapshot, so when several devices share the peer id, which one is
            // returned is unspecified; null when none matches.
            return (DeviceSLPF) CollectionUtils.find(this.getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    return StringUtils.equals(peerId, ((DeviceSLPF) arg0).getPeerId());
                }

            });
        } finally {
            this.devicesLock.unlock();
        }
    }

    public DeviceSLPF getDeviceByUniqueId(final String uniqueId) {
        try {
            this.devicesLock.lock();
            return (DeviceSLPF) CollectionUtils.find(this.getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    return StringUtils.equals(uniqueId, ((DeviceSLPF) arg0).getUniqueId());
                }

            });
        } finally {
            this.devicesLock.unlock();
        }
    }

    /**
     * @param imei - the IMEI of the device to return.
     * @return loops through the DeviceSLPFs found in the application and returns a DeviceSLPF with
     * a matching imei.  otherwise it returns null.
     */
    public DeviceSLPF getDeviceByImei(final String imei) {
        try {
            this.devicesLock.lock();
            // Matches with StringUtils.equals, so a null IMEI finds a device whose IMEI is null.
            return (DeviceSLPF) CollectionUtils.find(this.getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    return StringUtils.equals(imei, ((DeviceSLPF) arg0).getImei());
                }

            });
        } finally {
            this.devicesLock.unlock();
        }
    }

    public DeviceSLPF getFirstDeviceForStorageType(final String type) {
        try {
            this.devicesLock.lock();
            return (DeviceSLPF) CollectionUtils.find(this.getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    // Unlike getDeviceByStorageType this match ignores case, and the snapshot
                    // order makes the chosen device unspecified when several match.
                    return StringUtils.equalsIgnoreCase(type, ((DeviceSLPF) arg0).getWebStorageType());
                }

            });
        } finally {
            this.devicesLock.unlock();
        }
    }

    /**
     * Works on a snapshot from getDevices; the local device, wearables and devices already OFF are
     * left alone, and each changed device is committed asynchronously.
     */
    public void setAllDevicesOffline() {
        logger.debug("::setAllDevicesOffline: setting all devices to offline");
        for (DeviceSLPF device : getDevices()) {
            if (!device.isLocalDevice() && device.getDeviceTransportType() != CloudGatewayDeviceTransportType.WEARABLE
                    && !CloudGatewayNetworkMode.OFF.equals(device.getDeviceNetworkMode())) {
                device.setDeviceNetworkMode(CloudGatewayNetworkMode.OFF);
                updateDevice(device);
            }
        }
    }

    /**
     * Exact, case-sensitive matching; null, empty or unlisted strings give UNKNOWN.
     */
    public CloudGatewayDevicePhysicalType getPhysicalTypeForString(String type) {
        if (StringUtils.isEmpty(type))
            return CloudGatewayDevicePhysicalType.UNKNOWN;

        if ("PC".equals(type))
            return CloudGatewayDevicePhysicalType.PC;

        if ("PHONE DEVICE".equals(type))
            return CloudGatewayDevicePhysicalType.DEVICE_PHONE;

        if ("TAB DEVICE".equals(type))
            return CloudGatewayDevicePhysicalType.DEVICE_TAB;

        if ("BD".equals(type))
            return CloudGatewayDevicePhysicalType.BLURAY;

        if ("CAMERA".equals(type))
            return CloudGatewayDevicePhysicalType.CAMERA;

        if ("SPC".equals(type))
            return CloudGatewayDevicePhysicalType.SPC;

        if ("TV".equals(type))
            return CloudGatewayDevicePhysicalType.TV;

        if ("PHONE DEVICE WINDOWS".equals(type))
            return CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS;

        if ("WEARABLE DEVICE".equals(type))
            return CloudGatewayDevicePhysicalType.WEARABLE_DEVICE;

        return CloudGatewayDevicePhysicalType.UNKNOWN;
    }

    /**
     * Not a full inverse of getPhysicalTypeForString: DEVICE_PHONE_WINDOWS also maps to "PHONE
     * DEVICE", which parses back as DEVICE_PHONE, and WEARABLE_DEVICE falls through to "UNKNOWN".
     */
    public String getDeviceTypeCode(CloudGatewayDevicePhysicalType type) {

        if (CloudGatewayDevicePhysicalType.PC.equals(type)) {
            return "PC";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_PHONE.equals(type)) {
            return "PHONE DEVICE";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_TAB.equals(type)) {
            return "TAB DEVICE";
        } else if (CloudGatewayDevicePhysicalType.BLURAY.equals(type)) {
            return "BD";
        } else if (CloudGatewayDevicePhysicalType.CAMERA.equals(type)) {
            return "CAMERA";
        } else if (CloudGatewayDevicePhysicalType.SPC.equals(type)) {
            return "SPC";
        } else if (CloudGatewayDevicePhysicalType.TV.equals(type)) {
            return "TV";

        } else if (CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS.equals(type)) {
            return "PHONE DEVICE";
        }

        return "UNKNOWN";
    }

    /**
     * Tablets, cameras and every unlisted type, null included, all map to "phone".
     */
    public String getDeviceTypeForDeviceInfo(CloudGatewayDevicePhysicalType type) {

        if (CloudGatewayDevicePhysicalType.PC.equals(type)) {
            return "pc";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_PHONE.equals(type)) {
            return "phone";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_TAB.equals(type)) {
            return "phone";
        } else if (CloudGatewayDevicePhysicalType.BLURAY.equals(type)) {
            return "db";
        } else if (CloudGatewayDevicePhysicalType.CAMERA.equals(type)) {
            return "phone";
        } else if (CloudGatewayDevicePhysicalType.SPC.equals(type)) {
            return "spc";
        } else if (CloudGatewayDevicePhysicalType.TV.equals(type)) {
            return "tv";
        }

        return "phone";
    }

    private final BroadcastReceiver masterResetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("masterReset");

            ContentResolver cr = context.getContentResolver();
            // delete non-local devices and erase local data without location
            Set<DeviceSLPF> devices = new HashSet<DeviceSLPF>(DataModelSLPF.this.getDevices());
            for (DeviceSLPF device : devices) {
                if (!device.isLocalDevice()) {
                    try {
                        // A failure on one device is logged and the loop goes on with the rest.
                        device.delete();
                    } catch (Exception e) {
                        logger.warn("::masterReset: Trouble removing device {}", device, e);
                    }
                } else {
                    StringBuilder sbWhere = new StringBuilder();
                    // Removes local files whose latitude or longitude is null, keeping only rows
                    // with both coordinates.
                    sbWhere.append("latitude").append(" IS NULL OR ")
                            .append("longitude").append(" IS NULL");

                    logger.trace("::onReceive masterReset where:{}", sbWhere.toString());

                    // on local device delete files without location
                    cr.delete(ASPMediaStore.Files.getContentUriForDevice(device.getId()), sbWhere.toString(), null);
                }
            }

            // cleanup any orphan journal entries
            cr.delete(ASPMediaStore.Images.Journal.CONTENT_URI, null, null);
            // Journal tables are emptied completely, with no selection.
            cr.delete(ASPMediaStore.Video.Journal.CONTENT_URI, null, null);
            cr.delete(ASPMediaStore.Audio.Journal.CONTENT_URI, null, null);
            cr.delete(ASPMediaStore.Documents.Journal.CONTENT_URI, null, null);

            // cleanup any orphan data
            cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(0), null, null);
            cr.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(0), null, null);
            cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(0), null, null);
            cr.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(0), null, null);
        }
    };

    /**
     * Persists peer ids as SharedPreferences keys; the stored int value is always 0, so only the
     * key's presence counts.
     */
    public static class UnknownPeerIdBlacklist {

        private static final String PEER_ID_BLACKLIST_PREFERENCES_NAME = "peer_id_blacklist_preferences";

        private static UnknownPeerIdBlacklist sInstance;

        /**
         * Builds the instance from the first caller's context; later contexts are ignored.
         */
        public static synchronized UnknownPeerIdBlacklist getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new UnknownPeerIdBlacklist(context);
            }

            return sInstance;
        }

        private final SharedPreferences mBlacklistPreferences;

        private UnknownPeerIdBlacklist(Context context) {
            // Uses the application context so the singleton does not hold on to an activity.
            this.mBlacklistPreferences = context.getApplicationContext()
                    .getSharedPreferences(PEER_ID_BLACKLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        public void add(String peerId) {
            if (!TextUtils.isEmpty(peerId)) {
                // Null or empty ids are ignored; commit writes synchronously before returning.
                this.mBlacklistPreferences.edit().putInt(peerId, 0).commit();
            }
        }

        public boolean contains(String peerId) {
            // Null or empty ids are never reported as blacklisted.
            return TextUtils.isEmpty(peerId) ? false : this.mBlacklistPreferences.contains(peerId);
        }

        public void remove(String peerId) {
            if (!TextUtils.isEmpty(peerId)) {
                this.mBlacklistPreferences.edit().remove(peerId).commit();
            }
        }

        public void onMasterReset() {
            // Removes every stored peer id at once.
            this.mBlacklistPreferences.edit().clear().commit();
        }
    }


}
