/*
 * Lets a view be dragged with one finger. ACTION_DOWN stores the offset between the raw touch
 * point and the view's position and enters drag mode, ACTION_MOVE places the view at raw touch
 * minus offset, and up events end the drag. Each axis is checked against screen bounds cached from
 * display metrics, and moves of 20 px or less on both axes are ignored. The last computed X, Y and
 * the stored size back getRect and InObject.
 */
package platform.com.bridatix.asp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import uicommon.com.bridatix.asp.util.Log;

public class TouchEventUtilSLPF {
	static final int NONE = 0;
	static final int DRAG = 1;
	int mode = NONE;// 0:none, 1:drag

	float posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;

	private float offsetX, offsetY, Height, Width, X, Y;
	private int screenWidth, screenHeight;
	private final View view;
	private final Activity activity;

	/**
	 * The context is cast to Activity, so any other kind of context throws ClassCastException. The
	 * view size read here can still be 0 before layout, which is why ACTION_DOWN reads it again.
	 */
	public TouchEventUtilSLPF(Context context, View v) {
		this.activity = (Activity) context;
		this.view = v;
		setWindowSize();
		setSize(view.getHeight(), view.getWidth());
		setXY(0, 0);
	}

	private void setWindowSize() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public void touchMovingProcess(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {// 화면을 한 손가락으로만 터치 했을경우
			setXY(0, 0);
			setWindowSize();
			setSize(view.getHeight(), view.getWidth());
			posX1 = event.getX();
			posY1 = event.getY();
			// Offset is the raw touch point minus the view's position in its parent, so the view keeps
			// its grip point while moving under raw screen coordinates.
			offsetX = event.getRawX() - view.getX();
			offsetY = event.getRawY() - view.getY();
			mode = DRAG;// 드래그 모드
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			mode = NONE;
			break;
		}
		case MotionEvent.ACTION_MOVE: {// 드래그
			if (mode == DRAG) { // 드래그 할 때
				posX2 = event.getRawX();
				posY2 = event.getRawY();

				X = posX2 - offsetX;
				Y = posY2 - offsetY;

				// If both axes are out of bounds, nothing moves. If one axis is out, only the
				// other axis is applied, without the 20 px threshold.
				if (outOfWindowCheckY(Y) && outOfWindowCheckX(X)) {
					Log.e("TouchDrag", "out");
				} else if (outOfWindowCheckX(X)) {
					posY1 = posY2;
					view.setY(Y);
				} else if (outOfWindowCheckY(Y)) {
					posX1 = posX2;
					view.setX(X);
				} else if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
					posX1 = posX2;
					posY1 = posY2;
					view.setX(X);
					view.setY(Y);
				}

			}
			break;
		}
		}

	}

	/**
	 * Allowed x runs from -3/4 of the width to screenWidth minus a quarter of the width, so at
	 * least a quarter stays on screen. With width 200 on a 1080 px screen, that is -150 to 1030.
	 */
	private boolean outOfWindowCheckX(float x) {
		if (x > screenWidth - Width / 4 || x < -1 * Width * 3 / 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Allowed y runs from -Height/10 to screenHeight - Height/2. With height 100 on a 1920 px
	 * screen, that is -10 to 1870.
	 */
	private boolean outOfWindowCheckY(float y) {
		if (y > screenHeight - Height / 2 || y < -1 * Height / 10) {
			return true;
		} else {
			return false;
		}
	}

	public Rect getRect() {
		Rect rect = new Rect();
		rect.set((int) X, (int) Y, (int) (X + Width), (int) (Y + Height));

		return rect;
	}

	/**
	 * Hit test against the last computed box widened by a 30 px margin on every side. The
	 * parameters shadow the fields, hence this.X and this.Y.
	 */
	public boolean InObject(float X, float Y) {
		if (X < this.X + Width + 30 && X > this.X - 30) {
			if (Y < this.Y + Height + 30 && Y > this.Y - 30) {
				return true;
			}
		}
		return false;
	}
	
	public void setSize(float Height, float Width){
		this.Height = Height;
		this.Width = Width;
	}
	
	public void setXY(float X, float Y){
		this.X = X;
		this.Y = Y;
	}
	
	public View getview(){
		return view;
	}

}
