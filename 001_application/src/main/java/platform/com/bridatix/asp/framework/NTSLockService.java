/*
 * Keeps static bind state for a lock service and runs one initialization thread at a time. onBind
 * marks the service bound, sends a local sync wake-up broadcast and starts InitThread unless one
 * is running, using a one-permit semaphore that the thread releases in finally. On non-gateway
 * builds with an existing, signed-in account, InitThread broadcasts a wake-up push and initializes
 * a network traversal class by reflection. It then starts CloudManagerMainService with the update
 * check action.
 */
package platform.com.bridatix.asp.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.util.ConstantsSLPF;

public class NTSLockService {
	private static final Logger logger = LoggerFactory.getLogger(NTSLockService.class);
	/**
	 * Volatile, so state written by the binding thread is visible to readers on other threads.
	 */
	private static volatile boolean isBound;
	/**
	 * Set on the first bind and never cleared afterwards.
	 */
	private static volatile boolean wasBoundSinceLaunch;
	private final static Semaphore initThreadRunning = new Semaphore(1);
	private final Binder myBinder = new Binder();

	public static void onBind(final Context context) {
		logger.trace("::onBind: called");
		setBound(true);
		wasBoundSinceLaunch = true;
		
		logger.info("::onBind: start nework wakeup");
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridatix.asp.sync.DeviceListSyncManager.SYNC_ON_WAKELOCK"));
		// tryAcquire does not block, so an onBind that arrives while a thread runs only logs and
		// returns.
		if (initThreadRunning.tryAcquire()) {
			new InitThread(initThreadRunning, context).start();
		} else {
			logger.debug("::onBind: Skipping initialization - another init thread is already running");
		}
	}

	public static boolean onUnbind() {
		logger.trace("::onUnbind: called");
		setBound(false);
		// Always returns false.
		return false;
	}

	public static boolean isBound() {
		return isBound;
	}

	private static void setBound(boolean isBound) {
		NTSLockService.isBound = isBound;
	}

	public static boolean wasBoundSinceLaunch() {
		return wasBoundSinceLaunch;
	}

	private static final class InitThread extends Thread {
		private final Semaphore isActive;
		private final Context context;

		private InitThread(final Semaphore isActive, final Context context) {
			this.isActive = isActive;
			this.context = context.getApplicationContext();
		}

		@Override
		public void run() {
			try {
				logger.debug("::InitThread.run: executing initialization");
				// Thread.run does nothing here because no Runnable was given.
				super.run();
				// If Samsung account is already configured, Start NTS
				if (!IASPApplication2.IS_CLOUD_GATEWAY) {
					if (CloudGatewaySignInUtils.getInstance(context).samsungAccountExists() &&
							CloudGatewaySignInUtils.getInstance(context).isSignedIn()) {
						logger.trace("::InitThread.run: broadcast PresenceManager.BROADCAST_SEND_WAKE_UP_PUSH");
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ConstantsSLPF.BROADCAST_SEND_WAKE_UP_PUSH));
						
						// start NTS
						try {
							// Looked up by reflection, so a missing class or method throws and is
							// caught below; the service start still follows.
							Class<?> aClass = Class.forName("d2d.com.samsung.net.nat.NetworkTraversal");
							if (aClass != null) {
								// Retrieve getter methods
								Method getInstanceObj = aClass.getMethod("getInstance", Context.class);
								if (getInstanceObj != null) {										
									// Retrieve NTS object
									Object singleTon = getInstanceObj.invoke(null, context);
									// Retrieve NTS initialize method								
									Method method = aClass.getMethod("initialize");
									// Invoke NTS initialize method
									method.invoke(singleTon);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}
				try {
					// CloudManagerMainService maps this action to no task, so the start only runs
					// its home check and rearms its idle timeout.
					final Intent intent = new Intent(context, CloudManagerMainService.class);
					intent.setAction(CloudManagerMainService.ACTION_UPDATE_CHECK);
					context.startService(intent);
				} catch (Exception e) {
					logger.warn("::NTSLockService - update reqeust failed: ", e);
				}
			} finally {
				// Released in finally, so a failed run still lets the next onBind start a new
				// thread.
				isActive.release();
			}
		}
	}
}
