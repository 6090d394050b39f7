/*
 * Signals rejected authorization. RESTCloudContext.execute catches it, resets the signature, and
 * rethrows it.
 */
package com.bridatix.cloud.dropbox.exception;

public class CloudUnauthorizedException extends CloudException {
	private static final long serialVersionUID = -3088429379526691394L;

	public CloudUnauthorizedException() {
		super();
	}

	public CloudUnauthorizedException(final String detailMessage) {
		super(detailMessage);
	}
}
