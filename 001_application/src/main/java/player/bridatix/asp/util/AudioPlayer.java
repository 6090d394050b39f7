/*
 * Plays one track at a time on a single Android MediaPlayer, driving the player state kept by the
 * base class and announcing every visible change by a local broadcast. Content is loaded
 * synchronously for local URIs, asynchronously for stream URLs, or taken over from a prefetcher
 * that prepared it ahead of time. Every state change goes through setState(state, reason), which
 * also updates the playback-complete flag, the keepalive timestamp, the call-state listener and
 * the wake lock. Audio focus, call state and noisy-audio broadcasts feed back into pause and start
 * with small reason codes, so that only a pause with a matching reason is undone later.
 */
package player.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import player.bridatix.asp.ui.MediaButtonReceiver;
import player.bridatix.asp.ui.NotificationMiniPlayer;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.IPCAudioPlayer;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.IAudioPlayer.AudioPlayerState;
import uicommon.com.bridatix.asp.util.IAudioPlayer.Content;
import uicommon.com.bridatix.asp.util.IAudioPlayer.OnInitCompleteListener;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.NetworkUtil;

/**
 * Also serves as its own audio focus listener: requestAudioFocus registers this object and
 * abandonAudioFocus removes it again.
 */
public class AudioPlayer extends IPCAudioPlayer implements OnAudioFocusChangeListener {

    /**
     * Every log call is gated on this level, either through canLog or by comparing value() with a
     * Log priority.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;
    private static final String TAG = "mfl_AudioPlayer";

    /**
     * Equals Integer.MIN_VALUE and is passed as the 'extra' code that selects the unsupported-file
     * message in DEFAULT_ERROR_LISTENER, both from a failed synchronous load and for remote songs
     * whose MIME type is null or listed there.
     */
    private static final int MEDIA_ERROR_UNSUPPORTED_MEDIA = -2147483648;
    /**
     * Both error listeners ignore any negative 'what' except this one, and this one only when
     * NetworkUtil reports no data network.
     */
    private static final int NO_CONTENT_SIZE_OR_NETWORK_DISCONNECTED = -38;

    /**
     * A no-op listener is installed so that no listener left over from an earlier configuration
     * stays attached.
     */
    private static final OnBufferingUpdateListener DEFAULT_BUFFERING_LISTENER = new OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        }
    };
    /**
     * Replaced only through setMediaPlayer, on every reset and when a prefetched player is
     * adopted; the old instance is reset and released at that point.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Holds players prepared ahead of time; tryInitWithPrefetchedSong takes a player out of it for
     * the requested content.
     */
    private final MediaPlayerPreparer mPrefetcher = new MediaPlayerPreparer();
    /**
     * A pause requested while PREPARING; finishPrepareAsync applies and clears it, and
     * initMediaPlayer drops it whenever the player is replaced.
     */
    private PendingPause mPausePending = null;
    /**
     * Listener of the seek in flight. Setting this to null or to a newer listener cancels a seek,
     * because onSeekComplete returns early when it is no longer this field's value.
     */
    private MyOnSeekCompleteListener mPendingSeek;

    /**
     * Built in the constructor from the application's package name and MediaButtonReceiver's
     * canonical name.
     */
    private ComponentName mMediaButtonComponent = null;

    private BroadcastReceiver mAudioHeadsetPlugBroadcast;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Set to true only by finishSong when it falls back to a state. Cleared by reset and by any
     * setState call that actually changes the state.
     */
    private boolean isPlaybackComplete = false;
    /**
     * Non-null only while held; getWakeLock creates a new lock only when this is null.
     */
    private WakeLock mWakeLock = null;

    /**
     * elapsedRealtime() of the last state change into or out of a keepalive state; see
     * shouldKeepAliveRemotesForState.
     */
    private long lastKeepAliveStateTime;
    /**
     * 10 minutes, i.e. 600000 ms.
     */
    private static final long REMOTE_KEEPALIVE_TIMEOUT = TimeUnit.MINUTES.toMillis(10L);

    /**
     * The previous state is read before reset() so the keepalive stamp can reflect the state
     * before the reset. reset() creates the first MediaPlayer; nothing is released because
     * mMediaPlayer is still null. Field initializers such as mAudioManager have already run at
     * this point, so reset's unregisterMediaButtonReceiver call works.
     */
    public AudioPlayer(Context context) {
        super(context);
        String packageName = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getPackageName();
        String mbrName = MediaButtonReceiver.class.getCanonicalName();
        mMediaButtonComponent = new ComponentName(packageName, mbrName);
        final IAudioPlayer.AudioPlayerState prevState = getState();
        reset();
        setupHeadsetListener();
        updateLastKeepAliveRemotesTime(prevState);

        // Assigned last; the phone listener helpers check this field for null, so a state change
        // made before this line does nothing with it.
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected synchronized void setState(AudioPlayerState state) {
        // External callers get reason 0.
        setState(state, 0);
    }

    /**
     * prevState is captured before super.setState so that updatePlaybackComplete and the keepalive
     * stamp can compare the old state with the new one. The call listener stays registered while
     * STARTED, or while PAUSED with reason 1, so the end of a call can restart playback. The wake
     * lock is held only in STARTED.
     */
    private void setState(final AudioPlayerState state, int stateChangeReason) {
        final IAudioPlayer.AudioPlayerState prevState = getState();
        super.setState(state);
        updatePlaybackComplete(prevState, state);
        setStateChangeReason(stateChangeReason);
        updateLastKeepAliveRemotesTime(prevState);

        // reason 1: paused because of a phone call
        if ((state == AudioPlayerState.STARTED)
                || (state == AudioPlayerState.PAUSED && getStateChangeReason() == 1)
                ) {
            setupPhoneStateListener();
        } else {
            teardownPhoneStateListener();
        }

        if (IAudioPlayer.AudioPlayerState.STARTED == state) {
            getWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    /**
     * Creates and acquires a partial wake lock only when none exists, so repeated transitions into
     * STARTED reuse one lock.
     */
    private synchronized void getWakeLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null && mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
            Log.d(TAG, "Audio Player wakelock acquired.");
        }

    }

    /**
     * The lock is released and dropped only while it is held. A lock that exists but is not held
     * keeps its reference, so getWakeLock will not create a new one.
     */
    private synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            Log.d(TAG, "Audio Player wakelock released.");
            mWakeLock = null;
        }
    }

    private final TelephonyManager mTelephonyManager;

    private void setupPhoneStateListener() {
        if (mTelephonyManager != null && mPhoneStateListener == null) {
            // Created at most once; teardownPhoneStateListener nulls the field so that a later
            // STARTED state registers a fresh listener.
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (AudioPlayer.LOG_LEVEL.canLog(Log.VERBOSE)) {
                        aspLog("onCallStateChanged: call state: " + state + ", audio state: " + getStateName(getState()));
                    }

                    // An idle call state restarts playback only when the player is STARTED or was
                    // paused with reason 1, as checked in startIfStartedOrPausedForReason. Any
                    // other call state pauses.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (isPaused()) {
                            if (LOG_LEVEL.canLog(Log.DEBUG)) {
                                aspLog("CALL is ended, and music previous state is paused so it will play music");
                            }
                            startIfStartedOrPausedForReason(1);
                        }
                    } else {
                        // pause(1) takes effect only in STARTED; the PAUSED state with reason 1
                        // keeps this listener registered through setState.
                        pause(1);
                    }

                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void teardownPhoneStateListener() {
        if (mTelephonyManager != null && mPhoneStateListener != null) {
            // Unregistering is done by listening with LISTEN_NONE on the same listener object.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    private void aspLog(String message) {
        Log.d(TAG, message);
    }

    private void setupHeadsetListener() {
        // Registered once in the constructor and unregistered in release(). On
        // ACTION_AUDIO_BECOMING_NOISY it pauses with reason 3, but only when the MediaPlayer is
        // actually playing.
        mAudioHeadsetPlugBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioPlayer.LOG_LEVEL.canLog(Log.VERBOSE)) {
                    aspLog("onReceive: " + intent.getAction() + ", audio state: " + getStateName(getState()));
                }
                if (mMediaPlayer.isPlaying()) {
                    pause(3);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mContext.registerReceiver(mAudioHeadsetPlugBroadcast, filter);
    }

    /**
     * Synchronous load used for local content. It refuses in END. Otherwise reset() first gives a
     * fresh MediaPlayer, so a null uri still leaves the player reset and returns false. It returns
     * true only after prepare() succeeds and the state is PREPARED.
     */
    private boolean loadFile(final Uri uri, final Context context) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::loadFile: => uri:" + uri);
        }
        boolean loaded = false;

        AudioPlayerState currentState = getState();
        if (AudioPlayerState.END == currentState) {
            Log.w(TAG, "::loadFile: called in invalid state: " + getStateName(getState()));
            return loaded;
        }
        reset();

        if (uri != null) {
            try {
                mMediaPlayer.setDataSource(context, uri);
                mMediaPlayer.prepare();

                setState(AudioPlayerState.PREPARED);

                loaded = true;
            } catch (final Exception e) {
                if (LOG_LEVEL.value() <= Log.WARN)
                    Log.w(TAG, "::loadFile: => exception occured while setting data source and preparing", e);
                // A failure is reported with MEDIA_ERROR_UNKNOWN and the unsupported-media extra,
                // so the error dialog shows the unsupported-file message when it is shown at all.
                // The player is then reset again and the state is broadcast.
                DEFAULT_ERROR_LISTENER.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED_MEDIA);
                reset();

                broadcastStateChanged();

            }
        }

        return loaded;

    }

    /**
     * Asynchronous load for stream URLs. A true result means only that prepareAsync was issued;
     * success or failure arrives later through the listeners, which also call
     * onInitCompleteListener. A false result means an exception was thrown: the player is reset,
     * nothing is broadcast, and the caller must notify the listener itself.
     */
    private boolean loadFile(final String streamUrl, final boolean skipOnFailure,
            final OnInitCompleteListener onInitCompleteListener) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::loadFile: => streamUrl:" + streamUrl);
        }
        boolean loaded = false;

        AudioPlayerState currentState = getState();
        if (AudioPlayerState.END == currentState) {
            Log.w(TAG, "::loadFile: called in invalid state: " + getStateName(getState()));
            return loaded;
        }
        reset();

        try {
            mMediaPlayer.setDataSource(streamUrl);

            // The prepare listeners are attached before prepareAsync so that no completion or
            // error callback can arrive without them.
            setMediaPlayerPrepareAsyncListeners(skipOnFailure, onInitCompleteListener);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                aspLog("::loadFile: Prepping file asynchronously");
            }

            mMediaPlayer.prepareAsync();
            setState(AudioPlayerState.PREPARING);

            loaded = true;
        } catch (final Exception e) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::loadFile: => exception occured while setting data source and preparing", e);
            }

            reset();
        }
        return loaded;
    }

    @Override
    public void pause() {
        pause(0);
    }

    /**
     * Only STARTED actually pauses the player. PAUSED and SEEK_PENDING reach the broadcast without
     * changing state, and a seek with no listener still broadcasts. IDLE, STOPPED and END return
     * silently.
     */
    private void pause(int reason) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("pause()");
        }

        switch (getState()) {
        case STARTED:
            mMediaPlayer.pause();
            setState(AudioPlayerState.PAUSED, reason);
            break;

        case PAUSED:
            // no-op;
            break;
        case SEEK_PENDING:
            if (mPendingSeek != null) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::pause: seek still pending. Requesting pause in onSeekComplete");
                }
                // only go to paused if the current state is pending seek - it
                // is possible that onSeekComplete() was called before pause()
                // and that we "skipped" the pending state
                if (mPendingSeek.pendingPause == null) {
                    // The first reason recorded wins. onSeekComplete applies it with that reason
                    // instead of starting playback.
                    mPendingSeek.pendingPause = new PendingPause(reason);
                }
                break;

            } else {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::pause: State is SEEK_PENDING, but mPendingSeek is null");
                }

                // still send the broadcast, since the state won't be changing
                break;
            }
        case IDLE:
        case STOPPED:
        case END:
            // end is not valid state to pause, no operation necessary
            return;
        // The pending pause is recorded, applied with its first reason by finishPrepareAsync, and
        // execution then falls through to the default branch, which logs and returns without a
        // broadcast.
        case PREPARING:
            if (mPausePending == null) {
                mPausePending = new PendingPause(reason);
            }
        default:
            Log.w(TAG, "::pause: => called in invalid state: " + getStateName(getState()));
            return;
        }

        broadcastStateChanged();
    }

    @Override
    public void resume() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::resume: currentState:" + getState().name());
        }

        // Only PAUSED is resumed; every other state is ignored without logging.
        AudioPlayerState audioPlayerState = getState();
        if (audioPlayerState.equals(AudioPlayerState.PAUSED)) {
            start();
        }
    }

    @Override
    public void stop() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::stop:");
        }
        AudioPlayerState currentState = getState();
        // SEEK_PENDING drops the pending seek so its onSeekComplete exits early, then falls
        // through to stop the player like the other playable states. STOPPED calls stop() again
        // and rebroadcasts.
        switch (currentState) {
        case SEEK_PENDING:
            mPendingSeek = null;
        case STARTED:
        case PAUSED:
        case PREPARED:
        case STOPPED:
            mMediaPlayer.stop();

            setState(AudioPlayerState.STOPPED);
            broadcastStateChanged();
            break;
        case IDLE:
        case END:
            break;
        default:
            Log.w(TAG, "::stop: => called in invalid state: " + getStateName(getState()));
        }
    }

    @Override
    public void start() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::start: state: " + getStateName(getState()));
        }

        final AudioPlayerState previousState = getState();

        switch (getState()) {
        case PREPARED:
        case STARTED:
            // If startInner fails here, the state stays PREPARED or STARTED, unless startInner
            // itself set PAUSED because the notification is paused.
            if (startInner()) {
                setState(AudioPlayerState.STARTED);
            }
            break;

        case PAUSED:
            if (startInner()) {
                setState(AudioPlayerState.STARTED);
            } else {
                // audio focus request was not granted - go to paused,
                // so we can restart when we get the focus.
                setState(AudioPlayerState.PAUSED, 4);
            }
            break;

        // Any pause requested for the pending seek is dropped, so its completion callback starts
        // playback.
        case SEEK_PENDING:
            // user reset - seek is pending, but it will start regardless.
            if (mPendingSeek != null) {
                mPendingSeek.pendingPause = null;
            }
            break;

        case STOPPED:
        case IDLE:
        case END:
            // cannot start in these states - no operation necessary.
            break;

        default:
            Log.w(TAG, "::start: => called in invalid state: " + getStateName(getState()));
            break;
        }

        // A broadcast goes out only on entry into STARTED: PAUSED to STARTED broadcasts, while
        // STARTED to STARTED does not.
        if (previousState != AudioPlayerState.STARTED && getState() == AudioPlayerState.STARTED) {
            broadcastStateChanged();
        }
    }

    /**
     * Returns true only when the MediaPlayer was started. While the notification is paused, no
     * focus is requested; the state is set to PAUSED and false is returned. Otherwise
     * requestAudioFocus decides, and it reports true without asking when playback is already
     * running.
     */
    private boolean startInner() {
        final boolean notPaused = !getIsNotiPaused();
        final boolean result;
        if (notPaused) {
            result = requestAudioFocus();
            if (result) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::startInner AudioFocus granted. Starting MediaPlayer");
                }
                mMediaPlayer.start();
            } else {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::startInner AudioFocus granted. Not starting MediaPlayer");
                }
            }
        } else {
            // paused notification - no focus request.
            setState(AudioPlayerState.PAUSED);
            result = false;
        }
        return result;
    }

    /**
     * Sends a snapshot of the current state, playlist index and change reason, tagged with remote
     * id "LOCAL", through the LocalBroadcastManager from ServiceLocator.
     */
    private void broadcastStateChanged() {
        final Intent intent = new Intent("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
        intent.putExtra("com.bridatix.asp.util.IAudioPlayer.remoteId", "LOCAL");
        intent.putExtra("com.bridatix.asp.util.IAudioPlayer.playerStateKey", getState());
        intent.putExtra("com.bridatix.asp.util.IAudioPlayer.playlistIndexKey", mCurrentIndex);
        intent.putExtra("com.bridatix.asp.util.IAudioPlayer.CHANGED_REASON", getStateChangeReason());
        ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
    }

    /**
     * The request is dropped whenever the phone call state is not idle. The switch decides what
     * happens once the seek completes: from PAUSED, pause again with the same reason; from
     * SEEK_PENDING, inherit the cancelled seek's pending pause; from PREPARED or STARTED, play.
     * Other states log and return.
     */
    @Override
    public void startAtOffset(final int offset) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::startAtOffset: => offset:" + offset + ", mState: " + getState().name());
        }

        PendingPause shouldPauseOnComplete = null;

        final TelephonyManager tman = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tman != null && tman.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.w(TAG, "::startAtOffset: telephone manager reports that phone is not idle, ignoring audio start request");
            return;
        }

        switch (getState()) {
        case PREPARED:
        case STARTED:
            // no operation necessary
            break;

        case PAUSED:
            // For example, PAUSED with reason 1 seeks and then returns to PAUSED with reason 1, so
            // the call listener stays active.
            shouldPauseOnComplete = new PendingPause(getStateChangeReason());
            break;
        case SEEK_PENDING:
            // we're canceling a seek
            if (mPendingSeek != null) {
                shouldPauseOnComplete = mPendingSeek.pendingPause;
            }
            mPendingSeek = null;
            break;

        default:
            Log.w(TAG, "::startAtOffset: => called in invalid state: " + getStateName(getState()));
            return;
        }

        Log.d(TAG, "startAtOffset: offset > 0. Seeking to offset. shouldPauseOnComplete=" + shouldPauseOnComplete);
        mPendingSeek = new MyOnSeekCompleteListener(shouldPauseOnComplete) {
            @Override
            public void onSeekComplete(final MediaPlayer mp) {
                Log.d(TAG, "onSeekComplete: mState: " + getState().name());

                // A stop, reset or newer seek has replaced mPendingSeek, so this callback has been
                // superseded.
                if (mPendingSeek != this) {
                    // we lost a race; seek is no longer pending.
                    return;
                }

                mPendingSeek = null;
                // now we're clear to use the seek
                if (getState() != AudioPlayerState.SEEK_PENDING) {
                    if (LOG_LEVEL.value() <= Log.WARN) {
                        Log.w(TAG, "::onSeekComplete: called in invalid state: " + getStateName(getState()));
                    }
                    return;
                }
                if (pendingPause != null) {
                    // the user wanted a pause when complete - this means
                    // that we shouldn't ask for
                    // the audio focus because we don't want this listener
                    // to get interrupted.

                    // TODO: do we want to set this to the previous state
                    // instead? That's what
                    // we do for start from pause.
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG,
                                "::onSeekComplete: setting state to paused because the onSeekComplete listener was told to pause on complete.");
                    }
                    // The pause reason is preserved. The player is paused only if it is actually
                    // playing, since seeking from PREPARED or PAUSED does not start it.
                    setState(AudioPlayerState.PAUSED, pendingPause.reason);
                    if (mMediaPlayer.isPlaying()) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                            Log.d(TAG, "::onSeekComplete: pausing mediaplayer, because mediaplayer is playing");
                        }
                        mMediaPlayer.pause();
                    }
                } else {
                    // all the user wants to do is play the current offset
                    // (i.e., if we are leaving pause state)
                    // so ask for audio focus

                    // startInner() will take care of starting the
                    // mediaplayer.
                    Log.d(TAG, "onSeekComplete: starting play from current position.");
                    if (startInner()) {
                        setState(AudioPlayerState.STARTED);
                    } else {
                        // Reason 4 lets a later focus gain start playback.
                        setState(AudioPlayerState.PAUSED, 4);
                    }
                }

                broadcastStateChanged();
            }

        };
        setState(AudioPlayerState.SEEK_PENDING); // do this *before* seekTo because onSeekComplete
        // might actually get called synchronously.

        mMediaPlayer.setOnSeekCompleteListener(mPendingSeek);
        // ensure the offset is >= 0
        final int seekTo = (offset < 0) ? 0 : offset;
        // A negative offset is clamped to 0 before seeking.
        mMediaPlayer.seekTo(seekTo);
    }

    /**
     * When playback is already running, no request is made and true is returned. Otherwise focus
     * is requested for STREAM_MUSIC with AUDIOFOCUS_GAIN. The media button receiver is registered
     * whether or not the request is granted.
     */
    private boolean requestAudioFocus() {
        if (!isPlaying()) {
            final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (LOG_LEVEL.value() <= Log.WARN) {
                    Log.w(TAG, "::requestAudioFocus: => focus request DENIED!");
                }
            } else {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::requestAudioFocus: => focus request granted");
                }
            }
            registerMediaButtonReceiver();
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        return true;
    }

    private void abandonAudioFocus() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::abandonAudioFocus:");
        }

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Final teardown. setState(END) also drops the call listener and the wake lock through
     * setState before mContext is cleared. Afterwards loadFile refuses, and pause, start and stop
     * do nothing in END.
     */
    public void release() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::release:");
        }

        mContext.unregisterReceiver(mAudioHeadsetPlugBroadcast);
        abandonAudioFocus();
        unregisterMediaButtonReceiver();
        mMediaPlayer.release();
        mPendingSeek = null;
        mPausePending = null;

        setState(AudioPlayerState.END);
        mContext = null;
        mPhoneStateListener = null;
    }

    /**
     * super.reset runs first, then the complete flag is cleared and a fresh MediaPlayer replaces
     * the old one, which setMediaPlayer resets and releases. Pending seek and pending pause are
     * dropped with it.
     */
    @Override
    public void reset() {
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::reset: current state: " + getStateName(getState()));
        }

        super.reset();

        setPlaybackComplete(false);
        setMediaPlayer(new MediaPlayer());
        initMediaPlayer();
        unregisterMediaButtonReceiver();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient loss pauses with reason 4, which a later gain undoes. Permanent loss pauses
        // with reason 2 and abandons focus, so a gain does not restart it. Ducking changes
        // nothing, and playback continues at the same volume.
        switch (focusChange) {
        /* Pause playback because we lose audio focus and play when we regain audio focus. */
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                aspLog("::onAudioFocusChange: => AUDIOFOCUS_LOSS_TRANSIENT");
            }
            if (this.mMediaPlayer.isPlaying()) {
                pause(4);
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                aspLog("::onAudioFocusChange: => AUDIOFOCUS_LOSS");
            }

            if (isPlaying()) {
                pause(2);
                abandonAudioFocus();
            }
            unregisterMediaButtonReceiver();
            break;
        /* Our focus incrementally decrements and we can keep playing while quiet. */
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                aspLog("::onAudioFocusChange: => AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            }
            break;
        /* We gained audio focus */
        case AudioManager.AUDIOFOCUS_GAIN:
            // A gain does not restart a track that has finished.
            if (!isPlaybackComplete()) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    aspLog("::onAudioFocusChange: => AUDIOFOCUS_GAIN");
                }
                startIfStartedOrPausedForReason(4);
            }
            break;

        default:
            break;
        }

    }

    /**
     * The prefetcher is tried first; when it handles the song, it calls the listener itself and
     * this method returns without the finally block calling it again. Local devices load
     * synchronously and report their result in finally. Streamed devices report through async
     * callbacks, or in finally with false when loadFile fails. A missing device, an unknown type
     * or any exception also reaches finally with initSuccessful false.
     */
    @Override
    protected void init(final Content song, final boolean forwardSkip, final OnInitCompleteListener onInitCompleteListener) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("init: song: " + song);
        }
        boolean initSuccessful = false;
        boolean setInitCompleteListenerCalled = true;

        try {
            // Try to init using the prefetcher;
            setInitCompleteListenerCalled = !tryInitWithPrefetchedSong(song, forwardSkip, onInitCompleteListener);
            if (!setInitCompleteListenerCalled) {
                return; // onInitCompleteListener has been called asynchronously.
            }

            final IDevice device = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDeviceById(song.deviceId);
            if (device == null) {
                return;
            }

            switch (device.getDeviceTransportType()) {
            case LOCAL:
                initSuccessful = false;
                // A non-negative sourceId is resolved through the media store entry URI; otherwise
                // song.uri is treated as a file path.
                if (song.sourceId >= 0) {
                    initSuccessful = loadFile(ASPMediaStore.Audio.Media.getEntryUri(song.sourceId), mContext);
                } else if (song.uri != null) {
                    initSuccessful = loadFile(Uri.fromFile(new File(song.uri)), mContext);
                }
                break;
            case SLINK:
                // Streams are played from an HTTP proxy URI that the content resolver returns for
                // the sourceId.
                final String streamUrl = CloudGatewayMediaStore.Audio.Media.getAudioUriBatch(mContext.getContentResolver(),
                        song.sourceId).getHttpProxyUri().toString();

                // loadFile may take a while, so it's possible to call this
                // completion handler from loadFile().
                // In that case, don't double-call the listener.
                setInitCompleteListenerCalled = !loadFile(streamUrl, forwardSkip, onInitCompleteListener);
                initSuccessful = false; // if loadFile() didn't work, we need to call the listener.
                break;
            case WEB_STORAGE:
                //for cloud audio
                Log.d(TAG, "::init:Audio request from Web Device: " + device.getDeviceTransportType());
                final String cloud_streming_url = CloudGatewayMediaStore.Audio.Media.getAudioUriBatch(mContext.getContentResolver(),
                        song.sourceId).getHttpProxyUri().toString();
                setInitCompleteListenerCalled = !loadFile(cloud_streming_url, forwardSkip, onInitCompleteListener);
                initSuccessful = false; // if loadFile() didn't work, we need to call the listener.
                break;
            default:
                Log.e(TAG, "::init:Audio request for unknown device type: " + device.getDeviceTransportType());
                break;
            }

        } finally {
            if (setInitCompleteListenerCalled && onInitCompleteListener != null) {
                onInitCompleteListener.onInitComplete(this, initSuccessful);
            }
        }
    }

    /**
     * Always returns null.
     */
    public String getBitmap() {
        return null;
    }

    @Override
    public int getCurrentPosition() {

        final AudioPlayerState state = getState();
        final boolean playbackComplete = isPlaybackComplete();
        final MediaPlayer player = mMediaPlayer;
        // Position 0 is reported in IDLE, after the playlist has finished (playback complete) or
        // with no player.
        final boolean stateInvalid = (state == AudioPlayerState.IDLE || playbackComplete || player == null);
        return stateInvalid ? 0 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        final AudioPlayerState state = getState();
        final MediaPlayer player = mMediaPlayer;
        // Duration 0 is reported in IDLE or with no player.
        return (state == AudioPlayerState.IDLE || player == null) ? 0 : mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return this.mMediaPlayer != null ? this.mMediaPlayer.isPlaying() : false;
    }

    /**
     * The MediaPlayer is kept; only the state goes to IDLE. The playlist is released only when
     * this player is its owner.
     */
    @Override
    public void close() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            aspLog("::close:");
        }
        // We aren't destroying the mediaplayer yet, but we are making it an
        // idle state
        setState(AudioPlayerState.IDLE);
        // if player still owns the current playlist
        if (currentPlaylist.getOwningPlayer() == this) {
            // allow anyone to take ownership
            currentPlaylist.takeOwnership(null, this);
        }
    }

    /**
     * Forward finishing picks the next action from the repeat mode: REPEAT_SINGLE seeks the same
     * track to 0, and the other modes call playNext with true for REPEAT_ALL or false for
     * REPEAT_NONE. A true result ends here. Otherwise the fallback state, if any, is applied and
     * the state is broadcast; a null fallback only broadcasts.
     */
    private void finishSong(final boolean forward, AudioPlayerState failback) {
        if (forward) {
            boolean canPlayNextTrack;
            switch (IAudioPlayer.getRepeatMode()) {
            case REPEAT_ALL:
                canPlayNextTrack = playNext(true);
                break;

            case REPEAT_NONE:
                canPlayNextTrack = playNext(false);
                break;

            case REPEAT_SINGLE:
                startAtOffset(0);
                canPlayNextTrack = true;
                break;

            default:
                throw new IllegalStateException("Unrecognized repeat mode " + IAudioPlayer.getRepeatMode());
            }

            if (canPlayNextTrack) {
                return;
            }
        }

        if (failback != null) {
            setState(failback);
            // The flag must be set after setState, because setState clears it whenever the state
            // changes.
            setPlaybackComplete(true);
        }
        broadcastStateChanged();

    }

    @Override
    protected boolean supportsPrefetching() {
        return true;
    }

    @Override
    protected void prefetch(final Content content) {
        super.prefetch(content);
        // The base class is updated first, then the prefetcher starts preparing its own player for
        // the content.
        mPrefetcher.startPrepare(content);
    }

    /**
     * A true result means the prefetched player was adopted and the listener was or will be called
     * from here. A missing entry or one in NOT_STARTED returns false so that init loads normally.
     * setMediaPlayer clears any listeners on the adopted player, which is why PREPARING must
     * reattach the prepare listeners.
     */
    private boolean tryInitWithPrefetchedSong(final Content song, final boolean skipOnFailure,
            final OnInitCompleteListener onInitCompleteListener) {
        // Try to init using the prefetcher;
        final MediaPlayerPreparer.PreparedPlayer playerWithSong = mPrefetcher.takePlayerForContent(song);
        boolean result;
        if (playerWithSong != null && playerWithSong.state != MediaPlayerPreparer.PreparationState.NOT_STARTED) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::tryInitWithPrefetchedSong: Song retrieved from prefetcher. State: " + playerWithSong.state + " Song: "
                        + playerWithSong.content);
            }

            setMediaPlayer(playerWithSong.player);

            switch (playerWithSong.state) {
            case PREPARED:
                onPrepareAsyncSuccess(mMediaPlayer, onInitCompleteListener);
                break;
            case FAILED:
                // The failure recorded by the prefetcher is replayed through the same path as a
                // live async failure.
                onPrepareAsyncFailed(mMediaPlayer, playerWithSong.failureWhat, playerWithSong.failureExtra, onInitCompleteListener,
                        skipOnFailure);
                break;
            case PREPARING:
                setMediaPlayerPrepareAsyncListeners(skipOnFailure, onInitCompleteListener);
                setState(AudioPlayerState.PREPARING);
                break;
            default:
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::tryInitWithPrefetchedSong: Unexpected state returned from prefetcher");
                }
                throw new IllegalStateException("Unexpected prefetch state");
            }

            result = true;
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::tryInitWithPrefetchedSong: Song not in prefetcher: " + song);
            }
            result = false;
        }
        return result;
    }

    /**
     * The old player's listeners are cleared before it is reset and released, so none of its
     * callbacks reach this object. Passing the current player again skips the release and only
     * resets the listeners.
     */
    private void setMediaPlayer(final MediaPlayer newMediaPlayer) {

        // stop listening on the old mMediaPlayer first

        if (mMediaPlayer != null && mMediaPlayer != newMediaPlayer) {

            clearPlayerListeners(mMediaPlayer);

            mMediaPlayer.reset();
            mMediaPlayer.release();
        }

        mMediaPlayer = newMediaPlayer;
        initMediaPlayer(); // set the new mMediaPlayer listeners
    }

    private void clearPlayerListeners(final MediaPlayer player) {
        // All seven listener slots are cleared, including the info and video-size listeners, which
        // this class never sets.
        player.setOnBufferingUpdateListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnInfoListener(null);
        player.setOnPreparedListener(null);
        player.setOnSeekCompleteListener(null);
        player.setOnVideoSizeChangedListener(null);
    }

    /**
     * Pending seek and pending pause belong to the previous player and are dropped. The prepared
     * and seek-complete listeners stay null until loadFile, tryInitWithPrefetchedSong or
     * startAtOffset sets them.
     */
    private void initMediaPlayer() {
        mPausePending = null;
        mPendingSeek = null;

        clearPlayerListeners(mMediaPlayer); // clear all listeners

        mMediaPlayer.setOnBufferingUpdateListener(DEFAULT_BUFFERING_LISTENER);
        mMediaPlayer.setOnCompletionListener(DEFAULT_COMPLETTION_LISTENER);
        mMediaPlayer.setOnErrorListener(DEFAULT_ERROR_LISTENER);

    }

    /**
     * While preparing, a negative 'what' is ignored and the state stays PREPARING, except the
     * network-disconnected code when no data network is available. For example, what -38 with a
     * data network is ignored, while -38 without one fails the load. Any non-negative 'what' fails
     * the load.
     */
    private void setMediaPlayerPrepareAsyncListeners(final boolean skipOnFailure, final OnInitCompleteListener onInitCompleteListener) {
        // Register default error listener and broadcast state in case of a player error while we're
        // waiting for initialization.

        mMediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (LOG_LEVEL.value() <= Log.WARN) {
                    Log.w(TAG, "::onError: Error while waiting for MediaPlayer.prepareAsync(): what: " + what + ", extra: " + extra);
                }
                if (what < 0) {
                    if ((NO_CONTENT_SIZE_OR_NETWORK_DISCONNECTED != what) || NetworkUtil.isDataNetworkAvailable()) {
                        // returning TRUE here means that onCompletion is not called.
                        return true;
                    }
                    if (LOG_LEVEL.value() <= Log.WARN) {
                        Log.w(TAG, "::onError: Error while waiting for MediaPlayer.prepareAsync(): network is not available");
                    }
                }

                onPrepareAsyncFailed(mp, what, extra, onInitCompleteListener, skipOnFailure);
                return true;
            }
        });

        // Register an OnPrepared listener so we can start playback immediately
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    aspLog("::onPrepared: Async prepare succeeded.");
                }
                onPrepareAsyncSuccess(mp, onInitCompleteListener);
            }
        });
    }

    /**
     * The temporary prepare listeners are replaced by the default error listener and a null
     * prepared listener before the state becomes PREPARED.
     */
    private void onPrepareAsyncSuccess(final MediaPlayer mp, final OnInitCompleteListener onInitCompleteListener) {
        mp.setOnErrorListener(DEFAULT_ERROR_LISTENER);
        mp.setOnPreparedListener(null);

        setState(AudioPlayerState.PREPARED);
        finishPrepareAsync(onInitCompleteListener, true);
    }

    /**
     * The default error listener handles the dialog and the reset. Then the listener is told the
     * load failed, and finishSong advances only when skipOnFailure is set; with a null fallback it
     * otherwise just broadcasts.
     */
    private void onPrepareAsyncFailed(final MediaPlayer mp, final int what, final int extra,
            final OnInitCompleteListener onInitCompleteListener, final boolean skipOnFailure) {

        DEFAULT_ERROR_LISTENER.onError(mp, what, extra); // call our default error listener if there was an error.
        finishPrepareAsync(onInitCompleteListener, false);
        finishSong(skipOnFailure, null); // try to play the next song

    }

    /**
     * The init listener runs before any pending pause is applied, so that pause acts on whatever
     * state the listener leaves. In PREPARED, pause() only logs, while in STARTED it pauses.
     */
    private void finishPrepareAsync(final OnInitCompleteListener onInitCompleteListener, final boolean initSuccessful) {
        if (onInitCompleteListener != null) {
            onInitCompleteListener.onInitComplete(this, initSuccessful);
        }

        if (mPausePending != null) {
            pause(mPausePending.reason);
            mPausePending = null;
        }
    }

    /**
     * True while in a keepalive state or within 10 minutes of the last one. For example, paused 3
     * minutes ago gives 180000 < 600000 and returns true; paused 11 minutes ago returns false.
     */
    public boolean shouldKeepAliveRemotes() {
        final AudioPlayerState state = getState();
        long timeSinceLastKeepAliveState = SystemClock.elapsedRealtime() - lastKeepAliveStateTime;
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::shouldKeepAliveRemotes: State=" + state + " Since last keepalive state");
        }
        return timeSinceLastKeepAliveState < REMOTE_KEEPALIVE_TIMEOUT || shouldKeepAliveRemotesForState(state);
    }

    private void updateLastKeepAliveRemotesTime(final AudioPlayerState previousState) {
        final AudioPlayerState currentState = getState();
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::updateLastKeepAliveRemotesTime: State=" + currentState);
        }
        // Stamping when either side is a keepalive state means that STARTED to PAUSED starts the
        // 10-minute window at the moment of the pause.
        if (shouldKeepAliveRemotesForState(previousState) || shouldKeepAliveRemotesForState(currentState)) {
            lastKeepAliveStateTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Active or about-to-play states keep remotes alive; stopped, paused, idle, failed and ended
     * states do not.
     */
    private boolean shouldKeepAliveRemotesForState(final AudioPlayerState state) {
        switch (state) {
        case STARTED:
        case SEEK_PENDING:
        case PREPARING:
        case PREPARED:
            return true;
        case STOPPED:
        case PAUSED:
        case IDLE:
        case FAILED:
        case END:
            return false;
        default:
            if (LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::updateLastKeepAliveRemotesTime: Unexpected state: " + state);
            }
            return false;
        }
    }

    @Override
    public boolean hasReceivedPositionUpdates() {
        // Position is always read from the local MediaPlayer.
        return true; // We can always get our codec position directly
    }

    /**
     * STARTED calls start() again, which re-runs startInner. PAUSED restarts only when the
     * recorded reason matches, so a pause from another cause, such as reason 2 on permanent focus
     * loss, is not undone.
     */
    private void startIfStartedOrPausedForReason(final int reason) {
        final AudioPlayerState audioState = getState();
        if (audioState == AudioPlayerState.STARTED
                || (audioState == AudioPlayerState.PAUSED && getStateChangeReason() == reason)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                aspLog("::startIfStartedOrPausedForReason: => calling start() - this.mMediaPlayer.isPlaying()="
                        + this.mMediaPlayer.isPlaying());
            }
            start();
        }
    }

    public boolean isPlaybackComplete() {
        return isPlaybackComplete;
    }

    private void setPlaybackComplete(boolean isPlaybackComplete) {
        this.isPlaybackComplete = isPlaybackComplete;
    }

    private void updatePlaybackComplete(final AudioPlayerState prevState, final AudioPlayerState currState) {
        // The flag survives only while the state stays the same: PAUSED to PAUSED keeps it, while
        // PAUSED to SEEK_PENDING clears it.
        setPlaybackComplete(isPlaybackComplete() && (prevState == currState));
    }

    @Override
    public void registerMediaButtonReceiver() {
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonComponent);
    }

    public void unregisterMediaButtonReceiver() {
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonComponent);
    }

    /**
     * Field initializers run after the base constructor, so mContext is already set here, and they
     * run before the constructor body's reset() uses this field.
     */
    private final AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    /**
     * At the end of a track the player is paused if still playing, then finishSong tries to
     * advance with PAUSED as the fallback, which also marks playback complete.
     */
    private final OnCompletionListener DEFAULT_COMPLETTION_LISTENER = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                aspLog("song complete, track: " + mCurrentIndex + ", size: " + currentPlaylist.size());
            }
            if (isPlaying()) {
                mMediaPlayer.pause();
            }
            finishSong(true, AudioPlayerState.PAUSED);
        }
    };

    /**
     * Carries the pause, if any, to apply when the seek finishes; pause() sets it and start()
     * clears it while the seek is pending.
     */
    private static abstract class MyOnSeekCompleteListener implements OnSeekCompleteListener {
        public PendingPause pendingPause;

        public MyOnSeekCompleteListener(PendingPause shouldPause) {
            pendingPause = shouldPause;
        }
    }

    /**
     * A negative 'what' is ignored except the network-disconnected code without a data network. A
     * dialog is shown only when the playlist does not advance on error, or when the failing track
     * is the one the user chose. Outside IDLE the player is reset and a reset broadcast goes out,
     * returning false; in IDLE it returns true.
     */
    private final OnErrorListener DEFAULT_ERROR_LISTENER = new OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, int extra) {
            if (LOG_LEVEL.value() <= Log.WARN) {
                String error = String.format("%2x", what);
                Log.w(TAG, "::onError:MediaPlayer Error what: " + error + " extra: " + extra + ", song: " + getSong());
            }

            if (what < 0) {
                final boolean networkNotAvailable = (NO_CONTENT_SIZE_OR_NETWORK_DISCONNECTED == what)
                        && !NetworkUtil.isDataNetworkAvailable();
                if (!networkNotAvailable) {
                    return true;
                }
                if (LOG_LEVEL.value() <= Log.WARN) {
                    Log.w(TAG, "DEFAULT_ERROR_LISTENER::onError: network is not available");
                }
            }

            if (!currentPlaylist.shouldAdvanceOnError() || mCurrentIndex == mUserInitiatedIndex) {

                final int messageId;
                final Content song = getSong();

                boolean isLocal = song != null
                        && ServiceLocator.getWithClassName(IDataModel.class, "DataModel").isLocalDevice(song.deviceId);

                // Remote songs with a null, iMelody or MIDI MIME type are reported as unsupported
                // media.
                if (!isLocal && song != null && (song.mimeType == null || song.mimeType.equalsIgnoreCase("audio/iMelody") || song.mimeType.equalsIgnoreCase("audio/midi"))) {

                    Log.w(TAG, "::onError: unknown remote media type: " + song.mimeType);
                    extra = MEDIA_ERROR_UNSUPPORTED_MEDIA;
                }

                if (extra == MEDIA_ERROR_UNSUPPORTED_MEDIA) {
                    messageId = R.string.main_noti_unsupported_file;
                } else if (song != null && ServiceLocator.getWithClassName(IDataModel.class, "DataModel").isLocalDevice(song.deviceId)) {
                    messageId = R.string.playback_error_local;
                } else {
                    messageId = R.string.home_noti_check_connection;
                }
                DialogUtils.showDialog(null, messageId);

            }

            unregisterMediaButtonReceiver();

            boolean result;
            if (getState() != AudioPlayerState.IDLE) {
                reset();
                // When the media server died, the notification mini player is hidden if it is
                // displayed.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    if (ServiceLocator.get(NotificationMiniPlayer.class).isDisplayed()) {
                        Log.w(TAG, "::onError: MEDIA_ERROR_SERVER_DIED - NotificationMiniPlayer hide ");
                        ServiceLocator.get(NotificationMiniPlayer.class).hidePlayer();
                    }
                }
                final Intent intent = new Intent("com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET");
                ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
                result = false;
            } else {
                result = true;
            }
            return result;
        }
    };

    /**
     * Holds the reason that setState(PAUSED, reason) will use once the deferred pause is applied.
     */
    private static class PendingPause {
        int reason;

        public PendingPause(int reason) {
            this.reason = reason;
        }
    }

}
