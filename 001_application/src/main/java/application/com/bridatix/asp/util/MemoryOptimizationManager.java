/*
 * Finds large media on the local device through the cloud gateway media store and prepares it for
 * moving. Images count when they are at least 5 MB and videos when they are at least 50 MB. Each
 * row becomes an entry of id, orientation and size. A caller picks a subset with
 * setTargetInfoList, which also fixes the running count and byte total, and generateMediaSet turns
 * that subset into a media set of ids. The single shared instance also holds the card states, the
 * chosen cloud and the last signed-in list, and it loads rotated thumbnails for the entries.
 */
package application.com.bridatix.asp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.ContentsActivity;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.util.ArrayList;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

import uicommon.com.bridatix.asp.ServiceLocator;

public class MemoryOptimizationManager {

    private static final String TAG = MemoryOptimizationManager.class.getSimpleName();

    /**
     * Card state values; 1 and 2 also serve as the type argument of getContentThumbnail, where
     * they pick image or video thumbnails.
     */
    public final static int CARD_STATE_MOVE_TO_IMAGE = 1;
    public final static int CARD_STATE_MOVE_TO_VIDEO = 2;
    public final static int CARD_STATE_DUPLICATED = 3;
    public final static int CARD_STATE_ON_PROGRESS = 4;
    public final static int CARD_STATE_COMPLETE = 5;
    public final static int CARD_STATE_ERROR = 6;

    public final static int SELECT_CONTENT_REQUEST_CODE = 1006;

    /**
     * Created on the first getInstance call and kept from then on, so it holds the first context
     * it was given.
     */
    private static MemoryOptimizationManager sInstance = null;
    private Context mContext;

    /**
     * Read once in the constructor; every media query in this class is scoped to this device id.
     */
    int localDeviceId;
    /**
     * 42 dp converted to pixels and used as both thumbnail width and height.
     */
    int thumbSize;
    private ArrayList<MemOptContentInfo> imageInfoList;
    private ArrayList<MemOptContentInfo> videoInfoList;
    private ArrayList<MemOptContentInfo> targetInfoList;

    long targetFilesCount;
    long targetFilesSize;

    /**
     * Synchronized lazy creation; after the first call, the context argument is only checked for
     * null and is otherwise ignored.
     */
    public static synchronized MemoryOptimizationManager getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new MemoryOptimizationManager(context);
        }
        return sInstance;
    }

    private MemoryOptimizationManager(final Context context) {
        mContext = context;
        // Both card states start at MOVE_TO_IMAGE. The lists start empty rather than null, so
        // getTargetInfoList returns an empty list before any set call.
        setTargetCardState(CARD_STATE_MOVE_TO_IMAGE);
        setCurrentCardState(CARD_STATE_MOVE_TO_IMAGE);

        localDeviceId = DataModel.getInstance().getLocalDevice().getId();
        thumbSize = ContentsActivity.dpToPx(mContext, 42);
        imageInfoList = new ArrayList<MemOptContentInfo>();
        videoInfoList = new ArrayList<MemOptContentInfo>();
        targetInfoList = new ArrayList<MemOptContentInfo>();
    }

    private int targetCardState;

    public int getTargetCardState() {
        return targetCardState;
    }

    public void setTargetCardState(final int targetState) {
        targetCardState = targetState;
    }

    private int currentCardState;

    public int getCurrentCardState() {
        return currentCardState;
    }

    public void setCurrentCardState(final int cardState) {
        currentCardState = cardState;
    }

    private ArrayList<DeviceSLPF> signedInCloudList;

    /**
     * Rebuilds the list on every call and keeps only WEB_STORAGE devices that report being signed
     * in. The result is cached for getSignedInCloudList, which returns null until this has run
     * once.
     */
    public ArrayList<DeviceSLPF> checkSignedInCloudList() {
        signedInCloudList = new ArrayList<DeviceSLPF>();
        DataModelSLPF data = DataModelSLPF.getInstance();

        for (DeviceSLPF device : data.getDevices()) {
            if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
                if (device.isWebStorageSignedIn()) {
                    signedInCloudList.add(device);
                }
            }
        }
        return signedInCloudList;
    }

    public ArrayList<DeviceSLPF> getSignedInCloudList() {
        return signedInCloudList;
    }

    private DeviceSLPF targetCloud;

    public DeviceSLPF getTargetCloud() {
        return targetCloud;
    }

    public void setTargetCloud(final DeviceSLPF cloud) {
        targetCloud = cloud;
    }

    /**
     * Counts images whose _size is at least 5*1024*1024 = 5,242,880 bytes. Returns 0 when the
     * cursor is null or the query throws.
     */
    public int getTargetImageCount() {
        int count = 0;
        try {
            final Uri imageUri = CloudGatewayMediaStore.Images.Media.getContentUriForDevice(localDeviceId);
            final String[] cols = {"_size"};
            final String where = "_size>= ?";
            final String whereArgs = Long.toString(5*1024*1024); // 5MB
            final String[] args = {whereArgs};
            final ContentResolver contentResolver = mContext.getContentResolver();

            final Cursor cursor = contentResolver.query(imageUri, cols, where, args, null);
            if(cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getTargetImageCount::" + e.getMessage());
        }
        return count;
    }

    /**
     * Collects images of at least 5 MB, sorted by ascending size, so the smallest qualifying files
     * come first. The row limit sits in the sort string and the loop stops at 200 entries.
     */
    public ArrayList<MemOptContentInfo> getImageInfoList () {
        ArrayList<MemOptContentInfo> tempImageInfoList = new ArrayList<MemOptContentInfo>();

        try {
            final Uri imageUri = CloudGatewayMediaStore.Images.Media.getContentUriForDevice(localDeviceId);
            final String[] cols = {"_id", "device_id", "title",
                    "_size", "is_lock", "date_modified",
                    "date_added", "media_type", "orientation",
                    "_data", "thumb_data", "mime_type",
                    "_display_name", "full_uri",
                    "width", "height"};
            final String where = "_size>= ?";
            final String whereArgs = Long.toString(5*1024*1024); // 5MB
            final String[] args = {whereArgs};
            // The LIMIT rides inside the sort-order argument because query has no separate limit
            // parameter; it works only where the provider puts this string into its SQL.
            final String orderby = "_size LIMIT 100";
            final ContentResolver contentResolver = mContext.getContentResolver();

            final Cursor cursor = contentResolver.query(imageUri, cols, where, args, orderby);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = 0;
                    do {
                        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        final int orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
                        final long size = cursor.getLong(cursor.getColumnIndex("_size"));
                        MemOptContentInfo info = new MemOptContentInfo(id, orientation, size);
                        tempImageInfoList.add(info);
                        count ++;
                        // Hard cap on entries, independent of the LIMIT in the sort clause.
                        if(count >= 200){
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getImageInfoList::" + e.getMessage());
        }
        // Assigned even after a failure, so a previous list is replaced by an empty or partial
        // one.
        imageInfoList = tempImageInfoList;
        return imageInfoList;
    }

    /**
     * Same counting as for images, but the threshold is 50*1024*1024 = 52,428,800 bytes.
     */
    public int getTargetVideoCount () {
        int count = 0;
        try {
            final Uri videoUri = CloudGatewayMediaStore.Video.Media.getContentUriForDevice(localDeviceId);
            final String[] cols = {"_size"};
            final String where = "_size>= ?";
            final String whereArgs = Long.toString(50*1024*1024); // 50MB
            final String[] args = {whereArgs};
            final ContentResolver contentResolver = mContext.getContentResolver();

            final Cursor cursor = contentResolver.query(videoUri, cols, where, args, null);
            if(cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getTargetVideoCount::" + e.getMessage());
        }
        return count;
    }

    /**
     * Returns at most the 10 largest videos of at least 50 MB, sorted by descending size. This
     * query uses the application context from ServiceLocator instead of mContext.
     */
    public ArrayList<MemOptContentInfo> getVideoInfoList () {
        ArrayList<MemOptContentInfo> tempVideoInfoList = new ArrayList<MemOptContentInfo>();

        try {
            final Uri videoUri = CloudGatewayMediaStore.Video.Media.getContentUriForDevice(localDeviceId);
            final String[] cols = {"_id", "device_id", "title",
                    "_size", "is_lock", "date_modified",
                    "date_added", "media_type", "orientation",
                    "_data", "thumb_data", "mime_type",
                    "_display_name", "full_uri",
                    "width"};
            final String where = "_size>= ?";
            final String whereArgs = Long.toString(50*1024*1024); // 50MB
            final String[] args = {whereArgs};
            final String orderby = "_size DESC LIMIT 10";

            final Context context =  ServiceLocator.get(ASPApplication.class).getApplicationContext();
            final ContentResolver contentResolver = context.getContentResolver();

            final Cursor cursor = contentResolver.query(videoUri, cols, where, args, orderby);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        final int orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
                        final long size = cursor.getLong(cursor.getColumnIndex("_size"));
                        MemOptContentInfo info = new MemOptContentInfo(id, orientation, size);
                        tempVideoInfoList.add(info);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoInfoList::" + e.getMessage());
        }
        // As with images, a failed query leaves this field as an empty list.
        videoInfoList = tempVideoInfoList;
        return videoInfoList;
    }

    /**
     * Recomputes the count and the byte total on every call. Both are zeroed first, so a null list
     * leaves them at 0.
     */
    public ArrayList<MemOptContentInfo> getTargetInfoList () {
        targetFilesCount = 0;
        targetFilesSize = 0;
        if (targetInfoList == null) {
            return null;
        }
        for (MemOptContentInfo info: targetInfoList) {
            targetFilesCount ++;
            targetFilesSize += info.size;
        }
        return targetInfoList;
    }

    /**
     * Stores the given list itself and sums it at once. For example, entries of 6 MB, 7 MB and 60
     * MB give a count of 3 and a size of 73 MB in bytes.
     */
    public void setTargetInfoList (ArrayList<MemOptContentInfo> inputInfoList) {
        targetInfoList = inputInfoList;
        targetFilesCount = 0;
        targetFilesSize = 0;
        if (targetInfoList != null) {
            for (MemOptContentInfo info : targetInfoList) {
                targetFilesCount++;
                targetFilesSize += info.size;
            }
        }
    }

    public  long getTargetFilesCount(){
        return targetFilesCount;
    }

    public  long getTargetFilesSize(){
        return targetFilesSize;
    }

    /**
     * Copies the ids in list order into a primitive array. It needs targetInfoList to be non-null,
     * because size() is called on it directly.
     */
    public CloudGatewayMediaSet generateMediaSet() {
        long[] ids = new long[targetInfoList.size()];
        int i = 0;
        for (MemOptContentInfo info : targetInfoList) {
            ids[i++] = info.id;
        }
        return CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(ids);
    }

    /**
     * The type argument picks image or video thumbnails, and any other value leaves the result
     * null. The current thread id is passed through to the thumbnail call alongside the square
     * thumbSize. Exceptions are only logged, so the caller gets whatever bitmap was held at that
     * point, or null.
     */
    public Bitmap getContentThumbnail(Context context, int type, int contentID, int orientation, BitmapFactory.Options options){
        Bitmap contentBM = null;
        try {
            switch (type) {
                case CARD_STATE_MOVE_TO_IMAGE:
                    contentBM = CloudGatewayMediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), contentID, Thread.currentThread().getId(), thumbSize, thumbSize, false, false, options);
                    break;
                case CARD_STATE_MOVE_TO_VIDEO:
                    contentBM = CloudGatewayMediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), contentID, Thread.currentThread().getId(), thumbSize, thumbSize, false, false, options);
                    break;
            }
            // Rotation is skipped for orientation 0. A value of 90 gives a bitmap whose width and
            // height are swapped.
            if(contentBM != null && orientation != 0){
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // Produces a new, filtered bitmap with the rotation applied, and it replaces the
                // reference to the unrotated one.
                contentBM = Bitmap.createBitmap(contentBM, 0, 0, contentBM.getWidth(), contentBM.getHeight(), matrix, true);
            }

        }catch (Exception e){
            Log.d(TAG, "getContentThumbnail::" + e.getMessage());
        }
        return contentBM;
    }
}
