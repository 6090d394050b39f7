/*
 * Rejects proxy requests that fail the timestamp or signature check by throwing
 * AuthenticationException, which aborts the request before any handler runs. The request path is
 * made absolute with a placeholder host so RequestSigningHelper can parse it, and /diag and
 * /favicon.ico paths skip the checks. A request passes if its own signature is valid, either as
 * received or with &amp; decoded. Failing that, a URL without an xsig parameter passes when its
 * Referer header holds a validly signed URL.
 */
package platform.com.bridatix.asp.dws;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.protocol.HttpContext;

import uicommon.com.bridatix.asp.util.Log;

public class RequestSignatureInterceptor implements HttpRequestInterceptor {

	private static final String TAG = "mfl_RequestSignatureInterceptor";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;
	
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		String url = "http://ignore" + request.getRequestLine().getUri();
		try {
			// diagnostic and favicon requests are not signature checked
			if (!url.startsWith("http://ignore/diag") && !url.startsWith("http://ignore/favicon.ico")) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::process:checking signature for: " + url);
				}

				// The timestamp is checked first, on the raw URL, so a failing timestamp rejects
				// the request even when a referer would have been accepted.
				if (RequestSigningHelper.isTimestampValid(url) == false) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::process:Invalid timestamp for Media Proxy. [" + url + "]");
					}
					throw new AuthenticationException("Invalid Timestamp");
				}
				boolean requestIsGoodRequest = false;
				
				if (RequestSigningHelper.isSignatureValid(url) == true) {
					requestIsGoodRequest = true;
				} else if (url.contains("&amp;")) {
					// The ampersands in the query string may arrive html
					// encoded; retry the check with them decoded.
					url = url.replace("&amp;", "&");
					if (RequestSigningHelper.isSignatureValid(url) == true) {
						requestIsGoodRequest = true;
					}
				}

				// The referer fallback applies only to URLs without an xsig parameter. A URL that
				// carries a signature that does not verify is rejected outright.
				if (requestIsGoodRequest == false && !url.contains("&xsig=")) {
					// the url was either not signed or it did not have a xsig
					// query param. Check the headers
					// for the referer and see if it is good or not.
					Header refererHeader = request.getFirstHeader("referer");
					if (refererHeader != null) {
						if (LOG_LEVEL.value() <= Log.VERBOSE) {
							Log.v(TAG, "::process:request contains referer header: " + refererHeader);
						}

						final String refererUrl = refererHeader.getValue();
						if (RequestSigningHelper.isSignatureValid(refererUrl) == true) {
							requestIsGoodRequest = true;
							if (LOG_LEVEL.value() <= Log.INFO) {
								Log.i(TAG, "::process:referer signature is good.");
							}
						} else {
							if (LOG_LEVEL.value() <= Log.DEBUG) {
								Log.d(TAG, "::process:referer signature is not valid.");
							}
						}
					}
				}

				if (requestIsGoodRequest == false) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::process:Invalid Signature for Media Proxy. [" + url + "]");
					}
					throw new AuthenticationException("Invalid Signature");
				}
			}
		} catch (MalformedURLException e) {
			// A URL the helper cannot parse is treated as an invalid signature.
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::buildCloudStreamUrl:Did not expect URL to be malformed");
			}
			throw new AuthenticationException("Invalid Signature");
		}
	}

}
