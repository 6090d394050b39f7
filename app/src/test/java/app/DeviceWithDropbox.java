package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import application.com.bridatix.asp.oldslpfui.SendToActivity;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.bridatix.asp.ui.AddWebStorageActivity;
import platform.com.bridatix.asp.ui.OAuthWebView;

import start.Host;
import stubs.device.DeviceRunner;
import stubs.device.ServiceRunner;
import stubs.dropbox.DropboxServer;

/**
 * The app on the start's device (Host: on Wi-Fi, with the stand-ins up; it runs the services that the app starts), whose
 * user is signed in to the Samsung account, with a photo (beach.jpg) in the device's media store, signed in to Dropbox
 * through its OAuth page against the stand-in server, whose folder holds Photos/sea.jpg. Each test starts once both are
 * in the app's provider. The tests of the sign-in itself set up less: their setUp fills the server's folder and calls
 * startDropbox(), so the app starts with Dropbox not signed in.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class DeviceWithDropbox {

	protected static final String[] SESSION = {"state", "currentTransferSize", "transferSize"};

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/** The server's folder: dropbox in the temporary folder, where Host's stand-in serves it. */
	protected File cloud;
	protected DropboxServer server;
	protected Host host;
	protected IASPApplication2 app;
	protected DeviceSLPF dropbox;
	/** The device's photo, its bytes and its id in the app's provider. */
	protected File photo;
	protected byte[] photoBytes;
	protected long photoId;

	@Before
	public void setUp() throws Exception {
		cloud = temporaryFolder.newFolder("dropbox");
		new File(cloud, "Photos").mkdir();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(cloud, "Photos/sea.jpg"));
		startDropbox();

		// the user is signed in to the device's Samsung account
		host.signIn();

		// the photo, geotagged, as the device's media scanner lists it
		final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff8800);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		photoBytes = bytes.toByteArray();
		photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), photoBytes);
		final ContentValues row = new ContentValues();
		row.put("_data", photo.getPath());
		row.put("_display_name", photo.getName());
		row.put("title", "beach");
		row.put("mime_type", "image/jpeg");
		row.put("_size", photo.length());
		row.put("date_modified", 1700000000L);
		row.put("datetaken", 1700000000000L);
		row.put("width", 40);
		row.put("height", 30);
		row.put("latitude", 48.85);
		row.put("longitude", 2.35);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		signInToDropbox();
		await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId() + " AND _display_name='sea.jpg'", "_id"));
		photoId = Long.parseLong(await(() -> row(CloudGatewayMediaStore.Images.Media.CONTENT_URI, "_data='" + photo.getPath() + "'", "_id"))[0]);
	}

	/**
	 * Brings up the device (Host), whose stand-in Dropbox server serves the folder `cloud`.
	 */
	protected void startDropbox() throws Exception {
		host = new Host(temporaryFolder.getRoot(), new File(temporaryFolder.getRoot(), "screens"), false);
		server = host.dropbox;
		app = (IASPApplication2) host.app;
	}

	/**
	 * Going home loads the cloud list; the user picks Dropbox on the sign-in screen, which opens its OAuth page, and grants the app there.
	 * Whether the page's web view hands the step to the plug-in's callback.
	 */
	protected boolean signInToDropbox() throws Exception {
		final Intent[] launch = new Intent[1];
		CloudStorageSyncManager.registerForOAuthLaunch(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				launch[0] = intent;
			}
		});
		app.goHome();
		dropbox = await(() -> DataModelSLPF.getInstance().getDeviceByStorageType("dropbox"));
		dropbox.setWebStorageEnableSync(true);
		dropbox.setPendingSetup(true);
		dropbox.commitChanges();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN").putExtra("DEVICE_ID_EXTRA_KEY", dropbox.getId()));
		await(() -> launch[0]);
		// the page's authorize step ends at the plug-in's callback
		final HttpURLConnection page = (HttpURLConnection) new URL(launch[0].getStringExtra("OAUTH1_URI")).openConnection();
		page.setInstanceFollowRedirects(false);
		final OAuthWebView oauth = Robolectric.buildActivity(OAuthWebView.class, OAuthWebView.createOAuthWebViewIntent(app, launch[0])).setup().get();
		final WebView webView = (WebView) ((android.view.ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
	}

	/** The storage sign-in screen that was started opens the cloud's OAuth page, where the user grants access; then it closes. */
	protected void signInOnTheStorageSignInScreen() throws Exception {
		final Intent signIn = await(() -> started(AddWebStorageActivity.class));
		final Activity signInScreen = Robolectric.buildActivity(AddWebStorageActivity.class, signIn).setup().get();
		final Intent page = await(() -> started(OAuthWebView.class));
		final HttpURLConnection authorize = (HttpURLConnection) new URL(page.getStringExtra("OAUTH1_URI")).openConnection();
		authorize.setInstanceFollowRedirects(false);
		final Activity pageScreen = Robolectric.buildActivity(OAuthWebView.class, page).setup().get();
		final WebView webView = (WebView) ((ViewGroup) pageScreen.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize.getHeaderField("Location")));
		shadowOf(signInScreen).receiveResult(page, shadowOf(pageScreen).getResultCode(), null);
		assertTrue(signInScreen.isFinishing());
	}

	/** The next activity started of the class, passing others by; null when there is none yet. */
	protected Intent started(Class<?> activity) {
		for (Intent intent; (intent = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
			final android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info != null && activity.getName().equals(info.activityInfo.name)) {
				return intent;
			}
		}
		return null;
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/**
	 * The columns of the first row that matches; null when none does.
	 */
	protected String[] row(Uri uri, String selection, String... projection) {
		try (Cursor cursor = app.getContentResolver().query(uri, projection, selection, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			final String[] values = new String[projection.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = cursor.getString(i);
			}
			return values;
		}
	}

	/**
	 * The finished transfer session to the device: its state, and the bytes moved against the bytes to move.
	 */
	protected void assertCompleteSession(int targetDeviceId, long size) throws Exception {
		final String[] session = await(() -> {
			final String[] found = row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "targetDeviceId=" + targetDeviceId, SESSION);
			return found != null && "COMPLETE".equals(found[0]) ? found : null;
		});
		assertEquals(Long.toString(size), session[1]);
		assertEquals(Long.toString(size), session[2]);
	}

	/**
	 * Opens the "send to" screen for the intent, draws it into target/screens/SCREEN.png and taps Dropbox, which then holds the photo in Cloud Together.
	 */
	protected void sendToDropbox(Intent intent, String screen) throws Exception {
		assertNotNull(((Context) app).getPackageManager().resolveActivity(intent, 0));
		final SendToActivity activity = Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
		final TextView contents = (TextView) activity.findViewById(R.id.send_to_contents_text);
		await(() -> contents.getText().length() > 0 ? Boolean.TRUE : null);
		shot(activity, screen);

		final View storage = activity.findViewById(R.id.storage1_layout);
		assertEquals(View.VISIBLE, storage.getVisibility());
		assertEquals("Dropbox", ((TextView) storage.findViewById(R.id.device_name)).getText().toString());
		storage.performClick();
		assertCompleteSession(dropbox.getId(), photo.length());
		assertArrayEquals(photoBytes, Files.readAllBytes(new File(cloud, "Cloud Together/beach.jpg").toPath()));
	}

	/**
	 * The photo of the row with the id in the activity's lanes, once they show it.
	 */
	/** The item once it stands still: the lanes and the cards above them have settled where a finger finds them. */
	protected static BasicResultItemView laneItem(Activity activity, long id) throws Exception {
		final int[] last = {-1, -1}, at = new int[2];
		return await(() -> {
			final BasicResultItemView item = laneItem(activity.getWindow().getDecorView(), id);
			if (item == null) {
				return null;
			}
			item.getLocationInWindow(at);
			final boolean still = at[0] == last[0] && at[1] == last[1];
			last[0] = at[0];
			last[1] = at[1];
			return still ? item : null;
		});
	}

	/** The lanes' item of the provider's row under the view; null when none shows it. */
	public static BasicResultItemView laneItem(View view, long id) {
		if (view instanceof BasicResultItemView && ((BasicResultItemView) view).getSource() != null && ((BasicResultItemView) view).getSource().id == id) {
			return (BasicResultItemView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final BasicResultItemView found = laneItem(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A finger on the middle of the view, lifted after the time given (a tap at 0), as the activity's window takes it.
	 */
	protected static void touch(Activity activity, View view, long heldMillis) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		final long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, Math.max(time + 50, SystemClock.uptimeMillis()), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the activity's window into target/screens/NAME.png.
	 */
	protected static void shot(Activity activity, String name) throws Exception {
		final View root = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Lets the app's threads, its services and the clock run until the value is there.
	 */
	protected static <T> T await(Callable<T> value) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ServiceRunner.run(RuntimeEnvironment.getApplication());
			final T result = value.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
