package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.samsung.android.slinkcloud.R;

import org.junit.Test;

/**
 * Moving a photo on the files page into the folder that it is in, which the target selection lets the user pick.
 */
public class MoveToItsOwnFolderTest extends HomeScreen {
	@Test
	public void aPhotoMovedIntoItsOwnFolderStaysThere() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 1));
		ListView list = (ListView) filesPage(home, "DCIM").getView().findViewById(android.R.id.list);
		shadowOf(home).clickMenuItem(R.id.ab_item_editmode_id);
		idle(1);
		// in edit mode the row's checkbox selects it, tapped as by a finger
		tap(home, row(list, photo.getName()).findViewById(R.id.checkbox));
		idle(1);
		shot(home, "files-edit");
		// the target folder is the one that the photo is in
		sendSelected(home, R.id.edit_move, "DCIM");
		// moving a photo onto itself must not lose it
		assertTrue(photo.exists());
	}
}
