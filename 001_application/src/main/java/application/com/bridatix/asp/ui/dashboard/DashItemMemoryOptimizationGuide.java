/*
 * Decides whether the memory optimization guide card should appear on the dashboard, and inflates
 * its layout. checkItem reads the card state from the MemoryOptimizationManager singleton. States
 * 4 to 6 pass at once. States 1 and 2 also need high storage use, at least one signed-in cloud
 * device, and a positive image or video target count. Any other state yields false.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import application.com.bridatix.asp.util.MemoryOptimizationManager;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.util.StorageStatusSLPF;

public class DashItemMemoryOptimizationGuide extends DashItem {
	private final static String TAG = DashItemMemoryOptimizationGuide.class.getSimpleName();
	
    public DashItemMemoryOptimizationGuide(Context context, String title) {
        super(context, title);
    }
	
	/**
	 * Returns true to show the card. Storage figures and the cloud list are read only for states
	 * outside 4 to 6, so those states never touch StorageStatusSLPF.
	 */
	public boolean checkItem() {
		boolean isChecked = false;
		
		MemoryOptimizationManager mMemoryOptimizationManager = MemoryOptimizationManager.getInstance(mContext);
		int nCardState = mMemoryOptimizationManager.getCurrentCardState();
		// States 4, 5 and 6 always show the card
		if(nCardState == 4 
				|| nCardState == 5 
				|| nCardState == 6) {
			isChecked = true;
		}
		else {
			long UsedCapacityInBytes = StorageStatusSLPF.getUsedCapacityInBytes();
	        long TotalCapacityInBytes = StorageStatusSLPF.getTotalCapacityInBytes();
	        long FreeCapacityInBytes = TotalCapacityInBytes - UsedCapacityInBytes;
	        // Used percentage, computed with integer arithmetic. Example: total 64 GB and used 56
	        // GB give free 8 GB, and 8*100/64 = 12 after integer division, so 100 - 12 = 88, which
	        // exceeds the default threshold of 80.
	        long dummyCapacity = 100 - (FreeCapacityInBytes * 100 / TotalCapacityInBytes);
	        int threshold = 80;
        	
        	// When a file named CM_TEST.txt exists at the external storage root, the threshold
        	// drops from 80 to 10, so the card qualifies at much lower usage.
        	File testFile = new File(Environment.getExternalStorageDirectory(), "CM_TEST.txt");
        	if(testFile != null) {
        		if(testFile.exists()) {
        			threshold = 10;
        		}
        	}
	        
	        if( dummyCapacity > threshold ) {
	        	ArrayList<DeviceSLPF> deviceList = mMemoryOptimizationManager.checkSignedInCloudList();
	        	if( deviceList != null && deviceList.size() > 0 ) {
	        		// Only states 1 and 2 can pass here: state 1 needs target images and state 2
	        		// needs target videos. Any other state leaves the result false.
	        		if(nCardState == 1) {
	    	    		int nTargetCount = mMemoryOptimizationManager.getTargetImageCount();
	    	    		Log.d(TAG, "getCount::targetImageCount : " + nTargetCount);
	    	    		
	    	    		if(nTargetCount > 0) {
	    	    			isChecked = true;
	    	    		}
	    	    	}
	    	    	else if(nCardState == 2) {
	    	    		int nTargetCount = mMemoryOptimizationManager.getTargetVideoCount();
	    	    		Log.d(TAG, "getCount::targetVideoCount : " + nTargetCount);
	    	    		
	    	    		if(nTargetCount > 0) {
	    	    			isChecked = true;
	    	    		}
	    	    	}
	        	}
	        }			
		}
		
		return isChecked;
	}
	
	/**
	 * Always false.
	 */
	public boolean checkRemove() {
    	return false;
    }
    
    /**
     * Inflated with no parent, so the layout root must be a DashItemViewLayout or the cast fails.
     * The view keeps the activity and the activity's application context.
     */
    public DashItemViewLayout createDashItemViewLayout(Activity activity, View parent) {
    	mDashItemViewLayout = (DashItemViewLayout)LayoutInflater.from(mContext).inflate(R.layout.dashboard_item_memory_optimization_guide, null, false);
    	mDashItemViewLayout.mActivity = activity;
    	mDashItemViewLayout.mContext = activity.getApplicationContext();
    	
    	return mDashItemViewLayout;
    }
}
