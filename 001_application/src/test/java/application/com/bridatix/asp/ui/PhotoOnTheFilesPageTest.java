/*
 * Opens the contents screen on its files page for the DCIM folder and waits until the photo's row
 * draws a thumbnail whose middle colour is near the photo file's top-left pixel. It then taps the
 * row and inspects the intent that was started. That intent must resolve to the player activity
 * and carry a content adapter whose media set points at the photo's path. Colours are read by
 * drawing the view into a bitmap and compared with a summed channel tolerance.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.samsung.android.slinkcloud.R;

import org.junit.Test;

import player.bridatix.asp.ui.PlayerActivity;

/**
 * A photo on the files page shows its thumbnail, and tapped, opens in the player.
 */
public class PhotoOnTheFilesPageTest extends HomeScreen {
	@Test
	public void tappingAPhotoOnTheFilesPageOpensThePlayerOnIt() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 1));
		ListView list = (ListView) filesPage(home, "DCIM").getView().findViewById(android.R.id.list);
		// its row shows the photo's thumbnail
		View thumbnail = row(list, photo.getName()).findViewById(R.id.picture);
		// The decoded file's top-left pixel is the reference colour, so comparing it with the
		// thumbnail's middle only holds for a photo of even colour.
		int color = BitmapFactory.decodeFile(photo.getPath()).getPixel(0, 0);
		// The thumbnail can appear after the list is shown, so this polls up to ten idle steps and
		// stops as soon as the colours are near; if they never are, the assert below reports the
		// last middle colour in hex.
		for (int i = 0; i < 10 && !near(color, middle(thumbnail)); i++) {
			idle(1);
		}
		shot(home, "files-dcim");
		assertTrue(Integer.toHexString(middle(thumbnail)), near(color, middle(thumbnail)));
		row(list, photo.getName()).performClick();
		idle(1);

		// The click only records the started intent on the activity's shadow, so the test reads
		// that intent and resolves it through the package manager.
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// The player gets its content through this parcelable adapter, so the photo's path must
		// come back out of the media set it creates.
		SingleMediaTypeContentAdapter adapter = open.getParcelableExtra("CONTENT_ADAPTER");
		assertEquals(photo.getPath(), data(adapter.createMediaSet()));
	}

	/** The colour that the view shows in its middle. */
	private static int middle(View view) {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Whether two colours differ by no more than a scaled JPEG's rounding. */
	private static boolean near(int one, int other) {
		// Sums the absolute red, green and blue differences and ignores alpha. For example,
		// 100,100,100 against 104,98,105 gives 4+2+5=11, which passes, while a total of 13 fails.
		return Math.abs(Color.red(one) - Color.red(other)) + Math.abs(Color.green(one) - Color.green(other)) + Math.abs(Color.blue(one) - Color.blue(other)) <= 12;
	}
}
