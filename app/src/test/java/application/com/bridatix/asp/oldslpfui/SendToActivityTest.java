package application.com.bridatix.asp.oldslpfui;

import android.content.Intent;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import org.junit.Test;

import app.DeviceWithDropbox;
import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;

/**
 * The user sends the device's photo to Dropbox on the "send to" screen, opened from the app's photos.
 */
public class SendToActivityTest extends DeviceWithDropbox {

	@Test
	public void aSelectedPhotoIsSentToTheCloud() throws Exception {
		// as the photo lanes open the screen for the selection
		final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
		// The option lets a cloud storage be a target of the transfer, which sendToDropbox needs
		// in order to choose Dropbox.
		options.allowCloudStorageTargetDevice = true;
		// The media set holds the one photo, by its id in the app's media store.
		final Intent intent = CloudGatewayActionItem.createSendToActivityIntent(CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[] {photoId}),
				options);
		intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
		sendToDropbox(intent, "sendto");
	}
}
