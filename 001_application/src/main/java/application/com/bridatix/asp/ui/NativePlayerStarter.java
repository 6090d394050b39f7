package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Hands content to the system's players. Videos always go there: the platform's provider tells the
 * URI to read each one from (the local file or its HTTP proxy for a cloud copy). Photos and music
 * go there only when the app's own player is not in the build.
 */
public class NativePlayerStarter {

	private static final String TAG = "mfl_NativePlayerStarter";
	private static final String VIDEO_URI_INFO = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.";

	private static NativePlayerStarter sInstance;

	/**
	 * Created lazily; synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized NativePlayerStarter getInstance() {
		if (sInstance == null) {
			sInstance = new NativePlayerStarter();
		}
		return sInstance;
	}

	public boolean isNativePlayerPossible(ContentAdapter<?> adapter, Context context) {
		// Also false for a null or empty list, where there is nothing to play.
		return !IASPApplication.IS_EMBEDDED_PLAYER_INSTALLED && adapter != null && adapter.getCount() > 0;
	}

	/** Plays the list's current row, else its first; the system players take one item. */
	public void launchNativeListPlayer(ContentAdapter<?> adapter, Activity activity, IDevice device) {
		// A cursor before the first row or after the last has no current row to read.
		if (adapter.isBeforeFirst() || adapter.isAfterLast()) {
			adapter.moveToFirst();
		}
		launchNativeSingleItemPlayer(adapter, activity, false);
	}

	public void launchNativeSingleItemPlayer(ContentAdapter<?> adapter, Activity activity, boolean newTask) {
		Intent intent = createViewIntent(activity, adapter);
		if (intent != null) {
			if (newTask) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			startViewer(activity, intent);
		}
	}

	/**
	 * Plays the adapter's current row in the system video player if it is a video.
	 *
	 * @return true when the row is no video, so the caller uses the app's own player
	 */
	public static boolean playVideoUsingMediaProxy(Context context, ContentAdapter<?> adapter) {
		// Also returns true for a null adapter or one that is not on a row.
		if (adapter == null || adapter.isBeforeFirst() || adapter.isAfterLast()
				|| CursorUtils.getInt(adapter, "media_type") != CloudGatewayMediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			return true;
		}
		Intent intent = createViewIntent(context, adapter);
		if (intent != null) {
			// Needed because the context may not be an activity, and starting an activity from any
			// other context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startViewer(context, intent);
		}
		return false;
	}

	private static Intent createViewIntent(Context context, ContentAdapter<?> adapter) {
		long id = CursorUtils.getLong(adapter, "_id");
		String mimeType = CursorUtils.getString(adapter, "mime_type");
		int mediaType = CursorUtils.getInt(adapter, "media_type");
		Uri uri;
		if (mediaType == CloudGatewayMediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			uri = getVideoUri(context, id);
			// Videos without a MIME type are offered to any video player.
			if (mimeType == null) {
				mimeType = "video/*";
			}
		} else if (mediaType == CloudGatewayMediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
			uri = CloudGatewayMediaStore.Audio.Media.getEntryUri(id);
		} else {
			uri = CloudGatewayMediaStore.Images.Media.getEntryUri(id);
		}
		if (uri == null) {
			Log.w(TAG, "no URI to play content " + id);
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		// Lets the player read the provider's URI without holding the provider's permission
		// itself.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/** The local file if there is one, else the HTTP proxy of a cloud copy. */
	private static Uri getVideoUri(Context context, long id) {
		Bundle extras = new Bundle();
		extras.putLong(VIDEO_URI_INFO + "INTENT_ARG_CONTENT_ID", id);
		Bundle result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
				VIDEO_URI_INFO + "NAME", null, extras);
		// No result from the provider leaves no URI, and createViewIntent then gives up.
		if (result == null) {
			return null;
		}
		// The local file is tried before the HTTP proxy, so a copy on the device wins.
		for (String info : new String[] {"KEY_RESULT_LOCAL_FILE_INFO", "KEY_RESULT_HTTP_PROXY_INFO"}) {
			Bundle uriInfo = result.getBundle(VIDEO_URI_INFO + info);
			if (uriInfo != null && uriInfo.getParcelable(VIDEO_URI_INFO + "KEY_RESULT_VIDEO_URI") != null) {
				return (Uri) uriInfo.getParcelable(VIDEO_URI_INFO + "KEY_RESULT_VIDEO_URI");
			}
		}
		return null;
	}

	private static void startViewer(Context context, Intent intent) {
		// When no installed app can show the type, this is only logged, and the user sees nothing.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no player for " + intent.getType());
		}
	}
}
