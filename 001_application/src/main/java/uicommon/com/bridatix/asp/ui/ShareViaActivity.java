/*
 * Reads a media set from the launching intent and queries the provider for each row's _id and
 * mime_type. Each row becomes a content URI, and the URIs go to the system chooser in one
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent, all before finishing in onCreate.
 */
package uicommon.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;
import uicommon.com.bridatix.asp.util.Log;

/**
 * "Share via": hands the files of the media set in the intent to an app that the user picks, as
 * readable content URIs of the media provider. It finishes with RESULT_OK when the choice was
 * offered, RESULT_CANCELED when there was nothing to share.
 */
public class ShareViaActivity extends Activity {

	private static final String TAG = "mfl_ShareViaActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromIntent(getIntent());
		final ArrayList<Uri> uris = new ArrayList<Uri>();
		final Set<String> mimeTypes = new HashSet<String>();
		// A missing set or set URI skips the query, leaves uris empty and ends in RESULT_CANCELED.
		if (mediaSet != null && mediaSet.getUri() != null) {
			try {
				new CloudGatewayMediaSetHelper().runQueries(getContentResolver(), mediaSet, new String[] { "_id", "mime_type" },
						new CloudGatewayMediaSetHelper.CursorRowHandler() {
							@Override
							public boolean handleCursorRow(Cursor cursor) {
								// Column 0 is _id and column 1 is mime_type, in the order of the
								// projection above; the set URI's first path segment goes to the
								// URI builder along with the id.
								uris.add(CloudGatewayMediaStore.buildUriInternally(cursor.getLong(0), mediaSet.getUri().getPathSegments().get(0)));
								mimeTypes.add(cursor.getString(1));
								return true;
							}
						});
			} catch (Exception e) {
				// Rows read before the failure stay in uris and are still shared.
				Log.e(TAG, "::onCreate: can't read the files to share", e);
			}
		}

		if (uris.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			final Intent send;
			if (uris.size() == 1) {
				send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
			} else {
				send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			send.setType(mimeTypes.size() == 1 && !mimeTypes.contains(null) ? mimeTypes.iterator().next() : "*/*");
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(send, getText(R.string.option_sharevia)));
			setResult(RESULT_OK);
		}
		finish();
	}
}
