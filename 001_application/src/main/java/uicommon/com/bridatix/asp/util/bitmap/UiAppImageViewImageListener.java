/*
 * Sets the image view's scale type for each result before passing the result on to the base image
 * view listener.
 */
package uicommon.com.bridatix.asp.util.bitmap;

import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageViewImageListener;

public class UiAppImageViewImageListener extends CloudGatewayImageViewImageListener {


	public UiAppImageViewImageListener(final ImageView imageView, final int defaultImgResId, final int errorImgResId) {
		super(imageView, defaultImgResId, errorImgResId);
	}

	@Override
	public void onResponse(final CloudGatewayImageLoader.ImageContainer response, final boolean isImmediate) {
		// the scale type has to be set before calling super.onResponse
		if (response.getBitmap() == null && !isImmediate) {
			getImageView().setScaleType(ImageView.ScaleType.CENTER);
		} else {
			getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		super.onResponse(response, isImmediate);
	}

	@Override
	public void onErrorResponse(final CloudGatewayImageLoader.ImageContainer response) {
		// Error responses also use CENTER_CROP, set before the base class handles them.
		getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		super.onErrorResponse(response);
	}
}
