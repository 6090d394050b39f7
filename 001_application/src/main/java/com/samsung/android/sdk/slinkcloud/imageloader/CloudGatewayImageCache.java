package com.samsung.android.sdk.slinkcloud.imageloader;

/**
 * Simple cache adapter interface for bitmap infos keyed by url.
 */
public interface CloudGatewayImageCache {
    /**
     * Returns the cached info for the url. Presumably null on a miss, since this interface does
     * not say.
     */
    public CloudGatewayBitmapInfo getBitmapInfo(String url);
    
    /**
     * Stores the bitmap info under the given url.
     * 
     * @param url
     * @param bitmapInfo bitmap together with the original requested max width and height
     */
    public void putBitmapInfo(String url, CloudGatewayBitmapInfo bitmapInfo);
}
