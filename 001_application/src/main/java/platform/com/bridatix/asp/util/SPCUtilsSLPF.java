/*
 * Helpers for playing selected media on another screen. createNativePlayPayload turns an adapter's
 * selected rows into a JSON request, using getViewValueFromFrag to map the fragment name to a VIEW
 * and a SORT constant for ordering. A static flag records the start source set through
 * setStartedFromHomSync. startMiniControllerForNScreen sends an intent to an external controller
 * service for a device of physical type SPC.
 */
package platform.com.bridatix.asp.util;

import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * This SPCUtils supports N-Screen cases.
 */
public class SPCUtilsSLPF {

	private static final String TAG = "mfl_SPCUtils";
	private static boolean startedFromHomeSync = false;
	
	/**
	 * Constant names are written into the payload through name(), so renaming or respelling one
	 * changes the JSON that is sent.
	 */
	public enum SORT {
		UNDEFIND,
		RECENT,
		ATOZ,
		ZTOA,
		ASC_TIME,
		DESC_TIME,
		ASC_ARTIST,
		DESC_ARTIST,
		ASC_ALBUM,
		DESC_ALBUM,
		ASC_GENRE,
		DESC_GENRE,
		OLD,
		ASC_SIZE,
		DESC_SIZE,
		ASC_DATE,
		DESC_DATE;
	}

	private enum VIEW {
		UNDEFIND,
		SONG,
		IMAGE,
		CLIP;
	}
	
	public static void setStartedFromHomSync(boolean flag) {
		startedFromHomeSync = flag;
	}
	
	public static boolean isStartedFromHomeSync() {
		return startedFromHomeSync;
	}

	/**
	 * 
	 * @param contentAdapter
	 * @param strFrag
	 *            - content frag
	 * @param enumSORT
	 *            - UNDEFIND for default sorting
	 * @return the payload, or null on failure
	 */
	public static JSONObject createNativePlayPayload(ContentAdapter<?> contentAdapter, String strFrag, SORT enumSORT) {
		Log.i(TAG, "frag : " + strFrag + ", sortOrder : " + enumSORT);

		if (null == contentAdapter) {
			Log.e(TAG, "ContentAdapter is null");
			return null;
		}
		JSONObject objPayload = null;
		JSONObject jsonPayload = new JSONObject();
		try {
			JSONObject jsonDepth1 = new JSONObject();
			JSONArray jsonItems = new JSONArray();
			// Each selected row's source_media_id is collected in selection order; a row the
			// cursor cannot reach throws a RuntimeException that is not caught here and reaches
			// the caller.
			int[] arrSelectedRow = contentAdapter.getAllSelectedRows();

			for (int i : arrSelectedRow) {
				if (false == contentAdapter.moveToPosition(i)) {
					throw new RuntimeException("Failed to move cursor to position " + i);
				}
				String strMediaID = CursorUtils.getString(contentAdapter, "source_media_id");
				jsonItems.put(strMediaID);
			}
			jsonPayload.put("view", getViewValueFromFrag(strFrag).name());
			jsonDepth1.put("status", "INCLUDE");
			jsonDepth1.put("items", jsonItems);
			jsonPayload.put("depth1", jsonDepth1);
			// Example: frag photo, rows 2 and 5, sort ATOZ and 10 adapter rows give view IMAGE,
			// depth1 with status INCLUDE and the two ids, maxDataSetExpected 10 and sort ATOZ.
			jsonPayload.put("maxDataSetExpected", contentAdapter.getCount());
			// UNDEFIND leaves the sort key out of the payload entirely.
			if (SPCUtilsSLPF.SORT.UNDEFIND != enumSORT) {
				jsonPayload.put("sort", enumSORT.name());
			}
			objPayload = jsonPayload;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (null != objPayload) {
			Log.d(TAG, objPayload.toString());
		}
		// Null when the adapter was null or a JSONException stopped the build.
		return objPayload;
	}
	
	/**
	 * True for album, artist and genre sorts in either direction; a null argument throws
	 * NullPointerException from the switch.
	 */
	public static boolean isSortByGroup(SPCUtilsSLPF.SORT enumSort) {
		boolean bGroupSort = false;
		switch (enumSort) {
		case ASC_ALBUM:
		case ASC_ARTIST:
		case ASC_GENRE:		
		case DESC_ALBUM:	
		case DESC_ARTIST:	
		case DESC_GENRE:
			bGroupSort = true;
			break;
		default:
			bGroupSort = false;
		}
		return bGroupSort;
	}

	/**
	 * Exact, case-sensitive match; null or any other string gives UNDEFIND, and both music and
	 * music2depth map to SONG.
	 */
	private static VIEW getViewValueFromFrag(String strFrag) {
		String strVideo = "video";
		String strPhoto = "photo";
		String strMusic = "music";
		String strMusic2Depth = "music2depth";

		VIEW viewType = VIEW.UNDEFIND;

		if (strVideo.equals(strFrag)) {
			viewType = VIEW.CLIP;
		} else if (strPhoto.equals(strFrag)) {
			viewType = VIEW.IMAGE;
		} else if (strMusic.equals(strFrag) || strMusic2Depth.equals(strFrag)) {
			viewType = VIEW.SONG;
		}

		return viewType;
	}

	/**
	 * Send HomeSync app an intent to show Mini controller.
	 */
	public static boolean startMiniControllerForNScreen(Context context, DeviceSLPF device) {
		// Set to true only after startActivity returns without an exception; a null argument,
		// another physical type or an empty unique id gives false.
		boolean bErrorOnInvokeIntent = false;
		if (null != context && null != device && device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC)) {
			String strAddress = device.getUniqueId();
			if (strAddress.isEmpty()) {
				Log.w(TAG, ":startMiniControllerForNScreen - bluetoothAddr is empty");
				return bErrorOnInvokeIntent;
			}
			try {
				Intent intent = new Intent();
				intent.setClassName("com.sec.android.homesync", "com.sec.android.homesync.controller.SpcControlPlayerService");
				intent.putExtra("BLUETOOTH_ADDR", device.getUniqueId());
				// NEW_TASK is required when context is not an Activity; CLEAR_TASK first clears
				// any existing task of the target.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
				Log.i(TAG, ":startMiniControllerForNScreen - invoked");
				bErrorOnInvokeIntent = true;
			} catch (Exception exception) {
				Log.w(TAG, ":startMiniControllerForNScreen - " + exception.getMessage());
			}
		} else {
			Log.w(TAG, ":startMiniControllerForNScreen - invalid parameter!!");
		}
		return bErrorOnInvokeIntent;
	}
}
