/*
 * Builds a multipart form part that carries a Content-Range header, so that one slice of a file
 * can be sent.
 */
package platform.com.bridatix.asp.filetransfer;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

public class PartialFormBodyPart extends FormBodyPart {

	public PartialFormBodyPart(String name, ContentBody body, long firstBytePosition, long lastBytePosition, long instanceLength) {
		super(name, body);
		generateContentRange(body, firstBytePosition, lastBytePosition, instanceLength);
	}

	protected void generateContentRange( ContentBody body, long firstBytePosition, long lastBytePosition, long instanceLength ) {
		// For example, first 0, last 1023 and total 4096 give "bytes 0-1023/4096".
		addField("Content-Range", "bytes " + firstBytePosition + "-" + lastBytePosition + "/" + instanceLength);
	}
}
