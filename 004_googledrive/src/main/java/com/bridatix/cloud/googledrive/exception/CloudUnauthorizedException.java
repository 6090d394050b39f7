/*
 * Raised for unauthorized requests; RESTCloudContext.execute catches it, calls resetSignature,
 * then rethrows it.
 */
package com.bridatix.cloud.googledrive.exception;

public class CloudUnauthorizedException extends CloudException {
	private static final long serialVersionUID = -3088429379526691394L;

	public CloudUnauthorizedException() {
		super();
	}

	public CloudUnauthorizedException(final String detailMessage) {
		super(detailMessage);
	}
}
