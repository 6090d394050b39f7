/*
 * Fetches media thumbnails from the platform's content provider, either as a JPEG file on disk or
 * as a decoded Bitmap. Both go through getThumbnailInput, which builds a provider URI for the
 * media kind and size and opens a stream on it. fetchThumbnailFile queues the file variant on a
 * four-thread pool and skips paths already pending. Each finished job posts a change notification
 * so observers can load the written file. destroyAll stops the pool, and the next fetch builds a
 * fresh one through checkThreadPool.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudGatewayThumbnailUtils {
	final private static String TAG = CloudGatewayThumbnailUtils.class.getSimpleName();
	
	/************************************************************************************
	 * AUTHORITY URI
	 ************************************************************************************/

	public final static String CloudGatewayCommonURI = "content://cloudgatewaythumbnailutils_normal_uri";

	private static CloudGatewayThumbnailUtils sInstance = null;
	
	/**
	 * Keyed by target file path. An entry lives from the moment a fetch is queued until its
	 * runnable finishes or destroyAll drops it unstarted, so repeat requests for that path are
	 * ignored meanwhile. It is static, so every instance shares it.
	 */
	private static final ConcurrentHashMap <String, String> sConcurrentJobAvoidMap = new ConcurrentHashMap<String, String>();	
	private ExecutorService mRemoteExecutor = null;
	private Context mContext = null;
	

	/**
	 * Only the first caller's context is kept, as given; later contexts are ignored.
	 */
	public synchronized static CloudGatewayThumbnailUtils getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new CloudGatewayThumbnailUtils(context);
        }
        
        return sInstance;
	}	
	public CloudGatewayThumbnailUtils(Context context) {
        mContext = context;
	}
	
	/**
	 * shutdownNow interrupts running jobs and returns the queued ones that never started. Their
	 * paths are removed here because their own finally block will never run, and without this
	 * those paths could never be fetched again.
	 */
	public synchronized void destroyAll() {
		try {
			for (Runnable r : mRemoteExecutor.shutdownNow()) {
				if ((r instanceof ThumbnailFetchRunnable) && (null != ((ThumbnailFetchRunnable) r).mStrFilePath))
					sConcurrentJobAvoidMap.remove(((ThumbnailFetchRunnable) r).mStrFilePath);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		mRemoteExecutor = null;
	}

	/**
	 * The pool has four fixed threads and an unbounded queue, so extra requests wait instead of
	 * being rejected.
	 */
	public synchronized void checkThreadPool() {
    	if (null == mRemoteExecutor) {
    		mRemoteExecutor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    	}
	}
	
	public static String getThumbPathName() {
		return "/storage/emulated/0/DCIM/.cloudthumbnails/";
	}
	
	/**
	 * Media type 1, 3 and 2 select image, video and album-art thumbnails; any other value logs and
	 * returns null. The requested size is sent as both width and height, so 256 gives
	 * width=256&height=256. A failure to open the stream is printed and yields null.
	 */
	private static InputStream getThumbnailInput(ContentResolver cr, int nMediaType, long _dbId, boolean bNonBlock, int nMinReqSize) {
		String type;
		
		InputStream is = null;
		
		if (nMediaType == 1) {
			type = "image_thumbs";
		} else if (nMediaType == 3) {
			type = "video_thumbs";
		} else if (nMediaType == 2) {
			type = "album_art";
		} else {
			Log.e("ERR", "can't find thumbnail media type");
			return null;
		}
			
		Uri uri = CloudGatewayMediaStore.buildUriInternally(_dbId, type);
		Uri.Builder builder = uri.buildUpon();

		builder.appendQueryParameter("width", Integer.toString(nMinReqSize));
		builder.appendQueryParameter("height", Integer.toString(nMinReqSize));
		builder.appendQueryParameter("skip_cache_get", "false");
		builder.appendQueryParameter("skip_cache_put", "false");
		if (bNonBlock)
			builder.appendQueryParameter("cache_only", "true");
		uri = builder.build();

		try {
			is = cr.openInputStream(uri);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	
	private static void closeThumbnailInput(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Always returns true, even when the path is already being fetched, so the result says nothing
	 * about whether the thumbnail exists.
	 */
	public boolean fetchThumbnailFile(String strFilePath, int nMediaType, long _dbId) {
		boolean bRet = true;
		
		checkThreadPool();
		String strTemp = sConcurrentJobAvoidMap.get(strFilePath);
	    if (null != strTemp ) {
			return true;
		}
		sConcurrentJobAvoidMap.put(strFilePath, strFilePath);
	    mRemoteExecutor.execute(new ThumbnailFetchRunnable(mContext, strFilePath, nMediaType, _dbId));
		return bRet;
	}
	
    private static class ThumbnailFetchRunnable implements Runnable
    {
    	Context mContext = null;
    	String mStrFilePath = null;
    	int mMediaType = 0;
    	long mDbId = 0;
    	
    	public ThumbnailFetchRunnable(Context context, String strFilePath, int nMediaType, long _dbId) {
    		mContext = context;
    		mStrFilePath = strFilePath;
    		mMediaType = nMediaType;
    		mDbId = _dbId;
    	}
    	

		@Override
		public void run() {

		    try {	
		    	File file;
		    	ContentResolver cr = mContext.getContentResolver();
		    	
		    	file = getThumbnailJpeg(cr, mStrFilePath, mMediaType, mDbId, null, 0, false);
		        if ((null != file) && file.exists() && (null != mStrFilePath) && !mStrFilePath.isEmpty()) {
	                Uri uri;
	            	if (mStrFilePath.indexOf('/') >= 0)
	            		uri = Uri.parse(CloudGatewayCommonURI + mStrFilePath);
	            	else
	            		uri = Uri.parse(CloudGatewayCommonURI + "/" + mStrFilePath);
	            	cr.notifyChange(uri, null);
		        }
		        
		    } catch (Exception e) {
				e.printStackTrace();
			} finally {
    	        // The path is freed even on failure, so a later fetch can retry it.
    	        if (null != mStrFilePath)
    	        	sConcurrentJobAvoidMap.remove(mStrFilePath);
            }
		}}
	
	public static File getThumbnailJpeg(ContentResolver cr, String strFilePath, int nMediaType, long _dbId, String strCloudID, int nMinReqSize, boolean bNonBlock) {
		InputStream is = null;
		OutputStream out = null;
		File file = null;
		
		try {
			is = getThumbnailInput(cr, nMediaType, _dbId, bNonBlock, nMinReqSize);
			if (is != null) {
				byte[] buf = new byte[32000];
				int read;
				out = new FileOutputStream(strFilePath);
				while ((read = is.read(buf)) != -1)
					out.write(buf, 0, read);
			}
			// A File for the path is returned even when no stream opened and nothing was written.
			// Callers must therefore check exists(), and an older file at that path would still
			// pass.
			file = new File(strFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			closeThumbnailInput(is);
		}
		return file;
	}

	public static Bitmap getThumbnailBitmap(ContentResolver cr, int nMediaType, long _dbId, String strCloudID, int nMinReqSize, int nScaledWidth, int nScaledHeight, boolean bNonBlock, BitmapFactory.Options bitmapOptions) {
		Bitmap bitmap = null;
		InputStream is = null;
		
		try {	
			 is = getThumbnailInput(cr, nMediaType, _dbId, bNonBlock, nMinReqSize);
			 // ARGB_8888 defaults apply only when the caller passes no options.
			 if (bitmapOptions == null) {
					bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			 }
			 bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);

			 // Scaling runs only when both sizes are positive. The unscaled bitmap is recycled
			 // only when a distinct new one comes back.
			 if ((nScaledWidth > 0) && (nScaledHeight > 0)) {
				 Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, nScaledWidth, nScaledHeight);					
				 if ((null != newBitmap) && (newBitmap != bitmap)) {
					 bitmap.recycle();
					 bitmap = newBitmap;
				 }
			 }
			 
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 closeThumbnailInput(is);
		 }
		 
		 return bitmap;
	}
}
