/*
 * Reads the bounds on every call, so a new maximum set on the shared provider applies at once.
 */
package application.com.bridatix.asp.ui.laneview.scroll.calculation.position;

import application.com.bridatix.asp.ui.laneview.scroll.calculation.VerticalScrollBoundsProvider;

/**
 * Maps a scroll progress between 0 and 1 onto the handle's Y position within the bounds.
 */
public class VerticalScreenPositionCalculator {
	private final VerticalScrollBoundsProvider mVerticalScrollBoundsProvider;

	public VerticalScreenPositionCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
		mVerticalScrollBoundsProvider = scrollBoundsProvider;
	}

	public float getYPositionFromScrollProgress(float scrollProgress) {
		float min = mVerticalScrollBoundsProvider.getMinimumScrollY();
		float max = mVerticalScrollBoundsProvider.getMaximumScrollY();
		// For example, with min 10 and max 110, progress 0.5 gives 60 and progress 1.2 gives 130,
		// which is clamped to 110. If max is below min, the result is min.
		return Math.max(min, Math.min(max, min + scrollProgress * (max - min)));
	}
}
