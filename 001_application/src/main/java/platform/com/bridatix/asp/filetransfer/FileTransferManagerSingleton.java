package platform.com.bridatix.asp.filetransfer;

import android.content.Context;

/**
 * The app's one file transfer manager, made on first use with the application context.
 */
public class FileTransferManagerSingleton {

	private static FileTransferManager instance;

	/**
	 * Synchronized, so two first callers cannot make two managers.
	 */
	public static synchronized FileTransferManager getInstance(Context context) {
		if (instance == null) {
			// The application context lives as long as the manager, so no activity is held.
			instance = new FileTransferManagerImpl(context.getApplicationContext(), true);
		}
		return instance;
	}
}
