/*
 * Renders a dashboard card that shows device storage use, offers to move target images or videos
 * to a signed-in cloud, and tracks that move until it finishes or fails. An integer card state
 * kept in MemoryOptimizationManager drives the card: 1 and 2 show up to five thumbnails with one
 * move button per signed-in cloud, 4 shows upload progress, and 5 and 6 show the result after
 * completion or a fatal error. setViews reloads the card off the UI thread on each bind and state
 * change, then setMiddleLayout picks the layout for the current state. A move button starts
 * createUploadTask, whose background task registers a transfer listener and a content observer on
 * a shared handler thread and passes state changes to the UI thread through publishProgress until
 * cleanup releases it. onMeasure derives the card height from the same state and cloud list, so it
 * must stay in step with the layouts.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.CircleCapacityView;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.MemoryOptimizationActivity;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.DashboardManager;
import application.com.bridatix.asp.util.MemOptContentInfo;
import application.com.bridatix.asp.util.MemoryOptimizationManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferInfo;
import platform.com.bridatix.asp.filetransfer.FileTransferListener;
import platform.com.bridatix.asp.filetransfer.FileTransferManager;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.filetransfer.FileTransferTask;
import platform.com.bridatix.asp.util.HandlerFactorySLPF;
import platform.com.bridatix.asp.util.StorageStatusSLPF;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

import uicommon.com.bridatix.asp.util.CachedExecutorService;

public class DashItemMemoryOptimizationGuideView extends DashItemViewLayout {
    private static final String TAG = DashItemMemoryOptimizationGuideView.class.getSimpleName();

    /**
     * Upload states only change inside onProgressUpdate runnables, so they are read and written on
     * the UI thread; the ContentObserver hands its check of transferState to the UI thread as
     * well.
     */
    private static enum TransferState {INITIAL, ERROR_RETRYABLE, ERROR_FATAL, SCANNING, COMPLETE, UPLOADING}

    private View progressLayout;
    private View statusLayout;
    private View contentLayout;
    private LinearLayout buttonsLayout;
    private View emptyLayout;
    /**
     * Five thumbnail slots and their overlays, index-aligned: setMiddleImages fills slot i and
     * overlay i together, and both arrays hold exactly five entries to match the at-most-five
     * thumbnails that setViews loads.
     */
    private ImageView[] imageViews;
    private ImageView[] imageOverlayViews;
    private Button buttonCommand;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private TextView tvProgressStatus;
    private TextView tvProgressDetail;
    private TextView tvProgressPercent;
    private TextView tvSizePerStatus;
    private TextView tvContentInfo;
    private TextView tvFreeSpaceDetail;
    private TextView percentUsedText;
    private TextView percentDetailText;
    private CircleCapacityView percentCircle;

    /**
     * Thumbnails keyed by content id. Each load builds a fresh map and swaps it in, reusing
     * bitmaps from the previous map when the same id appears again.
     */
    private HashMap<Integer, Bitmap> sampleContentThumbnailMap;
    /**
     * Guards initViews so the findViewById lookups and the circle setup run once per view
     * instance, on the first setViews call.
     */
    private boolean isInit;

    /**
     * Set only by createUploadTask and read by the cancel button; they stay null until a move
     * button has been pressed on this view instance.
     */
    private FileTransferManager fileTransferManager;
    private FileTransferTask fileTransferTask;
    private AsyncTask<Bundle, Runnable, Void> uploadTask;
    private String sessionId;
    /**
     * Background looper handler shared by every upload task of this view; it is created on first
     * use in doInBackground and its looper is quit in finalize.
     */
    private Handler handler;
    private TransferState transferState;

    /**
     * Progress figures written by listener runnables inside onProgressUpdate and read by the
     * UPLOADING case there, so both sides run on the UI thread.
     */
    private long sentSize;
    private long totalSize;
    private int transferProgress;

    /**
     * Each construction of the card records a remote log event before anything is bound.
     */
    public DashItemMemoryOptimizationGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "GSIM ::Almost full card appears ");
        RemoteLogger.addGsimLog("0827", null, -1);
    }

    /**
     * Height is the sum of a status part, a middle part and a buttons part; width is a fixed 340
     * dp converted to pixels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources res = getResources();
        int cardStatusHeight = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_card_status_height);
        int cardMiddleHeight = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_card_progress_height);
        int cardButtonsHeight = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_card_buttons_default_height);

        int currentState = MemoryOptimizationManager.getInstance(mContext).getCurrentCardState();

        // States 1 and 2 show thumbnails plus one move button per signed-in cloud, so the middle
        // part switches to the contents height and the buttons part grows by one button per cloud,
        // the same list addMoveToButtons iterates.
        if (currentState == 1 || currentState == 2) {
            cardMiddleHeight = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_card_contents_height);

            int signedInCloudCount = MemoryOptimizationManager.getInstance(mContext).getSignedInCloudList().size();
            cardButtonsHeight += res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_card_button_default_height) * signedInCloudCount;
        } else {
            // Every other state shows the single command button, so exactly one button height is
            // added.
            cardButtonsHeight += res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_card_button_default_height);
        }

        // For example, with three signed-in clouds in state 1 the height is status + contents +
        // buttons default + 3 × button height.
        int cardHeightSize = cardStatusHeight + cardMiddleHeight + cardButtonsHeight;
        setMeasuredDimension(ContentsActivity.dpToPx(getContext(), 340), cardHeightSize);
    }

    /**
     * Stores the adapter position, which setViews later passes to removeDashItem when no content
     * remains.
     */
    @Override
    public void onBindViewHolder(int position) {
        mPosition = position;
        Log.d(TAG, "Position : " + mPosition);
        setViews();
    }

    /**
     * Always returns true, so the card is dismissed; before that it may flip the card between
     * image and video content so the next showing offers the other kind.
     */
    @Override
    public boolean checkDismiss() {
        int currentState = MemoryOptimizationManager.getInstance(mContext).getCurrentCardState();

        switch (currentState) {
            // State 1 with target videos moves to state 2 and stops; with no videos, control falls
            // through into case 2 and keeps state 1 if images remain.
            case 1:
                if (MemoryOptimizationManager.getInstance(mContext).getTargetVideoCount() > 0) {
                    MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(2);
                    break;
                }
            // State 2 with target images moves to state 1; otherwise the state is left as it was.
            case 2:
                if (MemoryOptimizationManager.getInstance(mContext).getTargetImageCount() > 0) {
                    MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(1);
                }
            default:
                break;
        }
        Log.i(TAG, "GSIM ::Almost full card is dismissed");
        RemoteLogger.addGsimLog("0829", null, -1);
        // Clearing the target list forces the next setViews to rebuild it from the image or video
        // list that matches the new state.
        MemoryOptimizationManager.getInstance(mContext).setTargetInfoList(null);

        // dismissed
        return true;
    }

    /**
     * Looks up every child view once and allocates the thumbnail map; called only from
     * onPreExecute, so it runs on the UI thread before any field it sets is read.
     */
    private void initViews() {
        emptyLayout = findViewById(R.id.empty_layout);
        statusLayout = findViewById(R.id.layout_mo_status);
        contentLayout = findViewById(R.id.layout_mo_content);
        progressLayout = findViewById(R.id.layout_mo_progress);

        buttonsLayout = (LinearLayout) findViewById(R.id.layout_mo_buttons);
        buttonCommand = (Button) findViewById(R.id.btn_mo_command);

        titleTextView = (TextView) findViewById(R.id.memory_optimization_title);

        percentUsedText = (TextView) findViewById(R.id.tv_mo_space_used);
        percentDetailText = (TextView) findViewById(R.id.tv_mo_space_used_detail);
        percentCircle = (CircleCapacityView) findViewById(R.id.capacity_circle_dashboard);

        Resources res = getResources();
        int diameter = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_circle_diameter);
        int stroke = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_circle_stroke);
        int[] colors = new int[]{res.getColor(R.color.allfile_device_image_progress_color)};
        // The circle draws with a single color, matching the single value that setCapacityInfo
        // passes to it.
        percentCircle.initialize(diameter, stroke, colors);

        tvFreeSpaceDetail = (TextView) findViewById(R.id.tv_mo_free_space_detail);

        tvProgressStatus = (TextView) findViewById(R.id.tv_mo_progress_status);
        tvProgressDetail = (TextView) findViewById(R.id.tv_mo_progress_detail);

        progressBar = (ProgressBar) findViewById(R.id.mo_progress_bar);
        tvSizePerStatus = (TextView) findViewById(R.id.textView_progressBarStatus);
        tvProgressPercent = (TextView) findViewById(R.id.textView_progressPercent);
        tvContentInfo = (TextView) findViewById(R.id.tv_mo_content_info);

        imageViews = new ImageView[5];
        imageOverlayViews = new ImageView[5];

        imageViews[0] = (ImageView) findViewById(R.id.mo_img1);
        imageViews[1] = (ImageView) findViewById(R.id.mo_img2);
        imageViews[2] = (ImageView) findViewById(R.id.mo_img3);
        imageViews[3] = (ImageView) findViewById(R.id.mo_img4);
        imageViews[4] = (ImageView) findViewById(R.id.mo_img5);

        imageOverlayViews[0] = (ImageView) findViewById(R.id.mo_img1_overlay);
        imageOverlayViews[1] = (ImageView) findViewById(R.id.mo_img2_overlay);
        imageOverlayViews[2] = (ImageView) findViewById(R.id.mo_img3_overlay);
        imageOverlayViews[3] = (ImageView) findViewById(R.id.mo_img4_overlay);
        imageOverlayViews[4] = (ImageView) findViewById(R.id.mo_img5_overlay);

        sampleContentThumbnailMap = new HashMap<>();
    }

    /**
     * Reloads the whole card: onPreExecute shows the empty layout on the UI thread, doInBackground
     * picks the content list and decodes thumbnails, and onPostExecute either shows the status and
     * middle layouts or removes the card. It runs on the thread pool executor so several cards can
     * load at once.
     */
    private void setViews() {
        try {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    // initViews must run before the visibility calls below, which otherwise would
                    // hit null fields on the first bind.
                    if (isInit == false) {
                        initViews();
                        isInit = true;
                    }

                    setTitleBar();
                    // Only the empty layout stays visible while loading; onPostExecute reveals the
                    // status layout and setMiddleLayout the rest.
                    emptyLayout.setVisibility(VISIBLE);
                    statusLayout.setVisibility(GONE);
                    contentLayout.setVisibility(GONE);
                    progressLayout.setVisibility(GONE);
                    buttonsLayout.setVisibility(GONE);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    int currentState = MemoryOptimizationManager.getInstance(mContext).getCurrentCardState();

                    HashMap<Integer, Bitmap> tempContentThumbnailMap = new HashMap<>();
                    ArrayList<MemOptContentInfo> contentInfoList = MemoryOptimizationManager.getInstance(mContext).getTargetInfoList();

                    // An existing target list is kept, which is how states 4, 5 and 6 still see
                    // the content being moved; an empty one is refilled from the image list in
                    // state 1 or the video list in state 2 and stored back as the target.
                    if (contentInfoList == null || contentInfoList.size() < 1) {
                        if (currentState == 1) {
                            contentInfoList = MemoryOptimizationManager.getInstance(mContext).getImageInfoList();
                            MemoryOptimizationManager.getInstance(mContext).setTargetInfoList(contentInfoList);
                        } else if (currentState == 2) {
                            contentInfoList = MemoryOptimizationManager.getInstance(mContext).getVideoInfoList();
                            MemoryOptimizationManager.getInstance(mContext).setTargetInfoList(contentInfoList);
                        }
                    }

                    // In any other state with no target list, or when the chosen list is empty,
                    // the card has nothing to show.
                    if (contentInfoList == null || contentInfoList.size() <= 0) {
                        return false;
                    }

                    int sampleContentIndex = 0;
                    Bitmap thumbnail;
                    // Same decode options for every thumbnail: full 32-bit color and no
                    // subsampling.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inDither = true;
                    options.inSampleSize = 1;
                    for (MemOptContentInfo contentInfo : contentInfoList) {
                        // A bitmap already decoded for this id in the previous load is reused
                        // instead of asking the manager again.
                        thumbnail = sampleContentThumbnailMap.get(contentInfo.id);
                        if (thumbnail == null) {
                            thumbnail = MemoryOptimizationManager.getInstance(mContext).getContentThumbnail(mContext, currentState, contentInfo.id, contentInfo.thumbOrientation, options);
                        }
                        // The check runs once five thumbnails are stored, so the map never holds
                        // more than five entries; ids with a null thumbnail take no slot.
                        if (sampleContentIndex > 4) {
                            break;
                        }
                        if (thumbnail != null) {
                            tempContentThumbnailMap.put(contentInfo.id, thumbnail);
                            sampleContentIndex++;
                        }
                    }
                    // Replacing the map drops bitmaps for ids no longer among the first five
                    // shown.
                    sampleContentThumbnailMap = tempContentThumbnailMap;
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // True shows capacity and the state-specific middle part; false removes this
                    // card at mPosition and broadcasts dashboard event 1.
                    if (aBoolean) {
                        emptyLayout.setVisibility(GONE);
                        statusLayout.setVisibility(VISIBLE);

                        setCapacityInfo();
                        setMiddleLayout();
                    } else {
                        DashboardManager.getInstance(mContext).removeDashItem(mPosition);
                        Intent intent = new Intent("DashboardManager.BROADCAST_DASHBOARD_EVENT");
                        intent.putExtra("DashboardManager.DASHBOARD_EVENT", 1);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Falls back to the device model when the local device has no display name; the name is
     * formatted into the title string.
     */
    private void setTitleBar() {
        String deviceName = DataModel.getInstance().getLocalDevice().getDisplayName();
        if (deviceName == null) {
            deviceName = Build.MODEL;
        }
        titleTextView.setText(String.format(getResources().getString(R.string.short_almost_full), deviceName));
        titleTextView.setSelected(true);
    }

    /**
     * Reads used and total bytes and shows them as a percentage, a GB detail line and the circle
     * value.
     */
    private void setCapacityInfo() {
        long used = StorageStatusSLPF.getUsedCapacityInBytes();
        long total = StorageStatusSLPF.getTotalCapacityInBytes();
        long free = total - used;
        // Integer division rounds the free share down, so the used share rounds up: used 1 and
        // total 3 give free 2, 200 / 3 = 66, and 100 − 66 = 34%.
        long percentUsed = 100 - ((100 * free) / total);

        percentUsedText.setText(percentUsed + "%");

        DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");
        // Binary gigabytes with up to two decimals: 5368709120 bytes becomes "5".
        String usedGB = twoDecimalFormat.format(used / 1024.0 / 1024.0 / 1024.0);
        String totalGB = twoDecimalFormat.format(total / 1024.0 / 1024.0 / 1024.0);

        percentDetailText.setText(usedGB + " GB / " + totalGB + " GB");

        // One value against a maximum of 100, so the circle shows the same percentage as the text.
        percentCircle.setValues(new long[]{percentUsed}, 100);
    }

    /**
     * Chooses the middle part by current state: 4 shows transfer progress with a cancel button, 5
     * and 6 show the result with a done button, and any other state shows thumbnails with move
     * buttons.
     */
    private void setMiddleLayout() {
        // Captured as final because both button handlers restore this state, the one saved by the
        // move button before it switched to 4.
        final int targetState = MemoryOptimizationManager.getInstance(mContext).getTargetCardState();
        int currentState = MemoryOptimizationManager.getInstance(mContext).getCurrentCardState();

        if (currentState == 4) {
            DeviceSLPF targetCloud = MemoryOptimizationManager.getInstance(mContext).getTargetCloud();

            contentLayout.setVisibility(GONE);
            tvFreeSpaceDetail.setVisibility(GONE);

            buttonsLayout.setVisibility(GONE);

            // The progress bar drawable depends on the target cloud; a null cloud leaves the
            // current drawable in place.
            setProgressBarDrawable(targetCloud);
            progressLayout.setVisibility(VISIBLE);

            tvProgressStatus.setText(mContext.getResources().getString(R.string.file_moving));
            tvProgressStatus.setVisibility(VISIBLE);

            // One file uses the singular string with the cloud alias only, any other count the
            // plural string with count and alias; a target state other than 1 or 2 leaves the
            // detail text null.
            long targetCount = MemoryOptimizationManager.getInstance(mContext).getTargetFilesCount();

            String detailText = null;
            switch (targetState) {
                case 1:
                    if (targetCount == 1) {
                        detailText = String.format(mContext.getResources().getString(R.string.moving_image), targetCloud.getAliasName());
                    } else {
                        detailText = String.format(mContext.getResources().getString(R.string.moving_images), targetCount, targetCloud.getAliasName());
                    }
                    break;
                case 2:
                    if (targetCount == 1) {
                        detailText = String.format(mContext.getResources().getString(R.string.moving_video), targetCloud.getAliasName());
                    } else {
                        detailText = String.format(mContext.getResources().getString(R.string.moving_videos), targetCount, targetCloud.getAliasName());
                    }
                    break;
            }

            tvProgressDetail.setText(detailText);
            tvProgressDetail.setVisibility(VISIBLE);

            buttonCommand.setVisibility(View.VISIBLE);
            buttonCommand.setText(mContext.getResources().getString(R.string.cancel));
            // The finally block runs as soon as the cancel work is queued, not after it finishes,
            // so the card resets to the saved state and the dashboard is told to refresh right
            // away.
            buttonCommand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Cancelling may block on the transfer manager, so it runs on a shared
                        // executor rather than on the UI thread.
                        CachedExecutorService.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Cancelling the upload task ends its wait; its onCancelled then
                                // unregisters the callbacks and cancels the session. These fields
                                // are set only by createUploadTask, so after a rebind they can be
                                // null.
                                if (uploadTask != null && uploadTask.cancel(true)) {
                                    return;
                                }
                                if (fileTransferManager != null) {
                                    fileTransferManager.cancel(sessionId, false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    } finally {
                        // Clearing the target list and restoring the saved state makes the next
                        // load rebuild thumbnails for that kind of content.
                        MemoryOptimizationManager.getInstance(mContext).setTargetInfoList(null);
                        MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(targetState);

                        Intent intent = new Intent("DashboardManager.BROADCAST_DASHBOARD_EVENT");
                        intent.putExtra("DashboardManager.DASHBOARD_EVENT", 1);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
            });

        } else if (currentState == 5 || currentState == 6) {
            // States 5 and 6 are reached from onProgressUpdate on completion and on a fatal error;
            // thumbnails are hidden and only the result text and done button remain.
            contentLayout.setVisibility(GONE);

            progressLayout.setVisibility(VISIBLE);

            tvProgressStatus.setText(mContext.getResources().getString(R.string.mem_opt_result_moved));
            tvProgressStatus.postInvalidate();
            tvProgressStatus.setVisibility(VISIBLE);

            long targetSize = MemoryOptimizationManager.getInstance(mContext).getTargetFilesSize();
            String convertSize = UiUtilsSLPF.formatShortFileSize(mContext, targetSize);

            String detailText;

            // State 5 reports the target files' total size as freed; state 6 reports "0".
            if (currentState == 5) {
                detailText = String.format(mContext.getResources().getString(R.string.device_memory_has_been_freed_up), convertSize, "");
            } else {
                detailText = String.format(mContext.getResources().getString(R.string.device_memory_has_been_freed_up), "0", "");
            }

            tvProgressDetail.setText(detailText);
            tvProgressDetail.postInvalidate();
            tvProgressDetail.setVisibility(VISIBLE);

            buttonCommand.setVisibility(View.VISIBLE);
            buttonCommand.setText(mContext.getResources().getString(R.string.option_done));
            // Done clears the target list, returns to the state saved before the move and reloads;
            // if no content of that kind remains, the reload removes the card.
            buttonCommand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MemoryOptimizationManager.getInstance(mContext).setTargetInfoList(null);
                    MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(targetState);

                    setViews();
                }
            });

        } else {
            // Thumbnail states: the content and buttons layouts replace the progress parts, and
            // the move buttons are rebuilt before the images are set.
            contentLayout.setVisibility(VISIBLE);
            buttonsLayout.setVisibility(VISIBLE);

            progressLayout.setVisibility(GONE);
            tvProgressStatus.setVisibility(GONE);
            tvProgressDetail.setVisibility(GONE);

            addMoveToButtons();
            setMiddleImages();
        }
    }

    /**
     * Fills the thumbnail slots from sampleContentThumbnailMap, marks videos with a play overlay
     * and the last slot with a "more" overlay, then sets the count, size and free-up texts.
     */
    private void setMiddleImages() {
        int currentState = MemoryOptimizationManager.getInstance(mContext).getCurrentCardState();
        boolean isVideo = false;
        if (currentState == 2) {
            isVideo = true;
        }

        Drawable videoOverlay = mContext.getResources().getDrawable(R.drawable.myfiles_thumb_play);

        // Every slot is cleared and every overlay hidden first, so slots beyond the current
        // thumbnail count show nothing from an earlier load.
        for (ImageView imageView : imageViews) {
            imageView.setImageResource(android.R.color.transparent);
        }

        for (ImageView imageView : imageOverlayViews) {
            imageView.setVisibility(GONE);
        }

        int index = 0;
        try {
            // Values come out in HashMap order, so slot order need not match the order of the
            // content list.
            for (Bitmap bitmap : sampleContentThumbnailMap.values()) {
                imageViews[index].setImageBitmap(bitmap);
                imageViews[index].setVisibility(VISIBLE);

                // Any thumbnail opens the same activity, with request code 1006.
                imageViews[index].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, MemoryOptimizationActivity.class);
                        mActivity.startActivityForResult(intent, 1006);
                    }
                });

                if (isVideo) {
                    // The overlay background is made fully transparent so only the play icon shows
                    // over a video.
                    imageOverlayViews[index].getBackground().setAlpha(0);
                    imageOverlayViews[index].setImageDrawable(videoOverlay);
                    imageOverlayViews[index].setVisibility(VISIBLE);
                }
                index++;
            }

            // The last filled slot's overlay gets a half-dimmed background and the more icon,
            // replacing a play icon there; with three thumbnails it is slot 2.
            if (sampleContentThumbnailMap.size() != 0) {
                int lastIndex = sampleContentThumbnailMap.size() - 1;
                Drawable moreImage = mContext.getResources().getDrawable(R.drawable.safebox_icon_more);

                imageOverlayViews[lastIndex].getBackground().setAlpha(100);
                imageOverlayViews[lastIndex].setImageDrawable(moreImage);
                imageOverlayViews[lastIndex].setVisibility(VISIBLE);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, "IndexOutOfBoundsException occurred : " + sampleContentThumbnailMap.size());
        }

        // Count and size cover all target files, not just the five thumbnails shown.
        long targetFileCount = MemoryOptimizationManager.getInstance(mContext).getTargetFilesCount();
        long targetFileSize = MemoryOptimizationManager.getInstance(mContext).getTargetFilesSize();

        String expectSpace = UiUtilsSLPF.formatShortFileSize(mContext, targetFileSize);

        String spaceUsedInfo = "";
        String freeUpSpace = null;

        String image = mContext.getResources().getString(R.string.image);
        String images = mContext.getResources().getString(R.string.images);

        String video = mContext.getResources().getString(R.string.list_video);
        String videos = mContext.getResources().getString(R.string.select_type_video);

        SpannableString colorExpectSpace = new SpannableString(expectSpace);
        int deviceColor = mContext.getResources().getColor(R.color.device_color);
        colorExpectSpace.setSpan(new ForegroundColorSpan(deviceColor), 0, expectSpace.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        colorExpectSpace.setSpan(new StyleSpan(Typeface.BOLD), 0, expectSpace.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (currentState == 1) {
            // Plural text is used only for counts above one, so 0 and 1 both use the singular: 3
            // images of 1.2 GB read "3 images (1.2 GB)".
            if (targetFileCount > 1) {
                spaceUsedInfo = targetFileCount + " " + images + " (" + expectSpace + ")";
            } else {
                spaceUsedInfo = targetFileCount + " " + image + " (" + expectSpace + ")";
            }
            freeUpSpace = String.format(mContext.getResources().getString(R.string.device_memory_free_up_by_moving_images_to_the_cloud), colorExpectSpace, "");
        }
        if (currentState == 2) {
            if (targetFileCount > 1) {
                spaceUsedInfo = targetFileCount + " " + videos + " (" + expectSpace + ")";
            } else {
                spaceUsedInfo = targetFileCount + " " + video + " (" + expectSpace + ")";
            }
            freeUpSpace = String.format(mContext.getResources().getString(R.string.device_memory_free_up_by_moving_videos_to_the_cloud), colorExpectSpace, "");
        }

        // In states other than 1 and 2 the content text is empty and the free-up text null.
        tvContentInfo.setText(spaceUsedInfo);
        tvFreeSpaceDetail.setText(freeUpSpace);
        tvFreeSpaceDetail.setVisibility(VISIBLE);
    }

    /**
     * Matches the cloud's display name case-insensitively against three names and falls back to
     * the device drawable for any other; nothing changes when targetCloud is null.
     */
    private void setProgressBarDrawable(DeviceSLPF targetCloud) {
        Drawable drawable = null;

        if (targetCloud != null) {
            if (targetCloud.getDisplayName().equalsIgnoreCase("Dropbox")) {
                drawable = mContext.getResources().getDrawable(R.drawable.mem_opt_progress_dropbox);
            } else if (targetCloud.getDisplayName().equalsIgnoreCase("Google Drive")) {
                drawable = mContext.getResources().getDrawable(R.drawable.mem_opt_progress_google_drive);
            } else if (targetCloud.getDisplayName().equalsIgnoreCase("OneDrive")) {
                drawable = mContext.getResources().getDrawable(R.drawable.mem_opt_progress_onedrive);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.mem_opt_progress_device);
            }
        }

        if (drawable != null) {
            progressBar.setProgressDrawable(drawable);
        }
    }

    /**
     * Builds one move button per signed-in cloud into buttonsLayout; the count must match what
     * onMeasure adds for states 1 and 2.
     */
    private void addMoveToButtons() {
        buttonsLayout.setVisibility(VISIBLE);
        // setViews runs on every bind and state change, so old buttons are removed first or they
        // would pile up.
        buttonsLayout.removeAllViews();

        Resources res = mContext.getResources();

        int buttonWidth = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_button_width);
        int buttonHeight = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_button_height);
        int buttonSideMargin = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_button_side_margin);
        int buttonBetweenMargin = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_button_between_margin);
        int buttonBottomMargin = res.getDimensionPixelSize(R.dimen.dashboard_memory_extension_button_bottom_margin);

        // One LayoutParams object is shared by all buttons: fixed width and height, side margins
        // and a bottom margin.
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonsParams.setMargins(buttonSideMargin, 0, buttonSideMargin, buttonBottomMargin);
        ArrayList<DeviceSLPF> signedInCloudList = MemoryOptimizationManager.getInstance(mContext).getSignedInCloudList();

        Drawable backgroundImage = mContext.getResources().getDrawable(R.drawable.tw_list_button_selector);
        int textColor = mContext.getResources().getColor(R.color.basic_button_text_color);

        for (final DeviceSLPF signedInCloud : signedInCloudList) {
            Button moveToButton = new Button(mContext);
            moveToButton.setBackground(backgroundImage);
            moveToButton.setGravity(Gravity.CENTER_VERTICAL);

            final DeviceSLPF targetCloud = signedInCloud;
            final String targetCloudName = targetCloud.getAliasName();

            String moveTo = String.format(mContext.getResources().getString(R.string.common_move_to), targetCloudName);

            moveToButton.setText(moveTo);
            moveToButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            moveToButton.setTextColor(textColor);
            moveToButton.setAllCaps(false);
            moveToButton.setPadding(buttonSideMargin, 0, buttonSideMargin, 0);

            // Clouds without a matching icon get a text-only button.
            Drawable targetIcon = getTargetCloudIcon(targetCloudName);
            if (targetIcon != null) {
                moveToButton.setCompoundDrawables(targetIcon, null, null, null);
                moveToButton.setCompoundDrawablePadding(buttonBetweenMargin);
            }

            moveToButton.setLayoutParams(buttonsParams);
            moveToButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The upload starts before the state changes; the task receives
                        // targetCloud directly rather than reading it back from the manager.
                        createUploadTask(targetCloud);

                        Log.i(TAG, "GSIM ::Almost full card appears ");
                        RemoteLogger.addGsimLog("0828", "Cloud upload", -1);

                        AnalyticsManager.logEvent(mContext, "Use dashboard card", "Almost full, upload to " + targetCloudName);

                        MemoryOptimizationManager.getInstance(mContext).setTargetCloud(targetCloud);

                        // Saving the current state (1 or 2) as the target state lets cancel and
                        // done return to it; state 4 then makes setViews show the progress layout.
                        int currentState = MemoryOptimizationManager.getInstance(mContext).getCurrentCardState();
                        MemoryOptimizationManager.getInstance(mContext).setTargetCardState(currentState);
                        MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(4);

                        setViews();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
            buttonsLayout.addView(moveToButton);
        }
    }

    /**
     * Starts the move as a long-lived AsyncTask. Listener and observer callbacks run on the shared
     * handler thread, wait for setup to finish, and then reach the UI thread through
     * publishProgress, where onProgressUpdate applies each state change and updates the view.
     */
    private void createUploadTask(final DeviceSLPF targetCloud) {
        // Starting at INITIAL lets the first listener callback and the post-upload runnable tell
        // whether anything has happened yet.
        transferState = TransferState.INITIAL;
        fileTransferTask = null;
        // The manager is shared, so a listener registered here stays registered until cleanup
        // removes it.
        fileTransferManager = FileTransferManagerSingleton.getInstance(mContext);

        // The background thread does not end when the upload starts: it blocks on completeLatch
        // until cleanup() runs, which happens on completion, on a setup failure, on a fatal error
        // or on cancellation.
        uploadTask = new AsyncTask<Bundle, Runnable, Void>() {
            // initializedLatch holds callbacks back until the upload call has returned or failed;
            // completeLatch holds the background thread until cleanup.
            private final CountDownLatch initializedLatch = new CountDownLatch(1);
            private final CountDownLatch completeLatch = new CountDownLatch(1);

            // Kept in the task so cleanup can unregister exactly what this task registered; both
            // stay null if setup ends before they are created.
            private FileTransferListener fileTransferListener;
            private ContentObserver contentObserver;

            @Override
            protected Void doInBackground(Bundle... args) {
                // The handler thread is started once and reused by later tasks; if the wait is
                // interrupted, the task reports a fatal error without registering anything.
                if (handler == null) {
                    try {
                        handler = HandlerFactorySLPF.getInstance().start(null);
                    } catch (InterruptedException ignored) {
                        Log.d(TAG, ignored.toString());
                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                transferState = TransferState.ERROR_FATAL;
                            }
                        });
                        return null;
                    }
                }

                // Translates each transfer update into a state change: an error becomes retryable
                // or fatal, in-progress copies sizes and percent and becomes UPLOADING, and any
                // other update after INITIAL or UPLOADING becomes SCANNING.
                fileTransferListener = new FileTransferListener() {
                    @Override
                    public void transferStateChanged(final FileTransferInfo fileTransferInfo) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A callback that arrives while upload() is still running
                                    // waits here, so it cannot publish before the sessionId and
                                    // the INITIAL to UPLOADING step exist.
                                    initializedLatch.await();
                                } catch (InterruptedException ignored) {
                                    return;
                                }
                                publishProgress(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "doInBackground::transferStateChanged");
                                        if (fileTransferInfo.isErrorOccurred()) {
                                            if (fileTransferInfo.isRetryable()) {
                                                transferState = TransferState.ERROR_RETRYABLE;
                                            } else {
                                                transferState = TransferState.ERROR_FATAL;
                                            }
                                        } else if (fileTransferInfo.isInProgress()) {
                                            sentSize = fileTransferInfo.getTotalBytesTransferred();
                                            totalSize = fileTransferInfo.getTotalBytesToTransfer();
                                            transferProgress = fileTransferInfo.getProgress();

                                            transferState = TransferState.UPLOADING;
                                        } else if (transferState == TransferState.INITIAL || transferState == TransferState.UPLOADING) {
                                            transferState = TransferState.SCANNING;
                                        }
                                    }
                                });
                            }
                        });
                    }
                };

                // Registered before the upload starts so no early update is missed.
                fileTransferManager.registerListener(fileTransferListener);

                // Runs on the handler thread; a change in the media store under the observed URI
                // is what ends the SCANNING phase.
                contentObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        try {
                            initializedLatch.await();
                            // Checked on the UI thread, after state updates already published.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only a change seen while scanning marks the transfer as complete.
                                    if (transferState != TransferState.SCANNING) {
                                        Log.d(TAG, "ContentObserver::TransferState : " + String.valueOf(transferState));
                                        return;
                                    }
                                    cleanup();
                                    publishProgress(new Runnable() {
                                        @Override
                                        public void run() {
                                            transferState = TransferState.COMPLETE;
                                        }
                                    });
                                }
                            });
                        } catch (InterruptedException ignored) {
                        }
                    }
                };

                // Watches the URI from buildContentUri and all its descendants.
                mContext.getContentResolver().registerContentObserver(ASPMediaStore.buildContentUri(""), true, contentObserver);

                try {
                    // A task left in fileTransferTask is retried by its session id; otherwise a
                    // new upload is built from the manager's media set.
                    if (fileTransferTask != null) {
                        fileTransferManager.retry(fileTransferTask.getSessionId());
                    } else if (fileTransferTask == null) {
                        CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
                        // The options ask for source files to be deleted once the transfer
                        // completes, which is what turns the upload into a move that frees device
                        // space.
                        options.deleteSourceFilesWhenTransferIsComplete = true;
                        options.multiSource = true;
                        options.useReducedSyncTransfer = false;

                        CloudGatewayMediaSet mediaSet = MemoryOptimizationManager.getInstance(mContext).generateMediaSet();

                        fileTransferTask = fileTransferManager.upload(mediaSet, targetCloud, options);
                        sessionId = fileTransferTask.getSessionId();
                    }

                    // Moves INITIAL to UPLOADING but leaves any state a faster callback has
                    // already set.
                    publishProgress(new Runnable() {
                        @Override
                        public void run() {
                            if (transferState == TransferState.INITIAL) {
                                transferState = TransferState.UPLOADING;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure starting the upload is fatal; cleanup here releases the
                    // observer, the listener and completeLatch so the wait below returns at once.
                    Log.d(TAG, e.toString());
                    publishProgress(new Runnable() {
                        @Override
                        public void run() {
                            transferState = TransferState.ERROR_FATAL;
                        }
                    });

                    cleanup();
                    return null;
                } finally {
                    // Counted down in finally so waiting callbacks are released on both success
                    // and failure.
                    initializedLatch.countDown();
                }

                try {
                    // Interrupted by cancel(true); once the task is cancelled, publishProgress
                    // posts nothing and onCancelled handles the teardown.
                    completeLatch.await();
                } catch (InterruptedException ignored) {
                    Log.d(TAG, ignored.toString());
                    publishProgress(new Runnable() {
                        @Override
                        public void run() {
                            transferState = TransferState.ERROR_FATAL;
                        }
                    });
                    return null;
                }

                return null;
            }

            // Runs on the UI thread: the passed runnable updates the shared state first, so the
            // switch sees its result.
            @Override
            protected void onProgressUpdate(Runnable... progress) {
                Runnable r = progress[0];
                r.run();

                // Only COMPLETE and ERROR_FATAL change the card state; ERROR_RETRYABLE and
                // SCANNING only log and leave the card in state 4.
                switch (transferState) {
                    case INITIAL:
                        Log.d(TAG, "ProgressUpdate:: INITIAL");
                        break;
                    case UPLOADING:
                        String sentSizeText = UiUtilsSLPF.formatShortFileSize(mContext, sentSize);
                        String totalSizeText = UiUtilsSLPF.formatShortFileSize(mContext, totalSize);
                        String sizeTotalFormat = String.format("%s / %s", sentSizeText, totalSizeText);

                        progressBar.setProgress(transferProgress);
                        tvSizePerStatus.setText(sizeTotalFormat);
                        tvProgressPercent.setText(transferProgress + "%");

                        Log.d(TAG, "ProgressUpdate:: UPLOADING : " + sizeTotalFormat + ", Progress : " + transferProgress);
                        break;
                    case SCANNING:
                        Log.d(TAG, "ProgressUpdate:: SCANNING");
                        break;
                    case COMPLETE:
                        // The bar is forced to 100% and the size text cleared before state 5 makes
                        // setViews show the result layout.
                        transferProgress = 100;
                        progressBar.setProgress(transferProgress);
                        tvSizePerStatus.setText("");
                        tvProgressPercent.setText(transferProgress + "%");

                        MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(5);
                        setViews();

                        Log.d(TAG, "ProgressUpdate:: COMPLETE");
                        break;
                    case ERROR_RETRYABLE:
                        Log.d(TAG, "ProgressUpdate:: ERROR_RETRYABLE");
                        break;
                    case ERROR_FATAL:
                        Log.d(TAG, "ProgressUpdate:: ERROR_FATAL");
                        // cleanup releases the background thread, then state 6 shows the result
                        // layout with nothing freed.
                        cleanup();
                        MemoryOptimizationManager.getInstance(mContext).setCurrentCardState(6);
                        setViews();
                        break;
                }
            }

            @Override
            protected void onCancelled(Void result) {
                cleanup();
                CachedExecutorService.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        fileTransferManager.cancel(sessionId, false);
                    }
                });
            }

            // Called from the background thread or the UI thread; the latch
            // count never goes below zero, so calling it more than once is harmless.
            private void cleanup() {
                // Unregisters only what was registered and then releases the background thread
                // waiting on completeLatch.
                if (contentObserver != null) {
                    mContext.getContentResolver().unregisterContentObserver(contentObserver);
                }
                if (fileTransferListener != null) {
                    fileTransferManager.unregisterListener(fileTransferListener);
                }
                completeLatch.countDown();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Bundle[]) null);
    }

    /**
     * Matches the alias name exactly against three names; later checks overwrite earlier ones, and
     * a name matching none returns null.
     */
    private Drawable getTargetCloudIcon(String targetCloudName) {
        Drawable targetIcon = null;

        if (StringUtils.equals(targetCloudName, "Dropbox")) {
            targetIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.dashboard_interim_icon_thumb_dropbox, null);
        }

        if (StringUtils.equals(targetCloudName, "Google Drive")) {
            targetIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.dashboard_interim_icon_thumb_gdrive, null);
        }

        if (StringUtils.equals(targetCloudName, "OneDrive")) {
            targetIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.dashboard_interim_icon_thumb_onedrive, null);
        }

        if (targetIcon != null) {
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to the
            // intrinsic size here; without it the icon would have empty bounds.
            targetIcon.setBounds(0, 0, targetIcon.getIntrinsicWidth(), targetIcon.getIntrinsicHeight());
        }

        return targetIcon;
    }

    /**
     * Stops the shared handler's looper thread when this view is garbage collected, since no other
     * code quits it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (handler != null) {
            handler.getLooper().quit();
        }
    }
}
