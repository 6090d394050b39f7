/*
 * Builds the playback services and registers each with ServiceLocator under its own class, so
 * other code can look them up. This happens only when the embedded player flag is set; otherwise
 * it just logs. ForegroundManager is created first from the application, the shared
 * LocalBroadcastManager and the power service. AudioPlayer, NotificationMiniPlayer, a thread pool
 * and PlayerController follow in that order.
 */
package player.bridatix.asp.util;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import player.bridatix.asp.ui.NotificationMiniPlayer;
import player.tmi.asp.player.PlayerController;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class PlayerSetup {
    private static final String TAG = "mfl_PlayerSetup";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    public static final String ASP_APP_ID = "YOUR_APP_ID";
    public static final String ASP_APP_SECRET = "YOUR_APP_SECRET";
     
    public static void initializePlayer() {
		if (IASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
			Application aspApplication = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
			
			// The ForegroundManager constructor registers activity lifecycle callbacks, so it only
			// tracks activities resumed after this call.
			ForegroundManager foregroundManager = new ForegroundManager(aspApplication, ServiceLocator.get(LocalBroadcastManager.class),
	                (PowerManager) aspApplication.getSystemService(Context.POWER_SERVICE));
	        ServiceLocator.bind(foregroundManager, ForegroundManager.class);

	        AudioPlayer audioPlayer = new AudioPlayer(aspApplication);
	        ServiceLocator.bind(audioPlayer, AudioPlayer.class);

	        NotificationMiniPlayer notificationMiniPlayer = new NotificationMiniPlayer(aspApplication);
	        ServiceLocator.bind(notificationMiniPlayer, NotificationMiniPlayer.class);

	        // A cached pool starts threads on demand and reuses idle ones, so its size is not
	        // fixed.
	        ExecutorService executorService = Executors.newCachedThreadPool();
	        ServiceLocator.bind(executorService, ExecutorService.class);

	        PlayerController playerController = new PlayerController();
	        ServiceLocator.bind(playerController, PlayerController.class);
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::initializePlayer: embedded player dosen't be installed. initialze ignored");
			}
		}
        
        
    }
}
