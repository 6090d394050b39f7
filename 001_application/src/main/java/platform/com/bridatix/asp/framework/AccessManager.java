/*
 * Keeps one portal token, loaded from private preferences when the singleton is built and replaced
 * when the account app broadcasts a new one. getAuthInfo calls login, which makes a fresh latch
 * and sends the update request. The receiver then runs onTokenResponse, which stores the token
 * under the lock and counts the latch down, so the waiting caller wakes before the timeout. POST
 * requests are signed with the held token. A 401 answer clears it from memory and preferences, so
 * the next request logs in again. A token for a different user id is announced with two local
 * broadcasts.
 */
package platform.com.bridatix.asp.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import platform.com.sec.pcw.hybrid.model.ASPSignInFacade;
import platform.com.sec.pcw.hybrid.model.AppInfo;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;
import platform.com.sec.pcw.hybrid.model.CloudAppHTTPManger;
import platform.com.sec.pcw.service.AESCryptoSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * The user's Samsung account session with the portal: the token that the account app hands out
 * (asked for with ASPSignInFacade, answered by the ACCESSTOKEN_V02_RESPONSE broadcast) is kept, and
 * requests to the portal are signed with it. Relative request paths ("sup/...", "ssg/...") are
 * resolved against the token's server, or against the setting cloudmanager.portal.url.
 */
public class AccessManager {

	/**
	 * Sent locally, with no extras, when a token arrives while none is held or for a different
	 * user id.
	 */
	public static final String BROADCAST_NEW_ACCOUNT = "com.bridatix.asp.AccessManager.BROADCAST_NEW_ACCOUNT";

	private static final String TAG = "mfl_AccessManager";
	private static final String TOKEN_RESPONSE = "com.msc.action.ACCESSTOKEN_V02_RESPONSE";
	/**
	 * Preference file that save writes and load reads; resetAccessCredential clears all of its
	 * keys.
	 */
	private static final String PREFS = "asp_access_20";
	private static final AppInfo APP_INFO = new AppInfo("nodejs", "YOUR_APP_ID", "YOUR_APP_SECRET");
	/**
	 * The longest time getAuthInfo waits for the answer; after that it returns whatever is held,
	 * null if nothing arrived.
	 */
	private static final long TOKEN_WAIT_SECONDS = 10;

	private static AccessManager instance;

	private final Context context;
	private AuthInfoSLPF authInfo;
	/**
	 * A new latch is made by each login and counted down by onTokenResponse; getAuthInfo waits on
	 * the latest one.
	 */
	private CountDownLatch tokenResponse;

	public static synchronized AccessManager getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps the long-lived singleton and its receiver from
			// keeping an activity alive.
			instance = new AccessManager(context.getApplicationContext());
		}
		return instance;
	}

	private AccessManager(Context context) {
		this.context = context;
		// Restores a token saved by an earlier run, so isSignedIn can be true before any broadcast
		// arrives.
		authInfo = load();
		final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onTokenResponse(intent);
			}
		};
		// the account app is another app, so the receiver is exported where Android asks it to say so
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.registerReceiver(tokenReceiver, new IntentFilter(TOKEN_RESPONSE), Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(tokenReceiver, new IntentFilter(TOKEN_RESPONSE));
		}
	}

	/**
	 * The session's auth info, or null when there is none; asks for none.
	 */
	public synchronized AuthInfoSLPF hasAuthInfo() {
		return authInfo;
	}

	/**
	 * The session's auth info; without one, asks the account app for a token and waits a while for
	 * it. Null when no account answers.
	 */
	public AuthInfoSLPF getAuthInfo() {
		// login runs only when nothing is held. When login returns false there is no request to
		// wait for, so null is returned at once.
		if (hasAuthInfo() == null && login(false)) {
			try {
				// The boolean result of await is not needed: hasAuthInfo below gives the outcome
				// whether the latch fired or the wait timed out.
				tokenResponse.await(TOKEN_WAIT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so the caller's thread still sees it, then falls
				// through and returns what is held.
				Thread.currentThread().interrupt();
			}
		}
		return hasAuthInfo();
	}

	public boolean isSignedIn() {
		return hasAuthInfo() != null;
	}

	/**
	 * Asks the account app for a token when an account is registered. False when there is none.
	 */
	public synchronized boolean login(boolean postFailureNotification) {
		final ASPSignInFacade facade = new ASPSignInFacade(context, APP_INFO);
		if (!facade.hasRegisteredSamungAccount()) {
			Log.i(TAG, "::login: no Samsung account on the device");
			return false;
		}
		tokenResponse = new CountDownLatch(1);
		// The request carries the current authInfo, which is null when there is none.
		facade.sendAuthInfoUpdateBroadcast(authInfo);
		return true;
	}

	public synchronized void resetAccessCredential() {
		authInfo = null;
		// commit writes synchronously, so load or a new process sees no token once this returns.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * The auth info as JSON, encrypted with the device's content key.
	 */
	public String getEncryptedAuthInfo() throws Exception {
		final AuthInfoSLPF info = getAuthInfo();
		if (info == null) {
			return null;
		}
		final JSONObject json = new JSONObject();
		// Builds an object with six keys: user_id, email_id, access_token, access_token_secret,
		// server_url and cc.
		json.put("user_id", info.getUserID()).put("email_id", info.getUserEmail()).put("access_token", info.getToken())
				.put("access_token_secret", info.getTokenSecret()).put("server_url", info.getServerUrl()).put("cc", info.getCc());
		return AESCryptoSLPF.encryptAES(context, json.toString());
	}

	public String executeSecurityPost(String uri, String body) throws IOException {
		return executeSecurityPostWithAdditionalHeaders(uri, body, null);
	}

	@SuppressWarnings("rawtypes")
	public String executeSecurityPostWithAdditionalHeaders(String uri, String body, Map additionalHeaders) throws IOException {
		final AuthInfoSLPF info = getAuthInfo();
		if (info == null) {
			throw new IOException("Not signed in");
		}
		String base = System.getProperty("cloudmanager.portal.url", info.getServerUrl());
		if (!base.contains("://")) {
			base = "https://" + base;
		}
		return executeSecurityPostAbsolutURL(StringUtils.removeEnd(base, "/") + "/" + StringUtils.removeStart(uri, "/"), body, additionalHeaders);
	}

	@SuppressWarnings("rawtypes")
	public String executeSecurityPostAbsolutURL(String url, String body, Map additionalHeaders) throws IOException {
		final AuthInfoSLPF info = getAuthInfo();
		if (info == null) {
			throw new IOException("Not signed in");
		}
		final HttpResponse response = CloudAppHTTPManger.getInstance().doSecurityPost(context, url, body, info, APP_INFO.getId(), additionalHeaders);
		if (response == null) {
			throw new IOException("No response from " + url);
		}
		// The body is read before the status is checked, so the body of a 401 answer is still
		// returned to the caller.
		final String result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		// After a 401 the token is dropped but this call still returns normally; the next
		// getAuthInfo starts a new login.
		if (response.getStatusLine().getStatusCode() == 401) {
			resetAccessCredential();
		}
		return result;
	}

	private void onTokenResponse(Intent intent) {
		// An answer without a token changes nothing but still counts the latch down below, so a
		// waiting getAuthInfo wakes and returns what it had.
		final String token = intent.getStringExtra("access_token");
		boolean newAccount = false;
		synchronized (this) {
			if (StringUtils.isNotEmpty(token)) {
				final AuthInfoSLPF.Builder builder = new AuthInfoSLPF.Builder();
				builder.token = token;
				builder.tokenSecret = intent.getStringExtra("access_token_secret");
				builder.userID = intent.getStringExtra("user_id");
				builder.emailID = intent.getStringExtra("email_id");
				builder.serverUrl = intent.getStringExtra("api_server_url");
				builder.cc = intent.getStringExtra("cc");
				builder.mcc = intent.getIntExtra("mcc", 0);
				builder.devicePhysicalAddress = intent.getStringExtra("device_physical_address_text");
				// The check runs before authInfo is replaced, so a refreshed token for the same
				// user id sends no broadcast.
				newAccount = authInfo == null || !StringUtils.equals(authInfo.getUserID(), builder.userID);
				authInfo = builder.build();
				save(builder);
			}
			if (tokenResponse != null) {
				tokenResponse.countDown();
			}
		}
		// The broadcasts go out after the lock is released, so a receiver that calls back into
		// this class cannot block on it.
		if (newAccount) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_NEW_ACCOUNT));
			// the platform took a sign-in, which it tells as masterReset tells of a sign-out
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED)
					.putExtra(CloudGatewaySignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN, true));
		}
	}

	private void save(AuthInfoSLPF.Builder builder) {
		// These keys must match the ones load reads.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", builder.token).putString("secret", builder.tokenSecret)
				.putString("userId", builder.userID).putString("email", builder.emailID).putString("serverUrl", builder.serverUrl)
				.putString("cc", builder.cc).putInt("mcc", builder.mcc).putString("address", builder.devicePhysicalAddress).commit();
	}

	private AuthInfoSLPF load() {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// token marks a saved session; without it no other key is read, which is the state
		// resetAccessCredential leaves behind.
		if (!prefs.contains("token")) {
			return null;
		}
		final AuthInfoSLPF.Builder builder = new AuthInfoSLPF.Builder();
		builder.token = prefs.getString("token", null);
		builder.tokenSecret = prefs.getString("secret", null);
		builder.userID = prefs.getString("userId", null);
		builder.emailID = prefs.getString("email", null);
		builder.serverUrl = prefs.getString("serverUrl", null);
		builder.cc = prefs.getString("cc", null);
		builder.mcc = prefs.getInt("mcc", 0);
		builder.devicePhysicalAddress = prefs.getString("address", null);
		return builder.build();
	}
}
