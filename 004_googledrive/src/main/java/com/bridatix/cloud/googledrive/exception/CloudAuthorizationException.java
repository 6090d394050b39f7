/*
 * Checked exception for authorization failures; it extends Exception directly, so handlers that
 * catch CloudException do not catch it.
 */
package com.bridatix.cloud.googledrive.exception;

/**
 * An authorization exception
 */
public class CloudAuthorizationException extends Exception {

	private static final long	serialVersionUID	= 1249404576282496863L;

	public CloudAuthorizationException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CloudAuthorizationException(final String detailMessage) {
		super(detailMessage);
	}
}
