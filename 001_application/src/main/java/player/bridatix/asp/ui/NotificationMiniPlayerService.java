/*
 * Background service whose only real work happens when the app's task is removed: it pauses the
 * shared audio player if it is playing, cancels all notifications the app has shown, and stops
 * itself. It offers no binding.
 */
package player.bridatix.asp.ui;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import player.bridatix.asp.util.AudioPlayer;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;

public class NotificationMiniPlayerService extends Service {
	private static final String TAG = "mfl_NotificationMiniPlayerService";

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Defers entirely to the base class return value.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.w(TAG, "::NotificationMiniPlayerService : onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    try{
	    	// Pausing runs before cancelling, so if it throws, the notifications stay in place.
	    	stopAudioPlayer();
	    	notificationManager.cancelAll();
	    }catch (Exception e) {
			Log.w(TAG, "onTaskRemoved - Exception : "+e);
		}
		// Runs even when pausing or cancelling failed, since that exception is caught above.
		stopSelf();
	}
	
	private void stopAudioPlayer(){
		Log.i(TAG,"::stopAudioPlayer:");
		IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
		// Pauses rather than stops, and only while playing, so an idle or already paused player is
		// left alone.
		if(audioplayer.isPlaying()){
			audioplayer.pause();
		}
	}
}
