/*
 * Shrinks the first child TextView's font size on every layout pass until the text fits the
 * child's own laid-out height. The size drops 1px at a time and stops before going below
 * MIN_FONT_SIZE. A missing child or a child that is not a TextView throws IllegalStateException.
 */
package uicommon.com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shrinks the font size of the first child text view until its text fits the text view's height
 */
public class AutoShrinkTextViewFontSizeWrapper extends LinearLayout {

    /**
     * Floor in pixels, because sizes are applied with COMPLEX_UNIT_PX.
     */
    private static final float MIN_FONT_SIZE = 10;

    public AutoShrinkTextViewFontSizeWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoShrinkTextViewFontSizeWrapper(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out first, so the child's width and height below reflect this pass.
        super.onLayout(changed, l, t, r, b);

        final View child = getChildAt(0);
        if (child == null) {
            throw new IllegalStateException("No child view found");
        }
        if (!(child instanceof TextView)) {
            throw new IllegalStateException("Expected the first child view to be a TextView but is a " + child.getClass());
        }

        final TextView textChild = (TextView) child;

        // The target is the child's own laid-out box, not the wrapper's.
        final int originalTextViewWidth = textChild.getWidth();
        final int originalTextViewHeight = textChild.getHeight();
        float textSize = textChild.getTextSize();

        // A height spec of 0 is UNSPECIFIED, so the measured height is what the text needs at this
        // exact width.
        textChild.measure(MeasureSpec.makeMeasureSpec(originalTextViewWidth, MeasureSpec.EXACTLY), 0);

        int measuredHeight = textChild.getMeasuredHeight();
        // At 11px still too tall, 10px is applied and measured. If that is still too tall, 9 < 10
        // breaks without applying it, leaving the text at 10px. Nothing here raises the size
        // again, so the next pass starts from the shrunk size.
        while (measuredHeight > originalTextViewHeight) {
            textSize = textSize - 1;
            if (textSize < MIN_FONT_SIZE) {
                break;
            }
            textChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textChild.measure(MeasureSpec.makeMeasureSpec(originalTextViewWidth, MeasureSpec.EXACTLY), 0);
            measuredHeight = textChild.getMeasuredHeight();
        }
    }
}
