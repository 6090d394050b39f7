/*
 * Turns a method, host, path and parameter array into Apache HttpClient requests and runs them
 * through the superclass execute. Overloads default the port to -1 and the body to null, then
 * reach the six-argument RESTRequest, which chooses the request class by method. File uploads wrap
 * the file in a progress-counting entity. After the request returns, they compare the bytes
 * written with the content length and throw CloudPartialFileException on a mismatch. execute calls
 * the sign hook before each request and resetSignature after an unauthorized reply.
 */
package com.bridatix.cloud.onedrive.common;

import android.util.Log;

import com.bridatix.asp.common.io.util.ProgressUpdatingFileEntity;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.onedrive.exception.CloudException;
import com.bridatix.cloud.onedrive.exception.CloudPartialFileException;
import com.bridatix.cloud.onedrive.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public abstract class RESTCloudContext extends HttpCloudContext {

    public RESTCloudContext(String dateFormat) {
        super(dateFormat);
    }

    // ---------- implementation

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Uploads one file as a multipart/form-data POST with a single part named file, always typed
     * application/octet-stream.
     */
    public RequestAndResponse RESTRequestMultiPart(String host, String path, String[] query, File uploadFile, String mimeType, StreamProgressListener streamListener) throws CloudException {
        RequestAndResponse rr = null;
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);//multipart/form-data
        ProgressUpdatingFileBody fileBody = new ProgressUpdatingFileBody(uploadFile, "application/octet-stream", streamListener);
        reqEntity.addPart("file", fileBody);
        rr = RESTRequest(RequestMethod.POST, host, path, query, reqEntity);

        // Example: for a 1000-byte file that stops after 600 bytes, the counter reads 600 and
        // CloudPartialFileException(600) is thrown, even though a response was received.
        long contentLength = fileBody.getContentLength();
        long bytesTransferred = fileBody.getTotalBytesTransferred();
        if (bytesTransferred != contentLength) {
            // Request and response headers are dumped only when debug logging is on; the exception
            // is thrown either way.
            if (logger.debug()) {
                logger.debug("***** only " + bytesTransferred + " of " + contentLength + " byte(s) were transferred!!!");
                HttpRequestBase request = rr.request;
                logger.debug("request: " + request.getRequestLine().toString());
                for (Header header : request.getAllHeaders()) {
                    logger.debug("header: " + header.toString());
                }
                HttpResponse response = rr.response;
                logger.debug("response: " + response.getStatusLine().toString());
                for (Header header : response.getAllHeaders()) {
                    logger.debug("header: " + header.toString());
                }
            }
            throw new CloudPartialFileException(bytesTransferred);
        }
       return rr;
    }

    /** Note: actually does using PUT */
    public RequestAndResponse RESTRequest(String host, String path, String[] query, File uploadFile, String mimeType, StreamProgressListener streamListener) throws CloudException {
        return RESTRequest(RequestMethod.PUT, host, -1, path, query, uploadFile, mimeType, streamListener);
    }

    public RequestAndResponse RESTRequest(RequestMethod method, String host, String path, String[] query, File uploadFile, String mimeType, StreamProgressListener streamListener) throws CloudException {
        return RESTRequest(method, host, -1, path, query, uploadFile, mimeType, streamListener);
    }

    /**
     * Streams the file as the raw request body through ProgressUpdatingFileEntity instead of a
     * multipart form. The same byte-count check as RESTRequestMultiPart follows.
     */
    public RequestAndResponse RESTRequest(RequestMethod method, String host, int port, String path, String[] query, File uploadFile, String mimeType, StreamProgressListener streamListener) throws CloudException {
        RequestAndResponse rr;
        ProgressUpdatingFileEntity entity = new ProgressUpdatingFileEntity(uploadFile, mimeType, streamListener);
        rr = RESTRequest(method, host, port, path, query, entity);

        long contentLength = entity.getContentLength();
        long bytesTransferred = entity.getTotalBytesTransferred();
        if (bytesTransferred != contentLength) {
            if (logger.debug()) {
                logger.debug("***** only " + bytesTransferred + " of " + contentLength + " byte(s) were transferred!!!");
                HttpRequestBase request = rr.request;
                logger.debug("request: " + request.getRequestLine().toString());
                for (Header header : request.getAllHeaders()) {
                    logger.debug("header: " + header.toString());
                }
                HttpResponse response = rr.response;
                logger.debug("response: " + response.getStatusLine().toString());
                for (Header header : response.getAllHeaders()) {
                    logger.debug("header: " + header.toString());
                }
            }
            throw new CloudPartialFileException(bytesTransferred);
        }
        return rr;
    }

    /**
     * Sends no body. For POST the query becomes a form body; for other methods it goes into the
     * URL.
     */
    public RequestAndResponse RESTRequest(RequestMethod method, String host, String path, String[] query) throws CloudException {
        return RESTRequest(method, host, -1, path, query, (HttpEntity) null);
    }

    /**
     * Use this method if you want to do special body configurations (like if you need to use only one part from the
     * form body).
     *
     * @param method      method
     * @param host        host
     * @param path        path
     * @param query       query parameters
     * @param requestBody request body
     * @return RequestAndResponse instance
     * @throws CloudException
     */
    public RequestAndResponse RESTRequest(RequestMethod method, String host, String path, String[] query, HttpEntity requestBody) throws CloudException {
        return RESTRequest(method, host, -1, path, query, requestBody);
    }

    public RequestAndResponse RESTRequest(RequestMethod method, String host, int port, String path, String[] query) throws CloudException {
        return RESTRequest(method, host, port, path, query, (HttpEntity) null);
    }

    /**
     * Sends an already built URL unchanged, for GET or DELETE.
     */
    public RequestAndResponse RESTRequest(RequestMethod method, String url) throws CloudException {

        HttpRequestBase req = null;

        if (method == RequestMethod.GET) {
            req = new HttpGet(url);
        } else if (method == RequestMethod.DELETE) {
            req = new HttpDelete(url);
        }

        Log.e("testtest", "RESTCloudContext:: RESTRequest: URL: ");
        // Only the part before ? is logged, which keeps query values such as access_token out of
        // the log.
        Log.e("testtest", url.split("\\?")[0]);

        HttpResponse resp = execute(req);
        return new RequestAndResponse(req, resp);
    }

    /**
     * Builds and executes the request for the given method. A POST without a request body sends the query
     * as a URL-encoded form; otherwise the query is added to the URL.

     * @param method      method
     * @param host        host
     * @param port        port
     * @param path        path
     * @param query       query parameters
     * @param requestBody request body
     * @return RequestAndResponse instance
     * @throws CloudException
     */
    public RequestAndResponse RESTRequest(RequestMethod method, String host, int port, String path, String[] query, HttpEntity
            requestBody) throws CloudException {
        HttpRequestBase req = null;
        String targetUrl = "";

        Log.e("testtest", "RESTCloudContext:: RESTRequest() -----------------------------------------");

        // GET, DELETE, PUT and PATCH always put the query into the URL. PUT and PATCH also attach
        // requestBody, which may be null.
        if (method == RequestMethod.GET) {
            targetUrl = buildURL(host, port, path, query);
            req = new HttpGet(targetUrl);
        } else if (method == RequestMethod.DELETE) {
            targetUrl = buildURL(host, port, path, query);
            req = new HttpDelete(targetUrl);
        } else if (method == RequestMethod.PUT) {
            targetUrl = buildURL(host, port, path, query);
            HttpPut put = new HttpPut(targetUrl);
			put.setEntity(requestBody);
			req = put;
		} else if (method == RequestMethod.PATCH) {
			targetUrl = buildURL(host, port, path, query);
			HttpPatch patch = new HttpPatch(targetUrl);
			patch.setEntity(requestBody);
			req = patch;
		} else if (requestBody == null) {
			// A bodyless POST keeps the parameters out of the URL, so token fields such as
			// client_secret travel in the form body.
			targetUrl = buildURL(host, port, path, null);
			HttpPost post = new HttpPost(targetUrl);
			// Fewer than two entries means no form entity is set. Two or more entries must come in
			// pairs; for example, three entries throw IllegalArgumentException.
			if (query != null && query.length >= 2) {
				if (query.length % 2 != 0) {
					throw new IllegalArgumentException ("Params must have an even number of elements.");
				}
				final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (int i=0; i<query.length; i+=2) {
					// Pairs with a null value are dropped; for example, {a, 1, b, null} sends only
					// a=1.
					if (query[i+1] != null) {
                        // Only parameter names are logged, never their values.
                        Log.e("testtest", query[i]  + " : <hidden>");
						nvps.add(new BasicNameValuePair(query[i], query[i+1]));
					}
				}
                try {
                    post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    throw new CloudException(e);
                }
            }
            req = post;
        } else {
            targetUrl = buildURL(host, port, path, query);
            HttpPost post = new HttpPost(targetUrl);
            post.setEntity(requestBody);
            HttpParams params = post.getParams();
            // Expect: 100-continue lets the server refuse the request before the body is streamed.
            HttpProtocolParams.setUseExpectContinue(params, true);
            req = post;

            // Copy actions add a Prefer header that asks the server to answer asynchronously.
            if (targetUrl.contains("/action.copy")) {
                req.addHeader("Prefer", "respond-async");
            }
        }


		Log.e("testtest", "RESTCloudContext:: RESTRequest: URL: ");
		Log.e("testtest", targetUrl.split("\\?")[0]);

		HttpResponse resp = execute(req);
		return new RequestAndResponse(req, resp);
	}

    @Override
    public HttpResponse execute(HttpUriRequest req) throws CloudException {
        try {
            sign(req);
            return super.execute(req);
        } catch (CloudUnauthorizedException ue) {
            resetSignature();
            throw ue; // re-throw
        }
    }

    /**
     * Hook that execute runs after an unauthorized response.
     */
    public abstract void resetSignature();

    /**
     * Hook that runs before every request; the default adds nothing.
     */
    public void sign(HttpUriRequest req) {}


}
