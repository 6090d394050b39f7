/*
 * Builds a fixed set of suggestion rows when it is constructed, with no later requery. It turns
 * the search text into one LIKE clause per term and runs a single grouped search query through the
 * provider. It then maps each returned file row to an id, two display lines, an icon chosen by
 * media type, the file's entry URI and its MIME type. The file cursor is closed even when building
 * the rows throws.
 */
package platform.com.bridatix.asp.datamodel;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.util.ArrayList;
import java.util.List;

import platform.com.bridatix.asp.util.SearchQueryFilter;
import platform.com.bridatix.asp.util.SearchUtilsSLPF;

/**
 * Search suggestions for the text at the end of a search_suggest URI: one row per file having
 * a keyword that contains every '|'-separated term, newest first. A URI without text lists every
 * file. The "limit" parameter caps the rows.
 */
public class SearchSuggestCursor extends MatrixCursor {
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA, "suggest_mime_type"};

    public SearchSuggestCursor(Uri uri, ASPMediaStoreProvider provider, int uriPattern) {
        super(COLUMNS);
        // For the filter-only pattern the last path segment is ignored, and the filter gets null
        // instead of text.
        final String text = (uriPattern == ASPMediaStoreProvider.ASP_INSIGHT_SEARCH_SUGGEST_ONLY_FILTER_PATTERN) ? null
                : uri.getLastPathSegment();
        final StringBuilder selection = new StringBuilder();
        final List<String> selectionArgs = new ArrayList<String>();
        // Each term adds an ANDed clause, so terms "cat" and "dog" give "keyword LIKE ? ESCAPE '\'
        // AND keyword LIKE ? ESCAPE '\'" with args "%cat%" and "%dog%". With the ESCAPE clause, a
        // backslash in a term makes a following % or _ literal.
        for (String term : new SearchQueryFilter(text, false).getSearchString()) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("keyword LIKE ? ESCAPE '\\'");
            selectionArgs.add("%" + term + "%");
        }
        Uri searchUri = ASPMediaStore.AllMediaSearch.getGroupByFileIdUri();
        final String limit = uri.getQueryParameter("limit");
        // The caller's limit is copied onto the search URI unchanged; without one, no limit
        // parameter is added.
        if (limit != null) {
            searchUri = searchUri.buildUpon().appendQueryParameter("limit", limit).build();
        }
        // The query goes back through the provider's own query, so the grouped search URI is
        // resolved there. With no terms, the selection is null and the args array is empty.
        final Cursor files = provider.query(searchUri, null, (selection.length() == 0) ? null : selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]), "date_modified DESC");
        if (files != null) {
            try {
                addRows(provider.getContext(), files);
            } finally {
                files.close();
            }
        }
    }

    /**
     * Columns are looked up by name with the throwing variant, so a result without any of these
     * four columns fails with IllegalArgumentException before any row is added.
     */
    private void addRows(Context context, Cursor files) {
        final int idColumn = files.getColumnIndexOrThrow("_id");
        final int mediaTypeColumn = files.getColumnIndexOrThrow("media_type");
        final int albumIdColumn = files.getColumnIndexOrThrow("album_id");
        final int mimeTypeColumn = files.getColumnIndexOrThrow("mime_type");
        while (files.moveToNext()) {
            final long id = files.getLong(idColumn);
            final Uri icon;
            // Types 1 and 3 use the thumbnail of the file's own id, and type 2 uses the album art
            // of its album_id. Any other type gets no icon.
            switch (files.getInt(mediaTypeColumn)) {
                case 1:
                    icon = CloudGatewayMediaStore.Images.Thumbnails.getEntryUri(id);
                    break;
                case 2:
                    icon = CloudGatewayMediaStore.Audio.AlbumArt.getEntryUri(files.getLong(albumIdColumn));
                    break;
                case 3:
                    icon = CloudGatewayMediaStore.Video.Thumbnails.getEntryUri(id);
                    break;
                default:
                    icon = null;
                    break;
            }
            // The two text lines are read by SearchUtilsSLPF from the cursor at its current row,
            // so they must be built before the next moveToNext.
            addRow(new Object[] {id, SearchUtilsSLPF.getFirstLineForSearchResults(context, files),
                    SearchUtilsSLPF.getSecondLineForSearchResults(context, files), icon, ASPMediaStore.Files.getEntryUri(id),
                    files.getString(mimeTypeColumn)});
        }
    }
}
