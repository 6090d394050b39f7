package platform.com.bridatix.asp.media;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.JournalHelper;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Deletes media of the local device: each row's file (_data) with the files linked to it, its
 * entry in the Android media store (source_media_id), then the rows of the media provider, with a
 * delete record in the journal when the media type keeps one.
 */
public abstract class BaseLocalMediaDeleter extends MediaDeleter {
	private final ASPMediaStore.JournalColumns journal;
	private final Uri mediaStoreUri;

	public BaseLocalMediaDeleter(DeviceSLPF device, Uri deleteUri, ASPMediaStore.JournalColumns journal, Uri mediaStoreUri) {
		super(device, deleteUri);
		this.journal = journal;
		this.mediaStoreUri = mediaStoreUri;
	}

	protected abstract String getLogTag();

	/**
	 * Deletes the files that belong with the deleted file, such as captions.
	 */
	protected void processLinkedFileDeletes(ContentValues cv, String origFilePath) {
	}

	@Override
	public int deleteMedia(MediaDeleterProgress callback, ContentResolver cr, ArrayList<ContentValues> rows) throws InterruptedException {
		final ArrayList<ContentValues> deleted = new ArrayList<ContentValues>();
		final ArrayList<ContentProviderOperation> journalOperations = new ArrayList<ContentProviderOperation>();
		for (ContentValues row : rows) {
			// A cancel stops here. Rows done so far are still removed from the provider and
			// journaled below.
			if (callback != null && callback.isCancelled()) {
				break;
			}
			final String path = row.getAsString("_data");
			if (StringUtils.isNotEmpty(path)) {
				final File file = new File(path);
				// A file already gone counts as deleted. One that exists but will not delete keeps
				// its row and its media store entry, and adds no progress.
				if (file.exists() && !file.delete()) {
					Log.w(getLogTag(), "could not delete " + path);
					continue;
				}
				processLinkedFileDeletes(row, path);
			}
			final String sourceMediaId = row.getAsString("source_media_id");
			// The media store entry goes even when the row has no file path.
			if (StringUtils.isNotEmpty(sourceMediaId)) {
				cr.delete(mediaStoreUri, "_id=?", new String[] {sourceMediaId});
				if (journal != null) {
					journalOperations.add(JournalHelper.recordDeleteOperation(journal, sourceMediaId));
				}
			}
			deleted.add(row);
			if (callback != null) {
				callback.incrementProgress();
			}
		}
		// Rows are removed before the journal is written. A journal failure is only logged, and
		// the count still stands.
		final int count = doAspDatabaseDelete(cr, deleted);
		if (!journalOperations.isEmpty()) {
			try {
				cr.applyBatch(ASPMediaStore.AUTHORITY, journalOperations);
			} catch (Exception e) {
				Log.e(getLogTag(), "journal of the deletes not written", e);
			}
		}
		return count;
	}
}
