package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.HomeWithDropbox;

/**
 * The user copies a photo selected in the home screen's edit mode to a Dropbox folder, opened in the
 * target picker, with the picker's button.
 */
public class TargetPickerTest extends HomeWithDropbox {

	@Test
	public void thePickersButtonCopiesAPhotoIntoTheFolderItShows() throws Exception {
		// Waits until the provider holds the photo, since reading its id any earlier could find no
		// row.
		until(() -> item(id("_display_name = 'photo1.jpg'")) != null);
		final long photo = id("_display_name = 'photo1.jpg'");
		host.pick(R.id.ab_item_editmode_id);
		// Gives edit mode a step to come in before the photo is touched.
		host.run(1);
		host.touch(item(photo), 0);
		host.touch(host.top().findViewById(R.id.edit_copy), 0);
		assertNotNull(host.settle(TargetSelectionActivity.class, 30));
		// the picker opens on Dropbox, the first of the devices
		host.touch(row("Trips"), 0);
		// Opening Trips changes what the picker shows, so it settles again before the button is
		// looked up.
		host.settle(TargetSelectionActivity.class, 30);
		// the button shows whole, with its word (the tap then plays the exit animation, which slides it down)
		final TextView button = (TextView) host.top().findViewById(R.id.copy);
		final Rect shown = new Rect();
		assertTrue(button.getGlobalVisibleRect(shown));
		// A visible height equal to the full height means no part of the button is cut off.
		assertEquals(button.getHeight(), shown.height());
		assertEquals("COPY HERE", button.getText().toString());
		host.touch(button, 0);
		final File copy = new File(cloud, "Trips/photo1.jpg");
		until(copy::exists);
		assertArrayEquals(Files.readAllBytes(photo(1).toPath()), Files.readAllBytes(copy.toPath()));
	}

	/** The picker's row that shows the name. */
	private View row(String name) {
		// The rows are looked up through the fragment's tag; only laid-out children are searched,
		// so a row scrolled out of view is not found.
		final ListView list = (ListView) host.top().getFragmentManager().findFragmentByTag("TARGET_SELECTION").getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			// contentEquals, since the row's text is a CharSequence that need not be a String.
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not in the list");
	}
}
