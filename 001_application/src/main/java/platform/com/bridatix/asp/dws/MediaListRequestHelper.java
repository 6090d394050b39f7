/*
 * Parses the query string of an HTTP request's URI once, at construction, into fixed paging,
 * search, file-name and sort settings that the getters return unchanged.
 */
package platform.com.bridatix.asp.dws;

import android.net.Uri;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

import uicommon.com.bridatix.asp.SortHelper;

public class MediaListRequestHelper {
    private final int startIndex;
    private final int maxItems;
    private final String searchAll;
    private final String rawFilter;
    private final String fileName;
    private final int sort;

    public MediaListRequestHelper(final HttpRequest request) {
        final Uri uri = Uri.parse(request.getRequestLine().getUri());
        // The start index comes from the "id" parameter; a missing or blank value gives 0, and
        // non-numeric text makes Integer.parseInt throw out of the constructor.
        startIndex = Integer.parseInt(StringUtils.defaultIfBlank(uri.getQueryParameter("id"), "0"));
        // A missing or blank maxItems falls back to 50.
        maxItems = Integer.parseInt(StringUtils.defaultIfBlank(uri.getQueryParameter("maxItems"), "50"));
        // These three text parameters stay null when absent.
        searchAll = uri.getQueryParameter("searchAll");
        rawFilter = uri.getQueryParameter("search");
        fileName = uri.getQueryParameter("fileName");
        sort = SortHelper.getInstance().getSortIntFromString(uri.getQueryParameter("sort"));
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public int getSort() {
        return sort;
    }

    public String getRawFilter() {
        return rawFilter;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSearchAll() {
        return searchAll;
    }
}
