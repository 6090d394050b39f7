/*
 * Handles media-button broadcasts by toggling the shared audio player: releasing the headset hook
 * key pauses playback if it is playing and resumes it otherwise.
 */
package player.bridatix.asp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import player.bridatix.asp.util.AudioPlayer;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class MediaButtonReceiver extends BroadcastReceiver {
	private final static String TAG="mfl_MediaButtonReceiver";
    private final AudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
	private KeyEvent event;

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Other actions or a missing key event return early without aborting, so later receivers
		// still get the broadcast.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || null == event) {
			return;
		}
		try {
			int action = event.getAction();
			int keycode = event.getKeyCode();
			// Only key-up counts, so one press toggles once instead of once for down and again for
			// up.
			if ((action == KeyEvent.ACTION_UP) && (keycode == KeyEvent.KEYCODE_HEADSETHOOK)) {
				if (audioplayer.isPlaying()) {
					audioplayer.pause();
				}
				else {
					audioplayer.resume();
				}
			}
			// Reached for every media-button event, including other keys and key-down events, so
			// all of them are consumed here.
			abortBroadcast();
		} catch (Exception e) {
			Log.e(TAG, "Exception occur", e);
		}
	}
}
