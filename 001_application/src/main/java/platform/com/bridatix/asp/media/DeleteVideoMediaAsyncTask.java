/*
 * Points the delete task at the provider's videos table.
 */
package platform.com.bridatix.asp.media;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Deletes videos.
 */
public class DeleteVideoMediaAsyncTask extends DeleteMediaAsyncTask {

	@Override
	protected Uri getContentUri() {
		return ASPMediaStore.Video.Media.CONTENT_URI;
	}

	@Override
	protected MediaDeleter createLocalDeleter(DeviceSLPF device) {
		// Local video rows go to LocalVideoDeleter rather than a BaseLocalMediaDeleter.
		return new LocalVideoDeleter(device);
	}
}
