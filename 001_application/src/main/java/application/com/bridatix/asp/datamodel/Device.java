/*
 * Holds the in-memory state of one device in the data model: identity, transport and physical
 * type, network mode, capacities, web-storage account data and sync settings. It announces changes
 * as local broadcasts. Most setters compare the new value with the stored one. When the value
 * differs and broadcast mode is on, they call broadcastDeviceStateChange, which sends two intents
 * through the DataModel singleton. For a device whose transport type is LOCAL, several getters
 * (IMEI, capacities, external storage, battery, 4G) read live platform values instead of the
 * stored fields. Sort orders, the file directory and a few flags persist in a SharedPreferences
 * file named from the device id; the remaining fields live only in this object.
 */
package application.com.bridatix.asp.datamodel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PatternMatcher;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.util.DeviceUtil;
import application.com.bridatix.asp.util.TypeManager;
import application.com.sec.pcw.hybrid.update.UpdateUtil;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.prefs.BooleanPersistedField;
import com.bridatix.asp.common.util.prefs.StringPersistedField;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

import platform.com.sec.pcw.service.AESCryptoSLPF;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.StorageStatus;

public class Device implements IDevice {
    private static final String TAG = "mfl_Device";
    /**
     * Gates the info-level logs in setWebStorageSignedIn and broadcastDeviceRefresh: they are
     * written only when this level's value is at or below Log.INFO.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private static final CloudGatewayDeviceTransportType[] TRANSPORT_PRIORITY = new CloudGatewayDeviceTransportType[]{
            CloudGatewayDeviceTransportType.LOCAL, CloudGatewayDeviceTransportType.WEB_STORAGE, CloudGatewayDeviceTransportType.SLINK
    };

    private static final CloudGatewayDevicePhysicalType[] PHYSICAL_TYPE_PRIORITY = new CloudGatewayDevicePhysicalType[]{
            CloudGatewayDevicePhysicalType.PC, CloudGatewayDevicePhysicalType.SPC, CloudGatewayDevicePhysicalType.DEVICE_PHONE,
            CloudGatewayDevicePhysicalType.DEVICE_TAB, CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS,
            CloudGatewayDevicePhysicalType.BLURAY, CloudGatewayDevicePhysicalType.CAMERA, CloudGatewayDevicePhysicalType.TV
    };

    /**
     * Order matters: getConnectivityRanking uses an entry's index plus two as the ranking. WIFI
     * gives 2, MOBILE_LTE 3, MOBILE_3G 4, MOBILE_2G 5 and OFF 6.
     */
    private static final CloudGatewayNetworkMode[] NETWORK_MODE_RANK_TABLE = new CloudGatewayNetworkMode[]{
            CloudGatewayNetworkMode.WIFI, CloudGatewayNetworkMode.MOBILE_LTE, CloudGatewayNetworkMode.MOBILE_3G, CloudGatewayNetworkMode.MOBILE_2G,
            CloudGatewayNetworkMode.OFF
    };

    /**
     * When false, setters that would call broadcastDeviceStateChange stay silent. It does not
     * suppress the online broadcast in setDeviceNetworkMode or the cloud-change broadcast in
     * setDeviceTransportType.
     */
    private boolean isBroadcastMode = true;
    /**
     * Fixed at construction; it names the preferences file and goes into every content URI,
     * refresh request and broadcast extra this class builds.
     */
    private final int id;
    private String peerId;
    private String webStorageType;
    private String deviceSeq;
    /**
     * Starts at OFF, so a device that is neither LOCAL nor WEB_STORAGE reports no presence until
     * setDeviceNetworkMode supplies another mode.
     */
    private CloudGatewayNetworkMode networkMode = CloudGatewayNetworkMode.OFF;
    /**
     * Unlike networkMode these two start as null, and null compares unequal to OFF. The
     * isPresenceOf... checks therefore report presence until a mode is set.
     */
    private CloudGatewayNetworkMode previousNetworkMode;
    private CloudGatewayNetworkMode networkModeForAllContents;
    private String deviceModelName;
    private String deviceModelId;
    private String aliasName;
    private String hostPeerId;
    private String uniqueId;
    private CloudGatewayDeviceTransportType deviceTransportType = CloudGatewayDeviceTransportType.UNKNOWN;
    private CloudGatewayDevicePhysicalType devicePhysicalType = CloudGatewayDevicePhysicalType.UNKNOWN;
    private String webStorageAccountId;
    private String webStorageUserId;
    private String webStoragePw;
    private String webStorageEmail;
    private boolean isWebStorageSignedIn = false;
    private boolean isWebStorageAccountExist = false;
    private boolean isWebStorageEnableSync = false;

    private long capacityInBytes;
    private long usedCapacityInBytes;
    private boolean hasExternalStorage;
    private String udnWiFi;
    private String udnWiFiDirect;
    private String localIp;
    private long imageInBytes;
    private long videoInBytes;
    private long etcInBytes;

    private long registrationDate;
    /**
     * Cache of the encrypted form of imei: filled lazily by getEncryptedImei and cleared by
     * setImei whenever the plain value changes.
     */
    private String encryptedImei;
    private String imei;

    public static final int INVALID_DEVICE_ID = 0;
    private int devicePriority;

    private final BooleanPersistedField registerGuideHidden;
    private final BooleanPersistedField doNotShowCloudStorageNotification;
    private final StringPersistedField photoSortOrder;
    private final StringPersistedField musicSortOrder;
    private final StringPersistedField videoSortOrder;
    private final StringPersistedField fileSortOrder;
    private final StringPersistedField fileDirectory;
    private final StringPersistedField documentSortOrder;
    private final BooleanPersistedField useInternalStorage;

    private boolean isSyncing;

    /**
     * One key per media type; getSyncKey returns null for a type that was never set.
     */
    private final HashMap<SyncedMediaType, String> syncKeys = new HashMap<SyncedMediaType, String>();

    private boolean syncServer;
    private int natType;
    private boolean hlsServer;
    private boolean tsServer;
    /**
     * The -1 defaults on sort key and battery mark "not yet reported"; a remote device returns -1
     * from getBatteryPercent until setBatteryPercent is called.
     */
    private int serverSortKey = -1;
    private int batteryPercent = -1;
    /**
     * Holds one of the PLUGGED_STATE_* constants below (-1 unknown, 0 not plugged, 1 plugged); the
     * setter stores any byte without checking.
     */
    private byte pluggedState = PLUGGED_STATE_UNKNOWN;
    public static final byte PLUGGED_STATE_UNKNOWN = -1;
    public static final byte PLUGGED_STATE_NO = 0;
    public static final byte PLUGGED_STATE_YES = 1;
    private boolean pendingSetup = true;
    private boolean supportsPushNotifications;
    private boolean supportsThreeBoxTransfer;
    private boolean supportsThreeBoxCloudStorageTransfer;
    private boolean supportsAutoArchive;
    private boolean webServerReachable;

    private long smallestDriveCapacity;
    private boolean isHomeSyncVaultLogined = false;
    public static final int MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS = 5;

    /**
     * Starts at the maximum and is restored to it by clearCachedHomeSyncPassword; this class
     * stores the count but does not decrement it.
     */
    private int homeSyncLoginAttemptsLeft = MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS;

    private boolean isRemoteWakeupAvailable = false;
    private boolean isRemoteWakeupSupport = false;

    private boolean deleted;
    /**
     * Handed out by getDeleteLock so callers can coordinate around the deleted flag; this class
     * does not take the lock itself.
     */
    private final ReadWriteLock deleteLock = new ReentrantReadWriteLock();
    /**
     * Per-device set of synced media types. It starts empty, so a non-web-storage device syncs
     * nothing until setAllSyncsMediaType fills it.
     */
    private final Set<SyncedMediaType> syncedMediaTypes = EnumSet.noneOf(SyncedMediaType.class);
    /**
     * Both defaults hold every SyncedMediaType and are read-only; syncsMediaType uses the
     * web-storage one in place of syncedMediaTypes for WEB_STORAGE devices.
     */
    public static final Set<SyncedMediaType> DEFAULT_LOCAL_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(
            EnumSet.allOf(SyncedMediaType.class));
    public static final Set<SyncedMediaType> DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet.allOf(
            SyncedMediaType.class));
    private boolean fourGDevice;

    public Device(final Context context, final int id) {
        this.id = id;

        // The file name is derived only from the id, so any two Device objects built with the same
        // id read and write the same stored preferences.
        SharedPreferences preferences = context.getSharedPreferences("Device_" + id, Context.MODE_PRIVATE);
        registerGuideHidden = new BooleanPersistedField(preferences, "registerGuideHidden", false);
        doNotShowCloudStorageNotification = new BooleanPersistedField(preferences, "doNotShowCloudStorageNotification", false);
        // Photos default to "RECENTLY_CREATED"; the other sort orders and the file directory
        // default to null until set.
        photoSortOrder = new StringPersistedField(preferences, "photoSortOrder", "RECENTLY_CREATED");
        musicSortOrder = new StringPersistedField(preferences, "musicSortOrder", null);
        videoSortOrder = new StringPersistedField(preferences, "videoSortOrder", null);
        fileSortOrder = new StringPersistedField(preferences, "fileSortOrder", null);
        fileDirectory = new StringPersistedField(preferences, "fileDirectory", null);
        documentSortOrder = new StringPersistedField(preferences, "documentSortOrder", null);
        // The stored key is "useInternal", not the field name, and it defaults to true when
        // nothing is stored.
        useInternalStorage = new BooleanPersistedField(preferences, "useInternal", true);
    }

    @Override
    public String getUdnForWiFi() {
        return udnWiFi;
    }

    @Override
    public void setUdnForWiFi(final String udn) {
        udnWiFi = udn;
    }

    @Override
    public String getUdnForWiFiDirect() {
        return udnWiFiDirect;
    }

    @Override
    public void setUdnForWiFiDirect(final String udn) {
        udnWiFiDirect = udn;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    @Override
    public void setPeerId(final String transportId) {
        peerId = transportId;
    }

    @Override
    public String getImei() {
        // The local device always reports the platform device ID from DeviceUtil and ignores the
        // stored imei; other devices return whatever setImei or setEncryptedImei stored.
        return isLocalDevice() ? DeviceUtil.getDeviceID() : imei;
    }

    @Override
    public void setImei(final String imei) {
        // Clearing the cached ciphertext only on a real change keeps getEncryptedImei consistent:
        // the next call re-encrypts the new value, while setting the same value keeps the cache.
        if (ObjectUtils.notEqual(imei, this.imei)) {
            encryptedImei = null;
            this.imei = imei;
        }
    }

    @Override
    public String getEncryptedImei() {
        // Encrypts on first request and caches the result. An empty or null imei yields null, and
        // a failed encryption leaves the cache null, so the next call tries again.
        if ((encryptedImei == null) && StringUtils.isNotEmpty(imei)) {
            encryptedImei = encryptText(imei);
        }
        return encryptedImei;
    }

    @Override
    public void setEncryptedImei(final String encryptedImei) {
        // Stores the ciphertext and derives the plain imei from it. If decryption fails or the
        // input is empty, imei becomes null while the ciphertext is still kept.
        if (!ObjectUtils.equals(encryptedImei, this.encryptedImei)) {
            this.encryptedImei = encryptedImei;
            imei = decryptText(this.encryptedImei);
        }
    }

    /**
     * Returns null for empty input or any exception from AESCryptoSLPF; the exception is logged,
     * not rethrown, so callers must handle a null result.
     */
    private String decryptText(final String textToDecrypt) {
        String returnValue = null;
        if (!StringUtils.isEmpty(textToDecrypt)) {
            try {
                returnValue = AESCryptoSLPF.decryptAES(DataModel.getInstance().getContext(), textToDecrypt);
            } catch (Exception e) {
                Log.e(TAG, "Failed to decrypt text.", e);
            }
        }

        return returnValue;
    }

    /**
     * Mirror of decryptText: empty input or any encryption exception gives null, and the error is
     * only logged.
     */
    private String encryptText(final String textToEncrypt) {
        String encryptedValue = null;

        if (!StringUtils.isEmpty(textToEncrypt)) {
            try {
                encryptedValue = AESCryptoSLPF.encryptAES(DataModel.getInstance().getContext(), textToEncrypt);
            } catch (Exception e) {
                Log.e(TAG, "Failed to encrypt text.", e);
            }
        }

        return encryptedValue;
    }

    @Override
    public String getDeviceSeq() {
        return deviceSeq;
    }

    @Override
    public void setDeviceSeq(final String deviceSeq) {
        this.deviceSeq = deviceSeq;
    }

    @Override
    public String getDisplayName() {
        // Tries each source in turn. A non-blank alias wins; otherwise a WEB_STORAGE device
        // returns its web storage type even if that is blank; otherwise it uses the model name,
        // then the model id, then the generic "device" string resource.
        return StringUtils.isNotBlank(getAliasName()) ? getAliasName()
                : isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) ? getWebStorageType()
                : StringUtils.isNotBlank(getDeviceModelName()) ? getDeviceModelName()
                : StringUtils.isNotBlank(getDeviceModelId()) ? getDeviceModelId()
                : DataModel.getInstance().getContext().getString(R.string.device);
    }

    @Override
    public String getTransferDisplayName() {
        return getDisplayName();
    }

    @Override
    public int getDevicePriority() {
        return devicePriority;
    }

    @Override
    public void setDevicePriority(final int priority) {
        devicePriority = priority;
    }

    @Override
    public void setDeviceModelName(final String name) {
        deviceModelName = name;
    }

    @Override
    public String getDeviceModelName() {
        return deviceModelName;
    }

    @Override
    public void setDeviceModelId(final String idName) {
        deviceModelId = idName;
    }

    @Override
    public String getDeviceModelId() {
        return deviceModelId;
    }

    @Override
    public boolean isLocalDevice() {
        return deviceTransportType == CloudGatewayDeviceTransportType.LOCAL;
    }

    @Override
    public boolean isAllDevicesDevice() {
        return false;
    }

    @Override
    public String getPhotoSortOrder() {
        return photoSortOrder.getValue();
    }

    @Override
    public void setPhotoSortOrder(final String order) {
        photoSortOrder.setValue(order);
    }

    @Override
    public String getMusicSortOrder() {
        return musicSortOrder.getValue();
    }

    @Override
    public void setMusicSortOrder(final String order) {
        musicSortOrder.setValue(order);
    }

    @Override
    public String getVideoSortOrder() {
        return videoSortOrder.getValue();
    }

    @Override
    public void setVideoSortOrder(final String order) {
        videoSortOrder.setValue(order);
    }

    @Override
    public String getFileSortOrder() {
        return fileSortOrder.getValue();
    }

    @Override
    public void setFileSortOrder(final String order) {
        fileSortOrder.setValue(order);
    }

    @Override
    public String getDocumentSortOrder() {
        return documentSortOrder.getValue();
    }

    @Override
    public void setDocumentSortOrder(final String order) {
        documentSortOrder.setValue(order);
    }

    @Override
    public String getFileDirectory() {
        return fileDirectory.getValue();
    }

    @Override
    public void setFileDirectory(String order) {
        fileDirectory.setValue(order);
    }

    @Override
    public void setImageInBytes(final long imageCapacity) {
        imageInBytes = imageCapacity;
    }

    @Override
    public void setVideoInBytes(final long videoCapacity) {
        videoInBytes = videoCapacity;
    }

    @Override
    public void setEtcInBytes(final long etcCapacity) {
        etcInBytes = etcCapacity;
    }

    @Override
    public void resetSortOrder() {
        photoSortOrder.resetToDefault();
        musicSortOrder.resetToDefault();
        videoSortOrder.resetToDefault();
        documentSortOrder.resetToDefault();
        fileSortOrder.resetToDefault();
    }

    @Override
    public CloudGatewayDeviceTransportType getDeviceTransportType() {
        return deviceTransportType;
    }

    @Override
    public boolean isDeviceTransportType(final CloudGatewayDeviceTransportType deviceType) {
        return deviceTransportType == deviceType;
    }

    @Override
    public void setDeviceTransportType(CloudGatewayDeviceTransportType deviceType) {
        // A null argument is normalised to UNKNOWN, so the field is never null and the equality
        // check below compares real values.
        if (deviceType == null) {
            deviceType = CloudGatewayDeviceTransportType.UNKNOWN;
        }
        if (!ObjectUtils.equals(deviceTransportType, deviceType)) {
            // Captured before the assignment, because after it the old type can no longer be
            // checked.
            final boolean wasUnregistered = deviceTransportType == CloudGatewayDeviceTransportType.UNREGISTERED;
            deviceTransportType = deviceType;
            // Fires only when moving into or out of UNREGISTERED, for example UNREGISTERED to
            // SLINK or LOCAL to UNREGISTERED. It is sent even when broadcast mode is off.
            if (wasUnregistered || (deviceType == CloudGatewayDeviceTransportType.UNREGISTERED)) {
                // The device just changed to something OTHER than unregistered during an update,
                // then we need let everyone know that the 'cloud' needs fixing
                // or it just but 'unregistered'. Either way we need to update the clouds.
                final IDataModel dataModel = DataModel.getInstance();

                final Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE_CLOUDS");
                dataModel.sendLocalBroadcast(intent);
            }
        }
    }

    @Override
    public boolean isPresence() {
        // Local and web-storage devices always count as present. Any other device is present
        // whenever its network mode is not OFF, including when the mode is null.
        return isLocalDevice() || (deviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE) || networkMode != CloudGatewayNetworkMode.OFF;
    }

    public boolean isPresenceOfPreviousNetworkMode() {
        // Same rule as isPresence, but applied to the mode last set through
        // setDevicePreviousNetworkMode.
        return isLocalDevice() || (deviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE) || previousNetworkMode != CloudGatewayNetworkMode.OFF;
    }

    public boolean isPresenceOfNetworkModeForAllContents() {
        // Same rule again, applied to the mode set through setDeviceNetworkModeForAllContents.
        return isLocalDevice() || (deviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE) || networkModeForAllContents != CloudGatewayNetworkMode.OFF;
    }

    @Override
    public boolean isSupportedDeviceType() {
        return true;
    }

    @Override
    public CloudGatewayNetworkMode getDeviceNetworkMode() {
        return networkMode;
    }

    @Override
    public boolean is4GDevice() {
        // The local device asks TypeManager each time; remote devices return the flag stored by
        // setFourGDevice.
        return isLocalDevice() ? TypeManager.is4GDevice() : fourGDevice;
    }

    @Override
    public void setFourGDevice(boolean is4GDevice) {
        // The flag is kept only when the URL-escaped CSC value equals the single code checked
        // here; on every other CSC a remote device is always recorded as not 4G.
        if ("ATT".equals(UpdateUtil.urlEscape(UpdateUtil.getCSC()))) {
            fourGDevice = is4GDevice;
        } else {
            fourGDevice = false;
        }
    }

    @Override
    public boolean isWindowsDevice() {
        return devicePhysicalType == CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS;
    }

    @Override
    public void setDeviceNetworkMode(final CloudGatewayNetworkMode networkMode) {
        // Returning early on an unchanged mode avoids repeated logs, 4G cache clears and
        // broadcasts when the same mode is reported again.
        if (networkMode == this.networkMode) {
            return;
        }

        Log.i(TAG, "::setDeviceNetworkMode: new: " + networkMode + " old:" + this.networkMode + " for device: " + this);

        this.networkMode = networkMode;

        // Both OFF and WIFI clear TypeManager's cached 4G state; the mobile modes leave it in
        // place.
        if ((networkMode == CloudGatewayNetworkMode.OFF) || (networkMode == CloudGatewayNetworkMode.WIFI)) {
            TypeManager.clearIs4GDevice();
        }

        // Going offline resets NAT type, local IP and web-server reachability. The last two
        // setters broadcast on their own when their value changes and broadcast mode is on, so one
        // OFF transition can send several state-change broadcasts.
        if (networkMode == CloudGatewayNetworkMode.OFF) {
            setNatType(0);
            setLocalIp(null);
            setWebServerReachable(false);
        }
        // Sent after the offline reset so that listeners see the cleared IP and reachability along
        // with the new mode.
        if (isBroadcastMode) {
            broadcastDeviceStateChange();
        }

        // Every mode other than OFF also sends the now-online intent, carrying this device's entry
        // URI, content type and id. It is sent even when broadcast mode is off and also when
        // switching between two online modes.
        if (networkMode != CloudGatewayNetworkMode.OFF) {
            final Intent onlineBroadcastIntent = new Intent(BROADCAST_DEVICE_NOW_ONLINE);
            onlineBroadcastIntent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
            onlineBroadcastIntent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
            sendLocalBroadcast(onlineBroadcastIntent);

            DataModel.getInstance().getContext();
        }
    }

    public void setDevicePreviousNetworkMode(final CloudGatewayNetworkMode previousNetworkMode) {
        this.previousNetworkMode = previousNetworkMode;
    }

    public void setDeviceNetworkModeForAllContents(final CloudGatewayNetworkMode networkModeForAllContents) {
        this.networkModeForAllContents = networkModeForAllContents;
    }

    @Override
    public String getLocalIp() {
        return localIp;
    }

    @Override
    public void setLocalIp(final String localIp) {
        // StringUtils.equals treats two nulls as equal, so setting null again after an OFF reset
        // broadcasts nothing.
        if (!StringUtils.equals(localIp, this.localIp)) {
            this.localIp = localIp;
            if (isBroadcastMode) {
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public long getCapacityInBytes() {
        // The local device reads total and used capacity live from StorageStatus; the stored
        // fields are used only for remote devices.
        return isLocalDevice() ? StorageStatus.getTotalCapacityInBytes() : capacityInBytes;
    }

    @Override
    public void setCapacityInBytes(final long capacityInBytes) {
        // Ignored for the local device, because its getter never reads this field; for others a
        // change broadcasts when broadcast mode is on.
        if (!isLocalDevice() && (this.capacityInBytes != capacityInBytes)) {
            this.capacityInBytes = capacityInBytes;
            if (isBroadcastMode) {
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public long getUsedCapacityInBytes() {
        return isLocalDevice() ? StorageStatus.getUsedCapacityInBytes() : usedCapacityInBytes;
    }

    @Override
    public long getAvailableCapacityInBytes() {
        // Derived from the two getters, so it follows the same local/remote split; for example
        // 64,000,000,000 total minus 20,000,000,000 used gives 44,000,000,000 available.
        return getCapacityInBytes() - getUsedCapacityInBytes();
    }

    @Override
    public void setUsedCapacityInBytes(final long usedCapacityInBytes) {
        // Same local-device exclusion and change-only broadcast as setCapacityInBytes.
        if (!isLocalDevice() && (this.usedCapacityInBytes != usedCapacityInBytes)) {
            this.usedCapacityInBytes = usedCapacityInBytes;
            if (isBroadcastMode) {
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public CloudGatewayDevicePhysicalType getDevicePhysicalType() {
        return devicePhysicalType;
    }

    @Override
    public boolean isDevicePhysicalType(final CloudGatewayDevicePhysicalType deviceType) {
        return devicePhysicalType == deviceType;
    }

    @Override
    public void setDevicePhysicalType(final CloudGatewayDevicePhysicalType type) {
        // Null becomes UNKNOWN, so isDevicePhysicalType and isWindowsDevice never compare against
        // null.
        devicePhysicalType = type == null ? CloudGatewayDevicePhysicalType.UNKNOWN : type;
    }

    @Override
    public String getWebStorageType() {
        return webStorageType;
    }

    @Override
    public void setWebStorageType(final String type) {
        webStorageType = type;
    }

    @Override
    public String getWebStorageAccountId() {
        return webStorageAccountId;
    }

    @Override
    public void setWebStorageAccountId(final String id) {
        webStorageAccountId = id;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public void setAliasName(final String name) {
        // An alias change uses the variant that adds the alias extra, so listeners can read the
        // new name straight from the intent.
        if (!StringUtils.equals(aliasName, name)) {
            aliasName = name;
            if (isBroadcastMode) {
                broadcastDeviceStateChange(true);
            }
        }
    }

    /**
     * Updates the alias without any broadcast, whatever the broadcast mode; callers must announce
     * the change themselves if listeners need it.
     */
    public void setAliasNameWithoutBroadcast(final String name) {
        if (!StringUtils.equals(aliasName, name)) {
            aliasName = name;
        }
    }

    @Override
    public String getWebStorageUserId() {
        return webStorageUserId;
    }

    @Override
    public void setWebStorageUserId(final String userId) {
        webStorageUserId = userId;
    }

    @Override
    public String getWebStoragePw() {
        return webStoragePw;
    }

    @Override
    public void setWebStoragePw(final String userPw) {
        webStoragePw = userPw;
    }

    @Override
    public String getWebStorageEmail() {
        return webStorageEmail;
    }

    @Override
    public void setWebStorageEmail(final String email) {
        webStorageEmail = email;
    }

    @Override
    public boolean isWebStorageSignedIn() {
        return isWebStorageSignedIn;
    }

    @Override
    public void setWebStorageSignedIn(final boolean isWebStorageSignedIn) {
        // Changing sign in state
        if (this.isWebStorageSignedIn != isWebStorageSignedIn) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::setWebStorageSignedIn:Changing login state of: " + webStorageType + " to login=" + isWebStorageSignedIn);
            }
            // Signing in also clears pendingSetup. Signing out leaves pendingSetup as it was.
            if (isWebStorageSignedIn) {
                setPendingSetup(false);
            }
            this.isWebStorageSignedIn = isWebStorageSignedIn;

            if (isBroadcastMode) {
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public boolean isWebStorageAccountExist() {
        return isWebStorageAccountExist;
    }

    @Override
    public void setWebStorageAccountExist(final boolean bExist) {
        isWebStorageAccountExist = bExist;
    }

    @Override
    public boolean isWebStorageEnableSync() {
        return isWebStorageEnableSync;
    }

    @Override
    public void setWebStorageEnableSync(final boolean bEnable) {
        isWebStorageEnableSync = bEnable;
    }

    @Override
    public boolean getHasExternalStorage() {
        // The local device reports whether a second external storage is available now; remote
        // devices return the stored flag.
        return isLocalDevice() ? StorageStatus.isSecondExternalAvailable() : hasExternalStorage;
    }

    @Override
    public void setHasExternalStorage(final boolean hasExternalStorage) {
        this.hasExternalStorage = hasExternalStorage;
    }

    @Override
    public boolean getUseInternalStorage() {
        // Read through the persisted field, so the value survives restarts and defaults to true.
        return useInternalStorage.getValue();
    }

    @Override
    public void setUseInternalStorage(final boolean useInternalStorage) {
        this.useInternalStorage.setValue(useInternalStorage);
    }

    @Override
    public String toString() {
        // Always includes id, display name and transport type. Web-storage devices add their
        // storage type and a "+syncing" marker; all others add physical type, ONLINE/OFFLINE from
        // isPresence and the raw network mode.
        final ToStringBuilder builder = new ToStringBuilder(this).append(getId()).append(getDisplayName()).append(getDeviceTransportType());
        if (getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
            builder.append(getWebStorageType());
            if (isSyncing()) {
                builder.append("+syncing");
            }
        } else {
            builder.append(getDevicePhysicalType());
            builder.append(isPresence() ? "ONLINE" : "OFFLINE");
            builder.append(networkMode);
        }

        return builder.toString();
    }

    /**
     * Sends two intents in this order. The first carries the device id and, for alias changes, the
     * new alias. The second repeats the id and adds this device's entry URI and content type, so
     * filters from buildDeviceIntentFilterForAction can match it.
     */
    void broadcastDeviceStateChange(final boolean aliasChanged) {
        {
            final Intent broadcastIntent = new Intent(BROADCAST_DEVICE_STATE_CHANGE);
            broadcastIntent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
            if (aliasChanged) {
                broadcastIntent.putExtra("DEVICE_ALIAS_EXTRA_KEY", getAliasName());
            }
            sendLocalBroadcast(broadcastIntent);
        }
        {
            // Without the data URI and type this intent would not match device-specific filters
            // built by buildDeviceIntentFilterForAction.
            final Intent broadcastIntent = new Intent(BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA);
            broadcastIntent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
            broadcastIntent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
            sendLocalBroadcast(broadcastIntent);
        }
    }

    @Override
    public void broadcastDeviceStateChange() {
        broadcastDeviceStateChange(false);
    }

    /**
     * The DataModel has a similar method - sendLocalBroadcast; this is the same except it
     * gets the DataModel instance for you
     */
    private void sendLocalBroadcast(final Intent intent) {
        // A null DataModel means the intent is dropped silently rather than failing.
        IDataModel dataModel = DataModel.getInstance();
        if (dataModel != null) {
            dataModel.sendLocalBroadcast(intent);
        }
    }

    @Override
    public void broadcastDeviceRefresh() {
        // Origin 0 falls to the default branch in the overload below and requests a refresh of
        // every media type.
        broadcastDeviceRefresh(0);
    }

    /**
     * Builds a filter for the given action that matches this device's entry URI and content type.
     */
    @Override
    public IntentFilter buildDeviceIntentFilterForAction(final String action) {
        IntentFilter intentFilter = new IntentFilter(action);
        Uri deviceUri = ASPMediaStore.Device.getDeviceEntryUri(getId());
        // Scheme, authority and a literal path together restrict the filter to this device's
        // single entry URI; without them it would match the same action for any device.
        intentFilter.addDataScheme(deviceUri.getScheme());
        intentFilter.addDataAuthority(deviceUri.getHost(), String.valueOf(deviceUri.getPort()));
        intentFilter.addDataPath(deviceUri.getPath(), PatternMatcher.PATTERN_LITERAL);
        try {
            intentFilter.addDataType(ASPMediaStore.Device.CONTENT_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("Trouble creating intentFilter", e);
        }
        return intentFilter;
    }

    @Override
    public void broadcastDeviceRefresh(final int fromWhere) {
        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::broadcastDeviceRefresh: device: " + this + ", where: " + fromWhere);
        }

        final ASPApplication context = ServiceLocator.get(ASPApplication.class);
        // If no ASPApplication is registered with ServiceLocator, nothing is requested; only the
        // log line above is written.
        if (context != null) {
            // Map the refresh origin to the media type to refresh; 0 refreshes everything
            int mediaType = 0;
            // Origins 1, 2 and 3 pass through unchanged, origin 9 becomes media type 15, and any
            // other origin leaves 0.
            switch (fromWhere) {
                case 1:
                    mediaType = 1;
                    break;
                case 2:
                    mediaType = 2;
                    break;
                case 3:
                    mediaType = 3;
                    break;
                case 9:
                    mediaType = 15;
                    break;
            }

            Bundle arg = new Bundle();
            // The device id goes in as a long even though ids are int. The request is made through
            // ContentResolver.call on the CloudGatewayMediaStore call-method URI, not by
            // broadcast.
            arg.putLong("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID", getId());
            arg.putInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_MEDIA_TYPE", mediaType);
            context.getContentResolver()
                    .call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                            "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, arg);
        }
    }

    @Override
    public String getSyncKey(final SyncedMediaType mediaType) {
        return syncKeys.get(mediaType);
    }

    @Override
    public void setSyncKey(final SyncedMediaType mediaType, final String syncKey) {
        syncKeys.put(mediaType, syncKey);
    }

    @Override
    public boolean isSyncServer() {
        return syncServer;
    }

    @Override
    public void setSyncServer(final boolean syncServer) {
        this.syncServer = syncServer;
    }

    @Override
    public int getNatType() {
        return natType;
    }

    @Override
    public void setNatType(final int nat) {
        natType = nat;
    }

    @Override
    public boolean isHLSServer() {
        return hlsServer;
    }

    @Override
    public void setHLSServer(final boolean hlsServer) {
        this.hlsServer = hlsServer;
    }

    @Override
    public boolean isTSServer() {
        return tsServer;
    }

    @Override
    public void setTSServer(final boolean tsServer) {
        this.tsServer = tsServer;
    }

    @Override
    public int getServerSortKey() {
        return serverSortKey;
    }

    @Override
    public void setServerSortKey(final int serverSortKey) {
        this.serverSortKey = serverSortKey;
    }

    @Override
    public void deleteAllMetaData(final ContentResolver cr) {
        // Removes this device's image, video, audio and document rows first.
        cr.delete(ASPMediaStore.Images.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Video.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Documents.Media.getContentUriForDevice(id), null, null);

        // These orphan-clean deletes run after the media rows are gone, so albums, artists, genres
        // and keywords left without media for this device can be removed.
        cr.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(id), null, null);
    }

    @Override
    public boolean isPushNotificationCapable() {
        return supportsPushNotifications;
    }

    @Override
    public void setPushNotificationCapable(final boolean pushCapable) {
        supportsPushNotifications = pushCapable;
    }

    @Override
    public boolean isSupportsThreeBoxTransfer() {
        // The local device always supports three-box transfer, whatever the stored flag says; the
        // cloud-storage variant below follows the same rule.
        return isLocalDevice() || supportsThreeBoxTransfer;
    }

    @Override
    public void setSupportsThreeBoxTransfer(final boolean supportsThreeBoxTransfer) {
        this.supportsThreeBoxTransfer = supportsThreeBoxTransfer;
    }

    @Override
    public boolean isSupportsThreeBoxCloudStorageTransfer() {
        return isLocalDevice() || supportsThreeBoxCloudStorageTransfer;
    }

    @Override
    public void setSupportsThreeBoxCloudStorageTransfer(final boolean supportsThreeBoxCloudStorageTransfer) {
        this.supportsThreeBoxCloudStorageTransfer = supportsThreeBoxCloudStorageTransfer;
    }

    @Override
    public boolean isSupportsAutoArchive() {
        // Opposite rule: the local device never supports auto archive, even if the flag was set.
        return !isLocalDevice() && supportsAutoArchive;
    }

    @Override
    public void setSupportsAutoArchive(final boolean supportsAutoArchive) {
        this.supportsAutoArchive = supportsAutoArchive;
    }

    @Override
    public boolean isWebServerReachable() {
        return webServerReachable;
    }

    @Override
    public void setWebServerReachable(final boolean reachable) {
        // Changes only broadcast; this setter is also reached from setDeviceNetworkMode when the
        // device goes OFF.
        if (reachable != webServerReachable) {
            webServerReachable = reachable;
            if (isBroadcastMode) {
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public void setPendingSetup(final boolean setup) {
        pendingSetup = setup;
    }

    @Override
    public boolean getPendingSetup() {
        return pendingSetup;
    }

    @Override
    public void setdoNotShowCloudStorageNotification(final boolean doNotShow) {
        doNotShowCloudStorageNotification.setValue(doNotShow);
    }

    @Override
    public boolean doNotShowCloudStorageNotification() {
        return doNotShowCloudStorageNotification.getValue();
    }

    @Override
    public boolean isSyncing() {
        return isSyncing;
    }

    @Override
    public void setIsSyncing(final boolean syncing) {
        // Only a real change of syncing state broadcasts; this state also appears in toString for
        // web-storage devices.
        if (syncing != isSyncing) {
            isSyncing = syncing;
            if (isBroadcastMode) {
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean isHomeSyncVaultLogined() {
        return isHomeSyncVaultLogined;
    }

    @Override
    public void setHomeSyncVaultLogined(final boolean isHomeSyncVaultLogined) {
        this.isHomeSyncVaultLogined = isHomeSyncVaultLogined;
    }

    @Override
    public int getHomeSyncLoginAttemptsLeft() {
        return homeSyncLoginAttemptsLeft;
    }

    @Override
    public void setHomeSyncLoginAttemptsLeft(final int homeSyncLoginAttemptsLeft) {
        this.homeSyncLoginAttemptsLeft = homeSyncLoginAttemptsLeft;
    }

    @Override
    public void clearCachedHomeSyncPassword() {
        // Restores the full five login attempts and marks the vault logged out.
        setHomeSyncLoginAttemptsLeft(MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS);
        setHomeSyncVaultLogined(false);
    }

    @Override
    public int getConnectivityRanking() {
        final int ranking;
        // LOCAL always ranks 0 and WEB_STORAGE 1, whatever their network mode.
        if (getDeviceTransportType() == CloudGatewayDeviceTransportType.LOCAL) {
            ranking = 0;
        } else if (getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
            ranking = 1;
        } else {
            final CloudGatewayNetworkMode mode;
            // A device that is not present is ranked as OFF; for these transport types that
            // happens only when the mode is OFF already.
            if (isPresence() == false) {
                mode = CloudGatewayNetworkMode.OFF;
            } else {
                mode = getDeviceNetworkMode();
            }

            final int found = ArrayUtils.indexOf(NETWORK_MODE_RANK_TABLE, mode);
            // Ranks follow the table index plus two: a device on MOBILE_3G is at index 2 and gets
            // 4. A mode missing from the table, such as null, gets the table length plus two, 7,
            // one past OFF.
            ranking = (found < 0) ? (NETWORK_MODE_RANK_TABLE.length + 2) : (found + 2);
        }

        return ranking;
    }

    @Override
    public boolean isRemoteWakeupAvailable() {
        return isRemoteWakeupAvailable;
    }

    @Override
    public void setRemoteWakeupAvailable(final boolean isRemoteWakeupAvailable) {
        this.isRemoteWakeupAvailable = isRemoteWakeupAvailable;
    }

    @Override
    public boolean isRemoteWakeupSupport() {
        return isRemoteWakeupSupport;
    }

    @Override
    public void setRemoteWakeupSupport(final boolean isRemoteWakeupSupport) {
        this.isRemoteWakeupSupport = isRemoteWakeupSupport;
    }

    @Override
    public boolean syncsMediaType(final SyncedMediaType mediaType) {
        // Web-storage devices always use the full default set and ignore what setAllSyncsMediaType
        // stored; all other devices use their own set.
        final Set<SyncedMediaType> syncedTypes = isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) ? DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES
                : syncedMediaTypes;
        return syncedTypes.contains(mediaType);
    }

    @Override
    public void setAllSyncsMediaType(final Set<SyncedMediaType> syncedMediaTypes) {
        // Clears the set and then copies the elements in, so later changes to the caller's set do
        // not affect this device.
        this.syncedMediaTypes.clear();
        this.syncedMediaTypes.addAll(syncedMediaTypes);
    }

    @Override
    public Set<SyncedMediaType> getAllSyncsMediaType() {
        // Returns a read-only view rather than a copy, so it reflects later calls to
        // setAllSyncsMediaType.
        return Collections.unmodifiableSet(syncedMediaTypes);
    }

    @Override
    public int getBatteryPercent() {
        int result = batteryPercent;
        if (isLocalDevice()) {
            final IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver only returns the last sticky battery intent without
            // registering anything, so no unregister is needed.
            final Intent intent = DataModel.getInstance().getContext().registerReceiver(null, iFilter);
            if (intent != null) {
                final int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Both extras must be valid, otherwise the stored value is returned. For example a
                // level of 45 on a scale of 50 gives 45*100/50 = 90 percent.
                if ((rawLevel >= 0) && (scale > 0)) {
                    result = (rawLevel * 100) / scale;
                }
            }
        }
        return result;
    }

    @Override
    public void setBatteryPercent(final int percent) {
        batteryPercent = percent;
    }

    @Override
    public byte getPluggedInState() {
        return pluggedState;
    }

    @Override
    public void setPluggedInState(final byte pluggedInState) {
        pluggedState = pluggedInState;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(final boolean removed) {
        // Only stores the flag; callers are expected to coordinate through getDeleteLock.
        this.deleted = removed;
    }

    @Override
    public ReadWriteLock getDeleteLock() {
        return deleteLock;
    }

    @Override
    public void setSmallestDriveCapacity(final long smallestDriveCapacity) {
        this.smallestDriveCapacity = smallestDriveCapacity;
    }

    @Override
    public long getSmallestDriveCapacity() {
        return smallestDriveCapacity;
    }

    @Override
    public boolean isRegisterGuideHidden() {
        return registerGuideHidden.getValue();
    }

    @Override
    public void setRegisterGuideHidden(final boolean registerGuideHidden) {
        this.registerGuideHidden.setValue(registerGuideHidden);
    }

    @Override
    public long getRegistrationDate() {
        return registrationDate;
    }

    @Override
    public void setRegistrationDate(final long registrationDate) {
        this.registrationDate = registrationDate;
    }

    @Override
    public String getHostPeerId() {
        return hostPeerId;
    }

    @Override
    public void setHostPeerId(final String transportId) {
        hostPeerId = transportId;
    }

    @Override
    public boolean getIsInUserRecovering() {
        // Always true for this class, and the setter below ignores its argument.
        return true;
    }

    @Override
    public void setIsInUserRecovering(final boolean isInUserRecovering) {
        //do nothing
    }

    @Override
    public long getEtcInBytes() {
        return etcInBytes;
    }

    @Override
    public long getImageInBytes() {
        return imageInBytes;
    }

    @Override
    public long getVideoInBytes() {
        return videoInBytes;
    }

    /**
     * Turns off or back on the state-change broadcasts sent by the setters.
     */
    public void setBroadcastMode(boolean mode) {
        isBroadcastMode = mode;
    }
}
