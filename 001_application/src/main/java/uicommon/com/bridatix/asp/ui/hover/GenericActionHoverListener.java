package uicommon.com.bridatix.asp.ui.hover;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hover listener that acts when the pointer enters a view and undoes it when the pointer
 * leaves, for the views that its HoverEnabler admits.
 */
public abstract class GenericActionHoverListener implements View.OnHoverListener {

	/** Decides, per view, whether hovering it acts. */
	public interface HoverEnabler {
		boolean shouldPerformActionOnHover(View v);
	}

	private final HoverEnabler hoverEnabler;
	/**
	 * One listener may serve several views. This is the view that was admitted and entered and has
	 * not yet been exited; events of every other view pass through untouched.
	 */
	private View enteredView;

	/** The context is that of the hovered views. */
	public GenericActionHoverListener(Context context, HoverEnabler hoverEnabler) {
		this.hoverEnabler = hoverEnabler;
	}

	protected abstract void onHoverEnter(View v, MotionEvent event);

	protected abstract void onHoverExit(View v, MotionEvent event);

	/** Every hover event on an entered view comes here; true consumes it. */
	protected boolean onHoverEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		// The enabler is asked only on enter, and a null enabler admits every view. A view that is
		// refused then gets none of the later calls.
		if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER && (hoverEnabler == null || hoverEnabler.shouldPerformActionOnHover(v))) {
			enteredView = v;
			onHoverEnter(v, event);
		}
		// Returning false leaves the event to the view's own handling.
		if (enteredView != v) {
			return false;
		}
		final boolean consumed = onHoverEvent(event);
		// onHoverEvent sees the exit event before onHoverExit runs. enteredView is cleared first,
		// so a later event on this view is not taken for an entered one.
		if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
			enteredView = null;
			onHoverExit(v, event);
		}
		return consumed;
	}
}
