/*
 * Reports an incomplete transfer and keeps the byte count it reached; no message, cause, request
 * or response is set.
 */
package com.bridatix.cloud.onedrive.exception;

public class CloudPartialFileException extends CloudException {
    private static final long serialVersionUID = 2578370881282174818L;

    public final long bytesTransferred;

    public CloudPartialFileException(long bytesTransferred) {
        super();
        this.bytesTransferred = bytesTransferred;
    }

}
