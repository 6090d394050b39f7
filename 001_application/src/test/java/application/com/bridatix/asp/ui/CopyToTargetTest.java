package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import application.com.bridatix.asp.ui.laneview.BasicResultItemView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.Test;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;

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
		Intent transfer = sendSelected(home, R.id.edit_copy, "Trips");
		assertEquals(DataModelSLPF.getInstance().getLocalDevice().getId(), transfer.getLongExtra(CloudGatewayFileTransferUtils.EXTRA_DEVICE_ID, 0));
		CloudGatewayFileTransferUtils.TransferOptions options = transfer.getParcelableExtra(CloudGatewayFileTransferUtils.EXTRA_TRANSFER_OPTIONS);
		assertEquals(new File(root, "Trips").getPath(), options.targetDirectoryPath);
		assertFalse(options.deleteSourceFilesWhenTransferIsComplete);
		assertEquals(photo.getPath(), data(CloudGatewayMediaSet.createFromIntent(transfer)));

		// the transfer puts the photo in Trips and leaves it where it was
		run(transfer);
		File copy = new File(root, "Trips/" + photo.getName());
		assertTrue(copy.exists());
		assertTrue(photo.exists());
	}
}
