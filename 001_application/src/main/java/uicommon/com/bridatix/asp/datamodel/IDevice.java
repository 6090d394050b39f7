/*
 * Declares, on top of CloudDevice, the properties of one device as the screens see it. These are
 * identity strings (Wi-Fi and Wi-Fi Direct UDNs, peer and host peer ids, IMEI in plain and
 * encrypted form, sequence and unique id) and names. They also cover per-media sort orders,
 * transport, network and physical types, web-storage account fields, and server capability flags.
 * Sync and HomeSync login state, battery, and a deleted flag with its lock complete the set. Most
 * properties come as getter and setter pairs, beside three broadcast methods.
 */
package uicommon.com.bridatix.asp.datamodel;

import com.bridatix.asp.common.datamodel.CloudDevice;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A device as the app's screens see it (application's Device): a phone, PC, TV or cloud storage
 * with its transport, capacity, sort orders and sync state.
 */
public interface IDevice extends CloudDevice {

	/** The kinds of media that a device syncs. */
	public enum SyncedMediaType {
		/**
		 * These values key the per-type sync keys (getSyncKey, setSyncKey) and the set of synced
		 * types (syncsMediaType, setAllSyncsMediaType, getAllSyncsMediaType).
		 */
		IMAGES, AUDIO, VIDEOS, DOCUMENTS
	}

	String getUdnForWiFi();
	void setUdnForWiFi(String udn);
	String getUdnForWiFiDirect();
	void setUdnForWiFiDirect(String udn);
	String getPeerId();
	/**
	 * The parameter is named transportId but sets the peer id; setHostPeerId uses the same
	 * parameter name.
	 */
	void setPeerId(String transportId);
	String getImei();
	void setImei(String imei);
	String getEncryptedImei();
	void setEncryptedImei(String encryptedImei);
	String getDeviceSeq();
	void setDeviceSeq(String deviceSeq);
	String getDisplayName();
	String getTransferDisplayName();
	int getDevicePriority();
	void setDevicePriority(int priority);
	void setDeviceModelName(String name);
	String getDeviceModelName();
	void setDeviceModelId(String idName);
	String getDeviceModelId();
	boolean isLocalDevice();
	boolean isAllDevicesDevice();
	/**
	 * Sort orders are kept per listing, for photo, music, video, file and document, each as a
	 * String.
	 */
	String getPhotoSortOrder();
	void setPhotoSortOrder(String order);
	String getMusicSortOrder();
	void setMusicSortOrder(String order);
	String getVideoSortOrder();
	void setVideoSortOrder(String order);
	String getFileSortOrder();
	void setFileSortOrder(String order);
	String getDocumentSortOrder();
	void setDocumentSortOrder(String order);
	String getFileDirectory();
	void setFileDirectory(String order);
	void resetSortOrder();
	CloudGatewayDeviceTransportType getDeviceTransportType();
	boolean isDeviceTransportType(CloudGatewayDeviceTransportType deviceType);
	void setDeviceTransportType(CloudGatewayDeviceTransportType deviceType);
	boolean isPresence();
	boolean isSupportedDeviceType();
	CloudGatewayNetworkMode getDeviceNetworkMode();
	/**
	 * The setter of this flag is named setFourGDevice.
	 */
	boolean is4GDevice();
	void setFourGDevice(boolean is4GDevice);
	boolean isWindowsDevice();
	void setDeviceNetworkMode(CloudGatewayNetworkMode networkMode);
	String getLocalIp();
	void setLocalIp(String localIp);
	long getAvailableCapacityInBytes();
	CloudGatewayDevicePhysicalType getDevicePhysicalType();
	boolean isDevicePhysicalType(CloudGatewayDevicePhysicalType deviceType);
	void setDevicePhysicalType(CloudGatewayDevicePhysicalType type);
	String getWebStorageType();
	void setWebStorageType(String type);
	String getWebStorageAccountId();
	void setWebStorageAccountId(String id);
	String getAliasName();
	void setAliasName(String name);
	void setWebStoragePw(String userPw);
	String getWebStorageEmail();
	void setWebStorageEmail(String email);
	boolean isWebStorageAccountExist();
	void setWebStorageAccountExist(boolean bExist);
	boolean isWebStorageEnableSync();
	void setWebStorageEnableSync(boolean bEnable);
	/**
	 * The storage flags use get prefixes rather than is: getHasExternalStorage and
	 * getUseInternalStorage.
	 */
	boolean getHasExternalStorage();
	void setHasExternalStorage(boolean hasExternalStorage);
	boolean getUseInternalStorage();
	void setUseInternalStorage(boolean useInternalStorage);
	void broadcastDeviceStateChange();
	void broadcastDeviceRefresh();
	void broadcastDeviceRefresh(int fromWhere);
	/**
	 * Keyed by SyncedMediaType, so each of the four media kinds can carry its own sync key string.
	 */
	String getSyncKey(SyncedMediaType mediaType);
	void setSyncKey(SyncedMediaType mediaType, String syncKey);
	boolean isSyncServer();
	void setSyncServer(boolean syncServer);
	int getNatType();
	void setNatType(int nat);
	boolean isHLSServer();
	void setHLSServer(boolean hlsServer);
	boolean isTSServer();
	void setTSServer(boolean tsServer);
	int getServerSortKey();
	void setServerSortKey(int serverSortKey);
	boolean isPushNotificationCapable();
	void setPushNotificationCapable(boolean pushCapable);
	boolean isSupportsThreeBoxTransfer();
	void setSupportsThreeBoxTransfer(boolean supportsThreeBoxTransfer);
	boolean isSupportsThreeBoxCloudStorageTransfer();
	void setSupportsThreeBoxCloudStorageTransfer(boolean supportsThreeBoxCloudStorageTransfer);
	boolean isSupportsAutoArchive();
	void setSupportsAutoArchive(boolean supportsAutoArchive);
	boolean isWebServerReachable();
	void setWebServerReachable(boolean reachable);
	void setPendingSetup(boolean setup);
	boolean getPendingSetup();
	/**
	 * The setter has a lowercase d after set; the getter is doNotShowCloudStorageNotification,
	 * with no is or get prefix.
	 */
	void setdoNotShowCloudStorageNotification(boolean doNotShow);
	boolean doNotShowCloudStorageNotification();
	boolean isSyncing();
	void setIsSyncing(boolean syncing);
	String getUniqueId();
	void setUniqueId(String uniqueId);
	/**
	 * HomeSync vault state is a login flag plus an int count of login attempts left, with a
	 * per-device cached password that clearCachedHomeSyncPassword clears.
	 */
	boolean isHomeSyncVaultLogined();
	void setHomeSyncVaultLogined(boolean isHomeSyncVaultLogined);
	int getHomeSyncLoginAttemptsLeft();
	void setHomeSyncLoginAttemptsLeft(int homeSyncLoginAttemptsLeft);
	void clearCachedHomeSyncPassword();
	/**
	 * Only a getter is declared for the connectivity ranking, an int.
	 */
	int getConnectivityRanking();
	boolean isRemoteWakeupAvailable();
	void setRemoteWakeupAvailable(boolean isRemoteWakeupAvailable);
	boolean isRemoteWakeupSupport();
	void setRemoteWakeupSupport(boolean isRemoteWakeupSupport);
	boolean syncsMediaType(SyncedMediaType mediaType);
	void setAllSyncsMediaType(Set<SyncedMediaType> syncedMediaTypes);
	Set<SyncedMediaType> getAllSyncsMediaType();
	/**
	 * Battery level is an int percent, and plugged-in state is a single byte.
	 */
	int getBatteryPercent();
	void setBatteryPercent(int percent);
	byte getPluggedInState();
	void setPluggedInState(byte pluggedInState);
	boolean isDeleted();
	void setDeleted(boolean removed);
	/**
	 * The java.util.concurrent ReadWriteLock sits next to the deleted flag, so callers can lock
	 * around checks and changes of that flag.
	 */
	ReadWriteLock getDeleteLock();
	void setSmallestDriveCapacity(long smallestDriveCapacity);
	long getSmallestDriveCapacity();
	boolean isRegisterGuideHidden();
	void setRegisterGuideHidden(boolean registerGuideHidden);
	/**
	 * The registration date is a long; the signature states no unit.
	 */
	long getRegistrationDate();
	void setRegistrationDate(long registrationDate);
	String getHostPeerId();
	void setHostPeerId(String transportId);
}
