package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import application.com.bridatix.asp.ui.laneview.BasicResultItemView;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Copying a photo selected on the photos page to a folder picked in the target selection.
 */
public class CopyToTargetTest extends HomeScreen {
	@Test
	public void aPhotoIsCopiedToTheFolderPickedInTheTargetSelection() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 0));
		// edit mode first, so that the tap selects the photo and the edit toolbar's copy button is
		// there
		shadowOf(home).clickMenuItem(R.id.ab_item_editmode_id);
		idle(1);
		// the first item view in the tree, depth first; the setup has one photo only
		tap(home, find(home.getWindow().getDecorView(), BasicResultItemView.class));
		idle(1);
		shot(home, "photos-edit");
		sendSelected(home, R.id.edit_copy, "Trips");

		// the transfer puts the photo in Trips and leaves it where it was
		File copy = new File(root, "Trips/" + photo.getName());
		// comparing the bytes, not just the file's presence, catches an empty or cut-off copy
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(photo.exists());
	}
}
