/*
 * Checked exception with a message and an optional cause. It extends Exception directly, so
 * handlers that catch CloudException do not catch it.
 */
package com.bridatix.cloud.onedrive.exception;

public class CloudAuthorizationException extends Exception {
   private static final long serialVersionUID = 1249404576282496863L;

    public CloudAuthorizationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CloudAuthorizationException(String detailMessage) {
        super(detailMessage);
    }
}
