/*
 * Starts a real transfer of an image from the provider to a Trips folder under the test's root on
 * the local device, and waits for a transfer session row. It then opens the contents screen and
 * picks the file transfer manager from its options menu. The intent from that menu must resolve,
 * and the transfer list built from it must show the photo's name in its first row. The row's
 * second line must be a completed state naming the target and the photo's formatted size.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import application.com.bridatix.asp.oldslpfui.FileTransferListActivity;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;

/**
 * The home menu's file transfer manager: the transfers that the provider holds.
 */
public class TransferListTest extends HomeScreen {
	@Test
	public void theTransferListShowsAFinishedTransfer() throws Exception {
		// the photo is sent to a folder of the device, as a copy to a target starts it, and the transfer ends
		CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
		options.targetDirectoryPath = new File(root, "Trips").getPath();
		long id;
		try (android.database.Cursor cursor = app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id"}, null, null, null)) {
			// Takes the first image row's id with no selection or order; at least one image row
			// must exist, or getLong on the empty cursor throws.
			cursor.moveToFirst();
			id = cursor.getLong(0);
		}
		CloudGatewayFileTransferUtils.getInstance(app).transferFiles(CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[] {id}),
				DataModelSLPF.getInstance().getLocalDevice().getId(), options);
		// The list below reads its sessions from the provider, so this waits up to 20 idle steps
		// until a transfer session row exists.
		for (int i = 0; i < 20 && count(ASPMediaStore.FileTransferSessions.CONTENT_URI) == 0; i++) {
			idle(1);
		}

		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("jumpto_mediaType", "Doc"));
		// The menu click only records the started intent; the list activity is then built from
		// that intent so it gets the same extras.
		shadowOf(home).clickMenuItem(R.id.option_file_transfer_manager);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// A null result here would mean the intent names no declared activity.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		FileTransferListActivity transfers = Robolectric.buildActivity(FileTransferListActivity.class, intent).setup().get();
		idle(1);
		shot(transfers, "transfers");
		View row = transfers.getListView().getChildAt(0);
		assertEquals(photo.getName(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// The second line is the state string filled with the completed label, the target name
		// Device and the photo's size formatted from its file length.
		assertEquals(transfers.getString(R.string.file_transfer_list_state, transfers.getString(R.string.file_transfer_completed), "Device",
				android.text.format.Formatter.formatFileSize(transfers, photo.length())), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}
}
