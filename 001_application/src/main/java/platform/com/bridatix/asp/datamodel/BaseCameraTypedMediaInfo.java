package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.util.SearchUtilsSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Adds camera-media handling on top of the typed media info: datetaken defaulting, duplicate
 * grouping by name and size, and geolocation keywords.
 */
public abstract class BaseCameraTypedMediaInfo extends BaseTypedMediaFileInfo {

  /**
   * 24*60*60*1000 = 86,400,000 ms.
   */
  private static final long DUP_TIME_THRESHOLD = 24 * 60 * 60 * 1000; // 24 hours

  @Override
  public long handleInsert(final MediaInfoContext mediaInfoContext, final ContentValues values, final ContentValues origValues) {
    // Called as the system is attempting to insert into the query table view.  Do whatever management is necessary
    // and then forward the request on to the base implementation.  Use our private implementation methods as
    // necessary.

    // Ensure the date taken is not null.  The value is not nullable in the mediastore columns hence
    // the default value required here.
    Long dateTaken = values.getAsLong("datetaken");
    if (dateTaken == null) {
      values.put("datetaken", 0l);
    }

    Integer objDeviceId = values.getAsInteger("device_id");
    // Logging only. The values are passed on unchanged.
    if (objDeviceId != null && objDeviceId > 1) {    // > 1 means remote (not ASP_DEVICE_LOCAL)
      final String mime_type = values.getAsString("mime_type");
      final String name = values.getAsString("_display_name");

      Log.i("INFO", "CMH type = " + mime_type + ", name = " + name);
    }

    long nRet = super.handleInsert(mediaInfoContext, values, origValues);

    return nRet;
  }

  /**
   * Joins the dup group of another row with the same size and display name that already has a
   * dup_id. The first match wins, and the query has no ordering. When nothing matches, rowId
   * itself is returned.
   */
  @Override
  protected long getDupId(final MediaInfoContext mediaInfoContext, final ContentValues values, final long rowId, final boolean allow20DupSearch) {
    final Long size = values.getAsLong("_size");
    final String name = values.getAsString("_display_name");
    long out = rowId;

    // A size of zero or a missing name cannot identify a duplicate. In that case out stays as
    // rowId only when allow20DupSearch is set, and otherwise becomes 0.
    if ((size != null) && (size != 0) && (StringUtils.isNotEmpty(name))) {
      final StringBuilder selectionBuilder = new StringBuilder();
      final ArrayList<String> selectionArgs = new ArrayList<String>();

      // Not self
      selectionBuilder.append("_id").append("!=? AND ");
      selectionArgs.add(Long.toString(rowId));

      // Looking for dups
      selectionBuilder.append("dup_id").append(" IS NOT NULL AND ");

      // Must be same size
      selectionBuilder.append("_size").append("=? AND ");
      selectionArgs.add(size.toString());

      // Must be same filename
      selectionBuilder.append("_display_name").append("=?");
      selectionArgs.add(name);

      // Let's find the dup_id
      final String[] projection = {
          "dup_id",
          "_display_name",
          "file_digest"
      };
      final Cursor dupCursor = mediaInfoContext.db.query(getQueryTableName(mediaInfoContext), projection, selectionBuilder.toString(),
          selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
      if (dupCursor != null) {
        try {
          if (dupCursor.moveToFirst()) {
            // Yes, it is a dup!  join the existing dup group
            out = dupCursor.getLong(0);
            Log.i("INFO", "dupID=" + out + " from display_name=" + name);
          }
        } finally {
          dupCursor.close();
        }
      }
    } else if (!allow20DupSearch) {
      out = 0; // Can't be a dup if no name or size
    }

    return out;
  }

/*******************************************
 * Here is the code related to searching.
 *******************************************
 */

  @Override
  protected void processGeolocationKeywords(final MediaInfoContext mediaInfoContext, final ContentValues updateValues, final long rowId, final boolean allow20) {
    // Every geolocation field must be present. If any one is missing, no keywords are written at
    // all.
    for (int i = 0; i < SearchUtilsSLPF.GEO_LOCATION_SEARCHABLE_FIELDS.length; i++) {
      if (!updateValues.containsKey(SearchUtilsSLPF.GEO_LOCATION_SEARCHABLE_FIELDS[i])) {
        // GPS not available.
        return;
      }
    }

    // The set de-duplicates the lowercase values, so repeated place names are stored once. The
    // keyword type passed is 2.
    final HashSet<String> keywords = new HashSet<String>();
    for (int i = 0; i < SearchUtilsSLPF.GEO_LOCATION_SEARCHABLE_FIELDS.length; i++) {
      String temp = updateValues.getAsString(SearchUtilsSLPF.GEO_LOCATION_SEARCHABLE_FIELDS[i]);
      if (StringUtils.isNotEmpty(temp)) {
        temp = temp.toLowerCase();
        keywords.add(temp);
      }
    }
    setKeywordList(mediaInfoContext, keywords.toArray(new String[keywords.size()]), 2, rowId, allow20);
  }

  @Override
  public int handleUpdate(final MediaInfoContext mediaInfoContext, final ContentValues values, final String where, final String[] whereArgs, final long rowId, final ContentValues originalValues) {
    final int nRet = super.handleUpdate(mediaInfoContext, values, where, whereArgs, rowId, originalValues);

    return nRet;
  }

  @Override
  public int handleDelete(final MediaInfoContext mediaInfoContext, final String where, final String[] whereArgs, final boolean deleteFromCloud) {
    Log.i("CMH", "delete where=" + where);
    final int nRet = super.handleDelete(mediaInfoContext, where, whereArgs, deleteFromCloud);

    return nRet;
  }
}
