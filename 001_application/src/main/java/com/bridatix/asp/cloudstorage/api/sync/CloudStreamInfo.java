/*
 * Describes one fetched cloud file as an HTTP-style response: status code and message, body
 * stream, extra Apache headers, content type and length.
 */
package com.bridatix.asp.cloudstorage.api.sync;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public interface CloudStreamInfo {

	public int getResponseCode();
	
	public String getResponseMessage();
		
	public InputStream getInputStream();
	
	public List<Header> getExtraHeaders();
	
	public String getContentType();
	
	public long getContentLength();
}
