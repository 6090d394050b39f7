/*
 * Base fast-scroll bar. It inflates a layout holding a bar and a handle and styles both from XML
 * attributes. It fades itself out with an alpha animation. Subclasses supply the layout id, the
 * progress calculator and the handle movement. getScrollProgress turns a touch event into
 * progress. scrollTo and fastScrollTouchedUp pass that progress on to the IScrollTouchedEvent
 * given to setFastScrollTouchEvent, which must be set before either is called. The caller posts
 * the runnable from getDisappearHandleRunnable to start the fade, and setVisible cancels it.
 */
package application.com.bridatix.asp.ui.laneview.scroll;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import application.com.bridatix.asp.ui.laneview.scroll.calculation.progress.IScrollProgressCalculator;
import application.com.bridatix.asp.ui.laneview.scroll.calculation.progress.ITouchableScrollProgressCalculator;

import com.samsung.android.slinkcloud.R;

public abstract class AbsRecyclerViewScroller extends FrameLayout implements
        IRecyclerViewScroller {

    private static final int[] STYLEABLE = R.styleable.AbsRecyclerViewScroller;

    protected final View mBar;
    protected final ImageView mHandle;
    private IScrollTouchedEvent mFastScrollTouchEvent;
    protected Context mContext;
    private ObjectAnimator mDisappearHandleAnimator;
    private AnimatorSet mDisappearAnimatorSet;
    private Runnable mDisappearHandleRunnable;


    public AbsRecyclerViewScroller(Context context) {
        this(context, null);
    }

    public AbsRecyclerViewScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsRecyclerViewScroller(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);

        // The typed array is recycled in the finally block even when inflation fails.
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs,
                STYLEABLE, 0, 0);

        try {
            // styleable indices: 0 layout, 1 bar color, 2 bar image, 3 handle color, 4 handle image
            int layoutId = ta.getResourceId(0,
                    getLayoutResourceId());
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutId, this, true);
            // The layout must contain scroll_bar and scroll_handle, and the handle must be an
            // ImageView.
            mBar = findViewById(R.id.scroll_bar);
            mHandle = (ImageView) findViewById(R.id.scroll_handle);

            // A drawable attribute wins over the colour attribute; without either the view is
            // gray.
            Drawable barDrawable = ta
                    .getDrawable(2);
            int barColor = ta.getColor(1,
                    Color.GRAY);
            applyCustomAttributesToView(mBar, barDrawable, barColor);

            Drawable handleDrawable = ta
                    .getDrawable(4);
            int handleColor = ta
                    .getColor(3,
                            Color.GRAY);
            applyCustomAttributesToView(mHandle, handleDrawable, handleColor);

            mContext = context;
        } finally {
            ta.recycle();
        }

        // Runs after the layout is inflated, so the animator exists before setVisible or the
        // runnable can use it.
        initAnimation();
    }

    private void initAnimation() {
        mDisappearAnimatorSet = new AnimatorSet();

        // set animation disappearing handle
        mDisappearHandleAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f,
                0.0f);
        mDisappearHandleAnimator.setRepeatCount(0);
        mDisappearHandleAnimator.setDuration(getScrollBarFadeDuration());

        mDisappearAnimatorSet.play(mDisappearHandleAnimator);

        // Nothing posts this runnable here; it only starts the fade when a caller runs it.
        mDisappearHandleRunnable = new Runnable() {
            @Override
            public void run() {
                mDisappearAnimatorSet.start();
            }
        };

    }


    private void applyCustomAttributesToView(View view, Drawable drawable,
                                             int color) {
        if (drawable != null) {
            setViewBackground(view, drawable);
        } else {
            view.setBackgroundColor(color);
        }
    }

    @TargetApi(16)
    private void setViewBackground(View view, Drawable drawable) {
        // API 16 added setBackground; older versions use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Passes the scroll progress on to the registered touch event listener.
     */
    @Override
    public void scrollTo(float position) {
        mFastScrollTouchEvent.fastScrollOnTouchedMove(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Creates the calculator after the first layout; until the subclass makes
        // getScrollProgressCalculator non-null, every layout tries again.
        if (getScrollProgressCalculator() == null) {
            onCreateScrollProgressCalculator();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Returns 0 while no calculator exists.
     */
    public float getScrollProgress(MotionEvent event) {
        float scrollProgress = 0;
        IScrollProgressCalculator progressCalc = getScrollProgressCalculator();
        if (progressCalc != null) {
            scrollProgress = getScrollProgressCalculator().calculateScrollProgress(event);

        }
        return scrollProgress;
    }

    /**
     * Set style(background, ...) and margins
     */
    protected abstract void setMargin();


    protected abstract @Nullable
    void onCreateScrollProgressCalculator();

    protected abstract ITouchableScrollProgressCalculator getScrollProgressCalculator();

    /**
     * Get layout id for scroller bar
     *
     * @return layout id
     */
    protected abstract int getLayoutResourceId();


    /**
     * to let fast-scroll view move "handle"
     */
    public abstract void moveHandleToPosition(float position);

    /**
     * Requires setFastScrollTouchEvent to have been called first.
     */
    public void fastScrollTouchedUp(float position) {
        mFastScrollTouchEvent.fastScrollOnTouchedUp(position);
    }


    public void setFastScrollTouchEvent(IScrollTouchedEvent event) {
        mFastScrollTouchEvent = event;
    }


    public Runnable getDisappearHandleRunnable() {
        return mDisappearHandleRunnable;
    }

    /**
     * Set visible scroller
     */
    public void setVisible() {
        // Cancels a running fade, then sets alpha back to 1 because cancel leaves it at its
        // current value.
        if (mDisappearAnimatorSet.isRunning()) {
            mDisappearAnimatorSet.cancel();
        }
        this.setVisibility(View.VISIBLE);
        this.setAlpha(1.0f);
    }


}
