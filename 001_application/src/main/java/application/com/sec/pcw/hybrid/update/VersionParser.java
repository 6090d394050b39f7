package application.com.sec.pcw.hybrid.update;

import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Reads the version file on the app's server:
 * <pre>
 * &lt;version&gt;
 *   &lt;forceUpdateVer&gt;120&lt;/forceUpdateVer&gt;
 *   &lt;global&gt;&lt;market&gt;SamsungApps&lt;/market&gt;&lt;market&gt;GooglePlay&lt;/market&gt;&lt;/global&gt;
 *   &lt;model name="SM-G900F" minSdk="19"&gt;&lt;market&gt;GooglePlay&lt;/market&gt;&lt;/model&gt;
 * &lt;/version&gt;
 * </pre>
 * A model entry applies when its name is this device's model and the device's SDK is at least its
 * minSdk (if given). The markets of each list are handed out in order by the pop methods, which
 * give null once the list is used up; an unreadable file has no markets and no forced version.
 */
public class VersionParser {
	private static final String TAG = "mfl_VersionParser";

	private final List<String> globalMarkets = new ArrayList<String>();
	private final List<String> modelMarkets = new ArrayList<String>();
	private int forceUpdateVer = 0;
	private int globalIndex = 0;
	private int modelIndex = 0;

	public VersionParser(Uri url, String model, int sdkVersion) {
		InputStream in = null;
		try {
			in = new URL(url.toString()).openStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			String force = UpdateParser.text(doc, "forceUpdateVer");
			if (force != null) {
				// A value that is not an integer throws into the catch below. The global and model
				// lists are then not read, and the file counts as having none.
				forceUpdateVer = Integer.parseInt(force);
			}
			NodeList globals = doc.getElementsByTagName("global");
			if (globals.getLength() > 0) {
				// Only the first global element is read.
				addMarkets((Element) globals.item(0), globalMarkets);
			}
			NodeList models = doc.getElementsByTagName("model");
			// The loop stops at the first model entry that adds markets. Later matching entries
			// are ignored, so more specific entries must come first.
			for (int i = 0; i < models.getLength() && modelMarkets.isEmpty(); i++) {
				Element entry = (Element) models.item(i);
				// getAttribute gives "" for a missing attribute, so an entry without minSdk
				// matches every SDK.
				String minSdk = entry.getAttribute("minSdk");
				// A minSdk that is not a number ends the read. The global markets read so far
				// stay.
				if (entry.getAttribute("name").equals(model) && (minSdk.isEmpty() || sdkVersion >= Integer.parseInt(minSdk))) {
					addMarkets(entry, modelMarkets);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "::VersionParser: " + url, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static void addMarkets(Element list, List<String> markets) {
		// Markets nested at any depth below the element count, in document order.
		NodeList entries = list.getElementsByTagName("market");
		for (int i = 0; i < entries.getLength(); i++) {
			markets.add(entries.item(i).getTextContent().trim());
		}
	}

	public int getForceUpdateVer() {
		return forceUpdateVer;
	}

	public boolean hasModelMarket() {
		return !modelMarkets.isEmpty();
	}

	public String popGlobalMarket() {
		// Each call moves on by one; clearMarketIndex starts both lists over.
		return globalIndex < globalMarkets.size() ? globalMarkets.get(globalIndex++) : null;
	}

	public String popModelMarket() {
		return modelIndex < modelMarkets.size() ? modelMarkets.get(modelIndex++) : null;
	}

	public void clearMarketIndex() {
		globalIndex = 0;
		modelIndex = 0;
	}
}
