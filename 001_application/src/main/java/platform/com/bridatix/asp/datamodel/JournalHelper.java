package platform.com.bridatix.asp.datamodel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the journal records of local media changes: an insert, an update or a delete of one
 * media_id, for a media type's journal table. Other devices read the journal to sync.
 */
public class JournalHelper {

    /**
     * Not instantiable; only the static builders are used.
     */
    private JournalHelper() {
    }

    /**
     * A new journal row for the media_id, stamped with the current time; IS_DELETE 0 marks a
     * change, not a removal.
     */
    public static ContentProviderOperation insertOperation(ASPMediaStore.JournalColumns journal, String mediaId) {
        return ContentProviderOperation.newInsert(journal.getContentUri()).withValue(ASPMediaStore.JournalColumns.MEDIA_ID, mediaId)
                .withValue(ASPMediaStore.JournalColumns.IS_DELETE, 0)
                .withValue(ASPMediaStore.JournalColumns.TIMESTAMP, System.currentTimeMillis()).build();
    }

    public static ContentProviderOperation recordUpdateOperation(ASPMediaStore.JournalColumns journal, String mediaId) {
        return recordOperation(journal, mediaId, 0);
    }

    /**
     * IS_DELETE 1 is what purgeDeleteJournalRecords later removes, once it is synced.
     */
    public static ContentProviderOperation recordDeleteOperation(ASPMediaStore.JournalColumns journal, String mediaId) {
        return recordOperation(journal, mediaId, 1);
    }

    /**
     * An update of the journal table replaces the pending entry of the media_id (see
     * BaseJournalMediaInfo.handleUpdate).
     */
    private static ContentProviderOperation recordOperation(ASPMediaStore.JournalColumns journal, String mediaId, int isDelete) {
        return ContentProviderOperation.newUpdate(journal.getContentUri()).withValue(ASPMediaStore.JournalColumns.MEDIA_ID, mediaId)
                .withValue(ASPMediaStore.JournalColumns.IS_DELETE, isDelete)
                .withValue(ASPMediaStore.JournalColumns.TIMESTAMP, System.currentTimeMillis()).build();
    }

    /**
     * Removes the delete records that every reader has already synced, and records the highest
     * removed id as dropped.
     */
    public static void purgeDeleteJournalRecords(ContentResolver resolver, ASPMediaStore.JournalColumns journal) {
        // Without a synced id no reader has reported progress yet, so nothing may be purged.
        final String synced = ASPMediaStore.DatabaseIntegrity.getValue(resolver, journal.getJournalSyncedKey());
        if (StringUtils.isEmpty(synced)) {
            return;
        }
        // Only delete records, and only those at or below the synced id.
        final String where = ASPMediaStore.JournalColumns.IS_DELETE + "=1 AND " + ASPMediaStore.JournalColumns._ID + "<=?";
        final String[] whereArgs = {synced};
        long dropped = 0;
        // The MAX is read with the same selection as the delete, so the recorded value is the
        // highest id that the delete removes.
        final Cursor cursor = resolver.query(journal.getContentUri(), new String[] {"MAX(" + ASPMediaStore.JournalColumns._ID + ")"},
                where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                dropped = cursor.getLong(0);
            }
            cursor.close();
        }
        // Only a positive max id leads to the delete and to a new dropped value.
        if (dropped > 0) {
            resolver.delete(journal.getContentUri(), where, whereArgs);
            ASPMediaStore.DatabaseIntegrity.setValue(resolver, journal.getJournalDroppedKey(), Long.toString(dropped));
        }
    }
}
