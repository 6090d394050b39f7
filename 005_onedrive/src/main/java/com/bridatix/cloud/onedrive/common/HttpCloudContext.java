package com.bridatix.cloud.onedrive.common;

import com.bridatix.cloud.onedrive.exception.CloudBadRequestException;
import com.bridatix.cloud.onedrive.exception.CloudException;
import com.bridatix.cloud.onedrive.exception.CloudIOException;
import com.bridatix.cloud.onedrive.exception.CloudNotFoundException;
import com.bridatix.cloud.onedrive.exception.CloudSSLException;
import com.bridatix.cloud.onedrive.exception.CloudUnauthorizedException;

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
 * Builds URLs and runs requests on one HTTP client, turning failed replies into the Cloud*
 * exceptions. A host that carries its own scheme, such as "http://127.0.0.1:8080", is used with
 * it; any other host is reached over https.
 */
public abstract class HttpCloudContext extends CloudContext {

    /**
     * The https socket factory is only looked up for an https host, since Android's framework
     * holds older copies of the org.apache.http.conn.ssl classes that it starts from.
     */
    private final HttpClient httpClient = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
            new DefaultHttpClientConnectionOperator(scheme -> "https".equals(scheme) ? SSLConnectionSocketFactory.getSocketFactory()
                    : PlainConnectionSocketFactory.getSocketFactory(), null, null), null, -1, TimeUnit.MILLISECONDS)).build();

    public HttpCloudContext(String dateFormat) {
        super(dateFormat);
    }

    /**
     * 401, 404 and 400 get their own exception types, and any other status from 300 up is a
     * CloudException. The body of a failed reply is released here.
     */
    public HttpResponse execute(HttpUriRequest req) throws CloudException {
        final HttpResponse response;
        try {
            // SSLException is a subclass of IOException, so it has to be caught first to keep its
            // own exception type.
            response = httpClient.execute(req);
        } catch (SSLException e) {
            throw new CloudSSLException(e);
        } catch (IOException e) {
            throw new CloudIOException(e);
        }
        final int status = response.getStatusLine().getStatusCode();
        // Any status the client hands back from 300 up counts as a failure, including redirects it
        // did not follow.
        if (status >= 300) {
            // The caller never gets this response, so its body is consumed here to return the
            // connection to the pool.
            EntityUtils.consumeQuietly(response.getEntity());
            if (logger.error()) {
                logger.error(req.getMethod() + " " + req.getURI().getPath() + " failed: " + response.getStatusLine());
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
        // Port -1 leaves the port out of the URL, so the scheme's default applies.
        return buildURL(host, -1, path, params);
    }

    public String buildURL(String host, int port, String path, String[] params) {
        String protocol = "https";
        final int schemeEnd = host.indexOf("://");
        if (schemeEnd >= 0) {
            protocol = host.substring(0, schemeEnd);
            host = host.substring(schemeEnd + 3);
        }
        return buildURL(protocol, host, port, path, params);
    }

    public String buildURL(String protocol, String host, int port, String path, String[] query) {
        // A null or empty query gives a URL with no "?".
        return buildURL(protocol, host, port, path, (query == null || query.length == 0) ? null : urlencode(query));
    }

    /**
     * The path is percent-encoded here, e.g. "/a b" becomes "/a%20b"; the search string is taken
     * as already encoded. A port below 0 means the scheme's own.
     */
    public String buildURL(String protocol, String host, int port, String path, String search) {
        final StringBuilder url = new StringBuilder(protocol).append("://").append(host);
        if (port >= 0) {
            url.append(':').append(port);
        }
        try {
            // The multi-argument URI constructor quotes characters not allowed in a path, such as
            // space, "?" and "#", and keeps "/". toASCIIString then escapes non-ASCII characters
            // as UTF-8.
            url.append(new URI(null, null, path, null).toASCIIString());
        } catch (URISyntaxException e) {
            // A path that cannot form a URI is treated as a caller error.
            throw new IllegalArgumentException(e);
        }
        if (search != null) {
            url.append('?').append(search);
        }
        return url.toString();
    }

    /**
     * Form-encodes flat name/value pairs, e.g. {"a", "1", "b", "x y"} gives "a=1&b=x+y". A pair
     * whose value is null is left out, as RESTRequest does for form bodies.
     */
    public String urlencode(String[] nameValuePairs) {
        final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // With an odd count, the last name has no value and is dropped.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            if (nameValuePairs[i + 1] != null) {
                pairs.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));
            }
        }
        // Space becomes "+" in this form encoding, not "%20".
        return URLEncodedUtils.format(pairs, "UTF-8");
    }
}
