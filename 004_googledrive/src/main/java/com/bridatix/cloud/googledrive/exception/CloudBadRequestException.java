/*
 * CloudException subtype for bad-request failures; each constructor passes straight to the
 * matching CloudException constructor.
 */
package com.bridatix.cloud.googledrive.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudBadRequestException extends CloudException {

	private static final long	serialVersionUID	= 8348537064119534157L;

	public CloudBadRequestException() {
		super();
	}

	/**
	 * Keeps the failed request and response in the public CloudException fields so a handler can
	 * read the status line and headers.
	 */
	public CloudBadRequestException(HttpUriRequest request, HttpResponse response) {
		super(request, response);
	}

	public CloudBadRequestException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CloudBadRequestException(String detailMessage) {
		super(detailMessage);
	}

	public CloudBadRequestException(Throwable throwable) {
		super(throwable);
	}

}
