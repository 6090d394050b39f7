package application.com.bridatix.asp.ui.laneview.scroll.calculation;

/**
 * The range of Y positions, in the scroller's coordinates, that the handle may take.
 */
public class VerticalScrollBoundsProvider {
	private final float mMinimumScrollY;
	/**
	 * The maximum may change after construction; the minimum never does.
	 */
	private float mMaximumScrollY;

	public VerticalScrollBoundsProvider(float minimumScrollY, float maximumScrollY) {
		mMinimumScrollY = minimumScrollY;
		mMaximumScrollY = maximumScrollY;
	}

	public float getMinimumScrollY() {
		return mMinimumScrollY;
	}

	public float getMaximumScrollY() {
		return mMaximumScrollY;
	}

	public void setMaximumScrollY(float maximumScrollY) {
		mMaximumScrollY = maximumScrollY;
	}
}
