/*
 * Keeps in-memory bookkeeping for file transfers: a map from display name to a record holding a
 * taken time, session, org id and gara id, and a map from device id to a sync-blocked flag.
 * Callers record an item with setTakenDate, may move it to a new name with
 * changeKeyInTheTakenDateMap, and later look it up by name. checkDuplicatedThumbnail uses the
 * stored gara id to have the thumbnail cache restore a temporary thumbnail under a new id, so
 * setContext must run before it. Each map is guarded by synchronizing on the map itself.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;

import platform.com.bridatix.asp.filetransfer.FileTransferTask;
import platform.com.bridatix.asp.media.AspThumbnailCache;

//singleton
public class DBFilterForFileTransferItem {	
	
	static DBFilterForFileTransferItem sInstance = null;
	Context mContext = null;
	
	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls still get the
	 * same object.
	 */
	public static synchronized DBFilterForFileTransferItem getInstance() {
		if (sInstance == null) {
			sInstance = new DBFilterForFileTransferItem();
		}

		return sInstance;
	}

	public void setContext(Context a_objContext) {
		
		mContext = a_objContext;
	}
	
    private final HashMap<String, TakenDataItem> mTakenDateMap = new HashMap<String, TakenDataItem>();
    public static class TakenDataItem {
    	public long nTaken = 0L;
    	public String strSession = null;
    	public long nOrgId = 0L;
    	public long nGaraId = 0L;
    	
    	public TakenDataItem(long a_nTaken, String a_strSession, long a_nOrgId, long a_nGaraId) {
    		nTaken = a_nTaken;
    		strSession = a_strSession;
    		nOrgId = a_nOrgId;
    		nGaraId = a_nGaraId;    		
    	}     	
    }
    
    /**
     * A second call with the same display name replaces the earlier record.
     */
    public void setTakenDate(String strDisplayName, long nTaken, String strSession, long a_nOrgId, long a_nGaraId) {
    	
    	TakenDataItem objItem = new TakenDataItem(nTaken, strSession, a_nOrgId, a_nGaraId);
    	synchronized(mTakenDateMap) {
    		mTakenDateMap.put(strDisplayName, objItem);    
    	}
    }
	
    /**
     * Does nothing when the old key is absent; if the new key already exists, its record is
     * overwritten.
     */
    public void changeKeyInTheTakenDateMap(String a_strOldKey, String a_strNewKey) {
    	synchronized(mTakenDateMap) {    		
			TakenDataItem objItem = mTakenDateMap.get(a_strOldKey);
			if (objItem != null) {
				mTakenDateMap.remove(a_strOldKey);
				mTakenDateMap.put(a_strNewKey, objItem);
			}
    	}    	
    }
    
    /**
     * Returns null when the map is empty or the name is unknown; on a hit it passes the record's
     * session to FileTransferTask before returning the record.
     */
    public TakenDataItem getItemByDisplayName(String strDisplayName) {
    	
    	TakenDataItem objItem = null;    	 
    	
    	if (mTakenDateMap.isEmpty()) {
    		return objItem;
    	}
 
    	synchronized(mTakenDateMap) {
    		objItem = mTakenDateMap.get(strDisplayName);
		    if (objItem != null) {
				FileTransferTask.tmpLoadingMultiLaneThumbnailCheckDirtyContents(objItem.strSession);
		    } 
    	}
    	 	    	
    	return objItem;
    }
    
    public void checkDuplicatedThumbnail(String a_strDisplayName, long a_nNewID, ContentValues a_objContVals) {    	
    	
    	TakenDataItem objItem = getItemByDisplayName(a_strDisplayName);
    	
    	if (objItem != null) {    	   		    		        			
    		AspThumbnailCache.getInstance(mContext).restoreTmpThumbnail(objItem.nGaraId, a_nNewID, a_objContVals);    		
		}
    }
    
    /**
     * Device id to blocked flag; entries are set to FALSE rather than removed when unblocked.
     */
    private final HashMap<Integer, Boolean> mSyncBlockDeviceMap = new HashMap<Integer, Boolean>();    
    public void blockDeviceSyncDuringTransfer(int a_nDevId) {
    	synchronized (mSyncBlockDeviceMap) {
    		mSyncBlockDeviceMap.put(a_nDevId, Boolean.TRUE);
    	}    	
    }
    
    public void unblockDeviceSyncDuringTransfer(int a_nDevId) {
    	synchronized (mSyncBlockDeviceMap) {
    		mSyncBlockDeviceMap.put(a_nDevId, Boolean.FALSE);
    	}    	
    }
    
    /**
     * Devices never seen here count as not blocked, as does a stored FALSE.
     */
    public boolean isDeviceSyncBlocked(int a_nDevId) {
    	boolean bRet = false;
    	
    	if (mSyncBlockDeviceMap.isEmpty()) {
    		return bRet;
    	}
    	
    	synchronized (mSyncBlockDeviceMap) {
    		
    		Boolean objRet = mSyncBlockDeviceMap.get(a_nDevId);
    		if (objRet != null) {
    			bRet = objRet.booleanValue();
    		}  		
    	}
    	
    	return bRet;
    }
}
