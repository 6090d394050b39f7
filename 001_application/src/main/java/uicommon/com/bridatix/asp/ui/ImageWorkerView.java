/*
 * An ImageView that receives bitmaps from CloudGatewayImageLoader through listener callbacks and
 * builds its own image matrix so the rotated image can be scaled. updateImageContainer records the
 * current request and cancels any earlier one. onResponse and onErrorResponse act only for that
 * container, and onResponse also requires a matching mRowID. setImageAndOrientation stores the
 * bitmap and its rotation. calcMatrix then rotates the drawable bounds and applies the chosen
 * scale type, and it runs again on every setFrame as the view's size changes.
 */
package uicommon.com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageListener;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader.ImageContainer;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageRequest;

public class ImageWorkerView extends ImageView implements CloudGatewayImageListener {

	private Integer mDefaultImageResource;
	private Integer mErrorImageResource;

	private boolean imageLoaded;
	private int mOrientation = 0;

	private ScaleType mScaleType;
	private boolean mAllowPressedState = false;
	private Point mMaxBitmapSize = null;

	private final Matrix mImageMatrix = new Matrix();
	private ImageContainer mImageContainer = null;
	
	/**
	 * The -999 value disables the row check in onResponse.
	 */
	public int mRowID = -999;

	public ImageWorkerView(Context context) {
		super(context);
		// mScaleType has no initializer, so a scale type set during the superclass constructor,
		// for example from layout attributes, survives; otherwise FIT_CENTER is used.
		if (mScaleType == null) {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	public ImageWorkerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (mScaleType == null) {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	public ImageWorkerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (mScaleType == null) {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;	
		super.setScaleType(scaleType);
	}

	@Override
	public ScaleType getScaleType() {
		return mScaleType;
	}

	protected void setImageAndOrientation(Bitmap image, int orientation) {
		// setImageBitmap passes through setImageDrawable, which clears the orientation and loaded
		// flag, so both must be set after it.
		setImageBitmap(image);
		mOrientation = orientation;
		imageLoaded = true;
		this.calcMatrix();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// The canvas limits are recorded once, on the first draw.
		if (mMaxBitmapSize == null) {
			mMaxBitmapSize = new Point(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
		}
	}

	private void onImageFailedToLoad() {
		// A bitmap that has already loaded is kept; the error image replaces only a default or
		// empty image.
		if (!hasImageLoaded()) {
			imageLoaded = false;
			mOrientation = 0;

			if (mErrorImageResource != null) {
				this.setImageResource(mErrorImageResource);
			}
		}
	}

	private void calcMatrix() {
		if (mScaleType != ScaleType.MATRIX) {
			final Drawable d = this.getDrawable();
			if (d == null)
				return;

			// Degenerate drawables of zero width or height are skipped, which avoids dividing by
			// zero below.
			RectF transRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			if (transRect.width() == 0 || transRect.height() == 0)
				return;

			// reset the matrix
			mImageMatrix.reset();
			if (mOrientation != 0) {
				// setRotate turns about the origin in degrees. For example, 90 maps a 200x100 rect
				// to (-100,0,0,200), and the translate below shifts it back to start at (0,0), so
				// scaling then works on 100x200.
				mImageMatrix.setRotate(mOrientation);
				mImageMatrix.mapRect(transRect);

				// now that we have performed the orientation change, leave matrix with an orientation, but create new translate with updated left/top
				mImageMatrix.postTranslate(-transRect.left, -transRect.top);
			}

			// valid dimensions we care about here - ImageView size less padding
			final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
			final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();

			float dx;
			float dy;
			switch (mScaleType) {
				case CENTER_CROP:
					if (vwidth > 0 && vheight > 0) {
						float sx;
						float sy;
						dx = dy = 0;

						// Scales by the side that overflows least and centres the rest, cropping
						// it. A 200x100 image in a 100x100 view gives 20000 > 10000, so the scale
						// is 1 and dx is -50, which trims 50 from each side.
						if ((transRect.width() * vheight) > (vwidth * transRect.height())) {
							sx = sy = vheight / transRect.height();
							dx = (vwidth - (transRect.width() * sx)) * 0.5f;
						} else {
							sx = sy = vwidth / transRect.width();
							dy = (vheight - (transRect.height() * sy)) * 0.5f;
						}

						mImageMatrix.postScale(sx, sy);
						mImageMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

					}

					break;

				case CENTER:
					if (vwidth > 0 && vheight > 0) {
						dx = (vwidth - transRect.width()) * 0.5f;
						dy = (vheight - transRect.height()) * 0.5f;

						mImageMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

					}
					break;

				case FIT_CENTER:
				case CENTER_INSIDE:
					if (vwidth > 0 && vheight > 0) {
						float scale;
						// CENTER_INSIDE never enlarges: an image that already fits keeps scale 1.
						if ((mScaleType == ScaleType.CENTER_INSIDE) && (transRect.width() <= vwidth) && (transRect.height() <= vheight)) {
							scale = 1.0f;

						} else {
							// For a 400x200 image in a 100x100 view, the scale is min(0.25, 0.5) =
							// 0.25, dx rounds to 0 and dy to 25.
							scale = Math.min(vwidth / transRect.width(), vheight / transRect.height());
						}

						dx = (int) (((vwidth - (transRect.width() * scale)) * 0.5f) + 0.5f);
						dy = (int) (((vheight - (transRect.height() * scale)) * 0.5f) + 0.5f);

						mImageMatrix.postScale(scale, scale);
						mImageMatrix.postTranslate(dx, dy);
					}
					break;

				case FIT_START:
				case FIT_END: {
					final float xratio = vwidth / transRect.width();
					final float yratio = vheight / transRect.height();
					final boolean useXRatio = false;
					final float scale;
					// Takes the smaller ratio, so the whole image fits inside the view.
					if (xratio < yratio) {
						scale = xratio;
					} else {
						scale = yratio;
					}

					mImageMatrix.postScale(scale, scale);

					// FIT_START keeps the scaled image at the top-left, while FIT_END shifts it
					// down by the leftover height.
					if (mScaleType == ScaleType.FIT_END) {
						if (useXRatio) {
							dx = (int) (vwidth - (transRect.width() * scale) + 0.5f);
							dy = 0;
						} else {
							dx = 0;
							dy = (int) (vheight - (transRect.height() * scale) + 0.5f);
						}
						mImageMatrix.postTranslate(dx, dy);
					}
				}
				break;

				case FIT_XY:
					if (vwidth > 0 && vheight > 0) {
						// Width and height scale independently, so the aspect ratio is not kept.
						final float sx = (float) vwidth / transRect.width();
						final float sy = (float) vheight / transRect.height();

						mImageMatrix.postScale(sx, sy);
					}
					break;

				default:
					break;
			}

			this.setImageMatrix(mImageMatrix);
		}
	}

	@Override
	protected boolean setFrame(final int l, final int t, final int r, final int b) {
		// The frame changes whenever layout resizes the view, so the matrix is rebuilt for the new
		// size.
		final boolean result = super.setFrame(l, t, r, b);
		calcMatrix();
		return result;
	}

	public boolean hasImageLoaded() {
		// True only after setImageAndOrientation, and only while a drawable is still present.
		return imageLoaded && (getDrawable() != null);
	}

	@Override
	public void setImageResource(int resId) {
		// Default and error images clear the loaded flag and rotation, so they never count as a
		// loaded image.
		imageLoaded = false;
		mOrientation = 0;
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);

		imageLoaded = false;
		mOrientation = 0;
	}

	public void setAllowPressedState(final boolean allow) {
		mAllowPressedState = allow;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (mAllowPressedState) {
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				// The filter is applied during down and move and cleared with 0 on up or cancel;
				// the touch is still passed on to the superclass.
				this.setColorFilter(0x80000000);
			} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				this.setColorFilter(0);
			}
		}
		return super.onTouchEvent(event);
	}

	public Integer getDefaultImageResource() {
		return mDefaultImageResource;
	}

	public void setDefaultImageResource(Integer defaultImageResource) {
		mDefaultImageResource = defaultImageResource;
	}

	public Integer getErrorImageResource() {
		return mErrorImageResource;
	}

	public void setErrorImageResource(Integer errorImageResource) {
		mErrorImageResource = errorImageResource;
	}

	@Override
	public void onResponse(ImageContainer response, boolean isImmediate) {

	    CloudGatewayImageRequest req = response.getRequest();
	    // Responses for an older container, or for another row when a row id is set, are dropped,
	    // so a reused view is not overwritten by a stale request.
	    if (((req == null) || (mRowID == -999) || (req.getRowId() == mRowID)) && response.equals(mImageContainer)) {
	        if (response.getBitmap() == null) {
                // A successful response without a bitmap falls back to the default image, if one
                // is set.
                if (mDefaultImageResource != null) {
                    ImageWorkerView.this.setImageResource(mDefaultImageResource);
                }
	        } else {
	            int orientation = 0;
	            if (response.getRequest() != null) {
	                orientation = response.getRequest().getOrientation();
	            }
	            
	            ImageWorkerView.this.setImageAndOrientation(response.getBitmap(), orientation);
	        }
	    }
	}

	@Override
	public void onErrorResponse(ImageContainer response) {
		// Errors from a replaced request are ignored.
		if (response.equals(mImageContainer)) {
			onImageFailedToLoad();
		}
	}
	
	@Override
    public void updateImageContainer(ImageContainer response) {
        // A different new container cancels the old request; the same container passed again is
        // kept and not cancelled.
        if (mImageContainer != null && !response.equals(mImageContainer)) {
            mImageContainer.cancelRequest();
        }
        mImageContainer = response;
    }
 
}
