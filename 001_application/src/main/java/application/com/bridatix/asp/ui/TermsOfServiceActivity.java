/*
 * Shows terms text fetched over HTTP and records agreement before the activity closes. Each
 * onResume asks TermsAddressManager for an address for the default locale and starts loadTerms,
 * whose background task reads the whole response into one string. onPostExecute either shows that
 * string as HTML or retries, first with the locale address and then with the address for a null
 * locale. The checkbox gates the next button, whose click writes true under PREFERENCES_KEY and
 * finishes; back instead moves the task to the background and finishes without writing.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.com.bridatix.asp.util.TermsAddressManager;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class TermsOfServiceActivity extends FragmentActivity {
	/**
	 * closeTerms writes true under PREFERENCES_KEY in this file; nothing here writes false or
	 * reads the value back.
	 */
	public static final String PREFERENCES_NAME = "termsofservice_pref";
	public static final String PREFERENCES_KEY = "termsofservice_agree";
	private ProgressBar mLoadingProgress;
	private TextView mTermsText;
	private CheckBox mCheckBox;
	private Button mNextText;
	/**
	 * Shared by every loadTerms call on this instance and only ever incremented, so retries used
	 * up during one onResume are not available to a later one.
	 */
	private int loadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_service_activity);

		mLoadingProgress = (ProgressBar)findViewById(R.id.loading_progress);
		mTermsText = (TextView)findViewById(R.id.terms_text);
		mCheckBox = (CheckBox)findViewById(R.id.terms_check);
		// The listener reads mNextText when it fires, which is after the assignment below, and
		// keeps the button's enabled and clickable state equal to the checked state.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mNextText.setEnabled(true);
					mNextText.setClickable(true);
				} else {
					mNextText.setEnabled(false);
					mNextText.setClickable(false);
				}
			}
		});
		mNextText = (Button)findViewById(R.id.terms_next);
		// Disabled until the box is checked.
		mNextText.setEnabled(false);
		mNextText.setClickable(false);
		mNextText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeTerms();
			}
		});

		ActionBar actionBar = getActionBar();
		String title = getResources().getString(R.string.app_name_launcher);
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(false);
		UiUtils.setMarginLeftUpIcon(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Locale locale = Locale.getDefault();
		String address = TermsAddressManager.getAddress(locale);
		// Runs on every resume, so returning to the activity fetches the terms again.
		loadTerms(address);
	}

	private void loadTerms(String address) {
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((RelativeLayout.LayoutParams)mLoadingProgress.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				mLoadingProgress.setVisibility(View.VISIBLE);
				mTermsText.setVisibility(View.INVISIBLE);
				mCheckBox.setClickable(false);
				mNextText.setClickable(false);
			}

			@Override
			protected String doInBackground(String... params) {
				String address = params[0];
				String detail = null;

				if (address != null) {
					try {
						URL url = new URL(address);
						URLConnection connection = url.openConnection();
						connection.setRequestProperty("Accept-Charset", "UTF-8");
						// Both timeouts are 1000 ms, so a slow server fails quickly into the retry
						// path in onPostExecute.
						connection.setConnectTimeout(1000);
						connection.setReadTimeout(1000);

						InputStream is = connection.getInputStream();
						// Uses the platform default charset, and readLine drops line terminators,
						// so the lines are joined with no separator between them.
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						StringBuilder response = new StringBuilder();
						String line;
						while ( (line =br.readLine()) != null) {
							response.append(line);
						}

						detail = response.toString();
						br.close();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("TERMS", String.valueOf(e.getMessage()));
					}
				}
				return detail;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Retry schedule: after the first failure loadCount is 0, so three retries use
					// the locale address (0, 1, 2 rising to 3), then two use the null-locale
					// address (3, 4 rising to 5). At 5 no branch runs, and the views stay as
					// onPreExecute left them. Incrementing after loadTerms works because the new
					// task reports back only later, on the UI thread.
					if (result == null && loadCount < 3) {
						Locale locale = Locale.getDefault();
						String address = TermsAddressManager.getAddress(locale);
						loadTerms(address);
						loadCount++;
					} else if (result == null && loadCount < 5) {
						String address = TermsAddressManager.getAddress(null);
						loadTerms(address);
						loadCount++;
					} else if (result != null) {
						mLoadingProgress.setVisibility(View.GONE);
						mTermsText.setVisibility(View.VISIBLE);
						mCheckBox.setClickable(true);
						// Button clickability follows the checkbox again, since onPreExecute
						// turned it off.
						mNextText.setClickable(mCheckBox.isChecked());

						// The leading newline puts a blank line above the terms;
						// ScrollingMovementMethod lets the TextView scroll its own content.
						mTermsText.setText("\n" + Html.fromHtml(result));
						mTermsText.setMovementMethod(new ScrollingMovementMethod());
						mTermsText.setVerticalScrollBarEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("TERMS", e.getMessage());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
	}

	@Override
	public void onBackPressed() {
		// Leaving by back stores no agreement, so the flag stays unset.
		exitApplication();
	}

	private void exitApplication() {
		moveTaskToBack(true);
		finish();
	}

	private void closeTerms() {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit  = pref.edit();
		edit.putBoolean(PREFERENCES_KEY, true);
		// apply updates the in-memory preferences at once and writes to disk asynchronously.
		edit.apply();

		finish();
	}
}
