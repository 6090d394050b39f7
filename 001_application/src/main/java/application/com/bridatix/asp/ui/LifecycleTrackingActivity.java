/*
 * Each lifecycle callback calls its super first and then records the state it has reached, so
 * getLifecycleState reports one of four ordered levels, where a higher level is further into the
 * foreground. A flag set in onSaveInstanceState and cleared in onStart and onResume tells whether
 * state has been saved since the activity last came forward.
 */
package application.com.bridatix.asp.ui;

import android.os.Bundle;

import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;

/**
 * Base activity that records where it is in its lifecycle, so fragments can tell whether a dialog
 * may still be committed: after onSaveInstanceState, and until the next onResume, it may not.
 */
public class LifecycleTrackingActivity extends PasswordCheckActivity {

	/**
	 * The values are ordered, so callers can compare them; for example, state >= LIFECYCLE_STARTED
	 * means the activity has at least been started.
	 */
	public static final int LIFECYCLE_DESTROYED = 0;
	public static final int LIFECYCLE_CREATED = 1;
	public static final int LIFECYCLE_STARTED = 2;
	public static final int LIFECYCLE_RESUMED = 3;

	private int mLifecycleState = LIFECYCLE_DESTROYED;
	private boolean mHasSavedInstanceState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLifecycleState = LIFECYCLE_CREATED;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLifecycleState = LIFECYCLE_STARTED;
		// Clearing here as well covers an activity that is started again after being stopped but
		// has not yet resumed.
		mHasSavedInstanceState = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLifecycleState = LIFECYCLE_RESUMED;
		mHasSavedInstanceState = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLifecycleState = LIFECYCLE_STARTED;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLifecycleState = LIFECYCLE_CREATED;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLifecycleState = LIFECYCLE_DESTROYED;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mHasSavedInstanceState = true;
	}

	public int getLifecycleState() {
		return mLifecycleState;
	}

	public boolean hasSavedInstanceState() {
		return mHasSavedInstanceState;
	}

	public int getCurrentOrientation() {
		return getResources().getConfiguration().orientation;
	}
}
