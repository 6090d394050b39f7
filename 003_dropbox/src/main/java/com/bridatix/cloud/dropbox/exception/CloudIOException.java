/*
 * Turns an IOException, or a plain message, into a CloudException so I/O failures share one
 * checked type.
 */
package com.bridatix.cloud.dropbox.exception;

import java.io.IOException;

public class CloudIOException extends CloudException {
	private static final long serialVersionUID = 5683663163587786926L;

	public CloudIOException(final IOException cause) {
		super(cause);
	}

	public CloudIOException(final String detailMessage) {
		super(detailMessage);
	}
}
