/*
 * Base class for managers that send authenticated POST requests. Each helper looks up the
 * AccessManager for the stored application context at call time and delegates to it, and hasError
 * offers a plain substring test for an error element in a response.
 */
package platform.com.bridatix.asp.framework;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FrameworkManager {

	protected final Context mContext;

	public FrameworkManager(Context context) {
		// Keeping only the application context lets subclasses outlive the caller's context
		// without holding it.
		mContext = context.getApplicationContext();
	}
	
	protected AccessManager getAccessManager() {
		return AccessManager.getInstance(mContext);
	}
	
	protected String executeSecurityPost(String restApiUrl, String postString) throws IOException {
		return getAccessManager().executeSecurityPost(restApiUrl, postString);
	}

	@SuppressWarnings("rawtypes")
	protected String executeSecurityPostWithAdditionalHeaders(String restApiUrl, String postString, Map additionalHeaders) throws IOException {
		return getAccessManager().executeSecurityPostWithAdditionalHeaders(restApiUrl, postString, additionalHeaders);
	}

	protected String executeSecurityPostAbsoluteURL(String url, String originalRequestContent) throws IOException {
		// Passes null as the third argument, unlike the other helpers.
		return getAccessManager().executeSecurityPostAbsolutURL(url, originalRequestContent, null);
	}

	protected boolean hasError(String xml) {
		// For example, "<r><error>x</error></r>" gives true, while null, "" or "<error code='1'>"
		// give false, since the exact text "<error>" is required.
		return (!StringUtils.isEmpty(xml) && StringUtils.contains(xml, "<error>"));
	}
}
