/*
 * Drives the entry screen that decides whether the user goes straight to sign-in, into the content
 * screens, or stays on a reopened intro page. onCreate checks for a forced-update state, restores
 * saved flags, runs the account-verification gate in isLoginLock, then either finishes share
 * launches or calls continueSignIn. Sign-in completes through onActivityResult or through a local
 * sign-in-state broadcast, and both paths end in goHome, which records the region flag and starts
 * ContentsActivity with a target device and media type. The activity also picks an intro video URL
 * from preferences or built-in defaults and opens it in an external viewer.
 */
package application.com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LongSparseArray;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.ContentAggregatorServiceClouds;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.UiUtils;
import application.com.bridatix.asp.util.UpgradeManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uicommon.com.bridatix.asp.AuthInfoHelper;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import uicommon.com.bridatix.asp.ui.LoginInterface;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.NetworkUtil;

/**
 * Results go back to the caller through setResult: RESULT_BACK on back from a login launch,
 * RESULT_OK or RESULT_CANCELED after the platform sign-in screen returns.
 */
public class SamsungAccountSigninActivity extends LifecycleTrackingActivity implements LoginInterface {

	private static final String TAG = "mfl_LoginActivity";
	public static final String WAITING_FOR_UNLOCK = "WAITING_FOR_UNLOCK";
	public static final String WAS_HOME_PREF_KEY = LoginActivity.class.getName() + "_WAS_HOME_PREF_KEY";
	private static final String VIDEO_URL_JSON = "/common/intro_urls.json";
	private static final String VIDEO_URL_REQUESTED = "VIDEO_URL_REQUESTED";
	private static final String VIDEO_INTRO_URL = "VIDEO_INTRO_URL";
	private static final String LANG_CODE = "LANG_CODE";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private static final int ACCOUNT_VERIFY_CODE = 100;
	private static final int ACCOUNT_VERIFY_CODE_FOR_SHAREVIA = 101;
	
	private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 300;
	
	// Parameters for gesture detector library
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	/**
	 * Sentinel default for the lookup below; it matches no mapped value, so a key that is absent
	 * can be told apart from the -1 entry, whose value is null.
	 */
	private static final String API_LAUNCH_CONTENT_TYPE_NOT_FOUND = "application.com.mfluent.asp.ui.LoginActivity.API_LAUNCH_CONTENT_TYPE_NOT_FOUND";
	
	/**
	 * Maps the launch content-type codes from the external launch extra to the jumpto_mediaType
	 * strings that ContentsActivity receives; -1 maps to null, meaning no specific media type.
	 */
	private static final LongSparseArray<String> API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE = new LongSparseArray<String>(6);
	static {
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(-1L, null);
        API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(4L, "Doc");
        API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(5L, "File");
        API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(2L, "Music");
        API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(1L, "Photo");
        API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(3L, "Video");
    }
	
	/**
	 * Returned by onBackPressed when the activity was launched to log in, so the caller can tell a
	 * back press from a normal cancel.
	 */
	public static int RESULT_BACK = -3;
	private static final int EXIT_PROMPT_DISPLAYED_MS = 2 * 1000; // two seconds
	
	private Toast mExitToast;
	GestureDetector mGestureDetector;
	private long showToastStartTime;
	
	
	private boolean mIsVideoRequested;
	private boolean mIsReopenIntro = false;
	private int mActiveDot = 0;
	private static final String ACTIVE_DOT = "ACTIVE_DOT";
	private ImageView mDot1 = null;
	private ImageView mDot2 = null;
	private ImageView mDot3 = null;
	private ImageView mDot4 = null;

	/**
	 * True while the Samsung account verification screen is open.
	 */
	private boolean waitingForUnlock = false;
	/**
	 * Registered in onStart and removed in onStop through LocalBroadcastManager, and registered
	 * again after a successful account verification, so it only reacts while the activity is
	 * visible.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any received action clears the loading overlay first, even one that is not a
			// signed-in change.
			hideLoading();
			if ("com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED".equals(action))
			{	
				// Only a change to the signed-in state moves on; it then leaves through goHome and
				// starts the cloud aggregator service with its notification-check action.
				if(CloudGatewaySignInUtils.getInstance(context).isSignedIn()){
					goHome();
					Intent objIntent = new Intent(context, ContentAggregatorServiceClouds.class);
					objIntent.setAction("application.com.bridatix.asp.ContentAggregatorServiceClouds.NOTIFICATION_CHECK");
					startService(objIntent);
				}
			}
		}
	};
	
	/**
	 * Writes a debug entry only when the class log level's value is at or below Log.DEBUG.
	 */
	private void aspLog(String string) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, string);
		}
	}

	/**
	 * Shown instead of any sign-in flow when the application is flagged as a wrong version; the
	 * dialog cannot be cancelled, and both buttons finish the activity.
	 */
	private void doWrongVersionDialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		
		alt_bld.setMessage(R.string.force_update_to_use_normally)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						// Update failures are only printed, so the dialog still dismisses and the
						// activity still finishes.
						try {
							UpgradeManager.getInstance().tryToUpdateForWrongVersionApk(ServiceLocator.get(ASPApplication.class));
						} catch(Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});

		// Create the alert dialog and show it
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Samsung Link");
		alert.setIcon(R.drawable.launcher_icon);
		alert.show();
	}

	/**
	 * The wrong-version check runs before anything else; otherwise saved flags are restored before
	 * isLoginLock runs, because isLoginLock reads waitingForUnlock.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ASPApplication.bWrongVersionDisable) {
			doWrongVersionDialog();
		}else{

			android.util.Log.d(TAG, "density : " + getResources().getDisplayMetrics().density);

			// Restoring waitingForUnlock keeps a rotation or process restart from launching the
			// verification screen a second time.
			if (savedInstanceState != null) {
				waitingForUnlock = savedInstanceState.getBoolean(WAITING_FOR_UNLOCK);
				mIsVideoRequested = savedInstanceState.getBoolean(VIDEO_URL_REQUESTED);
				mActiveDot = savedInstanceState.getInt(ACTIVE_DOT, mActiveDot);
			}
			if (!isLoginLock()) {
				// Share launches never show this screen: with no signed-in account an error dialog
				// appears and finishes the activity, otherwise the activity finishes at once.
				if(isShareviaIntent(getIntent()))
				{
					//sharing needs a signed-in account
					if(!CloudGatewaySignInUtils.getInstance(this).isSignedIn()){
						ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.unable_to_send_file_sign_in);
						
					}else{
						finish();
					}
				}else if (checkLoginValid())
				{
					// Both non-reopen branches call continueSignIn(true), so the intro layout
					// below is shown only when the reopen_intro extra was set.
					continueSignIn(true);
				}else if(!mIsReopenIntro){	// show signin activity
					continueSignIn(true);
				}else{
					// requestWindowFeature has to run before setContentView, or the platform
					// throws.
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					if(ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null)
					{
						getWindow().clearFlags( WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						// XOR toggles that private flag bit, so the bit ends up set only if it was
						// clear before.
						lp.privateFlags ^= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
						getWindow().setAttributes(lp);
					}
					setContentView(R.layout.activity_samsung_account_signin);
				}
			}
		}
	}
	
	/**
	 * True only when the intro is not being reopened and no account exists on the device.
	 */
	private boolean checkLoginValid(){
			return !mIsReopenIntro &&(!CloudGatewaySignInUtils.getInstance(this).samsungAccountExists());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A reopened intro just closes; a launch made only to log in reports RESULT_BACK; any other
	 * launch needs a double back press to exit.
	 */
	@Override
	public void onBackPressed() {
		if(mIsReopenIntro)
		{
			finish();
		}else{
			if (UiUtils.isLaunchToLogin(getIntent())) {
				setResult(RESULT_BACK);
				finish();
			} else {
				showExitDialog();
			}
		}
	}

	/**
	 * Uses the stored toast as the state of a double press: the first press shows the toast and
	 * records the time; a second press within 2000 ms exits the whole UI. For example, presses at
	 * 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms just show the toast again.
	 */
	private void showExitDialog() {

		if (mExitToast != null) {
			mExitToast.cancel();
			mExitToast = null;
			// The old toast is cancelled before the time check, so a late second press starts a
			// fresh two-second window.
			if (System.currentTimeMillis() - showToastStartTime < EXIT_PROMPT_DISPLAYED_MS) {
				ASPApplication aspApp = ServiceLocator.get(ASPApplication.class);
				aspApp.uiExit();

				finish();
				return;
			}
		}
		mExitToast = Toast.makeText(this, R.string.toast_press_back_key, Toast.LENGTH_SHORT);
		showToastStartTime = System.currentTimeMillis();
		mExitToast.show();
	}
	
	/**
	 * Resets all four indicator dots, then highlights one: page 1, 2 or 3 selects the second,
	 * third or fourth dot, and any other value, 0 included, selects the first.
	 */
	private void setActiveDot(int page)
	{
		mDot1.setImageResource(R.drawable.intro_next);
		mDot2.setImageResource(R.drawable.intro_next);
		mDot3.setImageResource(R.drawable.intro_next);
		mDot4.setImageResource(R.drawable.intro_next);
		switch(page)
		{
			case 1:
	        	mDot2.setImageResource(R.drawable.intro_next_select);
	        	break;
			case 2:
	        	mDot3.setImageResource(R.drawable.intro_next_select);
	        	break;
			case 3:
	        	mDot4.setImageResource(R.drawable.intro_next_select);
	        	break;
        	default:
	        	mDot1.setImageResource(R.drawable.intro_next_select);
		}
	}


	/**
	 * Pairs with onStop so the receiver only gets sign-in changes while the screen is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	/**
	 * After the user returns from the sign-in or verification screen with an account present, the
	 * button is relabelled as a start action; it is left alone while verification is pending.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!waitingForUnlock && CloudGatewaySignInUtils.getInstance(this).samsungAccountExists()) {
			Button signin = (Button) findViewById(R.id.signin_button);
			if(signin != null)
			{
				signin.setText(R.string.home_start);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		aspLog("onPause");
	}
	
	/**
	 * Sets the start label and hides the button in reopen mode, where signing in is not offered.
	 */
	private void init()
	{
		Button signin = (Button) findViewById(R.id.signin_button);		
		if(signin != null)
		{
			signin.setText(R.string.home_start);
			if(mIsReopenIntro)
				signin.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Starts the sign in activity from samsung account
	 */
	public void continueSignIn(boolean isAutoLogin) {
		Log.v(TAG, "::continueSignIn() - isAutoLogin:" + isAutoLogin);
		
		// Offline and not yet signed in, nothing is launched; an error dialog appears only for a
		// manual attempt and only when hasSavedInstanceState() is false.
		if (!CloudGatewaySignInUtils.getInstance(this).isSignedIn() && !NetworkUtil.isNetworkAvailable()) {
			aspLog("signIn: no network connection! isAutoLogin: " + isAutoLogin);
			if (!hasSavedInstanceState() && !isAutoLogin) {
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.failed_to_connect);
			}
		} else {
			CloudGatewaySignInUtils util = CloudGatewaySignInUtils.getInstance(this);
			// An existing account goes straight home; otherwise the platform sign-in screen opens
			// and its result comes back under REQUEST_CODE_PLATFORM_SIGN_IN. A null intent leaves
			// the user on this screen.
			if (util.samsungAccountExists()) { 
				goHome();
			} else {
				Intent intent = util.createSignInActivityIntent();
				if (intent != null) {
					// Asks the sign-in screen to use the app theme.
					intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true );
					startActivityForResult(intent, REQUEST_CODE_PLATFORM_SIGN_IN);
				} 
			}
		}
		
	}

	/**
	 * Refreshes auth info and copies its region result into the chinaCSC preference that
	 * getVideoUrl reads; the write happens only when the stored value differs.
	 */
	private void goHome() {
		Log.v(TAG, "::goHome()");

		AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
		if (authInfoHelper != null) {
			authInfoHelper.getAuthInfo();
			SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
			if (pref.getBoolean("chinaCSC", false) != authInfoHelper.isChina()) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("chinaCSC", authInfoHelper.isChina());
				editor.commit();
			}
		}
		
		Intent intent = getIntent();
		startNextActivity(intent);

		// The one-second delayed finish leaves time for the next activity to start before this one
		// closes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1000);

		ServiceLocator.get(ASPApplication.class).goHome();
		
	}

	/**
	 * Only content-mode launches or launches not aimed at the login screen open ContentsActivity;
	 * a pure login launch starts nothing here.
	 */
	private void startNextActivity(Intent intent) {
		boolean isLaunchToContentMode = UiUtils.isLaunchToContentMode(intent); 		
		// NEW_TASK with CLEAR_TOP reuses any ContentsActivity already in the stack instead of
		// stacking a new copy.
		if (isLaunchToContentMode || !UiUtils.isLaunchToLogin(intent)) {		        
	        //Determine where to go
        	Intent myIntent = new Intent(this, ContentsActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			IDataModel dataModel = DataModel.getInstance();
			IDevice deviceToDisplay = null;
			
			// A device-id extra takes priority over content-mode extras; its content type is read
			// with a default of -1, which maps to no media type.
			if(intent.hasExtra("com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID")) {
				long apiContentType = intent.getLongExtra("com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.EXTRA_LAUNCH_TO_CONTENT_TYPE", -1L);
				String activityContentType = getJumpToTypeFromLaunchContentType(apiContentType); 
	        	
				long deviceId = intent.getLongExtra("com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID", 0);
				
				// documents fall back to files on devices that do not sync documents
				if (!dataModel.getDeviceById(deviceId).syncsMediaType(IDevice.SyncedMediaType.DOCUMENTS) && (apiContentType == 4L)) {
					// For example, code 4 sent to a device that does not sync documents becomes
					// "File", the value stored under code 5.
					activityContentType = API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.get(5L);
				}
				
				myIntent.putExtra("jumpto_mediaType", activityContentType);
				deviceToDisplay = dataModel.getDeviceById(deviceId);
			} else if(isLaunchToContentMode) {
				// Content mode forwards every original extra, then names the media type and device
				// from the skipToContents extras.
				myIntent.putExtras(intent.getExtras());
				String type = intent.getStringExtra("skipToContentsContentType");
    			myIntent.putExtra("jumpto_mediaType", type);
				String peerId = intent.getStringExtra("skipToContentsPeerID");
				deviceToDisplay = dataModel.getDeviceByPeerId(peerId);
			}
			
			// Any lookup that finds no device falls back to the all-devices entry, so
			// INTENT_DEVICE_ID is always filled.
			if (deviceToDisplay == null) deviceToDisplay = dataModel.getAllDevicesDevice();
			myIntent.putExtra("INTENT_DEVICE_ID", deviceToDisplay.getId());

			startActivity(myIntent);		 
		}
	}
	
	/**
	 * Turns a launch code into a media-type string: 2 gives "Music", while an unmapped code such
	 * as 9 returns the sentinel and is replaced by the -1 entry, null.
	 */
	private String getJumpToTypeFromLaunchContentType(long apiContentType) {
		String activityContentType = API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.get(apiContentType, API_LAUNCH_CONTENT_TYPE_NOT_FOUND);
		// The null check is needed because the -1 entry itself stores null.
		if ((activityContentType != null) && activityContentType.equals(API_LAUNCH_CONTENT_TYPE_NOT_FOUND)) {
			activityContentType = API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.get(-1L);
		}
		return activityContentType;
	}

	/**
	 * Does nothing but log when getVideoUrl returns null, empty or blank text.
	 */
	public void playIntroVideo() {
		String url = getVideoUrl();
		if (url != null && !StringUtils.isBlank(url)) {
			aspLog("playIntroVideo: playing: " + url);
		
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			videoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			videoIntent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
			// open YouTube links in the YouTube app
			if (url.startsWith("http://youtu.be/")) {
				String youtubeId = url.replace("http://youtu.be/", "");
				videoIntent.setData(Uri.parse("vnd.youtube:"+ youtubeId));
			} else if (url.startsWith("http://www.youtube.com/watch?v=")) {
				String youtubeId = url.replace("http://www.youtube.com/watch?v=","");
				videoIntent.setData(Uri.parse("vnd.youtube:" + youtubeId));
			} else {				
				videoIntent.setData(Uri.parse(url));
			}
			
			// If the chosen URI cannot be opened, a plain view intent for the original URL is
			// tried; if nothing handles that either, the failure is ignored.
			try {
				startActivity(videoIntent);
			}catch (Exception e){
				Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				defaultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				try {
				startActivity(defaultIntent);
				}catch (ActivityNotFoundException e2){};
			}
		} else {
			aspLog("playIntroVideo: could not play since url is not available");
		}
	}
	
	/**
	 * Picks the intro video URL based on the CSC (GB vs CN) and Locale,
	 * from the JSON stored in the preferences or from the built-in defaults.
	 */
	private String getVideoUrl() {
		String videoUrl = null;
		SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		String url = pref.getString(VIDEO_INTRO_URL, null);
		boolean isChina = pref.getBoolean("chinaCSC", false);
		// The language code last used is cached in preferences and rewritten whenever it is
		// missing or differs from the current locale's language.
		String prefLangCode = pref.getString(LANG_CODE, "");
		
		Locale locale = Locale.getDefault();
		String langCode = locale.getLanguage();
		if ( prefLangCode.equals("") || (!prefLangCode.equals("") && !prefLangCode.equals(langCode))) {
			SharedPreferences.Editor e = pref.edit();
			e.putString(LANG_CODE, langCode);
			e.commit();
		}
		
		try {
			JSONObject json = null;
			JSONObject introObj = null;
			// With no stored JSON, the built-in table in getDefaultVideoUrl supplies the URL.
			if (url == null || StringUtils.isBlank(url)) {
				videoUrl = getDefaultVideoUrl(isChina, langCode);
				aspLog("playIntroVideo: using default url: " + videoUrl);
			} else {
				// Stored JSON is expected in the form {"intro":{"gb":{...},"cn":{...}}}, with
				// language codes as keys inside each region; a missing level is logged and leaves
				// the URL null.
				json = new JSONObject(url);
				introObj = json.optJSONObject("intro");
				if (introObj == null) {
					if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "loadVideoUrl: 'intro' not found! " + json);
				} else {
					String videoTag; 
					if (isChina) {
						videoTag = "cn";
					} else {
						videoTag = "gb";
					}
					JSONObject videoObj = introObj.optJSONObject(videoTag);
					if (videoObj == null) {
						if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "loadVideoUrl: TAG not found! " + videoTag + ", intro: " + introObj);
					} else {
						// For example, with the region flag false and the locale language "fr",
						// this reads intro.gb.fr and falls back to intro.gb.en.
						videoUrl = videoObj.optString(langCode, null);
						// check if this does not have url for the language, then get the default
						// english url
						if(videoUrl == null) {
						    // When "en" is also missing, org.json's optString returns an empty
						    // string, which playIntroVideo then rejects as blank.
						    videoUrl = videoObj.optString("en");
						}
						if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "loadVideoUrl: GOT: " + videoUrl);
					}
				}				
			}
		} catch (JSONException e) {
            e.printStackTrace();
        }
		// A parse failure is printed and leaves the URL null, so playIntroVideo just logs.
		return videoUrl;
	}
   	
	/**
	 * Picks a URL per language code, with the region flag choosing between two hosts; codes not
	 * listed use the last branch.
	 */
	private String getDefaultVideoUrl(boolean isChina, String langCode){
		String defaultUrl;
		if(langCode.equals("ko"))			// KOREAN
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2ODM4NTg4.html" : "http://youtu.be/xhJ6bf1Xx54";
		else if(langCode.equals("es"))		// SPANISH
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2OTUxMjky.html" : "http://youtu.be/rvBTyf9fioc";
		else if(langCode.equals("it"))		// ITALIAN
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2OTQ2NDk2.html" : "http://youtu.be/OchBcAX-PHE";
		else if(langCode.equals("de"))		// GERMAN
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2OTE1MzUy.html" : "http://youtu.be/6WAheyD-p0c";
		else if(langCode.equals("fr"))		// FRENCH
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2OTA4Njc2.html" : "http://youtu.be/Jk54zIQnn7k";
		else if(langCode.equals("zh"))		// CHINESE
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2OTAxNzYw.html" : "http://youtu.be/Cr749zliFNQ";
		else 								// ENGLISH OR ANY LANGUAGES WITHOUT EXPLICIT VIDEO FILE
			defaultUrl = isChina ? "http://v.youku.com/v_show/id_XMzk2ODMyNTI4.html" : "http://youtu.be/-lUMAegsudg";
		return defaultUrl;
	}

	/**
	 * Shows the overlay and disables the sign-in button so it cannot be pressed twice while work
	 * is pending.
	 */
	public void showLoading() {
		View overlayDialog = findViewById(R.id.overlay_dialog_layout);
		if(overlayDialog != null)
			overlayDialog.setVisibility(View.VISIBLE);
		Button signin = (Button) findViewById(R.id.signin_button);
		if(signin != null) signin.setEnabled(false);;
	}
	
	/**
	 * The button is re-enabled only when the overlay view exists in the current layout.
	 */
	public void hideLoading() {
		View view = findViewById(R.id.overlay_dialog_layout);
		if(view != null) {
			view.setVisibility(View.GONE);
			Button signin = (Button) findViewById(R.id.signin_button);
			if(signin != null) signin.setEnabled(true);
		}
	}

	/**
	 * Checks whether sign-in has to wait for the Samsung account verification screen,
	 * opening that screen when needed.
	 * @return true while waiting for verification, else false.
	 */
	private boolean isLoginLock() {
		boolean ret = false;
		if(getIntent() != null)
		{
			// The reopen flag is shared through UIContext, and a reopened intro never takes the
			// verification path.
			mIsReopenIntro = getIntent().getBooleanExtra("reopen_intro", false);
			UIContext.getInstance().mReopenIntro = mIsReopenIntro;
			Log.d(TAG, "this.mIsReopenIntro : " + mIsReopenIntro);
			
			if(mIsReopenIntro)
			{
				return ret;
			}
		}
		// A restored pending verification counts as locked, so onCreate starts nothing new while
		// that screen is still open.
		if (waitingForUnlock) {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "isLoginLock: waiting for unlock");
			}
			ret = true;
		} else {
			
			boolean lockSetting = false;
			if (!CloudGatewaySignInUtils.getInstance(this).isSignedIn()) {
				lockSetting = false;
			}

			Log.d(TAG, "lockSetting : " + lockSetting + " | UIContext.getInstance().mReleaseLockSetting : " + UIContext.getInstance().mReleaseLockSetting	+ " | isShareviaIntent : " + isShareviaIntent(getIntent()));
			
			// A release already granted by an earlier verification skips the screen, but a share
			// launch asks again.
			if (lockSetting && (!UIContext.getInstance().mReleaseLockSetting || isShareviaIntent(getIntent()))) {
				if (LOG_LEVEL.canLog(Log.DEBUG)) {
					Log.d(TAG, "isLoginLock: opening SS account password screen");
				}
				Intent intent = new Intent();
				intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
				
				String clientId = "YOUR_CLIENT_ID";
				String clientSecret = "YOUR_CLIENT_SECRET";
				
				intent.putExtra("client_id", clientId);
				intent.putExtra("client_secret", clientSecret);
				intent.putExtra("OSP_VER", "OSP_02");
				intent.putExtra("account_mode", "ACCOUNT_VERIFY");
				
				// Share launches use their own request code so onActivityResult can finish them
				// whatever the outcome.
				try {
					if(isShareviaIntent(getIntent()))
					{
						startActivityForResult(intent, ACCOUNT_VERIFY_CODE_FOR_SHAREVIA);	
					}else{
						startActivityForResult(intent, ACCOUNT_VERIFY_CODE);
					}
				} catch (ActivityNotFoundException e) {
					// If the verification app is not installed, the error dialog is shown and the
					// method returns false, so onCreate goes on with the normal flow.
					ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.samsung_account_disable);
					return ret;
				}
				// Set only after the launch succeeds, so a failed launch does not leave the screen
				// waiting.
				waitingForUnlock = true;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Routes each result by its request code; unknown codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "onActivityResult: req: " + requestCode + ", result: " + resultCode + ", data: " +  data);
		}
		switch (requestCode) {
			case ACCOUNT_VERIFY_CODE:
				if(resultCode == RESULT_OK && data != null)
				{
					// The release flag keeps later isLoginLock checks in this process from asking
					// for verification again.
					UIContext.getInstance().mReleaseLockSetting = true;
					boolean valid = checkLoginValid();
					if(valid) continueSignIn(true);
					
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
					filter.addAction("com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
					
					// Registers the receiver so a sign-in that completes later still reaches
					// goHome.
					LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
					
					waitingForUnlock = false;
				}else
				{
					// A failed or cancelled verification closes the screen, except in
					// reopened-intro mode.
					if(!mIsReopenIntro)
						finish();
				}
				break;
				
			// A share launch finishes after verification whether it succeeded or not.
			case ACCOUNT_VERIFY_CODE_FOR_SHAREVIA:
				if(resultCode == RESULT_OK && data != null)
				{
					finish();
				}else
				{
					finish();
				}
				break;
			case REQUEST_CODE_PLATFORM_SIGN_IN:
				// A result code of 1 leaves the activity open; any other code closes it, reporting
				// OK only when an account now exists.
				if (resultCode == 1) {
					// nothing to do for this result
				} else {
					if(CloudGatewaySignInUtils.getInstance(this).samsungAccountExists()) {
						Log.i(TAG, "sign in finish");
						setResult(RESULT_OK);
						finish();
					} 
					else 
					{
						setResult(RESULT_CANCELED);
						finish();
					}
					
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Saves the three values onCreate restores, so a recreated activity keeps the pending state
	 * and the active dot.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(WAITING_FOR_UNLOCK, waitingForUnlock);
		outState.putBoolean(VIDEO_URL_REQUESTED, mIsVideoRequested);
		outState.putInt(ACTIVE_DOT, mActiveDot);
	}

	/**
	 * True for content-mode launches and for SEND or SEND_MULTIPLE actions; onCreate and
	 * isLoginLock treat all three as share launches.
	 */
	public boolean isShareviaIntent(Intent intent){
		return UiUtils.isLaunchToContentMode(intent) || Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
	}
	
	
}
