/*
 * Forwards animation callbacks to subclass hooks along with a weakly held target, so this listener
 * alone does not keep that target reachable. Each callback resolves the reference first. If the
 * target has been collected, the listener detaches itself from the animation instead of calling a
 * hook. All three hooks do nothing by default, so subclasses override only the ones they need.
 */
package uicommon.com.bridatix.asp.util;

import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * A {@link Animation.AnimationListener} that will not prevent its outer {@link T} from being garbage collected.
 *
 * @param <T> Type of outer class, or delegate.
 */
public abstract class WeakReferencingAnimationListener<T> implements Animation.AnimationListener {
	private final WeakReference<T> mRef;

	public WeakReferencingAnimationListener(final T ref) {
		mRef = new WeakReference<T>(ref);
	}

	@Override
	public void onAnimationStart(final Animation animation) {
		final T ref = mRef.get();
		if (ref != null) {
			onAnimationStart(ref, animation);
		} else {
			// Clearing the listener stops later callbacks from this animation once the target is
			// gone.
			animation.setAnimationListener(null);
		}
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		final T ref = mRef.get();
		if (ref != null) {
			onAnimationEnd(ref, animation);
		} else {
			animation.setAnimationListener(null);
		}
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
		final T ref = mRef.get();
		if (ref != null) {
			onAnimationRepeat(ref, animation);
		} else {
			animation.setAnimationListener(null);
		}
	}

	/**
	 * Hooks receive the resolved target, which is never null here.
	 */
	protected void onAnimationStart(final T ref, final Animation animation) {
	}

	protected void onAnimationEnd(final T ref, final Animation animation) {
	}

	protected void onAnimationRepeat(final T ref, final Animation animation) {
	}
}
