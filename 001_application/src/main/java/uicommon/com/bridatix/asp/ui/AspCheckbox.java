/*
 * A platform CheckBox that widens the gap between the box and its label, and keeps its label
 * across state restoration.
 */
package uicommon.com.bridatix.asp.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.samsung.android.slinkcloud.R;

public class AspCheckbox extends CheckBox {

    private AspCheckbox(Context context) {
        super(context);
    }

    public AspCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a pixel dimension resource to the platform's left compound padding and truncates the
     * float sum to int.
     */
    @Override
    public int getCompoundPaddingLeft() {
        int basePadding = super.getCompoundPaddingLeft();
        float paddingLeft = getResources().getDimension(R.dimen.do_not_show_again_checkbox_to_text_padding);
        return (int)((float)basePadding + paddingLeft);
    }

    /**
     * The label is read before the restore and set again after it, so any text carried in the
     * restored state is replaced by that label.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        setText(text);
    }
}
