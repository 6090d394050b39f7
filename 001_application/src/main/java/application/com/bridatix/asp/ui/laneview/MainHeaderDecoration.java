/*
 * Paints the headers of a row of lane RecyclerViews after their children have drawn: a 2px divider
 * between lanes, a header background band, and one header bitmap per lane centred over it. Each
 * header bitmap is rendered once from a HeaderView into a bitmap and cached by the lane's device
 * id. In single-lane mode it also recolours the action bar and status bar and can draw previous
 * and next arrows found from a cached device list. Setters store state that the next onDrawOver
 * reads, and the arrow neighbours and bounds it computes are read back through the getters.
 */
package application.com.bridatix.asp.ui.laneview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.CloudSignLayout;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashMap;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class MainHeaderDecoration extends RecyclerView.ItemDecoration {
	
	/**
	 * Multi-lane header bitmaps keyed by device id; the next map holds the single-lane ones, so a
	 * mode switch never reuses a bitmap of the wrong style.
	 */
	HashMap<Integer, Bitmap> headerViews = new HashMap<Integer, Bitmap>();
	HashMap<Integer, Bitmap> singleHeaderViews = new HashMap<Integer, Bitmap>();
	HashMap<Integer, Bitmap> doubleHeaderViews = new HashMap<Integer, Bitmap>();
	HashMap<Integer, Bitmap> tripleHeaderViews = new HashMap<Integer, Bitmap>();
	/**
	 * The HeaderView behind each cached bitmap, kept so drawing can compare its mDeviceId with the
	 * lane being edited.
	 */
	HashMap<Integer, HeaderView> mHeaders = new HashMap<Integer, HeaderView>();
	
	private boolean mIsLaneEidtMode = false;
	/**
	 * Device id of the neighbouring lane on each side, or -1 when there is none; set only by
	 * setDisplayingDirection.
	 */
	private int mHasLeft = -1;
	private int mHasRight = -1;
	/**
	 * Screen edges of the drawn arrows, written only when the matching arrow is drawn, so
	 * otherwise they keep their last value.
	 */
	private int mRightBound = 0;
	private int mLeftBound = 0;
	/**
	 * While true, onDrawOver draws nothing at all.
	 */
	private boolean mIsChanging = false;
	private int mLaneMode = 1;
	/**
	 * Forces every lane header to be rebuilt on the next pass; onDrawOver clears it at the end, so
	 * it lasts one pass.
	 */
	private boolean mIsChanged = false;
	private int mLaneWidth = 0;
	private ArrayList<IDevice> mDeviceList = null;
	
	private Context mContext;
	private ActionBar mActionbar;
	private Drawable originalActionbarDrawable;
	private Window mWindow;
	
	Paint divider_paint;
	Paint paint;
	/**
	 * Static and written by every constructor, so the values from the latest instance apply to all
	 * instances and to getHeaderHeight.
	 */
	static int header_height;
	
	Paint alphaPaint;
	static int single_header_height;
	
	private RecyclerView mEditLane;
	
	
	/**
	 * Static so getHeaderHeight can be static; one mode is shared by every instance.
	 */
	private static boolean isSingleMode = false;
	private static boolean isSingleLaneForMoveIcon  = false;
	
	/**
	 * Per-device single-lane background paint and action-bar drawable of the same colour, built
	 * once and kept across instances.
	 */
	private static HashMap<Integer, Paint> devicePaints = new HashMap<Integer, Paint>();
	private static HashMap<Integer, Drawable> deviceDrawables = new HashMap<Integer, Drawable>();
	/**
	 * While false, setDisplayingDirection reloads the device list; it stays true until some other
	 * code resets it.
	 */
	public static boolean mbCachedDevListValid = false;
	
	@SuppressWarnings("deprecation")
	public MainHeaderDecoration(Context c) {
		mContext = c;
		Log.d("lane_head", "MainHeaderDecoration init~~!!! : " + mLaneMode);
		if(mContext instanceof Activity){
			mActionbar = ((Activity)mContext).getActionBar();
			// The default action-bar colour, restored whenever the multi-lane header is drawn.
			originalActionbarDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.actionbar_bg_color));
			mWindow = ((Activity)mContext).getWindow();
		}
		paint = new Paint();
		paint.setColor(c.getResources().getColor(R.color.multilane_basic_background));
		// Alpha 0xBF is 191 of 255, so the multi-lane background band is about 75% opaque.
		paint.setAlpha(0xBF);
		
		divider_paint = new Paint();
		divider_paint.setColor(c.getResources().getColor(R.color.multilane_divider_color));
		
		header_height = c.getResources().getDimensionPixelOffset(R.dimen.main_header_height);
		single_header_height = c.getResources().getDimensionPixelOffset(R.dimen.main_header_height_single);
		
		alphaPaint = new Paint();
		// Alpha 76 of 255, about 30%, used to dim the header of the lane being edited.
		alphaPaint.setAlpha(76);
	}
	
	public void setChanged(boolean changed) {
		Log.d("lane_head", "setChanged~~!!! : " +changed);
		mIsChanged = changed;
	}
	
	public static int getHeaderHeight(){
		return isSingleMode? single_header_height: header_height;
	}
	
	public void setLaneModeAsSingleLane(boolean isSingleLane){
		isSingleMode = isSingleLane;
	}
	
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    	// Skipping the whole pass keeps stale headers off screen while lanes are changing.
    	if(mIsChanging) {
    		return;
    	}
    	super.onDrawOver(c, parent, state);
    	
    	//draw divider for sliding lane
    	for (int i = 1; i< parent.getChildCount(); i++) {
    		ViewGroup view = (ViewGroup)parent.getChildAt(i);
    		c.drawRect(view.getLeft() -1, 0, view.getLeft() + 1, parent.getBottom(), divider_paint);
    	}
    
  //draw background 
    	View view = null;
    	int i =0;
    	// Finds the first RecyclerView child; if none exists, view ends null, no band is drawn and
    	// the local header_height stays 0.
    	for (i = 0; i< parent.getChildCount(); i++) {
    		view = parent.getChildAt(i);
    		if(view instanceof RecyclerView) {
    			break;
    		}
    		view=null;
    	}
    	int header_height =0;
    	if(view != null) {
    		// Every lane child carries its device id as an Integer tag.
    		int deviceId = (Integer)view.getTag();
    		Log.d("lane_head", "onDrawOver : device = "+deviceId);
    		if(isSingleMode){
    			header_height = MainHeaderDecoration.single_header_height;
    			Paint paint;
    			Drawable actionbarDrawable;
    			if(!devicePaints.containsKey(deviceId)){
    				int color = HeaderView.getSingleLaneBackgroundColorOf(mContext, deviceId);
    				paint = new Paint();
    				paint.setColor(color);
    				devicePaints.put(deviceId, paint);
    				actionbarDrawable = new ColorDrawable(color);
    				deviceDrawables.put(deviceId, actionbarDrawable);
    			}else{
    				paint = devicePaints.get(deviceId);
    				actionbarDrawable = deviceDrawables.get(deviceId);
    			}
    			
    			c.drawRect(0, 0, parent.getRight(), header_height, paint);
    			// Recoloured on every pass; on L or later, translucent status is cleared and
    			// system-bar drawing enabled so setStatusBarColor takes effect.
    			mActionbar.setBackgroundDrawable(actionbarDrawable);
    			if(UiUtils.isLOrLater()){
    				if(mWindow != null) {
    					mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    					mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    					mWindow.setStatusBarColor(HeaderView.getSingleLaneStatusBarColorOf(mContext, deviceId));
    				}
    			}
    		}else{
    			header_height = MainHeaderDecoration.header_height;
    			c.drawRect(0, 0, parent.getRight(), header_height, paint);
    			mActionbar.setBackgroundDrawable(originalActionbarDrawable);
    			if(UiUtils.isLOrLater()){
    				mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    				mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    				mWindow.setStatusBarColor(mContext.getResources().getColor(R.color.statusbar_basic_bg_color));
    			}
    		}
    	}
    	
    	// Second pass draws a header for every lane child, RecyclerView or CloudSignLayout.
    	for (i = 0; i< parent.getChildCount(); i++) {
    		
    		view = parent.getChildAt(i);
    		
    		if(view instanceof RecyclerView) {
    		
        		Bitmap b;
				int deviceId = (Integer)view.getTag();
    			boolean isContained;
            	if(isSingleMode){
            		isContained =singleHeaderViews.containsKey(deviceId);
            	}else{
            		isContained =headerViews.containsKey(deviceId);
            	}
            	
    			if(mIsChanged){
    				isContained = false;
    			}
    			
    			if(!isContained) {
    				
    				// The header is measured with UNSPECIFIED specs to get its natural size, laid
    				// out at the origin, drawn into an ARGB bitmap and cached by device id.
    				HeaderView h = HeaderView_.build(parent.getContext());
    				if(mIsChanged) {
    					// resizeProgress runs only on a rebuild forced by setChanged, using the
    					// mode and width from setLaneMode and setLanewidth.
    					h.resizeProgress(mLaneMode, mLaneWidth);
    				}
    				if(isSingleMode){
    					h.bindSingle(deviceId);
    				}else{
    					h.bind(deviceId);
    				}
    				h.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    				
    				h.layout(0, 0, h.getMeasuredWidth(), h.getMeasuredHeight());
    				b = Bitmap.createBitmap(h.getMeasuredWidth(), h.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    				Canvas ca = new Canvas(b);
    				h.draw(ca);
    				
    				if(isSingleMode){
    					singleHeaderViews.put(deviceId, b);
    				}else{
    					headerViews.put(deviceId, b);
    				}
    				mHeaders.put(deviceId, h); 
    			}
    			
            	if(isSingleMode){
            		b = singleHeaderViews.get(deviceId);
            	}else{
            		b = headerViews.get(deviceId);
            	}
    			            	
            	// Centres the bitmap in its lane: a 400px lane with a 300px bitmap gives lead 50;
            	// a wider bitmap gives a negative lead.
            	int lead = (view.getRight() - view.getLeft() - b.getWidth()) / 2 ;
            	if(deviceId == -2) {
            		// center this header across the whole window
            		DisplayMetrics metrics = new DisplayMetrics();
            		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    lead = (width - b.getWidth()) / 2;
            	}
            	
            	boolean bAlpah = false;
            	HeaderView header = mHeaders.get(deviceId);
            	// In edit mode, the header whose device id matches the edited lane's tag is drawn
            	// dimmed with alphaPaint, except for id -9999.
            	if(mIsLaneEidtMode && mEditLane != null) {
            		int deviceID = (Integer)mEditLane.getTag();
            		if(deviceID == header.mDeviceId
            				&& header.mDeviceId != -9999){
            			bAlpah = true;
            		}
            	}
            	
            	c.drawBitmap(b, view.getLeft() + lead, 0, bAlpah ? alphaPaint : null);
        		
    		}else if(view instanceof CloudSignLayout){
    			Bitmap b;
    			
    			int deviceId = (Integer)view.getTag();
				if(!headerViews.containsKey(deviceId)) {
    				
    				HeaderView h = HeaderView_.build(parent.getContext());
    				h.bind(deviceId);
    				h.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    				
    				h.layout(0, 0, h.getMeasuredWidth(), h.getMeasuredHeight());
    				b = Bitmap.createBitmap(h.getMeasuredWidth(), h.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    				Canvas ca = new Canvas(b);
    				h.draw(ca);
    				
    				headerViews.put(deviceId, b);
    				mHeaders.put(deviceId, h); 
    			}
				
    			b = headerViews.get(deviceId);
    			int lead = (view.getRight() - view.getLeft() - b.getWidth()) / 2;
    			
    			boolean bAlpah = false;
        		HeaderView header = mHeaders.get(deviceId);
            	if(mIsLaneEidtMode && mEditLane != null) {
            		int deviceID = (Integer)mEditLane.getTag();
            		if(deviceID == header.mDeviceId && header.mDeviceId != -9999){
            			bAlpah = true;
            		}
            	}
				c.drawBitmap(b, view.getLeft() + lead, 0, bAlpah ? alphaPaint : null);
    		}
    	}
    	
    	// Uses the local height, so with no RecyclerView child this line lands at the top.
    	c.drawRect(0, header_height, parent.getRight(), header_height+2, divider_paint);
    	mIsChanged = false;
    	
    	// Arrows are drawn last so they sit above the headers; setSingleLane controls them apart
    	// from setLaneModeAsSingleLane.
    	if(isSingleLaneForMoveIcon)
    	{
    		drawMoveIcon(c, parent);
    	}
    }
    
    /**
     * The tag of this lane selects the header to dim in onDrawOver.
     */
    public void enableLaneEdit(RecyclerView cView) {
    	mIsLaneEidtMode = true;
    	mEditLane = cView;
    }
    
    public void disableLaneEdit() {
    	mIsLaneEidtMode = false;
    	mEditLane = null;
    }
    
    private void drawMoveIcon(Canvas c, RecyclerView parent){
    	int deviceId;
    	// The first child's tag is taken as the current device.
    	if(parent.getChildAt(0) == null || parent.getChildAt(0).getTag() == null)
    		return;
		
		deviceId = (Integer)parent.getChildAt(0).getTag();
		
		setDisplayingDirection(deviceId);
		
		int top = 0;
		
        // Arrows sit 24dp below the parent's top in portrait and 8dp in landscape.
        if(mHasLeft != -1 || mHasRight != -1){
        	
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        		top =  parent.getTop() + ContentsActivity.dpToPx(mContext,24);
        	else
        		top =  parent.getTop() + ContentsActivity.dpToPx(mContext,8);
        	
        	if( mHasLeft != -1){
        		Bitmap leftIconBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.single_icon_previous); 
        
        		int left = parent.getLeft() + ContentsActivity.dpToPx(mContext,10);
        		// The left bound is the right edge of the left icon and the right bound is the
        		// left edge of the right icon, so callers can hit-test taps.
        		mLeftBound = left + leftIconBmp.getWidth();
        		c.drawBitmap(leftIconBmp, left, top, null);    
        	}

        	if( mHasRight != -1){
        		Bitmap rightIconBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.single_icon_next);
        		// With parent right 1080, a 60px icon and 10dp at 30px, mRightBound is 990.
        		mRightBound = parent.getRight() - rightIconBmp.getWidth() - ContentsActivity.dpToPx(mContext,10) ;
        		c.drawBitmap(rightIconBmp,mRightBound , top, null); 
        	}
        }
    }
    
    public void setSingleLane(boolean isSingleLane){
    	isSingleLaneForMoveIcon = isSingleLane;
    }
    
    public void setLaneMode(int mode) {
    	Log.d("lane_head", "mLaneMode : mode = " + mode);
    	mLaneMode = mode;
    }
    public void setIsChanging(boolean isChange) {
    	mIsChanging = isChange;
    }
    
    /**
     * Builds the device list once, dropping a first entry with id 9999 and, on the "file_lane"
     * tab, the first -9999 entry, then looks up the current device's neighbours.
     */
    private void setDisplayingDirection(int currentDeviceId){
    	if((!mbCachedDevListValid) || (null == mDeviceList)) {
    		ArrayList<IDevice> devList = DataModel.getAppInstance().getPreparedDeviceList();
    		if( (devList.get(0)).getId() == 9999) {
        		devList.remove(0);
        	}
    		
    		if (mContext instanceof ContentsActivity) {
    			String tag = ((ContentsActivity)mContext).mSelectedTabTag;
    			if (tag.equals("file_lane")) {
    				for (IDevice device : devList) {
    					if (device.getId() == -9999) {
    						devList.remove(device);
    						// Stopping right after the removal keeps the for-each from stepping on
    						// past a changed list.
    						break;
    					}
    				}
        		}
    		}
    		mbCachedDevListValid = true;
    		mDeviceList = devList;
    	}
    	
    	try{
	    	int num = mDeviceList.size();
			
	    	//// 1. If there is a one single device, there will be no left/ right arrow.
		    if(num == 1 || currentDeviceId== -2){			
				mHasLeft = -1;
				mHasRight = -1;
		    }else{
		    	// For ids [A, B, C]: B gives left A and right C; A gives left -1 and right B. If
		    	// the current id is absent, both fields keep their earlier values.
		    	for(int i =0; i<num; i++){
		    		// 2. Device List Index에서 현재 focus 되어있는 Device를 찾는다.
		    		if(mDeviceList.get(i).getId() == currentDeviceId){
		    			// 3. 만약 해당 Device가 List의 첫번째라면 left arrow는 존재하지 않고, right arrow만 제공된다.
		    			if(i==0){
		    				mHasLeft = -1;
		    				mHasRight = mDeviceList.get(i+1).getId();
		    			}
		    			// 4. 만약 해당 Device가 List의 마지막이라면 right arrow는 존재하지 않고, left arrow만 제공된다.
		    			else if(i==num-1){
		    				mHasLeft = mDeviceList.get(i-1).getId();
		    				mHasRight = -1;
		    			}
		    			else{
		    				mHasLeft = mDeviceList.get(i-1).getId();
		    				mHasRight =  mDeviceList.get(i+1).getId();
		    			}
		    		}
		    	}
		    }
    	}
	catch( Exception e ){
		e.printStackTrace();
	    }
    }
    
    public int getHasLeft(){
    	return mHasLeft;
    }
    
    public int getHasRight(){
    	return mHasRight;
    }
    
    public int getRightBound(){
    	return mRightBound;
    }
    
    public int getLeftBound(){
    	return mLeftBound;
    }
    
    public void setLanewidth(int width) {
    	Log.d("lane_head", "set lane width : " + width);
    	mLaneWidth = width;
    }
    
  }
