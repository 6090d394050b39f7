package platform.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The sign-in page of a cloud storage (OAuth), shown in a web view when a plug-in asks for it with
 * CLOUD_LAUNCH_OAUTH1_BROWSER. The page ends at the plug-in's callback uri, which goes back to the
 * plug-in as CLOUD_OAUTH1_RESPONSE; closing the page without it sends CLOUD_OAUTHWEBVIEW_CLOSED.
 */
public class OAuthWebView extends Activity {

	/**
	 * These extras come from the launch broadcast, which createOAuthWebViewIntent copies whole, so
	 * the keys must match the ones the plug-in sets.
	 */
	private static final String OAUTH1_URI = "OAUTH1_URI";
	private static final String OAUTH1_CLEAR_CACHE = "OAUTH1_CLEAR_CACHE";
	private static final String OAUTH1_CALLBACK_FILTER = "OAUTH1_CALLBACK_FILTER";
	private static final String DEVICE_ID_EXTRA_KEY = "DEVICE_ID_EXTRA_KEY";

	/**
	 * -1 when the launch carried no device id; the value goes back unchanged in both replies.
	 */
	private int deviceId;
	private IntentFilter callbackFilter;
	private boolean responded;

	/**
	 * The intent that opens the page that a CLOUD_LAUNCH_OAUTH1_BROWSER broadcast asks for.
	 */
	public static Intent createOAuthWebViewIntent(Context context, Intent launchIntent) {
		final Intent intent = new Intent(context, OAuthWebView.class);
		// All of the launch broadcast's extras are carried over, so onCreate finds the uri, the
		// filter and the device id under the plug-in's keys.
		intent.putExtras(launchIntent);
		return intent;
	}

	public static void startOauthWebView(Context context, Intent launchIntent) {
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		context.startActivity(createOAuthWebViewIntent(context, launchIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceId = getIntent().getIntExtra(DEVICE_ID_EXTRA_KEY, -1);
		callbackFilter = getIntent().getParcelableExtra(OAUTH1_CALLBACK_FILTER);
		// Cookies are cleared before the page loads, so no earlier session of the site signs the
		// user in again.
		if (getIntent().getBooleanExtra(OAUTH1_CLEAR_CACHE, false)) {
			CookieManager.getInstance().removeAllCookies(null);
		}
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Every navigation passes through onUrl, so the callback uri is caught instead of loading
		// as a page.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onUrl(url);
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(OAUTH1_URI));
	}

	/**
	 * Hands the callback uri to the plug-in and closes; any other uri loads in the page.
	 */
	boolean onUrl(String url) {
		final Uri uri = Uri.parse(url);
		// With no filter, no uri counts as the callback. IntentFilter.match returns a negative
		// code when the uri does not match.
		if (callbackFilter == null || callbackFilter.match(Intent.ACTION_VIEW, null, uri.getScheme(), uri, null, "OAuthWebView") < 0) {
			return false;
		}
		// Set before finish so that onDestroy does not also send CLOUD_OAUTHWEBVIEW_CLOSED.
		responded = true;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")
				.putExtra("OAUTH1_RESPONSE_URI", url).putExtra(DEVICE_ID_EXTRA_KEY, deviceId));
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Any close without the callback, whether by the back key or by the system, tells the
		// plug-in that the page ended without an answer.
		if (!responded) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTHWEBVIEW_CLOSED")
					.putExtra(DEVICE_ID_EXTRA_KEY, deviceId));
		}
		super.onDestroy();
	}
}
