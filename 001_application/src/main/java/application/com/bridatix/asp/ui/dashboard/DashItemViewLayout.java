package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base for dashboard card views: DashItem sets mActivity and mContext after inflation, and
 * subclasses store mPosition when bound and decide whether a swipe may dismiss them.
 */
public abstract class DashItemViewLayout extends FrameLayout {

    protected Context mContext;
    protected Activity mActivity = null;
    /**
     * Returned by checkFixed; false unless a subclass sets it.
     */
    protected boolean isFixed = false;
    /**
     * Stays -1 until onBindViewHolder stores an adapter position; callers treat -1 as unbound.
     */
    protected int mPosition = -1;

    public DashItemViewLayout(Context context) {
        super(context);
    }

    public DashItemViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void onBindViewHolder(int position);
    public abstract boolean checkDismiss();

    public boolean checkFixed() {
        return isFixed;
    }

    public int getPosition() {
        return mPosition;
    }
}
