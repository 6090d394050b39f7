// Stand-in for the separate cloud-agent app that signs the device into the Alibaba cloud: its
// "cloud" content provider answers "cloud_available" with whether the account is signed in, and
// its receiver answers the sign-in and token requests as a signed-in agent would, handing out a
// bearer token of the AlibabaServer stand-in.
package stubs.alibaba;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class CloudAgent extends ContentProvider {
    public static final String ACTION_REQUEST_SIGNIN = "com.sec.android.cloudagent.ACTION_REQUEST_SIGNIN";
    public static final String ACTION_REQUEST_TOKEN = "com.sec.android.cloudagent.ACTION_REQUEST_TOKEN";
    public static final String ACTION_ACCOUNT_SIGNED_IN = "com.sec.android.cloudagent.ACTION_ACCOUNT_SIGNED_IN";
    public static final String ACTION_RESPONSE_TOKEN = "com.sec.android.cloudagent.ACTION_RESPONSE_TOKEN";
    public static final String TOKEN_KEY = "com.sec.android.cloudagent.alibaba.credential.tokenkey";
    public static final String TOKEN_SECRET = "com.sec.android.cloudagent.alibaba.credential.tokensecret";

    private static AlibabaServer server;
    private static boolean signedIn;
    private static String token;

    /** Starts the agent's receiver for a server; the account is signed in or not yet. */
    public static BroadcastReceiver start(Context context, AlibabaServer accountServer, boolean accountSignedIn) {
        server = accountServer;
        signedIn = accountSignedIn;
        token = null;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (ACTION_REQUEST_SIGNIN.equals(intent.getAction())) {
                    // the user signs in on the agent's own screen
                    signedIn = true;
                    c.sendBroadcast(new Intent(ACTION_ACCOUNT_SIGNED_IN).putExtra("result", true));
                } else if (ACTION_REQUEST_TOKEN.equals(intent.getAction())) {
                    final Intent response = new Intent(ACTION_RESPONSE_TOKEN);
                    if (signedIn) {
                        if (token == null) {
                            token = server.issueToken();
                        }
                        response.putExtra(TOKEN_KEY, token).putExtra(TOKEN_SECRET, "");
                    }
                    c.sendBroadcast(response);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_REQUEST_SIGNIN);
        filter.addAction(ACTION_REQUEST_TOKEN);
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    /** The token the agent handed out last. */
    public static String token() {
        return token;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("cloud_available".equals(method)) {
            final Bundle result = new Bundle();
            result.putBoolean("cloudAvailable", signedIn);
            return result;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
