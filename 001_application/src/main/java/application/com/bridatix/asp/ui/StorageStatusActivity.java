/*
 * Shows the file view for the aggregate all-devices entry in an overlay action-bar window, hosting
 * one AllFileViewFragment created in onCreate. Between onStart and onStop it listens on the local
 * broadcast manager for media and device state changes, and each broadcast schedules a reload on
 * the main thread. onStart also asks for file permissions with request code 109, and
 * onRequestPermissionsResult closes the activity when they are still missing. A lock-intent
 * callback either shows a no-network dialog or starts the returned intent.
 */
package application.com.bridatix.asp.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.fileview.AllFileViewFragment;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import platform.com.bridatix.asp.util.AspCommonUtils;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.SettingsInterface;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;

public class StorageStatusActivity extends PasswordCheckActivity implements View.OnClickListener,
    BasicDialogListener, SettingsInterface,
    ILockIntentCallback{

    private final static String TAG = "StorageStatusActivity";

    public final static String BROADCAST_MEDIA_STATE_CHANGE = "application.com.mfluent.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";
    private Fragment currentFragment = null;
    private String frg_tag = "StorageStatus";

	private Bundle mArgs;

	@Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // XOR toggles the flag bit, so it is set when absent from the current attributes and
            // cleared when already present; the changed copy only takes effect once passed back to
            // setAttributes.
            lp.privateFlags ^= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
            getWindow().setAttributes(lp);
        }
		setContentView(R.layout.storage_status_activity);

        // The span covers the whole title, from 0 to its length, so every character is drawn with
        // the named typeface instead of the action bar default.
        SpannableString s = new SpannableString(getResources().getString(R.string.storage_status));
        s.setSpan(new TypefaceSpan("Roboto"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(s);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.tw_ic_ab_back_mtrl);
        actionBar.setDisplayHomeAsUpEnabled(true);
        UiUtils.setMarginLeftUpIcon(this);
        actionBar.setDisplayShowHomeEnabled(false);

        // With the overlay feature requested above, a null background leaves the action bar
        // transparent over the content.
        actionBar.setBackgroundDrawable(null);


        // The hosted fragment is created with attachment mode 0 and the all-devices id, read from
        // the shared data model at creation time.
        mArgs = new Bundle();
        mArgs.putInt(AttachmentActivity.ATTACHMENT_MODE, 0);
        mArgs.putInt("INTENT_DEVICE_ID", DataModel.getInstance().getAllDevicesDevice().getId());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentFragment = Fragment.instantiate(this, AllFileViewFragment.class.getName(), mArgs);
        // onCreate runs again after recreation, so replace with the fixed tag swaps any restored
        // fragment for the new one instead of stacking a second copy in the container.
        ft.replace(R.id.storage_main, currentFragment, frg_tag);
        ft.commit();


	}

	@Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            // Code 109 is the request code passed in onStart; if file permissions are still not
            // granted after the user answers, the screen closes, and other request codes are
            // ignored.
            case 109: {
                if(AspCommonUtils.checkFileOpertionPermissioin() == false) {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_MEDIA_STATE_CHANGE);
        filter.addAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK");
        try {
            // A registration error is printed and swallowed so onStart still reaches the
            // permission check; onStop unregisters the same receiver instance.
            ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mediaChangedBroadcastReceiver, filter);
        }catch(Exception e) {
            e.printStackTrace();
        }

        // Runs on every start, so permissions are checked again each time the activity comes back
        // to the foreground.
        AspCommonUtils.checkDangerousPermission(this, getApplicationContext(), 4, 109);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mediaChangedBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private void reload(){
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
		switch (item.getItemId()) {
			// The up arrow goes through onBackPressed, which here only finishes the activity.
			case android.R.id.home:
				onBackPressed();
                result = true;
                break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    @Override
    public void onClick(View v) {

    }

    /**
     * Registered for both the media-state and device-state actions in onStart; the action does not
     * change the behaviour, and each broadcast posts its own delayed reload.
     */
    private final BroadcastReceiver mediaChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload one second after the broadcast, on the main thread
            Handler h = new Handler(Looper.getMainLooper());
            intent.getAction();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            }, 1000);
        }
    };



	@Override
	public void onBackPressed() {
        finish();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

    @Override
    public void onReceivedLockIntentCallback(Intent data) {
        // When the "error" extra is true, a no-network dialog is shown through the platform
        // fragment manager and the intent is not started; otherwise the received intent is
        // launched as is.
        if(data.getBooleanExtra("error", false)){
            final NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
            noNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");
            return;
        }
        startActivity(data);
    }
}
