/*
 * Downloads files, thumbnails, video covers and stream or preview links from a cloud-storage HTTP
 * API, and appends text to a local log file. Each public request method first requires the
 * inherited bearer token, then makes sure a django token is present, builds a GET with query
 * parameters and turns the reply into an entity with a code and an error message instead of
 * throwing. For file downloads the request is sent with a non-redirecting client, so a 302
 * Location header carries the real file URL; that URL is streamed to disk by the private download,
 * which reports to a ProgressListener. Once obtained, mDjangoAccessToken is reused by later calls
 * on the same instance, and a newly fetched token is also stored in the DjangoConfig singleton. If
 * the main host cannot be resolved, each request is sent once more to a fixed fallback host.
 */
package com.nornevik.samsung_sdk.protocal;

import android.util.Log;

import com.nornevik.samsung_sdk.callback.ProgressListener;
import com.nornevik.samsung_sdk.config.DjangoConfig;
import com.nornevik.samsung_sdk.entity.DjangoToken;
import com.nornevik.samsung_sdk.entity.DocReview;
import com.nornevik.samsung_sdk.entity.DownloadEntity;
import com.nornevik.samsung_sdk.entity.DownloadUrlEntity;
import com.nornevik.samsung_sdk.entity.SCloudFile;
import com.nornevik.samsung_sdk.entity.StreamingInfo;
import com.nornevik.samsung_sdk.exception.SCloudException;
import com.nornevik.samsung_sdk.key.ConnectionType;
import com.nornevik.samsung_sdk.key.ScreenResolution;
import com.nornevik.samsung_sdk.log.Logger;
import com.nornevik.samsung_sdk.util.CommonUtil;
import com.nornevik.samsung_sdk.util.ThumbnailUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Relies on mNornevikAccessToken and mDjangoAccessToken, which are used here without being
 * declared, so they come from AliNornevikProtocal.
 */
public class AliNornevikDownload extends AliNornevikProtocal{

	private static final String TAG = AliNornevikDownload.class.getSimpleName();
	/**
	 * Set only by initLogFile; writeToFile writes through it, so initLogFile must run first or the
	 * write fails inside its own catch and only a stack trace is printed.
	 */
	private OutputStream os;
	
	/**
	 * Discription:获取下载文件链接
	 * */
	public DownloadUrlEntity getDownloadUrl(String path, String name, String rev) {
		// Resolves path and name, plus an optional rev, to a direct download URL without fetching
		// the file body.
		String url = "https://api.cloudstore.example/2/download";
		DownloadUrlEntity sc = new DownloadUrlEntity();
		// Nothing is sent without a bearer token; the caller sees code -101.
		if (mNornevikAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		}
		try {

			// The django token is taken from the field first, then from DjangoConfig when its
			// isValid passes, and is otherwise fetched through AliNornevikToken; any nonzero code
			// from that fetch is copied into the result and the method stops.
			if (mDjangoAccessToken == null) {
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				} else {
					// 获取Django_token
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					DjangoToken djangoToken = nornevikToken
							.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
					
				}
			}
			
			// path and name pass through CommonUtil.encode, UID and ACL are sent empty, and rev is
			// added only when non-null.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("bearer_token", mNornevikAccessToken);
			params.put("django_token", mDjangoAccessToken);
			params.put("path", CommonUtil.encode(path));
			params.put("name", CommonUtil.encode(name));
			params.put("UID", "");
			params.put("ACL", "");
			params.put("type", "1");
			if (rev != null) 
				params.put("rev", rev);

			HttpResponse sHttpResponse = null;
			// Only UnknownHostException leads to the single retry against the fallback host; any
			// other failure, or a failed retry, ends in the outer catch with code -1.
			try {
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				// The client must not follow redirects, because the download URL is read from the
				// 302 reply itself.
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			} catch (UnknownHostException e) {
				url = "https://203.0.113.17/2/download";
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			

			int statusCode = sHttpResponse.getStatusLine().getStatusCode();

			Logger.e(TAG, "status == " + statusCode);
			// The body is read before branching so it can be logged and parsed as JSON in the 200
			// case.
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG, "result == " + result);
			// The code starts as the HTTP status. On 200 it is replaced by the JSON "code" field,
			// and a message is copied only when that code is 401.
			sc.setCode(statusCode);
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				sc.setCode(code);
				if (code == 401) {
					sc.setErrorMsg(obj.getString("msg"));
				} 
			} else if (statusCode == 302) {
				// The first header named location, compared case-insensitively, wins. Its value is
				// URL-decoded as UTF-8 (for example "a%20b" becomes "a b"), and the raw value is
				// kept if decoding throws.
				Header[] headers = sHttpResponse.getAllHeaders();
				String sUrl = null;
				for (Header header : headers) {
					Log.d("request", "header == " + header.getName());
					if (header.getName() != null
							&& header.getName().equalsIgnoreCase("location")) {
						sUrl = header.getValue();
						try {
							sUrl = URLDecoder.decode(sUrl,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							sUrl = header.getValue();
						}
						sc.setDownloadUrl(sUrl);
						break;
					}
				}

				// A 302 without a Location header is reported as -104.
				if (sc.getDownloadUrl() == null) {
					sc.setCode(-104);
					sc.setErrorMsg("download url not exist");
				}

			} else {
				// Any other status keeps the HTTP code, and the status line text (for example
				// "HTTP/1.1 404 Not Found") becomes the message.
				sc.setErrorMsg(sHttpResponse.getStatusLine().toString());

			}
		} catch (Exception e) {
			// Covers JSON parse errors and a missing "code" field as well as network errors; all
			// of them become -1 with the exception message.
			Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
			sc.setCode(-1);
			sc.setErrorMsg(e.getMessage());
		}

		return sc;
	}
	
	/**
	 * Discription:下载文件到本地
	 * */
	public DownloadEntity download(File localFile, String path, String rev, String name, ProgressListener progressListener) {
		// Sends the same request as getDownloadUrl, but follows the Location itself and writes the
		// file to localFile.
		String url = "https://api.cloudstore.example/2/download";
		DownloadEntity sc = new DownloadEntity();
		if (mNornevikAccessToken == null) {
			if (progressListener != null) 
				progressListener.end("token is null");
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		} 
		// The parent directory of localFile must already exist, or the result is -102; this early
		// return does not notify the listener.
		if (localFile != null) {
			String sPath = localFile.getParent();
			Logger.e(TAG, sPath);
			File sFile = new File(sPath);
			if (!sFile.exists()) {
				sc.setCode(-102);
				sc.setErrorMsg("local path not exist");
				return sc;
			}
		} 
		

		try {

			// Same token steps as getDownloadUrl, except that a failed token fetch also ends the
			// listener with the error message.
			if (mDjangoAccessToken == null) {
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				} else {
					// 获取Django_token
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					DjangoToken djangoToken = nornevikToken
							.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						if (progressListener != null) 
							progressListener.end(djangoToken.getErrorMsg());
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
					
				}
			}
			
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("bearer_token", mNornevikAccessToken);
			params.put("django_token", mDjangoAccessToken);
			params.put("path", CommonUtil.encode(path));
			params.put("name", CommonUtil.encode(name));
			params.put("UID", "");
			params.put("ACL", "");
			params.put("type", "1");
			if (rev != null) 
				params.put("rev", rev);

			HttpResponse sHttpResponse = null;
			try {
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			} catch (UnknownHostException e) {
				url = "https://203.0.113.17/2/download";
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			
			

			int statusCode = sHttpResponse.getStatusLine().getStatusCode();

			Logger.e(TAG, "status == " + statusCode);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG, "result == " + result);
			// On a 200 reply no file is written; the JSON code is returned, and the listener is
			// ended only for 401.
			sc.setCode(statusCode);
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				sc.setCode(code);
				if (code == 401) {
					sc.setErrorMsg(obj.getString("msg"));
					if (progressListener != null) 
						progressListener.end(obj.getString("msg"));
				} 
				

			} else if (statusCode == 302) {
				Header[] headers = sHttpResponse.getAllHeaders();
				String sUrl = null;
				for (Header header : headers) {
					Log.d("request", "header == " + header.getName());
					if (header.getName() != null
							&& header.getName().equalsIgnoreCase("location")) {
						sUrl = header.getValue();
						// The Location value is passed on undecoded. The private download returns
						// true on success and throws otherwise, so the code becomes 200 or the
						// catch below sets -105.
						if (download(localFile, header.getValue(), progressListener, false)) 
							sc.setCode(200);
						break;
					}
				}

				// sUrl stays null only when no Location header was found.
				if (sUrl == null) {
					sc.setCode(-104);
					sc.setErrorMsg("download url not exist");
				}
			

			} else {
				sc.setErrorMsg(sHttpResponse.getStatusLine().toString());

			}

		}
		catch (Exception e) {
			// SCloudException, which comes from the private download, maps to -105, and every
			// other exception maps to -1; the listener is ended with the exception message in both
			// cases.
			Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
			if (e instanceof SCloudException) {
				sc.setCode(-105);
			} else {
				sc.setCode(-1);
			}
			sc.setErrorMsg(e.getMessage());

			if (progressListener != null) 
				progressListener.end(e.getMessage());
		}

		return sc;
	}
	
	public void initLogFile(){
		try{
			// mkdir creates only the last directory level, so the parent path must already exist.
			File tmpFile = new File("/sdcard/api_log");
			if(!tmpFile.exists())
				tmpFile.mkdir();
			File file = new File("/sdcard/api_log/apilog.txt");
			if(!file.exists())
				file.createNewFile();
			// Append mode keeps earlier log content across runs.
			os = new FileOutputStream(file, true);
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	public void writeToFile(String content){
		try {
			// The string is encoded with the platform default charset, and the stream is flushed
			// after every call so the text reaches the file at once.
			os.write(content.toString().getBytes());
			os.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 处理下载文件
	 * 
	 * @throws SCloudException
	 * */
	private boolean download(File localFile, String url, ProgressListener progressListener, boolean video) throws SCloudException {
		// Streams url into localFile and returns true on success. Every failure is first reported
		// through listener.end and then rethrown as SCloudException with the same message.
		boolean result = false;
		HttpResponse sHttpResponse = null;
		// Sends empty DJANGO_UID and DJANGO_ACL cookie values, matching the empty UID and ACL
		// query parameters of the callers.
		String cookie = "DJANGO_UID=;DJANGO_ACL=";
		
		
		
		
		// Makes up to three attempts, and only SocketException causes another one, after a 2 s
		// sleep. If all three fail, sHttpResponse stays null, so reading the status throws and the
		// outer catch reports it.
		int retry = 0;
		try {
			while(retry < 3) { 
				try {
					HttpGet httpRequest = new HttpGet(url);
					httpRequest.addHeader("Cookie", cookie);
					// Every attempt builds a new client and asks for the connection to be closed,
					// so no connection is shared between attempts.
					httpRequest.addHeader("Connection", "close");
					HttpClient sHttpClient = CommonUtil.createHttpClient();
					Logger.e(TAG, "start " + retry + " times download");
					sHttpResponse = sHttpClient.execute(httpRequest);
					break;
				} catch (SocketException e) {
					
					Logger.e(TAG, "exception = " + e.getMessage());
					Thread.sleep(2000);
					retry++;
				} 
			}
			
			int statusCode = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG, "status == " + statusCode);
			HttpEntity entity = sHttpResponse.getEntity();
			// 206 is accepted alongside 200, so a partial-content body is written the same way.
			if (statusCode == 200 || statusCode == 206) {
				Header[] headers = sHttpResponse.getAllHeaders();
				// total stays 0 when no Content-Length header is present, and the listener then
				// receives 0 as the total.
				long total = 0;
				for (Header header : headers) {
					Log.d("DjangoDownload", "header == " + header.getName() + " - " + header.getValue());
					if (header.getName() != null && header.getName().equalsIgnoreCase("Content-length")) {
						// A non-numeric Content-Length throws NumberFormatException, which the
						// outer catch turns into SCloudException.
						total = Long.parseLong(header.getValue());
						break;
					}
				}
				
				
				
				// The buffer size is 10240 bytes; a read may return fewer, and only num bytes are
				// written.
				int size = 10240;
				InputStream is = entity.getContent();
				// Opening the FileOutputStream overwrites any existing file at that path.
				FileOutputStream fos = new FileOutputStream(localFile.getPath());
				Logger.e(TAG, localFile.getPath());
				 
				// start is called only after the output file has been opened successfully.
				if (progressListener != null) 
					progressListener.start(localFile.getPath());
				
				
				byte[] buf = new byte[size];
				long count = 0;
				long sendMessageNextPos = 0;

				if (is != null) {
					while (true) {
						// read returns -1 at end of stream, and that is the only way out of the
						// loop.
						int num = is.read(buf);
						if (num == -1) {
							break;
						}
						fos.write(buf, 0, num);
						count = count + num;
						Logger.e(TAG, count);
			
						// Reports the running byte count after every chunk. For a 25000-byte body
						// read in full buffers, the listener sees 10240, 20480 and 25000.
						if (progressListener != null) 
							progressListener.progress(count, total);

						if (count > sendMessageNextPos) {
							sendMessageNextPos = sendMessageNextPos + size;

						}
					}
					// The file is closed, and success is reported, only after the stream ends
					// normally.
					fos.close();

					if (progressListener != null) 
						progressListener.end("success");
					result = true;

				} else {
					// A null content stream is treated as a failure, with the body text as the
					// message.
					throw new SCloudException(EntityUtils.toString(entity));
				}

				
			} else {
				// Any other status ends the listener with the body text and then throws.
				if (progressListener != null) 
					progressListener.end(EntityUtils.toString(entity));
				throw new SCloudException(EntityUtils.toString(entity));
			}

		} 
		catch (Exception e) {
			// Also catches the SCloudException thrown above and rethrows it with the same message
			// after calling end.
			if (progressListener != null) 
				progressListener.end(e.getMessage());
			throw new SCloudException(e.getMessage());
		}

		return result;
	}

	/**
	 * Discription: 下载封面,(小图)
	 * */
	public SCloudFile downloadThumbnail(File localFile, String path, int zoom, ProgressListener progressListener) {
		// Fetches a small thumbnail into localFile. zoom is mapped to a query value by
		// ThumbnailUtil.getThumbnailType.
		String url = "https://api.cloudstore.example/2/thumbnail";
		SCloudFile sc = new SCloudFile();

		if (mNornevikAccessToken == null) {
			if (progressListener != null) 
				progressListener.end("token is null");
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		}

		// The same parent-directory check as download, giving -102 without notifying the listener.
		if (localFile != null) {
			String sPath = localFile.getParent();
			File sFile = new File(sPath);
			if (!sFile.exists()) {
				sc.setCode(-102);
				sc.setErrorMsg("local path not exist");
				return sc;
			}
		} 

		try {

			// A failed token fetch sets the error and ends the listener before returning.
			if (mDjangoAccessToken == null) {
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				} else {
					// 获取Django_token
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					DjangoToken djangoToken = nornevikToken
							.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						if (progressListener != null) 
							progressListener.end(djangoToken.getErrorMsg());
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
					
				}
			}
		

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("bearer_token", mNornevikAccessToken);
			params.put("django_token", mDjangoAccessToken);
			params.put("path", CommonUtil.encode(path));
			Logger.e(TAG, ThumbnailUtil.getThumbnailType(zoom));
			// The zoom value sent is whatever string ThumbnailUtil returns for the int given.
			params.put("zoom", ThumbnailUtil
					.getThumbnailType(zoom));
			params.put("UID", "");
			params.put("ACL", "");
			HttpResponse sHttpResponse = null;
			try {
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			} catch (UnknownHostException e) {
				url = "https://203.0.113.17/2/thumbnail";
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}

			int statusCode = sHttpResponse.getStatusLine().getStatusCode();

			Logger.e(TAG, "status == " + statusCode);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG, "result == " + result);
			sc.setCode(statusCode);
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				sc.setCode(code);
				if (code == 401) {
					if (progressListener != null) 
						progressListener.end(obj.getString("msg"));
					sc.setErrorMsg(obj.getString("msg"));
				} 
				
			} else {
				// The thumbnail is downloaded only on a 302; a 200 reply carries just a JSON code.
				if (statusCode == 302) {
					Header[] headers = sHttpResponse.getAllHeaders();
					String sUrl = null;
					for (Header header : headers) {
						Log.d("request", "header == " + header.getName());
						if (header.getName() != null
								&& header.getName().equalsIgnoreCase("location")) {
							sUrl = header.getValue();
							// The boolean result is ignored, so after a successful write the code
							// stays 302; a failure throws and becomes -105 in the catch.
							download(localFile, sUrl, progressListener, false);
							break;
						}
					}

					if (sUrl == null) {
						sc.setCode(-104);
						sc.setErrorMsg("download url not exist");
					}


				} else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());

				}
			}
			// The full path is set on every path that reaches this line, error statuses included,
			// but not when an exception is thrown.
			sc.setmFullPath(path);

		} 
		catch (Exception e) {
			Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
			if (e instanceof SCloudException) {
				sc.setCode(-105);
			} else {
				sc.setCode(-1);
			}
			sc.setErrorMsg(e.getMessage());
			if (progressListener != null) 
				progressListener.end(e.getMessage());
		}

		return sc;

	}
	
	/**
	 * Discription: 获取视频播放地址
	 * */
	public StreamingInfo getStreamingInfoForVideo(String path, String screenResolution, String connectionType) {
		// Asks the streamLive endpoint for playback URLs. connectionType is sent as format, while
		// screenResolution is used only locally to choose one URL.
		String url = "https://api.cloudstore.example/1/streamLive";
		StreamingInfo sc = new StreamingInfo();
		if (mNornevikAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		}

		try {

			if (mDjangoAccessToken == null) {
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				} else {
					// 获取Django_token
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					DjangoToken djangoToken = nornevikToken
							.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
					
				}
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("bearer_token", mNornevikAccessToken);
			params.put("django_token", mDjangoAccessToken);
			params.put("path", CommonUtil.encode(path));
			params.put("format", connectionType);
			params.put("UID", "");
			params.put("ACL", "");

			HttpResponse sHttpResponse = null;
			try {
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				// Uses createHttpClient rather than the non-redirecting client used by the
				// download methods.
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			} catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/streamLive";
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}

			int statusCode = sHttpResponse.getStatusLine().getStatusCode();

			Logger.e(TAG, "status == " + statusCode);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			sc.setCode(statusCode);
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				sc.setCode(code);
				// Code 0 is the only case in which a URL and stream data are read.
				if (code == 0) {
					if (!obj.isNull("url")) {
						String urlString = obj.getString("url");
						// The "url" field holds newline-separated URLs, and one is chosen by
						// substring. For mp4 with "hi", the filter "mp4_hi" picks the first line
						// containing it.
						String[] urls = urlString.split("\n");
						// Any other connectionType or resolution leaves filter null; the empty
						// string then matches every line, so the first non-null entry is taken.
						String filter = null;
						if ("hls".equals(connectionType)) {
							if ("hi".equals(screenResolution)) {
								filter = "hls_hi";
							} else if ("low".equals(screenResolution)) {
								filter = "hls_low";
							}
						} else if ("mp4".equals(connectionType)) {
							if ("hi".equals(screenResolution)) {
								filter = "mp4_hi";
							} else if ("low".equals(screenResolution)) {
								filter = "mp4_low";
							}
						}
						for (String u : urls) {
							if (u != null && u.indexOf(filter == null ? "" : filter) != -1) {
								if ("hls".equals(connectionType)) {
									// HLS links expire 4 h after now, that is 14,400,000 ms. MP4
									// links take the expiry of the django token held in
									// DjangoConfig, and other types get no expiry.
									sc.setExpiredTime(System.currentTimeMillis() + 4 * 60 * 60 * 1000);
								} else if ("mp4".equals(connectionType)) {
									DjangoToken token = DjangoConfig.getInstance().getmDjangoToken();
									if (token != null) {
										sc.setExpiredTime(token.getExpireTime());
									}
								}
								sc.setUrl(u);
								break;
							}
						}
					}
					// status and progress are copied only when the "data" object is present and
					// has them.
					if (!obj.isNull("data")) {
						JSONObject data = obj.getJSONObject("data");
						if (!data.isNull("status")) {
							sc.setStreamStatus(data.getInt("status"));
						}
						if (!data.isNull("progress")) {
							sc.setProgress(data.getInt("progress"));
						}
					}
				}
				// A 401 uses the server msg; every other JSON code, 0 included, gets the status
				// line text such as "HTTP/1.1 200 OK".
				if (code == 401) {
					sc.setErrorMsg(obj.getString("msg"));
				} else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			} else if (statusCode == 10723) {
				// 10723 is compared against the HTTP status code, not against the JSON code.
				sc.setErrorMsg("video did not exist");
			} else {
				sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
			sc.setCode(-1);
			sc.setErrorMsg(e.getMessage());
		}

		return sc;
	}
	
	/**
	 * Discription: 获取文档预览链接
	 * */
	public DocReview downloadDocReview(String path) {
		String url = "https://api.cloudstore.example/1/docPreview";
		// Returns a document preview URL from the JSON "url" field when code is 0; no redirect is
		// followed or read here.
		DocReview sc = new DocReview();
		if (mNornevikAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		}

		try {

			if (mDjangoAccessToken == null) {
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				} else {
					// 获取Django_token
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					DjangoToken djangoToken = nornevikToken
							.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
					
				}
			}
			

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("bearer_token", mNornevikAccessToken);
			params.put("django_token", mDjangoAccessToken);
			params.put("path", CommonUtil.encode(path));
			params.put("UID", "");
			params.put("ACL", "");

			HttpResponse sHttpResponse = null;
			try {
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			} catch (UnknownHostException e) {
				// The fallback URL is passed directly, so the url variable keeps the main host.
				HttpGet httpRequest = CommonUtil.createGet("https://203.0.113.17/1/docPreview", params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			

			int statusCode = sHttpResponse.getStatusLine().getStatusCode();

			Logger.e(TAG, "status == " + statusCode);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			sc.setCode(statusCode);
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				sc.setCode(code);
				if (code == 0) {
					sc.setUrl(obj.getString("url"));
				} else if (code == 401) {
					sc.setErrorMsg(obj.getString("msg"));
				}
			} else {
				// Any non-200 status, a 302 included, is reported only by its status line.
				sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
			sc.setCode(-1);
			sc.setErrorMsg(e.getMessage());
		}

		return sc;
	}
	
	/**
	 * Discription:下载视频封面(大图)
	 */
	
	public SCloudFile downloadVideoThumbnail(File localFile, String path,
			ProgressListener progressListener) {
		// Fetches a video cover into localFile through a 302 redirect, just as downloadThumbnail
		// does.
		String url = "https://api.cloudstore.example/2/videoCover";
		SCloudFile sc = new SCloudFile();

		if (mNornevikAccessToken == null) {
			if (progressListener != null) 
				progressListener.end("token is null");
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		} 

		if (localFile != null) {
			String sPath = localFile.getParent();
			File sFile = new File(sPath);
			if (!sFile.exists()) {
				sc.setCode(-102);
				sc.setErrorMsg("local path not exist");
				return sc;
			}
		} 

		try {

			if (mDjangoAccessToken == null) {
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				} else {
					// 获取Django_token
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					DjangoToken djangoToken = nornevikToken
							.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						if (progressListener != null) 
							progressListener.end(djangoToken.getErrorMsg());
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
					
				}
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("bearer_token", mNornevikAccessToken);
			params.put("django_token", mDjangoAccessToken);
			params.put("path", CommonUtil.encode(path));
			params.put("UID", "");
			params.put("ACL", "");
			HttpResponse sHttpResponse = null;
			try {
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			} catch (UnknownHostException e) {
				url = "https://203.0.113.17/2/videoCover";
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClientNotRedirect();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}

			int statusCode = sHttpResponse.getStatusLine().getStatusCode();

			Logger.e(TAG, "status == " + statusCode);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG, "result == " + result);
			sc.setCode(statusCode);
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				sc.setCode(code);
				if (code == 401) {
					if (progressListener != null) 
						progressListener.end(obj.getString("msg"));
					sc.setErrorMsg(obj.getString("msg"));
				} else if (code == 404) {
					// On JSON code 404 a streamLive request for the high-resolution MP4 is sent,
					// and its StreamingInfo is not kept; the cover result is then set to 526.
					getStreamingInfoForVideo(path, ScreenResolution.HIGHT.TYPE, ConnectionType.MP4.TYPE);
					sc.setCode(526);
				}
			} else {
				if (statusCode == 302) {
					Header[] headers = sHttpResponse.getAllHeaders();
					String sUrl = null;
					for (Header header : headers) {
						Log.d("request", "header == " + header.getName());
						if (header.getName() != null
								&& header.getName().equalsIgnoreCase("location")) {
							sUrl = header.getValue();
							// Passes true as the video flag of the private download.
							download(localFile, sUrl, progressListener, true);
							break;
						}
					}

					if (sUrl == null) {
						sc.setCode(-104);
						sc.setErrorMsg("download url not exist");
					}

				} else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());

				}
			}
			// Set on every path that reaches this line, error statuses included, but not when an
			// exception is thrown.
			sc.setmFullPath(path);
		} 
		catch (Exception e) {
			Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
			// SCloudException from the private download maps to -105, and every other exception
			// maps to -1.
			if (e instanceof SCloudException) {
				sc.setCode(-105);
			} else {
				sc.setCode(-1);
			}
			sc.setErrorMsg(e.getMessage());
			if (progressListener != null) 
				progressListener.end(e.getMessage());		
		}

		return sc;
	}
}
