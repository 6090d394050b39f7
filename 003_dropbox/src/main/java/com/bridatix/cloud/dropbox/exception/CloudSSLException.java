/*
 * CloudIOException for SSL failures, accepting only an SSLException, which is itself an
 * IOException, as its cause.
 */
package com.bridatix.cloud.dropbox.exception;

import javax.net.ssl.SSLException;

public class CloudSSLException extends CloudIOException {
	private static final long serialVersionUID = -3865114154221135137L;

	public CloudSSLException(final SSLException cause) {
		super(cause);
	}
}
