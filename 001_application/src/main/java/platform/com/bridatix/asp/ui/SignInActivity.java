package platform.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

/**
 * The platform's sign-in, started with CloudGatewaySignInUtils.createSignInActivityIntent: it opens
 * the Samsung account app's sign-in when the device holds no account, has the platform sign in with
 * the account, and answers RESULT_OK once the platform is signed in (its sign-in state broadcast),
 * RESULT_CANCELED when the user leaves the account app's sign-in or no account app can take it.
 */
public class SignInActivity extends Activity {

	private static final int REQUEST_CODE_ACCOUNT = 1;

	/**
	 * Only a signed-in state answers; a signed-out change leaves the activity waiting.
	 */
	private final BroadcastReceiver mSignInStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(CloudGatewaySignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN, false)) {
				answer(RESULT_OK);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Registered before the saved-state return, so that a recreated activity still hears the
		// sign-in finish.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSignInStateReceiver,
				new IntentFilter(CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED));
		// After a recreation the sign-in is already under way; starting it again would open a
		// second account screen or sign in twice.
		if (savedInstanceState != null) {
			return;
		}
		final CloudGatewaySignInUtils signInUtils = CloudGatewaySignInUtils.getInstance(this);
		if (signInUtils.isSignedIn()) {
			answer(RESULT_OK);
		} else if (signInUtils.samsungAccountExists()) {
			signInUtils.signIn();
		} else {
			try {
				startActivityForResult(signInUtils.getSamsungAccountSignInIntent(), REQUEST_CODE_ACCOUNT);
			} catch (ActivityNotFoundException e) {
				answer(RESULT_CANCELED);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_ACCOUNT) {
			return;
		}
		final CloudGatewaySignInUtils signInUtils = CloudGatewaySignInUtils.getInstance(this);
		// Only an account that now exists lets the sign-in go on. A cancel, or an account that is
		// still missing, ends with RESULT_CANCELED.
		if (resultCode != RESULT_OK || !signInUtils.samsungAccountExists()) {
			answer(RESULT_CANCELED);
		} else if (signInUtils.isSignedIn()) {
			answer(RESULT_OK);
		} else {
			signInUtils.signIn();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSignInStateReceiver);
		super.onDestroy();
	}

	/**
	 * onCreate, onActivityResult and the broadcast can all answer. The isFinishing check lets only
	 * the first one set the result.
	 */
	private void answer(int resultCode) {
		if (!isFinishing()) {
			setResult(resultCode);
			finish();
		}
	}
}
