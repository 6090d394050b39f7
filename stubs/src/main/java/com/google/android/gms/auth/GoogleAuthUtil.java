/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services, which no
 * reachable registry serves: the Google sign-in that google-api-client-android's
 * GoogleAccountCredential asks for OAuth tokens. A plain stand-in of the sign-in service: it hands
 * out a token of Google's token service (stubs.google.TokenService, whose tokens Google's servers
 * accept) for an account of type com.google that the device's AccountManager holds, the same one for
 * an account and scope until clearToken drops it, and refuses any other account.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import java.util.HashMap;
import java.util.Map;

import stubs.google.TokenService;

public final class GoogleAuthUtil {
    private static final Map<String, String> sTokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /**
     * Unlike Play services, this stub never throws UserRecoverableAuthException or IOException.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        boolean held = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            held |= account.name.equals(accountName);
        }
        if (!held) {
            throw new GoogleAuthException("BadUsername");
        }
        synchronized (sTokens) {
            String key = accountName + '\n' + scope, token = sTokens.get(key);
            if (token == null) {
                sTokens.put(key, token = TokenService.issue(accountName, scope));
            }
            return token;
        }
    }

    public static void clearToken(Context context, String token) {
        synchronized (sTokens) {
            sTokens.values().remove(token);
        }
    }
}
