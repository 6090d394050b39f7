/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException of Google Play services, which no
 * reachable registry serves: the sign-in refused. google-api-client-android's
 * GoogleAccountCredential wraps it in a GoogleAuthIOException.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
