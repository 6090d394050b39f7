/*
 * Carries an I/O failure as a CloudException, either wrapping the IOException as its cause or
 * holding only a message.
 */
package com.bridatix.cloud.onedrive.exception;

import java.io.IOException;

public class CloudIOException extends CloudException {

    private static final long serialVersionUID = 5683663163587786926L;

    public CloudIOException(IOException e) {
        super(e);
    }

    public CloudIOException(String string) {
        super(string);
    }

}
