/*
 * Card that lists each cloud storage RedundantAutoUploadManager reports as syncing automatically,
 * one row per recognized storage. Each row has an icon, a name and a View button that opens that
 * storage's client. onMeasure and each bind read getSyncStorageList again to set the card's height
 * and its rows. Dismissing the card writes a remote log entry and tells the manager to dismiss.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RedundantAutoUploadManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

public class DashItemRedundantAutoUploadGuideView extends DashItemViewLayout {
    private final static String TAG = DashItemRedundantAutoUploadGuideView.class.getSimpleName();

    public DashItemRedundantAutoUploadGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Log.i(TAG, "GSIM ::Redundant auto upload card appears");
        RemoteLogger.addGsimLog("0836", null, -1);
    }
    
    /**
     * Width is fixed at 340 dp, and height grows by 55 dp per listed storage, so two storages give
     * 140 + 110 = 250 dp. Strings that match no row still add a row's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	ArrayList<String> syncStorageList = RedundantAutoUploadManager.getInstance(mContext).getSyncStorageList();
        int viewWidth = 340;
        // base height plus one row per synced cloud
        int viewHeight = 140 + 55 * syncStorageList.size();

        setMeasuredDimension(ContentsActivity.dpToPx(mContext, viewWidth), ContentsActivity.dpToPx(mContext, viewHeight));
    }
    
    @Override
    public void onBindViewHolder(int position) {
    	mPosition = position;
        Log.d(TAG, "Position : " + mPosition);
        
        setCloudData();
    }
    
    /**
     * Returns true after the manager's dismiss call.
     */
    @Override
    public boolean checkDismiss() {
    	Log.i(TAG, "GSIM ::Redundant auto upload card is dismissed");
        RemoteLogger.addGsimLog("0835", null, -1);
        
        RedundantAutoUploadManager.getInstance(mContext).dismiss();
        
        return true;
    }
    
    /**
     * Hides every row first, so rows from an earlier bind do not stay visible when the list
     * shrinks. A string that matches none of the three keys leaves rid at 0 and is skipped. A
     * duplicate string rebinds the same row.
     */
    private void setCloudData() {
    	hideAllStorageViews();
    	ArrayList<String> syncStorageList = RedundantAutoUploadManager.getInstance(mContext).getSyncStorageList();
    	
    	for(String syncStorage: syncStorageList) {
    		String storageName = "";
    		int rid = 0;
    		if(syncStorage.equals("application.com.bridatix.asp.Dashboard.RedundantAutoUploadManager.DROPBOX")) {
    			storageName = getResources().getString(R.string.dropbox);
    			rid = R.id.redundant_auto_upload_dropbox;
    		}
    		else if(syncStorage.equals("application.com.bridatix.asp.Dashboard.RedundantAutoUploadManager.GOOGLE_DRIVE")) {
    			storageName = getResources().getString(R.string.googledrive);
    			rid = R.id.redundant_auto_upload_google_drive;
    		}
    		else if(syncStorage.equals("application.com.bridatix.asp.Dashboard.RedundantAutoUploadManager.ONEDRIVE")) {
    			storageName = getResources().getString(R.string.onedrive);
    			rid = R.id.redundant_auto_upload_onedrive;
    		}
    		
    		if(rid != 0) {
	        	View cloud = null;
	    		// Rows are looked up by id inside this card's layout.
	    		cloud = findViewById(rid);
	    		cloud.setVisibility(View.VISIBLE);
	    		
	    		ImageView cloudImageView = (ImageView)cloud.findViewById(R.id.redundant_cloud_image);
	    		// The icon follows the row id, so each storage key maps to one fixed row, icon and
	    		// name string.
	    		switch(rid) {
	    			case R.id.redundant_auto_upload_dropbox:
	    				cloudImageView.setImageResource(R.drawable.multi_icon_active_dropbox);
	    				break;
	    			case R.id.redundant_auto_upload_google_drive:
	    				cloudImageView.setImageResource(R.drawable.multi_icon_active_gdrive);
	    				break;
	    			case R.id.redundant_auto_upload_onedrive:
	    				cloudImageView.setImageResource(R.drawable.multi_icon_active_cloud);
	    				break;	    				
	    			default:
	    	    		break;
	    		}
	    		
	    		TextView cloudNameTextView = (TextView)cloud.findViewById(R.id.redundant_cloud_name);
	    		cloudNameTextView.setText(storageName);
	    		
	    		Button viewButton = (Button)cloud.findViewById(R.id.redundant_cloud_button);
	    		viewButton.setText(mContext.getResources().getString(R.string.view));
	    		// The listener captures this iteration's storage string, so each button opens its
	    		// own storage's client and writes an analytics event first.
	    		viewButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsManager.logEvent(mContext, "Use dashboard card", "Redundant auto upload card");
						RedundantAutoUploadManager.getInstance(mContext).startCloudClient(syncStorage);
					}
				});
    		}
    	}
    }
    
    /**
     * Each row is hidden only if the layout contains it. Missing ids are skipped.
     */
    private void hideAllStorageViews() {
    	View dropbox = findViewById(R.id.redundant_auto_upload_dropbox);
    	if(dropbox != null) {
    		dropbox.setVisibility(View.GONE);
    	}
    	
    	View google = findViewById(R.id.redundant_auto_upload_google_drive);
    	if(google != null) {
    		google.setVisibility(View.GONE);
    	}
    	
    	View oneDrive = findViewById(R.id.redundant_auto_upload_onedrive);
    	if(oneDrive != null) {
    		oneDrive.setVisibility(View.GONE);
    	}
    }
}
