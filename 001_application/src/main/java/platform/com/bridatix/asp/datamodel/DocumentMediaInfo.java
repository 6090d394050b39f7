/*
 * Describes document entries for the media provider. Entry and device URIs use the "document"
 * path, private queries read the DOCUMENTS view, public API queries read API_DOCUMENTS, and writes
 * go to the FILES table. getDupId places a new or changed document in a duplicate group. It looks
 * in DOCUMENTS for another row of the same size whose display name or file digest matches, and
 * reuses that row's dup_id.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentMediaInfo extends BaseTypedMediaFileInfo {

    @Deprecated
    static final String DATE_MODIFIED_INDEX = "DOCUMENTS_DATE_MODIFIED_IDX";
    @Deprecated
    static final String MIME_TYPE_INDEX = "DOCUMENTS_MIME_TYPE_IDX";
    @Deprecated
    static final String SIZE_INDEX = "DOCUMENTS_SIZE_INDEX";
    @Deprecated
    static final String DISPLAY_NAME_INDEX = "DOCUMENTS_DISPLAY_NAME_IDX";
    @Deprecated
    static final String SOURCE_MEDIA_INDEX = "DOCUMENTS_SRC_MDA_IDX";

    /**
     * getDupId searches this view rather than FILES, so only rows the view exposes can be matched.
     */
    static final String VIEW_NAME = "DOCUMENTS";

    static final String API_VIEW_NAME = "API_DOCUMENTS";

    private static Logger LOGGER = LoggerFactory.getLogger(DocumentMediaInfo.class);

    public static DocumentMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected DocumentMediaInfo() {
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, "document");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "document");
    }

    @Override
    public Uri getContentUri() {
        return ASPMediaStore.Documents.Media.CONTENT_URI;
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
    }

    @Override
    protected String getPublicQueryTableName() {
        return API_VIEW_NAME;
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        return "FILES";
    }

    @Override
    public String getEntryContentType() {
        return ASPMediaStore.Documents.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return ASPMediaStore.Documents.Media.CONTENT_TYPE;
    }

    @Override
    protected int getMediaType() {
        // Fixed media type code this class reports to the base class; DirectoryMediaInfo reports
        // 16.
        return 15;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected long getDupId(final MediaInfoContext mediaInfoContext, final ContentValues values, final long recordId, final boolean isInsert) {
        long dupId = recordId;

        final String fileHash = values.getAsString("file_digest");
        final Long fileSize = values.getAsLong("_size");
        final String displayName = values.getAsString("_display_name");

        // An unknown or zero size, or neither a digest nor a name, skips the lookup. An insert
        // then keeps its own record id and an update gets 0.
        if (fileSize == null || fileSize == 0 || (StringUtils.isEmpty(fileHash) && StringUtils.isEmpty(displayName))) {
            if (!isInsert) {
                dupId = 0L;
            }
        }
        else {
            final StringBuilder dupQuery = new StringBuilder();
            final ArrayList<String> lookupArgsList = new ArrayList<String>();

            // The row's own id and rows with a null dup_id are excluded, so getLong below always
            // reads a stored group id.
            dupQuery.append("_id").append("!=? AND ");
            lookupArgsList.add(Long.toString(dupId));

            dupQuery.append("dup_id").append(" IS NOT NULL AND ");

            dupQuery.append("_size").append("=? AND (");
            lookupArgsList.add(fileSize.toString());

            // Example, name only: size 20, name "b.pdf", no digest, record 7 give _id!=? AND
            // dup_id IS NOT NULL AND _size=? AND ((_display_name=?)) with args 7, 20, b.pdf. When
            // a digest is known, the name branch only matches rows without a digest, so same-named
            // files with different digests never match.
            if (StringUtils.isNotEmpty(displayName)) {
                // lookup by display name
                dupQuery.append('(').append("_display_name").append("=?");
                lookupArgsList.add(displayName);
                if (StringUtils.isNotEmpty(fileHash)) {
                    dupQuery.append(" AND ").append("file_digest").append(" IS NULL");
                }
                dupQuery.append(')');
            }

            // Example, digest only: digest "h" and size 20 end in AND (file_digest=?). With both a
            // name and a digest, the two branches are joined by OR.
            if (StringUtils.isNotEmpty(fileHash)) {
                // lookup by file hash
                if (StringUtils.isNotEmpty(displayName)) {
                    dupQuery.append(" OR ");
                }
                dupQuery.append("file_digest").append("=?");
                lookupArgsList.add(fileHash);
            }

            dupQuery.append(')');

            // With no sort order, the first matching row supplies the dup_id; with no match, the
            // record id set at the start is returned.
            final Cursor query = mediaInfoContext.db.query(VIEW_NAME, new String[]{"dup_id"},
                                                           dupQuery.toString(), lookupArgsList.toArray(new String[lookupArgsList.size()]),
                                                           null, null, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    dupId = query.getLong(0);
                }
                query.close();
            }
        }

        return dupId;
    }

    private static final class InstanceHolder {
        private static DocumentMediaInfo sInstance = new DocumentMediaInfo();
    }

}
