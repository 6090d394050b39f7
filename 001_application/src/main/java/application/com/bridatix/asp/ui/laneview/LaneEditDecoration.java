/*
 * RecyclerView item decoration that highlights the lane being edited or dragged over. enable
 * records the lane, computes a boundary rectangle inset by half the stroke width and picks a
 * stroke color from the lane's device. onDrawOver then strokes that rectangle and, in lane-editing
 * mode, draws the device icon above the finger position given to setMovingPosition. setDroppedLane
 * moves the highlight to another lane and restores the old lane's opacity, and disable stops the
 * drawing. Each lane's tag must hold an Integer device id, which is looked up in DataModel.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import application.com.bridatix.asp.datamodel.DataModel;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class LaneEditDecoration extends RecyclerView.ItemDecoration{

    RecyclerView mEditLane;
    float mEditLaneBoundaryStrokeWidth;

    /**
     * Keeps its previous value when the device has no matching color, so such a lane is outlined
     * in the last lane's color, which starts as 0 (transparent).
     */
    int mEditLaneBoundaryColor;
    /**
     * Zero means no icon. It is set only when enable is called in lane-editing mode and is cleared
     * by disable.
     */
    int mIconId;

    private boolean mEnabled = false;
    private Context mContext;

    Rect mEditLaneBoundary = new Rect();
    private PointF mFingerPosition = new PointF();
    private static final float strokeDp = 4f;

    public LaneEditDecoration(Context context) {
        mContext = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Stroke width in pixels: for example, 4dp on a screen with density 2.0 gives 8px.
        mEditLaneBoundaryStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeDp, dm);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mEnabled) {
            Paint p = new Paint();
            p.setColor(mEditLaneBoundaryColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(mEditLaneBoundaryStrokeWidth);

            c.drawRect(mEditLaneBoundary, p);

            if (mIconId != 0) {
                // Image 를 그린다.
                Bitmap iconBitmap = BitmapFactory.decodeResource(mContext.getResources(), mIconId);
                // Centers the icon horizontally on the finger and puts its bottom edge at the
                // finger, so the icon sits just above the touch point.
                c.drawBitmap(iconBitmap, mFingerPosition.x - (iconBitmap.getWidth() / 2f), mFingerPosition.y - iconBitmap.getHeight(), p);
            }

        }
    }

    public void enable(RecyclerView lane, boolean isLaneEditing) {
        mEditLane = lane;

        mEnabled = true;

        // Insets by half the stroke so that the stroke, which is centred on the rectangle edge,
        // stays inside the lane. With an 8px stroke, w is 4, so a lane at x=100 with width 300
        // gets left 104 and right 396.
        int w = (int) mEditLaneBoundaryStrokeWidth/2;
        Rect rect = new Rect();

        rect.left = (int) lane.getX() + w;
        rect.right = (int)lane.getX() + lane.getWidth() - w;
        rect.top = (int)lane.getY() + w;
        rect.bottom = (int)lane.getY() + lane.getHeight() - w;

        mEditLaneBoundary.set(rect);

        String strColor = getStrokeColorOfEditLane(lane);

        if(strColor.equals("") == false){
            mEditLaneBoundaryColor = Color.parseColor(strColor);
        }

        if(isLaneEditing){
            mIconId = getIconIdOfEditLane(lane);

            // Dims the lane being edited to 30% opacity; disable or setDroppedLane brings it back
            // to full opacity.
            lane.setAlpha(0.3f);
        }
    }

    public void setDroppedLane(RecyclerView lane, boolean isLaneEditing) {

        if(isLaneEditing){
            // Only a different, previously highlighted lane is restored to full opacity; dropping
            // onto the same lane leaves it dimmed.
            if(mEditLane != null && mEditLane != lane){
                mEditLane.setAlpha(1.0f);
            }

            lane.setAlpha(0.3f);
        }

        mEditLane = lane;


        int w = (int) mEditLaneBoundaryStrokeWidth/2;
        Rect rect = new Rect();
        rect.left = (int) lane.getX() + w;
        rect.right = (int)lane.getX() + lane.getWidth() - w;
        rect.top = (int)lane.getY() + w;
        rect.bottom = (int)lane.getY() + lane.getHeight() - w;

        mEditLaneBoundary.set(rect);

        String strColor = getStrokeColorOfEditLane(lane);

        if(strColor.equals("") == false){
            mEditLaneBoundaryColor = Color.parseColor(strColor);
        }

    }

    public void disable() {

        mEnabled = false;

        mEditLane.setAlpha(1.0f);

        mIconId = 0;
    }

    public void setMovingPosition(PointF position) {
        mFingerPosition.set(position);
    }

    private String getStrokeColorOfEditLane(RecyclerView lane){
        String strColor = "";

        if(lane != null){
            // Assumes the tag is a non-null Integer holding the device id; any other tag throws.
            int deviceId = ((Integer) lane.getTag()).intValue();

            IDevice device = DataModel.getInstance().getDeviceById(deviceId);

            if(device != null) {
                if (device.getDisplayName().equalsIgnoreCase("Dropbox")) {
                    strColor = "#1b99f2";
                } else if (device.getDisplayName().equalsIgnoreCase("Google Drive")) {
                    strColor = "#f91515";
                } else if (device.getDisplayName().equalsIgnoreCase("OneDrive")) {
                    strColor = "#425ee3";
                } else if (device.getDisplayName().equalsIgnoreCase(mContext.getResources().getString(R.string.device))) {
                    strColor = "#0c57b8";
                }
            }
        }

        return strColor;
    }

    private int getIconIdOfEditLane(RecyclerView lane){
        int iconId = 0;

        if(lane != null){
            int deviceId = ((Integer) lane.getTag()).intValue();

            IDevice device = DataModel.getInstance().getDeviceById(deviceId);

            if(device != null) {
                if (device.getDisplayName().equalsIgnoreCase("Dropbox")) {
                    iconId = R.drawable.multi_icon_active_dropbox;
                } else if (device.getDisplayName().equalsIgnoreCase("Google Drive")) {
                    iconId = R.drawable.multi_icon_active_gdrive;
                } else if (device.getDisplayName().equalsIgnoreCase("OneDrive")) {
                    iconId = R.drawable.multi_icon_active_cloud;
                } else if (device.getDisplayName().equalsIgnoreCase(mContext.getResources().getString(R.string.device))) {
                    iconId = R.drawable.multi_icon_active_device;
                }
            }
        }
        return iconId;
    }


}
