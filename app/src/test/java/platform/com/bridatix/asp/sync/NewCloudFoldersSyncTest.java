package platform.com.bridatix.asp.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.DeviceWithDropbox;

/**
 * Dropbox's next sync brings the files of folders made since the last one: a photo that another client moved into a
 * new folder, and one that the app uploaded into the Cloud Together folder that it made for it.
 */
public class NewCloudFoldersSyncTest extends DeviceWithDropbox {

	@Test
	public void theNextSyncKeepsTheFilesOfNewFolders() throws Exception {
		// A new folder plus a move into it; all three paths are marked so the next sync sees them.
		new File(cloud, "Invoices").mkdir();
		Files.move(new File(cloud, "Photos/sea.jpg").toPath(), new File(cloud, "Invoices/sea.jpg").toPath());
		server.changed("/Invoices");
		server.changed("/Photos/sea.jpg");
		server.changed("/Invoices/sea.jpg");
		// With no target folder, the upload goes into "Cloud Together", which the upload makes.
		CloudGatewayFileTransferUtils.getInstance((Context) app).transferFiles(new long[] {photoId}, dropbox.getId(),
				new CloudGatewayFileTransferUtils.TransferOptions());
		assertCompleteSession(dropbox.getId(), photo.length());
		assertArrayEquals(photoBytes, Files.readAllBytes(new File(cloud, "Cloud Together/beach.jpg").toPath()));

		// the sync that brings the upload brings the move too
		assertEquals("/Cloud Together", await(() -> parentOf("beach.jpg")));
		assertEquals("/Invoices", parentOf("sea.jpg"));
		// The new folder itself must be listed at the root.
		assertEquals("/", parentOf("Invoices"));
	}

	/** The parent folder of the Dropbox entry with the name; null when there is none. */
	private String parentOf(String name) {
		final String[] row = row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId() + " AND _display_name='" + name + "'", "parent_cloud_id");
		return row == null ? null : row[0];
	}
}
