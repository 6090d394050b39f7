/*
 * Serves cloud-hosted media over HTTP. The query names a device, a source URL or id and a media
 * type, and the handler looks up that device's cloud storage plugin, asks it for a stream and
 * copies the stream into the response. Headers from the plugin are added first, then
 * Content-Length, the inherited DLNA header step and Content-Type fill in whatever the plugin left
 * unset. A Range or Content-Range header is passed through to the plugin and decides between a 206
 * and the default status. Any exception after the URI is parsed becomes a 500 with the exception
 * text as its body, and the elapsed time is logged on every path.
 */
package platform.com.bridatix.asp.dws;

import android.net.Uri;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.util.InputStreamEntityFixed;

import uicommon.com.bridatix.asp.util.Log;

public class CloudStreamHandler extends BaseDLNAHandler implements HttpRequestHandler
{
	private static final String TAG = "mfl_" + CloudStreamHandler.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;
	//
	private static final String MIME_TYPE_AUDIO_MP3 = "audio/mp3";
	private static final String MIME_TYPE_AUDIO_MPEG = "audio/mpeg";
	//
	public static final String PARAM_DEVICE_ID = "deviceId";
	public static final String PARAM_SOURCE_URL = "sourceUrl";
	public static final String PARAM_SOURCE_ID = "sourceId";
	public static final String PARAM_MEDIA_TYPE = "mediaType";

	@Override
	public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException
	{
		final long start = System.currentTimeMillis();

		final RequestLine requestLine = request.getRequestLine();
		String requestString = requestLine.getUri();
		if(requestString == null)
		{
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setReasonPhrase("These are not the droids you are looking for.");
			if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::handle:ERROR: received an empty request.");
		} else
		{
			// FIXME: This is a _total_ hack to work around a DLNA request issue.
			if(requestString.contains("&amp;"))
			{
				if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::handle:Replacing &amp; to work around a DLNA issue.");
				requestString = requestString.replace("&amp;", "&");
			}

			if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::handle:Request: " + requestString);

			// When both headers are present Content-Range wins, so a request carrying Range:
			// bytes=0-99 and Content-Range: bytes 100-199 hands the plugin "bytes 100-199".
			final Header contentLengthHeader = request.getFirstHeader("Content-Range");
			Header contentRangeHeader = request.getFirstHeader("Range");
			if(contentLengthHeader != null)
			{
				contentRangeHeader = contentLengthHeader;
			}
			final String contentRange = contentRangeHeader != null ? contentRangeHeader.getValue() : null;

			if(LOG_LEVEL.value() <= Log.DEBUG)
			{
				for(final Header header : request.getAllHeaders())
				{
					Log.d(TAG, "::handle:RX Header >> " + header.getName() + ": " + header.getValue());
				}
			}

			final Uri uri = Uri.parse(requestString);

			try
			{
				try
				{
					final long deviceId;
					// A missing deviceId makes decode throw, which lands in the outer catch as a
					// 500 rather than the 400 used for a non-numeric value.
					final String deviceIdString = URLDecoder.decode(uri.getQueryParameter(PARAM_DEVICE_ID), "UTF-8");
					try
					{
						deviceId = Long.parseLong(deviceIdString);
					} catch(final NumberFormatException nfe)
					{
						response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
						return; // can't return a more helpful message.
					}

					final DeviceSLPF deviceCloud = DataModelSLPF.getInstance().getDeviceById(deviceId);

					// An unknown device id gets the same bare 400, with no reason phrase, as an
					// unparsable one.
					if(deviceCloud == null)
					{
						response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
						return; // can't return a more helpful message.
					}

					final CloudStorageSync plugin = deviceCloud.getCloudStorageSync();

					if(plugin == null)
					{
						response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
						response.setReasonPhrase("Internal Server Error");
					} else
					{
						String url = uri.getQueryParameter(PARAM_SOURCE_URL);
						if(StringUtils.isNotEmpty(url))
						{
							// Plus signs in the value are turned into spaces, so sourceId=my+song
							// reaches the plugin as "my song".
							url = url.replace('+', ' ');
						}
						String id = uri.getQueryParameter(PARAM_SOURCE_ID);
						if(StringUtils.isNotEmpty(id))
						{
							id = id.replace('+', ' ');
						}
						// A missing or non-numeric mediaType throws here and is reported by the
						// outer catch as a 500.
						final int mediaType = Integer.parseInt(uri.getQueryParameter(PARAM_MEDIA_TYPE));

						if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::handle:Requesting: id=" + id + "; url=" + url);

						final CloudStreamInfo streamInfo;
						// Only a non-empty range string selects the four-argument getFile, and the
						// plugin receives the header value unparsed.
						if(StringUtils.isNotEmpty(contentRange))
						{
							if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::handle:Content Range Request: " + contentRange);
							streamInfo = plugin.getFile(mediaType, url, id, contentRange);
						} else
						{
							streamInfo = plugin.getFile(mediaType, url, id);
						}

						if(streamInfo == null)
						{
							if(LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::handle:No stream returned by plugin. [" + id + "]");
						} else
						{
							final InputStream inputStream = streamInfo.getInputStream();
							if(inputStream == null)
							{
								response.setStatusCode(HttpStatus.SC_NOT_FOUND);
								response.setReasonPhrase("These are not the droids you are looking for..");
								if(LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::handle:ERROR: did not find a media stream");
							} else
							{
								final String contentType = streamInfo.getContentType();
								final long contentLength = streamInfo.getContentLength();

								if(LOG_LEVEL.value() <= Log.DEBUG)
								{
									Log.d(TAG, "::handle:contentType: " + contentType);
									Log.d(TAG, "::handle:contentLength: " + contentLength);
								}

								// The entity wraps the plugin's stream with the length the plugin
								// reported, and that same number becomes Content-Length below if
								// the plugin sent none.
								final InputStreamEntityFixed responseEntity = new InputStreamEntityFixed(inputStream, contentLength);
								response.setEntity(responseEntity);

								final List<Header> headers = streamInfo.getExtraHeaders();
								if(headers != null)
								{
									for(final Header header : headers)
									{
										response.addHeader(header);
									}
								}

								// Plugin headers were added first, so this default and the
								// Content-Type one below apply only when the plugin did not
								// already set the header.
								if(response.getFirstHeader(HTTP.CONTENT_LEN) == null)
								{
									response.addHeader(HTTP.CONTENT_LEN, String.valueOf(contentLength));
								}
								// Runs after Content-Length is settled and before the Content-Type
								// default, so any Content-Type it sets takes precedence over the
								// plugin's reported type.
								processDlnaHeaders(request, response, contentType);

								if(response.getFirstHeader(HTTP.CONTENT_TYPE) == null && StringUtils.isNotEmpty(contentType))
								{
									response.addHeader(HTTP.CONTENT_TYPE, contentType);
								}

								// report mp3 content as audio/mpeg
								if(StringUtils.equalsIgnoreCase(MIME_TYPE_AUDIO_MP3, contentType))
								{
									// Removes every Content-Type header, including one added by
									// the plugin or the DLNA step, before adding the single
									// audio/mpeg one.
									response.removeHeaders(HTTP.CONTENT_TYPE);
									response.addHeader(HTTP.CONTENT_TYPE, MIME_TYPE_AUDIO_MPEG);
								}

								// setting the Accept-Ranges header to none
								// if the plugin can't serve ranges and the
								// response doesn't already have the header.
								if(response.getFirstHeader("Accept-Ranges") == null && !plugin.isRangeDownloadSupported())
								{
									response.addHeader("Accept-Ranges", "none");
								}

								final int responseCode = streamInfo.getResponseCode();
								// Zero means the plugin chose no status. A range request then gets
								// 206 only when the plugin can serve ranges; otherwise the
								// response keeps the status it already had.
								if(responseCode != 0)
								{
									response.setStatusCode(responseCode);
									response.setReasonPhrase(streamInfo.getResponseMessage());
								} else if(StringUtils.isNotEmpty(contentRange) && plugin.isRangeDownloadSupported())
								{
									response.setStatusCode(206); // HttpStatus.SC_PARTIAL_CONTENT
								}

								if(LOG_LEVEL.value() <= Log.INFO)
								{
									Log.i(TAG, "::handle:sent response; status code " + response.getStatusLine().getStatusCode());
								}

								if(LOG_LEVEL.value() <= Log.DEBUG)
								{
									for(final Header header : response.getAllHeaders())
									{
										Log.d(TAG, "::handle:TX Header >> " + header.getName() + ": " + header.getValue());
									}
								}
							}
						}
					}
				} catch(final Exception ee)
				{
					// Catches anything thrown from the device lookup onward, including parse
					// failures and plugin errors. The body is the exception's toString, labelled
					// as text/html.
					if(LOG_LEVEL.value() <= Log.ERROR)
					{
						Log.e(TAG, "Trouble with Cloud request", ee);
					}
					response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					response.setReasonPhrase(ee.getMessage());
					response.setEntity(new StringEntity(ee.toString()));
					response.addHeader(HTTP.CONTENT_TYPE, "text/html");
				}
			} finally
			{
				// Runs on every path inside the try, including the early 400 returns.
				if(LOG_LEVEL.value() <= Log.INFO)
				{
					Log.i(TAG, "::handle:Cloud media response took " + (System.currentTimeMillis() - start) + " ms");
				}
			}
		}
	}
}
