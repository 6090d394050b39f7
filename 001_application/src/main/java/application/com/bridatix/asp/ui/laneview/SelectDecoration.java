/*
 * Draws a semi-transparent blue rectangle over the RecyclerView between a start point and an end
 * point while enabled. Callers update the points as a finger drags, and getDraggingRect returns
 * the same area in integer coordinates.
 */
package application.com.bridatix.asp.ui.laneview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;

/**
 * SelectDecoration
 * @brief
 * Draw rect when dragging with fingers
 */
public class SelectDecoration extends RecyclerView.ItemDecoration{

    private boolean enabled = false;
    private PointF startPoint;
    private PointF endPoint;
    private int alpha = 150;
    Paint paint = new Paint();

    public SelectDecoration() {
        paint.setColor(Color.argb(alpha,51,153,255));
        startPoint = new PointF();
        endPoint = new PointF();
    }

    public void setStartPoint(float x, float y) {
        startPoint.set(x,y);
    }

    public void setEndPoint(float x, float y) {
        endPoint.set(x,y);
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(enabled) {
            c.drawRect(getDraggingRectF(), paint);
        }
    }

    /**
     * Orders the corners so that left <= right and top <= bottom. For example, start (100,50) and
     * end (20,80) give left 20, top 50, right 100, bottom 80.
     */
    private RectF getDraggingRectF() {
        float left,right,top,bottom;

        //x1.. y1 < x2.. y2
        if(startPoint.x < endPoint.x) {
            left = startPoint.x;
            right = endPoint.x;
        } else {
            left = endPoint.x;
            right = startPoint.x;
        }

        if(startPoint.y < endPoint.y) {
            top = startPoint.y;
            bottom = endPoint.y;
        } else {
            top = endPoint.y;
            bottom = startPoint.y;
        }

        return new RectF(left,top,right,bottom);
    }

    public Rect getDraggingRect() {
        RectF rtf = getDraggingRectF();
        // The int casts truncate toward zero, so 20.9 becomes 20.
        return new Rect((int)rtf.left, (int)rtf.top, (int)rtf.right, (int)rtf.bottom);
    }

    /**
     * Returns the stored PointF itself, so a caller that changes it also moves the rectangle.
     */
    public PointF getStartPoint() {
        return startPoint;
    }

    public PointF getEndPoint() {
        return endPoint;
    }
}
