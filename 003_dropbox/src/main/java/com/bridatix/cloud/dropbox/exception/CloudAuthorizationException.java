/*
 * Checked authorization failure that extends Exception directly, not CloudException, so
 * CloudException handlers do not catch it.
 */
package com.bridatix.cloud.dropbox.exception;

public class CloudAuthorizationException extends Exception {
	private static final long serialVersionUID = 1249404576282496863L;

	public CloudAuthorizationException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CloudAuthorizationException(final String detailMessage) {
		super(detailMessage);
	}
}
