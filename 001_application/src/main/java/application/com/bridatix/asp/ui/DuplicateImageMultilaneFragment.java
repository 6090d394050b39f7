/*
 * Shows duplicate images in a multi-lane view and keeps one single-column content adapter over the
 * gateway's Files table in step with the lanes. The adapter's query is copied from the lanes'
 * source getter, so a lane item's index names the same row in the adapter. Database changes reach
 * the fragment through a content observer and are throttled into a background reload, after which
 * the lane adapter is notified on the handler. Lane selection events are mirrored into the
 * adapter's multi-selection, and delete turns the selected rows into an _id list for a modal
 * delete activity. onCreateView must run before the other callbacks, because it creates the lane
 * adapter whose getter every query reads.
 */
package application.com.bridatix.asp.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.laneview.ISourceChangeListener;
import application.com.bridatix.asp.ui.laneview.MultiLaneAdapter;
import application.com.bridatix.asp.ui.laneview.MultiLaneView;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.ui.laneview.scroll.vertical.VerticalRecyclerViewScroller;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.SourceHelperFactory;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class DuplicateImageMultilaneFragment extends ContentListFragment implements ISourceChangeListener
{
    /**
     * Smallest gap, in milliseconds, that notifyDataChangeFromDB keeps between the end of one
     * background reload and the start of the next.
     */
    public static final int DBNOTI_MIN_INTERVAL_MSEC = 3000;
    private VerticalRecyclerViewScroller mMultiLaneScroller;

    private View mRootView = null;

    private MultiLaneView mMultilaneView = null;

    private MultiLaneAdapter mMultilaneAdapter = null;

    protected ContentObserver mContentObserver = null;
    /**
     * Both flags are written by the background task and read by the observer callback, hence
     * volatile. While either is true, further database notifications are dropped rather than
     * queued. The task already scheduled reloads everything, so dropping them loses no data.
     */
    private volatile boolean mbDuringChangeData = false;
    private volatile boolean mbIsThereDelayedEvent = false;
    /**
     * Wall-clock time at which the last background reload finished. It starts at 0, so the first
     * change is handled after only the 20 ms default delay.
     */
    private long mLastTimeNotificationDB = 0;
    /**
     * Handler bound to the looper of the thread that builds the fragment. It schedules the delayed
     * lane reset and the throttled reloads, and it carries the lane notification back from the
     * background task.
     */
    final Handler mDBEventDelayingHandler = new Handler();


    /**
     * Columns that prepareContentAdapter and createExpandedPhotoContentAdapter both request. Rows
     * are still identified by "_id" alone, through FIELD_IDS_NORMAL_SINGLE_DEVICE.
     */
    public static final String[] DEFAULT_PROJECTION = new String[]{
            "_id",
            "device_id",
            "source_media_id",
            "date_added",
            "date_modified",
            "datetaken",
            "full_uri",
            "_data",
            "mime_type",
            "media_type",
            "_display_name",
            "title",
            "burst_dup_id",
            "burst_id",
            "dup_id",
            "thumb_width",
            "thumb_height",
            "width",
            "height",
            "orientation",
            "_size",
            "is_lock",
            "parent_cloud_id",
            "is_loading",
    };

    /**
     * The fragment's only content adapter. It stays null until the first checkContentAdapter call,
     * and getContentAdapter returns it as is.
     */
    private SingleMediaTypeContentAdapter mConverterAdapter = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.duplicate_image_multilane, container, false);

        mMultilaneView = (MultiLaneView) mRootView.findViewById(R.id.duplicate_image_multilane_view);
        mMultilaneAdapter = new MultiLaneAdapter(getActivity().getApplicationContext());
        // The helper's getter supplies the where clause, arguments and sort order that
        // prepareContentAdapter copies into the content adapter, so it must be set before that
        // adapter is first built.
        mMultilaneAdapter.setSourceHelper(SourceHelperFactory.getDuplicatedImagesSourceHelper(getActivity()));
        mMultilaneView.setAdapter(mMultilaneAdapter);
        mMultilaneView.addSourceChangeListener(this);
        mMultilaneView.setPinchZoomEnabled(false);
        mMultilaneView.setDuplicationModeEnabled(true);
        mMultilaneAdapter.notifyDataSetChanged();

        mMultiLaneScroller = (VerticalRecyclerViewScroller) mRootView.findViewById(R.id.scroller);
        mMultilaneView.settingFastScroll(mMultiLaneScroller);

        // onChange runs on the looper of this new Handler and does nothing but feed the throttle
        // in notifyDataChangeFromDB.
        mContentObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(final boolean selfChange)
            {
                notifyDataChangeFromDB();
            }
        };

        // Both URIs are watched with descendants included, so one database write can fire onChange
        // twice. The mbIsThereDelayedEvent flag folds such bursts into one reload.
        getActivity().getContentResolver().registerContentObserver(
                CloudGatewayMediaStore.Images.Media.CONTENT_URI, true, mContentObserver);
        getActivity().getContentResolver().registerContentObserver(
                CloudGatewayMediaStore.Files.CONTENT_URI, true, mContentObserver);

        //init content adapter
        checkContentAdapter(false);
        mDBEventDelayingHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateMultiLaneView();
            }
        }, 100);

        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        // Undoes both registrations from onCreateView. One unregister covers them, because the
        // same observer object was registered for both URIs.
        if (mContentObserver != null)
        {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // The adapter is nulled here, which is why the runnable posted by dbNotificationTask
        // checks it for null before notifying.
        mMultilaneAdapter.clear();
        mMultilaneAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onStartedSelection()
    {
        // The host is cast to DuplicateImageMultilaneActivity, so this fragment can only be
        // attached to that activity; any other host throws ClassCastException here and in
        // onActivityResult.
        DuplicateImageMultilaneActivity activity = (DuplicateImageMultilaneActivity) getActivity();

        activity.openActionMode();
        activity.openEditToolbar();
    }

    @Override
    protected void onPlayAction()
    {
        // The copy takes over the single selected row and id from the content adapter and keeps
        // the full lane query, because onlySelectedContent is false. The player therefore starts
        // at the tapped item with every duplicate available.
        SingleMediaTypeContentAdapter adapter = createExpandedPhotoContentAdapter(false, false, false);
        startPlayer(adapter, 0, null, mConverterAdapter, null, 0);

        // If playback was started from edit mode, edit mode is left once the player has been
        // launched.
        if (isEditing())
        {
            exitEditMode();
        }

    }

    @Override
    public void onHScrollChange(int nScrollX)
    {
    }

    @Override
    public void onSizeChange(int nColumnWidth)
    {
    }

    @Override
    public void onMovedSelectedSources(final List<Integer> inICloudDevices, int targetDeviceType, final List<Source> movedSources)
    {
    }

    @Override
    public void onSelectedSingleSource(Source source)
    {
        if (source == null)
        {
            Log.e("ERROR", "DuplicateImageMultilaneFragment::onSelectedSingleSource source is null");
            return;
        }

        // The adapter is reloaded first if the lanes' query has changed. Otherwise source.index
        // could point at a row from the old result.
        checkContentAdapter(false);
        if (getContentAdapter() != null && getContentAdapter().getCount() > 0)
        {
            // source.index is used directly as the adapter row. This holds only while both run the
            // same where clause and sort order.
            getContentAdapter().setSingleSelectedRow(source.index);
            onPlayAction();
        }
    }

    @Override
    public void onSelectedWhenEditMode(Source source)
    {
        if (source == null)
        {
            Log.e("ERROR", "DuplicateImageMultilaneFragment::onSelectedWhenEditMode source is null");
            return;
        }

        // sources that are still loading cannot be selected
        if (source.is_loading != 0)
        {
            Log.i("MLV", "DuplicateImageMultilaneFragment::onSelectedWhenEditMode source is loading selection canceled!");
            return;
        }

        checkContentAdapter(true);
        if (getContentAdapter() != null)
        {
            Log.i("TEST", "~onSelectedWhenEditMode source=" + source.id + ", selected=" + source.isSelected
                    + ",num=" + getContentAdapter().getNumRowsMultiSelected());
            // The adapter's own count of selected rows, read after the change, is what
            // updateSelection shows. The lane's count is not used.
            getContentAdapter().setRowMultiSelected(source.index, source.isSelected);
            updateSelection(getContentAdapter().getNumRowsMultiSelected(), false);
        }
    }

    @Override
    public void onChangedSelection(List<Source> sourceList)
    {
        if (sourceList == null)
        {
            Log.e("ERROR", "DuplicateImageMultilaneFragment::onChangedSelection source is null");
            return;
        }

        checkContentAdapter(true);
        if (getContentAdapter() != null)
        {
            ContentAdapter<?> ct = getContentAdapter();
            // Every row is cleared first, so sourceList is treated as the whole new selection
            // rather than a change to the old one.
            ct.setAllRowsMultiSelected(false);
            for (Iterator<Source> itr = sourceList.iterator(); itr.hasNext(); )
            {
                Source it = itr.next();
                // Sources still loading are skipped, so they stay unselected even when the lane
                // marks them selected, just as in onSelectedWhenEditMode.
                if (it.is_loading == 0)
                {
                    ct.setRowMultiSelected(it.index, it.isSelected);

                }
            }
            updateSelection(getContentAdapter().getNumRowsMultiSelected(), false);
        }
    }


    /**
     * The adapter is created and loaded once, and reloaded when the lanes' query has changed; bEditing
     * is ignored, and editing is always switched on when the adapter is created.
     */
    public void checkContentAdapter(boolean bEditing)
    {
        if (mConverterAdapter == null)
        {
            mConverterAdapter = instantiateDefaultContentAdapter();
            mConverterAdapter.initContext(getActivity().getApplicationContext());
            // The query is set before the first load so that the first load already matches the
            // lanes.
            prepareContentAdapter(null);
            mConverterAdapter.loadData();
            getContentAdapter().setIsEditing(true);
        } else if (prepareContentAdapter(null))
        {
            // The getter's selection is known once the lanes have loaded; until then the adapter
            // held every file, whose rows the lanes' indexes don't name.
            mConverterAdapter.loadDataSynchronously();
        }
    }

    private void refreshContentAdapter()
    {
        // Reloads the content adapter synchronously once its data has been loaded
        if (mConverterAdapter != null)
        {
            // Before the first load has finished there is nothing to refresh, and the load already
            // under way reads the current query anyway.
            if (mConverterAdapter.isDataLoaded())
            {
                mConverterAdapter.loadDataSynchronously();
            }
        }
    }

    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter()
    {
        SingleMediaTypeContentAdapter contentAdapter =
                new SingleMediaTypeContentAdapter(FIELD_IDS_NORMAL_SINGLE_DEVICE, FIELD_TYPES_NORMAL);

        return contentAdapter;
    }

    /**
     * Single identity column of each row. Its entry in FIELD_TYPES_NORMAL sits at the same index.
     */
    protected static final String[] FIELD_IDS_NORMAL_SINGLE_DEVICE = new String[]{
            "_id",
    };

    protected static final int[] FIELD_TYPES_NORMAL = new int[]{
            1,
    };

    /**
     * filterSingleSelection goes straight to createFilteredAdapter. onlySelectedContent set to
     * true drops the notification URI and the sort order but keeps the getter's where clause;
     * doDeleteAction later replaces that clause. A NullPointerException thrown by the first call
     * returns null, and one thrown later returns an adapter that is only partly set up.
     */
    private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter(final boolean filterSingleSelection, final boolean forSelectedDevice, final boolean onlySelectedContent)
    {
        SingleMediaTypeContentAdapter adapter = null;
        try
        {
            adapter = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(filterSingleSelection);
            int rowNum = getContentAdapter().getSingleSelectedRow();
            MultiColumnContentId mid = (MultiColumnContentId) getContentAdapter().getSingleSelectedId();
            adapter.setSingleSelectedRow(rowNum);
            adapter.setSingleSelectedId(mid);
            Uri notiUri = null;
            // A null notification URI means the copy is not told of later database changes.
            if (!onlySelectedContent) notiUri = CloudGatewayMediaStore.Files.CONTENT_URI;

            String[] idsFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
            Uri uri = CloudGatewayMediaStore.Files.CONTENT_URI;

            String[] projection = DEFAULT_PROJECTION;
            adapter.setProjection(projection);

            adapter.setIdFields(idsFields, FIELD_TYPES_NORMAL);
            if (!onlySelectedContent)
            {
                adapter.setSelection(mMultilaneAdapter.getSourceHelper().getOurGetter().getQueryWhere());
                adapter.setSortOrder(mMultilaneAdapter.getSourceHelper().getOurGetter().getQuerySortOption());
                String[] whereArgs = null;
                adapter.setSelectionArgs(whereArgs);
            } else
            {
                adapter.setSelection(mMultilaneAdapter.getSourceHelper().getOurGetter().getQueryWhere());
                String[] whereArgs = null;
                adapter.setSelectionArgs(whereArgs);
            }
            adapter.setUri(uri);
            adapter.setNotificationUri(null, notiUri);
        } catch (NullPointerException e)
        {
            // eat it
        }
        return adapter;
    }

    /**
     * Each setter's boolean result is ORed into changed, and checkContentAdapter reloads when the
     * result is true. setIdFields, setSectionContentAdapter and setNotificationUri are not
     * counted. The cast requires that mConverterAdapter already exists.
     */
    protected boolean prepareContentAdapter(String headerSectionMode)
    {
        boolean changed = false;
        ContentAdapter<?> cntRef = getContentAdapter();

        //duplicate tile contents
        String selection = mMultilaneAdapter.getSourceHelper().getOurGetter().getQueryWhere();

        String[] selectionArgs = mMultilaneAdapter.getSourceHelper().getOurGetter().getQueryWhereArgs();
        SingleMediaTypeContentAdapter contentAdapter = (SingleMediaTypeContentAdapter) cntRef;


        final int[] FIELD_TYPES = FIELD_TYPES_NORMAL;
        final Uri PROVIDER_URI = CloudGatewayMediaStore.Files.CONTENT_URI;
        final String[] FIELD_IDS = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        final Uri NOTIFICATION_URI = CloudGatewayMediaStore.Files.CONTENT_URI;
        final String[] PROJECTION = DEFAULT_PROJECTION;
        final String sortBy = mMultilaneAdapter.getSourceHelper().getOurGetter().getQuerySortOption();
        contentAdapter.setIdFields(FIELD_IDS, FIELD_TYPES);
        changed |= contentAdapter.setUri(PROVIDER_URI);
        changed |= contentAdapter.setProjection(PROJECTION);
        changed |= contentAdapter.setSelection(selection);
        changed |= contentAdapter.setSelectionArgs(selectionArgs);
        changed |= contentAdapter.setSortOrder(sortBy);
        contentAdapter.setSectionContentAdapter(null);

        contentAdapter.setNotificationUri(null, NOTIFICATION_URI);

        return (changed);
    }

    /**
     * This passes filterSingleSelection = true and onlySelectedContent = true, so the result has
     * no sort order and no notification URI until doDeleteAction fills them in.
     */
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(final boolean forSelectedDevice)
    {
        final boolean onlySelected = true;

        return (createExpandedPhotoContentAdapter(onlySelected, false, true));
    }

    public MultiLaneView getMultilaneView()
    {
        return mMultilaneView;
    }

    /**
     * Reloads the content adapter if its data is loaded, then redraws the lanes. It returns true
     * in every case.
     */
    public boolean refreshMultilaneView()
    {
        refreshContentAdapter();

        mMultilaneAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Throttle for database notifications. Example: the last reload ended at 10000 ms and a change
     * comes at 11000; 10000 + 3000 > 11000, so the delay is 13000 - 11000 = 2000 ms. A change at
     * 14000 gets the 20 ms default instead.
     */
    private void notifyDataChangeFromDB()
    {
        Log.i("MLV", "notifyDataChangeFromDB called 1");
        if (mbDuringChangeData == false && mbIsThereDelayedEvent == false)
        {
            Log.i("MLV", "notifyDataChangeFromDB called 2");
            mbIsThereDelayedEvent = true;   // there are some update commands from DB
            long nCurTime = System.currentTimeMillis();
            long nDelayTime = 20;
            if (nCurTime < mLastTimeNotificationDB + DBNOTI_MIN_INTERVAL_MSEC)
            {
                // keep at least DBNOTI_MIN_INTERVAL_MSEC between refreshes
                nDelayTime = mLastTimeNotificationDB + DBNOTI_MIN_INTERVAL_MSEC - nCurTime;
            }

            mDBEventDelayingHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    new dbNotificationTask().execute(0);
                }
            }, nDelayTime);

        }
    }

    /**
     * Reloads the content adapter on a background thread while holding its monitor. It then posts
     * the lane redraw to mDBEventDelayingHandler, so the lane adapter is touched only on that
     * handler's looper.
     */
    private class dbNotificationTask extends AsyncTask<Integer, Integer, Long>
    {
        @Override
        protected Long doInBackground(final Integer... params)
        {
            mbDuringChangeData = true;
            try
            {
                synchronized (mConverterAdapter)
                {
                    refreshContentAdapter();

                    mDBEventDelayingHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mMultilaneAdapter != null)
                            {
                                mMultilaneAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    Log.i("MLV", "notifyDataSetChanged called");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // These resets come after the catch, so an Exception during the reload still clears
            // the flags and later notifications are not blocked for good.
            mbDuringChangeData = false;
            mbIsThereDelayedEvent = false;
            // This is the end time of this reload, and the next notification measures
            // DBNOTI_MIN_INTERVAL_MSEC from it.
            mLastTimeNotificationDB = System.currentTimeMillis();
            return null;
        }
    }

    /**
     * The lane view does all the drawing, so the base class gets a list adapter that reports
     * itself loaded, empty and with nothing selected.
     */
    @Override
    protected ContentListAdapter getContentListAdapter()
    {
        if (mDummyListAdapter == null)
            mDummyListAdapter = new DummyListAdapter(this);

        return mDummyListAdapter;
    }

    private DummyListAdapter mDummyListAdapter = null;

    private class DummyListAdapter extends ContentListAdapter
    {

        public DummyListAdapter(ContentListFragment clt)
        {
            super(clt);
        }

        @Override
        public boolean isDataLoaded()
        {
            return true;
        }

        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public int getNumItemsSelected()
        {
            return 0;
        }

        @Override
        public long getSizeItemsSelected()
        {
            return 0;
        }

        @Override
        protected boolean isAllSelected()
        {
            return false;
        }

        @Override
        protected void setAllSelected(boolean selected)
        {

        }

        @Override
        protected void retainListViewPosition(ListView listView)
        {

        }

        @Override
        protected void setListViewPosition(ListView listView)
        {

        }

        @Override
        public String toString()
        {
            return "DuplicateImageMultilaneFragment";
        }
    }

    @Override
    public ContentAdapter<?> getContentAdapter()
    {
        return mConverterAdapter;
    }

    /**
     * The list always holds exactly one element, and that element is null before
     * checkContentAdapter has run.
     */
    @Override
    public ArrayList<ContentAdapter<?>> getContentAdapters()
    {

        ArrayList<ContentAdapter<?>> contentAdapters = new ArrayList<ContentAdapter<?>>();
        contentAdapters.add(mConverterAdapter);

        return contentAdapters;
    }

    @Override
    protected int getMediaType()
    {
        return 0;
    }

    @Override
    protected boolean isPossibleToLock()
    {
        return false;
    }

    @Override
    protected boolean isPossibleToUnlock()
    {
        return false;
    }

    @Override
    protected ContextItemType getContextItemType(View v)
    {
        return null;
    }

    @Override
    protected void loadTotalFileSizeSelectedForDelete()
    {

    }

    @Override
    protected void onDeleteAction(boolean recycleBin)
    {
        // A null device filter makes doDeleteAction take the device id from getDevice(), if there
        // is one.
        doDeleteAction(null, recycleBin);
    }

    protected void doDeleteAction(final int[] deviceFilter, boolean recycleBin)
    {
        SingleMediaTypeContentAdapter deleteAdapter = getDeleteContentAdapter(false);
        if (deleteAdapter == null)
        {
            Log.d("debug", "doDeleteAction : deleteAdapter is null..");
        } else
        {
            // Sorting by device_id is the order in which the rows become the media set given to
            // the delete activity.
            deleteAdapter.setSortOrder("device_id");

            // Make selection criteria by using file ids
            ArrayList<Integer> deviceIds = getIdsInDB();
            // The replacement clause has one placeholder per selected id. For ids 5, 9 and 12, the
            // loop below binds "5", "9" and "12" in that order.
            String selection = "(" +
                    UiUtils.createSqlInParameterizedString("_id", deviceIds.size()) +
                    ")";
            deleteAdapter.setSelection(selection);

            // When nothing is selected, the clause is set but no dialog is started.
            if (deviceIds.size() > 0) // open the delete dialog only when something is selected
            {
                String[] selectionArgs = new String[deviceIds.size()];
                for (int i = 0; i < deviceIds.size(); i++)
                {
                    selectionArgs[i] = Integer.toString(deviceIds.get(i));
                }
                deleteAdapter.setSelectionArgs(selectionArgs);

                CloudGatewayMediaSet selectedSet = deleteAdapter.createMediaSet();

                Intent deleteIntent = CloudGatewayFileDeleteUtils.getInstance(getActivity())
                        .createModalDeleteActivityIntent(selectedSet);
                deleteIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
                deleteIntent.putExtra("com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", recycleBin);

                // A filter holding exactly one device wins over the fragment's current device; a
                // filter of any other length falls back to getDevice().
                if (deviceFilter != null && 1 == deviceFilter.length)
                {
                    deleteIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", deviceFilter[0]);
                } else if (getDevice() != null)
                {
                    deleteIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getDevice().getId());
                }

                // For each device that has a lane, its display name and item count are sent to the
                // remote log and to analytics. getDeviceById's result is dereferenced without a
                // check.
                for (Integer integer : mMultilaneView.getSourceDeviceId())
                {
                    int nCount = mMultilaneView.getNumberOfContents(integer);
                    String strStaticString = DataModel.getInstance().getDeviceById(integer.intValue()).getDisplayName();
                    RemoteLogger.addGsimLog("0823", strStaticString, nCount);
                    AnalyticsManager.logEvent(getActivity(), "File delete", "(by menu) in " + strStaticString + ", " + nCount + " files");
                }

                deleteIntent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", deviceIds.size());
                // Request code 103 is matched in onActivityResult to close action mode and refresh
                // once the deletion is confirmed.
                startActivityForResult(deleteIntent, 103);
            }
        }
    }

    /**
     * Turns selected adapter rows into their "_id" values by moving the adapter's cursor to each
     * row. Rows it cannot move to are skipped, so the list can be shorter than the selection.
     */
    protected ArrayList<Integer> getIdsInDB()
    {
        SingleMediaTypeContentAdapter mediaContentAdapter = (SingleMediaTypeContentAdapter) getContentAdapter();
        int[] selectedRows = mediaContentAdapter.getAllSelectedRows();

        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < selectedRows.length; i++)
        {
            if (mediaContentAdapter.moveToPosition(selectedRows[i]))
            {
                int id = CursorUtils.getInt(mediaContentAdapter, "_id");
                Log.i("TEST", "DuplicateImageMultilaneFragment::getDeviceIds(), deviceId to add is " + id);
                ids.add((Integer) id);
            }
        }

        return ids;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 103:
                if (resultCode == android.app.Activity.RESULT_OK)
                {
                    ((DuplicateImageMultilaneActivity) getActivity()).closeActionMode();

                    // The content adapter is reloaded and the lanes redrawn at once. The options
                    // menu is rebuilt 100 ms later on the handler.
                    refreshMultilaneView();
                    mDBEventDelayingHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((DuplicateImageMultilaneActivity) getActivity()).invalidateOptionsMenu();
                        }
                    }, 100);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onSendToAction(boolean bMove)
    {

    }

    @Override
    protected void onSendToAction(boolean bMove, int targetDeviceId)
    {

    }

    @Override
    protected void onSendToAction(boolean bMove, int targetDeviceId, String targetAbsPath)
    {

    }

    @Override
    protected boolean onShareAction()
    {
        return false;
    }

    @Override
    protected void onSafeLockAction()
    {

    }

    @Override
    protected String getSendToDialogFragValue()
    {
        return null;
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory category, IDevice targetDevice)
    {

    }

    public void updateMultiLaneView()
    {
        // resetLane runs 100 ms after onCreateView returns, through the handler.
        mMultilaneView.resetLane();
    }

    /**
     * Makes sure the adapter exists and matches the lanes, then clears every row's
     * multi-selection.
     */
    public void initSelection()
    {
        checkContentAdapter(true);
        if (getContentAdapter() != null)
        {
            getContentAdapter().setAllRowsMultiSelected(false);
        }
    }

    public boolean isMultiLaneViewEmpty()
    {
        // A size(0) of 0 or 1 counts as empty, and 2 or more does not.
        int size = mMultilaneAdapter.getSourceHelper().size(0);
        return size <= 1;
    }
}
