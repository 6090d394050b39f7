/*
 * Builds the about screen, clicks its licence text and checks that the started intent resolves in
 * the manifest. It then builds LicenseInfoActivity from that intent and checks that its web view
 * loaded the license.html asset, which names Apache HttpClient.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.samsung.android.slinkcloud.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.device.DeviceRunner;

/**
 * The about screen's licence entry opens the licence page, which lists the libraries that the app ships.
 */
@RunWith(DeviceRunner.class)
public class LicenseInfoActivityTest {

	@Test
	public void theLicenceEntryShowsTheLicencesOfTheLibraries() throws Exception {
		final Activity about = Robolectric.buildActivity(AboutAppInfoActivity.class).setup().get();
		about.findViewById(R.id.licenseText).performClick();
		final Intent started = shadowOf(about).getNextStartedActivity();
		assertNotNull(about.getPackageManager().resolveActivity(started, 0));

		final Activity license = Robolectric.buildActivity(LicenseInfoActivity.class, started).setup().get();
		// The shadow records the last URL passed to loadUrl, so this shows what the page asked for
		// without rendering it.
		final String page = shadowOf((WebView) license.findViewById(R.id.licenseInfoWebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/license.html", page);
		// The asset is read directly, since the shadow WebView renders nothing that could be
		// inspected.
		try (InputStream in = license.getAssets().open("license.html")) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("Apache HttpClient"));
		}
	}
}
