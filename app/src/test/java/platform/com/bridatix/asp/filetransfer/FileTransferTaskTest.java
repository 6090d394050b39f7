package platform.com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import app.DeviceWithDropbox;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;

/**
 * The Cloud Manager uploads a file that is given no target folder into "Cloud Together" at the cloud's root, which it
 * makes through the provider's folder call.
 */
public class FileTransferTaskTest extends DeviceWithDropbox {

	@Test
	public void anUploadWithoutATargetFolderLandsInCloudTogetherAtTheCloudsRoot() throws Exception {
		CloudGatewayFileTransferUtils.getInstance((Context) app).transferFiles(new long[] {photoId}, dropbox.getId(),
				new CloudGatewayFileTransferUtils.TransferOptions());
		assertCompleteSession(dropbox.getId(), photo.length());
		// File.list gives no set order, so it is sorted; exactly these two names means nothing
		// else was made at the root.
		assertEquals(Arrays.asList("Cloud Together", "Photos"), Arrays.asList(sorted(cloud.list())));
		assertArrayEquals(photoBytes, Files.readAllBytes(new File(cloud, "Cloud Together/beach.jpg").toPath()));

		// the folder call answers that it made a folder on the device too
		final File parent = temporaryFolder.newFolder();
		// The parent's path goes Base64 URL-safe and unwrapped; "Made" is the name of the folder
		// to create under it.
		assertTrue(CloudGatewayFileBrowserUtils.getInstance((Context) app).mrrControlCommand(DataModelSLPF.getInstance().getLocalDevice().getId(), 1,
				Base64.encodeToString(parent.getPath().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP), null, "Made"));
		assertTrue(new File(parent, "Made").isDirectory());
	}

	private static String[] sorted(String[] names) {
		// Sorts in place and hands back the same array.
		Arrays.sort(names);
		return names;
	}
}
