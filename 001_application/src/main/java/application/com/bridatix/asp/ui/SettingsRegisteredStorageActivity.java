/*
 * Hosts the registered-storage fragment as a full-screen phone activity and forwards key events
 * and activity results to it, so the fragment handles focus movement and returned results.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;

public class SettingsRegisteredStorageActivity extends PasswordCheckActivity  {
	public static final String TAG = "mfl_SettingsRegisteredStorageActivity";
	private SettingsRegisteredStorageFragment mFrag = null;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			// Clears the layout-in-screen flag before toggling the private flag bits.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams lp = getWindow().getAttributes();	
			lp.privateFlags ^= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(lp);
		}
		setContentView(R.layout.settings_registered_storage_activity);		
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		actionBar.setDisplayShowHomeEnabled(false);
		
		// The fragment is declared in the layout and looked up after setContentView;
		// dispatchKeyEvent and onActivityResult both call it.
		mFrag = (SettingsRegisteredStorageFragment) getFragmentManager().findFragmentById(R.id.settings_registered_storage_fragment);
	}
 	 	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The fragment gets the key first, and a true return consumes the event.
    	if (mFrag.FocusMoveFromKey(event))
    		return true;
    	return super.dispatchKeyEvent(event);
    }

	
	@Override
	protected void onActivityResult(int reqCode, int result, Intent data) {
		super.onActivityResult(reqCode, result, data);
		// Forwarded after the activity's own handling, so the fragment receives every result.
		mFrag.onActivityResult(reqCode, result, data);
	}
}
