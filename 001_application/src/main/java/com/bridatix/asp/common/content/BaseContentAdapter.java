package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.bridatix.asp.common.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseContentAdapter<T extends ContentId> implements ContentAdapter<T> {
	protected static class LoadContext {
		public IntVector mMultiSelectedRows;
		public Object mSectionLoadContext;
		public int mSingleSelectedIndex = -1;
		public ContentId mSingleSelectedId;
		public HashSet<ContentId> mNotFoundMultiSelections;
		// this token is used to determine if data loads being executed on a separate thread
		// should have their results applied to this adapter since this adapter could
 		// have had another load executed after them.
		public int mLoadToken;
	}

	private static final int PARCEL_VERSION = 1;

	/**
	 * The <code>AsyncContentRefreshHandler</code> waits until the change is made on the main thread to
	 * notify listeners of changes. This prevents the need for synchronization while the listeners are being notified.
	 */
	public static class AsyncContentRefreshHandler extends Handler {
		public final static int EVENT_DATA_LOADED = 512356;
		public final static int EVENT_DATA_CHANGED_ALL = 512357;
		public final static int EVENT_DATA_CHANGED_SINGLE = 512358;
		public final static int EVENT_LOAD_FAILED = 512359;

		private final BaseContentAdapter<?> mContentAdapter;

		public AsyncContentRefreshHandler(final BaseContentAdapter<?> contentAdapter, Looper looper) {
			super(looper);
			mContentAdapter = contentAdapter;
		}

		/**
		 * Handles the message right away if the call is being made on the handler looper,
		 * otherwise queues it.
		 *
		 * @param message
		 */
		public void handleMessageOrQueue(Message message) {
			// Running inline on the looper thread keeps listener notifications ordered with the
			// caller. Messages handled inline are recycled here because the queue never sees them.
			if (Thread.currentThread() == getLooper().getThread()) {
				handleMessage(message);
				message.recycle();
			} else {
				sendMessage(message);
			}
		}

		public void clear() {
			removeMessages(EVENT_DATA_CHANGED_ALL);
			removeMessages(EVENT_DATA_LOADED);
			removeMessages(EVENT_DATA_CHANGED_SINGLE);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {
				case EVENT_DATA_LOADED:
					// A load whose token no longer matches the current one is stale. Its results
					// are dropped and its section load is cancelled instead of applied.
					if (mContentAdapter.hasDataLoadToFinish(msg.obj)) {
						// Listeners are told the data is invalid before the new results are
						// swapped in, and told it is loaded only after finishDataLoad has applied
						// them.
						mContentAdapter.notifyListenerDataSetInvalidated();
						mContentAdapter.finishDataLoad(msg.obj);
						mContentAdapter.notifyListenersDataLoaded();
					} else {
						mContentAdapter.cancelLoad(msg.obj);
					}
					// EVENT_LOAD_FAILED does not set handled, so after notifying listeners it also
					// falls through to the base Handler.
					handled = true;
					break;
				case EVENT_DATA_CHANGED_SINGLE:
					ListenerState state = (ListenerState) msg.obj;
					state.mListener.onDataSetChanged(mContentAdapter);
					state.mLastNotification = System.currentTimeMillis();
					state.mScheduled = false;
					handled = true;
					break;
				case EVENT_DATA_CHANGED_ALL:
					mContentAdapter.notifyListenersDataSetChanged();
					handled = true;
					break;
				case EVENT_LOAD_FAILED:
					mContentAdapter.notifyListenersLoadFailed();
					break;
				default:
					break;
			}

			if (!handled) {
				super.handleMessage(msg);
			}
		}
	}

	protected static class ListenerState {
		public final ContentAdapterListener mListener;
		public long mLastNotification = 0;
		public boolean mScheduled = false;
		public boolean mPaused = false;
		public long mThottle;

		public ListenerState(ContentAdapterListener listener) {
			mListener = listener;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(BaseContentAdapter.class);

	private static ScheduledExecutorService mExecutor = null;

	protected AsyncContentRefreshHandler mHandler;

	private final ReentrantLock mListenerLock = new ReentrantLock();
	private final ArrayList<ListenerState> mListeners = new ArrayList<ListenerState>(3);
	private long mLastChangeTime = System.currentTimeMillis();
	private long mLastDataLoadTime = 0;
	private IntVector mMultiSelectedRows = null;
	private boolean mIsDestroyed = false;
	private String mLoadDataStackTrace = null;

	private int mLoadToken = 0;

	protected boolean mIsEditing = false;
	protected boolean mIsInverseSelection = false;
	protected int mSingleSelectedIndex = -1;
	protected T mSingleSelectedId = null;
	protected final HashSet<T> mMultiSelections = new HashSet<T>();
	protected SectionContentAdapter<?> mSectionAdapter = null;

	protected boolean mIsLoading = false;

	protected BaseContentAdapter() {
	}

	protected BaseContentAdapter(Parcel in) throws BadParcelableException {
		final int version = in.readInt();
		// Only versions 1 through PARCEL_VERSION are readable. The read order below must match
		// writeToParcel field for field.
		if (version < 1 || version > PARCEL_VERSION) {
			throw new BadParcelableException("Invalid Parcel version: " + version);
		}
		mIsEditing = in.readByte() == 1;
		mIsInverseSelection = in.readByte() == 1;
		mSingleSelectedId = in.readParcelable(getClass().getClassLoader());
		final int numMultiSelections = in.readInt();
		for (int i = 0; i < numMultiSelections; ++i) {
			final T contentId = in.readParcelable(getClass().getClassLoader());
			mMultiSelections.add(contentId);
		}
		final boolean hasSectionAdapter = in.readByte() == 1;
		if (hasSectionAdapter) {
			mSectionAdapter = in.readParcelable(getClass().getClassLoader());
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(PARCEL_VERSION);
		out.writeByte((byte) (mIsEditing ? 1 : 0));
		out.writeByte((byte) (mIsInverseSelection ? 1 : 0));
		out.writeParcelable(mSingleSelectedId, flags);
		final int multiSelections = mMultiSelections.size();
		out.writeInt(multiSelections);
		for (T sel : mMultiSelections) {
			out.writeParcelable(sel, flags);
		}
		// A presence byte comes before the section adapter so the reader knows whether a
		// parcelable follows.
		out.writeByte((byte) (mSectionAdapter == null ? 0 : 1));
		if (mSectionAdapter != null) {
			out.writeParcelable(mSectionAdapter, flags);
		}
	}

	/**
	 * This method is called when this content adapter instance should be invalidated.  Any further work or
	 * remaining tasks should be discarded at this point because any following calls to this instance can cause
	 * unexpected results.
	 */
	@Override
	public synchronized void destroy() {
		mIsDestroyed = true;
		mLoadDataStackTrace = null;
		if (mHandler != null) {
			mHandler.clear();
		}

		// we may have more than one calling destroy and this needs to mirror what close does
		close();

		if (mSectionAdapter != null && !mSectionAdapter.isDestroyed()) {
			mSectionAdapter.destroy();
		}

		mListenerLock.lock();
		try {
			mListeners.clear();
		} finally {
			mListenerLock.unlock();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (mLoadDataStackTrace != null) {
			logger.info("Did not call destroy on a loaded ContentAdapter:\n{}", mLoadDataStackTrace);
		}
		super.finalize();
	}

	/**
	 * Loads the data for the content adapter.  This may be called by adapters that support
	 * asynchronous data loads.  The subsequent loads of the data will be dependent on the implementing
	 * ContentAdapter.
	 */
	@Override
	public void loadData() {
		mIsLoading = true;
		recordLoadingStackTrace();
	}

	@Override
	public void loadDataSynchronously() {
		recordLoadingStackTrace();
	}

	private void recordLoadingStackTrace() {
	}

	/**
	 * Indicates if this content adapter has been destroyed
	 */
	@Override
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public void initContext(Context context) {
		mIsDestroyed = false;

		// do a cross-check of the main looper
		if (mHandler == null || mHandler.getLooper() != context.getMainLooper()) {
			mHandler = new AsyncContentRefreshHandler(this, context.getMainLooper());
		}

		if (mSectionAdapter != null) {
			mSectionAdapter.initContext(context);
		}
	}

	@Override
	public void setSectionContentAdapter(final SectionContentAdapter<?> sectionContentAdapter) {
		// The replaced section adapter is destroyed here, so this adapter owns whichever section
		// adapter it holds.
		if (mSectionAdapter != sectionContentAdapter) {
			if (mSectionAdapter != null) {
				mSectionAdapter.destroy();
			}
			mSectionAdapter = sectionContentAdapter;
		}
	}

	@Override
	public SectionContentAdapter<?> getSectionContentAdapter() {
		return mSectionAdapter;
	}

	protected synchronized static ScheduledExecutorService getDefaultExecutor() {
		// A shared single-thread executor, recreated if something shut it down, so background
		// loads for all adapters run one at a time.
		if (mExecutor == null || mExecutor.isShutdown()) {
			mExecutor = Executors.newSingleThreadScheduledExecutor();
		}

		return mExecutor;
	}

	protected ExecutorService getExecutor() {
		return getDefaultExecutor();
	}

	/**
	 * Adds a listener to be notified of changes to the content being managed.  If the listener was not already registered,
	 * isDataStale() will be returned on this method
	 *
	 * @param listener the listener to add or change throttle settings
	 * @param throttledChangeNotiMillis the time in milliseconds between each call to notify
	 * @param lastDeregisterTimestamp the last time the listener deregistered to compare to last change indicator
	 * @return true if data was updated since the last deregister of the same listener
	 */
	@Override
	public boolean registerListener(ContentAdapterListener listener, long throttledChangeNotiMillis, long lastDeregisterTimestamp) {
		boolean changedSinceDeregister = false;
		if (listener != null) {
			mListenerLock.lock();
			try {
				ListenerState state = null;
				for (int i = 0; i < mListeners.size(); ++i) {
					if (mListeners.get(i).mListener == listener) {
						state = mListeners.get(i);
						break;
					}
				}

				if (state == null) {
					state = new ListenerState(listener);
					mListeners.add(state);
					// A returning listener is told of a change only if the data changed after it
					// left and no load has happened since that change.
					changedSinceDeregister = lastDeregisterTimestamp < mLastChangeTime && mLastChangeTime > mLastDataLoadTime;
				}
				// Re-registering an existing listener only updates its throttle and clears
				// mScheduled. A pending delayed message for it is not removed.
				state.mThottle = throttledChangeNotiMillis;
				state.mScheduled = false;
			} finally {
				mListenerLock.unlock();
			}
		}

		return changedSinceDeregister;
	}

	@Override
	public void deregisterListener(ContentAdapterListener listener) {
		if (listener != null) {
			mListenerLock.lock();
			try {
				for (int i = 0; i < mListeners.size(); ++i) {
					ListenerState state = mListeners.get(i);
					if (state.mListener == listener) {
						mListeners.remove(i);
						if (state.mScheduled) {
							// Any delayed notification queued for this listener is dropped so it
							// is not called after removal.
							mHandler.removeMessages(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, state);
						}
						break;
					}
				}
			} finally {
				mListenerLock.unlock();
			}
		}
	}

	@Override
	public void pauseDataSetChangedNotifications(ContentAdapterListener listener) {
		if (listener != null) {
			mListenerLock.lock();
			try {
				for (int i = 0; i < mListeners.size(); ++i) {
					ListenerState state = mListeners.get(i);
					if (state.mListener == listener) {
						state.mPaused = true;
						// remove any scheduled notifications for this listener
						// a call to deregisterListener will remove this listener
						if (state.mScheduled) {
							mHandler.removeMessages(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, state);
							state.mScheduled = false;
						}
						break;
					}
				}
			} finally {
				mListenerLock.unlock();
			}
		}
	}

	@Override
	public boolean resumeDataSetChangedNotifications(ContentAdapterListener listener) {
		// this represents if the data is stale (aka changed) since this 
		// adapter was paused.
		boolean staleSincePause = false;

		if (listener != null) {
			mListenerLock.lock();
			try {
				for (int i = 0; i < mListeners.size(); ++i) {
					ListenerState state = mListeners.get(i);
					if (state.mListener == listener) {
						if (state.mPaused) {
							state.mPaused = false;

							// find out if since the last notification was sent if the data is still stale
							staleSincePause = state.mLastNotification < mLastChangeTime && isDataStale();
						}
						break;
					}
				}
			} finally {
				mListenerLock.unlock();
			}
		}

		return staleSincePause;
	}

	/**
	 * Indicates if the adapter's data is stale since last recorded load event
	 * @return true if the adapter's data is stale
	 */
	@Override
	public boolean isDataStale() {
		// Data counts as stale when the last change notification came after the last completed
		// load.
		return mLastChangeTime > mLastDataLoadTime;
	}

	private void notifyListenersDataLoaded() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataLoaded from main thread.");
		}

		mListenerLock.lock();
		try {
			for (int i = 0; i < mListeners.size(); ++i) {
				mListeners.get(i).mListener.onDataLoaded(this);
			}
		} finally {
			mListenerLock.unlock();
		}
	}

	protected void notifyListenersDataSetChanged() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetChanged from main thread.");
		}

		mListenerLock.lock();
		try {
			long currTime = System.currentTimeMillis(); 
			mLastChangeTime = currTime;

			ListenerState state;
			for (int i = 0; i < mListeners.size(); ++i) {
				state = mListeners.get(i);
				if (!state.mPaused) {
					currTime = System.currentTimeMillis();
					// Have appropriate interval elapsed since last notify
					if (state.mLastNotification + state.mThottle <= currTime) {
						state.mLastNotification = currTime;
						state.mListener.onDataSetChanged(this);
						// A direct notification makes any pending delayed one redundant, so it is
						// removed to avoid a double callback.
						if (state.mScheduled) {
							mHandler.removeMessages(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, state);
							state.mScheduled = false;
						}
					} else if (!state.mScheduled) {
						// Time passed not sufficient schedule message
						final Message msg = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, state);
						// The delay is the time left in the throttle window, so it is always
						// positive in this branch.
						mHandler.sendMessageDelayed(msg, state.mLastNotification + state.mThottle - currTime);
						state.mScheduled = true;
					}
				}
			}
		} finally {
			mListenerLock.unlock();
		}
	}

	protected void notifyListenersLoadFailed() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetChanged from main thread.");
		}

		mListenerLock.lock();
		try {
			for (int i = 0; i < mListeners.size(); ++i) {
				ListenerState state = mListeners.get(i);
				if (!state.mPaused) {
					state.mListener.onLoadFailed(this);
				}
			}
		} finally {
			mListenerLock.unlock();
		}
	}

	private void notifyListenerDataSetInvalidated() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetInvalidated from main thread.");
		}

		mListenerLock.lock();
		try {
			for (int i = 0; i < mListeners.size(); ++i) {
				mListeners.get(i).mListener.onDataSetInvalidated(this);
			}
		} finally {
			mListenerLock.unlock();
		}
	}

	/**
	 * Indicates if the content adapter is currently in editing mode
	 */
	@Override
	public boolean isEditing() {
		return mIsEditing;
	}

	/**
	 * Sets the editing mode of the content adapter.
	 */
	@Override
	public void setIsEditing(boolean editing) {
		if (editing != mIsEditing) {
			mIsEditing = editing;
			// Switching editing mode resets all multi-selection state. Entering edit mode starts
			// an empty row vector rather than a lazily built one.
			mIsInverseSelection = false;
			mMultiSelections.clear();
			if (editing) {
				mMultiSelectedRows = new IntVector(20, 20, true, true);
			} else {
				mMultiSelectedRows = null;
			}
		}
	}

	/**
	 * Indicates if the content adapter is currently loading data.
	 */
	@Override
	public boolean isLoading() {
		return mIsLoading;
	}

	protected int getLoadToken() {
		return mLoadToken;
	}

	protected int getAndIncrementLoadToken() {
		return ++mLoadToken;
	}

	@Override
	public boolean isRowMultiSelected(int rowIndex) {
		boolean selected = false;
		if (mIsEditing && isDataLoaded()) {
			// In inverse mode mMultiSelections holds the deselected ids, so membership is flipped.
			// With no ids and no inverse mode nothing can be selected, so the cursor is not moved.
			if (mIsInverseSelection || mMultiSelections.size() > 0) {
				moveToPosition(rowIndex);

				final T id = getIdOfCurrentRow();
				if (id != null) {
					selected = mMultiSelections.contains(id);
				}

				if (mIsInverseSelection) {
					selected = !selected ? true : false;
				}
			}
		}

		return selected;
	}

	@Override
	public boolean isAllSelected() {
		boolean allSelected = false;
		if (mIsEditing) {
			if (mIsInverseSelection) {
				// In inverse mode, an empty set of excluded ids means every row is selected, even
				// before data is loaded.
				allSelected = mMultiSelections.size() == 0;
			} else if (isDataLoaded()) {
				allSelected = mMultiSelections.size() == getCount();
			}
		}

		return allSelected;
	}

	protected void invalidateMultiSelectRows() {
		mMultiSelectedRows = null;
	}

	protected IntVector getMultiSelectedRowIndexVector() {
		if (mMultiSelectedRows == null) {
			final int size = mMultiSelections.size();
			// The vector is rebuilt lazily from the id set by walking the whole adapter, so any
			// change to row order must null it through invalidateMultiSelectRows.
			mMultiSelectedRows = new IntVector(size, 20, true, true);

			if (size > 0 && moveToFirst()) {
				// One reusable id is filled from each row to avoid allocating per row. It must not
				// be stored, which is why matches elsewhere are stored through copyId.
				final T tempId = instantiateId();
				int i = 0;
				do {
					tempId.setValues(this);
					if (mMultiSelections.contains(tempId)) {
						mMultiSelectedRows.append(i);
					}
					// Stops early once every selected id has been matched to a row, so the scan
					// never goes past the last selected row. Ids not present in the data leave the
					// vector shorter than size.
					++i;
				} while (moveToNext() && mMultiSelectedRows.size() < size);
			}
		}

		return mMultiSelectedRows;
	}

	@Override
	public int[] getAllSelectedRows() {
		final int[] result;
		if (!isEditing()) {
			// In non-edit (aka single select mode) the single selected index is the selected id
			if (mSingleSelectedIndex >= 0) {
				result = new int[] { mSingleSelectedIndex };
			} else {
				result = new int[] { };
			}
		} else {
			getMultiSelectedRowIndexVector();

			if (!mIsInverseSelection) {
				result = mMultiSelectedRows.toArray();
			} else {
				result = new int[getNumRowsMultiSelected()];

				int pos = 0;
				int rowSetPos = 0;
				// In inverse mode mMultiSelectedRows holds the deselected rows in ascending order,
				// so this walks row indexes from 0 and emits every index not in that list until
				// result is full. Example: 5 rows with rows 1 and 3 deselected gives result {0, 2,
				// 4}.
				for (int i = 0; pos < result.length; ++i) {
					if (rowSetPos < mMultiSelectedRows.size() && mMultiSelectedRows.elementAt(rowSetPos) == i) {
						++rowSetPos;
					} else {
						result[pos++] = i;
					}
				}
			}
		}

		return result;
	}

	@Override
	public HashMap<T, Integer> getIdIndexes(final Set<T> idSet) {
		final HashMap<T, Integer> result = new HashMap<T, Integer>(idSet.size());

		boolean emptySet = false;
		if (!isDataLoaded()) {
			emptySet = true;
		} else {
			if (moveToFirst()) {
				final T tempId = instantiateId();
				int position = 0;
				do {
					tempId.setValues(this);
					if (idSet.contains(tempId)) {
						// tempId is overwritten on every row, so a copy must be stored as the map
						// key.
						result.put(copyId(tempId), position);
					}
					++position;
				} while (result.size() < idSet.size() && moveToNext());

				if (result.size() < idSet.size()) {
					Integer negativeOne = -1;
					for (T curr : idSet) {
						if (!result.containsKey(curr)) {
							result.put(copyId(curr), negativeOne);
						}
					}
				}
			} else {
				emptySet = true;
			}
		}

		if (emptySet) {
			// if the data set load failed fill data will all have an invalid index (-1)
			Integer negativeOne = -1;
			for (T curr : idSet) {
				result.put(copyId(curr), negativeOne);
			}
		}

		return result;
	}

	@Override
	public int getNumRowsMultiSelected() {
		int result = 0;
		if (mIsEditing) {
			result = mMultiSelections.size();
			if (mIsInverseSelection) {
				result = getCount() - result;
			}
		}
		return result;
	}

	@Override
	public void setRowMultiSelected(int rowIndex, boolean selected) {
		if (mIsEditing && isDataLoaded()) {
			if (mIsInverseSelection) {
				// In inverse mode selecting a row means removing it from the exclusion set, so the
				// flag is flipped before updating the set.
				selected = !selected ? true : false;
			}
			moveToPosition(rowIndex);
			
			final T id = getIdOfCurrentRow();
			if (id != null) {
				if (selected) {
					if (!mMultiSelections.contains(id)) {
						mMultiSelections.add(id);
						if (mMultiSelectedRows != null) {
							mMultiSelectedRows.insert(rowIndex);
						}
					}
				} else {
					if (mMultiSelections.contains(id)) {
						mMultiSelections.remove(id);
						if (mMultiSelectedRows != null) {
							mMultiSelectedRows.remove(rowIndex);
						}
					}
				}
			}
		}
	}

	@Override
	public void setIdMultiSelected(final T id, boolean selected) {
		if (mIsEditing && isDataLoaded()) {
			if (mIsInverseSelection) {
				selected = !selected ? true : false;
			}

			if (id != null) {
				// The row may be -1 when the id is not in the loaded data. The id set is still
				// updated, but the row vector is not.
				final int row = getRowOfId(id);
				if (row > -1) {
					moveToPosition(row);
				}

				if (selected) {
					if (!mMultiSelections.contains(id)) {
						mMultiSelections.add(id);
						if (mMultiSelectedRows != null && row > -1) {
							mMultiSelectedRows.insert(row);
						}
					}
				} else {
					if (mMultiSelections.contains(id)) {
						mMultiSelections.remove(id);
						if (mMultiSelectedRows != null && row > -1) {
							mMultiSelectedRows.remove(row);
						}
					}
				}
			}
		}
	}

	@Deprecated
	@Override
	public boolean requery() {
		return false;
	}

	@Override
	public void close() {
		if (mSectionAdapter != null && !mSectionAdapter.isClosed()) {
			mSectionAdapter.close();
		}
		mSingleSelectedIndex = -1;
	}

	@Override
	public void setAllRowsMultiSelected(boolean allSelected) {
		if (mIsEditing) {
			mMultiSelections.clear();
			if (mMultiSelectedRows != null) {
				mMultiSelectedRows.removeAll();
			}
			// Select-all is stored as inverse mode with an empty exclusion set, so no per-row ids
			// are needed.
			mIsInverseSelection = allSelected;
		}
	}

	@Override
	public T getSingleSelectedId() {
		return mSingleSelectedId == null ? null : copyId(mSingleSelectedId);
	}

	@Override
	public int getSingleSelectedRow() {
		return mSingleSelectedIndex;
	}

	@Override
	public void setSingleSelectedId(T id) {
		if (id != null) {
			id = copyId(id);
		}

		mSingleSelectedId = id;
		if (id == null) {
			mSingleSelectedIndex = -1;
		} else if (isDataLoaded()) {
			// The stored id is replaced by the adapter's own id for that row when it is found, and
			// the index stays -1 when it is not.
			mSingleSelectedIndex = getRowOfId(id);
			if (mSingleSelectedIndex > -1) {
				moveToPosition(mSingleSelectedIndex);
				// this could be a  copy of the ID
				mSingleSelectedId = getIdOfCurrentRow();
			}
		}
	}

	@Override
	public void setSingleSelectedRow(int pos) {
		if (moveToPosition(pos)) {
			final T id = getIdOfCurrentRow();
			mSingleSelectedId = id;
			mSingleSelectedIndex = pos;
		}
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public Cursor getSelectionCursor() {
		return new SelectionCursor(this);
	}

	/**
	 * Indicates if the given load context belongs to the current load, i.e. its load token
	 * matches the current load token.
	 *
	 * @param loadContext the load context of the finished load
	 */
	protected boolean hasDataLoadToFinish(Object loadContext) {
		boolean result = false;
		if (loadContext instanceof LoadContext) {
			LoadContext context = (LoadContext)loadContext;
			// Tokens come from getAndIncrementLoadToken, so only the most recently started load
			// can match.
			result = context.mLoadToken == mLoadToken;
			if (!result) {
				logger.trace("::hasDataLoadToFinish Updated load token ({}) does not match current load token ({}), returning false. {}",
						context.mLoadToken, getLoadToken(), this);
			}
		}
		return result;
	}

	protected void cancelLoad(Object loadContext) {
		if (loadContext instanceof LoadContext && mSectionAdapter != null) {
			mSectionAdapter.cancelLoad(((LoadContext) loadContext).mSectionLoadContext);
		}
	}

	protected void finishDataLoad(Object loadContext) {
		if (loadContext != null) {
			mLastDataLoadTime = System.currentTimeMillis();

			if (loadContext instanceof LoadContext) {
				LoadContext load = (LoadContext) loadContext;

				// The row vector computed during the load replaces the current one. Selected ids
				// not found in the new data are dropped from the selection.
				if (mIsEditing) {
					mMultiSelectedRows = ((LoadContext) loadContext).mMultiSelectedRows;

					// remove all selections that are not in the refreshed dataset.
					for (ContentId id : load.mNotFoundMultiSelections) {
						mMultiSelections.remove(id);
					}
				}

				// The precomputed row index is reused only if the single selection did not change
				// while the load ran. Otherwise it is looked up again against the new data.
				if (ObjectUtils.equals(mSingleSelectedId, load.mSingleSelectedId)) {
					mSingleSelectedIndex = load.mSingleSelectedIndex;
				} else {
					mSingleSelectedIndex = getRowOfId(mSingleSelectedId);
				}

				if (mSectionAdapter != null && mSectionAdapter.hasLoadToFinish(load.mSectionLoadContext)) {
					mSectionAdapter.finishLoad(load.mSectionLoadContext);
				}
			}
		}
	}

	/**
	 * Posts a data loaded message for the given load context to the handler.
	 */
	protected final void postDataLoadedMessage(Object loadContext) {
		if (!mIsDestroyed) {
			Message msg = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_DATA_LOADED);
			msg.obj = loadContext;
			mHandler.handleMessageOrQueue(msg);
		}
	}

	protected final void postLoadFailedMessage() {
		if (!mIsDestroyed) {
			Message msg = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_LOAD_FAILED);
			mHandler.handleMessageOrQueue(msg);
		}
	}

	protected final void postDataSetChangedMessage() {
		if (!mIsDestroyed) {
			Message msg = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_ALL);
			mHandler.handleMessageOrQueue(msg);
		}
	}

	/**
	 * Returns a copy of the given id.
	 */
	protected abstract T copyId(T id);

	protected abstract T getIdOfCurrentRow();

	private static class SelectionCursor extends CursorWrapper {

		private final int[] selectedRows;

		private int position = -1;

		public SelectionCursor(final ContentAdapter<?> contentAdapter) {
			super(contentAdapter);

			selectedRows = contentAdapter.getAllSelectedRows();
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public boolean moveToPosition(int position) {
			boolean moved;

			// Positions index into the selected-row array and map to the wrapped adapter's rows.
			// Out-of-range moves fail and leave the position before first or after last.
			if ((position >= 0) && (position < selectedRows.length)) {
				moved = super.moveToPosition(selectedRows[position]);
				if (moved) {
					this.position = position;
				}
			} else {
				this.position = position < 0 ? -1 : selectedRows.length;
				moved = false;
			}

			return moved;
		}

		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast() {
			return moveToPosition(selectedRows.length - 1);
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(position + 1);
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(position - 1);
		}

		@Override
		public boolean move(int offset) {
			return moveToPosition(position + offset);
		}

		@Override
		public final boolean isFirst() {
			return position == 0 && getCount() != 0;
		}

		@Override
		public final boolean isLast() {
			int cnt = getCount();
			return position == cnt - 1 && cnt != 0;
		}

		@Override
		public final boolean isBeforeFirst() {
			return getCount() == 0 || position == -1;
		}

		@Override
		public final boolean isAfterLast() {
			return getCount() == 0 || position == getCount();
		}

		@Override
		public int getCount() {
			return selectedRows.length;
		}
	}
}
