package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Lane cell whose height is the cell size that the lane views set for all cells.
 */
public class SquareLayout extends FrameLayout {

    /**
     * Static and shared by every cell; until it is set, cells measure zero high.
     */
    public static int height = 0;

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
