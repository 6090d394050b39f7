/*
 * Prompts for the existing safe-lock password over a transparent window and reports the outcome to
 * the caller through the activity result. onCreate reads lockState, requestCode and ids from the
 * intent, may return OK at once when the key manager's bypass flag is set, and otherwise wires the
 * field and buttons. An entry that passes the local format check is verified on a worker thread by
 * CheckPassword, whose result either returns OK with the ids, opens CreatePasswordActivity in
 * settings mode, or counts a failure. The try count and remaining lockout seconds are read and
 * written through SafeLockKeyManager rather than held here, and two Timers poll them to update the
 * UI.
 */
package application.com.bridatix.asp.ui.safelock;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.util.Timer;
import java.util.TimerTask;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class InputPasswordTransparentActivity extends SafeLockBaseActivity{
    private SafeLockKeyManager mSafeLockKeyManager;
    private String mInputPasswordStr;
    private EditText mEditPass;
    private TextView mTVExplanation;
    private KeyListener mKeyListener;
    private Button mBtnCancel;
    private Button mBtnOk;
    /**
     * -1 marks a request code that could not be read from the intent.
     */
    private int mRequestCode = -1;
    
    /**
     * Lockout poller started by waitToTryOnUI; cancelled there once the lockout ends and on the
     * exit paths.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    
    /**
     * Restores the prompt a few seconds after a wrong password; see setChangeTextViewTimer.
     */
    private Timer mChangeTextViewTimer;
    private TimerTask mChangeTextViewTimerTask;
    
    /**
     * Number of one-second ticks counted down before the wrong-password message is replaced by the
     * prompt.
     */
    private static final int LEAVE_CHANGE_TO_CHANE_TV = 3;
    private int mTimerToConvertText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int lockState = 0;
        
        try {
            // Missing extras fall back to defaults: lockState 0, which is neither LOCK nor UNLOCK,
            // and the generic safe-lock request code.
            lockState = getIntent().getIntExtra("lockState", 0);
            mRequestCode = getIntent().getIntExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
            ids = getIntent().getIntArrayExtra("ids");
        } catch (NullPointerException e) {
            mRequestCode = -1;
            ids = null;
        }
        
        mSafeLockKeyManager = SafeLockKeyManager.getInstance(this);
        
        // A password accepted earlier sets the bypass flag, so a plain lock request is answered
        // with RESULT_OK and the caller's ids without prompting; settings mode always prompts.
        if (mSafeLockKeyManager.getBypassForLock() && mRequestCode != SafeLockKeyManager.ACTIVITY_SETTING && lockState == SafeLockActivityManager.LOCK) {
            Intent intent = new Intent();
            
            // Ids are echoed back only when present and non-empty.
            if(ids != null && ids.length != 0) {
                intent.putExtra("ids", ids);
            }
            
            setResult(RESULT_OK, intent);
            finish();
            
        }
        
        setContentView(R.layout.input_password_transparent);
        
        mEditPass = (EditText) findViewById(R.id.edit_input_password);
        
        mTVExplanation = (TextView) findViewById(R.id.tv_password_explain);
        
        mBtnCancel = (Button) findViewById(R.id.btn_input_password_cancel);
        mBtnOk =  (Button) findViewById(R.id.btn_input_password_ok);
        
        InputPasswordEditText.setActivity(this);

        findViewById(R.id.layout_input_password);
        
        mEditPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the IME Done action and a hardware Enter key submit; returning true
                // consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return validateInputPassword();
                }
                return true;
            }
        });
        
        mEditPass.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only with at least four characters and no running lockout; the
                // upper limit of eight is enforced later in validateInputPassword.
                if (s != null && s.length() >= 4) {
                    mBtnOk.setEnabled(mSafeLockKeyManager.getLeaveSec() <= 0);
                } else {
                    mBtnOk.setEnabled(false);
                }
            }
        });
        
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finishActivity(RESULT_CANCELED);
            }
        });
        
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    validateInputPassword();
            }
        });
        
        // Saved before any lockout so wrongMoreThanFiveTimes can null it to block typing and
        // waitToTryOnUI can put it back.
        mKeyListener = mEditPass.getKeyListener();
        
        // A lockout begun by an earlier instance still applies here; otherwise a zero or negative
        // value is normalised to 0, which validateInputPassword requires before it checks
        // anything.
        if (mSafeLockKeyManager.getLeaveSec() > 0) {
            wrongMoreThanFiveTimes();
        } else {
            mSafeLockKeyManager.setLeaveSec(0);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        InputPasswordEditText.setActivity(this);

        // The keyboard is shown on each resume and hidden in onStop, so it follows the window's
        // visibility.
        showKeyboard();
    }
    
    @Override
    protected void onStop() {
        hideKeyboard();
        super.onStop();
    }
    
    /**
     * Always returns true so the editor listener consumes the action. During a lockout it only
     * clears the field; otherwise an entry of four to eight characters with no whitespace and at
     * least one character other than a digit or '^' is checked asynchronously, e.g. "1234" is
     * rejected locally while "12a4" goes to CheckPassword.
     */
    private boolean validateInputPassword() {
        if (mSafeLockKeyManager.getLeaveSec() != 0) {
            mEditPass.setText("");
        } else {
            mInputPasswordStr = mEditPass.getText().toString();
            if (mInputPasswordStr.length() >= 4 && mInputPasswordStr.length() <= 8 && mInputPasswordStr.matches("^\\S*(?=\\S*[^0-9^\\s])\\S*$")) {
                CheckPassword checkPassword = new CheckPassword();
                // The entry stays in mInputPasswordStr, which CheckPassword reads on its worker
                // thread and reuses for the settings flow.
                checkPassword.execute();
            } else {
                mTVExplanation.setText(R.string.incorrect_password_2);
            }
        }
        
        return true;
    }
    
    private void showKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(mEditPass, InputMethodManager.SHOW_FORCED);
    }
    
    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(mEditPass.getWindowToken(), 0);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Polls every 100 ms until getLeaveSec reaches 0, refreshing the countdown text each tick; at
     * 0 it restores the prompt, tint, focus and key listener, re-enables OK if four or more
     * characters are already typed, and cancels itself.
     */
    private void waitToTryOnUI() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the timer's own thread, so all view changes are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSafeLockKeyManager.getLeaveSec() == 0) {
                            mTVExplanation.setText(R.string.enter_password3);
                            if (mEditPass != null) {
                                mEditPass.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.edit_text_normal_color)));
                                mEditPass.setFocusableInTouchMode(true);
                                mEditPass.requestFocus(); 
                                mEditPass.setCursorVisible(true);
                                mEditPass.setKeyListener(mKeyListener);
                                
                                if (mEditPass.getText().toString().length() >= 4) {
                                    mBtnOk.setEnabled(true);
                                }
                            }
                            mTimer.cancel();
                            mTimer.purge();
                            
                        } else {
                            mTVExplanation.setText(String.format(getResources().getString(R.string.incorrect_explain), mSafeLockKeyManager.getLeaveSec()));
                        }
                    }
                });
            }
        };
        
        mTimer.schedule(mTimerTask, 0, 100);
    }

    /**
     * Entered when a lockout is active: clears and greys the field, removes its key listener so
     * nothing can be typed, and starts the poller that undoes this.
     */
    private void wrongMoreThanFiveTimes() {
        mTVExplanation.setText(R.string.incorrect_explain);
        mEditPass.setText("");
        mEditPass.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.edit_text_disable_color)));
        mEditPass.setKeyListener(null);
        showKeyboard();
        waitToTryOnUI();
    }
    
    /**
     * Any earlier message timer is cancelled first so two never count down together. Ticks at 0, 1
     * and 2 seconds take mTimerToConvertText from 3 to 0, and the tick at 3 seconds restores the
     * prompt and cancels; ticks are ignored while a lockout runs.
     */
    private void setChangeTextViewTimer() {
        if (mChangeTextViewTimer != null) {
            mChangeTextViewTimer.cancel();
            mChangeTextViewTimer.purge();
        }
        mChangeTextViewTimer = new Timer();
        mChangeTextViewTimerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSafeLockKeyManager.getLeaveSec() == 0) {
                            if (mTimerToConvertText > 0) {
                                mTimerToConvertText--;
                            } else {
                                mTVExplanation.setText(R.string.enter_password3);
                                mChangeTextViewTimer.cancel();
                                mChangeTextViewTimer.purge();
                            }
                        }
                    }
                });
            }
        };
        mChangeTextViewTimer.schedule(mChangeTextViewTimerTask, 0, 1000);
    }
    
    private class CheckPassword extends AsyncTask<Void, Void, Integer> {
        
        @Override
        protected Integer doInBackground(Void... params) {
           // Runs on the AsyncTask worker thread; the returned code is handled on the UI thread in
           // onPostExecute.
           return SafeLockKeyManager.getInstance(InputPasswordTransparentActivity.this).isValidPassword(mInputPasswordStr);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // 0: valid password, 1: invalid password, 2: error
            if (result == 0) {
                 
                // Success clears any lockout and sets the bypass flag that lets later lock
                // requests in onCreate skip the prompt.
                mSafeLockKeyManager.setLeaveSec(0);
                mSafeLockKeyManager.setBypassForLock(true);
                
                // In settings mode the verified password is passed on to CreatePasswordActivity as
                // currentPass; its result arrives in onActivityResult.
                if (mRequestCode == SafeLockKeyManager.ACTIVITY_SETTING) {
                    Intent intent = new Intent(getApplicationContext(), CreatePasswordActivity.class);
                    intent.putExtra("requestCode", SafeLockKeyManager.ACTIVITY_SETTING);
                    intent.putExtra("currentPass", mInputPasswordStr);
                    startActivityForResult(intent, SafeLockKeyManager.ACTIVITY_SETTING);
                } else {
                    
                    mSafeLockKeyManager.setTryCount(0);
                    Intent intent = new Intent();
                    
                    if (ids != null && ids.length != 0) {
                        intent.putExtra("ids", ids);
                    }
                    
                    setResult(RESULT_OK, intent);
                    finishActivity(RESULT_OK);
                }
                
            } else if (result == 1) {
                
                // -1 is treated as no failures yet.
                if (mSafeLockKeyManager.getTryCount() == -1) {
                    mSafeLockKeyManager.setTryCount(0);
                }
                
                int savedTryCount = mSafeLockKeyManager.getTryCount();
                
                // The count is read before incrementing, so failures one to four store 1 to 4 and
                // the fifth wrong entry, seeing 4, starts a 30-second lockout instead of counting.
                if ( savedTryCount >= 4) {
                    mSafeLockKeyManager.setLeaveSec(30);
                    mSafeLockKeyManager.waitToTry();
                    wrongMoreThanFiveTimes();
                } else {
                    savedTryCount++;
                    mSafeLockKeyManager.setTryCount(savedTryCount);
                    mTVExplanation.setText(R.string.incorrect_password_2);
                    mTimerToConvertText = LEAVE_CHANGE_TO_CHANE_TV;
                    setChangeTextViewTimer();
                }
                
            } else if (result == 2) {
            } 
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back is routed through finishActivity so the lockout timer stops and the keyboard is
        // hidden.
        finishActivity(RESULT_CANCELED);
    }
    
    /**
     * Shared exit path. It stops the lockout timer, hides the keyboard and resets the try count on OK.
     * Because the count is reset only on OK, the failure tally survives cancelling.
     */
    @Override
    public void finishActivity(int resultCode) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        
        // For RESULT_OK the caller has already set a result carrying the ids; setting it again
        // here would drop them.
        if (resultCode != RESULT_OK) {
            setResult(resultCode);
        }
        
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditPass.getWindowToken(), 0);
        
        if (mSafeLockKeyManager != null && resultCode == RESULT_OK) {
            mSafeLockKeyManager.setTryCount(0);
        }
        
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case SafeLockKeyManager.ACTIVITY_SETTING:
                if (resultCode == RESULT_OK) {
                    // The new-password screen's OK becomes this activity's OK, without extras; any
                    // other result finishes with the result already set, by default
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                    }
                }
                finish();
                break;
        }
    }
        
}
