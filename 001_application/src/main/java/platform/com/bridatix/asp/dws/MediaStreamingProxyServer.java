package platform.com.bridatix.asp.dws;

import android.content.Context;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;

import platform.com.bridatix.asp.util.AspCommonUtils;
import platform.com.bridatix.asp.util.LoggingTagBuilder;
import platform.com.bridatix.asp.util.UtilityPluginSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class MediaStreamingProxyServer extends Thread {

	private static final String TAG = LoggingTagBuilder.buildTag();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;
	
	private static final String CLOUD_STREAMING_PATH = "cloudstream";
	private static final String NTS_STREAMING_PATH = "ntsstream";
	
	private static final String APACHE_SERVER_CLASS_HEADER = "HttpComponents/1.1";

	/**
	 * Zero asks the system for any free port; the port actually bound is read back into mPort.
	 */
	private static int LISTEN_PORT = 0;

	private final Context mContext;
	private ServerSocket mServerSocket;
	private HttpService mHttpService;
	private HttpParams mHttpParams;
	/**
	 * Set by terminate from another thread and checked at the top of every accept-loop iteration.
	 */
	private boolean isTerminated = false;
	/**
	 * Volatile because other threads read it through isServerUp. It is set true before each accept
	 * and reset to false when run exits.
	 */
	private volatile boolean isServerUp = false;
	/**
	 * Stays zero until createServerSocket succeeds, so URLs built before then carry port 0.
	 */
	private int mPort;
	
	private static final String LOCAL_HOST_IPV4_ADDRESS = "127.0.0.1";

	public MediaStreamingProxyServer(Context context) {
		super(MediaStreamingProxyServer.class.getCanonicalName());
		// Only the application context is kept, and it is passed to every WorkerThread.
		mContext = context.getApplicationContext();
		// As a daemon thread the server does not keep the process alive.
		setDaemon(true);
	}
	
	/**
	 * Return the status of the server.
	 * @return
	 */
	public boolean isServerUp() {
		return isServerUp;
	}

	public void terminate() {
		isTerminated = true;
		// The interrupt wakes the retry sleep. The flag is still needed because catching
		// InterruptedException clears the interrupted status.
		interrupt();
	}
	
	private void createServerSocket() {
		try {
			mServerSocket = new ServerSocket(LISTEN_PORT, 0, InetAddress.getByName(LOCAL_HOST_IPV4_ADDRESS));
			mServerSocket.setReuseAddress(true);
			mPort = mServerSocket.getLocalPort();
		} catch (IOException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::MediaStreamingProxyServer:", e);
			}
			// On failure mServerSocket keeps its previous value, null on the first call, and run
			// retries every five seconds.
			LISTEN_PORT = 0;
		}
	}

	@Override
	public void run() {
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "Starting MediaStreamingProxyServer...");
		}

		createServerSocket();
		
		try {
		
			mHttpParams = new BasicHttpParams();
			// Reads on a connection time out after 60 seconds of inactivity, and the origin server
			// header is set from APACHE_SERVER_CLASS_HEADER.
			mHttpParams.setIntParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 60000)
					.setBooleanParameter(org.apache.http.params.CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(org.apache.http.params.CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(org.apache.http.params.CoreProtocolPNames.ORIGIN_SERVER, APACHE_SERVER_CLASS_HEADER);
	
			// Set up the HTTP protocol processor
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			// Interceptors run in the order added. The request is logged before its signature is
			// checked, so rejected requests still appear in the log.
			httpproc.addInterceptor(new RequestLoggingInterceptor());
			httpproc.addInterceptor(new RequestSignatureInterceptor());
			httpproc.addInterceptor(new ResponseConnControl());
			httpproc.addInterceptor(new ResponseLoggingInterceptor());
	
			// Set up request handlers
			HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
			// Only paths under /cloudstream/ have a handler in this registry.
			reqistry.register("/cloudstream/*", new CloudStreamHandler());
	
			// Set up the HTTP service
			mHttpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
			mHttpService.setParams(mHttpParams);
			mHttpService.setHandlerResolver(reqistry);
	
			if (LOG_LEVEL.value() <= Log.INFO && mServerSocket != null) {
				Log.i(TAG, "::run: Listening on " + mServerSocket.getLocalSocketAddress() + mServerSocket.getLocalPort() + " - " + getBaseUri());
			}
	
			while (true) {
				
				if (isInterrupted() || isTerminated) {
					break;
				}
	
				try {
					
					// don't allow the thread to exit if the server socket cannot be created
					if (mServerSocket == null) {
						// Without a socket the thread sleeps five seconds and tries to bind again
						// rather than exiting.
						try { 
							Thread.sleep(5000); 
						} catch (InterruptedException e) {
							// just continue
						}
						createServerSocket();
						continue;
					} 
					
					isServerUp = true;
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::run MediaStreamingProxyServer is accepting connections");
					}
					
					// This blocks until a client connects. Each connection gets its own daemon
					// WorkerThread, so a slow client does not stall further accepts.
					Socket socket = mServerSocket.accept();
	
					// ignore the connection in this case
					if (socket == null) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "::run: Incoming connection, but ignoring, because returned socket is null");
						}
						continue;
					}
	
					// Set up HTTP connection
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					// Binding applies the same parameters, including the 60 second timeout, to the
					// accepted socket.
					conn.bind(socket, mHttpParams);
	
					// Start worker thread
					Thread t = new WorkerThread(mContext, mHttpService, conn);
					t.setDaemon(true);
					t.start();
					
				} catch (InterruptedIOException ex) {
					// accept was interrupted; stop serving
					break;
				} catch (IOException e) {
					// Other I/O errors are logged, and the loop keeps accepting.
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::run: I/O error initialising connection thread: " + e.getMessage());
					}
				}
			}
		} finally {
			isServerUp = false;
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::run MediaStreamingProxyServer is no longer accepting connections");
			}
			
			// Closing in finally runs on every exit path, including a runtime exception inside the
			// loop.
			IOUtils.closeQuietly(mServerSocket);
		}

		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "Ending MediaStreamingProxyServer...");
		}
		
	}

	/**
	 * Same as buildCloudStreamUrl, except it is streams from NTS to a local device.
	 * @param peerId
	 * @param remoteUri
	 * @param extra - Optional path segment, may be empty or null.
	 * @return
	 */
	public String buildNtsStreamUrl(String peerId, String remoteUri, String extra) {		
		// The peer id and the NTS URL both pass through getEncryptStr before being used as path
		// segments.
		peerId = UtilityPluginSLPF.getEncryptStr(peerId);
		final String encodedUrl = UtilityPluginSLPF.getEncryptStr(AspCommonUtils.buildNtsUrl(remoteUri));
		
		final StringBuilder builder = new StringBuilder();
		builder.append(getBaseUri())
				.append(NTS_STREAMING_PATH)
				.append("/")
				.append(peerId)
				.append("/")
				.append(encodedUrl);

		
		if (StringUtils.isNotEmpty(extra)) {
			builder.append("/").append(extra);
		}

		try {
			final String tmp = RequestSigningHelper.signRequest(builder.toString());

			// The builder is reused to hold the signed URL. If signing throws, it still holds the
			// unsigned URL, and that is what gets returned.
			builder.setLength(0);
			builder.append(tmp);

			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::buildNtsStreamUrl:" + builder);
			}
		} catch (MalformedURLException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::buildNtsStreamUrl:Did not expect URL to be malformed");
			}
		}

		return builder.toString();		
	}
	
	private String getBaseUri() {
		return "http://" + LOCAL_HOST_IPV4_ADDRESS + ":" + mPort + "/";
	}

	/**
	 * Builds the signed local proxy url that will stream media from a
	 * specified cloud source.
	 * 
	 * @param deviceId
	 * @param mediaType
	 * @param sourceUrl
	 * @param sourceId
	 * @param extension
	 * @return
	 */
	public String buildCloudStreamUrl(String deviceId, int mediaType, String sourceUrl, String sourceId, String extension) {
		String urlResource;
		try {
			// With deviceId d1, mediaType 2, sourceId null, sourceUrl "a b" and extension MP4, the
			// resource is mediastream.mp4?deviceId=d1&mediaType=2&sourceId=&sourceUrl=a+b. A null
			// extension omits the .mp4 part.
			if (extension == null) {
				urlResource = String.format("mediastream?%s=%s&%s=%s&%s=%s&%s=%s", "deviceId",
						getUrlEncodedSafeString(deviceId), "mediaType",
						URLEncoder.encode(Integer.toString(mediaType), "UTF-8"), "sourceId",
						getUrlEncodedSafeString(sourceId), "sourceUrl",
						getUrlEncodedSafeString(sourceUrl));
			} else {
				// Locale.US keeps lowercasing independent of the device locale.
				String format = String.format("mediastream.%s?%s=%s&%s=%s&%s=%s&%s=%s", extension.toLowerCase(Locale.US),
						"deviceId", getUrlEncodedSafeString(deviceId), "mediaType",
						URLEncoder.encode(Integer.toString(mediaType), "UTF-8"), "sourceId",
						getUrlEncodedSafeString(sourceId), "sourceUrl",
						getUrlEncodedSafeString(sourceUrl));
				urlResource = format;
			}
		} catch (UnsupportedEncodingException e) {
			// not possible but...
			throw new RuntimeException("UTF-8 encoding isn't supported!?!?!?");
		} catch (Exception e) {
			// Any other failure is rethrown unchecked, with all inputs in the message and the
			// original cause kept.
			throw new RuntimeException("Could not encode: deviceId: " + deviceId + " mediaType: " + mediaType + " sourceUrl: "
					+ sourceUrl + " sourceId: " + sourceId + " because: " + e.getMessage(), e);
		}

		final String resource = CLOUD_STREAMING_PATH + "/" + urlResource;

		String mediaUrl = getBaseUri() + resource;
		try {
			// When signing throws, the unsigned URL is returned.
			mediaUrl = RequestSigningHelper.signRequest(mediaUrl);
		
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::buildCloudStreamUrl: " + mediaUrl);
			}
		} catch (MalformedURLException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::buildCloudStreamUrl:Did not expect URL to be malformed");
			}
		}
		
		return mediaUrl;
	}

	private String getUrlEncodedSafeString(String value) throws UnsupportedEncodingException {
		// A null value becomes an empty parameter rather than the text null.
		if (value == null) {
			value = "";
		}
		return URLEncoder.encode(value, "UTF-8");
	}
	
	
}
