package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;

import org.junit.Test;

import player.bridatix.asp.ui.PlayerActivity;

/**
 * A photo tapped on the files page opens in the player.
 */
public class PhotoOnTheFilesPageTest extends HomeScreen {
	@Test
	public void tappingAPhotoOnTheFilesPageOpensThePlayerOnIt() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 1));
		ListView list = (ListView) filesPage(home, "DCIM").getView().findViewById(android.R.id.list);
		shot(home, "files-dcim");
		row(list, photo.getName()).performClick();
		idle(1);

		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		SingleMediaTypeContentAdapter adapter = open.getParcelableExtra("CONTENT_ADAPTER");
		assertEquals(photo.getPath(), data(adapter.createMediaSet()));
	}
}
