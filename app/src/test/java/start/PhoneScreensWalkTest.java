/*
 * Walks a phone-sized first run by touch and checks each screen on the way with one recursive pass
 * over the front window's views. The test drives `Host` through the screens and calls `usable`
 * after each one. `usable` picks the showing dialog or else the top activity. `check` then walks
 * that window's view tree and adds any fault to the shared `faults` list, using `reached` and
 * `within` to replay how a touch at a control's centre is handed down.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.IntroductionActivity;
import application.com.bridatix.asp.ui.TermsOfServiceActivity;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceRunner;

/**
 * A new user's way in on a phone of 360 by 740 dp, by touch from the launch: the introduction, the terms, the home
 * screen's pages, its menu's search, edit mode and settings, the sort dialog and the safe box card's photos. On each
 * screen, each control that shows (a view that takes taps) has a size, lies within the window unless it scrolls with a
 * list, and is what a touch on its middle reaches, not a view over it.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PhoneScreensWalkTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects faults from every screen instead of failing on the first, so one run reports them
	 * all.
	 */
	private final List<String> faults = new ArrayList<>();
	private Host host;

	@Test
	public void eachControlOnTheWayInShowsAndTakesTouches() throws Exception {
		host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.signIn();
			host.launch();
			// Asserted non-null because later touches read views from this activity.
			final Activity intro = host.settle(IntroductionActivity.class, 60);
			assertNotNull(intro);
			for (int page = 1; page < 4; page++) {
				usable("introduction page " + page);
				host.touch(intro.findViewById(R.id.intro_next), 0);
				host.run(1);
			}
			usable("introduction page 4");
			host.touch(intro.findViewById(R.id.intro_skip), 0);
			final Activity terms = host.settle(TermsOfServiceActivity.class, 60);
			assertNotNull(terms);
			usable("terms");
			host.touch(terms.findViewById(R.id.terms_check), 0);
			host.touch(terms.findViewById(R.id.terms_next), 0);
			final Activity home = host.settle(ContentsActivity.class, 120);
			assertNotNull(home);
			host.run(15);
			for (int page = 0; page < 3; page++) {
				host.choose(R.id.contents_page_spinner, page);
				host.run(3);
				usable("home page " + page);
			}
			host.pick(R.id.option_sortby);
			usable("sort by");
			// The sort dialog is dismissed before going on; otherwise it would stay the latest
			// showing dialog and later checks would inspect it instead of the activity.
			host.press(DialogInterface.BUTTON_NEGATIVE);
			host.choose(R.id.contents_page_spinner, 0);
			host.run(3);
			for (int item : new int[] {R.id.ab_item_search_id, R.id.ab_item_editmode_id, R.id.option_settings}) {
				host.pick(item);
				host.run(3);
				usable(host.app.getResources().getResourceEntryName(item));
				host.back();
			}
			// Each `back()` must return to the home screen, since the next touch uses `home`'s
			// views.
			assertTrue(host.top() instanceof ContentsActivity);
			host.touch(home.findViewById(R.id.default_lock_layout), 0);
			host.run(3);
			usable("safe box photos");
			// Comparing with an empty list makes a failure print every collected fault.
			assertEquals(new ArrayList<String>(), faults);
		} finally {
			// Runs even when an assertion fails.
			host.stop();
		}
	}

	/** Notes each control of the window in front (a dialog's, when one shows) that is 0 px, off the window or covered. */
	private void usable(String screen) {
		host.run(1);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so `isShowing` decides between it and the
		// top activity.
		final View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : host.top().getWindow()).getDecorView();
		check(screen, window, window, false);
	}

	private void check(String screen, View window, View view, boolean scrolls) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own package, are looked up by name;
		// `View.NO_ID` (-1) shifts to 0xff and is skipped, so the lookup never sees it.
		final String name = view.getClass().getSimpleName() + (view.getId() >>> 24 == 0x7f ? " " + host.app.getResources().getResourceEntryName(view.getId()) : "");
		final Rect shown = new Rect();
		if (view.isClickable() && view.isEnabled()) {
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				faults.add(screen + ": " + name + " is 0 px");
			} else if (!view.getGlobalVisibleRect(shown) || shown.width() < view.getWidth() || shown.height() < view.getHeight()) {
				if (!scrolls) {
					faults.add(screen + ": " + name + " is off the window");
				}
			} else {
				// Only a fully visible control gets the touch test, at the centre of its visible
				// rect.
				final View reached = reached(window, shown.centerX(), shown.centerY());
				if (reached == null || !within(reached, view)) {
					faults.add(screen + ": a touch on " + name + " reaches " + (reached == null ? "nothing" : reached.getClass().getSimpleName()));
				}
			}
		}
		// Once true, the flag passes to every descendant, so views inside a scrolling container
		// skip only the off-window check; the container itself uses its parent's flag.
		final boolean lists = scrolls || view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
				|| view instanceof android.support.v7.widget.RecyclerView || view instanceof android.support.v4.view.ViewPager;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			check(screen, window, ((ViewGroup) view).getChildAt(i), lists);
		}
	}

	/** The view that a touch at the point reaches, as Android hands it on: the topmost child first, then its parent. */
	private static View reached(View view, int x, int y) {
		final Rect shown = new Rect();
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(shown) || !shown.contains(x, y)) {
			return null;
		}
		// Starts at the last child, which is drawn on top; a non-group starts at -1 and skips the
		// loop.
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			final View child = reached(((ViewGroup) view).getChildAt(i), x, y);
			if (child != null) {
				return child;
			}
		}
		// When no child takes the touch, the view keeps it only if it handles clicks or long
		// clicks. Otherwise null lets the parent try its next child behind.
		return view.isClickable() || view.isLongClickable() ? view : null;
	}

	private static boolean within(View view, View control) {
		// Climbs parents from the reached view, so a touch landing on a child of the control still
		// counts as reaching it.
		for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			if (at == control) {
				return true;
			}
		}
		return false;
	}
}
