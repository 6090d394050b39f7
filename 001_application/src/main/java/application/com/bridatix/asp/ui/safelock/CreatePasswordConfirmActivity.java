/*
 * Takes the second entry of the new password and, if it matches the first, sends the key to the
 * server on a background task. Before the task starts, it checks for a network connection and a
 * Samsung account. Change mode calls SafeLockKeyManager.changePassword with the current and new
 * passwords, and every other mode calls createUserKey. On success it resets the try count, sets
 * the lock bypass and returns RESULT_OK. On failure it re-enables input for another attempt, and
 * onDestroy cancels any running task.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

import uicommon.com.bridatix.asp.util.NetworkUtil;

public class CreatePasswordConfirmActivity extends SafeLockBaseActivity {
	
	private EditText mEditSecondPIN;
	private Button mBtnCancel;
	private Button mBtnComplete;
	private TextView mTVExplain;
	private ProgressBar mKeyUploadProgressbar;
	
	/**
	 * The first entry, received from CreatePasswordActivity, which the second entry must equal
	 * exactly.
	 */
	private String mNewPassStr;
	private String mCurrentPassStr = null;
	
	private int mRequestCode;
	
	/**
	 * Kept so onDestroy can cancel it. It is null until the first confirmed submission.
	 */
	private CreateUserKey mCreateUserKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_password_confirm);
		
		final Intent intent = getIntent();
		mNewPassStr = intent.getStringExtra("newPass");
		
		ActionBar actionBar = getActionBar();
		
		// If the extra is missing, this falls back to create mode, because only
		// ACTIVITY_CHANGE_PASSWORD chooses the change path.
		mRequestCode = intent.getIntExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
		
		SpannableString s;
		
    	if (mRequestCode == SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD) {
    		s = new SpannableString(getResources().getString(R.string.change_password));
    		mCurrentPassStr = getIntent().getStringExtra("currentPass");    		
    	} else {
    		s = new SpannableString(getResources().getString(R.string.set_password));
    	}
    	
	    s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    actionBar.setTitle(s);
	    actionBar.setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	    actionBar.setHomeButtonEnabled(true);
		
		mTVExplain = (TextView)findViewById(R.id.tv_explain);
		mEditSecondPIN = (EditText)findViewById(R.id.edit_second_password);
		mBtnCancel = (Button)findViewById(R.id.btn_create_password_cancel);
		mBtnComplete = (Button)findViewById(R.id.btn_create_password_complete);
		mBtnCancel.setText(getResources().getText(R.string.cancel).toString().toUpperCase());
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});
		
		mBtnComplete.setText(getResources().getText(R.string.common_popup_confirm).toString().toUpperCase());
		mBtnComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String inputSecondPIN = mEditSecondPIN.getText().toString();
				// Only equality is checked here, because length and pattern were already enforced
				// on the previous screen. A mismatch only shows a message and keeps the input.
				if (!inputSecondPIN.equals(mNewPassStr)) {
					mTVExplain.setText(R.string.password_not_match);
				} else {
					boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable();
					boolean isWiFiConnected = NetworkUtil.isWiFiConnected();
					if (!isNetworkAvailable && !isWiFiConnected) {
						showNoNetworkPopup();
					} else {
						CloudGatewaySignInUtils loginUtil  = CloudGatewaySignInUtils.getInstance(CreatePasswordConfirmActivity.this);
						
						if (!loginUtil.samsungAccountExists()) {
							// With no account, nothing is uploaded and the screen stays as it is.
							finishActivity(SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT);	
						} else {
							// password matched, start key upload
							mKeyUploadProgressbar.setVisibility(View.VISIBLE);
							
							mCreateUserKey = new CreateUserKey();
							// The entered PIN becomes params[0], which equals mNewPassStr because
							// the match was checked above.
							mCreateUserKey.execute(inputSecondPIN);
							
							// Input and the button are disabled while the task runs, so a second
							// tap cannot start another upload. They are enabled again only on
							// failure.
							mEditSecondPIN.setEnabled(false);
							mBtnComplete.setEnabled(false);
						}
					}
				}				
			}
		});
		
		mEditSecondPIN.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is enabled at 4 characters, the same minimum as the first screen.
				if (mEditSecondPIN.getText().length() >= 4) {
					mBtnComplete.setEnabled(true);
				} else {
					mBtnComplete.setEnabled(false);
				}					
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		// This is assigned after the listeners are attached, which works because it is used only
		// later, inside the click handler and the task callbacks.
		mKeyUploadProgressbar = (ProgressBar)findViewById(R.id.progressbar);
		
	}
	
	@Override
	protected void onPause() {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(mEditSecondPIN.getWindowToken(), 0);
		super.onPause();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// show the keyboard after a short delay
		mEditSecondPIN.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(mEditSecondPIN, 2);					
			}			
		}, 100);
		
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
	
	/**
	 * Runs the key operation off the UI thread and applies the outcome to the UI in onPostExecute.
	 */
	private class CreateUserKey extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result;
			
			// change password
			if(mRequestCode == SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD) {
				RemoteLogger.addGsimLog("0851", null, 0);
				result = SafeLockKeyManager.getInstance(getApplicationContext())
						.changePassword(mCurrentPassStr, mNewPassStr);
				
			} else {	            
				result = SafeLockKeyManager.getInstance(getApplicationContext())
						.createUserKey(params[0]);
				if (mRequestCode == SafeLockKeyManager.ACTIVITY_RESET) {
					RemoteLogger.addGsimLog("0852", null, 0);
				} else {
					RemoteLogger.addGsimLog("0850", null, 0);
				}
			}
			
			return result;
		}
		
		protected void onPostExecute(Boolean result) {			
			// Once the task has been cancelled, for example by onDestroy, the activity is no
			// longer updated.
			if (!isCancelled()) {
				if (result == true) {
					// success
					SafeLockKeyManager.getInstance(getApplicationContext()).setTryCount(0);
					SafeLockKeyManager.getInstance(getApplicationContext()).setBypassForLock(true);
					setResult(RESULT_OK);
					finish();
				} else {
					// error
					mKeyUploadProgressbar.setVisibility(View.INVISIBLE);
					mEditSecondPIN.setEnabled(true);
					mBtnComplete.setEnabled(true);
					
					// Any failure, network or other, is reported with the no-network popup, and
					// input is enabled again so the user can retry.
					showNoNetworkPopup();
    	    		
    	    		Log.d(SafeLockKeyManager.TAG, "CreatePasswordConfirmActivity : create userkey to server error");

				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (mCreateUserKey != null) {
			// This cancels with interruption, so a running upload is stopped when the screen is
			// destroyed.
			mCreateUserKey.cancel(true);
		}
		
		super.onDestroy();
	}

}
