/*
 * Downloads a file over HTTP with a GET request built by the Drive client's request factory,
 * optionally limited by a Range header, and exposes the response body, status, content length and
 * MIME type through the CloudStreamInfo accessors. The CloudFile constructors delegate to the uri
 * constructors with the file's download URL and MIME type, then keep the file as a length fallback
 * for getContentLength. The whole request runs inside the constructor, so a constructed instance
 * already holds the response and its open content stream. The extra-header list starts empty and
 * no shown method adds to it.
 */
package com.bridatix.cloud.googledrive.common;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CloudStream implements CloudStreamInfo {
	
	/** HTTP header names that are kept when only selected headers are passed on. */
	private final String[] headerNamesToKeep = {"Content-Range", "Accept-Ranges", "Content-Length", "Content-Type"};

	/** Flag to only pass on the headers listed in headerNamesToKeep. */
	private static boolean onlyKeepHeadersInList = false;
	
	/** Flag to normalize all headers to have standard first-letter-capitalization. */
	private static boolean fixHeaderNameCapitalization = true;
	
	/** Response from the server. */
	private final HttpResponse response;
	
	/** Contents of the downloaded file. */
	private final InputStream contentStream;
	
	/** An empty set of extra headers. */
	private final List<org.apache.http.Header> headerList;
	
	/** Original HTTP headers of the HTTP response. */
	private final HttpHeaders httpHeaders;
	
	/** The IANA Media-type/Content-type/MIME-type of the HTTP response body. */
	private final String mimeType;
	
	/** The file that we were asked to provide data for. */
	private CloudFile file;
	
	/**
	 * Set by every constructor path; getContentLength logs through it.
	 */
	private final LoggerIF logger;
	
	/** Redirect CloudStream request to getDownloadURL(). */
	public CloudStream(LoggerIF logger, CloudContext context, CloudFile file, String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		// The download URL and MIME type are read from file before delegating; a null URL becomes
		// a FileNotFoundException in the delegate.
		this(logger, context, file.getDownloadURL(), file.getMimeType(), contentRange);
		// Set only after the delegate returns, so file stays null when a uri constructor is called
		// directly and getContentLength then has no fallback.
		this.file = file;
	}
	
	/** Redirect CloudStream request to getDownloadURL(). */
	public CloudStream(LoggerIF logger, HttpCloudContext context, CloudFile file, String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		this(logger, context, file.getDownloadURL(), file.getMimeType(), contentRange);
		this.file = file;
	}
	
	/**
	 * contentRange is sent verbatim as the Range header (for example "bytes=0-1023"); null
	 * requests the whole body.
	 */
	public CloudStream(LoggerIF logger, CloudContext context, String uri, String mimeType, String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		// Rejected before any field is set or any request is built.
		if (uri == null) { throw new FileNotFoundException("uri is null"); }
		
		this.logger = logger;
		
		// Perform download Google's googledrive-client library.
		GenericUrl downloadUrl = new GenericUrl(uri);
				
		// The info check avoids building the log strings when INFO is disabled.
		if (logger.info()) {
			logger.info("CloudStream::CloudStream()_1, uri =" + downloadUrl.toURI().toString());
			logger.info("CloudStream::CloudStream()_1, contentRange = " + contentRange);
		}

		InputStream streamTemp = null;
		HttpResponse httpResponseTemp = null;
		try {
			// Only mDrive's request factory is read from the context.
			HttpRequest getRequest = context.mDrive.getRequestFactory().buildGetRequest(downloadUrl);
			
			if (contentRange != null){
				HttpHeaders httpHeader = getRequest.getHeaders();
				httpHeader.setRange(contentRange);
				getRequest.setHeaders(httpHeader);
			}
			
			// With the client's default settings a non-success status also surfaces as an
			// IOException here, so it ends in the catch below.
			httpResponseTemp = getRequest.execute();
			streamTemp = httpResponseTemp.getContent();
		} catch (IOException ex) {
			if (logger.error()) {
				logger.error("exception getting file contents", ex);
			}
			// Only the message is carried over; the original exception is logged, not chained.
			throw new FileNotFoundException(ex.getMessage());
		}
		// The final fields are assigned once, after the try, from temporaries so the compiler sees
		// them definitely assigned.
		response = httpResponseTemp;
		contentStream = streamTemp;
		headerList = new ArrayList<org.apache.http.Header>();
		httpHeaders = response.getHeaders();
		this.mimeType = mimeType;
	}

	/**
	 * Same steps as the CloudContext constructor, reading mDrive from an HttpCloudContext instead;
	 * the two bodies must change together.
	 */
	public CloudStream(LoggerIF logger, HttpCloudContext context, String uri, String mimeType, String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		if (uri == null) { throw new FileNotFoundException("uri is null"); }
		
		this.logger = logger;
		
		// Perform download Google's googledrive-client library.
		GenericUrl downloadUrl = new GenericUrl(uri);
		
		if (logger.info()) {
			logger.info("CloudStream::CloudStream()_2, uri =" + downloadUrl.toURI().toString());
			logger.info("CloudStream::CloudStream()_2, contentRange = " + contentRange);
		}

		InputStream streamTemp = null;
		HttpResponse httpResponseTemp = null;
		try {

			HttpRequest getRequest = context.mDrive.getRequestFactory().buildGetRequest(downloadUrl);
			
			if (contentRange != null){
				HttpHeaders httpHeader = getRequest.getHeaders();
				httpHeader.setRange(contentRange);
				getRequest.setHeaders(httpHeader);
			}
			
			httpResponseTemp = getRequest.execute();
			streamTemp = httpResponseTemp.getContent();
		} catch (IOException ex) {
			if (logger.error()) {
				logger.error("exception getting file contents", ex);
			}
			throw new FileNotFoundException(ex.getMessage());
		}
		response = httpResponseTemp;
		contentStream = streamTemp;
		headerList = new ArrayList<org.apache.http.Header>();
		httpHeaders = response.getHeaders();
		this.mimeType = mimeType;
	}


	public InputStream getInputStream() {
	    return contentStream;
	}

	/**
	 * A missing Content-Length header gives a null Long whose unboxing throws; the catch then uses
	 * file.length() when a CloudFile was given, otherwise 0.
	 */
	public long getContentLength() {
		long contentLength = 0;
		try {
			contentLength = httpHeaders.getContentLength();
		} catch (Exception ex) {
			if (file != null) contentLength = file.length();
			ex.printStackTrace();
		}
		if (logger.info()) logger.info("contentLength :" +  contentLength );
	    return contentLength;
	}

	public String getContentType() {
	    return mimeType;
	}

	public List<org.apache.http.Header> getExtraHeaders() {
	    return headerList;
	}

	/**
	 * For example 206 when a Range was honoured, 200 for a full body.
	 */
	public int getResponseCode() {
		int statusCode = response.getStatusCode();
	    return statusCode;
	}

	public String getResponseMessage() {
		String reasonPhrase = response.getStatusMessage();
	    return reasonPhrase;
	}

	/**
	 * Case-insensitive linear search of headerList; returns -1 for a null name or no match.
	 */
	private int getHeaderIndex(String name) {
		if (name != null) {
			for (int i = 0; i < headerList.size(); i++) {
				org.apache.http.Header header = headerList.get(i);
				if (name.equalsIgnoreCase(header.getName())) { return i; }
			}
		}
		return -1;
	}
}
