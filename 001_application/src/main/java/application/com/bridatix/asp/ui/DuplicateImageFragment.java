/*
 * Finds images duplicated across exactly the same set of two or more storages, and shows one card
 * per such storage set with thumbnails and storage icons. onCreateView builds the views, binds
 * DuplicateListAdapter to mDuplicateImageInfoList, starts a load, and registers a ContentObserver
 * that restarts the load whenever the image store changes. Each load runs on a worker thread that
 * polls until no device's cloud meta sync is running. It then lists the device combinations,
 * queries duplicates for each one, pre-fills the shared bitmap LRU cache, and swaps the results
 * into the adapter's list on the UI thread. The bOnLoadingImages flag keeps loads from
 * overlapping, and mDestroyed lets a waiting load give up.
 */
package application.com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.media.AspThumbnailCache;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;

public class DuplicateImageFragment extends Fragment {
    /**
     * One result row: the device ids of a combination, the matching images grouped per device id,
     * and the set of dup ids found on exactly those devices.
     */
    public static class DuplicateImageInfoForEachStorageCombination {
        /**
         * Kept in combination order; index 0 picks the image list used for thumbnails and sets the
         * order of storage icons.
         */
        ArrayList<Integer> deviceIds;
        /**
         * Keyed by every id in deviceIds, each pre-filled with an empty list, so a lookup by a
         * row's device id never yields null.
         */
        public HashMap<Integer, ArrayList<ImageInfoStruct>> imageLists;
        /**
         * A TreeSet, so a descending iteration gives the highest dup ids first, matching the
         * query's descending order.
         */
        TreeSet<Integer> dupIds;
    }

    /**
     * Per-image record; the query loop fills only imageId, storageId and dupId, and the other
     * fields keep their defaults.
     */
    public static class ImageInfoStruct {
        public long imageId;
        public String displayName;
        public long storageId;
        public long dateAdded;
        public String fileId;
        public String data;
        public long dupId;
        public long size;
        public long groupId;
    }

    /**
     * Shared by reference with the adapter; it is cleared and refilled only on the UI thread after
     * a load, followed by notifyDataSetChanged.
     */
    private ArrayList<DuplicateImageInfoForEachStorageCombination> mDuplicateImageInfoList =
            new ArrayList<DuplicateImageInfoForEachStorageCombination>();

    private DuplicateListAdapter mDuplicateImageListViewAdapter;

    /**
     * Volatile because the worker thread clears it while the UI thread tests and sets it.
     */
    private volatile boolean bOnLoadingImages = false;

    private View mProgress;

    private View mNoItemsView;

    private LinearLayout mCardListLayout;

    /**
     * Set false in onCreateView and true in onDestroyView; the worker reads it only while it waits
     * for meta sync.
     */
    private boolean mDestroyed;

    ContentResolver mContentResolver;

    ContentObserver mContentObserver;

    /**
     * Called when the view hierarchy is being removed
     *
     * The Duplicate fragment records when its view is destroyed so that the
     * loading thread stops waiting for the meta sync to complete.
     */
    @Override
    public void onDestroyView() {
        mDestroyed = true;
        super.onDestroyView();
    }

    /*
     * check whether all metas are synchronized or not.
     * If some of metas of any device is not synchronized, then return false.
     */
    private boolean isMetaSyncComplete() {
        // Starts true, so an empty device list, or devices with no DeviceSLPF or no
        // CloudStorageSync, count as complete; the first device with a running sync makes it false
        // and ends the scan.
        boolean bMetaSyncComplete = true;
        ArrayList<IDevice> device_list = DataModel.getAppInstance().getPreparedDeviceList(true);

        for (int dev_idx = 0; dev_idx < device_list.size(); dev_idx++) {
            IDevice device = device_list.get(dev_idx);
            if (device != null) {
                int deviceId = device.getId();
                DeviceSLPF aspDevice = DataModelSLPF.getInstance().getDeviceById(deviceId);

                if (aspDevice != null) {
                    CloudStorageSync storageSync = aspDevice.getCloudStorageSync();

                    if (storageSync != null) {
                        if (storageSync.isCloudStorageSyncRunning()) {
                            bMetaSyncComplete = false;
                            break;
                        }
                    }
                }
            }
        }

        return bMetaSyncComplete;
    }

    /**
     * Shared decode options for every thumbnail request; a sample size of 1 means the decoder does
     * no downscaling, and ARGB_8888 uses four bytes per pixel.
     */
    static final BitmapFactory.Options options = new BitmapFactory.Options();
    static {
        options.inDither = true;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * The capacity 0x800000 is counted in bytes because sizeOf returns each bitmap's byte count; a
     * bitmap decoded at 320 by 320 in ARGB_8888 takes 409,600 bytes, so about 20 such thumbnails
     * fit before the least recently used one is evicted. Keys are image ids.
     */
    private LruCache<Long, Bitmap> mBitmapCache = new LruCache<Long, Bitmap>(0x800000) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return value.getByteCount();
        };

    };

    public static DuplicateImageInfoForEachStorageCombination s_dupImgInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset here so that a view recreated after onDestroyView can load again.
        mDestroyed = false;
        View rootView = inflater.inflate(R.layout.duplicate_image_card_list, container, false);
        mProgress = rootView.findViewById(R.id.progress);
        // The progress view is visible and both result views are hidden until the first load posts
        // its result.
        mProgress.setVisibility(View.VISIBLE);
        mNoItemsView = rootView.findViewById(R.id.noItemsTextView);
        mNoItemsView.setVisibility(View.GONE);

        mCardListLayout = (LinearLayout) rootView.findViewById(R.id.cardListLayout);
        mCardListLayout.setVisibility(View.GONE);
        // With a non-null root, inflate attaches the card to mCardListLayout and returns that
        // root, so card_layout is mCardListLayout itself and the list is found inside it.
        LinearLayout card_layout = (LinearLayout) inflater.inflate(R.layout.duplicate_image_card, mCardListLayout);
        ListView listView = (ListView) card_layout.findViewById(R.id.duplicationList);

        mDuplicateImageListViewAdapter = new DuplicateListAdapter(getActivity(), mDuplicateImageInfoList);
        listView.setAdapter(mDuplicateImageListViewAdapter);

        mContentResolver = getActivity().getApplicationContext().getContentResolver();

        // Started after the adapter is set, because the load's UI step notifies this adapter.
        showDuplicateImageList();

        // onCreateView can run again for the same fragment after onDestroyView, so an observer
        // left from a previous view is removed before a new one replaces it.
        if (mContentObserver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
        // The Handler is created on the UI thread here, so onChange runs there and may call
        // showDuplicateImageList, which reads resources.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                showDuplicateImageList();
            }

        };

        Context context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
        // notifyForDescendants is true, so a change to any image row under the URI triggers a
        // reload; a change that arrives during a running load is dropped by the busy flag.
        context.getContentResolver().registerContentObserver(CloudGatewayMediaStore.Images.Media.CONTENT_URI, true, mContentObserver);

        return rootView;
    }

    /**
     * Starts at most one background load at a time; a request arriving while one runs is dropped
     * and returns false instead of being queued. The flag is cleared after a finished load or
     * when the wait loop ends because the view was destroyed.
     */
    private boolean showDuplicateImageList() {
        boolean bDuplicationListFound = true;

        if (bOnLoadingImages) {
            bDuplicationListFound = false;
        } else {
            bOnLoadingImages = true;

            int orientation = getResources().getConfiguration().orientation;
            // Same 5 or 9 limit that getView uses, so the pre-loaded thumbnails are exactly the
            // ones a card will show.
            final int max_thumbnail_count = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 5 : 9;
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Polls once per second. The destroyed flag is checked only while sync is
                    // still running, so a view that is gone ends the wait without touching the UI,
                    // but once sync is complete the load runs to the end even if the view has
                    // gone.
                    while (true) {
                        if (isMetaSyncComplete()) {
                            ArrayList<IDevice> deviceList = DataModel.getAppInstance().getPreparedDeviceList(true);

                            // Null entries leave 0 at their index in the id array.
                            int[] deviceIdList = new int[deviceList.size()];
                            for (int idx = 0; idx < deviceList.size(); idx++) {
                                IDevice device = deviceList.get(idx);
                                if (device != null) {
                                    deviceIdList[idx] = device.getId();
                                }
                            }

                            // First, Create available storage combinations.
                            ArrayList<ArrayList<Integer>> storageCombinations = new ArrayList<ArrayList<Integer>>();
                            // Largest combinations come first: ids {1,2,3} give [1,2,3], then
                            // [1,2], [1,3], [2,3]. With fewer than two devices no combination is
                            // made, and the load shows the empty view.
                            for (int num_storage = deviceIdList.length; num_storage >= 2; num_storage--) {
                                generateStorageCombinations(deviceIdList, num_storage, new ArrayList<Integer>(), 0,
                                        storageCombinations);
                            }

                            ArrayList<DuplicateImageInfoForEachStorageCombination> tmpDuplicateImageInfoList =
                                    new ArrayList<DuplicateImageInfoForEachStorageCombination>();

                            // Second, Get duplicated image info for each storage combination.
                            for (ArrayList<Integer> deviceIds : storageCombinations) {
                                // Null means this exact device set has no duplicates, so the
                                // combination is left out of the list.
                                DuplicateImageInfoForEachStorageCombination dupImgInfoForEachStorageCombination =
                                        findDuplicatationInfoForOneStorageCombination(deviceIds);
                                if (dupImgInfoForEachStorageCombination != null) {
                                    Log.d("duplication", "combination : " + deviceIds);

                                    tmpDuplicateImageInfoList.add(dupImgInfoForEachStorageCombination);

                                    // Pre-load image bitmap for UI thread.
                                    int dup_img_num = dupImgInfoForEachStorageCombination.dupIds.size();
                                    // Decodes and caches the thumbnails that getView will ask for,
                                    // taken from the first device's list in descending dup id
                                    // order, so the UI thread mostly finds them in mBitmapCache.
                                    int real_thumbnail_num = Math.min(dup_img_num, max_thumbnail_count);
                                    Iterator<Integer> dit = dupImgInfoForEachStorageCombination.dupIds.descendingIterator();
                                    for (int num = 0; dit.hasNext() && num < real_thumbnail_num; num++) {
                                        long dupId = dit.next();
                                        ImageInfoStruct imgInfoStruct = findImageInfoFromImageInfoListByDupId(
                                                        dupImgInfoForEachStorageCombination.imageLists.get(
                                                                dupImgInfoForEachStorageCombination.deviceIds.get(0)), (int) dupId);
                                        getThumbnailImage(imgInfoStruct);
                                    }
                                }
                            }

                            // Third, Update ListView UI.
                            final boolean isDuplicateImageInfoListEmpty = tmpDuplicateImageInfoList.isEmpty();
                            // If the fragment is detached the results are discarded, but the busy
                            // flag below is still cleared.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgress.setVisibility(View.GONE);

                                        if (isDuplicateImageInfoListEmpty) {
                                            // There is no duplication.
                                            mNoItemsView.setVisibility(View.VISIBLE);
                                            mCardListLayout.setVisibility(View.GONE);
                                        } else {
                                            // There is at lease one duplication.
                                            mNoItemsView.setVisibility(View.GONE);
                                            mCardListLayout.setVisibility(View.VISIBLE);
                                        }

                                        // The list is swapped on the UI thread because the
                                        // ListView reads it through the adapter there.
                                        mDuplicateImageInfoList.clear();
                                        mDuplicateImageInfoList.addAll(tmpDuplicateImageInfoList);
                                        mDuplicateImageListViewAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            // Cleared right after posting, so a new load may start before this UI
                            // update has run.
                            bOnLoadingImages = false;
                            break;
                        } else {
                            // Stop showing duplicate images when user navigates away
                            if (mDestroyed) {
                                bOnLoadingImages = false;
                                break;
                            }
                        }

                        // Interruption is ignored and the loop simply polls again.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            });
            thread.start();
        }

        return bDuplicationListFound;
    }

    /**
     * Recursive choose-k enumeration: each call extends a copy of deviceIds with one id at or
     * after next_available_idx, so ids keep array order and no combination repeats. Example with
     * {1,2,3} and k=2: [1] leads to [1,2] and [1,3], [2] leads to [2,3], and [3] reaches the end
     * at size 1 and adds nothing. Each level works on its own copy, so a full list can be added as
     * it is.
     */
    private void generateStorageCombinations(int[] deviceList, int combination_num, ArrayList<Integer> deviceIds,
                                             int next_available_idx, ArrayList<ArrayList<Integer>> storageCombinations) {
        if (deviceIds.size() == combination_num) {
            storageCombinations.add(deviceIds);
        } else {
            for (int combination_idx = next_available_idx; combination_idx < deviceList.length; combination_idx++) {
                ArrayList<Integer> tmpCombination = new ArrayList<Integer>();
                tmpCombination.addAll(deviceIds);
                tmpCombination.add(deviceList[combination_idx]);

                generateStorageCombinations(deviceList, combination_num, tmpCombination, combination_idx + 1, storageCombinations);
            }
        }
    }

    /**
     * Returns the images of every dup id present on each device of the combination and on no other
     * device, or null when the cursor is null or empty.
     */
    private DuplicateImageInfoForEachStorageCombination findDuplicatationInfoForOneStorageCombination(
            ArrayList<Integer> deviceIds) {
        Uri uri = ASPMediaStore.Images.Media.CONTENT_URI;

        String[] projection = {
                "_id",
                "_display_name",
                "device_id",
                "date_added",
                "_data",
                "dup_id",
                "group_id",
                "_size",
                "source_media_id"

        };

        int storageNum = deviceIds.size();

        StringBuilder sb_selection_1 = new StringBuilder();

        // Reads indexes 0 and 1 directly, so deviceIds must hold at least two ids; for [3,5,8]
        // this becomes " device_id in ( 3 , 5 , 8 ) ".
        sb_selection_1.append(" device_id in ( " + deviceIds.get(0) + " , " + deviceIds.get(1));
        for (int storage_idx = 2; storage_idx < storageNum; storage_idx++) {
            int deviceId = deviceIds.get(storage_idx);
            sb_selection_1.append(" , " + deviceId);
        }
        sb_selection_1.append(" ) ");

        StringBuilder sb_selection_2 = new StringBuilder();

        // A subquery over unlocked images with one row per dup id and device pair, so counting
        // device_id counts distinct devices rather than copies on one device.
        sb_selection_2.append(" ( select * ");
        sb_selection_2.append(" from IMAGES ");
        sb_selection_2.append(" where is_lock = 0 ");
        sb_selection_2.append("group by dup_id, device_id ) ");

        String makeUnique_Images = sb_selection_2.toString();

        StringBuilder sb_selection_3 = new StringBuilder();
        sb_selection_3.append(sb_selection_1.toString() + " and is_lock = 0 ");
        // The inner select keeps dup ids found on all storageNum devices of the combination; the
        // outer select keeps those also found on exactly storageNum devices in total. Example with
        // combination [1,2]: a dup on devices 1, 2 and 3 passes the inner count of 2 but fails the
        // outer count of 3, so it appears only under [1,2,3].
        sb_selection_3.append("and dup_id in ( ");
        sb_selection_3.append(" select dup_id ");
        sb_selection_3.append(" from " + makeUnique_Images);
        sb_selection_3.append(" where dup_id in ( ");
        sb_selection_3.append(" select dup_id ");
        sb_selection_3.append(" from " + makeUnique_Images);
        sb_selection_3.append(" where " + sb_selection_1.toString());
        sb_selection_3.append(" group by dup_id having count(device_id) = " + storageNum + " ) ");
        sb_selection_3.append(" group by dup_id having count(device_id) = " + storageNum + " ) ");

        // The ordering is carried inside the selection text, while the sort argument passed to
        // query is null.
        sb_selection_3.append(" order by dup_id desc, datetaken desc ");

        String sel = sb_selection_3.toString();

        Context context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
        Cursor c = context.getContentResolver().query(uri, projection, sel, null, null);
        DuplicateImageInfoForEachStorageCombination dupImgInfoForEachStorageCombination = null;

        // At least one row means this combination has duplicates; both branches close the cursor
        // whenever it is non-null.
        if (c != null && c.getCount() > 0) { // Find one or more duplicated image.
            dupImgInfoForEachStorageCombination = new DuplicateImageInfoForEachStorageCombination();
            dupImgInfoForEachStorageCombination.deviceIds = deviceIds;
            dupImgInfoForEachStorageCombination.imageLists = new HashMap<Integer, ArrayList<ImageInfoStruct>>();
            for (int storage_idx = 0; storage_idx < deviceIds.size(); storage_idx++) {
                dupImgInfoForEachStorageCombination.imageLists.put(deviceIds.get(storage_idx), new ArrayList<ImageInfoStruct>());
            }
            dupImgInfoForEachStorageCombination.dupIds = new TreeSet<Integer>();

            c.moveToFirst();
            do {
                int imageId     = c.getInt(c.getColumnIndex("_id"));
                String name     = c.getString(c.getColumnIndex("_display_name"));
                int storageId   = c.getInt(c.getColumnIndex("device_id"));
                int dateAdded   = c.getInt(c.getColumnIndex("date_added"));
                String data     = c.getString(c.getColumnIndex("_data"));
                int dupId       = c.getInt(c.getColumnIndex("dup_id"));
                int groupId     = c.getInt(c.getColumnIndex("group_id"));
                int size        = c.getInt(c.getColumnIndex("_size"));
                String fileId   = c.getString(c.getColumnIndex("source_media_id"));

                ImageInfoStruct imageInfo = new ImageInfoStruct();

                imageInfo.storageId     = storageId;
                imageInfo.imageId       = imageId;
                imageInfo.dupId         = dupId;

                // The selection limits rows to the combination's devices, so imageLists has a list
                // for every storageId read here; dupIds records each dup id once, however many
                // rows share it.
                dupImgInfoForEachStorageCombination.imageLists.get(storageId).add(imageInfo);
                dupImgInfoForEachStorageCombination.dupIds.add(dupId);
            } while (c.moveToNext());
            c.close();
        } else { // There is no duplicated image.
            if (c != null) {
                c.close();
            }
            Log.d("duplication", "There is no duplication.");
        }

        return dupImgInfoForEachStorageCombination;
    }

    /**
     * Looks up the LRU cache by image id first. On a miss it asks AspThumbnailCache for a 320
     * thumbnail of that image on its storage and caches only a non-null result, so a failed decode
     * is retried on the next call. Called from the worker during pre-load and from getView on the
     * UI thread.
     */
    private Bitmap getThumbnailImage(ImageInfoStruct imageInfo) {
        Bitmap bm = mBitmapCache.get(imageInfo.imageId);
        if (bm == null) {
            bm = AspThumbnailCache.getInstance(getActivity()).getFastThumbnailForSinglAPK(mContentResolver, imageInfo.imageId,
                            /*MediaStore.Images.Thumbnails.MINI_KIND*/1, 320, 320, 320, options,
                            (int) imageInfo.storageId, false);
            if (bm != null) {
                mBitmapCache.put(imageInfo.imageId, bm);
            }
        }

        return bm;
    }

    /**
     * Linear scan that returns the first image whose dupId matches, or null when none does.
     */
    private ImageInfoStruct findImageInfoFromImageInfoListByDupId(ArrayList<ImageInfoStruct> imgList, long dupId) {
        ImageInfoStruct found_imgInfo = null;
        Iterator<ImageInfoStruct> iterator = imgList.iterator();
        while (iterator.hasNext()) {
            ImageInfoStruct imgInfoStruct = iterator.next();

            if (imgInfoStruct.dupId == dupId) {
                found_imgInfo = imgInfoStruct;
                break;
            }
        }

        return found_imgInfo;
    }

    /**
     * Builds one card row per storage combination; every getView inflates a new row, so no state
     * carries over from recycled views.
     */
    class DuplicateListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<DuplicateImageInfoForEachStorageCombination> mDuplicateList;

        public DuplicateListAdapter(Context context, ArrayList<DuplicateImageInfoForEachStorageCombination> arrayList) {
            mInflater = LayoutInflater.from(context);
            this.mDuplicateList = arrayList;
        }

        @Override
        public int getCount() {
            return mDuplicateList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mDuplicateList.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.duplicate_image_card_item, null);


            ImageView divider = (ImageView) convertView.findViewById(R.id.divider);
            // The divider shows on every row except the first.
            divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

            final DuplicateImageInfoForEachStorageCombination duplicateImageInfo = mDuplicateImageInfoList.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.duplication_info);

            // Text is set only for one or more pairs; every row has at least one dup id because
            // empty results are never added.
            int dup_pair_num = duplicateImageInfo.dupIds.size();
            if (dup_pair_num > 1) {
                tv.setText(String.format(getString(R.string.duplicate_images_n_pairs), dup_pair_num));
            } else if (dup_pair_num == 1) {
                tv.setText(R.string.duplicate_image_one_pair);
            }

            int img_ids[] = {
                    R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9
            };

            int orientation = getResources().getConfiguration().orientation; // 1 : Portrait, 2 : landscape
            final int max_thumbnail_num = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 5 : 9;

            // All slots up to the limit are hidden first, and only those filled below are shown
            // again.
            for (int img_num = 0; img_num < max_thumbnail_num; img_num++) {
                ImageView imgView = (ImageView) convertView.findViewById(img_ids[img_num]);
                imgView.setVisibility(View.GONE);
            }

            // Set bitmap to ImageView
            int real_thumbnail_num = Math.min(dup_pair_num, max_thumbnail_num);
            int num = 0;

            // Calculate thumbnail width and height
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: a 1080 px wide display at density 3 gives 1080 − 156 = 924 px for the row;
            // portrait gaps of 2 dp are 6 px each, four gaps total 24 px, so each of the 5 square
            // thumbnails is (924 − 24) / 5 = 180 px.
            int thumbnailLayoutWidthPx = metrics.widthPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
                    getResources().getDisplayMetrics());
            float gapDp = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 6;
            float gapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gapDp, getResources().getDisplayMetrics());
            int totalGapPx = (int) (gapPx * (max_thumbnail_num-1));
            int thumbnailWidthPx = (thumbnailLayoutWidthPx-totalGapPx) / max_thumbnail_num;

            Iterator<Integer> dit = duplicateImageInfo.dupIds.descendingIterator();
            while (dit.hasNext() && num < real_thumbnail_num) {
                ImageView imgView = (ImageView) convertView.findViewById(img_ids[num]);
                // Slots before the last sit in a LinearLayout; the slot at index max_thumbnail_num
                // − 1 is expected to sit in a FrameLayout with the dark overlay, so its params are
                // cast differently.
                if (num < max_thumbnail_num-1) {
                    LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) imgView.getLayoutParams();
                    imgParams.width = thumbnailWidthPx;
                    imgParams.height = thumbnailWidthPx;
                    imgView.setLayoutParams(imgParams);
                }
                else {
                    // Set the last ImageView layout_width and layout_height
                    FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams) imgView.getLayoutParams();
                    imgParams.width = thumbnailWidthPx;
                    imgParams.height = thumbnailWidthPx;
                    imgView.setLayoutParams(imgParams);

                    // Adapt the last ImageViews for dark overlay.
                    View imgLastOverlayView = convertView.findViewById(R.id.imgLast_overlay_black);
                    FrameLayout.LayoutParams img_overlay_Params = (FrameLayout.LayoutParams) imgLastOverlayView.getLayoutParams();
                    img_overlay_Params.width = thumbnailWidthPx;
                    img_overlay_Params.height = thumbnailWidthPx;
                    imgLastOverlayView.setLayoutParams(img_overlay_Params);
                }

                long dupId = dit.next();

                // Same first-device lookup as the pre-load, so the image id usually hits
                // mBitmapCache.
                ImageInfoStruct imgInfoStruct = findImageInfoFromImageInfoListByDupId(
                        duplicateImageInfo.imageLists.
                            get(duplicateImageInfo.deviceIds.get(0)), (int) dupId);

                Bitmap bm = getThumbnailImage(imgInfoStruct);

                imgView.setImageBitmap(bm);
                imgView.setVisibility(View.VISIBLE);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The extra is the device count followed by the ids, so combination [3,5]
                        // is sent as [2, 3, 5]; every thumbnail in a card opens the same
                        // combination.
                        Intent finalizeIntent = new Intent(getActivity().getApplicationContext(), DuplicateImageMultilaneActivity.class);
                        ArrayList<Integer> dupImageInfoForIntent = new ArrayList<Integer>();
                        dupImageInfoForIntent.add(duplicateImageInfo.deviceIds.size());
                        dupImageInfoForIntent.addAll(duplicateImageInfo.deviceIds);

                        finalizeIntent.putIntegerArrayListExtra("DupImageInfo", dupImageInfoForIntent);

                        startActivity(finalizeIntent);
                    }
                });

                num++;
            }

            FrameLayout layout = (FrameLayout)convertView.findViewById(R.id.lastImgLayout);
            // The overlaid last slot appears only when there are at least as many pairs as
            // thumbnail slots.
            layout.setVisibility(dup_pair_num >= max_thumbnail_num ? View.VISIBLE : View.GONE);

            int storageIconIds[] = {
                    R.id.duplicate_storage_icon_0, R.id.duplicate_storage_icon_1, R.id.duplicate_storage_icon_2,
                    R.id.duplicate_storage_icon_3, R.id.duplicate_storage_icon_4, R.id.duplicate_storage_icon_5,
                    R.id.duplicate_storage_icon_6, R.id.duplicate_storage_icon_7, R.id.duplicate_storage_icon_8,
                    R.id.duplicate_storage_icon_9,
            };

            // Erase duplicated storage icons.
            for (int idx = 0; idx < 10; idx++) {
                // All ten icons are hidden first, and only devices with a known drawable are shown
                // again.
                ImageView iconDrawable = (ImageView) convertView.findViewById(storageIconIds[idx]);
                iconDrawable.setVisibility(View.GONE);
            }

            // Set new storage icons.
            int deviceNum = duplicateImageInfo.deviceIds.size();
            for (int idx = 0; idx < deviceNum; idx++) {
                int deviceId = duplicateImageInfo.deviceIds.get(idx);

                Drawable iconDrawable = getIconDrawableByDeviceId(deviceId);
                if (iconDrawable != null) {
                    // Icons fill slots from the end: for ids [a, b, c], a goes to slot 2, b to
                    // slot 1 and c to slot 0. A device with no icon leaves its slot hidden.
                    ImageView iconView = (ImageView)convertView.findViewById(storageIconIds[deviceNum - idx - 1]);
                    iconView.setImageDrawable(iconDrawable);
                    iconView.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Picks an icon by case-insensitive display name, matching three cloud service names or the
     * localized device string; any other name, or an unknown device id, gives null.
     */
    private Drawable getIconDrawableByDeviceId(int deviceId) {
        Drawable drawable = null;
        IDevice device = DataModel.getInstance()
        .getDeviceById(deviceId);

        if (device != null) {
            int imageResourceId = 0;

            if (device.getDisplayName().equalsIgnoreCase("Dropbox")) {
                imageResourceId = R.drawable.dashboard_duplicated_dropbox;
            }
            else if (device.getDisplayName().equalsIgnoreCase("Google Drive")) {
                imageResourceId = R.drawable.dashboard_duplicated_gdrive;
            }
            else if (device.getDisplayName().equalsIgnoreCase("OneDrive")) {
                imageResourceId = R.drawable.dashboard_duplicated_onedrive;
            }
            else if (device.getDisplayName().equalsIgnoreCase(getResources().getString(R.string.device))) {
                imageResourceId = R.drawable.dashboard_duplicated_device;
            }

            // A value of 0 marks an unmatched name, so no drawable is loaded.
            if (imageResourceId > 0) {
                drawable = getResources().getDrawable(imageResourceId);
            }
        }

        return drawable;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer stays registered until the fragment itself is destroyed, not just its view.
        mContentResolver.unregisterContentObserver(mContentObserver);
    }
}
