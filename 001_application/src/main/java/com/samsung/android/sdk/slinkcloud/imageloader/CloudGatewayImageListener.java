package com.samsung.android.sdk.slinkcloud.imageloader;

/**
 * Callbacks for one image load. updateImageContainer is called first, then onResponse or
 * onErrorResponse, possibly more than once.
 */
public interface CloudGatewayImageListener {
    /**
     * Called when image was obtained and immediately or after it was downloaded from server
     * as well. Note, in case if this call is not the first, then it is post-delivery stage,
     * so properties of response container {@code imageContainer} cannot be modified. Their
     * modification will have no effect, but can lead to undetermined effects.
     *
     * @param imageContainer It contains image data (in a bitmap representation) or not.
     * @param isImmediate Set to {@code true} in case if no request to network was done but image
     *         data was obtained from cache.
     *
     * @see CloudGatewayImageLoader.ImageContainer
     */
    public void onResponse(CloudGatewayImageLoader.ImageContainer imageContainer, boolean isImmediate);

    /**
     * Called when any error was occurred when was dispatched a call to network.
     * Note, in case if this call is not the first, then it is post-delivery stage,
     * so properties of response container {@code imageContainer} cannot be modified.
     * Their modification will have no effect, but can lead to undetermined effects.
     *
     * @see CloudGatewayImageLoader.ImageContainer
     */
    public void onErrorResponse(CloudGatewayImageLoader.ImageContainer imageContainer);

    /**
     * Called before onResponse is called and before the request is done.
     * The old base request is cancelled.
     *
     * @param imageContainer It contains image data (in a bitmap representation) or not.
     * @see CloudGatewayImageLoader.ImageContainer
     */
    public void updateImageContainer(CloudGatewayImageLoader.ImageContainer imageContainer);

}
