/*
 * Points the delete task at the provider's documents table, with a local deleter for document
 * rows.
 */
package platform.com.bridatix.asp.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Deletes documents.
 */
public class DeleteDocumentMediaAsyncTask extends DeleteMediaAsyncTask {

	@Override
	protected Uri getContentUri() {
		return ASPMediaStore.Documents.Media.CONTENT_URI;
	}

	@Override
	protected MediaDeleter createLocalDeleter(DeviceSLPF device) {
		// Document entries are removed from Android's external Files table, which holds every
		// media store row, and a documents journal record is written.
		return new BaseLocalMediaDeleter(device, getContentUri(), new ASPMediaStore.Documents.Journal(), MediaStore.Files.getContentUri("external")) {
			@Override
			protected String getLogTag() {
				return "mfl_DeleteDocumentMediaAsyncTask";
			}
		};
	}
}
