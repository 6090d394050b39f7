/*
 * Keeps one device's record as a mutable in-memory model backed by a row of the device content
 * provider. The device can be the local phone, a peer reached over a network, or a web storage
 * account. Setters compare old and new values and raise a shared dirty flag, and many of them also
 * send local broadcasts. commitChanges later writes the whole state through getContentValues, as
 * an insert that assigns the id and registers the device with DataModelSLPF, or as an update.
 * initializeFromDb reads the same columns back through the setters, passing call type 1 to
 * suppress per-field broadcasts, and clears the dirty flag at the end. delete either drops the row
 * or, for web storage, keeps it while signing out and wiping files, sync state and preferences
 * under a write lock that readers take through getDeleteReadLock.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.media.AspThumbnailCache;
import platform.com.bridatix.asp.sync.MflNotificationManager;
import platform.com.bridatix.asp.util.DeviceUtilSLPF;
import platform.com.bridatix.asp.util.StorageStatusSLPF;
import platform.com.bridatix.asp.util.TypeManagerSLPF;
import platform.com.samsung.android.slinkcloud.NetResourceCacheManager;
import platform.com.sec.pcw.service.AESCryptoSLPF;

import uicommon.com.bridatix.asp.util.AccountUtil;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.BLURAY;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.CAMERA;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.DEVICE_PHONE;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.DEVICE_TAB;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.PC;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.SPC;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType.TV;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType.LOCAL;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType.SLINK;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType.UNREGISTERED;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType.WEARABLE;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType.WEB_STORAGE;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode.MOBILE_2G;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode.MOBILE_3G;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode.MOBILE_LTE;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode.OFF;
import static com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode.WIFI;

/**
 * Field reads and writes here are unsynchronized except for the static deleted-time map, the
 * ready-for-transfers monitor, the delete lock and the volatile sign-in flag. Concurrent use of
 * any other field therefore depends on how callers share an instance.
 */
public class DeviceSLPF implements CloudDevice {
	// ------------------------------------------------------------------------
	// Class variables
	// ------------------------------------------------------------------------
	private static final Logger logger = LoggerFactory.getLogger(DeviceSLPF.class);
	/**
	 * Marks a device that has no provider row yet. While id equals this, commitChanges inserts
	 * instead of updating, and the insert replaces it with the row id taken from the returned URI.
	 */
	public static final int INVALID_DEVICE_ID = 0;

	/**
	 * Starting value of homeSyncLoginAttemptsLeft, which clearCachedHomeSyncPassword restores;
	 * nothing in this class decrements it.
	 */
	public static final int MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS = 5;

	// ------------------------------------------------------------------------
	// Public enumerations and classes
	// ------------------------------------------------------------------------
	public enum SyncedMediaType {
		/**
		 * The constant names are stored as strings in a JSON array and read back with valueOf in
		 * setDeviceSyncedMediaTypesFromStorageString. Renaming one makes stored rows that still
		 * hold the old name throw when loaded.
		 */
		IMAGES, //
		AUDIO, //
		VIDEOS, //
		DOCUMENTS, //
	}

	// ------------------------------------------------------------------------
	// Public constants
	// ------------------------------------------------------------------------
 
	/**
	 * Broadcasted when a device state changes. The device id is
	 * available as an int extra with key "DEVICE_ID_EXTRA_KEY".
	 */
	public static final String BROADCAST_DEVICE_STATE_CHANGE = "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD";

	/**
	 * Broadcasted when a device state changes, with the device entry URI as data. The device id is
	 * available as an int extra with key "DEVICE_ID_EXTRA_KEY".
	 */
	public static final String BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA = "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA.SLPF_CLOUD";

	/**
	 * Ranks transport types by index. SLINK appears twice on purpose: getDevicePriority uses
	 * indexOf (position 1) for a SLINK device on WiFi and lastIndexOf (position 3) for one on any
	 * other network mode. Unlisted types such as UNKNOWN or UNREGISTERED get the array length, 5.
	 */
	private static final CloudGatewayDeviceTransportType[] TRANSPORT_PRIORITY = { //
	LOCAL,//
			SLINK, //
			WEB_STORAGE, //
			SLINK,// SLINK on a mobile network ranks after web storage
			WEARABLE,//
	};
	/**
	 * The index fills the lowest bits of getDevicePriority. SPC is 0 and TV is 7, and any unlisted
	 * type, UNKNOWN included, gets 8.
	 */
	private static final CloudGatewayDevicePhysicalType[] PHYSICAL_TYPE_PRIORITY = { //
	SPC, //
			PC, //
			DEVICE_TAB, //
			CAMERA, //
			DEVICE_PHONE, //
			BLURAY, //
			DEVICE_PHONE_WINDOWS,//
			TV,  //
	};
	/**
	 * Equals 0xFFFFFF, the low 24 bits. Masking a getDevicePriority value with it drops the
	 * network mode rank packed from bit 24 and keeps the transport and physical ranks.
	 */
	static public final int PRIORITY_NETWORK_MODE_INVERSE_MASK = (int) ((Math.pow(2, 24) - 1));
	/**
	 * Shared by getDevicePriority and getConnectivityRanking, and in both a lower index means a
	 * better connection. Modes absent from the table, such as BLUETOOTH or UNKNOWN, rank as the
	 * table length, 5.
	 */
	private static final CloudGatewayNetworkMode[] NETWORK_MODE_RANK_TABLE = { //
	WIFI,//
			MOBILE_LTE, //
			MOBILE_3G,//
			MOBILE_2G,//
			OFF,//
	};

	/**
	 * Bit 26 lies above the bits getDevicePriority fills, and that method never sets it.
	 */
	public static final int PRIORITY_OFFLINE_DEVICE_VALUE = 67108864;// 2^26
	/**
	 * Static across all instances and keyed by web storage type, so a deletion time outlives the
	 * DeviceSLPF object that recorded it but not the process. Every access synchronizes on the map
	 * itself.
	 */
	private static HashMap<String, Long> sDeletedTimeMap = new HashMap<String, Long>();

	/**
	 * Values for pluggedState. A device reports PLUGGED_STATE_UNKNOWN until setPluggedInState is
	 * called.
	 */
	public static final byte PLUGGED_STATE_NO = 0;
	public static final byte PLUGGED_STATE_YES = 1;
	public static final byte PLUGGED_STATE_UNKNOWN = -1;

	public static final Set<SyncedMediaType> DEFAULT_LOCAL_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet
		.allOf(SyncedMediaType.class));

	/**
	 * syncsMediaType answers from this set for every web storage device and ignores
	 * syncedMediaTypes, so such devices always report all four types.
	 */
	public static final Set<SyncedMediaType> DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet
		.allOf(SyncedMediaType.class));

	private final Context mContext;
	private String uniqueId;
	private String peerId;
	private String imei;
	/**
	 * Cached cipher text of imei. setImei clears it and getEncryptedImei rebuilds it on demand.
	 * This value, not imei, is what getContentValues stores under the eimei column.
	 */
	private String encryptedImei;
	private String deviceModelName;
	private String deviceModelId;
	/**
	 * These start at UNKNOWN and OFF. When initializeFromDb replays a stored row through the
	 * setters, only values that differ from these defaults trigger change handling.
	 */
	private CloudGatewayDeviceTransportType deviceTransportType = CloudGatewayDeviceTransportType.UNKNOWN;
	private CloudGatewayDevicePhysicalType devicePhysicalType = CloudGatewayDevicePhysicalType.UNKNOWN;
	private CloudGatewayNetworkMode networkMode = CloudGatewayNetworkMode.OFF;
	private String localIp;
	private String udnWiFi;
	private String udnWiFiDirect;
	private boolean isSynchronized;
	private boolean cloudNeedFirstUpdate;
	private boolean fourGDevice;
	/**
	 * For the local device the capacity getters read StorageStatusSLPF and the setters ignore
	 * their input, so these fields only hold values for other devices.
	 */
	private long capacityInBytes;
	private long usedCapacityInBytes;
	private long imageInBytes;
	private long videoInBytes;
	private long etcInBytes;

	private long documentInBytes;

	// ------------------------------------------------------------------------
	// Web Storage Variables
	// ------------------------------------------------------------------------
	private String webStorageType;
	private String webStorageAccountId;
	private String webStorageUserId;
	private String webStoragePw;
	private String webStorageEmail;

	// signed in === user authenticated (saved user and password...)
	private volatile boolean isWebStorageSignedIn = false;

	/**
	 * setWebStorageSignedIn2 recomputes this whenever the sign-in state changes, and it is also
	 * loaded directly from the row.
	 */
	private boolean isWebStorageAccountExist = false;

	// Persisted with the device row.
	private boolean isWebStorageEnableSync = false;

	// reassigned every time the class is instantiated
	private boolean isWebStorageReadyForTransfers = false;

	// reassigned every time the class is instantiated
	private final Object webStorageReadyForTransfersSync = new Object();

	// ------------------------------------------------------------------------
	// Device Service Variables
	// ------------------------------------------------------------------------
	private String deviceSeq;
	private String aliasName;
	/**
	 * -1 also serves as the unset marker: after an insert, commitChanges replaces any negative key
	 * with the new row id.
	 */
	private int serverSortKey = -1; // sort keys can be negative
	private boolean syncServer;
	private boolean hlsServer;
	private boolean tsServer;
	private boolean supportsPushNotifications;
	private boolean supportsAutoArchive;
	private boolean isSyncing;
	/**
	 * -1 means unknown. getBatteryPercent returns this field unchanged for remote devices and
	 * falls back to it for the local one.
	 */
	private int batteryPercent = -1;
	private byte pluggedState = PLUGGED_STATE_UNKNOWN;
	private final Set<SyncedMediaType> syncedMediaTypes = EnumSet.noneOf(SyncedMediaType.class);
	/**
	 * Row id in the device provider, INVALID_DEVICE_ID until commitChanges inserts the row. It is
	 * also the key for the media, thumbnail and cache cleanup calls.
	 */
	private int id;
	/**
	 * Set only by delete for devices that are not web storage. Once true, commitChanges refuses to
	 * write and delete refuses to run again.
	 */
	private boolean deleted;
	private long registrationDate;
	private long smallestDriveCapacity = 0;
	private boolean pendingSetup = false;
	/**
	 * Wall-clock milliseconds of the last setPendingSetup(true). It stays 0 if that never
	 * happened, which makes checkPendingDelay return true.
	 */
	private long nPendingSetupTime = 0;	
	/**
	 * Starts true so a freshly constructed device is written on its first commitChanges.
	 * initializeFromDb clears it after loading, because those values came from the row.
	 */
	private boolean dirty = true;
	private String hostPeerId;
	private boolean isHomeSyncVaultLogined = false;
	private int homeSyncLoginAttemptsLeft = MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS;
	private boolean isRemoteWakeupAvailable = false;
	private boolean isRemoteWakeupSupport = false;
	private int maxNumTxConnection = 0;
	private String OAuthWebViewJS = null;
	private String strAddrBT = null;
	private String strAddrBLE = null;
	private String strAddrWifi = null;
	private String strAddrWifiDirect = null;
	private boolean hasExternalStorage;
	/**
	 * Not persisted and does not set dirty. setDeviceNetworkMode resets it to 0 when the device
	 * goes OFF.
	 */
	private int natType;
	/**
	 * Held per device. For web storage devices, delete resets it and drops the reference.
	 */
	private CloudStorageSync cloudStorageSync;
	private boolean supportsThreeBoxCloudStorageTransfer;
	private boolean supportsThreeBoxTransfer;
	/**
	 * Written to the network_mode_sort column: 0 for OFF or UNKNOWN, 1 for BLUETOOTH, 2 for any
	 * other mode. Only setDeviceNetworkMode updates it; it is not read back from the row.
	 */
	private int nNetworkModeSortNum = 0;

	/**
	 * delete takes the write side. Other code takes the read side through getDeleteReadLock so it
	 * cannot run while this device's rows and caches are being removed.
	 */
	private final ReadWriteLock deleteLock = new ReentrantReadWriteLock();

	// ------------------------------------------------------------------------
	// Auto-sync variables
	// ------------------------------------------------------------------------
	private final HashMap<SyncedMediaType, String> syncKeys = new HashMap<SyncedMediaType, String>();

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DeviceSLPF(Context context) {
		// Keeps the application context rather than the given one, so a long-lived device object
		// never holds on to an activity or service context.
		this.mContext = context.getApplicationContext();
		// Identity fields start null; the cursor constructor fills them from a row.
		this.uniqueId = null;
		this.peerId = null;
		this.imei = null;
		this.encryptedImei = null;
		this.deviceModelName = null;
		this.deviceModelId = null;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param cursor
	 */
	public DeviceSLPF(Context context, Cursor cursor) {
		this(context);

		// Loads every column through the setters and then sends one state-change broadcast.
		// Constructing from a cursor therefore has side effects beyond reading.
		initializeFromDb(cursor);
	}

	public boolean getCloudNeedFirstUpdate() {
		return cloudNeedFirstUpdate;
	}

	public void setCloudNeedFirstUpdate(boolean bNeed) {
		cloudNeedFirstUpdate = bNeed;
	}

	public String getUdnForWiFi() {
		return udnWiFi;
	}

	public void setUdnForWiFi(String udnForWiFi) {
		this.udnWiFi = udnForWiFi;
	}

	public String getUdnForWiFiDirect() {
		return udnWiFiDirect;
	}

	public void setUdnForWiFiDirect(String udnForWiFiDirect) {
		this.udnWiFiDirect = udnForWiFiDirect;
	}

	@Override
	public int getId() {
		return id;
	}

	public String getPeerId() {
		return peerId;
	}

	/**
	 * Returns the time delete last removed a web storage device of the same type. It returns 0
	 * when this device has no web storage type or no such deletion happened in this process.
	 */
	public long getDeletedTime() {
		String strType = getWebStorageType();
		long nRet = 0;
		if (!TextUtils.isEmpty(strType)) {
			synchronized (sDeletedTimeMap) {
				Long objRet = sDeletedTimeMap.get(strType);
				if (objRet != null)
					nRet = objRet.longValue();
			}
		}
		return nRet;
	}

	/**
	 * A changed id longer than 36 characters is cut to its first 36. The device is then marked
	 * dirty, and the id is taken off the data model's unknown-peer blacklist so it can be
	 * recognised again.
	 */
	public void setPeerId(String peerId) {
		if (!ObjectUtils.equals(this.peerId, peerId)) {
			if (peerId != null && peerId.length() > 36) {
				peerId = peerId.substring(0, 36);
				Log.i("INFO", "SCS PeerID is too long (" + peerId.length() + ") shrink this to " + peerId);
			}
			this.dirty = true;
			this.peerId = peerId;

			// Make sure the blacklist doesn't contain this peer ID.
			DataModelSLPF.UnknownPeerIdBlacklist.getInstance(mContext).remove(this.peerId);
		}
	}

	/**
	 * For the local device the value comes live from DeviceUtilSLPF and the stored field is
	 * ignored.
	 */
	public String getImei() {
		return isLocalDevice() ? DeviceUtilSLPF.getDeviceID() : imei;
	}

	/**
	 * Clearing encryptedImei on a change makes getEncryptedImei encrypt the new value next time.
	 * This setter does not itself mark the device dirty.
	 */
	public void setImei(String imei) {
		if (ObjectUtils.notEqual(imei, this.imei)) {
			this.encryptedImei = null;
			this.imei = imei;
		}
	}

	/**
	 * Encrypts lazily and caches the result. If encryption fails, encryptText logs and returns
	 * null, the cache stays null, and the next call tries again.
	 */
	public String getEncryptedImei() {
		if (this.encryptedImei == null && StringUtils.isNotEmpty(this.imei)) {
			this.encryptedImei = encryptText(imei);
		}

		return this.encryptedImei;
	}

	/**
	 * Used when loading from the row: it stores the cipher text and derives imei by decrypting it.
	 * If decryption fails, imei becomes null while the cipher text is kept.
	 */
	public void setEncryptedImei(final String encryptedImei) {
		if (!ObjectUtils.equals(encryptedImei, this.encryptedImei)) {
			this.encryptedImei = encryptedImei;
			this.imei = decryptText(this.encryptedImei);
			dirty = true;
		}
	}

	/**
	 * Returns null for null or empty input, and also on any exception from AESCryptoSLPF, which it
	 * logs. Callers cannot tell a failure from empty input.
	 */
	private String decryptText(final String encText) {
		String result = null;
		if (StringUtils.isEmpty(encText)) {
			result = null;
		} else {
			try {
				result = AESCryptoSLPF.decryptAES(mContext, encText);
			} catch (final Exception ioe) {
				logger.error("Failed to decrypt text.", ioe);
			}
		}
		return result;
	}

	/**
	 * Mirrors decryptText: null for empty input or on a failure, which is logged.
	 */
	private String encryptText(final String text) {
		String result = null;
		if (StringUtils.isEmpty(text)) {
			result = null;
		} else {
			try {
				result = AESCryptoSLPF.encryptAES(mContext, text);
			} catch (final Exception e) {
				logger.error("Failed to encrypt text.", e);
			}
		}
		return result;
	}

	public String getDeviceSeq() {
		return deviceSeq;
	}

	public void setDeviceSeq(String deviceSeq) {
		this.deviceSeq = deviceSeq;
	}

	/**
	 * Takes the first usable name in this order: a non-blank alias, then for web storage devices
	 * the storage type (returned even if null), then the model name, the model id, and finally a
	 * localized default string.
	 */
	public String getDisplayName() {
		return //
		StringUtils.isNotBlank(getAliasName()) ? getAliasName()
				: isDeviceTransportType(WEB_STORAGE) ? getWebStorageType()
						: StringUtils.isNotBlank(getDeviceModelName()) ? getDeviceModelName()
								: StringUtils.isNotBlank(getDeviceModelId()) ? getDeviceModelId()
										: mContext.getString(R.string.settings_my_device_name);
	}

	public String getTransferDisplayName() {
		return getDisplayName();
	}

	/**
	 * Packs the network mode rank (from bit 24, only for SLINK devices off WiFi),
	 * the transport type rank (from bit 16) and the physical type rank into a
	 * single sort value.
	 * 
	 * @return the priority value of this device
	 */
	public int getDevicePriority() {

		// Packs three ranks into one int: network mode from bit 24, transport from bit 16,
		// physical type in the low bits. A SLINK TV on MOBILE_LTE gives 1<<24 + 3<<16 + 7 =
		// 16974343, while a SLINK PC on WiFi gives 1<<16 + 1 = 65537.
		int result = 0;

		CloudGatewayDeviceTransportType transportType = getDeviceTransportType();
		// Only a SLINK device off WiFi gets a network rank. WiFi, local and web storage devices
		// leave these bits at 0.
		if (transportType == SLINK && getDeviceNetworkMode() != WIFI) {
			int foundPos = ArrayUtils.indexOf(NETWORK_MODE_RANK_TABLE, getDeviceNetworkMode());
			if (foundPos < 0) {
				foundPos = NETWORK_MODE_RANK_TABLE.length;
			}
			result |= (foundPos << 24);
		}

		int foundPos;
		if (transportType == SLINK && getDeviceNetworkMode() == WIFI) {
			foundPos = ArrayUtils.indexOf(TRANSPORT_PRIORITY, this.getDeviceTransportType());
		} else if (transportType == SLINK && getDeviceNetworkMode() != WIFI) {
			// lastIndexOf picks the second SLINK entry, position 3, which places mobile SLINK
			// after WEB_STORAGE at position 2.
			foundPos = ArrayUtils.lastIndexOf(TRANSPORT_PRIORITY, this.getDeviceTransportType());
		} else {
			foundPos = ArrayUtils.indexOf(TRANSPORT_PRIORITY, this.getDeviceTransportType());
		}

		if (foundPos < 0) {
			foundPos = TRANSPORT_PRIORITY.length;
		}
		result |= (foundPos << 16);

		// A web storage device with UNKNOWN physical type gets 8 here, giving a total of 2<<16 + 8
		// = 131080.
		foundPos = ArrayUtils.indexOf(PHYSICAL_TYPE_PRIORITY, this.getDevicePhysicalType());
		if (foundPos < 0) {
			foundPos = PHYSICAL_TYPE_PRIORITY.length;
		}
		result |= foundPos;
		return result;

	}

	public void setDeviceModelName(String deviceModelName) {
		if (!StringUtils.equals(this.deviceModelName, deviceModelName)) {
			this.deviceModelName = deviceModelName;
			this.dirty = true;
		}
	}

	public String getDeviceModelName() {
		return deviceModelName;
	}

	public void setDeviceModelId(String deviceModelId) {
		if (!StringUtils.equals(this.deviceModelId, deviceModelId)) {
			this.deviceModelId = deviceModelId;
			this.dirty = true;
		}
	}

	public String getDeviceModelId() {
		return deviceModelId;
	}

	public boolean isLocalDevice() {
		return deviceTransportType == LOCAL;
	}

	public boolean isAllDevicesDevice() {
		return false;
	}

	public CloudGatewayDeviceTransportType getDeviceTransportType() {
		return deviceTransportType;
	}

	public boolean isDeviceTransportType(CloudGatewayDeviceTransportType deviceType) {
		return deviceTransportType == deviceType;
	}

	/**
	 * Null is treated as UNKNOWN. On a real change the device is marked dirty, and moving into or
	 * out of UNREGISTERED broadcasts a device-list change and clears all four sync keys. Moving to
	 * UNKNOWN or UNREGISTERED also clears the thumbnail prefetch list and deletes the device's
	 * media metadata; the metadata step is skipped when the device was already UNREGISTERED.
	 */
	public void setDeviceTransportType(CloudGatewayDeviceTransportType deviceType) {
		if (deviceType == null) {
			deviceType = CloudGatewayDeviceTransportType.UNKNOWN;
		}

		if (ObjectUtils.notEqual(deviceTransportType, deviceType)) {
			final boolean wasUnregistered = (deviceTransportType == UNREGISTERED ? true : false);
			deviceTransportType = deviceType;
			dirty = true;
			if (wasUnregistered || deviceType == UNREGISTERED) {
				final DataModelSLPF dataModel = DataModelSLPF.getInstance();
				dataModel.sendLocalBroadcast(new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE.SLPF_CLOUD"));
				setSyncKey(SyncedMediaType.IMAGES, null);
				setSyncKey(SyncedMediaType.AUDIO, null);
				setSyncKey(SyncedMediaType.VIDEOS, null);
				setSyncKey(SyncedMediaType.DOCUMENTS, null);
			}

			// The id is captured here because the runnable may run later on the executor.
			if (deviceType == CloudGatewayDeviceTransportType.UNKNOWN || deviceType == UNREGISTERED) {
				final int deviceId = getId();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						AspThumbnailCache.getInstance(mContext).clearDevicePrefetchList(deviceId);
					}
				};
				// We don't want to block the main thread.
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					// On the main thread the cache cleanup is handed to CachedExecutorService. On
					// any other thread it runs inline and finishes before this setter returns.
					CachedExecutorService.getInstance().execute(runnable);
				} else {
					runnable.run();
				}
				// deleteAllMetaData works on the current id. An IllegalArgumentException from the
				// provider is logged, and the type change still stands.
				if (!wasUnregistered) {
					try {
						deleteAllMetaData(mContext.getContentResolver());
					} catch (final IllegalArgumentException e) {
						logger.error("Failed to deleteAllMetaData.", e);
					}
				}
			}
		}
	}

	/**
	 * A device counts as present if it is the local device, a web storage account, or has any
	 * network mode other than OFF, UNKNOWN included.
	 */
	public boolean isPresence() {
		return isLocalDevice() || deviceTransportType == WEB_STORAGE || networkMode != OFF;
	}

	public boolean isSupportedDeviceType() {

		return true;
	}

	public CloudGatewayNetworkMode getDeviceNetworkMode() {
		return networkMode;
	}

	public boolean is4GDevice() {
		return isLocalDevice() ? TypeManagerSLPF.is4GDevice() : fourGDevice;
	}

	public void setFourGDevice(boolean given) {
		fourGDevice = given;
	}

	public boolean isWindowsDevice() {
		return devicePhysicalType == DEVICE_PHONE_WINDOWS;
	}

	/**
	 * On a change the field is updated before any broadcast, so listeners read the new mode. Going
	 * OFF also clears the NAT type, local IP and web-server reachability, and the last two may
	 * each send their own state broadcast.
	 */
	public void setDeviceNetworkMode(CloudGatewayNetworkMode networkMode) {
		if (networkMode != this.networkMode) {

			logger.info("::setDeviceNetworkMode: new: {} old: {} for device: {}", networkMode, this.networkMode, this);
			this.networkMode = networkMode;
			dirty = true;
			// Moving to WiFi or OFF resets the 4G flag through a static TypeManagerSLPF call,
			// which is not tied to this device.
			if (networkMode == OFF || networkMode == WIFI) {
				// Reset the 4GDevice status for WiFi or Offline
				TypeManagerSLPF.clearIs4GDevice();
			}
			if (networkMode == OFF) {
				setNatType(0);
				setLocalIp(null);
				setWebServerReachable(false);
			}

			broadcastDeviceStateChange();

			// Every change to a mode other than OFF sends a separate now-online broadcast carrying
			// the device URI and id, including a switch between two online modes.
			if (networkMode != OFF) {
				final Intent intent = new Intent("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE.CLOUDLINK");
				intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
				intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
				sendLocalBroadcast(intent);
			}

			if (networkMode == OFF) {
				nNetworkModeSortNum = 0;
			} else {
				if (networkMode == CloudGatewayNetworkMode.UNKNOWN) {
					nNetworkModeSortNum = 0;
				} else if (networkMode == CloudGatewayNetworkMode.BLUETOOTH) {
					nNetworkModeSortNum = 1;
				} else {
					nNetworkModeSortNum = 2;
				}
			}
		}
	}

	public String getLocalIp() {
		return localIp;
	}

	/**
	 * Broadcasts a state change only when the address really changes; null and an empty string
	 * count as different values.
	 */
	public void setLocalIp(String localIp) {
		if (!StringUtils.equals(localIp, this.localIp)) {
			this.localIp = localIp;
			dirty = true;
			broadcastDeviceStateChange();
		}
	}

	@Override
	public long getCapacityInBytes() {
		// For the local device capacity is read live from StorageStatusSLPF, so getContentValues
		// writes the current figure rather than a stored one.
		return isLocalDevice() ? StorageStatusSLPF.getTotalCapacityInBytes() : capacityInBytes;
	}

	@Override
	public void setCapacityInBytes(long capacityInBytes) {
		setCapacityInBytes2(capacityInBytes, 0);
	}

	/**
	 * Ignored for the local device. Call type 1, used while loading from the row, updates the
	 * field and the dirty flag without broadcasting; any other value also broadcasts a state
	 * change.
	 */
	public void setCapacityInBytes2(long capacityInBytes, int nCallType) {
		if (!isLocalDevice() && this.capacityInBytes != capacityInBytes) {
			this.capacityInBytes = capacityInBytes;
			dirty = true;
			if (nCallType != 1) {
				broadcastDeviceStateChange();
			}
		}
	}

	@Override
	public long getUsedCapacityInBytes() {
		return isLocalDevice() ? StorageStatusSLPF.getUsedCapacityInBytes() : usedCapacityInBytes;
	}

	/**
	 * Derived from the two capacity getters. For example, 64,000,000,000 total minus
	 * 20,000,000,000 used gives 44,000,000,000.
	 */
	public long getAvailableCapacityInBytes() {
		return getCapacityInBytes() - getUsedCapacityInBytes();
	}

	public void setUsedCapacityInBytes2(long usedCapacityInBytes, int nCallType) {
		if (!isLocalDevice() && this.usedCapacityInBytes != usedCapacityInBytes) {
			this.usedCapacityInBytes = usedCapacityInBytes;
			dirty = true;
			if (nCallType != 1) {
				broadcastDeviceStateChange();
			}
		}
	}

	@Override
	public void setUsedCapacityInBytes(long usedCapacityInBytes) {
		setUsedCapacityInBytes2(usedCapacityInBytes, 0);
	}

	/**
	 * The per-category size setters never set dirty, so changing only these values does not make
	 * commitChanges write anything.
	 */
	@Override
	public void setImageInBytes(long imageCapacity) {
		imageInBytes = imageCapacity;
	}

	@Override
	public void setVideoInBytes(long videoCapacity) {
		videoInBytes = videoCapacity;
	}

	@Override
	public void setEtcInBytes(long etcCapacity) {
		etcInBytes = etcCapacity;
	}

	@Override
	public long getImageInBytes() {
		return imageInBytes;
	}

	@Override
	public long getVideoInBytes() {
		return videoInBytes;
	}

	@Override
	public long getEtcInBytes() {
		return etcInBytes;
	}

	public CloudGatewayDevicePhysicalType getDevicePhysicalType() {
		return devicePhysicalType;
	}

	public boolean isDevicePhysicalType(CloudGatewayDevicePhysicalType deviceType) {
		return devicePhysicalType == deviceType;
	}

	public void setDevicePhysicalType(CloudGatewayDevicePhysicalType deviceType) {
		if (deviceType == null) {
			deviceType = CloudGatewayDevicePhysicalType.UNKNOWN;
		}

		if (!ObjectUtils.equals(devicePhysicalType, deviceType)) {
			devicePhysicalType = deviceType;
			dirty = true;
		}
	}

	/**
	 * @return the webStorageType
	 */
	public String getWebStorageType() {
		return webStorageType;
	}

	/**
	 * @param webStorageType
	 *            the webStorageType to set
	 */
	public void setWebStorageType(String webStorageType) {
		if (!StringUtils.equals(this.webStorageType, webStorageType)) {
			this.webStorageType = webStorageType;
			dirty = true;
		}
	}

	public String getWebStorageAccountId() {
		return webStorageAccountId;
	}

	public void setWebStorageAccountId(String webStorageAccountId) {
		if (!StringUtils.equals(this.webStorageAccountId, webStorageAccountId)) {
			this.webStorageAccountId = webStorageAccountId;
			dirty = true;
		}
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		setAliasName2(aliasName, 0);
	}

	public void setAliasName2(String aliasName, int nCallType) {
		if (!StringUtils.equals(this.aliasName, aliasName)) {
			this.aliasName = aliasName;
			dirty = true;
			if (nCallType != 1) {
				broadcastDeviceStateChange();
			}
		}
	}

	@Override
	public String getWebStorageUserId() {
		return webStorageUserId;
	}

	@Override
	public void setWebStorageUserId(String webStorageUserId) {
		if (!StringUtils.equals(this.webStorageUserId, webStorageUserId)) {
			this.webStorageUserId = webStorageUserId;
			this.dirty = true;
		}
	}

	@Override
	public String getWebStoragePw() {
		return webStoragePw;
	}

	public void setWebStoragePw(String webStoragePw) {
		if (!StringUtils.equals(this.webStoragePw, webStoragePw)) {
			this.webStoragePw = webStoragePw;
			dirty = true;
		}
	}

	public String getWebStorageEmail() {
		return webStorageEmail;
	}

	public void setWebStorageEmail(String webStorageEmail) {
		if (!StringUtils.equals(this.webStorageEmail, webStorageEmail)) {
			this.webStorageEmail = webStorageEmail;
			dirty = true;
		}
	}

	@Override
	public boolean isWebStorageSignedIn() {
		return isWebStorageSignedIn;
	}

	@Override
	public void setWebStorageSignedIn(boolean isWebStorageSignedIn) {
		setWebStorageSignedIn2(isWebStorageSignedIn, 0);
	}

	/**
	 * Side effects run only on a real change. Signing in clears pending setup and marks the
	 * account as existing. Signing out marks it as not existing, except for storage types
	 * containing google, where it follows whether AccountUtil finds a Google account on the
	 * device. Call type 1 skips the provider-table update and the state broadcast.
	 */
	public void setWebStorageSignedIn2(boolean isWebStorageSignedIn, int nCallType) {
		if (!isWebStorageSignedIn) {
			Log.i("INFO", "setWebStorageSignedIn: false dev=" + webStorageType);
		}
		IASPApplication2.traceStack();
		if (this.isWebStorageSignedIn != isWebStorageSignedIn) {
			logger.info("::setWebStorageSignedIn:Changing login state of: {} to login={}", webStorageType, isWebStorageSignedIn);

			if (isWebStorageSignedIn) {
				setPendingSetup(false);
			}
			this.isWebStorageSignedIn = isWebStorageSignedIn;
			dirty = true;

			if (isWebStorageSignedIn) {
				setWebStorageAccountExist(true);
			} else if (getWebStorageType() != null && (getWebStorageType().indexOf("google") >= 0)) {
				if (!AccountUtil.hasGoogleAccount(mContext)) {
					setWebStorageAccountExist(false);
				} else {
					setWebStorageAccountExist(true);
				}
			} else {
				setWebStorageAccountExist(false);
			}

			if (nCallType != 1) {
				// the provider table's login status, which the dashboard and the sync read, follows the sign-in
				StorageProviderInfo spInfo = StorageProviderDatabaseHelper.getInstance(mContext).get(webStorageType);
				if (spInfo != null && spInfo.isLoginStatus() != isWebStorageSignedIn) {
					spInfo.setLoginStatus(isWebStorageSignedIn);
					StorageProviderDatabaseHelper.getInstance(mContext).saveOrUpdate(spInfo);
				}
				broadcastDeviceStateChange();
			}
			// The notification manager is told about sign-in changes of web storage devices even
			// when call type 1 suppressed the broadcast. Loading a signed-in web storage row
			// therefore notifies it.
			if (ServiceLocatorSLPF.get(MflNotificationManager.class) != null && isDeviceTransportType(WEB_STORAGE)) {
				ServiceLocatorSLPF.get(MflNotificationManager.class).deviceListChange(this, isWebStorageSignedIn);
			}

		}
	}

	public void setWebStorageAccountExist(boolean bExist) {
		if (isWebStorageAccountExist != bExist) {
			isWebStorageAccountExist = bExist;
			dirty = true;
		}
	}

	public boolean isWebStorageAccountExist() {
		return isWebStorageAccountExist;
	}

	public void setWebStorageEnableSync(boolean bEnable) {
		if (isWebStorageEnableSync != bEnable) {
			isWebStorageEnableSync = bEnable;
			dirty = true;
		}
	}

	public boolean isWebStorageEnableSync() {
		return isWebStorageEnableSync;
	}

	public boolean getHasExternalStorage() {
		return isLocalDevice() ? StorageStatusSLPF.isSecondExternalAvailable() : hasExternalStorage;
	}

	public void setHasExternalStorage(boolean hasExternalStorage) {
		this.hasExternalStorage = hasExternalStorage;
	}

	/**
	 * Stored in the shared slpf_pref_20 preferences rather than on the device row, so the setting
	 * is the same for every DeviceSLPF instance. It defaults to true.
	 */
	public boolean getUseInternalStorage() {
		SharedPreferences pref = mContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		return pref.getBoolean("useInternal", true);
	}

	/**
	 * commit writes synchronously, so this call blocks the calling thread until the preferences
	 * reach storage.
	 */
	public void setUseInternalStorage(boolean useInternal) {
		SharedPreferences pref = mContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("useInternal", useInternal);
		edit.commit();
	}

	/**
	 * Web storage devices show their storage type and a syncing marker; other devices show
	 * physical type, presence and raw network mode. getDisplayName may read a string resource
	 * along the way.
	 */
	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this) //
				.append(getId()) //
				.append(getDisplayName()) //
				.append(getDeviceTransportType()); //

		if (getDeviceTransportType() == WEB_STORAGE) {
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

	/*
	 * Notifies listeners that the state of this device has changed.
	 */
	public void broadcastDeviceStateChange() {
		// Sends two intents. This plain one suits receivers that filter on the action alone. The
		// second carries the device URI and MIME type so it matches filters from
		// buildDeviceIntentFilterForAction. Both carry the id extra.
		final Intent intent = new Intent(BROADCAST_DEVICE_STATE_CHANGE);
		intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
		sendLocalBroadcast(intent);

		Intent intentWithData = new Intent(BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA);
		intentWithData.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
		intentWithData.putExtra("DEVICE_ID_EXTRA_KEY", getId());

		sendLocalBroadcast(intentWithData);

	}

	/**
	 * When DataModelSLPF has no instance, the intent is dropped without any error.
	 */
	private void sendLocalBroadcast(Intent intent) {
		final DataModelSLPF dataModel = DataModelSLPF.getInstance();
		if (dataModel != null) {
			dataModel.sendLocalBroadcast(intent);
		}
	}

	public void broadcastDeviceRefresh() {
		broadcastDeviceRefresh(0);
	}

	/**
	 * Builds a filter that matches only intents carrying this device's entry URI (scheme,
	 * authority, literal path) together with the device MIME type, such as the _WITH_DATA state
	 * change, the refresh and the now-online broadcasts. An intent without that data and type will
	 * not match.
	 */
	@Override
	public IntentFilter buildDeviceIntentFilterForAction(String intentAction) {
		IntentFilter intentFilter = new IntentFilter(intentAction);

		Uri deviceUri = ASPMediaStore.Device.getDeviceEntryUri(getId());
		intentFilter.addDataScheme(deviceUri.getScheme());
		intentFilter.addDataAuthority(deviceUri.getHost(), String.valueOf(deviceUri.getPort()));
		intentFilter.addDataPath(deviceUri.getPath(), PatternMatcher.PATTERN_LITERAL);

		try {
			intentFilter.addDataType(ASPMediaStore.Device.CONTENT_TYPE);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("Trouble creating intentFilter", e); // Shouldn't happen
		}
		return intentFilter;
	}

	/**
	 * REFRESH_FROM_KEY is added only for positive call types. The no-argument overload passes 0,
	 * so its receivers see no such extra.
	 */
	public void broadcastDeviceRefresh(int nCallType) {
		logger.info("::broadcastDeviceRefresh: device: {}, where: {}", this, nCallType);
		final Intent intent = new Intent("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK");
		intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
		intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
		if (nCallType > 0) {
			intent.putExtra("REFRESH_FROM_KEY", nCallType);
		}
		sendLocalBroadcast(intent);
	}

	public String getSyncKey(SyncedMediaType mediaType) {
		return this.syncKeys.get(mediaType);
	}

	/**
	 * Null keys are allowed. put returns the previous value, and dirty is set only when old and
	 * new differ, so clearing a key that is already absent changes nothing.
	 */
	public void setSyncKey(SyncedMediaType mediaType, String syncKey) {
		final String oldValue = this.syncKeys.put(mediaType, syncKey);
		if (!StringUtils.equals(oldValue, syncKey)) {
			dirty = true;
		}
	}

	public boolean isSyncServer() {
		return syncServer;
	}

	public void setSyncServer(boolean syncServer) {
		if (this.syncServer != syncServer) {
			this.syncServer = syncServer;
			dirty = true;
		}
	}

	public int getNatType() {
		return natType;
	}

	public void setNatType(int natType) {
		this.natType = natType;
	}

	public boolean isHLSServer() {
		return hlsServer;
	}

	public void setHLSServer(boolean isHLSServer) {
		if (this.hlsServer != isHLSServer) {
			this.hlsServer = isHLSServer;
			dirty = true;
		}
	}

	public boolean isTSServer() {
		return tsServer;
	}

	public void setTSServer(boolean isTSServer) {
		if (this.tsServer != isTSServer) {
			this.tsServer = isTSServer;
			dirty = true;
		}
	}

	public int getServerSortKey() {
		return serverSortKey;
	}

	public void setServerSortKey(int serverSortKey) {
		if (this.serverSortKey != serverSortKey) {
			this.serverSortKey = serverSortKey;
			dirty = true;
		}
	}

	public CloudStorageSync getCloudStorageSync() {
		return cloudStorageSync;
	}

	public void setCloudStorageSync(CloudStorageSync cloudStorageSync) {
		this.cloudStorageSync = cloudStorageSync;
	}

	/**
	 * Media rows for images, video, audio and documents are deleted first. Then the orphan-clean
	 * URIs for albums, artists, genres and keywords run against the same device id.
	 */
	@Override
	public void deleteAllMetaData(ContentResolver cr) {

		cr.delete(ASPMediaStore.Images.Media.getContentUriForDevice(id), null, null);
		cr.delete(ASPMediaStore.Video.Media.getContentUriForDevice(id), null, null);
		cr.delete(ASPMediaStore.Audio.Media.getContentUriForDevice(id), null, null);

		cr.delete(ASPMediaStore.Documents.Media.getContentUriForDevice(id), null, null);

		cr.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(id), null, null);
		cr.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(id), null, null);
		cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(id), null, null);
		cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(id), null, null);
	}

	public boolean isPushNotificationCapable() {
		return supportsPushNotifications;
	}

	public void setPushNotificationCapable(boolean supportsPushNotifications) {
		if (this.supportsPushNotifications != supportsPushNotifications) {
			this.supportsPushNotifications = supportsPushNotifications;
			dirty = true;
		}
	}

	public boolean isSupportsThreeBoxTransfer() {
		// The local device always reports three-box support, and for cloud storage transfer web
		// storage devices do too. The stored flags only matter for other devices.
		return isLocalDevice() ? true : supportsThreeBoxTransfer;
	}

	public void setSupportsThreeBoxTransfer(boolean supportsThreeBoxTransfer) {
		this.supportsThreeBoxTransfer = supportsThreeBoxTransfer;
	}

	public boolean isSupportsThreeBoxCloudStorageTransfer() {
		return (isLocalDevice() || isDeviceTransportType(WEB_STORAGE) == true) ? true : supportsThreeBoxCloudStorageTransfer;
	}

	public void setSupportsThreeBoxCloudStorageTransfer(boolean supportsThreeBoxCloudStorageTransfer) {
		this.supportsThreeBoxCloudStorageTransfer = supportsThreeBoxCloudStorageTransfer;
	}

	public boolean isSupportsAutoArchive() {
		return isLocalDevice() ? false : supportsAutoArchive;
	}

	public void setSupportsAutoArchive(boolean supportsAutoArchive) {
		if (this.supportsAutoArchive != supportsAutoArchive) {
			this.supportsAutoArchive = supportsAutoArchive;
			dirty = true;
		}
	}

	/**
	 * Cleared by setDeviceNetworkMode when the device goes OFF, and written as
	 * is_on_local_network.
	 */
	private boolean webServerReachable;

	public boolean isWebServerReachable() {
		return webServerReachable;
	}

	public void setWebServerReachable(boolean webServerReachable) {
		if (webServerReachable != this.webServerReachable) {
			this.webServerReachable = webServerReachable;
			dirty = true;
			broadcastDeviceStateChange();
		}
	}

	/**
	 * Only setting pending records a timestamp; clearing it leaves nPendingSetupTime as it was.
	 */
	public void setPendingSetup(boolean bPending) {
		pendingSetup = bPending;
		if (bPending) {
			nPendingSetupTime = System.currentTimeMillis();
		}
	}

	/**
	 * True once more than two minutes (120,000 ms) have passed since pending setup was last set.
	 * Set at 1,000,000 ms, it becomes true after 1,120,000. It does not look at pendingSetup
	 * itself.
	 */
	public boolean checkPendingDelay() {
		long nTime = System.currentTimeMillis();
		if ((nPendingSetupTime + 1000 * 60 * 2) < nTime) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getPendingSetup() {
		return pendingSetup;
	}

	/**
	 * @return the isSyncing
	 */
	public boolean isSyncing() {
		return isSyncing;
	}

	/**
	 * @param isSyncing
	 *            the isSyncing to set
	 */
	public void setIsSyncing(boolean isSyncing) {
		if (this.isSyncing != isSyncing) {
			this.isSyncing = isSyncing;
			dirty = true;
		}
	}

	/**
	 * @return the isSynchronized
	 */
	public boolean isSynchronized() {
		return isSynchronized;
	}

	/**
	 * @param isSynchronized
	 *            the isSynchronized to set
	 */
	public void setIsSynchronized(boolean isSynchronized) {
		this.isSynchronized = isSynchronized;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		if (!StringUtils.equals(this.uniqueId, uniqueId)) {
			this.uniqueId = uniqueId;
			dirty = true;
		}
	}

	public boolean isHomeSyncVaultLogined() {
		return isHomeSyncVaultLogined;
	}

	public void setHomeSyncVaultLogined(boolean isHomeSyncVaultLogined) {
		this.isHomeSyncVaultLogined = isHomeSyncVaultLogined;
	}

	public int getHomeSyncLoginAttemptsLeft() {
		return homeSyncLoginAttemptsLeft;
	}

	public void setHomeSyncLoginAttemptsLeft(int homeSyncLoginAttemptsLeft) {
		this.homeSyncLoginAttemptsLeft = homeSyncLoginAttemptsLeft;
	}

	/**
	 * Restores the full five attempts and marks the vault as logged out. Neither field is
	 * persisted, and neither change sets dirty.
	 */
	public void clearCachedHomeSyncPassword() {
		setHomeSyncLoginAttemptsLeft(MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS);
		setHomeSyncVaultLogined(false);
	}

	public boolean doesSupportDLNARedirect() {
		return getDevicePhysicalType() == SPC;
	}

	/**
	 * Ranks how directly the device can be reached: local is 0 and web storage is 1. Other devices
	 * get 2 plus the network mode's table index: WiFi 2, LTE 3, 3G 4, 2G 5 and OFF 6. A mode
	 * missing from the table, such as BLUETOOTH, gives 7.
	 */
	public int getConnectivityRanking() {
		int result;
		if (getDeviceTransportType() == LOCAL) {
			result = 0;
		} else if (getDeviceTransportType() == WEB_STORAGE) {
			result = 1;
		} else {
			CloudGatewayNetworkMode networkMode;
			if (!isPresence()) {
				networkMode = OFF;
			} else {
				networkMode = getDeviceNetworkMode();
			}
			int found = ArrayUtils.indexOf(NETWORK_MODE_RANK_TABLE, networkMode);
			if (found < 0) {
				result = NETWORK_MODE_RANK_TABLE.length + 2;
			} else {
				result = 2 + found;
			}
		}

		return result;
	}

	public boolean isRemoteWakeupAvailable() {
		return isRemoteWakeupAvailable;
	}

	public void setRemoteWakeupAvailable(boolean isRemoteWakeupAvailable) {
		if (this.isRemoteWakeupAvailable != isRemoteWakeupAvailable) {
			this.isRemoteWakeupAvailable = isRemoteWakeupAvailable;
			dirty = true;
		}
	}

	public boolean isRemoteWakeupSupport() {
		return isRemoteWakeupSupport;
	}

	public void setRemoteWakeupSupport(boolean isRemoteWakeupSupport) {
		if (this.isRemoteWakeupSupport != isRemoteWakeupSupport) {
			this.isRemoteWakeupSupport = isRemoteWakeupSupport;
			dirty = true;
		}
	}

	/**
	 * For devices that are not web storage, the answer comes from the set loaded from the
	 * sync_server_supported_media_types column.
	 */
	public boolean syncsMediaType(SyncedMediaType mediaType) {
		Set<SyncedMediaType> mediaTypes;
		if (isDeviceTransportType(WEB_STORAGE)) {
			mediaTypes = DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES;
		} else {
			mediaTypes = syncedMediaTypes;
		}

		return mediaTypes.contains(mediaType);
	}

	/**
	 * Replaces the contents of the final set rather than the reference, so views handed out by
	 * getAllSyncsMediaType see the change. An equal set leaves dirty untouched.
	 */
	public void setAllSyncsMediaType(Set<SyncedMediaType> syncedMediaTypes) {
		if (!ObjectUtils.equals(this.syncedMediaTypes, syncedMediaTypes)) {
			this.syncedMediaTypes.clear();
			this.syncedMediaTypes.addAll(syncedMediaTypes);
			dirty = true;
		}
	}

	/**
	 * Returns a read-only view backed by the live set, not a snapshot.
	 */
	public Set<SyncedMediaType> getAllSyncsMediaType() {
		return Collections.unmodifiableSet(syncedMediaTypes);
	}

	/**
	 * For the local device, registerReceiver with a null receiver returns the last sticky battery
	 * intent without registering anything. The percent is level*100/scale with integer division,
	 * so level 3 of scale 4 gives 75. Missing or invalid extras fall back to the stored value.
	 */
	public int getBatteryPercent() {
		int percent = batteryPercent;
		if (isLocalDevice()) {
			final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			final Intent batteryStatus = mContext.registerReceiver(null, ifilter);
			if (batteryStatus != null) {
				final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				final int maxLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (level >= 0 && maxLevel > 0) {
					percent = (level * 100) / maxLevel;
				}

			}
		}
		return percent;
	}

	public void setBatteryPercent(int batteryPercent) {
		this.batteryPercent = batteryPercent;
	}

	public byte getPluggedInState() {
		return pluggedState;
	}

	public void setPluggedInState(byte pluggedInState) {
		this.pluggedState = pluggedInState;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * While a caller holds this read lock, delete waits for its write lock. Every acquisition must
	 * be released, or delete will wait indefinitely.
	 */
	public Lock getDeleteReadLock() {
		return deleteLock.readLock();
	}

	/**
	 * The cast is needed because the field is declared as the interface. The result reports
	 * whether delete currently holds the write lock.
	 */
	public boolean isDeleteLocked() {
		return ((ReentrantReadWriteLock) deleteLock).isWriteLocked();
	}

	public void setSmallestDriveCapacity(long smallestDriveCapacity) {
		this.smallestDriveCapacity = smallestDriveCapacity;
	}

	public long getSmallestDriveCapacity() {
		return smallestDriveCapacity;
	}

	public long getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(long registrationDate) {
		if (this.registrationDate != registrationDate) {
			this.registrationDate = registrationDate;
			dirty = true;
		}
	}

	/**
	 * Writes only when dirty. A new device is inserted unless a known device already has its peer
	 * id or, for web storage, its storage type; an existing device is updated in place. Returns
	 * true whenever the dirty, non-deleted path runs, even if the insert was skipped as a
	 * duplicate or the provider returned no URI.
	 */
	public boolean commitChanges() {

		boolean result = false;
		if (dirty && !isAllDevicesDevice()) {
			if (isDeleted()) {
				logger.warn("Someone tried to update a deleted device", new Exception());
			} else {
				// cleared before the values are read, so a change made while they are written is kept for the next commit
				this.dirty = false;
				if (id == INVALID_DEVICE_ID) {
					logger.debug("Inserting device {}", this);
					boolean bDuplicated = false;
					try {
						// The duplicate checks consult the in-memory data model, not the database.
						// An exception during them is printed, and the insert then proceeds.
						if (peerId != null && DataModelSLPF.getInstance().getDeviceByPeerId(this.peerId) != null) {
							Log.i("INFO", "Cacneling device insertion (duplicated row detected");
							bDuplicated = true;
						} else if (webStorageType != null && isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
							if (DataModelSLPF.getInstance().getDeviceByStorageType(this.webStorageType) != null) {
								Log.i("INFO", "Cacneling device insertion (duplicated row detected)" + " storageType=" + webStorageType);
								bDuplicated = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// When a duplicate is found nothing is written. Because dirty was already
					// cleared, the same values are not tried again on the next commit unless
					// something changes.
					if (!bDuplicated) {
						final Uri uri = mContext.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, getContentValues());
						if (uri != null) {
							// The new row id is parsed from the last URI segment, so a last
							// segment of 17 gives id 17.
							this.id = Integer.parseInt(uri.getLastPathSegment());

							// Default the server sort key to the new device ID
							if (getServerSortKey() < 0) {
								// setServerSortKey marks the device dirty again, because the
								// inserted row still holds the negative key. The next
								// commitChanges writes the id-based key.
								setServerSortKey(getId());
							}

							// The device is registered with DataModelSLPF only after its id is
							// known, so lookups there see a valid id.
							DataModelSLPF.getInstance().addDevice(this);
						}
					}
				} else {
					logger.debug("Updating device {}", this);
					mContext.getContentResolver().update(ASPMediaStore.Device.getDeviceEntryUri(getId()), getContentValues(), null, null);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Local devices are never removed. A web storage device keeps its row: it is signed out,
	 * emptied of files, sync state and preferences, and saved again. Any other device loses its
	 * row and is removed from DataModelSLPF.
	 */
	public void delete() {
		if (isLocalDevice()) {
			logger.debug("Ignoring remove request for local device", new Exception());
		} else if (isAllDevicesDevice()) {
			throw new IllegalArgumentException("Cannot remove the all devices device");
		} else if (isDeleted()) {
			logger.warn("Trying to delete a device that has already been deleted.", new Exception());
		} else {
			boolean bNeedCloudDelte = false;
			if (isDeviceTransportType(WEB_STORAGE)) {
				// Cloud storage delete
				synchronized (sDeletedTimeMap) {
					// Recorded before signing out, so getDeletedTime already reports the deletion
					// when the sign-out broadcasts go out.
					long nDeletedTime = System.currentTimeMillis();
					sDeletedTimeMap.put(getWebStorageType(), nDeletedTime);
				}
				// These setters mark the device dirty and broadcast as usual. The commitChanges
				// call after the lock is released persists them.
				setWebStorageSignedIn(false);
				setWebStorageUserId(null);

				setCapacityInBytes(0);
				setUsedCapacityInBytes(0);

				bNeedCloudDelte = true; // The device row is kept, but all of its
										// resources are cleaned up.
			}

			logger.info("Deleting {}", this);

			FileTransferManagerSingleton.getInstance(mContext).cancelAllForDevice(this);
			AspThumbnailCache.getInstance(mContext).clearDevicePrefetchList(getId());
			// While this is held, callers of getDeleteReadLock wait and isDeleteLocked reports
			// true.
			deleteLock.writeLock().lock();
			try {
				if (!bNeedCloudDelte) {

					// Mark the device as deleted and remove its row
					deleted = true;
					// deleted was set just before, so any later commitChanges refuses to write the
					// row back.
					mContext.getContentResolver().delete(ASPMediaStore.Device.getDeviceEntryUri(getId()), null, null);
				} else {
					String where = "device_id = ?";
					String[] args = {
						Integer.toString(getId()) //
					};
					// Removes every file row for this device id; this branch runs for web storage
					// devices only.
					mContext.getContentResolver().delete(ASPMediaStore.Files.CONTENT_URI, where, args);
					if (getCloudStorageSync() != null) {
						getCloudStorageSync().reset();
						setCloudStorageSync(null);
					}

					String instanceName = getWebStorageType();
					// Clears the preference file named after the web storage type.
					SharedPreferences preferences = mContext.getSharedPreferences(instanceName, Context.MODE_PRIVATE);
					preferences.edit().clear().commit();

				}
			} finally {
				deleteLock.writeLock().unlock();
			}

			// removeDevice runs only after the write lock has been released.
			if (!bNeedCloudDelte) {
				DataModelSLPF.getInstance().removeDevice(this);
			} else {
				NetResourceCacheManager.getInstance(mContext).deleteCache(null, null, this.getId());
				// Persists the cleared sign-in, user id and capacities on the kept row, then tells
				// listeners to refresh.
				commitChanges();
				broadcastDeviceRefresh();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------------
	private ContentValues getContentValues() {
		// The column names must match those read in initializeFromDb for a value to survive a
		// reload. Several values come from getters that read live data for the local device, such
		// as the capacities and three-box support.
		final ContentValues values = new ContentValues();

		values.put("alias_name", getAliasName());
		values.put("peer_id", getPeerId());
		values.put("eimei", getEncryptedImei());
		values.put("transport_type", getDeviceTransportType().name());
		values.put("physical_type", getDevicePhysicalType().name());
		// Recomputed on every write. Because setDeviceNetworkMode and the type setters mark the
		// device dirty, the next commitChanges refreshes the stored value.
		values.put("device_priority", getDevicePriority());
		values.put("model_name", getDeviceModelName());
		values.put("model_id", getDeviceModelId());

		values.put("web_storage_type", getWebStorageType());
		values.put("web_storage_account_id", getWebStorageAccountId());
		values.put("web_storage_user_id", getWebStorageUserId());
		values.put("web_storage_pw_id", getWebStoragePw());
		values.put("web_storage_email_id", getWebStorageEmail());
		values.put("web_storage_is_signed_in_id", isWebStorageSignedIn() ? 1 : 0);
		values.put("web_storage_is_signed_in_exist", isWebStorageAccountExist() ? 1 : 0);
		values.put("web_storage_enable_sync", isWebStorageEnableSync() ? 1 : 0);

		values.put("web_storage_total_capacity_id", getCapacityInBytes());
		values.put("web_storage_used_capacity_id", getUsedCapacityInBytes());

		values.put("web_storage_image_capacity_id", getImageInBytes());
		values.put("web_storage_video_capacity_id", getVideoInBytes());
		values.put("web_storage_etc_capacity_id", getEtcInBytes());

		values.put("sync_key_images", getSyncKey(SyncedMediaType.IMAGES));
		values.put("sync_key_audio", getSyncKey(SyncedMediaType.AUDIO));
		values.put("sync_key_videos", getSyncKey(SyncedMediaType.VIDEOS));
		values.put("sync_key_documents", getSyncKey(SyncedMediaType.DOCUMENTS));

		// These four flags are stored as Java booleans, while most other flags below are written
		// as 1 or 0.
		values.put("is_sync_server", isSyncServer());
		values.put("supports_push_notification", isPushNotificationCapable());
		values.put("is_hls_server", isHLSServer());
		values.put("is_ts_server", isTSServer());
		values.put("server_sort_key", getServerSortKey());
		values.put("device_unique_id", getUniqueId());

		values.put("sync_server_supported_media_types", DataModelSLPF.getStorageStringFromSyncMediaTypes(getAllSyncsMediaType()));
		values.put("is_remote_wakeup", isRemoteWakeupAvailable() ? 1 : 0);
		// The network mode enum writes its own columns into the same ContentValues.
		getDeviceNetworkMode().toContentValues(values);

		values.put("is_on_local_network", isWebServerReachable() ? 1 : 0);
		values.put("local_ip_address", getLocalIp());
		values.put("is_syncing", isSyncing() ? 1 : 0);
		values.put("supports_auto_archive", isSupportsAutoArchive() ? 1 : 0);
		values.put("registration_date", getRegistrationDate());
		values.put("supports_threebox_transfer", isSupportsThreeBoxTransfer() ? 1 : 0);
		values.put("is_remote_wakeup_support", isRemoteWakeupSupport() ? 1 : 0);
		values.put("smallest_drive_capacity", getSmallestDriveCapacity());
		values.put("host_peer_id", getHostPeerId());
		values.put("max_num_tx_connection", getMaxNumTxConnection());
		values.put("oAuth_webview_js", getOAuthWebViewJS());
		values.put("mac_bt", getAddrInfoBT());
		values.put("mac_ble", getAddrInfoBLE());
		values.put("mac_wifi", getAddrInfoWifi());
		values.put("mac_wifi_direct", getAddrInfoWifiDirect());
		values.put("network_mode_sort", this.nNetworkModeSortNum);
		return values;
	}

	private void initializeFromDb(Cursor cursor) {
		// The id is assigned directly and first, so setters that broadcast or delete metadata
		// during loading already use this row's id.
		this.id = CursorUtils.getInt(cursor, "_id");
		// Call type 1 on this and the other numbered setters suppresses their per-field
		// broadcasts. Plain setters that broadcast, such as setDeviceNetworkMode, still do.
		setAliasName2(CursorUtils.getString(cursor, "alias_name"), 1);
		setPeerId(CursorUtils.getString(cursor, "peer_id"));
		setEncryptedImei(CursorUtils.getString(cursor, "eimei"));
		// Loading an UNREGISTERED row counts as a change from the UNKNOWN default, so the
		// list-change broadcast, prefetch clearing and metadata deletion run here. The sync keys
		// are loaded later, so the keys cleared by that path come back from the row.
		setDeviceTransportType(CloudGatewayDeviceTransportType.getDeviceTransportType(cursor));
		setDevicePhysicalType(CloudGatewayDevicePhysicalType.getDevicePhysicalType(cursor));
		setDeviceModelName(CursorUtils.getString(cursor, "model_name"));
		setDeviceModelId(CursorUtils.getString(cursor, "model_id"));

		setWebStorageType(CursorUtils.getString(cursor, "web_storage_type"));
		setWebStorageAccountId(CursorUtils.getString(cursor, "web_storage_account_id"));
		setWebStorageUserId(CursorUtils.getString(cursor, "web_storage_user_id"));
		setWebStoragePw(CursorUtils.getString(cursor, "web_storage_pw_id"));
		setWebStorageEmail(CursorUtils.getString(cursor, "web_storage_email_id"));
		// For web storage rows the transport type is already set at this point, so a signed-in row
		// also notifies the notification manager.
		setWebStorageSignedIn2(CursorUtils.getBoolean(cursor, "web_storage_is_signed_in_id"), 1);
		setWebStorageAccountExist(CursorUtils.getBoolean(cursor, "web_storage_is_signed_in_exist"));
		setWebStorageEnableSync(CursorUtils.getBoolean(cursor, "web_storage_enable_sync"));

		setCapacityInBytes2(CursorUtils.getLong(cursor, "web_storage_total_capacity_id"), 1);
		setUsedCapacityInBytes2(CursorUtils.getLong(cursor, "web_storage_used_capacity_id"), 1);

		setImageInBytes(CursorUtils.getLong(cursor, "web_storage_image_capacity_id"));
		setVideoInBytes(CursorUtils.getLong(cursor, "web_storage_video_capacity_id"));
		setEtcInBytes(CursorUtils.getLong(cursor, "web_storage_etc_capacity_id"));

		setSyncKey(SyncedMediaType.IMAGES, CursorUtils.getString(cursor, "sync_key_images"));
		setSyncKey(SyncedMediaType.AUDIO, CursorUtils.getString(cursor, "sync_key_audio"));
		setSyncKey(SyncedMediaType.VIDEOS, CursorUtils.getString(cursor, "sync_key_videos"));

		setSyncKey(SyncedMediaType.DOCUMENTS, CursorUtils.getString(cursor, "sync_key_documents"));
		setSyncServer(CursorUtils.getBoolean(cursor, "is_sync_server"));
		setPushNotificationCapable(CursorUtils.getBoolean(cursor, "supports_push_notification"));
		setHLSServer(CursorUtils.getBoolean(cursor, "is_hls_server"));
		setTSServer(CursorUtils.getBoolean(cursor, "is_ts_server"));
		setServerSortKey(CursorUtils.getInt(cursor, "server_sort_key"));
		setUniqueId(CursorUtils.getString(cursor, "device_unique_id"));
		setUdnForWiFi(CursorUtils.getString(cursor, "udn_wifi"));
		setUdnForWiFiDirect(CursorUtils.getString(cursor, "udn_wifi_direct"));
		setRemoteWakeupAvailable(CursorUtils.getBoolean(cursor, "is_remote_wakeup"));
		// The network mode is restored from its own columns. Any mode other than OFF triggers the
		// online broadcast and recomputes nNetworkModeSortNum.
		setDeviceNetworkMode(CloudGatewayNetworkMode.getNetworkMode(cursor));
		setSupportsAutoArchive(CursorUtils.getBoolean(cursor, "supports_auto_archive"));
		setRegistrationDate(CursorUtils.getLong(cursor, "registration_date"));
		// Malformed JSON here throws a RuntimeException, which aborts the construction.
		setDeviceSyncedMediaTypesFromStorageString(CursorUtils.getString(cursor, "sync_server_supported_media_types"));
		setSupportsThreeBoxTransfer(CursorUtils.getBoolean(cursor, "supports_threebox_transfer"));
		setRemoteWakeupSupport(CursorUtils.getBoolean(cursor, "is_remote_wakeup_support"));
		setSmallestDriveCapacity(CursorUtils.getLong(cursor, "smallest_drive_capacity"));
		setHostPeerId(CursorUtils.getString(cursor, "host_peer_id"));
		setMaxNumTxConnection(CursorUtils.getInt(cursor, "max_num_tx_connection"));
		setOAuthWebViewJS(CursorUtils.getString(cursor, "oAuth_webview_js"));
		setAddrInfoBT(CursorUtils.getString(cursor, "mac_bt"));
		setAddrInfoBLE(CursorUtils.getString(cursor, "mac_ble"));
		setAddrInfoWifi(CursorUtils.getString(cursor, "mac_wifi"));
		setAddrInfoWifiDirect(CursorUtils.getString(cursor, "mac_wifi_direct"));
		// Everything just set came from the row, so nothing needs writing back; this clears the
		// dirty flag the setters raised.
		this.dirty = false;

		// One final broadcast lets listeners see the fully loaded device.
		broadcastDeviceStateChange();
	}

	/**
	 * Expects a JSON array of SyncedMediaType names; for example, ["IMAGES","VIDEOS"] gives those
	 * two types. Null or empty input gives an empty set. Malformed JSON becomes a
	 * RuntimeException, and an unknown name an IllegalArgumentException from valueOf.
	 */
	private void setDeviceSyncedMediaTypesFromStorageString(String syncedMediaTypesString) {
		Set<SyncedMediaType> syncedMediaTypes = EnumSet.noneOf(SyncedMediaType.class);
		if (!TextUtils.isEmpty(syncedMediaTypesString)) {
			try {
				JSONArray jsonTypesArray = new JSONArray(syncedMediaTypesString);
				for (int idx = 0; idx < jsonTypesArray.length(); idx++) {
					syncedMediaTypes.add(SyncedMediaType.valueOf(jsonTypesArray.getString(idx)));
				}
			} catch (JSONException e) {
				throw new RuntimeException("Exception parsing synced media types for device: " + this + "\n Original Exception:\n" + e);
			}
		}
		setAllSyncsMediaType(syncedMediaTypes);
	}

	public String getHostPeerId() {
		return hostPeerId;
	}

	public void setHostPeerId(String hostPeerId) {
		if (!ObjectUtils.equals(this.hostPeerId, hostPeerId)) {
			this.dirty = true;
			this.hostPeerId = hostPeerId;

		}
	}

	/**
	 * Null is ignored, so these address setters can change an address but can never clear it.
	 */
	public void setAddrInfoBT(String addrBT) {
		if (!(addrBT == null) && !StringUtils.equals(this.strAddrBT, addrBT)) {
			this.dirty = true;
			this.strAddrBT = addrBT;
		}
	}

	public String getAddrInfoBT() {
		return this.strAddrBT;
	}

	public void setAddrInfoBLE(String addrBLE) {
		if (!(addrBLE == null) && !StringUtils.equals(this.strAddrBLE, addrBLE)) {
			this.dirty = true;
			this.strAddrBLE = addrBLE;
		}
	}

	public String getAddrInfoBLE() {
		return this.strAddrBLE;
	}

	public void setAddrInfoWifi(String addrWifi) {
		if (!(addrWifi == null) && !StringUtils.equals(this.strAddrWifi, addrWifi)) {
			this.dirty = true;
			this.strAddrWifi = addrWifi;
		}
	}

	public String getAddrInfoWifi() {
		return this.strAddrWifi;
	}

	public void setAddrInfoWifiDirect(String addrWifiDirect) {
		if (!(addrWifiDirect == null) && !StringUtils.equals(this.strAddrWifiDirect, addrWifiDirect)) {
			this.dirty = true;
			this.strAddrWifiDirect = addrWifiDirect;
		}
	}

	public String getAddrInfoWifiDirect() {
		return this.strAddrWifiDirect;
	}

	/**
	 * Wakes all threads blocked in waitForWebStorageToBeReadyForTransfers, but only when the flag
	 * actually changes. The flag is not persisted and does not set dirty.
	 */
	public void setWebStorageReadyForTransfers(boolean isReady) {
		synchronized (webStorageReadyForTransfersSync) {
			if (isReady != isWebStorageReadyForTransfers) {
				isWebStorageReadyForTransfers = isReady;
				webStorageReadyForTransfersSync.notifyAll();
			}
		}
	}

	/**
	 * Returns as soon as the flag is true or the deadline passes, giving the flag's value at that
	 * moment. Called at elapsed time 1,000 with 5,000 ms, the limit is 6,000; a wakeup at 3,000
	 * that finds it still not ready waits again for the remaining 3,000.
	 */
	public boolean waitForWebStorageToBeReadyForTransfers(long maxMillis) {
		synchronized (webStorageReadyForTransfersSync) {
			// elapsedRealtime is monotonic, so changes to the wall clock do not move the deadline.
			final long waitLimit = SystemClock.elapsedRealtime() + maxMillis;
			// The flag is checked again after each wakeup, which covers spurious wakeups and
			// notifications for a change back to false.
			while (!isWebStorageReadyForTransfers) {
				final long now = SystemClock.elapsedRealtime();
				if (now > waitLimit) {
					break;
				}
				try {
					// An interrupt ends the wait early, and the current flag value is returned.
					webStorageReadyForTransfersSync.wait(waitLimit - now);
				} catch (InterruptedException ie) {
					break;
				}
			}
			return isWebStorageReadyForTransfers;
		}
	}

	public int getMaxNumTxConnection() {
		return maxNumTxConnection;
	}

	public void setMaxNumTxConnection(int num) {

		if (maxNumTxConnection != num) {
			this.maxNumTxConnection = num;
			dirty = true;
		}
	}

	public String getOAuthWebViewJS() {
		return OAuthWebViewJS;
	}

	/**
	 * Marks the device dirty whenever either value is null or the two differ, so setting null
	 * counts as a change every time.
	 */
	public void setOAuthWebViewJS(String js) {
		if (js == null || this.OAuthWebViewJS == null || !js.equals(this.OAuthWebViewJS)) {
			this.OAuthWebViewJS = js;
			dirty = true;
		}
	}

	/**
	 * Fills the Wi-Fi, Wi-Fi Direct and Bluetooth addresses from DeviceUtilSLPF, but only when no
	 * Wi-Fi address is stored; the Wi-Fi Direct address is derived from the Wi-Fi one. Exceptions
	 * are printed and swallowed, and the method returns true in every case.
	 */
	public boolean checkMACInfo() {

		String strWifiMac = null;
		String strWifiDirectMac = null;
		try {
			strWifiMac = getAddrInfoWifi();
			Log.i("INFO", "checkMACInfo = " + strWifiMac);
			if (strWifiMac == null || strWifiMac.isEmpty()) {
				strWifiMac = DeviceUtilSLPF.getWifiMacAddress(mContext);
				if (strWifiMac != null) {
					strWifiDirectMac = DeviceUtilSLPF.getDeviceP2pMacFromWifiMac(strWifiMac);
					setAddrInfoWifi(strWifiMac);
					setAddrInfoWifiDirect(strWifiDirectMac);
				}
				final String strBTMac = DeviceUtilSLPF.getBtMacAddress();
				if (strBTMac != null) {
					setAddrInfoBT(strBTMac);
				}
				Log.i("INFO", "strWifiMac=" + strWifiMac + ",strWifiDirectMac=" + strWifiDirectMac + ",strBTMac=" + strBTMac);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Reads a static flag on IASPApplication2, so the value is shared by every device rather than
	 * held per instance.
	 */
	@Override
	public boolean getIsInUserRecovering() {
		return IASPApplication2.isInGoogleDriveUserRecovering;
	}

	@Override
	public void setIsInUserRecovering(boolean isInUserRecovering) {
		IASPApplication2.isInGoogleDriveUserRecovering = isInUserRecovering;
	}

}
