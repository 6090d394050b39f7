/*
 * Shows a dashboard card with up to five thumbnails of the not-yet-locked items in
 * SafeLockManager.safelockDCMMap, and runs locking them. Pressing lock copies those items into
 * safelockingDCMMap and opens the lock screen through SafeLockActivityManager. A lock-start
 * broadcast with RESULT_OK hands their ids to addMediaStoreIds on a worker thread and switches the
 * card to progress mode. Each lock-done broadcast then removes one id and advances the progress
 * until all are done. The static flags mLocking and bInit are shared by all instances and survive
 * rebinding: mLocking picks the default or progress layout, and bInit stops initMyData from
 * refilling the card on every bind.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.ui.safelock.SafelockSelectActivity;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.DashboardManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

/**
 * Implements ILockIntentCallback so SafeLockActivityManager can hand back the lock intent through
 * onReceivedLockIntentCallback.
 */
public class DashItemSafeBoxGuideView extends DashItemViewLayout implements ILockIntentCallback {
    private static final String TAG = DashItemSafeBoxGuideView.class.getSimpleName();

    private ImageView imgMore;
    private Button lockButton;
    private ImageView[] mImageViews;
    /**
     * Static, so it outlives any one view; true from refreshCard until every queued item is
     * reported done or cancel is pressed.
     */
    private static boolean mLocking = false;
    /**
     * Static guard for initMyData; cleared by DashItemSafeBoxGuide.checkItem, refreshCard, cancel
     * and completion so the next bind redraws.
     */
    private static boolean bInit = false;
    private LinearLayout defaultLayout;
    private LinearLayout progressLayout;
    private TextView cntTextView;
    private TextView lockCntTextView;
    private TextView lockTextView;
    private TextView lockingCntTextView;
    private TextView lockingPercentTextView;
    private ProgressBar lockProgressbar;

    /**
     * Size of safelockingDCMMap when lock was pressed; together with doneLockingCnt it gives the
     * progress ratio.
     */
    private int totalLockingCnt;
    private int doneLockingCnt;

    public DashItemSafeBoxGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.i(TAG, "GSIM ::Safe Lock card appears ");
        RemoteLogger.addGsimLog("0832", null, -1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered on attach and removed on detach, so only a card that is on screen reacts;
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mLockDoneReceiver,
                new IntentFilter("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_DASH_DONE"));

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mLockStartReceiver,
                new IntentFilter("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_DASH_START"));
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLockDoneReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLockStartReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Ignores the parent's measure specs and always reports a fixed size: 340 by 338 dp normally,
     * or 313 dp tall while locking.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = ContentsActivity.dpToPx(getContext(), 340);
        int height = ContentsActivity.dpToPx(getContext(), 338);

        if (mLocking == true) {
            height = ContentsActivity.dpToPx(getContext(), 313);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onBindViewHolder(final int position) {
        mPosition = position;
        Log.d(TAG, "Position : " + mPosition);

        // View references are looked up on every bind, but initMyData fills data only when bInit
        // is false.
        initViews();
        initMyData();
    }

    @Override
    public boolean checkDismiss() {
        Log.i(TAG, "GSIM ::Safety Lock card is dismissed");
        RemoteLogger.addGsimLog("0834", null, -1);
        // Dismissal is always allowed; the only side effect is a log entry.
        return true;
    }

    private void initViews() {
        ImageView img5 = (ImageView) findViewById(R.id.img5);
        // Darkens the fifth thumbnail with half-transparent black (alpha 128 of 255), beneath the
        // "more" indicator shown when a fifth group exists.
        img5.setColorFilter(Color.argb(128, 0, 0, 0));
        // Only the first five slots are assigned and used by the loops below.
        mImageViews = new ImageView[8];
        mImageViews[0] = (ImageView) findViewById(R.id.img1);
        mImageViews[1] = (ImageView) findViewById(R.id.img2);
        mImageViews[2] = (ImageView) findViewById(R.id.img3);
        mImageViews[3] = (ImageView) findViewById(R.id.img4);
        mImageViews[4] = (ImageView) findViewById(R.id.img5);
        imgMore = (ImageView) findViewById(R.id.imgMore);

        lockButton = (Button) findViewById(R.id.lock_now_button);

        TextView lockTitleTextView = (TextView) findViewById(R.id.lockcardTitle);
        String strLock = getResources().getString(R.string.lock);
        String strImages = getResources().getString(R.string.images);
        lockTitleTextView.setText(strLock + " " + strImages);

        cntTextView = (TextView) findViewById(R.id.img_count_text);
        defaultLayout = (LinearLayout) findViewById(R.id.default_lock_layout);

        lockCntTextView = (TextView) findViewById(R.id.locking_count_text);
        lockTextView = (TextView) findViewById(R.id.locking_text);

        progressLayout = (LinearLayout) findViewById(R.id.progress_lock_layout);
        lockingCntTextView = (TextView) findViewById(R.id.locking_count_text);
        lockingPercentTextView = (TextView) findViewById(R.id.locking_percent_text);
        lockProgressbar = (ProgressBar) findViewById(R.id.lock_progressbar);
    }

    private void initMyData() {
        // Returns early while an earlier bind has already filled the card.
        if(bInit == true) {
            return;
        }

        bInit = true;

        // Progress mode, entered through refreshCard once the lock screen returns RESULT_OK.
        if (mLocking == true) {
            lockingCntTextView.setVisibility(View.VISIBLE);
            lockingPercentTextView.setVisibility(View.VISIBLE);
            // Starts at zero; mLockDoneReceiver advances it as items finish.
            lockProgressbar.setProgress(0);

            lockCntTextView.setVisibility(View.VISIBLE);
            lockTextView.setVisibility(View.VISIBLE);

            progressLayout.setVisibility(View.VISIBLE);
            defaultLayout.setVisibility(View.GONE);

            // Change to cancel button
            lockButton.setText(R.string.cancel);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sent as a global broadcast through the activity, not through
                    // LocalBroadcastManager.
                    Intent intent = new Intent("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_CANCEL");
                    mActivity.sendBroadcast(intent);

                    mLocking = false;
                    bInit = false;

                    // Asks the dashboard to redraw (event 1 with this position); with bInit
                    // cleared, the next bind rebuilds the default layout.
                    Intent dashIntent = new Intent("DashboardManager.BROADCAST_DASHBOARD_EVENT");
                    dashIntent.putExtra("DashboardManager.DASHBOARD_EVENT", 1);
                    dashIntent.putExtra("DashboardManager.DASHBOARD_POSITION", mPosition);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(dashIntent);
                }
            });
        } else {
            lockingCntTextView.setVisibility(View.GONE);
            lockingPercentTextView.setVisibility(View.GONE);

            lockCntTextView.setVisibility(View.GONE);
            lockTextView.setVisibility(View.GONE);

            progressLayout.setVisibility(View.GONE);
            defaultLayout.setVisibility(View.VISIBLE);

            // Hides all five slots first, so slots left unfilled below stay blank when there are
            // fewer groups.
            for(int i = 0; i < 5; i++) {
                mImageViews[i].setVisibility(View.INVISIBLE);
            }

            int imgIndex = 0;
            int sizeTotal = 0;
            int dupSelectId = 0;
            if ((SafeLockManager.safelockDCMMap != null)&&(SafeLockManager.safelockDCMMap.size() > 0)) {
                for(SafeLockManager.SafeLockItemInfoView item : SafeLockManager.safelockDCMMap.values()) {
                    // Items with lockFlag 1 are already locked and are skipped; sizeTotal counts
                    // every other item, including items that share a dupId.
                    if (item.lockFlag != 1) {
                        sizeTotal++;
                        // A thumbnail is drawn only when dupId differs from the previous item's,
                        // so consecutive items in one group share one slot. Example: dupIds 7, 7,
                        // 9 give two thumbnails and sizeTotal 3.
                        if (dupSelectId != item.dupId) {
                            dupSelectId = item.dupId;
                            // Past five groups, imgIndex still advances but no thumbnail is
                            // loaded.
                            if(imgIndex > 4) {
                                imgIndex++;
                                continue;
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for
                            // these small 60 dp thumbnails.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inDither = true;
                            options.inSampleSize = 1;
                            int targetWidth = ContentsActivity.dpToPx(mContext, 60);
                            int targetHeight = ContentsActivity.dpToPx(mContext, 60);

                            // Loaded synchronously on the binding thread, once per shown group.
                            Bitmap thumb = CloudGatewayMediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), item.id, Thread.currentThread().getId(), targetWidth, targetHeight, false, false, options);
                            // Orientation 0 needs no rotation; a null thumbnail is set as is and
                            // leaves the slot empty.
                            if (thumb != null && item.thumbOrientation != 0) {
                                thumb = rotateImage(thumb, item.thumbOrientation);
                            }

                            mImageViews[imgIndex].setVisibility(View.VISIBLE);
                            mImageViews[imgIndex].setImageBitmap(thumb);
                            if (imgIndex == 4) {
                                imgMore.setVisibility(View.VISIBLE);
                            }
                            imgIndex++;
                        }
                    }
                }

                String strImages = getResources().getString(R.string.images);

                // Set only when the map has entries; otherwise the text keeps whatever the layout
                // defines.
                cntTextView.setText(sizeTotal + " " + strImages);
            }
            // Tapping the thumbnail area opens SafelockSelectActivity.
            defaultLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, SafelockSelectActivity.class);
                    mActivity.startActivity(intent);
                }
            });

            lockButton.setText(R.string.lock);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] unlockedDcmIds = SafeLockManager.getUnlockedDCMIds();
                    // Nothing happens unless getUnlockedDCMIds returns a non-empty array.
                    if (unlockedDcmIds != null && unlockedDcmIds.length > 0) {
                        // queue the items that are not locked yet
                        for(SafeLockManager.SafeLockItemInfoView item: SafeLockManager.safelockDCMMap.values()) {
                            if (item.lockFlag != 1) {
                                // Keyed by item.id, so an id already queued is overwritten, not
                                // added twice; the map is not cleared first, so entries still
                                // queued are counted in totalLockingCnt.
                                SafeLockManager.safelockingDCMMap.put(item.id, item);
                            }
                        }

                        totalLockingCnt = SafeLockManager.safelockingDCMMap.size();
                        doneLockingCnt = 0;
                        // Progress mode does not start here; it waits for the lock-start broadcast
                        // with RESULT_OK.
                        onSafeLockAction();

                        Log.i(TAG, "GSIM ::uses Safety Lock card");
                        RemoteLogger.addGsimLog("0833", null, -1);
                    }
                }
            });
        }
    }

    /**
     * Switches the card to progress mode and forces initMyData to redraw.
     */
    public void refreshCard() {
        mLocking = true;
        bInit = false;
        initMyData();
    }

    private BroadcastReceiver mLockDoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, and 0 is ignored.
            int imageid = intent.getIntExtra("imageid", 0);

            // Counts only ids queued for this run, and only while locking, so repeated or stray
            // ids do not advance the progress.
            if (imageid != 0
                    && DashItemSafeBoxGuideView.mLocking == true
                    && SafeLockManager.safelockingDCMMap.containsKey(imageid)) {
                SafeLockManager.safelockingDCMMap.remove(imageid);
                if (SafeLockManager.safelockingDCMMap.size() == 0) {
                    SafeLockManager.safelockingDCMMap.clear();
                }
                doneLockingCnt++;

                if (totalLockingCnt > doneLockingCnt) {
                    // Float division then floor, so progress rounds down. Example: 1 of 4 gives
                    // 25%, 2 of 3 gives floor(66.67) = 66%.
                    int perc = (int)Math.floor(((float)doneLockingCnt/(float)totalLockingCnt)*100);
                    if (lockingCntTextView != null) {
                        lockingCntTextView.setText(doneLockingCnt+ "/" + totalLockingCnt);
                    }
                    if (lockingPercentTextView != null) {
                        lockingPercentTextView.setText(perc + "%");
                    }
                    if (lockProgressbar != null) {
                        lockProgressbar.setProgress(perc);
                    }
                } else if (doneLockingCnt > 0) {
                    if (doneLockingCnt == totalLockingCnt) {
                        lockButton.setText(R.string.option_done);
                        lockButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Skipped while mPosition is -1, meaning the view was never bound;
                                // otherwise the card is removed at its position and the dashboard
                                // is told to redraw.
                                if (mPosition != -1) {
                                    DashboardManager.getInstance(mContext).removeDashItem(mPosition);
                                    Intent intent = new Intent("DashboardManager.BROADCAST_DASHBOARD_EVENT");
                                    intent.putExtra("DashboardManager.DASHBOARD_EVENT", 1);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        });

                        lockingCntTextView.setText(totalLockingCnt+ "/" + totalLockingCnt);
                        lockingPercentTextView.setText("100%");
                        lockProgressbar.setProgress(100);

                        // Reset so the next bind shows the default layout and a later run counts
                        // from zero.
                        totalLockingCnt = 0;
                        doneLockingCnt = 0;
                        mLocking = false;
                        bInit = false;
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mLockStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                // Missing extras read as 0 and match neither check below.
                int requestCode = intent.getIntExtra("requestCode", 0);
                int resultCode = intent.getIntExtra("resultCode", 0);

                if (requestCode == SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Ids are copied into an array on this thread, so the worker reads a fixed
                        // snapshot rather than the map that mLockDoneReceiver keeps changing.
                        final int[] ids = new int[SafeLockManager.safelockingDCMMap.size()];
                        int i = 0;
                        for(SafeLockManager.SafeLockItemInfoView infoView : SafeLockManager.safelockingDCMMap.values()) {
                            ids[i] = infoView.id;
                            i++;
                        }

                        CachedExecutorService.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                SafeLockManager manager = SafeLockManager.getInstance(mContext);
                                // Index 0 is reported as locked content and index 1 as unlocked
                                // content: one log entry per item plus one analytics event
                                // carrying the count.
                                int[] countLockUnlock = manager.addMediaStoreIds(ids);
                                if(countLockUnlock != null) {
                                    if(countLockUnlock[0] > 0) {
                                        for (int j = 0; j < countLockUnlock[0]; j++) {
                                            RemoteLogger.addGsimLog("0842", null, -1);
                                        }

                                        AnalyticsManager.logEvent(mContext, "Lock content",
                                                "Dashboard card - count : " + countLockUnlock[0]);
                                    }

                                    if(countLockUnlock[1] > 0) {
                                        for (int j = 0; j < countLockUnlock[1]; j++) {
                                            RemoteLogger.addGsimLog("0843", null, -1);
                                        }

                                        AnalyticsManager.logEvent(mContext, "Unlock content",
                                                "Dashboard card - count : " + countLockUnlock[1]);
                                    }
                                }
                            }
                        });

                        // Runs at once on the receiving thread, the main thread for
                        // LocalBroadcastManager, without waiting for addMediaStoreIds.
                        refreshCard();
                    } else if (resultCode == SafeLockKeyManager.ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN) {
                        SafeLockActivityManager activityManager = new SafeLockActivityManager(mActivity);
                        activityManager.startActivityForLock(DashItemSafeBoxGuideView.this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, SafeLockActivityManager.LOCK, new Intent());
                    }
                }
            }
        }
    };

    private void onSafeLockAction() {
        SafeLockActivityManager activityManager = new SafeLockActivityManager(mActivity);
        // Passes this view as the callback that receives the intent to launch.
        activityManager.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, SafeLockActivityManager.LOCK, new Intent());
    }

    private Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    @Override
    public void onReceivedLockIntentCallback(Intent intent) {
        // An intent flagged "error" is dropped; otherwise it is started with the request code that
        // mLockStartReceiver checks for.
        if (!intent.getBooleanExtra("error", false)) {
            mActivity.startActivityForResult(intent, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
        }
    }

    /**
     * Called by DashItemSafeBoxGuide.checkItem to force a refill on the next bind.
     */
    public static void setbInit(boolean b){
        bInit = b;
    }
}
