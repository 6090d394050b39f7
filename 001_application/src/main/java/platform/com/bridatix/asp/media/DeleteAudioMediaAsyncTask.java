/*
 * Points the delete task at the provider's audio table, with a local deleter for audio rows.
 */
package platform.com.bridatix.asp.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Deletes audio files.
 */
public class DeleteAudioMediaAsyncTask extends DeleteMediaAsyncTask {

	@Override
	protected Uri getContentUri() {
		return ASPMediaStore.Audio.Media.CONTENT_URI;
	}

	@Override
	protected MediaDeleter createLocalDeleter(DeviceSLPF device) {
		// Local audio deletes also remove the row's entry from Android's external audio store and
		// write an audio journal record.
		return new BaseLocalMediaDeleter(device, getContentUri(), new ASPMediaStore.Audio.Journal(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
			@Override
			protected String getLogTag() {
				return "mfl_DeleteAudioMediaAsyncTask";
			}
		};
	}
}
