/*
 * Runs the settings screen: it wires click handlers for the password-lock, about and how-to rows
 * and tracks which settings fragment is current. On create it writes a lock marker into private
 * preferences, styles the action bar, and takes the layout's registered-storage fragment as the
 * current one. The lock flow goes from a row click through SafeLockActivityManager to
 * onReceivedLockIntentCallback, which starts the returned intent under ACTIVITY_SETTING. The
 * outcome then reaches onActivityResult and, after a sign-in prompt, onDialogResult. From onStart
 * to onStop a local receiver schedules a title reload on media and device broadcasts, and on
 * tablets row selections swap fragments into a split pane instead of launching activities.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFrameworkUserPortal;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.util.AspCommonUtils;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.SettingsInterface;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.Log;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class SettingsActivity extends PasswordCheckActivity implements View.OnClickListener, BasicDialogListener, SettingsInterface, ILockIntentCallback {
	private static final String TAG = "mfl_SettingsActivity";
	/**
	 * Bundle keys for the tablet-only saved state written in onSaveInstanceState.
	 */
	private static String SELECTED_RES_ID = "selected_res_id";
	private static String IS_INPUT_TYPE_NO_SUGG = "is_in_type_no_sugg";
	/**
	 * Value that setPwLockDisable stores under the LOCK_ASP_DISABLED key.
	 */
	public static final String LOCK_ASP_DISABLED_DEFAULT = "_K5El8z-CBDIPKe6RLjHYQ";
	public static final String LOCK_ASP_DISABLED = "lad";

	public static final String SEARCH_HISTORY_ENABLED = "search_history_enabled";

	public static final boolean USE_PASSWORD_LOCK = false;
	
	/**
	 * Made visible when a lock flow starts and hidden again in onReceivedLockIntentCallback once
	 * the lock intent arrives.
	 */
	private ProgressBar mSafelockKeyProgressBar;

	/**
	 * Starts as the layout's registered-storage fragment and is replaced by attachSplitView;
	 * reload checks its type to decide the title.
	 */
	private Fragment currentFragment = null;
	private int selectedResId = R.id.settings_devices;
	private boolean isInputTypeNoSugg = false;
	/**
	 * Read once when the activity is constructed; it chooses between the in-pane fragment swap and
	 * separate activities, and whether selection state is saved.
	 */
	private final boolean isTablet = ServiceLocator.get(ASPApplication.class).isTablet();

	private final EditText dialogName = null;
    private int mFocusId = R.id.settings_devices;

	public static final  String BROADCAST_MEDIA_STATE_CHANGE = "application.com.mfluent.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";

	/**
	 * Writes into a private preferences file; commit is synchronous, and any exception is logged
	 * and swallowed so the caller carries on.
	 */
	public static void setPwLockDisable(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(LOCK_ASP_DISABLED, LOCK_ASP_DISABLED_DEFAULT);
			edit.commit();
		} catch (Exception e) {
			Log.e("ERROR", "setPwLockDisable error");
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this has to come first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();	
			// XOR toggles these bits, so they are cleared if already set and set if clear; this
			// only happens when the application constant is non-null.
			lp.privateFlags ^= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(lp);
		}
		setContentView(R.layout.settings);

		// Runs on every creation, so the marker is rewritten each time the screen opens.
		setPwLockDisable(getApplicationContext());
		
		// title drawn in the Roboto typeface
		SpannableString title = new SpannableString(getResources().getString(R.string.setting_set));
		title.setSpan(new TypefaceSpan("Roboto"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(null);
	        
	       View settingPassword = findViewById(R.id.setting_password);
	        
	        if(settingPassword != null){ 	           
	        	View sub_layout_settings_text = settingPassword.findViewById(R.id.sub_layout_settings_text);
	        	if(sub_layout_settings_text != null){
		        	sub_layout_settings_text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SafeLockManager safeLockManager = SafeLockManager.getInstance(SettingsActivity.this);
						// A new lock setup is refused while lock items are still running, and the
						// running count is passed into the error dialog.
						if (safeLockManager != null && safeLockManager.getStartedSafeLockItemCount() > 0) {
							ErrorDialogBuilder.showSimpleErrorDialog(getSupportFragmentManager(), R.string.locking_images, safeLockManager.getStartedSafeLockItemCount());
						} else {
							// The progress bar is assigned at the end of onCreate, and a click can
							// only arrive after that, so the field is set by now.
							mSafelockKeyProgressBar.setVisibility(View.VISIBLE);
							SafeLockActivityManager activityManager = new SafeLockActivityManager(SettingsActivity.this);
							// Request code ACTIVITY_SETTING is what routes the eventual result
							// into onActivityResult and onReceivedLockIntentCallback's launch.
							activityManager.startActivityForLock(SettingsActivity.this, SafeLockKeyManager.ACTIVITY_SETTING, SafeLockActivityManager.NONE, new Intent());
						}
					}		        	  
		        	});
	        	}
	        }
	        		
		View setting_general = findViewById(R.id.setting_general);
		if(setting_general != null){
			View settings_about = setting_general.findViewById(R.id.settings_about);
			if (settings_about != null) {
				settings_about.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), AboutAppInfoActivity.class);
						startActivity(intent);
					}
				});				
			}
			
			View settings_howto = setting_general.findViewById(R.id.settings_howto);
			if (settings_howto != null) {
				settings_howto.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), IntroductionActivity.class);
						// Tells the introduction screen it was opened from settings.
						intent.putExtra("callingActivity", "settings");
						startActivity(intent);
					}
				});
			}
		}

		// On first creation no fragment is current, so the one declared in the layout is found by
		// id and used.
		if (currentFragment == null) {
			mResiteredStorageFragment = getFragmentManager().findFragmentById(R.id.settings_registered_storage_fragment);
			currentFragment = mResiteredStorageFragment;
		}
		
		mSafelockKeyProgressBar = (ProgressBar) findViewById(R.id.progressbar);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is only saved on tablets, where the selected row drives the split pane.
		if (isTablet) {
			outState.putInt(SELECTED_RES_ID, selectedResId);
			outState.putBoolean(IS_INPUT_TYPE_NO_SUGG, isInputTypeNoSugg);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// 109 is the request code passed to checkDangerousPermission in onStart; if file
			// permission is still missing after the prompt, the screen closes.
			case 109: {
				if(!AspCommonUtils.checkFileOpertionPermissioin()) {
					finish();
				}
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listens for both the media state change and the cloud device state change broadcasts.
		IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_MEDIA_STATE_CHANGE);
        filter.addAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK");
		try {
			// A registration failure is only printed; onStop unregisters the same receiver.
			ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mediaChangedBroadcastReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The last argument, 109, is the request code matched in onRequestPermissionsResult.
		AspCommonUtils.checkDangerousPermission(this, getApplicationContext(), 4, 109);

	}
	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the registration in onStart, so the receiver is only active while the
		// activity is visible.
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mediaChangedBroadcastReceiver);
	}

	@Override  
	protected void onResume() 
	{  
		super.onResume();  
		if (dialogName != null) {
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);  
		}
		 // Reloads on every resume, so the title is reset when the storage fragment is current.
		 reload();
	 }
	 @Override
	 protected void onPause() {
			super.onPause();
			if (dialogName != null)
			{ 
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,InputMethodManager.HIDE_IMPLICIT_ONLY); 
			}
	}
	 private void reload()
	 {
	        // Only the registered-storage fragment resets the title; any other current fragment
	        // leaves it unchanged.
	        if (currentFragment instanceof SettingsRegisteredStorageFragment) {
	            setTitle(R.string.setting_set); 
	        }
	 }
	 /**
	  * Marks the left_pane child whose id equals resId as activated and clears all others, then
	  * shows the matching fragment; for example, resId search_history highlights that row and
	  * brings up SearchSettingsFragment.
	  */
	 private void activateSelection(int resId) {	
		 Log.d("jdoe", "SettingActivity::activateSelection");
		selectedResId = resId;
	
		// Assumes the tablet layout with a left_pane container.
		ViewGroup container = (ViewGroup) findViewById(R.id.left_pane);
		int count = container.getChildCount();
		for( int i = 0; i < count; i++) {
			View child = container.getChildAt(i);
			int childId = child.getId();
			if (childId == resId)
				child.setActivated(true);
			else
				child.setActivated(false);
		}

		attachSplitView(resId);
	}

	/**
	 * Uses the decimal string of resId as the fragment tag. A fragment already present under that
	 * tag is reused without a replace; otherwise one is instantiated from getFragmentName and put
	 * into content_pane. The transaction is committed in both cases.
	 */
	private void attachSplitView(int resId) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment frag = null;
		String tag = String.valueOf(resId);
		frag = getFragmentManager().findFragmentByTag(tag);
		Log.d("jdoe", "SettingActivity::attachSplitView - " + tag);
		boolean existFrag = (frag == null ? false : true); 
		if (frag == null) {
			frag = Fragment.instantiate(this, getFragmentName(resId), null);
		}

		if (!existFrag) {
			ft.replace(R.id.content_pane, frag, tag);
		}
		// Updated whether the fragment was reused or new, so reload sees the shown fragment.
		currentFragment = frag;
		ft.commit();
	}

	/**
	 * Maps a row id to a fragment class name: my_account and information give null, search_history
	 * gives SearchSettingsFragment, and every other id, including settings_storages, gives
	 * SettingsRegisteredStorageFragment.
	 */
	private String getFragmentName(int resId) {
		String fragmentName = null;
		
		switch(resId) {
			case R.id.settings_my_account:
			case R.id.settings_information:
				fragmentName = null;
				break;
			case R.id.search_history:
				fragmentName = SearchSettingsFragment.class.getName();
                break;

			default:
				fragmentName = SettingsRegisteredStorageFragment.class.getName();
			break;
		}
		
		return fragmentName;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up is handled as back, which finishes the activity.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Every broadcast schedules a reload 1000 ms later; the reload does not depend on the intent's
     * contents.
     */
    private final BroadcastReceiver mediaChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Posting to the main looper makes reload run on the UI thread.
			final Handler handler = new Handler(Looper.getMainLooper());

			String action = intent.getAction();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reload();
				}
			}, 1000);
		}
	};


	/**
	 * On tablets a row click swaps the pane; on phones it opens a separate activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_storages: {
				if (isTablet) {
					activateSelection(R.id.settings_storages);
				} else {
					Intent intent = new Intent(this, SettingsRegisteredStorageActivity.class);
					// SINGLE_TOP reuses the storage activity if it is already on top instead of
					// stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				}
				break;
			case R.id.search_history:
				if (isTablet) {
					activateSelection(R.id.search_history);
				} else {
					startActivity(new Intent(this, SearchSettingsActivity.class));
				}
				break;
			default:
				Log.e(TAG, "Unknown settings selection");
				break;
		}
	}

	/**
	 * Verifies if device name entered by the user is valid.
	 * @param s - The entered device name.
	 * @return true if device name is valid. false otherwise.
	 */
	public static boolean isValidDeviceName(final CharSequence s) {
		// Null or empty input returns true. Any surrogate char makes it false, so characters
		// outside the Basic Multilingual Plane are rejected; for example "abc" passes, while a
		// string holding a surrogate pair fails at the pair's first char.
		if (!StringUtils.isEmpty(s)) {
			for(int i = 0; i < s.length(); i++) {
				char curr = s.charAt(i);
				if (Character.isHighSurrogate(curr) || Character.isLowSurrogate(curr))
					return false;
			}
		} 
		return true;
	}
	
	/**
	 * Sends the new name to the server in the background. On success it sets the device's alias,
	 * and on failure it shows the network dialog; device must be non-null because its IMEI is read
	 * at once.
	 */
	public static void changeDeviceName(Context context,String name, final IDevice device) {
		final String newName = name;
		final String deviceImei = device.getImei();
		final Context mContext = context;
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success;
				try {
					// Any exception from the server call counts as a failed update.
					success = CloudGatewayFrameworkUserPortal.getInstance(mContext).updateuserDeviceName(newName, deviceImei );
				} catch (Exception e) {
					Log.e(TAG, "Trouble saving settings to server", e);
					success = false;
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread; the local alias changes only after the server reports
				// success.
				if (result) {
					device.setAliasName(newName);
				} else {
					UiUtils.showDialog(null, R.string.home_noti_check_network);
				}
			}
		};

		// THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks rather than on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);	
	}

	/**
	 * Holds the layout-declared storage fragment found in onCreate.
	 */
	Fragment mResiteredStorageFragment = null;
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int reqCode, int result, Intent data) {
		super.onActivityResult(reqCode, result, data);
		// Only ACTIVITY_SETTING results are handled; the result code carries the account state
		// reported by the lock flow.
		switch (reqCode) {
			case SafeLockKeyManager.ACTIVITY_SETTING:
				// After account sign-out the user is asked to sign in; the answer comes back to
				// onDialogResult under this string resource id as request code.
				if (result == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT) {
					new BasicDialogBuilder()
						.setTitle(R.string.popup_sign_in_samsung_account)
						.setDialogType(BasicDialogBuilder.DialogType.OK)
						.setMessage(R.string.popup_sign_in_samsung_account_detail)
						.setPositiveButton(R.string.button_signin)
						.setNegativeButton(R.string.cancel)
						.showForResult(this, R.string.popup_sign_in_samsung_account, String.valueOf(R.string.popup_sign_in_samsung_account));
							
				} else if (result == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN) {
					// After sign-in the lock flow restarts at once, with the progress bar shown
					// again.
					mSafelockKeyProgressBar.setVisibility(View.VISIBLE);
					SafeLockActivityManager activityManager = new SafeLockActivityManager(this);
					activityManager.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_SETTING, SafeLockActivityManager.NONE, new Intent());					 
				}
			break;				
		}		
	}

	private void showExitDialog(boolean doExit) {			
		
		new BasicDialogBuilder()
			.setTitle(R.string.common_popup_notification)
			.setMessage(R.string.quick_panel_auto_upload_photo_video_unknown)
			.setPositiveButton(R.string.common_popup_confirm)
			.showForResult(this, R.string.quick_panel_auto_upload_photo_video_unknown,String.valueOf(R.string.quick_panel_auto_upload_photo_video_unknown));
	}
	
    @Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        // Request codes here are the string resource ids passed to showForResult.
        switch (requestCode) {
            case R.string.popup_sign_in_samsung_account :
                // After a sign-in is
                // accepted, the lock flow is retried under the same code 125.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                	SafeLockActivityManager activityManager = new SafeLockActivityManager(this);
					activityManager.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_SETTING, SafeLockActivityManager.NONE, new Intent());					 
                }
                break;
        }

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	return super.dispatchKeyEvent(event);
    }

	@Override
	public void onReceivedLockIntentCallback(Intent data) {
		// A missing error extra defaults to false and is treated as success.
		if(data.getBooleanExtra("error", false) == true){
			NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
			noNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");
		}else{
			mSafelockKeyProgressBar.setVisibility(View.GONE);
			startActivityForResult(data, SafeLockKeyManager.ACTIVITY_SETTING);
		}
	}

}
