package com.bridatix.cloud.onedrive.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Checked base type for these cloud failures; subclasses add meaning by their type alone.
 */
public class CloudException extends Exception {

    private static final long serialVersionUID = 7364165275206332134L;
    /**
     * Public and mutable; null unless built with the request and response constructor.
     */
    public HttpUriRequest request;
    public HttpResponse response;

    /**
     * Sets no message and no cause, so getMessage returns null and the failure is described only
     * by the stored request and response.
     */
    public CloudException(HttpUriRequest request, HttpResponse response) {
        this.request = request;
        this.response = response;
    }
    
    /**
     * Protected so only subclasses can build an instance with no message, cause or HTTP data.
     */
    protected CloudException() {
    }

    /**
     * Creates a new CloudException with the given error message and the
     * specified cause.
     *
     * @param message   An error message describing why this exception
     *                  was thrown.
     * @param cause     The underlying <code>Throwable</code> that caused this
     *                  exception to be thrown.
     */
    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new CloudException with the given error message.
     * @param message   An error message describing why this exception
     *                  was thrown.
     */
    public CloudException(String message) {
        super(message);
    }

    /**
     * Creates a new CloudException with the specified cause.
     *
     * @param cause     The underlying <code>Throwable</code> that caused this
     *                  exception to be thrown.
     */
    public CloudException(Throwable cause) {
        super(cause);
    }

}
