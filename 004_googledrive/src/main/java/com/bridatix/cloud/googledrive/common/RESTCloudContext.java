package com.bridatix.cloud.googledrive.common;

import com.bridatix.asp.common.io.util.ProgressUpdatingFileEntity;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.googledrive.exception.CloudException;
import com.bridatix.cloud.googledrive.exception.CloudPartialFileException;
import com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException;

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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

/*
 * This is a RESTfull implementation of the HttpCloudContext.
 * 
 * The RESTRequest methods provide a generic framework for basic RESTfull
 * requests and can be used as is or overriden for more specialized calls.
 */
public abstract class RESTCloudContext extends HttpCloudContext {
	/**
	 * The date format is handed unchanged to the base context.
	 */
	public RESTCloudContext(final String dateFormat) {
		super(dateFormat);
	}

	@Override
	public void reset() {
		super.reset();
	}

	/*------------------------------ REST request helpers ------------------------------*/

	/**
	 * Performs a HTTP POST with a multipart file body. This method is to be
	 * used for performing file upload functions and appropriate methods should
	 * be used for straight file downloads.
	 * 
	 * @param host
	 * @param path
	 * @param params
	 * @param file
	 * @param fileContentType
	 * @throws CloudException
	 */
	public RequestAndResponse RESTRequestMultiPart(final String host, final String path, final String[] params,
			final File file, final String fileContentType, final StreamProgressListener progressReporter)
			throws CloudException {
		// Browser-compatible mode writes part headers the way a web form upload does.
		final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The part is always labelled application/octet-stream; fileContentType is not passed to
		// the body.
		final ProgressUpdatingFileBody fileBody = new ProgressUpdatingFileBody(file, "application/octet-stream",
				progressReporter);

		entity.addPart("file", fileBody);

		// The upload goes out as a POST with the multipart entity, so params end up in the URL.
		RequestAndResponse rr = RESTRequest(RequestMethod.POST, host, path, params, entity);
		// Compare the declared length with the bytes the body actually wrote to detect a cut-off
		// upload.
		final long fileSize = fileBody.getContentLength();
		final long fileSent = fileBody.getTotalBytesTransferred();

		// Throw an exception if the file wasn't completely sent
		if (fileSent != fileSize) {
			// Request and response details are logged only when debug logging is on; the exception
			// is thrown either way.
			if (logger.debug()) {
				logger.debug("***** only " + fileSent + " of " + fileSize + " byte(s) were transferred!!!");

				HttpRequestBase request = rr.request;
				logger.debug("request: " + request.getRequestLine().toString());

				for (final Header header : request.getAllHeaders()) {
					logger.debug("header: " + header.toString());
				}

				HttpResponse response = rr.response;
				logger.debug("response: " + response.getStatusLine().toString());

				for (final Header header : response.getAllHeaders()) {
					logger.debug("header: " + header.toString());
				}
			}

			// The caller gets the count of bytes sent, for example 4096 of 10000, so it can decide
			// how to resume.
			throw new CloudPartialFileException(fileSent);
		}

		return rr;
	}

	/**
	 * Convenience method that supplies the port number for the
	 * {@code RESTRequest(RequestMethod, String, int, String, String[], File, String, StreamProgressListener)}
	 * method.
	 */
	public RequestAndResponse RESTRequest(final String host, final String path, final String[] params,
			final File file, final String fileContentType, final StreamProgressListener progressReporter)
			throws CloudException {
		// A port of -1 means no explicit port in the URL; this overload always uses PUT.
		return RESTRequest(RequestMethod.PUT, host, -1, path, params, file, fileContentType, progressReporter);
	}

	/**
	 * Convenience method that supplies the port number for the
	 * {@code RESTRequest(RequestMethod, String, int, String, String[], File, long, StreamProgressListener)}
	 * method.
	 */
	public RequestAndResponse RESTRequest(final String host, final String path, final String[] params,
			final File file, final long offset, final StreamProgressListener progressReporter) throws CloudException {
		// Chunked PUT starting at offset, with no explicit port.
		return RESTRequest(RequestMethod.PUT, host, -1, path, params, file, offset, progressReporter);
	}

	/**
	 * Convenience method that supplies the port number for the
	 * {@code RESTRequest(RequestMethod, String, int, String, String[], File, String, StreamProgressListener)}
	 * method.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final String path,
			final String[] params, final File file, final String fileContentType,
			final StreamProgressListener progressReporter) throws CloudException {
		// Passes -1 so the URL carries no explicit port.
		return RESTRequest(method, host, -1, path, params, file, fileContentType, progressReporter);
	}

	/**
	 * Performs a file transfer using the provided HTTP method.
	 * 
	 * @param method
	 * @param host
	 * @param port
	 * @param path
	 * @param params
	 * @param file
	 * @param fileContentType
	 * @param progressReporter
	 * @throws CloudException
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
			final String path, final String[] params, final File file, final String fileContentType,
			final StreamProgressListener progressReporter) throws CloudException {
		// The entity counts bytes as they are written so a short transfer can be detected after
		// execution.
		final ProgressUpdatingFileEntity fileEntity = new ProgressUpdatingFileEntity(file, fileContentType,
				progressReporter);

		RequestAndResponse rr = RESTRequest(method, host, port, path, params, fileEntity);
		// Both values are read after the request completes, when the entity has finished writing.
		final long fileSize = fileEntity.getContentLength();
		final long fileSent = fileEntity.getTotalBytesTransferred();

		// Throw an exception if the file wasn't completely sent
		if (fileSent != fileSize) {
			if (logger.debug()) {
				logger.debug("***** only " + fileSent + " of " + fileSize + " byte(s) were transferred!!!");

				HttpRequestBase request = rr.request;
				logger.debug("request: " + request.getRequestLine().toString());

				for (final Header header : request.getAllHeaders()) {
					logger.debug("header: " + header.toString());
				}

				HttpResponse response = rr.response;
				logger.debug("response: " + response.getStatusLine().toString());

				for (final Header header : response.getAllHeaders()) {
					logger.debug("header: " + header.toString());
				}
			}

			throw new CloudPartialFileException(fileSent);
		}

		return rr;
	}

	/**
	 * Performs a file transfer using the provided HTTP method, starting at the
	 * given offset in the file.
	 * 
	 * @param method
	 * @param host
	 * @param port
	 * @param path
	 * @param params
	 * @param file
	 * @param offset
	 *            the position in the file at which the transfer starts
	 * @param progressReporter
	 * @throws CloudException
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
			final String path, final String[] params, final File file, final long offset,
			final StreamProgressListener progressReporter) throws CloudException {
		// The chunked entity starts reading the file at offset, so its content length is the
		// remainder from there.
		ProgressUpdatingChunkedEntity fileEntity = new ProgressUpdatingChunkedEntity(file, offset, progressReporter);

		RequestAndResponse rr = RESTRequest(method, host, port, path, params, fileEntity);
		// With offset 1000 on a 5000-byte file, a full send means 4000 bytes transferred.
		final long fileSize = fileEntity.getContentLength();
		final long fileSent = fileEntity.getTotalBytesTransferred();

		// Throw an exception if the file wasn't completely sent
		if (fileSent != fileSize) {
			if (logger.debug()) {
				logger.debug("***** only " + fileSent + " of " + fileSize + " byte(s) were transferred!!!");

				HttpRequestBase request = rr.request;

				logger.debug("request: " + request.getRequestLine().toString());

				for (final Header header : request.getAllHeaders()) {
					logger.debug("header: " + header.toString());
				}

				HttpResponse response = rr.response;
				logger.debug("response: " + response.getStatusLine().toString());

				for (final Header header : response.getAllHeaders()) {
					logger.debug("header: " + header.toString());
				}
			}

			throw new CloudPartialFileException(fileSent);
		}

		return rr;
	}

	/**
	 * Convenience method that supplies the port number and a {@code null}
	 * request entity for the
	 * {@code RESTRequest(RequestMethod, String, int, String, String[], HttpEntity)}
	 * method.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final String path,
			final String[] params) throws CloudException {
		// The cast picks the HttpEntity overload over the File ones when passing null.
		return RESTRequest(method, host, -1, path, params, (HttpEntity) null);
	}

	/**
	 * Sends the given entity with no explicit port.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final String path,
			final String[] params, final HttpEntity requestEntity) throws CloudException {
		return RESTRequest(method, host, -1, path, params, requestEntity);
	}

	/**
	 * Convenience method that supplies a {@code null} request entity for the
	 * {@code RESTRequest(RequestMethod, String, int, String, String[], HttpEntity)}
	 * method.
	 * 
	 * @param method
	 * @param host
	 * @param port
	 * @param path
	 * @param params
	 * @throws CloudException
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
			final String path, final String[] params) throws CloudException {
		// The cast to HttpEntity resolves an otherwise ambiguous null argument.
		return RESTRequest(method, host, port, path, params, (HttpEntity) null);
	}

	/**
	 * Performs a HTTP request using the provided method. For a POST without a
	 * request entity the parameters are sent as a form body; otherwise they are
	 * added to the URL.
	 */
	public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
			final String path, final String[] params, final HttpEntity requestEntity) throws CloudException {
		HttpRequestBase request;

		// GET, DELETE and PUT always put params in the query string; only POST can move them into
		// the body.
		if (method == RequestMethod.GET) {
			final String url = buildURL(host, port, path, params);
			request = new HttpGet(url);
		} else if (method == RequestMethod.DELETE) {
			final String url = buildURL(host, port, path, params);
			request = new HttpDelete(url);
		} else if (method == RequestMethod.PUT) {
			final String url = buildURL(host, port, path, params);
			final HttpPut put = new HttpPut(url);
			put.setEntity(requestEntity);
			request = put;
		} else if (requestEntity == null) {
			final String url = buildURL(host, port, path, null);
			final HttpPost post = new HttpPost(url);

			// build the form parameters
			if ((params != null) && (params.length >= 2)) {
				// Params are flat name, value pairs; an odd count has a name without a value.
				if ((params.length % 2) != 0) {
					throw new IllegalArgumentException("Params must have an even number of elements.");
				}

				final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				for (int idx = 0; idx < params.length; idx += 2) {
					// Pairs whose value is null are dropped instead of being sent as empty fields.
					if (params[idx + 1] != null) {
						nvps.add(new BasicNameValuePair(params[idx], params[idx + 1]));
					}
				}

				try {
					// UTF-8 is always supported by the JVM, so the catch should not trigger in
					// practice.
					post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new CloudException(e);
				}
			}

			request = post;
		} else {
			// When the POST already has an entity, params can only travel in the URL.
			final String url = buildURL(host, port, path, params);
			final HttpPost post = new HttpPost(url);
			post.setEntity(requestEntity);
			// Expect: 100-continue lets the server reject the request before the body is streamed.
			post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
			request = post;
		}

		final HttpResponse resp = execute(request);

		// The request is returned with the response so callers can inspect headers, as the
		// partial-transfer logging does.
		return new RequestAndResponse(request, resp);
	}

	@Override
	public HttpResponse execute(final HttpUriRequest req) throws CloudException {
		// Signing comes right before execution so every request path gets it.
		try {
			// Sign the request before execution
			sign(req);

			// Execute the request
			return super.execute(req);
		} catch (final CloudUnauthorizedException e) {
			// If the request was unauthorized, reset the signature
			resetSignature();
			// The signature is cleared before rethrowing so the next request is signed afresh; the
			// caller still sees the failure.
			throw e;
		}
	}

	/*------------------------------ Signature(s) ------------------------------*/

	/**
	 * Optionally signs the request. This method is called just prior to the
	 * request being executed thereby permitting any final tweaks to the
	 * request.
	 * 
	 * @param req
	 */
	public void sign(final HttpUriRequest req) {
		// The default does nothing; subclasses override it to add authentication.
		return;
	}

	/**
	 * Destroys any signatures obtained for use in the {@code sign} method.
	 * 
	 * This method is called if a
	 * {@link com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException}
	 * is thrown while executing a request in the {@code execute} method.
	 */
	public abstract void resetSignature();
}
