/*
 * Robolectric tests, run with native graphics at fixed screen qualifiers, of the home screen's
 * view by date. Each test starts a Host with media, opens the signed-in home screen, picks the
 * first entry of the view-as dialog and confirms it. It then walks the view tree depth first for
 * shown TimeHeaderView instances. The first test gathers the month labels before and after
 * dragging the lane up and checks their order. The second checks that each header's count badge
 * has the same colour as its month text.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import application.com.bridatix.asp.ui.laneview.TimeHeaderView;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceRunner;

/**
 * The home screen's photos viewed by date: each month of the device's photos and video stands over them, newest first.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MonthHeadersByDateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void byDateTheMonthsOfThePhotosShow() throws Exception {
		// The host is stopped in the finally block, so a failed assertion does not leave it
		// running.
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final Activity home = SignedInLaunchTest.home(host);
			final View page = home.findViewById(R.id.contents_page_container);
			Shadows.shadowOf(home).clickMenuItem(R.id.viewas);
			final AlertDialog viewAs = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(viewAs.isShowing());
			// Item 0 of the dialog's list is chosen, and the positive button applies it.
			viewAs.getListView().performItemClick(null, 0, 0);
			viewAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(3);
			// the user scrolls the lane up, under the dashboard, to see the older months
			final List<String> months = months(page, new ArrayList<>());
			// A negative dy of half the page height moves the lane up, bringing older months into
			// view.
			host.drag(header(page), 0, -page.getHeight() / 2f, 300);
			// The merge keeps first-seen order and skips repeats, so visible lists [A, B] before
			// and [B, C] after give [A, B, C].
			for (String month : months(page, new ArrayList<>())) {
				if (!months.contains(month)) {
					months.add(month);
				}
			}
			assertEquals(Arrays.asList("Jul, 2024", "May, 2024", "Mar, 2024", "Dec, 2023"), months);
		} finally {
			host.stop();
		}
	}

	@Test
	public void eachMonthsCountTakesTheColourOfItsMonth() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final Activity home = SignedInLaunchTest.home(host);
			Shadows.shadowOf(home).clickMenuItem(R.id.viewas);
			final AlertDialog viewAs = (AlertDialog) ShadowDialog.getLatestDialog();
			viewAs.getListView().performItemClick(null, 0, 0);
			viewAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(3);
			final List<Integer> badges = new ArrayList<>();
			final List<Integer> words = new ArrayList<>();
			colours(home.findViewById(R.id.contents_page_container), badges, words);
			// two months of different colours show, and each count badge has its own month's colour
			assertTrue(new HashSet<>(words).size() >= 2);
			// The two lists line up header by header, because colours adds a badge and a text
			// colour in the same step for each header.
			assertEquals(words, badges);
		} finally {
			host.stop();
		}
	}

	/** For each month header that shows, the colour of its count badge and of its month's words. */
	private static void colours(View view, List<Integer> badges, List<Integer> words) {
		if (view instanceof TimeHeaderView && view.isShown()) {
			// The badge background must be a GradientDrawable, or the cast throws; its default
			// colour is the one used when no state applies.
			badges.add(((GradientDrawable) view.findViewById(R.id.count_string).getBackground()).getColor().getDefaultColor());
			words.add(((TextView) view.findViewById(R.id.date_string)).getCurrentTextColor());
		}
		// The instanceof test in the loop condition gives leaf views zero iterations.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			colours(((ViewGroup) view).getChildAt(i), badges, words);
		}
	}

	/** The first month header that shows. */
	private static View header(View view) {
		// Returns null when no header is shown anywhere in the tree.
		if (view instanceof TimeHeaderView && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = header(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The months that the headers show, top down. */
	private static List<String> months(View view, List<String> months) {
		// Visiting parents before children, and children in index order, means the labels are
		// added in the order they appear in the tree; the same list is shared down the recursion
		// and returned.
		if (view instanceof TimeHeaderView && view.isShown()) {
			months.add(((TextView) view.findViewById(R.id.date_string)).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			months(((ViewGroup) view).getChildAt(i), months);
		}
		return months;
	}
}
