/*
 * Follows a document from the documents page to the viewer app. A tap starts
 * StartDocumentViewerActivity, which starts DownloadActivity for a result. The test builds that
 * activity, hands its result back by hand, and checks that the final ACTION_VIEW intent reads the
 * file's bytes through a content URI. Each started intent is first resolved against the manifest,
 * so an undeclared activity fails the test.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import application.com.bridatix.asp.oldslpfui.StartDocumentViewerActivity;

import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Opening a document of the documents page in the app that views it.
 */
public class DocumentViewerTest extends HomeScreen {
	@Test
	public void openingADocumentStartsTheViewerForItsFile() throws Exception {
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("jumpto_mediaType", "Doc"));
		row(documents(home), "hotel.pdf").performClick();
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertNotNull(app.getPackageManager().resolveActivity(viewer, 0));
		assertEquals(StartDocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());

		// the viewer has the modal download bring the file to the device (it is there already)
		StartDocumentViewerActivity opener = Robolectric.buildActivity(StartDocumentViewerActivity.class, viewer).setup().get();
		Intent download = shadowOf(opener).getNextStartedActivityForResult().intent;
		assertNotNull(app.getPackageManager().resolveActivity(download, 0));
		Activity downloader = Robolectric.buildActivity(application.com.bridatix.asp.oldslpfui.DownloadActivity.class, download).setup().get();
		idle(3);
		assertTrue(downloader.isFinishing());
		// Robolectric does not pass results between activities, so the downloader's result code
		// and intent are delivered to the opener here.
		shadowOf(opener).receiveResult(download, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());

		// and the app that views PDFs reads it through the provider
		Intent view = shadowOf(opener).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Try-with-resources closes the provider's stream, and matching the bytes against pdf
		// shows the URI maps to that file.
		try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(Files.readAllBytes(pdf.toPath()), IOUtils.toByteArray(in));
		}
		// The opener ends itself once the viewer is started.
		assertTrue(opener.isFinishing());
	}
}
