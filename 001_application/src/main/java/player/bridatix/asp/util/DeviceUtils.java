package player.bridatix.asp.util;

import android.content.Context;
import android.media.AudioManager;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;

/**
 * A collection of device utility methods
 */
public class DeviceUtils {
	private static final String TAG = "mfl_DeviceUtils";
	
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * If we are active on the phone
	 *
	 * @param context the Context to work off of
	 * @return true if we are active on the phone, false otherwise
	 */
	public static boolean isPhoneActive(Context context) {
		
		// Stays false when the audio service can't be read, so any failure reads as "not in a
		// call" rather than blocking the caller.
		boolean phoneActive = false;
		
		try {
			
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int audio_mode = audioManager.getMode();
			
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "::isPhoneActive: audiomode = " + audio_mode);
	        }
			
			// A ringing phone counts as active too, so playback yields before the call is
			// answered; normal mode and all other modes read as idle.
			if(audio_mode == AudioManager.MODE_IN_CALL || audio_mode == AudioManager.MODE_IN_COMMUNICATION || audio_mode == AudioManager.MODE_RINGTONE){
				phoneActive = true;
				if (LOG_LEVEL.canLog(Log.DEBUG)) {
					Log.d(TAG, "::isPhoneActive: An audio/video chat or VoIP call is established.");
		        }
			}

		}catch (Exception e){
			Log.e(TAG, "isPhoneActive() - Fail to get an AUDIO_SERVICE !!!");
		}
		
		return phoneActive;
	}

}
