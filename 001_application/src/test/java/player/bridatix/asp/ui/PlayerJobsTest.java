/*
 * Sets up a device with three photos, their thumbnails and three songs in a stub media provider,
 * signs in, and waits until the app's own media store lists them; then it drives the app's screens
 * with touches and text. One test taps the second photo of a lane and swipes the player on,
 * judging each photo by the colour drawn in the screen's centre. Another plays a song from search
 * results and steps it on from the notification, and a third checks that an earlier search comes
 * back as a suggestion. The helpers read views, rows, pixels and notifications for those checks.
 */
package player.bridatix.asp.ui;

import static device.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.SearchAllContentsActivity;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView;
import device.Device;
import platform.com.bridatix.asp.framework.IASPApplication2;
import player.bridatix.asp.util.AudioPlayer;
import stubs.device.DeviceRunner;
import stubs.device.MediaProvider;
import stubs.portal.PortalServer;
import uicommon.com.bridatix.asp.ServiceLocator;

/**
 * The players and the search, as a signed-in user with three photos (red, green, blue, newest
 * first) and three songs on the device uses them from the app's screens.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerJobsTest {
	/**
	 * Index i is photo i. Each later photo is taken 1,000,000 ms earlier, so lanes show red,
	 * green, blue, newest first.
	 */
	private static final int[] PHOTO_COLORS = {Color.RED, Color.GREEN, Color.BLUE};

	private Context app;
	private PortalServer portal;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.onWifi(app);
		// the device's player knows the songs: three minutes each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Registered under the media store authority, so the app's media store queries reach this
		// stub.
		final MediaProvider store = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		for (int i = 0; i < PHOTO_COLORS.length; i++) {
			// A 320x240 photo and a 96x72 thumbnail in the same colour, so whichever one is drawn
			// gives that colour on screen.
			final File photo = Device.photo(new File(dcim, "photo" + i + ".jpg"), 320, 240, PHOTO_COLORS[i]);
			final File thumb = Device.photo(new File(dcim, "thumb" + i + ".jpg"), 96, 72, PHOTO_COLORS[i]);
			final ContentValues row = Device.scanned(photo, "image/jpeg");
			// Photo 0 at 1700000000000, photo 1 at 1699999000000, photo 2 at 1699998000000.
			row.put("datetaken", 1700000000000L - i * 1000000L);
			row.put("width", 320);
			row.put("height", 240);
			final Uri uri = store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			final ContentValues thumbRow = new ContentValues();
			// Links the thumbnail to its photo by the id at the end of the inserted row's uri.
			thumbRow.put("image_id", Long.parseLong(uri.getLastPathSegment()));
			thumbRow.put("_data", thumb.getPath());
			thumbRow.put("width", 96);
			thumbRow.put("height", 72);
			store.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbRow);
		}
		final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		final String[] songs = {"Song one", "Song two", "Song three"};
		for (int i = 0; i < songs.length; i++) {
			final File song = new File(music, "song" + i + ".mp3");
			// The song file holds only a short header; its length comes from the row below and
			// from the media info provider.
			Files.write(song.toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
			final ContentValues row = Device.scanned(song, "audio/mpeg");
			row.put("title", songs[i]);
			row.put("artist", "Artist");
			row.put("album", "Album");
			row.put("album_id", 1);
			// Track numbers follow list order, 1 to 3, while the search lists songs by title
			// instead.
			row.put("track", i + 1);
			row.put("year", 2020);
			row.put("is_music", 1);
			row.put("is_podcast", 0);
			row.put("bookmark", 0);
			row.put("duration", 180000);
			store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		}

		// The portal returned here stays up for the whole test and is stopped in tearDown.
		portal = Device.signIn(app);
		// Cleared so the app runs as the non-gateway build.
		IASPApplication2.IS_CLOUD_GATEWAY = false;
		((IASPApplication2) app).goHome();
		// The app copies the device's media into its own store; the test begins only once both
		// counts reach 3.
		await(() -> count(CloudGatewayMediaStore.Images.Media.CONTENT_URI) == 3 && count(CloudGatewayMediaStore.Audio.Media.CONTENT_URI) == 3);
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	@Test
	public void tappingTheSecondPhotoOfALaneOpensThePlayerOnItAndASwipeMovesToTheNext() {
		final Activity contents = Robolectric.buildActivity(ContentsActivity.class).setup().get();
		final List<View> photos = new ArrayList<>();
		await(() -> {
			photos.clear();
			// Searches the whole window again on each try, since the lane fills in after the
			// activity is set up.
			collect(contents.getWindow().getDecorView(), BasicResultItemView.class, photos);
			return photos.size() == 3;
		});
		// The second item in child order is the green photo.
		final View second = photos.get(1);
		final int[] at = new int[2];
		second.getLocationInWindow(at);
		// Centre of the item in window coordinates, where the tap lands.
		final float x = at[0] + second.getWidth() / 2f, y = at[1] + second.getHeight() / 2f;
		final long time = SystemClock.uptimeMillis();
		contents.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point 50 ms apart: a tap, not a long press.
		contents.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// The tap only asks for the player. Robolectric records the intent, and the player is
		// built from it on the next line.
		final Intent open = shadowOf(contents).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
		final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
		await(() -> centre(player) == PHOTO_COLORS[1]);
		// Index 1 matches the tapped item, so the player opens on the tapped photo rather than the
		// first.
		assertEquals(1, player.getmViewPager().getCurrentItem());

		final long start = SystemClock.uptimeMillis();
		// At w360dp and xhdpi the screen is 720 px wide, so x 600 is near the right edge and y 640
		// is mid-height.
		player.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 600, 640, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 50 px, one every 10 ms, from 600 down to 100: a fast leftward fling of
			// 500 px.
			player.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 600 - i * 50, 640, 0));
		}
		player.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 100, 640, 0));
		await(() -> centre(player) == PHOTO_COLORS[2]);
		// One swipe moves exactly one page, to the blue photo.
		assertEquals(2, player.getmViewPager().getCurrentItem());
	}

	@Test
	public void aSongPlayedFromASearchResultShowsInTheNotificationAndItsNextButtonMovesOnce() {
		final SearchAllContentsActivity search = Robolectric.buildActivity(SearchAllContentsActivity.class).setup().get();
		search("song", search);
		final ExpandableListView results = (ExpandableListView) search.findViewById(R.id.list);
		// More than one child means the list shows the music heading and at least one song.
		await(() -> results.getChildCount() > 1);
		// the music group's heading, then its songs by title: one, three, two
		assertEquals("Song one", ((TextView) results.getChildAt(1).findViewById(R.id.name)).getText().toString());
		// The first song row; clicking it opens the player.
		results.getChildAt(1).performClick();
		final Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
		final ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, open).setup();
		final AudioPlayer audio = ServiceLocator.get(AudioPlayer.class);
		await(() -> audio.isPlaying() && "Song one".equals(audio.getSong().title));

		// the user leaves the player: the song goes on in the notification
		player.pause().stop();
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, so it is the player's.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// the artist that the device's media store gives the song
		assertEquals("Song one - Artist", shown(notification).<TextView>findViewById(R.id.mini_song_text).getText().toString());

		// The click runs on views inflated from the notification's layout.
		shown(notification).findViewById(R.id.mini_btn_next).performClick();
		await(() -> audio.isPlaying() && !"Song one".equals(audio.getSong().title));
		// Next follows the list's title order, so "Song one" is followed by "Song three", not
		// "Song two"; the song moved once, not twice.
		assertEquals("Song three", audio.getSong().title);
		// The notification text was rebuilt for the new song.
		assertTrue(shown(notification).<TextView>findViewById(R.id.mini_song_text).getText().toString().startsWith("Song three"));
	}

	@Test
	public void aFormerSearchShowsAsASuggestionForItsFirstLetters() {
		final ActivityController<SearchAllContentsActivity> first = Robolectric.buildActivity(SearchAllContentsActivity.class).setup();
		search("beach", first.get());
		search("sea", first.get());
		// Destroying the first screen and building a new one shows that the searches outlast the
		// activity.
		first.pause().stop().destroy();

		// Gives the window focus, which the suggestion drop-down needs before it shows.
		final SearchAllContentsActivity search = Robolectric.buildActivity(SearchAllContentsActivity.class).setup().windowFocusChanged(true).get();
		final AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.search);
		field.setText("Be");
		await(field::isPopupShowing);
		// "Be" matches "beach" regardless of case and does not match "sea", so there is exactly
		// one suggestion.
		assertEquals(1, field.getAdapter().getCount());
		assertEquals("beach", field.getAdapter().getItem(0));
	}

	private static void search(String words, SearchAllContentsActivity search) {
		final TextView field = (TextView) search.findViewById(R.id.search);
		field.setText(words);
		// Sends the search action as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The notification as the shade shows it. */
	private View shown(Notification notification) {
		final FrameLayout shade = new FrameLayout(app);
		// Inflates the notification's remote layout against a parent, then adds it, so the views
		// sit in a hierarchy as they would in the shade.
		final View view = notification.contentView.apply(app, shade);
		shade.addView(view);
		return view;
	}

	/** The colour in the middle of the screen as it is drawn. */
	private static int centre(Activity activity) {
		final View screen = activity.getWindow().getDecorView();
		// Draws the whole window into a bitmap of its size, so the window must already be laid
		// out.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		final int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// JPEG leaves a colour a step or two off
		return Color.rgb(Math.round(Color.red(pixel) / 255f) * 255, Math.round(Color.green(pixel) / 255f) * 255, Math.round(Color.blue(pixel) / 255f) * 255);
	}

	/**
	 * Depth first, adding matches in child index order, so items of one lane come out in their
	 * on-screen order.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	private int count(Uri uri) {
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"_id"}, null, null, null)) {
			// A null cursor counts as no rows; try-with-resources closes the cursor on return.
			return cursor == null ? 0 : cursor.getCount();
		}
	}
}
