package application.com.bridatix.asp.oldslpfui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayViewerUtils;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Opens a file in the app that views its type: the media store row of
 * CloudGatewayViewerUtils.createStartDocumentViewerIntent (EXTRA_ROW_ID), or the file browser item of
 * createStartFileViewerIntent (its media set). The modal download (DownloadActivity) fetches a cloud
 * item to the device first and hands back the path of an item that is already there; the viewer reads
 * that file through the provider's temporary file URI.
 */
public class StartDocumentViewerActivity extends Activity {
	private static final String UI_APP_THEME = "com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME";
	private static final int REQUEST_DOWNLOAD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromIntent(getIntent());
		if (mediaSet == null) {
			mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(
					new long[] {getIntent().getLongExtra(CloudGatewayViewerUtils.EXTRA_ROW_ID, -1)});
		}
		Intent download = CloudGatewayFileTransferUtils.getInstance(this).createModalDownloadActivityIntent(mediaSet, null, null, false, null);
		download.putExtra(UI_APP_THEME, getIntent().getBooleanExtra(UI_APP_THEME, false));
		startActivityForResult(download, REQUEST_DOWNLOAD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		List<String> paths = (resultCode == RESULT_OK && data != null)
				? CloudGatewayFileTransferUtils.getInstance(this).getLocalPathsFromSuccessfulModalDownloadResult(data)
				: Collections.<String>emptyList();
		if (!paths.isEmpty()) {
			File file = new File(paths.get(0));
			Uri uri = ASPMediaStore.TemporaryFiles.getEntryUriForFile(file);
			Intent view = new Intent(Intent.ACTION_VIEW);
			view.setDataAndType(uri, FileTypeHelper.getMimeTypeForFile(file));
			view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(view);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.common_file_not_support, Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}
}
