/*
 * Lists the files of one directory on a device through a content-provider cursor, and turns the
 * rows selected in it into a CloudGatewayMediaSet. Callers set the device id, directory id,
 * projection and sort order. loadData then runs doRequery on a shared executor, and openCursor
 * builds the list URI, queries only rows with bgcheck=1 and records where the leading directory
 * rows end. That position, mFirstFilePos, keeps directory rows out of multi-selection and is used
 * by the all-selected check. A ContentObserver is registered once both a resolver and a
 * notification URI exist and is removed in destroy. The parcel constructor reads fields in the
 * same order writeToParcel writes them.
 */
package application.com.bridatix.asp.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.content.BaseCursorWrappingContentAdapter;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SectionContentAdapter;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

public class FileBrowserContentAdapter extends BaseCursorWrappingContentAdapter<MultiColumnContentId> {

	private static ExecutorService sRemoteExecutor = null;

	/**
	 * Every adapter shares the single CachedExecutorService instance, which getExecutor hands to
	 * the base class and which loadData uses for its background requery.
	 */
	private static synchronized ExecutorService getRemoteExecutor() {
		return CachedExecutorService.getInstance();
	}
	
	private long mDeviceId;
	private String mDirectoryId;
	private String[] mProjection;
	/**
	 * Passed unchanged as the sortOrder argument of the query; it is kept when setSort receives
	 * null.
	 */
	private String mSortType = "last_modified DESC";
	private ContentResolver mContentResolver;
	private Uri mNotificationUri = null;
	private ContentObserver mNotificationObserver = null;
	private boolean mNotificationUriRegistered = false;
	/**
	 * When true, openCursor narrows the query to the one row whose document_id matches
	 * mSingleSelectedId, so a single selected id must be set before loading.
	 */
	private boolean mPlayerSingleAdapter = false;
	/**
	 * Index of the first row whose mime type is not a directory. With rows dir, dir, file, file it
	 * is 2; if every row is a directory, or the mime_type column is missing, it equals the row
	 * count.
	 */
	private int mFirstFilePos = 0;
	
	public FileBrowserContentAdapter() {
		super();
		// don't support section content adapter for now
		super.setSectionContentAdapter(null);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. An empty URI string turns back
	 * into a null mNotificationUri. mContentResolver is not stored, so initContext must run before
	 * any query or observer registration.
	 */
	private FileBrowserContentAdapter(Parcel parcel) {
		super(parcel);
		
		mDeviceId = parcel.readLong();
		mDirectoryId = parcel.readString();
		mProjection = parcel.createStringArray();
		mSortType = parcel.readString();
		String uriStr = parcel.readString();
		if (StringUtils.isNotEmpty(uriStr)) {
			mNotificationUri = Uri.parse(uriStr);
		}
	}

	@Override
	public void setSectionContentAdapter(SectionContentAdapter<?> sectionContentAdapter) {
		// Not supported for now
	}
	
	public int getFirstFilePos()
	{
		return mFirstFilePos;
	}
	
	public void setPlayerSingleAdapter(boolean b)
	{
		mPlayerSingleAdapter = b;
	}

	@Override
	protected ExecutorService getExecutor() {
		return FileBrowserContentAdapter.getRemoteExecutor();
	}
	
	/**
	 * Always returns true, even if nothing changed; each setter's own change flag is discarded.
	 */
	public boolean setQueryInfo(long deviceId, String directoryId, String[] projection, String sortType) {
		setDeviceId(deviceId);
		setDirectoryId(directoryId);
		setProjection(projection);
		setSort(sortType);
		return true;
	}

	public boolean setDeviceId(long deviceId) 
	{
		boolean didChange = false;
		if (deviceId != mDeviceId)
		{
			didChange = true;
		}
		
		if (didChange)
		{
			mDeviceId = deviceId;
		}
		
		return didChange;
	}
	
	@Override
	public void setRowMultiSelected(int id, boolean multiSelected)
	{
		// Rows below mFirstFilePos are directory rows, so a request to select one is turned into a
		// deselect.
		super.setRowMultiSelected(id, id < mFirstFilePos ? false : multiSelected);
	}	

	@Override
	public void setAllRowsMultiSelected(boolean isInverted)
	{
		super.setAllRowsMultiSelected(isInverted);
		// In inverse mode, each directory row is deselected one by one. isAllSelected in inverse
		// mode then expects exactly mFirstFilePos entries, for example 3 when there are 3
		// directories.
		if (mIsInverseSelection)
		{
			for (int i = 0; i < mFirstFilePos; ++i)
			{
				setRowMultiSelected(i, false);
			}
		}
	}
	
	@Override
	public void setIsEditing(boolean isEditing) {
		super.setIsEditing(isEditing);
	}

	public boolean setDirectoryId(String directoryId) {
		boolean didChange = false;
		// StringUtils.equals is null-safe: two nulls count as unchanged, and a null compared with
		// any value counts as a change.
		if (!StringUtils.equals(directoryId, mDirectoryId)) {
			didChange = true;
		}
		if (didChange) {
			mDirectoryId = directoryId;
		}

		return didChange;
	}

	public boolean setProjection(String[] projection) {
		boolean didChange = false;
		// Arrays.equals compares element by element and treats two null arrays as equal.
		if (!Arrays.equals(projection, mProjection)) {
			didChange = true;
		}

		if (didChange) {
			// The caller's array is cloned, so editing that array later does not change the stored
			// projection.
			mProjection = projection != null ? projection.clone() : projection;
		}

		return didChange;
	}

	public long getDeviceId() {
		return mDeviceId;
	}

	public String[] getProjection() {
		return mProjection;
	}

	public String getDirectoryId() {
		return mDirectoryId;
	}

	public String getSort() {
		return mSortType;
	}

	public boolean setSort(String sort) {
		boolean didChange;
		// A null sort is ignored and the previous sort order stays in effect.
		if (sort == null) 
		{
			didChange = false;
		}
		else if (!sort.equals(mSortType)) 
		{
			didChange = true;
			mSortType = sort;
		}
		else
		{
			didChange = false;
		}
		return didChange;
	}

	@Override
	public void initContext(Context context) {
		super.initContext(context);
		// The resolver must be set before openCursor can query and before the observer can be
		// registered. If a URI was restored from a parcel, registration happens right here.
		mContentResolver = context.getContentResolver();
		
		registerNotificationUri();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeLong(mDeviceId);
		parcel.writeString(mDirectoryId);
		parcel.writeStringArray(mProjection);
		parcel.writeString(mSortType);
		// Null is written as an empty string, which the parcel constructor maps back to null.
		if ( mNotificationUri == null ) {
			parcel.writeString("" );
		} else {
			parcel.writeString( mNotificationUri.toString() );
		}
		
	}

	public static final Parcelable.Creator<FileBrowserContentAdapter> CREATOR = new Parcelable.Creator<FileBrowserContentAdapter>() {
		@Override
		public FileBrowserContentAdapter createFromParcel(Parcel in) {
			return new FileBrowserContentAdapter(in);
		}

		@Override
		public FileBrowserContentAdapter[] newArray(int size) {
			return new FileBrowserContentAdapter[size];
		}
	};

	@Override
	public synchronized void destroy() {
		super.destroy();
		
		// Removes the observer registered by this adapter so it no longer gets change callbacks
		// after destruction.
		unregisterNotificationUri();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public ContentAdapter<MultiColumnContentId> createFilteredAdapter(boolean singleSelected) {
		// The new adapter gets the same query info. Ids are copied with copyId, so the two
		// adapters share no id objects. No context is set on the copy, so it cannot query until
		// initContext is called.
		final FileBrowserContentAdapter result = new FileBrowserContentAdapter();
		result.setQueryInfo(mDeviceId, mDirectoryId, mProjection, mSortType);
		
		if (mSingleSelectedId != null) {
			result.mSingleSelectedId = copyId(mSingleSelectedId);
		}
		
		// Multi-selections and the inverse flag are copied only while editing; otherwise just the
		// single selection carries over.
		if (isEditing()) {
			result.mIsInverseSelection = mIsInverseSelection;
			for (MultiColumnContentId id : mMultiSelections) {
				result.mMultiSelections.add(copyId(id));
			}
	
			result.mIsEditing = true;
		}

		return result;
	}

	@Override
	public MultiColumnContentId instantiateId() {
		
		MultiColumnContentId id = new MultiColumnContentId("document_id", 3);

		return id;
	}
	@Override
	public CloudGatewayMediaSet createMediaSet() {
		// While editing, every multi-selected media id is collected; otherwise only the single
		// selection is used. With neither, the array stays null. The inverse flag is passed
		// negated as the fourth argument.
		String[] fileSelections = null;
		if (isEditing()) {
			
			fileSelections = new String[mMultiSelections.size()];
			int i = 0;
			for (MultiColumnContentId id : mMultiSelections) {
				fileSelections[i++] = id.getMediaId().toString();
			}
		} else if (mSingleSelectedId != null) {
			fileSelections = new String[] {mSingleSelectedId.getMediaId().toString()};
		}
			
		CloudGatewayMediaSet ms = CloudGatewayMediaSet.createFromFileBrowserIds(mDeviceId, mDirectoryId, fileSelections, !mIsInverseSelection, mSortType );
		
		return ms;
	}
	
	public CloudGatewayMediaSet createMediaSet( CloudGatewayMediaSet ms ) {
		return ms;
	}
	
	public String getCursorBundleInfo( String strField )
	{
		// Returns an empty string when there is no cursor or no extras. If the extras lack the
		// key, Bundle.getString returns null.
		String strInfo = "";
		if ( mCursor != null ) {
			Bundle bm = mCursor.getExtras();
			if ( bm != null ) {
				strInfo = bm.getString( strField );
			}
		}
		return strInfo;
	}
	@Override
	protected void finishDataLoad(Object loadContextObj) {
		// Any exception from the base load is logged and swallowed, so the directory-id fallback
		// below still runs.
		try {
			super.finishDataLoad(loadContextObj);
		} catch ( Exception e) {
			Log.e("FBC", "super.finishDataLoad Err : " + e );
		}
		
		// DocumentID를 bundle 을 통해 본다.
		if ( StringUtils.isEmpty(mDirectoryId)) {
			// When the default list was queried without a directory id, the id comes from the
			// cursor extras. Later media sets and parcels then name a concrete directory.
			mDirectoryId = getCursorBundleInfo( "document_id" );
			Log.i("FBC", "finishDataLoad mDirectoryId=" + mDirectoryId );
		}
	}

	public void setNotificationUri(ContentResolver cr, Uri uri) {
		// ObjectUtils.equals is null-safe. The old registration is dropped before the URI is
		// swapped, and the same observer object is registered again for the new URI.
		if (!ObjectUtils.equals(uri, mNotificationUri)) {
			unregisterNotificationUri();
			mNotificationUri = uri;
			registerNotificationUri();
		}
	}
	
	public Uri getNotificationUri() {
		return mNotificationUri;
	}

	private void registerNotificationUri() {
		// The registered flag stops a second registration of the same observer. The observer is
		// created once, on mHandler, so onChange runs on that handler's thread.
		if (!mNotificationUriRegistered && mContentResolver != null && mNotificationUri != null) {
			if (mNotificationObserver == null) {
				mNotificationObserver = new ContentObserver(mHandler) {
					@Override
					public void onChange(boolean selfChange) {
						Log.i("FBC", "mNotificationObserver changed");
						notifyListenersDataSetChanged();
					}
				};
			}
			// true means notifyForDescendants, so changes to child URIs under the list URI also
			// notify listeners.
			mContentResolver.registerContentObserver(mNotificationUri, true, mNotificationObserver);
			mNotificationUriRegistered = true;
		}
		
	}
	
	private void unregisterNotificationUri() {
		// Does nothing unless an earlier registration succeeded, so calling it twice is harmless.
		if (mNotificationUriRegistered && mContentResolver != null && mNotificationObserver != null) {
			mContentResolver.unregisterContentObserver(mNotificationObserver);
			mNotificationUriRegistered = false;
		}
	}
	
	public void registerContentObserver(ContentObserver paramContentObserver) {
	}

	public void registerDataSetObserver(DataSetObserver paramDataSetObserver) {
	}

	public void setExtras(Bundle paramBundle) {
	}

	public void unregisterContentObserver(ContentObserver paramContentObserver) {
	}

	public void unregisterDataSetObserver(DataSetObserver paramDataSetObserver) {
	}

	@Override
	public void loadData() {
		
		// No load starts while editing, so the loaded rows and current selections stay as they
		// are.
		if (mIsEditing) {
			Log.d("shlee", "FileBrowserContentAdapter::: Now Editing, can't load. ");
			return;
		}
		
		Log.d("shlee", "FileBrowserContentAdapter::: loadData");
		
		if (isDestroyed()) {
			return;
		}
		
		super.loadData();
		
		// The token is taken on the calling thread before the task is queued, and that value is
		// what doRequery receives.
		final int loadToken = getAndIncrementLoadToken();
		
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				doRequery(true, loadToken);
			}
		});
	}

	@Override
	protected Cursor openCursor() {
		Cursor c = null;
		// A device id of 0 or below, or a missing resolver, skips the query and returns a null
		// cursor.
		if (mContentResolver != null && mDeviceId > 0) {
			final Uri contentUri;
			// With no directory id, the device's default list URI is used.
			if ( StringUtils.isNotEmpty(mDirectoryId))
			{
				contentUri = CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(mDeviceId, mDirectoryId);
			}
			else
			{
				contentUri = CloudGatewayMediaStore.FileBrowser.FileList2.getDefaultFileListUri(mDeviceId);
			}
			if ( !mPlayerSingleAdapter ) {
				c = mContentResolver.query(contentUri, mProjection, "bgcheck=1", null, mSortType);
			} else {
				String selection = "document_id = ? AND bgcheck=1";
				// The selected document id is the only argument bound to the placeholder.
				String[] fileSelections = new String[] {mSingleSelectedId.getMediaId().toString()};
				c = mContentResolver.query(contentUri, mProjection, selection, fileSelections, mSortType);
			}
			if ( c != null ) {
				// The cursor watches its own content URI, and the adapter adopts that URI as its
				// notification URI.
				c.setNotificationUri( mContentResolver, contentUri );
				mNotificationUri = contentUri;
				registerNotificationUri();
				
				// directories come first; find the position of the first file
				mFirstFilePos = c.getCount();
				int columnIndex = c.getColumnIndex("mime_type");
				
				if (columnIndex >= 0) {
					if (c.moveToFirst()) {
						int i = 0;
						do {
							String mimeType = c.getString( columnIndex );
							if ( !"vnd.android.document/directory".equals(mimeType)) {
								mFirstFilePos = i;
								break;
							}
							++i;
						} while (c.moveToNext());
					}
				}
				
			}
		}
		
		return c;
	}

	@Override
	protected MultiColumnContentId copyId(MultiColumnContentId id) {
		MultiColumnContentId newId = new MultiColumnContentId(id);
		return newId;
	}

	@Override
	public boolean isAllSelected() {
		boolean result = false;

		// Only counts while editing. Inverse mode is all-selected when the exception set holds
		// just the directories. Normal mode needs loaded data and a set the size of the file rows,
		// for example 7 for 10 rows with 3 directories.
		if (mIsEditing) {
			if (mIsInverseSelection) {
				result = mMultiSelections.size() == mFirstFilePos;
			} else {
				result = isDataLoaded() && mMultiSelections.size() == (getCount() - mFirstFilePos);
			}
		}

		return result;
	}
}
