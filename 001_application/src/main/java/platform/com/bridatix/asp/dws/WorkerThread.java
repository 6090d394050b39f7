/*
 * Runs one HTTP server connection on its own thread. Each request on that connection goes to the
 * shared HttpService, with one HttpContext kept across all the requests of the connection.
 */
package platform.com.bridatix.asp.dws;

import android.content.Context;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Serves the requests of one connection to the streaming proxy until the client closes it.
 */
public class WorkerThread extends Thread {
	private static final String TAG = "mfl_WorkerThread";

	private final Context context;
	private final HttpService httpService;
	private final HttpServerConnection conn;

	public WorkerThread(Context context, HttpService httpService, HttpServerConnection conn) {
		super("MediaStreamingProxyServer.WorkerThread");
		this.context = context;
		this.httpService = httpService;
		this.conn = conn;
	}

	@Override
	public void run() {
		final HttpContext httpContext = new BasicHttpContext(null);
		try {
			// The loop ends when the thread is interrupted or the connection closes. Interruption
			// is checked only between requests.
			while (!Thread.interrupted() && conn.isOpen()) {
				httpService.handleRequest(conn, httpContext);
			}
		} catch (ConnectionClosedException e) {
			// the client closed the connection
		} catch (IOException e) {
			// An I/O error ends only this connection and is logged at debug level; protocol
			// violations are logged as warnings.
			Log.d(TAG, "::run: I/O error: " + e.getMessage());
		} catch (HttpException e) {
			Log.w(TAG, "::run: unrecoverable HTTP protocol violation: " + e.getMessage());
		} finally {
			// The connection is shut down however the loop ends. A failure to shut it down is
			// ignored, since the thread ends anyway.
			try {
				conn.shutdown();
			} catch (IOException ignore) {
			}
		}
	}

	@Override
	public String toString() {
		return "WorkerThread[" + context.getPackageName() + ", " + conn + "]";
	}
}
