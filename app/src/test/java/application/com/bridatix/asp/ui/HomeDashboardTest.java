package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import app.DeviceWithDropbox;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.laneview.MainHeaderDecoration;

import com.samsung.android.slinkcloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;

/**
 * The home screen's dashboard offers the clouds for sign-in; once the user signs in to Dropbox from its entry there,
 * through the storage sign-in screen and the Dropbox OAuth page of the stand-in server, the entry shows Dropbox
 * registered, the other clouds stay offered, and the home screen's lanes take Dropbox's lane, whose header shows it.
 */
public class HomeDashboardTest extends DeviceWithDropbox {

	/** The app is not signed in to Dropbox yet. */
	@Before
	@Override
	public void setUp() throws Exception {
		// This setUp replaces the inherited one: the folder stays empty and no sign-in is made.
		cloud = temporaryFolder.newFolder("dropbox");
		startDropbox();
	}

	@Test
	public void aCloudSignedInFromTheDashboardShowsThereAsRegistered() throws Exception {
		app.goHome();
		// Both data models must hold the Dropbox device before the home screen is built, or its
		// entry may not show.
		dropbox = await(() -> DataModelSLPF.getInstance().getDeviceByStorageType("dropbox"));
		await(() -> DataModel.getInstance().getDeviceById(dropbox.getId()));
		final Activity home = Robolectric.buildActivity(ContentsActivity.class).setup().get();
		final View dashboard = home.findViewById(R.id.contents_dashboard);
		final View entry = await(() -> dashboard.findViewById(R.id.signing_dropbox));
		// Before the click, the entry must still offer the sign-in.
		await(() -> guide(entry, R.string.short_signin_with));
		entry.performClick();
		signInOnTheStorageSignInScreen();
		await(() -> guide(entry, R.string.dashboard_cloud_registered));
		// The lane is found by the tag of Dropbox's device id; header gives null until it exists
		// and draws.
		await(() -> header(home.getWindow().getDecorView().findViewWithTag(dropbox.getId()), app.getResources().getColor(R.color.dropbox_color)));
		// Google Drive's entry must still offer the sign-in.
		assertNotNull(guide(dashboard.findViewById(R.id.signing_googledrive), R.string.short_signin_with));
		shot(home, "home-dashboard-signed-in");
	}

	/**
	 * TRUE when the header that the lanes' view draws over the lane shows the colour (a cloud's header draws its name and
	 * sizes in the cloud's colour); null otherwise.
	 */
	private static Boolean header(View lane, int colour) {
		// Null keeps await waiting until the lanes hold the lane.
		if (lane == null) {
			return null;
		}
		final View lanes = (View) lane.getParent();
		// The whole lanes' view is drawn, as the header is drawn by the lanes' view over the lane,
		// not by the lane.
		final Bitmap bitmap = Bitmap.createBitmap(lanes.getWidth(), lanes.getHeight(), Bitmap.Config.ARGB_8888);
		lanes.draw(new Canvas(bitmap));
		// Only the lane's columns, clamped to the bitmap, and the header's rows are scanned; one
		// pixel of the exact colour is enough.
		for (int x = Math.max(0, lane.getLeft()); x < Math.min(lane.getRight(), bitmap.getWidth()); x++) {
			for (int y = 0; y < MainHeaderDecoration.getHeaderHeight(); y++) {
				if (bitmap.getPixel(x, y) == colour) {
					return Boolean.TRUE;
				}
			}
		}
		return null;
	}

	/** TRUE when the dashboard entry's guide shows the text; null otherwise. */
	private Boolean guide(View entry, int text) {
		// TRUE or null, the form await takes.
		return app.getString(text).contentEquals(((TextView) entry.findViewById(R.id.signing_guide_text)).getText()) ? Boolean.TRUE : null;
	}
}
