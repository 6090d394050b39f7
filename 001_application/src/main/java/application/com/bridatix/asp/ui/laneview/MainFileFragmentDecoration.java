/*
 * RecyclerView item decoration that tracks the lane-edit state and whether the lanes are shown in
 * single-lane mode. The single-lane flag and both header heights are static, so getHeaderHeight
 * returns the same value for every instance: header_height normally, or single_header_height once
 * single mode is set.
 */
package application.com.bridatix.asp.ui.laneview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;

import java.util.HashMap;

public class MainFileFragmentDecoration extends RecyclerView.ItemDecoration {
	private Context mContext;
	private Window mWindow;
	private ActionBar mActionbar;
	private Drawable originalActionbarDrawable;

	HashMap<Integer, Bitmap> headerViews = new HashMap<>();
	HashMap<Integer, Bitmap> singleHeaderViews = new HashMap<>();

	private static boolean isSingleMode = false;
	static int header_height;
	static int single_header_height;

	public static int getHeaderHeight() {
		return isSingleMode ? single_header_height : header_height;
	}

	public void setLaneModeAsSingleLane(boolean singleMode){
		// Writes a static field, so switching one instance to single mode changes getHeaderHeight
		// for every instance.
		isSingleMode = singleMode;
	}

	Paint paint;
	Paint divider_paint;

	HashMap<Integer, HeaderView> mHeaders = new HashMap<>();
	private RecyclerView mEditLane;
	private boolean mIsLaneEidtMode = false;
	private int currentDeviceId = -1;

	Paint alphaPaint;
	private static HashMap<Integer, Paint> devicePaints = new HashMap<>();
	private static HashMap<Integer, Drawable> deviceDrawables = new HashMap<>();

	public MainFileFragmentDecoration(Context context) {
	  mContext = context;
	  // The window is captured only when the context is an Activity; otherwise mWindow stays null.
	  if (mContext instanceof Activity) {
		mWindow = ((Activity) mContext).getWindow();
	  }
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
	  super.onDrawOver(c, parent, state);

		for (int i=0; i<parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);

			if (child instanceof RecyclerView) {
				break;
			}
		}
	}



	public void enableLaneEdit(RecyclerView lane) {
		mIsLaneEidtMode = true;
		mEditLane = lane;
	}

	public void disableLaneEdit() {
		mIsLaneEidtMode = false;
		// Clears the lane reference together with the flag, so no lane is kept once editing ends.
		mEditLane = null;
	}

}
