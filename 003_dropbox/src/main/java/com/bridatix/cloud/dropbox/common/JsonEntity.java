/*
 * Turns a JSONObject into a UTF-8 string request body whose Content-Type is set to
 * application/json with a UTF-8 charset.
 */
package com.bridatix.cloud.dropbox.common;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class JsonEntity extends StringEntity {

	public JsonEntity(JSONObject jsonObj) throws UnsupportedEncodingException {
		super(jsonObj.toString(), HTTP.UTF_8);
		setContentType("application/json; charset=UTF-8");
	}
}
