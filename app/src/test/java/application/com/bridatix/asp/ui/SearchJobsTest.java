package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import player.bridatix.asp.ui.PlayerActivity;
import player.bridatix.asp.ui.PlayerFragment;
import player.bridatix.asp.util.AudioPlayer;
import start.Host;
import stubs.device.DeviceRunner;
import uicommon.com.bridatix.asp.ServiceLocator;

/**
 * The search, as a signed-in user with the device's songs, video, photos and documents uses it from
 * the home screen: a song opened from the results plays, and next and previous play the songs they
 * show; a video opened from them goes to the device's video player; the searches made show as the
 * search screen's history, where a tap on one searches it again, until the user clears it. Back from
 * the video player, which the play button of a video's page in the home screen's lanes opened, that
 * page shows still.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public TestName test = new TestName();

	private Host host;

	@Before
	public void setUp() throws Exception {
		// Each test's screen shots go to a folder of its own, named after the method.
		host = new Host(folder.getRoot(), new File("target/screens/" + test.getMethodName()), false);
		// The media go in before the home screen opens; every test starts on the search screen.
		host.putMedia();
		host.home();
		host.pick(R.id.ab_item_search_id);
		assertNotNull(host.settle(SearchAllContentsActivity.class, 10));
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aSongOpenedFromTheResultsThenNextAndPreviousPlayTheSongsShown() {
		// the app's first media sync waits 10 s from its start
		host.search(R.id.search, "i");
		// "i" matches songs and the video alike; until allows 30 s, more than the sync's 10 s
		// wait.
		until(() -> host.showing("City Lights") != null);
		// the video's row shows its name, length and device apart
		final View video = (View) host.showing("birthday").getParent();
		final List<Rect> shown = new ArrayList<>();
		// Each of the three texts must be visible and must overlap none of the ones before it.
		for (int text : new int[] {R.id.name, R.id.subname, R.id.device_name}) {
			final Rect at = new Rect();
			assertTrue(video.findViewById(text).getGlobalVisibleRect(at));
			for (Rect other : shown) {
				assertFalse(Rect.intersects(at, other));
			}
			shown.add(at);
		}
		host.touch(host.showing("City Lights"), 0);
		final AudioPlayer audio = ServiceLocator.get(AudioPlayer.class);
		// The player must be on top and the song must be playing, not only chosen.
		until(() -> host.top() instanceof PlayerActivity && playing(audio, "City Lights"));
		host.touch(host.top().findViewById(R.id.ff_button), 0);
		until(() -> playing(audio, "Morning Walk"));
		assertTrue(host.top().<TextView>findViewById(R.id.title).getText().toString().contains("Morning Walk"));
		// in a song's first 3 s, previous goes to the song before
		host.touch(host.top().findViewById(R.id.rew_button), 0);
		until(() -> playing(audio, "City Lights"));
		assertTrue(host.top().<TextView>findViewById(R.id.title).getText().toString().contains("City Lights"));
		// and next again a few seconds into the song, while the player draws: a tap, not a hold (which would fast-forward)
		host.run(3);
		host.touch(host.top().findViewById(R.id.ff_button), 0);
		until(() -> playing(audio, "Morning Walk"));
	}

	@Test
	public void theSearchesShowAsHistoryUntilTheUserClearsIt() {
		// Each search gets one second so it is stored in the history.
		for (String words : new String[] {"walk", "city", "birthday", "report"}) {
			host.search(R.id.search, words);
			host.run(1);
		}
		host.back();
		assertNotNull(host.settle(ContentsActivity.class, 10));
		host.pick(R.id.ab_item_search_id);
		assertNotNull(host.settle(SearchAllContentsActivity.class, 10));
		// the three latest, and the footer that shows the others
		for (String words : new String[] {"report", "birthday", "city"}) {
			assertNotNull(words, host.showing(words));
		}
		// "walk", the oldest, is not among the three shown.
		assertNull(host.showing("walk"));
		host.touch(host.showing("View more"), 0);
		host.run(1);
		// a tap on an entry searches it again, and brings it to the front
		host.touch(host.showing("walk"), 0);
		until(() -> host.showing("Morning Walk") != null);
		host.back();
		assertNotNull(host.settle(ContentsActivity.class, 10));
		host.pick(R.id.ab_item_search_id);
		assertNotNull(host.settle(SearchAllContentsActivity.class, 10));
		// After the new search, "walk" shows among the latest.
		assertNotNull(host.showing("walk"));
		host.touch(host.showing("View more"), 0);
		host.run(1);
		host.touch(host.top().findViewById(R.id.search_history_clear_all_layout), 0);
		host.run(1);
		assertNull(host.showing("report"));
		// Once cleared, the whole history layout is gone.
		assertEquals(View.GONE, host.top().findViewById(R.id.history_layout).getVisibility());
	}

	@Test
	public void theVideoFromTheResultsGoesToTheDevicesVideoPlayer() throws Exception {
		host.search(R.id.search, "birth");
		until(() -> host.showing("birthday") != null);
		host.touch(host.showing("birthday"), 0);
		// The video is started for a result; this reads the intent without letting it run.
		final Intent sent = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
		// The intent must resolve to the device's video player, with the video's file as its data.
		assertEquals(Host.VIDEO_PLAYER, sent.resolveActivity(host.app.getPackageManager()));
		assertTrue(sent.getData().getPath().endsWith("/birthday.mp4"));
		// the check as the intent leaves the app (the results' tap catches what it throws; the play button of the lanes' video page does not)
		ReflectionHelpers.callInstanceMethod(sent, "prepareToLeaveProcess", ReflectionHelpers.ClassParameter.from(Context.class, host.top()));
	}

	@Test
	public void backFromTheVideoPlayerThePlayerStillShowsTheVideo() throws Exception {
		// Back leaves the search screen for the home screen.
		host.back();
		assertNotNull(host.settle(ContentsActivity.class, 10));
		try (Cursor video = host.app.getContentResolver().query(CloudGatewayMediaStore.Video.Media.CONTENT_URI, new String[] {"_id"}, "_data LIKE ?", new String[] {"%/birthday.mp4"}, null)) {
			assertTrue(video.moveToFirst());
			// The video's id in the provider opens it in the lanes' player.
			host.touchPhoto(video.getLong(0), 0);
		}
		final PlayerActivity player = (PlayerActivity) host.settle(PlayerActivity.class, 10);
		host.touch(((PlayerFragment) player.getCurrentPage()).getView().findViewById(R.id.photo_detail_play_video_btn), 0);
		host.run(2);
		// The last intent sent elsewhere must resolve to the video player.
		assertEquals(Host.VIDEO_PLAYER, host.elsewhere.get(host.elsewhere.size() - 1).resolveActivity(host.app.getPackageManager()));
		// the video player is left: the player shows the video's page still, with its play button
		assertTrue(host.top() == player && ((PlayerFragment) player.getCurrentPage()).getView().findViewById(R.id.photo_detail_play_video_btn).isShown());
	}

	private static boolean playing(AudioPlayer audio, String title) {
		// A player with no song counts as not playing.
		return audio.isPlaying() && audio.getSong() != null && title.equals(audio.getSong().title);
	}

	/** Lets the app run until the condition holds, for at most 30 s. */
	private void until(BooleanSupplier condition) {
		// Up to 30 one-second runs; the condition is checked once more for the assertion.
		for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
			host.run(1);
		}
		assertTrue(condition.getAsBoolean());
	}
}
