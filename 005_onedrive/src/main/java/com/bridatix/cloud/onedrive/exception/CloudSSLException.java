/*
 * Narrows CloudIOException to SSLException causes, so handlers catching CloudIOException or
 * CloudException also catch SSL failures.
 */
package com.bridatix.cloud.onedrive.exception;

import javax.net.ssl.SSLException;

public class CloudSSLException extends CloudIOException {

    private static final long serialVersionUID = -3865114154221135137L;

    public CloudSSLException(SSLException e) {
        super(e);
    }

}
