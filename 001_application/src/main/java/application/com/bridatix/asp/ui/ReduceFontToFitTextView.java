/*
 * A TextView that shrinks its own font while measuring, in 3 dp steps, until the text fits within
 * a line limit or reaches 7 dp.
 */
package application.com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import application.com.bridatix.asp.util.UiUtils;

public class ReduceFontToFitTextView extends TextView {
    /**
     * Defaults to one line. Changing it does not itself request a new layout.
     */
    private int mLineLimit = 1;

    private static final int mDecrementSizeAmtDp = 3;
    private static final int mMinDp = 7;

    public ReduceFontToFitTextView(Context context) {
        super(context);
    }

    public ReduceFontToFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReduceFontToFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLineLimit(int lineLimit) {
        mLineLimit = lineLimit;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: at 20 dp with text wrapping to three lines and limit 1, sizes go 17, 14, 11
        // until it fits. If it never fits, sizes go to 8, then 7, then stop.
        float sizeInDp = UiUtils.convertPixelsToDp(getTextSize(), getContext());
        while (getLineCount() > mLineLimit && mMinDp < sizeInDp) {
            sizeInDp -= mDecrementSizeAmtDp;
            // Clamps the last step so the size never drops below 7 dp.
            sizeInDp = Math.max(sizeInDp, mMinDp);
            // The smaller size stays set, so text never grows back on later measures, even when
            // the content gets shorter.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDp);
            // re-measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
