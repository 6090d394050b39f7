/*
 * Runs two transfers from the cloud to the same cloud and checks the cloud's backing folder
 * directly. The first moves /Photos/sea.jpg into /Photos with source deletion on, waits for a
 * completed session aimed at the cloud, and checks the file is still there with its bytes
 * unchanged. The second passes the same id with false instead of true, which per the assertion
 * selects every other file in /Photos, and copies them to /Copies.
 */
package platform.com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import app.DeviceWithDropbox;

/**
 * A file of the cloud, moved into the folder of the cloud that it is in, stays there: it is skipped, not uploaded onto
 * itself and then deleted as the moved source. All but one file of a folder, copied, are all the others.
 */
public class C2CTransferTaskTest extends DeviceWithDropbox {

	@Test
	public void aCloudFileMovedIntoItsOwnFolderStaysThere() throws Exception {
		// The original bytes are read before any transfer, so the move can be compared against
		// them.
		final byte[] sea = Files.readAllBytes(new File(cloud, "Photos/sea.jpg").toPath());
		// two more photos beside it, and a folder for the copies
		for (String name : new String[] {"wave.jpg", "shell.jpg"}) {
			Files.copy(new File(cloud, "Photos/sea.jpg").toPath(), new File(cloud, "Photos/" + name).toPath());
			server.changed("/Photos/" + name);
		}
		new File(cloud, "Copies").mkdir();
		server.changed("/Copies");
		final CloudGatewayFileTransferUtils.TransferOptions move = new CloudGatewayFileTransferUtils.TransferOptions();
		move.deleteSourceFilesWhenTransferIsComplete = true;
		move.targetDirectoryPath = "/Photos";
		CloudGatewayFileTransferUtils.getInstance((Context) app).transferFiles(
				CloudGatewayMediaSet.createFromFileBrowserIds(dropbox.getId(), "/Photos", new String[] {"/Photos/sea.jpg"}, true, "last_modified DESC"), dropbox.getId(), move);
		// The move session's _id is kept so the next wait can require a newer completed session;
		// otherwise this row would satisfy the second await at once.
		final String moved = await(() -> row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "targetDeviceId=" + dropbox.getId() + " AND state='COMPLETE'", "_id"))[0];
		assertArrayEquals(sea, Files.readAllBytes(new File(cloud, "Photos/sea.jpg").toPath()));

		// all but sea.jpg of /Photos, copied to /Copies, are the two others
		final CloudGatewayFileTransferUtils.TransferOptions copy = new CloudGatewayFileTransferUtils.TransferOptions();
		copy.targetDirectoryPath = "/Copies";
		CloudGatewayFileTransferUtils.getInstance((Context) app).transferFiles(
				CloudGatewayMediaSet.createFromFileBrowserIds(dropbox.getId(), "/Photos", new String[] {"/Photos/sea.jpg"}, false, "last_modified DESC"), dropbox.getId(), copy);
		// Only sessions with a larger _id than the move's count, so this waits for the copy
		// itself.
		await(() -> row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "targetDeviceId=" + dropbox.getId() + " AND state='COMPLETE' AND _id>" + moved, "_id"));
		final String[] copies = new File(cloud, "Copies").list();
		// File.list gives no guaranteed order, so the names are sorted before comparing.
		Arrays.sort(copies);
		assertEquals(Arrays.asList("shell.jpg", "wave.jpg"), Arrays.asList(copies));
	}
}
