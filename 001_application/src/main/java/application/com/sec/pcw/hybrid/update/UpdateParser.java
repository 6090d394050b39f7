package application.com.sec.pcw.hybrid.update;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Reads the store's update-check answer, an XML document with the elements appId, resultCode,
 * resultMsg, versionCode and versionName.
 */
public class UpdateParser {
	private static final String TAG = "mfl_UpdateParser";

	/**
	 * Never null: when the check can't be read, the result code stays UpdateInfo.ERROR and the
	 * message tells why.
	 */
	public static UpdateInfo checkUpdate(URL url) {
		UpdateInfo info = new UpdateInfo();
		InputStream in = null;
		try {
			in = url.openStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			info.setAppId(text(doc, "appId"));
			info.setResultCode(text(doc, "resultCode"));
			// The message is only taken from the document when the info doesn't hold one yet.
			if (info.getResultMessage() == null) {
				info.setResultMessage(text(doc, "resultMsg"));
			}
			info.setVersionCode(text(doc, "versionCode"));
			info.setVersionName(text(doc, "versionName"));
		} catch (Exception e) {
			Log.w(TAG, "::checkUpdate: " + url, e);
			// Fields parsed before the failure stay set; the exception text goes into the message,
			// so callers can show why the check failed.
			info.setResultMessage("check error:" + e);
		} finally {
			// The stream is still null when openStream failed; closeQuietly accepts that.
			IOUtils.closeQuietly(in);
		}
		return info;
	}

	static String text(Document doc, String tag) {
		Node node = doc.getElementsByTagName(tag).item(0);
		// Only the first element with the tag counts, at any depth. A missing element gives null,
		// and the text is trimmed. VersionParser reads its file with this too.
		return node == null ? null : node.getTextContent().trim();
	}
}
