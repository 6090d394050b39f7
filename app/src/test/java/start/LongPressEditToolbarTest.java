/*
 * Drives the signed-in home screen through a shared Host. Each test stages media with putMedia,
 * reaches the home screen, and collects the shown photo tiles by walking the view tree. It then
 * touches tiles and toolbar buttons and checks what shows or what leaves the app. The Host is
 * stopped in finally, so a failed assertion still releases it.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.TargetSelectionActivity;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * A finger held on a photo of the home screen's lanes selects it and brings the edit toolbar: its More shows the
 * toolbar's other choices and Back the first ones, whose Copy opens the target picker; a tap adds a photo, and Share
 * hands the photos to another app.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LongPressEditToolbarTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aLongPressBringsTheEditToolbarWhoseMoreAndCopyWork() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final Activity home = SignedInLaunchTest.home(host);
			final View page = home.findViewById(R.id.contents_page_container);
			// The first tile in view-tree order is held for 1000, which makes the long press; the
			// later drags pass 0 as plain taps.
			host.drag(photos(page, new ArrayList<>()).get(0), 0, 0, 1000);
			assertTrue(home.findViewById(R.id.edit_copy).isShown());
			// Only the first page of toolbar choices shows, so Share stays GONE until More is
			// tapped.
			assertEquals(View.GONE, home.findViewById(R.id.edit_share).getVisibility());

			// More swaps the pages: Share shows and Copy goes GONE, the reverse of the page above.
			host.drag(home.findViewById(R.id.edit_next), 0, 0, 0);
			assertTrue(home.findViewById(R.id.edit_share).isShown());
			assertEquals(View.GONE, home.findViewById(R.id.edit_copy).getVisibility());
			host.drag(home.findViewById(R.id.edit_previous), 0, 0, 0);
			// Copy is back on screen only after Back, so this order is needed before asserting the
			// target picker is on top.
			host.drag(home.findViewById(R.id.edit_copy), 0, 0, 0);
			assertTrue(host.top() instanceof TargetSelectionActivity);
		} finally {
			host.stop();
		}
	}

	/** Two photos held and tapped, then More and Share: the app the user shares with opens each link and reads its photo. */
	@Test
	public void shareHandsLinksThatReadThePhotos() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final Activity home = SignedInLaunchTest.home(host);
			final List<BasicResultItemView> photos = photos(home.findViewById(R.id.contents_page_container), new ArrayList<>());
			host.drag(photos.get(0), 0, 0, 1000);
			host.touch(photos.get(1), 0);
			host.drag(home.findViewById(R.id.edit_next), 0, 0, 0);
			host.drag(home.findViewById(R.id.edit_share), 0, 0, 0);
			// The host runs two steps so the share has gone out before the last intent in
			// host.elsewhere is taken as it.
			host.run(2);
			final Intent sent = host.elsewhere.get(host.elsewhere.size() - 1);
			assertEquals(Host.MESSAGES, sent.getComponent());
			final List<Uri> links = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(2, links.size());
			// the links read the two photos, in any order
			final Set<String> expected = new HashSet<>(), read = new HashSet<>();
			for (int i = 0; i < 2; i++) {
				// Each tile's source id finds its file path in the app's provider, so the expected
				// bytes come from the photo's own file.
				try (Cursor row = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_data"}, "_id=?",
						new String[] {Integer.toString(photos.get(i).getSource().id)}, null)) {
					assertTrue(row.moveToFirst());
					// Bytes are Base64-encoded because arrays compare by identity in a set, while
					// strings compare by content.
					expected.add(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(row.getString(0)).toPath())));
				}
				try (InputStream in = host.app.getContentResolver().openInputStream(links.get(i))) {
					read.add(Base64.getEncoder().encodeToString(IOUtils.toByteArray(in)));
				}
			}
			// Sets make the check order-free, since links.get(i) need not match photos.get(i).
			assertEquals(expected, read);
		} finally {
			host.stop();
		}
	}

	/**
	 * Visits depth first and adds visible tiles in tree order, still descending into each one. It
	 * fills and returns the given list, so callers pass a new one.
	 */
	private static List<BasicResultItemView> photos(View view, List<BasicResultItemView> found) {
		if (view instanceof BasicResultItemView && view.isShown()) {
			found.add((BasicResultItemView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			photos(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}
}
