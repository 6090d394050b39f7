/*
 * Shows the about screen: the app version, links to the license page and the introduction, and the
 * country name from auth info. The version text falls back to "1.5" when empty and uses a tablet
 * or phone string. Each link sets a lock flag before starting its activity for result, and
 * onActivityResult clears the flag for the matching request code, so taps made while a lock is set
 * start nothing. The intro link also turns off auto login in shared preferences before opening the
 * login screen with the reopen flag. FocusMoveFromKey makes both links focusable once.
 */
package application.com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.AuthInfoHelper;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class AboutFragment extends Fragment implements View.OnTouchListener {
	private static String TAG = "mfl_"
			+ AboutFragment.class.getSimpleName();

	public static final String COUNTRYCODE_CHINA = "CN";
	public static final String COUNTRYCODE_KOREA = "KR";

	private ViewGroup actionBarView;

	/**
	 * Read once when the fragment is constructed; it chooses which version string format is used.
	 */
	private final boolean isTablet = ServiceLocator.get(ASPApplication.class)
			.isTablet();

	private static final int REQUEST_CODE_FOR_LICENSE = 1000;
	private static final int REQUEST_CODE_FOR_INTRO = 1001;
	public static final String TAG_REOPEN_INTRO = "reopen_intro";
	/**
	 * Set from a link tap until onActivityResult receives that link's request code; taps in
	 * between are ignored.
	 */
	private boolean isDoubleClickLockForLicense = false;
	private boolean isDoubleClickLockForIntro = false;

	/**
	 * Stays -1 until FocusMoveFromKey has made the links focusable, then becomes 1 so that step
	 * runs only once.
	 */
	private int mFocusId = -1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final int layoutId = R.layout.about;

		final View view = inflater.inflate(layoutId, container, false);
		view.setOnTouchListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View main = getView();
		if (main != null) {
			String version = ServiceLocator.get(ASPApplication.class)
					.getVersion();
			// A null or empty version falls back to "1.5" so the format string always gets a
			// value.
			if (StringUtils.isEmpty(version)) {
				version = "1.5";
			}
			TextView copyright = (TextView) main.findViewById(R.id.version);
			String copyrightText;
			if (isTablet)
				copyrightText = String.format(getResources().getString(
						R.string.setting_version_first), version);
			else
				copyrightText = String.format(getResources().getString(
						R.string.setting_right), version);

			copyright.setText(copyrightText);

			TextView license = (TextView) main.findViewById(R.id.licenseText);
			license.setText(R.string.setting_right2);

			license.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isDoubleClickLockForLicense == false) {
						isDoubleClickLockForLicense = true;

						// The "from" extra carries the simple name of AboutAppInfoActivity, not
						// the name of the hosting activity.
						final Intent intent = new Intent(getActivity(),
								LicenseInfoActivity.class).putExtra("from",
								AboutAppInfoActivity.class.getSimpleName());
						// Started through the hosting activity with code 1000; the lock stays set
						// until a result with that code reaches onActivityResult here.
						getActivity().startActivityForResult(intent,
								REQUEST_CODE_FOR_LICENSE);
					}
				}
			});

			TextView introduction = (TextView) main
					.findViewById(R.id.introduction);
			introduction.setText(R.string.introduction_samsunglink_in_version);

			introduction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isDoubleClickLockForIntro == false) {
						isDoubleClickLockForIntro = true;
						// The preference is committed before LoginActivity is started.
						setAutoLogin();

						final Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						intent.putExtra(TAG_REOPEN_INTRO, true);
						getActivity().startActivityForResult(intent,
								REQUEST_CODE_FOR_INTRO);
					}
				}
			});

			actionBarView = UiUtils.getActionbarView(getActivity());
			actionBarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					getActivity().onBackPressed();
				}
			});

			AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
			if (authInfoHelper == null) {
				Log.d(TAG, "AuthInfoHelper.getInstance(this) fail");
			} else {
				authInfoHelper.getAuthInfo();
				String countryCode = authInfoHelper.getCountryCode();
				// Five China codes map to "CN" and "KOR" maps to "KR"; for example "CHU" becomes
				// "CN". Any other code passes unchanged. The else binds only to the "CHZ" test,
				// but a value already mapped to "CN" can never equal "KOR".
				if ((countryCode != null) && "CHN".equals(countryCode))
					countryCode = AboutFragment.COUNTRYCODE_CHINA;
				if ((countryCode != null) && "CHU".equals(countryCode))
					countryCode = AboutFragment.COUNTRYCODE_CHINA;
				if ((countryCode != null) && "CHM".equals(countryCode))
					countryCode = AboutFragment.COUNTRYCODE_CHINA;
				if ((countryCode != null) && "CTC".equals(countryCode))
					countryCode = AboutFragment.COUNTRYCODE_CHINA;
				if ((countryCode != null) && "CHZ".equals(countryCode))
					countryCode = AboutFragment.COUNTRYCODE_CHINA;
				else if ((countryCode != null) && "KOR".equals(countryCode))
					countryCode = AboutFragment.COUNTRYCODE_KOREA;

				String country;
				if (StringUtils.isNotBlank(countryCode)) {
					Log.d(TAG, "countryCode : " + countryCode);
					// A locale with only a country gives that country's name in the default
					// locale, for example "CN" shows as "China" when the default language is
					// English.
					Locale locale = new Locale("", countryCode);
					country = locale.getDisplayName();
				} else {
					// A null or blank code shows the unknown-country string instead.
					country = getString(R.string.setting_unknown);
				}
				if (country != null) {
					Log.d(TAG, "country name : " + country);
					TextView text = (TextView) main.findViewById(R.id.country);
					text.setText(country);
					text.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void setAutoLogin() {
		// Mode 0 is MODE_PRIVATE; commit writes synchronously on the calling thread.
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", 0);
		SharedPreferences.Editor editor;
		editor = pref.edit();
		editor.putBoolean("auto_login", false);
		editor.commit();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returning false leaves touches on the root view unconsumed, so normal handling
		// continues.
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each code is checked on its own; a result with any other code leaves both locks set.
		if (requestCode == REQUEST_CODE_FOR_LICENSE) {
			isDoubleClickLockForLicense = false;
		}

		if (requestCode == REQUEST_CODE_FOR_INTRO) {
			isDoubleClickLockForIntro = false;
		}
	}

	/**
	 * Returns false when no view in the activity has focus; otherwise returns true, and on the
	 * first such call it also makes the license and introduction links focusable.
	 */
	public boolean FocusMoveFromKey(KeyEvent event) {
		boolean isValid = true;

        View view = getActivity().getCurrentFocus();
		if (view == null) {
			isValid = false;
		}
		else {
			// restore focusable
			if (mFocusId == -1) {
				mFocusId = 1;
				
				View introduction = getView().findViewById(R.id.introduction);
				View licenseText = getView().findViewById(R.id.licenseText);
				licenseText.setFocusable(true);
	
				introduction.setFocusable(true);
			}
		}
		
		return isValid;
	}
}
