/*
 * Supplies a multi-lane RecyclerView with items from a three-level table: lanes, then groups
 * within a lane, then sources within a group. loadDataSource runs in the background and holds the
 * ReentrantLock while it replaces the device-id list and the table, then reports back through
 * onLoaded. While the lock is held, lookups return the placeholder source. size() returns a count
 * that onLaneChanged computes from the loaded table for the visible lanes. Position 0 of every
 * lane is the main header, and later positions map into the table, either flattened across all
 * groups or, in duplication mode, into the first group only.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.laneview.FileFragmentView;
import application.com.bridatix.asp.ui.laneview.FileFragmentView_;
import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.ISourceHelper;
import application.com.bridatix.asp.ui.laneview.MainHeaderDecoration;
import application.com.bridatix.asp.ui.laneview.ParentResultItemView;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters.DuplicatedSourceGetter;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import uicommon.com.bridatix.asp.datamodel.IDevice;

@EBean
public class FileSourceHelper implements ISourceHelper {
    String TAG = "MainFile_FileSourceHelper";
	/**
	 * View-type codes stored in Source.type and returned by getItemViewType; the constructor gives
	 * the placeholder source TYPE_FILE_FRAGMENT, not TYPE_FAKE.
	 */
	public static final int TYPE_FAKE = 3;
	public static final int TYPE_FILE_FRAGMENT = 6;
	public static final int TYPE_HEADER = 4;
	public static final int TYPE_FILE_HEADER = 2;
	/**
	 * Grid column count; the span lookup gives position 0 this full width and every other item a
	 * single column.
	 */
	protected int mColumnSize = 1;
	protected int mLaneCount;

	ISourceGetter sourceGetter;
	/**
	 * Device ids indexed by lane number; replaced on each load and again whenever a file-fragment
	 * item is bound.
	 */
	protected ArrayList<Integer> mPreparedDeviceIdList = new ArrayList<Integer>();
	protected Source mainHeader = new Source();
	protected Source fakeSource = new Source();
	protected Context mContext;
	int header_height;
	private int mAllSize = 0;
	/**
	 * Indexed as [lane][group][item]; volatile so a table assigned on the background thread is
	 * seen by UI-thread readers.
	 */
	volatile List<List<List<Source>>> allSources;
	/**
	 * Held for the whole load; readers only test isLocked and never acquire it.
	 */
	ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Static, so one flag covers every instance; it picks the lookup strategy and the source of
	 * device ids during loading.
	 */
	private static boolean sIsDuplicationMode;

	/**
	 * The placeholder source built here is what every lookup returns when no table is loaded, the
	 * lock is held or the position is out of range.
	 */
	FileSourceHelper(Context context) {
		mContext = context;
		fakeSource.type = TYPE_FILE_FRAGMENT;
		mainHeader.type = TYPE_HEADER;
		header_height = context.getResources().getDimensionPixelOffset(R.dimen.main_header_height);
	}

	public static void setDuplicationMode(boolean bDuplicationMode) { sIsDuplicationMode = bDuplicationMode; }

	@Override
	public Source getSourceOf(int laneNumber, int position) {
		return sIsDuplicationMode ? getSourceOfDuplication(laneNumber, position) : getSourceOfLegacy(laneNumber, position);
	}

	/**
	 * Walks the lane's groups as one flat list after the header. Example: group sizes [3, 2] and
	 * position 5 become 4; the first group ends at 3, which is not past 4, and the second ends at
	 * 5 > 4, so the result is item 4 - 3 = 1 of the second group.
	 */
	private Source getSourceOfLegacy(int laneNumber, int position) {
		List<Source> sub_result = null;
		Source result = fakeSource;
		if (allSources != null && allSources.size() > laneNumber && !lock.isLocked()) {
			int sum = 0;
			int index = -1;
			if (position == 0) {
				result = this.mainHeader;
				return result;
			}

			position = position - 1;
			if (laneNumber < allSources.size()) {
				List<List<Source>> tmp = allSources.get(laneNumber);
				for (int i = 0; i < tmp.size(); i++) {
					int tmp_size = tmp.get(i).size();
					if ((sum + tmp_size) > position) {
						index = i;
						break;
					}
					sum = sum + tmp_size;
				}
				if (index < tmp.size() && index != -1) {
					sub_result = tmp.get(index);
				}
			}

			if (sub_result != null && sub_result.size() > (position - sum) && index != -1) {
				result = sub_result.get(position - sum);
			}
		}
		return result;
	}

	/**
	 * Only the lane's first group is read; position 1 maps to its item 0, and anything beyond it
	 * yields the placeholder.
	 */
	private Source getSourceOfDuplication(int laneNumber, int position) {
        Log.d("duplication", "lane : " + laneNumber + ", position : " + position);
		Source result = fakeSource;
		if (allSources != null && allSources.size() > laneNumber && !lock.isLocked()) {
			if (position == 0) {
				result = this.mainHeader;
				return result;
			}

			position -= 1;
			List<List<Source>> tmp = allSources.get(laneNumber);
			if (tmp.size() >= 1 && tmp.get(0).size() > position) {
				result = tmp.get(0).get(position);
			}
		}
		return result;
	}

	@Override
	public void setSourceGetter(ISourceGetter sourceGetter) {
		this.sourceGetter = sourceGetter;
	}

	/**
	 * The header item spans the full column count, so it always takes a whole row.
	 */
	@Override
	public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final int laneNumber) {
		return new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (position == 0) {
					return mColumnSize;
				}
				return 1;
			}
		};
	}

	@Override
	public int getDeviceId(int laneNumber) {
		// Lanes with no prepared id get -1.
		return mPreparedDeviceIdList.size() > laneNumber ? mPreparedDeviceIdList.get(laneNumber) : -1;
	}

	@Override
	public int size(int laneNumber) {
		return calculateMax(mAllSize);
	}

	/**
	 * Rounds the item count after the header up to a multiple of the column count, then adds the
	 * header back; 8 with 3 columns becomes 7, then 9, then 10. With one column the count is
	 * unchanged.
	 */
	private int calculateMax(int max) {
		max--;
		if (max % mColumnSize != 0) {
			return max + (mColumnSize - max % mColumnSize) + 1;
		}
		return max + 1;
	}

	@Override
	public int getLaneSize() {
		return allSources == null ? 0 : allSources.size();
	}
	@Background
	@Override
	public void loadDataSource(ArrayList<Integer> preparedDeviceList, final SourceLoadListener listener) {
		// A load requested while another holds the lock fails at once through the listener.
		if (lock.isLocked()) {
			listener.onFail();
			return;
		}
		lock.lock();
		try {
			// In duplication mode the getter must be a DuplicatedSourceGetter; otherwise the
			// caller's list object itself is kept, so the -9999 removal below also changes the
			// caller's list.
			if (sIsDuplicationMode) {
				mPreparedDeviceIdList.clear();
				mPreparedDeviceIdList.addAll(((DuplicatedSourceGetter) sourceGetter).getDeviceIdList());
			} else {
				mPreparedDeviceIdList = preparedDeviceList;
			}
			for (Iterator<Integer> iterator = mPreparedDeviceIdList.iterator(); iterator.hasNext(); ) {
				Integer id = iterator.next();
				if (id == -9999) {
					iterator.remove();
				}
			}
			// Gives the background thread a Looper if it has none before getAllSources runs on it.
			if(Looper.myLooper() == null){
                Looper.prepare();
            }

			List<List<List<Source>>> copySources = sourceGetter.getAllSources(preparedDeviceList);

			// A null table or listener keeps the previous table and calls no listener; the finally
			// block still releases the lock.
			if (copySources == null || listener == null) {
				return;
			}

			allSources = copySources;
			onLoaded(listener);
		} finally {
			lock.unlock();
		}
	}
	private void organizeFileFragment(List<List<List<Source>>> copySources) {
		
		for (int i = 0; i < copySources.size(); i++) {
			Source src = new Source();
			src.type = TYPE_FILE_HEADER;
			copySources.get(0).get(0).add(src);
		}
	}
	/**
	 * The generated subclass overrides this to post the call to the main looper.
	 */
	@UiThread
	protected void onLoaded(final SourceLoadListener listener) {
		listener.onLoaded(this);
	}

	/**
	 * Keeps the largest item total among the visible lanes plus one header slot; lanes of 5 and 7
	 * items give 8. Lanes past the end of the table are ignored.
	 */
	@Override
	public void onLaneChanged(int laneIndex, int laneCount) {
		mLaneCount = laneCount;
		int allSize = 0;
		for (int i = laneIndex; i < laneIndex + laneCount && i < allSources.size(); i++) {
			int tempSize = 0;
			for (int j = 0; j < allSources.get(i).size(); j++) {
				tempSize = tempSize + allSources.get(i).get(j).size();
			}
			if (allSize <= tempSize) {
				allSize = tempSize;
			}
		}
		mAllSize = allSize + 1;
	}

	/**
	 * Only the header and file-fragment types get a view here; viewType is the value
	 * getItemViewType returned.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		Log.d(TAG, "=========================== Item Create ===============================");
		Log.d(TAG, "onCreateViewHolder viewType: " + viewType);
		View view = null;

		if (viewType == TYPE_HEADER) {
			view = new View(mContext);
		} else if (viewType == TYPE_FAKE) {

		} else if (viewType == TYPE_FILE_HEADER) {

		} else if (viewType == TYPE_FILE_FRAGMENT) {
			FileFragmentView itemView = FileFragmentView_.build(mContext);
			view = itemView;
		}

		return new MyViewHolder(view);

	}

	private class MyViewHolder extends RecyclerView.ViewHolder {
		public MyViewHolder(View itemView) {
			super(itemView);
		}
	}

	public void setLaneCount(int size) {
		mLaneCount = size;
	}

	/**
	 * Position 0 is always bound as the header, whatever its source type is; the source's type is
	 * returned to the caller.
	 */
	@Override
	public int onBindViewHolder(RecyclerView.ViewHolder vh, int position, int laneNumber) {
		Source source = getSourceOf(laneNumber, position);
		int type = source.type;
		MyViewHolder holder = (MyViewHolder) vh;
		Log.d(TAG, "onBindViewHolder position: " + position + " laneNumber: " + laneNumber + " type: " + type);
		if (position == 0) {
			Log.d(TAG, "onBindViewHolder >>> " + "TYPE_FILE_HEADER" + ": id: " + source.deviceId);
			View mainHeader = holder.itemView;
			mainHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MainHeaderDecoration.getHeaderHeight()));

			HeaderInfo info = new HeaderInfo();
			mainHeader.setTag(info);
		} else if (type == TYPE_FILE_HEADER) {
			Log.d(TAG, "onBindViewHolder >>> " + "TYPE_SOURCE" + ": id: " + source.deviceId);
			ParentResultItemView v = (ParentResultItemView) holder.itemView;
			
			v.setBackgroundColor(Color.parseColor("#c0c0c0"));
		} else if (source.type == TYPE_FAKE) {
			Log.d(TAG, "onBindViewHolder >>> " + "TYPE_FAKE" + ": id: " + source.deviceId);
			ParentResultItemView v = (ParentResultItemView) holder.itemView;
			v.setBackground(null);
			v.bind(source, position, laneNumber, this, mLaneCount);
		} else if (type == TYPE_FILE_FRAGMENT) {
			Log.d(TAG, "onBindViewHolder >>> " + "TYPE_FILE_FRAGMENT" + ": id: " + source.deviceId);
			FileFragmentView view = (FileFragmentView) holder.itemView;
			if (mContext instanceof ContentsActivity) {
				Log.d(TAG, "onBindViewHolder setTransaction ");
				FragmentManager fm = ((ContentsActivity) mContext).getFragmentManager();
				view.setFragmentManager(fm);
			}

			// Rebuilds the id list from the data model's prepared devices, skipping -9999 the same
			// way loadDataSource does, so lane numbers index it in that order.
			ArrayList<Integer> preparedIds = new ArrayList<Integer>();
			ArrayList<IDevice> deviceList = DataModel.getAppInstance().getPreparedDeviceList();
			for (IDevice device : deviceList) {
				if (device.getId() != -9999) {
					preparedIds.add(device.getId());
				}
			}
			mPreparedDeviceIdList = preparedIds;

			Log.i("FSH", "deviceid=" + source.deviceId);

			// Falls back to 1 when the lane has no matching prepared id.
			int nDevID=1;
			try{
				if(laneNumber<preparedIds.size())nDevID=preparedIds.get(laneNumber);
			}catch(Exception e){
				e.printStackTrace();
			}

			Log.i("FSH", "re deviceid=" + nDevID);
			Log.d("MainFile", nDevID +" >> bind~~ : " + mLaneCount);
			view.bind(nDevID, mLaneCount);
		}
		Log.d(TAG, "=========================== Item binded ===============================");
		return source.type;
	}

	/**
	 * Position 0 reports TYPE_HEADER without a lookup, matching the header handling in
	 * onBindViewHolder.
	 */
	@Override
	public int getItemViewType(int laneNumber, int position) {
		Log.d(TAG, "getItemViewType num: " + laneNumber + "  pos: " + position);
		return position == 0 ? TYPE_HEADER : getSourceOf(laneNumber, position).type;
	}

	@Override
	public int getColumnSize() {
		return mColumnSize;
	}

	@Override
	public void setColumnSize(int columnSize) {
		mColumnSize = 1;
	}

	/**
	 * Time alignment is not offered, so the time-based lookups below return fixed zeros.
	 */
	@Override
	public boolean isSupportingTimeAlignment() {
		return false;
	}

	@Override
	public int getPositionOf(long time) {
		return 0;
	}

	@Override
	public long getNearestTimeOf(long time) {
		return 0;
	}

	@Override
	public ISourceGetter getOurGetter() {
		return sourceGetter;
	}

	@Override
	public int getRealPosition(Source source) {
		return 0;
	}
}
