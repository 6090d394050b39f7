package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.TermsOfServiceActivity;

import com.samsung.android.slinkcloud.R;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import stubs.device.DeviceRunner;

/**
 * The first run after the introduction: the home screen sends the user to the terms, whose page comes
 * from the terms server; once it shows, the user agrees, and neither going home nor the next launch
 * sends them back.
 */
@RunWith(DeviceRunner.class)
public class TermsFirstRunTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void agreesToTheServedTermsAndIsNotSentBack() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.signIn();
			host.ranBefore(false);
			host.launch();
			final Activity terms = host.settle(TermsOfServiceActivity.class, 60);
			assertNotNull(terms);
			// this sentence comes from the served terms page, so it shows the page loaded.
			assertTrue(((TextView) terms.findViewById(R.id.terms_text)).getText().toString().contains("You may use this app to see and move your own files."));
			host.tap(R.id.terms_check);
			host.tap(R.id.terms_next);
			assertNotNull(host.settle(ContentsActivity.class, 60));

			// a second launch, which must not show the terms again.
			host.launch();
			assertNotNull(host.settle(ContentsActivity.class, 60));
			// reached spans both launches, so the terms were shown only once.
			assertEquals(1, Collections.frequency(host.reached, TermsOfServiceActivity.class));
			// the launch comes back to the one home screen
			assertEquals(List.of(ContentsActivity.class), host.running());
		} finally {
			host.stop();
		}
	}
}
