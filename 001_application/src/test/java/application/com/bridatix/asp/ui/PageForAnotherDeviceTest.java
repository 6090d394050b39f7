package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;

/**
 * The home screen, open on the photos of all devices, is launched again for the device alone: the photos page then
 * shows the device's.
 */
public class PageForAnotherDeviceTest extends HomeScreen {
	@Test
	public void aLaunchForTheDeviceOnTheSamePageShowsTheDevice() throws Exception {
		ActivityController<ContentsActivity> home = Robolectric.buildActivity(ContentsActivity.class, new Intent(app, ContentsActivity.class)).setup();
		idle(5);
		int device = DataModelSLPF.getInstance().getLocalDevice().getId();
		home.newIntent(new Intent(app, ContentsActivity.class).putExtra(ContentsActivityInterface.INTENT_DEVICE_ID, device));
		idle(2);
		assertEquals(device, home.get().getDevice().getId());
		assertEquals(device, home.get().getSelectedTab().getDevice().getId());
	}
}
