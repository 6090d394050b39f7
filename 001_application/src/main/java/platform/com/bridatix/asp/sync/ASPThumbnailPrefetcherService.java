/*
 * Prefetches small thumbnails of remote images into the thumbnail cache in the background, driven
 * by prefetch intents that carry a device id. onHandleIntent throttles repeat requests. doPrefetch
 * then checks the action, a shared busy flag, the device and the wifi-only rule. It walks the
 * media store newest first and asks the image loader for each uncached image, up to a per-pass
 * cap. requestPrefetch posts a delayed restart on the main thread, so passes can chain every 20
 * seconds while mIsStopPrefetch stays below 3. The static timestamp and busy flag are shared by
 * all instances and by that callback.
 */
package platform.com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageListener;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.media.AspThumbnailCache;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.util.Log;

/**
 * 
 * An IntentService that prefetchs the thumbnails of given {@link DeviceSLPF}s. It is intended to be called with
 * {@link #ACTION_PREFETCH_DEVICE} intents.
 * 
 */
public class ASPThumbnailPrefetcherService extends IntentService {
    public static final String ACTION_PREFETCH_DEVICE = "com.bridatix.asp.sync.ASPThumbnailPrefetcherService.ACTION_PREFETCH_DEVICE";
    /**
     * Throttle window in milliseconds: 10*60*1000 = 600000, ten minutes between passes for the
     * same device unless forced.
     */
    public static final long MIN_INTVAL= 10*60*1000;
    /**
     * Start time of the last pass that got past the throttle; static and volatile so every
     * instance and the main-thread callback see it. Zero never throttles.
     */
    public static volatile long sLastTime = 0;
    /**
     * Set while a pass walks the cursor; a second pass that sees it set returns at once. Each
     * branch of doPrefetch that sets it clears it again, and onHandleIntent clears it if
     * doPrefetch throws.
     */
    public static volatile boolean sDuringTask = false;
    
    private String mAction;
    private int mDeviceId;
    private boolean mDestroyed = false;
    /**
     * Device id of the first intent this instance handled; only requests for that same id are
     * throttled.
     */
    private int mPreDeviceId = 0;
    private Handler mHandler;
    /**
     * Set by the delayed callback when on Wi-Fi so the next intent skips the throttle; cleared as
     * soon as it is used.
     */
    private boolean mForceRequest = false;
    
    public static final String EXTRA_DEVICE_ID = "DEVICE_ID";
    public static final String EXTRA_TRIGGER_BY_MULTIGETTING_API = "TRIGGER_BY_MULTIGETTING_API";
    public static final String EXTRA_CONTENTID_LIST = "CONTENTID_LIST";
    /**
     * Counts consecutive passes that issued no load requests; any pass that issued one resets it
     * to 0.
     */
    private int mIsStopPrefetch = 0;
    
    /**
     * Per-pass cap on load requests; onCreate lowers it to 30 when IS_CLOUD_GATEWAY is set, and
     * being static the new value holds for every later instance in the process.
     */
    private static int NUM_PREFETCH_PER_DEVICE = 300;

    private static final Logger sLogger = LoggerFactory.getLogger(ASPThumbnailPrefetcherService.class);

    public ASPThumbnailPrefetcherService() {
        super("ASPThumbnailPrefetcher");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            NUM_PREFETCH_PER_DEVICE = 30;
        }
    }

    /**
     * Builds an explicit prefetch intent for the given device and starts this service through the
     * application context from the service locator; IntentService queues it behind any intent
     * being handled.
     */
    public void startPrefetchService(int nDevID) {
        final Context context = ServiceLocatorSLPF.get(IASPApplication2.class);
        final Intent intent = new Intent(ACTION_PREFETCH_DEVICE, null, context, ASPThumbnailPrefetcherService.class);
        intent.putExtra(EXTRA_DEVICE_ID, nDevID);        
        context.startService(intent);
    }  
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		mAction = intent.getAction();
    		// 0 is used when the extra is absent.
    		mDeviceId = intent.getIntExtra(EXTRA_DEVICE_ID, 0);
    		
    		// Only the first id is remembered; later ids are compared against it.
    		if (mPreDeviceId == 0) {
    	    	mPreDeviceId = mDeviceId;
    	    }
    		
    		long curTime = System.currentTimeMillis();
    		// Runs unless the request is for the remembered device and less than MIN_INTVAL has
    		// passed. Example: last pass at 1,000,000 ms and the same device at 1,300,000 ms gives
    		// 1,600,000 > 1,300,000, so it is skipped; another device or a forced request runs
    		// anyway.
    		if (mForceRequest || !((mPreDeviceId == mDeviceId) 
    				&& ((sLastTime+MIN_INTVAL) > curTime))) {
	    		if (mForceRequest) mForceRequest = false;	    		
	    		try {
	    			doPrefetch();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			// Clears the busy flag so one failed pass does not block every later one.
	    			sDuringTask = false;
	    		}
	    		// Updated even when the pass failed or returned early, so the throttle counts from
	    		// this attempt.
	    		sLastTime = curTime;
    		} else {
    			Log.i("INFO","thumbnail prefetch exit due to too frequent task");
    			Log.i("SyncTest","return 3" + " // " + mForceRequest);
    		}
    	}
    }
 
    private void doPrefetch() {
    	Log.d("SyncTest","(1) doPrefetch");
        if (!ACTION_PREFETCH_DEVICE.equals(mAction)) {
            sLogger.warn("Unknown intent action: {}", mAction);
            Log.i("SyncTest", "return 1");            
        } else {
        	// A pass already running in any instance makes this one a no-op.
        	if (sDuringTask) {
        		Log.i("INFO","thumbnail prefetch exit because another task exist");
        		Log.i("SyncTest", "return 2");
        	} else {
        		sDuringTask = true;
	            final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(mDeviceId);
	            if (device == null) {
	                sLogger.warn("Device was not found. Device id: {}", mDeviceId);
	                Log.i("SyncTest", "return 4");
	                sDuringTask = false;
	            } else {
		            final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();
		            // Identity comparison: the local device itself is never prefetched.
		            if (device == localDevice) {
		            	sDuringTask = false;
		            	Log.i("SyncTest", "return 5");
		            } else {
		            	// Skips the pass when the application's wifi-only check says to block.
		            	if (IASPApplication2.checkNeedWifiOnlyBlock()) {
		            		Log.i("INFO","cloud storage sync is not enabled due to wifi only mode in mobile networks");
		            		Log.i("SyncTest", "return 6");
		            		sDuringTask = false;
		            	} else {
			            	final AspThumbnailCache cache = AspThumbnailCache.getInstance(this);
			            	final Context context = getApplicationContext();
			            	// RGB_565 stores two bytes per pixel, half of ARGB_8888, for the
			            	// decoded thumbnails.
			            	BitmapFactory.Options sIconDecodeOptions = new BitmapFactory.Options();
		                    sIconDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		                    String[] mCursorColumns = new String[] { "_id", // 0
		                            "device_id", // 1
		                            "source_media_id", // 2
		                            "media_type", // 3
		                            "full_uri", // 4
		                            "_data", // 5
		                            "_display_name", // 6
		                            "transport_type", // 7
		                            "orientation", // 8
		                            "thumbnail_uri", // 9
		                            "width", // 10
		                            "height", // 11
		                            "album_id" // 12
		                    };
		                    
		                    // remote images only, newest first
		                    final Cursor cursor = getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, mCursorColumns,
		                            "device_id != 1 AND media_type = 1", null, "datetaken DESC ");
		                    // Number of load requests issued this pass; it drives both the cap and
		                    // the stop counter.
		                    int nCnt = 0;
		                                        
		                    if (cursor == null) {
		                    	Log.d("SyncTest","cursor is null");            	
		                    } else {
		                    	Log.d("SyncTest","curosr count:" + cursor.getCount());
		                    }
		                    
		                    // Rows cover every device whose id is not 1, newest first, not only
		                    // mDeviceId.
		                    if (cursor != null && cursor.getCount() > 0) {
		                        cursor.moveToFirst();
		                        do {
		                            final int nContId = CursorUtils.getInt(cursor, "_id");
		                            final int nMediaType = CursorUtils.getInt(cursor, "media_type");
		                            // Only images missing from the cache are requested; cached
		                            // ones do not count toward the cap.
		                            if (cache.getCachedOnly(nContId, nMediaType) == null) {
		                                final CloudGatewayImageRequest imageRequest = CloudGatewayImageRequest.createFromCursor(cursor, 100,
		                                        100, 99909);		
		                            	// Results are ignored through the no-op listener.
		                            	CloudGatewayImageLoaderSingleton.getInstance(context).loadImage(imageRequest, sDummyListener, sIconDecodeOptions);
		                                nCnt++;
		                            }
		                        } while (NUM_PREFETCH_PER_DEVICE >= nCnt && cursor.moveToNext());
		                        Log.i("SyncTest","(2) thumbnail prefetch size=" + nCnt);
		                        cursor.close();
		                    } else if (cursor != null) {
		                        cursor.close();
		                    }
		                    
		                    // Example: three passes in a row with nCnt 0 take the counter to 1, 2
		                    // and 3; the first two still reschedule, the third does not.
		                    if (nCnt == 0) mIsStopPrefetch++;
		                    else mIsStopPrefetch = 0;
		
		                    // Follow-ups are scheduled only for ids above 1 and while fewer than
		                    // three empty passes have run in a row.
		                    if (mDeviceId > 1 && mIsStopPrefetch < 3) {
		                    	requestPrefetch();
		                    }
		                    
		            		sDuringTask = false;
		            	}
		            }
	        }
        }
        }
    } 
    
    private void requestPrefetch() {
    	Log.d("SyncTest","(3) requestPrefetcher");
    	// Posted to the main looper because the IntentService worker thread stops once its queue
    	// is empty.
    	mHandler = new Handler(Looper.getMainLooper());
    	
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d("SyncTest","(4) force request");
				// Only an active Wi-Fi connection forces the next pass; otherwise the restart may
				// still be throttled if it falls within MIN_INTVAL of sLastTime.
				ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getActiveNetworkInfo();
				if (mWifi != null) {
					if (mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
						mForceRequest = true;
						sLastTime = 0;
					}
				}
				// Restarts the service for the same device after 20000 ms, whether or not the
				// force flag was set.
				startPrefetchService(mDeviceId);
			}
		}, 20000);
    }
    
    /**
     * Shared listener with empty callbacks, so load requests need no result handling.
     */
    public static DummListener sDummyListener = new DummListener();

    private static class DummListener implements CloudGatewayImageListener {
        @Override
        public void updateImageContainer(CloudGatewayImageLoader.ImageContainer container) {
        }

        @Override
        public void onResponse(CloudGatewayImageLoader.ImageContainer response, boolean isCached) {
        }

        @Override
        public void onErrorResponse(CloudGatewayImageLoader.ImageContainer errorContainer) {
        }
    }
}
