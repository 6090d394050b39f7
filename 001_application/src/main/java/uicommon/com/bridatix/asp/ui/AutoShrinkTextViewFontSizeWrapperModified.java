/*
 * Shrinks the first child TextView's font size until its text fits the wrapper's content height,
 * meaning its measured height minus top and bottom padding. The size steps down 0.1px per pass,
 * and the current size is applied and measured at least once. A missing child or a child that is
 * not a TextView throws IllegalStateException. The starting size and every applied size are logged
 * at error level under the tag "CHS".
 */
package uicommon.com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Shrinks the font size of the first child text view until its text fits the height of the wrapper
 */
public class AutoShrinkTextViewFontSizeWrapperModified extends LinearLayout {

    private static final float MIN_FONT_SIZE = 10;

    public AutoShrinkTextViewFontSizeWrapperModified(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoShrinkTextViewFontSizeWrapperModified(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final View child = getChildAt(0);
        if (child == null) {
            throw new IllegalStateException("No child view found");
        }
        if (!(child instanceof TextView)) {
            throw new IllegalStateException("Expected the first child view to be a TextView but is a " + child.getClass());
        }

        final TextView textChild = (TextView) child;

        // Both bounds come from the wrapper's measured size minus its padding. The child's own
        // margins are not subtracted.
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        float textSize = textChild.getTextSize();
        // Logged on every layout pass, not only when shrinking happens.
        Log.e("CHS", "size : " + textSize);

        // Starting at MAX_VALUE forces one pass, so the current size is re-applied and measured
        // even when the text already fits.
        int measuredHeight = Integer.MAX_VALUE;

        // Steps down 0.1px per pass and stops at MIN_FONT_SIZE; text that never fits is left at
        // that floor.
        while (measuredHeight > childHeight) {
            textChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            Log.e("CHS", "textView.getTextSize() : " + textChild.getTextSize());

            // A height spec of 0 is UNSPECIFIED, so the measured height is the height the text
            // needs at the wrapper's content width.
            textChild.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), 0);

            measuredHeight = textChild.getMeasuredHeight();

            // The check comes after measuring, so the floor size itself is applied and measured
            // before the loop gives up. A 12px start tries roughly 21 sizes on the way to 10px.
            if (textSize <= MIN_FONT_SIZE) {
                break;
            }

            textSize = textSize - (float) 0.1;
        }
    }
}
