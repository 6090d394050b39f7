/*
 * Checked exception for authorization failures. It extends Exception directly, not CloudException,
 * so handlers that catch CloudException do not catch it.
 */
package com.bridatix.cloud.alibaba.exception;

public class CloudAuthorizationException extends Exception {
    private static final long serialVersionUID = 1249404576282496863L;

    public CloudAuthorizationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CloudAuthorizationException(String detailMessage) {
        super(detailMessage);
    }
}
