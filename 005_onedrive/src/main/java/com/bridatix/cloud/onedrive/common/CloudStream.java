/*
 * Opens an HTTP GET on a file's download URL, optionally limited by a Range header, and exposes
 * the response body, status and a normalized copy of its headers. The constructor runs the whole
 * pipeline: it executes the request, wraps the body stream and copies the headers into a mutable
 * list. It then overrides Content-Type, clamps an out-of-range Content-Range end and fixes the
 * capitalization of the listed header names. The getters only read the state built there.
 * getContentLength and getExtraHeaders work off the same list, so changes a caller makes through
 * getExtraHeaders are seen by later length lookups.
 */
package com.bridatix.cloud.onedrive.common;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.InputStreamWithHttpClient;
import com.bridatix.cloud.onedrive.exception.CloudException;
import com.bridatix.cloud.onedrive.exception.CloudUnauthorizedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class CloudStream implements CloudStreamInfo {

    private final InputStream contentStream;
    private final String mimeType;
    private final HttpResponse response;
    private final List<Header> headerList;
    private final LoggerIF logger;

    // these headers will have their capitalization fixed
    private final String [] headerNamesToKeep = new String[] {
        "Content-Range",
        "Accept-Ranges",
        "Content-Length",
        "Content-Type"
    };
    
    /**
     * Static, so these switches apply to every instance; with the values shown, headers are only
     * renamed, never dropped.
     */
    private static boolean onlyKeepHeadersInList = false;
    private static boolean fixHeaderNameCapitalization = true;
    
    public CloudStream(LoggerIF logIn, HttpCloudContext cloudMgr, String fileURL,
                       String contentType, String contentRange)
            throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {

        this.logger = logIn;
        if ( fileURL == null ) {
            throw new FileNotFoundException("uri is null");
        }

        HttpGet get = new HttpGet(fileURL);
        if ( contentRange != null ) {
            get.addHeader("Range", contentRange);
        }

        InputStream inputStream = null;
        try {
            // An unauthorized failure is rethrown unchanged so callers can handle it separately.
            // Any other CloudException, and an IOException when reading the entity, is logged and
            // surfaced as a FileNotFoundException carrying the original message.
            this.response = cloudMgr.execute(get);
        } catch (CloudUnauthorizedException e) {
        	throw e;
        } 	catch ( CloudException e ) {
            if ( logger.error() ) {
                logger.error("exception getting file contents", e);
            }
            throw new FileNotFoundException(e.getMessage());
        }
        try {
           inputStream  = response.getEntity().getContent();
        } catch (IOException e) {
            if ( logger.error() ) {
                logger.error("exception getting file contents", e);
            }
            throw new FileNotFoundException(e.getMessage());
        }
        this.contentStream = new InputStreamWithHttpClient(inputStream, null, get, false);

        // Copied into an ArrayList because the array from getAllHeaders is fixed-size and the
        // steps below remove, replace and append headers.
        this.headerList=new ArrayList<Header>(Arrays.asList(this.response.getAllHeaders()));

        int contentTypeHeaderIdx=getHeaderIndex("Content-Type");
        // A caller-supplied type wins: the response's Content-Type is removed and the new one
        // appended at the end of the list. Otherwise mimeType is the response header's value, or
        // null when there is none.
        if (contentType !=null) {
            if (contentTypeHeaderIdx>=0) {
                this.headerList.remove(contentTypeHeaderIdx);
            }
            this.headerList.add(new BasicHeader("Content-Type",contentType));
            this.mimeType=contentType;
        } else {
            if (contentTypeHeaderIdx>=0) {
                Header contentTypeHeader=this.headerList.get(contentTypeHeaderIdx);
                if (contentTypeHeader!=null) {
                    this.mimeType=contentTypeHeader.getValue();
                } else {
                    this.mimeType=null;
                }
            } else {
                this.mimeType=null;
            }
        }

        int contentRangeHeaderIdx=getHeaderIndex("Content-range");
        if (contentRangeHeaderIdx>=0) {
          String contentRangeVal=this.headerList.get(contentRangeHeaderIdx).getValue();
          String[] contentRangeFields=contentRangeVal.split("/");
          if (contentRangeFields.length==2) {
            // Example: "bytes 0-1000/1000" splits into "bytes 0-1000" and "1000"; the end 1000 is
            // not below the total, so the value becomes "bytes 0-999/1000", the last valid byte
            // index. A total that is not a number, such as "*", makes parseLong throw
            // NumberFormatException out of the constructor.
            long totalBytes=Long.parseLong(contentRangeFields[1]);
            String[] reportedRange=contentRangeFields[0].split("-");
            if (reportedRange.length==2) {
              long reportedEnd=Long.parseLong(reportedRange[1]);
              if (reportedEnd >= totalBytes) {
                  // fix the content-range header to make it compliant
                  contentRangeVal = reportedRange[0] + "-" + Long.toString(totalBytes - 1) + "/" + contentRangeFields[1];
                  // This header keeps the lowercase-r name; the capitalization pass below renames
                  // it to Content-Range.
                  Header newHeader=new BasicHeader("Content-range", contentRangeVal);
                  this.headerList.set(contentRangeHeaderIdx, newHeader);
              }
            }
          }
        }

        if (onlyKeepHeadersInList || fixHeaderNameCapitalization) {
          int i = 0;
          // The index advances only when a header stays, because removing at i shifts the next
          // header into slot i.
          while (i < this.headerList.size()) {
            Header header = this.headerList.get(i);
            String headerName = header.getName();
            String headerValue = header.getValue();
            boolean keepName = false;
            for (int idx=0; idx < this.headerNamesToKeep.length; idx++) {
              String keepName1 = this.headerNamesToKeep[idx];
              if (StringUtils.equalsIgnoreCase(headerName, keepName1)) {
                keepName = true;
                // Matching is case-insensitive, so "content-length" is replaced by a new header
                // named "Content-Length" with the same value.
                if (! StringUtils.equals(headerName, keepName1) && fixHeaderNameCapitalization) {
                  if (logger.verbose()) {
                      logger.verbose("capitalizing header " + headerName + " to " + keepName1 + " with value " + headerValue);
                      headerName = keepName1;
                  }
                  Header newHeader = new BasicHeader(keepName1, headerValue);
                  this.headerList.set(i, newHeader);
                }
                break;
              }
            }
            if (! keepName && onlyKeepHeadersInList) {
              if (logger.verbose()) {
                  logger.verbose("removing header " + headerName + " with value " + headerValue);
              }
              this.headerList.remove(i);
            } else {
              if (logger.verbose()) {
                  logger.verbose("keeping header " + headerName + " with value " + headerValue);
              }
              i++;
            }
          }
        }
    }

    /**
     * Takes the URL and MIME type from the CloudFile, so a non-null type from the file overrides
     * the server's; a null cloudFile throws NullPointerException before any request is made.
     */
    public CloudStream(LoggerIF logIn, HttpCloudContext cloudMgr, CloudFile cloudFile,  String contentRange) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
      this(logIn, cloudMgr, cloudFile.getDownloadURL(), cloudFile.getMimeType(), contentRange);
    }

    @Override
    public InputStream getInputStream() {
        return this.contentStream;
    }

    /**
     * Returns -1 when Content-Length is missing or is not a valid long, logging either case at
     * error level rather than throwing.
     */
    public long getContentLength() {
        long result=-1;
        int contentLengthIdx=getHeaderIndex("Content-Length");
        if (contentLengthIdx<0) {
            if (logger.error()) {
                logger.error("Content-Length header not found!");
            }
        } else {
            String contentLengthStr=this.headerList.get(contentLengthIdx).getValue();
            try {
                result=Long.parseLong(contentLengthStr);
            }
            catch(Exception ex){
                if (logger.error()) {
                    logger.error("exception parsing Content-Length value " + contentLengthStr, ex);
                }
            }
        }
        return result;
    }

    public String getContentType() {
        return this.mimeType;
    }

    public List<Header> getExtraHeaders() {
        return this.headerList;
    }

	public int getResponseCode() {
		return this.response.getStatusLine().getStatusCode();
	}

	public String getResponseMessage() {
		return this.response.getStatusLine().getReasonPhrase();
	}

    /**
     * Case-insensitive lookup that returns the first matching position in headerList, or -1 when
     * the header is absent or headerName is null.
     */
    private int getHeaderIndex(String headerName) {
      int result=-1;
      if (headerName != null) {
        for (int i=0; i<this.headerList.size(); i++) {
          Header header=this.headerList.get(i);
          if (headerName.equalsIgnoreCase(header.getName())) {
            result=i;
            break;
          }
        }
      }
      return result;
    }

}
