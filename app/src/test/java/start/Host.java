package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.IntroductionActivity;
import application.com.bridatix.asp.ui.TermsOfServiceActivity;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView;
import application.com.bridatix.asp.util.TermsAddressManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.alibaba.AlibabaServer;
import stubs.alibaba.CloudAgent;
import stubs.device.ServiceRunner;
import stubs.dropbox.DropboxServer;
import stubs.gdrive.DriveServer;
import stubs.onedrive.OneDriveServer;
import stubs.portal.PortalServer;
import stubs.samsungaccount.SamsungAccountApp;
import stubs.terms.TermsServer;

/**
 * The host's part of a run of the app under Robolectric, as the device and its user give it: the
 * stand-ins of the services that the app calls, up on 127.0.0.1 with the settings pointing at them;
 * the user's Google account on the device; the device's media, as files on its storage
 * (/storage/emulated/0, as DeviceRunner has it) and rows in its media store; and the launch from the
 * launcher, which runs each activity that the app starts as Android would (the one below pauses, and
 * stops unless the new one is translucent; a result goes back to the one that asked for it), draws
 * each screen into a PNG and keeps the texts it shows. It runs the services that the app starts
 * (ServiceRunner), and plays the system's permission screen as a user who allows what the app asks.
 */
public class Host {
	public static final String EMAIL = "user@example.com";
	/** The account app's sign-in screen, which takes the action that ASPSignInFacade asks for. */
	static final ComponentName ACCOUNT_SIGN_IN = new ComponentName(SamsungAccountApp.ACCOUNT_TYPE, "com.osp.app.signin.AccountView");
	public static final ComponentName VIDEO_PLAYER = new ComponentName("com.example.video", "com.example.video.PlayerActivity");
	/** The system's chooser, and a messaging app, which takes what the user shares. */
	static final ComponentName CHOOSER = new ComponentName("android", "com.android.internal.app.ChooserActivity");
	public static final ComponentName MESSAGES = new ComponentName("com.example.messages", "com.example.messages.ComposeActivity");
	/** The action of the system's permission screen, which Activity.requestPermissions starts. */
	static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

	/** The colours of the device's photos, one each, with a white disc in the middle. */
	public static final int[] PHOTO_COLOURS = {Color.rgb(230, 80, 60), Color.rgb(60, 150, 230), Color.rgb(70, 180, 90), Color.rgb(240, 190, 40)};

	public final Application app = RuntimeEnvironment.getApplication();
	public final SamsungAccountApp account = new SamsungAccountApp(app, EMAIL);
	public final PortalServer portal;
	/** The Dropbox stand-in, which works on the folder dropbox under root. */
	public final DropboxServer dropbox;
	private final List<AutoCloseable> servers = new ArrayList<>();
	/** The activities that came to the front, in order. */
	public final List<Class<?>> reached = new ArrayList<>();
	/** The intents that other apps' screens got, in order. */
	public final List<Intent> elsewhere = new ArrayList<>();
	private final List<Screen> stack = new ArrayList<>();
	private final File screens;
	private final boolean print;
	private Activity any;
	private int shots;

	/** A screen that the host runs: its activity, its state, and the one that waits for its result. */
	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	/**
	 * texts is empty until the screen is first drawn. png is given a new file when the screen is
	 * created and each time it comes back to the front.
	 */
	private static class Screen {
		ActivityController<Activity> controller;
		Activity activity;
		Screen requester;
		Intent intent;
		int state;
		String texts = "";
		File png;
	}

	/**
	 * Brings up the stand-ins, each on a folder of its own under root; screens are drawn into the
	 * folder screens, and with print, each screen's activity and texts are printed as it is left.
	 */
	public Host(File root, File screens, boolean print) throws IOException {
		this.screens = screens;
		this.print = print;
		screens.mkdirs();
		// the device is on Wi-Fi, and an activity that nothing on it handles can't be started
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setNetworkId(1);
		shadowOf(wifi).setSSID("home");
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(app).checkActivities(true);
		// the device's storage, mounted: 16 GB, of which 10 GB are free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs counts 4096-byte blocks: 3,906,250 × 4096 = 16,000,000,000 bytes in total,
		// and 2,441,406 × 4096 ≈ 10,000,000,000 bytes free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3906250, 2441406, 2441406);
		// the device's media player, to which each song lasts three minutes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// the device's video player, and Android's check of the intents that leave the app, as it applies it for the app's target
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(VIDEO_PLAYER);
		final IntentFilter videos = IntentFilter.create(Intent.ACTION_VIEW, "video/*");
		videos.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(VIDEO_PLAYER, videos);
		if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
			// The method is hidden from the SDK, so it is called through reflection. It applies
			// from N (API 24) on.
			ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
		}
		// the system's chooser, and a messaging app that takes what is shared; it comes after the app, which gets what
		// another app shares with it (open)
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(CHOOSER);
		final IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(CHOOSER, choose);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(MESSAGES);
		final IntentFilter shared = IntentFilter.create(Intent.ACTION_SEND, "*/*");
		shared.addAction(Intent.ACTION_SEND_MULTIPLE);
		shared.addCategory(Intent.CATEGORY_DEFAULT);
		shared.setPriority(-1);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(MESSAGES, shared);

		// the Samsung account app, with its sign-in screen, and the portal that its token names
		final PackageInfo accountApp = new PackageInfo();
		accountApp.packageName = SamsungAccountApp.ACCOUNT_TYPE;
		shadowOf(app.getPackageManager()).installPackage(accountApp);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(ACCOUNT_SIGN_IN);
		final IntentFilter addAccount = new IntentFilter("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
		addAccount.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(ACCOUNT_SIGN_IN, addAccount);
		portal = new PortalServer(account.getToken());
		servers.add(portal::stop);
		// the user's Google account, and the system's permission screen
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
		final ComponentName permissions = new ComponentName(app.getPackageManager().getPermissionControllerPackageName(),
				"com.android.permissioncontroller.permission.ui.GrantPermissionsActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(permissions);
		final IntentFilter ask = new IntentFilter(REQUEST_PERMISSIONS);
		ask.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(permissions, ask);

		// the terms server, with a plain page under the name that the app asks for
		final File terms = folder(root, "terms");
		final String address = TermsAddressManager.getAddress(Locale.getDefault());
		// The page is named after the address's last path segment. An address without '/' gives
		// lastIndexOf −1, so the whole address is used as the name.
		Files.write(new File(terms, address.substring(address.lastIndexOf('/') + 1)).toPath(),
				"<html><body><h3>Terms of service</h3><p>You may use this app to see and move your own files.</p></body></html>".getBytes(StandardCharsets.UTF_8));
		final TermsServer termsServer = new TermsServer(terms);
		servers.add(termsServer::stop);
		// These system properties are process-wide, and the app's code must read them after the
		// Host is built. A second Host overwrites them.
		System.setProperty("terms.url", termsServer.getUrl());

		// the four clouds, and the cloud agent app that signs the device in to the Alibaba cloud
		dropbox = new DropboxServer(folder(root, "dropbox"), "app-key", "app-secret");
		final String dropboxUrl = dropbox.start();
		servers.add(dropbox::stop);
		for (String host : new String[] {"api", "web", "content"}) {
			System.setProperty("dropbox." + host + ".host", dropboxUrl);
		}
		System.setProperty("dropbox.consumer.key", "app-key");
		System.setProperty("dropbox.consumer.secret", "app-secret");
		final DriveServer drive = new DriveServer(folder(root, "googledrive"));
		servers.add(drive);
		System.setProperty("googledrive.rootUrl", drive.getRootUrl());
		final OneDriveServer oneDrive = new OneDriveServer(folder(root, "onedrive"), 5L << 30);
		servers.add(oneDrive::stop);
		System.setProperty("onedrive.login.host", oneDrive.url);
		System.setProperty("onedrive.api.host", oneDrive.url);
		System.setProperty("onedrive.client_id", "app-client");
		System.setProperty("onedrive.client_secret", "app-secret");
		final AlibabaServer alibaba = new AlibabaServer(folder(root, "alibaba"));
		servers.add(alibaba::stop);
		System.setProperty("nornevik.host", alibaba.baseUrl());
		// The agent's content provider is created under the authority "cloud" before the agent
		// starts.
		Robolectric.buildContentProvider(CloudAgent.class).create("cloud");
		CloudAgent.start(app, alibaba, false);
		say("stand-ins: portal " + portal.getUrl() + ", terms " + termsServer.getUrl() + ", Dropbox " + dropboxUrl + ", Google Drive " + drive.getRootUrl()
				+ ", OneDrive " + oneDrive.url + ", Alibaba " + alibaba.baseUrl());
	}

	private static File folder(File root, String name) {
		final File folder = new File(root, name);
		folder.mkdirs();
		return folder;
	}

	public void stop() throws Exception {
		// The servers are closed in the order they were added. A close that throws leaves the
		// later ones running.
		for (AutoCloseable server : servers) {
			server.close();
		}
	}

	/** The user has seen the introduction on an earlier run, and agreed to the terms or not. */
	public void ranBefore(boolean agreedToTerms) {
		app.getSharedPreferences(IntroductionActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(IntroductionActivity.PREFERENCES_KEY, true).commit();
		app.getSharedPreferences(TermsOfServiceActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(TermsOfServiceActivity.PREFERENCES_KEY, agreedToTerms).commit();
	}

	/** The account app signs the user in, and the app hears of it. */
	public void signIn() {
		account.signIn(portal.getUrl());
		// These three seconds let the app receive the account app's sign-in before the next step.
		run(3);
		say("the account app: " + EMAIL + " signed in");
	}

	/**
	 * The device's media: photos taken on different days, two songs, a video and two documents, in
	 * the storage's usual folders and in the media store, as the media scanner leaves them.
	 */
	public void putMedia() throws IOException {
		final int[] colours = PHOTO_COLOURS;
		final String[] days = {"2024-07-14T10:00", "2024-07-14T16:30", "2024-03-02T09:15", "2023-12-24T18:45"};
		// days needs at least as many entries as PHOTO_COLOURS. The disc radii are 40, 55, 70 and
		// 85 px, and even the largest fits in the 240 px height around the centre (120).
		for (int i = 0; i < colours.length; i++) {
			final Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(photo);
			canvas.drawColor(colours[i]);
			final Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canvas.drawCircle(160, 120, 40 + 15 * i, paint);
			final File file = file(Environment.DIRECTORY_DCIM + "/Camera", "photo" + (i + 1) + ".jpg");
			try (OutputStream out = new FileOutputStream(file)) {
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The row comes after the JPEG is written, so _size holds the file's real length.
			final ContentValues row = row(file, "image/jpeg", days[i]);
			row.put("width", 320);
			row.put("height", 240);
			// Photos in one folder get the same bucket_id, since it is the hash of the parent
			// path.
			row.put("bucket_id", file.getParent().hashCode());
			row.put("bucket_display_name", "Camera");
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		final String[][] songs = {{"Morning Walk", "The Quiet Band"}, {"City Lights", "Night Owls"}};
		for (int i = 0; i < songs.length; i++) {
			final File file = file(Environment.DIRECTORY_MUSIC, songs[i][0].replace(' ', '_') + ".wav");
			Files.write(file.toPath(), wav(2));
			// The songs are dated 2024-01-01 and 2024-01-02. Their duration of 2000 ms matches the
			// two-second WAV.
			final ContentValues row = row(file, "audio/x-wav", "2024-01-0" + (i + 1) + "T12:00");
			row.put("title", songs[i][0]);
			row.put("artist", songs[i][1]);
			row.put("album", songs[i][1] + " Live");
			row.put("album_id", i + 1);
			row.put("track", 1);
			row.put("year", 2024);
			row.put("duration", 2000);
			row.put("is_music", 1);
			row.put("is_podcast", 0);
			app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		}
		// the header of an MP4 file, whose frames the media store doesn't read
		final File video = file(Environment.DIRECTORY_MOVIES, "birthday.mp4");
		// The first four bytes give the box size, 24, which is exactly the length of the ftyp box
		// written.
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
		final ContentValues videoRow = row(video, "video/mp4", "2024-05-20T15:00");
		videoRow.put("duration", 5000);
		videoRow.put("resolution", "640x360");
		videoRow.put("bucket_display_name", "Movies");
		app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoRow);
		for (String name : new String[] {"report.pdf", "manual.pdf"}) {
			final File document = file(Environment.DIRECTORY_DOCUMENTS, name);
			Files.write(document.toPath(), ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [] /Count 0>> endobj\n"
					+ "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
			// Both names are 10 characters long, and 10 % 10 = 0, so both documents are dated
			// 2024-02-10T08:00.
			final ContentValues row = row(document, "application/pdf", "2024-02-1" + name.length() % 10 + "T08:00");
			row.put("media_type", 0);
			app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
		}
		say("the device's media: 4 photos in DCIM/Camera, 2 songs in Music, a video in Movies, 2 documents in Documents, under "
				+ Environment.getExternalStorageDirectory());
	}

	private static File file(String folder, String name) {
		final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		file.getParentFile().mkdirs();
		return file;
	}

	/** The media store's columns of a file: path, names, type, size and dates (seconds, and milliseconds for datetaken). */
	private static ContentValues row(File file, String mimeType, String day) {
		final long seconds = LocalDateTime.parse(day).toEpochSecond(ZoneOffset.UTC);
		final ContentValues row = new ContentValues();
		row.put("_data", file.getPath());
		row.put("_display_name", file.getName());
		// The file name must contain a dot: without one, lastIndexOf returns −1 and substring
		// throws.
		row.put("title", file.getName().substring(0, file.getName().lastIndexOf('.')));
		row.put("mime_type", mimeType);
		row.put("_size", file.length());
		row.put("date_added", seconds);
		row.put("date_modified", seconds);
		// The row holds datetaken in milliseconds and the other dates in seconds. The file's own
		// modification time is set to the same instant.
		row.put("datetaken", seconds * 1000);
		file.setLastModified(seconds * 1000);
		return row;
	}

	/** A silent WAV file of the seconds given (8 kHz, 8 bits, mono). */
	private static byte[] wav(int seconds) {
		// At 8000 one-byte samples per second, 2 seconds give 16,000 data bytes after the 44-byte
		// header. The RIFF size, 36 + size, is the file length minus the 8 bytes of "RIFF" and
		// itself.
		final int size = 8000 * seconds;
		final java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		// The format fields are PCM (1), mono, 8000 Hz, 8000 bytes/s, a block align of 1 and 8
		// bits per sample.
		wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
		while (wav.hasRemaining()) {
			// Unsigned 8-bit PCM is silent at its midpoint, 128.
			wav.put((byte) 128);
		}
		return wav.array();
	}

	/** The launcher starts the app from its launch intent. */
	public void launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
	}

	/** Another app starts the activity that the intent names, over the one in front. */
	public void open(Intent intent) {
		start(intent, null);
	}

	/** The activities that run, from the bottom up. */
	public List<Class<?>> running() {
		final List<Class<?>> running = new ArrayList<>();
		for (Screen screen : stack) {
			running.add(screen.activity.getClass());
		}
		return running;
	}

	/** The activity in front, or null when none is left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
	}

	/**
	 * Lets the app run, following what it starts and finishes, until an activity of the class is in
	 * front and nothing on its screen changes for a few seconds. That activity, or null if none
	 * settled within the seconds given.
	 */
	public Activity settle(Class<? extends Activity> home, int seconds) {
		String last = null;
		int quiet = 0;
		for (int i = 0; i < seconds; i++) {
			final boolean changed = run(1);
			final Activity top = top();
			final String now = top == null ? null : signature(top.getWindow().getDecorView());
			// The count resets whenever the run started or closed anything, or the view tree's
			// signature changed. Reaching 4 takes at least five one-second runs, so fewer than 5
			// seconds always returns null.
			quiet = !changed && now != null && now.equals(last) ? quiet + 1 : 0;
			last = now;
			if (quiet >= 4 && home.isInstance(top)) {
				return top;
			}
		}
		return null;
	}

	/**
	 * Lets the app's threads and the clock run for the seconds given, starting the activities it
	 * starts and closing those it finishes; then draws the screen in front. Whether anything started
	 * or finished.
	 */
	public boolean run(int seconds) {
		boolean changed = false;
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that the caller can still see it.
				Thread.currentThread().interrupt();
			}
			changed |= follow();
		}
		if (!stack.isEmpty()) {
			shoot(stack.get(stack.size() - 1));
		}
		return changed;
	}

	private boolean follow() {
		boolean changed = false;
		// The loop repeats until a pass starts nothing and closes nothing. One start can lead to
		// another, or to finishing the screen under it, within the same second.
		for (boolean more = true; more; ) {
			more = false;
			ServiceRunner.run(app);
			// what an activity starts before it finishes goes over it, as on a device
			final ShadowActivity.IntentForResult started = any == null ? null : shadowOf(any).getNextStartedActivityForResult();
			if (started != null) {
				start(started.intent, started.requestCode >= 0 && !stack.isEmpty() ? stack.get(stack.size() - 1) : null);
				more = changed = true;
				continue;
			}
			// The scan runs from the top down, so removing the screen at i never shifts the lower
			// indices that are still to be visited.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity.isFinishing()) {
					close(stack.get(i));
					more = changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Runs the activity that the intent starts, over the one in front. Another app's screen is played
	 * by the host: the account app's sign-in signs the user in; on the permission screen, which only
	 * pauses the one under it, the user allows what it asks for; the others are left at once.
	 */
	@SuppressWarnings("unchecked")
	private void start(Intent intent, Screen requester) {
		// on the system's chooser, the user picks the messaging app when it takes the intent in it
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			// The user stays on the chooser unless the messaging app is among the takers of the
			// inner intent. In that case the chooser resolves to another app's screen and is left
			// with RESULT_CANCELED.
			final Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			for (ResolveInfo taker : app.getPackageManager().queryIntentActivities(inner, 0)) {
				intent = MESSAGES.getClassName().equals(taker.activityInfo.name) ? new Intent(inner).setComponent(MESSAGES) : intent;
			}
		}
		// The intent must resolve; with nothing to handle it, info is null and the package check
		// below throws.
		final ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
		if (!stack.isEmpty()) {
			leave(stack.get(stack.size() - 1));
		}
		if (!app.getPackageName().equals(info.packageName)) {
			final boolean permissions = REQUEST_PERMISSIONS.equals(intent.getAction());
			elsewhere.add(intent);
			say("(" + info.name + ", another app's screen" + (ACCOUNT_SIGN_IN.getClassName().equals(info.name) ? ": the user signs in)" : permissions ? ": the user allows)" : ")"));
			int result = Activity.RESULT_CANCELED;
			if (permissions) {
				// This needs a requester: a permission screen reached through a plain start would
				// throw here. The result goes straight to onRequestPermissionsResult, and
				// requester is cleared so that show() delivers no activity result as well.
				final ShadowActivity.PermissionsRequest request = shadowOf(requester.activity).getLastRequestedPermission();
				shadowOf(app).grantPermissions(request.requestedPermissions);
				to(requester, PAUSED);
				// each PERMISSION_GRANTED (0)
				requester.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
				requester = null;
			} else {
				// it hides the app's screens while the user is on it
				hide(stack.size());
			}
			if (ACCOUNT_SIGN_IN.getClassName().equals(info.name)) {
				account.signIn(portal.getUrl());
				result = Activity.RESULT_OK;
			}
			show(requester, intent, result, null);
			return;
		}
		// a new task that clears the app's (CLEAR_TASK counts only with NEW_TASK, as Android has it): its screens are
		// finished and destroyed before the new one starts
		final int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Each cleared screen is taken off the stack before it is destroyed, so the finishing scan
		// in follow never closes it a second time. Marking it finished makes isFinishing() true,
		// so to() skips saving its state on the way down.
		while ((intent.getFlags() & clear) == clear && !stack.isEmpty()) {
			final Screen gone = stack.remove(stack.size() - 1);
			ReflectionHelpers.setField(gone.activity, "mFinished", true);
			to(gone, STOPPED);
			gone.controller.destroy();
		}
		if (!stack.isEmpty()) {
			to(stack.get(stack.size() - 1), PAUSED);
		}
		// the launch mode: a singleTop activity in front, or a singleTask one anywhere, with the screens over it finished, gets the intent;
		// a start for a result never reuses one, it makes a new one that hands the result back
		for (int i = stack.size() - 1; i >= 0 && requester == null && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
			final Screen old = stack.get(i);
			if (old.activity.getClass().getName().equals(info.targetActivity != null ? info.targetActivity : info.name)) {
				// The screens over the reused one are taken off first, so the pause and resume
				// below never touch them. They are stopped and destroyed only after the reused one
				// has resumed, as a covered screen is on a device.
				final List<Screen> over = new ArrayList<>(stack.subList(i + 1, stack.size()));
				stack.removeAll(over);
				to(old, PAUSED);
				// The new intent arrives while the activity is paused, between a restart (if it
				// was stopped) and its resume.
				old.controller.newIntent(intent);
				// A screen that was already in front keeps drawing into its current PNG; only one
				// that comes back gets a new file.
				if (old.state != RESUMED) {
					old.png = png(old.activity);
				}
				to(old, RESUMED);
				any = old.activity;
				for (Screen gone : over) {
					ReflectionHelpers.setField(gone.activity, "mFinished", true);
					to(gone, STOPPED);
					gone.controller.destroy();
				}
				return;
			}
			if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				break;
			}
		}
		final Screen screen = new Screen();
		try {
			screen.controller = Robolectric.buildActivity((Class<Activity>) Class.forName(info.targetActivity != null ? info.targetActivity : info.name), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screen.activity = any = screen.controller.get();
		reached.add(screen.activity.getClass());
		screen.requester = requester;
		screen.intent = intent;
		screen.png = png(screen.activity);
		stack.add(screen);
		// the window in front takes the focus, as the window manager gives it to the screen that the user is on
		screen.controller.setup().windowFocusChanged(true);
		screen.state = RESUMED;
		// Under a translucent screen the others stay paused, not stopped, because they still show
		// through it.
		if (!translucent(screen.activity)) {
			hide(stack.size() - 1);
		}
	}

	/** The next PNG file, for a screen that comes to the front. */
	private File png(Activity activity) {
		// The shot count starts at 1, giving names like "01-ContentsActivity.png". From 100 on,
		// the number has three digits.
		return new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
	}

	/** Takes a finished activity away; the one under it comes back to the front with the result it asked for. */
	private void close(Screen screen) {
		final boolean front = screen == stack.get(stack.size() - 1);
		if (front) {
			leave(screen);
		}
		// The screen is paused and taken off the stack before the one under it comes back. It is
		// stopped and destroyed only after that, so the returning screen resumes first, as on a
		// device.
		to(screen, PAUSED);
		stack.remove(screen);
		// Only a screen that was in front hands its result back. A finishing screen lower in the
		// stack is removed without delivering any result.
		if (front) {
			show(screen.requester, screen.intent, shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
		}
		to(screen, STOPPED);
		screen.controller.destroy();
	}

	/** Stops the screens under the given place, which an opaque screen there hides. */
	private void hide(int place) {
		for (int i = place - 1; i >= 0; i--) {
			to(stack.get(i), STOPPED);
		}
	}

	/**
	 * The screens come back from the one in front down to the first opaque one; the one that asked
	 * for a result gets it, and the one in front resumes.
	 */
	private void show(Screen requester, Intent request, int resultCode, Intent result) {
		// From the top down, every screen is brought back to at least started, down to and
		// including the first opaque one. The screens below it stay stopped.
		for (int i = stack.size() - 1; i >= 0; i--) {
			to(stack.get(i), PAUSED);
			if (!translucent(stack.get(i).activity)) {
				break;
			}
		}
		// The result arrives before the front screen resumes, matching the order of
		// onActivityResult and onResume. If the requester has already been cleared from the stack,
		// the result is dropped.
		if (requester != null && stack.contains(requester)) {
			shadowOf(requester.activity).receiveResult(request, resultCode, result);
		}
		if (!stack.isEmpty()) {
			final Screen front = stack.get(stack.size() - 1);
			if (front.state != RESUMED) {
				front.png = png(front.activity);
			}
			to(front, RESUMED);
		}
	}

	/** Takes the activity through its lifecycle to the state: resumed, paused (started) or stopped. */
	private static void to(Screen screen, int state) {
		// The states are ordered RESUMED (0) < PAUSED (1) < STOPPED (2), so a higher number is
		// further down the lifecycle. Each pass moves one step: going from resumed to stopped
		// calls pause, then stop; going back calls restart, then resume.
		while (screen.state != state) {
			if (screen.state < state) {
				if (screen.state == RESUMED) {
					screen.controller.windowFocusChanged(false).pause();
				} else {
					// one that is stopped without finishing saves its state first, as Android does
					if (!screen.activity.isFinishing()) {
						screen.controller.saveInstanceState(new Bundle());
					}
					screen.controller.stop();
				}
				screen.state++;
			} else {
				if (screen.state == STOPPED) {
					screen.controller.restart();
				} else {
					screen.controller.resume().windowFocusChanged(true);
				}
				screen.state--;
			}
		}
	}

	/** The screen in front is left: its last drawing stays (a finishing one's, from before its exit), and its texts are told. */
	private void leave(Screen screen) {
		// A screen whose window never had a size has no PNG yet, so it is drawn now even if it is
		// finishing.
		if (!screen.activity.isFinishing() || !screen.png.exists()) {
			shoot(screen);
		}
		say(screen.activity.getClass().getName() + "  [" + screen.png.getPath() + "]\n    shows: " + screen.texts);
	}

	public void say(String line) {
		if (print) {
			System.out.println(line);
		}
	}

	/** Tells the screen in front, as it is left when the run ends. */
	public void tellFront() {
		if (!stack.isEmpty()) {
			leave(stack.get(stack.size() - 1));
		}
	}

	/** The user taps the view, which must show and take taps. */
	public void tap(int id) {
		final View view = top().findViewById(id);
		if (view == null || !view.isShown() || !view.isEnabled() || !view.isClickable()) {
			throw new IllegalStateException("the user can't tap " + (view == null ? id : app.getResources().getResourceEntryName(id)) + " on " + top());
		}
		say("  the user taps " + app.getResources().getResourceEntryName(id) + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		view.performClick();
	}

	private static boolean translucent(Activity activity) {
		final TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
		try {
			return theme.getBoolean(0, false);
		} finally {
			theme.recycle();
		}
	}

	/** Draws the window, with what shows through it and a dialog over it, into the screen's PNG; keeps the texts that show. */
	private void shoot(Screen screen) {
		final View root = screen.activity.getWindow().getDecorView();
		// An unlaid-out window (width or height 0) writes no PNG and keeps its earlier texts.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// a translucent window shows the one under it
		int under = stack.indexOf(screen);
		// The loop walks down past translucent screens to the first opaque one, or to the bottom.
		// Every screen from there up to this one is drawn underneath, bottom first.
		while (under > 0 && translucent(stack.get(under).activity)) {
			under--;
		}
		for (int i = Math.max(0, under); i < stack.indexOf(screen); i++) {
			stack.get(i).activity.getWindow().getDecorView().draw(canvas);
		}
		root.draw(canvas);
		final List<String> texts = new ArrayList<>();
		texts(root, texts);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// a dialog shows over the screen that opened it, in front
		Context owner = dialog != null ? dialog.getContext() : null;
		// A dialog's context may wrap the activity, for example in a theme wrapper, so it is
		// unwrapped until an Activity or a plain Context is reached. Only the latest dialog, shown
		// over the front screen that opened it, is drawn.
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (dialog != null && dialog.isShowing() && owner == screen.activity && screen == stack.get(stack.size() - 1)) {
			final View window = dialog.getWindow().getDecorView();
			// The alpha 0x99 is 153/255, so the screen behind the dialog is dimmed with about 60 %
			// black.
			canvas.drawColor(0x99000000);
			// This centres the dialog. For example, a 1080 px wide root with a 900 px dialog is
			// shifted (1080 − 900) / 2 = 90 px.
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			texts.add("dialog:");
			texts(window, texts);
		}
		screen.texts = String.join(" | ", texts);
		try (OutputStream out = new FileOutputStream(screen.png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the views that show, in drawing order. */
	public static List<String> texts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Blank texts are skipped, as are views whose rectangle lies wholly outside the window.
		// Runs of whitespace are collapsed to one space.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			texts.add(((TextView) view).getText().toString().trim().replaceAll("\\s+", " "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	/** What shows, to tell when a screen has settled: views with their sizes, texts and images. */
	private static String signature(View view) {
		final StringBuilder out = new StringBuilder();
		// Views that are not visible add nothing. Sizes are included, so a new layout counts as a
		// change even when no text moves.
		if (view.getVisibility() == View.VISIBLE) {
			out.append(view.getClass().getSimpleName()).append(view.getWidth()).append('x').append(view.getHeight());
			if (view instanceof TextView) {
				out.append('"').append(((TextView) view).getText()).append('"');
			} else if (view instanceof ImageView) {
				out.append(((ImageView) view).getDrawable() == null ? "-" : "+");
			}
			if (view instanceof ViewGroup) {
				out.append('(');
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(signature(((ViewGroup) view).getChildAt(i)));
				}
				out.append(')');
			}
		}
		return out.toString();
	}

	/** The user picks the item of the options menu of the screen in front (its action bar), which must show and take taps. */
	public void pick(int item) {
		final Menu menu = shadowOf(top()).getOptionsMenu();
		if (menu != null) {
			// The menu is prepared first, so visibility and enabled state reflect the screen as it
			// is now.
			top().onPrepareOptionsMenu(menu);
		}
		final MenuItem found = menu == null ? null : menu.findItem(item);
		if (found == null || !found.isVisible() || !found.isEnabled()) {
			throw new IllegalStateException("the user can't pick " + app.getResources().getResourceEntryName(item) + " on " + top());
		}
		say("  the user picks " + found.getTitle());
		top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, found);
	}

	/** The user opens the spinner of the screen in front, which must show and take taps, and picks its item at the position. */
	public void choose(int spinner, int position) {
		final View view = top().findViewById(spinner);
		if (!(view instanceof Spinner) || !view.isShown() || !view.isEnabled() || position >= ((Spinner) view).getCount()) {
			throw new IllegalStateException("the user can't choose " + position + " of " + app.getResources().getResourceEntryName(spinner) + " on " + top());
		}
		say("  the user chooses " + ((Spinner) view).getAdapter().getItem(position));
		((Spinner) view).setSelection(position);
	}

	/** The user taps the view, which must show and take taps (a check box of a grid's cell, a part of a card). */
	public void tap(View view) {
		if (!view.isShown() || !view.isEnabled() || !view.isClickable()) {
			throw new IllegalStateException("the user can't tap " + view + " on " + top());
		}
		say("  the user taps " + (view.getId() == View.NO_ID ? view.getClass().getSimpleName() : app.getResources().getResourceEntryName(view.getId())));
		view.performClick();
	}

	/** The user types the text into the field of the screen in front, which must show. */
	public void type(int id, String text) {
		final TextView field = (TextView) top().findViewById(id);
		if (field == null || !field.isShown() || !field.isEnabled()) {
			throw new IllegalStateException("the user can't type into " + app.getResources().getResourceEntryName(id) + " on " + top());
		}
		say("  the user types \"" + text + "\" into " + app.getResources().getResourceEntryName(id));
		field.setText(text);
	}

	/** The user types the words into the search field and presses the keyboard's search key. */
	public void search(int id, String words) {
		type(id, words);
		((TextView) top().findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The text view of the screen in front that shows the text, or null when none shows it. */
	public TextView showing(String text) {
		return showing(top().getWindow().getDecorView(), text);
	}

	private static TextView showing(View view, String text) {
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()) && view.getGlobalVisibleRect(new Rect())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final TextView found = showing(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A finger on the middle of what shows of the view, lifted after the milliseconds given (a tap at 0, which lasts as
	 * long as a finger's, 50 ms), as the window in front takes it.
	 */
	public void touch(View view, long heldMillis) {
		final Rect shown = new Rect();
		if (view == null || !view.isShown() || !view.getGlobalVisibleRect(shown)) {
			throw new IllegalStateException("the user can't touch " + view + " on " + top());
		}
		// An id of 0 or below (View.NO_ID is −1) has no resource name, so the view's class name is
		// used instead.
		say("  the user " + (heldMillis > 0 ? "holds a finger on " : "touches ") + (view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName())
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		// All events share the down time. A tap's UP carries a time 50 ms later, even though the
		// looper clock is not moved on for it.
		final long time = SystemClock.uptimeMillis(), lift = time + Math.max(heldMillis, 50);
		top().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
		// the app runs while a finger is held; a tap is too short for it to run in between (its drawing, which moves the
		// clock on frame by frame, would make it a hold)
		if (heldMillis > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
			// a finger held on the screen reports its place while it is held, as a touch panel does
			top().dispatchTouchEvent(MotionEvent.obtain(time, lift, MotionEvent.ACTION_MOVE, shown.exactCenterX(), shown.exactCenterY(), 0));
		}
		top().dispatchTouchEvent(MotionEvent.obtain(time, lift, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A finger on the photo of the app's row id in the lanes of the screen in front, once it stands still there (the
	 * lanes and the cards above them settle after the first layouts), lifted after the milliseconds given.
	 */
	public void touchPhoto(long id, long heldMillis) {
		final int[] at = new int[2], last = {-1, -1};
		for (int i = 0; i < 30; i++) {
			run(1);
			final View item = laneItem(top().getWindow().getDecorView(), id);
			if (item != null) {
				item.getLocationInWindow(at);
				// A photo is touched only once it sits at the same place on two successive runs.
				// The search gives up after 30 one-second runs.
				if (at[0] == last[0] && at[1] == last[1]) {
					touch(item, heldMillis);
					return;
				}
				last[0] = at[0];
				last[1] = at[1];
			}
		}
		throw new IllegalStateException("the user can't find the photo " + id + " in the lanes of " + top());
	}

	/** The item that shows the photo of the app's row id in the lanes under the view; null when none does. */
	public static BasicResultItemView laneItem(View view, long id) {
		if (view instanceof BasicResultItemView && view.isShown() && ((BasicResultItemView) view).getSource() != null
				&& ((BasicResultItemView) view).getSource().id == id) {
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

	/** The user presses the device's back key. */
	public void back() {
		say("  the user presses back");
		top().onBackPressed();
		run(1);
	}

	/**
	 * The user, signed in to the account app and past the app's first run, starts the app from the launcher: its home
	 * screen once it settles.
	 */
	public Activity home() {
		// Signing in and marking the first run as done come before the launch, so the app starts
		// signed in and past the introduction and terms.
		signIn();
		ranBefore(true);
		launch();
		final Activity home = settle(ContentsActivity.class, 120);
		if (home == null) {
			throw new IllegalStateException("the home screen did not settle; in front: " + top());
		}
		return home;
	}

	/**
	 * More photos taken on the date given (2024-07-14), hour by hour: copies of putMedia's first, in the camera's
	 * folder, and in the media store.
	 */
	public void putPhotos(String date, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			final File photo = file(Environment.DIRECTORY_DCIM + "/Camera", date + "-" + i + ".jpg");
			Files.copy(file(Environment.DIRECTORY_DCIM + "/Camera", "photo1.jpg").toPath(), photo.toPath());
			// The hours run from 10 upwards, so count can be at most 14: a 15th photo would need
			// "T24:00", which LocalDateTime.parse rejects. Repeating a date fails, because
			// Files.copy does not replace an existing file.
			final ContentValues row = row(photo, "image/jpeg", String.format("%sT%02d:00", date, 10 + i));
			row.put("bucket_id", photo.getParent().hashCode());
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	/**
	 * The user's finger on the middle of the view, drawn by dx and dy pixels in a few steps, held still for the time
	 * given (where it reports its place once more) and lifted: a long press with no move, a swipe with no hold, a
	 * scroll that ends without a fling with one.
	 */
	public void drag(View view, float dx, float dy, long heldMillis) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		top().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// With no movement (dx and dy both 0), no MOVE is sent, which gives a long press.
		// Otherwise the finger moves in 5 steps 20 ms apart; for example, dx = −500 places it at
		// −100, −200, …, −500.
		for (int step = 1; step <= 5 && (dx != 0 || dy != 0); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		// A last MOVE at the end point, 10 ms after the hold, comes before the UP. After a hold,
		// the final velocity is therefore taken from a finger at rest.
		for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 10, action, x + dx, y + dy, 0));
		}
		run(1);
	}

	/**
	 * The user grants the access that the web page in front asks for (a cloud's sign-in page): its web
	 * view follows the page's redirects, each offered to the app's web view client first, as a browser does.
	 */
	public void grant() throws IOException {
		final android.webkit.WebView page = find(top().getWindow().getDecorView(), android.webkit.WebView.class);
		if (page == null) {
			throw new IllegalStateException("no web page shows on " + top());
		}
		say("  the user grants the access that the page asks for");
		// Each address is offered to the app's web view client first. The loop ends when the
		// client takes one, or when a response is not a 3xx redirect (the next url is then null).
		for (String url = shadowOf(page).getLastLoadedUrl(); url != null && !shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url); ) {
			final java.net.HttpURLConnection load = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			load.setInstanceFollowRedirects(false);
			url = load.getResponseCode() / 100 == 3 ? load.getHeaderField("Location") : null;
			load.disconnect();
		}
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The user presses the button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog that shows over the screen in front. */
	public void press(int button) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is used, and only if it is an android.app.AlertDialog that is
		// showing.
		final View view = dialog instanceof android.app.AlertDialog && dialog.isShowing() ? ((android.app.AlertDialog) dialog).getButton(button) : null;
		if (view == null || !view.isShown()) {
			throw new IllegalStateException("the user can't press a dialog's button " + button + " on " + top());
		}
		say("  the user presses \"" + ((TextView) view).getText() + "\"");
		view.performClick();
		// Idling lets the click's dismissal and its handlers run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user signs in to Dropbox from the home screen's dashboard: its entry, once it takes taps, the
	 * Dropbox page, where the user grants the access, and the guide that the home screen shows then. A user whom the
	 * app turns back to the home screen (the cloud's first update not done yet, the storages not ready) touches again.
	 */
	public void signInToDropbox() throws IOException {
		openCloud(com.samsung.android.slinkcloud.R.id.signing_dropbox);
		grant();
		if (settle(ContentsActivity.class, 60) == null) {
			throw new IllegalStateException("the home screen did not come back; in front: " + top());
		}
		// This is the guide dialog that the home screen shows after the sign-in.
		press(android.content.DialogInterface.BUTTON_POSITIVE);
	}

	/** The user opens a cloud's page from its entry on the home screen's dashboard (R.id.signing_dropbox, ...), as signInToDropbox does. */
	public void openCloud(int cloud) {
		for (int attempt = 1; ; attempt++) {
			final View entry = top().findViewById(com.samsung.android.slinkcloud.R.id.contents_dashboard).findViewById(cloud);
			// The search waits up to 60 one-second runs for the entry to take taps. The touch is
			// tried again, up to 3 times in all, only if the app has turned back to the home
			// screen.
			for (int i = 0; i < 60 && !entry.hasOnClickListeners(); i++) {
				run(1);
			}
			touch(entry, 0);
			if (settle(platform.com.bridatix.asp.ui.OAuthWebView.class, 30) != null) {
				break;
			}
			if (attempt == 3 || !(top() instanceof ContentsActivity)) {
				throw new IllegalStateException("the cloud's page did not open; in front: " + top());
			}
		}
	}

	/**
	 * The device's storage nearly full (200 MB of 16 GB free), with two large photos taken on 2024-08-01 and 02 in the
	 * camera's folder and in the media store: putMedia's second and third, each padded to 6 MB.
	 */
	public void fillStorage() throws IOException {
		// 51,200 blocks × 4096 bytes = 209,715,200 bytes, which is 200 MB free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3906250, 51200, 51200);
		for (int i = 1; i <= 2; i++) {
			final File photo = file(Environment.DIRECTORY_DCIM + "/Camera", "large" + i + ".jpg");
			// This needs putMedia's photo2 and photo3 first. Files.copy does not replace an
			// existing file, so a second call fails.
			Files.copy(file(Environment.DIRECTORY_DCIM + "/Camera", "photo" + (i + 1) + ".jpg").toPath(), photo.toPath());
			Files.write(photo.toPath(), new byte[6 << 20], java.nio.file.StandardOpenOption.APPEND);
			// The row is made after the padding is written, because it reads _size from
			// file.length(); the photo is its JPEG plus 6 << 20 = 6,291,456 zero bytes.
			final ContentValues row = row(photo, "image/jpeg", "2024-08-0" + i + "T12:00");
			row.put("bucket_id", photo.getParent().hashCode());
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	/**
	 * The user goes from the screen in front to another app's screen, which stops the app's screens, does there what the
	 * runnable does (the account app's sign-out, ...), and comes back to the app, whose screen in front resumes.
	 */
	public void away(String other, Runnable there) {
		// The stack must not be empty. show with no request delivers no result and only brings the
		// screens back, with the one in front resumed.
		leave(stack.get(stack.size() - 1));
		say("(" + other + ", another app's screen)");
		hide(stack.size());
		there.run();
		show(null, null, Activity.RESULT_CANCELED, null);
	}
}
