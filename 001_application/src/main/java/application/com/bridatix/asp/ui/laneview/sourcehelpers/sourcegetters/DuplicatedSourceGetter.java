/*
 * Builds lanes of duplicate images for the devices chosen in DuplicateImageMultilaneActivity,
 * keeping only images whose dup_id is present on exactly those devices. getAllSources reads the
 * chosen ids from the activity's mDupImageInfo and keeps those also in the prepared list. It then
 * gives each kept device one lane with a single list and fills it from a media-store query sorted
 * by device. The selection built there is stored, so getQueryWhere returns it only after a call
 * with at least two devices. Source objects are looked up by _id in sourceHashMap and refreshed
 * rather than recreated.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import application.com.bridatix.asp.ui.DuplicateImageMultilaneActivity;
import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.Source;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uicommon.com.bridatix.asp.util.Log;

public class DuplicatedSourceGetter implements ISourceGetter {
	
	
	private Context mContext = null;
	/**
	 * Set by getAllSources once at least two devices remain; null until then.
	 */
	private String mQuerySelection = null;
	
	public DuplicatedSourceGetter( Context context) {
		mContext = context;
	}
	

	@Override
	public Uri getQueryURI() {
		return ASPMediaStore.Images.Media.CONTENT_URI;
	}

	@Override
	public String getQueryWhere() {
		return mQuerySelection;
	}

	@Override
	public String[] getQueryWhereArgs() {
		// Device ids are written into the selection text, so no arguments are bound.
		return null;
	}

	@Override
	public String getQuerySortOption() {
		// Device ascending keeps each device's rows contiguous, which the lane switch in
		// getAllSources depends on; within a device, higher dup_id groups come first and the
		// newest photo comes first inside a group.
		String querySortOption = "device_id" + " ASC" + ",  "  + "dup_id" + " desc"+ ", "
				+ "datetaken" + " DESC";
		return querySortOption;
	}

	/**
	 * mDupImageInfo holds the count at index 0 followed by that many device ids; e.g. [3, 5, 7, 9]
	 * gives [5, 7, 9]. The context must be a DuplicateImageMultilaneActivity or the cast fails.
	 */
	public ArrayList<Integer> getDeviceIdList() {
		ArrayList<Integer> mDeviceIdList = new ArrayList<Integer>();
		int selectedDeviceIdCount = ((DuplicateImageMultilaneActivity)mContext).mDupImageInfo.get(0);
		for ( int cnt = 1; cnt <= selectedDeviceIdCount; cnt++   )
		{
			mDeviceIdList.add(((DuplicateImageMultilaneActivity)mContext).mDupImageInfo.get(cnt));
		}
		
		return mDeviceIdList;
	}

	@Override
	public List<List<List<Source>>> getAllSources( ArrayList<Integer> preparedDeviceIdListList) {

		List<List<List<Source>>> sources = new ArrayList<List<List<Source>>>();
		
		int selectedDeviceIdCount = ((DuplicateImageMultilaneActivity)mContext).mDupImageInfo.get(0);
		ArrayList<Integer> selectedDeviceIdList = new ArrayList<Integer>();
		for ( int cnt = 1; cnt <= selectedDeviceIdCount; cnt++   )
		{
			selectedDeviceIdList.add(((DuplicateImageMultilaneActivity)mContext).mDupImageInfo.get(cnt));
		}
		
		
		Log.d("duplication", "selected device list : " + selectedDeviceIdList);
		ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
		
        // Keeps the selected ids that also occur in the prepared list, in selection order,
        // comparing boxed values rather than references; a null or empty prepared list keeps none.
        if (preparedDeviceIdListList != null && !preparedDeviceIdListList.isEmpty()) {
        	for ( int selectedDevice = 0; selectedDevice < selectedDeviceIdCount; selectedDevice++ )
        	{
        		for ( int validatedDevice = 0; validatedDevice < preparedDeviceIdListList.size(); validatedDevice++ )
        		{
        			Integer selectedId = selectedDeviceIdList.get(selectedDevice);
        			Integer preparedId = preparedDeviceIdListList.get(validatedDevice);
        			if ( selectedId == null ? preparedId == null : selectedId.equals(preparedId))
        			{
        				deviceIdList.add( selectedDeviceIdList.get(selectedDevice));
        				break;
        			}
        		}
        	}
		
			// Each kept device gets one lane holding a single list, so sources.size() equals
			// deviceIdList.size(), which the lookup loop below relies on.
			for (int cnt = 0; cnt < deviceIdList.size(); cnt++) {
				ArrayList<List<Source>> sourcesOfDevice = new ArrayList<List<Source>>();
				sources.add(sourcesOfDevice);
				ArrayList<Source> sourcesOfMonth = new ArrayList<Source>();
				sourcesOfDevice.add(sourcesOfMonth);
			}
        }
		
		Log.i("INFO", "mPreparedDeviceList size = " + deviceIdList.size());

		Log.d("duplication", "final device list : " + deviceIdList);	
        // With fewer than two devices there is nothing to compare, so no query runs and the empty
        // lanes are returned as they are.
        if ( deviceIdList.size() < 2 )
        {
        	Log.i("INFO","DuplicatedSourceGetter : deviceIdList.size() < 2");
        }
        else
        {
        	
    		Uri uri = ASPMediaStore.Images.Media.CONTENT_URI;
    		
    		int storageCount = deviceIdList.size();
    		StringBuilder Condition = new StringBuilder();
    		// The first two ids are appended unconditionally, which is why the size check above
    		// must pass first; e.g. [5, 7, 9] gives " device_id in ( 5 , 7 , 9 ) ".
    		Condition.append( " device_id in ( ") .append( deviceIdList.get(0) ) .append( " , ") .append( deviceIdList.get(1) );
    		
    		for ( int cnt = 2; cnt < storageCount; cnt++ )
    		{
    			Condition.append( " , " ) .append(  deviceIdList.get(cnt) );
    		}
    		Condition.append( " ) " );
    		
    		
    		// The inner subquery reduces unlocked images to one row per dup_id and device pair and
    		// keeps dup_ids found on all chosen devices; the outer one recounts over every device
    		// and keeps those on exactly storageCount devices. With devices 5 and 7, a dup_id on
    		// 5, 7 and 9 passes the inner test but fails the outer count of 3.
    		String selection = Condition.toString() + " and is_lock = 0 and dup_id in "
    				+ "(  select dup_id  from  ( select *  from IMAGES  where is_lock = 0 group by dup_id, device_id ) "
    				+ " where dup_id in "
    				+ "(  select dup_id  from  ( select *  from IMAGES  where is_lock = 0 group by dup_id, device_id ) "
    				+ " where " + Condition.toString() + " group by dup_id having count(device_id) = " + storageCount + " ) "
    				+ " group by dup_id having count(device_id) = " + storageCount + " ) ";
    		
    		mQuerySelection = selection;
    		String sortOrder = getQuerySortOption();
    		
    		CursorLoader loader = new CursorLoader(mContext, uri, null, selection, null, sortOrder);
    		// Calling loadInBackground directly runs the query on the calling thread, so this
    		// method blocks until the cursor is ready.
    		Cursor cursor = loader.loadInBackground();

    		if (cursor != null)
    		{
    			cursor.moveToFirst();
    		}

    		// The count check guarantees that the first row, where moveToFirst placed the cursor,
    		// exists before the do-while reads it.
    		if (cursor != null && cursor.getCount() > 0) 
    		{
    			int currentDeviceId = -1;
    			ArrayList<Source> currentMonthSources = null;
    			int cnt = 1;
    			
    			do
    			{
    				int deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
    				// Rows arrive grouped by device, so the lane lookup runs once per device; the
    				// selection limits device_id to deviceIdList, so a matching lane exists.
    				if (currentDeviceId != deviceId)
    				{
    					for (int d = 0; d < sources.size(); d++)
    					{
    						if (deviceIdList.get(d) == deviceId) 
    						{
            					currentDeviceId = deviceId;
            					ArrayList<List<Source>> currentDeviceSources = (ArrayList<List<Source>>) sources.get(d);
            					currentMonthSources = (ArrayList<Source>) currentDeviceSources.get(0);
            					break;
    						}
    					}
    				}

    				long date = cursor.getLong(cursor.getColumnIndex("datetaken"));
    				Calendar cal = Calendar.getInstance(Locale.getDefault());
    				cal.setTimeInMillis(date);
    				int currMonth = cal.get(Calendar.MONTH);
    				int currYear = cal.get(Calendar.YEAR);
    				
    				// Calendar.MONTH is zero-based, so a photo from March 2021 gets 202102.
    				int yearMonth = currYear * 100 + currMonth;

    				Source s;
    				int col_index = cursor.getInt(cursor.getColumnIndex("_id"));
    				// An existing Source keeps its id, media type, type and device; only its time,
    				// position, lock, loading, orientation and dup_id are refreshed.
    				if (!sourceHashMap.containsKey(col_index))
    				{
    					s = new Source();
    					s.time = yearMonth;
    					s.index = cnt - 1;
    					s.isLocked = (cursor.getInt(cursor.getColumnIndex("is_lock")) != 0);
    					s.is_loading = cursor.getInt(cursor.getColumnIndex("is_loading"));
    					s.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
    					s.dup_id = cursor.getInt(cursor.getColumnIndex("dup_id"));
    					s.id = cursor.getInt(cursor.getColumnIndex("_id"));
    					s.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
    					s.type = 2;
    					s.deviceId = deviceId;
    					sourceHashMap.put(col_index, s);
    				} 
    				else
    				{
    					s = sourceHashMap.get(col_index);
    					s.time = yearMonth;
    					s.index = cnt - 1;

    					s.isLocked = (cursor.getInt(cursor.getColumnIndex("is_lock")) != 0);
    					s.is_loading = cursor.getInt(cursor.getColumnIndex("is_loading"));
    					s.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));	
    					s.dup_id = cursor.getInt(cursor.getColumnIndex("dup_id"));
    				}

    				if (currentMonthSources != null) 
    				{
    					currentMonthSources.add(s);
    				}
    				cnt++;
    			} while (cursor.moveToNext());
    		}

    		if (cursor != null)
    		{
    			cursor.close();
    		}
        }
		
		return sources;
	}
	
	

}
