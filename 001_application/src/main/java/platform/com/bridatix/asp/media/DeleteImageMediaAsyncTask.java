/*
 * Points the delete task at the provider's images table.
 */
package platform.com.bridatix.asp.media;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Deletes images.
 */
public class DeleteImageMediaAsyncTask extends DeleteMediaAsyncTask {

	@Override
	protected Uri getContentUri() {
		return ASPMediaStore.Images.Media.CONTENT_URI;
	}

	@Override
	protected MediaDeleter createLocalDeleter(DeviceSLPF device) {
		// Local image rows go to LocalImageDeleter rather than a BaseLocalMediaDeleter.
		return new LocalImageDeleter(device);
	}
}
