/*
 * Gives the image journal its table, URIs and MIME types, and supplies the image journal columns
 * to the shared journal logic through getJournalColumns. getInstance hands out the single
 * instance.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Image journal singleton; queries and writes both use IMAGES_JOURNAL.
 */
public class ImageJournalMediaInfo extends BaseJournalMediaInfo {
	protected static final String TABLE_NAME = "IMAGES_JOURNAL";

	public static ImageJournalMediaInfo getInstance() {
		return InstanceHolder.sInstance;
	}

	private ImageJournalMediaInfo() {
	}

	/**
	 * A single column set shared by every call; it is the same kind of JournalColumns object that
	 * JournalHelper's builders take.
	 */
	private static final ASPMediaStore.JournalColumns sJournal = new ASPMediaStore.Images.Journal();

	@Override
	protected ASPMediaStore.JournalColumns getJournalColumns() {
		return sJournal;
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Images.Journal.CONTENT_URI;
	}

	/**
	 * The context is not consulted: queries always read IMAGES_JOURNAL.
	 */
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
		return ASPMediaStore.Images.Journal.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getContentType() {
		return ASPMediaStore.Images.Journal.CONTENT_TYPE;
	}

	private static final class InstanceHolder {
		private static ImageJournalMediaInfo sInstance = new ImageJournalMediaInfo();
	}
}
