/*
 * Performs an HTTP GET for a cloud file, optionally with a Range header, and exposes the response
 * body stream, status, content type and an edited copy of the response headers. The constructor
 * does all the work in one pass: it runs the request through the given context, wraps the body
 * stream, copies the headers, applies the caller's MIME type if given, trims a Content-Range end
 * that reaches the total length, then renames and optionally drops headers using a fixed name
 * list. The getters only read the state built there, and getContentLength reads the edited header
 * list rather than the raw response.
 */
package com.bridatix.cloud.alibaba.common;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.InputStreamWithHttpClient;
import com.bridatix.cloud.alibaba.exception.CloudException;
import com.bridatix.cloud.alibaba.exception.CloudUnauthorizedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class CloudStream implements CloudStreamInfo {
	private final LoggerIF logger;
    private final HttpResponse response;
    private final InputStream contentStream;
    private final String mimeType;
    /**
     * Shared by every instance: when true, headers whose names are not in headerNamesToKeep are
     * removed from headerList; with the default false they all stay.
     */
    private static boolean onlyKeepHeadersInList = false;
    /**
     * Shared by every instance: when true, a kept header whose name differs only in letter case
     * from its entry in headerNamesToKeep is replaced by one using the listed spelling.
     */
    private static boolean fixHeaderNameCapitalization = true;
    private final String[] headerNamesToKeep = { "Content-Range", "Accept-Ranges", "Content-Length", "Content-Type"};
    private final List<org.apache.http.Header> headerList;

    /**
     * A null uri, and any CloudException or IOException while fetching, surface as
     * FileNotFoundException; CloudUnauthorizedException is passed through as itself.
     */
    public CloudStream(LoggerIF logger, HttpCloudContext context, String uri, String mimeTypeIn, String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
        if (uri == null)
            throw new FileNotFoundException("uri is null");

    	this.logger = logger;
    	
        HttpGet getRequest = new HttpGet(uri);
        if (contentRange != null) {
            getRequest.addHeader("Range", contentRange);
        }

        InputStream contentStreamLocal = null;

        try {
        	response = context.execute(getRequest);
		} catch (CloudUnauthorizedException e) {
			throw e;
        } catch (CloudException e) {
			if (logger.error()) logger.error("exception getting file contents", e);
			throw new FileNotFoundException(e.getMessage());
		}
        
        try {
            contentStreamLocal = response.getEntity().getContent();
		} catch (IOException e) {
			if (logger.error()) {
				logger.error("exception getting file contents", e);
			}
			throw new FileNotFoundException(e.getMessage());
		}

        contentStream = new InputStreamWithHttpClient(contentStreamLocal, null, getRequest, false);

        // A mutable copy of the response headers; every later step edits this list, not the
        // response.
        headerList = new ArrayList<org.apache.http.Header>(Arrays.asList(response.getAllHeaders()));
        int contentTypeIndex = getHeaderIndex(HTTP.CONTENT_TYPE);

        // A caller-supplied type wins: the server's Content-Type is removed and the given one
        // appended at the end of the list. Otherwise the server's value, if present, becomes the
        // content type, and with neither it stays null.
        String mimeType = mimeTypeIn;
        if (mimeType != null) {
            if (contentTypeIndex >= 0) {
                headerList.remove(contentTypeIndex);
            }
            headerList.add(new BasicHeader(HTTP.CONTENT_TYPE, mimeType));
        } else if (contentTypeIndex >= 0) {
            org.apache.http.Header contentTypeHeader = headerList.get(contentTypeIndex);
            if (contentTypeHeader != null) {
                mimeType = contentTypeHeader.getValue();
            }
        }
        this.mimeType = mimeType;
        
        int contentRangeIndex = getHeaderIndex("Content-range");
        if (contentRangeIndex >= 0) {
            // When the range end reaches the total length (bytes 0-xxxx/xxxx),
            // change the content range to bytes 0-(xxxx-1)/xxxx
            String crValue = headerList.get(contentRangeIndex).getValue();
            String[] crParts = crValue.split("/");
            if (crParts.length == 2 && StringUtils.isNumeric(crParts[1])) {
                // A non-numeric total such as "*" leaves the header as it is.
                long byteCount = Long.parseLong(crParts[1]);
                String[] bytePairs = crParts[0].split("-");
                // For "bytes 0-1000/1000" the parts are "bytes 0" and "1000"; since the end 1000
                // is not below the total 1000, the value becomes "bytes 0-999/1000". An end
                // already below the total, such as "bytes 0-499/1000", is left as it is.
                if (bytePairs.length == 2 && Long.parseLong(bytePairs[1]) >= byteCount) {
                    crValue = bytePairs[0] + "-" + Long.toString(byteCount - 1) + "/" + crParts[1];
                    // The replacement is named "Content-range"; with fixHeaderNameCapitalization
                    // on, the loop below renames it to "Content-Range".
                    org.apache.http.Header newContentRangeHeader = new BasicHeader("Content-range", crValue);
                    headerList.set(contentRangeIndex, newContentRangeHeader);
                }
            }
        }
        
        if (onlyKeepHeadersInList || fixHeaderNameCapitalization) {
	        // fix the case of the headers we care about
        	// remove the headers we don't care about
	        for (int i = 0; i < headerList.size(); ) { // adjust i based on removals to get the next one
	            org.apache.http.Header header = headerList.get(i);
	            String name = header.getName();
	            String value = header.getValue();
	            boolean keep = false;
	            for (String headerNameToKeep : headerNamesToKeep) {
	            	if (StringUtils.equalsIgnoreCase(name, headerNameToKeep)) {
	            		keep = true;
	            		if (!StringUtils.equals(name, headerNameToKeep) && fixHeaderNameCapitalization) {
	                        if (logger.verbose()) logger.verbose("capitalizing header " + name + " to " + headerNameToKeep + " with value " + value);
	            			name = headerNameToKeep;
	                        org.apache.http.Header newHeader = new BasicHeader(name, value);
	                        headerList.set(i, newHeader);
	            		}
	            		break;
	            	}
	            }
	            
	            if (!keep && onlyKeepHeadersInList) {
	                if (logger.verbose()) logger.verbose("removing header " + name + " with value " + value);
	                headerList.remove(i);
	            } else {
	                if (logger.verbose()) logger.verbose("keeping header " + name + " with value " + value);
	            	i++;
	            }
	        }
        }
    }

    public CloudStream(LoggerIF logger, HttpCloudContext context, CloudFile file, String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
        this(logger, context, file.getDownloadURL(), file.getMimeType(), contentRange);
    }

    @Override
    public InputStream getInputStream() {
        return contentStream;
    }

    /**
     * Returns -1 when the header is absent or its value is not a long; it reads headerList, so it
     * sees edits made through getExtraHeaders.
     */
    public long getContentLength() {
        long contentLength = -1;
        int headerIndex = getHeaderIndex(HTTP.CONTENT_LEN);
        if (headerIndex < 0) {
            if (logger.error()) logger.error("Content-Length header not found!");
            return contentLength;
        }
        String valueStr = headerList.get(headerIndex).getValue();
        try {
            contentLength = Long.parseLong(valueStr);
        } catch (Exception e) {
            if (logger.error()) logger.error("exception parsing Content-Length value " + valueStr, e);
        }
        return contentLength;
    }

    public String getContentType() {
        return mimeType;
    }

    /**
     * Returns the object's own list, not a copy, so changes made by the caller alter what
     * getContentLength later finds.
     */
    public List<org.apache.http.Header> getExtraHeaders() {
        return headerList;
    }

    public int getResponseCode() {
        return response.getStatusLine().getStatusCode();
    }

    public String getResponseMessage() {
        return response.getStatusLine().getReasonPhrase();
    }

    /**
     * Returns the index of the first header whose name matches ignoring case, or -1 when none
     * matches or the name is null.
     */
    private int getHeaderIndex(String headerName) {
        if (headerName != null) {
            for (int i = 0; i < headerList.size(); i++) {
                org.apache.http.Header header = headerList.get(i);
                if (headerName.equalsIgnoreCase(header.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
