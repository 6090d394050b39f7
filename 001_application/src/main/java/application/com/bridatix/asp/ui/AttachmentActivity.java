/*
 * Lets another app pick a file through ACTION_GET_CONTENT. It first checks that the user is the
 * device owner and is signed in. It then lists up to three web storages, the local device and up
 * to five present remote devices, and opening one starts ContentsActivity for a result. The chosen
 * item comes back in onActivityResult, which either returns it directly or, when the caller asked
 * for a crop, sends it through a crop activity first. The attachment mode and the two login-lock
 * flags survive recreation through onSaveInstanceState and onCreate, and each exit path sets a
 * result before finish.
 */
package application.com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

public class AttachmentActivity extends FragmentActivity implements BasicDialogListener {

	private static final String TAG = "mfl_AttachmentActivity";
	
	/**
	 * Static and not final, so it is shared by all instances; ASPLOG compares its value against
	 * DEBUG.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private static void ASPLOG(String line) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, line);
		}
	}
	
    /**
     * Only NONE and SINGLE are assigned in this class; the mode is forwarded to ContentsActivity
     * in showContentsActivity.
     */
    public static final int ATTACH_MODE_NONE = 0;
    public static final int ATTACH_MODE_SINGLE = 1;
    public static final int ATTACH_MODE_MULTIPLE = 2;
    
    /**
     * Request codes for startActivityForResult: ATTACH for ContentsActivity, CROP for the external
     * crop activity; both are handled in onActivityResult.
     */
    public static final int ACTIVITY_RESULT_ATTACH = 1;
    public static final int ACTIVITY_RESULT_CROP = 2;

    /**
     * Serves both as the saved-state key and as the extra name passed to ContentsActivity.
     */
    public static String ATTACHMENT_MODE = "ATTACHMENT_MODE";
    
	public static final String WAITING_FOR_UNLOCK = "WAITING_FOR_UNLOCK";
	public static final String LOGIN_LOCK_CHECKED = "LOGIN_LOCK_CHECKED";
    private int mAttachmentMode = ATTACH_MODE_NONE;

	/**
	 * Static, so it outlives any one activity instance; updateStorage resets it to -1 once the
	 * storage with this id is seen signed in.
	 */
	private static int storageSigningInId = -1;
	/**
	 * Non-null only when the non-owner dialog was shown; onResume uses that to skip reload, since
	 * the layout is never set in that case.
	 */
	private NoRootUserFragment mNoRootUserFragment = null;
	
	/**
	 * Either flag being true makes isLoginLock return true; the ACCOUNT_VERIFY_CODE result clears
	 * the first and, on success, sets the second.
	 */
	private boolean waitingForUnlock = false;
	private boolean loginLockChecked = false;

    /**
     * Request code whose result clears waitingForUnlock and, on success with a signed-in user,
     * sets loginLockChecked and the attach mode.
     */
    private static final int ACCOUNT_VERIFY_CODE = 100; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before anything else so that isLoginLock below sees the flags from the previous
		// instance.
		if( savedInstanceState != null ) {
			waitingForUnlock = savedInstanceState.getBoolean(WAITING_FOR_UNLOCK);
			loginLockChecked = savedInstanceState.getBoolean(LOGIN_LOCK_CHECKED);
			mAttachmentMode = savedInstanceState.getInt(ATTACHMENT_MODE);
		}
		
		// Non-owner users get only a dialog; the layout, title and login checks are all skipped.
		if( !MUMUtils.isOwnner(this) ) {
			mNoRootUserFragment = new NoRootUserFragment();
			mNoRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
		}
		else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// XOR toggles the platform private flag, whose value is read from the application
				// and may be null, in which case the window is left as is.
				lp.privateFlags ^= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
				getWindow().setAttributes(lp);
			}
			setContentView(R.layout.attach);
			setTitle(R.string.app_name);

			// When a lock check is pending or done, the mode comes from saved state or
			// onActivityResult, so the intent is not examined again here.
			if( !isLoginLock() ) {
				boolean loginValid = checkLoginValid();
		
				if (loginValid) {
					// Determine what we will do with the attachment
					Intent intent = getIntent();
					// Only GET_CONTENT sets single mode; with debug logging on, every extra key
					// and value of the intent is dumped first.
					if (intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
						if (LOG_LEVEL.canLog(Log.DEBUG)) {
							Log.d(TAG, "in attachment mode! " + intent);
							Bundle b = intent.getExtras();
							if (b != null) {
								Set<String> keys = b.keySet();
								StringBuffer sb = new StringBuffer("Extras (" + keys.size() + "): ");
								for (String key : keys) {
									Object o = b.get(key);
									sb.append(key).append("=").append(o).append(", ");
								}
								Log.d(TAG, sb.toString());
							}
						}
						mAttachmentMode = ATTACH_MODE_SINGLE;
					}
					// Reached with mode still NONE when the intent is missing or has another
					// action and no saved mode was restored; the caller gets RESULT_CANCELED.
					if( mAttachmentMode == ATTACH_MODE_NONE ) {
						// no attachment action - exit activity
						if (LOG_LEVEL.canLog(Log.DEBUG)) {
							Log.d(TAG, "unknown action: " + intent);
						}
						setResult(RESULT_CANCELED);
						finish();
					}
				}
				else {
					// need to sign in first
					showAttachNotReadyDialog();
				} 
			} // isLoginLock()
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// reload needs views from the attach layout, which exists only when the non-owner dialog
		// was not shown.
		if (mNoRootUserFragment == null) {
			reload();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		final ASPApplication app = ServiceLocator.get(ASPApplication.class);
		app.uiExit();
		finish();
	}
    
    public int getAttachmentMode() {
        return mAttachmentMode;
    }
    
    /**
     * Checks whether app is showing lock screen
     * 
     * @return true if app is locked, false otherwise.
     */
    private boolean isLoginLock()
    {
    	// Returns true once a verify request is pending or has completed, in this or a restored
    	// instance; onCreate then skips its own sign-in check.
    	boolean isValid = false;
    	
		if( waitingForUnlock || loginLockChecked ) {
			// Login lock was checked at some point and we're either waiting for the
			// user to login or the user input the correct credentials or dismissed
			// the login lock dialog.
			Log.d(TAG, "isLoginLock: waiting for unlock");
			isValid = true;
		}
    	
    	return isValid;
    }
    
	private boolean checkLoginValid()
	{
    	// Sign-in state comes from the SDK singleton for this context; false leads to the sign-in
    	// error dialog in onCreate or to finishing in onActivityResult.
    	CloudGatewaySignInUtils signInUtils = CloudGatewaySignInUtils.getInstance(this);
    	return signInUtils.isSignedIn();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ASPLOG("onActivityResult: " + requestCode + ", result: " + resultCode + ", data: " + data);
		
        if( requestCode == ACCOUNT_VERIFY_CODE ) {
        	waitingForUnlock = false;
        	
        	// Cancellation or a missing data intent ends the activity without setting a result
        	// here.
        	if( resultCode == RESULT_OK && data != null ) {
        		boolean loginValid = checkLoginValid();
        		
        		if( !loginValid ) {
        			finish();
        		}
        		else {
        			// Keep track of the fact that we performed a login lock
        			// check.
        			loginLockChecked = true;
        			
        			// Same GET_CONTENT test as in onCreate, repeated because onCreate skipped it
        			// while the lock was pending.
        			Intent intent = getIntent();
        			if( intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction()) ) {
        				mAttachmentMode = ATTACH_MODE_SINGLE;
        			}
        		}
        	}
        	else {
        		finish();
        	}
        }
        
        // A canceled attach leaves this activity open, so the user can pick another device.
        if( requestCode == ACTIVITY_RESULT_ATTACH && resultCode == RESULT_OK ) {
        	returnAttachment(data);
        }

        // Any crop result, success or not, ends the flow; the crop activity's data intent is
        // passed to the caller unchanged.
        if( requestCode == ACTIVITY_RESULT_CROP ) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			final ASPApplication app = ServiceLocator.get(ASPApplication.class);
			app.uiExit();
			finish();
        }

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the reads at the top of onCreate; the keys must match.
		outState.putInt(ATTACHMENT_MODE, mAttachmentMode);
		outState.putBoolean(WAITING_FOR_UNLOCK, waitingForUnlock);
		outState.putBoolean(LOGIN_LOCK_CHECKED, loginLockChecked);
	}
	
    /**
     * Called with the data intent ContentsActivity returned; on the crop path data must be
     * non-null, since its Uri is read.
     */
    public void returnAttachment(Intent data) {
    	
		Intent startIntent = getIntent();
		Bundle extras = null;
		if( startIntent != null ) {
			extras = startIntent.getExtras();
		}
		
		if( extras != null ) {
			// The crop extra is read as a String; parseBoolean gives true only for "true" in any
			// letter case, so a missing extra gives false and the plain-return branch.
			boolean doCrop = Boolean.parseBoolean(extras.getString("crop"));
			
			if( doCrop ) {
				// These three values are only logged; the crop intent carries them because all
				// caller extras are copied into it.
				int cropW = extras.getInt("outputX");
				int cropH = extras.getInt("outputY");
				boolean isInline = extras.getBoolean("return-data");
				Uri uri = data.getData();
				ASPLOG("returnAttachment: crop: w: "+cropW+", h: "+cropH+", inline: "+isInline+", uri: "+uri);
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.putExtras(extras);
				intent.setDataAndType(uri, "image/*");
				try {
					// If starting fails, the flow is canceled and finished; on success it
					// continues in onActivityResult under ACTIVITY_RESULT_CROP.
					startActivityForResult(intent, ACTIVITY_RESULT_CROP);
				} catch( Exception exc ) {
					Log.e(TAG, "returnAttachment: Exception: "+exc.getMessage(), exc);
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			else {
		        setResult(RESULT_OK, data);
				final ASPApplication app = ServiceLocator.get(ASPApplication.class);
				app.uiExit();
		        finish();
			}
		}
		else {
	        // No extras means no crop request, so the picked data is returned directly.
	        setResult(RESULT_OK, data);
			final ASPApplication app = ServiceLocator.get(ASPApplication.class);
			app.uiExit();
	        finish();
		}
    }
    
    private void showAttachNotReadyDialog() {
        // The message resource id doubles as the request code that onDialogResult matches to
        // cancel and finish.
        ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.unable_to_attach_file_sign_in);
    }

    /**
     * mStorages is replaced on each load, while mRemotes is final and cleared in place.
     */
    private ArrayList<IDevice> mStorages = new ArrayList<IDevice>();
    private final ArrayList<IDevice> mRemotes = new ArrayList<IDevice>();
    
	/**
	 * Keeps only WEB_STORAGE devices that are not pending setup, ordered ascending by server sort
	 * key.
	 */
	private void loadStorageList() {
			final IDataModel dataModel = DataModel.getInstance();

			mStorages = new ArrayList<IDevice>();
	
			for (final IDevice device : dataModel.getDevices()) {
				if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
					if (!device.getPendingSetup()) {
						mStorages.add(device);
					}
				}
			}
			Collections.sort(mStorages, new DeviceComparator());
	}
    
	/**
	 * Keeps only present, supported SLINK devices; reload sorts them afterwards.
	 */
	private void loadDeviceList() {
		final IDataModel dataModel = DataModel.getInstance();
		mRemotes.clear();
		for (final IDevice device : dataModel.getDevices()) {
			
			if (device.isPresence()
					&& device.isSupportedDeviceType() && device.getDeviceTransportType() == CloudGatewayDeviceTransportType.SLINK) {
				mRemotes.add(device);
			}
		}
	}
	
	@SuppressLint({ "DefaultLocale", "CommitPrefEdits" })
	private void reload() {
		int size = 0;

    	loadStorageList();

	    size = mStorages.size();
	    // All three storage panels are hidden first, then filled up to the cap: with 5 storages,
	    // size becomes 3, so case 3 fills panels 1 to 3 with items 0 to 2 and items 3 and 4 get no
	    // panel.
	    findViewById(R.id.storage1_layout).setVisibility(View.GONE);
	    findViewById(R.id.storage2_layout).setVisibility(View.GONE);
	    findViewById(R.id.storage3_layout).setVisibility(View.GONE);
	    
	    if( size > 3 ) size = 3;

	    switch (size) {
	        case 1:
				findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
	            updateStorage(1, mStorages.get(0));
	            break;
	        case 2:
				findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
				updateStorage(1, mStorages.get(0));
	            findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
	            updateStorage(2, mStorages.get(1));
	            break;
			case 3:
				findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
				updateStorage(1, mStorages.get(0));
				findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
				updateStorage(2, mStorages.get(1));
                findViewById(R.id.storage3_layout).setVisibility(View.VISIBLE);
                updateStorage(3, mStorages.get(2));
                break;
	    }

		final IDataModel dataModel = DataModel.getInstance();
		final IDevice localDevice = dataModel.getLocalDevice();

		loadDeviceList();
		
		size = mRemotes.size();

		// Device panels exist only in some layouts; without device1 nothing below runs.
		if (findViewById(R.id.device1_layout) != null) {
			// Panel 0 always holds the local device.
			updateDevice(0, localDevice, true);
			
			findViewById(R.id.device2_layout).setVisibility(View.GONE);
			findViewById(R.id.device3_layout).setVisibility(View.GONE);
			findViewById(R.id.device4_layout).setVisibility(View.GONE);
			findViewById(R.id.device5_layout).setVisibility(View.GONE);
			findViewById(R.id.device6_layout).setVisibility(View.GONE);

			// One panel per remote, up to five: with 2 remotes, device2 and device3 become visible
			// and device4 to device6 stay gone.
			if (size >= 1) {
				findViewById(R.id.device2_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 2) {
				findViewById(R.id.device3_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 3) {
				findViewById(R.id.device4_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 4) {
				findViewById(R.id.device5_layout).setVisibility(View.VISIBLE);
			}
			if (size >= 5) {
				findViewById(R.id.device6_layout).setVisibility(View.VISIBLE);
			}

			// Clears panels 1 to 5 before filling, so a slot with no device this time shows
			// nothing left over from an earlier reload.
			updateDevice(1, null, false);
			updateDevice(2, null, false);
			updateDevice(3, null, false);
			updateDevice(4, null, false);
			updateDevice(5, null, false);

			// Present non-TV devices come first, then devices are ordered by physical type
			// ordinal, then by display name ignoring case, with null names last. Since
			// loadDeviceList keeps only present devices, in practice TVs sort after every other
			// device.
			Collections.sort(mRemotes, new Comparator<IDevice>() {
				@Override
				public int compare(final IDevice d1, final IDevice d2) {
					int result;

					boolean enableFirst = d1.isPresence();
					boolean enableSecond = d2.isPresence();

					// TVs are sorted as if they were offline
					if (d1.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
						enableFirst = false;
					}
					if (d2.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
						enableSecond = false;
					}

					if (enableFirst && !enableSecond) {
						return -1;
					} else if (!enableFirst && enableSecond) {
						return 1;
					} else {
						final int w1 = d1.getDevicePhysicalType().ordinal();
						final int w2 = d2.getDevicePhysicalType().ordinal();
						result = w1 - w2;
						if (result == 0) {
							final String s1 = d1.getDisplayName();
							final String s2 = d2.getDisplayName();
							if (s1 == null) {
								if (s2 == null) {
									result = 0;
								} else {
									result = 1;
								}
							} else if (s2 == null) {
								result = -1;
							} else {
								result = s1.compareToIgnoreCase(s2);
							}
						}
					}
					return result;
				}
			});
			// Filled from last to first, with index i going to panel i+1; with 7 remotes, indexes
			// 5 and 6 reach updateDevice's default case, which only logs them and flags an
			// off-screen TV.
			int i = mRemotes.size();
			while (i > 0) {
				i--;
				final IDevice device = mRemotes.get(i);

				updateDevice(i + 1, device, true);
			}

		}
	}

	/**
	 * which 1 and 2 pick their own panels; any other value falls to panel 3.
	 */
	private void updateStorage(int which, final IDevice device) {

		final View storageRootView = findViewById(R.id.home_layout);
		
		final View panel;
		switch(which)
		{
			case 1:
				panel = storageRootView.findViewById(R.id.storage1_layout);
				break;
				
			case 2:
				panel = storageRootView.findViewById(R.id.storage2_layout);
				break;
				
			default:
				panel = storageRootView.findViewById(R.id.storage3_layout);
				break;
		}
		
		final TextView text = (TextView) panel.findViewById(R.id.device_name);
		// Shows the alias name, whereas the device panels show the display name.
		text.setText(device.getAliasName());
		
		final ImageView img = (ImageView) panel.findViewById(R.id.device_image);
		CloudGatewayImageLoaderSingleton.getInstance(this).loadDeviceIcon(device.getId(),
            CloudGatewayMediaStore.Device.IconSize.SMALL, CloudGatewayMediaStore.Device.IconTheme.LIGHT, new int[0], img);
		
		final TextView total = (TextView) panel.findViewById(R.id.device_capacity);
		// The capacity view's visibility is changed only here, so a storage that is not signed in
		// or is still loading keeps the layout's setting.
		if (device.isWebStorageSignedIn()) {
			if (device.getId() == storageSigningInId) {
					storageSigningInId = -1;
			}

			// Only show storage capacity if storages are done being loaded
			if(thisSignedInStorageHasCompletedLoading(device)){
				total.setVisibility(View.VISIBLE);
				final String used = UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes());
				final String max = UiUtils.formatShortFileSize(this, device.getCapacityInBytes());
				final String combine = String.format("%s/%s", used, max);
				total.setText(combine);			
			}
		}
		
		final View deviceLayout = panel.findViewById(R.id.device_layout);
		deviceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				if (device.isWebStorageSignedIn()) {
					showContentsActivity(device);
				}
			}
		});
		panel.setTag(device);
		registerForContextMenu(panel);
	}
	
	/**
	 * Returns false only when the same id appears in mStorages as signed in with zero or negative
	 * capacity; a device not in mStorages counts as loaded.
	 */
	private boolean thisSignedInStorageHasCompletedLoading(IDevice inDevice) {
		if (mStorages != null && mStorages.size() > 0) {
			for (IDevice device : mStorages) {
				if (device.isWebStorageSignedIn() && device.getCapacityInBytes() <= 0 && device.getId() == inDevice.getId()) {
					return false;
				} 
			}
		} 
		return true;
	}
    
	/**
	 * which 0 is the local device panel and 1 to 5 are the remote panels; with showIt false the
	 * device is not read, so null is allowed only on that path.
	 */
	private void updateDevice(int which, final IDevice device, final boolean showIt) {
		int panelId;
		switch (which)
		{
			case 0: panelId = R.id.device1_layout; break;
			case 1: panelId = R.id.device2_layout; break;
			case 2: panelId = R.id.device3_layout; break;
			case 3: panelId = R.id.device4_layout; break;
			case 4: panelId = R.id.device5_layout; break;
			case 5: panelId = R.id.device6_layout; break;
			// Past the five remote panels; the device must be non-null here, and if it is a TV,
			// UIContext records that the registered TV has no panel.
			default:
				// no panel left for this device
				ASPLOG("Bad device index:"+which);

				if (device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
					final UIContext context = UIContext.getInstance();
					context.mRegisteredTvIsOffScreen = true;
				}
				return;
		}
		
		final View panel = findViewById(panelId);
		
		if (showIt) {
			panel.findViewById(R.id.device_image).setVisibility(View.VISIBLE);
			final TextView deviceNameTextView = (TextView) panel.findViewById(R.id.device_name);
			deviceNameTextView.setVisibility(View.VISIBLE);

			panel.findViewById(R.id.device_network).setVisibility(View.VISIBLE);

			final boolean pres = device.isPresence();
			// The icon depends on physical type and presence; setDevicePresence also sets the
			// network icon's visibility, which the block below overrides.
			setDevicePresence(panel, panelId, pres, DeviceHelper.getSendToIconByType(device.getDevicePhysicalType(), pres));
			final TextView total = (TextView) panel.findViewById(R.id.device_capacity);
			// Zero capacity hides the size text; otherwise it reads as used/max, each formatted by
			// UiUtils.
			if (device.getCapacityInBytes() == 0) {
				total.setVisibility(View.GONE);
			} else {
				total.setVisibility(View.VISIBLE);
				final String used = UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes());
				final String max = UiUtils.formatShortFileSize(this, device.getCapacityInBytes());
				final String combine = String.format("%s/%s", used, max);
				total.setText(combine);
			}
			deviceNameTextView.setText(device.getDisplayName());
			final ImageView camera = (ImageView) panel.findViewById(R.id.camera_image);
			if (camera != null) {
				camera.setVisibility(View.VISIBLE);
			}

			final ImageView deviceNetworkView = (ImageView) panel.findViewById(R.id.device_network);
			final int mode = DeviceHelper.getDeviceNetworkModeBlack(this, device);
			// The network-mode icon is shown only for present devices with a non-zero icon
			// resource that are not PC, SPC or BLURAY.
			if (pres && mode != 0 &&
					!(device.getDevicePhysicalType().equals(CloudGatewayDevicePhysicalType.PC)) &&
					!(device.getDevicePhysicalType().equals(CloudGatewayDevicePhysicalType.SPC)) &&
					!(device.getDevicePhysicalType().equals(CloudGatewayDevicePhysicalType.BLURAY))) {
				deviceNetworkView.setVisibility(View.VISIBLE);
				deviceNetworkView.setImageResource(mode);
			} else {
				deviceNetworkView.setVisibility(View.GONE);
			}

			final View deviceLayout = panel.findViewById(R.id.device_layout);
			// TVs get a click handler even when not present.
			if (pres || device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
				deviceLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						showContentsActivity(device);
					}
				});
			}

			deviceLayout.setTag(device);
			
		} else {
			// INVISIBLE keeps the panel's space, unlike the GONE used in reload.
			panel.findViewById(R.id.device_image).setVisibility(View.INVISIBLE);
			panel.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
			// make network symbol disappear as well.
			panel.findViewById(R.id.device_network).setVisibility(View.INVISIBLE);

			panel.findViewById(R.id.camera_image).setVisibility(View.INVISIBLE);

		}
	}
	
	/**
	 * top is the panel itself, and findViewById returns a view when its own id matches, so layout
	 * is that same panel; presence sets clickable, focusable and the network icon's visibility.
	 */
	private void setDevicePresence(final View top, final int id, final boolean enable, final int icon) {
		final View layout = top.findViewById(id);
		layout.setClickable(enable);
		layout.setFocusable(enable);
		final ImageView img = (ImageView) layout.findViewById(R.id.device_image);
		img.setImageResource(icon);
		
		int visibility = View.INVISIBLE;
		if (enable) {
			visibility = View.VISIBLE;
		}
		final View network = layout.findViewById(R.id.device_network);
		network.setVisibility(visibility);

	}

	private void showContentsActivity(final IDevice selectedDevice) {
		
		if(selectedDevice!=null) {
			final Intent myIntent = new Intent(this, ContentsActivity.class);
			myIntent.putExtra("INTENT_DEVICE_ID", selectedDevice.getId());
	        myIntent.putExtra(ATTACHMENT_MODE, mAttachmentMode);
			// The result comes back to onActivityResult under ACTIVITY_RESULT_ATTACH and goes on
			// to returnAttachment.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			AttachmentActivity.this.startActivityForResult(myIntent, ACTIVITY_RESULT_ATTACH);
		}

	}

	@Override
	public void onDialogResult(int requestCode, int which, Bundle data) {
		
		// Only the sign-in error dialog is handled; any button on it cancels and finishes.
		switch( requestCode ) {
			case R.string.unable_to_attach_file_sign_in:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
		
	}

	/*/////////////////////////////////////////////////
	 *
	 * HELPERS
	 *
	 *////////////////////////////////////////////////

	
	private static class DeviceComparator implements Comparator<IDevice> {
		@Override
		public int compare(IDevice object1, IDevice object2) {
			// Ascending by server sort key: keys 3 and 1 give 2, so the device with key 1 comes
			// first.
			return object1.getServerSortKey() - object2.getServerSortKey();
		}
	}
	
}
