/*
 * Runs a full-screen, four-page introduction pager with page dots, a next arrow and a skip label.
 * Each page change updates the dots, arrow, skip label and background through changeIndicator.
 * Skip stores a preference flag, opens TermsOfServiceActivity if the terms have not been agreed
 * to, and finishes. Back only finishes when the launching intent carried a callingActivity extra;
 * otherwise the whole task is sent to the background.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.util.Log;

public class IntroductionActivity extends FragmentActivity {
	/**
	 * Preference file and key where the skip action stores true.
	 */
	public static final String PREFERENCES_NAME = "introduction_pref";
	public static final String PREFERENCES_KEY = "introduction_skip";

	private ViewPager pager;
	private PagerAdapter mPagerAdapter;

	private ImageView mDot1 = null;
	private ImageView mDot2 = null;
	private ImageView mDot3 = null;
	private ImageView mDot4 = null;
	private ImageView mNext = null;

	private TextView introSkipTextView;
	private FrameLayout introLayout;

	/**
	 * Non-null when the launching intent named a calling activity, in which case back just
	 * finishes this activity.
	 */
	private String callingActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent checkIntent = getIntent();
		if ( checkIntent != null )
		{
			Log.i("dg.chun", checkIntent.toString());
			callingActivity = checkIntent.getStringExtra("callingActivity");
			if ( callingActivity != null )
			{
				Log.i("dg.chun", callingActivity);
			}
			else
			{
				Log.i("dg.chun", "null");
			}
		}

		// Must run before setContentView, because requestWindowFeature is only accepted before
		// content is added.
		hideStatusBar();

		setContentView(R.layout.introduction);

		introLayout = (FrameLayout) findViewById(R.id.intro_layout);

		View indLayout = findViewById(R.id.intro_dots_layout);
		mDot1 = (ImageView)indLayout.findViewById(R.id.intro_dot1);
		mDot2 = (ImageView)indLayout.findViewById(R.id.intro_dot2);
		mDot3 = (ImageView)indLayout.findViewById(R.id.intro_dot3);
		mDot4 = (ImageView)indLayout.findViewById(R.id.intro_dot4);

		// One drawable is shared by all four dots; each dot is told apart only by its view alpha
		// in changeIndicator.
		Drawable img = getResources().getDrawable(R.drawable.intro_dot_shape);
		mDot1.setImageDrawable(img);
		mDot2.setImageDrawable(img);
		mDot3.setImageDrawable(img);
		mDot4.setImageDrawable(img);

		mNext = (ImageView)findViewById(R.id.intro_next);
		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clamped to the last index, so a tap on page 3 stays on page 3.
				pager.setCurrentItem(Math.min(pager.getCurrentItem() + 1, mPagerAdapter.getCount() - 1));
			}
		});

		introSkipTextView = (TextView)findViewById(R.id.intro_skip);
		introSkipTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean(PREFERENCES_KEY, true);
				// apply writes in the background, and the terms check and finish run straight
				// after.
				edit.apply();
				checkTermsOfService();
				finish();
			}
		});

		pager = (ViewPager)findViewById(R.id.pager);
		mPagerAdapter = new IntroductionAdapter(getSupportFragmentManager());
		pager.setAdapter(mPagerAdapter);
		// Keeps one page on each side of the current page alive.
		pager.setOffscreenPageLimit(1);

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				changeIndicator(position);
			}
		});

		// The page listener fires only on a page change, so page 0's indicator state is set
		// directly here.
		changeIndicator(0);
	}

	private class IntroductionAdapter extends FragmentStatePagerAdapter {
		private IntroductionAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return IntroductionFragment.create(position);
		}

		@Override
		public int getCount() {
			// Four pages, matching the four dots and cases 0 to 3 in changeIndicator.
			return 4;
		}
	}

	private void checkTermsOfService() {
		SharedPreferences sp = getSharedPreferences("termsofservice_pref", MODE_PRIVATE);
		if (sp != null) {
			boolean isAgree = sp.getBoolean("termsofservice_agree", false);
			// A missing agreement value counts as not agreed.
			if (isAgree == false) {
				Intent i = new Intent(this, TermsOfServiceActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a terms screen already in the task and removes
				// the activities above it, instead of stacking a new copy.
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if ( callingActivity != null ) {
			finish();
		}else{
			exitApplication();
		}
	}

	private void exitApplication() {
		// Moves the task to the back whatever activity is its root, then finishes this one.
		moveTaskToBack(true);
		finish();
	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		// if hide Status Bar, hide ActionBar
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) 
		{
			actionBar.hide();
		}
	}

	private void changeIndicator(int position) {
		// The current page's dot is fully opaque; the others are drawn at a quarter of full
		// opacity.
		final Float IND_NORMAL = (float)0.25;
		final Float IND_FOCUSED = (float)1.0;

		switch (position) {
			case 0:
				mDot1.setAlpha(IND_FOCUSED);
				mDot2.setAlpha(IND_NORMAL);
				mDot3.setAlpha(IND_NORMAL);
				mDot4.setAlpha(IND_NORMAL);
				mNext.setVisibility(View.VISIBLE);
				introSkipTextView.setVisibility(View.INVISIBLE);
				introLayout.setBackgroundColor(getResources().getColor(R.color.intro_video_color1));
				break;
			case 1:
				mDot1.setAlpha(IND_NORMAL);
				mDot2.setAlpha(IND_FOCUSED);
				mDot3.setAlpha(IND_NORMAL);
				mDot4.setAlpha(IND_NORMAL);
				mNext.setVisibility(View.VISIBLE);
				introSkipTextView.setVisibility(View.INVISIBLE);
				introLayout.setBackgroundColor(getResources().getColor(R.color.intro_video_color2));
				break;
			case 2:
				mDot1.setAlpha(IND_NORMAL);
				mDot2.setAlpha(IND_NORMAL);
				mDot3.setAlpha(IND_FOCUSED);
				mDot4.setAlpha(IND_NORMAL);
				mNext.setVisibility(View.VISIBLE);
				introSkipTextView.setVisibility(View.INVISIBLE);
				introLayout.setBackgroundColor(getResources().getColor(R.color.intro_video_color3));
				break;
			case 3:
				mDot1.setAlpha(IND_NORMAL);
				mDot2.setAlpha(IND_NORMAL);
				mDot3.setAlpha(IND_NORMAL);
				mDot4.setAlpha(IND_FOCUSED);
				// The last page hides the next arrow and shows the skip label, so skip is the way
				// forward from that page and cannot be tapped on earlier pages.
				mNext.setVisibility(View.INVISIBLE);
				introSkipTextView.setVisibility(View.VISIBLE);
				introLayout.setBackgroundColor(getResources().getColor(R.color.intro_video_color4));
				break;
			default:
				// Any unexpected position gets the same state as page 0.
				mDot1.setAlpha(IND_FOCUSED);
				mDot2.setAlpha(IND_NORMAL);
				mDot3.setAlpha(IND_NORMAL);
				mDot4.setAlpha(IND_NORMAL);
				mNext.setVisibility(View.VISIBLE);
				introSkipTextView.setVisibility(View.INVISIBLE);
				introLayout.setBackgroundColor(getResources().getColor(R.color.intro_video_color1));
				break;
		}
	}
}
