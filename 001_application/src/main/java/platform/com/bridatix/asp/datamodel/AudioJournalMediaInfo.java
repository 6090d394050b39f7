/*
 * Points the journal handling of BaseJournalMediaInfo at audio, through one shared instance. Both
 * queries and writes use the AUDIO_JOURNAL table. The URI and content types come from
 * ASPMediaStore.Audio.Journal.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public class AudioJournalMediaInfo extends BaseJournalMediaInfo {
	protected static final String TABLE_NAME = "AUDIO_JOURNAL";

	public static AudioJournalMediaInfo getInstance() {
		return InstanceHolder.sInstance;
	}

	private AudioJournalMediaInfo() {
	}

	/**
	 * One column set is built once and returned by getJournalColumns, so every call gets the same
	 * object.
	 */
	private static final ASPMediaStore.JournalColumns sJournal = new ASPMediaStore.Audio.Journal();

	@Override
	protected ASPMediaStore.JournalColumns getJournalColumns() {
		return sJournal;
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Audio.Journal.CONTENT_URI;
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
		return ASPMediaStore.Audio.Journal.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getContentType() {
		return ASPMediaStore.Audio.Journal.CONTENT_TYPE;
	}

	private static final class InstanceHolder {
		private static AudioJournalMediaInfo sInstance = new AudioJournalMediaInfo();
	}
}
