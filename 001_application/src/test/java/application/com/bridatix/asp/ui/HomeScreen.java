/*
 * Each test starts signed in against a PortalServer that tearDown stops. The first-run flags are
 * set, and a small tree of files is written to external storage. The PDF and the photo are
 * registered in the media store, and the test waits until the app's provider has both. The helpers
 * drive the app by hand in the same way throughout: tap sends touch events, and idle advances the
 * main looper and runs started services. row and names read list rows through their R.id.name
 * text, and shot saves a screenshot. Page helpers such as documents, filesPage and sendSelected
 * combine these into the steps that a user takes.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import device.Device;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import stubs.device.DeviceRunner;
import stubs.device.ServiceRunner;
import stubs.portal.PortalServer;

/**
 * The home screen as a signed-in user reaches it after the first run, with a folder, a photo and a
 * document of the test's own on the device, synced to the app's provider. The tests of its pages
 * extend it, one class each, as the app's singletons last for the process. Each screen that a test
 * reaches is drawn to target/screens.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class HomeScreen {
	/**
	 * Set anew for every test in setUp.
	 */
	protected IASPApplication2 app;
	private PortalServer portal;
	protected File root;
	protected File pdf;
	protected File photo;

	@Before
	public void setUp() throws Exception {
		app = (IASPApplication2) RuntimeEnvironment.getApplication();
		Device.onWifi((Context) app);
		// Kept so that tearDown can stop the server.
		portal = Device.signIn((Context) app);
		// the user went through the introduction and agreed to the terms on the first run
		app.getSharedPreferences(IntroductionActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(IntroductionActivity.PREFERENCES_KEY, true).commit();
		app.getSharedPreferences(TermsOfServiceActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(TermsOfServiceActivity.PREFERENCES_KEY, true).commit();

		root = Environment.getExternalStorageDirectory();
		// plan.txt is only written to disk and never registered in the media store, so only file
		// browsing shows it.
		new File(root, "Trips/Rome").mkdirs();
		Files.write(new File(root, "Trips/plan.txt").toPath(), "day one".getBytes(StandardCharsets.UTF_8));
		pdf = new File(root, "Trips/Rome/hotel.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4 hotel".getBytes(StandardCharsets.UTF_8));
		photo = Device.photo(new File(root, "DCIM/beach.jpg"), 64, 48, 0xff3080c0);
		// The PDF goes into the media store's files table and the photo into its images table.
		app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), Device.scanned(pdf, "application/pdf"));
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Device.scanned(photo, "image/jpeg"));
		// going home starts the local sync, which brings the photo and the document to the app's provider
		app.goHome();
		// Both the images table and the documents table of the app's provider must have a row
		// before the test body runs.
		Device.await(() -> count(CloudGatewayMediaStore.Images.Media.CONTENT_URI) > 0 && count(CloudGatewayMediaStore.Documents.Media.CONTENT_URI) > 0);
	}

	protected int count(android.net.Uri uri) {
		return count(uri, null);
	}

	protected int count(android.net.Uri uri, String selection) {
		try (android.database.Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
			// A null cursor counts as 0 rows. selection is raw SQL text with no arguments.
			return cursor == null ? 0 : cursor.getCount();
		}
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	/** The paths of a media set's files in the app's provider. */
	protected String data(CloudGatewayMediaSet mediaSet) {
		// The query takes the set's own selection. The result is comma-joined in provider order,
		// for example "/a.jpg,/b.jpg", or "" when there are no rows.
		try (android.database.Cursor cursor = app.getContentResolver().query(mediaSet.getUri(), new String[] {"_data"}, mediaSet.getSelection(),
				mediaSet.getSelectionArgs(), null)) {
			StringBuilder paths = new StringBuilder();
			while (cursor.moveToNext()) {
				paths.append(paths.length() > 0 ? "," : "").append(cursor.getString(0));
			}
			return paths.toString();
		}
	}

	protected static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For example, a view at (100,200) of size 40x20 is tapped at (120,210).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		// A down event and an up event 50 ms apart make a click. Idling the main looper afterwards
		// runs the handlers that the click posted.
		activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends View> T find(View view, Class<T> type) {
		// The search is depth-first and checks the view itself first. It returns the first match,
		// or null when there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The documents page's list, once the local sync has brought the test's document. */
	protected static ListView documents(ContentsActivity home) throws Exception {
		ListView list = (ListView) home.getFragmentManager().findFragmentByTag("document_list").getView().findViewById(android.R.id.list);
		// The list is polled for up to 20 idle seconds. The screenshot is taken even if the list
		// is still empty.
		for (int i = 0; i < 20 && list.getChildCount() == 0; i++) {
			idle(1);
		}
		shot(home, "documents");
		return list;
	}

	/** The files page of the device, opened to one of its folders. */
	protected static FileListFragment filesPage(ContentsActivity home, String folder) throws Exception {
		// The files page is tagged with the local device's id as text.
		FileListFragment files = (FileListFragment) home.getFragmentManager().findFragmentByTag(String.valueOf(DataModelSLPF.getInstance().getLocalDevice().getId()));
		ListView list = (ListView) files.getView().findViewById(android.R.id.list);
		list.setSelection(1);
		idle(1);
		// the page takes its full height once the app's work behind it has run, later on a busy machine
		for (int i = 0; i < 20 && !names(list).contains(folder); i++) {
			idle(1);
		}
		// row throws AssertionError when the folder is still not shown after the polling.
		row(list, folder).performClick();
		idle(2);
		list.setSelection(1);
		idle(1);
		return files;
	}

	/**
	 * The edit toolbar's copy or move button sends what the user selected on the home screen to the device's folder,
	 * which the user opens in the target selection and confirms; the device runs the transfer service until the
	 * transfer's session ends.
	 */
	protected void sendSelected(ContentsActivity home, int button, String folder) throws Exception {
		tap(home, home.findViewById(button));
		// The button must have started an activity for a result, and its intent must resolve to an
		// activity of the app.
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertNotNull(app.getPackageManager().resolveActivity(pick.intent, 0));

		// The target selection screen is built from the captured intent, because the started
		// activity is not run by itself.
		TargetSelectionActivity target = Robolectric.buildActivity(TargetSelectionActivity.class, pick.intent).setup().get();
		idle(3);
		ListView list = (ListView) target.getFragmentManager().findFragmentByTag("TARGET_SELECTION").getView().findViewById(android.R.id.list);
		list.setSelection(1);
		idle(1);
		row(list, folder).performClick();
		idle(2);
		shot(target, "target-selection");
		tap(target, target.findViewById(R.id.copy));
		// The target's result is handed back to the home screen as if the target had returned it.
		shadowOf(home).receiveResult(pick.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		// The method polls for up to 20 idle seconds for a completed transfer session and asserts
		// nothing itself, so callers check the outcome.
		for (int i = 0; i < 20 && count(ASPMediaStore.FileTransferSessions.CONTENT_URI, "state='COMPLETE'") == 0; i++) {
			idle(1);
		}
	}

	protected ContentsActivity start(Intent intent) throws InterruptedException {
		ContentsActivity activity = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
		// Five idle seconds let the activity's start-up work run before the test uses it.
		idle(5);
		return activity;
	}

	/** The row of the list whose name is the given one. */
	protected static View row(ListView list, String name) {
		// Only rows that are on screen are checked, and the name must match exactly.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not in " + names(list));
	}

	/** The non-empty texts that the group's children show, a row's name for a list. */
	protected static List<String> names(ViewGroup group) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A TextView child counts as its own text; any other child is read through its
			// R.id.name view.
			TextView text = (TextView) (child instanceof TextView ? child : child.findViewById(R.id.name));
			if (text != null && text.getText().length() > 0) {
				names.add(text.getText().toString());
			}
		}
		return names;
	}

	/** Runs the app, with the services that it starts, for the seconds given. */
	protected static void idle(int seconds) throws InterruptedException {
		// Each second is four steps of 250 ms of looper time, each followed by a run of started
		// services and 25 ms of real sleep for background threads. For example, idle(2) gives 8
		// steps.
		for (int i = 0; i < seconds * 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			ServiceRunner.run(RuntimeEnvironment.getApplication());
			Thread.sleep(25);
		}
	}

	protected static void shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window must already be laid out, since a width or height of 0 makes createBitmap
		// throw. A shot with the same name overwrites the earlier file.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
