/*
 * Tracks the most recently taken camera photo in two ways: a broadcast receiver for new-picture
 * intents with an image MIME type, and a FileObserver on the default DCIM/Camera folder that maps
 * each created file to its MediaStore row. Both paths end in setImageInfo, which reads the image's
 * display name and size and stores them in the public static lastImageName and lastImageSize. At
 * most one lookup is accepted per 60 seconds. Registration and watching happen once, when
 * getInstance first builds the instance.
 */
package platform.com.samsung.android.slinkcloud;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class PhotoTakenEventManager extends BroadcastReceiver {
    public static final String TAG = "PhotoTakenEventManager";
    public static final String DEFAULT_CAMERA_FOLDER = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/").getAbsolutePath();
    public static final String ACTION_NEW_PICTURE = "com.android.camera.NEW_PICTURE";
    public static final String ACTION_HARDWARE_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";

    /**
     * Public static, so the values are read through the class; they keep their previous values
     * when a lookup finds no row.
     */
    public static String lastImageName = null;
    public static String lastImageSize = null;

    private static PhotoTakenEventManager sInstance = null;

    private final Context appContext;
    /**
     * Time in ms of the last accepted lookup; starting at 0 lets the first event through.
     */
    private long nLastStartTime = 0;
    private final FileObserver fileObserver;

    private PhotoTakenEventManager(Context context) {
        appContext = context.getApplicationContext();

        IntentFilter filter = new IntentFilter();
        // A registration failure is only logged, so the file observer below still starts.
        try {
            filter.addAction(ACTION_NEW_PICTURE);
            filter.addAction(ACTION_HARDWARE_NEW_PICTURE);
            filter.addDataType("image/*");
            appContext.registerReceiver(this, filter);
        } catch (Exception e) {
            Log.e(TAG, "BroadcastReceiver registration failure :" + e.toString());
        }

        fileObserver  = new FileObserver(DEFAULT_CAMERA_FOLDER, FileObserver.CREATE) {
            @Override
            public void onEvent(int event, String path) {
                if ((event & FileObserver.CREATE) == FileObserver.CREATE) {
                    Log.i(TAG, "FileObserver::CREATE : " + path);

                    Uri uri = getUriFromPath(path);
                    if (uri != null) {
                        Log.i(TAG, "FileObserver::Uri : " + uri.toString());
                        setImageInfo(uri);
                    }
                }
            } // onEvent
        }; // new FileObserver
        fileObserver.startWatching();
    }

    /**
     * The first caller's context is used; once the instance exists, later contexts are ignored.
     */
    public static synchronized PhotoTakenEventManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhotoTakenEventManager(context);
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            setImageInfo(uri);
        }
    }

    /**
     * Looks up an image by its MediaStore title, taken as the created name minus its last
     * extension, so IMG_1.jpg gives IMG_1. A name whose only dot is at index 0 is used whole.
     * Returns null when no row matches.
     */
    private Uri getUriFromPath(String path) {
        Uri uri = null;
        String title = path;
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            title = path.substring(0, dot);
        }
        Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, "title= ? ",  new String[]{
                        title}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    private void setImageInfo(Uri uri) {
        long nCurTime = System.currentTimeMillis();
        // Example: last accepted at 100000 ms and now 150000 ms gives 150000 < 160000, so the
        // event is dropped.
        if (nCurTime < nLastStartTime + (60 * 1000)) {  // 1000 *60sec only.
            Log.i(TAG, "Interval is too short: cur time=" + nCurTime + ", Interval=" + (nCurTime - nLastStartTime) + "ms");
        } else {
            nLastStartTime = nCurTime;
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                lastImageName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                lastImageSize = Long.toString(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
            }
            if (cursor != null) {
                cursor.close();
            }
            Log.i(TAG, "onReceive::lastImageName : " + lastImageName);
            Log.i(TAG, "onReceive::lastImageSize : " + lastImageSize);
        }
    }
}
