/*
 * CloudIOException subtype that accepts only an SSLException as its cause, so handlers for
 * CloudIOException also catch it.
 */
package com.bridatix.cloud.alibaba.exception;

import javax.net.ssl.SSLException;

public class CloudSSLException extends CloudIOException {

    private static final long serialVersionUID = -3865114154221135137L;

    public CloudSSLException(SSLException cause) {
        super(cause);
    }

}
