package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.DeviceWithDropbox;

/**
 * The files page of Dropbox, opened to its Photos folder, shows the cloud photo's thumbnail, which the provider has
 * from the plug-in, and its "Parent folder" row goes back up.
 */
public class DropboxFilesPageTest extends DeviceWithDropbox {
	@Test
	public void thePhotosFolderShowsItsThumbnailAndGoesUp() throws Exception {
		final ContentsActivity home = Robolectric.buildActivity(ContentsActivity.class,
				new Intent((Context) app, ContentsActivity.class).putExtra("target_spinner_position", 1)).setup().get();
		final ListView list = await(() -> {
			// The files page is the fragment tagged with Dropbox's device id; null until it and
			// its view exist.
			final FileListFragment files = (FileListFragment) home.getFragmentManager().findFragmentByTag(String.valueOf(dropbox.getId()));
			return files == null || files.getView() == null ? null : (ListView) files.getView().findViewById(android.R.id.list);
		});
		// row gives null until the row is drawn, so await waits for it.
		await(() -> row(list, "Photos")).performClick();
		final ImageView picture = (ImageView) await(() -> row(list, "sea.jpg")).findViewById(R.id.picture);
		// the placeholder is a shape; the thumbnail, a bitmap of the black photo
		final Bitmap thumbnail = await(() -> {
			final Drawable shown = picture.getDrawable();
			return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
		});
		shot(home, "files-dropbox");
		// The centre pixel must be opaque black; the placeholder is not a bitmap, so it never
		// reaches this point.
		assertEquals(0xff000000, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
		// Going up must show the Photos folder's row again.
		row(list, "Parent folder").performClick();
		await(() -> row(list, "Photos"));
	}

	/** The row of the list that shows the name, or null. */
	private static View row(ListView list, String name) {
		// Only the rows laid out as children are searched; null when none shows the name.
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
