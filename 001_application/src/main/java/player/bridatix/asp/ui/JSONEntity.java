/*
 * Sends a JSON object or string as an HTTP body in UTF-8, labelled with a JSON content type.
 */
package player.bridatix.asp.ui;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class JSONEntity extends StringEntity {
	public JSONEntity(JSONObject json) throws UnsupportedEncodingException {
		// Turns the object into text and reuses the string constructor, so both paths set the same
		// headers.
		this(json.toString());
	}
	
	public JSONEntity(String jsonString) throws UnsupportedEncodingException {
		super(jsonString, "UTF-8");
		this.setContentType("application/json");
		this.setContentEncoding("UTF-8");
	}
}
