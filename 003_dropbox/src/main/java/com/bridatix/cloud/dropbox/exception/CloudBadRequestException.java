/*
 * CloudException for rejected requests, with constructors that mirror the base class. The
 * request/response form keeps both HTTP objects on the exception, where callers can inspect them
 * after catching it.
 */
package com.bridatix.cloud.dropbox.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudBadRequestException extends CloudException {
	private static final long serialVersionUID = 8348537064119534157L;

	public CloudBadRequestException() {
		super();
	}

	public CloudBadRequestException(final HttpUriRequest request, final HttpResponse response) {
		super(request, response);
	}

	public CloudBadRequestException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CloudBadRequestException(final String detailMessage) {
		super(detailMessage);
	}

	public CloudBadRequestException(final Throwable throwable) {
		super(throwable);
	}
}
