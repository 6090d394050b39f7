/*
 * Hosts the search history settings screen: after the PasswordCheckActivity base setup it requests
 * an overlay action bar, optionally changes a private window flag, inflates the layout and sets up
 * an action bar with an up arrow and no home icon.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;

public class SearchSettingsActivity extends PasswordCheckActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this has to stay ahead of
        // the layout inflation.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // XOR flips the bit, so a flag that is already set would be cleared; this only runs
            // when the platform value is non-null.
            lp.privateFlags ^= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.search_settings);
        setTitle(R.string.search_history);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        UiUtils.setMarginLeftUpIcon(this);

        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
