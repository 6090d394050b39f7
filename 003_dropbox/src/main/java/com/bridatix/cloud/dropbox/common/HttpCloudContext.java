package com.bridatix.cloud.dropbox.common;

import com.bridatix.cloud.dropbox.exception.CloudBadRequestException;
import com.bridatix.cloud.dropbox.exception.CloudException;
import com.bridatix.cloud.dropbox.exception.CloudIOException;
import com.bridatix.cloud.dropbox.exception.CloudNotFoundException;
import com.bridatix.cloud.dropbox.exception.CloudSSLException;
import com.bridatix.cloud.dropbox.exception.CloudUnauthorizedException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Runs HTTP requests for a context and turns failures into the Cloud*Exception types; also builds
 * and encodes URLs. A host may carry its own scheme ("http://127.0.0.1:8080"); otherwise https is
 * used.
 */
public abstract class HttpCloudContext extends CloudContext {
	private static final String DEFAULT_PROTOCOL = "https";

	/**
	 * The https socket factory is looked up only for https hosts: Android's framework carries
	 * older copies of the org.apache.http.conn.ssl classes it starts from.
	 */
	private final HttpClient httpClient = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
			new DefaultHttpClientConnectionOperator(scheme -> "https".equals(scheme) ? SSLConnectionSocketFactory.getSocketFactory()
					: PlainConnectionSocketFactory.getSocketFactory(), null, null), null, -1, TimeUnit.MILLISECONDS)).build();

	public HttpCloudContext(String dateFormat) {
		super(dateFormat);
	}

	/**
	 * Sends the request. 401, 404 and 400 get their own exception types; any other status of 300
	 * or more is a CloudException. The body of a failed response is released here.
	 */
	public HttpResponse execute(HttpUriRequest req) throws CloudException {
		final HttpResponse response;
		try {
			// SSLException is caught first because it is a subclass of IOException.
			response = httpClient.execute(req);
		} catch (SSLException e) {
			throw new CloudSSLException(e);
		} catch (IOException e) {
			throw new CloudIOException(e);
		}
		int status = response.getStatusLine().getStatusCode();
		// Any 3xx status counts as a failure, including redirects that were not followed.
		if (status >= 300) {
			// The body is released before throwing, so the pooled connection can be used again.
			EntityUtils.consumeQuietly(response.getEntity());
			if (logger.error()) {
				logger.error(req.getRequestLine() + " failed: " + response.getStatusLine());
			}
			switch (status) {
			case 401:
				throw new CloudUnauthorizedException(response.getStatusLine().toString());
			case 404:
				throw new CloudNotFoundException();
			case 400:
				throw new CloudBadRequestException(req, response);
			default:
				throw new CloudException(req, response);
			}
		}
		return response;
	}

	public String buildURL(String host, String path, String[] params) {
		return buildURL(host, -1, path, params);
	}

	public String buildURL(String host, int port, String path, String[] params) {
		String protocol = DEFAULT_PROTOCOL;
		int schemeEnd = host.indexOf("://");
		if (schemeEnd >= 0) {
			protocol = host.substring(0, schemeEnd);
			host = host.substring(schemeEnd + 3);
		}
		return buildURL(protocol, host, port, path, params);
	}

	public String buildURL(String protocol, String host, int port, String path, String[] query) {
		// A null or empty query array adds no '?' to the URL.
		return buildURL(protocol, host, port, path, (query == null || query.length == 0) ? null : urlencode(query));
	}

	/**
	 * The path is percent-encoded here; the search string is taken as already encoded.
	 */
	public String buildURL(String protocol, String host, int port, String path, String search) {
		StringBuilder url = new StringBuilder(protocol).append("://").append(host);
		// A negative port adds no ":port", so the scheme's default port applies.
		if (port >= 0) {
			url.append(':').append(port);
		}
		try {
			// A path such as "/My Photos" becomes "/My%20Photos". A path that URI rejects becomes
			// an IllegalArgumentException.
			url.append(new URI(null, null, path, null).getRawPath());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		if (search != null) {
			url.append('?').append(search);
		}
		return url.toString();
	}

	/**
	 * Form-encodes flat name/value pairs, e.g. {"a","1","b","x y"} gives "a=1&b=x+y".
	 */
	public String urlencode(String[] nameValuePairs) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// A trailing name without a value is dropped. For example, {"a","1","b"} gives "a=1".
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			pairs.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));
		}
		return URLEncodedUtils.format(pairs, "UTF-8");
	}
}
