package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import platform.com.bridatix.asp.framework.StatsManager;

import uicommon.com.bridatix.asp.util.LanguageUtil;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Handles common functionality for individual single-type media info views/tables (e.g.,
 * image, audio).
 */
public abstract class BaseTypedMediaFileInfo extends BaseMediaFileInfo {
    /**
     * Column order matters to nothing here because columns are read by name, but "keyword" must
     * stay in it since the merge reads and sorts on it.
     */
    private static final String[] KEYWORD_ASSIGN_PROJECTION = new String[] {
        "keyword",
        "keyword_map_id",
        "keyword_id",
        "file_id"
    };

    protected abstract Logger getLogger();
    protected abstract int getMediaType();

    /**
     * Matched case-insensitively as substrings of each projection column, so "count(" or "Max("
     * also match.
     */
    private static final String[] AGGREGATE_FUNCTION_LIST = new String[] {
        "COUNT(", "MAX(", "MIN(", "SUM(", "AVG(", "TOTAL(", "GROUP_CONCAT("
    };

    @Override
    public String getFilteredMediaTypeArg() {
        return Integer.toString(getMediaType());
    }

    /**
     * Gets the burst id for the given values and id. The default implementation returns 0.
     * 
     * @param context
     * @param origValues
     * @param insertUpdateId may be 0 for new files
     * @param isInsert
     * @return the burst id or 0 if this is not part of a burst or cannot be determined
     */
    protected long getBurstId(MediaInfo.MediaInfoContext context, ContentValues origValues, long insertUpdateId, boolean isInsert) {
        return 0L;
    }

    /**
     * Sets the burst id and dup id for the given values.
     *
     * @param context the context
     * @param origValues the values to set the burst id and dup id on
     * @param insertUpdateId the current id for the media item
     * @param isInsert true if this is for an insert, false if this is for an update
     * @return true if the values were modified, false otherwise
     */
    protected boolean setBurstAndDupIds(MediaInfo.MediaInfoContext context, ContentValues origValues, long insertUpdateId, boolean isInsert) {
        boolean changed = false;

        // An update with no known row id cannot be given ids, so nothing is touched and false is
        // returned.
        if (insertUpdateId == 0 && !isInsert) {
            return changed;
        }

        final long dupId = getDupId(context, origValues, insertUpdateId, isInsert);

        // For updates a dupId is required; an insert may go on with 0 and get its ids filled in
        // after the row exists.
        if (dupId == 0 && !isInsert) { // for updates, we have to specify a dupId
            return changed;
        }

        long burstDupId = getBurstId(context, origValues, insertUpdateId, isInsert);
        long burstId = burstDupId;

        // No burst found: the row is its own burst (burstId = insertUpdateId) and burst_dup_id
        // follows dupId. On insert insertUpdateId is still 0, so burst_id is left for handleInsert
        // to fill.
        if (burstId == 0) { // for updates, we could get dupId == 0 and burstId == 0
            burstDupId = dupId; // set to be same as dupId
            burstId = insertUpdateId;
        }

        // Each id is written only when nonzero and different from the current value, so "changed"
        // is true only for a real change.
        if (dupId != 0
                && (origValues.getAsLong("dup_id") == null || origValues
                        .getAsLong("dup_id") != dupId)) {
            origValues.put("dup_id", dupId);
            changed = true;
        }

        if (burstId != 0
                && (origValues.getAsLong("burst_id") == null || origValues
                        .getAsLong("burst_id") != burstId)) {
            origValues.put("burst_id", burstId);
            changed = true;
        }

        if (burstDupId != 0
                && (origValues.getAsLong("burst_dup_id") == null || origValues
                        .getAsLong("burst_dup_id") != burstDupId)) {
            origValues.put("burst_dup_id", burstDupId);
            changed = true;
        }

        return changed;
    }

    /**
     * Gets the dup id for the given values and insertUpdateId.
     * 
     * @param context
     * @param origValues
     * @param insertUpdateId may be 0 for new files
     * @param isInsert
     * @return the dup id or 0 if this is unique or cannot be determined
     */
    protected abstract long getDupId(MediaInfo.MediaInfoContext context, ContentValues origValues, long insertUpdateId, boolean isInsert);

    /**
     * Stores the keyword set of one type for a file in KEYWORD_MAP. Inserting adds a map row per
     * keyword; otherwise the sorted new list is merged against the sorted old rows, deleting
     * unmatched old entries and adding unmatched new ones. Sorts the caller's keywords array in
     * place.
     */
    protected final void setKeywordList(MediaInfo.MediaInfoContext context, String[] keywords, int keywordType, long file_id, boolean inserting) {
        ContentValues cv = new ContentValues();
        cv.put("file_id", file_id);
        cv.put("keyword_type", keywordType);
        KeywordsMediaInfo keywordsMediaInfo = KeywordsMediaInfo.getInstance();

        if (inserting) {
            // optimized path for inserting new records
            for (String keyword : keywords) {
                Integer keyword_id = keywordsMediaInfo.findOrCreateKeywordRecord(context, keyword);
                if (keyword_id != null) {
                    cv.put("keyword_id", keyword_id);
                    context.db.insert("KEYWORD_MAP", null, cv);
                }
            }
        } else {
            // merge lists, deleting old and adding new
            final String[] whereArgv = new String[1];
            // The merge walk needs both lists in the same order; the query sorts old rows by
            // "keyword" to match. Example: old [a, c], new [b, c] deletes a, inserts b, keeps c.
            Arrays.sort(keywords);
            Cursor cur = context.db.query(
                    "FILE_KEYWORD_DETAIL",
                    KEYWORD_ASSIGN_PROJECTION,
                    "file_id" + "=? AND " + "keyword_type" + "=?",
                    new String[] { Long.toString(file_id), Integer.toString(keywordType) },
                    null,
                    null,
                    "keyword"
            );
            if (cur != null) {
                boolean moreOld = cur.moveToFirst();

                int new_i = 0;
                // Runs until both lists are used up; cmp tells which side is behind.
                while (new_i < keywords.length || moreOld) {
                    String old_keyword = null;
                    int old_keyword_map_id = 0;
                    int cmp = 1; // if we're beyond the end of the old list, we need to add the new one

                    if (moreOld) {
                        old_keyword = CursorUtils.getString(cur, "keyword");
                        old_keyword_map_id = CursorUtils.getInt(cur, "keyword_map_id");
                        if (new_i >= keywords.length) {
                            cmp = -1;
                        } else {
                            cmp = old_keyword.compareTo(keywords[new_i]);
                        }
                    }

                    if (cmp == 0) {
                        // new is matched - move new and old along
                        new_i++;
                        moreOld = cur.moveToNext();
                    } else if (cmp < 0) {
                        // old is unmatched - delete the keyword_map entry
                        getLogger().trace("Removing keyword: {} file id: {}", old_keyword, file_id);
                        whereArgv[0] = Integer.toString(old_keyword_map_id);
                        context.db.delete("KEYWORD_MAP", "_id" + "=?", whereArgv);
                        moreOld = cur.moveToNext();
                    } else {
                        // new is unmatched - insert the keyword and keyword_map entry
                        Integer keyword_id = keywordsMediaInfo.findOrCreateKeywordRecord(context, keywords[new_i]);
                        // If no keyword id comes back, the keyword is skipped.
                        if (keyword_id != null) {
                            cv.put("keyword_id", keyword_id);
                            context.db.insert("KEYWORD_MAP", null, cv);
                        }
                        new_i++;
                    }
                }
                cur.close();
            }
        }
    }

    /**
     * Only acts when the bucket name key is present; a present but empty name clears the type 3
     * keywords for the file.
     */
    protected void processBucketKeywords(MediaInfo.MediaInfoContext context, ContentValues origValues, long insertUpdateId, boolean isInsert) {
        if (origValues.containsKey("bucket_display_name")) {
            String bucket = origValues.getAsString("bucket_display_name");
            final String[] keywords = StringUtils.isNotEmpty(bucket)
                    ? new String[] { bucket.toLowerCase(Locale.US) }
                    : new String[0];
            setKeywordList(context, keywords, 3, insertUpdateId, isInsert);
        }
    }

    /**
     * Keyword type 1 is the lower-cased display name without its extension, e.g. "Trip.JPG" gives
     * "trip"; an empty result clears the list.
     */
    protected void processGeneralKeywords(MediaInfo.MediaInfoContext context, ContentValues origValues, long insertUpdateId, boolean isInsert) {
        if (origValues.containsKey("_display_name")) {
            HashSet<String> list = new HashSet<String>();
            String name = origValues.getAsString("_display_name");
            if (StringUtils.isNotEmpty(name)) {
                name = FilenameUtils.removeExtension(name.toLowerCase(Locale.US));
                if (StringUtils.isNotEmpty(name)) {
                    list.add(name);
                }
            }
            setKeywordList(context, list.toArray(new String[list.size()]), 1, insertUpdateId, isInsert);
        }
    }

    /**
     * Left empty; subclasses may add geolocation keywords.
     */
    protected void processGeolocationKeywords(MediaInfo.MediaInfoContext context, ContentValues origValues, long insertUpdateId, boolean isInsert) {
        // geolocation based keywords
    }

    @Override
    public long handleInsert(MediaInfo.MediaInfoContext context, ContentValues values, ContentValues origValues) {
        // Defaults media_type to this class's type so filtering and the upsert match work.
        if (!values.containsKey("media_type")) {
            values.put("media_type", getMediaType());
        }
        // Order: index_char, then lower-cased digest, then date taken. Each step copies origValues
        // before its first change, so the caller's values are not changed.
        ContentValues newValues = processTakenDate(processFileDigestField(processIndexCharacter(values, origValues), origValues), origValues, false);

        long insertUpdateId = 0;
        boolean isInsert = true;

        // With insert_or_update=true, an existing row with the same device, source media id and
        // type is updated instead of inserting a duplicate.
        String id = context.uri.getQueryParameter("insert_or_update");
        if (Boolean.TRUE.toString().equals(id)) {
            // insert or update the new row
            final Long device_id = newValues.getAsLong("device_id");
            String source_media_id = newValues.getAsString("source_media_id");
            if (device_id != null && StringUtils.isNotEmpty(source_media_id)) {
                String where = "device_id" + "=? AND " + "source_media_id" + "=? AND " + "media_type" + "=?";
                String[] whereArgs = { device_id.toString(), source_media_id, Integer.toString(getMediaType()) };
                // The row id is read back by a second query because update only returns a count.
                int count = context.db.update(getInsertUpdateDeleteTableName(), newValues, where, whereArgs);
                if (count > 0) {
                    // query for the updated row ID
                    Cursor c = context.db.query(getInsertUpdateDeleteTableName(), new String[] {
                            "_id"
                    }, where, whereArgs, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            insertUpdateId = c.getLong(0);
                            isInsert = false;
                        }
                        c.close();
                    }
                }
            }
        }

        // set the burst and dup ids, if possible
        boolean idsSet = setBurstAndDupIds(context, newValues, insertUpdateId, isInsert);

        // no row to update -> insert a new row
        if (insertUpdateId == 0) {
            // After a fresh insert the dup and burst ids may still be unset, so the fill-in step
            // below is forced.
            insertUpdateId = super.handleInsert(context, newValues, origValues);
            idsSet = true;
        }

        processDuplicatedThumbnail(newValues, insertUpdateId);

        if (idsSet) {
            Long dup = newValues.getAsLong("dup_id");
            Long burst = newValues.getAsLong("burst_id");
            if (dup == null) {
                dup = 0L;
            }
            if (burst == null) {
                burst = 0L;
            }
            // fill in whichever of the dup id and burst id is still unset
            if ((dup == 0) || (burst == 0)) {
                ContentValues cv = new ContentValues();
                if (dup == 0) {
                    dup = insertUpdateId;
                    cv.put("dup_id", dup);
                }
                if (burst == 0) {
                    burst = insertUpdateId;
                    cv.put("burst_dup_id", dup);
                    cv.put("burst_id", burst);
                } else {
                    // With a known burst, burst_dup_id takes the burst id.
                    cv.put("burst_dup_id", burst);
                }
                context.db.update(
                        getInsertUpdateDeleteTableName(),
                        cv,
                        "_id" + "=?",
                        new String[] { Long.toString(insertUpdateId) });
            }
        }

        // keywords
        processBucketKeywords(context, origValues, insertUpdateId, isInsert);
        processGeneralKeywords(context, origValues, insertUpdateId, isInsert);
        processGeolocationKeywords(context, origValues, insertUpdateId, isInsert);

        return insertUpdateId;
    }

    @Override
    public boolean isPublicApi() {
        return true;
    }

    /**
     * Handle a query. For external callers, a usage stat is recorded unless the projection
     * uses an aggregate function.
     */
    @Override
    public Cursor handleQuery(MediaInfo.MediaInfoContext context,
                              String[] projection,
                              String selection,
                              String[] selectionArgs,
                              String sortOrder,
                              String groupBy,
                              String having,
                              String limit,
                              long id
    ) {
        final StatsManager statsManager = StatsManager.getInstance(context.provider.getContext());
        final boolean isUiApp = context.provider.hasPrivateApiPermission();

        // Usage is only counted for external callers without the private permission, and only when
        // the stats manager allows it for this media type.
        if (!isUiApp && context.provider.isExternalBinder() && statsManager.canRecordUsageStat(getMediaType(), false)) {
            // A null projection selects all columns, which counts as a regular query.
            boolean isGroupByRequest = (null == projection);
            if (!isGroupByRequest) {
                isGroupByRequest = true;

                // A projection column containing an aggregate function name means this is
                // _not_ a regular query, so no usage stat is recorded for it.
                for (String col : projection) {
                    for (String func : AGGREGATE_FUNCTION_LIST) {
                        if (StringUtils.indexOfIgnoreCase(col, func) >= 0) {
                            isGroupByRequest = false;
                            break;
                        }
                    }
                }
            }

            if (isGroupByRequest) {
                statsManager.recordUsageStat(getMediaType(), false);
            }
        }
        return super.handleQuery(context, projection, selection, selectionArgs, sortOrder, groupBy, having, limit, id);
    }

    /**
     * index_char comes from the title, or from the display name when the title is empty.
     */
    private ContentValues processIndexCharacter(ContentValues values, ContentValues origValues) {
        if (values.containsKey("title") || values.containsKey("_display_name")) {
            String ititle_val = values.getAsString("title");
            if (StringUtils.isEmpty(ititle_val)) {
                ititle_val = (values.getAsString("_display_name"));
            }
            if (StringUtils.isNotEmpty(ititle_val)) {
                if (values == origValues) {
                    values = new ContentValues(origValues);
                }
                values.put("index_char",
                    Character.toString(LanguageUtil.getUnicodeIndexLetter(ititle_val)));
            }
        }
        return values;
    }

    /**
     * Digests are stored lower-case so that comparisons do not depend on case; unchanged values
     * are not copied.
     */
    private ContentValues processFileDigestField(ContentValues values, ContentValues origValues) {
        if (origValues.containsKey("file_digest")) {
            String oDigest = origValues.getAsString("file_digest");
            if (StringUtils.isNotEmpty(oDigest)) {
                String lowerDigest = oDigest.toLowerCase(Locale.US);
                if (!oDigest.equals(lowerDigest)) {
                    if (values == origValues) {
                        values = new ContentValues(origValues);
                    }
                    values.put("file_digest", lowerDigest);
                }
            }
        }
        return values;
    }

    // for images with a display name and a device id other than 1, let the file transfer
    // filter check for duplicated thumbnails
    private void processDuplicatedThumbnail(ContentValues values, long id) {
        Integer objRet = null;
        String strDisplay = null;
        int nDevId = 0;
        int nMediaType = 0;

        if (values.containsKey("media_type")) {
            objRet = values.getAsInteger("media_type");
            if (objRet != null) {
                nMediaType = objRet;
            }
        }

        if (values.containsKey("device_id")) {
            objRet = values.getAsInteger("device_id");
            if (objRet != null) {
                nDevId = objRet;
            }

            if (values.containsKey("_display_name")) {
                strDisplay = values.getAsString("_display_name");
            }

            // Only media type 1 with a display name from a device other than 1 is checked.
            if (strDisplay != null && nDevId != 1) {
                if (nMediaType == 1) {
                    DBFilterForFileTransferItem.getInstance().checkDuplicatedThumbnail(strDisplay, id, values);
                }
            }
        }
    }

    private ContentValues processTakenDate(ContentValues values, ContentValues origValues, boolean isUpdate) {
        String strDisplay = null;

        if (isUpdate) {
            // if update filed date_taken == "0" abnormal -> revert!
            if (values.containsKey("datetaken") && values.getAsLong("datetaken") <= 0) {
                Log.i("MEDIA", "updating filed date_token=zero -> revert!");
                values.remove("datetaken");
            }
        } else {
            if (origValues.containsKey("datetaken")) {
                // On insert the date taken is taken from a matching transfer item when one exists
                // for the display name.
                long nDateTaken = origValues.getAsLong("datetaken") != null ? origValues.getAsLong("datetaken") : 0L;

                if (origValues.containsKey("_display_name")) {
                    strDisplay = origValues.getAsString("_display_name");
                }

                if (strDisplay != null) {
                    DBFilterForFileTransferItem.TakenDataItem objDate = DBFilterForFileTransferItem.getInstance().getItemByDisplayName(strDisplay);
                    if (objDate != null) {
                        nDateTaken = objDate.nTaken;
                        if (values == origValues) {
                            values = new ContentValues(origValues);
                        }
                        values.put("datetaken", nDateTaken); // use the transfer item's date taken
                    }
                }
            }
        }
        return values;
    }

    @Override
    public int handleUpdate(MediaInfo.MediaInfoContext context,
                            ContentValues values,
                            String selection,
                            String[] selectionArgs,
                            long id,
                            ContentValues origValues
    ) {
        values = processTakenDate(values, origValues, true);
        // Index character, digest and keyword processing need one row id, so updates by selection
        // skip them.
        if (id != 0) { // don't process selection-based updates
            values = processFileDigestField(processIndexCharacter(values, origValues), origValues);
            processBucketKeywords(context, origValues, id, false);
            processGeneralKeywords(context, origValues, id, false);
            processGeolocationKeywords(context, origValues, id, false);
        }
        return super.handleUpdate(context, values, selection, selectionArgs, id, origValues);
    }
}
