/*
 * Opens the home screen straight on the documents page through the jumpto_mediaType extra "Doc"
 * and checks the names of its rows.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/**
 * The documents page: the documents of the device.
 */
public class DocumentsPageTest extends HomeScreen {
	@Test
	public void theDocumentsPageShowsTheDocuments() throws Exception {
		ListView list = documents(start(new Intent(app, ContentsActivity.class).putExtra("jumpto_mediaType", "Doc")));
		// Exactly one row, hotel.pdf.
		assertEquals("[hotel.pdf]", names(list).toString());
	}
}
