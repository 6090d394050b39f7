package uicommon.com.bridatix.asp.datamodel;

import android.content.Intent;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

/**
 * One image of a list that the screens draw (its row id and thumbnail file), and the start of the
 * "send to" screen for a set of files.
 */
public class CloudGatewayActionItem {

	/** The action of the "send to" screen (SendToActivity) in its send mode. */
	public static final String ACTION_SEND_TO = "com.samsung.android.sdk.slinkcloud.filetransfer.SendTo";

	public long nIDInDB;
	public String strThumbPath;

	/** The intent that opens the "send to" screen for the files, with the transfer options. */
	public static Intent createSendToActivityIntent(CloudGatewayMediaSet mediaSet, CloudGatewayFileTransferUtils.TransferOptions options) {
		final Intent intent = new Intent(ACTION_SEND_TO);
		// mediaSet must not be null; the files travel as its extras on the intent. With null
		// options, no options extra is added.
		mediaSet.writeToIntent(intent);
		if (options != null) {
			intent.putExtra(CloudGatewayFileTransferUtils.EXTRA_TRANSFER_OPTIONS, options);
		}
		return intent;
	}
}
