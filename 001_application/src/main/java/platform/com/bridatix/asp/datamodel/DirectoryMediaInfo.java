/*
 * Describes directory entries kept in the FILES table, using the "directory" path for entry and
 * device URIs. Both getQueryTableName and getInsertUpdateDeleteTableName name FILES directly.
 * getDupId places a directory row in a duplicate group. It looks for another row with the same
 * size and a matching display name or file digest, and reuses that row's dup_id.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryMediaInfo extends BaseTypedMediaFileInfo {

    @Deprecated
    static final String DATE_MODIFIED_INDEX = "DIRECTORIES_DATE_MODIFIED_IDX";
    @Deprecated
    static final String MIME_TYPE_INDEX = "DIRECTORIES_MIME_TYPE_IDX";
    @Deprecated
    static final String SIZE_INDEX = "DIRECTORIES_SIZE_INDEX";
    @Deprecated
    static final String DISPLAY_NAME_INDEX = "DIRECTORIES_DISPLAY_NAME_IDX";
    @Deprecated
    static final String SOURCE_MEDIA_INDEX = "DIRECTORIES_SRC_MDA_IDX";

    static final String VIEW_NAME = "DIRECTORIES";

    static final String API_VIEW_NAME = "API_DIRECTORIES";

    private static Logger LOGGER = LoggerFactory.getLogger(DirectoryMediaInfo.class);

    public static DirectoryMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    protected DirectoryMediaInfo() {
    }

    @Override
    public Uri getEntryUri(long entryId) {
        return MediaInfo.buildEntryIdUri(entryId, "directory");
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        return MediaInfo.buildDeviceContentUri(deviceId, "directory");
    }

    @Override
    public Uri getContentUri() {
        return CloudGatewayMediaStore.Directory.Media.CONTENT_URI;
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
    public String getQueryTableName(MediaInfoContext context) {
        return "FILES";
    }

    @Override
    public String getEntryContentType() {
        return CloudGatewayMediaStore.Directory.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public String getContentType() {
        return CloudGatewayMediaStore.Directory.Media.CONTENT_TYPE;
    }

    @Override
    protected int getMediaType() {
        // Fixed media type code this class reports to the base class; DocumentMediaInfo reports
        // 15.
        return 16;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected long getDupId(final MediaInfoContext mediaInfoContext, final ContentValues values, final long recordId, final boolean isInsert) {
        // Starts from the row's own id, which is returned unchanged when no other row matches.
        long dupId = recordId;

        final String fileHash = values.getAsString("file_digest");
        final Long fileSize = values.getAsLong("_size");
        final String displayName = values.getAsString("_display_name");

        // The lookup is skipped when the size is null or zero, or when there is neither a digest
        // nor a name. In that case an insert keeps its own record id and an update returns 0.
        if (fileSize == null || fileSize == 0 || (StringUtils.isEmpty(fileHash) && StringUtils.isEmpty(displayName))) {
            if (!isInsert) {
                dupId = 0L;
            }
        }
        else {
            final StringBuilder dupQuery = new StringBuilder();
            final ArrayList<String> lookupArgsList = new ArrayList<String>();

            // Excludes the row itself and rows without a dup_id, so the getLong below never reads
            // a null.
            dupQuery.append("_id").append("!=? AND ");
            lookupArgsList.add(Long.toString(dupId));

            dupQuery.append("dup_id").append(" IS NOT NULL AND ");

            dupQuery.append("_size").append("=? AND (");
            lookupArgsList.add(fileSize.toString());

            // Example: name "a.txt", digest "h", size 10 and record 5 give _id!=? AND dup_id IS
            // NOT NULL AND _size=? AND ((_display_name=? AND file_digest IS NULL) OR
            // file_digest=?), with args 5, 10, a.txt, h. A name match counts only against rows
            // that have no digest.
            if (StringUtils.isNotEmpty(displayName)) {
                // lookup by display name
                dupQuery.append('(').append("_display_name").append("=?");
                lookupArgsList.add(displayName);
                if (StringUtils.isNotEmpty(fileHash)) {
                    dupQuery.append(" AND ").append("file_digest").append(" IS NULL");
                }
                dupQuery.append(')');
            }

            if (StringUtils.isNotEmpty(fileHash)) {
                // lookup by file hash
                if (StringUtils.isNotEmpty(displayName)) {
                    dupQuery.append(" OR ");
                }
                dupQuery.append("file_digest").append("=?");
                lookupArgsList.add(fileHash);
            }

            // Closes the group opened after the size test; the earlier check guarantees at least
            // one branch sits inside it.
            dupQuery.append(')');

            // No sort order is given, so when several rows match, the first row SQLite returns
            // supplies the dup_id.
            final Cursor query = mediaInfoContext.db.query("FILES", new String[]{"dup_id"},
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
        private static DirectoryMediaInfo sInstance = new DirectoryMediaInfo();
    }
}
