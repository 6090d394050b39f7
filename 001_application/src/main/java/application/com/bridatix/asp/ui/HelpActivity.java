/*
 * Shows a help screen with four rows, each given its text and this activity as click listener. The
 * service-introduction row turns off auto login and opens LoginActivity with the reopen-intro
 * flag. The other three rows open a help page in the browser, chosen by a page number passed to
 * UiUtils.createFaqUrl, and the FAQ row also logs an analytics event. The Up button finishes the
 * activity.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;

public class HelpActivity extends PasswordCheckActivity implements View.OnClickListener {
	public static final String TAG_REOPEN_INTRO = "reopen_intro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.common_link_faq);
		setContentView(R.layout.help);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(HelpActivity.this);
		actionBar.setDisplayUseLogoEnabled(false);
		// this prevents an icon from appearing on the Action Bar
		actionBar.setIcon(android.R.color.transparent);
		setHelpListText(R.id.help_service_introduction, R.string.help_page_service_introduction, null);
		setHelpListText(R.id.help_my_questions, R.string.help_page_my_question, null);
		setHelpListText(R.id.help_faq, R.string.help_page_faq, null);
		setHelpListText(R.id.help_contact_us, R.string.help_page_contact_us, null);
	}

	/**
	 * Every caller passes null here, so the subtext view is set to GONE and takes no layout space.
	 */
	private void setHelpListText(int id, int mainTextId, String secondaryText) {
		View view = findViewById(id);
		view.setOnClickListener(this);
		TextView mainTextView = (TextView) view.findViewById(R.id.help_item_text);
		mainTextView.setText(mainTextId);
		TextView secondaryTextView = (TextView) view.findViewById(R.id.help_item_subtext);
		if (secondaryText != null) {
			secondaryTextView.setVisibility(View.VISIBLE);
			secondaryTextView.setText(secondaryText);
		}
		else {
			secondaryTextView.setVisibility(View.GONE);
		}
	}

	private void setAutoLogin() {
		SharedPreferences preferences = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the value is stored before LoginActivity is started just
		// after this call.
		editor.putBoolean("auto_login", false);
		editor.commit();
	}

	/**
	 * Holds only the most recently built intent, whether for the browser or for the login screen.
	 */
	private Intent mIntent;
	
	private void startBrowser(int page) {
		mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.createFaqUrl(page)));
		UiUtils.startInSBrowser(this, mIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.help_service_introduction:
				setAutoLogin();
				mIntent = new Intent(this, LoginActivity.class);
				mIntent.putExtra(TAG_REOPEN_INTRO, true);
				startActivity(mIntent);
				break;
			case R.id.help_my_questions:
				startBrowser(4);
				break;
			case R.id.help_faq:
				startBrowser(1);
				AnalyticsLogger.log( this, AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.SELECT_FAQ_HARDWARE_KEY );
				break;
			case R.id.help_contact_us:
				startBrowser(5);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity; other items go to the superclass, whose answer is returned.
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
}
