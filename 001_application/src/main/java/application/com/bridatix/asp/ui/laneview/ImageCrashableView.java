/*
 * ImageView that recovers from a failing draw. When super.onDraw throws, it reloads the cached
 * thumbnail for the row given to setSource on a background executor, shrinks it to 120x120 and
 * shows it from the main thread.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import platform.com.bridatix.asp.media.AspThumbnailCache;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

public class ImageCrashableView extends ImageView {

	private int mMediaType = 0;
	private int mRowID = 0;
	private int mOrientation = 0;
	private Bitmap mEmergencyBmp = null;
	public ImageCrashableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before drawing for the fallback to work, because a row id of 0 or less turns
	 * off the reload.
	 */
	public void setSource(int nMediaType, int nId, int nOrientation){
		mMediaType = nMediaType;
		mRowID = nId;
		mOrientation = nOrientation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean bFlag = false;

		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			Log.i("MLV", "trace img failure! mEmergencyBmp="+mEmergencyBmp);
			bFlag = true;
		}

		// On a draw failure, reload a small thumbnail from the cache and show it instead
		if(bFlag && mRowID > 0){
			CachedExecutorService.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap bmp = AspThumbnailCache.getInstance(ImageCrashableView.this.getContext()).getCachedOnlyBitmap(mRowID, mMediaType);
						if(bmp != null){
							mEmergencyBmp = ThumbnailUtils.extractThumbnail(bmp, 120, 120);
							// The source is recycled only when extractThumbnail produced a
							// separate bitmap, since recycling the returned bitmap would leave
							// nothing valid to display.
							if(mEmergencyBmp != bmp){
								bmp.recycle();
							}

							// setImageBitmap has to run on the UI thread, so the result is posted
							// to the main looper.
							Handler tmpHandler = new Handler(ImageCrashableView.this.getContext().getMainLooper());
							tmpHandler.post(new Runnable() {
								@Override
								public void run() {
									ImageCrashableView.this.setImageBitmap(mEmergencyBmp);
									Log.i("MLV", "~rerun image thumbing!");
									ImageCrashableView.this.postInvalidate();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
