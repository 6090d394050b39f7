/*
 * Journal of media changes kept in an insert/update/delete table keyed by media_id. Inserts are
 * logged and forwarded to the base class. An update for a media_id replaces any earlier journal
 * row for it and links back to the first journal entry through orig_journal_id. A delete is
 * dropped when that first entry has not yet been synced according to the synced id stored in
 * DbIntegrityMediaInfo. Subclasses supply the journal columns that name the synced key.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJournalMediaInfo extends MediaInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseJournalMediaInfo.class);
  private static final String[] LOOKUP_PROJECTION = {
      "_id",
      "orig_journal_id"
  };

  @Override
  public Uri getEntryUri(final long rowId) {
    return ContentUris.withAppendedId(getContentUri(), rowId);
  }

  @Override
  public Uri getContentUriForDevice(final long deviceId) {
    // Journal rows carry no device id, so per-device content URIs are refused.
    throw new UnsupportedOperationException("No per-device filtering for journal.");
  }

  @Override
  public String[] getStreamContentType(final MediaInfoContext mediaInfoContext) {
    return null;
  }

  @Override
  protected String getDeviceIdColumn() {
    return null;
  }

  @Override
  public long handleInsert(final MediaInfoContext mediaInfoContext, final ContentValues insertValues, final ContentValues originalValues) {
    LOGGER.trace("Recording insert into {}. media_id: {}", getJournalColumns().getClass().getName(), insertValues.getAsString("media_id"));
    return super.handleInsert(mediaInfoContext, insertValues, originalValues);

  }

  @Override
  public int handleUpdate(final MediaInfoContext mediaInfoContext, final ContentValues updateValues, final String where, final String[] whereArgs,
                          final long rowId, final ContentValues originalValues) {
    final String mediaId = updateValues.getAsString("media_id");
    // Only an is_delete value of exactly 1 marks a delete; a missing value or any other number is
    // an update.
    final boolean isDelete = Integer.valueOf(1).equals(updateValues.getAsInteger("is_delete"));
    boolean shouldForwardEntry = true;
    String[] whereValues = new String[1];
    final ASPMediaStore.JournalColumns journalColumns = getJournalColumns();

    int nRet = 0;
    // Without a media_id nothing is written and 0 is returned.
    if (StringUtils.isNotEmpty(mediaId)) {
      // insert, delete, and perhaps other operations may have created an entry for the media_id.
      // This update will supersede it.  Therefore, let's peel it off and record the _ID to help
      // with synchronization.
      Long lastJournalEntryId = null;
      long conflictingEntryId = 0;

      whereValues[0] = mediaId;
      // Only the first row found for this media_id is used.
      Cursor cursor = mediaInfoContext.db.query(getInsertUpdateDeleteTableName(), LOOKUP_PROJECTION, "media_id=?", whereValues, null, null, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          conflictingEntryId = cursor.getLong(0);
          // A null orig_journal_id marks the row as the first entry, so its own _id starts the
          // chain; otherwise the chain's first id is carried forward.
          if (cursor.isNull(1)) {
            lastJournalEntryId = conflictingEntryId;
          } else {
            lastJournalEntryId = cursor.getLong(1);
          }
        }
        cursor.close();
      }

      // The earlier row is deleted before the new one is inserted, leaving at most one row for
      // this media_id after each update.
      if (conflictingEntryId != 0) {
        // Remove the conflicting entry
        whereValues[0] = Long.toString(conflictingEntryId);
        mediaInfoContext.db.delete(getInsertUpdateDeleteTableName(), "_id=?", whereValues);
      }

      if (isDelete && lastJournalEntryId != null) {
        final String syncIdString = DbIntegrityMediaInfo.getInstance().getValue(mediaInfoContext, journalColumns.getJournalSyncedKey());
        // With no stored synced id the value stays at Long.MAX_VALUE, so deletes are always
        // recorded.
        long lastSyncedId = Long.MAX_VALUE;
        if (StringUtils.isNotEmpty(syncIdString)) {
          lastSyncedId = Long.parseLong(syncIdString);
        }
        // Skip recording the delete if the original entry has not been synced yet
        if (lastSyncedId < lastJournalEntryId) {
          shouldForwardEntry = false;
          LOGGER.trace("Skipped recording delete in {} for media_id: {}", journalColumns.getClass().getName(), mediaId);
        }
      }

      if (shouldForwardEntry) {
        LOGGER.trace("Recording {} in {} for media_id: {}", isDelete ? "delete" : "update", journalColumns.getClass().getName(), mediaId);
        // Insert the requested entry.  Copy the new entry.  Set the original entry id if found.
        final ContentValues values = new ContentValues(updateValues);
        values.put("orig_journal_id", lastJournalEntryId);
        // The new row id is cast to int and returned; insert reports -1 on failure, and a skipped
        // delete returns 0.
        nRet = (int) mediaInfoContext.db.insert(getInsertUpdateDeleteTableName(), null, values);
      }
    }

    return nRet;
  }

  protected abstract ASPMediaStore.JournalColumns getJournalColumns();
}
