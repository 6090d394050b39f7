/*
 * Handles the alarms set by PushUtil.retryBackoff. For a GCM, C2DM or SPP registration retry, it
 * first clears that action's pending mark and any remaining alarm through PushUtil.retryCancel,
 * then asks PushMsgHandler for a new registration ID of the matching push type. For an HTTP
 * request retry, it passes the stored uri and push type to PCloudHandler. No other action is acted
 * on.
 */
package platform.com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;

public class RetryReceiver extends BroadcastReceiver {
	private static final String TAG = "mfl_NTS_" + RetryReceiver.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

    public static final String ACTION_NETWORK_ERROR_RETRY = "com.samsung.android.sdk.slinkcloud.NETWORK_ERROR_RETRY";
    public static final String ACTION_HTTP_REQUEST_RETRY = "com.samsung.android.sdk.slinkcloud.HTTP_REQUEST_RETRY";
    public static final String ACTION_GCM_RETRY = "com.samsung.android.sdk.slinkcloud.GCM_REGISTRATION_RETRY";
    public static final String ACTION_C2DM_RETRY = "com.samsung.android.sdk.slinkcloud.C2DM_REGISTRATION_RETRY";
    public static final String ACTION_SPP_RETRY = "com.samsung.android.sdk.slinkcloud.SPP_REGISTRATION_RETRY";
    public static final String ACTION_TOKEN_RETRY = "com.samsung.android.sdk.slinkcloud.TOKEN_RETRY";

	@Override
	public void onReceive(Context context, Intent intent) {
		PCloudHandler handler = new PCloudHandler(context); 

		if (intent.getAction().equals(ACTION_C2DM_RETRY)){
		    // A fresh intent carrying only the action matches the PendingIntent used at
		    // scheduling, so the cancel finds it even when the received intent carries extras.
		    PushUtil.retryCancel(context, new Intent(ACTION_C2DM_RETRY));
		    PushMsgHandler.requestPushRegistrationID(context, "C2DM");
		} else if (intent.getAction().equals(ACTION_GCM_RETRY)) {
		    PushUtil.retryCancel(context, new Intent(ACTION_GCM_RETRY));
		    PushMsgHandler.requestPushRegistrationID(context, "GCM");
		} else if (intent.getAction().equals(ACTION_SPP_RETRY)) {
		    PushUtil.retryCancel(context, new Intent(ACTION_SPP_RETRY));
		    PushMsgHandler.requestPushRegistrationID(context, "SPP");
		} else if (intent.getAction().equals(ACTION_HTTP_REQUEST_RETRY)){
			String uri = intent.getStringExtra(PushUtil.RETRY_URI);
			String pushType = intent.getStringExtra(PushUtil.RETRY_PUSH_TYPE);
			Log.d(TAG, "ACTION_HTTP_REQUEST_RETRY");
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::onReceive:uri: " + uri);
                Log.v(TAG, "::onReceive:pushType: " + pushType);
			}
			handler.retryHttpsRequest(uri, pushType);
		}
	}
}
