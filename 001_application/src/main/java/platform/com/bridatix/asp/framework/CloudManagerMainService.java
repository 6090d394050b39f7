/*
 * Runs check tasks on a private background looper and stops itself after a period of inactivity,
 * as a service that can be both started and bound. onCreate derives and stores a local peer id
 * when none is stored, then starts a HandlerThread whose looper drives MyWorkerHandler.
 * onStartCommand works only once the application reports wasHome: it calls goHome, maps the intent
 * action to a message, and the handler runs that task and rearms a delayed timeout message. When
 * the timeout fires while unbound and idle for over 30 seconds, the service stops with the last
 * start id, unless the gateway keep-alive conditions hold.
 */
package platform.com.bridatix.asp.framework;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.bridatix.asp.util.CMHServiceInterface;
import platform.com.bridatix.asp.util.DeviceUtilSLPF;
import platform.com.samsung.android.slinkcloud.HeatManager;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;
import platform.com.sec.pcw.service.DeviceIDProviderSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class CloudManagerMainService extends Service {
	private static final Logger logger = LoggerFactory.getLogger(CloudManagerMainService.class);

	public static final String ACTION_UPDATE_CHECK = "com.samsung.android.sdk.slinkcloud.ContentAggregatorService.UPDATE_CHECK.CLOUDS_SLPF";
	@Deprecated
	public static final String ACTION_PROMOTION_CHECK = "com.samsung.android.sdk.slinkcloud.ContentAggregatorService.PROMOTION_CHECK.CLOUDS_SLPF";
	public static final String ACTION_NOTIFICATION_CHECK = "com.samsung.android.sdk.slinkcloud.ContentAggregatorService.NOTIFICATION_CHECK.CLOUDS_SLPF";
	public static final String ACTION_SET_USER_DEVICE = "com.samsung.android.sdk.slinkcloud.ContentAggregatorService.DEVICE_CHECK.CLOUDS_SLPF";
	public static final String ACTION_SAMSUNG_HUB_CHECK = "com.samsung.android.sdk.slinkcloud.ContentAggregatorService.SAMSUNG_HUB_CHECK.CLOUDS_SLPF";
	public static final String ACTION_CMH_DELTA_CHECK = "com.samsung.android.sdk.slinkcloud.ContentAggregatorService.CMH_DELTA_CHECK.CLOUDS_SLPF";
	/**
	 * When true, the inactivity timeout may stop the service and onStartCommand returns
	 * START_NOT_STICKY after a home start; when false, the timeout never stops it and START_STICKY
	 * is returned.
	 */
	private static boolean ENABLE_CONTENT_AGGREGATOR_DEATH = true;
	
	/**
	 * Compared with HeatManager.getRemainRAM() in the timeout check; the service is kept alive
	 * only when the remaining value is strictly greater than this.
	 */
	private static final int MIN_DRAM_TO_DIE = 500;
	// if true, the service stays alive on inactivity while enough RAM remains
	private static boolean DYNAMIC_DEATH_FOR_CONTENTPROVIDER_SPEED = true;
	
	public static final String SERVICE_ON_CREATE_INTENT = CloudManagerMainService.class.getName() + "_SERVICE_ON_CREATE_INTENT";

	/**
	 * 30000 ms, measured against SystemClock.uptimeMillis() from the last resetTimeout call.
	 */
	private static final long SERVICE_INACTIVITY_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
	/**
	 * On cloud gateway builds, true keeps the service alive at every timeout regardless of
	 * remaining RAM.
	 */
	public static boolean sKeepAliveServiceFromNativeApp = false; 
	/**
	 * True from onCreate until onDestroy of the current instance.
	 */
	public static boolean sInstanceExist = false;

	// this mechanism is needed to prevent a shutdown during any long operation (ex. upload/download) that does not use an activity to get work done
	private MyWorkerHandler mHandler;
	/**
	 * Set by onBind and cleared by onUnbind; while true, a timeout never stops the service.
	 */
	private boolean mBound = false;
	/**
	 * Passed to stopSelf(int), which the platform ignores if a newer start request has arrived
	 * since, so a late start is not cut off.
	 */
	private int mLastStartId = 0;

	/**
	 * All handler work runs on this thread, so the checks never block the main thread; it is quit
	 * in onDestroy.
	 */
	private HandlerThread mThread;
	
    /*
     * Needed because onBind MUST return an IBinder but we don't really need to do anything
     * with the binder since we just need a service that will stay alive while there is a bind in
     * place.
     */
    private class MyBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
		logger.info("onBind");
		mBound = true;
        // A fresh binder per bind; it carries no methods and only keeps the service bound.
        return new MyBinder();
    }
    
    @Override
	public boolean onUnbind(Intent intent) {
		logger.info("onUnbind");
    	mBound = false;
		// Restarts the 30-second idle window from the moment of unbinding; mHandler exists because
		// onCreate runs before any bind.
		mHandler.resetTimeout();
		return super.onUnbind(intent);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	mBound = false;
    	sInstanceExist = true;
    	
		// Create Peer Id
    	AuthInfoSLPF sa = AccessManager.getInstance(this).hasAuthInfo();
		if (sa != null)
				sa.getUserID();

		// A peerId is derived and stored below only when the local device has none and auth info
		// exists; otherwise it stays as stored.
		String peerId = DataModelSLPF.getInstance().getLocalDevice().getPeerId();
		logger.debug("providing peerId from hardwar: LocalDevice peerId : " + nullOrSecret(peerId));
		if (peerId == null && sa != null) {
			String discoveryToken = null;

			discoveryToken = sa.getDevicePhysicalAddress();

			String disTok = null;

			// Without a device physical address the registration id is built from the context
			// alone; otherwise the address is passed in, and either result feeds generatePeerId.
			if (StringUtils.isEmpty(discoveryToken)) { // if DT is not accessible
				String secureRegistrationID = DeviceIDProviderSLPF.getEncryptedRegisterID(this);
				peerId = DeviceUtilSLPF.generatePeerId(secureRegistrationID);
				logger.debug("::onCreate: providing peerId from hardware: " + nullOrSecret(peerId));
			} else { // normal case
				disTok = discoveryToken;
				String secureRegistrationID = DeviceIDProviderSLPF.getEncryptedRegisterID(this, disTok);
				peerId = DeviceUtilSLPF.generatePeerId(secureRegistrationID);
				logger.debug("::onCreate: providing peerId from hardware using SA info: " + nullOrSecret(peerId));
			}
			// The derived id is written to the local device and committed, so a later onCreate
			// that reads a non-null id skips this block.
			DataModelSLPF.getInstance().getLocalDevice().setPeerId(peerId);
			DataModelSLPF.getInstance().getLocalDevice().commitChanges();
		}
		
		logger.debug("::onCreate: HandlerThread start");
    	mThread = new HandlerThread(this.getClass().getSimpleName());
    	mThread.start();
    	logger.debug("::onCreate: HandlerThread end");
    	// The handler must be created after start(), because the looper belongs to the running
    	// thread; from here on handleMessage runs on mThread.
    	mHandler = new MyWorkerHandler(mThread.getLooper());
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, as when the system restarts a sticky service; a null action
        // matches no constant below.
        String action = intent == null ? null : intent.getAction();
        logger.trace("onStartCommand: {}, {}", action, intent);
        // Recorded so the timeout can stop only this or a later start.
        mLastStartId = startId;
		IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
		// Before the user is home nothing is scheduled; the service stops at once.
		if (aspApp.wasHome()) {
			logger.info("::onStartCommand: user has logged in; doing full start up of {}",
					this.getClass().getSimpleName());
			aspApp.goHome();
			logger.info("::onStartCommand: finish goHome");
	        // Stays -1 when no constant matches, for example for a null action or
	        // ACTION_UPDATE_CHECK, which no branch maps; then only the timeout is rearmed.
	        int messageWhat = -1;
	        if (StringUtils.equals(action, ACTION_PROMOTION_CHECK)) {
	            messageWhat = MyWorkerHandler.MSG_PROMOTION_CHECK;
	        } else if (StringUtils.equals(action, ACTION_NOTIFICATION_CHECK)) {
				messageWhat = MyWorkerHandler.MSG_NOTIFICATION_CHECK;
			} else if (StringUtils.equals(action, ACTION_SET_USER_DEVICE)) {
	            messageWhat = MyWorkerHandler.MSG_SET_USER_DEVICE;
	        } else if(StringUtils.equals(action, ACTION_SAMSUNG_HUB_CHECK)){
	        	messageWhat = MyWorkerHandler.MSG_SAMSUNG_HUB_CHECK;
	        } else if(StringUtils.equals(action, ACTION_CMH_DELTA_CHECK)){
	        	messageWhat = MyWorkerHandler.MSG_CMH_DELTA_VALUE_CHECK;
	        } 
			logger.info("onStartCommand send msg...");
	        if (messageWhat >= 0) {
	            // The task runs on the worker thread, and handleMessage rearms the timeout after
	            // it.
	            mHandler.sendMessage(mHandler.obtainMessage(messageWhat));
	        } else {
	            mHandler.resetTimeout();
	        }
			logger.info("onStartCommand send msg...end");
			return ENABLE_CONTENT_AGGREGATOR_DEATH ? Service.START_NOT_STICKY : Service.START_STICKY;
		} else {
			logger.info("::onStartCommand: quitting {} because user has not logged in yet", this.getClass().getSimpleName());
			// stopSelf() with no id stops regardless of other pending starts.
			stopSelf();
			return Service.START_NOT_STICKY;
		}
	}
    
	@Override
	public void onDestroy() {
		logger.info("onDestroy");
		sInstanceExist = false;
		
		// Quitting the looper discards pending messages, including the timeout, so no handler work
		// runs after destroy.
		mThread.quit();
		
		super.onDestroy();
	}
    
    private class MyWorkerHandler extends Handler {

    	public static final int MSG_TIMEOUT = 0;
		public static final int MSG_UPDATE_CHECK = 1;
		public static final int MSG_NOTIFICATION_CHECK = 2;
        public static final int MSG_PROMOTION_CHECK = 3;
		public static final int MSG_SET_USER_DEVICE = 4;
		public static final int MSG_SAMSUNG_HUB_CHECK = 5;
		public static final int MSG_CMH_DELTA_VALUE_CHECK = 6;

		/**
		 * Uptime of the last resetTimeout; the timeout check counts idleness from here.
		 */
		private long lastAction = 0;
        
		public MyWorkerHandler(Looper looper) {
			super(looper);
		}

        @Override
        public void handleMessage(Message msg) {
            boolean handled = true;
            boolean resetTimeout = true;
            switch (msg.what) {
            case MSG_TIMEOUT:
				// Stops only when unbound and more than 30 s have passed since lastAction; for
				// example, with lastAction 100000, a check at 130001 passes, since 130000 <
				// 130001.
				if (ENABLE_CONTENT_AGGREGATOR_DEATH && !mBound
						&& (lastAction + SERVICE_INACTIVITY_TIMEOUT < SystemClock.uptimeMillis())) {					
					// On gateway builds, the native-app flag or enough remaining RAM keeps the
					// service alive; resetTimeout stays true, so the check repeats every 30 s.
					if(IASPApplication2.IS_CLOUD_GATEWAY && (sKeepAliveServiceFromNativeApp || (DYNAMIC_DEATH_FOR_CONTENTPROVIDER_SPEED && HeatManager.getRemainRAM() > MIN_DRAM_TO_DIE))){
						Log.i("INFO", "Delay activity stop...bE="+sKeepAliveServiceFromNativeApp);
						CloudStorageSyncManager.checkNoDeviceStatus();
					}else{
						logger.info("Stopping self due to no activity for {} ms. Bound? {}", SERVICE_INACTIVITY_TIMEOUT, mBound);
						stopSelf(mLastStartId);
						// No rearm after stopping, so no further timeout is posted.
						resetTimeout = false;
					}
				}
                break;
            case MSG_UPDATE_CHECK:
            // These actions do no work here but still count as activity and rearm the timeout.
            case MSG_PROMOTION_CHECK:
            case MSG_SAMSUNG_HUB_CHECK:
            	break;
            case MSG_NOTIFICATION_CHECK:
            	Log.i("INFO", "MSG_NOTIFICATION_CHECK start");
				AspNotificationManagerSLPF.doNotificationCheck(CloudManagerMainService.this);
            	Log.i("INFO", "MSG_NOTIFICATION_CHECK end");
            	break;
            case MSG_SET_USER_DEVICE:
            	Log.i("INFO", "MSG_SET_USER_DEVICE start");
				UserPortalManager.getInstance(CloudManagerMainService.this).setDeviceInfo();
            	Log.i("INFO", "MSG_SET_USER_DEVICE end"); 
            	break;
            case MSG_CMH_DELTA_VALUE_CHECK:
            	Log.i("INFO", "MSG_CMH_DELTA_VALUE_CHECK start");
            	CMHServiceInterface.clearInsertImagesCMH(getApplicationContext());
				Log.i("INFO", "MSG_CMH_DELTA_VALUE_CHECK end");
            	break;
            // An unknown what goes to the base Handler and does not count as activity.
            default:
                handled = false;
                resetTimeout = false;
                break;
            }
            if (!handled) {
                super.handleMessage(msg);
            } else if (resetTimeout) {
                resetTimeout();
            }
        }

		/**
		 * Records the current uptime, drops any pending timeout and posts a new one 30 s later, so
		 * at most one timeout message is queued.
		 */
		public void resetTimeout() {
			lastAction = SystemClock.uptimeMillis();
			if (hasMessages(MSG_TIMEOUT)) {
				removeMessages(MSG_TIMEOUT);
			}
			Message msg = obtainMessage(MSG_TIMEOUT);
			sendMessageDelayed(msg, SERVICE_INACTIVITY_TIMEOUT);
		}
    }
    
    private String nullOrSecret(String secretString) {
		// Logs show whether an id exists without its value: null stays null, anything else becomes
		// a placeholder.
		return secretString == null ? null : "<Secret>";
	}
    
}
