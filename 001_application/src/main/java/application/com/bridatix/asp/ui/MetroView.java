/*
 * Draws a page of up to twelve media thumbnails as a tiled grid and maps taps back to item
 * indices. The grid has one large tile at top left, four small tiles beside it, and rows of small
 * and wide tiles below. A caller passes the item list, offset, limit and a position to
 * setThumbnailPathArray, which fixes the item count and the grid height. onDraw looks for a
 * composed grid in a static byte-bounded LruCache keyed by offset. On a miss it paints the
 * background and submits a BufferingRunnable, which builds the grid in doDraw off the UI thread,
 * stores it and calls postInvalidate so the next onDraw scales the cached bitmap onto the view.
 */
package application.com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.util.ArrayList;

import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

public class MetroView extends View {
	
	public int mTotalWidth = 0;
	public int mTotalHeight = 0;
	/**
	 * Pixel sizes of a large (169dp) and a small (84dp) tile, set by checkTotalSize. The DP
	 * variants hold buffer units, which are twice the dp value (338 and 168).
	 */
	public int mBig = 0;
	public int mBigDP = 0;
	public int mSmall = 0;
	public int mSmallDP = 0;
	
	public ArrayList<CloudGatewayActionItem> mArray = null;
	private int mOffset = 0;
	private int mLimit = 0;
	private int colr = 0;
	/**
	 * Number of items on this page: the list size minus mOffset, capped at mLimit. It is negative
	 * when the offset is past the end, and then nothing is drawn.
	 */
	private int mSize = 0;
	private int mHeight = 0;
	private int mHeightDP = 0;
	private int mWidthDP = 0;
	private int mOneDP = 0;
	/**
	 * Starts at -1 so the first setThumbnailPathArray call always takes effect.
	 */
	private int	mPos = -1;
    /**
     * Shared by every MetroView and keyed by item offset, so views at the same offset reuse one
     * buffer. sizeOf makes the 33554432-byte (32 MiB) limit count bitmap bytes. A full 676x676
     * ARGB_8888 buffer takes 1,827,904 bytes, so about 18 fit.
     */
    private volatile static LruCache<Integer, Bitmap> mStaticBitmapMap = new LruCache<Integer, Bitmap>(33554432){
        @Override
        protected int sizeOf(Integer key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Set while this view's runnable is composing; further runnables return at once, and taps are
     * ignored until it clears.
     */
    private volatile boolean mbDuringBuffering = false;
    private boolean mDuringTouched = false;
    private MetroViewCallBack mParentCallback = null;
    
    public MetroView(Context context) {
        super(context);
    }

    public MetroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Only acts when nPosition differs from the last one, so a new list or offset at the same
     * position is not picked up. The callback is kept whenever it is non-null. Height follows the
     * count: up to 5 items use one big row (338 buffer units), 6 to 8 add a small row
     * (338+1+168=507), and 9 or more add a second one (676).
     */
    public void setThumbnailPathArray(ArrayList<CloudGatewayActionItem> arrList, int nOffset, int nLimit,
            int nPosition, MetroViewCallBack objCallBack)
    {
    	Log.i("INFO","setThumbnailPathArray mPos="+mPos+",nPos="+nPosition);
    	
    	if(objCallBack != null)
    	{
    		if(objCallBack != mParentCallback)
    			mParentCallback = objCallBack;
    	}
    	
    	if(mPos != nPosition)
    	{
    		mPos = nPosition;
    		mArray = arrList;
    		
        	mOffset = nOffset;
        	mLimit = nLimit;
        	mSize = mArray.size()-nOffset;
        	if(mLimit < mSize) {
        		mSize = mLimit;
        	}
        	
        	checkTotalSize();
        	
        	if(mSize <= 5) {
        		
        		mHeight = mBig;
        		mHeightDP = mBigDP;
        		
        	} else if(mSize <= 8) {
        		
        		mHeight = mBig + mOneDP + mSmall;
        		mHeightDP = mBigDP + 1 + mSmallDP;
        		
        	} else {
        		
        		mHeight = mBig + mOneDP + mSmall + mOneDP + mSmall;
        		mHeightDP = mBigDP + 1 + mSmallDP + 1 + mSmallDP;
        		
        	}
    	}
    }
    
    /**
     * Locks the shared cache so it cannot be cleared while doDraw puts or onDraw gets.
     */
    public static void clearBitmapBuffer()
    {
        synchronized (mStaticBitmapMap)
        {
            Log.i("INFO","clearBitmapBuffer start!");
            mStaticBitmapMap.evictAll();
            Log.i("INFO","clearBitmapBuffer end!");
        }
    }
    
    /**
     * The body runs once per view, while mTotalWidth is still 0, and fixes a 338dp square with
     * tile sizes and a 1dp gap. The mHeightDP of 676 set here is replaced by setThumbnailPathArray
     * when that runs after it.
     */
    public void checkTotalSize()
    {
        if(mTotalWidth==0)
        {
            Context context = getContext();
            mHeightDP = 676;
            mWidthDP = 676;
            mTotalWidth = ContentsActivity.dpToPx(context, 338);
            mTotalHeight = ContentsActivity.dpToPx(context, 338);
            mBig = ContentsActivity.dpToPx(context, 169);
            mBigDP = 338;
            mSmall = ContentsActivity.dpToPx(context, 84);
            mSmallDP = 168;
            mOneDP = ContentsActivity.dpToPx(context, 1);
        }
    }

    /**
     * Always returns a bitmap. It tries the decoded file, then the media store thumbnail, then a
     * 1x1 placeholder in that order, and gives a 1x1 blank for a null item.
     */
    private Bitmap getBitmap(int nItemPos)
    {
    	Bitmap bmp = null;
        CloudGatewayActionItem objItem = mArray.get(nItemPos);
        
        if(objItem == null)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        
        try {    
            bmp  = BitmapFactory.decodeFile(objItem.strThumbPath);
        } catch(Exception e) {
            bmp = null;
        }
        if(bmp == null) {
            // Fall back to the media store thumbnail when the file can't be decoded
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            // Decoding failures land here, whether they surface as exceptions or as a null result.
            bmp = CloudGatewayMediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), 
                objItem.nIDInDB, Thread.currentThread().getId(), 
                320, 320, false, false, options);
        }
        // A transparent placeholder leaves the tile showing the background.
        if(bmp == null)
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        
        return bmp;
    }
    
    /**
     * Composes the grid in buffer units on the calling thread, with tiles cropped and scaled by
     * ThumbnailUtils.extractThumbnail. With mBigDP=338 and mSmallDP=168, tile 0 sits at (0,0) and
     * tiles 1 to 4 at (339,0), (508,0), (339,169) and (508,169). Tiles 5 and 6 sit at (0,339) and
     * (169,339), and wide tile 7 at (339,339). Tiles 8 to 11 sit at y=508 with x=0, 169, 338 and
     * 507.
     */
    public void doDraw()
    {
        // The buffer is cached even when drawing throws part way, so a partly drawn grid can stay
        // in the cache; it is dropped if the view got a new position meanwhile.
        int nPos = mPos;
        // Captured before drawing so the buffer is stored under the offset the run started with.
        int nOffset = mOffset;
        Bitmap dBf = Bitmap.createBitmap(mWidthDP, mHeightDP, Bitmap.Config.ARGB_8888);
    	try {
    		Canvas canvas = new Canvas(dBf);
    		Bitmap bmp = null;
    		Bitmap newBitmap = null;
    		
    		canvas.drawColor(colr);
    		
    		int nSize = mSize;
    		
    		if(nSize > 0) {
    			bmp = getBitmap(mOffset);
                newBitmap = ThumbnailUtils.extractThumbnail(bmp, mBigDP, mBigDP);
    			canvas.drawBitmap(newBitmap, 0, 0, null);
    		}
    		
    		if(nSize >=2) {

                int nStartX = mBigDP+1;
                int nStartY = 0;
                
                for(int nCnt=1; nCnt < 5 && nCnt < nSize; nCnt++) {

                	bmp = getBitmap(mOffset+nCnt);
                    newBitmap = ThumbnailUtils.extractThumbnail(bmp, mSmallDP, mSmallDP);
                    canvas.drawBitmap(newBitmap, nStartX, nStartY, null);
                	
                	nStartX = nStartX + 1 + mSmallDP;
                	
                	// After the second small tile the column wraps back to x=mBigDP+1 one small
                	// row down, forming a 2x2 block.
                	if(nCnt==2)
                	{
                		nStartX = mBigDP + 1;
                		nStartY = nStartY + 1 + mSmallDP;
                	}
                	
                	// The loop condition compares the tile index with the item count, so drawing stops
                	// after the last item.
                	if(nCnt==nSize) break;
                }
    		}
    		
    		if(nSize >=5) {
    			int nStartX = 0;
                int nStartY = mBigDP+1;
                
                for(int nCnt=5; nCnt < 7 && nCnt < nSize; nCnt++) {
                	
                	bmp = getBitmap(mOffset+nCnt);
                    newBitmap = ThumbnailUtils.extractThumbnail(bmp, mSmallDP, mSmallDP);
                    canvas.drawBitmap(newBitmap, nStartX, nStartY, null);
                	
                	nStartX = nStartX + 1 + mSmallDP;
                	
                	if(nCnt==nSize) break;
                }
    		}
    		
    		if(nSize >=8){
    			int nStartX = mBigDP+1;
                int nStartY = mBigDP+1;
                
                bmp = getBitmap(mOffset+7);
                // Item 7 spans the width of the big tile but the height of a small one.
                newBitmap = ThumbnailUtils.extractThumbnail(bmp, mBigDP, mSmallDP);
                canvas.drawBitmap(newBitmap, nStartX, nStartY, null);
    		}
    		
    		if(nSize >=9) {
    			
    			int nStartX = 0;
                int nStartY = mBigDP+1+mSmallDP+1;
                
                for(int nCnt=8; nCnt < 12 && nCnt < nSize; nCnt++) {
                	bmp = getBitmap(mOffset+nCnt);
                    newBitmap = ThumbnailUtils.extractThumbnail(bmp, mSmallDP, mSmallDP);
                    canvas.drawBitmap(newBitmap, nStartX, nStartY, null);
                	nStartX = nStartX + 1 + mSmallDP;
                	
                	if(nCnt==nSize) break;
                }
    		}
    	} catch(Exception e) {
    	    e.printStackTrace();
    	}
        synchronized (mStaticBitmapMap)
        {
            // Stored only if the view still shows the position it started with.
            if(mPos == nPos)
                mStaticBitmapMap.put(nOffset, dBf);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// The background colour is set lazily here, before any BufferingRunnable is submitted
    	// below.
    	if(colr==0)
    		colr = Color.parseColor("#FF505050");	// Light_ Gray

    	Log.i("INFO","onDraw start mPos="+mPos);
    	
    	// If buffered Bitmap,
		Bitmap bitmap = null;
		synchronized (mStaticBitmapMap)
		{
			// Keyed by mOffset, so a buffer composed by another view with the same offset is drawn
			// here too.
			bitmap = mStaticBitmapMap.get(mOffset);
		}
		
		if(bitmap == null) {
		    // draw default, and do buffer Bitmap.
			canvas.drawColor(colr);

			Log.i("INFO","onDraw start thread, "+mPos);
			// Each cache miss submits a runnable; while one is composing, later ones exit without
			// drawing.
			CachedExecutorService.getInstance().submit(new BufferingRunnable());
		} else if(bitmap != null)
		{
			try
			{
			    // Scales the buffer, in double-dp units, onto mTotalWidth by mHeight pixels. For
			    // example, 676x507 becomes 338dp wide by 169+1+84dp high.
			    Rect src = new Rect(0,0,mWidthDP,mHeightDP);
			    Rect dst = new Rect(0,0,mTotalWidth,mHeight);
			    Log.i("INFO","onDraw cache thread, "+mPos+",mHeightDP="+mHeightDP);
	            canvas.drawBitmap(bitmap, src, dst, null);
			} catch(Exception e)
			{}
		}
	}
    
    private class BufferingRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if (!mbDuringBuffering)
            {
                mbDuringBuffering = true; 
                
                Log.i("INFO","BufferingRunnable mPos="+mPos);
                doDraw();
                
                mbDuringBuffering = false;
                
                // postInvalidate is used because this runs on an executor thread, not the UI
                // thread.
                postInvalidate();
            }
        }
    }
    
    /**
     * Maps a touch point in view pixels to a tile index from 0 to 11, using mBig and mSmall as
     * column and row bounds. The result is not checked against the item count. Example at one
     * pixel per dp (mBig=169, mSmall=84): the point (200,100) has x beyond mBig and below 254, and
     * y above 84, so it gives tile 3.
     */
    public int getItemCountFromTouchPosition(int nX, int nY) {
    	
    	int nPos = 0;
    	
    	if(nX <= mBig && nY <= mBig) {
    		
    		nPos = 0;
    		
    	} else if(nX > mBig && nY <= mBig) {
    		
    		if(nX < (mBig + 1 + mSmall)) {
    			
    			if(nY <= mSmall) {
    				
    				nPos = 1;
    				
    			} else {
    				
    				nPos = 3;
    				
    			}
    			
    		} else {
    			
    			if(nY <= mSmall) {
    				
    				nPos = 2;
    				
    			} else {
    				
    				nPos = 4;
    			}
    			
    		}
    		
    	} else if(nX <= mBig) {
    		
    		// Below the big tile on the left, rows split at mBig+1+mSmall and columns at mSmall.
    		if(nY <= mBig + 1 + mSmall) {
    			
    			if(nX <= mSmall) {
    				
    				nPos = 5;
    				
    			} else {
    				
    				nPos = 6;
    				
    			}
    			
    		} else {
    			
    			if(nX <= mSmall) {
    				
    				nPos = 8;
    				
    			} else {
    				
    				nPos = 9;
    				
    			}
    		}
    		
    	} else {
    		
    		// Right of and below the big tile, the first band is wide tile 7 and the bottom row
    		// splits at mSmall+1+mBig.
    		if(nY <= mBig + 1 + mSmall) {
    			
    			nPos = 7;
    			
    		} else {
    			
    			if(nX <= (mSmall + 1 + mBig)) {
    				
    				nPos = 10;
    				
    			} else {
    				
    				nPos = 11;
    				
    			}
    		}
    	}
    	
    	return nPos;
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returning true keeps the gesture so that ACTION_UP arrives. A click needs an earlier
		// DOWN and no buffering in progress.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			mDuringTouched = true;
		} else if(event.getAction() == MotionEvent.ACTION_UP){

			if(mDuringTouched && !mbDuringBuffering) {
				
				int nItemPos = mOffset + getItemCountFromTouchPosition((int)event.getX(), (int)event.getY());
				
				Log.i("INFO","nClicked nItemPos="+nItemPos);
				
				if(mParentCallback != null)
				{
					mParentCallback.mtvp_onClick(nItemPos);
				}
			}
			mDuringTouched = false;
		} 
		
		return true;
	}
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Super runs first and its result is then overridden. Width is always the fixed square,
		// and height is the grid height once set, otherwise the square height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		checkTotalSize();
		if(mHeight == 0)
		{
			setMeasuredDimension(mTotalWidth, mTotalHeight);
		}
		else
		{
			setMeasuredDimension(mTotalWidth, mHeight);
		}
	}
	
}
