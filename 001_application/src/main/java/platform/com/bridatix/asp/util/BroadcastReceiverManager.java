/*
 * Tracks the device's network mode as a process-wide singleton and republishes changes to the rest
 * of the app. Mobile data transitions reach it through a telephony listener that
 * initTelephonyManager registers and releaseTelephonyManager removes. The listener passes them to
 * updateNetworkStatus, which stamps the new mode on the local device in the data model and sends a
 * local broadcast. A separate receiver, handed out with a matching intent filter, turns screen-off
 * events into a command broadcast to the application.
 */
package platform.com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.util.HashMap;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class BroadcastReceiverManager {
	/**
	 * Static so that releaseTelephonyManager can unregister what initTelephonyManager registered;
	 * it stays null until initTelephonyManager runs, which the release check allows for.
	 */
	private static TelephonyManager mTelephonyManager;

	private static final String TAG = "mfl_BroadcastReceiverManager";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_BROADCAST;

	/**
	 * Prefixed with this class's fully qualified name, so the action string is unique to this
	 * class.
	 */
	public static final String BROADCAST_NETWORK_STATUS_CHANGED 
	= BroadcastReceiverManager.class.getName() + "_BROADCAST_NETWORK_STATUS_CHANGED";

	private static BroadcastReceiverManager sInstance = null;

	private final HashMap<String, IntentFilter> mIntentFilterMap = new HashMap<String, IntentFilter>();
	
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOG_LEVEL.value() <= Log.INFO)
				Log.i(TAG, "::mEventReceiver::onReceive:" + intent.getAction());

			String action = intent.getAction();
			// Only screen-off is acted on; every other action this receiver gets is logged and
			// then ignored.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Let application know the screen went off.
				Intent i = new Intent("TO_APPLICATION_FROM_PLATFORM_API");
				i.putExtra("COMMAND", "KeyManager.setByPass.false");
				LocalBroadcastManager.getInstance(context).sendBroadcast(i);				
			}
		}
	};

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			// The mapping is computed for every callback but used only when the state is
			// DATA_CONNECTED and the active network is mobile.
			CloudGatewayNetworkMode aspNetworkStatus = TypeManagerSLPF.checkMobileType(networkType);
			Log.d(TAG, "Enter onDataConnectionStateChanged() : dataState:" + state+ " networkType:" + networkType);
			IASPApplication2 context = ServiceLocatorSLPF.get(IASPApplication2.class);
			if (context == null) {
				Log.e(TAG, "context is null in mPhoneStateListener");
			} else {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo sInfo = null;
				if (cm != null) {
					// A failing lookup is treated as no active network, so the update below is
					// skipped rather than the callback throwing.
					try {
						sInfo = cm.getActiveNetworkInfo();
					} catch (Exception e) {
						sInfo = null;
						Log.e(TAG, "ConnectivityManager throws exception : " + e);
					}
				}

				if (state == TelephonyManager.DATA_CONNECTED) {
					// A mobile data connection updates the mode only while mobile is also the
					// active network type.
					if ((sInfo != null) && sInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						updateNetworkStatus(context, aspNetworkStatus);
					}
				}
			}
		}
	};

	private BroadcastReceiverManager(Context context) {
		// Seeds the cached mode with the real current type, so the first updateNetworkStatus call
		// compares against actual state rather than null.
		mNetworkStatus = DeviceUtilSLPF.getNetworkType(context);
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static synchronized BroadcastReceiverManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BroadcastReceiverManager(context);
		}
		return sInstance;
	}

	@SuppressWarnings("unused")
	private void controlNetworkChange(Context context, Intent intent) {
		CloudGatewayNetworkMode networkType;
		final boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		if (noConnectivity) {
			networkType = CloudGatewayNetworkMode.OFF;
		} else {
			networkType = DeviceUtilSLPF.getNetworkType(context);
		}
		//check if display given device network condition
		DLNAUtilsSLPF.refreshChangeDisplayDevices();
		updateNetworkStatus(context, networkType);
	}

	
	public void updateNetworkStatus(Context context, CloudGatewayNetworkMode aspNetworkStatus) {
		// A repeated mode, for example mobile reported twice, returns here without touching the
		// data model or broadcasting.
		if (aspNetworkStatus == mNetworkStatus) {
			if(LOG_LEVEL.value() <= Log.INFO)
				Log.i(TAG, "::updateNetworkStatus:network status unchanged. Will suppress update.");
			return;
		}

		Log.i(TAG, "::updateNetworkStatus: new type=" + aspNetworkStatus + " old type=" + mNetworkStatus);
		// Set before the data model write, so listeners of the broadcast read the new value
		// through getNetworkStatus.
		mNetworkStatus = aspNetworkStatus;
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		DeviceSLPF localDevice = dataModel.getLocalDevice();
		localDevice.setDeviceNetworkMode(mNetworkStatus);
		dataModel.updateDevice(localDevice);
		
		// The intent carries no extras; receivers read the current mode from getNetworkStatus.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_NETWORK_STATUS_CHANGED));
	}

	public void initTelephonyManager(Context context) {
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Calling this again re-registers the same listener for data connection state changes.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	public void releaseTelephonyManager() {
		if ((mTelephonyManager != null) && (mPhoneStateListener != null)) {
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	public IntentFilter getNetworkIntentFilter() {
		// A new filter is built on each call; it is meant to be registered together with the
		// receiver from getBroadcastReceiver.
		IntentFilter iFilter = new IntentFilter();

		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Wi-Fi Direct
		iFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);

		return iFilter;
	}

	public BroadcastReceiver getBroadcastReceiver() {
		Log.i(TAG, "getBroadcastReceiver: " + mEventReceiver.toString());
		return mEventReceiver;
	}

	/**
	 * Written only by the constructor and updateNetworkStatus.
	 */
	private CloudGatewayNetworkMode mNetworkStatus;

	public CloudGatewayNetworkMode getNetworkStatus() {
		return mNetworkStatus;
	}

}
