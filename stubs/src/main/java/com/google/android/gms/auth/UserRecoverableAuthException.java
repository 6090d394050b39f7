/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services,
 * which no reachable registry serves: a refusal that the user can resolve through the intent.
 * GoogleAccountCredential wraps it in a UserRecoverableAuthIOException and reads the intent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
