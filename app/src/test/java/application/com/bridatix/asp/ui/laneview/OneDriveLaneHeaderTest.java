package application.com.bridatix.asp.ui.laneview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.ui.OAuthWebView;
import start.Host;
import stubs.device.DeviceRunner;

/**
 * From the start, the user signs in to OneDrive from the home screen's dashboard; the lane header of OneDrive, drawn
 * while the home screen shows, comes to show the space that the stand-in reports: 5262 B used of 5 GiB.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OneDriveLaneHeaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLaneHeaderShowsTheSpaceOfOneDrive() throws Exception {
		// The file's 5262 zero bytes are the used space the header is expected to show.
		Files.write(new File(folder.newFolder("onedrive"), "notes.txt").toPath(), new byte[5262]);
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.home();
			host.openCloud(R.id.signing_onedrive);
			assertNotNull(host.settle(OAuthWebView.class, 30));
			host.grant();
			assertNotNull(host.settle(ContentsActivity.class, 60));
			// The app's own formatter builds the expectation, so units and locale match the
			// header. 5L << 30 = 5 × 1,073,741,824 = 5,368,709,120 bytes (5 GiB); the shift is
			// done on a long because 5 << 30 overflows an int.
			final String shown = UiUtils.formatShortFileSize(host.app, 5262) + " / " + UiUtils.formatShortFileSize(host.app, 5L << 30);
			String header = null;
			// The header can be drawn or updated late, so this polls up to 60 steps and stops as
			// soon as it matches.
			for (int i = 0; i < 60 && !shown.equals(header); i++) {
				host.run(1);
				header = header(host.top().getWindow().getDecorView(), DataModelSLPF.getInstance().getDeviceByStorageType("onedrive").getId());
			}
			assertEquals(shown, header);
		} finally {
			host.stop();
		}
	}

	/** The used and total space that the lanes under the view draw in the device's header; null when none is drawn. */
	private static String header(View view, int device) {
		if (view instanceof MultiLaneView) {
			// Reaches the private mainHeaderDecoration field by reflection; renaming that field
			// breaks this lookup.
			final HeaderView header = ((MainHeaderDecoration) ReflectionHelpers.getField(view, "mainHeaderDecoration")).mHeaders.get(device);
			return header == null ? null : header.header_use_size.getText() + " / " + header.header_total_size.getText();
		}
		// Depth-first through the view tree; the first header found wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final String found = header(((ViewGroup) view).getChildAt(i), device);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
