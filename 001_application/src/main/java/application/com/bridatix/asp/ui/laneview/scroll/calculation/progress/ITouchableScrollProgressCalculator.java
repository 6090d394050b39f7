package application.com.bridatix.asp.ui.laneview.scroll.calculation.progress;

import android.view.MotionEvent;

/**
 * Calculates more details on the scroll progress between 0 and 1 for a {@link RecyclerView}
 */
public interface ITouchableScrollProgressCalculator extends IScrollProgressCalculator {
	/**
	 * Calculates the scroll progress for the provided {@link MotionEvent}
	 *
	 * @param motionEvent the {@link MotionEvent} to calculate the scroll progress for
	 * @return the scroll progress
	 */
	float calculateScrollProgress(MotionEvent motionEvent);
}
