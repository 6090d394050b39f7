package application.com.bridatix.asp.oldslpfui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.samsung.android.slinkcloud.R;

import org.junit.Test;

import app.HomeWithDropbox;

/**
 * The gallery shares a photo with the app; on the phone's send-to screen the user changes their mind and taps Cancel.
 */
public class SendToCancelTest extends HomeWithDropbox {

	@Test
	public void cancelLeavesThePhonesSendToScreen() throws Exception {
		// An ACTION_SEND with a JPEG type and a MediaStore image URI in EXTRA_STREAM, the form a
		// gallery's share takes.
		host.open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")));
		assertNotNull(host.settle(SendToActivity.class, 30));
		host.tap(R.id.sendto_cancel);
		// One second lets the finishing screen leave before the running screens are checked.
		host.run(1);
		assertFalse(host.running().contains(SendToActivity.class));
	}
}
