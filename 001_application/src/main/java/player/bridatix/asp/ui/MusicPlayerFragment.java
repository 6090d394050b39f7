/*
 * Drives one page of the full-screen music player, bound to the row at mCurrentIndex of the parent
 * activity's content cursor, and steers the audio player it gets from ServiceLocator. When the
 * page is selected, initContent reads that row and fills the labels. If the row's device is
 * offline, it may swap in an online device that holds a row with the same dup_id. Playback then
 * starts at once, after a delay, or not at all. Transport buttons, scrubbing and seek-bar drags
 * act on the player mainly when its now-playing id matches this page's sourceId or dupId. A
 * main-thread handler polls the player to refresh the seek bar, and updateStatus keeps the play
 * button, loading spinner and failure dialog in step with the player state.
 */
package player.bridatix.asp.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import player.bridatix.asp.util.AudioPlayer;
import player.bridatix.asp.util.DialogUtils;
import player.bridatix.asp.util.PlayerUtils;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDLNADevice;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;

public class MusicPlayerFragment extends PlayerFragment {

    /**
     * Preference key passed to the do-not-show-again dialog when the local device has its network
     * off; the other key is used when the device holding the content is not present.
     */
    public static final String SKIP_LOCAL_DEVICE_NOT_CONNECTED_DIALOG_PREFERENCES_KEY = "com.bridatix.asp.ui.MusicPlayerFragment.LOCAL_DEVICE_NOT_CONNECTED";
    public static final String SKIP_REMOTE_DEVICE_NOT_CONNECTED_DIALOG_PREFERENCES_KEY = "com.bridatix.asp.ui.MusicPlayerFragment.REMOTE_DEVICE_NOT_CONNECTED";

    private static final String TAG = "mfl_MusicPlayerFragment";

    static final String TITLE = "TITLE";
    static final String ARTIST = "ARTIST";
    static final String PATH = "PATH";

    /**
     * Scrub step sizes in milliseconds, indexed by how many times a held fast-forward or rewind
     * button has repeated; counts past the end reuse the last entry.
     */
    private static final int[] FASTFORWARD_REWIND_SPEEDS =
        {2000, 3000, 4000, 8000, 16000};

    /**
     * Delay in milliseconds before playback starts on a selected page whose content is neither
     * local nor the first entry into the player.
     */
    private static final long START_PLAYBACK_DELAY = 1250;
    private final int largeImageSize = 512;

    /**
     * Both stay -1 until initContent reads a cursor row; isNowPlaying compares the player's
     * now-playing id against either of them.
     */
    private int sourceId = -1;
    private int dupId = -1;
    private String mPath = null;
    private String mTitle = null;
    private String mArtist = null;
    private String mAlbum = null;
    /**
     * Set only when initContent swaps in an online device, and then handed back to the player by
     * setSongByIndex in both initContent and startAudioPlayer.
     */
    private String mFullUri = null;

    /**
     * Track length read from the cursor; updateSeekBar treats 0 as unknown and passes -1 instead.
     */
    private int mDuration = 0;

    /**
     * Filled lazily by getAudioPlayer; members that read this field directly fall back to defaults
     * or do nothing until that has run once.
     */
    private IAudioPlayer audioplayer;
    private final boolean isTablet;
    private boolean mIsRemote = false;
    private Runnable mDelayedPlaybackRunnable;
    /**
     * Bound to the main looper, so the delayed start and the seek-bar poller both run on the UI
     * thread.
     */
    private final Handler mHandler;
    private boolean mLocalFirstEntry = false;
    private boolean isBackPressed = false;
    boolean searchedOnlineDevice;



    public MusicPlayerFragment() {
        mHandler = new Handler(Looper.getMainLooper());

        // The tablet flag is read once here and later picks the label format in initContent and
        // the mute rule in setDlnaMuted.
        IASPApplication app = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        isTablet = app.isTablet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.music_player;

        View rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout is applied again on every configuration change, so the orientation-specific
        // sizes always come from doLayout and not from the inflated XML.
        setHasOptionsMenu(false);

        final int orientation = getResources().getConfiguration().orientation;
        doLayout(orientation);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The resume id is read only for the log line below; nothing else in this method acts on
        // it.
        int contentToResumeId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId;
        IAudioPlayer.AudioPlayerState audioPlayerState = getAudioPlayer().getState();
        if (isPageSelected()) {
            aspLog("onResume: " + mCurrentIndex + ", resumeId: " + contentToResumeId + ", sourceId: " + sourceId + ", state: " + audioPlayerState);
        }
        if (getAudioPlayer() != null) {
            // Opening the fragment clears the flag that marks playback as paused from the
            // notification.
            getAudioPlayer().setIsNotiPaused(false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        aspLog("onSaveInstance: current index: " + mCurrentIndex);
    }


    @Override
    public void onPageSelected(PlayerActivity.PlayerInterface previousSelected, PlayerActivity.PlayerInterface.SelectionReason info) {
        aspLog("onPageSelected index: " + mCurrentIndex + ", prev: " + previousSelected);
        super.onPageSelected(previousSelected, info);
        // Everything below runs only for a started fragment, so a page built in the background
        // does no work until it is actually shown.
        if (isStarted()) {
            // below init should be called when page is working
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
            filter.addAction("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE_CLOUDS");
            filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");
            // Registered on every selection and unregistered in both onPageUnselected and
            // onDestroy, so the pairing depends on those callbacks keeping the same receiver
            // instance.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAutoPauseBroadcastReceiver, filter);

            // Must run before the fields are read below: it sets mDeviceId, sourceId, dupId and
            // mTitle from the cursor row for this page.
            initContent();

            // The parent's forced-start flag is consumed here and reset at once, so a later
            // selection of any page will not see it.
            final boolean autoStartPlayer = parent.getForceLocalPlayerStart()
                    || info == PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED;
            parent.setForceLocalPlayerStart(false);
            mLocalFirstEntry = mFirstEntry;
            aspLog("onPageSelected: index: " + mCurrentIndex
                + (mFirstEntry ? " +FirstEntry " : "")
                + (autoStartPlayer ? " +AutoStart " : "")
                + ", title: " + mTitle
                + ", startPosition: " + parent.getStartPosition()
                + ", playing: " + isNowPlaying());

            // The unavailable-content dialog is offered only on the first entry, in mode 1, and
            // when no remote device id is set on the parent.
            final boolean displayDialogIfFirstContentIsUnavailable = mFirstEntry
                    && mPlayerMode == 1
                    && TextUtils.isEmpty(parent.getRemoteDeviceId());

            // Playback is (re)started only when this page is not already the track being played
            // and either it is a single-track view (mode 0) or it is the first entry into the
            // player, or when the parent forced a start or next/previous (not a swipe) selected it. The
            // forced-start flag is read once and cleared on entry, so it applies to a single
            // selection only.
            if (((mPlayerMode == 0 || mFirstEntry) && !isNowPlaying()) || autoStartPlayer) {
                // Cancels a delayed start left over from an earlier selection so two starts cannot
                // both fire.
                mHandler.removeCallbacks(mDelayedPlaybackRunnable);
                if (mLocalFirstEntry) {
                    mLocalFirstEntry = false;
                }

                boolean isLocalContent = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").isLocalDevice(mDeviceId);
                // Local content and the first entry start at once; other content waits
                // START_PLAYBACK_DELAY, and onPageUnselected cancels that wait if the user keeps
                // swiping.
                final boolean startPlaybackImmediately = mFirstEntry || isLocalContent;
                // A negative start position is clamped to 0, and the parent's value is then reset
                // to 0 so it applies to this start only; for example -500 becomes 0.
                int startPosition = Math.max(parent.getStartPosition(), 0);
                parent.setStartPosition(0);

                if (LOG_LEVEL.canLog(Log.DEBUG)) {
                    Log.d(TAG, "::onPageSelected: starting play delay: " + !startPlaybackImmediately + " position: " + startPosition);
                }

                aspLog(" state : " + getAudioPlayer().getState());
                // Apart from the first entry or a forced start, playback starts only if the player
                // is not idle, paused or stopped, so a user pause is kept across swipes.
                final boolean shouldStartPlayback = mFirstEntry ||
                        !(getAudioPlayer().isIdled() || getAudioPlayer().isPaused() || getAudioPlayer().isStopped()) ||
                        autoStartPlayer;
                if (shouldStartPlayback) {
                    // While the low-battery popup shows, the page pauses instead of starting.
                    if (parent.isLowBatteryPopupRunning()) {
                        pause();
                    } else if (startPlaybackImmediately) {
                        play(startPosition, displayDialogIfFirstContentIsUnavailable);
                    } else {
                        mDelayedPlaybackRunnable = new StartAtOffsetRunner(displayDialogIfFirstContentIsUnavailable, startPosition);
                        mHandler.postDelayed(mDelayedPlaybackRunnable, START_PLAYBACK_DELAY);
                    }
                }
            } else if (isNowPlaying() && mFirstEntry) {
                // The page already matches the playing track, so only the player's playlist
                // position is lined up with this page's source id.
                getAudioPlayer().setPlaylistIndexFromSourceId(sourceId);
            }

            // The seek bar is cleared unless this is the first entry with a non-zero initial
            // resume time, which leaves the resume position on screen.
            if ((parent.getInitialResumeTime() == 0) || !mFirstEntry) {
                updateSeekBar(0, 0, 0);
            }

            updateStatus();

            setVolumeBarMax();
            parent.setVolumeBarCurrent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            // Removing first keeps a single polling chain; without it each reselection would add
            // another updater.
            mHandler.removeCallbacks(mSeekBarUpdater);
            mHandler.postDelayed(mSeekBarUpdater, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAutoPauseBroadcastReceiver);
    }

    @Override
    public void onPageUnselected() {
        // Cleanup is guarded by isStarted to match the registration done in onPageSelected.
        super.onPageUnselected();
        if (isStarted()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAutoPauseBroadcastReceiver);
            showDMRInfo(false);
            if (isShowLoading()) {
                hideLoading();
            }
            isBackPressed = false;
            mHandler.removeCallbacks(mSeekBarUpdater);
            mHandler.removeCallbacks(mDelayedPlaybackRunnable);
            // Dropping the reference makes the removeCallbacks call in the next onPageSelected a
            // no-op.
            mDelayedPlaybackRunnable = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        mHandler.removeCallbacks(mSeekBarUpdater);
        mHandler.removeCallbacks(mDelayedPlaybackRunnable);
        isBackPressed = true;
        if (!audioplayer.isPlaying()) {
            ServiceLocator.get(AudioPlayer.class).unregisterMediaButtonReceiver();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        aspLog("onConfigurationChanged: " + newConfig);
        doLayout(newConfig.orientation);
    }

    /**
     * Sizes the album cover and the DMR info margin for the given orientation. The portrait values
     * are applied first, so rotating back to portrait restores them. Phones in landscape get the
     * landscape width with MATCH_PARENT height. Tablets in landscape get a square cover of the
     * landscape width, a bottom margin equal to the controller height, and a cover click that
     * jumps to this page. It ends with updateStatus(false), so a layout pass never stops playback
     * or opens the failure dialog.
     */
    private void doLayout(int orientation) {
        View main = getView();
        if (main == null) {
            aspLog("Trying to initialize without the UI");
            return;
        }

        Resources res = getResources();
        int layoutWidth = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_layout_width);
        int layoutHeight = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_layout_height);

        int coverWidth = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width);
        int coverHeight = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_height);

        LinearLayout dmrInfoLayout = (LinearLayout)main.findViewById(R.id.dmr_info);
        int dmrInfoMarginHeght = res.getDimensionPixelSize(R.dimen.music_player_changedsp_dmr_info_margin_height);
        int dmrInfoMarginHeghtLand = res.getDimensionPixelSize(R.dimen.music_player_changedsp_dmr_info_margin_height_land);
        RelativeLayout.LayoutParams dmrInfoLayoutParams = (RelativeLayout.LayoutParams) dmrInfoLayout.getLayoutParams();
        // Reset to the portrait margin on every call; only the phone-landscape branch overrides
        // it.
        dmrInfoLayoutParams.bottomMargin = dmrInfoMarginHeght;
        Boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

        if (isTablet == false && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutWidth = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width_land);
            layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            coverWidth = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width_land);
            coverHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            dmrInfoLayoutParams.bottomMargin = dmrInfoMarginHeghtLand;
        }

        if( isTablet) {
            RelativeLayout mainLayout = (RelativeLayout) main.findViewById(R.id.music_player_layout);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

            RelativeLayout coverLayout = (RelativeLayout) main.findViewById(R.id.album_cover_layout);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coverLayout.getLayoutParams();

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutWidth = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width_land);
                layoutHeight = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width_land);
                coverWidth = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width_land);
                coverHeight = res.getDimensionPixelSize(R.dimen.tmi_player_music_album_cover_width_land);
            }

            int ctlHeight = res.getDimensionPixelSize(R.dimen.tmi_music_player_bottom_controller_height);
            layoutParams.bottomMargin = ctlHeight;

            // The cover layout params are set back unchanged; the real sizes are applied by setlp
            // further down.
            coverLayout.setLayoutParams(lp);
            mainLayout.setLayoutParams(layoutParams);

            ImageView cover = (ImageView) main.findViewById(R.id.album_cover);
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.util.Log.d("VP-debug", "onClick called " + mCurrentIndex);
                    parent.gotoPage(mCurrentIndex);
                }
            });
        } // tablet only

        setlp(main, R.id.album_cover_layout, layoutWidth, layoutHeight);
        setlp(main, R.id.album_cover, coverWidth, coverHeight);

        dmrInfoLayout.setLayoutParams(dmrInfoLayoutParams);

        updateStatus(false);
    }


    /**
     * Looks up a child of main by id and writes width and height into its existing layout params;
     * the view must exist, or getLayoutParams is called on null.
     */
    private void setlp(final View main, final int rid, final int w, final int h) {
        final View view = main.findViewById(rid);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = w;
        lp.height = h;
        view.setLayoutParams(lp);
    }

    /**
     * Copies the cursor row at mCurrentIndex into this page's fields and parent labels, and builds
     * mediaInfo. If the device id has no known device, it returns after setting only mDeviceId, so
     * the other fields keep their earlier values.
     */
    private void initContent() {

        View main = getView();
        if (main == null) {
            aspLog("Trying to initialize without the UI");
            return;
        }

        Cursor cursor = parent.getContentAdapter();
        // The cursor is shared with the parent and other pages, so its position is set here before
        // every read.
        cursor.moveToPosition(mCurrentIndex);

        final int deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
        mDeviceId = deviceId;

        IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        IDevice device = model.getDeviceById(deviceId);
        if (device == null) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.e(TAG, "Device id is null");
            }
            return;
        }

        sourceId = cursor.getInt(cursor.getColumnIndex("_id"));
        dupId = cursor.getInt(cursor.getColumnIndex("dup_id"));
        searchedOnlineDevice = false;
        // Only for an offline device opened from the all-content list or in mode 1: other rows
        // with the same dup_id are searched, and the first one whose device is present replaces
        // the device, source id and full URI.
        if (device.isPresence() == false &&
            (parent.isLaunchFromAllcontentList() || (mPlayerMode == 1))) {
            aspLog("initContent: device is offline. so, try to search available device having same content.");
            int dup_id = cursor.getInt(cursor.getColumnIndex("dup_id"));
            Uri uri = ASPMediaStore.Audio.Media.CONTENT_URI;
            String selection = "dup_id=?";
            String[] selectionArgs = new String[] {dup_id + ""};
            int device_id = 0;

            ContentResolver cr = getActivity().getContentResolver();
            Cursor c = cr.query(uri, null, selection, selectionArgs, null);
            if (c != null ) {
                c.moveToFirst();
                do{
                    IDevice d = model.getDeviceById(c.getInt(c.getColumnIndex("device_id")));
                    if(d != null && d.isPresence() == true) {
                        device_id = c.getInt(c.getColumnIndex("device_id"));
                        mDeviceId = device_id;
                        searchedOnlineDevice = true;
                        break;
                    }
                } while(c.moveToNext());
            }
            if (searchedOnlineDevice == true) {
                sourceId = c.getInt(c.getColumnIndex("_id"));
                mFullUri = c.getString(c.getColumnIndex("full_uri"));
                // The player's song at this index is redirected to the online copy so playback
                // uses the reachable device.
                getAudioPlayer().setSongByIndex(mCurrentIndex, sourceId, device_id, mFullUri);
            }
            if (c != null) {
                c.close();
            }
        }

        int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        mPath = cursor.getString(cursor.getColumnIndex("_data"));
        // The title column depends on the media type, so it is resolved through PlayerUtils and
        // not read from a fixed column.
        mTitle = CursorUtils.getString(cursor, PlayerUtils.getDisplayNameColumnForMediaType(mediaType));
        mArtist = cursor.getString(cursor.getColumnIndex("artist"));
        mAlbum = cursor.getString(cursor.getColumnIndex("album"));
        mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
        ImageView view = (ImageView)main.findViewById(R.id.album_cover);
        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

        mediaInfo = new MediaInfo(sourceId, mimeType, mPath, mTitle);
        mediaInfo.mediaType = mediaType;
        // The remote device id here is taken from the row's _id column as it stands, not from the
        // substituted sourceId.
        mediaInfo.setRemoteDeviceId(CursorUtils.getInt(cursor, "_id"));
        mediaInfo.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));

        parent.setTitleLabel(mTitle);
        // Phones show artist and album joined as "artist - album" in one label; tablets put each
        // in its own label. Both pass through translateUnknownArtist.
        if(isTablet == false) {
            parent.setArtistLabel(String.format("%s - %s", PlayerUtils.translateUnknownArtist(getActivity(), mArtist), PlayerUtils.translateUnknownArtist(getActivity(), mAlbum)));
        } else {
            parent.setArtistLabel(String.format("%s", PlayerUtils.translateUnknownArtist(getActivity(), mArtist)));
            parent.setAlbumLabel(String.format("%s", PlayerUtils.translateUnknownArtist(getActivity(), mAlbum)));

        }
        updateLocatorInfo(2);

        // Computed from the row's own device, not from any device picked in the offline search
        // above.
        mIsRemote = device != null && !device.isDeviceTransportType(CloudGatewayDeviceTransportType.LOCAL);

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "initContent: index: " + mCurrentIndex + ", " + mediaInfo);
        }
    }

    /**
     * The plain form also runs the player-failure check.
     */
    private void updateStatus() {
        updateStatus(true);
    }
    /**
     * Updates the Play/Pause button. checkForPlayerFail - When true, we will stop playback and show a dialog if the player is in the error state.
     *
     * @param checkForPlayerFail
     */
    private void updateStatus(final boolean checkForPlayerFail) {

        Log.d(TAG, "updateStatus: hash: " + hashCode()
            + ", currentIndex:" + mCurrentIndex);

        View main = getView();
        if (main == null) {
            aspLog("updateStatus: Trying to initialize without the UI");
            return;
        }

        IAudioPlayer player = getAudioPlayer();
        IAudioPlayer.AudioPlayerState audioPlayerState = player.getState();
        // PREPARED and PREPARING count as playing, so the button shows the pause state while a
        // start is still pending.
        final boolean audioPlayerIsPlayingOrWaitingToPlay = audioPlayerState == IAudioPlayer.AudioPlayerState.PREPARED
            || audioPlayerState == IAudioPlayer.AudioPlayerState.PREPARING || player.isPlaying();

        if (isPageSelected()) {
            Log.d(TAG, "updateStatus: index: " + mCurrentIndex
                + ", playingid: " + player.getNowPlayingId()
                + ", sourceId: " + sourceId
                + (audioPlayerIsPlayingOrWaitingToPlay ? " +audioPlayerIsPlayingOrWaitingToPlay" : ""));
        }

        // The playing state is shown only for this page's track and when tryActivePhoneCallToast
        // reports no active call; otherwise the play state is shown.
        if (audioPlayerIsPlayingOrWaitingToPlay && isNowPlaying() && !PlayerUtils.tryActivePhoneCallToast(parent, false)) {
            setPlayButton(true);
        } else {
            setPlayButton(false);
        }

        if (isNowPlaying() &&
            (audioPlayerState == IAudioPlayer.AudioPlayerState.BUFFERING
                || audioPlayerState == IAudioPlayer.AudioPlayerState.PREPARING)) {
            showLoading();
        } else {
            hideLoading();
        }

        if (checkForPlayerFail) {

            // On FAILED it stops playback, clears the parent's remote device id and shows the
            // no-play notification with restartApp false.
            if (audioPlayerState == IAudioPlayer.AudioPlayerState.FAILED) {
                stop();
                boolean restartApp = false;
                parent.setRemoteDeviceId(null);
                showNotificationDialog(R.string.play_noti_noplay, restartApp);
            }
        }


        updateSeekBar();
    }



    @Override
    protected void showLoadingProgress(final boolean show) {
        if (show) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    /**
     * findViewById may return null here; hideLoading and isShowLoading check for that, this method
     * does not.
     */
    private void showLoading() {
        View main = getView();
        if (main == null) {
            aspLog("Trying to initialize without the UI");
            return;
        }

        final View loadingProgress = findViewById(R.id.music_loading_progress);
        loadingProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        View main = getView();
        if (main == null) {
            aspLog("Trying to initialize without the UI");
            return;
        }

        View loadingProgress = findViewById(R.id.music_loading_progress);
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the view exists and the progress view is VISIBLE; without a view it
     * logs and returns false.
     */
    private boolean isShowLoading() {
        boolean showing = false;
        View main = getView();
        if (main == null) {
            aspLog("Trying to initialize without the UI");
        } else {
            final View loadingProgress = findViewById(R.id.music_loading_progress);
            if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE) {
                showing = true;
            }
        }
        return showing;
    }

    @Override
    protected void onTrackChanged() {
        aspLog("Track Changed");
        updateStatus();
    }

    @Override
    protected void onDeviceStateChanged(String playerId, int changeReason) {
        // Only these three change reasons can save a resume position; every reason still ends in
        // updateStatus.
        if (changeReason == 1
            || changeReason == 2
            || changeReason == 4) {

            int currentPosition = getPosition();
            IAudioPlayer.AudioPlayerState audioPlayerState = getAudioPlayer().getState();
            // The position is saved only when the player is paused on this page's track, the UI is
            // not paused, and the position is above 0. For example, a pause at 42000 ms stores
            // this sourceId and 42000 in the UI context for onResume.
            if (audioPlayerState != IAudioPlayer.AudioPlayerState.PAUSED) {
                //ignore
            } else if (!isNowPlaying()) {
                //previous_not_playing
            } else if (parent.isUIPaused()) {
                //UIPaused
            } else if (currentPosition <= 0) {
                //return to zero from background
            } else {
                aspLog("onDeviceStateChanged: saving position for onResume: " + sourceId + ", pos: " + currentPosition);
                ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId = sourceId;
                ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition = currentPosition;
            }
        }

        updateStatus();
    }

    /**
     * Caches the player on first use; every later call returns the same instance.
     */
    private IAudioPlayer getAudioPlayer() {
        if (audioplayer == null) {
            audioplayer = ServiceLocator.get(AudioPlayer.class);
        }
        return audioplayer;
    }

    /**
     * True when the player's now-playing id equals either this row's _id or its dup_id, so a copy
     * of the same content on another device counts as this page's track.
     */
    private boolean isNowPlaying() {
        return getAudioPlayer().getNowPlayingId() == sourceId ||
               getAudioPlayer().getNowPlayingId() == dupId;
    }

    private void play(final int offset) {
        play(offset, false);
    }

    /**
     * Starts this page's track at offset milliseconds. Nothing happens without an activity. If the
     * device is missing or offline, a connection dialog is shown and current playback is closed
     * when a remote device id is set, or paused otherwise. With a remote device id, the playlist
     * is rebuilt from the content cursor before starting; in mode 1 the notification mini player
     * is told the full-screen state afterwards.
     */
    private void play(final int offset, boolean displayDialogIfFirstContentIsUnavailable) {
        FragmentActivity topview = getActivity();
        if(topview != null){
            IAudioPlayer audioplayer = getAudioPlayer();
            IDevice device = dataModel.getDeviceById(mDeviceId);
            if (device == null || !device.isPresence()) {
                DialogUtils.showDialog(getActivity(), R.string.home_noti_check_connection);
                if (audioplayer != null && audioplayer.isPlaying()) {
                    if (parent != null && StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
                        audioplayer.close();
                    } else {
                        audioplayer.pause();
                    }
                }
            } else {
                if (parent != null && StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
                    /** 미니플레이어에서 시작되었거나, 처음 목록에서 플레이어로 이동시 리스트를 초기화 한다. */
                    boolean isPlaylist = mPlayerMode == 1;
                    getAudioPlayer().makePlayList(parent.getContentAdapter(), isPlaylist);
                } else if (getAudioPlayer() != null) {
                    getAudioPlayer().updateSelfOwnership();
                }

                // Playback starts when no dialog was asked for, or when
                // tryToShowUnavailableContentDialog did not show one; once shown, the dialog
                // handler decides what happens next.
                if (!displayDialogIfFirstContentIsUnavailable || !tryToShowUnavailableContentDialog(offset)) {
                    startAudioPlayer(offset);
                }
                /** 플레이리스트를 재생 하는 경우 플레이어를 on 한다. */
                if (mPlayerMode == 1) {
                    ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(false, parent.getRemoteDeviceId(), mPlayerMode);
                }
            }
        }
    }

    /**
     * Returns true only when a do-not-show-again dialog is shown for this song. It returns false
     * if the song or its device is unknown, the content is on the local device, or the device is
     * present. With the local network off it shows the no-network message; otherwise it names the
     * disconnected device.
     */
    private boolean tryToShowUnavailableContentDialog(int offset) {
        final IAudioPlayer.Content content = getAudioPlayer().getSong(sourceId);
        if (content == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) { Log.e(TAG, "::tryToShowUnavailableContentDialog: Could not find song with id: " + sourceId); }
            return false;
        }

        final IDevice localDevice = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice();
        if (content.deviceId == localDevice.getId()) {
            return false;
        }

        final IDevice contentDevice = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDeviceById(content.deviceId);
        final String message;
        final String dialogPrefKey;

        if (localDevice.getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
            message = getResources().getString(R.string.recent_view_music_player_no_network);
            dialogPrefKey = SKIP_LOCAL_DEVICE_NOT_CONNECTED_DIALOG_PREFERENCES_KEY;
        } else if (contentDevice == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) { Log.e(TAG, "::tryToShowUnavailableContentDialog: Could not find device with id: " + content.deviceId); }
            return false;
        } else if (contentDevice.isPresence()) {
            return false;
        } else {
            final String unavailableContentDeviceName = contentDevice.getDisplayName();
            message = getResources().getString(R.string.remote_music_device_not_connected, unavailableContentDeviceName);
            dialogPrefKey = SKIP_REMOTE_DEVICE_NOT_CONNECTED_DIALOG_PREFERENCES_KEY;
        }
        // The parent's return value is passed through, so it alone decides whether the caller
        // skips startAudioPlayer.
        return parent.showDoNotShowAgainDialog(new ContentUnavailableDialogHandler(), dialogPrefKey,
                                              R.string.common_popup_notification, message,
                                              "MusicPlayerTrackFailed", R.string.common_popup_confirm);
    }


    /**
     * A positive click skips to the next song from this one. Any dismissal without a positive
     * click finishes the activity, which includes a negative click.
     */
    private class ContentUnavailableDialogHandler implements DoNotShowAgainDialog.DoNotShowAgainDialogListener {
        boolean positiveButtonClicked = false;

        @Override
        public void onDoNotShowAgainDialogPositiveClick(final DialogInterface dialog, final int whichButton, boolean isDoNotShowChecked) {
            final IAudioPlayer player = audioplayer;
            player.setPlaylistIndexFromSourceId(sourceId);
            // The playlist index is set to this song first so playNext moves past the unavailable
            // track and not past whatever was current.
            player.playNext(true);
            positiveButtonClicked = true;
        }

        @Override
        public void onDoNotShowAgainDialogNegativeClick(final DialogInterface dialog, final int whichButton) { }

        @Override
        public void onDoNotShowAgainDialogDismiss(final DialogInterface dialog) {
            FragmentActivity myActivity = getActivity();
            if (!positiveButtonClicked && myActivity != null) {
                myActivity.finish();
            }
        }
    }

    /**
     * In mode 1 the playlist is rebuilt from the content cursor, and any online copy found by
     * initContent is re-applied, since rebuilding would otherwise point back at the offline row.
     */
    private void startAudioPlayer(final int offset) {
        Log.d(TAG, "startAudioPlayer: " + sourceId + ", offset: " + offset + ", title: " + mTitle);

        if (mPlayerMode == 1) {
            getAudioPlayer().makePlayList(parent.getContentAdapter(), true);
            if (searchedOnlineDevice == true)
                getAudioPlayer().setSongByIndex(mCurrentIndex, sourceId, mDeviceId, mFullUri);
        }

        //loading은 별도 rcp request없이 mirrordevice에만 pause를 수행한다.
        if (mIsRemote || StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
            pause();
            showLoading();
        }

        // The callback hides the loading view and refreshes status whether or not the start
        // succeeded. It pauses again if the low-battery popup appeared meanwhile, and it logs
        // analytics in both cases.
        getAudioPlayer().play(sourceId, offset, new IAudioPlayer.OnPlaybackStartedListener() {
            @Override
            public void onPlaybackStarted(final IAudioPlayer player, final boolean success) {
                Log.d(TAG, "Playback started - success = " + success);
                if (success) {
                    if (parent.isLowBatteryPopupRunning()) {
                        pause();
                    }
                }
                hideLoading();
                updateStatus();

                /** full player로 재생되는 파일을 플레이어로 등록한다. */
                if (mPlayerMode == 1) {
                    ServiceLocator.get(NotificationMiniPlayer.class).showPlayer();
                }
                logAnalyticsDataForPlayMusic();
            }
        });
    }

    @Override
    public IDLNADevice.DeviceType getDLNADeviceType() {
        return IDLNADevice.DeviceType.DEVICE_AVPLAYER;
    }

    /**
     * Works out the current position and length for the seek bar. Defaults are -1 for the position
     * and mDuration, or -1 when that is 0. For this page's track: IDLE with a remote device id
     * gives position 0; PAUSED or STARTED take the player's duration and, once position updates
     * have arrived, its current position; SEEK_PENDING forces both to -1.
     */
    private void updateSeekBar() {
        int duration = mDuration == 0 ? -1 : mDuration;
        int current = -1;
        if (isNowPlaying()) {
            IAudioPlayer audioPlayer = getAudioPlayer();
            if (audioPlayer == null) return;
            IAudioPlayer.AudioPlayerState audioPlayerState = audioPlayer.getState();
            switch (audioPlayerState) {
            case IDLE:
                if (StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
                    current = 0;
                }
                break;
            case PAUSED:
            case STARTED:
                duration = getAudioPlayer().getDuration();
                if (getAudioPlayer().hasReceivedPositionUpdates()) {
                    current = getAudioPlayer().getCurrentPosition();
                }
                break;
            case SEEK_PENDING:
                duration = -1;
                current = -1;
                break;
            }
        }
        updateSeekBar(current, 0, duration);
    }

    protected void setPlayButtonState(final boolean play) {
        if (parent == null) {
            aspLog("Trying to initialize without parent");
            return;
        }

        setPlayButton(play);
    }

    @Override
    public void handlePlayButton() {
        if (!PlayerUtils.tryActivePhoneCallToast(parent, true)) {
            IAudioPlayer player = getAudioPlayer();
            final boolean audioPlayerSongMatchesThisFragmentsSong = isNowPlaying();

            if ((player.isPlaying() || player.isPreparing() || player.isBuffering()) && audioPlayerSongMatchesThisFragmentsSong) {
                player.pause();
            } else if (player.isPaused() && audioPlayerSongMatchesThisFragmentsSong) {
                audioplayer.setIsNotiPaused(false);
                getAudioPlayer().resume();
            } else {
                audioplayer.setIsNotiPaused(false);
                play(parent != null ? parent.getSeekBarProgress() : 0);
            }
        }

        updateStatus();
    }

    @Override
    public void handleFastForward(final RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
        super.handleFastForward(holdType, repeatCount);
        handleScrub(true, holdType, repeatCount);
    }

    @Override
    public void handleNextTrack() {
        super.handleNextTrack();
        // If the parent cannot select another page, the player is restarted from 0 instead;
        // whether it wraps depends on REPEAT_ALL.
        final boolean shouldSelectNextTrack = !parent.selectNextPage(getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL,
                                                                    PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED);
        if (shouldSelectNextTrack) {
            getAudioPlayer().startAtOffset(0);
        }
    }

    @Override
    public void handleRewind(final RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
        super.handleRewind(holdType, repeatCount);
            handleScrub(false, holdType, repeatCount);
    }

    @Override
    public void handlePrevTrack() {
        super.handlePrevTrack();
        if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "handlePrevTrack"); }

        IAudioPlayer player = getAudioPlayer();
        int current = -1;
        if (isNowPlaying()) {
            IAudioPlayer.AudioPlayerState audioPlayerState = player.getState();
            switch (audioPlayerState) {
            case IDLE:
                if (StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
                    current = 0;
                }
                break;
            case PAUSED:
            case STARTED:
                if (player.hasReceivedPositionUpdates()) {
                    current = player.getCurrentPosition();
                }
                break;
            case SEEK_PENDING:
                break;
            }
        }

        final boolean tryToSelectPreviousPage = (current < IAudioPlayer.REWIND_TO_BEGINNING_GAP_MS);
        final boolean shouldDoRewind = !tryToSelectPreviousPage || !parent.selectPrevPage(getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL,
                                                                                          PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED);
        if (shouldDoRewind) {
            player.startAtOffset(0);
        }

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "handlePrevTrack: isDlnaPlayer: " +
                ", result: " + (shouldDoRewind
                ? "Rewound to beginning of track" : "Selected previous track"));
        }
    }

    /**
     * Moves the player by one step per hold event and ignores the END event. A negative target is
     * clamped to 0. For example, rewinding from 1000 ms with repeat count 0 gives -1000, which
     * becomes 0.
     */
    private void handleScrub(final boolean forward, final RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {

        if (holdType == RepeatingOnTouchListener.HoldEventType.END) {
            if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "::handleScrub: " + holdType.name()); }
        } else {
            IAudioPlayer audioPlayer = getAudioPlayer();
            int newPosition = getFastForwardRewindPosition(forward, repeatCount);
            int duration = audioPlayer.getDuration();

            if (newPosition < 0) {
                if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "::handleScrub: Scrubbing to beginning of track"); }
                newPosition = 0;
            } else if (newPosition >= duration) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.i(TAG, "::handleScrub:" + "getRepeatMode: " + getRepeatMode());
                    Log.i(TAG, "::getAudioPlayer().getCurrentPosition(): " + getAudioPlayer().getCurrentPosition());
                }
                switch (getRepeatMode()) {
                case REPEAT_NONE:
                    if (audioPlayer.getNextSong(false) != null || audioPlayer.isPaused()) {
                        newPosition = duration - 1;
                    } else {
                        if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "::handleScrub: pausing at start of track"); }
                        newPosition = 0;
                    }
                    break;
                default:
                    if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "::handleScrub: pausing at end of track"); }
                    newPosition = duration - 1;
                }
                audioPlayer.pause();
            } else if (audioPlayer.getNextSong(false) == null && audioPlayer.isPaused()) {
                if (getAudioPlayer().getCurrentPosition() == 0) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "::handleScrub: audioPlayer already paused. action ignored!!"); }
                    return;
                }
            }

            if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(TAG, "::handleScrub: scrubbing to " + newPosition); }

            getAudioPlayer().startAtOffset(newPosition);

            updateStatus();
        }
    }

    @Override
    public void handleSeekBarChange(final int seekPosition) {
        if (LOG_LEVEL.value() <= Log.DEBUG) { Log.d(getLoggingTag(), " handleSeekBarChange: seekPosition: " + seekPosition); }
        // Seek-bar drags are ignored unless this page's track is the one playing.
        if (isNowPlaying()) {
            // Adjust the position if it goes to the end of the track.
            int progress = seekPosition;
            if (progress == getAudioPlayer().getDuration()) {
                // A drop exactly at the duration is pulled back 300 ms, so a 200000 ms track seeks
                // to 199700 and not to its very end.
                progress -= 300;
            }
            getAudioPlayer().startAtOffset(progress);
        }
    }


    @Override
    public void handleVideoZoomButton() {
    }

    @Override
    public void handleVideoAppInAppButton() {
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean canHideControls() {
        return  false;
    }

    /**
     * Clamps the repeat count to the table's bounds before indexing. For example, -3 gives 2000, 2
     * gives 4000, and 9 is capped at index 4, giving 16000.
     */
    private int getFastForwardRewindOffsetMillis(int repeatCount) {
        if (repeatCount < 0) {
            repeatCount = 0;
        } else if (repeatCount >= FASTFORWARD_REWIND_SPEEDS.length) {
            repeatCount = FASTFORWARD_REWIND_SPEEDS.length - 1;
        }
        return FASTFORWARD_REWIND_SPEEDS[repeatCount];
    }

    /**
     * Adds or subtracts one step from the player's current position without clamping; handleScrub
     * does the clamping. For example, 10000 ms with a rewind at repeat count 1 gives 7000.
     */
    private int getFastForwardRewindPosition(final boolean forward, final int repeatCount) {
        int offsetMillis = getFastForwardRewindOffsetMillis(repeatCount);
        int currentPosition = getAudioPlayer().getCurrentPosition();
        final int newPosition = currentPosition + (forward ? offsetMillis : -offsetMillis);

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::getFastForwardRewindPosition: currentPosition=" + currentPosition + " newPosition=" + newPosition + " offset=" + offsetMillis);
        }

        return newPosition;
    }


    @Override
    protected String getLoggingTag() {
        return TAG;
    }


    private final BroadcastReceiver mAutoPauseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    @Override
    public void stopPlayingFilesToBeDeleted(IDevice device, String mediaId) {
        super.stopPlayingFilesToBeDeleted(device, mediaId);

        ArrayList<String> deleteList = new ArrayList<String>(1);
        deleteList.add(mediaId);

        AudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
        audioplayer.onSongsDeleted(deleteList);
    }

    @Override
    public boolean isDlnaMuted() {
        return false;
    }

    @Override
    public void setDlnaMuted(final boolean muted) {
        final int orientation = getResources().getConfiguration().orientation;
        boolean isLandSpecialFeatureMode = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isTablet && isLandSpecialFeatureMode) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
        }
    }

    @Override
    public boolean shouldHandleHeadsetChange() {
        return true;
    }

    @Override
    protected void setVolumeBarMax() {
        // The volume bar's upper bound comes from the music stream's maximum volume.
        parent.setVolumeBarMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Refreshes the seek bar every second while this page is selected, unless the user is holding
     * the bar. It keeps running for as long as the page stays selected.
     */
    private final Runnable mSeekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (isNowPlaying() && !parent.isSeekbarPressed()) {
                updateSeekBar();
            }
            if (isPageSelected()) {
                // Poll more often near the start and the end of the track.
                if (getAudioPlayer() != null && (getAudioPlayer().getCurrentPosition() > (getAudioPlayer().getDuration() - 3000) || getAudioPlayer().getCurrentPosition() < 2000)) {
                    mHandler.postDelayed(this, 500);
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onShufflePressed() {
        // After the player changes shuffle or repeat, the parent refreshes its hover text so the
        // tooltip matches the new mode.
        getAudioPlayer().onShufflePressed();
        parent.updateHoverText();
    }

    @Override
    public boolean isShuffleOn() {
        return IAudioPlayer.isShuffleOn();
    }

    @Override
    public void onRepeatPressed() {
        getAudioPlayer().onRepeatPressed();
        parent.updateHoverText();
    }

    @Override
    public IAudioPlayer.RepeatMode getRepeatMode() {
        return IAudioPlayer.getRepeatMode();
    }

    @Override
    public int getPosition() {
        // Reads the field directly, so it returns 0 until getAudioPlayer has created the player.
        return audioplayer != null ? audioplayer.getCurrentPosition() : 0;
    }

    @Override
    public void resume() {
        if (audioplayer != null && audioplayer.isPaused()) {
            audioplayer.resume();
        }
    }

    @Override
    public boolean isPlaying() {
        // True only when the player is playing and its current track is this page's; the other
        // state queries do not check the track.
        return audioplayer != null && audioplayer.isPlaying() && isNowPlaying();
    }

    @Override
    public boolean isPaused() {
        return (audioplayer != null) ? audioplayer.isPaused() : false;
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Despite its name it only pauses the player and hides the loading view; the player itself is
     * not released, and close does the same.
     */
    @Override
    public void stop() {
        IAudioPlayer thePlayer = getAudioPlayer();
        if(thePlayer != null){
            if(parent != null){
                hideLoading();
            }
            Log.d(TAG, "stop: Pausing local audio player.");
            thePlayer.pause();
        }else{
            Log.d(TAG, "stop: No audio player found!");
        }
    }

    @Override
    public void pause() {
        // Pauses only while playing, through the cached field, so before getAudioPlayer has run it
        // does nothing.
        if (audioplayer != null && audioplayer.isPlaying()) {
            audioplayer.pause();
        }
    }

    /**
     * Logs one item for the transport type and then one for the physical type. WEB_STORAGE returns
     * right after its item, so it never gets the second one. For example, an SLINK device that is
     * a PC logs two items, and the local device logs only the current-device item.
     */
    private void logAnalyticsDataForPlayMusic() {
        AnalyticsLogger.AnalyticsCategory category = AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS;
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::logAnalyticsDataForPlayMusic() : category:" + category);
        }
        if( getDevice() != null ){
            switch (getDevice().getDeviceTransportType()) {

                case LOCAL:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.PLAY_MUSIC_CURRENT_DEVICE);
                    break;

                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.PLAY_MUSIC_STORAGE);
                    return;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.PLAY_MUSIC_DEVICES_NOT_CURRENT_DEVICE);
                    break;
                default:
                    break;
            }

            if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.PLAY_MUSIC_PC);
            } else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.PLAY_MUSIC_NOT_CURRENT_NOT_PC);
            }
        }
    }

    /**
     * Logs analytics data about the device when the player is changed.
     */
    void logAnalyticsDataForChangePlayer(){
        aspLog("::logAnalyticsDataForChangePlayer() : device: " + getDevice());
        if( getDevice() != null ){
            switch (getDevice().getDeviceTransportType()) {

                case LOCAL:
                    AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_MUSIC_CURRENT_DEVICE);
                    break;

                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_MUSIC_STORAGE);
                    return;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_MUSIC_DEVICES_NOT_CURRENT_DEVICE);
                    break;
                default:
                    break;
            }

            if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_MUSIC_PC);
            } else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_MUSIC_NOT_CURRENT_DEVICE_NOT_PC);
            }
        }

    }

    /**
     * Delayed start posted by onPageSelected: it shows the start offset on the seek bar with an
     * unknown duration, then runs the same play path as an immediate start.
     */
    private class StartAtOffsetRunner implements Runnable {
        private final int offset;
        private final boolean displayDialogIfFirstContentIsUnavailable;

        public StartAtOffsetRunner(final boolean displayDialogIfFirstContentIsUnavailable, final int offset) {
            this.offset = offset;
            this.displayDialogIfFirstContentIsUnavailable = displayDialogIfFirstContentIsUnavailable;
        }

        @Override
        public void run() {
            Log.d(TAG, "StartAtOffsetRunner::run: starting at offset:" + offset);
            updateSeekBar(offset, 0, -1);
            play(offset, displayDialogIfFirstContentIsUnavailable);
        }
    }
}
