package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.ContentsActivity;

import com.samsung.android.slinkcloud.R;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * The home screen with all four cards that a new user's device brings to the dashboard (a day of five photos for the
 * photo wall, the clouds to sign in to, the swipe guide, the camera's photos to lock): the lanes under them show the
 * device's photos, and the swipe guide, swiped aside as it says, leaves the dashboard.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeDashboardCardsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLanesShowThePhotosUnderTheFourCardsAndASwipedCardGoes() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.putPhotos("2024-07-14", 3);
			final Activity home = SignedInLaunchTest.home(host);
			final View page = home.findViewById(R.id.contents_page_container);
			// the cards come when the home screen resumes: the user looks for something and comes back
			Shadows.shadowOf(home).clickMenuItem(R.id.ab_item_search_id);
			host.run(1);
			host.back();
			host.settle(ContentsActivity.class, 60);
			final ViewGroup dashboard = (ViewGroup) home.findViewById(R.id.contents_dashboard);
			// Compared as sets, so the order the cards show in doesn't matter.
			assertEquals(new TreeSet<>(Arrays.asList("DashItemCloudSignGuideView", "DashItemPhotoWallView", "DashItemSafeBoxGuideView", "DashItemSwipeGuideView")),
					scroll(host, dashboard, -200));
			assertEquals(SignedInLaunchTest.photos(), SignedInLaunchTest.awaitPhotos(host, page));

			// Scrolls back down, up to 6 drags, until the swipe guide shows again.
			for (int i = 0; i < 6 && card(dashboard, "DashItemSwipeGuideView") == null; i++) {
				host.drag(dashboard, 0, 200, 500);
			}
			final View guide = card(dashboard, "DashItemSwipeGuideView");
			// A quick sideways drag of half the card's width, the swipe the guide asks for.
			host.drag(guide, guide.getWidth() / 2f, 0, 0);
			// Scrolls both ways, since the dashboard's position after the card leaves is not
			// known; every card seen either way counts.
			final Set<String> left = scroll(host, dashboard, 200);
			left.addAll(scroll(host, dashboard, -200));
			assertEquals(new TreeSet<>(Arrays.asList("DashItemCloudSignGuideView", "DashItemPhotoWallView", "DashItemSafeBoxGuideView")), left);
		} finally {
			host.stop();
		}
	}

	/** The cards that show as the user scrolls the dashboard by dy at a time, to its end. */
	private static Set<String> scroll(Host host, ViewGroup dashboard, int dy) {
		final Set<String> shown = new TreeSet<>();
		// Six drags of dy each, collecting the cards that show after each step.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < dashboard.getChildCount(); j++) {
				final View card = ((ViewGroup) dashboard.getChildAt(j).findViewById(R.id.card_layout)).getChildAt(0);
				// A card counts only when card() picks this same instance, that is, when it shows
				// whole or over more than half the dashboard.
				if (card(dashboard, card.getClass().getSimpleName()) == card) {
					shown.add(card.getClass().getSimpleName());
				}
			}
			host.drag(dashboard, 0, dy, 500);
		}
		return shown;
	}

	/** The dashboard's card of the class, when it shows whole, or over most of the dashboard; null otherwise. */
	private static View card(ViewGroup dashboard, String type) {
		for (int i = 0; i < dashboard.getChildCount(); i++) {
			final View card = ((ViewGroup) dashboard.getChildAt(i).findViewById(R.id.card_layout)).getChildAt(0);
			final Rect shown = new Rect();
			if (card.getClass().getSimpleName().equals(type) && card.getGlobalVisibleRect(shown)
					&& (shown.height() == card.getHeight() || shown.height() > dashboard.getHeight() / 2)) {
				return card;
			}
		}
		return null;
	}
}
