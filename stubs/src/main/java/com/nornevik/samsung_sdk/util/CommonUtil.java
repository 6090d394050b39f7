// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.util;

import com.nornevik.samsung_sdk.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Request builders and clients of the protocol classes. The service's hosts come from the system
 * property "nornevik.host" (a base URL such as http://127.0.0.1:8080): when it is set, requests to
 * the service's hosts and to its fixed fallback address go there. Without it the fallback address
 * is sent to the service's own host name, so that address is never contacted.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";
    private static final String[] SERVICE_HOSTS = {"api.cloud-storage.example", "api.cloudstore.example", "up.filestore.example"};
    private static final String FALLBACK_ADDRESS = "203.0.113.17";

    public static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query values are sent as given (callers encode paths); a token goes in the Authorization header. */
    public static HttpGet createGet(String url, Map<String, String> params, String token) {
        Logger.e(TAG, "GET " + url);
        return createGetNoLog(url, params, token);
    }

    public static HttpGet createGetNoLog(String url, Map<String, String> params, String token) {
        final StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        final HttpGet get = new HttpGet(url + query);
        if (token != null) {
            get.addHeader("Authorization", "Bearer " + token);
        }
        return get;
    }

    public static HttpGet createDjangoGet(String url, Map<String, String> params, String token) {
        return createGet(url, params, token);
    }

    public static HttpPost createPost(String url, List<NameValuePair> params, String token) throws UnsupportedEncodingException {
        final HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        if (token != null) {
            post.addHeader("Authorization", "Bearer " + token);
        }
        return post;
    }

    public static List<NameValuePair> fomatterMap(Map<String, String> params) {
        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    public static HttpClient createHttpClient() {
        return new HostClient(builder().build());
    }

    public static HttpClient createHttpClientNotRedirect() {
        return new HostClient(builder().disableRedirectHandling().build());
    }

    /** The https socket factory is looked up only for https: Android carries older copies of its classes. */
    private static HttpClientBuilder builder() {
        return HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(
                scheme -> "https".equals(scheme) ? SSLConnectionSocketFactory.getSocketFactory() : PlainConnectionSocketFactory.getSocketFactory()));
    }

    /** The request's URI with a service host replaced as the class comment says. */
    static URI route(URI uri) {
        final String host = uri.getHost();
        final String base = System.getProperty("nornevik.host");
        boolean service = FALLBACK_ADDRESS.equals(host);
        for (String h : SERVICE_HOSTS) {
            service |= h.equals(host);
        }
        if (!service) {
            return uri;
        }
        final String target = base != null ? base : "https://" + SERVICE_HOSTS[1];
        return URI.create(target + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    }

    /** Sends every request to the host that route() picks. */
    private static class HostClient extends CloseableHttpClient {
        private final CloseableHttpClient client;

        HostClient(CloseableHttpClient client) {
            this.client = client;
        }

        @Override
        protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
            final HttpRequestBase base = (HttpRequestBase) request;
            base.setURI(route(base.getURI()));
            return client.execute(base, context);
        }

        @Override
        public void close() throws IOException {
            client.close();
        }

        @Override
        @SuppressWarnings("deprecation")
        public HttpParams getParams() {
            return client.getParams();
        }

        @Override
        @SuppressWarnings("deprecation")
        public ClientConnectionManager getConnectionManager() {
            return client.getConnectionManager();
        }
    }

    public static String getStackTrace(Exception e) {
        final StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Page tokens: an offset written in base 36. */
    public static String getFromString(String token) {
        return String.valueOf(Integer.parseInt(token, 36));
    }

    public static String getStringFromInt(int offset) {
        return Integer.toString(offset, 36);
    }

    /** "/a/b.txt" and 2 give "/a/b(2).txt". */
    public static String newName(String path, int n) {
        final int slash = path.lastIndexOf('/');
        final int dot = path.lastIndexOf('.');
        final int end = dot > slash ? dot : path.length();
        return path.substring(0, end) + "(" + n + ")" + path.substring(end);
    }

    public static String combinePath(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    /** Content id of the bytes [start, end) of a file: their SHA-1 in hex. */
    public static String getFile4MCID(File file, long start, long end) throws IOException {
        return MD5Utils.digest(file, start, end - start, "SHA-1");
    }
}
