/*
 * Logs each request passing through the proxy's interceptor chain: the URI at debug level and, at
 * verbose level, every header as name:value. It only reads the request and never changes it or the
 * context, so its position in the chain does not alter how the request is handled.
 */
package platform.com.bridatix.asp.dws;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

import uicommon.com.bridatix.asp.util.Log;

/**
 * This class is on the chain to log all requests going to the proxy.
*/
public class RequestLoggingInterceptor implements HttpRequestInterceptor {

	private static final String TAG = "mfl_RequestLoggingInterceptor";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;
			
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, request.getRequestLine().getUri());
		}
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Header[] allHeaders = request.getAllHeaders();
			for (Header h : allHeaders) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::process:Request Header - " + h.getName() + ":" + h.getValue());
				}
			}
		}		
	}
	
}
