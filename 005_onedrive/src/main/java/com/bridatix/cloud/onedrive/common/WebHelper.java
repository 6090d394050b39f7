/*
 * Browser authorization contract: authorize starts the login flow, and Callback receives the
 * resulting authorization key.
 */
package com.bridatix.cloud.onedrive.common;

public interface WebHelper {

    void authorize(String tokenKey);
    String getCallbackURL();

    interface Callback {

        CloudContext.AuthorizationState authorizationCallback(String authorizationKey, String tokenKey, boolean isPKCE);

    }

}
