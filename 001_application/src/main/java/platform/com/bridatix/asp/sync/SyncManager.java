/*
 * Singleton top-level sync manager. On each throttled sync pass it starts the shared child
 * managers once and keeps one metadata sync manager per supported device in step with the data
 * model. The optional device-list and presence managers and the SLINK per-device manager are
 * loaded by reflection; if that fails they stay null and those parts are skipped. A master-reset
 * broadcast stops everything and clears the per-device map, then a one-shot receiver restarts the
 * manager when the reset completes. syncLock serializes doSync on the handler thread against
 * doStop from any caller, so children are never started and stopped at the same time.
 */
package platform.com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class SyncManager extends SingleThreadedSyncManagerSLPF {

	private static final Logger logger = LoggerFactory.getLogger(SyncManager.class);
	private static SyncManager sInstance;
	/**
	 * Separate from the base class's private flag: tracks whether the child managers are running,
	 * and is read and written only while syncLock is held.
	 */
	private boolean started;
	/**
	 * Keyed by device, so lookups rely on DeviceSLPF equality; LOCAL devices never get an entry.
	 */
	private final ConcurrentHashMap<DeviceSLPF, DeviceMetadataSyncManager> deviceSyncManagers = new ConcurrentHashMap<DeviceSLPF, DeviceMetadataSyncManager>();

	private final Lock syncLock = new ReentrantLock();
	SingleThreadedSyncManagerSLPF deviceListSyncManager = null;
	SingleThreadedSyncManagerSLPF presenceManager = null;

	public static final String BROADCAST_ACTION_DEVICE_INITAIL_SYNC_START = "BROADCAST_ACTION_DEVICE_INITAIL_SYNC_START";
	public static final String BROADCAST_EXTRA_INT_DEVICE_ID = "BROADCAST_EXTRA_INT_DEVICE_ID";
	/**
	 * Stops this manager, which also stops the children, then clears the per-device managers so
	 * they are rebuilt on the next pass, and waits for the completion broadcast to start again.
	 */
	private final BroadcastReceiver masterResetBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			logger.info("masterReset");
			stop(intent);
			deviceSyncManagers.clear();
			cloudStorageTypeListSyncManager.resetPreviousSyncTime();
			LocalBroadcastManager.getInstance(context).registerReceiver(masterResetCompleteBroadcastReceiver,
					new IntentFilter(IASPApplication2.BROADCAST_MASTER_RESET_COMPLETE));
		}
	};

	/**
	 * Unregisters itself after one use, so each reset restarts the manager once.
	 */
	private final BroadcastReceiver masterResetCompleteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			start(intent);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	};

	/**
	 * Field initializers run after super(context), so mContext is already the application context
	 * here.
	 */
	private final CloudStorageTypeListSyncManager cloudStorageTypeListSyncManager = new CloudStorageTypeListSyncManager(mContext);

	/**
	 * Synchronized lazy creation; only the first caller's context is used, and later contexts are
	 * just null-checked.
	 */
	public static synchronized SyncManager getInstance(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		if (sInstance == null) {
			sInstance = new SyncManager(context);
		}

		return sInstance;
	}

	private SyncManager(final Context context) {
		super(context);
		// Cloud gateway builds skip these lookups, which leaves both managers null.
		if (!IASPApplication2.IS_CLOUD_GATEWAY) {
		    // Device list and presence managers are looked up by reflection
		    try {
		    	Class<?> devicListClass = Class.forName("d2d.com.samsung.sync.DeviceListSyncManager");
				Class<?> presenceManagerClass = Class.forName("d2d.com.samsung.sync.PresenceManager");
				Method deviceListGetInstance = devicListClass.getMethod("getInstance", Context.class);
				Method presenceGetInstance = presenceManagerClass.getMethod("getInstance", Context.class);
				
				deviceListSyncManager = (SingleThreadedSyncManagerSLPF)deviceListGetInstance.invoke(null, mContext);			
				presenceManager = (SingleThreadedSyncManagerSLPF)presenceGetInstance.invoke(null, mContext);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}

		// Registered at construction, so a reset is seen even before start.
		LocalBroadcastManager.getInstance(context).registerReceiver(masterResetBroadcastReceiver, new IntentFilter(IASPApplication2.BROADCAST_MASTER_RESET));
	}

	@Override
	protected Collection<IntentFilter> getSyncIntentFilters() {
		// Adds to the base class's mutable set; broadcasts for these actions trigger a sync pass.
		Collection<IntentFilter> collection = super.getSyncIntentFilters();
		collection.add(new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE.SLPF_CLOUD"));
		collection.add(new IntentFilter(IASPApplication2.BROADCAST_GO_HOME));
		return collection;
	}

	@Override
	public void doStart(final Intent intent) {
		super.doStart(intent);

		// Unregistering first keeps the receiver from being registered twice, since the
		// constructor already added it and doStop removes it.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(masterResetBroadcastReceiver);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(masterResetBroadcastReceiver, new IntentFilter(IASPApplication2.BROADCAST_MASTER_RESET));
		// Publishes the cloud storage type manager so that other code can look it up through
		// ServiceLocatorSLPF.
		ServiceLocatorSLPF.bind(cloudStorageTypeListSyncManager, CloudStorageTypeListSyncManager.class);
	}

	/**
	 * Called only from doSync under syncLock, so the children start on the first pass that gets
	 * past the wasHome check rather than in doStart.
	 */
	private void startSyncManagers(final Intent reason) {
		if (!started) {
			logger.info("Starting up sync managers");
			cloudStorageTypeListSyncManager.start(reason);

			logger.info("Starting up presenceManager managers");
			if (presenceManager != null) {
				presenceManager.start(reason);
			}
			
			logger.info("Starting up deviceListSyncManager managers");
			if (deviceListSyncManager != null) {
				deviceListSyncManager.start(reason);
			}

			logger.info("Starting up metadataSyncManager managers");
			for (DeviceMetadataSyncManager metadataSyncManager : deviceSyncManagers.values()) {
				metadataSyncManager.start(reason);
			}
			started = true;
		}
	}

	@Override
	protected void doStop(final Intent reason) {
		// Unregistered outside the lock; after a master reset, doStart registers it again.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(masterResetBroadcastReceiver);

		// Waits for any doSync in progress before stopping the children, so a pass cannot start
		// managers that are being stopped.
		syncLock.lock();
		try {
			stopSyncManagers(reason);
			super.doStop(reason);
		} finally {
			syncLock.unlock();
		}
	}

	private void stopSyncManagers(final Intent reason) {
		if (started) {
			cloudStorageTypeListSyncManager.resetPreviousSyncTime();
			if (presenceManager != null) {
				presenceManager.stop(reason);
			}
			if (deviceListSyncManager != null) {
				deviceListSyncManager.stop(reason);
			}
			cloudStorageTypeListSyncManager.stop(reason);
			for (DeviceMetadataSyncManager metadataSyncManager : deviceSyncManagers.values()) {
				metadataSyncManager.stop(reason);
			}
			started = false;
		}
	}
 
	@Override 
	protected void doSync(final Intent reason) {
		Log.i("INFO","Trace synclock: " + "doSync start");
		syncLock.lock();
		try {
			// When wasHome() is false the whole pass is skipped, including starting the children.
			if (!wasHome()) {
				return;
			}
			try {
				startSyncManagers(reason);
				
				logger.info("End up startSyncManagers");

				DataModelSLPF dataModel = DataModelSLPF.getInstance();
				// Managers of devices no longer in the data model are stopped below
				Set<DeviceSLPF> devicesToRemove = new HashSet<DeviceSLPF>(deviceSyncManagers.keySet());
				// Every device still in the data model is taken out of devicesToRemove, supported
				// or not, so only the managers of vanished devices are stopped.
				for (DeviceSLPF device : dataModel.getDevices()) {
					if (device.isSupportedDeviceType()) {
						DeviceMetadataSyncManager metadataSyncManager = deviceSyncManagers.get(device);
						if (metadataSyncManager == null) {
							switch (device.getDeviceTransportType()) {
							// The LOCAL manager comes from the service locator and is not stored
							// in the map, so each pass reaches this case again and calls start on
							// it.
							case LOCAL:	{
								logger.debug("Start Local Sync");
								LocalDeviceMetadataSyncManager localDeviceMetadataSyncManager = ServiceLocatorSLPF
										.get(LocalDeviceMetadataSyncManager.class);
								localDeviceMetadataSyncManager.start(reason);
								}
								break;
							case SLINK: {
								// If the class or constructor cannot be loaded, the manager stays
								// null, nothing is stored, and the next pass tries again.
								try {
									Class <?> ASPDeviceMetadataSyncManagerClass = Class.forName("d2d.com.samsung.sync.ASPDeviceMetadataSyncManager");
									Constructor <?> constructor = ASPDeviceMetadataSyncManagerClass.getConstructor(Context.class , DeviceSLPF.class);
									metadataSyncManager = (DeviceMetadataSyncManager)constructor.newInstance(mContext,device);
							    } catch (Exception e) {
							    	e.printStackTrace();
							    }
							}
								break;
							case WEB_STORAGE:
								metadataSyncManager = new CloudStorageSyncManager(mContext, device);
								break;
							// Other transport types get no manager; continue also skips removing
							// the device from devicesToRemove, which has no effect because a
							// device without a map entry is not in that set.
							default:
								continue;
							}
							// Only started managers are stored, so a failed construction leaves no
							// map entry.
							if (metadataSyncManager != null) {
								metadataSyncManager.start(reason);
								deviceSyncManagers.put(device, metadataSyncManager);
							}
						}
					}
					devicesToRemove.remove(device);
				}
				for (DeviceSLPF device : devicesToRemove) {
					logger.info("::doSync:Removing {} from sync manager", device);
					DeviceMetadataSyncManager metadataSyncManager = deviceSyncManagers.remove(device);
					if (metadataSyncManager != null) {
						metadataSyncManager.stop(reason);
					}
				}
			} catch (Exception e) {
				// Failures are logged, and the outer finally still releases the lock.
				logger.error("::doSync: Trouble syncing", e);
			}
		} finally {
			syncLock.unlock();
			Log.i("INFO","Trace synclock: " + "doSync end");
		}
	}

	@Override
	protected boolean syncOnServiceCreate() {
		return true;
	}

	private boolean wasHome() {
		// Looks up IASPApplication2 through the service locator on every pass.
		return ServiceLocatorSLPF.get(IASPApplication2.class).wasHome();
	}


}
