package uicommon.com.bridatix.asp.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;

import java.lang.ref.WeakReference;

/**
 * A {@link Handler} that will not prevent its outer {@link T} from being garbage collected.
 *
 * @param <T> Type of outer class, or delegate.
 */
public abstract class WeakReferencingHandler<T> extends Handler {
	private static final String TAG = "mfl_WeakReferencingHandler";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private final WeakReference<T> ref;

	public WeakReferencingHandler(final T ref) {
		this.ref = new WeakReference<T>(ref);
	}

	/**
	 * Final so the liveness check always runs; messages arriving after the target is collected are
	 * dropped and logged.
	 */
	@Override
	public final void handleMessage(final Message msg) {
		final T ref = this.ref.get();
		if (ref != null) {
			handleMessage(msg, ref);
		} else if (LOG_LEVEL.value() <= Log.WARN) {
			Log.w(TAG, "::onReceive:WeakReferencingHandler has been nulled out - Forgot to unregister this handler? " + this);
		}
	}

	public abstract void handleMessage(final Message msg, final T ref);
}
