/*
 * Shows a photo in an ImageView subclass with pinch zoom, animated double-tap zoom, one-finger
 * panning with edge glows, and animated GIF playback. A single Matrix holds the image transform.
 * setFrame rebuilds it on every layout from the image bounds, the orientation and the retained
 * scale and offset; zoomTo scales it about a focus point; cutting then shifts it so the image
 * stays inside the view and records the new offset. Touch events go to the scale and double-tap
 * detectors first, and only events they leave unhandled drive panning. A GIF path makes the view
 * read the whole file, decode it, and play frames on a background thread that posts each frame to
 * the main looper.
 */
package player.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import player.bridatix.asp.gif.GifDecoder;

import uicommon.com.bridatix.asp.ui.ImageWorkerView;

public class PhotoView extends ImageWorkerView implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener {
	// Maximum Scale
	private final float MAX_SCALE = 4f;
	/**
	 * The transform handed to setImageMatrix. setFrame, zoomTo, cutting, panning and draw all
	 * share it, and they find the on-screen image bounds by mapping mOrigRect through it.
	 */
	private Matrix mMatrix = new Matrix();

	// the maximum bitmap size supported by canvas
	private Point mMaxBitmapSize = null;

	// Image rectangle info
	private float mWidth, mHeight;
	/**
	 * Kept within [mMinScale, mMaxScale] by setFrame and zoomTo. A value of 0 means "not chosen
	 * yet", so the next setFrame clamps it up to the fit scale.
	 */
	private float mScale = 1.0f; // current Scale
	/**
	 * Fit scale from the last setFrame. resetScale returns to it, and it is reported to the zoom
	 * listener.
	 */
	private float mOrigScale = 1.0f; // Initial Scale
	/**
	 * Largest scale at which the whole rotated image fits the view. Example: a 4000x3000 image in
	 * a 1080x1920 view gives 1080/4000 = 0.27; 0.27*3000 = 810 is within 1920, so 0.27 stands.
	 */
	private float mMinScale = 1.0f;
	private final float mMaxScale = MAX_SCALE;
	/**
	 * Image bounds in bitmap pixels, with left and top left at 0 and right/bottom set from the
	 * bitmap size. While its width or height is 0, setFrame leaves the matrix reset.
	 */
	private RectF mOrigRect = new RectF();

	/**
	 * When positive, setFrame uses this divided by the rotated image width as the scale, clamps
	 * it, and then sets this back to 0.
	 */
	private float mRetainedRatio = 0f; // Retained ratio when corresponding view is frame-changed
	/**
	 * On-screen left and top of the image, as recorded at the end of cutting. setFrame translates
	 * the rebuilt matrix so the image's corner lands here again, which keeps the position across a
	 * relayout.
	 */
	private float mRetainedX = 0; // Anchored x
	private float mRetainedY = 0; // Anchored y

	// Last touch position
	private int mPrevMoveX, mPrevMoveY;

	/**
	 * True from onScaleBegin to onScaleEnd. onTouchEvent swallows events while it is set, and also
	 * swallows the event that clears it.
	 */
	private boolean isScaling;
	private boolean isPanning;
	/**
	 * Edge glows are pulled only while this is set.
	 */
	private boolean isPointerDown = false;

	/**
	 * While true, onTouchEvent, onScale and cutting do nothing; setFrame clears it.
	 */
	private boolean needsLayout = false;

	// Which position is located - Whether it belongs to the edge, or the middle

	private boolean mLeftEdge = false;
	/**
	 * Set together with mLeftEdge by cutting when the image is no wider than the view; set alone
	 * when the image's right side is pinned to the view's right.
	 */
	private boolean mRightEdge = false;

	private ScaleGestureDetector mScaleGestureDetector;

	private GestureDetector mDoubleTapGestureDetector;

	// Listener
	private IOnZoomToListener onZoomToListener = null;
	private IOnTapTouchListener onTapTouchListener = null;

	// Image orientation in degrees
	private int mOrientation;

	// Edge Glow
	private EdgeEffect mLeftEdgeEffect; // left edge glow effect
	private EdgeEffect mRightEdgeEffect; // right edge glow effect
	private EdgeEffect mTopEdgeEffect; // top edge effect when zoomed in
	private EdgeEffect mBottomEdgeEffect; // bottom edge effect when zoomed in

	/**
	 * Posted to the view's queue after a successful or failed image loader response, so each one
	 * runs after the response handler returns.
	 */
	private Runnable mOnResponseRunnable = null;
	private Runnable mOnResponseErrorRunnable = null;

	/**
	 * Flag that the GIF thread checks between frames. Clearing it ends playback after the current
	 * frame or sleep.
	 */
	boolean mIsPlayingGif = false;
	private Bitmap mGifTmpBitmap = null;
	public boolean mIsThumbnailBitmapExists;
	String mStrGifPath;
	final Handler mGifHandler = new Handler();
	/**
	 * Applies mGifTmpBitmap through setRealImageFrame, but only while playing and only if the
	 * bitmap exists and is not recycled.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (PhotoView.this.mIsPlayingGif && PhotoView.this.mGifTmpBitmap != null && !PhotoView.this.mGifTmpBitmap.isRecycled()) {
				setRealImageFrame(mGifTmpBitmap);
			}
		}
	};

	public PhotoView(Context context) {
		super(context);
		commonInit(context);
	}

	public PhotoView(Context context, AttributeSet attr) {
		super(context, attr);
		commonInit(context);
		// Only this constructor also runs initialize, which switches to matrix scaling and reads
		// bounds from any drawable already set.
		initialize();
	}

	private void commonInit(Context context) {
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		// SimpleOnGestureListener supplies no-op defaults; only the double-tap callbacks are
		// implemented here.
		mDoubleTapGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		mDoubleTapGestureDetector.setOnDoubleTapListener(this);

		mLeftEdgeEffect = new EdgeEffect(context);
		mRightEdgeEffect = new EdgeEffect(context);
		mTopEdgeEffect = new EdgeEffect(context);
		mBottomEdgeEffect = new EdgeEffect(context);
	}

	public boolean isLeftEdge() {
		return mLeftEdge;
	}

	public boolean isRightEdge() {
		return mRightEdge;
	}

	private void initialize() {
		setScaleType(ImageView.ScaleType.MATRIX);
		mMatrix = new Matrix();
		mOrigRect = new RectF();

		// Resetting to 0 makes the next setFrame start from the fit scale.
		mScale = 0.0f;
		Drawable d = getDrawable();
		if (d != null) {
			mOrigRect.right = d.getIntrinsicWidth();
			mOrigRect.bottom = d.getIntrinsicHeight();

			// The view registers itself as touch listener only once there is a drawable with real
			// bounds.
			setOnTouchListener(this);
		}

		requestLayout();
	}

	/**
	 * Returns to the fit scale. zoomTo takes a relative factor, so mOrigScale/mScale lands exactly
	 * on mOrigScale; for example, 0.3/1.2 = 0.25. cutting then recenters the image.
	 */
	void resetScale() {
		float originalScale = getScale();
		// A scale of 0 means no layout has run yet; it would also make the division below invalid.
		if (originalScale == 0.0f) { // skip resetting the scale
			return;
		}
		float after = mOrigScale / getScale();
		zoomTo(after, mWidth * originalScale, mHeight * originalScale);
		cutting();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {

		mWidth = r - l;
		mHeight = b - t;

		// The matrix is rebuilt from scratch on each frame change, so the old scale and offset
		// survive only through mScale and mRetainedX/Y.
		mMatrix.reset();

		if (mOrigRect.width() > 0 && mOrigRect.height() > 0) {
			RectF transRect = new RectF(mOrigRect);
			// Rotates about the origin, then translates so the rotated bounds start at (0,0). For
			// example, at 90 degrees a 400x300 image maps to x from -300 to 0, and the image is
			// shifted right by 300.
			if (mOrientation != 0) {
				mMatrix.setRotate(mOrientation);
				mMatrix.mapRect(transRect, mOrigRect);
				mMatrix.postTranslate(-transRect.left, -transRect.top);
			}

			// Tolerance for Floating point number
			if (Math.abs(Math.min(mMinScale, mMaxScale) - mScale) * mOrigRect.width() < 1) {
				mScale = 0;
				mRetainedX = 0;
				mRetainedY = 0;
			}

			mMinScale = mWidth / transRect.width();

			// If fitting the width would overflow the height, the height becomes the limiting
			// side.
			if (mMinScale * transRect.height() > mHeight) {
				mMinScale = mHeight / transRect.height();
			}
			mOrigScale = mMinScale;

			if (mRetainedRatio > 0 && transRect.width() > 0) {
				mScale = Math.max(mMinScale, mRetainedRatio / transRect.width());
				mScale = Math.min(mMaxScale, mScale);
				mMatrix.postScale(mScale, mScale);
				mRetainedRatio = 0;
			} else {
				// A pending 0 scale is raised to mMinScale here.
				mScale = Math.max(mMinScale, mScale);
				mScale = Math.min(mMaxScale, mScale);
				mMatrix.postScale(mScale, mScale);

				if (mScale != mMinScale) {
					mMatrix.mapRect(transRect, mOrigRect);
				}
			}

			// Maps with the final scale, then moves the image's top-left to the retained offset,
			// which is (0,0) after a reset.
			mMatrix.mapRect(transRect, mOrigRect);
			mMatrix.postTranslate(mRetainedX - transRect.left, mRetainedY - transRect.top);

			// With FIT_CENTER, ImageView computes its own centering and ignores the matrix; MATRIX
			// is used whenever the image reaches a view edge.
			if (transRect.width() < mWidth && transRect.height() < mHeight) {
				setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				setScaleType(ImageView.ScaleType.MATRIX);
			}
		}

		// update the image with our matrix
		setImageMatrix(mMatrix);
		needsLayout = false;
		// Clamps or centers the new matrix and records the offset that the next setFrame will
		// restore.
		cutting();

		return super.setFrame(l, t, r, b);
	}

	private float getScale() {
		return mScale;
	}

	/**
	 * The scale argument is a factor relative to the current scale. Both bounds are enforced by
	 * rewriting that factor. For example, at mScale 3, a factor of 2 would give 6, so the factor
	 * becomes 4/3 and the target becomes 4.
	 */
	private void zoomTo(float scale, float centerPointX, float centerPointY) {
		float targetScale = mScale * scale;

		// Restricting zoom in/out
		if (targetScale < mMinScale) {
			// Pinching below the minimum during a gesture shows the overscroll glow on all edges.
			if (isPointerDown) {
				pullAllEdges(mWidth * scale);
			}
			scale = mMinScale / mScale;
			targetScale = mScale * scale;
		}
		if (targetScale > mMaxScale) {
			scale = mMaxScale / mScale;
			targetScale = mScale * scale;
		}

		mMatrix.postScale(scale, scale, centerPointX, centerPointY);
		mScale = targetScale;

		setImageMatrix(mMatrix);
	}

	/**
	 * Keep the image inside the view: clamp it to the edges when it is wider/longer than the view, and place it in the middle otherwise
	 */
	private void cutting() {
		// Skipped until setFrame has run, because mWidth and mHeight may be stale before then.
		if (needsLayout == true) {
			return;
		}

		RectF transRect = new RectF();
		mMatrix.mapRect(transRect, mOrigRect);

		mLeftEdge = false;
		mRightEdge = false;

		float deltaX = 0;
		float deltaY = 0;
		float tempDeltaX = 0;

		// width
		tempDeltaX = mWidth - transRect.width();
		// One pixel of slack: an image up to a pixel wider than the view still counts as narrower.
		// For example, a view 1080 wide and an image 1080.5 wide give -0.5, so the image is
		// centered and both edges are flagged.
		if (tempDeltaX > -1.0f) {
			// Since the image is narrower than width, align the center.
			mLeftEdge = true;
			mRightEdge = true;
			deltaX = ((mWidth - transRect.width()) / 2.0f - transRect.left);
		} else if (transRect.left > -1.0f) {
			mLeftEdge = true;
			deltaX = -transRect.left;
			if (isPointerDown) {
				final float over = 0.1f;
				mLeftEdgeEffect.onPull(over);
			}
			invalidate();
		} else if (transRect.right - mWidth < 1.0f) {
			mRightEdge = true;
			deltaX = mWidth - transRect.right;
			if (isPointerDown) {
				final float over = 0.1f;
				mRightEdgeEffect.onPull(over);
			}
			invalidate();
		}

		// height
		if (transRect.height() <= mHeight) {
			// The case in which the image is shorter than height, align the
			// center.
			deltaY = ((mHeight - transRect.height()) / 2.0f - transRect.top);
		} else if (transRect.top >= 0) {
			// The case in which the image reached the edge, the top edge
			deltaY = -transRect.top;
			if (isPointerDown) {
				final float over = 0.1f;
				mTopEdgeEffect.onPull(over);
			}
			invalidate();
		} else if (transRect.bottom <= mHeight) {
			// The case in which the image reached the edge, the bottom edge
			deltaY = mHeight - transRect.bottom;
			if (isPointerDown) {
				final float over = 0.1f;
				mBottomEdgeEffect.onPull(over);
			}
			invalidate();
		}

		// The correction is applied before the bounds are mapped again, so the recorded offset is
		// the clamped position.
		if (deltaY != 0 || deltaX != 0) {
			mMatrix.postTranslate(deltaX, deltaY);
		}
		mMatrix.mapRect(transRect, mOrigRect);

		// Saved so that a later setFrame puts the image back at this on-screen position.
		mRetainedX = transRect.left;
		mRetainedY = transRect.top;

		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (needsLayout == true) {
			return true;
		}

		boolean prevScaling = isScaling;

		// The scale detector must see every event to track pinches, even events that end up used
		// for panning.
		mScaleGestureDetector.onTouchEvent(ev);
		// Events are consumed while scaling, on the event that ended scaling (so its lift does not
		// start a pan), or when the double-tap detector handles them.
		if (isScaling || prevScaling || mDoubleTapGestureDetector.onTouchEvent(ev)) {
			return true;
		}

		int action = ev.getAction();
		int pointCount = ev.getPointerCount();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			isPointerDown = true;
			// A single finger starts a pan from its position; any additional finger stops panning
			// and leaves movement to the scale detector.
			if (pointCount == 1) { // start panning
				isPanning = true;
				mPrevMoveX = (int) ev.getX();
				mPrevMoveY = (int) ev.getY();
				notifyOnZoomToMove(true);
			} else {
				isPanning = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isPanning = false;
			// A cancelled gesture stops the pan and lets all edge glows fade.
			releaseAllEdges();
			isPointerDown = true;
			break;
		case MotionEvent.ACTION_UP:
			isPointerDown = false;
			// Reports the final touch position with the clear flag set.
			notifyOnZoomToMove(true);
			isPanning = false;
			releaseAllEdges();
			break;
		case MotionEvent.ACTION_MOVE:
			isPointerDown = true;
			// Moves are in whole pixels. The translation is applied first, then cutting clamps it
			// back inside the view bounds.
			if (isPanning) {
				// Scroll image along the movement events
				int tempMoveX = mPrevMoveX - (int) ev.getX();
				int tempMoveY = mPrevMoveY - (int) ev.getY();
				mPrevMoveX = (int) ev.getX();
				mPrevMoveY = (int) ev.getY();

				mMatrix.postTranslate(-tempMoveX, -tempMoveY);

				cutting();
				notifyOnZoomToMove(false);
			} else {
				// Start panning from the current position
				isPanning = true;
				mPrevMoveX = (int) ev.getX();
				mPrevMoveY = (int) ev.getY();
			}
			break;
		}

		return true;
	}

	/**
	 * Reports the fit scale, the current scale and the last touch or pinch focus.
	 */
	private void notifyOnZoomToListener() {
		if (onZoomToListener != null) {
			onZoomToListener.onZoomTo(mOrigScale, mScale, mPrevMoveX, mPrevMoveY);
		}
	}

	/**
	 * The clear flag is true on down and up and false during panning moves.
	 */
	private void notifyOnZoomToMove(boolean clear) {
		if (onZoomToListener != null) {
			RectF transRect = new RectF();
			mMatrix.mapRect(transRect, mOrigRect);
			onZoomToListener.onMove(mPrevMoveX, mPrevMoveY, clear);
		}
	}

	/**
	 * Runs the base ImageView touch handling. When that returns false, the view's dispatch goes on
	 * to the onTouchEvent override.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public IOnZoomToListener getOnZoomToListener() {
		return onZoomToListener;
	}

	public void setOnZoomToListener(IOnZoomToListener onZoomToListener) {
		this.onZoomToListener = onZoomToListener;
	}

	public void setOnTapTouchListener(IOnTapTouchListener tapListener) {
		onTapTouchListener = tapListener;
	}

	/**
	 * Unrotated bitmap width of the current image, truncated to int.
	 */
	public synchronized int getIntrinsicWidth() {
		return (int) (mOrigRect.width());
	}

	public synchronized int getIntrinsicHeight() {
		return (int) (mOrigRect.height());
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (onTapTouchListener != null) {
			onTapTouchListener.onTapTouch();
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		final float px = e.getX();
		final float py = e.getY();

		final float start = getScale();
		float end;

		// Zoomed more than 0.1 above the fit scale means zoom back out to fit. Otherwise a scale
		// below 1 doubles and is raised to at least 1, and a scale of 1 or more jumps to the
		// maximum. For example, fit 0.27 gives 0.54, which is raised to 1; at 1, tapping again
		// returns to 0.27. With a fit scale of 1.5, the tap goes straight to 4.
		if (mMinScale != getScale() && getScale() - mMinScale > 0.1f) {
			end = mMinScale;
		} else {
			if (start < 1) {
				end = start * 2;
				if (end < 1) {
					end = 1;
				}
			} else {
				end = mMaxScale;
			}
		}

		final float target = end;

		// Animates over 100 ms. Each run interpolates the absolute scale from the elapsed time,
		// converts it to a relative factor for zoomTo, and reposts itself until the fraction
		// reaches 1. For example, 50 ms into 0.27 to 1 gives 0.635.
		final long startTime = System.currentTimeMillis();

		post(new Runnable() {
			@Override
			public void run() {
				long t = System.currentTimeMillis() - startTime;
				float f = t / 100.0f;
				f = Math.min(f, 1.0f);
				float s = start + (target - start) * f;
				zoomTo(s / getScale(), px, py);
				notifyOnZoomToListener();
				cutting();
				if (f < 1.0f) {
					post(this);
				}
			}
		});

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The scale factor is relative to the previous scale event, which matches zoomTo's
		// relative argument.
		float scaleFactor = detector.getScaleFactor();
		float focusX = detector.getFocusX();
		float focusY = detector.getFocusY();

		if (needsLayout == false) {
			zoomTo(scaleFactor, focusX, focusY);

			// Moving the focus also pans the image. mPrevMoveX/Y hold the last focus, seeded by
			// onScaleBegin.
			float tempMoveX = mPrevMoveX - focusX;
			float tempMoveY = mPrevMoveY - focusY;
			mPrevMoveX = (int) focusX;
			mPrevMoveY = (int) focusY;

			mMatrix.postTranslate(-tempMoveX, -tempMoveY);
			cutting();

			notifyOnZoomToListener();
		}

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Seeding the focus here keeps the first onScale from applying a jump; stopping the pan
		// keeps single-finger code from moving the image too.
		mPrevMoveX = (int) detector.getFocusX();
		mPrevMoveY = (int) detector.getFocusY();

		isScaling = true;
		isPanning = false;

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		isScaling = false;
	}

	private void pullAllEdges(final float over) {
		// Every edge glow is pulled by the same fixed amount, then the view redraws to show them.
		final float over1 = 0.1f;
		mLeftEdgeEffect.onPull(over1);
		mRightEdgeEffect.onPull(over1);
		mTopEdgeEffect.onPull(over1);
		mBottomEdgeEffect.onPull(over1);
		invalidate();
	}

	private void releaseAllEdges() {
		mLeftEdgeEffect.onRelease();
		mRightEdgeEffect.onRelease();
		mTopEdgeEffect.onRelease();
		mBottomEdgeEffect.onRelease();
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		boolean needsInvalidate = false;

		// Glows are drawn only when overscroll is enabled; otherwise they are finished at once.
		final int overscrollMode = ViewCompat.getOverScrollMode(this);
		if (overscrollMode == ViewCompat.OVER_SCROLL_ALWAYS || overscrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS) {
			RectF transRect = new RectF();
			mMatrix.mapRect(transRect, mOrigRect);

			// Each glow spans the visible image bounds, clamped to the view size.
			int width = (int) (transRect.right - transRect.left);
			if (width > mWidth) {
				width = (int) mWidth;
			}
			int height = (int) (transRect.bottom - transRect.top);
			if (height > mHeight) {
				height = (int) mHeight;
			}
			float centerX = mWidth / 2f;
			float centerY = mHeight / 2f;
			// Rotating about the view center swaps the axes of a non-square view. This offset,
			// (height - width)/2, realigns the rotated side glows with the image.
			float centerDiff = centerY - centerX;

			float top = transRect.top > 0f ? transRect.top : 0;
			float left = transRect.left > 0f ? transRect.left : 0;

			// Apply edge
			if (!mTopEdgeEffect.isFinished()) { // top
				final int restoreCount = canvas.save();
				canvas.translate(left, top);
				mTopEdgeEffect.setSize(width, height);
				// EdgeEffect.draw returns true while its animation continues, which keeps the
				// redraws going.
				needsInvalidate |= mTopEdgeEffect.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mBottomEdgeEffect.isFinished()) { // bottom
				final int restoreCount = canvas.save();
				canvas.rotate(180, centerX, centerY);
				canvas.translate(left, top);
				mBottomEdgeEffect.setSize(width, height);
				needsInvalidate |= mBottomEdgeEffect.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mLeftEdgeEffect.isFinished()) { // left
				final int restoreCount = canvas.save();
				canvas.rotate(270, centerX, centerY);
				canvas.translate(top - centerDiff, left + centerDiff);
				mLeftEdgeEffect.setSize(height, width);
				needsInvalidate |= mLeftEdgeEffect.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mRightEdgeEffect.isFinished()) { // right
				final int restoreCount = canvas.save();
				canvas.rotate(90, centerX, centerY);
				canvas.translate(top - centerDiff, left + centerDiff);
				mRightEdgeEffect.setSize(height, width);
				needsInvalidate |= mRightEdgeEffect.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
		} else {
			mLeftEdgeEffect.finish();
			mRightEdgeEffect.finish();
			mTopEdgeEffect.finish();
			mBottomEdgeEffect.finish();
		}

		if (needsInvalidate) {
			// Keep animating
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			super.onDraw(canvas);

			// The canvas limit is cached on the first draw only.
			if (mMaxBitmapSize == null) {
				mMaxBitmapSize = new Point(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
			}
		}
	}

	public Runnable getAfterOnResponseRunnable() {
		return mOnResponseRunnable;
	}

	public void setAfterOnResponseRunnable(Runnable mOnResponseRunnable) {
		this.mOnResponseRunnable = mOnResponseRunnable;
	}

	public Runnable getAfterOnResponseErrorRunnable() {
		return mOnResponseErrorRunnable;
	}

	public void setAfterOnResponseErrorRunnable(Runnable mOnResponseErrorRunnable) {
		this.mOnResponseErrorRunnable = mOnResponseErrorRunnable;
	}

	@Override
	public void onResponse(CloudGatewayImageLoader.ImageContainer response, boolean isImmediate) {
		super.onResponse(response, isImmediate);

		if (mOnResponseRunnable != null) {
			post(mOnResponseRunnable);
		}

		// Image bounds and orientation come from the loaded bitmap and its request.
		Bitmap bitmap = response.getBitmap();
		if (bitmap != null) {
			mOrigRect.right = bitmap.getWidth();
			mOrigRect.bottom = bitmap.getHeight();

			setOnTouchListener(this);
		}

		// Check photo orientation
		mOrientation = response.getRequest().getOrientation();
		Log.d("original_image", "onResponse() - bitmap : " + response.getBitmap() + ", filename : "
				+ response.getRequest().getLocalData());
	}

	@Override
	public void onErrorResponse(CloudGatewayImageLoader.ImageContainer response) {
		super.onErrorResponse(response);

		if (mOnResponseErrorRunnable != null) {
			post(mOnResponseErrorRunnable);
		}
	}

	/**
	 * Stops any GIF first so its thread does not overwrite this bitmap.
	 */
	public void setImage(Bitmap bitmap) {
		stopGifPlay();
		if (bitmap != null) {
			mOrigRect.right = bitmap.getWidth();
			mOrigRect.bottom = bitmap.getHeight();

			setOnTouchListener(this);
		}

		// Check photo orientation
		mOrientation = checkOriginalOrientationByBitmap(bitmap);
		setImageBitmap(bitmap);
	}

	private int checkOriginalOrientationByBitmap(Bitmap bitmap) {
		return 0;
	}

	/**
	 * Replaces the shown image with another bitmap while keeping its on-screen size. mScale is
	 * multiplied by the ratio of short sides; for example, a 400x300 image at 3.6 replaced by
	 * 4000x3000 gives 3.6*300/3000 = 0.36. When exactly one of the two images is wider than tall,
	 * orientation becomes 90 if it was 0, and 0 otherwise.
	 */
	private void setRealImageFrame(Bitmap realBitmap) {
		if (realBitmap != null) {
			int toOrientation;

			final boolean isVertical = mOrigRect.right > mOrigRect.bottom;
			final float scaleRatio = 1f;

			final boolean isVertical_bitmap = realBitmap.getWidth() > realBitmap.getHeight();

			if (isVertical == isVertical_bitmap) {
				toOrientation = mOrientation;
			} else if (mOrientation == 0) {
				toOrientation = 90;
			} else {
				toOrientation = 0;
			}

			mScale *= scaleRatio * Math.min(mOrigRect.right, mOrigRect.bottom) / Math.min(realBitmap.getWidth(), realBitmap.getHeight());
			setImageAndOrientation(realBitmap, toOrientation);

			// The bounds are updated after the base-class call, so the next setFrame sizes the
			// matrix for the new bitmap.
			mOrigRect.right = realBitmap.getWidth();
			mOrigRect.bottom = realBitmap.getHeight();
			setOnTouchListener(this);
			mOrientation = toOrientation;
		}
		
	}

	public void setOriginalImage(final Bitmap originalBitamp, String strFullPathForAnimatedGif) {
		// Only a path containing ".gif" or ".GIF" starts playback. Errors are printed, and the
		// still bitmap is applied in every case.
		if (strFullPathForAnimatedGif != null && (strFullPathForAnimatedGif.contains(".gif") || strFullPathForAnimatedGif.contains(".GIF"))) {
			try {
				doGifPlay(strFullPathForAnimatedGif);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		setRealImageFrame(originalBitamp);
	}

	public void stopGifPlay() {
		mIsPlayingGif = false;
	}

	private Thread mGifThread;

	/**
	 * Any previous GIF thread is stopped first: the flag is cleared, the interrupt breaks its
	 * sleep, and join blocks the caller until that thread exits.
	 */
	private void doGifPlay(String strPath) {
		if (mGifThread != null) {
			mIsPlayingGif = false;
			mGifThread.interrupt();
			try {
				mGifThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mGifThread = null;
		}
		mStrGifPath = strPath;
		mIsPlayingGif = true;

		File f = new File(strPath);
		// The whole file is buffered in memory; its length is truncated to int.
		int file_size = (int) f.length();
		byte[] buffer = new byte[file_size];

		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
			buf.read(buffer, 0, buffer.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// On a read error playback is marked stopped and no thread starts.
			mIsPlayingGif = false;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			mIsPlayingGif = false;
			return;
		}

		setBytes(buffer);

		mGifThread = new Thread(new Runnable() {
			public void run() {
				try {
					doRun();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			private void doRun() {
				// A pending clear() makes the thread only post the cleanup and exit.
				if (shouldClear) {
					handler.post(cleanupRunnable);
					return;
				}

				int n = gifDecoder.getFrameCount();
				if (n <= 0) {
					return;
				}
				// Plays all frames, then repeats from the decoder's current position until the
				// flag is cleared.
				do { // repeat animation while playing
					for (int i = 0; i < n; i++) {// draw all the frames of the current animation repetition
						if (!mIsPlayingGif) {
							break;
						}
						// time spent decoding the current frame
						long timeLimit = 0;
						try {
							long startTime = System.nanoTime();
							// Decode time is measured so it can be subtracted from the frame
							// delay.
							tmpBitmap = gifDecoder.getNextFrame();
							long passedTime = System.nanoTime() - startTime;
							// convert nanoseconds to milliseconds
							timeLimit = passedTime / 1000000;

							if (frameCallback != null) {
								// The callback may replace the frame; it runs on this background
								// thread.
								tmpBitmap = frameCallback.onFrameAvailable(tmpBitmap);
							}

							if (!mIsPlayingGif) {
								break;
							}

							// The frame is shown on the main looper through updateResults.
							handler.post(updateResults);
						} catch (ArrayIndexOutOfBoundsException e) {
							// bypass this exception
							Log.d("photo view", e.getMessage());
						} catch (IllegalArgumentException e) {
							Log.d("photo view", e.getMessage());
						}

						if (!mIsPlayingGif) {
							break;

						}

						gifDecoder.advance();
						try {
							// inter frame duration of this frame in milliseconds
							long waitTime = gifDecoder.getNextDelay();
							waitTime -= timeLimit;

							if (waitTime > 0) { // otherwise show the next frame at once
								Thread.sleep(framesDisplayDuration > 0 ? framesDisplayDuration : waitTime);
							}
						} catch (Exception e) {
						}

					}

				} while (mIsPlayingGif);

				// Runs on the GIF thread once playback stops.
				if (animationStopCallback != null) {
					animationStopCallback.onAnimationStop();
				}

			}
		});
		mGifThread.start();
	}

	@Override
	protected void finalize() throws Throwable {
		stopGifPlay();
		super.finalize();
	}

	public void setBytes(byte[] bytes) {
		// Each call builds a fresh decoder, reads all bytes, and advances to the first frame.
		gifDecoder = new GifDecoder();
		try {
			gifDecoder.read(bytes);
			gifDecoder.advance();
		} catch (OutOfMemoryError e) {
			gifDecoder = null;
			Log.d("PhotoView", e.getMessage());
			return;
		}

		if (canStart()) {
			animationThread = new Thread(new Runnable() {

				public void run() {
					animationThread.start();
				}
			});
		}
	}

	private boolean isAnimating;
	/**
	 * Set by clear(); doRun exits early while it is set, and cleanupRunnable resets it.
	 */
	private boolean shouldClear;
	private Thread animationThread;
	private GifDecoder gifDecoder;
	private Bitmap tmpBitmap;

	/**
	 * Bound to the main looper, so frames and cleanup posted from the GIF thread run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private OnFrameAvailable frameCallback = null;

	/**
	 * Default -1 keeps each frame's own delay; a positive value sets a fixed pause.
	 */
	private long framesDisplayDuration = -1;

	private OnAnimationStop animationStopCallback = null;

	public long getFramesDisplayDuration() {
		return framesDisplayDuration;
	}

	public void setFramesDisplayDuration(long framesDisplayDuration) {
		this.framesDisplayDuration = framesDisplayDuration;
	}

	public boolean isAnimating() {
		return isAnimating;
	}

	/**
	 * Drops the decoder and frame references on the main thread through cleanupRunnable.
	 */
	public void clear() {
		isAnimating = false;
		shouldClear = true;

		handler.post(cleanupRunnable);
	}

	private boolean canStart() {
		return isAnimating && gifDecoder != null && animationThread == null;
	}

	private final Runnable updateResults = new Runnable() {
		public void run() {
			// Skips null or recycled frames.
			if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
				setImageBitmap(tmpBitmap);
			}
		}
	};

	private final Runnable cleanupRunnable = new Runnable() {
		public void run() {
			tmpBitmap = null;
			gifDecoder = null;
			animationThread = null;
			shouldClear = false;
		}
	};

	/**
	 * Requires a decoder, that is, after setBytes and before cleanup.
	 */
	public int getGifWidth() {
		return gifDecoder.getWidth();
	}

	public int getGifHeight() {
		return gifDecoder.getHeight();
	}

	// Interfaces

	public OnFrameAvailable getOnFrameAvailable() {
		return frameCallback;
	}

	public void setOnFrameAvailable(OnFrameAvailable frameProcessor) {
		frameCallback = frameProcessor;
	}

	public OnAnimationStop getOnAnimationStop() {
		return animationStopCallback;
	}

	public void setOnAnimationStop(OnAnimationStop animationStop) {
		animationStopCallback = animationStop;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases GIF state when the view leaves the window.
		clear();
	}

	public interface OnAnimationStop {

		void onAnimationStop();
	}

	public interface OnFrameAvailable {

		/**
		 * The returned bitmap is the one displayed in place of the decoded frame.
		 */
		Bitmap onFrameAvailable(Bitmap bitmap);
	}

	public interface IOnZoomToListener {
		/**
		 * onZoomTo gets the fit scale, the current scale and the last focus; onMove gets the last
		 * touch point and whether the gesture began or ended.
		 */
		public void onZoomTo(final float origScale, final float curScale, final int posX, final int posY);

		public void onMove(int posX, int posY, boolean clear);
	}

	public interface IOnTapTouchListener {
		public void onTapTouch();
	}
}
