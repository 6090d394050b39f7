package com.bridatix.cloud.googledrive.common;

/**
 * Lets the cloud context start an authorization flow in a web view and receive its result.
 */
public interface WebHelper {
	/**
	 * Invoked when the authorization page lands on the callback URL.
	 */
	public interface Callback {
		/**
		 * Callback for webaccess helpers
		 * 
		 * @param finalURI the URL initiating the callback
		 * @param pagedata the contents of the landing page
		 * @param http     whether or not this callback was genuine or artificial
		 * @return       the state of authorization
		 *               {@see CloudContext.AuthorizationState}
		 */
		CloudContext.AuthorizationState authorizationCallback(String finalURI, String pagedata, boolean http);
	}

	/**
	 * Launches an authorization request;
	 * 
	 * @param authPage the page necessary to authorize the callback
	 */
	void authorize(String authPage);

	/**
	 * The URL whose loading signals that authorization has finished.
	 */
	String getCallbackURL();
}
