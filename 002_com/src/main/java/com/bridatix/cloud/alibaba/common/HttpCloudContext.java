/*
 * Builds request URLs from a scheme, host, port, path and alternating name/value parameters, and
 * sends requests through one pooled HttpClient held by each instance. execute() turns an
 * IOException into CloudIOException. It drains a 401 response and throws
 * CloudUnauthorizedException. It hands every other response back unread. RequestAndResponse pairs
 * a sent request with its response, so a caller can read the body as a string with
 * getResponseContent() and then give the connection back to the pool with consumeResponse().
 */
package com.bridatix.cloud.alibaba.common;

import com.bridatix.cloud.alibaba.exception.CloudException;
import com.bridatix.cloud.alibaba.exception.CloudIOException;
import com.bridatix.cloud.alibaba.exception.CloudUnauthorizedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * A cloud context that talks HTTP: builds request URLs and sends requests, turning a 401 answer
 * into CloudUnauthorizedException.
 */
public abstract class HttpCloudContext extends CloudContext {

    public enum RequestMethod {
        GET, POST, PUT, DELETE
    }

    /** A sent request with its response; the caller consumes the response. */
    public static class RequestAndResponse {
        public final HttpRequestBase request;
        public final HttpResponse response;

        public RequestAndResponse(HttpRequestBase request, HttpResponse response) {
            this.request = request;
            this.response = response;
        }

        /**
         * A response without an entity gives null rather than an empty string. A read failure is
         * wrapped in CloudIOException so callers only deal with cloud exceptions.
         */
        public String getResponseContent() throws CloudException {
            try {
                return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), UTF_8);
            } catch (IOException e) {
                throw new CloudIOException(e);
            }
        }

        public void consumeResponse() {
            // consumeQuietly reads the rest of the entity and closes its stream, which lets the
            // pooled connection be reused. Call it after getResponseContent or when the body is
            // not wanted.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * The https socket factory is looked up only for https hosts: Android's framework carries
     * older copies of the org.apache.http.conn.ssl classes it starts from.
     */
    private final HttpClient httpClient = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
            new DefaultHttpClientConnectionOperator(scheme -> "https".equals(scheme) ? SSLConnectionSocketFactory.getSocketFactory()
                    : PlainConnectionSocketFactory.getSocketFactory(), null, null), null, -1, TimeUnit.MILLISECONDS)).build();

    public HttpCloudContext(String rfc3339Format) {
        super(rfc3339Format);
    }

    public HttpResponse execute(HttpUriRequest req) throws CloudException {
        final HttpResponse response;
        try {
            // Any status other than 401 is returned as is, 4xx and 5xx included, and the caller
            // must consume its entity.
            response = httpClient.execute(req);
        } catch (IOException e) {
            throw new CloudIOException(e);
        }
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            // The body is drained before the throw so the connection goes back to the pool even
            // though nothing reads this response.
            EntityUtils.consumeQuietly(response.getEntity());
            throw new CloudUnauthorizedException(response.getStatusLine().toString());
        }
        return response;
    }

    public String buildURL(String host, int port, String target, String[] params) {
        // Without an explicit scheme the URL is https.
        return buildURL("https", host, port, target, params);
    }

    /** method is the URL scheme. */
    public String buildURL(String method, String host, int port, String target, String[] params) {
        // A null or empty parameter array gives a null query, so the last overload appends no "?".
        return buildURL(method, host, port, target, params == null || params.length == 0 ? null : urlencode(params));
    }

    /** For example "https", "a.example", -1, "/1/x", "k=v" gives "https://a.example/1/x?k=v". */
    public String buildURL(String method, String host, int port, String target, String query) {
        final StringBuilder url = new StringBuilder(method).append("://").append(host);
        if (port > 0) {
            url.append(':').append(port);
        }
        // The target is appended verbatim and is expected to begin with "/".
        url.append(target);
        if (query != null) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    /** Names and values alternate; pairs with a null value are left out. */
    public String urlencode(String[] params) {
        final StringBuilder query = new StringBuilder();
        try {
            // The i + 1 bound drops a trailing name that has no value: {"a","1","b",null,"c"}
            // gives "a=1", because "b" has a null value and "c" has no partner.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    // URLEncoder uses form encoding, so a space becomes "+" and "/" becomes "%2F".
                    query.append(URLEncoder.encode(params[i], UTF_8)).append('=').append(URLEncoder.encode(params[i + 1], UTF_8));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The charset is treated as always available, so the checked exception is rethrown as
            // an AssertionError instead of being declared.
            throw new AssertionError(e);
        }
        return query.toString();
    }
}
