/*
 * Shows one photo (or a video's still image) as a page of a swiping player and manages how sharp
 * that image is. preloadContent reads the cursor row at mCurrentIndex into fields and starts a
 * first image load. onPageSelected then stops pending original-file downloads, fetches the
 * original file into a cache directory (or reads it from disk), loads the full-size image or a
 * lock image, and asks neighbouring photo pages to move up to high resolution or down to low
 * resolution. Locked rows get their thumbnails from SafeLockManager rather than the image loader.
 * Download threads are tracked in a static list that every instance shares, and finished bitmaps
 * are posted back to the UI thread.
 */
package player.bridatix.asp.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import application.com.bridatix.asp.ui.FileBrowserContentAdapter;
import application.com.bridatix.asp.ui.NativePlayerStarter;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageListener;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageRequest;
import com.samsung.android.slinkcloud.R;
import com.tekle.oss.android.animation.AnimationFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import player.bridatix.asp.util.PlayerUtils;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.datamodel.IDLNADevice;
import uicommon.com.bridatix.asp.util.Log;

/**
 * One player page per cursor row; the image loader writes straight into mPageView, so the
 * CloudGatewayImageListener callbacks below only log.
 */
public class PhotoPlayerFragment extends PlayerFragment implements CloudGatewayImageListener {
  private static final String TAG = "mfl_PhotoPlayerFragment";

  /**
   * Switches between mPageView (the normal image) and mLockImageView (the lock image) with a flip
   * animation.
   */
  private ViewAnimator mViewAnimator = null;
  private PhotoView mPageView = null;
  private PhotoView mLockImageView = null;
  /**
   * Stays -1 until preloadContent reads the row's "_id". loadCropTumbnail passes it to
   * SafeLockManager along with fullPath.
   */
  private int sourceId = -1;
  private String fullPath;
  /**
   * Expected byte size from the row's "_size" column. loadOriginalImage treats a cached original
   * as complete only when the file length equals this value.
   */
  private int mFileFullSize;
  private String mSourceMediaId;
  private int mMediaType;
  private String mFullUri;
  /**
   * Name of the cached original, built as "[id] name" in preloadContent and appended to
   * OriginalImageCachePath.
   */
  private String mCacheFileName;

  // handler bound to the main looper
  private final Handler mRunnableHandler = new Handler(Looper.getMainLooper());

  /**
   * Both sizes are set in onActivityCreated from the longer screen side, before preloadContent
   * reads them. On a 1920x1080 display high-res is 1920 and low-res is 480.
   */
  private int mHighResImageSize;
  private int mLowResImageSize;

  /**
   * Rebuilt by loadFullImage each time the size changes. loadLockImage also uses its row id.
   */
  private CloudGatewayImageRequest mImageRequest;

  /**
   * Records which resolution was last requested, so that loadFullImage can skip a request for the
   * size already loaded.
   */
  private ImageStatus mImageStatus = ImageStatus.PRELOADED;
  private ImageInfo mImageInfo;
  private Context context;

  private static final long START_PLAYBACK_DELAY = 500;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.photo_player, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The longer side is used so the same square target works in both orientations.
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    int screenSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    mHighResImageSize = screenSize;
    mLowResImageSize = screenSize / 4;

    setHasOptionsMenu(true);

    // On restore, mCurrentIndex is passed back through setCursorIndex before the row is read.
    if (savedInstanceState != null) {
      setCursorIndex(mCurrentIndex);
    }
    // The application context is kept because SafeLockManager and SafeLockKeyManager are later
    // used from async tasks and delayed runnables, which can run after the activity has gone.
    context = getActivity().getApplicationContext();

    // Any failure while reading the row or building the request is printed here instead of
    // escaping from onActivityCreated.
    try {
      preloadContent();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPageSelected(PlayerActivity.PlayerInterface playerInterface,
          PlayerActivity.PlayerInterface.SelectionReason selectionReason) {
    // Runs each time the pager lands on this page. Order matters: downloads are stopped first,
    // then the original, the current image and finally the neighbours are loaded.
    aspLog("######## PHOTO SELECTED ########### " + mCurrentIndex);

    super.onPageSelected(playerInterface, selectionReason);
    // A page that has not started yet does no loading, so it attaches no runnables and notifies no
    // neighbours.
    if (!isStarted()) {
      return;
    }

    // Only the selected page gets the success and error runnables, so only it updates the progress
    // bar and the "unable to load" text. onPageUnselected removes them again.
    if (mPageView != null) {
      mPageView.setAfterOnResponseRunnable(mAfterOnResponseRunnable);
      mPageView.setAfterOnResponseErrorRunnable(mAfterOnResponseErrorRunnable);
    }
    // The list is static, so this interrupts the original-file downloads started by every page,
    // not just this one. A thread that finishes later still calls remove on the emptied list,
    // which does nothing.
    synchronized (mDownloadThreads) {
      for (Thread thread : mDownloadThreads) {
        thread.interrupt();
      }
      mDownloadThreads.clear();
    }

    // Locked items never fetch the original file; they only show SafeLock thumbnails.
    if (mIsLock == 0) {
      loadOriginalImage();
    }

    loadContent();

    parent.showControls(this, true);

    // Neighbours are handled last so the selected page's own requests are issued first.
    notifyOffscreenPlayers();
  }

  @Override
  protected void onDeviceStateChanged(String deviceId, int state) {
    if (getView() == null) {
      return;
    }
  }

  @Override
  protected void onTrackChanged() {
  }

  @Override
  public void stop() {
    return;
  }

  @Override
  public void close() {
  }

  @Override
  public void pause() {
    return;
  }

  @Override
  public void resume() {
    return;
  }

  @Override
  public boolean isPlaying() {
    return false;
  }

  @Override
  @Deprecated
  public boolean isPaused() {
    return false;
  }

  /**
   * True when this page is within OFFSCREEN_LOADED (2) of the pager's current item. For example,
   * with the current item at 5, index 7 gives 2 <= 2 and is true, while index 8 is false. The
   * result is false while parent or its adapter is null.
   */
  private boolean isFullImageNeeded() {
    return parent != null && parent.getPagerAdapter() != null
            && Math.abs(mCurrentIndex - parent.getPagerAdapter().getCurrentItemIndex()) <= OFFSCREEN_LOADED;
  }

  /**
   * Walks outward from the selected index in both directions. Pages near it get a high-res request
   * and pages a little further away get a low-res one. Each walk stops at the first index that has
   * no player.
   */
  private void notifyOffscreenPlayers() {
    PlayerActivity activity = (PlayerActivity) getActivity();
    if (activity != null) {
      Log.d(TAG, "notifyOffscreenPlayers: SELECTED: " + mCurrentIndex);

      boolean mayHaveNext = true;
      int nextIndex = mCurrentIndex + 1;

      // With mCurrentIndex 5, this loop visits 6 to 9: pages 6 and 7 go to high-res and pages 8
      // and 9 to low-res.
      while (nextIndex < mCurrentIndex + OFFSCREEN_LOADED + 3 && mayHaveNext) {
        // load only the next OFFSCREEN_LOADED pages, but keep notifying two more
        final boolean shouldPreload = nextIndex <= mCurrentIndex + OFFSCREEN_LOADED;
        mayHaveNext = notifyPlayerAt(activity, nextIndex, shouldPreload);
        nextIndex++;
      }

      boolean mayHavePrevious = true;
      int previousIndex = mCurrentIndex - 1;
      // With mCurrentIndex 5, the >= bound lets this loop visit 4 down to 0: pages 4 and 3 go to
      // high-res and pages 2, 1 and 0 to low-res. notifyPlayerAt returns false below 0, which ends
      // the walk.
      while (previousIndex >= mCurrentIndex - OFFSCREEN_LOADED - 3 && mayHavePrevious) {
        final boolean shouldPreload = previousIndex >= mCurrentIndex - OFFSCREEN_LOADED;
        mayHavePrevious = notifyPlayerAt(activity, previousIndex, shouldPreload);
        previousIndex--;
      }
    }
  }

  /**
   * Returns whether the activity has any player at the index, photo or not, so the walk carries on
   * past non-photo pages. Only PhotoPlayerFragment pages get loadFullImage, with priority 49. true
   * asks for high-res and false for low-res.
   */
  private boolean notifyPlayerAt(PlayerActivity activity, int index, boolean shouldPreload) {
    boolean hasPlayer = false;

    if (index >= 0) {
      PlayerActivity.PlayerInterface playerAtIndex = activity.getPlayerAt(index);
      if (playerAtIndex instanceof PhotoPlayerFragment) {
        Log.d(TAG, "notifyPlayerAt: " + index + ", doLoad: " + shouldPreload);
        ((PhotoPlayerFragment) playerAtIndex).loadFullImage(shouldPreload, 49);
      }
      hasPlayer = (playerAtIndex != null);
    }

    return hasPlayer;
  }

  @Override
  public void onPageUnselected() {

    // Once the page is left: runnables are detached, zoom is reset, GIF playback stops, and if the
    // lock view is showing the animator flips back with a zero-length animation. That way the page
    // shows mPageView again the next time it is reached.
    super.onPageUnselected();

    if (isStarted()) {
      Log.d(TAG, "onPageUnselected: mCurrentIndex: " + mCurrentIndex);

      showDMRInfo(false);

      if (mPageView != null) {
        mPageView.setAfterOnResponseRunnable(null);
        mPageView.setAfterOnResponseErrorRunnable(null);
        mPageView.resetScale();
        mPageView.stopGifPlay();
      }

      if (mLockImageView != null) {
        mLockImageView.resetScale();
        if (mViewAnimator != null && mViewAnimator.getCurrentView().equals(mLockImageView)) {
          AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT, 0);
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    // The bitmaps are cleared before the views are torn down so the views stop holding them.
    if (mPageView != null) {
      mPageView.setImageBitmap(null);
    }

    if (mLockImageView != null) {
      mLockImageView.setImageBitmap(null);
    }

    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override public boolean onBackPressed() {
    aspLog("onBackPressed:");
    return true;
  }

  /**
   * Calls parent only when the state would actually change. The tap listeners use this pair to
   * toggle the controls.
   */
  private void showControls() {
    if (parent.isShowingControl() == false) {
      parent.showControls(this, true);
    }
  }

  private void hideControls() {
    if (parent.isShowingControl() == true) {
      parent.showControls(this, false);
    }
  }

  @Override
  public int getPosition() {
    return 0;
  }

  @Override
  protected void onRemoteDeviceListChanged() {
    super.onRemoteDeviceListChanged();
    Log.d(TAG, "onRemoteDeviceListchanged invoked.");
  }

  /**
   * Returns whichever of the two PhotoViews the animator is showing. Returns null if the animator
   * is not set up yet or shows some other child.
   */
  public PhotoView getPageView() {
    PhotoView photoView = null;
    if (mViewAnimator != null && null != mViewAnimator.getCurrentView()) {
      if (mViewAnimator.getCurrentView().equals(mPageView)) {
        photoView = mPageView;
      } else if (mViewAnimator.getCurrentView().equals(mLockImageView)) {
        photoView = mLockImageView;
      }
    }
    return photoView;
  }

  /**
   * Called once from onActivityCreated, before any page selection. It copies the row's data into
   * fields, builds mImageRequest and starts the first load. loadContent, loadFullImage and
   * loadOriginalImage all depend on what it sets.
   */
  private void preloadContent() {
    View playerView = getView();

    Cursor cursor = parent.getContentAdapter();
    // With no view or no usable cursor, nothing is initialised: mImageInfo stays null, and
    // loadFullImage then does nothing.
    if (playerView == null || cursor == null || cursor.isClosed()) {
      aspLog("Trying to initialize without the UI");
      return;
    }
    cursor.moveToPosition(mCurrentIndex);

    String full_uri = null;
    int device_id = -1;
    String source_id = null;
    String mime_type = null;
    String display_name = null;
    int orientation = 0;
    int fullWidth = 0;
    int fullHeight = 0;

    if (cursor instanceof FileBrowserContentAdapter) {
      // For a FileBrowserContentAdapter the cursor is moved to row 0, not to mCurrentIndex, and
      // stays there. The later reads of is_lock, _size, full_uri and the image request therefore
      // also come from that row.
      cursor.moveToPosition(0);
      sourceId = CursorUtils.getInt(cursor, "_id");
      fullPath = CursorUtils.getString(cursor, "_data");
      display_name = CursorUtils.getString(cursor, "_display_name");
      device_id = CursorUtils.getInt(cursor, "device_id");
      mDeviceId = device_id;
      // The content URI here is the device's default file-list URI; the other branch takes it from
      // the row's own full_uri column.
      full_uri = CloudGatewayMediaStore.FileBrowser.FileList2.getDefaultFileListUri(mDeviceId).toString();
      source_id = String.valueOf(CursorUtils.getLong(cursor, "_id"));

      orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
      fullWidth = cursor.getInt(cursor.getColumnIndex("width"));
      fullHeight = cursor.getInt(cursor.getColumnIndex("height"));
      mime_type = CursorUtils.getString(cursor, "mime_type");
      Log.d("dev_test",
              "Player >> id: " + sourceId + " Path: " + fullPath + " Name: " + display_name + " RemoteId: " + device_id + " DeviceId: " + mDeviceId
                      + " sourceId: "
                      + source_id + " mimeType: " + mime_type + " fullWidth: "
                      + fullWidth + " fullHeight: " + fullHeight);
    } else {
      sourceId = cursor.getInt(cursor.getColumnIndex("_id"));
      fullPath = cursor.getString(cursor.getColumnIndex("_data"));
      display_name = cursor.getString(cursor.getColumnIndex("_display_name"));
      full_uri = cursor.getString(cursor.getColumnIndex("full_uri"));
      device_id = CursorUtils.getInt(cursor, "device_id");
      mDeviceId = device_id;
      source_id = CursorUtils.getString(cursor, "source_media_id");

      orientation = CursorUtils.getInt(cursor, "orientation");
      fullWidth = CursorUtils.getInt(cursor, "width");
      fullHeight = CursorUtils.getInt(cursor, "height");

      mime_type = cursor.getString(cursor.getColumnIndex("mime_type"));
    }
    try {
      // If the is_lock column is missing or unreadable, the row is treated as unlocked (0).
      mIsLock = cursor.getInt(cursor.getColumnIndex("is_lock"));
    } catch (Exception e) {
      mIsLock = 0;
      Log.d(TAG, e.getMessage());
    }

    // An empty MIME type is guessed from the display name. It stays null if the name is blank or
    // the guess throws.
    if (StringUtils.isEmpty(mime_type)) {
      if (StringUtils.isNotBlank(display_name)) {
        try {
          mime_type = FileTypeHelper.getMimeTypeForFile(display_name, "");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      Log.d(TAG, "initContent: mime type null, guessed from displayName: " + display_name + ", mimeType:" +
              mime_type);
    }

    // Request size: file-browser rows get a square of the high-res size, rows with device id 1 get
    // the row's own width and height, and all other rows get the high-res square. Every branch
    // uses priority 49.
    if (cursor instanceof FileBrowserContentAdapter) {
      mImageRequest = CloudGatewayImageRequest.createFromCursorByFileBrowser(
              cursor, mHighResImageSize, mHighResImageSize, 49);
    } else {
      if (mDeviceId == 1) {
        mImageRequest = CloudGatewayImageRequest.createFromCursor(
                cursor, fullWidth, fullHeight, 49);
      } else {
        mImageRequest = CloudGatewayImageRequest.createFromCursor(
                cursor, mHighResImageSize, mHighResImageSize, 49);
      }
    }
    View unableToLoad;

    // The error text is hidden on every preload so an earlier failure does not stay visible.
    unableToLoad = playerView.findViewById(R.id.photo_unable_to_load_text);
    unableToLoad.setVisibility(View.GONE);

    ViewAnimator viewAnimater = (ViewAnimator) findViewById(R.id.lockViewFlipper);
    mViewAnimator = viewAnimater;

    PhotoView photoView = (PhotoView) playerView.findViewById(R.id.photo_view);
    Log.d("original_image", "fragment : " + this + ", photoview : " + photoView);

    // Original image 관련
    mFileFullSize = cursor.getInt(cursor.getColumnIndex("_size"));
    // These values are copied here because loadOriginalImage runs later, from onPageSelected,
    // without re-reading the cursor.
    mSourceMediaId = CursorUtils.getString(cursor, "source_media_id");
    mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
    mFullUri = CursorUtils.getString(cursor, "full_uri");
    String FileName = CursorUtils.getString(cursor, "_display_name");
    String Id = CursorUtils.getString(cursor, "_id");
    // For example, _id 42 and name "beach.jpg" give "[42] beach.jpg". The id prefix keeps two
    // files with the same name apart.
    mCacheFileName = "[" + Id + "] " + FileName;

    mPageView = photoView;
    mPageView.setImageDrawable(null);

    PhotoView lockImageView = (PhotoView) playerView.findViewById(R.id.lockImageView);
    mLockImageView = lockImageView;
    mLockImageView.setImageDrawable(null);

    // The ImageInfo desired size is always high-res. Only the bitmap size and thumbnail kind below
    // depend on the distance from the current page.
    mImageInfo = ImageInfo.fromCursor(cursor);
    mImageInfo.setDesiredWidth(mHighResImageSize);
    mImageInfo.setDesiredHeight(mHighResImageSize);
    mImageStatus = ImageStatus.PRELOADED;

    // A page more than two places away from the current item gets the MINI size. For example, with
    // a 1920 screen that is 480.
    int imageSize = isFullImageNeeded() ? mHighResImageSize : mLowResImageSize;
    mImageInfo.setThumbnailSize(imageSize == mHighResImageSize ? ImageInfo.ThumbnailSize.FULL_SCREEN : ImageInfo.ThumbnailSize.MINI);
    mImageInfo.setDesiredBitmapHeight(imageSize);
    mImageInfo.setDesiredBitmapWidth(imageSize);
    aspLog("::initContent index: " + mCurrentIndex + " imageSize:" + imageSize);

    // Locked rows decode a cropped thumbnail synchronously on this thread. Other rows go through
    // the shared image loader into mPageView, with progress shown only while the view is still
    // empty.
    if (mIsLock == 1) {
      try {
        loadCropTumbnail();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      CloudGatewayImageLoaderSingleton.getInstance(getActivity()).loadImage(mImageRequest, mPageView, null);
      showPhotoLoadingProgress(mPageView.getDrawable() == null);
    }

    // The status follows imageSize even though mImageRequest itself was built at full size. When
    // loadContent later calls loadFullImage(true), it is skipped if the status is already
    // LOADED_HIGHRES.
    mImageStatus = imageSize == mHighResImageSize ? ImageStatus.LOADED_HIGHRES : ImageStatus.LOADED_LOWRES;

    mediaInfo = new MediaInfo(sourceId, mime_type, fullPath, display_name);
    // mediaType is 3 for any MIME type that contains "video" and 1 otherwise. The fields below
    // come from the values read in the branch above.
    if (mime_type.contains("video")) {
      mediaInfo.mediaType = 3;
    } else {
      mediaInfo.mediaType = 1;
    }
    mediaInfo.contentURI = full_uri;
    mediaInfo.setRemoteDeviceId(device_id);
    mediaInfo.setSourceMediaId(source_id);
    mediaInfo.imageWidth = fullWidth;
    mediaInfo.imageHeight = fullHeight;
    mediaInfo.orientation = orientation;

    photoView.setOnZoomToListener(new PhotoView.IOnZoomToListener() {
      @Override
      public void onZoomTo(float oldZoom, float newZoom, int position, int flag) {

      }

      @Override
      public void onMove(int position, int flag, boolean isChanged) {

      }
    });

    // A tap on the image toggles the player controls.
    photoView.setOnTapTouchListener(new PhotoView.IOnTapTouchListener() {
      @Override
      public void onTapTouch() {
        if (parent.isShowingControl()) {
          hideControls();
        } else {
          showControls();
        }
      }
    });
  }

  /**
   * Runs on each selection, after preloadContent. It re-reads the title and the lock and loading
   * flags from the current row, then loads either the lock image or the full image.
   */
  private void loadContent() {
    if (LOG_LEVEL.value() <= Log.VERBOSE) {
      Log.v(TAG, "initContent invoked!");
    }

    View playerView = getView();
    if (playerView == null) {
      if (LOG_LEVEL.value() <= Log.INFO) {
        Log.i(TAG, "::loadContent: Trying to initialize without the UI");
      }

      return;
    }

    int is_loading = -1;
    int is_lock = 0;
    String mimeType = null;
    // Get the current track info from list and display it.
    Cursor cursor = parent.getContentAdapter();
    // If the cursor is missing or cannot move to the row, is_loading stays -1. That sends a locked
    // row to the else branch below.
    if (cursor != null && cursor.moveToPosition(mCurrentIndex)) {
      String name = CursorUtils.getString(cursor, PlayerUtils.getDisplayNameColumnForMediaType(1));
      parent.setTitleLabel(name);

      is_lock = CursorUtils.getInt(cursor, "is_lock");
      is_loading = CursorUtils.getInt(cursor, "is_loading");
      mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
    }
    updateLocatorInfo(1);

    // The lock-image path needs all three conditions: the row is not loading, the row is locked,
    // and the bypass flag is set. Otherwise loadFullImage runs, and for locked rows it still falls
    // back to the cropped thumbnail.
    if (is_loading == 0 && is_lock == 1 && SafeLockKeyManager.getInstance(context).getBypassForLock()) {
      RemoteLogger.addGsimLog("0844", null, -1);
      CloudGatewaySignInUtils signInUtils = CloudGatewaySignInUtils.getInstance(getActivity());
      // Without a signed-in account the activity shows its sign-out dialog and no image is loaded.
      // With an account, loading also needs a stored hash.
      if (!signInUtils.samsungAccountExists()) {
        ((PlayerActivity) getActivity()).showSignOutDialog(true);
      } else {
        if (SafeLockKeyManager.getInstance(getActivity()).isExistHash()) {
          showPhotoLoadingProgress(true);
          // The lock image is loaded after a 400 ms delay, with the progress bar shown until
          // loadLockImage's task finishes.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              loadLockImage();
            }
          }, 400);
        }
      }
    } else {
      // A high-res request with priority 49. It does nothing if preloadContent already reached
      // LOADED_HIGHRES.
      loadFullImage(true, 49);

    }


    // show the play button for video files
    if (mimeType != null && mimeType.contains("video")) {
      // The index is captured now and the shared cursor is moved again on click, because other
      // pages may have moved it in the meantime.
      final int currIndex = mCurrentIndex;
      ImageView playBtn = (ImageView) getView().findViewById(R.id.photo_detail_play_video_btn);
      playBtn.setVisibility(View.VISIBLE);
      playBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Cursor currCursor = parent.getContentAdapter();
          currCursor.moveToPosition(currIndex);
          NativePlayerStarter.playVideoUsingMediaProxy(view.getContext(), (ContentAdapter) currCursor);
        }
      });
    }
  }

  // run after the image loader has responded successfully
  private final Runnable mAfterOnResponseRunnable = new Runnable() {
    @Override
    public void run() {
      // Clears any error text left from an earlier attempt and hides the progress bar once the
      // loader has delivered.
      View unableToLoad = findViewById(R.id.photo_unable_to_load_text);
      if (unableToLoad != null) {
        unableToLoad.setVisibility(View.GONE);
      }
      showPhotoLoadingProgress(false);
    }
  };

  // run after the image loader has responded with an error
  private final Runnable mAfterOnResponseErrorRunnable = new Runnable() {
    @Override
    public void run() {
      View playerView = getView();
      if (playerView != null) {
        // The error text appears only when no image is shown at all. An earlier lower-resolution
        // image stays visible with no error label.
        if (mPageView.getDrawable() == null) {
          View unableToLoad = playerView.findViewById(R.id.photo_unable_to_load_text);
          unableToLoad.setVisibility(View.VISIBLE);
        }
        showPhotoLoadingProgress(false);
      }
    }
  };

  /**
   * Fetches the lock image bytes for this row id in the background. On the UI thread it hides the
   * progress bar; if bytes came back, it decodes them into mLockImageView, adds the tap toggle and
   * flips the animator to the lock view. Null bytes only hide the progress bar.
   */
  private void loadLockImage() {
    AsyncTask<Integer, Void, byte[]> loadTask = new AsyncTask<Integer, Void, byte[]>() {
      @Override protected byte[] doInBackground(Integer... params) {
        byte[] file = SafeLockManager.getInstance(context).doCleanThumb(params[0]);
        return file;
      }

      @Override protected void onPostExecute(byte[] bytes) {
        super.onPostExecute(bytes);
        showPhotoLoadingProgress(false);
        if (bytes != null) {
          Bitmap newThumbBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          mLockImageView.setImage(newThumbBitmap);

          mLockImageView.setOnTapTouchListener(new PhotoView.IOnTapTouchListener() {
            @Override
            public void onTapTouch() {
              if (parent.isShowingControl()) {
                hideControls();
              } else {
                showControls();
              }
            }
          });

          // Flips with a 200 ms animation, and only when the lock view is not already showing, so
          // repeated loads do not flip it away again.
          if (!mViewAnimator.getCurrentView().equals(mLockImageView)) {
            AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT, 200);
          }
        }
      }
    };
    // SERIAL_EXECUTOR runs the lock loads from all pages one at a time. The row id is narrowed
    // from long to int for doCleanThumb.
    loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (int) mImageRequest.getRowId());
  }

  @Override
  protected void showLoadingProgress(boolean show) {
    showPhotoLoadingProgress(show);
  }

  /**
   * Does nothing once the view is gone, so late callbacks are harmless.
   */
  private void showPhotoLoadingProgress(boolean show) {
    View photoLoadingProgress;
    if (getView() != null) {
      photoLoadingProgress = getView().findViewById(R.id.photo_loading_progress);
      photoLoadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A small state machine driven by mImageStatus. true moves to high-res, false moves to low-res,
   * and asking for the size already loaded only hides the progress bar. For example, status
   * LOADED_LOWRES with fullImage true updates mImageInfo, sets LOADED_HIGHRES and re-issues the
   * request at high-res. Nothing happens while mImageInfo is null.
   */
  private void loadFullImage(boolean fullImage, int priority) {
    if (mImageInfo != null) {
      if (fullImage && mImageStatus != ImageStatus.LOADED_HIGHRES) {
        mImageInfo.setDesiredBitmapWidth(mHighResImageSize);
        mImageInfo.setDesiredBitmapHeight(mHighResImageSize);
        mImageInfo.setThumbnailSize(ImageInfo.ThumbnailSize.FULL_SCREEN);
        // Progress is shown before the lock check here, so a locked row's progress is hidden only
        // by a later call.
        showPhotoLoadingProgress(mPageView.getDrawable() == null);
        mImageStatus = ImageStatus.LOADED_HIGHRES;

        // The previous request is copied with the new square size and the caller's priority, so
        // the row it points to stays the same.
        mImageRequest = CloudGatewayImageRequest.createFromRequest(mImageRequest, mHighResImageSize, mHighResImageSize, priority);
        if (mIsLock == 1) {
          try {
            loadCropTumbnail();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          CloudGatewayImageLoaderSingleton.getInstance(getActivity()).loadImage(mImageRequest, mPageView, null);
        }
      } else if (!fullImage && mImageStatus != ImageStatus.LOADED_LOWRES) {
        mImageInfo.setDesiredBitmapWidth(mLowResImageSize);
        mImageInfo.setDesiredBitmapHeight(mLowResImageSize);
        mImageInfo.setThumbnailSize(ImageInfo.ThumbnailSize.MINI);
        mImageStatus = ImageStatus.LOADED_LOWRES;

        mImageRequest = CloudGatewayImageRequest.createFromRequest(mImageRequest, mLowResImageSize, mLowResImageSize, priority);
        if (mIsLock == 1) {
          try {
            loadCropTumbnail();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          CloudGatewayImageLoaderSingleton.getInstance(getActivity()).loadImage(mImageRequest, mPageView, null);
          showPhotoLoadingProgress(mPageView.getDrawable() == null);
        }
      } else {
        // The message is written at warning level but gated on the ERROR threshold.
        if (LOG_LEVEL.value() <= Log.ERROR) {
          Log.w(TAG, "loadFullImage: skipped");
        }
        showPhotoLoadingProgress(false);
      }
    }
  }

  /**
   * Runs SafeLockManager.doCropThumb on the calling thread and shows the result in mPageView. If
   * the bytes are null or empty the view is left as it was.
   */
  private void loadCropTumbnail() {
    byte[] bytes = SafeLockManager.getInstance(context).doCropThumb(sourceId, fullPath, mDeviceId);
    if (bytes != null && bytes.length > 0) {
      Bitmap newThumbBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      mPageView.setImage(newThumbBitmap);
    }
  }

  private boolean initRemotePlayer() {
    return false;
  }

  @Override
  protected boolean shouldShowLowBatteryWarning() {
    return false;
  }

  @Override
  protected String getLoggingTag() {
    return TAG;
  }

  @Override
  public IDLNADevice.DeviceType getDLNADeviceType() {
    return IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER;
  }

  @Override
  public int getType() {
    return 0;
  }

  /**
   * Only logs. Errors reach the UI through mAfterOnResponseErrorRunnable, which is attached to
   * mPageView.
   */
  @Override
  public void onErrorResponse(CloudGatewayImageLoader.ImageContainer response) {
    if (LOG_LEVEL.value() <= Log.ERROR) {
      Log.e(TAG, "CloudGatewayImageListener::onErrorResponse: " + response);
    }
  }

  @Override
  public void onResponse(CloudGatewayImageLoader.ImageContainer response, boolean isImmediate) {
    if (LOG_LEVEL.value() <= Log.DEBUG) {
      Log.d(TAG, "CloudGatewayImageListener::onResponse: " + response);
    }
  }

  @Override
  public void updateImageContainer(CloudGatewayImageLoader.ImageContainer response) {
  }

  @Override
  public boolean canHideControls() {
    return true;
  }

  @Override
  public boolean shouldHandleHeadsetChange() {
    return false;
  }

  @Override
  public void handlePlayButton() {
  }

  @Override
  public void handleSeekBarChange(int progress) {
  }

  @Override
  public void handleVideoZoomButton() {
  }

  @Override
  public void handleVideoAppInAppButton() {
  }


  /**
   * Logs one event chosen by the device's transport type. WEB_STORAGE returns right away. Other
   * types go on to log either a PC event or, for a non-local device, a non-PC event, so one call
   * can log two events.
   */
  private void logAnalyticsDataForChangePlayer() {

    aspLog("::logAnalyticsDataForPlayChangePlayer() : device: " + getDevice());

    if (getDevice() == null) {
      return;
    }

    switch (getDevice().getDeviceTransportType()) {
      case LOCAL:
        AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_CURRENT_DEVICE);
        break;
      case SLINK:
        AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode
                .USE_CHANGE_PLAYER_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
        break;
      case WEB_STORAGE:
        AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_STORAGE);
        return;
      default:
        break;
    }

    if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
      AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_PC);
    } else if (!getDevice().isLocalDevice()) {
      AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode
              .USE_CHANGE_PLAYER_PHOTO_NOT_CURRENT_DEVICE_NOT_PC);
    }
  }

  /**
   * PRELOADED holds only until preloadContent's first request; after that the value is one of the
   * two LOADED states.
   */
  private static enum ImageStatus {

    PRELOADED,
    LOADED_LOWRES,
    LOADED_HIGHRES
  }

  /**
   * Like loadContent, but it ignores is_loading and skips the account and hash checks. A locked
   * row with the bypass flag set gets the lock image after 400 ms, and anything else gets
   * loadFullImage(true, 49).
   */
  @Override
  public void loadLockContentTurnOn() {
    View playerView = getView();
    if (playerView == null) {

      if (LOG_LEVEL.value() <= Log.INFO) {
        Log.i(TAG, "::loadContent: Trying to initialize without the UI");
      }

      return;
    }

    int is_lock = 0;
    // Get the current track info from list and display it.
    Cursor cursor = parent.getContentAdapter();
    if (cursor != null && cursor.moveToPosition(mCurrentIndex)) {
      String name = CursorUtils.getString(cursor, PlayerUtils.getDisplayNameColumnForMediaType(1));
      parent.setTitleLabel(name);

      is_lock = CursorUtils.getInt(cursor, "is_lock");
    }
    updateLocatorInfo(1);

    if (is_lock == 1 && SafeLockKeyManager.getInstance(context).getBypassForLock()) {
      showPhotoLoadingProgress(true);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.d("tempTest", "load2");
          loadLockImage();
        }
      }, 400);
    } else {
      loadFullImage(true, 49);
    }
  }


  /**
   * The number of pages on each side of the current one that are kept at high-res; it is used by
   * isFullImageNeeded and notifyOffscreenPlayers.
   */
  private static final int OFFSCREEN_LOADED = 2;
  /**
   * Set on the UI thread just before the decode thread starts, which then reads it. It is fullPath
   * for device id 1 and the cache path otherwise.
   */
  String mStrRealPath;
  /**
   * Shared by all instances. Every access synchronizes on the list itself, because download
   * threads remove themselves from it while onPageSelected may be clearing it.
   */
  private static ArrayList<Thread> mDownloadThreads = new ArrayList<Thread>();

  // original image cache directory
  public static final String OriginalImageCachePath = Environment.getDataDirectory().getAbsolutePath()
          + "/data/com.samsung.android.cloudmanager/original_image_cache/";

  /**
   * Looks up the device by mDeviceId in DataModelSLPF and asks its CloudStorageSync for a stream
   * by media type, full URI and source media id. Returns null when the file is not found.
   */
  public InputStream getInputStream(String full_uri, String source_media_id, int media_type) {
    DeviceSLPF device;
    CloudStorageSync cloudStorageSync;

    InputStream res = null;
    ASPFile aspFile = null;
    String storageGatewayFileId = null;
    boolean useASPFile = false;
    boolean useStorageGatewayFile = false;

    DataModelSLPF dataModelSLPF = DataModelSLPF.getInstance();
    device = dataModelSLPF.getDeviceById(mDeviceId);

    cloudStorageSync = device.getCloudStorageSync();
    try {
      CloudStreamInfo cloudStreamInfo;
      if (useASPFile) {
        cloudStreamInfo = cloudStorageSync.getFile(aspFile, null);
      } else if (useStorageGatewayFile) {
        cloudStreamInfo = cloudStorageSync.getFile(storageGatewayFileId, null);
      } else {
        cloudStreamInfo = cloudStorageSync.getFile(media_type, full_uri, source_media_id, null);
      }
      res = cloudStreamInfo.getInputStream();
    } catch (FileNotFoundException fnfe) {
    }
    return res;
  }

  /**
   * Opens the file for writing, replacing any existing content, and wraps it in
   * InterruptibleOutputStream. Returns null if the file cannot be opened.
   */
  public OutputStream getOutputStream(String fullPath) {
    OutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(fullPath);
      outputStream = new InterruptibleOutputStream(outputStream);
    } catch (FileNotFoundException e) {
    }
    return outputStream;
  }

  /**
   * The argument is appended to the cache directory path; callers in this class pass
   * mCacheFileName.
   */
  public static boolean isOriginalImageCacheFileExists(String strRealPath) {
    File file = new File(OriginalImageCachePath + strRealPath);
    return file.exists();
  }

  private static boolean isOriginalImageCacheDirExists() {
    File file = new File(OriginalImageCachePath);
    return file.exists();
  }

  /**
   * mkdir creates only the last directory level, so its parent must already exist. The directory
   * is also registered for deletion when the JVM exits, and a failure to register is ignored.
   */
  public static void makeOriginalImageCacheDir() {
    File file = new File(OriginalImageCachePath);

    boolean re = file.mkdir();
    Log.d("original_image", "makeOriginalImageCacheDir : " + re);
    try {
      FileUtils.forceDeleteOnExit(file);
    } catch (IOException e) {
    }
  }

  /**
   * Deletes the directory and everything in it if it exists. The outcome is only logged.
   */
  public static void deleteOriginalImageCacheDir() {
    File file = new File(OriginalImageCachePath);

    if (isOriginalImageCacheDirExists()) {
      try {
        FileUtils.deleteDirectory(file);
        Log.d("original_image", "deleteOriginalImageCacheDir  - success!!");
      } catch (IOException e) {
        Log.d("original_image", "deleteOriginalImageCacheDir  - fail..");
      }
    }
  }

  /**
   * Fetches the full original file and hands it to PhotoView.setOriginalImage. Device ids up to 1
   * take part only when the path contains ".gif" or ".GIF"; higher ids always do. Uncached files
   * on devices above 1 are downloaded into the cache; cached files, or files on device 1, are
   * decoded only when their length matches mFileFullSize.
   */
  private void loadOriginalImage() {
    if (mDeviceId <= 1 && (fullPath == null || (!fullPath.contains(".gif") && !fullPath.contains(".GIF")))) {
      return;
    } else {
      // Copied into finals so the thread uses the values of this call even if the fields change
      // later.
      final int FileFullSize = mFileFullSize;
      final String SourceMediaId = mSourceMediaId;
      final int MediaType = mMediaType;
      final String FullUri = mFullUri;
      final String CacheFileName = mCacheFileName;

      // A device id of 0 or below with a GIF path passes the early return but matches neither
      // inner branch, so nothing is loaded.
      if (!isOriginalImageCacheFileExists(CacheFileName) && mDeviceId != 1) {
        if (mDeviceId > 1) {

          Thread thread = new Thread() {
            public void run() {
              if (!isOriginalImageCacheDirExists()) {
                makeOriginalImageCacheDir();
              }
              // getInputStream runs on this background thread, so the network read stays off the
              // UI thread. A null stream ends up in the NullPointerException handler below.
              InputStream is = getInputStream(FullUri, SourceMediaId, MediaType);
              OutputStream os = getOutputStream(OriginalImageCachePath + CacheFileName);

              try {
                android.util.Log.d("original_image", "start download image.. " + CacheFileName);

                IOUtils.copyLarge(is, os);

                android.util.Log.d("original_image", "finish download image.. " + CacheFileName);

                if (getActivity() != null) {
                  // The decode runs on the UI thread here. It also clears the error text, since a
                  // better image has now arrived.
                  getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      File imgFile = new File(OriginalImageCachePath + CacheFileName);
                      if (imgFile.exists()) {
                        int degree = getExifOrientation(OriginalImageCachePath + CacheFileName);
                        Bitmap originalBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        originalBitmap = getRotatedBitmap(originalBitmap, degree);
                        android.util.Log.d("original_image", "set original image (download).. " + CacheFileName);
                        mPageView.setOriginalImage(originalBitmap, imgFile.getAbsolutePath());
                        View playerView = getView();
                        if (playerView != null) {
                          View unableToLoad = playerView.findViewById(R.id.photo_unable_to_load_text);
                          unableToLoad.setVisibility(View.GONE);
                        }
                      }
                    }
                  });

                }
              } catch (IOException e) {
                Log.d("original_image", "loadOriginalImage() : IOException - " + e.getMessage());
              } catch (NullPointerException e) {
                Log.d("original_image", "loadOriginalImage() : NullPointerException");
              } catch (OutOfMemoryError e) {
                Log.d("original_image", "loadOriginalImage() : OutOfMemoryError");
              } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
              }

              // drop an incomplete download
              if (isOriginalImageCacheFileExists(CacheFileName)) {
                File imgFile = new File(OriginalImageCachePath + CacheFileName);
                long currentFileSize = imgFile.length();
                if (currentFileSize != FileFullSize) {
                  imgFile.delete();
                }
              }

              synchronized (mDownloadThreads) {
                mDownloadThreads.remove(this);
              }
            }
          };

          // The thread is registered before it starts, so a later onPageSelected on any page can
          // interrupt it.
          synchronized (mDownloadThreads) {
            mDownloadThreads.add(thread);
          }
          thread.start();
        }
      } else {
        if (mDeviceId == 1) {
          mStrRealPath = fullPath;
        } else {
          mStrRealPath = OriginalImageCachePath + CacheFileName;
        }
        File imgFile = new File(mStrRealPath);
        long currentFileSize = imgFile.length();

        // Equal sizes mean the file is complete. A smaller file means another thread is still
        // writing it, so it is only logged and left alone.
        if (currentFileSize == FileFullSize) {

          // Decoding and rotating happen on this thread; only setOriginalImage is posted to the UI
          // thread.
          Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                if (getActivity() != null) {
                  final File imgFile = new File(mStrRealPath);
                  if (imgFile.exists()) {
                    int degree = getExifOrientation(mStrRealPath);
                    Bitmap originalBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    final Bitmap rotatedBitmap = getRotatedBitmap(originalBitmap, degree);
                    getActivity().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        android.util.Log.d("original_image", "set original image (exists).. " + CacheFileName);
                        mPageView.setOriginalImage(rotatedBitmap, imgFile.getAbsolutePath());
                      }
                    });
                  }
                }
              } catch (NullPointerException e) {
                Log.d("original_image", "loadOriginalImage() : NullPointerException");
              } catch (OutOfMemoryError e) {
                Log.d("original_image", "loadOriginalImage() : OutOfMemoryError");
              }
            }
          });

          thread.start();
        } else {
          android.util.Log.d("original_image", "file had been downloading.. " + CacheFileName
                  + ", (" + currentFileSize + " / " + FileFullSize + ")");
        }
      }
    }
  }

  /**
   * Turns the EXIF rotate tags into 90, 180 or 270 degrees. Any other value, including a missing
   * tag, mirrored orientations or an unreadable file, gives 0. It is static synchronized, so calls
   * from all threads run one at a time.
   */
  public static synchronized int getExifOrientation(String filepath) {
    int degree = 0;
    ExifInterface exif = null;

    try {
      exif = new ExifInterface(filepath);
    } catch (IOException ex) {
      Log.e(TAG, "cannot read exif");
      ex.printStackTrace();
    }

    if (exif != null) {
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
      if (orientation != -1) {
        // We only recognize a subset of orientation tag values.
        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90:
            degree = 90;
            break;

          case ExifInterface.ORIENTATION_ROTATE_180:
            degree = 180;
            break;

          case ExifInterface.ORIENTATION_ROTATE_270:
            degree = 270;
            break;
        }
      }
    }
    Log.i(TAG, "::getExifOrientation(), filepath = " + filepath + ", returns = " + degree);
    return degree;
  }

  /**
   * Rotates the bitmap about its centre with filtering. When a new bitmap is created the input is
   * recycled, so callers must use only the returned one. A zero angle, a null bitmap or an
   * OutOfMemoryError returns the input unrotated.
   */
  public static synchronized Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
    Log.i(TAG, "::GetRotatedBitmap(), degree = " + degrees);
    if ((degrees != 0) && (bitmap != null)) {
      Matrix matrix = new Matrix();
      matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
      try {
        Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (bitmap != converted) {
          bitmap.recycle();
          bitmap = converted;
        }
      } catch (OutOfMemoryError ex) {
        ex.printStackTrace();
      }
    }
    return bitmap;
  }
}
