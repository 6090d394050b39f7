/*
 * Starts file transfers from intents, which IntentService handles one at a time on its worker
 * thread. onHandleIntent first drops every intent while IASPApplication2.checkNeedWifiOnlyBlock
 * reports a block. It then branches on the action: download, transfer, upload or cancel. Media
 * sets come from getMediaSet and target devices from getTargetDevice, and a branch stops quietly
 * when either returns null. Work goes to the shared FileTransferManager singleton, while retries
 * and cancels are sent as local broadcasts that carry the session id.
 */
package platform.com.bridatix.asp.filetransfer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;

import uicommon.com.bridatix.asp.util.Log;

public class FileTransferStarterService extends IntentService {
	private static final Logger logger = LoggerFactory.getLogger(FileTransferStarterService.class);

	public FileTransferStarterService() {
		// The simple class name becomes the name of the IntentService worker thread.
		super(FileTransferStarterService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
	           logger.info("onHandleIntent {}", intent);

	          // disable filetransfer service if blocking happen
	          if(IASPApplication2.checkNeedWifiOnlyBlock()) {
	             
	             Log.i("FTT", "it's wifi only mode return error before filetransfer service start...");
	             return;
	          } 

			FileTransferManager fileTransferManager = FileTransferManagerSingleton.getInstance(this);

			// Transfer options may be absent from the intent; the resulting null is passed to the
			// manager unchanged.
			final CloudGatewayFileTransferUtils.TransferOptions transferOptions = intent.getParcelableExtra("transferOptions");

			if ("com.samsung.android.sdk.slinkcloud.filetransfer.Download".equals(intent.getAction())) {
				final CloudGatewayMediaSet mediaSet = getMediaSet(intent, true);
				if (mediaSet != null) {
					fileTransferManager.download(mediaSet, transferOptions);
				}
			} else if ("com.samsung.android.sdk.slinkcloud.filetransfer.Transfer".equals(intent.getAction())) {
				final String strSessionID = intent.getStringExtra("sessionId");
				
				final CloudGatewayMediaSet mediaSet = getMediaSet(intent, true);
				// A session id with no media set means an existing session should be retried, so
				// the manager is asked through a local broadcast rather than a direct call. A
				// session id with a media set starts a new transfer tagged with that id.
				if (strSessionID != null && mediaSet == null) {
		    		// If session id is assigned, fileTransferMgr retries to upload the file.
		    		try {
			        	final Intent uploadRetryIntent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
			        	uploadRetryIntent.putExtra("sessionId", strSessionID);
						LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this.getApplicationContext());
						mgr.sendBroadcast(uploadRetryIntent);
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
				} else if (mediaSet != null) {
					final DeviceSLPF targetDevice = getTargetDevice(intent);
					if (targetDevice != null) {
						fileTransferManager.transfer(mediaSet, targetDevice, transferOptions, strSessionID);
					}
				}
			} else if ("com.samsung.android.sdk.slinkcloud.filetransfer.Upload".equals(intent.getAction())) {
				final CloudGatewayMediaSet mediaSet = getMediaSet(intent, false);
				if (mediaSet != null) {
					final DeviceSLPF targetDevice = getTargetDevice(intent);
					if (targetDevice != null) {
						// Uploads use the overload without a session id.
						fileTransferManager.transfer(mediaSet, targetDevice, transferOptions);
					}
				}
			} else if ("com.samsung.android.sdk.slinkcloud.filetransfer.Cancel".equals(intent.getAction())) {
				 final boolean isAutoUpload = intent.getBooleanExtra("isCancelForAutoUpload", false);
				 // An auto-upload cancel stops all auto-upload work at once. Any other cancel is
				 // broadcast with the session id, which is null if that extra is missing.
				 if (isAutoUpload) {
					 fileTransferManager.cancelAllForAutoUpload();
				 } else {
					final String sessionId = intent.getStringExtra("sessionId");
					final Intent cancelIntent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
					cancelIntent.putExtra("sessionId", sessionId);

					LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);
				 }
			}
		}
	}

	/**
	 * Builds the media set from the intent's own extras first, then falls back to the "rowIds"
	 * array of media store ids. When neither is present it logs a warning and returns null.
	 */
	private CloudGatewayMediaSet getMediaSet(final Intent intent, final boolean fromSlinkIds) {
		CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromIntent(intent);
		
		if (mediaSet == null) {
			final long[] fileIds = intent.getLongArrayExtra("rowIds");
			if (fileIds != null) {
				mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(fileIds);
			}
		}

		if (mediaSet == null) {
			logger.warn("Intent {} missing required extra '{}'", intent, CloudGatewayMediaSet.class.getName());
		}
		
		return mediaSet;
	}

	private DeviceSLPF getTargetDevice(final Intent intent) {
		DeviceSLPF targetDevice;
		
		// Returns null, with a warning, when the "deviceId" extra is absent or names no known
		// device. The long extra is narrowed to int for the lookup.
		if (!intent.hasExtra("deviceId")) {
			logger.warn("Intent {} missing required extra '{}'", intent, "deviceId");
			
			targetDevice = null;
		} else {
			final long deviceId = intent.getLongExtra("deviceId", -1L);
			targetDevice = DataModelSLPF.getInstance().getDeviceById((int)deviceId);
			if (targetDevice == null) {
				logger.warn("Device {} does not exist", deviceId);
				
				targetDevice = null;
			}
		}
		
		return targetDevice;
	}
}
