package com.bridatix.cloud.dropbox.common;

import com.bridatix.cloud.dropbox.exception.CloudException;
import com.bridatix.cloud.dropbox.exception.CloudIOException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * A request that has been sent, together with the response it got.
 */
public class RequestAndResponse {
	public final HttpRequestBase request;
	public final HttpResponse response;

	public RequestAndResponse(HttpRequestBase request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Reads the whole body as text; null when the response has no body.
	 */
	public String getResponseContent() throws CloudException {
		try {
			// UTF-8 applies only when the response's content type names no charset.
			return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new CloudIOException(e);
		}
	}

	/**
	 * Releases the body, so the connection can be used again.
	 */
	public void consumeResponse() {
		// A null entity or an IOException while draining is ignored.
		EntityUtils.consumeQuietly(response.getEntity());
	}
}
