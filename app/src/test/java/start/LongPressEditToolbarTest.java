package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.TargetSelectionActivity;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView;

import com.samsung.android.slinkcloud.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * A finger held on a photo of the home screen's lanes selects it and brings the edit toolbar: its More shows the
 * toolbar's other choices and Back the first ones, whose Copy opens the target picker.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LongPressEditToolbarTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aLongPressBringsTheEditToolbarWhoseMoreAndCopyWork() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final Activity home = SignedInLaunchTest.home(host);
			final View page = home.findViewById(R.id.contents_page_container);
			host.drag(photo(page), 0, 0, 1000);
			assertTrue(home.findViewById(R.id.edit_copy).isShown());
			assertEquals(View.GONE, home.findViewById(R.id.edit_share).getVisibility());

			host.drag(home.findViewById(R.id.edit_next), 0, 0, 0);
			assertTrue(home.findViewById(R.id.edit_share).isShown());
			assertEquals(View.GONE, home.findViewById(R.id.edit_copy).getVisibility());
			host.drag(home.findViewById(R.id.edit_previous), 0, 0, 0);
			host.drag(home.findViewById(R.id.edit_copy), 0, 0, 0);
			assertTrue(host.top() instanceof TargetSelectionActivity);
		} finally {
			host.stop();
		}
	}

	private static BasicResultItemView photo(View view) {
		if (view instanceof BasicResultItemView) {
			return (BasicResultItemView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final BasicResultItemView found = photo(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
