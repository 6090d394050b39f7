/*
 * Describes a read-only combined media view, handed out as one shared instance. Queries go to the
 * ALL_MEDIA view through the AllMediaSearch content URI. Per-entry URIs, per-device URIs and the
 * write table name all throw UnsupportedOperationException, so callers can only query the whole
 * collection. The view is not public API, so no public table name is given.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public class AllMediaInfo extends BaseMediaFileInfo {
	static final String VIEW_NAME = "ALL_MEDIA";
	
    public static AllMediaInfo getInstance() {
    	return InstanceHolder.sInstance;
    }
    
    private AllMediaInfo() {
    }

	@Override
	public Uri getEntryUri(long entryId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri getContentUriForDevice(long deviceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.AllMediaSearch.CONTENT_URI;
	}

	@Override
	protected String getPrivateQueryTableName() {
		return VIEW_NAME;
	}
	
	@Override
	public boolean isPublicApi() {
		return false;
	}

	@Override
	protected String getPublicQueryTableName() {
		return null;
	}	
	
	@Override
	public String getInsertUpdateDeleteTableName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEntryContentType() {
		return ASPMediaStore.AllMediaSearch.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getContentType() {
		return ASPMediaStore.Images.Media.CONTENT_TYPE;
	}
	
	@Override
	protected String[] getJoinedTableColumnNames() {
		return JOINED_COLUMN_NAMES;
	}
	
    /**
     * The holder's static field is built when getInstance first touches the class, so the one
     * shared instance is created lazily.
     */
    private static final class InstanceHolder {
        private static AllMediaInfo sInstance = new AllMediaInfo();
    }
}
