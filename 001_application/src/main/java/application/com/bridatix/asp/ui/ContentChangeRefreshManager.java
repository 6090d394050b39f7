/*
 * Throttles UI refreshes triggered by content changes. A burst of changes gives one refresh at
 * once and at most one more after a 5-second quiet period, and each refresh uses the latest
 * selection and arguments. Subclasses supply doRefresh. pause and resume hold back any refresh
 * requested while paused until resume is called.
 */
package application.com.bridatix.asp.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;

public abstract class ContentChangeRefreshManager {
	
	private String mLastRequestSelection;
	private String[] mLastRequestArgs;

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private static final String TAG = "mfl_ContentChangeRefreshManager";
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mPendingRefreshChecker = null;
	private boolean mRefreshPending = false;
	private long mLastRefreshTime = 0;
	private boolean paused;
	private boolean refreshOnResume;
	/**
	 * Example: changes at 0 s, 2 s and 4 s refresh at once at 0 s. Each later call reposts the
	 * check and marks a refresh as pending, so the pending refresh runs at 9 s.
	 */
	private static final int REFRESH_QUIET_PERIOD = 5000;
	
	public void contentChanged(String selection, String[] args)
	{
		mLastRequestSelection = selection;
		mLastRequestArgs = args;
		
		if (mPendingRefreshChecker == null)
		{
			// there aren't any pending refreshes, so just refresh right away
			refreshNow();
		}
		else
		{
			// Dropping the old callback and posting a new one below moves the delayed check to 5 s
			// after this call.
			mHandler.removeCallbacks(mPendingRefreshChecker);
			
			// if have NOT refreshed in at least REFRESH_QUIET_PERIOD
			long timeSinceLastRefresh = SystemClock.elapsedRealtime() - mLastRefreshTime;
			if (timeSinceLastRefresh > REFRESH_QUIET_PERIOD)
			{
				// then do a refresh right away
				refreshNow();
			}
			else
			{
				// otherwise, wait till later to do the refresh
				mRefreshPending = true;
			}
		}
		mPendingRefreshChecker = DELAYED_REFRESH_CALLBACK;
		if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::contentChanged: "+hashCode()+" posting delayed refresh callback:"+(mPendingRefreshChecker == null ? null : mPendingRefreshChecker.hashCode()));
		mHandler.postDelayed(mPendingRefreshChecker, REFRESH_QUIET_PERIOD);
	}

	public void refreshNow() {
		// While paused no refresh time is recorded, so the quiet period counts from the last
		// refresh that really ran.
		if (paused) {
			if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::doRefresh:  ignoring refresh because paused");
			// refresh when resumed
			refreshOnResume = true;
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::doRefresh: refreshing UI");
			mLastRefreshTime = SystemClock.elapsedRealtime();
			doRefresh(mLastRequestSelection, mLastRequestArgs);
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		if (refreshOnResume) {
			refreshOnResume = false;
			refreshNow();
		}
	}
	
	abstract void doRefresh(String selection, String[] args);
	
	private final Runnable DELAYED_REFRESH_CALLBACK = new Runnable()
	{
		@Override
		public void run() {
			
			// runs on the main thread REFRESH_QUIET_PERIOD after the last call to contentChanged()
			if (mRefreshPending)
			{
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::run: Executing delayed refresh");
				
				refreshNow();

				// and no refresh is pending
				mRefreshPending = false;
			}
			// Clearing the marker makes the next contentChanged call refresh at once.
			mPendingRefreshChecker = null;
		}
	};
}
