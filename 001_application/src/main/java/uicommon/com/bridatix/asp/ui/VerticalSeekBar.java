/*
 * Turns the stock seek bar upright by swapping width and height in the measure and size callbacks,
 * rotating the canvas before the superclass draws, and mapping vertical touch positions to
 * progress, with the maximum at the top. Touch handling is done here, not in the superclass: it
 * drives the drag flag through the start and stop helpers, and the listener stored by this class
 * gets each touch-made progress change reported as user-initiated.
 */
package uicommon.com.bridatix.asp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	/**
	 * The superclass constructor runs before this field is set, so any setProgress call made
	 * during construction sees false and skips the size refresh.
	 */
	private boolean initialized = false;

	private boolean mIsDragging;
	/**
	 * Kept here and never passed to the superclass, so only this class's own calls reach the
	 * listener.
	 */
	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	/**
	 * This field has no initializer, so a thumb stored by setThumb while the superclass
	 * constructor runs is kept. getThumb reads it before Jelly Bean.
	 */
	private Drawable mThumb;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	public VerticalSeekBar(final Context context) {
		super(context);
		initialized = true;
	}

	public VerticalSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialized = true;
	}

	public VerticalSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialized = true;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Swapping the dimensions makes the superclass lay out its horizontal track along the
        // view's tall side.
        super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public synchronized void setProgress(final int progress) {
        super.setProgress(progress);
		if(initialized){
			// Re-runs the size callback with the current size so the superclass recomputes its
			// layout for the new progress.
			this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
		}
    }

	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measures itself as a horizontal bar against swapped specs, and the result
        // is reported transposed.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(final Canvas c) {
		// After a -90 degree rotation the track would be drawn above the view. Translating by
		// -height first maps track position x to y = height - x, so the track's start sits at the
		// bottom.
		c.rotate(-90);
        c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if(!isEnabled()) {
			return false;
		}
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if(getThumb() != null) {
					// Redraws only the thumb area so that its pressed state shows.
					invalidate(getThumb().getBounds());
				}
				onStartTrackingTouchVertical();
				trackTouchEvent(event);
			break;

			case MotionEvent.ACTION_MOVE:
				if(mIsDragging) {
					trackTouchEvent(event);
				}
			break;

			case MotionEvent.ACTION_UP:
				if(mIsDragging) {
					trackTouchEvent(event);
					onStopTrackingTouchVertical();
					setPressed(false);
				} else {
					// Touch up without dragging is treated as a tap-seek to that location.
					onStartTrackingTouchVertical();
					trackTouchEvent(event);
					onStopTrackingTouchVertical();
				}
				invalidate();
			break;

			case MotionEvent.ACTION_CANCEL:
				if(mIsDragging) {
					onStopTrackingTouchVertical();
					setPressed(false);
				}
				invalidate();
			break;
		}
		return true;
	}

	private void trackTouchEvent(final MotionEvent event) {
		final int max = getMax();
		final float mtouchY = event.getY()-getPaddingRight();
		final int cHeight = getHeight()-getPaddingLeft()-getPaddingRight();
		// The touch Y is inverted against the usable height, which is the height minus the left
		// and right padding, since those pad the rotated track. For example, with max 100, height
		// 220 and padding 10 on each side, usable height is 200; a touch at y 60 gives 50,
		// 50*100/200 = 25, so progress is 75.
		int progress = max-(int)((mtouchY*max)/cHeight);
		if(progress < 0) {
			progress = 0;
		} else if(progress > max) {
			progress = max;
		}
		// An unchanged value returns early, so neither the listener nor a redraw fires.
		if(progress == this.getProgress()) {
			return;
		}
		setProgress(progress);
		this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
		if(mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onProgressChanged(this, progress, true);
		}
	}

	void onStartTrackingTouchVertical() {
		mIsDragging = true;
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	void onStopTrackingTouchVertical() {
		mIsDragging = false;
		if(mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Drawable getThumb() {
		// SeekBar.getThumb exists only from Jelly Bean on; older levels fall back to the copy
		// cached in setThumb.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			return super.getThumb();
		} else {
			return mThumb;
		}
	}

	@Override
	public void setThumb(final Drawable thumb) {
		super.setThumb(thumb);
		mThumb = thumb;
	}

}
