/*
 * Root checked exception for cloud operations. It optionally carries the HTTP request and response
 * that caused it, and its other constructors take a message and/or a cause.
 */
package com.bridatix.cloud.dropbox.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudException extends Exception {
	private static final long serialVersionUID = 7364165275206332134L;

	/**
	 * Set only by the request/response constructor, and null after any other constructor.
	 */
	public HttpUriRequest request;
	public HttpResponse response;

	public CloudException(final HttpUriRequest request, final HttpResponse response) {
		this.request = request;
		this.response = response;
	}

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
