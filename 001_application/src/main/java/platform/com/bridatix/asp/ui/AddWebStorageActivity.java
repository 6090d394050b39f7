package platform.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;

/**
 * The storage sign-in screen that CloudGatewayStorageUtils.createStorageSignInIntent names: it hosts
 * the sign-in dialog for the storage type asked, opens the sign-in page that the dialog asks for, and
 * closes when the dialog or the page is done.
 */
public class AddWebStorageActivity extends Activity implements StorageSignInSettingDialogFragment.StorageSignInDialogFragListener {
	private static final int SIGN_IN_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on first creation. After a recreate the fragment manager restores the
		// dialog, and showing it again would open a second one.
		if (savedInstanceState == null) {
			StorageSignInSettingDialogFragment.newInstance(getIntent().getStringExtra(CloudGatewayStorageUtils.EXTRA_STORAGE_TYPE),
					getIntent().getBooleanExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", false)).show(getFragmentManager(), "signIn");
		}
	}

	@Override
	public void storageDeviceWasAddedInSignInDialogFrag() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void signInFailed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void storageSignInDialogDismissed(boolean deviceAdded) {
		// Dismissing the dialog after a device was added still reports success.
		setResult(deviceAdded ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	@Override
	public void startOAuthSignInActivity(Intent signInIntent) {
		startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE);
	}

	@Override
	public void startStandardSignInActivity(Intent signInIntent) {
		startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The sign-in page's result code and data pass to the caller unchanged. The request code
		// is not checked, as it is the only request.
		setResult(resultCode, data);
		finish();
	}
}
