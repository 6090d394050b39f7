/*
 * Reports whether a call or communication session holds the audio path, judged from the
 * AudioManager mode. Being in a call, in a communication session or ringing counts as active.
 */
package platform.com.bridatix.asp.util;

import android.content.Context;
import android.media.AudioManager;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;

public class DeviceUtilsSLPF {
	private static final String TAG = "mfl_DeviceUtils";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	public static boolean isPhoneActive(Context context) {
		boolean result = false;
		
		try {
			final AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int audio_mode = audioMgr.getMode();
			// Debug lines are written only when the general log level allows DEBUG.
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "::isPhoneActive: audiomode = " + audio_mode);
			}
			// MODE_RINGTONE counts too, so an incoming call that is still ringing is treated as
			// active.
			if((audio_mode == AudioManager.MODE_IN_CALL)
					||(audio_mode == AudioManager.MODE_IN_COMMUNICATION)
					||(audio_mode == AudioManager.MODE_RINGTONE)) {
				if (LOG_LEVEL.canLog(Log.DEBUG)) {
					Log.d(TAG, "::isPhoneActive: An audio/video chat or VoIP call is established.");
				}
				result = true;
			}
			else {
				result = false;
			}
		} catch (Exception x) {
			// A null context or a missing audio service ends here, and result stays false.
			Log.e(TAG, "isPhoneActive() - Fail to get an AUDIO_SERVICE !!!");
		}
		
		return result;
	}
}
