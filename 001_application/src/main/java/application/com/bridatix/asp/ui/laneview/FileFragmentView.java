package application.com.bridatix.asp.ui.laneview;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import application.com.bridatix.asp.ui.FileListFragment;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import uicommon.com.bridatix.asp.util.Log;

/**
 * View that hosts the file list fragment of one device
 */
@EViewGroup(R.layout.file_fragment_item)
public class FileFragmentView extends RelativeLayout {

    /** the tag for the log **/
    final static String TAG = "MainFile_" + FileFragmentView.class.getSimpleName();

    /** the base id of the layout (id = LAYOUT_BASE_ID + Device Id) **/
    final static int LAYOUT_BASE_ID = 100;

    /** the layout id computed for this device **/
    private int mLayoutId = -1;

    /** the tag of the fragment that is created in runtime **/
    private String mFragmentTag = null;

    /** the device id of the device that is managed by this fragment view **/
    int mDeviceId = -2;

    /** the fragment associated with the view **/
    public FileListFragment mFileFragment = null;

    /** the context **/
    Context mContext = null;

    /**
     * Constructor of FileFragmentView
     *
     * @param context
     */
    public FileFragmentView(Context context) {
        super(context);

        mContext = context;
    }

    /**
     * Constructor of FileFragmentView
     *
     * @param context
     * @param attrs
     */
    public FileFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    /**
     * the view that will include the fragment of this view
     */
    @ViewById
    LinearLayout fragment_container;

    /**
     * the fragment manager
     */
    private FragmentManager mFm = null;

    /** drag and move mode **/
    private boolean bDragAndMoveMode = false;

    /** touch position of the last down event and the drag state **/
    public float prev_x;
    public float prev_y;
    public boolean isDraging = false;
    public boolean bSetBlock = false;

    public void setDragAndMoveMode(boolean mode) {
        bDragAndMoveMode = mode;
        Log.d("shlee_d1", "set bDragAndMoveMode: " + bDragAndMoveMode);
        if (bDragAndMoveMode) {
            // Turning the mode on hands touch interception back to the parent immediately. Turning
            // it off changes nothing until the next move.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * @return the device id managed by this view
     */
    public int getDeviceId() {
        return mDeviceId;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * @return fragment tag
     */
    public String getFragmentTag() {
        return mFragmentTag;
    }

    /**
     * does nothing
     * @param fragmentTransaction
     */
    public void setTransaction(FragmentTransaction fragmentTransaction) {

    }

    /**
     * binds the device to this view and adds its file list fragment
     *
     * @param id deviceId
     */
    public void bind(int id, int lane_size) {

        Log.i(TAG, "bind id: " + id);

        mDeviceId = id;

        FileListFragment.VIEW_SIZE_TYPE o_view_size_type;
        // Any lane count other than 1 or 3, including 0 or negative values, falls back to LANE_2.
        // The chosen size is not passed on to the fragment here.
        if( 1 == lane_size) {
            o_view_size_type = FileListFragment.VIEW_SIZE_TYPE.LANE_1;
        } else if(3 == lane_size) {
            o_view_size_type = FileListFragment.VIEW_SIZE_TYPE.LANE_3;
        } else {
            o_view_size_type = FileListFragment.VIEW_SIZE_TYPE.LANE_2;
        }

        // Without a fragment manager, only the device id is recorded and no fragment is created.
        // setFragmentManager must run before bind.
        if (mFm != null) {
            Log.d(TAG, "replace fragment" + id);

            final Bundle mArgs = new Bundle();
            mArgs.putInt("INTENT_DEVICE_ID", mDeviceId);

            // add the layout to add the fragment
            FrameLayout layout = new FrameLayout(mContext);
            // mLayoutId is computed but the container gets a generated id, so fragment ids never
            // depend on the device id. Example: device 5 gives mLayoutId 105.
            mLayoutId = LAYOUT_BASE_ID + mDeviceId;
            layout.setId(generateViewId());
            // Each bind appends a new FrameLayout and a new fragment. Binding twice leaves both in
            // the container, and both share the device id as their tag.
            fragment_container.addView(layout);

            // add the fragment to layout
            mFragmentTag = String.valueOf(mDeviceId);
            mFileFragment = new FileListFragment();
            mFileFragment.setArguments(mArgs);
            // commitAllowingStateLoss lets the add go through even after the activity state is
            // saved, at the risk of the add being lost on restore.
            mFm.beginTransaction().add(layout.getId(), mFileFragment, mFragmentTag).commitAllowingStateLoss();
        }
    }

    /**
     * only fetches the layout inflater of the activity
     */
    void addFragmentLayout() {
        ((Activity) mContext).getLayoutInflater();

    }

    /**
     * @param fm
     *            the Fragment manager
     */
    public void setFragmentManager(FragmentManager fm) {
        mFm = fm;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Log.d(TAG, "fileFragment Touch  : " + ev.getAction() + "  x: " + ev.getX() + "  y: " + ev.getY());

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Every new gesture starts by letting the parent intercept again, clearing any
                // block left from the previous gesture.
                getParent().requestDisallowInterceptTouchEvent(false);

                prev_x = ev.getX();
                prev_y = ev.getY();

                Log.d(TAG, "fileFragment Touch  : " + ev.getAction() + "  prev_x: " + ev.getX() + "  prev_y: " + ev.getY());
                Log.d("shlee_d1", "lane_item >>> action_down");
                isDraging = false;

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Log.d("shlee_d1", "fileFragment Touch  : unblock3");
                // The block is lifted on release only if a move happened. A tap leaves the parent
                // in its existing state.
                if (isDraging) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                isDraging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float mov_prev_x = prev_x;
                float mov_prev_y = prev_y;

                float mov_current_x = ev.getX();
                float mov_current_y = ev.getY();

                float dx = java.lang.Math.abs(mov_prev_x - mov_current_x);
                float dy = java.lang.Math.abs(mov_prev_y - mov_current_y) + 1;

                Log.d(TAG, "fileFragment Touch  : x: " + dx + "  y: " + dy);
                // A mostly vertical move while not yet dragging, or any move while the fragment is
                // dragging a file, claims the gesture for this lane. The +1 on dy makes a move
                // with no motion count as vertical. Example: dx=0, dy=0 gives 1 > 0. mFileFragment
                // must be set by bind() before a move arrives, or this line throws.
                if ((!isDraging && dy > dx) || mFileFragment.getDragFileMode()) {
                    Log.d("shlee_d1", "lane_item >>> action_move >> if " + mFileFragment.getDragFileMode());
                    // Outside drag-and-move mode the parent is told not to intercept, so a
                    // vertical scroll stays with the file list. In drag-and-move mode the parent
                    // may take the gesture instead.
                    if (!bDragAndMoveMode) {
                        Log.d("shlee_d1", "fileFragment Touch  : block");
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        Log.d("shlee_d1", "fileFragment Touch  : unblock2");
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // The first move of every gesture sets isDraging in either branch, so the
                    // vertical-versus-horizontal choice only applies before this flag is set.
                    isDraging = true;
                } else {
                    Log.d("shlee_d1", "lane_item >>> action_move >> else " + mFileFragment.getDragFileMode());
                    if (bDragAndMoveMode) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    isDraging = true;
                }
                break;

            }
        }
        // The superclass result is ignored. Returning false means this view never steals events
        // from its children; it only steers the parent through requestDisallowInterceptTouchEvent.
        super.onInterceptTouchEvent(ev);
        return false;
    }


}
