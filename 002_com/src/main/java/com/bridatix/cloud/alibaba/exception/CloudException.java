/*
 * Base checked exception for the cloud client. It can hold the failing HTTP request and response
 * in public, mutable fields, or a message and cause like any Exception.
 */
package com.bridatix.cloud.alibaba.exception;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudException extends Exception {
	
	private static final long serialVersionUID = 7364165275206332134L;

	public HttpUriRequest request;
	
	public HttpResponse response;
	
	/**
	 * Sets only request and response and leaves message and cause null. The other constructors
	 * leave both fields null.
	 */
	public CloudException(HttpUriRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Protected, so only subclasses can create an instance that holds no message, cause, request
	 * or response.
	 */
	protected CloudException() {
		super();
	}

	public CloudException(String detailedMessage) {
		super(detailedMessage);
	}
	
	public CloudException(String detailedMessage, Throwable throwable) {
		super(detailedMessage, throwable);
	}
	
	public CloudException(Throwable throwable) {
		super(throwable);
	}
	
}
