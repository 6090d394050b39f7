package platform.com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.DeviceWithDropbox;

/**
 * A file of the cloud, moved into the folder of the cloud that it is in, stays there: it is skipped, not uploaded onto
 * itself and then deleted as the moved source.
 */
public class C2CTransferTaskTest extends DeviceWithDropbox {

	@Test
	public void aCloudFileMovedIntoItsOwnFolderStaysThere() throws Exception {
		final byte[] sea = Files.readAllBytes(new File(cloud, "Photos/sea.jpg").toPath());
		final CloudGatewayFileTransferUtils.TransferOptions move = new CloudGatewayFileTransferUtils.TransferOptions();
		move.deleteSourceFilesWhenTransferIsComplete = true;
		// The target is the folder the file already sits in, the same "/Photos" as the source.
		move.targetDirectoryPath = "/Photos";
		CloudGatewayFileTransferUtils.getInstance((Context) app).transferFiles(
				CloudGatewayMediaSet.createFromFileBrowserIds(dropbox.getId(), "/Photos", new String[] {"/Photos/sea.jpg"}, true, "last_modified DESC"), dropbox.getId(), move);
		// Only once the session is COMPLETE is the file compared; a self-upload followed by
		// deleting the source would leave nothing to read.
		await(() -> row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "targetDeviceId=" + dropbox.getId() + " AND state='COMPLETE'", "_id"));
		// readAllBytes throws if the move deleted the file, so this also checks that it still
		// exists.
		assertArrayEquals(sea, Files.readAllBytes(new File(cloud, "Photos/sea.jpg").toPath()));
	}
}
