package application.com.bridatix.asp.ui.laneview.scroll.calculation.progress;

import android.view.MotionEvent;

import application.com.bridatix.asp.ui.laneview.scroll.calculation.VerticalScrollBoundsProvider;

/**
 * Turns a touch on the scroller into a scroll progress between 0 and 1 from its Y within the
 * bounds.
 */
public abstract class VerticalScrollProgressCalculator implements ITouchableScrollProgressCalculator {
	private final VerticalScrollBoundsProvider mScrollBoundsProvider;

	public VerticalScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
		mScrollBoundsProvider = scrollBoundsProvider;
	}

	@Override
	public float calculateScrollProgress(MotionEvent event) {
		float y = event.getY();
		float min = mScrollBoundsProvider.getMinimumScrollY();
		float max = mScrollBoundsProvider.getMaximumScrollY();
		// An empty or inverted range gives 0, so there is no division by zero.
		if (y <= min || max <= min) {
			return 0;
		} else if (y >= max) {
			return 1;
		}
		// For example, min 10, max 110 and y 35 give 0.25.
		return (y - min) / (max - min);
	}
}
