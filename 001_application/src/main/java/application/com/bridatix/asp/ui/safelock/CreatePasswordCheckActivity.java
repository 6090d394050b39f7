/*
 * Shows an agreement screen in front of password creation. Its button opens CreatePasswordActivity
 * and forwards the request code and the incoming ids, and the result that comes back is turned
 * into this screen's own result.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.samsung.android.slinkcloud.R;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class CreatePasswordCheckActivity extends SafeLockBaseActivity {
	
	private int requestCode = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_password_check);
		
		try {
			// If the extra is missing, the default is ACTIVITY_RESULT_SAFELOCK, the only request
			// code whose success is passed back with data.
			requestCode = getIntent().getIntExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
		} catch(NullPointerException e) {
			requestCode = -1;
		}
		
		SpannableString s = new SpannableString(getResources().getString(R.string.set_password));
	    s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setTitle(s);
	    
	    Button btnSetPassword = (Button) findViewById(R.id.btn_set_password_agree);
	    btnSetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreatePasswordCheckActivity.this, CreatePasswordActivity.class);
				intent.putExtra("requestCode", requestCode);
				intent.putExtra("ids", getIntent().getIntArrayExtra("ids"));
				// The request code is reused for the child, so onActivityResult switches on the
				// same mode.
				startActivityForResult(intent, requestCode);	
			}
		});
	    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean result = false;

		switch (itemId) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();			
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancel finishes with RESULT_CANCELED first. The switch still runs afterwards, so for
		// other request codes finish() is reached again in the default branch.
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
		switch(requestCode) {
			case SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK :
				// RESULT_RESET_PASSWORD counts as success and is reported to the caller as
				// RESULT_OK, together with the child's data.
				if ((resultCode == RESULT_OK) || (resultCode == SafeLockKeyManager.RESULT_RESET_PASSWORD)) {
					setResult(RESULT_OK, data);
					finish();
				}			
				break;
			default:
				// For any other request code the screen closes whatever the result, without
				// setting a result here.
				finish();
				break;
		}
	}
}
