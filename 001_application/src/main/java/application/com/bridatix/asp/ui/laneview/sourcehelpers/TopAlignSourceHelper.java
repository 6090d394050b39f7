/*
 * Supplies the grid contents for a multi-lane media view, where each lane shows one device's
 * images and videos as a RecyclerView grid under a header row. loadDataSource fills allSources on
 * a background thread, either from a media-store cursor or, in duplication mode, from a
 * DuplicatedSourceGetter plus per-group counts. onLaneChanged then derives the item count and the
 * position map for the visible lanes, and the adapter calls size, getSourceOf and
 * onBindViewHolder. While a load holds the lock, lookups return filler tiles, and a second load is
 * refused through listener.onFail.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView_;
import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.ISourceHelper;
import application.com.bridatix.asp.ui.laneview.MainHeaderDecoration;
import application.com.bridatix.asp.ui.laneview.ParentResultItemView;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.ui.laneview.SquareLayout;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters.DuplicatedSourceGetter;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class TopAlignSourceHelper implements ISourceHelper {

	/**
	 * One list per lane, each holding that lane's sources in display order; it is rebuilt by loads
	 * on a background thread and read from the UI thread.
	 */
	volatile List<List<Source>> allSources = new ArrayList<List<Source>>();
	/**
	 * Cache of sources keyed by media _id, reused and refreshed by getAllSources when a row
	 * reappears; nothing in this class clears it.
	 */
	HashMap<Integer, Source> sourceHashMap = new HashMap<Integer, Source>();
	ISourceGetter sourceGetter;
	int header_height;
	/**
	 * Tiles per grid row; the header at adapter position 0 spans all of them.
	 */
	protected int mColumnSize = 3;
	/**
	 * Device id shown by each lane, indexed by lane number.
	 */
	protected ArrayList<Integer> mPreparedDeviceIdList = new ArrayList<Integer>();
	protected Source mainHeader = new Source();

	protected Source fakeSource = new Source();
	protected Source noImageSource = new Source();
	/**
	 * Length of the longest visible lane, or in duplication mode the summed group slots plus one;
	 * set by onLaneChanged and padded to whole rows by size().
	 */
	private int mAllSize = 0;
	/**
	 * Held for the whole of loadDataSource; lookups check isLocked and serve fakeSource meanwhile.
	 */
	ReentrantLock lock = new ReentrantLock();
	protected Context mContext;
	/**
	 * Maps a Source.index to its adapter position within its lane, for the visible lanes only.
	 */
	private HashMap<Integer, Integer> mSourcePositionMap = new HashMap<Integer, Integer>();

	private boolean mIsDuplicationMode;
	/**
	 * Duplication mode: for each dup group, the largest number of items any device has in it,
	 * which is how many slots that group takes in every lane.
	 */
	private ArrayList<Integer> maxList = new ArrayList<Integer>();
	/**
	 * Duplication mode: per device, the length of each run of consecutive items sharing a dup_id.
	 */
	private ArrayList<ArrayList<Integer>> listOfList = new ArrayList<ArrayList<Integer>>();
	protected int mLaneCount;

	/**
	 * The type codes set here (4 header, 3 filler, 5 no-image) and 2 for real items in
	 * getAllSources are the values onCreateViewHolder and onBindViewHolder switch on.
	 */
	TopAlignSourceHelper(Context context) {
		mContext = context;
		noImageSource.type = 5;
		fakeSource.type = 3;
		mainHeader.type = 4;
		header_height = mContext.getResources().getDimensionPixelOffset(R.dimen.main_header_height);
	}

	@Override
	public Source getSourceOf(int laneNumber, int position) {

		return mIsDuplicationMode ?
				getSourceOfDuplication(laneNumber, position) :
				getSourceOfLegacy(laneNumber, position);
	}

	/**
	 * Position 0 is the header and position p maps to item p-1 of the lane, with fillers past its
	 * end; an empty lane is all fillers except one no-image tile near its middle.
	 */
	private Source getSourceOfLegacy(int laneNumber, int position) {
		Source src;
		if (allSources != null && allSources.size() > laneNumber && !lock.isLocked()) {
			if (position == 0) {
				src = mainHeader;
				Log.d("shlee_All", "header");
			} else {
				int tmpPos = position;
				tmpPos--;
				if (allSources.get(laneNumber).size() == 0) {
					src = fakeSource;
					Log.d("shlee_All", "laneNumber : " + laneNumber + "== 0");

					// With 3 columns, 3 lanes and nothing loaded, size gives 25, so TOTAL_SIZE is
					// 24, middleRow is 24/3/2 = 4 and middlePos is 4*3+1 = 13, placing the
					// no-image tile at adapter position 14.
					int TOTAL_SIZE = size(laneNumber) - 1;
					int cnt = 0;
					// Long empty lanes are cut into blocks of 45 slots (3 lanes) or 30 (2 lanes),
					// and cnt is the offset within a block, so the no-image tile repeats once per
					// block.
					if (mLaneCount == 3 && TOTAL_SIZE >= 45) {
						TOTAL_SIZE = 45;
						cnt = tmpPos % TOTAL_SIZE;
					} else if (mLaneCount == 2 && TOTAL_SIZE >= 30) {
						TOTAL_SIZE = 30;
						cnt = tmpPos % TOTAL_SIZE;
					} else {
						cnt = tmpPos;
					}

					// The no-image tile sits in the middle of the empty lane
					int middleRow = TOTAL_SIZE/mColumnSize/2;
					int middlePos = (middleRow*mColumnSize)+(mColumnSize/2);

					if (cnt == middlePos) {

						Log.d("shirley", "tmpPos of noImage = " + cnt);
						src = noImageSource;
						Log.d("shlee_All", "src == No image");
					}

				} else if (tmpPos >= allSources.get(laneNumber).size()) {
					src = fakeSource;
					Log.d("shlee_All", "src == fakeSource");
				} else {
					{
						src = allSources.get(laneNumber).get(tmpPos);
					}
				}

			}
		} else
			src = fakeSource;

		return src;
	}

	/**
	 * Each dup group takes maxList[i] slots in every lane, so matching groups line up across
	 * lanes, and a lane with fewer items in a group shows fillers for the rest.
	 */
	private Source getSourceOfDuplication(int laneNumber, int position) {
		Source src;
		// Logs the lane's group counts, or null if loadDataSource has not filled listOfList for
		// this lane yet.
		Log.d("duplication", "laneNumber : " + laneNumber + ", countList : " + String.valueOf(listOfList.size() > laneNumber ? listOfList.get(laneNumber) : null));
		if (allSources != null && allSources.size() > laneNumber && !lock.isLocked()) {
			if (position == 0) {
				src = mainHeader;
			} else {
				int i = 0;
				int sum = 0;

				// Finds the group i whose cumulative slot range reaches the position; position -
				// (sum - maxList[i]) is then the 1-based offset inside that group.
				for (; i < maxList.size(); ++i) {
					sum += maxList.get(i);
					if (sum >= position)
						break;
				}

				ArrayList<Integer> listOfLine = listOfList.get(laneNumber);

				// With maxList [3, 2] and this lane's counts [1, 2], position 3 lands in group 0
				// at offset 3, more than the lane's 1 item, so it is a filler.
				if (listOfLine.get(i) < (position - (sum - maxList.get(i)))) {
					Log.d("duplication", "lane : " + laneNumber + ", position : " + position + " => fake");
					src = fakeSource;
				} else {
					int index = 0;
					for (int j = 0; j < i; ++j) {
						index += listOfLine.get(j);
					}

					// Continuing that example, position 4 lands in group 1 at offset 2, so index
					// is 1 (earlier groups) + 2 - 1 = 2.
					index += (position - (sum - maxList.get(i))) - 1;

					if (allSources.get(laneNumber).size() < 1 || allSources.get(laneNumber).size() <= index) {
						Log.d("duplication", "lane : " + laneNumber + ", position : " + position + " => fake");
						src = fakeSource;
					} else {
						Log.d("duplication", "lane : " + laneNumber + ", position : " + position + " => img");
						src = allSources.get(laneNumber).get(index);
					}
				}
			}
		} else {
			Log.d("duplication", "lane : " + laneNumber + ", position : " + position + " => fake");
			src = fakeSource;
		}

		return src;
	}

	/**
	 * Looks up a cached source by media _id; unseen ids give null.
	 */
	public Source getSourceOf(int imageId) {
		return sourceHashMap.get(imageId);
	}

	@Override
	public void setSourceGetter(ISourceGetter sourceGetter) {
		this.sourceGetter = sourceGetter;
	}

	@Override
	public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final int laneNumber) {
		return new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The header at position 0 spans the whole row; every other item takes one column.
				return (position == 0) ? mColumnSize : 1;
			}
		};
	}

	@Override
	public int getDeviceId(int laneNumber) {
		// A lane beyond the prepared device list reports -1.
		return (mPreparedDeviceIdList.size() > laneNumber ? mPreparedDeviceIdList.get(laneNumber) : -1);
	}

	@Override
	public int size(int laneNumber) {
		int size = 0;

		if (mIsDuplicationMode) {
			size = mAllSize;
		} else if (mAllSize == 0) {
			switch (mColumnSize) {
			case 3:
				size = mLaneCount == 1 ? 13 : 25;
				break;
			case 4:
				size = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 21 :
						mLaneCount == 1 ? 5 : 13;
				break;
			case 7:
				size = 22;
				break;
			}

		} else {
			// For column sizes 3, 4 and 7 each case yields one header slot plus mAllSize rounded
			// up to whole rows; for example 3 columns and mAllSize 7 give 7 + 3 = 10, a header and
			// three rows of three.
			switch (mAllSize % mColumnSize) {
			case 0:
				size = mAllSize + 1;
				break;
			case 1:
				size = mAllSize + mColumnSize;
				break;
			case 2:
				size = mAllSize + (mColumnSize - 1);
				break;
			case 3:
				size = mColumnSize == 7 ? mAllSize + 5 : mAllSize + 2;
				break;
			case 4:
				size = mAllSize + 4;
				break;
			case 5:
				size = mAllSize + 3;
				break;
			case 6:
				size = mAllSize + 2;
				break;
			case 7:
				size = mAllSize + 2;
				break;
			case 8:
				size = mAllSize + 1;
				break;
			}
		}

		return size;
	}

	private int calculateMax(int max) {
		return (max - 1) % mColumnSize != 0 ? (max - 1) + mColumnSize - (max - 1) % mColumnSize + 1 : max;
	}

	@Override
	public int getLaneSize() {
		return allSources == null ? 0 : allSources.size();
	}

	@Override
	@Background
	public void loadDataSource(ArrayList<Integer> preparedDeviceList, SourceLoadListener listener) {
		// A load already in progress makes this call fail at once instead of waiting; onFail then
		// runs on this background thread.
		if (lock.isLocked()) {
			listener.onFail();
			return;
		}

		lock.lock();

		try {
			if (mIsDuplicationMode) {
				mPreparedDeviceIdList.clear();
				// In duplication mode the getter must be a DuplicatedSourceGetter, which also
				// supplies the lane-to-device ids.
				mPreparedDeviceIdList.addAll(((DuplicatedSourceGetter)sourceGetter).getDeviceIdList());
			} else {
				// Legacy mode keeps the caller's list object itself as the lane-to-device map.
				mPreparedDeviceIdList = preparedDeviceList;
			}

			// Constructing the CursorLoader in getAllSources needs a Looper on this background
			// thread, and Looper.prepare may run only once per thread.
			if (Looper.myLooper() == null)
				Looper.prepare();

			if (!mIsDuplicationMode) {
				getAllSources(preparedDeviceList);
			}else {
				if (allSources != null)
					allSources.clear();

				// copySources is indexed by device, then by sub-list; each device's sub-lists are
				// concatenated into that device's lane.
				List<List<List<Source>>> copySources = sourceGetter.getAllSources(preparedDeviceList);
				if (allSources != null) {
					for (int i = 0; i < copySources.size(); ++i) {
						ArrayList<Source> list = new ArrayList<Source>();
						for (int j = 0; j < copySources.get(i).size(); ++j) {
							list.addAll(copySources.get(i).get(j));
						}

						allSources.add(list);
					}

					listOfList.clear();
					maxList.clear();

					// Count consecutive items sharing a dup_id, per device
					for (int i = 0; i < copySources.size(); ++i) {
						int dup_id = -1;
						ArrayList<Integer> list = new ArrayList<Integer>();
						listOfList.add(list);
						for (int j = 0; j < copySources.get(i).get(0).size(); ++j) {
							Source source = copySources.get(i).get(0).get(j);

							if (dup_id != source.dup_id) {
								dup_id = source.dup_id;
								list.add(1);
							} else {
								int size = list.size();
								list.set(size-1, list.get(size-1)+1);
							}
						}
					}

					// Largest group size across devices for each dup group
					int size_i = listOfList.get(0).size();
					int size_j = copySources.size();
					for (int i = 0; i < size_i; ++i) {
						int max = 0;
						for (int j = 0; j < size_j; ++j) {
							int tmp = listOfList.get(j).get(i);

							if (tmp > max) {
								max = tmp;
							}
						}

						maxList.add(max);
					}

					Log.d("duplication", "maxList : " + maxList);
				}
			}

			// onLoaded is called while the lock is still held; the subclass posts it to the main
			// thread, so the listener may run after unlock.
			if ((allSources != null) && (listener != null)) {

				onLoaded(listener);
			}
		} finally {
			lock.unlock();
		}
	}

	@UiThread
	protected void onLoaded(SourceLoadListener listener) {
		listener.onLoaded(this);
	}

	@Override
	public void onLaneChanged(int startPosition, int laneSize) {
		mLaneCount = laneSize;

		mSourcePositionMap.clear();
		int allCnt = 0;

		if (!mIsDuplicationMode) {
			for (int i = startPosition; i < startPosition + laneSize; i++) {
				try {
					if (i >= allSources.size()) {
						break;
					}
					int pos = 0;
					// pos starts counting at 1 because adapter position 0 is the header.
					for (int j = 0; j < allSources.get(i).size(); j++) {
						pos++;
						mSourcePositionMap.put(allSources.get(i).get(j).index, pos);
					}

					int itemSize = allSources.get(i).size();
					allCnt = allCnt > itemSize ? allCnt : itemSize;
				} catch (Exception e) {
					Log.d("MVL", "Exception :: TopAlignSourceHelper >>> onLaneChanged err : " + e.toString());
					break;
				}
			}
		} else {
			// In duplication mode the count is the total of group slots, and the +1 below adds the
			// header slot that size returns as is.
			for (int i = 0; i < maxList.size(); ++i) {
				allCnt += maxList.get(i);
			}
		}

		mAllSize = mIsDuplicationMode ? allCnt+1 : allCnt;
	}

	private class MyViewHolder extends RecyclerView.ViewHolder {
		public MyViewHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		if (viewType == 4) {
			view = new View(mContext);
		} else if (viewType == 3 || viewType == 2) {
			view = BasicResultItemView_.build(mContext);
		} else if (viewType == 5) {
			view = new SquareLayout(mContext);
			view.setBackgroundColor(mContext.getResources().getColor(R.color.noimage_background_color));
		}
		return new MyViewHolder(view);
	}

	@Override
	public int onBindViewHolder(RecyclerView.ViewHolder holder, int position, int laneNumber) {
		Source source = getSourceOf(laneNumber, position);
		MyViewHolder myHolder = (MyViewHolder)holder;

		final int source_type = source.type;
		if (position == 0) {
			View view = holder.itemView;
			// The header's height is the decoration's header height plus the top storage margin,
			// and the HeaderInfo tag marks it as the header.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MainHeaderDecoration.getHeaderHeight()+mContext.getResources().getDimensionPixelOffset(R.dimen.multilane_storage_margin_top)));
			view.setTag(new HeaderInfo());
		} else if (source_type == 2) {
			ParentResultItemView basicResultItemView = (ParentResultItemView)myHolder.itemView;
			basicResultItemView.setBackgroundColor(mContext.getResources().getColor(R.color.image_background_color));
			if(basicResultItemView.bind(source, position, laneNumber, this, mLaneCount)) {
			}
		} else if (source.type == 3) {
			ParentResultItemView basicResultItemView = (ParentResultItemView)myHolder.itemView;
			basicResultItemView.setBackgroundColor(mContext.getResources().getColor(R.color.noimage_background_color));
			basicResultItemView.bind(source, position, laneNumber, this, mLaneCount);
		} else if (source.type == 5) {
			ParentResultItemView basicResultItemView = (ParentResultItemView)myHolder.itemView;
			basicResultItemView.setBackgroundColor(mContext.getResources().getColor(R.color.noimage_background_color));
		}
		return source.type;
	}

	@Override
	public int getItemViewType(int laneNumber, int position) {
		return position == 0 ? 4 : 2;
	}

	@Override
	public int getColumnSize() {
		return mColumnSize;
	}

	@Override
	public void setColumnSize(int size) {
		mColumnSize = size;
	}

	@Override
	public boolean isSupportingTimeAlignment() {
		return false;
	}

	@Override
	public int getPositionOf(long time) {
		return 0;
	}

	@Override
	public long getNearestTimeOf(long pos) {
		return 0L;
	}

	@Override
	public ISourceGetter getOurGetter() {
		return sourceGetter;
	}

	@Override
	public int getRealPosition(Source src) {

		// Positions come from onLaneChanged, so sources outside the visible lanes resolve to 0,
		// the header position.
		Integer ret = mSourcePositionMap.get(src.index);

		return ret == null ? 0 : ret;
	}

	public void setDuplicationMode(boolean bDuplicationMode) {
		mIsDuplicationMode = bDuplicationMode;
	}

	/**
	 * Queries media rows, creates one empty lane per prepared device, and appends each row's
	 * Source to the lane chosen by its device and lock state.
	 */
	private void getAllSources(ArrayList<Integer> preparedDeviceIdListList) {
		allSources.clear();

		String selection_for_asset = "media_type = ? OR media_type = ?";
		String[] selectionArgs_for_asset = new String[] { "1", "3" };

		CursorLoader cursorLoader;
		// A first device id of -2 selects a query that groups rows by dup_id, newest first.
		if (preparedDeviceIdListList != null && !preparedDeviceIdListList.isEmpty() && preparedDeviceIdListList.get(0) == -2) {
			cursorLoader = new CursorLoader(mContext,
					// Uri
					CloudGatewayMediaStore.Files.CONTENT_URI,
					// projections
					null,
					// selection
					"(media_type = 1 or media_type = 3) group by dup_id",
					// selection's args
					null,
					// sort order
					"datetaken DESC, _id DESC ");
		} else {
			// The key device_id*(is_lock-1) is the negated device id for unlocked rows and 0 for
			// locked ones, so with positive ids unlocked rows come first, grouped by descending
			// device id, then all locked rows, each group newest first.
			cursorLoader = new CursorLoader(mContext,
					// Uri
					CloudGatewayMediaStore.Files.CONTENT_URI,
					// projections
					null,
					// selection
					selection_for_asset,
					// selection's args
					selectionArgs_for_asset,
					// sort order
					"device_id*(is_lock-1) ASC,datetaken DESC, _id DESC ");
		}
		Cursor cursor = cursorLoader.loadInBackground();
		if (cursor != null) {
			Log.d("shlee_All", "cursor cnt : " + cursor.getCount());
			cursor.moveToFirst();
		}

		int year = 0;
		int month = 0;
		int currentDeviceId = -1;
		int currentLockState = 0;
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		ArrayList<Source> list = null;

		int cnt = 1;
		if (preparedDeviceIdListList != null && !preparedDeviceIdListList.isEmpty()) {
			for (int i = 0; i < preparedDeviceIdListList.size(); ++i) {
				list = new ArrayList<Source>();
				allSources.add(list);
			}
		}
		// A null cursor leaves the shared empty flag unchanged.
		if (cursor != null && cursor.getCount() == 0) {
			ContentsActivity.sContentsEmpty = true;
		}
		if (cursor != null && cursor.getCount() > 0) {
			ContentsActivity.sContentsEmpty = false;
			try {
				do {
					int deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
					int lockState = cursor.getInt(cursor.getColumnIndex("is_lock"));
					// currentLockState starts at 0, so the first locked row switches to the last
					// lane, and later locked rows stay there since the sort puts them together.
					if (currentLockState != lockState) {
						currentLockState = lockState;
						list = (ArrayList<Source>) allSources.get(allSources.size() - 1);
					} else if (lockState == 0 && currentDeviceId != deviceId) {
						// Unlocked rows go to the lane whose prepared id matches their device; the
						// lookup runs only when the device changes, relying on the sort keeping a
						// device's rows together.
						for (int i = 0; i < allSources.size(); ++i) {
							if (preparedDeviceIdListList.get(i) == deviceId) {
								currentDeviceId = deviceId;
								list = (ArrayList<Source>) allSources.get(i);
								break;
							}
						}
					}

					cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("datetaken")));
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH);
					// Calendar.MONTH is zero-based, so year Y and month index M give Y*100 + M, a
					// value that orders by month.
					int _sourceDate = year * 100 + month;
					int index = cursor.getInt(cursor.getColumnIndex("_id"));
					Source source = null;
					if (!sourceHashMap.containsKey(index)) {
						source = new Source();
						source.time = _sourceDate;
						// A running 0-based row number across all lanes, the key onLaneChanged
						// maps to adapter positions.
						source.index = cnt-1;
						source.id = cursor.getInt(cursor.getColumnIndex("_id"));
						source.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
						source.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
						source.deviceId = deviceId;
						source.type = 2;
						source.isLocked = cursor.getInt(cursor.getColumnIndex("is_lock")) != 0;
						source.is_loading = cursor.getInt(cursor.getColumnIndex("is_loading"));
						if (source.mediaType == 3) {
							source.videoDuration = cursor.getInt(cursor.getColumnIndex("duration"));
						}
						sourceHashMap.put(index, source);
					} else {
						// A cached source keeps its id, media type, device id and type; only date,
						// index, lock, loading state, orientation and video duration are
						// refreshed.
						source = sourceHashMap.get(index);
						source.time = _sourceDate;
						source.index = cnt-1;
						source.isLocked = cursor.getInt(cursor.getColumnIndex("is_lock")) != 0;
						source.is_loading = cursor.getInt(cursor.getColumnIndex("is_loading"));
						source.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
						if (source.mediaType == 3) {
							source.videoDuration = cursor.getInt(cursor.getColumnIndex("duration"));
						}
					}

					list.add(source);
					cnt++;
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("shlee_All", "cursor added : " + cnt);
		if (cursor != null)
			cursor.close();

	}
}
