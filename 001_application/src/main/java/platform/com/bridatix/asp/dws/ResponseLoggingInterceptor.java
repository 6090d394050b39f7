/*
 * Logs each HTTP response that passes the interceptor: the status line when the HTTP server log
 * level allows debug output, and every header as well when it allows verbose output.
 */
package platform.com.bridatix.asp.dws;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

import uicommon.com.bridatix.asp.util.Log;

/**
 * This class is on the chain to log all responses going out of the proxy.
 */
public class ResponseLoggingInterceptor implements HttpResponseInterceptor {

	private static final String TAG = "mfl_ResponseLoggingInterceptor";
	/**
	 * A lower value logs more, since it is compared against the Log.DEBUG and Log.VERBOSE
	 * constants.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, response.getStatusLine().toString());
		}
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			// Headers are logged one line each, name and value.
			for (Header h : response.getAllHeaders()) {
				Log.v(TAG, "::process:Response Header - " + h.getName() + ":" + h.getValue());
			}
		}
	}
}
