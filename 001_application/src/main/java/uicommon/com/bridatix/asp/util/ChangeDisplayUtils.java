/*
 * Starts modal downloads of cloud media to the local device through the slinkcloud file transfer
 * utilities and reports the outcome to one static listener. Each transfer method builds transfer
 * options, stores them in mLastTransferOptions, launches the modal download activity and registers
 * sDownloadResultBroadcastReceiver. When the result broadcast arrives, the receiver turns the
 * downloaded URIs into source media ids and, unless the last options asked for paired files only,
 * queries the local video store for those ids into webStorageContentAdapter before notifying the
 * listener. All state is static and shared between calls, and sortColumn set by a transfer is
 * consumed once by the next query.
 */
package uicommon.com.bridatix.asp.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;

/**
 * Utility methods for ChangeDisplay
 */
public class ChangeDisplayUtils {
	private static final String TAG = "mfl_ChangeDisplayUtils";

	/**
	 * Debug messages are written only when this level's value is at or below Log.DEBUG.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;
	/**
	 * Only one listener is kept; setting another replaces it, and while it is null every
	 * notification is dropped.
	 */
	private static ChangeDisplayUtilsListener mChangeDisplayUtilListener = null;
	/**
	 * Guards the query and its retry in transferStateChanged; the paired condition is awaited with
	 * a one second timeout.
	 */
	private static Lock dbUpdatedLock = new ReentrantLock();
	private static Condition dbUpdatedCondition = dbUpdatedLock.newCondition();
	/**
	 * Result of the last query, handed to the listener; it holds rows only when every requested id
	 * was found, otherwise it is null.
	 */
	private static SingleMediaTypeContentAdapter webStorageContentAdapter = null;
	/**
	 * Sort order for the next query only; createWebStorageCursor clears it after each query.
	 */
	private static String sortColumn = null;
	/**
	 * Options of the most recently started transfer; the receiver reads
	 * transferVideoPairedFilesOnly from it to decide whether to query.
	 */
	private static CloudGatewayFileTransferUtils.TransferOptions mLastTransferOptions = null;

	/**
	 * onDownloadComplete gets the queried adapter or null; onCanceled fires when the result
	 * broadcast carries no downloaded URIs or paths.
	 */
	public interface ChangeDisplayUtilsListener {
		void onDownloadComplete(SingleMediaTypeContentAdapter webStorageContentAdapter);
		void onError();
		void onCanceled();
	}

	private static void ASPLOG(String msg) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void setChangeDisplayUtilsListener(ChangeDisplayUtilsListener listener) {
		mChangeDisplayUtilListener = listener;
	}

	/**
	 * An empty id list leaves the previous adapter untouched; otherwise the whole query, including
	 * any wait, runs while holding dbUpdatedLock.
	 */
	public static void transferStateChanged(List<String> sourceMediaIds) {
		if(sourceMediaIds.size() > 0) {
			dbUpdatedLock.lock();
			try {
				// Downloaded rows may not be in the database yet, so if any requested id is missing
				// the query runs once more after a wait of up to 1 second. If rows are still
				// missing after that, the adapter is left null.
				if(!createWebStorageCursor(sourceMediaIds)) {
					try {
						// await releases the lock while waiting, and the second query's result is
						// not checked, so the adapter ends up either complete or null.
						dbUpdatedCondition.await(1, TimeUnit.SECONDS);
						createWebStorageCursor(sourceMediaIds);
					} catch (InterruptedException e) {
						ASPLOG("Interrupted while waiting for downloaded files to be synced to the database");
					}
				}
			}
			finally {
				dbUpdatedLock.unlock();
			}
		}
	}

	/**
	 * Builds a placeholder clause for bound arguments, e.g. ("source_media_id", 3) gives
	 * "source_media_id IN (?,?,?)" and a count of 1 gives "source_media_id=?";
	 * transferStateChanged never passes 0.
	 */
	private static String createSqlInParameterizedString(String property, int countItems) {
		StringBuilder sb = new StringBuilder(100);
		sb.append(property);
		if(countItems != 1) {
			sb.append(" IN (");
			for(int i = 0; i < countItems; i++) {
				if(i > 0) {
					sb.append(',');
				}
				sb.append('?');
			}
			sb.append(')');
		} else {
			sb.append("=?");
		}
		return sb.toString();
	}

	/**
	 * Returns true only when the row count equals the id count, e.g. ids "12" and "15" with only
	 * row 12 stored give 1 against 2, so the adapter is destroyed and set to null.
	 */
	private static boolean createWebStorageCursor(List<String> sourceMediaIds) {
		String where = createSqlInParameterizedString("source_media_id", sourceMediaIds.size());
		IDevice localDevice = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice();
		String sortOrderClause = sortColumn;

		webStorageContentAdapter = new SingleMediaTypeContentAdapter();
		Uri contentUri = ASPMediaStore.Video.Media.getContentUriForDevice(localDevice.getId());
		webStorageContentAdapter.setQueryParams(contentUri, null, where,
				sourceMediaIds.toArray(new String[sourceMediaIds.size()]), sortOrderClause);
		webStorageContentAdapter.initContext(ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication"));
		webStorageContentAdapter.loadDataSynchronously();
		boolean result = webStorageContentAdapter.getCount() == sourceMediaIds.size();
		webStorageContentAdapter.close();

		if (!result) {
			webStorageContentAdapter.destroy();
			webStorageContentAdapter = null;
		}
		// Cleared even on failure, so the retry in transferStateChanged runs without a sort order.
		sortColumn = null;
		return result;
	}

	/**
	 * Transfer the files in the given media set
	 */
	public static void transferFiles(Activity activity, IDevice device, CloudGatewayMediaSet mediaSet, String sortColumn) {

		// A local device has nothing to download; the method returns without notifying the
		// listener.
		if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL)) {
			Log.w(TAG, "transferFiles: operation not valid for local device.");
			return;
		}

		CloudGatewayFileTransferUtils.TransferOptions opts = new CloudGatewayFileTransferUtils.TransferOptions();
		// Only this overload sets skipIfDuplicate.
		opts.skipIfDuplicate = true;
		// Stored before the activity check, so the options are replaced even when no download
		// starts.
		mLastTransferOptions = opts;

		if (activity != null) {
			Intent intent = CloudGatewayFileTransferUtils.getInstance(activity).createModalDownloadActivityIntent(mediaSet,
					activity.getResources().getString(R.string.option_changedisplay_button),
					activity.getResources().getString(R.string.downloading_files),
					true,
					opts);

			// Saved only once the intent is built, for the query the receiver runs after this
			// download.
			ChangeDisplayUtils.sortColumn = sortColumn;
			intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME",
					true);
			activity.startActivity(intent);

			// The receiver unregisters itself after handling one result, so every transfer
			// registers it again.
			LocalBroadcastManager.getInstance(activity)
					.registerReceiver(sDownloadResultBroadcastReceiver,
							new IntentFilter("com.samsung.android.sdk.slinkcloud.DOWNLOAD_RESULT_BROADCAST_ACTION"));
		} else {
			Log.w(TAG, "activity is null");
		}
	}

	/**
	 * Transfer the file at the given {@link ContentAdapter} position
	 */
	public static void transferFiles(Activity activity, IDevice device, ContentAdapter<?> contentAdapter, int touchedIndex) {
		if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL)) {
			Log.w(TAG, "transferFiles: operation not valid for local device.");
			return;
		}

		CloudGatewayFileTransferUtils.TransferOptions opts = new CloudGatewayFileTransferUtils.TransferOptions();
		// Fresh options replace any paired-files-only options from an earlier caption transfer, so
		// the receiver will query again.
		mLastTransferOptions = opts;

		contentAdapter.moveToPosition(touchedIndex);
		// Reads the touched row's _ID as an int and widens it to the long id the media set needs.
		long[] sourceIds = new long[] {CursorUtils.getInt(contentAdapter, android.provider.BaseColumns._ID)};
		// The array always holds one id, so the launch depends on activity being non-null.
		if (sourceIds.length > 0 && activity != null) {
			Intent intent = CloudGatewayFileTransferUtils.getInstance(activity).createModalDownloadActivityIntent(
					CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(sourceIds),
					activity.getResources().getString(R.string.option_changedisplay_button),
					activity.getResources().getString(R.string.downloading_files),
					true,
					opts);

			intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
			activity.startActivity(intent);

			LocalBroadcastManager.getInstance(activity)
					.registerReceiver(sDownloadResultBroadcastReceiver,
							new IntentFilter("com.samsung.android.sdk.slinkcloud.DOWNLOAD_RESULT_BROADCAST_ACTION"));
		}
	}

	/**
	 * Transfer caption files
	 */
	public static void transferCaptionFiles(IDevice device, String baseFilename, String captionIdx, int sourceId, CloudGatewayFileTransferUtils.TransferOptions opts) {
		ASPLOG("transferCaptionFiles...");

		// Unlike transferFiles, a local device reports completion with a null adapter at once.
		if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL)) {
			Log.w(TAG, "transferFiles: operation not valid for local device.");
			notifyOnDownloadComplete(null);
			return;
		}

		ASPLOG("transferCaptionFiles: baseFileName: " + baseFilename);

		// captionIdx must match an entry of Common.CAPTION_TYPES; otherwise the method returns
		// without notifying anyone.
		int index = ArrayUtils.indexOf(Common.CAPTION_TYPES, captionIdx);
		if (index < 0) {
			ASPLOG("invalid caption type: " + (captionIdx == null ? "null" : captionIdx));
			return;
		}

		CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[] {sourceId});
		// Sets the flag on the caller's own options object, which makes the receiver skip the
		// query and report null.
		opts.transferVideoPairedFilesOnly = true;
		mLastTransferOptions = opts;

		IASPApplication aspApp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
		// The current activity supplies the resources and starts the download screen.
		Activity activity = aspApp.getCurrentActivity();

		Intent intent = CloudGatewayFileTransferUtils.getInstance(activity).createModalDownloadActivityIntent(mediaSet,
				activity.getResources().getString(R.string.option_changedisplay_button),
				activity.getResources().getString(R.string.downloading_files),
				true,
				opts);

		intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME",
				true);
		activity.startActivity(intent);

		LocalBroadcastManager.getInstance(activity)
				.registerReceiver(sDownloadResultBroadcastReceiver,
						new IntentFilter("com.samsung.android.sdk.slinkcloud.DOWNLOAD_RESULT_BROADCAST_ACTION"));
	}

	/**
	 * Starts no transfer: after the local-device, blank caption URL and caption type checks it
	 * reports completion with null, and the URL arguments are only logged.
	 */
	@Deprecated
	public static void transferCaptionFiles(IDevice device, String baseFilename, String captionIdx, String caption_url, String caption_index_url) {
		ASPLOG("transferCaptionFiles...");

		if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL)) {
			Log.w(TAG, "transferFiles: operation not valid for local device.");
			return;
		}

		ASPLOG("transferCaptionFiles: captionURI: " + caption_url + ", captionIndexURI: " + caption_index_url);
		if(StringUtils.isBlank(caption_url)) {
			ASPLOG("transferCaptionFiles: captionURI blank.");
			return;
		}

		int index = ArrayUtils.indexOf(Common.CAPTION_TYPES, captionIdx);
		if (index < 0) {
			ASPLOG("invalid caption type: " + (captionIdx == null ? "null" : captionIdx));
			return;
		}

		notifyOnDownloadComplete(null);
	}

	private static void notifyOnCanceled() {
		ASPLOG("notifyOnCanceled");
		if (mChangeDisplayUtilListener != null) {
			mChangeDisplayUtilListener.onCanceled();
		}
	}

	/**
	 * Both notify helpers do nothing when no listener is set.
	 */
	private static void notifyOnDownloadComplete(SingleMediaTypeContentAdapter contentAdapter) {
		ASPLOG("notifyOnDownloadComplete");
		if (mChangeDisplayUtilListener != null) {
			mChangeDisplayUtilListener.onDownloadComplete(contentAdapter);
		}
	}

	/**
	 * One static receiver instance serves all transfers and reads the shared static state when a
	 * result arrives.
	 */
	private static final BroadcastReceiver sDownloadResultBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			List<Uri> uris = CloudGatewayFileTransferUtils.getInstance(context).getLocalUrisFromSuccessfulModalDownloadResult(intent);

			List<String> localPaths = CloudGatewayFileTransferUtils.getInstance(context).getLocalPathsFromSuccessfulModalDownloadResult(intent);

			ASPLOG("::sDownloadResultBroadcastReceiver:uris = " + uris.toString() + ", localPaths = " + localPaths.toString());

			// Both lists must be non-empty for a success; otherwise the transfer is reported as
			// canceled.
			if (!uris.isEmpty() && !localPaths.isEmpty()) {
				List<String> fileIds = new ArrayList<String>();
				for(Uri uri : uris) {
					// The last path segment of each URI is taken as the source media id, e.g. a
					// URI ending in "/42" gives "42".
					String source_media_Id = uri.getLastPathSegment();
					fileIds.add(source_media_Id);
				}
				// A null value means no options were recorded through this class, and it is
				// treated like a normal transfer that needs the query.
				if(mLastTransferOptions == null || !mLastTransferOptions.transferVideoPairedFilesOnly) {
					transferStateChanged(fileIds);
					// The adapter passed on may be null when the downloaded rows were not all
					// found.
					notifyOnDownloadComplete(webStorageContentAdapter);
				}
				else {
					notifyOnDownloadComplete(null);
				}
			} else {
				notifyOnCanceled();
			}

			LocalBroadcastManager.getInstance(context).unregisterReceiver(sDownloadResultBroadcastReceiver);
		}
	};

	/**
	 * Returns true when any selected row's display name has a "mov" extension in any letter case,
	 * e.g. "Clip.MOV"; a null adapter or no selection gives false.
	 */
	public static boolean hasContainUnsupportedContents(ContentAdapter contentAdapter) {
		boolean ret = false;
		if (contentAdapter != null) {
			int[] selected = contentAdapter.getAllSelectedRows();

			HashSet<String> unsupportedFileTypeExetension = new HashSet<String>();
			unsupportedFileTypeExetension.add("mov");

			for (int index : selected) {
				// Scanning stops at the first row that cannot be reached, keeping any match found
				// before it.
				boolean doMoveToPosition = contentAdapter.moveToPosition(index);
				if (!doMoveToPosition) {
					break;
				}
				String filePath = CursorUtils.getString(contentAdapter, "_display_name");

				if (filePath != null) {
					int dotIndex = filePath.lastIndexOf('.');
					if (dotIndex != -1) {
						// Takes the text after the last dot, e.g. "a.b.mov" gives "mov" and
						// "name." gives an empty extension.
						String fileExtension = filePath.substring(dotIndex + 1);
						if (unsupportedFileTypeExetension.contains(fileExtension.toLowerCase())) {
							if (LOG_LEVEL.value() <= Log.DEBUG) {
								Log.i(TAG, "hasContainUnsupportedContents: " + filePath);
							}
							ret = true;
							break;
						}
					}
				}
			}
		}
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.i(TAG, "hasContainUnsupportedContents: " + ret);
		}
		return ret;
	}
}
