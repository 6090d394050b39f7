package player.bridatix.asp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import uicommon.com.bridatix.asp.util.Log;

public class TouchEventUtil {
	final static int NONE = 0;
	final static int DRAG = 1;
	final static int ZOOM = 2;
	float posX1 = 0.0f, posX2 = 0.0f;
	float posY1 = 0.0f, posY2 = 0.0f;
	float oldDist = 1f;
	float newDist = 1f;
	int mode = NONE;
	private float offsetX;
	private float offsetY;
	// start position
	private float X;
	private float Y;
	private float Width;
	private float Height;

	private int screenWidth;
	private int screenHeight;

	private final View view;
	private final Activity activity;

	public TouchEventUtil(Context context, View view) {
		// The context must be an Activity, otherwise this cast throws.
		this.activity = (Activity) context;
		this.view = view;
		setWindowSize();
		// setSize takes height first. The view may not be laid out yet here, so ACTION_DOWN reads
		// the size again.
		setSize(view.getHeight(), view.getWidth());
		setXY(0, 0);
	}

	private void setWindowSize() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
	}

	/** Drags the view along with the touch **/
	public void touchMovingProcess(MotionEvent event) {
		int act = event.getAction();
		switch (act & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// X and Y are reset to 0. The offset below is the raw touch position minus the view's
			// position in its parent.
			setXY(0, 0);
			setWindowSize();
			setSize(view.getHeight(), view.getWidth());
			this.posX1 = event.getX();
			this.posY1 = event.getY();

			// 화면을 기준으로 touch event 좌표 - view_control_box 왼쪽 상단 모서리 위치
			// >>> touch 좌표와 view_control_box의 좌상단 모서리위치의 차이
			this.offsetX = event.getRawX() - view.getX();
			this.offsetY = event.getRawY() - view.getY();
			this.mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			// 드래그...
			if (mode == DRAG) {
				posX2 = event.getRawX();
				posY2 = event.getRawY();

				// 화면을 기준으로 touch event 좌표 - view_control_box 왼쪽 상단 모서리 위치
				X = posX2 - offsetX;
				// getRawX/getRawY are screen coordinates, so subtracting the grab offset gives the
				// view's new top-left in its parent.
				Y = posY2 - offsetY;

				// If both axes would leave the window, nothing moves. If only one would, just the
				// other axis is applied.
				if (outOfWindowCheckY(Y) && outOfWindowCheckX(X)) {
					/* 화면밖으로 나갈경우 처리 */
					Log.e("jwh", "out");
				} else if (outOfWindowCheckX(X)) {
					posY1 = posY2;
					view.setY(Y);
				} else if (outOfWindowCheckY(Y)) {
					posX1 = posX2;
					view.setX(X);
				} else if (Math.abs(posX2 - posX1) > 20
						|| Math.abs(posY2 - posY1) > 20) {
					// A full move happens only after more than 20 px of travel since the last
					// applied move, to filter out jitter.
					posX1 = posX2;
					posY1 = posY2;
					view.setX(X);
					view.setY(Y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
	}

	/** x window밖 Check */
	private boolean outOfWindowCheckX(float x) {
		// With Width 200, x is out when above screenWidth - 50 or below -150, so at least a
		// quarter of the view stays on screen.
		return ( x > this.screenWidth - Width / 4)
				|| x < 0 - Width * 3 / 4;
	}

	/** y window밖 Check */
	private boolean outOfWindowCheckY(float y) {
		// With Height 100, y is out when above screenHeight - 50 or below -10.
		return (y > this.screenHeight - Height / 2)
				|| y < 0 - Height / 10;
	}

	/** View의 Rect */
	public Rect getRect() {
		Rect rect = new Rect();
		rect.set((int) X, (int) Y, (int) (X + Width), (int) (Y + Height));
		return rect;
	}

	/** View 영역안인지 체크 */
	public boolean InObject(float x, float y) {
		// The hit area extends 30 px beyond each edge of the view.
		return x < X + Width + 30 && x > X - 30 && y < Y + Height + 30
				&& y > Y - 30;
	}

	public void setSize(float Height, float Width) {
		this.Width = Width;
		this.Height = Height;
	}

	public void setXY(float X, float Y) {
		this.X = X;
		this.Y = Y;
	}
	
	public View getview() { return view; }

}
