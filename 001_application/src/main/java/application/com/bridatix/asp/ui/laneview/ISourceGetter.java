/*
 * Supplies lane sources: getAllSources returns nested lists built from the given token ids, and
 * the getters expose the query URI, where clause, arguments and sort order.
 */
package application.com.bridatix.asp.ui.laneview;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface ISourceGetter {

    /**
     * Interface fields are implicitly public static final, so this one map is shared by every
     * implementer and caller.
     */
    public HashMap<Integer, Source> sourceHashMap=new HashMap<Integer, Source>();   ///< HashMap for saving Sources

    /**
     * Query for Source List to load
     *
     * @return
     */
    public List<List<List<Source>>> getAllSources(ArrayList<Integer> aPlayerBeamTokens);


    public String getQueryWhere();

    public String[] getQueryWhereArgs();

    public String getQuerySortOption();

    public Uri getQueryURI();

}
