/*
 * Walks the first safe-lock flow screen by screen. A signed-in user and one camera photo row are
 * set up first. The select screen's done button leads to the password check screen, which leads to
 * password creation and then confirmation with the same password. Each screen is built from the
 * intent its parent recorded, and results are handed back by hand from the innermost screen
 * outwards. Device.await then runs the app until the photo's is_lock column changes and no started
 * lock items remain, and the photo must end with is_lock 1.
 */
package application.com.bridatix.asp.ui.safelock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import device.Device;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.samsung.android.slinkcloud.PhotoTakenEventManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;
import stubs.device.DeviceRunner;
import stubs.portal.PortalServer;

/**
 * A signed-in user without a safe lock password picks camera photos to lock: the explanation, the
 * password and its confirmation come first, and then the photos chosen are locked.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstLockTest {
	/**
	 * Kept as a field so tearDown can stop the portal server that the sign-in started.
	 */
	private PortalServer portal;

	@After
	public void tearDown() {
		portal.stop();
	}

	@Test
	public void theFirstLockAfterMakingThePasswordLocksThePhotosChosen() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		portal = Device.signIn(context);
		final int photo = addCameraPhoto(context, "photo.jpg");
		SafeLockManager.getInstance(context).isShowDcm();

		final Activity select = Robolectric.buildActivity(SafelockSelectActivity.class).setup().get();
		select.findViewById(R.id.done_btn).performClick();
		// The next screen may start only after other work on the looper, so the intent is awaited
		// rather than read at once.
		final Intent toCheck = awaitStarted(select);
		assertEquals(CreatePasswordCheckActivity.class.getName(), toCheck.getComponent().getClassName());

		// setup() runs create, start and resume, so the agree button's listener is in place before
		// the click.
		final Activity check = Robolectric.buildActivity(CreatePasswordCheckActivity.class, toCheck).setup().get();
		check.findViewById(R.id.btn_set_password_agree).performClick();
		final Intent toCreate = shadowOf(check).getNextStartedActivity();
		final Activity create = Robolectric.buildActivity(CreatePasswordActivity.class, toCreate).setup().get();
		((EditText) create.findViewById(R.id.edit_first_password)).setText("lock2580");
		// The create screen is filled with the same text as the confirm screen below, so the
		// confirmation matches the first entry.
		create.findViewById(R.id.btn_create_password_complete).performClick();
		final Intent toConfirm = shadowOf(create).getNextStartedActivity();
		final Activity confirm = Robolectric.buildActivity(CreatePasswordConfirmActivity.class, toConfirm).setup().get();
		((EditText) confirm.findViewById(R.id.edit_second_password)).setText("lock2580");
		confirm.findViewById(R.id.btn_create_password_complete).performClick();
		// The confirm screen finishes once it has handled the matching password; its result is
		// read only after that.
		Device.await(confirm::isFinishing);

		// each screen hands its result back to the one that started it
		returnResult(confirm, create, toConfirm);
		// Order matters: results go innermost first, so each parent has received its child's
		// result, and set its own, before that result is passed further up.
		returnResult(create, check, toCreate);
		returnResult(check, select, toCheck);
		final SafeLockManager lockManager = SafeLockManager.getInstance(context);
		// Locking runs once the select screen gets its result; both conditions are awaited so the
		// check below does not read is_lock while items are still being locked.
		Device.await(() -> isLock(context, photo) != 0 && lockManager.getStartedSafeLockItemCount() == 0);
		assertEquals(1, isLock(context, photo));
	}

	private static Intent awaitStarted(Activity activity) {
		// A one-element array lets the lambda keep the intent it polled, since
		// getNextStartedActivity removes that intent from the shadow's queue.
		final Intent[] started = new Intent[1];
		Device.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static void returnResult(Activity child, Activity parent, Intent started) {
		// Delivers the child's result code and data to the parent as the result for the intent
		// that started the child, then idles the main looper so any work this posts runs.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A camera photo and its row on the local device, as the local sync writes it. */
	private static int addCameraPhoto(Context context, String name) throws Exception {
		// Writes a 320x240 JPEG of one colour into the camera folder, creating the folder if
		// needed.
		final File file = Device.photo(new File(PhotoTakenEventManager.DEFAULT_CAMERA_FOLDER, name), 320, 240, Color.rgb(30, 120, 200));
		final ContentValues values = new ContentValues();
		// The row is tied to the local device's id and points at the file just written.
		values.put("device_id", DataModelSLPF.getInstance().getLocalDevice().getId());
		values.put("source_media_id", "1");
		values.put("media_type", 1);
		values.put("_data", file.getPath());
		values.put("_display_name", name);
		values.put("mime_type", "image/jpeg");
		values.put("_size", file.length());
		final Uri uri = context.getContentResolver().insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, values);
		// The provider's insert uri ends in the new row's id, which isLock later queries by.
		return Integer.parseInt(uri.getLastPathSegment());
	}

	private static int isLock(Context context, int id) {
		try (Cursor cursor = context.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI,
				new String[] {"is_lock"}, "_id = ?", new String[] {String.valueOf(id)}, null)) {
			// Assumes the row exists; with no row, getInt throws on the empty cursor.
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}
}
