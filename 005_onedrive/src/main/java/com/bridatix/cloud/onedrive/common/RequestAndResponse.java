package com.bridatix.cloud.onedrive.common;

import com.bridatix.cloud.onedrive.exception.CloudException;
import com.bridatix.cloud.onedrive.exception.CloudIOException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * A request that has been sent, with the response it got.
 */
public class RequestAndResponse {
    /**
     * Both fields are set once at construction.
     */
    public final HttpRequestBase request;
    public final HttpResponse response;

    public RequestAndResponse(HttpRequestBase request, HttpResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Reads the whole body as UTF-8 text, which also releases the connection. A response without
     * a body gives an empty string.
     */
    public String getResponseContent() throws CloudException {
        try {
            // The entity's stream is read to its end and closed, so a streamed body can be read
            // this way only once.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            throw new CloudIOException(e);
        }
    }

    /**
     * Drops what is left of the body, so the connection can serve the next request.
     */
    public void consumeResponse() {
        // A response with no entity is passed over.
        EntityUtils.consumeQuietly(response.getEntity());
    }
}
