/*
 * Keeps a process-wide, in-memory cache of the rows in the ASPMediaStore device table as IDevice
 * objects, and announces changes to them through local broadcasts. initInstance builds the single
 * instance and fills the cache synchronously from the table, then starts a background thread that
 * asks the cloud gateway to refresh each web-storage device. Once registerContentObserver is
 * called, table changes post a throttled reload message to DataModelHandler. The reload runs on
 * CachedExecutorService, updates the cached set to match the table under devicesLock, and posts
 * notify messages back to the handler, which sends the broadcasts. The class also provides device
 * lookups, removal, string and type mappings, and the filtered, sorted device list the UI shows.
 */
package application.com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import platform.com.bridatix.asp.util.CollectionUtils;
import platform.com.bridatix.asp.util.Predicate;

import uicommon.com.bridatix.asp.datamodel.IDLNADevice;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import uicommon.com.bridatix.asp.ui.DeviceSorter;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Only one instance is ever built, because the constructor is private and initInstance creates it
 * only while sInstance is null.
 */
public class DataModel implements IDataModel {
    /**
     * Sent when devices join or leave the cached set: by removeDevice, and by a reload through
     * MSG_NOTIFY_LIST_CHANGED.
     */
    public static final String BROADCAST_DEVICE_LIST_CHANGE = "application.com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE";
    public static final String BROADCAST_DEVICE_LIST_FULL = "application.com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL";
    /**
     * Sent by the handler after a reload adds a device or sees a cached device's device_priority
     * value change.
     */
    public static final String BROADCAST_DEVICE_PRIORITY_CHANGED = "application.com.bridatix.asp.DataModel.BROADCAST_DEVICE_PRIORITY_CHANGED";
    public static final String SAMSUNGTV_MODEL = "[TV]";
    private static final String TAG = "mfl_DataModel";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Stays null until initInstance runs, so both getters return null before then.
     */
    private static DataModel sInstance = null;


    public static IDataModel getInstance() {
        return sInstance;
    }

    /**
     * Returns the same object as getInstance, typed as the concrete class for callers that need
     * members outside IDataModel, such as getPreparedDeviceList.
     */
    public static DataModel getAppInstance() {
        return sInstance;
    }

    /**
     * The application context is kept instead of the caller's, so the long-lived singleton does
     * not hold on to a shorter-lived context.
     */
    private final Context context;

    private final LocalBroadcastManager localBraodcastManager;
    /**
     * Guards compound work on devices: the full rebuild, the reload diff, and the filtered scans.
     */
    private final ReentrantLock devicesLock = new ReentrantLock();
    /**
     * Backed by ConcurrentHashMap, so a single add or remove and iteration outside devicesLock do
     * not throw ConcurrentModificationException. Iteration order is not insertion order.
     */
    private final Set<IDevice> devices = Collections.newSetFromMap(new ConcurrentHashMap<IDevice, Boolean>());

    private final Set<IDLNADevice> dlnaDevices = new HashSet<>();

    /**
     * Set by setDeviceFieldsFromCursor for each row whose device reports isLocalDevice, so the
     * last such row wins. It stays null if no such row has been read.
     */
    private IDevice localDevice;
    /**
     * Created by initializeFromDB. It is never in devices and is reached in getDeviceById only
     * through id -1.
     */
    private IDevice allDevicesDevice;
    private ASPFileBrowser<ASPFile> sendToFileBrowser;

    /**
     * Filled lazily by getUIContext and cleared by removeUIContext.
     */
    private UIContext uiContext = null;

    /**
     * The handler must exist before the observer because the observer is built with it.
     * DataModelHandler calls the no-argument Handler constructor, which binds to the calling
     * thread's Looper, so the first initInstance call must come from a thread that has one.
     */
    private DataModel(Context context) {
        this.context = context.getApplicationContext();
        localBraodcastManager = LocalBroadcastManager.getInstance(context);
        mHandler = new DataModelHandler(this);
        // Giving the observer mHandler makes onChange run on the handler's thread, the same thread
        // that checks and queues the reload message.
        contentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {

                // Throttle onChange() calls so we don't overwhelm our handler with messages
                if (!mHandler.hasMessages(DataModelHandler.MSG_RELOAD_REQUEST)) {
                    mHandler.sendMessage(mHandler.obtainMessage(DataModelHandler.MSG_RELOAD_REQUEST));
                }
            }
        };
    }

    /**
     * The first call builds and loads the instance; later calls ignore their context. The initial
     * provider query runs on the calling thread.
     */
    public static void initInstance(Context context) {
        if (null == sInstance) {
            sInstance = new DataModel(context);
            sInstance.initializeFromDB();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Set<IDevice> getDevices() {
        devicesLock.lock();
        try {
            return Collections.unmodifiableSet(devices);
        } finally {
            devicesLock.unlock();
        }
    }

    @Override
    public List<IDevice> getDevicesByType(CloudGatewayDeviceTransportType type) {
        List<IDevice> devicesWithType = new ArrayList<>();
        devicesLock.lock();
        try {
            for (IDevice device : devices) {
                if (device.getDeviceTransportType().equals(type)) {
                    devicesWithType.add(device);
                }
            }
        } finally {
            devicesLock.unlock();
        }
        return devicesWithType;
    }

    @Override
    public List<IDevice> getOnlineDevices() {
        List<IDevice> onlineDevices = new ArrayList<>();
        devicesLock.lock();
        try {
            for (IDevice device : devices) {
                if (device.isPresence()) {
                    onlineDevices.add(device);
                }
            }
        } finally {
            devicesLock.unlock();
        }
        return onlineDevices;
    }

    @Override
    public List<IDevice> getDevicesByPhysicalType(CloudGatewayDevicePhysicalType type) {
        List<IDevice> devicesWithType = new ArrayList<>();
        devicesLock.lock();
        try {
            for (IDevice device : devices) {
                if (device.getDevicePhysicalType().equals(type)) {
                    devicesWithType.add(device);
                }
            }
        } finally {
            devicesLock.unlock();
        }
        return devicesWithType;
    }

    @Override
    public IDevice getLocalDevice() {
        if (null == localDevice) {
            throw new IllegalStateException("no local device");
        }
        return localDevice;
    }

    @Override
    public IDevice getAllDevicesDevice() {
        return allDevicesDevice;
    }

    @Override
    public IDevice getDeviceById(long id) {
        // -1 is the id of the "all devices" device
        if (id == -1L) {
            return allDevicesDevice;
        }
        devicesLock.lock();
        try {
            for (IDevice device : devices) {
                if (device.getId() == id) {
                    return device;
                }
            }
        } finally {
            devicesLock.unlock();
        }
        return null;
    }

    @Override
    public void sendLocalBroadcast(Intent intent) {
        localBraodcastManager.sendBroadcast(intent);
    }

    @Override
    public IDevice getDeviceByLocalIp(String ip) {
        devicesLock.lock();
        try {
            for (IDevice device : devices) {
                if (StringUtils.equals(device.getLocalIp(), ip)) {
                    return device;
                }
            }
        } finally {
            devicesLock.unlock();
        }
        return null;
    }

    @Override
    public boolean isLocalDevice(int deviceId) {
        return getLocalDevice().getId() == deviceId;
    }

    /**
     * Registered and unregistered by registerContentObserver and unregisterContentObserver. It
     * only posts MSG_RELOAD_REQUEST.
     */
    private final ContentObserver contentObserver;

    /**
     * Runs on the constructing thread's Looper. Because the notify messages come through here,
     * broadcasts after a reload are sent from that thread, not from the executor thread that found
     * the change.
     */
    private static class DataModelHandler extends Handler {
        public static final int MSG_RELOAD_REQUEST = 1;
        public static final int MSG_NOTIFY_LIST_CHANGED = 2;
        public static final int MSG_NOTIFY_PRIORITY_CHANGED = 3;
        private final DataModel mDataModel;

        public DataModelHandler(DataModel dataModel) {
            mDataModel = dataModel;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Only starts the asynchronous reload, so the provider query never runs on the
            // handler's thread.
            case MSG_RELOAD_REQUEST:
                // Reload request, so let's reload our device list
                mDataModel.refreshDeviceListFromDbAsync();
                break;
            case MSG_NOTIFY_LIST_CHANGED:
                mDataModel.sendLocalBroadcast(new Intent(BROADCAST_DEVICE_LIST_CHANGE));
                break;
            case MSG_NOTIFY_PRIORITY_CHANGED:
                mDataModel.sendLocalBroadcast(new Intent(BROADCAST_DEVICE_PRIORITY_CHANGED));
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    private final DataModelHandler mHandler;

    public static final long UNKNOWN_DEVICE_ID = -99L;

    /**
     * The query runs before the lock is taken. The cache is then cleared and rebuilt under the
     * lock, and the web-storage refresh starts only after the lock is released.
     */
    private void initializeFromDB() {
        Cursor cursor = context.getContentResolver().query(ASPMediaStore.Device.CONTENT_URI, null, null, null, null);

        // (asynchronously) refresh all Web Storage Devices
        final ArrayList<Long> webStoragesToRefresh = new ArrayList<>(3);

        // populate the device wrappers
        devicesLock.lock();
        try {
            devices.clear();
            try {
                // A null cursor skips the loop and leaves the cache empty. allDevicesDevice is
                // still created after the loop.
                while ((null != cursor) && cursor.moveToNext()) {
                    // The value read from the _id column becomes the new Device's id.
                    int idCursorIndex = CursorUtils.getIntOrThrow(cursor, "_id");
                    IDevice device = new Device(getContext(), idCursorIndex);
                    // Can also set localDevice, and ends with one state-change broadcast for this
                    // device.
                    setDeviceFieldsFromCursor(device, cursor);
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "::initializeFromDB:caching device: " + device);
                    }
                    devices.add(device);

                    // does our device need to be web refreshed?
                    if (CloudGatewayDeviceTransportType.WEB_STORAGE == device.getDeviceTransportType()) {
                        webStoragesToRefresh.add(Long.valueOf(device.getId()));
                    }
                }
                // A new instance is built on every run of initializeFromDB, even when the table is
                // empty.
                allDevicesDevice = new AllDevicesDevice(context.getApplicationContext());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            devicesLock.unlock();
        }
        // A dedicated thread keeps the provider calls from blocking the thread that called
        // initInstance.
        if (webStoragesToRefresh.size() > 0) {
            Thread thread = new Thread("DataModel::refreshWebStorages") {
                @Override
                public void run() {
                    refreshWebStorages(webStoragesToRefresh);
                }
            };
            thread.start();
        }
    }

    /**
     * Makes one ContentResolver.call per id, in list order, on the CloudGatewayMediaStore
     * call-methods URI, with the device id in the Bundle. The returned Bundle is ignored.
     */
    private void refreshWebStorages(ArrayList<Long> webServicesToRefresh) {
        for (Long id : webServicesToRefresh) {
            Bundle bundle = new Bundle();
            bundle.putLong("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID", id);
                context.getContentResolver().call(
                        CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                        "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME",
                        null,
                        bundle);
        }
    }

    @Override
    public void registerContentObserver() {
        // Passing true also reports changes to descendant URIs, such as a single device entry, not
        // just the table URI.
        context.getContentResolver().registerContentObserver(ASPMediaStore.Device.CONTENT_URI, true, contentObserver);
    }

    @Override
    public void unregisterContentObserver() {
        // After this call, table changes no longer trigger reloads and the cached set stays as
        // last loaded.
        context.getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * The cast requires a Device. Both callers pass either a new Device or one taken from devices,
     * which holds only Device objects built here. Broadcast mode is off while the fields are
     * copied, then back on before one explicit broadcastDeviceStateChange.
     */
    private void setDeviceFieldsFromCursor(final IDevice device, Cursor cursor) {
        ((Device) device).setBroadcastMode(false);

        device.setAliasName(CursorUtils.getString(cursor, "alias_name"));
        device.setPeerId(CursorUtils.getString(cursor, "peer_id"));
        device.setEncryptedImei(CursorUtils.getString(cursor, "eimei"));
        device.setDeviceTransportType(CloudGatewayDeviceTransportType.getDeviceTransportType(cursor));
        device.setDevicePhysicalType(CloudGatewayDevicePhysicalType.getDevicePhysicalType(cursor));
        device.setDeviceModelName(CursorUtils.getString(cursor, "model_name"));
        device.setDeviceModelId(CursorUtils.getString(cursor, "model_id"));
        device.setDevicePriority(CursorUtils.getInt(cursor, "device_priority"));
        device.setWebStorageType(CursorUtils.getString(cursor, "web_storage_type"));
        device.setWebStorageAccountId(CursorUtils.getString(cursor, "web_storage_account_id"));
        device.setWebStorageUserId(CursorUtils.getString(cursor, "web_storage_user_id"));
        device.setWebStoragePw(CursorUtils.getString(cursor, "web_storage_pw_id"));
        device.setWebStorageEmail(CursorUtils.getString(cursor, "web_storage_email_id"));
        device.setWebStorageSignedIn(CursorUtils.getBoolean(cursor, "web_storage_is_signed_in_id"));
        device.setWebStorageAccountExist(CursorUtils.getBoolean(cursor, "web_storage_is_signed_in_exist"));
        device.setWebStorageEnableSync(CursorUtils.getBoolean(cursor, "web_storage_enable_sync"));
        device.setCapacityInBytes(CursorUtils.getLong(cursor, "web_storage_total_capacity_id"));
        device.setUsedCapacityInBytes(CursorUtils.getLong(cursor, "web_storage_used_capacity_id"));
        device.setImageInBytes(CursorUtils.getLong(cursor, "web_storage_image_capacity_id"));
        device.setVideoInBytes(CursorUtils.getLong(cursor, "web_storage_video_capacity_id"));
        device.setEtcInBytes(CursorUtils.getLong(cursor, "web_storage_etc_capacity_id"));
        device.setSyncKey(IDevice.SyncedMediaType.IMAGES, CursorUtils.getString(cursor, "sync_key_images"));
        device.setSyncKey(IDevice.SyncedMediaType.AUDIO, CursorUtils.getString(cursor, "sync_key_audio"));
        device.setSyncKey(IDevice.SyncedMediaType.VIDEOS, CursorUtils.getString(cursor, "sync_key_videos"));
        device.setSyncKey(IDevice.SyncedMediaType.DOCUMENTS, CursorUtils.getString(cursor, "sync_key_documents"));
        device.setSyncServer(CursorUtils.getBoolean(cursor, "is_sync_server"));
        device.setPushNotificationCapable(CursorUtils.getBoolean(cursor, "supports_push_notification"));
        device.setHLSServer(CursorUtils.getBoolean(cursor, "is_hls_server"));
        device.setTSServer(CursorUtils.getBoolean(cursor, "is_ts_server"));
        device.setServerSortKey(CursorUtils.getInt(cursor, "server_sort_key"));
        device.setUniqueId(CursorUtils.getString(cursor, "device_unique_id"));
        device.setUdnForWiFi(CursorUtils.getString(cursor, "udn_wifi"));
        device.setUdnForWiFiDirect(CursorUtils.getString(cursor, "udn_wifi_direct"));
        device.setRemoteWakeupAvailable(CursorUtils.getBoolean(cursor, "is_remote_wakeup"));
        device.setDeviceNetworkMode(CloudGatewayNetworkMode.getNetworkMode(cursor));
        device.setIsSyncing(CursorUtils.getBoolean(cursor, "is_syncing"));
        device.setSupportsAutoArchive(CursorUtils.getBoolean(cursor, "supports_auto_archive"));
        device.setRegistrationDate(CursorUtils.getLong(cursor, "registration_date"));
        device.setSupportsThreeBoxTransfer(CursorUtils.getBoolean(cursor, "supports_threebox_transfer"));
        device.setRemoteWakeupSupport(CursorUtils.getBoolean(cursor, "is_remote_wakeup_support"));
        device.setSmallestDriveCapacity(CursorUtils.getLong(cursor, "smallest_drive_capacity"));
        device.setLocalIp(CursorUtils.getString(cursor, "local_ip_address"));
        device.setWebServerReachable(CursorUtils.getBoolean(cursor, "is_on_local_network"));

        // The column holds a JSON array of SyncedMediaType names, parsed by the helper below.
        setDeviceSyncedMediaTypesFromStorageString(device, CursorUtils.getString(cursor, "sync_server_supported_media_types"));
        device.setHostPeerId(CursorUtils.getString(cursor, "host_peer_id"));
        if (device.isLocalDevice()) {
            localDevice = device;
        }

        ((Device) device).setBroadcastMode(true);
        device.broadcastDeviceStateChange();
    }

    /**
     * Null or empty input gives an empty EnumSet. For example, ["IMAGES","VIDEOS"] becomes
     * {IMAGES, VIDEOS}. Malformed JSON is rethrown as a RuntimeException, and a name that is not a
     * SyncedMediaType makes valueOf throw IllegalArgumentException.
     */
    private void setDeviceSyncedMediaTypesFromStorageString(IDevice device, String syncedMediaTypesString) {
        final Set<IDevice.SyncedMediaType> syncedMediaTypes = EnumSet.noneOf(IDevice.SyncedMediaType.class);

        if (!TextUtils.isEmpty(syncedMediaTypesString)) {
            try {
                JSONArray jsonTypesArray = new JSONArray(syncedMediaTypesString);

                for (int idx = 0; idx < jsonTypesArray.length(); idx++) {
                    syncedMediaTypes.add(IDevice.SyncedMediaType.valueOf(jsonTypesArray.getString(idx)));
                }
            } catch (JSONException e) {
                throw new RuntimeException("Exception parsing synced media types for device: " + device + "\n Original Exception:\n" + e);
            }
        }

        device.setAllSyncsMediaType(syncedMediaTypes);
    }

    /**
     * Writes the format that setDeviceSyncedMediaTypesFromStorageString reads. An empty set gives
     * "[]", which parses back to an empty set. The order follows the iteration order of the given
     * set.
     */
    public static String getStorageStringFromSyncMediaTypes(Set<IDevice.SyncedMediaType> mediaTypesCollection) {
        final JSONArray syncedMediaTypes = new JSONArray();
        for (IDevice.SyncedMediaType mediaType : mediaTypesCollection) {
            syncedMediaTypes.put(mediaType.name());
        }

        return syncedMediaTypes.toString();
    }

    @Override
    public void removeDevice(IDevice device) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::removeDevice: Remove Device [" + device + ']');
        }

        if (device.equals(localDevice)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::removeDevice:Ignoring remove request for local device");
            }
            return;
        }

        if (device.isAllDevicesDevice()) {
            throw new IllegalArgumentException("Cannot remove the all devices device");
        }

        if (device.isDeleted()) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::removeDevice: Trying to delete a device that has already been deleted.");
            }
            return;
        }

        // Hold the delete write lock while the device is being deleted
        device.getDeleteLock()
                .writeLock()
                .lock();
        try {
            // The device is marked deleted first, under the write lock, so a concurrent or
            // repeated removeDevice returns early at the isDeleted check.
            device.setDeleted(true);

            // A delete count of zero is only logged; the device is still dropped from the cache
            // below.
            int numRowsDeleted = context.getContentResolver().delete(ASPMediaStore.Device.getDeviceEntryUri(device.getId()), null, null);

            if ((numRowsDeleted <= 0) && (LOG_LEVEL.value() <= Log.DEBUG)) {
                Log.d(TAG, "::removeDevice:BAD!!! BAD!!! BAD!!! tried to delete device: " +
                        device + " from DB but it was not deleted.");
            }

            boolean removed = false;
            devicesLock.lock();
            try {
                removed = devices.remove(device);
            } finally {
                devicesLock.unlock();
            }

            // Both broadcasts are sent only if the device was actually in the set. They go out on
            // the caller's thread, unlike the handler path used after a reload.
            if (removed) {
                localBraodcastManager.sendBroadcast(new Intent(BROADCAST_DEVICE_LIST_CHANGE));

                final Intent intent = new Intent("com.samsung.android.sdk.slinkcloud.device.DeviceDeleted");
                intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(device.getId()), CloudGatewayMediaStore.Device.CONTENT_TYPE);
                localBraodcastManager.sendBroadcast(intent);
            }
        } finally {
            device.getDeleteLock().writeLock().unlock();
        }
    }

    @Override
    public IDevice getDeviceByPeerId(final String peerId) {
        try {
            devicesLock.lock();
            return (IDevice) CollectionUtils.find(getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    return StringUtils.equals(peerId, ((IDevice) arg0).getPeerId());
                }
            });
        } finally {
            devicesLock.unlock();
        }
    }

    @Override
    public IDevice getDeviceByImei(final String imei) {
        try {
            devicesLock.lock();
            return (IDevice) CollectionUtils.find(getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    return StringUtils.equals(imei, ((IDevice) arg0).getImei());
                }
            });
        } finally {
            devicesLock.unlock();
        }
    }

    @Override
    public IDevice getFirstDeviceForStorageType(final String type) {
        try {
            devicesLock.lock();
            return (IDevice) CollectionUtils.find(getDevices(), new Predicate() {
                @Override
                public boolean evaluate(Object arg0) {
                    return StringUtils.equalsIgnoreCase(type, ((IDevice) arg0).getWebStorageType());
                }
            });
        } finally {
            devicesLock.unlock();
        }
    }

    @Override
    public CloudGatewayDevicePhysicalType getPhysicalTypeForString(String deviceTypeString) {
        if (StringUtils.isEmpty(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.UNKNOWN;
        } else if ("PC".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.PC;
        } else if ("PHONE DEVICE".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.DEVICE_PHONE;
        } else if ("TAB DEVICE".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.DEVICE_TAB;
        } else if ("BD".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.BLURAY;
        } else if ("CAMERA".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.CAMERA;
        } else if ("SPC".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.SPC;
        } else if ("TV".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.TV;
        } else if ("PHONE DEVICE WINDOWS".equals(deviceTypeString)) {
            return CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS;
        } else {
            return CloudGatewayDevicePhysicalType.UNKNOWN;
        }
    }

    @Override
    public String getDeviceTypeCode(CloudGatewayDevicePhysicalType deviceType) {
        if (CloudGatewayDevicePhysicalType.PC.equals(deviceType)) {
            return "PC";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_PHONE.equals(deviceType)) {
            return "PHONE DEVICE";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_TAB.equals(deviceType)) {
            return "TAB DEVICE";
        } else if (CloudGatewayDevicePhysicalType.BLURAY.equals(deviceType)) {
            return "BD";
        } else if (CloudGatewayDevicePhysicalType.CAMERA.equals(deviceType)) {
            return "CAMERA";
        } else if (CloudGatewayDevicePhysicalType.SPC.equals(deviceType)) {
            return "SPC";
        } else if (CloudGatewayDevicePhysicalType.TV.equals(deviceType)) {
            return "TV";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS.equals(deviceType)) {
            return "PHONE DEVICE";
        } else {
            return "UNKNOWN";
        }
    }

    @Override
    public String getDeviceTypeForDeviceInfo(CloudGatewayDevicePhysicalType deviceType) {
        if (CloudGatewayDevicePhysicalType.PC.equals(deviceType)) {
            return "pc";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_PHONE.equals(deviceType)) {
            return "phone";
        } else if (CloudGatewayDevicePhysicalType.DEVICE_TAB.equals(deviceType)) {
            return "phone";
        } else if (CloudGatewayDevicePhysicalType.BLURAY.equals(deviceType)) {
            return "db";
        } else if (CloudGatewayDevicePhysicalType.CAMERA.equals(deviceType)) {
            return "phone";
        } else if (CloudGatewayDevicePhysicalType.SPC.equals(deviceType)) {
            return "spc";
        } else if (CloudGatewayDevicePhysicalType.TV.equals(deviceType)) {
            return "tv";
        } else {
            return "phone";
        }
    }

    @Override
    public void clearCachedHomeSyncPasswords() {
        try {
            for(IDevice device : devices) {
                device.clearCachedHomeSyncPassword();
            }
        } catch(Exception e) {
            // Ignore...
            e.printStackTrace();
        }
    }

    @Override
    public ASPFileBrowser<ASPFile> getSendToFileBrowser() {
        return sendToFileBrowser;
    }

    @Override
    public void setSendToFileBrowser(ASPFileBrowser<ASPFile> fileBrowser) {
        this.sendToFileBrowser = fileBrowser;
    }

    /**
     * For example, with cached ids {1,2} and table rows {2,3}: device 2 is updated in place, 3 is
     * added (which sets both flags), and 1 is left in notFound and removed. Both notify messages
     * are then posted.
     */
    private void refreshDeviceListFromDbAsync() {
        CachedExecutorService.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                boolean setChanged = false;
                boolean priorityChanged = false;
                // do this outside the lock so that we don't hold up the works
                // while we're doing a database op
                Cursor cursor = context.getContentResolver().query(ASPMediaStore.Device.CONTENT_URI, null, null, null, null);
                devicesLock.lock();
                try {
                    // A copy of every cached device. Each matched row removes its device, so
                    // whatever remains is missing from the table.
                    HashSet<IDevice> notFound = new HashSet<IDevice>(devices);
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            IDevice device = null;
                            boolean add = false;
                            // Stays 0 for new devices. For existing ones it captures the old
                            // priority before setDeviceFieldsFromCursor overwrites it, so the two
                            // can be compared.
                            int priority = 0;
                            int idCursorIndex = CursorUtils.getInt(cursor, "_id");
                            // getDeviceById locks devicesLock again on this thread, which
                            // ReentrantLock allows.
                            device = getDeviceById(idCursorIndex);
                            if (null == device) {
                                device = new Device(getContext(), idCursorIndex);
                                add = true;
                                setChanged = true;
                                priorityChanged = true;
                            } else {
                                priority = device.getDevicePriority();
                                notFound.remove(device);
                            }
                            setDeviceFieldsFromCursor(device, cursor);
                            if (add) {
                                devices.add(device);
                            } else {
                                if (priority != device.getDevicePriority()) {
                                    priorityChanged = true;
                                }
                            }
                        }
                        cursor.close();
                    }
                    if (notFound.size() > 0) {
                        for (IDevice stale : notFound) {
                            devices.remove(stale);
                        }
                        setChanged = true;
                    }
                } finally {
                    devicesLock.unlock();
                }

                // The messages are posted after the lock is released, and the handler sends the
                // broadcasts on its own thread.
                if (setChanged) {
                    mHandler.sendMessage(mHandler.obtainMessage(DataModelHandler.MSG_NOTIFY_LIST_CHANGED));
                }
                if (priorityChanged) {
                    mHandler.sendMessage(mHandler.obtainMessage(DataModelHandler.MSG_NOTIFY_PRIORITY_CHANGED));
                }
            }
        });

    }

    /**
     * call this method to get the UIContext object
     */
    @Override
    public UIContext getUIContext() {
        // Caches UIContext.getInstance on first use and returns the same object afterwards.
        if (null == uiContext) {
            uiContext = UIContext.getInstance();
        }
        return uiContext;
    }

    /**
     * call this method to remove the UIContext
     */
    @Override
    public void removeUIContext() {
        // Resets and drops the cached context. With nothing cached, it resets the object
        // UIContext.getInstance returns instead.
        if( null != uiContext ) {
            uiContext.reset();
            uiContext = null;
        }
        else {
            UIContext.getInstance().reset();
        }
    }

    public ArrayList<IDevice> getPreparedDeviceList() {
        // Passing false includes the DummyDevice and LockDevice entries when they apply.
        return getPreparedDeviceList(false);
    }

    /**
     * Keeps signed-in web storages and present SLINK devices, and drops other transport types.
     * With no match the result is [DummyDevice, localDevice], or just [localDevice] when
     * isRealDeviceOnly, and is not sorted. Otherwise localDevice is appended and the list is
     * sorted with DeviceSorter.CUSTOM_COMPARATOR. The LockDevice is added after sorting, so it
     * always comes last.
     */
    public ArrayList<IDevice> getPreparedDeviceList(boolean isRealDeviceOnly) {
        ArrayList < IDevice > arrDevices = new ArrayList<IDevice>();

        devicesLock.lock();
        try {
            // Only include WebStorageDevices that are signed in
            // or devices that are online
            for (IDevice deviceProvider : devices) {
                switch (deviceProvider.getDeviceTransportType()) {
                    case WEB_STORAGE: {
                        if (deviceProvider.isWebStorageSignedIn()) {
                            arrDevices.add(deviceProvider);
                        }
                        break;
                    }
                    case SLINK: {
                        if (deviceProvider.isPresence()) {
                            arrDevices.add(deviceProvider);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        } finally {
            devicesLock.unlock();
        }

        if (arrDevices.isEmpty()) {
            if( !isRealDeviceOnly ) {
                DummyDevice dummDev = new DummyDevice(context);
                arrDevices.add(dummDev);
            }
            arrDevices.add(localDevice);
        } else {
            arrDevices.add(localDevice);
            Log.d("LaneEdit", "arrDevices.size() : " + arrDevices.size());

            Collections.sort(arrDevices, DeviceSorter.CUSTOM_COMPARATOR);
        }

        if (!isRealDeviceOnly) {
            // Queries images on the calling thread and updates the static sExistLockedPhoto as a
            // side effect. Calls with isRealDeviceOnly set skip both steps.
            sExistLockedPhoto = existLockPhoto();
            if (sExistLockedPhoto) {
                LockDevice lockDevice = new LockDevice(context);
                arrDevices.add(lockDevice);
            }
        }

        return arrDevices;
    }

    /**
     * Counts image rows whose is_lock is above 0. A null cursor returns false and logs a count of
     * -1.
     */
    private boolean existLockPhoto() {

        int count = -1;
        boolean bExist = false;

        Cursor cursor = null;
        cursor = getContext().getContentResolver().query(
                CloudGatewayMediaStore.Images.Media.CONTENT_URI,
                null,
                "is_lock > 0",
                null,
                null);

        if (cursor != null) {
            count = cursor.getCount();
        }

        bExist = (cursor != null) & (count > 0);

        if (cursor != null) {
            cursor.close();
        }

        Log.d(TAG, "the number of locked image is " + count);

        return bExist;
    }

    /**
     * Holds the result of the last getPreparedDeviceList call made with isRealDeviceOnly false. It
     * stays false until such a call runs.
     */
    public static boolean sExistLockedPhoto = false;
}
