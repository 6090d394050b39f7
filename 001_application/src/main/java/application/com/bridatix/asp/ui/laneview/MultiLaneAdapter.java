/*
 * Keeps one RecyclerView adapter per lane, rebuilds them whenever the lane window or the data
 * source changes, and then notifies its observers. A caller sets an ISourceHelper, then calls
 * onLaneChanged, onForceLaneChanged or notifyDataSetChanged. Each of these goes through load,
 * which passes the prepared device ids, or the single all-lane marker, to the helper. When the
 * helper calls back with onLoaded, the lane list is cleared and refilled with one LaneAdapter per
 * lane the helper reports. Observers receive true after a lane change and false after a plain data
 * refresh. Each LaneAdapter reads counts, view types and bindings from the shared helper for its
 * own lane number, and can overlay a no-image caption through its own NoImageDecoration.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import application.com.bridatix.asp.datamodel.DataModel;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Observable;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class MultiLaneAdapter extends Observable {
    private Context mContext;
    private ISourceHelper sourceHelper;
    private ArrayList<LaneAdapter> adapters = new ArrayList<LaneAdapter>();
    /**
     * Set when a different helper is installed, and cleared by isNeedRefresh as it is read.
     */
    private boolean needRefresh = false;
    private boolean mIsAllLane = false;
    /**
     * Column count pushed to the helper during load. Outside all-lane mode, a value of 4 is
     * applied once and then reset to 3 (see load).
     */
    private int mAllLeneColumnSize = 3;

    public void setSourceHelper(ISourceHelper sourceHelper) {
        // Reference comparison: installing the same helper again leaves the refresh flag
        // untouched.
        if (this.sourceHelper != sourceHelper) {
            needRefresh = true;	
            this.sourceHelper = sourceHelper;
        }
    }

    /**
     * One-shot read: the first call after a helper change returns true, and later calls return
     * false until setSourceHelper installs another helper.
     */
    public boolean isNeedRefresh() {
        boolean tempNeedRefresh = needRefresh;
        needRefresh = false;
        return tempNeedRefresh;
    }

    public int getCurrentLaneCount(){
        return currentLaneCount;
    }

    public long getCurrentBaseTime(){
        return currentBaseTime;
    }

    public int getCurrentIndex(){
        return currentIndex;
    }
    
    /**
     * Scans the current lanes in order and returns the position of the first lane holding this
     * device id. It returns -1 when no lane matches, including when load has not filled the list
     * yet.
     */
    public int getSelectedIndex(int deviceId) {
        LaneAdapter temp = null;
        int index = -1;
        for (int i = 0; i < getCount(); i++) {
            temp = getLaneAdapterOf(i);
            // getLaneAdapterOf yields null for a bad index, hence the null check.
            if (temp != null && temp.getDevice() == deviceId) {
                index = i;
                Log.d("PhotoView", "MultiLaneAdapter::getSelectedIndex() deviceId/index: " + deviceId + "/" + index);
                return index;
            }
        }
        Log.d("PhotoView", "MultiLaneAdapter::getSelectedIndex() Not found!");
        return index;
    }
    
    /**
     * Turning all-lane mode on pins the window to a single lane at index 0, so the next load asks
     * the helper for exactly that lane. Turning it off leaves the current window as it is.
     */
    public void setIsAllLane(boolean alllane) {
        mIsAllLane = alllane;
        if( mIsAllLane ) {
            currentIndex = 0;
            currentLaneCount = 1;
        }
    }
    
    public boolean getIsAllLane() {
        return mIsAllLane;
    }
    
    public void setAllLeneColumnSize(int size) {
        mAllLeneColumnSize = size;
    }

    /**
     * Does nothing when no helper is set, and the listener is then never called. The lane list is
     * replaced only inside the helper's onLoaded callback, so callers see the previous lanes until
     * then. onFail keeps the old lanes and skips the listener.
     */
    public void load(final LoadListener listener) {
        if (sourceHelper != null) {
            // Sets the static mbCachedDevListValid flag on MainHeaderDecoration to false before
            // every load.
            MainHeaderDecoration.mbCachedDevListValid = false;
            final ArrayList<Integer> preparedDeviceList = new ArrayList<Integer>();
            if( mIsAllLane == false ) {
                final ArrayList<IDevice> deviceList = DataModel.getAppInstance().getPreparedDeviceList();
                for (final IDevice device : deviceList) {
                    preparedDeviceList.add(device.getId());
                }
            } else {
                // -2 requests the combined "all" lane
                preparedDeviceList.add(-2);
            }
            sourceHelper.loadDataSource(preparedDeviceList, new ISourceHelper.SourceLoadListener() {
                @Override
                public void onFail() {
                }

                @Override
                public void onLoaded(ISourceHelper sourceHelper) {
                    Log.d("shlee_All", "MultiLaneAdapter >>> onLoaded currentIndex: " + currentIndex + " currentLaneCount: " + currentLaneCount);
                    // The stored window goes to the helper before getLaneSize is read and before
                    // the per-lane adapters below are built.
                    sourceHelper.onLaneChanged(currentIndex, currentLaneCount);

                    Log.d("shlee_All", "MultiLaneAdapter >>> onLoaded laneSize: " + sourceHelper.getLaneSize());
                    // Old adapters are dropped and rebuilt in lane order, so list positions equal
                    // lane numbers; getLaneAdapterOf and getSelectedIndex rely on this.
                    clear();
                    for (int i = 0; i < sourceHelper.getLaneSize(); i++) {
                        LaneAdapter myAdapter = new LaneAdapter(mContext, sourceHelper, i);
                        Log.d("shlee_All", "myAdapter item size: " + myAdapter.getItemCount());
                        addAdapter(myAdapter);
                        // In all-lane mode, the configured count is set for every lane. Otherwise
                        // a count of 4 is set once and then reset to 3, and any other count is
                        // reset to 3 without being set. Example: a count of 4 with three lanes
                        // sets 4 while building lane 0; lanes 1 and 2 then take the last branch.
                        if(mIsAllLane){
                            myAdapter.mSourceHelper.setColumnSize(mAllLeneColumnSize);
                        } else if(mAllLeneColumnSize == 4){
                            myAdapter.mSourceHelper.setColumnSize(mAllLeneColumnSize);
                            mAllLeneColumnSize = 3;
                        } else {
                            mAllLeneColumnSize = 3;
                        }
                    }
                    listener.onLoad();
                }

            });
        }
    }

    public MultiLaneAdapter(Context context) {
        mContext = context;
    }

    public static interface LoadListener {
        public void onLoad();
    }

    /**
     * The lane window, meaning the first lane index and the number of lanes. It is handed to the
     * helper on each load and starts at index 0 with 3 lanes.
     */
    int currentLaneCount=3;
    int currentIndex = 0;
    long currentBaseTime;
    /**
     * Stores the new window and base time, then reloads unconditionally. Observers get true once
     * the helper reports the lanes as loaded. currentBaseTime is only stored here and read back
     * through getCurrentBaseTime.
     */
    public void onForceLaneChanged(final int index, final int laneCount, final long baseTime) {
        currentBaseTime = baseTime;
        currentIndex = index;
        currentLaneCount = laneCount;

        load(new LoadListener() {
            @Override
            public void onLoad() {
                setChanged();
                notifyObservers(true);
            }

        });

    }
    
    /**
     * Reloads only when the index or lane count differs; a change in baseTime alone is ignored and
     * not stored. Example: with window (0,3), a call with (0,3,t) does nothing, while (1,3,t)
     * reloads.
     */
    public void onLaneChanged(final int index, final int laneCount, final long baseTime) {
        if (currentIndex != index || currentLaneCount != laneCount) {
            onForceLaneChanged(index, laneCount, baseTime);
        }
    }

    public ISourceHelper getSourceHelper() {
        return sourceHelper;
    }

    public void clear() {
        adapters.clear();
    }

    public void addAdapter(LaneAdapter adapter) {
        adapters.add(adapter);
    }

    /**
     * Reloads with the unchanged window and passes false to observers, which marks a data refresh
     * rather than a lane change.
     */
    public void notifyDataSetChanged() {
        Log.d("MultiLaneAdapter", "notifyDataSetChanged");
        load(new LoadListener() {

            @Override
            public void onLoad() {
                Log.d("MultiLaneAdapter", "onLoad");

                setChanged();
                notifyObservers(false);
            }
        });

    }
    
    /**
     * Rebinds every existing lane adapter without asking the helper to reload its data.
     */
    public void updateLayout(){
        for(int i=0; i<getCount(); i++){
            if(getLaneAdapterOf(i) != null){
                getLaneAdapterOf(i).notifyDataSetChanged();
            }
        }
    }

    /**
     * Any exception from the lookup, such as one for an out-of-range lane number, is swallowed and
     * null is returned.
     */
    public LaneAdapter getLaneAdapterOf(int laneNumber) {
        LaneAdapter laneAdapter = null;
        try {
            laneAdapter = adapters.get(laneNumber);
        } catch (final Exception e) {
        } catch (final Throwable e) {
        }
        return laneAdapter;
    }

    public int getCount() {
        return adapters.size();
    }

	/**
	 * Adapter for one lane. It holds no items itself and forwards count, view type, creation and
	 * binding to the shared helper together with its lane number. The device id is fixed when the
	 * adapter is built.
	 */
	public static class LaneAdapter extends RecyclerView.Adapter {
        ISourceHelper mSourceHelper;

        private NoImageDecoration noImageDecoration;

        public NoImageDecoration getNoImageDecoration() {
            return noImageDecoration;
        }

        /**
         * Clears this decoration's tracked views, removes the NoImageDecoration owned by the
         * RecyclerView's current adapter, and adds this lane's decoration. The cast means any
         * adapter already set must be a LaneAdapter.
         */
        public void setRecyclerView(RecyclerView recyclerView) {
            noImageDecoration.clear();
            if (recyclerView.getAdapter() != null) {
                recyclerView.removeItemDecoration(((LaneAdapter) recyclerView.getAdapter()).getNoImageDecoration());
            }
            recyclerView.addItemDecoration(noImageDecoration);
        }

        int header_height;
        int laneNumber;
        int deviceId;

        public LaneAdapter(Context context, ISourceHelper sourceHelper, int laneNumber) {
            super();
            noImageDecoration = new NoImageDecoration(context);
            mSourceHelper = sourceHelper;
            this.laneNumber = laneNumber;
            Log.d("shlee_All" , "LaneAdapter laneNumber: " + laneNumber + " size: " + getItemCount());
            // Looked up once; a later reload builds new adapters instead of updating this one.
            deviceId = sourceHelper.getDeviceId(laneNumber);
            Log.d("shlee_All" , "LaneAdapter deviceId: " + deviceId);
            header_height = context.getResources().getDimensionPixelOffset(R.dimen.main_header_height);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = mSourceHelper.onCreateViewHolder(parent, viewType);
            // view type 5 is the "no image" placeholder
            if (viewType == 5 && !isLockLane()) {
                noImageDecoration.addView(viewHolder.itemView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The helper returns the view type it bound. In a lock lane, types 3 and 5 get the
            // lock background, and other types keep the holder's current background.
            final int viewType = mSourceHelper.onBindViewHolder(holder, position, laneNumber);
            if (isLockLane()) {
                if (viewType == 3 || viewType == 5) {
                    holder.itemView.setBackgroundResource(R.color.multilane_lock_background);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mSourceHelper.size(laneNumber);
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = mSourceHelper.getItemViewType(laneNumber, position);
            return viewType;
        }

        public int getDevice() {
            return deviceId;
        }

        private boolean isLockLane() {
            return deviceId == -9999;   
        }

    }

}
