/*
 * Produces placeholder lanes, one per device in the given list, without querying anything. Each
 * lane has a single list holding one Source of type 6 that carries the device id and its position;
 * a null or empty list yields no lanes. The query getters return null or an empty array because
 * this getter has no query.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters;

import android.content.Context;
import android.net.Uri;

import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.Source;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uicommon.com.bridatix.asp.util.Log;

public class FileSourceGetter implements ISourceGetter {

    static final String TAG = "MainFile_SourceGetter";
    private Context mContext;

    public FileSourceGetter(Context context) {
        mContext = context;
    }

    @Override
    public List<List<List<Source>>> getAllSources(ArrayList<Integer> priorityList) {

        List<List<List<Source>>> sources = new ArrayList<List<List<Source>>>();

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int cnt = 1;

        if (priorityList != null && !priorityList.isEmpty()) {
        	int devSize = priorityList.size();
        	for (int devCnt = 0; devCnt < devSize; devCnt++) {
        		ArrayList<List<Source>> currentDevice = new ArrayList<List<Source>>();
        		sources.add(currentDevice);
    			Log.i(TAG,"Device added");
        		ArrayList<Source> currentMonth = new ArrayList<Source>();

        		Source source = new Source();
        		source.type = 6;
        		source.deviceId = priorityList.get(devCnt);
        		// index counts across devices from 0, so the list [4, 9] gives indices 0 and 1.
        		source.index = cnt - 1;
        		cnt++;

        		currentMonth.add(source);
        		currentDevice.add(currentMonth);
        	}
        }
        return sources;
    }

    @Override
    public Uri getQueryURI() {
        return null;
    }

    @Override
    public String getQueryWhere() {
        return null;
    }

    @Override
    public String[] getQueryWhereArgs() {
        return new String[]{};
    }

    @Override
    public String getQuerySortOption() {
        return null;
    }
}
