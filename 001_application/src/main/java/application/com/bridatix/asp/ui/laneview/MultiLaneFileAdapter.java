/*
 * Keeps one RecyclerView adapter per file lane, rebuilds them when the lane window or data
 * changes, and then notifies its observers. After setSourceHelper, calls to onLaneChanged,
 * onForceLaneChanged or notifyDataSetChanged go through load. load sends the prepared device ids,
 * minus the lock lane, to the helper. The helper's onLoaded callback replaces the lane list with
 * one LaneAdapter per lane and then fires the listener. Observers get true after a lane change and
 * false after a plain refresh. Each LaneAdapter forwards counts, view types and binding to the
 * shared helper for its lane number.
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

public class MultiLaneFileAdapter extends Observable {
    final static String TAG = "MainFile_MultiAdapter";
    private Context mContext;
    private ISourceHelper sourceHelper;
    private ArrayList<LaneAdapter> adapters = new ArrayList<LaneAdapter>();
    /**
     * Raised when a different helper is installed and cleared by isNeedRefresh.
     */
    private boolean needRefresh = false;

    public void setSourceHelper(ISourceHelper sourceHelper) {
        // Reference comparison: setting the same helper again does not raise the flag.
        if (this.sourceHelper != sourceHelper) {
            needRefresh = true;	
            this.sourceHelper = sourceHelper;
        }
    }

    /**
     * Returns true only once after each helper change, resetting the flag as it reads it.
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
     * Returns the position of the first lane whose device id matches. It returns -1 when none
     * matches or when no lanes are loaded yet.
     */
    public int getSelectedIndex(int deviceId) {
        LaneAdapter temp = null;
        int index = -1;
        for (int i = 0; i < getCount(); i++) {
            temp = getLaneAdapterOf(i);
            if (temp.getDevice() == deviceId) {
                index = i;
                Log.d("PhotoView", "MultiLaneAdapter::getSelectedIndex() deviceId/index: " + deviceId + "/" + index);
                return index;
            }
        }
        Log.d("PhotoView", "MultiLaneAdapter::getSelectedIndex() Not found!");
        return index;
    }

    /**
     * Does nothing without a helper. The lane list changes only when the helper calls onLoaded;
     * onFail keeps the old lanes and the listener is not called.
     */
    public void load(final LoadListener listener) {
        Log.d(TAG,"******** load  *********");
        if (sourceHelper != null) {
            final ArrayList<Integer> preparedDeviceList = new ArrayList<Integer>();
            // There is no all-lane mode here, so the ids always come from the prepared device
            // list.
            final ArrayList<IDevice> deviceList = DataModel.getAppInstance().getPreparedDeviceList();
            for (final IDevice device : deviceList) {
                // -9999 is the lock lane, which has no file view
                if( device.getId() != -9999) {
                    preparedDeviceList.add(device.getId());
                }
            }
            sourceHelper.loadDataSource(preparedDeviceList, new ISourceHelper.SourceLoadListener() {
                @Override
                public void onFail() {
                }

                @Override
                public void onLoaded(ISourceHelper sourceHelper) {
                    Log.d(TAG," **** onLoaded **** ");
                    // The stored window reaches the helper before its lane count is read and the
                    // adapters are built.
                    sourceHelper.onLaneChanged(currentIndex, currentLaneCount);

                    // Rebuilt in lane order, so positions match the lane numbers that
                    // getLaneAdapterOf and getSelectedIndex expect.
                    clear();
                    for (int i = 0; i < sourceHelper.getLaneSize(); i++) {
                        LaneAdapter myAdapter = new LaneAdapter(mContext, sourceHelper, i);
                        addAdapter(myAdapter);
                    }
                    listener.onLoad();
                }

            });
        }
    }

    public MultiLaneFileAdapter(Context context) {
        mContext = context;
    }

    public static interface LoadListener {
        public void onLoad();
    }

    /**
     * Lane window handed to the helper on every load; it starts at index 0 with 3 lanes.
     */
    int currentLaneCount=3;
    int currentIndex = 0;
    long currentBaseTime;
    /**
     * Stores the window and base time, then always reloads; observers then receive true. The base
     * time is only stored here and read back through getCurrentBaseTime.
     */
    public void onForceLaneChanged(final int index, final int laneCount, final long baseTime) {
        Log.d(TAG,"index: "+index +" **** onForceLaneChanged  ****");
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
     * Skips the reload when neither the index nor the lane count changed; baseTime alone does not
     * trigger a reload and is then not stored.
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
        Log.d(TAG,"########## clear ##########");
        adapters.clear();
    }

    public void addAdapter(LaneAdapter adapter) {
        Log.d(TAG,"########## add adapter :::  ##########  Device id:" + adapter.getDevice());
        adapters.add(adapter);
    }

    /**
     * Reloads with the current window and passes false to observers to mark a data refresh.
     */
    public void notifyDataSetChanged() {
        Log.d(TAG," **** notifyDataSetChanged **** ");
        load(new LoadListener() {

            @Override
            public void onLoad() {
                Log.d("MainFile_Adapter", "onLoad");

                setChanged();
                notifyObservers(false);
            }
        });

    }

    /**
     * Rebinds every existing lane without reloading data.
     */
    public void updateLayout(){
        Log.d(TAG," **** updateLayout **** ");
        for(int i=0; i<getCount(); i++){
            getLaneAdapterOf(i).notifyDataSetChanged();
        }	
    }

    /**
     * Throws IndexOutOfBoundsException for a lane number outside 0 to getCount()-1.
     */
    public LaneAdapter getLaneAdapterOf(int laneNumber) {
        Log.d(TAG," #### getLaneAdapterOf ##### laneNum:: "+laneNumber);
        return adapters.get(laneNumber);
    }

    public int getCount() {
        return adapters.size();
    }

    /**
     * Lane adapter with no overlay decoration; setRecyclerView has no effect here. The device id
     * is fixed at construction, and a reload builds fresh adapters.
     */
    public static class LaneAdapter extends RecyclerView.Adapter {
        ISourceHelper mSourceHelper;
        final static String TAG = "MainFile_LaneAdapter";

        public void setRecyclerView(RecyclerView recyclerView) {
        }

        int header_height;
        int laneNumber;
        int deviceId;

        public LaneAdapter(Context context, ISourceHelper sourceHelper, int laneNumber) {
            super();
            mSourceHelper = sourceHelper;
            this.laneNumber = laneNumber;
            deviceId = sourceHelper.getDeviceId(laneNumber);
            header_height = context.getResources().getDimensionPixelOffset(R.dimen.main_header_height);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d(TAG,"====================== onCreateViewHolder ========================");
            RecyclerView.ViewHolder viewHolder = mSourceHelper.onCreateViewHolder(parent, viewType);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.d(TAG,"====================== onBindViewHolder ========================");
            // The view type the helper returns is discarded, so file lanes get no lock styling.
            mSourceHelper.onBindViewHolder(holder, position, laneNumber);
        }

        @Override
        public int getItemCount() {
            return mSourceHelper.size(laneNumber);
        }

        @Override
        public int getItemViewType(int position) {
            Log.d(TAG,"position: " +position+"  ==================== getItemViewType ========================");
            int viewType = mSourceHelper.getItemViewType(laneNumber, position);
            return viewType;
        }

        public int getDevice() {
            return deviceId;
        }

    }
}
