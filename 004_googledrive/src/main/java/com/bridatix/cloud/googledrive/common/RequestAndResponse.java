package com.bridatix.cloud.googledrive.common;

import com.bridatix.cloud.googledrive.exception.CloudException;
import com.bridatix.cloud.googledrive.exception.CloudIOException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * A request together with the response that it got, so that callers can read both.
 */
public class RequestAndResponse {
	/**
	 * The request that was sent, kept so callers can read its URI or headers next to the response.
	 */
	public final HttpRequestBase request;
	public final HttpResponse response;

	public RequestAndResponse(HttpRequestBase request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * The response body as text, or null when the response has none.
	 */
	public String getResponseContent() throws CloudException {
		// A response without a body, such as one for a HEAD request, has no entity.
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return null;
		}
		try {
			// UTF-8 applies only when the response declares no charset of its own. An I/O error
			// while reading surfaces as a CloudIOException.
			return EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			throw new CloudIOException(e);
		}
	}

	/**
	 * Releases the connection that the response body holds.
	 */
	public void consumeResponse() {
		// Does nothing when there is no entity, and ignores I/O errors while draining the body.
		EntityUtils.consumeQuietly(response.getEntity());
	}
}
