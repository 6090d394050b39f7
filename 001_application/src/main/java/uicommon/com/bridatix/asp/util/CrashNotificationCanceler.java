package uicommon.com.bridatix.asp.util;

import android.app.NotificationManager;

/**
 * Takes the app's notifications away when the process dies of an uncaught exception, so none is
 * left for a process that is gone; the exception then goes on to the handler that was there.
 */
public class CrashNotificationCanceler implements Thread.UncaughtExceptionHandler {

	private final NotificationManager notificationManager;
	private Thread.UncaughtExceptionHandler previousHandler;

	public CrashNotificationCanceler(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	public void register() {
		// Replaces the default handler for every thread; the one found here is kept to pass the
		// exception on.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The finally makes sure the exception still reaches the former handler when cancelAll
		// throws. With no former handler, nothing more is done here.
		try {
			notificationManager.cancelAll();
		} finally {
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, throwable);
			}
		}
	}
}
