package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.LoginActivity;
import application.com.bridatix.asp.ui.MobileChargesNotificationActivity;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * The launch from the launcher with the user signed in to the account app: it reaches the home screen,
 * whose photo page shows the photos that the device holds, under the dashboard's card for signing in
 * to the clouds; its Documents page, opened before the app's first media sync, lists the device's documents once the
 * sync has told of them.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignedInLaunchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reachesHomeWhosePhotoPageShowsTheDevicesPhotos() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final Activity home = home(host);
			// no terms or introduction on the way: the user is past the first run.
			assertEquals(Arrays.asList(MobileChargesNotificationActivity.class, LoginActivity.class, ContentsActivity.class), host.reached);
			final View page = home.findViewById(R.id.contents_page_container);
			// the page has loaded: the home screen's loading spinner is gone
			assertEquals(View.GONE, home.findViewById(R.id.contents_loading).getVisibility());
			// the dashboard's sign-in card names the clouds, the clouds' lane shows each name on one
			// line, and the lanes keep room below the dashboard, which scrolls what it can't show: more
			// than a third of the screen (on 360x640 dp, 481 of 1280 px under the safe box card: the lanes'
			// header and the rows of the device's photos)
			final View dashboard = home.findViewById(R.id.contents_dashboard);
			final List<String> names = new ArrayList<>();
			for (int cloud : new int[] {R.id.signing_dropbox, R.id.signing_googledrive, R.id.signing_onedrive}) {
				names.add(name(dashboard, cloud).getText().toString());
				assertEquals(1, name(page, cloud).getLineCount());
			}
			assertEquals(Arrays.asList("Dropbox", "Google Drive", "OneDrive"), names);
			final int[] at = new int[2];
			page.getLocationInWindow(at);
			// the room from the page's top to the window's bottom must exceed a third of the
			// window: 640 dp at xhdpi is 1280 px, so more than 426 px.
			assertTrue(home.getWindow().getDecorView().getHeight() - at[1] > home.getWindow().getDecorView().getHeight() / 3);
		} finally {
			host.stop();
		}
	}

	@Test
	public void theDocumentsPageOpenedRightAfterTheStartListsTheDevicesDocuments() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.home();
			// the user picks Documents from the page spinner before the app's first media sync (10 s from its start) is done
			host.choose(R.id.contents_page_spinner, 2);
			// polled for up to 30 s, past the sync's 10 s start, until a shown text reads
			// report.pdf.
			for (int i = 0; i < 30 && host.showing("report.pdf") == null; i++) {
				host.run(1);
			}
			assertNotNull(host.showing("report.pdf"));
		} finally {
			host.stop();
		}
	}

	/**
	 * the cloud's entry must exist under in, or findViewById on null throws.
	 */
	static TextView name(View in, int cloud) {
		return (TextView) in.findViewById(cloud).findViewById(R.id.signing_cloud_name);
	}

	/** The signed-in user, past the first run, launches the app: the home screen, once its page shows the device's photos. */
	static Activity home(Host host) {
		final Activity home = host.home();
		assertEquals(photos(), awaitPhotos(host, home.findViewById(R.id.contents_page_container)));
		return home;
	}

	/** The colours of the device's photos. */
	static Set<Integer> photos() {
		// a sorted set, so it equals what awaitPhotos returns whatever order the photos are drawn
		// in.
		final Set<Integer> photos = new TreeSet<>();
		for (int colour : Host.PHOTO_COLOURS) {
			photos.add(colour);
		}
		return photos;
	}

	/**
	 * The device's photos that the view shows, once it shows them all or 30 s have passed: the home screen may settle
	 * before the app's first media sync, which waits 10 s from its start.
	 */
	static Set<Integer> awaitPhotos(Host host, View view) {
		final Set<Integer> shown = new TreeSet<>();
		photosShown(view, shown);
		// each pass clears and rescans, so a photo no longer drawn drops out; the loop stops early
		// once every colour is seen.
		for (int i = 0; i < 30 && !shown.equals(photos()); i++) {
			host.run(1);
			shown.clear();
			photosShown(view, shown);
		}
		return shown;
	}

	/** The device's photos among the images that show on the screen: each is known by its colour, near its corner. */
	static void photosShown(View view, Set<Integer> shown) {
		// hidden or zero-sized views draw nothing and are skipped along with their children.
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		// getGlobalVisibleRect is false for an image wholly clipped off screen, which is then not
		// counted.
		if (view instanceof ImageView && view.getGlobalVisibleRect(new Rect())) {
			final Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(drawn));
			// sampled a tenth of the way in from the top-left corner: on a 200 x 200 px view,
			// pixel (20, 20).
			final int pixel = drawn.getPixel(view.getWidth() / 10, view.getHeight() / 10);
			for (int colour : Host.PHOTO_COLOURS) {
				// a summed channel difference under 30 counts as that colour: (250, 10, 10)
				// against (255, 0, 0) gives 5 + 10 + 10 = 25.
				if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
						+ Math.abs(Color.blue(pixel) - Color.blue(colour)) < 30) {
					shown.add(colour);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				photosShown(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
