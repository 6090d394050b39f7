package start;

import android.app.Activity;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.IntroductionActivity;
import application.com.bridatix.asp.ui.TermsOfServiceActivity;

import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * The start: the app on a device whose user is signed in to the Samsung account app and holds a few
 * photos, songs, a video and documents, launched from the launcher as a new user, who skips the
 * introduction and agrees to the terms, until the home screen settles. Each screen reached is drawn
 * into target/screens and printed with the texts it shows. The README's start command runs it.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void start() throws Exception {
		// unlike the tests, Start draws into target/screens, outside the temporary folder, so the
		// pictures outlive the run.
		final Host host = new Host(folder.getRoot(), new File("target/screens"), true);
		try {
			host.putMedia();
			host.signIn();
			host.launch();
			// the first-run screens are handled in whatever order they come; null (nothing settled
			// in 60 s) or any other screen ends the loop, and the wait below decides.
			for (Activity top; (top = host.settle(Activity.class, 60)) != null && !(top instanceof ContentsActivity); ) {
				if (top instanceof IntroductionActivity) {
					// three taps on Next, a second apart, before Skip.
					for (int page = 1; page < 4; page++) {
						host.tap(R.id.intro_next);
						host.run(1);
					}
					host.tap(R.id.intro_skip);
				} else if (top instanceof TermsOfServiceActivity) {
					host.tap(R.id.terms_check);
					host.tap(R.id.terms_next);
				} else {
					break;
				}
			}
			final Activity home = host.settle(ContentsActivity.class, 120);
			// runs before the null check, so it runs even when the home screen never settled.
			host.tellFront();
			if (home == null) {
				throw new AssertionError("the home screen did not settle; in front: " + host.top());
			}
		} finally {
			host.stop();
		}
	}
}
