/*
 * Shows a reset-password notice that must be acknowledged with a checkbox; the continue row then
 * returns RESULT_OK, while the Up button returns RESULT_CANCELED.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

public class ResetPasswordActivity extends SafeLockBaseActivity{
    private CheckBox mCheckAgree;
    private LinearLayout mContinue;
    private ImageView mImageContinue;
    private TextView mTexContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        SpannableString s = new SpannableString(getResources().getString(R.string.reset_password));
        // The title is wrapped in a span so the action bar draws it in the Roboto family.
        s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(s);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setHomeButtonEnabled(true);

        mContinue = (LinearLayout) findViewById(R.id.bottom_btn);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnClickListener makes the row clickable from the start, so this check is what
                // blocks continuing before the box is ticked.
                if(mCheckAgree.isChecked()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        mTexContinue = (TextView) findViewById(R.id.btn_continue_reset_password);
        // Starts in the disabled look (grey text, icon alpha 47 of 255) to match the unchecked
        // box.
        mTexContinue.setTextColor(getResources().getColor(R.color.condition_disabled));

        mImageContinue = (ImageView) findViewById(R.id.icon_next);
        mImageContinue.setImageAlpha(47);

        mCheckAgree = (CheckBox)findViewById(R.id.check_agree_reset_password);
        mCheckAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking toggles both clickability and the enabled look; unchecking reverts
                // both.
                if(isChecked) {
                    mContinue.setClickable(true);
                    mTexContinue.setTextColor(getResources().getColor(R.color.condition_abled));
                    mImageContinue.setImageAlpha(255);
                } else {
                    mContinue.setClickable(false);
                    mTexContinue.setTextColor(getResources().getColor(R.color.condition_disabled));
                    mImageContinue.setImageAlpha(47);
                }
            }
        });
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
