/*
 * Downloads a cloud file with an HTTP GET through the given HttpCloudContext, optionally with a
 * Range header, and exposes the body stream, status line and headers as a CloudStreamInfo. All
 * work happens in the constructor. It runs the request, wraps the entity stream and copies the
 * response headers into a mutable list. It then sets Content-Type, clamps a Content-Range end that
 * runs too far, and fixes the case of header names. The getters only read the stored response,
 * stream, list and MIME type.
 */
package com.bridatix.cloud.dropbox.common;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.InputStreamWithHttpClient;
import com.bridatix.cloud.dropbox.exception.CloudException;
import com.bridatix.cloud.dropbox.exception.CloudUnauthorizedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class CloudStream implements CloudStreamInfo {

	private final LoggerIF logger;

	private final HttpResponse response;
	private final InputStream contentStream;
	/**
	 * Mutable copy of the response headers; the constructor edits it and getExtraHeaders hands out
	 * this same list.
	 */
	private final List<Header> headerList;
	private final String mimeType;
	
	/**
	 * Static switches shared by every instance: the first drops headers not named in
	 * headerNamesToKeep, the second rewrites matching names to the spelling in that array.
	 */
	private static boolean onlyKeepHeadersInList = false;
	private static boolean fixHeaderNameCapitalization = true;
	
	private final String[] headerNamesToKeep = { "Content-Range", "Accept-Ranges", "Content-Length", "Content-Type"};
	
	public CloudStream(final LoggerIF logger, final HttpCloudContext context, String uri, String mimeType, final String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		// A null URI is reported the same way as a failed download, as FileNotFoundException.
		if(null == uri) {
    		throw new FileNotFoundException("uri is null");
    	}
    	this.logger = logger;
    	
    	final HttpGet getRequest = new HttpGet(uri);
		if (contentRange != null) {
			getRequest.addHeader(HttpHeaders.RANGE, contentRange);
		}
		
		InputStream contentStream = null; 
		
		try {
			// Authorization failures pass through unchanged; any other CloudException, like an
			// IOException from reading the entity below, becomes FileNotFoundException with the
			// same message.
			response = context.execute(getRequest); 
		} catch (CloudUnauthorizedException e) {
			throw e;
		} catch (CloudException e) {
			if(logger.error()) {
				logger.error("exception getting file contents", e);
			}
			throw new FileNotFoundException(e.getMessage());
		}
		
		try {
			contentStream = this.response.getEntity().getContent();
		} catch (IOException e) {
			if(logger.error()) {
				logger.error("exception getting file contents", e);
			}
			throw new FileNotFoundException(e.getMessage());
		}
		
		this.contentStream = new InputStreamWithHttpClient(contentStream, null, getRequest, false);
		// Arrays.asList is fixed-size, so the headers are copied into an ArrayList before the
		// remove, add and set calls below.
		this.headerList = new ArrayList<Header>(Arrays.asList(this.response.getAllHeaders()));

		int contentTypeIndex = getHeaderIndex(HttpHeaders.CONTENT_TYPE);
		// A caller-supplied MIME type wins: the first Content-Type header found is removed and a
		// new one appended at the end. Otherwise the response's Content-Type value is used, and
		// mimeType stays null when there is none.
		if(null != mimeType) {
			if(contentTypeIndex >= 0) {
				headerList.remove(contentTypeIndex);
			}
			headerList.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, mimeType));
		} else {
			if(contentTypeIndex >= 0) {
				Header contentTypeHeader = headerList.get(contentTypeIndex);
				if(null != contentTypeHeader) {
					mimeType = contentTypeHeader.getValue();
				}
			}
		}
		this.mimeType = mimeType;

		// Clamp a range end that reaches past the total length to the last valid byte
		int contentRangeIndex = getHeaderIndex("Content-range");
		if(contentRangeIndex >= 0) {
			String contentRangeValue = headerList.get(contentRangeIndex).getValue();
			// Example: "bytes 0-150/100" splits into "bytes 0-150" and "100", then "bytes 0" and
			// "150"; since 150 is at least 100 the value becomes "bytes 0-99/100". Parts that are
			// not numbers throw NumberFormatException out of the constructor.
			String[] contentRangeValues = contentRangeValue.split("/");
			if(contentRangeValues.length == 2) {
				long contentLength = Long.parseLong(contentRangeValues[1]); 
				String[] contentRangeIndices = contentRangeValues[0].split("-");
				if(contentRangeIndices.length == 2 && Long.parseLong(contentRangeIndices[1]) >= contentLength) {
					contentRangeValue = contentRangeIndices[0] + "-" + Long.toString(contentLength - 1) + "/" + contentRangeValues[1];
					// The replacement keeps the lowercase-r name; the capitalization pass below
					// renames it to Content-Range while fixHeaderNameCapitalization is set.
					Header contentRangeHeader = new BasicHeader("Content-range", contentRangeValue);
					headerList.set(contentRangeIndex, contentRangeHeader);
				}
			}
		}
		
		if(onlyKeepHeadersInList || fixHeaderNameCapitalization) {
			int index = 0;
			// index advances only when a header is kept, because remove shifts the next header
			// into the current slot.
			while(index < this.headerList.size()) {
				Header header = this.headerList.get(index);
				String name = header.getName();
				String value = header.getValue();
				
				boolean headerInList = false;
				for(int iKeep = 0; iKeep < this.headerNamesToKeep.length; iKeep++) {
					String headerNameToKeep = this.headerNamesToKeep[iKeep];
					if(StringUtils.equalsIgnoreCase(name, headerNameToKeep)) {
						headerInList = true;
						// Example: a header named content-length is replaced by Content-Length
						// with the same value, at the same position.
						if(!StringUtils.equals(name, headerNameToKeep) && fixHeaderNameCapitalization) {
							if(logger.verbose()) {
								logger.verbose("capitalizing header " + name + " to " + headerNameToKeep + " with value " + value);
								name = headerNameToKeep;
							}
							Header newHeader = new BasicHeader(headerNameToKeep, value);
							this.headerList.set(index, newHeader);
						}
						break;
					}
				}
				if(!headerInList && onlyKeepHeadersInList) {
					if(logger.verbose()) {
						logger.verbose("removing header " + name + " with value " + value);
					}
					this.headerList.remove(index);	
				} else {
					if(logger.verbose()) {
						logger.verbose("keeping header " + name + " with value " + value);
					}
					index++;
				}
			}
		}
	}
	/**
	 * Uses the file's download URL and its MIME type for Content-Type.
	 */
	public CloudStream(final LoggerIF logger, final HttpCloudContext context, CloudFile file, final String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		this(logger, context, file.getDownloadURL(), file.getMimeType(), contentRange);
	}

    @Override
	public InputStream getInputStream() {
		return contentStream;
	}
	@Override
	public long getContentLength() {
		long l;
		// Returns -1 when Content-Length is absent or not a valid long, logging the reason at
		// error level.
		int index = getHeaderIndex(HttpHeaders.CONTENT_LENGTH);
		if(index < 0) {
			if(logger.error()) {
				logger.error("Content-Length header not found!");
			}
			l = -1;
		} else {			
			l = -1;
			String value = headerList.get(index).getValue();
			try {
				l = Long.parseLong(value);
			} catch (Exception e) {
				if(logger.error()) {
					logger.error("exception parsing Content-Length value " + value, e);
				}
			}
		}
		return l;
	}
	@Override
	public String getContentType() {
		return mimeType;
	}
	/**
	 * Returns the live list, so changes made by a caller are seen by getContentLength.
	 */
	public List<Header> getExtraHeaders() {
		return headerList;
	}
	@Override
	public int getResponseCode() {
		int statusCode = response.getStatusLine().getStatusCode();
		return statusCode;
	}
	@Override
	public String getResponseMessage() {
		String reasonPhrase = response.getStatusLine().getReasonPhrase();
		return reasonPhrase;
	}
	/**
	 * Case-insensitive search returning the first matching position, or -1 for a null name or no
	 * match.
	 */
	private int getHeaderIndex(String name) {
		if(null != name) {
			for(int i = 0; i < headerList.size(); i++) {
				Header header = headerList.get(i);
				if(name.equalsIgnoreCase(header.getName())) {
					return i;
				}
			}
		}
		return -1;
	}
}
