/*
 * Asks the user to sign in to a Samsung account, then hands over to the password screen that
 * SafeLockActivityManager chooses. The request code and lock state from the intent are passed
 * through unchanged. The sign-in result comes back through onActivityResult, and the manager
 * answers through onReceivedLockIntentCallback. Every way out other than a successful handover
 * finishes with RESULT_CANCELED.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

/**
 * The safe box needs a Samsung account. This screen asks the user to sign in; once signed in, it
 * goes on to the password screen that SafeLockActivityManager picks, which answers whoever asked
 * for this one ("requestCode", "lockState" as the manager got them).
 */
public class SamsungAccountSignInCheckActivity extends Activity implements ILockIntentCallback {

	/**
	 * Tells the sign-in result apart from others in onActivityResult.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 300;

	private int mRequestCode;
	private int mLockState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The defaults apply when the caller gave no extras.
		mRequestCode = getIntent().getIntExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
		mLockState = getIntent().getIntExtra("lockState", SafeLockActivityManager.NONE);
		// The dialog is shown only on a fresh start, not again after recreation.
		if (savedInstanceState == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.popup_sign_in_samsung_account)
					.setMessage(R.string.popup_sign_in_samsung_account_detail)
					.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent signIn = CloudGatewaySignInUtils.getInstance(SamsungAccountSignInCheckActivity.this).createSignInActivityIntent();
							// When there is no sign-in screen to start, the flow ends as
							// cancelled.
							if (signIn != null) {
								startActivityForResult(signIn, REQUEST_CODE_SIGN_IN);
							} else {
								cancel();
							}
						}
					})
					.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel();
						}
					})
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			// The sign-in screen's result code is not used; only whether an account exists now
			// decides what happens next.
			if (CloudGatewaySignInUtils.getInstance(this).samsungAccountExists()) {
				// This activity is also the callback, so the manager's chosen intent arrives in
				// onReceivedLockIntentCallback.
				new SafeLockActivityManager(this).startActivityForLock(this, mRequestCode, mLockState, null);
			} else {
				cancel();
			}
		}
	}

	@Override
	public void onReceivedLockIntentCallback(Intent intent) {
		// An intent with no component, or one that names this class, would not lead on to a
		// password screen, so the flow is cancelled.
		if (intent.getComponent() == null || getClass().getName().equals(intent.getComponent().getClassName())) {
			cancel();
			return;
		}
		// The password screen answers this screen's caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		// Finishing hands the caller's pending result over to the started screen, which answers
		// through the forwarded result.
		finish();
	}

	private void cancel() {
		// The caller always receives RESULT_CANCELED from this path.
		setResult(RESULT_CANCELED);
		finish();
	}
}
