/*
 * Shows one of three detail pages picked by a "type" string. The string comes from the launching
 * intent's extras on a fresh start and from the saved bundle after recreation. onResume acts on
 * it. "terms" downloads HTML on a background task and shows it as text, falling back to other
 * addresses when a download yields nothing. "privacy" only reveals the text view, and "opensource"
 * loads a bundled license page into the web view, whose client sends mailto, geo and tel links to
 * other apps and shows a loading layout while a page loads. With no type, the activity logs an
 * error and finishes.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import application.com.bridatix.asp.util.TermsAddressManager;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import uicommon.com.bridatix.asp.util.Log;

public class AboutAppInfoDetailActivity extends FragmentActivity {
    private TextView mTextview;
    private WebView mWebview;

    private String mType;
    private static final String LOCAL_LICENSE = "file:///android_asset/license.html";
    /**
     * Counts failed terms downloads; it is never reset, so the retry budget of five is shared by
     * every onResume of this instance.
     */
    private int loadCount = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_appinfo_detail_activity);

        mTextview = (TextView) findViewById(R.id.detail_text);
        mWebview = (WebView) findViewById(R.id.licenseInfoWebView);

        // A saved bundle wins over the intent, so the type written in onSaveInstanceState survives
        // recreation; reading it with getSerializable returns the same String that putString
        // stored.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mType = extras.getString("type");
            }
        } else {
            mType = (String) savedInstanceState.getSerializable("type");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", mType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mType = savedInstanceState.getString("type");
    }


    @Override
    protected void onResume() {
        super.onResume();

        String title = "";
        // finish() does not stop this method, so the else branch is what keeps the title and
        // action bar code from running without a type.
        if (mType == null) {
            Log.e("AboutAppInfo", "mType is null");
            finish();
        } else {
            // This runs on every onResume, so returning to the terms page starts a fresh download
            // chain.
            if (mType.equals("terms")) {
                title = getResources().getString(R.string.actionbar_terms_service);

                Locale locale = Locale.getDefault();
                String address = TermsAddressManager.getAddress(locale);
                loadTerms(address);

            } else if (mType.equals("privacy")) {
                title = getResources().getString(R.string.about_privacy_policy);
                // Only visibility changes for the privacy page; the text view keeps whatever text
                // it already has.
                mTextview.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);

            } else if (mType.equals("opensource")) {
                title = getResources().getString(R.string.about_opensource_license);

                mTextview.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);

                WebViewClient clientView = new LicenseWebViewClient();
                mWebview.setWebViewClient(clientView);

                WebSettings webSettings = mWebview.getSettings();
                // Overview mode together with a wide viewport makes the license page open zoomed
                // out to fit the screen width.
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

                mWebview.loadUrl(LOCAL_LICENSE);

                // Focus is withheld from the web view while loading begins and handed back 50 ms
                // later through a handler on the main thread.
                mWebview.setFocusable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.setFocusable(true);
                    }
                }, 50);
            }

            // A type other than the three known ones leaves the title empty, yet the action bar is
            // still set up with an up arrow.
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(s);
            actionBar.setDisplayHomeAsUpEnabled(true);

            UiUtils.setMarginLeftUpIcon(this);
        }
    }

    /**
     * Switches to the text view and starts a download on the shared thread pool; the result
     * returns to onPostExecute on the main thread, which either shows it or calls loadTerms again.
     */
    private void loadTerms(String address) {
        mTextview.setVisibility(View.VISIBLE);
        mWebview.setVisibility(View.GONE);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String detail = null;
                String address = params[0];
                // A null address skips the network and returns null, which onPostExecute treats as
                // a failed attempt.
                if (address != null) {
                    try {
                        URLConnection connection = new URL(address).openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        // Connect and read waits are each capped at 1000 ms, so an unreachable
                        // server fails quickly and the chain moves to its next attempt.
                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(1000);
                        InputStream is = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuilder responce = new StringBuilder();
                        String line;
                        // Line endings are dropped as the lines are joined into one string.
                        while ((line = br.readLine()) != null) {
                            responce.append(line);
                        }
                        detail = responce.toString();
                        br.close();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Log.d("TERMS", e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("TERMS", e.getMessage());
                    }
                }
                return detail;
            }

            @Override
            protected void onPostExecute(String detail) {
                try {
                    // Trace with every attempt failing: loadCount 0, 1 and 2 retry the locale
                    // address, 3 and 4 retry the global address from getAddress(null), and at 5
                    // nothing happens, leaving the text view as it was. That makes six attempts in
                    // all, counting the first one from onResume.
                    if (detail == null && loadCount < 3) {
                        Locale locale = Locale.getDefault();
                        String targetAddress = TermsAddressManager.getAddress(locale);
                        loadTerms(targetAddress);
                        // Raising the counter after starting the next task still takes effect
                        // first, because that task's onPostExecute is queued on the main thread
                        // behind this method.
                        loadCount++;
                    } else if (detail == null && loadCount < 5) {
                        String globalAddress = TermsAddressManager.getAddress(null);
                        loadTerms(globalAddress);
                        loadCount++;
                    } else if (detail != null) {
                        // The two leading newlines push the text down, and the scrolling movement
                        // method lets the text view scroll terms longer than its height.
                        mTextview.setText("\n\n" + Html.fromHtml(detail));
                        mTextview.setMovementMethod(new ScrollingMovementMethod());
                        mTextview.setVerticalScrollBarEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.e("TERMS", e.getMessage());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /**
     * Home, the up arrow enabled in onResume, acts like Back; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Handles link taps inside the license web view and ties the loading layout to page loads.
     */
    public class LicenseWebViewClient extends WebViewClient {

        /**
         * Always returns true, so the web view never follows a link on its own. mailto opens a
         * send-to intent and reloads the page, geo opens a viewer, and tel opens the dialer
         * without placing a call. Any other URL loads into this same view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                view.reload();
            } else if (url.startsWith("geo:")) {
                Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(searchAddress);
            } else if (url.startsWith("tel:")) {
                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(tel);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
        }
    }

    /**
     * Looks up the loading layout on each call; both helpers run from the web view client's page
     * callbacks.
     */
    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }
}
