package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import application.com.bridatix.asp.ui.laneview.BasicResultItemView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferStarterService;

/**
 * Copying a photo selected on the photos page to a folder picked in the target selection.
 */
public class CopyToTargetTest extends HomeScreen {
	@Test
	public void aPhotoIsCopiedToTheFolderPickedInTheTargetSelection() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 0));
		shadowOf(home).clickMenuItem(R.id.ab_item_editmode_id);
		idle(1);
		tap(home, find(home.getWindow().getDecorView(), BasicResultItemView.class));
		idle(1);
		shot(home, "photos-edit");
		tap(home, home.findViewById(R.id.edit_copy));
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertNotNull(app.getPackageManager().resolveActivity(pick.intent, 0));

		// the user opens Trips and copies there
		TargetSelectionActivity target = Robolectric.buildActivity(TargetSelectionActivity.class, pick.intent).setup().get();
		idle(3);
		ListView list = (ListView) target.getFragmentManager().findFragmentByTag("TARGET_SELECTION").getView().findViewById(android.R.id.list);
		list.setSelection(1);
		idle(1);
		row(list, "Trips").performClick();
		idle(2);
		shot(target, "target-selection");
		tap(target, target.findViewById(R.id.copy));
		shadowOf(home).receiveResult(pick.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		idle(1);

		Intent transfer = null;
		for (Intent service; (service = shadowOf(home).getNextStartedService()) != null; ) {
			if (CloudGatewayFileTransferUtils.ACTION_TRANSFER.equals(service.getAction())) {
				transfer = service;
			}
		}
		assertNotNull(transfer);
		assertEquals(DataModelSLPF.getInstance().getLocalDevice().getId(), transfer.getLongExtra(CloudGatewayFileTransferUtils.EXTRA_DEVICE_ID, 0));
		CloudGatewayFileTransferUtils.TransferOptions options = transfer.getParcelableExtra(CloudGatewayFileTransferUtils.EXTRA_TRANSFER_OPTIONS);
		assertEquals(new File(root, "Trips").getPath(), options.targetDirectoryPath);
		assertFalse(options.deleteSourceFilesWhenTransferIsComplete);
		assertEquals(photo.getPath(), data(CloudGatewayMediaSet.createFromIntent(transfer)));

		// the transfer puts the photo in Trips and leaves it where it was
		Robolectric.buildService(FileTransferStarterService.class, transfer).create().startCommand(0, 1);
		File copy = new File(root, "Trips/" + photo.getName());
		for (int i = 0; i < 20 && !copy.exists(); i++) {
			idle(1);
		}
		assertTrue(copy.exists());
		assertTrue(photo.exists());
	}
}
