/*
 * Base class for a sync worker that runs each subclass's doSync on its own Handler thread,
 * throttling and coalescing repeated requests for the same intent. start must run before any sync
 * call. doStart obtains the Handler from HandlerFactorySLPF and registers the subclass's broadcast
 * filters, whose broadcasts feed sync. syncDelayed turns each request into a SYNC_MESSAGE, delayed
 * so that equal requests are at least getThrottleTimeInMillis apart, and records the scheduled
 * time in a small LRU keyed by MyIntent. Subclasses can request SYNC_RETRY messages through
 * syncRetry, which backs off over up to four attempts; both message types reach doSync through
 * SyncHandler.
 */
package platform.com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import com.bridatix.asp.common.util.IntentHelper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.CloudManagerMainService;
import platform.com.bridatix.asp.util.HandlerFactorySLPF;

public abstract class SingleThreadedSyncManagerSLPF {
	/**
	 * Sync message types
	 */
	private static final int SYNC_MESSAGE = 1;
	/**
	 * SYNC_RETRY also serves as the 'what' of every throttle key, so the key does not depend on
	 * which message type is queued.
	 */
	private static final int SYNC_RETRY = 2;

	private static final Logger logger = LoggerFactory.getLogger(SingleThreadedSyncManagerSLPF.class);
	/**
	 * Retry budget; retryCount returns to zero on every syncDelayed, clearRetry and stop.
	 */
	private static final int RETRY_LIMIT = 4;
	/**
	 * The thread for this sync manager
	 */
	private Handler handler;

	/**
	 * Guards doStart, so repeated start calls only request another sync.
	 */
	private boolean started = false;
	private int retryCount = 0;

	/**
	 * Maps each request key to the elapsed-realtime ms at which its latest sync is or was
	 * scheduled; only ten keys are kept, and an evicted key is treated as never synced.
	 */
	private final LruCache<MyIntent, Long> pendingSyncIntents = new LruCache<MyIntent, Long>(10);

	protected final Context mContext;

	/**
	 * Every broadcast that matches getSyncIntentFilters goes through sync, so it is subject to the
	 * same throttling.
	 */
	protected final BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			sync(intent);
		}
	};
	private boolean syncBroadcastReceiverIsRegistered = false;


	protected SingleThreadedSyncManagerSLPF(final Context context) {
		/* Hold the application context rather than an Activity */
		mContext = context.getApplicationContext();
	}

	public final boolean isStarted() {
		return started;
	}

	/**
	 * The first call also starts the thread; every call, including repeated ones, requests a sync
	 * for reason.
	 */
	public final void start(final Intent reason) {
		if (!started) {
			doStart(reason);
			started = true;
		}
		sync(reason);
	}

	protected void doStart(final Intent reason) {
		logger.info("Starting {}", this);
		try {
			// The factory call may wait for the handler and be interrupted; the interrupt is
			// rethrown unchecked, which leaves started false.
			handler = HandlerFactorySLPF.getInstance().start(new SyncHandler(this));
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while waiting for handler exchange", e);
		}

		Collection<IntentFilter> syncIntentFilters = getSyncIntentFilters();
		if (syncIntentFilters != null) {
			// One receiver instance is registered for every filter; the flag records that at least
			// one registration happened, so doStop unregisters it once.
			for (IntentFilter filter : syncIntentFilters) {
				LocalBroadcastManager.getInstance(mContext).registerReceiver(syncBroadcastReceiver, filter);
				syncBroadcastReceiverIsRegistered = true;
			}
		}
	}

	public String getThreadName() {
		return getClass().getName();
	}

	public final void stop(final Intent reason) {
		if (started) {
			doStop(reason);
			started = false;
			retryCount = 0;
			// Clearing the throttle map lets the next start sync without waiting out an earlier
			// throttle window.
			pendingSyncIntents.evictAll();
		}
	}

	protected void doStop(final Intent reason) {
		logger.info("Stopping {}", this);
		if (syncBroadcastReceiverIsRegistered) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(syncBroadcastReceiver);
		}
		// Shut down the handler's looper
		if (handler != null) {
			// Quitting the looper ends the handler thread; messages still queued are not
			// delivered.
			handler.getLooper().quit();
		}
	}

	public synchronized void sync(final Intent reason) {
		// Immediate request, still subject to the throttle in syncDelayed.
		syncDelayed(reason, 0);
	}

	/**
	 * Requires start to have set the handler. Example with the default 10000 ms throttle: the
	 * key's last time is 5000 and a call at 8000 with delay 0 computes 3000 elapsed and 7000
	 * required, so the message is posted 7000 ms later and the key stores 15000. A further call at
	 * 9000 is then dropped because 9000 < 15000.
	 */
	public synchronized void syncDelayed(final Intent reason, long delayInMilliseconds) {
		// The service-create intent is ignored unless this manager syncs on service create.
		if (!syncOnServiceCreate() && CloudManagerMainService.SERVICE_ON_CREATE_INTENT.equals(reason.getAction())) {
			return;
		}

		/* Use the sync retry key to determine queued sync requests */
		MyIntent key = new MyIntent(SYNC_RETRY, reason);

		// If the most recent intent in the queue is still in the future then
		// throw out this sync request.
		Long lastSyncStartTime = pendingSyncIntents.get(key);
		// An unknown key counts as time zero, so the request goes out at once unless elapsed
		// realtime is still under the throttle time.
		if (lastSyncStartTime == null) {
			lastSyncStartTime = 0L;
		}
		long curTimeInMsEllapsed = SystemClock.elapsedRealtime();
		if (curTimeInMsEllapsed < lastSyncStartTime) {
			logger.debug("Ignoring sync intent {} because one is already queued", reason);
			return;
		}

		// The message carries the original Intent object, which doSync later receives.
		Message m = handler.obtainMessage(SYNC_MESSAGE, reason);

		// Make sure that the request is delayed at least enough that we won't exceed our throttle limit.
		long elapsedTimeInMsSinceLastSync = curTimeInMsEllapsed - lastSyncStartTime;
		long requiredDelayInMsForThrottle = getThrottleTimeInMillis() - elapsedTimeInMsSinceLastSync;
		if (requiredDelayInMsForThrottle > delayInMilliseconds) {
			logger.debug("Delaying sync intent {} because not enough time has elapsed since the last one. Original delay: {} New Delay: {}", reason,
					delayInMilliseconds, requiredDelayInMsForThrottle);
			delayInMilliseconds = requiredDelayInMsForThrottle;
		}

		if (delayInMilliseconds > 0) {
			pendingSyncIntents.put(key, curTimeInMsEllapsed + delayInMilliseconds);
			handler.sendMessageDelayed(m, delayInMilliseconds);
		} else {
			pendingSyncIntents.put(key, curTimeInMsEllapsed);
			handler.sendMessage(m);
		}
		// Handler matches the object by identity, so only retries posted with this same Intent
		// instance are cancelled; the budget resets because a fresh sync supersedes them.
		handler.removeMessages(SYNC_RETRY, reason);
		retryCount = 0;
	}

	protected synchronized void clearRetry() {
		retryCount = 0;
	}
	/**
	 * Schedules nothing when this Intent instance already has a sync or retry queued, or when the
	 * budget is spent. The delay is the sum 1..retryCount in minutes: 1, 3, 6 and 10 minutes for
	 * retries one to four.
	 */
	protected synchronized void syncRetry(final Intent reason) {
		if (handler.hasMessages(SYNC_MESSAGE, reason) == false &&
			handler.hasMessages(SYNC_RETRY, reason) == false &&
			retryCount < RETRY_LIMIT) {

			Message m = handler.obtainMessage(SYNC_RETRY, reason);
			retryCount++;

			long delay = 0;
			for (int i = 1; i <= retryCount; i++) {
				delay += i;
			}
			delay *= 1 * 60 * 1000;

			logger.trace("{}::syncRetry will retry sync in {} millis.", getClass().getName(), delay);
			handler.sendMessageDelayed(m, delay);
		} else if (retryCount >= RETRY_LIMIT) {
			logger.trace("{}::syncRetry too many retries. Giving up.", getClass().getName());
		}
	}

	/**
	 * When false, syncDelayed ignores intents whose action is the service-create action.
	 */
	protected boolean syncOnServiceCreate() {
		return false;
	}

	/**
	 * Returns a new mutable set on each call, so subclasses may add to the result; an empty set
	 * registers nothing.
	 */
	protected Collection<IntentFilter> getSyncIntentFilters() {
		return new HashSet<IntentFilter>();
	}

	protected Handler getHandler() {
		return handler;
	}

	/**
	 * Runs on the handler thread; any Throwable it throws is caught and logged by SyncHandler.
	 */
	protected abstract void doSync(final Intent reason);

	/**
	 * Part of the throttle key; intents without the extra all share the value -1.
	 */
	protected int getSyncReason(final Intent intent) {
		return intent.getIntExtra("REFRESH_FROM_KEY", -1);
	}

	/**
	 * A subclass should override this method if it wants to add more fields to the Intent that are used for Equals comparisons
	 */
	protected void appendToIntentEqualsBuilder(EqualsBuilder equalsBuilder, Intent intent1, Intent intent2) {
	}

	/**
	 * A subclass should override this method if it wants to add more fields to the Intent that are used for HashCode computations
	 */
	protected void appendToIntentHashCodeBuilder(HashCodeBuilder hashCodeBuilder, Intent intent) {
	}

	/**
	 * Minimum spacing in ms between syncs of equal keys.
	 */
	protected long getThrottleTimeInMillis() {
		return 10000;
	}
	/**
	 * Holds the manager weakly, so a queued message does not keep it reachable; if the manager has
	 * been collected, the message is logged and dropped but still reported as handled.
	 */
	private static class SyncHandler<T extends SingleThreadedSyncManagerSLPF> implements Handler.Callback {
		protected final WeakReference<T> ref;

		public SyncHandler(T syncManager) {
			ref = new WeakReference<T>(syncManager);
		}

		@Override
		public final boolean handleMessage(Message msg) {
			boolean handled = true;
			if (msg.what == SYNC_MESSAGE || msg.what == SYNC_RETRY) {
				T obj = ref.get();
				if (obj != null) {
					Intent intent = (Intent) msg.obj;
					logger.info("Syncing {} with intent {}", obj, IntentHelper.intentToString(intent));
					try {
						obj.doSync(intent);
					} catch (Throwable t) {
						logger.error("::handleMessage: exception in doSync()", t);
					}
				} else {
					logger.debug("::handleMessage: WeakReference has been nulled out {}", this);
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}

	/**
	 * Throttle key: two requests match when what, action, data URI and sync reason are equal, plus
	 * any fields a subclass adds. Subclasses must add the same fields in both hooks so that equals
	 * and hashCode stay consistent.
	 */
	private class MyIntent {
		private final int what;
		private final Intent intent;

		public MyIntent(final int what, final Intent intent) {
			super();
			this.what = what;
			this.intent = intent;
		}

		@Override
		public boolean equals(final Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else {
				MyIntent other = (MyIntent) o;
				Intent intent2 = other.intent;

				EqualsBuilder equalsBuilder = new EqualsBuilder().append(what, other.what).append(intent.getAction(), intent2.getAction())
						.append(intent.getData(), intent2.getData()).append(getSyncReason(intent), getSyncReason(intent2));
				appendToIntentEqualsBuilder(equalsBuilder, intent, intent2);
				result = equalsBuilder.isEquals();
			}
			return result;
		}

		@Override
		public int hashCode() {
			HashCodeBuilder hashCodeBuilder = new HashCodeBuilder().append(what).append(intent.getAction()).append(intent.getData())
					.append(getSyncReason(intent));
			appendToIntentHashCodeBuilder(hashCodeBuilder, intent);
			return hashCodeBuilder.hashCode();
		}
	}
}
