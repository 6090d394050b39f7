/*
 * Base checked exception for cloud failures; it may carry the HTTP request and response that led
 * to it.
 */
package com.bridatix.cloud.googledrive.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/*
 * General exception base class for Cloud errors; it can hold the related
 * http request and response.
 */
public class CloudException extends Exception {
	private static final long serialVersionUID = 7364165275206332134L;

	/**
	 * Public and mutable; both stay null unless the request/response constructor is used, which
	 * also leaves the message and cause null.
	 */
	public HttpUriRequest request;
	public HttpResponse response;

	public CloudException(final HttpUriRequest request, final HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Protected so that only subclasses can create one with no message, cause or HTTP details.
	 */
	protected CloudException() {
		super();
	}

	public CloudException(final String detailMessage) {
		super(detailMessage);
	}

	public CloudException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CloudException(final Throwable throwable) {
		super(throwable);
	}
}
