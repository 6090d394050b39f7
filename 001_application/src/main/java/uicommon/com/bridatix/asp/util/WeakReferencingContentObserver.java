package uicommon.com.bridatix.asp.util;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A {@link ContentObserver} that will not prevent its outer {@link T} from being garbage collected.
 *
 * @param <T> Type of outer class, or delegate.
 */
public abstract class WeakReferencingContentObserver<T> extends ContentObserver {
	private final WeakReference<T> mRef;

	public WeakReferencingContentObserver(final T ref, final Handler handler) {
		super(handler);
		mRef = new WeakReference<T>(ref);
	}

	/**
	 * Final so the liveness check always runs; the pre-16 callback has no Uri and forwards null.
	 */
	@Override
	public final void onChange(final boolean selfChange) {
		final T ref = mRef.get();
		if (ref != null) {
			onChange(ref, selfChange, null);
		}
	}

	/**
	 * On API 16 and later this overload carries the changed Uri; a collected target drops the
	 * notification silently.
	 */
	@TargetApi(16)
	@Override
	public final void onChange(final boolean selfChange, final Uri uri) {
		final T ref = mRef.get();
		if (ref != null) {
			onChange(ref, selfChange, uri);
		}
	}

	protected abstract void onChange(final T ref, final boolean selfChange, final Uri uri);
}
