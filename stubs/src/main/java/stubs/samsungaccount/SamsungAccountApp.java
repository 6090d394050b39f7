/*
 * Stand-in for the Samsung account app (com.osp.app.signin), a sign-in service: it signs a user in
 * on the device (an account of its type in the AccountManager), answers the apps' access token
 * requests for that user with a token and the portal's address, and tells the apps when the user
 * signed in or out, as the account app does.
 */
package stubs.samsungaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

public class SamsungAccountApp {
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";

    private final Context context;
    private final Account account;
    private final String userId = UUID.randomUUID().toString().substring(0, 10);
    private final String token = UUID.randomUUID().toString();
    private final String tokenSecret = UUID.randomUUID().toString();
    private String serverUrl;
    private BroadcastReceiver tokenRequests;

    public SamsungAccountApp(Context context, String email) {
        this.context = context.getApplicationContext();
        this.account = new Account(email, ACCOUNT_TYPE);
    }

    public String getToken() {
        return token;
    }

    /** Signs the user in; token replies name serverUrl as the user's portal. */
    public void signIn(String serverUrl) {
        this.serverUrl = serverUrl;
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        tokenRequests = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer(intent);
            }
        };
        context.registerReceiver(tokenRequests, new IntentFilter("com.msc.action.ACCESSTOKEN_V02_REQUEST"), Context.RECEIVER_EXPORTED);
        context.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
    }

    public void signOut() {
        AccountManager.get(context).removeAccountExplicitly(account);
        context.unregisterReceiver(tokenRequests);
        context.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"));
    }

    private void answer(Intent request) {
        Intent response = new Intent("com.msc.action.ACCESSTOKEN_V02_RESPONSE");
        response.setPackage(request.getStringExtra("mypackage"));
        response.putExtra("access_token", token);
        response.putExtra("access_token_secret", tokenSecret);
        response.putExtra("user_id", userId);
        response.putExtra("email_id", account.name);
        response.putExtra("api_server_url", serverUrl);
        response.putExtra("cc", "US");
        response.putExtra("mcc", 310);
        context.sendBroadcast(response);
    }
}
