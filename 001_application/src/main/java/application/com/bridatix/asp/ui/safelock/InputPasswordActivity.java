/*
 * Asks for the safe-lock password and reports the outcome to the activity that started it. The
 * "requestCode" extra decides what a correct password leads to: for ACTIVITY_CHANGE_PASSWORD it
 * opens CreatePasswordActivity and finishes when that returns, otherwise it returns RESULT_OK at
 * once. CheckPassword runs the check off the UI thread against the shared SafeLockKeyManager
 * singleton. That singleton also holds the try count, the lockout seconds and the bypass flag, so
 * they persist between visits. Two timers read that state on the UI thread, one for the lockout
 * countdown and one to restore the prompt text, while the forget link chains reset screens through
 * onActivityResult.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.slinkcloud.R;

import java.util.Timer;
import java.util.TimerTask;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class InputPasswordActivity extends SafeLockBaseActivity {
    private EditText mEditPIN;
    private TextView mTVExplanation;
    private TextView mTVForget;
    private Button mBtnCancel;
    private Button mBtnComplete;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private SafeLockKeyManager mSafeLockKeyManager;
    private String mInputPasswordStr;
    /**
     * Stays -1 only when reading the intent extra throws; a missing extra gives
     * ACTIVITY_RESULT_SAFELOCK instead.
     */
    private int mRequestCode = -1;

    private Timer mChangeTextViewTimer;
    private TimerTask mChangeTextViewTimerTask;
    /**
     * Ticks left before the explanation goes back to the normal prompt; set to
     * LEAVE_CHANGE_TO_CHANE_TV after each wrong entry and lowered once per second by
     * setChangeTextViewTimer.
     */
    private int mLeaveTimeToChangeTextView;
    private static final int LEAVE_CHANGE_TO_CHANE_TV = 3;

    /**
     * isValidPassword runs on a background thread and its code is handled on the UI thread: 0
     * means correct, 1 wrong, 2 opens the no-network popup, and any other value changes nothing.
     */
    private class CheckPassword extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(final Void... params) {
            return SafeLockKeyManager.getInstance(InputPasswordActivity.this).isValidPassword(mInputPasswordStr);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            if (result == 0) {
                // Clearing the lockout and setting the bypass flag makes the next onCreate finish
                // at once with RESULT_OK, except for a password change.
                mSafeLockKeyManager.setLeaveSec(0);
                mSafeLockKeyManager.setBypassForLock(true);
                // The checked password goes along as "currentPass", and the child's result comes
                // back under ACTIVITY_CHANGE_PASSWORD; on this path the try count is not reset.
                if (mRequestCode == SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD) {
                    hideKeyboard();
                    final Intent intent = new Intent(getApplicationContext(), CreatePasswordActivity.class);
                    intent.putExtra("requestCode", SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD);
                    intent.putExtra("currentPass", mInputPasswordStr);
                    startActivityForResult(intent, SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD);
                } else {
                    mSafeLockKeyManager.setTryCount(0);
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (result == 1) {
                // A stored -1 is treated as zero failures before counting.
                if (mSafeLockKeyManager.getTryCount() == -1) {
                    mSafeLockKeyManager.setTryCount(0);
                }
                int tryCount = mSafeLockKeyManager.getTryCount();
                // The count is tested before it is raised, so entries that read 0 to 3 become 1 to
                // 4 with a message, and the fifth wrong entry, reading 4, disables input and
                // starts a 30-second lockout. The count is not reset here, so every wrong entry
                // after a lockout starts another one.
                if (tryCount >= 4) {
                    mEditPIN.setEnabled(false);
                    mBtnComplete.setEnabled(false);
                    mSafeLockKeyManager.setLeaveSec(30);
                    mSafeLockKeyManager.waitToTry();
                    waitToTryOnUI();
                } else {
                    tryCount++;
                    mSafeLockKeyManager.setTryCount(tryCount);
                    mTVExplanation.setText(R.string.incorrect_password_2);
                    // Restarting the text timer after each wrong entry keeps the message on screen
                    // for the full three ticks.
                    mLeaveTimeToChangeTextView = LEAVE_CHANGE_TO_CHANE_TV;
                    setChangeTextViewTimer();
                }
            } else if (result == 2) {
                showNoNetworkPopup();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A NullPointerException while reading the extra falls back to -1, which matches none of
        // the request codes.
        try {
            mRequestCode = getIntent().getIntExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
        } catch (NullPointerException e) {
            mRequestCode = -1;
        }
        mSafeLockKeyManager = SafeLockKeyManager.getInstance(this);

        // Already unlocked: skip the prompt unless the password is being changed
        if (mSafeLockKeyManager.getBypassForLock() && mRequestCode != SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD) {
            // finish() only schedules the close; onCreate still runs to the end, so the views are
            // bound even on this path.
            final Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
        final SpannableString s = new SpannableString(getResources().getString(R.string.password_confirmation));
        s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setContentView(R.layout.input_password);
        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(s);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setHomeButtonEnabled(true);

        mEditPIN = (EditText) findViewById(R.id.edit_input_password);
        mTVExplanation = (TextView) findViewById(R.id.tv_password_explain);
        mTVForget = (TextView) findViewById(R.id.tv_password_forget);
        mTVForget.setPaintFlags(mTVForget.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTVForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard();
                final Intent intent = new Intent(InputPasswordActivity.this, ResetPasswordActivity.class);
                startActivityForResult(intent, SafeLockKeyManager.ACTIVITY_RESET_AGREE);
            }
        });
        mBtnCancel = (Button) findViewById(R.id.btn_input_password_cancel);
        mBtnCancel.setText(getResources().getText(R.string.cancel).toString().toUpperCase());
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mBtnComplete = (Button) findViewById(R.id.btn_input_password_complete);
        mBtnComplete.setText(getResources().getText(R.string.common_popup_confirm).toString().toUpperCase());
        mBtnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d("mirela", "1");
                // Taps are ignored while lockout seconds remain, even if the button is somehow
                // enabled.
                if (mSafeLockKeyManager.getLeaveSec() != 0) {
                    Log.d("mirela", "2");
                } else {
                    Log.d("mirela", "3");
                    mInputPasswordStr = mEditPIN.getText().toString();
                    // Only 4 to 8 characters reach the check; a 3- or 9-character entry just shows
                    // the toast and does not count as a try.
                    if (mInputPasswordStr.length() >= 4 && mInputPasswordStr.length() <= 8) {
                        Log.d("mirela", "5");
                        final CheckPassword checkPassword = new CheckPassword();
                        checkPassword.execute();
                    } else {
                        Log.d("mirela", "4");
                        Toast.makeText(getApplicationContext(), R.string.incorrect_password_2, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // A lockout survives leaving and reopening the screen: with seconds left, input stays
        // disabled and the countdown display resumes.
        if (mSafeLockKeyManager.getLeaveSec() > 0) {
            mEditPIN.setEnabled(false);
            mBtnComplete.setEnabled(false);
            waitToTryOnUI();
        } else {
            mEditPIN.setEnabled(true);
            // Reached when the value is 0 or below, so a negative value is stored as exactly 0 for
            // the later equality checks.
            mSafeLockKeyManager.setLeaveSec(0);
        }
        mEditPIN.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (mEditPIN.getText().length() >= 4) {
                    // The button needs at least 4 characters and no lockout; the 8-character limit
                    // is only enforced on tap.
                    mBtnComplete.setEnabled(mSafeLockKeyManager.getLeaveSec() <= 0);
                } else {
                    mBtnComplete.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted 100 ms later on the field's queue, then the keyboard is shown or hidden by the
        // lockout state.
        mEditPIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                showHideKeyboard();
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The lockout timer is stopped before leaving so it no longer updates this
                // screen's views.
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
     * Every 100 ms from a timer thread, hopping to the UI thread, it reads the manager's remaining
     * seconds. At 0 it re-enables the field, enables the button only for 4 or more characters,
     * restores the prompt and stops itself. Otherwise it shows the seconds through
     * incorrect_explain.
     */
    private void waitToTryOnUI() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSafeLockKeyManager.getLeaveSec() == 0) {
                            mEditPIN.setEnabled(true);
                            if (mEditPIN.getText().toString().length() >= 4) {
                                mBtnComplete.setEnabled(true);
                            }
                            mTVExplanation.setText(R.string.enter_password2);
                            mTimer.cancel();
                            mTimer.purge();
                            showHideKeyboard();
                        } else {
                            mTVExplanation.setText(String.format(getResources().getString(R.string.incorrect_explain), mSafeLockKeyManager.getLeaveSec()));
                        }
                    }
                });
            }
        };
        mTimer.schedule(mTimerTask, 0, 100);
    }

    private void showHideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden during a lockout and forced up otherwise.
        if (mSafeLockKeyManager.getLeaveSec() > 0) {
            imm.hideSoftInputFromWindow(mEditPIN.getWindowToken(), 0);
        } else {
            imm.showSoftInput(mEditPIN, InputMethodManager.SHOW_FORCED);
        }
    }

    private void setChangeTextViewTimer() {
        // Cancelling the earlier timer means only one restores the text. The first tick is
        // immediate, so 3 takes ticks at 0, 1 and 2 seconds to reach 0, and the prompt returns at
        // the 3-second tick. Ticks during a lockout do nothing, which pauses the count.
        if (mChangeTextViewTimer != null) {
            mChangeTextViewTimer.cancel();
        }
        mChangeTextViewTimer = new Timer();
        mChangeTextViewTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSafeLockKeyManager.getLeaveSec() == 0) {
                            if (mLeaveTimeToChangeTextView > 0) {
                                mLeaveTimeToChangeTextView--;
                            } else {
                                mTVExplanation.setText(R.string.enter_password2);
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

    @Override
    public void onBackPressed() {
        // Like the home button, the lockout timer is stopped before returning RESULT_CANCELED.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStop() {
        // The try count is kept when the screen is left, so failures count across visits until a
        // correct password.
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    @Override
    protected void onActivityResult(final int orqRequestCode, final int orqResultCode, final Intent data) {
        super.onActivityResult(orqRequestCode, orqResultCode, data);
        // Any cancelled child also closes this screen; for ACTIVITY_CHANGE_PASSWORD finish is then
        // reached again below.
        if (orqResultCode == RESULT_CANCELED) {
            finish();
        }
        switch (orqRequestCode) {
            // After agreeing to a reset, CreatePasswordActivity opens in ACTIVITY_RESET mode;
            // completing it returns RESULT_RESET_PASSWORD to the caller.
            case SafeLockKeyManager.ACTIVITY_RESET_AGREE:
                if (orqResultCode == RESULT_OK) {
                    hideKeyboard();
                    final Intent intent = new Intent(this, CreatePasswordActivity.class);
                    intent.putExtra("requestCode", SafeLockKeyManager.ACTIVITY_RESET);
                    startActivityForResult(intent, SafeLockKeyManager.ACTIVITY_RESET);
                }
                break;
            case SafeLockKeyManager.ACTIVITY_RESET:
                if (orqResultCode == RESULT_OK) {
                    setResult(SafeLockKeyManager.RESULT_RESET_PASSWORD);
                    finish();
                }
                break;
            // A password change always ends this screen, but RESULT_OK is passed on only when the
            // child succeeded.
            case SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD:
                if (orqResultCode == RESULT_OK) {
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

    private void hideKeyboard() {
        // Needed because finish can run from onCreate before the field is bound.
        if (mEditPIN == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditPIN.getWindowToken(), 0);
    }
}
