package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import org.junit.Test;

import device.Device;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * The home screen that shows while no cloud is signed in: its photos page has the clouds' sign-in column beside the
 * device's lane. A cloud's sign-in, which its plug-in records on the cloud's device, changes the device list, and
 * the home screen follows it.
 */
public class CloudSignedInOnTheHomeScreenTest extends HomeScreen {
	@Test
	public void theCloudsLaneTakesTheSignInColumnsPlaceOnceItIsSignedIn() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 0));
		final View page = home.findViewById(R.id.contents_page_container);
		// the sign-in column shows while no cloud is signed in, so its absence below proves that
		// the cloud's lane took its place
		assertNotNull(find(page, CloudSignLayout.class));

		final DeviceSLPF dropbox = DataModelSLPF.getInstance().getDeviceByStorageType("dropbox");
		dropbox.setWebStorageSignedIn(true);
		dropbox.commitChanges();
		// the page rebuilds only once the committed change reaches the device list, so wait for
		// the lane tagged with the cloud's id before asserting
		Device.await(() -> page.findViewWithTag(dropbox.getId()) != null);
		shot(home, "photos-cloud-signed-in");
		assertNull(find(page, CloudSignLayout.class));
		// the title tab names the cloud whose lane is shown
		assertEquals("Dropbox", ((TextView) home.findViewById(R.id.contents_title_tabs).findViewById(R.id.title_tab_strip_body)).getText().toString());
	}
}
