/*
 * Binds the base journal behaviour to documents. Queries and writes both use the DOCUMENTS_JOURNAL
 * table, and the content URI and MIME types come from ASPMediaStore.Documents.Journal.
 * getJournalColumns returns one shared Documents.Journal instance as the column set for the base
 * class.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public class DocumentJournalMediaInfo extends BaseJournalMediaInfo {
    public static DocumentJournalMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private DocumentJournalMediaInfo() {
    }

    public static final String TABLE_NAME = "DOCUMENTS_JOURNAL";
    /**
     * Created once, and every getJournalColumns call returns this same instance.
     */
    private static final ASPMediaStore.JournalColumns sJournal = new ASPMediaStore.Documents.Journal();

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Documents.Journal.CONTENT_URI;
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
        return ASPMediaStore.Documents.Journal.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Documents.Journal.CONTENT_TYPE;
    }

    @Override
    protected ASPMediaStore.JournalColumns getJournalColumns() {
        return sJournal;
    }

    private static final class InstanceHolder {
        private static DocumentJournalMediaInfo sInstance = new DocumentJournalMediaInfo();
    }
}
