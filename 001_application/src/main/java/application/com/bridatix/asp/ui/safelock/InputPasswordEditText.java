/*
 * An EditText that, when the Back key arrives before the input method while the keyboard is
 * active, calls finishActivity(0) on the activity registered through setActivity, then lets normal
 * key handling continue.
 */
package application.com.bridatix.asp.ui.safelock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputPasswordEditText extends EditText {
    /**
     * Static, so one registration serves every instance until setActivity replaces it.
     */
    private static InputPasswordTransparentActivity mActivity;

    public InputPasswordEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setActivity(final InputPasswordTransparentActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        if (InputPasswordEditText.mActivity != null) {
            final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // finishActivity(0) closes a child started for result with request code 0, not
                    // the registered activity itself.
                    mActivity.finishActivity(0);
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
