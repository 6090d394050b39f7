/*
 * Hooks for browser-based authorization: opening an authorize URL, supplying the callback URL, and
 * receiving the result.
 */
package com.bridatix.cloud.dropbox.common;

public interface WebHelper {

	void authorize(String authorizeURL);

	String getCallbackURL();

	public interface Callback {
		CloudContext.AuthorizationState authorizationCallback(String extraCode, String extraCode2, boolean b);
	}
}
