package application.com.bridatix.asp.ui.laneview.scroll.calculation.progress;

import android.support.v7.widget.RecyclerView;

/**
 * Calculates the scroll progress between 0 and 1 for a {@link RecyclerView}
 */
public interface IScrollProgressCalculator {
	/**
	 * Calculates the scroll progress for the provided {@link RecyclerView}
	 *
	 * @param recyclerView the {@link RecyclerView} to calculate the scroll progress for
	 * @return the scroll progress
	 */
	float calculateScrollProgress(RecyclerView recyclerView);
}
