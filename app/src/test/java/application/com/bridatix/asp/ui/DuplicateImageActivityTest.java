package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.DeviceWithDropbox;
import application.com.bridatix.asp.oldslpfui.DeleteActivity;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;

/**
 * The device's photo stands on Dropbox too, under another name: the duplicates screen lists it, its card opens the
 * pair in lanes, and the user deletes the cloud's copy there.
 */
public class DuplicateImageActivityTest extends DeviceWithDropbox {


	@Test
	public void aPhotoOnTheDeviceAndTheCloudIsListedAndItsCopyDeleted() throws Exception {
		final File copy = new File(cloud, "Photos/IMG_0001.jpg");
		Files.write(copy.toPath(), photoBytes);
		server.changed("/Photos/IMG_0001.jpg");
		LocalBroadcastManager.getInstance((Context) app).sendBroadcast(new Intent(CloudStorageSyncManager.strCloudRefreshEvent));
		final String copyId = await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "_display_name='IMG_0001.jpg'", "_id"))[0];
		// the detection that the sync started, which the device runs
		await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "_id=" + copyId + " AND dup_id=(SELECT dup_id FROM FILES WHERE _id=" + photoId + ")", "_id"));

		final Intent open = new Intent((Context) app, DuplicateImageActivity.class);
		assertNotNull(((Context) app).getPackageManager().resolveActivity(open, 0));
		final DuplicateImageActivity duplicates = Robolectric.buildActivity(DuplicateImageActivity.class, open).setup().get();
		final View cards = duplicates.findViewById(R.id.cardListLayout);
		await(() -> cards.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
		shot(duplicates, "duplicates");
		final ListView list = (ListView) cards.findViewById(R.id.duplicationList);
		assertEquals(1, list.getCount());
		// the card shows the photo, as the cloud's copy serves it
		assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.img1)).getDrawable()).getBitmap());
		list.getChildAt(0).findViewById(R.id.img1).performClick();
		final Intent lanes = shadowOf(duplicates).getNextStartedActivity();
		assertNotNull(((Context) app).getPackageManager().resolveActivity(lanes, 0));
		final DuplicateImageMultilaneActivity pair = Robolectric.buildActivity(DuplicateImageMultilaneActivity.class, lanes).setup().get();
		// the user holds a finger on the cloud's copy, which selects it, and taps delete
		touch(pair, laneItem(pair, Long.parseLong(copyId)), 1000);
		shot(pair, "duplicates_lanes");
		pair.getWindow().getDecorView().findViewById(R.id.actionbutton_delete).performClick();
		final Intent delete = shadowOf(pair).getNextStartedActivity();
		assertNotNull(((Context) app).getPackageManager().resolveActivity(delete, 0));
		Robolectric.buildActivity(DeleteActivity.class, delete).setup().windowFocusChanged(true);
		await(() -> ShadowDialog.getLatestDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> copy.exists() ? null : Boolean.TRUE);
		await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "_id=" + copyId, "_id") == null ? Boolean.TRUE : null);
		assertTrue(photo.exists());
	}
}
