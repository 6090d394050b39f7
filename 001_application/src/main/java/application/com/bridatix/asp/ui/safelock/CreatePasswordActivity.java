/*
 * Takes the first entry of a new lock password, shows its strength as the user types, and checks
 * it when Continue is pressed. It passes the password, the request code and, in change mode, the
 * current password to CreatePasswordConfirmActivity. It then hands that screen's result back to
 * its own caller. The request code decides both the title and what happens to the result, and the
 * ids extra is kept so it can be returned on success.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.util.PINStrengthMeter;
import application.com.bridatix.asp.util.PINStrengthMeter.STRENGTH_METER;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

import uicommon.com.bridatix.asp.util.NetworkUtil;

public class CreatePasswordActivity extends SafeLockBaseActivity {
	
	/**
	 * The whole string must contain no whitespace, and the lookahead needs at least one character
	 * that is not a digit, not '^' and not whitespace. So "1234" and "12^4" fail, while "12a4"
	 * passes.
	 */
	public static final String PASS_MATCH_PATTERN = "^\\S*(?=\\S*[^0-9^\\s])\\S*$";
	
	private EditText mEditInputPass;
	private Button mBtnCancel;
	private Button mBtnComplete;
	private TextView mTVStrengthMeter;
	
	/**
	 * Filled only in change-password mode. It is forwarded unchanged to the confirm screen.
	 */
	private String mCurrentPassStr = null;
	/**
	 * Serves as the mode selector and also as the request code for the confirm screen, so
	 * onActivityResult sees this same value.
	 */
	private int mRequestCode = -1;
	
	private SafeLockKeyManager mSafeLockKeyManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_password);
		
		try {
			// If the extra is missing, the mode falls back to ACTIVITY_RESULT_SAFELOCK, which is
			// the branch that returns ids on success.
			mRequestCode = getIntent().getIntExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
			ids = getIntent().getIntArrayExtra("ids");
		} catch(NullPointerException e) {
			mRequestCode = -1;
			ids = null;
		}		
		
		SpannableString s;
		
        ActionBar actionBar = getActionBar();	        
        
    	// Change mode only differs in the title and in carrying the current password forward. The
    	// new-password checks are the same.
    	if (mRequestCode == SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD) {
    		s  = new SpannableString(getResources().getString(R.string.change_password));
    		mCurrentPassStr = getIntent().getStringExtra("currentPass");
    	} else {
    		s  = new SpannableString(getResources().getString(R.string.set_password));
	    }

	    s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    actionBar.setTitle(s);

		actionBar.setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setHomeButtonEnabled(true);
        
		mEditInputPass = (EditText)findViewById(R.id.edit_first_password);
		mBtnCancel = (Button)findViewById(R.id.btn_create_password_cancel);
		mBtnComplete = (Button)findViewById(R.id.btn_create_password_complete);
		mTVStrengthMeter = (TextView)findViewById(R.id.tv_strength_meter);
		
		mSafeLockKeyManager = SafeLockKeyManager.getInstance(getApplicationContext());
		
		mEditInputPass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the minimum length of 4 enables the button here. The upper limit of 8 and
				// the pattern are checked on click, so an invalid value can still be submitted and
				// is then rejected with a toast.
				if (mEditInputPass.getText().length() >= 4) {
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
				
				// Below 4 characters the meter is cleared. Any rating other than Low, Medium or
				// High leaves the previous text unchanged.
				if (s.toString().length() < 4) {
					mTVStrengthMeter.setText("");
				} else {
					PINStrengthMeter strengthMeter = new PINStrengthMeter(mEditInputPass.getText().toString());
					
					STRENGTH_METER mStrength = strengthMeter.getStrengthMeter();
					
					if (mStrength == STRENGTH_METER.Low) {
						mTVStrengthMeter.setText(R.string.low_security);
					} else if (mStrength == STRENGTH_METER.Medium) {
						mTVStrengthMeter.setText(R.string.medium_security);
					} else if (mStrength == STRENGTH_METER.High) {
						mTVStrengthMeter.setText(R.string.high_security);
					}
				}
			}
		});
		
		mBtnCancel.setText(getResources().getText(R.string.cancel).toString().toUpperCase());
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});
		
		mBtnComplete.setText(getResources().getText(R.string.continue_to).toString().toUpperCase());
		mBtnComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String newPass = mEditInputPass.getText().toString();	
				
				boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable();
				boolean isWiFiConnected = NetworkUtil.isWiFiConnected();
				// The popup appears only when both checks fail. Either one being true is enough to
				// continue.
				if (!isNetworkAvailable && !isWiFiConnected) {
					showNoNetworkPopup();
				} else {
					CloudGatewaySignInUtils loginUtil = CloudGatewaySignInUtils.getInstance(CreatePasswordActivity.this);
					
					if (!loginUtil.samsungAccountExists()) {
						// Stops here, so the length and pattern checks do not run and the confirm
						// step is not launched.
						finishActivity(SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT);	
						return;
					}
					
					// For example, "abc" is too short, "123456789" is too long, "123456" fails the
					// pattern because it is all digits, and "abc123" is accepted.
					if ((newPass.length() < 4) || (newPass.length() > 8) || (!newPass.matches(PASS_MATCH_PATTERN))) {
						Toast.makeText(getApplicationContext(), R.string.create_password_explain, Toast.LENGTH_LONG).show();	
					} else {
						final Intent intent = new Intent(CreatePasswordActivity.this, CreatePasswordConfirmActivity.class);
						intent.putExtra("newPass", newPass);
						intent.putExtra("requestCode", mRequestCode);
						
						// The current password is attached only when change mode actually received
						// one. Otherwise the confirm screen's field stays null.
						if ((mRequestCode == SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD) && (mCurrentPassStr != null)) {
							intent.putExtra("currentPass", mCurrentPassStr);
						}
						
						startActivityForResult(intent, mRequestCode);				
					}
				}	
			}
		});
		
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard before pausing, so it does not stay open over the next screen.
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(mEditInputPass.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// show the keyboard after a short delay
		mEditInputPass.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(mEditInputPass, 2);					
			}			
		}, 100);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only OK results close this screen. A cancel from the confirm screen on the
		// ACTIVITY_RESULT_SAFELOCK code leaves the user here to try again, and other result codes
		// are ignored.
		switch(requestCode) {
			case SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK :
				if (resultCode == RESULT_OK) {
					// A new result intent is built here instead of forwarding the confirm screen's
					// intent, so the caller gets back only the ids it passed in.
					Intent intentResult = new Intent();
					
					if ((ids ==  null) || (ids.length == 0)) {
						
					} else {
						// The ids are attached only when the array is non-null and non-empty.
						intentResult.putExtra("ids", ids);
					}
					// The lock bypass is set before RESULT_OK is returned, so that returning to
					// the caller happens with the bypass flag already raised.
					mSafeLockKeyManager.setBypassForLock(true);
					setResult(RESULT_OK, intentResult);					
					finish();
				}
				break;
			default:
				if (resultCode == RESULT_OK) {
					// For other modes the confirm screen's result intent is passed through
					// unchanged.
					setResult(RESULT_OK, intent);
					finish();					
				} else if (resultCode == RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
		}		
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean result = false;

		switch (itemId) {
		// The Up button behaves like Cancel and returns RESULT_CANCELED.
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
}
