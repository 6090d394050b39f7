/*
 * Shows one photo wall group as a card: two cross-fading images, the wall title and a date range,
 * with a tap opening a detail activity. onBindViewHolder wires the views, finds the group for the
 * bound position through DashboardManager and PhotoWallManager, and shows a random thumbnail.
 * onInterceptTouchEvent catches horizontal drags inside the seek bar's vertical band, and
 * setPosition turns each drag into a thumbnail index for updatePhotoWall. Both of those methods
 * lock on the group object. Java monitors are reentrant, so the nested call does not block.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.DashboardManager;
import application.com.bridatix.asp.util.PhotoWallManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.slinkcloud.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class DashItemPhotoWallView extends DashItemViewLayout {
    private final static String TAG = DashItemPhotoWallView.class.getSimpleName();

    private ViewSwitcher mViewSwitcher;
    private ImageView mImageView1;
    private ImageView mImageView2;

    private TextView mImageDay;
    private View mSeekBar;
    private ImageView mSeekBack;
    private View mSeekThumb;
    private TextView newUploadOnText;
    /**
     * Index of the thumbnail on screen. It changes only when a non-null bitmap is shown.
     */
    private int mCurPhotoIndex = 0;
    /**
     * Set to 30 dp in pixels on the first setPosition call.
     */
    private int sProgressThumbRightMarginInPixel = 0; // pixel

    private DashItemPhotoWallGroup mDashItemPhotoWallGroup;

    /**
     * Track which ImageView is in front. They flip together on every cross fade, so the new bitmap
     * lands in the view just switched in.
     */
    private boolean isImageView1Used;
    private boolean isImageView2Used;
    /**
     * Passed to the detail activity as the "index" extra. It stays -1 until a bind sets it.
     */
    private int mPhotoWallIndex = -1;

    /**
     * Writes a remote log entry each time the view is constructed.
     */
    public DashItemPhotoWallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.i(TAG, "GSIM ::Photo group card appears");
        RemoteLogger.addGsimLog("0837", null, -1);
    }

    /**
     * Ignores the parent's specs and always measures 340 by 200 dp, converted to pixels.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = ContentsActivity.dpToPx(getContext(), 340);
        int viewHeight = ContentsActivity.dpToPx(getContext(), 200);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Must run before updatePhotoWall or setPosition, since both use the views found here. Image
     * view 1 starts in front, and each fade takes 1000 ms. The seek bar starts hidden.
     */
    private void initViews() {
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        mImageView1 = (ImageView) findViewById(R.id.image_view1);
        mImageView2 = (ImageView) findViewById(R.id.image_view2);
        isImageView1Used = true;
        Animation myFadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        myFadeOutAnimation.setDuration(1000);
        mViewSwitcher.setOutAnimation(myFadeOutAnimation);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        myFadeInAnimation.setDuration(1000);
        mViewSwitcher.setInAnimation(myFadeInAnimation);

        newUploadOnText = (TextView) findViewById(R.id.new_upload_on);
        mImageDay = (TextView) findViewById(R.id.image_day);

        mSeekBar = findViewById(R.id.seekBar);
        mSeekBack = (ImageView) findViewById(R.id.progressBg);
        mSeekThumb = findViewById(R.id.progressThumb);

        mSeekBar.setVisibility(View.GONE);

        mViewSwitcher.setClickable(true);
        mViewSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i(TAG, "GSIM ::Open interim view of Photo group card");
                RemoteLogger.addGsimLog("0840", null, -1);
                AnalyticsManager.logEvent(mContext, "Use dashboard card", "Photo wall card");

                // The detail screen gets the group index found at bind time. The launch goes
                // through the activity stored when the layout was created.
                Intent intent = new Intent(mContext, PhotoWallDetailActivity.class);
                intent.putExtra("index", mPhotoWallIndex);
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * Calls initViews on every bind, so views and listeners are looked up and set again each time.
     */
    public void onBindViewHolder(int position) {
        mPosition = position;
        Log.d(TAG, "Position : " + mPosition);
        initViews();

        DashItem dashItem = DashboardManager.getInstance(mContext).getDashItem(mPosition);

        mDashItemPhotoWallGroup = PhotoWallManager.getInstance(mContext).getPhotoWallGroup(dashItem);
        mPhotoWallIndex = PhotoWallManager.getInstance(mContext).getPhotoWallGroupIndex(mDashItemPhotoWallGroup);

        if (mDashItemPhotoWallGroup != null && mDashItemPhotoWallGroup.mThumbBmpArray != null) {
            // Picks a random start index in [0, size). With an empty list, mCurPhotoIndex keeps
            // its previous value, and the get in updatePhotoWall throws inside its catch.
            Random rand = new Random();
            int targets = mDashItemPhotoWallGroup.mThumbBmpArray.size();
            if (targets > 0) {
                mCurPhotoIndex = rand.nextInt(targets);
            }
        }

        Log.d(TAG, "Current PhotoIndex : " + mCurPhotoIndex);

        updatePhotoWall(mCurPhotoIndex, false);
    }

    public boolean checkDismiss() {
        Log.i(TAG, "GSIM ::Photo group card is dismissed");
        RemoteLogger.addGsimLog("0838", null, -1);
        return true;
    }

    // bFadeSwitching : cross fade between images
    private void updatePhotoWall(int nIndex, boolean bFadeSwitching) {
        // Does nothing when no group is bound. An index outside the list falls back to 0. A null
        // bitmap, or any exception, leaves the display unchanged.
        if (mDashItemPhotoWallGroup != null) {
            synchronized (mDashItemPhotoWallGroup) {

                int nPhotoindex = nIndex;

                if (nPhotoindex < 0 || nPhotoindex > mDashItemPhotoWallGroup.mThumbBmpArray.size() - 1) {
                    nPhotoindex = 0;
                }

                try {
                    Bitmap bmp = mDashItemPhotoWallGroup.mThumbBmpArray.get(nPhotoindex);
                    if (bmp != null) {
                        mCurPhotoIndex = nPhotoindex;
                        // showNext swaps the front child, and the flags flip so that the bitmap is
                        // set on the view now showing.
                        if (bFadeSwitching) {
                            mViewSwitcher.showNext();
                            if (isImageView1Used) {
                                isImageView1Used = false;
                                isImageView2Used = true;
                            } else {
                                isImageView1Used = true;
                                isImageView2Used = false;
                            }
                        }
                        if (isImageView1Used) {
                            mImageView1.setImageBitmap(bmp);
                        } else if (isImageView2Used) {
                            mImageView2.setImageBitmap(bmp);
                        }
                        newUploadOnText.setText(mDashItemPhotoWallGroup.mDashItemPhotoWallInfo.getPhotoWallTitle());

                        // The year and the "MMM dd" parts are formatted separately for the first
                        // and last taken times, using the default locale and time zone.
                        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy", Locale.getDefault());
                        String firstYear = dateFormat1.format(mDashItemPhotoWallGroup.mFirstDateTaken);
                        dateFormat1 = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        String firstDateName = dateFormat1.format(mDashItemPhotoWallGroup.mFirstDateTaken);

                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy", Locale.getDefault());
                        String lastYear = dateFormat2.format(mDashItemPhotoWallGroup.mLastDateTaken);
                        dateFormat2 = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        String lastnDateName = dateFormat2.format(mDashItemPhotoWallGroup.mLastDateTaken);

                        boolean isEqualToYear = false;
                        boolean isEqualToDate = false;
                        if (StringUtils.equals(firstYear, lastYear)) {
                            isEqualToYear = true;
                        }

                        if (StringUtils.equals(firstDateName, lastnDateName)) {
                            isEqualToDate = true;
                        }

                        // Same year and same day gives "first, year". Same year with different
                        // days gives "first, year - last". Different years give "firstYear, first
                        // - lastYear, last". Here first and last are in MMM dd form.
                        if (isEqualToYear) {
                            if (isEqualToDate) {
                                mImageDay.setText(firstDateName + ", " + firstYear);
                            } else {
                                mImageDay.setText(firstDateName + ", " + firstYear + " - " + lastnDateName);
                            }
                        } else {
                            mImageDay.setText(firstYear + ", " + firstDateName + " - " + lastYear + ", " + lastnDateName);
                        }

                    }
                } catch (Exception e) {
                    Log.d(TAG, "changeImage::" + e.getMessage());
                }
            }
        }
    }

    /**
     * Only watches touches: returning false lets taps and touches still reach the children. The
     * band test compares the raw screen Y with the seek bar's screen position, while X stays
     * relative to this view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        int nAction = event.getActionMasked();
        int nX = (int) event.getX();
        int nY = (int) event.getRawY();
        int[] location = new int[2];

        mSeekBar.getLocationOnScreen(location);

        if (nY >= location[1] && nY <= location[1] + mSeekBar.getHeight()) {
            switch (nAction) {
                case MotionEvent.ACTION_DOWN:
                    isFixed = true;
                    break;
                // Lifting or cancelling inside the band clears isFixed and writes a remote log
                // entry. Leaving the band clears it without logging.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isFixed = false;
                    RemoteLogger.addGsimLog("0839", null, -1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag moves the thumb with cross fading turned on.
                    setPosition(nX, true);
                    break;
            }
        } else {
            isFixed = false;
        }
        return false;
    }

    /**
     * Maps a touch X to a thumbnail index. position is X minus the thumb width, and maxRange is
     * the track width minus half the thumb width. Example: a 20 px thumb and a 300 px track give
     * maxRange 290. X 165 gives position 145, and with 10 thumbnails 10*145/290 = 5.0, which is
     * index 5.
     */
    private void setPosition(int nX, boolean bSmooth) {

        final int pointWidth = mSeekThumb.getMeasuredWidth();
        int position = nX - pointWidth;

        double maxRange = mSeekBack.getMeasuredWidth() - pointWidth * 0.5;

        if (sProgressThumbRightMarginInPixel == 0) {
            sProgressThumbRightMarginInPixel = ContentsActivity.dpToPx(mContext, 30);
        }

        if (mDashItemPhotoWallGroup != null && mDashItemPhotoWallGroup.mThumbBmpArray != null) {
            synchronized (mDashItemPhotoWallGroup) {

                double contentsId = 0;
                // size * position is int arithmetic before the division by the double, so the
                // quotient may be fractional, and the later cast truncates it.
                contentsId = mDashItemPhotoWallGroup.mThumbBmpArray.size() * position / maxRange;

                int nNumOfItems = mDashItemPhotoWallGroup.mThumbBmpArray.size();
                if (nNumOfItems != 0) {
                    // Negative positions are ignored. In the example above, X 310 gives position
                    // 290 and contentsId 10, which passes both checks; updatePhotoWall then treats
                    // 10 as out of range and shows index 0.
                    if (contentsId >= 0 && contentsId <= nNumOfItems) {
                        if (maxRange >= position) {
                            try {

                                mSeekThumb.setTranslationX(position);

                                // Fast scroll
                                updatePhotoWall((int) contentsId, bSmooth);

                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }
}
