/*
 * Journal MediaInfo for videos: reads and writes both go to the VIDEOS_JOURNAL table, and the
 * column set comes from ASPMediaStore.Video.Journal.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Video journal singleton; queries and writes both use VIDEOS_JOURNAL.
 */
public class VideoJournalMediaInfo extends BaseJournalMediaInfo {
	protected static final String TABLE_NAME = "VIDEOS_JOURNAL";

	public static VideoJournalMediaInfo getInstance() {
		return InstanceHolder.sInstance;
	}

	private VideoJournalMediaInfo() {
	}

	/**
	 * One shared column description, returned to the journal base class on every call.
	 */
	private static final ASPMediaStore.JournalColumns sJournal = new ASPMediaStore.Video.Journal();

	@Override
	protected ASPMediaStore.JournalColumns getJournalColumns() {
		return sJournal;
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Video.Journal.CONTENT_URI;
	}

	@Override
	public String getQueryTableName(MediaInfoContext context) {
		return TABLE_NAME;
	}

	@Override
	public String getInsertUpdateDeleteTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getEntryContentType() {
		return ASPMediaStore.Video.Journal.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getContentType() {
		return ASPMediaStore.Video.Journal.CONTENT_TYPE;
	}

	/**
	 * The holder class creates the single instance on the first getInstance call; the private
	 * constructor keeps it the only one.
	 */
	private static final class InstanceHolder {
		private static VideoJournalMediaInfo sInstance = new VideoJournalMediaInfo();
	}
}
