package com.samsung.android.sdk.slinkcloud.imageloader;

import android.graphics.Bitmap;

/**
 * Immutable holder pairing a bitmap with the size that was requested for it. This lets a cache
 * tell a full-size entry (0 by 0) from a scaled one.
 */
public class CloudGatewayBitmapInfo {
	
	
	private final Bitmap bitmap;
	private final int requestedMaxWidth;
	private final int requestedMaxHeight;
	
	
	/**
	 * Bitmap info.
	 * @param bitmap the bitmap
	 * @param requestedMaxWidth original requested max width. A value of 0 means that the request was for the fullsized image versus a scaled version
	 * @param requestedMaxHeight original requested max height. A value of 0 means that the request was for the fullsized image versus a scaled version
	 */
	public CloudGatewayBitmapInfo(Bitmap bitmap, int requestedMaxWidth, int requestedMaxHeight) {
		this.bitmap = bitmap;
		this.requestedMaxWidth = requestedMaxWidth;
		this.requestedMaxHeight = requestedMaxHeight;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @return original requested max width. A value of 0 means that the request was for the fullsized image versus a scaled version
	 */
	public int getRequestedMaxWidth() {
		return requestedMaxWidth;
	}

	/**
	 * @return original requested max height. A value of 0 means that the request was for the fullsized image versus a scaled version
	 */
	public int getRequestedMaxHeight() {
		return requestedMaxHeight;
	}
	
}
