package uicommon.com.bridatix.asp.util;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP client for REST calls, keeping the servers' cookies until they are cleared.
 */
public class HttpHelper {

	private static final HttpHelper INSTANCE = new HttpHelper();

	/**
	 * One store for all requests. clearCookies works even before the client has been made.
	 */
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	/** Made at the first request: httpclient's TLS set-up fails under Robolectric, where android-all carries older copies of its classes. */
	private CloseableHttpClient httpClient;

	public static HttpHelper getInstance() {
		return INSTANCE;
	}

	private synchronized CloseableHttpClient client() {
		// synchronized so that threads racing on the first request build only one client.
		if (httpClient == null) {
			httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
		}
		return httpClient;
	}

	public void clearCookies() {
		cookieStore.clear();
	}

	/** GETs the URL and returns its JSON body; a status other than 200 is an IOException. */
	public JSONObject sendRestRequest(URL url) throws IOException, JSONException {
		HttpGet get = new HttpGet(url.toString());
		try {
			HttpResponse response = client().execute(get);
			// The body is read before the status check, so an error response is consumed too. An
			// empty entity gives "", which new JSONObject rejects with a JSONException.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + response.getStatusLine() + " for " + url);
			}
			return new JSONObject(body);
		} finally {
			// Releases the connection on every path, including the thrown status and a JSON error.
			get.releaseConnection();
		}
	}
}
