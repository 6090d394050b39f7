/*
 * Wraps a JSONObject as an HttpClient string entity, serialised with toString and encoded as
 * UTF-8.
 */
package com.bridatix.cloud.googledrive.common;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class JsonEntity extends StringEntity {

	public JsonEntity(JSONObject jsonObj) throws UnsupportedEncodingException {
		super (jsonObj.toString(), "UTF-8");
		
		 final String jsonMime = "application/json";
		 final String jsonEncodingSuffix = "; charset=UTF-8";
		 // Replaces the content type set by the StringEntity constructor, so the entity declares
		 // application/json; charset=UTF-8.
		 setContentType(jsonMime + jsonEncodingSuffix);
	}
}
