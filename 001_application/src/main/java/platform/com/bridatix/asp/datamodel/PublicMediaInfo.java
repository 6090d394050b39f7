/*
 * Picks the table for a media query from the caller's permission: the private table when the
 * provider reports private API permission, the public view otherwise. A public query that names
 * one of the joined columns, which only the private table holds, is sent to the private table as a
 * whole. This happens only when the rest of its projection can be read from the public view, which
 * is checked by running a probe query against that view. All other queries go through MediaInfo's
 * own handling.
 */
package platform.com.bridatix.asp.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A media type that other apps may read: callers without the private permission read the public
 * view, the app itself reads the private one.
 */
public abstract class PublicMediaInfo extends MediaInfo {

    /**
     * A shared empty array: with the default getJoinedTableColumnNames, needsQueryTableJoin is
     * always false.
     */
    private static final String[] NO_COLUMNS = new String[0];

    protected abstract String getPrivateQueryTableName();

    protected abstract String getPublicQueryTableName();

    /**
     * Columns that the public view leaves out and that a public query may still name.
     */
    protected String[] getJoinedTableColumnNames() {
        return NO_COLUMNS;
    }

    @Override
    public boolean isPublicApi() {
        return true;
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        return mediaInfoContext.provider.hasPrivateApiPermission() ? getPrivateQueryTableName() : getPublicQueryTableName();
    }

    /**
     * True when a public query names one of the joined columns, which only the private table holds.
     */
    protected boolean needsQueryTableJoin(MediaInfoContext mediaInfoContext, String[] projection, String selection, String groupBy,
            String having, String sortOrder) {
        // Callers with the private permission already query the private table, so there is nothing
        // to join.
        if (mediaInfoContext.provider.hasPrivateApiPermission()) {
            return false;
        }
        // The clauses are searched as one string. For example, with the joined column "width",
        // projection {"_id","width"} and only null clauses give "_id,width null null null null",
        // which contains "width", so the result is true.
        final String clauses = StringUtils.join(projection, ',') + ' ' + selection + ' ' + groupBy + ' ' + having + ' ' + sortOrder;
        for (String column : getJoinedTableColumnNames()) {
            if (clauses.contains(column)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Cursor handleQuery(MediaInfoContext mediaInfoContext, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String groupBy, String having, String limit, long id) {
        // Both tests must pass; otherwise the query falls through to MediaInfo's handling, which
        // uses getQueryTableName.
        if (needsQueryTableJoin(mediaInfoContext, projection, selection, groupBy, having, sortOrder)
                && isPublicProjection(mediaInfoContext, projection)) {
            return queryTable(mediaInfoContext, getPrivateQueryTableName(), projection, selection, selectionArgs, sortOrder, groupBy,
                    having, limit);
        }
        return super.handleQuery(mediaInfoContext, projection, selection, selectionArgs, sortOrder, groupBy, having, limit, id);
    }

    /**
     * True when the projection, less the joined columns, can be read from the public view; an
     * expression over a private column fails there, and "*" would read every private column.
     */
    private boolean isPublicProjection(MediaInfoContext mediaInfoContext, String[] projection) {
        // A null projection asks for every column, so it is never treated as public.
        if (projection == null) {
            return false;
        }
        final ArrayList<String> publicProjection = new ArrayList<String>();
        for (String column : projection) {
            // Wildcards would read every private column, as the method's doc says.
            if (column.equals("*") || column.endsWith(".*")) {
                return false;
            }
            // Joined columns are matched exactly and left out of the probe.
            if (!ArrayUtils.contains(getJoinedTableColumnNames(), column)) {
                publicProjection.add(column);
            }
        }
        // A projection made only of joined columns leaves nothing to probe.
        if (publicProjection.isEmpty()) {
            return true;
        }
        try {
            // The limit "0" returns no rows, but SQLite still compiles the projection against the
            // public view. An unknown column or expression throws SQLiteException there. For
            // example, {"_id","width"} with "width" joined probes only {"_id"}.
            final Cursor cursor = queryTable(mediaInfoContext, getPublicQueryTableName(),
                    publicProjection.toArray(new String[publicProjection.size()]), null, null, null, null, null, "0");
            if (cursor == null) {
                return false;
            }
            // The cursor serves only as the check, so it is closed at once.
            cursor.close();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }
}
