package com.bridatix.cloud.onedrive.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Subtypes CloudException, so callers catching CloudException also receive bad request failures.
 */
public class CloudBadRequestException extends CloudException {
    
    private static final long serialVersionUID = 8348537064119534157L;

    /**
     * Leaves request, response, message and cause all null.
     */
    public CloudBadRequestException() {
        super();
    }
    
    /**
     * Keeps the failed request and its response for callers to inspect through the inherited
     * public fields.
     */
    public CloudBadRequestException(HttpUriRequest request, HttpResponse response) {
        super(request, response);
    }
    
    /**
     * Creates a new CloudBadRequestException with the given error message
     * and the specified cause.
     *
     * @param message   An error message describing why this exception
     *                  was thrown.
     * @param cause     The underlying <code>Throwable</code> that caused this
     *                  exception to be thrown.
     */
    public CloudBadRequestException(String message, Throwable cause) {
        // Request and response stay null on this and the message-only and cause-only constructors.
        super(message, cause);
    }
    
    /**
     * Creates a new CloudBadRequestException with the given error message.
     * @param message   An error message describing why this exception
     *                  was thrown.
     */
    public CloudBadRequestException(String message) {
        super(message);
    }
    
    /**
     * Creates a new CloudBadRequestException with the specified cause.
     *
     * @param cause     The underlying <code>Throwable</code> that caused this
     *                  exception to be thrown.
     */
    public CloudBadRequestException(Throwable cause) {
        super(cause);
    }

}
