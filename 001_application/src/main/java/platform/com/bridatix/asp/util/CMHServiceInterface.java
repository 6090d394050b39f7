package platform.com.bridatix.asp.util;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Tells the device's content hub (the provider under CMHProviderInterface.AUTHORITY) about changes
 * to the media store, when delta updates to it are on and the hub is installed.
 */
public class CMHServiceInterface {

	/**
	 * Delta updates to the content hub; off unless the hub is there to take them.
	 */
	public static boolean bUseCMHDeltaUpdate = false;

	public static void checkAndInsertDBforCMHIntegration(Context context, Uri uri, ContentValues values, long rowId) {
		// An insert reports the new row's uri, e.g. the table uri with "/42" appended for rowId
		// 42.
		notifyHub(context, uri.buildUpon().appendPath(Long.toString(rowId)).build());
	}

	public static void checkAndUpdateDBforCMHIntegration(Context context, Uri uri, ContentValues values, String where, String[] args) {
		notifyHub(context, uri);
	}

	public static void checkAndDeleteDBforCMHIntegration(Context context, Uri uri, String where, String[] args) {
		notifyHub(context, uri);
	}

	/**
	 * Asks the hub to take the cloud thumbnails afresh.
	 */
	public static void clearInsertImagesCMH(Context context) {
		notifyHub(context, CMHProviderInterface.FILES_TABLE_URI);
	}

	private static void notifyHub(Context context, Uri changed) {
		if (!bUseCMHDeltaUpdate) {
			return;
		}
		// An unstable client means a crash in the hub's process surfaces here as an exception
		// instead of taking this process down.
		final ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(CMHProviderInterface.AUTHORITY);
		// null when no provider has the hub's authority, i.e. the hub is not installed.
		if (client == null) {
			return;
		}
		try {
			client.call(CMHProviderInterface.NOTIFY_CLOUD_THUMBNAILS, changed.toString(), new Bundle());
		} catch (Exception e) {
			Log.w("mfl_CMHServiceInterface", "content hub call failed", e);
		} finally {
			// Released in finally, so a failed call does not keep the provider held.
			client.close();
		}
	}
}
