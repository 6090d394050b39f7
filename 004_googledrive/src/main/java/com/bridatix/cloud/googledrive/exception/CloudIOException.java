/*
 * CloudException subtype for I/O failures, either wrapping an IOException as its cause or holding
 * only a message.
 */
package com.bridatix.cloud.googledrive.exception;

import java.io.IOException;

/**
 * Wraps an IOException in a CloudException subclass
 */
public class CloudIOException extends CloudException {
	private static final long serialVersionUID = 5683663163587786926L;

	public CloudIOException(final IOException ex) {
		super(ex);
	}

	public CloudIOException(final String detailMessage) {
		super(detailMessage);
	}
}
