/*
 * Runs per intent on the IntentService worker thread to tell whether the most recent photo already
 * reached a cloud through that cloud's own automatic upload. A run is skipped when no last photo
 * name and size are recorded, when the device is overheated, or when the previous run started less
 * than a minute ago. Otherwise it checks whether automatic sync is on for the first account of the
 * target cloud's type. It then looks in the cloud media store for a photo from another device with
 * the same title and size. Only when both checks succeed does it send a local broadcast naming the
 * synced cloud.
 */
package platform.com.samsung.android.slinkcloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.util.Log;

public class ExternalAutoUploadDetectService extends IntentService {
	
	public static final String BROADCAST_CLOUD_SYNC_ON = "ExternalAutoUploadDetectService.BROADCAST_CLOUD_SYNC_ON";
	public static final String SYNCED_CLOUD_NAME = "ExternalAutoUploadDetectService.SYNCED_CLOUD_NAME";
	public static final String TARGET_CLOUD_NAME = "ExternalAutoUploadDetectService.TARGET_CLOUD_NAME";
	
	/**
	 * True only while the main process runs and reset in finally; volatile so other threads see
	 * the current value.
	 */
	public static volatile boolean bInUse = false;

	public static final String TAG = "ExternalAutoUploadDetectService";
	public static final String 	ACTION = "platform.com.samsung.android.slinkcloud.ExternalAutoUploadDetectService.ACTION";
	/**
	 * Static, so the one-minute throttle spans intents in the same process, and it is updated only
	 * when a run passes every guard. Example: with a last start of 100000 ms and a current time of
	 * 150000 ms, 150000 < 160000 skips the run, and the next run is allowed from 160000.
	 */
	public static long nLastStartTime = 0;
	public static final long MIN_INTVAL_MSEC = 1000 * 60;
	
	private AccountManager accountManager;
	private Account[] account;
	private String targetCloud;	
	private String syncedCloud;
	private boolean isSyncWithCloud;
	private boolean isPhotoMatched;

	public ExternalAutoUploadDetectService() {
		super("ExternalAutoUploadDetectService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// do nothing without last taken image info or under overheating
		if ( !checkLastTakenImageinfo() ) {
			Log.i(TAG, "duplication detection failed because empty lastTakenImageInfo");
			return;			
		}
		if ( checkSystem() < 0 ) {
			Log.i(TAG, "duplication detection failed because system overheat.");
			return;
		}
		
		// do nothing if short interval time is requested.  
		long nCurTime = System.currentTimeMillis();
		if( nCurTime < (nLastStartTime + MIN_INTVAL_MSEC) ) {
			Log.i(TAG, "Interval is too short: cur time=" + nCurTime + ", Interval=" + (nCurTime - nLastStartTime) + "ms");
			return;	
		}		
		nLastStartTime = nCurTime;
		bInUse = true;
		
		/* -----------------------------------------------*/
		/* ---- Main process for Cloud Duplication --------*/
		/* Check targetCloud is syncing            */
		/* Detect newly added file in Cloud Server */
		/* -----------------------------------------------*/
		
		this.isSyncWithCloud = false;
		this.isPhotoMatched = false;
		
		accountManager = AccountManager.get(this.getApplicationContext());
		// Requires extras holding TARGET_CLOUD_NAME; if getExtras returns null, this throws before
		// the try block.
		targetCloud = intent.getExtras().getString(TARGET_CLOUD_NAME);
		syncedCloud = null;
		
		try{
			// 1. check target cloud's sync adapter
			checkSyncAdapter();
			// 2. target cloud's newly added file detection
			detectNewImageInClouds();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 3. check auto upload(conclusion)
			checkAutoUpload();
			bInUse = false;
		}
		
	}
	
	private boolean checkLastTakenImageinfo() {
		
		boolean bRet = true;		
		if(PhotoTakenEventManager.lastImageName == null || PhotoTakenEventManager.lastImageSize == null) bRet = false; 
		return bRet;
	}
	
	// negative when the device is overheated, otherwise the CPU wait time
	private int checkSystem() {
		
		HeatManager heatManager = HeatManager.getInstance(this);
		int nRet = heatManager.getWaitTimeForCPU();
		if (heatManager.isDeviceOverheated()) {
			nRet = -1;
		}
		return nRet;
	}

	/* Check sync adapters */
	private void checkSyncAdapter(){
		
		// Only these two exact target names are checked; any other name leaves syncedCloud null
		// and isSyncWithCloud false.
		if(StringUtils.equals(targetCloud, "Google Drive")) {
			checkGoogleDriveSyncAdapter();
		}
		else if(StringUtils.equals(targetCloud, "OneDrive")) {
			checkOneDriveSyncAdapter();
		}
				
		if(syncedCloud != null){
			isSyncWithCloud = true;		
			Log.i(TAG, syncedCloud + "'s Sync Adapter is work");
		}
	}

	private void checkGoogleDriveSyncAdapter() {
		account = accountManager.getAccountsByType("com.google");
		try{
			// Uses the first account of the type. With no such account, account[0] throws, the
			// catch logs it, and syncedCloud stays null.
			if(ContentResolver.getSyncAutomatically(account[0], "com.google.android.apps.docs"))	{
				syncedCloud = "GoogleDrive";
			}
			// Checked after the Drive authority, so when both sync automatically the reported name
			// is Google Photos.
			if(ContentResolver.getSyncAutomatically(account[0], "com.google.android.apps.photos"))	{
				syncedCloud = "Google Photos";
			}
		}catch (Exception e) {
			Log.e(TAG, "Exception in checking Google Drive Sync status"+ e.getMessage());
		}
	}
	
	private void checkOneDriveSyncAdapter() {
		account = accountManager.getAccountsByType("com.microsoft.skydrive");
		try{
			if(ContentResolver.getSyncAutomatically(account[0], "media"))	{
				syncedCloud = "OneDrive";
			}
		}catch (Exception e) {
			Log.e(TAG,"Exception in checking OneDrive Sync status");
		}
	}
	 
	/*Detect Image which is matched by (file title, file size)*/
	private void detectNewImageInClouds() {
		
		try {
			final Uri imagesUri = CloudGatewayMediaStore.Images.Media.CONTENT_URI;
			final String[] imagesCols = new String[] {
					"_id",							// col 0
					"device_id",					// col 1
					"_display_name",				// col 2
					"_size",						// col 3
					"external_autoupload_status" 	// col 4
			};
	
			// Matches rows whose device_id is not 1 and whose title and size equal the recorded
			// last photo, with the size bound as a string. Any matching row sets isPhotoMatched;
			// of the projected columns, only _display_name is read, for the log.
			String whereClause = "device_id IS NOT ? AND title IS ? AND _size IS ? ";
			String[] whereValuse = new String[]{
					"1",
					PhotoTakenEventManager.lastImageName,
					PhotoTakenEventManager.lastImageSize 
					};
	
			final ContentResolver resolver = this.getContentResolver();
			final Cursor cursor = resolver.query(imagesUri, imagesCols,
					whereClause, whereValuse, null);
			if(cursor != null && cursor.moveToFirst()){
				isPhotoMatched = true;
				Log.i(TAG, "detectNewImageInClouds::Detect: " + CursorUtils.getString(cursor, "_display_name"));
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in ExternalAutoUploadDetectService::detectNewImageInClouds "+ e.getMessage());
		}
	}
	
	/*Notify UI with cloud name*/
	private void checkAutoUpload() {

		// detected as duplicated
		if ( isSyncWithCloud && isPhotoMatched) {
			Intent broadintent = new Intent(BROADCAST_CLOUD_SYNC_ON);
			broadintent.putExtra(SYNCED_CLOUD_NAME, syncedCloud);
			Log.i(TAG, targetCloud + "is found (External autoUpload check), Show Toast pop-up");
			// Sent through LocalBroadcastManager, so only receivers registered with it in this
			// process get the cloud name.
			LocalBroadcastManager.getInstance(this.getApplicationContext())
								 .sendBroadcast(broadintent);
		}
	}	
	
}
