package com.bridatix.cloud.alibaba.common;

/**
 * Delegate passed to a <code>CloudContext</code> to request user authentication/authorization through the user's
 * browser.
 * 
 */
public interface WebHelper {

  public interface Callback {
    /**
     * The browser flow calls back here with its result once authorization finishes.
     */
    public CloudContext.AuthorizationState authorizationCallback(final String URL, final String verifier, boolean forceRefresh);
  }

  public String getCallbackURL();

  public void authorize(String authorizeEndpoint);
}
