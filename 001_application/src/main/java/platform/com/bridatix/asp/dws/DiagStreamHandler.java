/*
 * Serves diagnostic commands over HTTP. handle reads the cmd query parameter and dispatches to a
 * network-mode override, a plain-text dump of the data model's devices, a crash-log send, or a
 * bare acknowledgement. Commands that fall through the dispatch get an empty 200 reply. The dump
 * and log commands return early, and unknown commands get a 404. The handler keeps no state of its
 * own between requests.
 */
package platform.com.bridatix.asp.dws;

import android.net.Uri;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.BroadcastReceiverManager;
import platform.com.bridatix.asp.util.CrashLoggerSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class DiagStreamHandler implements HttpRequestHandler {

	private static final String TAG = "mfl_DiagStreamHandler";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		String requestUri = request.getRequestLine().getUri();
		// A request line without a URI is answered with 404, and nothing else is done.
		if (requestUri == null) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setReasonPhrase("These are not the droids you are looking for.");
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::handle:ERROR: received an empty request.");
			}
		} else {
			// Only the query string matters here; the path is never inspected.
			Uri uri = Uri.parse(requestUri);
			String command = uri.getQueryParameter("cmd");
			// When cmd is absent or empty, the method sets nothing on the response and leaves its
			// status untouched.
			if (!StringUtils.isEmpty(command)) {
				if (command.equals("setNetworkState")) {
					// This falls through to the shared 200 reply below. An unparsable or
					// out-of-range state throws from setNetworkState, so no status is set in that
					// case.
					setNetworkState(uri, request, response, context);
				} else if (command.equals("dumpDeviceStateState")) {
					// This returns early because dumpDeviceStateState writes its own status,
					// headers and body. Falling through would add a second Content-Length header
					// and overwrite the status.
					dumpDeviceStateState(uri, request, response, context);
					return;
				} else if (command.equals("sendLog")) {
					// Any failure while sending the crash log is swallowed, and this branch never
					// sets a response status.
					try {
						new CrashLoggerSLPF().log(null);
					} catch (Throwable t) {
						// Do nothing
					}
					return;
				} else if (command.equals("sendBattery")) {
					// No action; the command is just acknowledged
				} else {
					if (LOG_LEVEL.value() <= Log.INFO) {
						Log.i(TAG, "::handle: unknown command: " + command);
					}
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
					response.setReasonPhrase("These are not the droids you are looking for.");
					return;
				}

				// Only setNetworkState and sendBattery reach this point; both reply 200 with an
				// empty body.
				response.addHeader(HTTP.CONTENT_LEN, "0");
				response.setStatusCode(HttpStatus.SC_OK);
			}
		}
	}

	/**
	 * Set the network state. Modes: 0 = WIFI 1 = 3G 2 = LTE
	 * 
	 * @param uri
	 * @param request
	 * @param response
	 * @param context
	 */
	private void setNetworkState(Uri uri, HttpRequest request, HttpResponse response, HttpContext context) {
		// Integer.parseInt throws NumberFormatException when state is missing or not a number, and
		// values outside 0 to 2 throw IllegalArgumentException below. In either case no mode
		// change happens.
		int state = Integer.parseInt(uri.getQueryParameter("state"));
		CloudGatewayNetworkMode networkMode;
		switch (state) {
		case 0:
			networkMode = CloudGatewayNetworkMode.WIFI;
			break;
		case 1:
			networkMode = CloudGatewayNetworkMode.MOBILE_3G;
			break;
		case 2:
			networkMode = CloudGatewayNetworkMode.MOBILE_LTE;
			break;
		default:
			throw new IllegalArgumentException("Illegal state value " + state);
		}

		if (LOG_LEVEL.value() <= Log.INFO) {
			Log.i(TAG, "::setNetworkState: setting network state to: " + networkMode);
		}

		// The application instance is fetched from the service locator twice: once to obtain the
		// manager and once to pass into the update.
		BroadcastReceiverManager.getInstance(ServiceLocatorSLPF.get(IASPApplication2.class)).updateNetworkStatus(
				ServiceLocatorSLPF.get(IASPApplication2.class),
				networkMode);


	}

	/*
	 * Print out the state of the model for diagnostic purposes
	 */
	private void dumpDeviceStateState(Uri uri, HttpRequest request, HttpResponse response, HttpContext context) {
		StringBuilder stringResponse = new StringBuilder();
		try {
			DataModelSLPF model = DataModelSLPF.getInstance();
			Set<DeviceSLPF> devices = model.getDevices();

			// The body is one date line followed by one line per device from its toString, so two
			// devices give three lines.
			stringResponse.append("date: ").append(new Date()).append("\n");

			for (DeviceSLPF device : devices) {
				stringResponse.append(device).append("\n");
			}

			response.setStatusCode(HttpStatus.SC_OK);
			// StringEntity's constructor declares UnsupportedEncodingException, the only failure
			// the catch handles. The catch turns it into a 500 with the exception message as the
			// reason.
			StringEntity stringEntity = new StringEntity(stringResponse.toString());

			response.addHeader(HTTP.CONTENT_TYPE, "text/plain");
			response.addHeader(HTTP.CONTENT_LEN, "" + stringResponse.length());

			response.setEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::dumpDeviceStateState:", e);
			}

			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase(e.getMessage());
		}
	}
}
