package platform.com.bridatix.asp.datamodel;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Tag suggestions: the keywords containing the text at the end of a search_suggest_tag_query URI
 * (all keywords when there is none), each with the number of files that have it.
 */
public class SearchSuggestTagCursor extends MatrixCursor {
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY,
            "count"};

    public SearchSuggestTagCursor(Uri uri, ASPMediaStoreProvider provider) {
        super(COLUMNS);
        // When the URI ends with its own name, no text was given and every keyword is listed.
        final String tag = "search_suggest_tag_query".equals(uri.getLastPathSegment()) ? null : uri.getLastPathSegment();
        // Grouped by keyword_id, so COUNT(DISTINCT file_id) is the number of files that have each
        // keyword.
        final Uri keywordsUri = Uri.withAppendedPath(ASPMediaStore.Files.Keywords.CONTENT_URI, "general_grouping/keyword_id");
        final Cursor keywords = provider.query(keywordsUri, new String[] {"keyword_id", "keyword", "COUNT(DISTINCT file_id)"},
                (tag == null) ? null : "keyword LIKE ?", (tag == null) ? null : new String[] {"%" + tag + "%"}, "keyword");
        if (keywords != null) {
            try {
                while (keywords.moveToNext()) {
                    // The keyword is both the shown text and the query that choosing the
                    // suggestion runs.
                    addRow(new Object[] {keywords.getLong(0), keywords.getString(1), keywords.getString(1), keywords.getInt(2)});
                }
            } finally {
                keywords.close();
            }
        }
    }
}
