package com.bridatix.cloud.alibaba.common;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Represents a JSON content HttpEntity.
 * <p>
 * Sets the Content-Type to be "application/json; charset=UTF-8".
 * 
 */
public class JsonEntity extends StringEntity {

    /**
     * Initializes a JsonEntity with a non-null JSONObject param.
     * 
     * @param jsonObj
     * @throws UnsupportedEncodingException passes on the UnsupportedEncodingException caught
     *             from the StringEntity constructed from the JSONObject.toString
     * @throws NullPointerException if jsonObj param is null
     */
    public JsonEntity(JSONObject jsonObj) throws UnsupportedEncodingException {
        // The body is encoded as UTF-8, matching the charset given in the Content-Type.
        super(jsonObj.toString(), HTTP.UTF_8);
        // Set explicitly because StringEntity would otherwise report a text/plain type.
        setContentType("application/json; charset=UTF-8");
    }

}
