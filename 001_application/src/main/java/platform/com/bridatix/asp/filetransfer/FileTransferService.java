package platform.com.bridatix.asp.filetransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.slinkcloud.R;

/**
 * Keeps the app in the foreground, with an ongoing notification, while files are transferred;
 * the transfer manager starts it whenever a session starts or ends, and it stops itself when none
 * is left.
 */
public class FileTransferService extends Service {

	private static final int NOTIFICATION_ID = 4;
	private static final String CHANNEL_ID = "file_transfer";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final FileTransferManager manager = FileTransferManagerSingleton.getInstance(this);
		// The manager alone decides. A start when nothing is left ends the service, and that is
		// how it stops.
		if (manager.isTransferInProgress() || manager.getActiveSaveFilesSessionsCount() > 0) {
			// The intent may be null. bMove picks the moving text over the downloading text.
			final boolean move = intent != null && intent.getBooleanExtra("bMove", false);
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists is allowed and keeps the user's settings for
			// it.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.transfer_title), NotificationManager.IMPORTANCE_LOW));
			final Notification notification = new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.indicator_cloudmanager)
					.setContentTitle(getString(R.string.notification_title_transferring))
					.setContentText(getString(move ? R.string.file_moving : R.string.downloading_files)).setOngoing(true).build();
			// The same id each time, so every start replaces the one notification.
			startForeground(NOTIFICATION_ID, notification);
		} else {
			stopForeground(true);
			stopSelf();
		}
		// The service is not restarted after the process dies; the manager starts it again when
		// needed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// It is only started, never bound.
		return null;
	}
}
