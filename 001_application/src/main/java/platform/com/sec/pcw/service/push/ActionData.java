package platform.com.sec.pcw.service.push;

/**
 * The action of a marketing notification, from the afterData of a delivery report reply: type 1
 * opens the mobile charges screen, type 2 views the url; the title (URL-encoded) is shown.
 */
public class ActionData {
	/**
	 * Only 1 and 2 count as valid; isValid rejects any other value.
	 */
	private int type;
	private String url;
	private String title;
	/**
	 * isValid never looks at subText, so it may be null.
	 */
	private String subText;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	/** A title to show, and for a type 2 action the url to view. */
	public boolean isValid() {
		if (title == null || title.length() == 0) {
			return false;
		}
		// A type 1 action is valid whatever its url holds.
		return type == 1 || (type == 2 && url != null && url.length() > 0);
	}

	@Override
	public String toString() {
		return "ActionData[type=" + type + ", url=" + url + ", title=" + title + ", subText=" + subText + "]";
	}
}
