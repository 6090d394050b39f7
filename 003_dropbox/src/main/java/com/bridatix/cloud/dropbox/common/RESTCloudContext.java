/*
 * Builds HTTP requests for a REST service and runs them through the inherited executor. The upload
 * overloads wrap a local file in a progress-reporting entity and call down to the central
 * RESTRequest, which picks GET, DELETE, PUT or POST. After the call they compare the bytes the
 * entity reports sent with its content length, and throw CloudPartialFileException when the two
 * differ. Every request passes through execute, which calls sign first, and a subclass must
 * implement resetSignature, which runs when the server answers unauthorized. Each call returns the
 * request paired with its response.
 */
package com.bridatix.cloud.dropbox.common;

import com.bridatix.asp.common.io.util.ProgressUpdatingFileEntity;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.dropbox.exception.CloudException;
import com.bridatix.cloud.dropbox.exception.CloudPartialFileException;
import com.bridatix.cloud.dropbox.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

/**
 * <p>Base class for context implementations operating on REST protocols.
 * 
 */
public abstract class RESTCloudContext extends HttpCloudContext {

	public RESTCloudContext(final String dateFormat) {
		super(dateFormat);
	}

	@Override
	public void reset() {
		super.reset();
	}

	/**
	 * Sends the file as a single part named "file" in a browser-compatible multipart body. The
	 * part is always typed application/octet-stream and always sent as POST, and because an entity
	 * is present the central method puts params in the URL query.
	 */
	public RequestAndResponse RESTRequestMultiPart(final String authority, final String path, final String[] params, final File file, final String mimeType, final StreamProgressListener listener) throws CloudException {
		final MultipartEntity microEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		ProgressUpdatingFileBody fileEntity = new ProgressUpdatingFileBody(file, "application/octet-stream", listener);
		microEntity.addPart("file", fileEntity);

		final RequestAndResponse resp = RESTRequest(RequestMethod.POST, authority, path, params, microEntity);
		// The check uses the file part, not the whole multipart entity. For example, a 1000-byte
		// file with 600 bytes counted as sent raises CloudPartialFileException(600).
		long total = fileEntity.getContentLength();
		long transferred = fileEntity.getTotalBytesTransferred();
		if (transferred != total) {
			// The request and response lines and headers are dumped only when the logger's debug
			// check passes. The exception below is thrown either way, even though a response was
			// received.
			if (logger.debug()) {
				logger.debug("***** only " + transferred + " of " + total + " byte(s) were transferred!!!");
				{
					final HttpRequestBase httpRequest = resp.request;
					logger.debug("request: " + httpRequest.getRequestLine().toString());
					for (final Header header : httpRequest.getAllHeaders()) {
						logger.debug("header: " + header.toString());
					}
				}
				{
					final HttpResponse httpResponse = resp.response;
					logger.debug("response: " + httpResponse.getStatusLine().toString());
					for (final Header header : httpResponse.getAllHeaders()) {
						logger.debug("header: " + header.toString());
					}
				}
			}
			throw new CloudPartialFileException(transferred);
		}
		return resp;

	}
	
	/**
	 * PUT upload of the whole file with port -1.
	 */
	public RequestAndResponse RESTRequest(final String authority, final String path, final String[] params, final File file, final String mimeType, final StreamProgressListener listener) throws CloudException {
		return RESTRequest(RequestMethod.PUT, authority, -1, path, params, file, mimeType, listener);
	}

	/**
	 * PUT upload that starts at a byte offset, using the chunked entity.
	 */
	public RequestAndResponse RESTRequest(final String authority, final String path, final String[] params, final File file, final long offset, final StreamProgressListener listener)
			throws CloudException {
		return RESTRequest(RequestMethod.PUT, authority, -1, path, params, file, offset, listener);
	}

	/**
	 * Whole-file upload with a method chosen by the caller and port -1.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod requestMethod, final String authority, final String path, final String[] params, final File file, final String mimeType,
			final StreamProgressListener listener) throws CloudException {
		return RESTRequest(requestMethod, authority, -1, path, params, file, mimeType, listener);
	}

	/**
	 * Streams the whole file as the request body with the given MIME type, then checks that all of
	 * it was sent. A shortfall throws CloudPartialFileException carrying the count actually sent.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod requestMethod, final String authority, final int port, final String path, final String[] params, final File file, final String mimeType,
			final StreamProgressListener listener) throws CloudException {
		ProgressUpdatingFileEntity entity = new ProgressUpdatingFileEntity(file, mimeType, listener);

		final RequestAndResponse resp = RESTRequest(requestMethod, authority, port, path, params, entity);
		long total = entity.getContentLength();
		long transferred = entity.getTotalBytesTransferred();
		if (transferred != total) {
			// Same diagnostic dump as the multipart variant.
			if (logger.debug()) {
				logger.debug("***** only " + transferred + " of " + total + " byte(s) were transferred!!!");
				{
					final HttpRequestBase httpRequest = resp.request;
					logger.debug("request: " + httpRequest.getRequestLine().toString());
					for (final Header header : httpRequest.getAllHeaders()) {
						logger.debug("header: " + header.toString());
					}
				}
				{
					final HttpResponse httpResponse = resp.response;
					logger.debug("response: " + httpResponse.getStatusLine().toString());
					for (final Header header : httpResponse.getAllHeaders()) {
						logger.debug("header: " + header.toString());
					}
				}
			}
			throw new CloudPartialFileException(transferred);
		}
		return resp;
	}
	
	/**
	 * Like the whole-file variant, but the entity reads from the given offset. The completeness
	 * check compares against whatever length that entity reports.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod requestMethod, final String authority, final int port, final String path, final String[] params, final File file, final long offset,
			final StreamProgressListener listener) throws CloudException {
		ProgressUpdatingChunkedEntity entity = new ProgressUpdatingChunkedEntity(file, offset, listener);

		final RequestAndResponse resp = RESTRequest(requestMethod, authority, port, path, params, entity);
		long total = entity.getContentLength();
		long transferred = entity.getTotalBytesTransferred();
		
		if (transferred != total) {
			if (logger.debug()) {
				logger.debug("***** only " + transferred + " of " + total + " byte(s) were transferred!!!");
				{
					final HttpRequestBase httpRequest = resp.request;
					logger.debug("request: " + httpRequest.getRequestLine().toString());
					for (final Header header : httpRequest.getAllHeaders()) {
						logger.debug("header: " + header.toString());
					}
				}
				{
					final HttpResponse httpResponse = resp.response;
					logger.debug("response: " + httpResponse.getStatusLine().toString());
					for (final Header header : httpResponse.getAllHeaders()) {
						logger.debug("header: " + header.toString());
					}
				}
			}
			throw new CloudPartialFileException(transferred);
		}
		return resp;
	}

	
	/**
	 * Request without a body at port -1. For POST this sends params as a form body.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String authority, final String path, final String[] params) throws CloudException {
		return RESTRequest(method, authority, -1, path, params, null);
	}

	public RequestAndResponse RESTRequest(final RequestMethod method, final String authority, final String path, final String[] params, final HttpEntity entity) throws CloudException {
		return RESTRequest(method, authority, -1, path, params, entity);
	}

	public RequestAndResponse RESTRequest(final RequestMethod method, final String authority, final int port, final String path, final String[] params) throws CloudException {
		return RESTRequest(method, authority, port, path, params, null);
	}

	/**
	 * Chooses the request shape from the method. GET and DELETE carry params only in the URL and
	 * ignore entity. PUT puts params in the URL and attaches entity, which may be null. Any other
	 * method is handled as POST.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String authority, final int port, final String path, final String[] params, final HttpEntity entity) throws CloudException {
		final HttpRequestBase httpRequest;
		if (method == RequestMethod.GET) {
			final String url = buildURL(authority, port, path, params);
			httpRequest = new HttpGet(url);
		} else if (method == RequestMethod.DELETE) {
			final String url = buildURL(authority, port, path, params);
			httpRequest = new HttpDelete(url);
		} else if (method == RequestMethod.PUT) {
			final String url = buildURL(authority, port, path, params);
			final HttpPut put = new HttpPut(url);
			put.setEntity(entity);
			httpRequest = put;
		} else if (entity == null) {
			final String url = buildURL(authority, port, path, null);
			final HttpPost post = new HttpPost(url);
			// params is a flat key, value, key, value array. With fewer than two elements the POST
			// has no body and parity is not checked, so a one-element array is accepted and
			// ignored.
			if ((params != null) && (params.length >= 2)) {
				if ((params.length % 2) != 0) {
					throw new IllegalArgumentException("Params must have an even number of elements.");
				}
				final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (int i = 0; i < params.length; i += 2) {
					// Pairs whose value is null are dropped, so {"a","1","b",null} yields the body
					// a=1.
					if (params[i + 1] != null) {
						nvps.add(new BasicNameValuePair(params[i], params[i + 1]));
					}
				}
				try {
					post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				} catch (final UnsupportedEncodingException e) {
					throw new CloudException(e);
				}
			}
			httpRequest = post;
		} else {
			// With an entity, params go into the URL query and the entity becomes the body.
			final String url = buildURL(authority, port, path, params);

			final HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			// Expect: 100-continue lets the server refuse the request before a large body is
			// streamed.
			post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
			httpRequest = post;
		}
		// Going through this class's execute means the request is signed before it is sent.
		final HttpResponse httpResponse = execute(httpRequest);
		return new RequestAndResponse(httpRequest, httpResponse);
	}

	/**
	 * Signs each request just before it is sent. On CloudUnauthorizedException it runs the
	 * subclass's resetSignature and rethrows the same exception, while other CloudExceptions pass
	 * through untouched.
	 */
	@Override
	public HttpResponse execute(final HttpUriRequest req) throws CloudException {
		try {
			sign(req);
			return super.execute(req);
		} catch (CloudUnauthorizedException e) {
			resetSignature();
			throw e;
		}
	}

	/**
	 * Does nothing by default. Override it to add authentication to the request before it is sent.
	 */
	public void sign(final HttpUriRequest req) {
	}

	/**
	 * Called after the server rejects a request as unauthorized. Implementations decide what
	 * signing state to discard.
	 */
	public abstract void resetSignature();
}
