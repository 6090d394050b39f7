package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.dashboard.DashItemMemoryOptimizationGuideView;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * On a nearly full device whose camera holds large photos, once the user is signed in to Dropbox, the dashboard shows
 * the memory optimisation card: its title, the storage used, what moving frees, the photos to move (the last under the
 * more mark) and the button that moves them to Dropbox, each apart from the others within the card.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlmostFullCardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theCardShowsItsPartsApart() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.fillStorage();
			host.home();
			host.signInToDropbox();
			final ViewGroup dashboard = (ViewGroup) host.top().findViewById(R.id.contents_dashboard);
			View card = null;
			// Drags up by 200 at a time, at most 30 times, until the card's buttons show.
			for (int i = 0; i < 30 && (card == null || !card.findViewById(R.id.layout_mo_buttons).isShown()); i++) {
				host.drag(dashboard, 0, -200, 500);
				card = card(dashboard);
			}
			assertNotNull(card);
			final List<View> parts = new ArrayList<>();
			for (int id : new int[] {R.id.memory_optimization_title, R.id.tv_mo_space_used, R.id.tv_mo_space_used_detail, R.id.tv_mo_free_space_detail,
					R.id.tv_mo_content_info, R.id.mo_img1, R.id.mo_img2}) {
				parts.add(card.findViewById(id));
			}
			// The move button is the first child of the button layout.
			parts.add(((ViewGroup) card.findViewById(R.id.layout_mo_buttons)).getChildAt(0));
			// The overlay on the second image is the more mark over the last photo.
			assertTrue(card.findViewById(R.id.mo_img2_overlay).isShown());
			final List<Rect> shown = new ArrayList<>();
			for (View part : parts) {
				final Rect at = new Rect();
				// The drawing rect is in the part's own coordinates, so it is moved into the
				// card's coordinates before comparing.
				part.getDrawingRect(at);
				((ViewGroup) card).offsetDescendantRectToMyCoords(part, at);
				// Each part must show, be non-empty and lie wholly within the card's bounds.
				assertTrue(part.isShown() && !at.isEmpty() && new Rect(0, 0, card.getWidth(), card.getHeight()).contains(at));
				for (Rect other : shown) {
					// Rect.intersects counts only a shared area, so parts that merely touch along
					// an edge still pass.
					assertFalse(Rect.intersects(at, other));
				}
				shown.add(at);
			}
		} finally {
			host.stop();
		}
	}

	/** The dashboard's memory optimisation card once it shows; null before. */
	private static View card(ViewGroup dashboard) {
		for (int i = 0; i < dashboard.getChildCount(); i++) {
			// The card view is the first child of each item's card_layout.
			final View card = ((ViewGroup) dashboard.getChildAt(i).findViewById(R.id.card_layout)).getChildAt(0);
			if (card instanceof DashItemMemoryOptimizationGuideView && card.isShown()) {
				return card;
			}
		}
		return null;
	}
}
