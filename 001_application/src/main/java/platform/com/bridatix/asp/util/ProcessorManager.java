/*
 * Process-wide singleton, created from the application context, that issues two kinds of handles:
 * ProcessorLock objects carrying an id and LOCK_TYPE flags, and alarm tokens whose ids are held in
 * mChanceToRunTokens. A token is removed either by stopCheckingTimer or, if the caller drops it,
 * by its finalizer queueing removal on a background executor. onTimer acquires a partial wake lock
 * and starts a thread whose onTimerRun sleeps briefly while any token is registered, then releases
 * the lock. The mutating methods synchronize on the manager, so that thread waits until onTimer
 * returns.
 */
package platform.com.bridatix.asp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import com.bridatix.asp.common.util.IntVector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

public class ProcessorManager {

	private static final boolean CHECK_CPULOCK_PERFORMANCE = false;

	private static final Logger logger = LoggerFactory.getLogger(ProcessorManager.class);

	/**
	 * This var will enable the Debug Stack Trace.
	 */
	public static boolean DEBUG_ENABLED = false;

	private static final String INTENT_ALARM_ACTION = "com.bridatix.asp.util.ProcessorManager.INTENT_ALARM_ACTION";

	public static final int MIN_ALARM_INTERVAL = 23000;

	/**
	 * Sleep length in milliseconds that onTimerRun grants registered tokens while the wake lock is
	 * held.
	 */
	public static final int MIN_CPULOCK_INTERVAL = 1;

	/**
	 * Battery percentage below which isBatteryStatusGood returns false; the comparison is strict,
	 * so exactly 70 passes.
	 */
	public static final int MIN_BATTERY_PERCENTAGE = 70;

	public static final boolean bUseQuickAlarm = false;

	private static ProcessorManager sInstance = null;

	private final Context mContext;

	private PowerManager.WakeLock mWakeLock = null;

	private WifiManager.WifiLock mWifiLock = null;

	private PendingIntent mAlarmIntent = null;

	/**
	 * Ids of AlarmTokens not yet removed; onTimerRun sleeps only while this is non-empty.
	 */
	private final IntVector mChanceToRunTokens = new IntVector(5, 5, true, true);
	private final IntVector mProcessorLocks = new IntVector(20, 20, true, true);
	private final IntVector mWifiLocks = new IntVector(20, 20, true, true);

	private boolean mTimerStarted = false;

	/**
	 * Throws on a null context even after the instance exists; only the first caller's context is
	 * used, reduced to its application context so no Activity is retained.
	 */
	public static synchronized ProcessorManager getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException();
		}
		if (sInstance == null) {
			sInstance = new ProcessorManager(context);
		}
		return sInstance;
	}

	private ProcessorManager(Context context) {
		this.mContext = context.getApplicationContext();
	}

	private long m_nTotalTick = 0;
	private long m_nLockStart = 0;
	private int m_nCPULock = 0;

	private void checkCPUPerformance(boolean bRelease) {
	}

	@SuppressWarnings("deprecation")
	public synchronized ProcessorLock createLock(int lockTypeFlags) {
		// When DEBUG_ENABLED, the creator's call stack is printed from a new Exception into a
		// string and stored in the lock to show where it was created.
		String debugStackTrace = null;
		if (DEBUG_ENABLED) {
			Exception e = new Exception();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			try {
				e.printStackTrace(pw);
				debugStackTrace = sw.toString();
				// Text will be in debugStackTrace
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
		return new ProcessorLock(this, debugStackTrace, lockTypeFlags);
	}

	private void releaseProcessorLock(ProcessorLock lock) {
		releaseProcessorLock(lock.mId, lock.mFlags);
	}

	private synchronized void releaseProcessorLock(int lockId, int lockFlags) {
	}

	/**
	 * Returns false when the model check matches or the battery is below MIN_BATTERY_PERCENTAGE; a
	 * missing application, a missing intent or an invalid level or scale all count as good.
	 */
	private boolean isBatteryStatusGood() {
		boolean bRet = true;
		IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
		IASPApplication2 objApp = ServiceLocatorSLPF.get(IASPApplication2.class);
		if (objApp == null) {
			return true;
		}

		try {
			if (Build.MODEL.contains("920V") || Build.MODEL.contains("925V")) { // wakelocks are never allowed on these models
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null receiver registers nothing; the call just returns the last sticky BATTERY_CHANGED
		// intent, or null.
		Intent batteryStatus = objApp.registerReceiver(null, ifilter);

		if (null != batteryStatus) {
			int status = batteryStatus.getIntExtra("level", -1);
			int scale = batteryStatus.getIntExtra("scale", -1);

			batteryStatus.getIntExtra("plugged", -1);

			if (0 <= status && 0 < scale) {
				// Level 35 of scale 50 gives 70 and passes; level 69 of scale 100 gives 69 and
				// fails.
				int nPercentage = status * 100 / scale;
				if (nPercentage < MIN_BATTERY_PERCENTAGE) {
					logger.warn("::isBatteryStatusGood can't start wakelock due to battery level = " + nPercentage + "%%");
					bRet = false;
				}
			}
		}
		return bRet;
	}

	private void checkToStartTimer() {
	}

	private void checkToStopTimer() {
	}

	public synchronized Object startCheckingTimer() {
		// Token ids come from AlarmToken's own counter starting at 1, independent of ProcessorLock
		// ids.
		AlarmToken result = new AlarmToken(this);
		this.mChanceToRunTokens.insert(result.mId);
		checkToStartTimer();
		return result;
	}

	/**
	 * find returns a negative index when the id is absent, so a second removal of the same token
	 * returns false.
	 */
	private synchronized boolean stopCheckingTimer(int alarmId) {
		boolean removed = false;
		int foundPos = this.mChanceToRunTokens.find(alarmId);
		if (foundPos >= 0) {
			this.mChanceToRunTokens.removeElementAt(foundPos);
			checkToStopTimer();
			removed = true;
		}
		return removed;
	}

	/**
	 * Ignores anything that is not an AlarmToken; marking the token removed stops its finalizer
	 * from queueing another removal.
	 */
	public void stopCheckingTimer(Object token) {
		if (token instanceof AlarmToken) {
			AlarmToken alarmToken = (AlarmToken) token;
			if (stopCheckingTimer(alarmToken.mId)) {
				alarmToken.setRemoved();
			}
		}
	}

	private static class AlarmToken {
		private static final AtomicInteger sNextId = new AtomicInteger(0);

		protected final int mId;
		private final ProcessorManager mManager;
		private boolean mRemovedFromManager = false;

		public AlarmToken(ProcessorManager processorManager) {
			this.mManager = processorManager;
			this.mId = sNextId.incrementAndGet();
		}

		protected void setRemoved() {
			this.mRemovedFromManager = true;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			// Removal goes to AsyncTask.THREAD_POOL_EXECUTOR because stopCheckingTimer
			// synchronizes on the manager and could block the finalizer thread.
			if (!this.mRemovedFromManager) {
				// Remove the token from the manager off the finalizer thread
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new FinalizeAlarmTokenRunnable(this.mManager, this.mId));
				this.mRemovedFromManager = true;
			}
		}
	}

	private static class FinalizeAlarmTokenRunnable implements Runnable {
		private final int mId;
		private final ProcessorManager mManager;

		public FinalizeAlarmTokenRunnable(ProcessorManager manager, int id) {
			this.mId = id;
			this.mManager = manager;
		}

		@Override
		public void run() {
			this.mManager.stopCheckingTimer(this.mId);
		}
	}

	private static class FinalizeProcessorLockRunnable implements Runnable {
		private final int mId;
		private final int mFlags;
		private final ProcessorManager mManager;

		public FinalizeProcessorLockRunnable(ProcessorManager manager, int id, int flags) {
			this.mId = id;
			this.mFlags = flags;
			this.mManager = manager;
		}

		@Override
		public void run() {
			this.mManager.releaseProcessorLock(this.mId, mFlags);
		}
	}

	/**
	 * Bit flags that callers can combine; LOCK_TYPE_CPU | LOCK_TYPE_WIFI is 3.
	 */
	public static final int LOCK_TYPE_CPU = 0x00000001;
	public static final int LOCK_TYPE_WIFI = 0x00000002;

	@SuppressWarnings("WeakerAccess")
	public static class ProcessorLock {
		private static final AtomicInteger sNextId = new AtomicInteger(0);

		protected final int mId;
		protected final int mFlags;

		private final ProcessorManager mManager;
		private final String mDebugStack;

		private int mLockCount = 1;

		/**
		 * Private, so locks are obtained through createLock; each one takes the next id, starting
		 * at 1.
		 */
		private ProcessorLock(ProcessorManager manager, String debugStack, int flags) {
			this.mManager = manager;
			this.mId = sNextId.incrementAndGet();
			this.mDebugStack = debugStack;
			this.mFlags = flags;
		}

		public synchronized void release() {
		}

		@Override
		public void finalize() throws Throwable {
			super.finalize();
		}
	}

	/**
	 * single on timer callback for reserve running time
	 */
	synchronized void onTimer() {
		// The wake lock is created once and reused; each tick acquires it, and the finally in
		// onTimerRun releases it.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.bridatix.asp.util.ProcessorManager:onTimer");
		}
		mWakeLock.acquire();
		checkCPUPerformance(false);

		// The thread blocks on the manager's monitor until this synchronized method returns, then
		// runs onTimerRun while the wake lock keeps the CPU awake.
		new Thread("com.bridatix.asp.util.ProcessorManager.AlarmReceiver") {
			@Override
			public void run() {
				try {
					onTimerRun();
				} catch (InterruptedException e) {
					// we don't care.
				}
			}
		}.start();
	}

	private synchronized void onTimerQuick() {
		if (this.mChanceToRunTokens.size() <= 0) {
			this.mTimerStarted = true;
			checkToStopTimer();
		}
	}

	/**
	 * occurs when a service can get chance to run
	 * 
	 * @throws InterruptedException
	 */
	private synchronized void onTimerRun() throws InterruptedException {
		// The sleep holds the manager's monitor, delaying other synchronized calls; the finally
		// releases the wake lock even when the thread is interrupted.
		try {
			if (this.mChanceToRunTokens.size() > 0) {
				logger.trace("Giving it a chance to run for {} ms.", MIN_CPULOCK_INTERVAL);
				Thread.sleep(MIN_CPULOCK_INTERVAL);
			} else {
				this.mTimerStarted = true;
				checkToStopTimer();
			}
		} finally {
			mWakeLock.release();
			checkCPUPerformance(true);
		}
	}

	public static final boolean USE_PERMISSION_FOR_WAKELOCK = false;
}
