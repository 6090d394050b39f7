package com.bridatix.cloud.onedrive.common;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Defines a Json entity that has the Json obj set as the content and it is encoded in UTF-8 and a content-type of "application/json" in UTF-8
 * 
 */
public class JsonEntity extends StringEntity {
	/**
	 * Sends jsonObj.toString() encoded as UTF-8, with a content type of application/json that
	 * names the charset.
	 */
	public JsonEntity(final JSONObject jsonObj) throws UnsupportedEncodingException {
		super(jsonObj.toString(), HTTP.UTF_8);
		setContentType("application/json; charset=" + HTTP.UTF_8);
	}

}
