package platform.com.bridatix.asp.util;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * An AsyncTask whose background part lasts at least a given time, so that a progress screen it
 * drives does not flash by.
 */
public abstract class MinimumRunningTimeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final long minimumRunningTimeMillis;

	public MinimumRunningTimeAsyncTask(long minimumRunningTime, TimeUnit unit) {
		minimumRunningTimeMillis = unit.toMillis(minimumRunningTime);
	}

	protected abstract Result doInBackgroundInner(Params... params);

	@SafeVarargs
	@Override
	protected final Result doInBackground(Params... params) {
		final long start = SystemClock.elapsedRealtime();
		final Result result = doInBackgroundInner(params);
		// elapsedRealtime ignores wall-clock changes. With a 500 ms minimum and 120 ms of work,
		// the task sleeps the remaining 380 ms; work past the minimum adds no wait.
		final long remaining = minimumRunningTimeMillis - (SystemClock.elapsedRealtime() - start);
		if (remaining > 0) {
			SystemClock.sleep(remaining);
		}
		return result;
	}
}
