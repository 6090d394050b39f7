/*
 * Builds and runs HTTP requests for REST calls. The shorter RESTRequest overloads fill in port -1
 * and a null entity, then pass everything to the six-argument overload. That overload picks the
 * request class by method, decides whether the params go in the query string or a form body, and
 * sends the request through execute. File uploads wrap the file in a byte-counting body and throw
 * when the bytes sent differ from the content length. Subclasses provide sign and resetSignature,
 * which execute calls around each request.
 */
package com.bridatix.cloud.alibaba.common;

import android.util.Log;

import com.bridatix.asp.common.io.util.ProgressUpdatingFileEntity;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.alibaba.exception.CloudException;
import com.bridatix.cloud.alibaba.exception.CloudPartialFileException;
import com.bridatix.cloud.alibaba.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

/**
 * Supports Representational State Transfer (REST) on top of HTTP.
 * 
 */
public abstract class RESTCloudContext extends HttpCloudContext {

  public RESTCloudContext(String rfc3339Format) {
    super(rfc3339Format);
  }

  @Override
  public void reset() {
    super.reset();
  }

  /**
   * Uploads <code>file</code> to the cloud as a multipart POST request.
   * 
   * @param host
   *            The cloud host domain.
   * @param target
   *            The web service target URL.
   * @param params
   *            The parameters.
   * @return A <code>RequestAndResponse</code> object.
   */
public RequestAndResponse RESTRequestMultiPart(final String host, final String target,
      final String[] params, final File file, final String mimeType, StreamProgressListener streamProgressListener)
      throws CloudException {
    // The file is sent as one part named "file" with the octet-stream type. Because this is a POST
    // with a non-null entity, the params go into the URL and not into the form body.
    final MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    final ProgressUpdatingFileBody fileBody = new ProgressUpdatingFileBody(file, "application/octet-stream", streamProgressListener);
    multiPartEntity.addPart("file", fileBody);
    final RequestAndResponse requestAndResponse = RESTRequest(RequestMethod.POST, host, target, params, multiPartEntity);
    // The counted total comes from the body's most recent write, because writeTo resets it at the
    // start of each write.
    final long fileSize = fileBody.getContentLength();
    final long totalBytesTransferred = fileBody.getTotalBytesTransferred();
    // For example, if a 1000-byte file reports 600 bytes sent, a CloudPartialFileException
    // carrying 600 is thrown. The request and response details are logged first, but only when
    // debug logging is on.
    if (totalBytesTransferred != fileSize) {
      if (logger.debug()) {
        logger.debug("***** only " + totalBytesTransferred + " of " + fileSize + " byte(s) were transferred!!!");
        final HttpRequestBase request = requestAndResponse.request;
        logger.debug("request: " + request.getRequestLine().toString());
        for (final org.apache.http.Header header : request.getAllHeaders()) {
          logger.debug("header: " + header.toString());
        }
        final HttpResponse response = requestAndResponse.response;
        logger.debug("response: " + response.getStatusLine().toString());
        for (final org.apache.http.Header header : response.getAllHeaders()) {
          logger.debug("header: " + header.toString());
        }
      }
      throw new CloudPartialFileException(totalBytesTransferred);
    }
    return requestAndResponse;
  }
  
  public RequestAndResponse RESTRequest(final String host, final String target, final String[] params,
      final File file, final String mimeType, StreamProgressListener streamProgressListener) throws CloudException {
    // The default method is PUT, so the file entity becomes the request body and the params go
    // into the URL.
    return RESTRequest(RequestMethod.PUT, host, -1, target, params, file, mimeType, streamProgressListener);
  }

  public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final String target,
      final String[] params, final File file, final String mimeType, StreamProgressListener streamProgressListener) throws CloudException {
      return RESTRequest(method, host, -1, target, params, file, mimeType, streamProgressListener);
  }
  
  public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
		  final String target, 
		  final String[] params,
	      final File file, final String mimeType, StreamProgressListener streamProgressListener) 
			  throws CloudException {
    // The counting entity reports progress to the listener while it is written. After the request
    // returns, its total is checked against the file length in the same way as the multipart
    // upload.
    final ProgressUpdatingFileEntity fileEntity = new ProgressUpdatingFileEntity(file, mimeType, streamProgressListener);
    final RequestAndResponse requestAndResponse = RESTRequest(method, host, port, target, params, fileEntity);
    final long fileSize = fileEntity.getContentLength();
    final long totalBytesTransferred = fileEntity.getTotalBytesTransferred();
    if (totalBytesTransferred != fileSize) {
      if (logger.debug()) {
        logger.debug("***** only " + totalBytesTransferred + " of " + fileSize + " byte(s) were transferred!!!");
        final HttpRequestBase request = requestAndResponse.request;
        logger.debug("request: " + request.getRequestLine().toString());
        for (final org.apache.http.Header header : request.getAllHeaders()) {
          logger.debug("header: " + header.toString());
        }
        final HttpResponse response = requestAndResponse.response;
        logger.debug("response: " + response.getStatusLine().toString());
        for (final org.apache.http.Header header : response.getAllHeaders()) {
          logger.debug("header: " + header.toString());
        }
      }
      throw new CloudPartialFileException(totalBytesTransferred);
    }
    return requestAndResponse;
  }

  public RequestAndResponse RESTRequest(final RequestMethod method, final String host,
      final String target, final String[] params) throws CloudException {
    // A null entity means a POST here goes to the form-body branch, where the params become the
    // body and not the query string.
    return RESTRequest(method, host, -1, target, params, null);
  }

  public RequestAndResponse RESTRequest(final RequestMethod method, final String host,
	      final String target, final String[] params, HttpEntity urlEncodedEntity) throws CloudException {
	    return RESTRequest(method, host, -1, target, params, urlEncodedEntity);
	  }

  public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
      final String target, final String[] params) throws CloudException {
    return RESTRequest(method, host, port, target, params, null);
  }
  
    /**
     * The given URL is used as it is and no params are added. Only GET and DELETE are given a
     * request object here.
     */
    public RequestAndResponse RESTRequest(RequestMethod method, String targetUrl) throws CloudException {
	          HttpRequestBase hrb = null;
	          if (method == RequestMethod.GET) {
            hrb = new HttpGet(targetUrl);
          } else if (method == RequestMethod.DELETE) {
	      hrb = new HttpDelete(targetUrl);
	      }
	  		Log.e("testtest", "RESTCloudContext:: RESTRequest: URL: ");
			Log.e("testtest", withoutQuery(targetUrl));
	  		final HttpResponse resp = execute(hrb);
	  		return new RequestAndResponse(hrb, resp);
	  }
    
    public RequestAndResponse RESTRequest(final RequestMethod method, final String host, final int port,
    	      final String target, final String[] params, HttpEntity entity) throws CloudException {
        HttpRequestBase hrb = null;
        String url = null;
        Log.e("testtest", "RESTCloudContext:: RESTRequest() -----------------------------------------");
        // GET, DELETE and PUT all pass the params to buildURL, so they travel in the query string.
        if (method == RequestMethod.GET) {
            url = buildURL(host, port, target, params);
            hrb = new HttpGet(url);
        } else if (method == RequestMethod.DELETE) {
            url = buildURL(host, port, target, params);
            hrb = new HttpDelete(url);
        } else if (method == RequestMethod.PUT) {
            url = buildURL(host, port, target, params);
            final HttpPut hp = new HttpPut(url);
            hp.setEntity(entity);
            hrb = hp;
        } else if (entity == null) {
            // Without an entity, the parameters are sent as a URL-encoded form body
            url = buildURL(host, port, target, null);
            final HttpPost hp = new HttpPost(url);
            // Params are read as name/value pairs. An odd count throws IllegalArgumentException,
            // and a pair whose value is null is skipped. For example,
            // {"grant_type","refresh_token","refresh_token",null,"scope","x"} yields the form body
            // grant_type=refresh_token&scope=x. A params array that is null or shorter than two
            // leaves the POST with no body.
            if ((params != null) && (params.length >= 2)) {
                if (params.length % 2 != 0) {
                    throw new IllegalArgumentException("Params must have an even number of elements.");
                }
                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                for (int i = 0; i < params.length; i += 2) {
                    if (params[i + 1] != null) {
                    	Log.e("testtest", params[i]);
                        nvps.add(new BasicNameValuePair(params[i], params[i + 1]));
                    }
                }
                try {
                    // The form is encoded as UTF-8. An encoding failure is rethrown as a
                    // CloudException so callers only deal with cloud errors.
                    hp.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                } catch (final UnsupportedEncodingException e1) {
                    throw new CloudException(e1);
                }
            }
            hrb = hp;
        } else {
            // With a caller-supplied entity, the params stay in the URL and the entity alone is
            // the body.
            url = buildURL(host, port, target, params);
            final HttpPost hp = new HttpPost(url);
            hp.setEntity(entity);
            // With Expect: 100-continue, the client sends the headers first and waits for the
            // server's go-ahead before sending the body, so a rejected upload does not send the
            // whole file.
            hp.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
            hrb = hp;
            // URLs containing "/action.copy" get a Prefer: respond-async header, which asks the
            // server to answer before the copy is finished.
            if (url.contains("/action.copy")) {
                hrb.addHeader("Prefer", "respond-async");
            }
        }
		Log.e("testtest", "RESTCloudContext:: RESTRequest: URL: ");
		// Only the part before the query is logged, which keeps query parameters out of the log.
		// For apiRequest calls these include the access token.
		Log.e("testtest", withoutQuery(url));
        final HttpResponse resp = execute(hrb);
        return new RequestAndResponse(hrb, resp);
    }

    private static String withoutQuery(final String url) {
        if (url == null) {
            return null;
        }
        final int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }


  @Override
  public HttpResponse execute(final HttpUriRequest req) throws CloudException {
    try {
      // Every request runs through sign before it is sent, so subclasses can add credentials in
      // one place.
      sign(req);
      return super.execute(req);
    } catch (CloudUnauthorizedException e) {
      // Only an unauthorized error clears the signing state, and the exception is still rethrown
      // so the caller sees the failure. Any other CloudException passes through without a reset.
      resetSignature();
      throw e;
    }
  }

  
  /**
   * The default does nothing, so the request is sent unchanged unless a subclass overrides this.
   */
  public void sign(final HttpUriRequest req) {
	  
  }
  
  /**
   * Called by execute after a CloudUnauthorizedException, before the exception is rethrown.
   */
  public abstract void resetSignature();

}
