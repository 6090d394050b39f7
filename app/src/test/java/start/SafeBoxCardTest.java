package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.LockDevice;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.safelock.CreatePasswordActivity;
import application.com.bridatix.asp.ui.safelock.CreatePasswordCheckActivity;
import application.com.bridatix.asp.ui.safelock.CreatePasswordConfirmActivity;
import application.com.bridatix.asp.ui.safelock.SafelockSelectActivity;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * The dashboard's safe box card offers the device's camera photos for locking: on its select screen the user keeps two
 * of them, makes a new password, and those two are locked; the home screen that the select screen goes back to, the
 * only one, shows them in the safe box's lane, and the card counts the photos left; its Lock locks those too.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SafeBoxCardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theCardsSelectScreenLocksThePhotosChosenAndItsLockTheRest() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.home();
			// the card shows once the device's photos are in the app
			awaitText(host, R.id.img_count_text, "4 images");
			host.tap(R.id.default_lock_layout);
			assertNotNull(host.settle(SafelockSelectActivity.class, 30));
			final List<CheckBox> boxes = new ArrayList<>();
			checkBoxes(host.top().getWindow().getDecorView(), boxes);
			assertEquals(4, boxes.size());
			// All boxes start ticked, so tapping 2 and 3 unticks them and leaves 0 and 1 kept.
			host.tap(boxes.get(2));
			host.tap(boxes.get(3));
			// Each box's tag is the photo's row id, the same key that locks() uses.
			final List<Integer> chosen = List.of((Integer) boxes.get(0).getTag(), (Integer) boxes.get(1).getTag());
			assertEquals("Done", ((TextView) host.top().findViewById(R.id.done_btn)).getText().toString());
			host.tap(R.id.done_btn);

			newPassword(host, "lock2580");
			awaitText(host, R.id.img_count_text, "2 images");
			final Map<Integer, Integer> locks = locks(host);
			for (Map.Entry<Integer, Integer> photo : locks.entrySet()) {
				// Only the two kept photos are locked; the others stay at 0.
				assertEquals(chosen.contains(photo.getKey()) ? 1 : 0, (int) photo.getValue());
			}
			// the home screen that the select screen goes back to shows them in the safe box's lane
			final List<Integer> safeBox = List.of(LockDevice.LOCKDEVICE_ID, LockDevice.LOCKDEVICE_ID);
			for (int i = 0; i < 30 && !safeBox.equals(lanes(host, chosen)); i++) {
				host.run(1);
			}
			assertEquals(safeBox, lanes(host, chosen));

			// the card's Lock locks the photos left, with the password just made
			host.tap(R.id.lock_now_button);
			// Waits up to 60 runs while any photo is still unlocked.
			for (int i = 0; i < 60 && locks(host).containsValue(0); i++) {
				host.run(1);
			}
			// A TreeMap gives the values in id order; all four photos must be locked.
			assertEquals(List.of(1, 1, 1, 1), new ArrayList<>(locks(host).values()));
			// one home screen, over nothing of the app's
			host.back();
			// Back from the only home screen leaves nothing of the app running.
			assertEquals(List.of(), host.running());
		} finally {
			host.stop();
		}
	}

	/** The user agrees to make a password, enters it and confirms it; the screens close back to the home screen. */
	static void newPassword(Host host, String password) {
		assertNotNull(host.settle(CreatePasswordCheckActivity.class, 30));
		host.tap(R.id.btn_set_password_agree);
		assertNotNull(host.settle(CreatePasswordActivity.class, 30));
		host.type(R.id.edit_first_password, password);
		host.tap(R.id.btn_create_password_complete);
		assertNotNull(host.settle(CreatePasswordConfirmActivity.class, 30));
		host.type(R.id.edit_second_password, password);
		host.tap(R.id.btn_create_password_complete);
		// The wait is longer here because the screens close all the way back to the home screen.
		assertNotNull(host.settle(ContentsActivity.class, 60));
	}

	/**
	 * Polls the screen in front up to 60 runs until the view shows exactly the text; the view must
	 * be a TextView. On failure, the message gives the text it had and every text shown.
	 */
	static void awaitText(Host host, int id, String text) {
		for (int i = 0; i < 60; i++) {
			final View view = host.top().findViewById(id);
			if (view != null && view.isShown() && text.equals(((TextView) view).getText().toString())) {
				return;
			}
			host.run(1);
		}
		final View view = host.top().findViewById(id);
		throw new AssertionError("no \"" + text + "\" in " + (view == null ? null : ((TextView) view).getText()) + "; shows: " + Host.texts(host.top().getWindow().getDecorView(), new ArrayList<>()));
	}

	/** For each photo's row id, the device id of the lane that shows it on the screen in front; 0 where none does. */
	private static List<Integer> lanes(Host host, List<Integer> ids) {
		final List<Integer> lanes = new ArrayList<>();
		for (int id : ids) {
			View view = Host.laneItem(host.top().getWindow().getDecorView(), id);
			// Walks up the parents to the first RecyclerView with an Integer tag; that tag is the
			// lane's device id.
			while (view != null && !(view instanceof RecyclerView && view.getTag() instanceof Integer)) {
				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}
			lanes.add(view == null ? 0 : (Integer) view.getTag());
		}
		return lanes;
	}

	private static void checkBoxes(View view, List<CheckBox> boxes) {
		// Only the item check boxes count, so any other check box on the screen is skipped; their
		// order is the depth-first order of the tree.
		if (view instanceof CheckBox && view.getId() == R.id.safelock_item_checkBox) {
			boxes.add((CheckBox) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				checkBoxes(((ViewGroup) view).getChildAt(i), boxes);
			}
		}
	}

	/** The lock state of the device's photos in the app's provider, by id. */
	private static Map<Integer, Integer> locks(Host host) {
		final Map<Integer, Integer> locks = new TreeMap<>();
		// No selection, so every image row is read.
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id", "is_lock"}, null, null, null)) {
			while (cursor.moveToNext()) {
				locks.put(cursor.getInt(0), cursor.getInt(1));
			}
		}
		return locks;
	}
}
