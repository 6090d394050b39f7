/*
 * Shows image loader results in an ImageView. The view's tag holds the container of the current
 * request: updateImageContainer stores it there and cancels the previous container, and each later
 * response or error is applied only if its container still equals that tag, so late answers for an
 * older request are dropped. mImageLoaded records whether a real bitmap is shown, so that an error
 * does not overwrite it.
 */
package com.samsung.android.sdk.slinkcloud.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class CloudGatewayImageViewImageListener implements CloudGatewayImageListener {

    private final ImageView mImageView;
    private final int mLoadingResource;
    private final int mErrorResource;
    private boolean mImageLoaded;
    
    public CloudGatewayImageViewImageListener(ImageView imageView, int loadingResource, int errorResource) {
        mImageView = imageView;
        mLoadingResource = loadingResource;
        mErrorResource = errorResource;
    }
    
    @Override
    public void onResponse(CloudGatewayImageLoader.ImageContainer response, boolean isImmediate) {
        // Responses for any container other than the one in the view's tag are ignored.
        if (response.equals(mImageView.getTag())) {
            if (response.getBitmap() == null) {  // TODO: maybe don't want to show the loading resource if the request was cancelled
                // A null bitmap delivered immediately shows the error resource; a later one shows
                // the loading resource.
                if (isImmediate) {
                    setImageResource(mErrorResource);
                } else {
                    setImageResource(mLoadingResource);
                }
            } else {
                int orientation = 0;
                // With no request attached, the orientation is 0 and the bitmap is set without
                // rotation.
                if (response.getRequest() != null) {
                    orientation = response.getRequest().getOrientation();
                }
                setImageAndOrientation(response.getBitmap(), orientation);
            }
        }
    }

    @Override
    public void onErrorResponse(CloudGatewayImageLoader.ImageContainer response) {
        if (response.equals(mImageView.getTag())) {
            onImageFailedToLoad();
        }
    }

    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    public void updateImageContainer(CloudGatewayImageLoader.ImageContainer response) {
        CloudGatewayImageLoader.ImageContainer oldImageContainer = (CloudGatewayImageLoader.ImageContainer) mImageView.getTag();
        // The old request is cancelled only when the new container differs, so setting the same
        // container again does not cancel it.
        if (oldImageContainer != null && !response.equals(oldImageContainer)) {
            oldImageContainer.cancelRequest();
        }
        
        mImageView.setTag(response);
        
    }
    
    private void setImageResource(int resInt) {
        mImageLoaded = false;
        mImageView.setImageResource(resInt);
    }
    
    private void onImageFailedToLoad() {
        // An already loaded image is not replaced by the ErrorResource
        if (!hasImageLoaded() ) {
            mImageLoaded = false;
            
            if (mErrorResource != 0) { // don't reset the image if the resource 0 (zero) was specified for the ErrorResource
                setImageResource(mErrorResource);
            }
        }
    }
    
    private boolean hasImageLoaded() {
        // Both the flag and a non-null drawable are needed, so a view whose drawable was cleared
        // elsewhere still counts as not loaded.
        return mImageLoaded && mImageView.getDrawable() != null;
    }
    
    private void setImageAndOrientation(Bitmap image, int orientation) {
        if (orientation == 0) {
            mImageView.setImageBitmap(image);
        } else {
            // A nonzero orientation wraps the bitmap in a rotating drawable instead of setting it
            // directly.
            mImageView.setImageDrawable(new CloudGatewayRotateBitmapDrawable(mImageView.getResources(), image, orientation));
        }
        
        mImageLoaded = true;
    }
}
