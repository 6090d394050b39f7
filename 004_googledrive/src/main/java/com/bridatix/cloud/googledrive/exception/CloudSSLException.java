package com.bridatix.cloud.googledrive.exception;

import javax.net.ssl.SSLException;

/**
 * Wraps an SSLException in a CloudIOException subclass
 */
public class CloudSSLException extends CloudIOException {
	private static final long serialVersionUID = -3865114154221135137L;

	/**
	 * Being a CloudIOException, it is also caught by handlers for that type.
	 */
	public CloudSSLException(final SSLException ex) {
		super(ex);
	}
}
