/*
 * Passes the shared vertical bounds provider to the vertical progress-calculator base class, while
 * its RecyclerView-based override returns a constant instead of measuring the list.
 */
package application.com.bridatix.asp.ui.laneview.scroll.calculation.progress;

import android.support.v7.widget.RecyclerView;

import application.com.bridatix.asp.ui.laneview.scroll.calculation.VerticalScrollBoundsProvider;

public class VerticalLinearLayoutManagerScrollProgressCalculator extends VerticalScrollProgressCalculator {
	public VerticalLinearLayoutManagerScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
		super(scrollBoundsProvider);
	}

	@Override
	public float calculateScrollProgress(RecyclerView recyclerView) {
		// Always reports no progress.
		return 0;
	}
}
