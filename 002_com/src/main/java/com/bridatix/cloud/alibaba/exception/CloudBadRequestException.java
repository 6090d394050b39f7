/*
 * Checked CloudException subtype for bad requests. Each constructor passes its arguments straight
 * to the matching CloudException constructor, so an instance can carry either the HTTP request and
 * response or a message and cause.
 */
package com.bridatix.cloud.alibaba.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudBadRequestException extends CloudException {
	
	private static final long serialVersionUID = 8348537064119534157L;

	public CloudBadRequestException() {
		super();
	}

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
