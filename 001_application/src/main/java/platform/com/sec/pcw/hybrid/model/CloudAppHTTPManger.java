/*
 * Sends signed POST requests for the hybrid cloud model through one shared, pooled HTTP client.
 * doSecurityPost first asks createSecurityRequestPost for a request carrying the body, content
 * headers, locale and the OAuth-style headers built by HeaderGenerator. It then adds agent,
 * version and caller-supplied headers, logs the request with the Authorization value masked, and
 * executes it. The client, its connection pool and its retry policy are built once in the private
 * constructor and shared by every caller through getInstance.
 */
package platform.com.sec.pcw.hybrid.model;

import android.content.Context;
import android.os.SystemClock;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class CloudAppHTTPManger {
    private static final String TAG = "mfl_CloudAppHTTPManger";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one client and
     * one connection pool.
     */
    private static CloudAppHTTPManger mInstance = new CloudAppHTTPManger();
    private final DefaultHttpClient mClient;

    public static CloudAppHTTPManger getInstance() {
        return mInstance;
    }

    private CloudAppHTTPManger() {
        HttpParams params = new BasicHttpParams();

        // At most 5 connections are open across all hosts; a sixth concurrent request waits for
        // one to be released.
        ConnManagerParams.setMaxTotalConnections(params, 5);

        // The first timeout limits connecting the socket; the second limits how long a request
        // waits to lease a pooled connection. Both are 10 000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        ConnManagerParams.setTimeout(params, 10 * 1000);

        SchemeRegistry schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schreg);

        mClient = new DefaultHttpClient(cm, params);
        // Up to 5 retries on I/O failure; true allows a retry even after the request was fully
        // sent.
        mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, true));
    }

    /**
     * Returns the raw response, or null when no request could be built. I/O errors from execute
     * propagate to the caller. headersAdded is an untyped map whose keys and values are cast to
     * String, so a non-String entry throws ClassCastException. An entry with an empty or null key
     * or value is skipped.
     */
    public HttpResponse doSecurityPost(Context mContext, String url, String postData,
            AuthInfoSLPF authInfo, String appId, Map headersAdded) throws IOException {
        final long start = SystemClock.currentThreadTimeMillis();
        HttpResponse response = null;

        // The Context argument is passed on but not read by createSecurityRequestPost. A malformed
        // url throws IllegalArgumentException from there rather than yielding null.
        HttpPost post = createSecurityRequestPost(mContext, url, postData, authInfo, appId);
        IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
        String version = app.getVersion();
        String agent = "SamsungLinkPlatform/" + version;
        if (post != null) {
            post.addHeader("x-pcw-agent", agent);
            post.addHeader("version", "p" + app.getAppVersion());

            if (headersAdded != null) {
                // These headers are added after the signed headers, so they are not part of the
                // signature base string.
                for (Iterator iterator = headersAdded.keySet().iterator(); iterator.hasNext();) {
                    String nextHeaderKey = (String) iterator.next();
                    String nextHeaderValue = (String) headersAdded.get(nextHeaderKey);
                    if (StringUtils.isNotEmpty(nextHeaderKey) && StringUtils.isNotEmpty(nextHeaderValue)) {
                        post.addHeader(nextHeaderKey, nextHeaderValue);
                    }
                }
            }

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d("mfl_AccessManager", "::doSecurityPost: REQUEST: " + post.getURI());
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v("mfl_AccessManager", "::doSecurityPost: postData: " + postData);

                    StringBuilder headers = new StringBuilder();
                    for (Header header : post.getAllHeaders()) {
                        // keep the OAuth credentials out of the log
                        String value = "Authorization".equalsIgnoreCase(header.getName()) ? "****" : header.getValue();
                        headers.append(header.getName() + " = " + value + ", ");
                    }
                    if (LOG_LEVEL.value() <= Log.VERBOSE) {
                        Log.v("mfl_AccessManager", "::doSecurityPost: headers: " + headers.toString());
                    }
                }
            }
            // The caller owns the returned response and must consume or close its entity;
            // otherwise the leased connection is not returned to the 5-connection pool.
            response = mClient.execute(post);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                final long took = SystemClock.currentThreadTimeMillis() - start;
                if ((response == null) || (response.getStatusLine() == null)) {
                    Log.d("mfl_AccessManager",
                            "::doSecurityPost: RESPONSE: " + took + "ms (" + post.getURI() + ")"
                            );
                } else {
                    Log.d("mfl_AccessManager", "::doSecurityPost: RESPONSE: "
                            + took
                            + "ms ("
                            + post.getURI()
                            + ")"
                            + ", response : " + response
                            + ", response code: " + response.getStatusLine().getStatusCode());
                }

            }

        }
        return response;
    }

    private HttpPost createSecurityRequestPost(Context context, String url, String postData,
            AuthInfoSLPF authInfo, String appId) {
        HttpPost post = null;
        // URI.create sits outside the try, so a malformed url escapes as an unchecked exception.
        // Only an encoding failure inside the try yields a null post.
        URI uri = URI.create(url);
        try {
            StringEntity entity = new StringEntity(postData, HTTP.UTF_8);
            entity.setContentType("text/xml");
            entity.setContentEncoding(HTTP.UTF_8);

            post = new HttpPost(uri);
            post.setEntity(entity);
            post.addHeader("Content-Encoding", HTTP.UTF_8);

            // The content type is chosen by the url suffix. A url ending in "dropbox/token" is
            // sent as JSON; anything else is sent as XML, although the entity itself is always
            // tagged text/xml.
            if (url.endsWith("dropbox/token")) {
                post.addHeader("Content-Type", "application/json");
            } else {
                post.addHeader("Content-Type", "text/xml");
            }

            // The accept type is JSON for urls ending in "json" or "dropbox/token". For example
            // ".../list.json" gets application/json, while ".../list" gets text/xml.
            if (url.endsWith("json") || url.endsWith("dropbox/token")) {
                post.addHeader("Accept-Type", "application/json");
            } else {
                post.addHeader("Accept-Type", "text/xml");
            }

            // Locale.toString gives forms such as "en_US" (underscore, not a hyphen), or just "ko"
            // when no country is set.
            String acceptLanguage = Locale.getDefault().toString();
            post.addHeader("Accept-Language", acceptLanguage);

            // The signature covers the method, the normalized url, the query and the exact body
            // string. Changing any of these after this call would leave the header stale. If
            // generation fails, the list is empty and the request goes out without an
            // Authorization header.
            List<Header> headers = HeaderGenerator.generateSecurityHeaders(authInfo, appId, post.getMethod(),
                    getURLFromURI(uri), uri.getQuery(), postData);

            for (Header header : headers) {
                post.addHeader(header);
            }
            // dseq added
            IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
            if (StringUtils.isNotEmpty(app.getLocalDeviceSeq())) {
                post.addHeader("dseq", app.getLocalDeviceSeq());
            }
        } catch (UnsupportedCharsetException e) {
            Log.e(TAG, "HttpPost create and Content Encoding set UTF-8. but fail.\n" + e);
        }

        return post;
    }

    private String getURLFromURI(URI uri) {
        StringBuilder url = new StringBuilder();
        url.append(uri.getScheme()).append(":").append(uri.getSchemeSpecificPart());

        return url.toString();

    }
}
