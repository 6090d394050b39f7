package uicommon.com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;

import java.lang.ref.WeakReference;

/**
 * A {@link BroadcastReceiver} that will not prevent its outer {@link T} from being garbage collected.
 *
 * @param <T> Type of outer class, or delegate.
 */
public abstract class WeakReferencingBroadcastReceiver<T> extends BroadcastReceiver {
	private static final String TAG = "mfl_WeakReferencingBroadcastReceiver";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private final WeakReference<T> ref;

	public WeakReferencingBroadcastReceiver(final T ref) {
		this.ref = new WeakReference<T>(ref);
	}

	/**
	 * Final so subclasses cannot bypass the liveness check; they implement the three-argument form
	 * instead.
	 */
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final T ref = this.ref.get();
		if (ref != null) {
			onReceive(context, intent, ref);
		} else if (LOG_LEVEL.value() <= Log.WARN) {
			Log.w(TAG, "::onReceive:WeakReference has been nulled out - Forgot to unregister this BroadcastReceiver? " + this);
		}
	}

	protected abstract void onReceive(final Context context, final Intent intent, final T ref);
}
