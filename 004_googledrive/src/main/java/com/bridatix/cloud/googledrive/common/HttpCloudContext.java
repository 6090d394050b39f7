package com.bridatix.cloud.googledrive.common;

import com.bridatix.cloud.googledrive.exception.CloudBadRequestException;
import com.bridatix.cloud.googledrive.exception.CloudException;
import com.bridatix.cloud.googledrive.exception.CloudIOException;
import com.bridatix.cloud.googledrive.exception.CloudNotFoundException;
import com.bridatix.cloud.googledrive.exception.CloudSSLException;
import com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A cloud context that talks HTTP: it builds the URLs and runs the requests, turning the HTTP
 * failures into the cloud exceptions.
 */
public abstract class HttpCloudContext extends CloudContext {
	/**
	 * Every URL built through the short buildURL overload uses https.
	 */
	private static final String SCHEME = "https";

	private HttpClient httpClient;

	public HttpCloudContext(String dateFormat) {
		super(dateFormat);
	}

	/**
	 * Runs the request. 401, 404 and 400 become their own exceptions, any other status from 300
	 * up a CloudException carrying the request and response.
	 */
	public HttpResponse execute(HttpUriRequest req) throws CloudException {
		HttpResponse resp;
		try {
			// SSLException is a subclass of IOException, so its catch has to stay first or TLS
			// failures would surface as CloudIOException.
			resp = getHttpClient().execute(req);
		} catch (SSLException e) {
			throw new CloudSSLException(e);
		} catch (IOException e) {
			throw new CloudIOException(e);
		}

		int statusCode = resp.getStatusLine().getStatusCode();
		if (statusCode == 401) {
			// Consuming the body lets the pooled connection be reused before the exception is
			// thrown.
			EntityUtils.consumeQuietly(resp.getEntity());
			throw new CloudUnauthorizedException(resp.getStatusLine().toString());
		} else if (statusCode == 404) {
			EntityUtils.consumeQuietly(resp.getEntity());
			throw new CloudNotFoundException();
		} else if (statusCode == 400) {
			throw new CloudBadRequestException(req, resp);
		} else if (statusCode >= 300) {
			throw new CloudException(req, resp);
		}
		// Statuses below 300 come back unread, and the caller is left to consume the entity.
		return resp;
	}

	/**
	 * Synchronized so that concurrent first calls share one client instead of each creating its
	 * own.
	 */
	private synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.createDefault();
		}
		return httpClient;
	}

	/**
	 * A port of -1 leaves the scheme's default port.
	 */
	protected String buildURL(String host, int port, String path, String[] params) {
		return buildURL(SCHEME, host, port, path, params);
	}

	public String buildURL(String scheme, String host, int port, String path, String[] queryParameters) {
		String query = null;
		// Null or empty parameters give a URL with no query part.
		if ((queryParameters != null) && (queryParameters.length > 0)) {
			query = urlencode(queryParameters);
		}
		return buildURL(scheme, host, port, path, query);
	}

	/**
	 * The path is quoted where it must be; the query is taken as already encoded.
	 */
	protected String buildURL(String scheme, String host, int port, String path, String query) {
		try {
			// The multi-argument URI constructor quotes illegal path characters, and toASCIIString
			// percent-encodes non-ASCII ones, so "/a b" becomes "/a%20b". With a host given, a
			// non-empty path must start with "/", or this throws IllegalArgumentException.
			String url = new URI(scheme, null, host, port, path, null, null).toASCIIString();
			if (query != null && query.length() > 0) {
				url += "?" + query;
			}
			return url;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Form-encodes flat name, value pairs; a pair whose value is null is left out.
	 */
	protected String urlencode(String[] nameValuePairs) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// The i + 1 bound drops a trailing unpaired name, so {"q", "x", "n", null, "z"} gives
		// "q=x".
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (nameValuePairs[i + 1] != null) {
				pairs.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));
			}
		}
		// Form encoding writes a space as "+", not "%20".
		return URLEncodedUtils.format(pairs, "UTF-8");
	}
}
