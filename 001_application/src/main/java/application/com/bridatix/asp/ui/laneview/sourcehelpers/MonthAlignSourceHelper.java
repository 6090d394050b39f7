/*
 * Lays out per-device lanes of media for a grid RecyclerView, grouping each lane's items by month
 * and aligning the months across lanes so that a month starts at the same adapter position in
 * every visible lane. loadDataSource fetches the lane and month lists through the ISourceGetter.
 * organizePerMonth then inserts empty months and month headers into those lists. onLaneChanged
 * works out the cells of each month for the lanes now on screen, and size, getSourceOf,
 * getItemViewType and the span lookup all read that window state. While a load holds the lock,
 * these readers return placeholders, and position 0 of every lane is the main header.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.ui.laneview.BasicResultItemView;
import application.com.bridatix.asp.ui.laneview.BasicResultItemView_;
import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.ISourceHelper;
import application.com.bridatix.asp.ui.laneview.MainHeaderDecoration;
import application.com.bridatix.asp.ui.laneview.ParentResultItemView;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.ui.laneview.SquareLayout;
import application.com.bridatix.asp.ui.laneview.TimeHeaderView;
import application.com.bridatix.asp.ui.laneview.TimeHeaderView_;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class MonthAlignSourceHelper implements ISourceHelper {

    protected Context mContext;
    /**
     * Number of lanes shown side by side, set by onLaneChanged together with mIndex; the
     * placeholder counts in size and the no-image repeat in getSourceOf branch on it.
     */
    protected int mLaneCount;
    /**
     * Indexed by lane, then month, then item; after organizePerMonth every lane has the same month
     * at each index and item 0 of each month is its header; volatile because the background load
     * publishes it to other threads.
     */
    volatile List<List<List<Source>>> allSources;
    ISourceGetter sourceGetter;
    /**
     * First visible lane; size answers only for lanes from here up to mIndex + mLaneCount - 1.
     */
    private int mIndex;
    private List<List<Integer>> mLaneItemSize = new ArrayList<>();
    /**
     * Cells per month for the visible window, header included and rounded up to whole rows; 1
     * means the month is empty in every visible lane and takes no cells.
     */
    private ArrayList<Integer> mMaxList = new ArrayList<>();
    /**
     * Month times in aligned order; index i here matches month index i of every lane.
     */
    private ArrayList<Long> mMonthList = new ArrayList<>();
    /**
     * Item totals per month across all lanes, while mMonthCount holds the same per lane; both are
     * counted before the header entry is added.
     */
    private HashMap<Long, Integer> mAllMonthCount = new HashMap<>();
    private List<HashMap<Long, Integer>> mMonthCount = new ArrayList<>();
    /**
     * Placeholder of type 3, returned while data is missing or loading and used to pad short
     * months.
     */
    protected Source fakeSource = new Source();
    /**
     * Type 5 cell drawn once in the middle of a month that has no items in this lane.
     */
    protected Source noImageSource = new Source();
    /**
     * Month time mapped to the adapter position of its header in the current window;
     * headerTimeList keeps the same months in window order.
     */
    private HashMap<Long, Integer> headerPositionMap = new HashMap<>();
    private ArrayList<Long> headerTimeList = new ArrayList<>();
    protected int mColumnSize = 3;
    protected ArrayList<Integer> mPreparedDeviceIdList = new ArrayList<>();
    /**
     * Cached result of size per lane, cleared whenever the window changes.
     */
    private HashMap<Integer, Integer> sizeMap = new HashMap<>();
    protected Source mainHeader = new Source();
    /**
     * Held during loadDataSource; readers call isLocked and fall back to placeholders rather than
     * waiting.
     */
    ReentrantLock lock = new ReentrantLock();
    int header_height;

    /**
     * Fixes the types of the three shared placeholder sources and reads the main header height for
     * the current orientation.
     */
    MonthAlignSourceHelper(Context context) {
        mContext = context;
        noImageSource.type = 5;
        fakeSource.type = 3;
        mainHeader.type = 4;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            header_height = context.getResources().getDimensionPixelOffset(R.dimen.main_header_height);
        } else {
            header_height = context.getResources().getDimensionPixelOffset(R.dimen.main_header_height_land);
        }
    }

    @Override
    public void setSourceGetter(ISourceGetter sourceGetter) {
        this.sourceGetter = sourceGetter;
    }

    /**
     * Position 0 and month headers (type 1) span a full row of mColumnSize, every other cell takes
     * one span, and a null source gets zero.
     */
    @Override
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final int laneNumber) {
        return new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return mColumnSize;
                }
                Source source = getSourceOf(laneNumber, position);
                if (source == null) {
                    return 0;
                }
                if (source.type == 1) {
                    return mColumnSize;
                }
                return 1;
            }
        };
    }

    @Override
    public int getDeviceId(int laneNumber) {
        // -100 is returned when the lane has no device id yet or a load is in progress.
        int result = -100;
        if (mPreparedDeviceIdList != null && mPreparedDeviceIdList.size() > laneNumber && !lock.isLocked()) {
            result = mPreparedDeviceIdList.get(laneNumber);
        }
        return result;
    }

    /**
     * Cell count for a lane is 1 for the main header plus the cells of every month that is
     * non-empty in the window, and lanes outside the window report 1; with three columns, months
     * of 7, 1 and 4 cells give 1 + 7 + 4 = 12.
     */
    @Override
    public int size(int laneNumber) {
        int count = 1;
        if (laneNumber >= mIndex && laneNumber < mIndex + mLaneCount) {

            if (sizeMap.containsKey(laneNumber)) {
                count = sizeMap.get(laneNumber);
            } else {
                for (int i = 0; i < mMaxList.size(); i++) {
                    int temp = mMaxList.get(i);
                    if (temp > 1) {
                        count += temp;
                    }
                }

                // no month has items: reserve placeholder cells to fill the lane
                if (count == 1) {
                    // Placeholder counts depend on column size, orientation and visible lane
                    // count; any other column size leaves the count at 1.
                    switch (mColumnSize) {
                        case 7:
                            count += 22;
                            break;
                        case 4:
                            if (mContext.getResources().getConfiguration().orientation
                                    == Configuration.ORIENTATION_PORTRAIT) {
                                count += 21;
                            } else {
                                if (mLaneCount == 1) {
                                    count += 5;
                                } else {
                                    count += 13;
                                }
                            }
                            break;
                        case 3:
                            if (mLaneCount == 1) {
                                count += 13;
                            } else {
                                count += 25;
                            }
                            break;
                    }
                }

                // Kept until the next onLaneChanged clears the map.
                sizeMap.put(laneNumber, count);
            }
        }
        return count;
    }

    @Override
    public int getLaneSize() {
        return allSources == null ? 0 : allSources.size();
    }

    /**
     * Runs on a worker thread through the subclass; a call made while a load holds the lock fails
     * at once instead of waiting.
     */
    @Background
    @Override
    public void loadDataSource(ArrayList<Integer> preparedDeviceList, final SourceLoadListener listener) {
        if (lock.isLocked()) {
            listener.onFail();
            return;
        }

        lock.lock();
        try {
            mPreparedDeviceIdList = preparedDeviceList;
            // Prepares a Looper for this thread if it has none, and the thread's Looper is quit
            // once loading ends.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            List<List<List<Source>>> copySources = sourceGetter.getAllSources(preparedDeviceList);

            // A null result leaves the old data in place and never calls the listener; an empty
            // result skips reorganizing but is still published.
            if (copySources != null) {
                if (copySources.size() > 0) {
                    // Only the month tables are reset here; mMaxList, sizeMap and the header maps
                    // keep their old values until onLaneChanged rebuilds them for the new data.
                    clear();
                    organizePerMonth(copySources);
                }
                if (listener != null) {
                    // The data is published and the lock released before onLoaded, so calls made
                    // from the listener see the new lists instead of placeholders; without a
                    // listener, allSources is not reassigned.
                    allSources = copySources;
                    lock.unlock();
                    onLoaded(listener);
                }
            }
            Looper looper = Looper.myLooper();
            if (looper != null) {
                try {
                    looper.quitSafely();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Releases the lock on the paths that did not unlock above: a null result, a null
            // listener, or an exception.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * The subclass overrides this to post the callback to the main Looper.
     */
    @UiThread
    protected void onLoaded(SourceLoadListener listener) {
        listener.onLoaded(this);
    }

    private void clear() {
        mMonthList.clear();
        mLaneItemSize.clear();
        mAllMonthCount.clear();
        mMonthCount.clear();
    }

    /**
     * Maps an adapter position in a lane to its Source by walking mMaxList month by month; months
     * of one cell are empty everywhere in the window and are skipped, so they take no positions.
     */
    @Override
    public Source getSourceOf(int laneNumber, int position) {
        if (allSources == null || allSources.size() <= laneNumber || lock.isLocked()) {
            return fakeSource;
        }
        if (position == 0) {
            return mainHeader;
        } else {
            Source result;
            int j = 0;
            int sum = 0;
            // Drops the main header so that position counts from the first month header.
            position--;
            for (int i = 0; i < mMaxList.size(); i++) {
                int temp = mMaxList.get(i);
                // An empty month adds 1 to sum, and raising position by 1 cancels that out; with
                // mMaxList [7, 1, 4], position 9 becomes 8, then 9 at the empty month with sum 8,
                // so j is 2 and the offset 1 is the first item after that month's header.
                if (temp == 1) {
                    position++;
                }
                int sumTemp = sum + temp;
                if (sumTemp > position) {
                    j = i;
                    break;
                }
                sum = sumTemp;
            }

            List<Source> sub_result = null;
            if (laneNumber < allSources.size()) {
                List<List<Source>> tmp = allSources.get(laneNumber);
                if (j < tmp.size()) {
                    sub_result = tmp.get(j);
                }
            }
            if (sub_result == null) {
                return fakeSource;
            }

            // This lane has only the header for a month that other visible lanes fill, so every
            // cell after the header is a fake cell except one no-image cell.
            if (sub_result.size() == 1 && position - sum != 0) {
                // an empty month is filled with fake cells, with one no-image cell in its middle
                result = fakeSource;
                // sub_size counts the cells after the header; if the month itself has one cell,
                // the whole lane size is used instead.
                int sub_size = mMaxList.get(j) - 1;
                if (sub_size == 0) {
                    sub_size = size(laneNumber) - 1;
                }
                int temPosition = position - sum - 1;
                // Long blocks repeat the no-image pattern every 45 cells for three lanes and every
                // 30 for two, with sub_size capped to match.
                if (mLaneCount == 3 && sub_size >= 45) {
                    temPosition = temPosition % 45;
                    sub_size = 45;
                } else if (mLaneCount == 2 && sub_size >= 30) {
                    temPosition = temPosition % 30;
                    sub_size = 30;
                }
                // Picks the middle column of the middle row: with sub_size 6 and three columns, 6
                // / 3 / 2 * 3 + 3 / 2 = 4, the centre of the second row.
                if (temPosition == sub_size / mColumnSize / 2 * mColumnSize + mColumnSize / 2) {
                    result = noImageSource;
                }
                return result;
            } else if (sub_result.size() <= position - sum) {
                return fakeSource;
            } else {
                // Offset 0 is the month header of type 1, and later offsets are the lane's items.
                return sub_result.get(position - sum);
            }
        }
    }

    /**
     * Aligns the months in place: at each index it takes the largest first-item time among lanes,
     * and a lane whose month there differs, or that has run out of months, gets an empty month
     * inserted; lanes A [300, 100] and B [200] become A [300, -, 100] and B [-, 200, -].
     */
    private void organizePerMonth(List<List<List<Source>>> copySources) {
        for (int i = 0; i < copySources.size(); i++) {
            mMonthCount.add(new HashMap<Long, Integer>());
        }

        int size = 1;
        for (int i = 0; i < copySources.size(); i++) {
            if (size < copySources.get(i).size()) {
                size = copySources.get(i).size();
            }
        }

        for (int i = 0; i < size; i++) {
            if (size == 0) {
                break;
            }
            // Starts below any item time so the first lane checked sets the maximum.
            long maxTime = Integer.MIN_VALUE;

            for (int j = 0; j < copySources.size(); j++) {
                List<List<Source>> tmpLaneSources = copySources.get(j);
                if (tmpLaneSources.size() > i) {
                    Long tmpTime = tmpLaneSources.get(i).get(0).time;
                    if (maxTime < tmpTime) {
                        maxTime = tmpTime;
                    }
                }
            }

            int count = 0;
            for (int j = 0; j < copySources.size(); j++) {
                if (copySources.get(j).size() <= i || copySources.get(j).get(i).get(0).time != maxTime) {
                    copySources.get(j).add(i, new ArrayList<Source>());
                }

                int sub_size = copySources.get(j).get(i).size();
                mMonthCount.get(j).put(maxTime, sub_size);
                count += sub_size;
            }
            mAllMonthCount.put(maxTime, count);
            mMonthList.add(maxTime);


            // Insertions lengthen the lanes, so the loop bound is recomputed until every lane has
            // been walked.
            for (int j = 0; j < copySources.size(); j++) {
                if (size < copySources.get(j).size()) {
                    size = copySources.get(j).size();
                }
            }
        }

        // Every lane now has one list per entry of mMonthList, and a type 1 header carrying the
        // month time goes in front of each, so a month list of size 1 means no items that month.
        for (int i = 0; i < copySources.size(); i++) {
            mLaneItemSize.add(new ArrayList<Integer>());
            for (int j = 0; j < mMonthList.size(); j++) {
                List<Source> tempMonthSources = copySources.get(i).get(j);
                Source headerSource = new Source();
                headerSource.type = 1;
                headerSource.time = mMonthList.get(j);
                tempMonthSources.add(0, headerSource);
                mLaneItemSize.get(i).add(tempMonthSources.size());
            }
        }
    }

    /**
     * Rebuilds the window state for lanes index to index + laneCount - 1, taking per month the
     * largest list among them rounded by calculateMax; a window past the last lane is ignored and
     * the old state stays.
     */
    @Override
    public void onLaneChanged(int index, int laneCount) {
        if (index + laneCount > allSources.size()) {
            return;
        }

        mIndex = index;
        mLaneCount = laneCount;

        headerPositionMap.clear();
        headerTimeList.clear();
        mMaxList.clear();
        sizeMap.clear();

        // Starts at 1 because position 0 is the main header; each non-empty month moves the next
        // header down by its cell count.
        int accumulatedSize = 1;
        try {
            for (int i = 0; i < allSources.get(index).size(); i++) {
                int max = 0;
                List<Source> tmpMonthSource;
                for (int j = index; j < index + laneCount; j++) {
                    tmpMonthSource = allSources.get(j).get(i);
                    int sub_max = tmpMonthSource.size();
                    if (max < sub_max) {
                        max = sub_max;
                    }
                }

                max = calculateMax(max);
                mMaxList.add(max);
                if (max > 1) {
                    headerPositionMap.put(mMonthList.get(i), accumulatedSize);
                    headerTimeList.add(mMonthList.get(i));
                    accumulatedSize += max;
                }
            }
        } catch (IndexOutOfBoundsException e) {

        }
    }

    /**
     * Rounds the item part (size minus header) up to whole rows and adds the header back; with
     * three columns, 5 gives 4 items and 3 - 1 + 4 + 1 = 7, 4 stays 4, and 1 stays 1.
     */
    private int calculateMax(int max) {
        max = max - 1;
        if (max % mColumnSize != 0) {
            max = mColumnSize - max % mColumnSize + max + 1;
        } else {
            max = max + 1;
        }

        return max;
    }

    /**
     * View types follow Source.type: 4 is the main header, 1 is a month header whose HeaderInfo
     * tag onBindViewHolder fills, 2 and 3 are item views, and 5 is a square no-image block.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 4) {
            view = new View(mContext);
        } else if (viewType == 1) {
            view = TimeHeaderView_.build(mContext);
            view.setTag(new HeaderInfo());
        } else if (viewType == 3 || viewType == 2) {
            BasicResultItemView basicResultItemView = BasicResultItemView_.build(mContext);
            view = basicResultItemView;
        } else if (viewType == 5) {
            SquareLayout squareLayout = new SquareLayout(mContext);
            view = squareLayout;
            view.setBackgroundColor(mContext.getResources().getColor(R.color.noimage_background_color));
        }

        return new MyViewHolder(view);
    }

    /**
     * Looks the source up again by position, binds the view according to its type and returns that
     * type; type 2 items get the image background and fake cells the no-image one.
     */
    @Override
    public int onBindViewHolder(RecyclerView.ViewHolder holder, int position, int laneNumber) {
        Source source = getSourceOf(laneNumber, position);
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        if (source.type == 4) {
            View view = holder.itemView;
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                            MainHeaderDecoration.getHeaderHeight()));
            view.setTag(new HeaderInfo());
        } else if (source.type == 1) {
            HeaderInfo info = (HeaderInfo) myViewHolder.itemView.getTag();
            if (info != null) {
                info.time = source.time;
                info.all_month_count = getAllMonthCount(source.time);
                info.month_count = getMonthCount(laneNumber, source.time);
                info.laneNumber = laneNumber;
                TimeHeaderView headerView = (TimeHeaderView) myViewHolder.itemView;
                headerView.bind(source.time, info.all_month_count, laneNumber);
            }
        } else if (source.type == 2) {
            ParentResultItemView itemView = (ParentResultItemView) myViewHolder.itemView;
            itemView.setBackgroundColor(mContext.getResources().getColor(R.color.image_background_color));
            itemView.bind(source, position, laneNumber, this, mLaneCount);
        } else if (source.type == 3) {
            if (myViewHolder.itemView instanceof ParentResultItemView) {
                ParentResultItemView itemView = (ParentResultItemView) myViewHolder.itemView;
                itemView.setBackgroundColor(mContext.getResources().getColor(R.color.noimage_background_color));
                itemView.bind(source, position, laneNumber, this, mLaneCount);
            }
        } else if (source.type == 5) {
            if (myViewHolder.itemView instanceof ParentResultItemView) {
                ParentResultItemView itemView = (ParentResultItemView) myViewHolder.itemView;
                itemView.setBackgroundColor(mContext.getResources().getColor(R.color.noimage_background_color));
            }
        }
        return source.type;
    }

    /**
     * Position 0 is answered as type 4 without a lookup, so it stays the main header even while
     * loading.
     */
    @Override
    public int getItemViewType(int laneNumber, int position) {
        if (position == 0) {
            return 4;
        } else {
            Source source = getSourceOf(laneNumber, position);
            return source.type;
        }
    }

    @Override
    public int getColumnSize() {
        return mColumnSize;
    }

    @Override
    public void setColumnSize(int columnSize) {
        this.mColumnSize = columnSize;
    }

    @Override
    public boolean isSupportingTimeAlignment() {
        return true;
    }

    /**
     * An exact month gives its header position; otherwise it returns the header before the first
     * listed month earlier than time, so headers 300, 200, 100 at 1, 8, 15 give 1 for 250 and 8
     * for 150, and 1 when no month qualifies.
     */
    @Override
    public int getPositionOf(long time) {
        if (!headerPositionMap.containsKey(time)) {
            for (int i = 1; i < headerTimeList.size(); i++) {
                if (headerTimeList.get(i) < time) {
                    return headerPositionMap.get(headerTimeList.get(i - 1));
                }
            }
            return 1;
        } else {
            return headerPositionMap.get(time);
        }
    }

    /**
     * Same search as getPositionOf, but returns the month time, or 0 when nothing qualifies.
     */
    @Override
    public long getNearestTimeOf(long time) {
        if (!headerPositionMap.containsKey(time)) {
            for (int i = 1; i < headerTimeList.size(); i++) {
                if (headerTimeList.get(i) < time) {
                    return headerTimeList.get(i - 1);
                }
            }
            return 0;
        } else {
            return time;
        }
    }

    @Override
    public ISourceGetter getOurGetter() {
        return sourceGetter;
    }

    /**
     * The lane is the last one for locked sources, otherwise the last lane whose device id matches
     * (0 if none does); the result adds to the month header position the index of the cell after
     * that header minus the source's index, and a null source gives 0.
     */
    @Override
    public int getRealPosition(Source source) {
        if (source != null) {
            int position = getPositionOf(source.time);
            int laneNumber = 0;
            if (source.isLocked) {
                laneNumber = mPreparedDeviceIdList.size() - 1;
            } else {
                for (int i = 0; i < mPreparedDeviceIdList.size(); i++) {
                    if (mPreparedDeviceIdList.get(i) == source.deviceId) {
                        laneNumber = i;
                    }
                }
            }

            return getSourceOf(laneNumber, position + 1).index - source.index + position;
        }
        return 0;
    }

    private int getAllMonthCount(long time) {
        return mAllMonthCount.get(time);
    }

    private int getMonthCount(int laneNumber, long time) {
        return mMonthCount.get(laneNumber).get(time);
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
