/*
 * Shows an ongoing notification with playback controls for the shared AudioPlayer, and keeps it in
 * step with that player's broadcasts. The constructor registers this object for track and state
 * changes, its own button actions, an external pause command and battery changes. showPlayer
 * builds the notification's RemoteViews, wires each button to a PendingIntent, then calls
 * updatePlayer to fill in text, icons and cover art. onReceive turns button presses into player
 * calls and state changes into updatePlayer or updatePlayIcon; hidePlayer cancels the
 * notification. Shared state includes mNotification, whose non-null value means displayed,
 * mIsFullScreenPlayerVisible, which suppresses updates, mIsThumbVisible and preSourceID.
 */
package player.bridatix.asp.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayThumbnailUtils;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

import player.bridatix.asp.util.AudioPlayer;
import player.bridatix.asp.util.PlayerUtils;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.IPCNotificationMiniPlayer;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.ImageWorkerView;
import uicommon.com.bridatix.asp.ui.content.AudioPlayerContentAdapter;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;

/**
 * The class receives broadcasts itself: the constructor registers this instance, and onReceive
 * below handles every action it listens for.
 */
public class NotificationMiniPlayer extends IPCNotificationMiniPlayer {

	private static final String TAG = "mfl_" + NotificationMiniPlayer.class.getSimpleName();

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * Notification id used for every notify and for cancel, so all updates replace one
	 * notification.
	 */
	private static final int NOTIFICATION_MINI_PLAYER_ACTION = 5;
	/**
	 * Message code for mLoadImageHandler; updatePlayer removes pending ones before sending, so
	 * only the latest delayed cover load runs.
	 */
	private static final int IMAGE = 1;
	private NotificationManager mNotificationMgr;
	/**
	 * Non-null exactly while the notification is shown; isDisplayed reads this, and hidePlayer
	 * sets it back to null after cancelling.
	 */
	private Notification mNotification;

	public static final String
			ACTION_OPEN   = "com.bridatix.asp.ui.NotificationMiniPlayer.OPEN",
			ACTION_PLAY   = "com.bridatix.asp.ui.NotificationMiniPlayer.PLAY",
			ACTION_NEXT   = "com.bridatix.asp.ui.NotificationMiniPlayer.NEXT",
			ACTION_PREV   = "com.bridatix.asp.ui.NotificationMiniPlayer.PREV",
			ACTION_CANCEL = "com.bridatix.asp.ui.NotificationMiniPlayer.CANCEL";

	public static final String
			ACTION_SHUFFLE = "com.bridatix.asp.ui.NotificationMiniPlayer.SHUFFLE",
			ACTION_REPEAT  = "com.bridatix.asp.ui.NotificationMiniPlayer.REPEAT";

	/**
	 * Stored by setFullScreenPlayerState and read only when setupButton builds the open intent, so
	 * a new mode reaches that intent at the next showPlayer.
	 */
	private int playerMode = 0;

	/**
	 * True when the cover image view is shown, false when the progress bar is shown in its place;
	 * updatePlayer and the image handler flip it.
	 */
	private boolean mIsThumbVisible;

	private final Context mContext;

	public static final String EXTERNAL_MUSIC_PAUSE = "com.android.music.musicservicecommand";
	public static final String INTENT_EXTRA_PAUSE = "pause";

	/**
	 * At most one pending hide thread; startAutoHide cancels the previous one before starting
	 * another.
	 */
	private Thread mAutoHideThread;
	/**
	 * 120000 ms is two minutes of not playing before the notification hides itself.
	 */
	private static final int AUTO_HIDE_TIME_MS = 120000;

	private String mRemoteDeviceID;

	/**
	 * While true, state-change broadcasts are ignored and the notification is not rebuilt.
	 */
	private boolean mIsFullScreenPlayerVisible;

	/**
	 * Source id of the song last rendered by updatePlayer; -1 until the first update, so the first
	 * state change always takes the full update path.
	 */
	private int preSourceID = -1;

	private static final String ACTION_SIGNOUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

	/*
	 * Quick panel music events exist only on some TouchWiz builds, so their
	 * presence is detected by reflection.
	 */
	private static boolean useTwQuickPanelEvent = false;
	static {
		// Both fields must exist for the flag to turn on; any exception from either lookup leaves
		// it false.
		try {
			Notification.class.getDeclaredField("twQuickPanelEvent");
			Notification.class.getDeclaredField("TWQUICKPANEL_NOTIFICATION_MUSIC");
			useTwQuickPanelEvent = true;
		} catch (Exception e) {
			useTwQuickPanelEvent = false;
		}
	}

	/**
	 * Battery percentage at or below which, when not charging, playback is stopped and the
	 * notification removed.
	 */
	private static final int LOW_BATTERY_LEVEL = 1;

	/**
	 * Worked cases: a phone on L or later gives true, a tablet on API 14 or later gives true, a
	 * phone before L or a tablet below 14 gives false.
	 */
	private static boolean useBigContentViewforZERO() {
		/*
		 * Phones use the big content view on L or later, tablets on ICS or
		 * later.
		 */
		return (!(ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet()) && PlayerUtils.isLOrLater() || (ServiceLocator
																																																	 .getWithClassName(IASPApplication.class, "ASPApplication").isTablet() && Build.VERSION.SDK_INT >= 14));
	}

	public NotificationMiniPlayer(Context context) {
		mContext = context;

		// One filter is used for both registrations, so the app's broadcasts and the
		// notification's button broadcasts reach the same onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");
		filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
		filter.addAction(ACTION_PLAY);
		filter.addAction(ACTION_NEXT);
		filter.addAction(EXTERNAL_MUSIC_PAUSE);
		filter.addAction(ACTION_PREV);
		filter.addAction(ACTION_CANCEL);
		filter.addAction(ACTION_OPEN);
		// The shuffle and repeat buttons exist only in the big view, so their actions are
		// registered only when that view is in use.
		if (useBigContentViewforZERO()) {
			filter.addAction(ACTION_SHUFFLE);
			filter.addAction(ACTION_REPEAT);
		}
		// Battery updates drive the low-battery shutdown handled at the end of onReceive.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// The app's own broadcasts come through the local broadcast manager, the notification's
		// buttons (PendingIntent.getBroadcast) as the system's broadcasts, each once.
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(this, filter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, filter);
		}
	}

	private static void ASPLOG(String msg) {
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Defaults the player mode to 0.
	 */
	public void setFullScreenPlayerState(boolean isFullScreenPlayerVisible, String RemoteDeviceID) {
		setFullScreenPlayerState(isFullScreenPlayerVisible, RemoteDeviceID, 0);
	}

	public void setFullScreenPlayerState(boolean isFullScreenPlayerVisible, String RemoteDeviceID, int playerMode) {
		Log.d(TAG, "setFullScreenPlayerState - isFullScreenPlayerVisible : "
				+ isFullScreenPlayerVisible
				+ ", RemoteDeviceID : "
				+ RemoteDeviceID
				+ ", playerMode : " + playerMode);
		// The remote id and mode are stored before the equality check, so they change even when
		// visibility does not.
		setRemoteDeviceID(RemoteDeviceID);

		this.playerMode = playerMode;

		// Example: two calls with true in a row; the second only updates the remote id and mode,
		// and neither hides nor rebuilds.
		if (mIsFullScreenPlayerVisible == isFullScreenPlayerVisible) {
			Log.d(TAG, "mIsFullScreenPlayerVisible and isFullScreenPlayerVisible is same.");
			return;
		}
		mIsFullScreenPlayerVisible = isFullScreenPlayerVisible;

		// Becoming visible hides the notification; becoming hidden rebuilds it through
		// updatePlayer, which calls showPlayer when nothing is displayed.
		if (mIsFullScreenPlayerVisible) {
			hidePlayer();
		} else {
			updatePlayer();
		}
	}

	@Override
	public String getRemoteDeviceID() {
		return mRemoteDeviceID;
	}

	/**
	 * A null id also sends a reset broadcast to the local manager; a blank but non-null id sends
	 * none, though isRemoteDevice still treats it as local.
	 */
	private void setRemoteDeviceID(String remoteID) {
		ASPLOG("setRemoteDeviceID : " + remoteID);
		mRemoteDeviceID = remoteID;

		if (mRemoteDeviceID == null) {
			Intent intent = new Intent("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET");
			intent.putExtra("REMOTE_DISPLAY_ID", mRemoteDeviceID);
			ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
		}
	}

	/**
	 * Non-blank id means a remote renderer; null, empty or whitespace means local playback.
	 */
	private boolean isRemoteDevice() {
		return StringUtils.isNotBlank(getRemoteDeviceID());
	}



	@Override
	public void showPlayer() {
		ASPLOG("showPlayer");

		// The manager is fetched lazily on first show and kept for later notify and cancel calls.
		if (mNotificationMgr == null) {
			mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		mContext.startService(new Intent(mContext, NotificationMiniPlayerService.class));

		RemoteViews views;
		int orientation = mContext.getResources().getConfiguration().orientation;
		boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

		// Example: a tablet below API 14 gets the _ics layout; a tablet at 14 or later and a phone
		// on L or later get the zero layout, since the helper is true for both; a phone before L
		// keeps the base layout.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			int layoutID = R.layout.music_player_mini;
			if (isTablet && Build.VERSION.SDK_INT < 14 /* OS.ICS */) {
				layoutID = R.layout.music_player_mini_ics;
			} else if (useBigContentViewforZERO()) {
				layoutID = R.layout.music_player_mini_zero;
			}
			views = new RemoteViews(mContext.getPackageName(), layoutID);
		} else {
			int layoutID = R.layout.music_player_mini_land;
			if (isTablet && Build.VERSION.SDK_INT < 14 /* OS.ICS */) {
				layoutID = R.layout.music_player_mini_land_ics;
			} else if (useBigContentViewforZERO()) {
				layoutID = R.layout.music_player_mini_zero;
			}
			views = new RemoteViews(mContext.getPackageName(), layoutID);
		}
		// Each button needs its own PendingIntent; setupButton uses the view id as request code so
		// they stay distinct.
		setupButton(views, ACTION_PLAY, R.id.mini_btn_play);
		setupButton(views, ACTION_PREV, R.id.mini_btn_prev);
		setupButton(views, ACTION_NEXT, R.id.mini_btn_next);
		setupButton(views, ACTION_CANCEL, R.id.mini_btn_cancel);
		setupButton(views, ACTION_OPEN, R.id.mini_album_cover);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		// Ongoing and not auto-cancelled, so tapping or swiping does not dismiss it; only
		// hidePlayer removes it.
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.actionbtn_icon_play);
		builder.setContent(views);
		builder.setAutoCancel(false);

		// Max priority is set only on Jelly Bean or later, where build() is used; older versions
		// use getNotification().
		if (PlayerUtils.isJellyBeanOrLater()) {
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			mNotification = builder.build();
		} else {
			mNotification = builder.getNotification();
		}

		// twQuickPanelEvent exists only when the static reflection check found it, so it is set by
		// reflection and this block runs only on those builds. The icon is cleared and an empty
		// activity intent is set as the content intent.
		if (useTwQuickPanelEvent) {
			try {
				FieldUtils.writeField(mNotification, "twQuickPanelEvent", 2);
			} catch (IllegalAccessException e) {
				Log.d(TAG, "twQuickPanelEvent: " + e.getMessage());
			}
			PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			mNotification.contentIntent = intent;
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			mNotification.icon = 0;
		}

		// The big view repeats the small view's buttons plus shuffle and repeat; the same action
		// and view id give the same PendingIntent as the small view's.
		if (useBigContentViewforZERO()) {
			RemoteViews views2;
			views2 = new RemoteViews(mContext.getPackageName(), R.layout.music_player_mini_big_zero);
			mNotification.bigContentView = views2;
			setupButton(views2, ACTION_PLAY, R.id.mini_btn_play);
			setupButton(views2, ACTION_PREV, R.id.mini_btn_prev);
			setupButton(views2, ACTION_NEXT, R.id.mini_btn_next);
			setupButton(views2, ACTION_CANCEL, R.id.mini_btn_cancel);
			setupButton(views2, ACTION_OPEN, R.id.mini_album_cover);
			setupButton(views2, ACTION_SHUFFLE, R.id.mini_btn_shuffle);
			setupButton(views2, ACTION_REPEAT, R.id.mini_btn_repeat);
		}

		// updatePlayer must run after mNotification is set, or it would call showPlayer again
		// instead of filling the views.
		updatePlayer();
		registerReciever();
	}

	/**
	 * ACTION_OPEN starts PlayerActivity; every other action becomes a broadcast carrying only the
	 * action string, which the constructor's filter routes back to onReceive.
	 */
	private void setupButton(RemoteViews views, String what, int actionId) {
		PendingIntent intent;
		if (ACTION_OPEN.equals(what)) {
			ASPLOG("ACTION_OPEN : playerMode : " + playerMode);
			Intent open = new Intent(mContext, PlayerActivity.class);
			open.putExtra("PLAYER_MODE", playerMode);
			open.putExtra("ORIGINATOR", NotificationMiniPlayer.class.getSimpleName());
			open.putExtra("CONTENT_ADAPTER", new AudioPlayerContentAdapter());
			open.putExtra("LAUNCH_FROM_BGP", true);

			// Media type to controller type: 1 gives 0, 2 gives 1, 3 gives 2, anything else,
			// including -1 when no song is loaded, gives 1.
			int mediatype = getCurrentplayingType();
			ASPLOG("getCurrentplayingType() :: " + mediatype);

			if (mediatype == 1) {
				open.putExtra("PLAYER_CONTROLLER_TYPE", 0);
			} else if (mediatype == 2) {
				open.putExtra("PLAYER_CONTROLLER_TYPE", 1);
			} else if (mediatype == 3) {
				open.putExtra("PLAYER_CONTROLLER_TYPE", 2);
			} else {
				open.putExtra("PLAYER_CONTROLLER_TYPE", 1);
			}

			// CLEAR_TOP brings an existing PlayerActivity forward and removes activities above it
			// instead of stacking another copy.
			open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (isRemoteDevice()) {
				open.putExtra("REMOTE_DISPLAY_ID", getRemoteDeviceID());
			}

			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
			// request code, so the mode, controller type and remote id are refreshed on each
			// build.
			intent = PendingIntent.getActivity(mContext, actionId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			Intent dummy = new Intent(what);
			intent = PendingIntent.getBroadcast(mContext, actionId, dummy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		views.setOnClickPendingIntent(actionId, intent);
	}

	@Override
	public boolean isDisplayed() {
		// Tied to mNotification only; whether the system still shows it is not checked.
		return (mNotification != null);
	}


	/**
	 * Current sign-out receiver, or null when none is registered.
	 */
	private BroadcastReceiver receiver = null;

	/**
	 * On the sign-out broadcast, pauses playback if it is running and removes the notification;
	 * any exception is logged and the rest is skipped.
	 */
	public class SamsungAccountSignoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, ":SamsungAccountSignoutReceiver:: action : " + intent.getAction());
			if (ACTION_SIGNOUT.equals(intent.getAction())) {
				IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
				try {
					if (audioPlayer.isPlaying()) {
						audioPlayer.pause();
					}
					hidePlayer();
				} catch (Exception e) {
					Log.d(TAG, ":SamsungAccountSignoutReceiver:: - Exception : " + e.getMessage());
				}

			}
		}
	}

	/**
	 * Null check keeps this safe to call repeatedly, since hidePlayer calls it even when nothing
	 * was shown.
	 */
	private void unregisterReciever() {
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Unregistering first keeps at most one sign-out receiver registered across repeated
	 * showPlayer calls.
	 */
	private void registerReciever() {
		unregisterReciever();
		receiver = new SamsungAccountSignoutReceiver();
		IntentFilter filter = new IntentFilter(ACTION_SIGNOUT);
		mContext.registerReceiver(receiver, filter);
	}

	@Override
	public void hidePlayer() {
		// The receiver and service are released before the display check, so they are cleaned up
		// even when no notification exists.
		unregisterReciever();

		mContext.stopService(new Intent(mContext, NotificationMiniPlayerService.class));

		// With no notification or manager there is nothing to cancel, and the full-screen flag is
		// left unchanged.
		if (mNotification == null || mNotificationMgr == null) {
			return;
		}
		ASPLOG("hidePlayer");
		mNotificationMgr.cancel(NOTIFICATION_MINI_PLAYER_ACTION);
		mNotification = null;
		// Setting this makes onReceive ignore state changes and lets a later
		// setFullScreenPlayerState(false, ...) differ from the stored value, so that call rebuilds
		// the notification.
		mIsFullScreenPlayerVisible = true;
	}

	/**
	 * Renders the current song into both views and posts the notification, or hides it when there
	 * is no song, when a local player has stopped, or when a content view is missing.
	 */
	private void updatePlayer() {
		IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
		// showPlayer sets mNotification and calls back here, so the second pass takes the else
		// branch.
		if (!isDisplayed()) {
			showPlayer();
		} else {
			IAudioPlayer.Content currentSong = audioPlayer.getSong();
			IAudioPlayer.AudioPlayerState state = audioPlayer.getState();

			if (currentSong != null) {
				int mediatype = currentSong.mediaType;
				// Recorded so later state-change broadcasts for the same song only refresh the
				// play icon.
				preSourceID = currentSong.sourceId;

				// Media type 1 is logged as an image: the play button is hidden, the auto-hide
				// timer is cancelled, and the cover is loaded through the delayed handler.
				if (mediatype == 1) {
					ASPLOG("updatePlayer MEDIA_TYPE_IMAGE");
					cancelAutoHide();
					String notificationText = null;
					// Falls back to the URI when there is no display name.
					if (currentSong.displayName != null) {
						notificationText = currentSong.displayName;
					} else {
						notificationText = currentSong.uri;
					}
					ASPLOG("updatePlayer notificationText = " + notificationText);

					if (useBigContentViewforZERO()) {
						mNotification.bigContentView.setTextViewText(R.id.mini_song_text, notificationText);
						mNotification.bigContentView.setViewVisibility(R.id.mini_btn_play, View.INVISIBLE);
						mNotification.bigContentView.setImageViewResource(R.id.mini_btn_play, R.drawable.music_quick_panel_control_ic_play);

						mNotification.bigContentView.setImageViewResource(R.id.mini_btn_prev,
																															R.drawable.music_quick_panel_control_ic_prev);
						mNotification.bigContentView.setImageViewResource(R.id.mini_btn_next,
																															R.drawable.music_quick_panel_control_ic_next);
						mNotification.bigContentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
						mNotification.bigContentView.setViewVisibility(R.id.mini_btn_shuffle, View.GONE);
						mNotification.bigContentView.setViewVisibility(R.id.mini_btn_repeat, View.GONE);
					}
					// With no small content view the notification cannot be filled, so playback is
					// paused and it is hidden.
					if (mNotification.contentView == null) {
						if (audioPlayer.isPlaying()) {
							audioPlayer.pause();
						}
						hidePlayer();
						return;
					} else {
						mNotification.contentView.setTextViewText(R.id.mini_song_text, notificationText);
						mNotification.contentView.setViewVisibility(R.id.mini_btn_play, View.INVISIBLE);
						if (useBigContentViewforZERO()) {
							mNotification.contentView.setImageViewResource(R.id.mini_btn_play, R.drawable.music_quick_panel_control_ic_play);
							mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
																														 R.drawable.music_quick_panel_control_ic_prev);
							mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
																														 R.drawable.music_quick_panel_control_ic_next);
							mNotification.contentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
							mNotification.contentView.setViewVisibility(R.id.mini_btn_shuffle, View.GONE);
							mNotification.contentView.setViewVisibility(R.id.mini_btn_repeat, View.GONE);
						} else {
							mNotification.contentView.setImageViewResource(R.id.mini_btn_play,
																														 R.drawable.music_mini_play_selector);
							mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
																														 R.drawable.photo_mini_prev_selector);
							mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
																														 R.drawable.photo_mini_next_selector);
							mNotification.contentView.setImageViewResource(R.id.mini_img_dmr, R.drawable.stat_notify_allsharecast);
						}
						// A remote renderer replaces the status-bar icon with the cast icon.
						if (isRemoteDevice()) {
							mNotification.icon = R.drawable.stat_notify_allsharecast;
						}
						// Swap the cover for the progress bar until the delayed load puts the
						// cover back.
						if (mIsThumbVisible) {
							if (useBigContentViewforZERO()) {
								mNotification.bigContentView.setViewVisibility(R.id.progressbar, View.VISIBLE);
								mNotification.bigContentView.setViewVisibility(R.id.mini_album_cover, View.GONE);
							}
							mNotification.contentView.setViewVisibility(R.id.progressbar, View.VISIBLE);
							mNotification.contentView.setViewVisibility(R.id.mini_album_cover, View.GONE);
							mIsThumbVisible = false;
						}
						// Posts the text and progress bar now; the cover follows after the 500 ms
						// delay.
						mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);

						mLoadImageHandler.removeMessages(IMAGE);
						mLoadImageHandler.sendMessageDelayed(mLoadImageHandler.obtainMessage(IMAGE), 500);
					}
				} else {
					// A stopped or idle local player hides the notification and returns; a remote
					// one keeps it and continues rendering.
					if (state == IAudioPlayer.AudioPlayerState.STOPPED || state == IAudioPlayer.AudioPlayerState.IDLE) {
						/*
						 * A stopped remote renderer keeps the player visible;
						 * a stopped local player hides it.
						 */
						if (isRemoteDevice()) {
							/*
							 * Nothing to do for a remote renderer
							 */
						} else {
							hidePlayer();
							return;
						}
					} else if (!audioPlayer.isPlaying()) {
						if (!isRemoteDevice()) {
							startAutoHide();
						}
					} else {
						cancelAutoHide();
					}
					// Text choice, for example: media type 2 with title "A" and artist "B" shows
					// "A - B"; type 3 with a title shows the title; otherwise display name, then
					// URI.
					String notificationText = null;
					String notificationSubtext = null;
					String artist = PlayerUtils.translateUnknownArtist(mContext, currentSong.artist);

					if (currentSong.title != null && StringUtils.isNotEmpty(artist) && mediatype == 2) {
						notificationText = currentSong.title + " - " + artist;
					} else if (currentSong.title != null && mediatype == 3) {
						notificationText = currentSong.title;
					} else if (currentSong.displayName != null) {
						notificationText = currentSong.displayName;
					} else {
						notificationText = currentSong.uri;
					}

					// Subtext uses the raw artist, while the title line above uses the translated
					// one.
					if (currentSong.artist != null) {
						notificationSubtext = currentSong.artist;
					}

					ASPLOG("updatePlayer: " + notificationText + ", play: " + audioPlayer.isPlaying());
					if (useBigContentViewforZERO()) {
						mNotification.bigContentView.setTextViewText(R.id.mini_song_text, notificationText);
						mNotification.bigContentView.setImageViewResource(R.id.mini_btn_prev,
																															R.drawable.music_quick_panel_control_ic_prev);
						mNotification.bigContentView.setImageViewResource(R.id.mini_btn_next,
																															R.drawable.music_quick_panel_control_ic_next);

						// Only media type 2 with an artist keeps the subtext; otherwise subtext,
						// shuffle and repeat are hidden in the big view.
						if (notificationSubtext != null && mediatype == 2) {
							mNotification.bigContentView.setTextViewText(R.id.mini_song_subtext, notificationSubtext);
						} else {
							mNotification.bigContentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
							mNotification.bigContentView.setViewVisibility(R.id.mini_btn_shuffle, View.GONE);
							mNotification.bigContentView.setViewVisibility(R.id.mini_btn_repeat, View.GONE);
						}
					}

					// Same bail-out as the image branch: no content view means pause and hide.
					if (mNotification == null || mNotification.contentView == null) {
						if (audioPlayer.isPlaying()) {
							audioPlayer.pause();
						}
						hidePlayer();
						return;
					}
					mNotification.contentView.setTextViewText(R.id.mini_song_text, notificationText);

					// The zero layout uses the quick panel prev and next icons and may show the
					// subtext; other layouts always hide subtext, shuffle and repeat.
					if (useBigContentViewforZERO()) {
						mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
																													 R.drawable.music_quick_panel_control_ic_prev);
						mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
																													 R.drawable.music_quick_panel_control_ic_next);

						if (notificationSubtext != null && mediatype == 2) {
							mNotification.contentView.setTextViewText(R.id.mini_song_subtext, notificationSubtext);
						} else {
							mNotification.contentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
							mNotification.contentView.setViewVisibility(R.id.mini_btn_shuffle, View.GONE);
							mNotification.contentView.setViewVisibility(R.id.mini_btn_repeat, View.GONE);
						}
					} else {
						mNotification.contentView.setImageViewResource(R.id.mini_btn_prev, R.drawable.music_mini_prev_selector);
						mNotification.contentView.setImageViewResource(R.id.mini_btn_next, R.drawable.music_mini_next_selector);
						mNotification.contentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
						mNotification.contentView.setViewVisibility(R.id.mini_btn_shuffle, View.GONE);
						mNotification.contentView.setViewVisibility(R.id.mini_btn_repeat, View.GONE);
					}

					// Shows the progress bar while the cover is reloaded; the branches below
					// decide when the cover returns.
					if (mIsThumbVisible) {
						if (useBigContentViewforZERO()) {
							mNotification.bigContentView.setViewVisibility(R.id.progressbar,
																														 View.VISIBLE);
							mNotification.bigContentView.setViewVisibility(R.id.mini_album_cover,
																														 View.GONE);
						}
						mNotification.contentView.setViewVisibility(R.id.progressbar, View.VISIBLE);
						mNotification.contentView.setViewVisibility(R.id.mini_album_cover, View.GONE);
						mIsThumbVisible = false;
					}
					// PREPARED and PREPARING count as playing, so the button shows pause while a
					// track is still loading.
					boolean isPlaying = (audioPlayer.getState() == IAudioPlayer.AudioPlayerState.PREPARED || audioPlayer.getState()
							== IAudioPlayer.AudioPlayerState.PREPARING || audioPlayer
							.isPlaying());
					updatePlayIcon(isPlaying);
					// Shuffle and repeat icons are refreshed only for media type 2 in the big
					// view; both helpers post the notification.
					if (useBigContentViewforZERO() && mediatype == 2) {
						updateShuffleIcon(IAudioPlayer.isShuffleOn());
						updateRepeatIcon(IAudioPlayer.getRepeatMode());
					}
					// Media type 3 loads its cover through the delayed handler; others restore the
					// cover view now and load synchronously.
					if (mediatype == 3) {
						mLoadImageHandler.removeMessages(IMAGE);
						mLoadImageHandler.sendMessageDelayed(mLoadImageHandler.obtainMessage(IMAGE), 500);
					} else {
						if (!mIsThumbVisible) {
							if (useBigContentViewforZERO()) {
								mNotification.bigContentView.setViewVisibility(R.id.progressbar,
																															 View.GONE);
								mNotification.bigContentView.setViewVisibility(R.id.mini_album_cover,
																															 View.VISIBLE);
							}
							mNotification.contentView.setViewVisibility(R.id.progressbar, View.GONE);
							mNotification.contentView.setViewVisibility(R.id.mini_album_cover, View.VISIBLE);
							mIsThumbVisible = true;
						}
						ImageInfo imageInfo = new ImageInfo();
						imageInfo.setContentId(currentSong.albumId);
						imageInfo.setDeviceId(currentSong.deviceId);
						imageInfo.setMediaType(12);
						imageInfo.setRemoteUri(currentSong.thumbUri);
						imageInfo.setSourceAlbumId(currentSong.sourceAlbumId);
						imageInfo.setSourceMediaId(currentSong.sourceMediaId);
						int size = mContext.getResources().getDimensionPixelSize(R.dimen.recent_cell_small);
						imageInfo.setDesiredHeight(size);
						imageInfo.setDesiredWidth(size);
						// Fetches the thumbnail, sets it or a default image, and posts the
						// notification.
						loadCoverImage(currentSong, size);
					}
				}
			} else {
				// No current song means nothing to show, so the notification is removed.
				ASPLOG("updatePlayer song is null!!");
				hidePlayer();
			}
		}
	}

	/**
	 * Playing shows a pause button and the play02 status icon; not playing shows a play button and
	 * the pause status icon. A remote renderer always gets the cast status icon. Nothing happens
	 * when no notification is displayed.
	 */
	private void updatePlayIcon(boolean isPlaying) {
		int iconResId = isPlaying ?
				R.drawable.quick_panel_icon_play02 : R.drawable.quick_panel_icon_pause;
		int btnResId = 0;

		if (useBigContentViewforZERO()) {
			btnResId = isPlaying ?
					R.drawable.music_quick_panel_control_ic_pause
					: R.drawable.music_quick_panel_control_ic_play;
		} else {
			btnResId = isPlaying ?
					R.drawable.music_mini_pause_selector
					: R.drawable.music_mini_play_selector;
		}

		if (isDisplayed()) {
			if (isRemoteDevice()) {
				mNotification.icon = R.drawable.stat_notify_allsharecast;
			} else {
				mNotification.icon = iconResId;
			}
			if (useBigContentViewforZERO()) {
				mNotification.bigContentView.setImageViewResource(R.id.mini_btn_play, btnResId);
				mNotification.bigContentView.setViewVisibility(R.id.mini_btn_play, View.VISIBLE);
			}
			mNotification.contentView.setImageViewResource(R.id.mini_btn_play, btnResId);
			mNotification.contentView.setViewVisibility(R.id.mini_btn_play, View.VISIBLE);

			// The small icon beside the song is the cast icon for remote playback and the player
			// logo otherwise; only non-zero layouts have it.
			if (!useBigContentViewforZERO()) {
				if (isRemoteDevice()) {
					mNotification.contentView.setImageViewResource(R.id.mini_img_dmr,
																													 R.drawable.stat_notify_allsharecast);
				} else {
					mNotification.contentView.setImageViewResource(R.id.mini_img_dmr,
																													 R.drawable.quick_panel_player_logo);
				}
			}

			mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
		}
	}

	/**
	 * Writes only to the big view, which is present whenever this is reached: from updatePlayer
	 * under the big-view check, or from the shuffle action registered only then.
	 */
	private void updateShuffleIcon(boolean isShuffleOn) {
		int iconResId;
		if (mNotification != null) {
			iconResId = isShuffleOn ? R.drawable.music_quick_panel_ic_shuffle_on
					: R.drawable.music_quick_panel_ic_shuffle_off;
			mNotification.bigContentView.setImageViewResource(R.id.mini_btn_shuffle, iconResId);
		}
		mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
	}

	/**
	 * Maps NONE to the none icon, SINGLE to the once icon, and REPEAT_ALL or any other mode to the
	 * all icon.
	 */
	private void updateRepeatIcon(IAudioPlayer.RepeatMode mode) {
		int iconResId;
		if (mNotification != null) {
			switch (mode) {
				case REPEAT_NONE:
					iconResId = R.drawable.music_quick_panel_ic_repeat_none;
					break;
				case REPEAT_SINGLE:
					iconResId = R.drawable.music_quick_panel_ic_repeat_once;
					break;
				default:
					iconResId = R.drawable.music_quick_panel_ic_repeat_all;
					break;
			}
			mNotification.bigContentView.setImageViewResource(R.id.mini_btn_repeat, iconResId);
		}
		mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
	}

	/**
	 * Cancelling first means only the last call's timer can hide the notification.
	 */
	private void startAutoHide() {
		cancelAutoHide();
		mAutoHideThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt from cancelAutoHide ends the thread without hiding.
					Thread.sleep(AUTO_HIDE_TIME_MS);
				} catch (InterruptedException e) {
					return;
				}
				IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
				// After the full wait, hides only if playback has not resumed meanwhile.
				if (audioPlayer != null && !audioPlayer.isPlaying()) {
					hidePlayer();
				}
			}
		});
		mAutoHideThread.start();
	}

	/**
	 * Interrupting wakes the sleeping thread, which then returns; clearing the field lets a new
	 * timer start.
	 */
	private void cancelAutoHide() {
		if (mAutoHideThread != null) {
			mAutoHideThread.interrupt();
			mAutoHideThread = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null) {
			if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED")) {
				if (!mIsFullScreenPlayerVisible) {
					IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
					IAudioPlayer.Content song = audioPlayer.getSong();
					// Same song as last rendered means only the play icon needs refreshing, which
					// skips rereading the cover; a new or missing song takes the full update path.
					if (song != null && preSourceID == song.sourceId) {
						if (song.mediaType != 1) {

							boolean isPlaying = (audioPlayer.getState() == IAudioPlayer.AudioPlayerState.PREPARED
									|| audioPlayer.getState() == IAudioPlayer.AudioPlayerState.PREPARING || audioPlayer
									.isPlaying());
							updatePlayIcon(isPlaying);
						}
					} else {
						updatePlayer();
					}
				} else {
					ASPLOG("onReceive: BROADCAST_STATE_CHANGED: ignoring b/c player is visible!");
				}
			} else {
				if (!action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					ASPLOG("onReceive: action: " + action);
				}
				IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
				if (audioPlayer != null) {
					// Read before the action changes the player's state, so prev and next know
					// whether it was paused beforehand.
					boolean audioShouldRemainPaused = audioPlayer.isPaused();
					// The play button toggles: pause when playing; otherwise restart a stopped or
					// failed remote track, or resume.
					if (action.equals(ACTION_PLAY)) {
						if (audioPlayer.isPlaying()) {
							audioPlayer.pause();
						} else {
							// When tryActivePhoneCallToast returns true for local playback,
							// nothing resumes.
							if (isRemoteDevice() && (audioPlayer.isStopped() || audioPlayer.isFailed())) {
								audioPlayer.playCurrent();
							} else if (!isRemoteDevice()
									&& PlayerUtils.tryActivePhoneCallToast(mContext, true)) {
								return;
							} else {
								audioPlayer.setIsNotiPaused(false);
								audioPlayer.resume();
							}

						}
					} else if (action.equals(ACTION_PREV)) {

						// Remote playback skips the phone-call check; local playback goes ahead
						// only when that check returns false.
						if (isRemoteDevice()
								|| !PlayerUtils.tryActivePhoneCallToast(mContext, true)) {
							IAudioPlayer.Content song = audioPlayer.getPreviousSong(true);
							if (song != null) {

							}
							// Repeat-all on media type 2 passes false as the second argument,
							// every other case true; the last argument is true when no remote id
							// is set.
							if (IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL
									&& audioPlayer.getSong() != null
									&& audioPlayer.getSong().mediaType == 2) {
								audioPlayer.playPrevious(true, false, StringUtils.isEmpty(getRemoteDeviceID()));
							} else {
								audioPlayer.playPrevious(true, true, StringUtils.isEmpty(getRemoteDeviceID()));
							}
							// Re-pauses 300 ms after skipping if the player was paused before, so
							// a track skipped while paused ends up paused. The Handler posts to
							// the receiving thread's looper.
							if (audioShouldRemainPaused) {
								new android.os.Handler().postDelayed(
										new Runnable() {
											public void run() {
												IAudioPlayer audoPlayer = ServiceLocator.get(AudioPlayer.class);
												audoPlayer.pause();
											}
										},
										300);
							}
						}
					} else if (action.equals(ACTION_NEXT)) {

						if (isRemoteDevice()
								|| !PlayerUtils.tryActivePhoneCallToast(mContext, true)) {
							IAudioPlayer.Content song = audioPlayer.getNextSong(false);
							if (song != null) {

							}
							// Repeat-all on media type 2 wraps via playNext(true, ...); otherwise,
							// when playNext returns false, the current track restarts from offset
							// 0.
							if (IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL &&
									audioPlayer.getSong().mediaType == 2) {
								audioPlayer.playNext(true, StringUtils.isEmpty(getRemoteDeviceID()));
							} else {
								if (!audioPlayer.playNext(false, StringUtils.isEmpty(getRemoteDeviceID()))) {
									audioPlayer.startAtOffset(0);
								}
							}
							Log.d(TAG, "audioShouldRemainPaused :::::" + audioShouldRemainPaused);
							if (audioShouldRemainPaused) {
								new android.os.Handler().postDelayed(
										new Runnable() {
											public void run() {
												IAudioPlayer audoPlayer = ServiceLocator.get(AudioPlayer.class);
												audoPlayer.pause();
											}
										},
										300);
							}
						}
					} else if (action.equals(ACTION_CANCEL)) {
						// Cancel stops playback fully: pause, reset, clear the playlist index,
						// remove the notification and unregister the media-button receiver.
						if (audioPlayer.isPlaying()) {
							audioPlayer.pause();
						}
						ServiceLocator.get(AudioPlayer.class).reset();
						audioPlayer.setPlaylistIndex(-1);
						hidePlayer();
						// Set even when hidePlayer returned early, so later state-change
						// broadcasts do not reopen the notification.
						mIsFullScreenPlayerVisible = true;
						ServiceLocator.get(AudioPlayer.class).unregisterMediaButtonReceiver();
					} else if (action.equals(ACTION_OPEN)) {
						// Do nothing
					} else if (action.equals(EXTERNAL_MUSIC_PAUSE)) {
						// Only the command extra "pause" acts; other commands on this action are
						// ignored.
						String command = intent.getStringExtra("command");
						if (INTENT_EXTRA_PAUSE.equals(command)) {
							audioPlayer.pause();
						}
					} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						// A missing level extra reads as 0, and a missing status as unknown.
						int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

						// Example: level 1 while discharging stops and hides; level 1 while
						// charging or level 2 does nothing; a missing level also counts as low
						// unless charging.
						if (level <= LOW_BATTERY_LEVEL && status != BatteryManager.BATTERY_STATUS_CHARGING) {
							ASPLOG("onReceive: low battery state");
							if (audioPlayer.isPlaying()) {
								audioPlayer.pause();
							}
							ServiceLocator.get(AudioPlayer.class).reset();
							hidePlayer();
							ServiceLocator.get(AudioPlayer.class).unregisterMediaButtonReceiver();
						}
					} else if (action.equals(ACTION_SHUFFLE)) {
						// Toggles shuffle in the player, then redraws only the shuffle icon.
						audioPlayer.onShufflePressed();
						updateShuffleIcon(IAudioPlayer.isShuffleOn());
					} else if (action.equals(ACTION_REPEAT)) {
						audioPlayer.onRepeatPressed();
						updateRepeatIcon(IAudioPlayer.getRepeatMode());
					}
				}
			}
		}
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs this object, so
	 * delayed cover loads run there.
	 */
	private final Handler mLoadImageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ASPLOG("mLoadImageHandler");
			if (isDisplayed()) {
				IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
				IAudioPlayer.Content currentSong = audioPlayer.getSong();

				// Without a song and its imageInfo nothing happens, and the progress bar shown by
				// updatePlayer stays in place.
				if (currentSong != null && currentSong.imageInfo != null && mContext != null) {
					int size = mContext.getResources().getDimensionPixelSize(R.dimen.recent_cell_small);
					currentSong.imageInfo.setDesiredHeight(size);
					currentSong.imageInfo.setDesiredWidth(size);
					currentSong.imageInfo.setDeviceId(currentSong.deviceId);
					currentSong.imageInfo.setSourceMediaId(currentSong.sourceMediaId);
					// Restores the cover view before loading, reversing the progress-bar swap done
					// in updatePlayer.
					if (!mIsThumbVisible) {
						if (useBigContentViewforZERO()) {
							mNotification.bigContentView.setViewVisibility(R.id.progressbar, View.GONE);
							mNotification.bigContentView.setViewVisibility(R.id.mini_album_cover, View.VISIBLE);
						}
						mNotification.contentView.setViewVisibility(R.id.progressbar, View.GONE);
						mNotification.contentView.setViewVisibility(R.id.mini_album_cover, View.VISIBLE);
						mIsThumbVisible = true;
					}

					loadCoverImage(currentSong, size);
				}

			}
		}
	};

	/**
	 * Reads the song's orientation from the media store row, gets a square thumbnail of the given
	 * size, rotates it if needed, and writes it or a default image into both views before posting
	 * the notification.
	 */
	private void loadCoverImage(IAudioPlayer.Content currentSong, int size) {
		if (currentSong == null) {
			Log.d(TAG, "loadCoverImage:: song is null");
		}
		ContentResolver resolver = mContext.getContentResolver();
		Uri uri = ASPMediaStore.Files.CONTENT_URI;
		String where = "_id=?";
		String[] whereVal = {""};
		Bitmap bitmap = null;

		if (currentSong != null) {
			whereVal[0] = "" + currentSong.sourceId;
		}
		// The selection matches the row whose _id is the song's source id.
		Cursor cursor = resolver.query(uri, null, where, whereVal, null);

		if (cursor == null) {
			Log.d(TAG, "loadCoverImage:: cursor is null");
			return;
		}

		ImageWorkerView coverimage = new ImageWorkerView(mContext);
		int orientation = 0;

		// Only the first row's orientation is used. The drawable is the song's album art (a
		// video's or photo's own thumbnail) loaded into a fresh view, and the bitmap is rotated
		// only when both exist and the orientation is non-zero.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			orientation = CursorUtils.getInt(cursor, "orientation");
			// Media type 2 looks up its thumbnail by album id, other types by source id; width and
			// height both use size.
			coverimage.setImageBitmap(CloudGatewayThumbnailUtils.getThumbnailBitmap(resolver, currentSong.mediaType,
					currentSong.mediaType == 2 ? currentSong.albumId : currentSong.sourceId, null, size, size, size, false, null));
			BitmapDrawable cover = (BitmapDrawable) coverimage.getDrawable();

			if (cover != null) {
				bitmap = cover.getBitmap();
			}
		}
		cursor.close();

		// Example: orientation 90 turns a 200 by 120 bitmap into 120 by 200; an out-of-memory
		// error drops the bitmap and the default image is used.
		if (bitmap != null && null != bitmap && orientation != 0) {
			try {
				if (bitmap != null) {
					Matrix mMatrix = new Matrix();
					mMatrix.postRotate(orientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
																			 bitmap.getHeight(), mMatrix, true);
				}
			} catch (OutOfMemoryError e) {
				ASPLOG("setImageAndOrientation OutOfMemoryError");
				bitmap = null;
			}
		}

		// Every media type falls back to the same default image.
		if (useBigContentViewforZERO()) {
			if (bitmap != null) {
				mNotification.bigContentView.setImageViewBitmap(R.id.mini_album_cover, bitmap);
			} else {
				int type = getCurrentplayingType();
				if (type == 1) {
					mNotification.bigContentView
							.setImageViewResource(R.id.mini_album_cover,
																		R.drawable.music_default_image_mini);
				} else if (type == 2) {
					mNotification.bigContentView
							.setImageViewResource(R.id.mini_album_cover,
																		R.drawable.music_default_image_mini);
				} else {
					mNotification.bigContentView
							.setImageViewResource(R.id.mini_album_cover,
																		R.drawable.music_default_image_mini);
				}
			}
		}
		if (bitmap != null) {
			mNotification.contentView.setImageViewBitmap(R.id.mini_album_cover, bitmap);
		} else {
			int type = getCurrentplayingType();
			if (type == 1) {
				mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
																											 R.drawable.music_default_image_mini);
			} else if (type == 2) {
				mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
																											 R.drawable.music_default_image_mini);
			} else {
				mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
																											 R.drawable.music_default_image_mini);
			}
		}

		// Posts only when the manager was created by showPlayer.
		if (mNotificationMgr != null) {
			mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
		}
	}

	/**
	 * Returns the current song's media type, or -1 when no song is loaded.
	 */
	private int getCurrentplayingType() {
		IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
		IAudioPlayer.Content currentSong = audioPlayer.getSong();
		int mediatype = -1;
		if (currentSong != null) {
			mediatype = currentSong.mediaType;
		}
		return mediatype;
	}
}
