/*
 * Loads all photos and videos (media_type 1 or 3) from the cloud gateway file store and splits
 * them into one lane per prepared device entry, each lane divided into lists by year and month.
 * Unlocked rows go to the lane whose position matches their device id in the prepared list, and
 * once locked rows begin they go to the last lane. It also sets ContentsActivity.sContentsEmpty
 * from whether the query returned rows. Source objects are looked up by _id in sourceHashMap and
 * refreshed rather than recreated; the query getters return null or empty because the query is
 * built here.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.Source;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uicommon.com.bridatix.asp.util.Log;

public class VideoPhotoSourceGetter implements ISourceGetter {
	private Context mContext = null;
	
	public VideoPhotoSourceGetter( Context context) {
		mContext = context;
	}
	
	@Override
	public List<List<List<Source>>> getAllSources( ArrayList<Integer> mPreparedDeviceList) {

    	String where = 
            "media_type" + " = ? OR " + "media_type" + " = ?";
    	
    	String[] whereArgs = new String[] {
    			"1", 
    			"3"
            };
    	
    	CursorLoader loader;
    	// A first element of -2 switches to one row per dup_id across all devices. A null or
    	// empty list uses the per-device query.
    	if (mPreparedDeviceList != null && !mPreparedDeviceList.isEmpty() && mPreparedDeviceList.get(0) == -2) {
            // The group by is appended to the selection text, so the query returns one row per
            // dup_id, newest first.
            loader = new CursorLoader(mContext,
                    CloudGatewayMediaStore.Files.CONTENT_URI,
                    null,
                    "(media_type = 1 or media_type = 3) " 
            		+ "group by dup_id",
                    null,
                    "datetaken DESC");
    	} else {
            // For unlocked rows the key is minus the device id, so higher ids sort first; with
            // is_lock 1 the key is 0, so locked rows follow unlocked rows of positive device ids.
            // E.g. unlocked rows on devices 3 and 5 give keys -3 and -5: device 5, then 3, then
            // locked rows.
            loader = new CursorLoader(mContext,
                    CloudGatewayMediaStore.Files.CONTENT_URI,
                    null,
                    where,
                    whereArgs,
                    "device_id*(is_lock-1)" + " ASC" + "," + "datetaken DESC");
    	}

    	Cursor cursor = loader.loadInBackground();
    	if (cursor != null) {
	    	cursor.moveToFirst();
    	}
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        List<List<List<Source>>> sources = new ArrayList<List<List<Source>>>();
        int currentDeviceId = -1;
        int currentMonth = -1;
        int currentLock = 0;
        ArrayList<Source> currentMonthSources = null;
        int cnt = 1;
        // After the loop below this holds the last lane, so rows read before any device switch
        // land there.
        ArrayList<List<Source>> currentDevice = null;
        
        if (mPreparedDeviceList != null && !mPreparedDeviceList.isEmpty()) {
            int devSize = mPreparedDeviceList.size();
        	for (int devCnt = 0; devCnt < devSize; devCnt++) {
        		currentDevice = new ArrayList<List<Source>>();
        		sources.add(currentDevice);
        	}
        }
    	if (mPreparedDeviceList == null) {
    		Log.i("INFO", "mPreparedDeviceList is null");
        } else {
        	Log.i("INFO", "mPreparedDeviceList size = " + mPreparedDeviceList.size());
        	// The empty flag is only updated when both the list and the cursor are non-null.
        	if (cursor != null && cursor.getCount() == 0) {
        		ContentsActivity.sContentsEmpty = true;
        	}
        	if (cursor != null && cursor.getCount() > 0) {
        		ContentsActivity.sContentsEmpty = false;
        		try {
        			do {
					int deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
    					int lockStatus = cursor.getInt(cursor.getColumnIndex("is_lock"));
					// currentLock starts at 0, so the first locked row takes this branch; it moves
					// to the last lane and forces a new month list even if the month matches the
					// previous row.
					if (currentLock != lockStatus) {
						currentLock  = lockStatus;
    						currentMonth = -1;
    						currentDevice  = (ArrayList<List<Source>>) sources.get(sources.size() - 1);
    					} else if (lockStatus == 0 && currentDeviceId != deviceId) { 
        					for (int devCnt = 0; devCnt < sources.size(); devCnt++) {
		        				if (mPreparedDeviceList.get(devCnt) == deviceId) {
	            					currentDeviceId = deviceId;
	            					currentMonth = -1;
	            					currentDevice  = (ArrayList<List<Source>>) sources.get(devCnt);
	            					break;
		        				}
		    				}
    					}
        				long date = cursor.getLong(cursor.getColumnIndex("datetaken"));
        				cal.setTimeInMillis(date);
        				int month = cal.get(Calendar.MONTH);
        				int year = cal.get(Calendar.YEAR);
        				int month_year = year * 100 + month;
        				// Rows within a lane are newest first, so each month change starts a new
        				// list; e.g. photos from May then April 2022 create lists 202204 then
        				// 202203.
        				if (currentMonth != month_year) {
            				currentMonth = month_year;
            				currentMonthSources = new ArrayList<Source>();
            				currentDevice.add(currentMonthSources);
        				} 
        				Source s;
        				int col_index = cursor.getInt(cursor.getColumnIndex("_id"));
        				if (!sourceHashMap.containsKey(col_index)) {
            				s = new Source();
                			s.time = month_year;
                			s.index = cnt - 1;
                			s.id = cursor.getInt(cursor.getColumnIndex("_id"));
                			s.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                			s.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
                			s.deviceId = deviceId;
                			s.type = 2;
                			s.isLocked = cursor.getInt(cursor.getColumnIndex("is_lock")) == 0 ? false : true;
                			s.is_loading = cursor.getInt(cursor.getColumnIndex("is_loading"));
                			// Only videos read the duration column.
                			if (s.mediaType == 3) {
                				s.videoDuration = cursor.getInt(cursor.getColumnIndex("duration"));
                			}
                			sourceHashMap.put(col_index, s);
        				} else {
        					s = sourceHashMap.get(col_index);
        					s.time = month_year;
                			s.index = cnt - 1;
        					s.isLocked = cursor.getInt(cursor.getColumnIndex("is_lock")) == 0 ? false : true;
        					s.is_loading = cursor.getInt(cursor.getColumnIndex("is_loading"));
        					s.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
                			if (s.mediaType == 3) {
                				s.videoDuration = cursor.getInt(cursor.getColumnIndex("duration"));
                			}
        				}

                		// The month check above always creates a list for the first row, so
                		// currentMonthSources is set here.
                		currentMonthSources.add(s);
                		
        				cnt++;
        			} while (cursor.moveToNext());
        		} catch (Exception e) {
        		    e.printStackTrace();
        		}
        	} 
        	if (cursor != null) cursor.close();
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
		return new String[] {};
	}

	@Override
	public String getQuerySortOption() {
		return null;
	}

}
