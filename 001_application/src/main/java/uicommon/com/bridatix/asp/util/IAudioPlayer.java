/*
 * Holds the shared playlist logic for audio players: a position into the playlist, a search for
 * the next or previous playable item, local broadcasts when the track changes, and shuffle and
 * repeat settings kept in the application's SharedPreferences. play, playCurrent, playNext and
 * playPrevious each pick a song, update mCurrentIndex and hand the song to init with a callback
 * that starts playback. The actual playback methods (start, pause, seek and so on) are abstract,
 * and init, prefetch and supportsPrefetching are hooks for subclasses to override. playNext and
 * playPrevious do not call init directly; they post a delayed message, and the Handler reads the
 * song at mCurrentIndex when that message runs. PlayListCursor exposes a copied list of Content
 * records through the Android Cursor interface.
 */
package uicommon.com.bridatix.asp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;

public abstract class IAudioPlayer {
	// ************************************************************************************
	// Constants
	// ************************************************************************************

	public static final String REMOTE_PLAYER_LOCAL = "LOCAL";
	private static final String TAG = "mfl_IAudioPlayer";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

	/**
	 * Serves the column at the row last selected by a move, taken from the Content record that
	 * onMove stored, so a caller must move the cursor before reading. Before any move, string
	 * reads return null and numeric reads return 0.
	 */
	static class PlayListCursor extends AbstractCursor {

		private static final String TAG = "mfl_PlayListCursor";

		/**
		 * These indexes match the positions in AUDIO_COLUMNS. Index 6 has no constant, so a read
		 * of that column falls to the default branch, logs a warning and returns null or 0.
		 */
		private static final int COL_SOURCE_ID = 0;
		private static final int COL_DEVICE_ID = 1;
		private static final int COL_SOURCE_MEDIA_ID = 2;
		private static final int COL_DATA = 3;
		private static final int COL_MIME_TYPE = 4;
		private static final int COL_DISPLAY_NAME = 5;
		private static final int COL_MEDIA_TYPE = 7;
		private static final int COL_FULL_URI = 8;
		private static final int COL_THUMBNAIL_URI = 9;
		private static final int COL_ARTIST = 10;
		private static final int COL_ARTIST_ID = 11;
		private static final int COL_ALBUM = 12;
		private static final int COL_ALBUM_ID = 13;
		private static final int COL_SOURCE_ALBUM_ID = 14;
		private static final int COL_DURATION = 15;
		private static final int COL_TITLE = 16;
		private static final int COL_SIZE = 17;
		private static final int COL_CAPTION_TYPE = 18;
		private static final int COL_CAPTION_URI = 19;
		private static final int COL_CAPTION_INDEX_URI = 20;
		private static final int COL_ORIENTATION = 21;
		private static final int COL_DUP_ID = 22;

		private static final String[] AUDIO_COLUMNS = new String[] {
				"_id",
				"device_id",
				"source_media_id",
				"_data",
				"mime_type",
				"_display_name",
				"date_added",
				"media_type",
				"full_uri",
				"thumbnail_uri",
				"artist",
				"artist_id",
				"album",
				"album_id",
				"source_album_id",
				"duration",
				"title",
				"_size",
				"caption_type",
				"caption_uri",
				"caption_index_uri",
				"orientation",
				"dup_id",
		};

		private Content mCurrentSong;

		protected List<Content> mPlaylist = new ArrayList<Content>();

		/**
		 * The cursor copies the list, so later adds or removes on the caller's list do not change
		 * its row count; the Content objects themselves are still shared with the caller.
		 */
		public PlayListCursor(List<Content> mAudioPlaylist) {
			// Keep a private copy of the list
			mPlaylist = new ArrayList<Content>(mAudioPlaylist);
		}

		@Override
		public int getCount() {
			return mPlaylist.size();
		}

		@Override
		public String[] getColumnNames() {
			return AUDIO_COLUMNS;
		}

		@Override
		public String getString(int column) {
			String value = null;

			Content currentSong = getCurrentSong();
			if (currentSong != null) {
				switch (column) {
				case COL_SOURCE_MEDIA_ID:
					value = currentSong.sourceMediaId;
					break;
				case COL_DATA:
					value = currentSong.data;
					break;
				case COL_MIME_TYPE:
					value = currentSong.mimeType;
					break;
				case COL_DISPLAY_NAME:
					value = currentSong.displayName;
					break;
				case COL_FULL_URI:
					value = currentSong.uri;
					break;
				case COL_THUMBNAIL_URI:
					value = currentSong.thumbUri;
					break;
				case COL_ARTIST:
					value = currentSong.artist;
					break;
				case COL_ALBUM:
					value = currentSong.album;
					break;
				case COL_SOURCE_ALBUM_ID:
					value = currentSong.sourceAlbumId;
					break;
				case COL_TITLE:
					value = currentSong.title;
					break;
				case COL_CAPTION_URI:
					value = currentSong.captionURI;
					break;
				case COL_CAPTION_TYPE:
					value = currentSong.captionType;
					break;
				case COL_CAPTION_INDEX_URI:
					value = currentSong.captionIndexURI;
					break;
				// A numeric column such as COL_DURATION also lands here, because numeric columns
				// are served only by getInt.
				default:
					Log.w(TAG, "getString: invalid column! " + column);
					break;
				}
			}

			return value;
		}

		@Override
		public int getInt(int column) {
			int value = 0;

			Content currentSong = getCurrentSong();
			if (currentSong == null) {
				Log.w(TAG, "getInt: song is null");
				return value;
			}

			switch (column) {
			case COL_SOURCE_ID:
				value = currentSong.sourceId;
				break;
			case COL_DEVICE_ID:
				value = currentSong.deviceId;
				break;
			case COL_MEDIA_TYPE:
				value = currentSong.mediaType;
				break;
			case COL_ARTIST_ID:
				value = currentSong.artistId;
				break;
			case COL_ALBUM_ID:
				value = currentSong.albumId;
				break;
			case COL_DURATION:
				value = currentSong.duration;
				break;
			case COL_SIZE:
				// The long size is narrowed to int here, and getLong below widens that int again,
				// so the column keeps at most int range.
				value = (int) currentSong.size;
				break;
			case COL_ORIENTATION:
				// This read assumes imageInfo was set on the record; the code does not check it
				// for null.
				value = currentSong.imageInfo.getOrientation();
				break;
			case COL_DUP_ID:
				value = currentSong.dupId;
				break;
			default:
				Log.w(TAG, "getInt: UNKNOWN col: " + column);
				break;
			}

			return value;
		}

		/**
		 * Every numeric getter delegates to getInt, so they all apply the same column mapping and
		 * return 0 for string columns.
		 */
		@Override
		public short getShort(int column) {
			return (short) getInt(column);
		}

		@Override
		public long getLong(int column) {
			return getInt(column);
		}

		@Override
		public float getFloat(int column) {
			return getInt(column);
		}

		@Override
		public double getDouble(int column) {
			return getInt(column);
		}

		/**
		 * No column is ever reported as null; callers get null strings or 0 values instead.
		 */
		@Override
		public boolean isNull(int column) {
			return false;
		}

		/**
		 * AbstractCursor calls this on each move with a position it has already range-checked, and
		 * this caches the matching record for the getters.
		 */
		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			mCurrentSong = mPlaylist.get(newPosition);
			return true;
		}

		public Content getCurrentSong() {
			return mCurrentSong;
		}
	}

	/**
	 * A plain record for one playlist entry, filled in by the playlist code. bookmark is a resume
	 * offset in milliseconds that playCurrent and the NEXT handler pass to startAtOffset when it
	 * is positive.
	 */
	public static class Content {
		public int deviceId;
		public int sourceId;
		public String sourceMediaId;
		public String data;
		public String mimeType;
		public String displayName;
		public int mediaType;
		public String uri;
		public String thumbUri;
		public String artist;
		public int artistId;
		public String album;
		public int albumId;
		public String sourceAlbumId;
		public String title;
		public long size;

		public int duration = 0;
		public int bookmark = 0;
		public ImageInfo imageInfo;

		public String captionType;
		public String captionURI;
		public String captionIndexURI;

		public int dupId;

		@Override
		public String toString() {
			return "Content [device=" + deviceId + ", id=" + sourceId + ", " + artist + " / " + album + " / " + title + "]";
		}
	}

	/**
	 * These are Handler message codes for deferred track changes, not playlist indexes.
	 */
	private static final int PREV = 1;
	private static final int NEXT = 2;
	public static int INVALID_PLAYLIST_INDEX = -1;
	/**
	 * If playback is at or past this many milliseconds, playPrevious restarts the current track
	 * instead of moving to the previous one.
	 */
	public static int REWIND_TO_BEGINNING_GAP_MS = 3000;

	private static final String MUSIC_REPEAT_PREF_KEY = "MusicRepeat";
	private static final String MUSIC_SHUFFLE_PREF_KEY = "MusicShuffle";
	private static final String MUSIC_SHUFFLE_SEED_PREF_KEY = "MusicShuffleSeed";

	public static final String BROADCAST_TRACK_CHANGED = "com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED";
	public static final String BROADCAST_AUDIO_PLAYER_RESET = "com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET";

	/**
	 * These are the extra keys on BROADCAST_TRACK_CHANGED intents, which playNext, playCurrent and
	 * playPrevious send through LocalBroadcastManager.
	 */
	public static class BroadcastTrackChangedIntentKeys {
		public static final String SOURCE_ID = "sourceId";
		public static final String TITLE = "title";
		public static final String PLAYLIST_INDEX = "playlistIndex";
	}

	public static class BroadcastStateChangedIntentKeys {
		public static final String PLAYLIST_INDEX = "com.bridatix.asp.util.IAudioPlayer.playlistIndexKey";
		public static final String PLAYER_STATE = "com.bridatix.asp.util.IAudioPlayer.playerStateKey";
		public static final String CHANGED_REASON = "com.bridatix.asp.util.IAudioPlayer.CHANGED_REASON";
		public static final String PLAYER_TYPE_ID = "com.bridatix.asp.util.IAudioPlayer.remoteId";
	}

	// ************************************************************************************
	// Fields
	// ************************************************************************************

	private AudioPlayerState mState = AudioPlayerState.IDLE;

	/**
	 * This playlist is shared between players; takeOwnership and onLostPlaylistOwnership
	 * coordinate which player drives it.
	 */
	public AudioPlaylist currentPlaylist = AudioPlaylist.getInstance();

	/**
	 * This is the position into currentPlaylist that every navigation method reads and updates. It
	 * is INVALID_PLAYLIST_INDEX (-1) when no song is selected.
	 */
	protected int mCurrentIndex = INVALID_PLAYLIST_INDEX;

	/**
	 * This is set only by play, to the index the user explicitly chose.
	 */
	protected int mUserInitiatedIndex = INVALID_PLAYLIST_INDEX;

	protected int mStateChangeReason;

	protected Context mContext;

	private boolean isNotiPaused = false;

	private boolean autoPausePlayer = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the player, so init
	 * runs on that thread. The handler does not carry a song in the message; it plays whatever
	 * sits at mCurrentIndex when the message runs, so a later index change redirects the pending
	 * play.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Content song = getSong();
			if (song != null) {
				switch (msg.what) {
				case PREV:
					// PREV always starts from the beginning of the track, while NEXT resumes from
					// a positive bookmark.
					init(song, getPlayList().shouldAdvanceOnError(), new OnInitCompleteListener() {
						@Override
						public void onInitComplete(IAudioPlayer thiz, boolean success) {
							if (success) {
								thiz.start();
							}
						}
					});

					break;
				case NEXT:
					init(song, getPlayList().shouldAdvanceOnError(), new OnInitCompleteListener() {
						@Override
						public void onInitComplete(IAudioPlayer thiz, boolean success) {
							if (success) {
								if (song.bookmark > 0) {
									thiz.startAtOffset(song.bookmark);
								}
								else {
									thiz.start();
								}
							}
						}
					});

					break;
				}
			}
		}
	};

	// ************************************************************************************
	// Public methods
	// ************************************************************************************

	public IAudioPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Plays the song with the given source id, starting at offset milliseconds when offset is
	 * positive. The listener hears the init result even when init fails, but it is not called at
	 * all if the id is not in the playlist.
	 */
	public void play(final int sourceId, final int offset, final OnPlaybackStartedListener listener) {
		mCurrentIndex = currentPlaylist.getIndexForSong(sourceId);
		mUserInitiatedIndex = mCurrentIndex;
		final Content song = currentPlaylist.getSongByIndex(mCurrentIndex);
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "play: id: " + sourceId + ", mCurrentIndex:" + mCurrentIndex + ", " + song);
		}

		// Both checks are made because the index is looked up by id and the song by index, so
		// either step can fail.
		if ((song == null) || (mCurrentIndex < 0)) {
			Log.w(TAG, "play: No song found at id: " + sourceId);
		}
		else {
			init(song, currentPlaylist.shouldAdvanceOnError(), new OnInitCompleteListener() {
				@Override
				public void onInitComplete(IAudioPlayer base, boolean success) {
					if (success) {
						if (offset > 0) {
							base.startAtOffset(offset);
						}
						else {
							base.start();
						}
					}

					if (listener != null) {
						listener.onPlaybackStarted(IAudioPlayer.this, success);
					}
				}
			});
			// Prefetching starts right after init is requested, without waiting for the init
			// callback.
			tryPrefetch();
		}
	}

	/**
	 * Prefetches the next playable non-local song if this player supports prefetching.
	 */
	private void tryPrefetch() {
		// The first argument is party mode, so local-device songs are skipped and only a remote or
		// web song after the current index is considered.
		if (supportsPrefetching()) {
			int currentPrefetchIndex = findNextOnlineSongIndex(true);
			final Content song = currentPlaylist.getSongByIndex(currentPrefetchIndex);

			if (song == null) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::tryPrefetch: Couldn't find a valid song to prefetch. Quitting without initiating prefetch.");
				}
				return;
			}

			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::tryPrefetch: Prefetching index " + currentPrefetchIndex + " mCurrentIndex: " + mCurrentIndex + " prefetch song: "
						+ song);
			}
			prefetch(song);
		}
	}

	protected boolean supportsPrefetching() {
		return false;
	}

	protected void prefetch(final Content song) {
	}

	/**
	 * Plays the next playable song without the music-only filter.
	 */
	public boolean playNext(boolean allowRepeat) {
		return playNext(allowRepeat, false);
	}
	
	/**
	 * Returns true once a next song is selected and queued, not once it is actually playing. The
	 * track-changed broadcast is sent immediately, while init follows through the Handler.
	 */
	public boolean playNext(boolean allowRepeat, boolean checkOnlyMusic) {
		boolean played = false;
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "playNext: allowRepeat: " + allowRepeat + ", checkOnlyMusic: " + checkOnlyMusic + ", " + toStringEx());
		}

		int nextOnlineSongIndex = findNextOnlineSongIndex(false, checkOnlyMusic);

		if (allowRepeat && (nextOnlineSongIndex == INVALID_PLAYLIST_INDEX)) {
			// Searching forward from INVALID_PLAYLIST_INDEX (-1) starts at index 0, so this wraps
			// around to the first playable song of the playlist.
			nextOnlineSongIndex = findNextOnlineSongIndex(false, nextOnlineSongIndex, checkOnlyMusic);
		}

		final Content song = currentPlaylist.getSongByIndex(nextOnlineSongIndex);
		if (song != null) {
			mCurrentIndex = nextOnlineSongIndex;

			// Broadcast information about the next song
			LocalBroadcastManager localBraodcastManager = ServiceLocator.get(LocalBroadcastManager.class);

			Intent broadcastIntent = new Intent(BROADCAST_TRACK_CHANGED);
			broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.TITLE, song.title);
			broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.SOURCE_ID, song.sourceId);
			broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.PLAYLIST_INDEX, mCurrentIndex);
			localBraodcastManager.sendBroadcast(broadcastIntent);

			// Dropping any pending NEXT before posting a new one means several presses within 300
			// ms cause a single init, for the index left by the last press.
			mHandler.removeMessages(NEXT);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(NEXT), 300L);
			tryPrefetch();
			played = true;
		}

		return played;
	}

	/**
	 * Plays the song already at mCurrentIndex, starting at its bookmark when positive. Unlike
	 * playNext, it calls init at once without the Handler delay, and it returns false when no song
	 * is at that index.
	 */
	public boolean playCurrent() {
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "playCurrent");
		}

		final Content song = currentPlaylist.getSongByIndex(mCurrentIndex);
		if (song == null) {
			return false;
		}
		else {
			// Broadcast information about the current song
			LocalBroadcastManager localBraodcastManager = ServiceLocator.get(LocalBroadcastManager.class);

			Intent broadcastIntent = new Intent(BROADCAST_TRACK_CHANGED);
			broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.TITLE, song.title);
			broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.SOURCE_ID, song.sourceId);
			broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.PLAYLIST_INDEX, mCurrentIndex);
			localBraodcastManager.sendBroadcast(broadcastIntent);

			init(song, currentPlaylist.shouldAdvanceOnError(), new OnInitCompleteListener() {
				@Override
				public void onInitComplete(IAudioPlayer thiz, boolean success) {
					if (success) {
						if (song.bookmark > 0) {
							thiz.startAtOffset(song.bookmark);
						}
						else {
							thiz.start();
						}
					}
				}
			});

			tryPrefetch();
			return true;
		}
	}

	/**
	 * Finds the index of the next playable song after the current one. Returns INVALID_PLAYLIST_INDEX if no such song
	 * could be found.
	 * 
	 * @param isPartyMode
	 *            when true, songs on the local device are skipped
	 * @return the index of the next playable song, or INVALID_PLAYLIST_INDEX.
	 */
	private int findNextOnlineSongIndex(boolean isPartyMode) {
		return findNextOnlineSongIndex(isPartyMode, mCurrentIndex);
	}
	
	private int findNextOnlineSongIndex(boolean isPartyMode, boolean checkOnlyMusic) {
		return findNextOnlineSongIndex(isPartyMode, mCurrentIndex, checkOnlyMusic);
	}

	private int findPreviousOnlineSongIndex(boolean isPartyMode) {
		return findPreviousOnlineSongIndex(isPartyMode, mCurrentIndex);
	}

	private int findPreviousOnlineSongIndex(boolean isPartyMode, boolean checkOnlyMusic) {
		return findPreviousOnlineSongIndex(isPartyMode, mCurrentIndex, checkOnlyMusic);
	}

	private int findNextOnlineSongIndex(boolean isPartyMode, int index) {
		return findOnlineSongIndexHelper(isPartyMode, index, true, false);
	}
	
	private int findNextOnlineSongIndex(boolean isPartyMode, int index, boolean checkOnlyMusic) {
		return findOnlineSongIndexHelper(isPartyMode, index, true, checkOnlyMusic);
	}

	private int findPreviousOnlineSongIndex(boolean isPartyMode, int index) {
		return findOnlineSongIndexHelper(isPartyMode, index, false, false);
	}

	private int findPreviousOnlineSongIndex(boolean isPartyMode, int index, boolean checkOnlyMusic) {
		return findOnlineSongIndexHelper(isPartyMode, index, false, checkOnlyMusic);
	}

	/**
	 * Scans from the neighbour of index in the given direction and returns the first song whose
	 * device is currently reachable, or INVALID_PLAYLIST_INDEX. For example, with 4 songs and
	 * index 3 going forward, the start is 4, which is at or past the size, so the result is
	 * invalid at once; going backward from 0 gives -1, which is also invalid.
	 */
	private int findOnlineSongIndexHelper(boolean isPartyMode, int index, boolean moveForward, boolean checkOnlyMusic) {
		int currentIndex = moveForward ? index + 1 : index - 1;

		int playlistSize = currentPlaylist.size();
		if (currentIndex >= playlistSize) {
			return INVALID_PLAYLIST_INDEX;
		}
		if (currentIndex < 0) {
			return INVALID_PLAYLIST_INDEX;
		}
		
		boolean isCheckedMusicOnly = checkOnlyMusic;

		// Each song's deviceId is resolved through the data model; songs whose device is unknown,
		// or null entries, are skipped rather than ending the search.
		IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

		int indexIterator = moveForward ? 1 : -1;

		for (int i = currentIndex; moveForward ? i < playlistSize : i >= 0; i += indexIterator) {
			Content checkSong = currentPlaylist.getSongByIndex(i);
			if (checkSong == null) {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::playNext: Null song in playlist!");
				}
				continue;
			}

			IDevice checkDevice = dataModel.getDeviceById(checkSong.deviceId);
			if (checkDevice == null) {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::playNext: Couldn't get device for song: " + checkSong);
				}
				continue;
			}
			
			// Once an audio item is reached, the music-only restriction no longer applies
			if (checkSong != null && isCheckedMusicOnly) {
				if (checkSong.mediaType == 2) {
					isCheckedMusicOnly = false;
				}
			}
			

			boolean validSong;
			
			CloudGatewayDeviceTransportType deviceTransportType = checkDevice.getDeviceTransportType();
			// A song is playable if: a local file exists on disk and party mode is off; a web
			// storage device is signed in; or any other device reports presence. An unexpected
			// transport type is logged but still judged by presence.
			switch (deviceTransportType) {
				case LOCAL:
					validSong = !isPartyMode && doesLocalSongFileExist(checkSong) && !isCheckedMusicOnly;
					break;
				
				case WEB_STORAGE:
					validSong = checkDevice.isWebStorageSignedIn() && !isCheckedMusicOnly;
					break;
					
				case SLINK:
					validSong = checkDevice.isPresence() && !isCheckedMusicOnly;
					break;
					
				default:
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::findNextOnlineSongIndex: Unexpected device transport type: " + deviceTransportType);
					}
					validSong = checkDevice.isPresence() && !isCheckedMusicOnly;
					break;
			}

			if (validSong) {
				return i;
			}
		}

		return INVALID_PLAYLIST_INDEX;
	}

	/**
	 * Returns false for a null song or null data path instead of throwing.
	 */
	private boolean doesLocalSongFileExist(Content song) {
		return song != null && song.data != null ? new File(song.data).exists() : false;
	}

	/**
	 * Subclasses can return false to turn off the restart-current-track behaviour of playPrevious.
	 */
	public boolean isRewindGapSupport() {
		return true;
	}

	/**
	 * Calls #playPrevious(allowRewind, shouldStopAtFirstTrack, false)
	 * 
	 * @see #playPrevious(boolean, boolean, boolean)
	 */
	public PlayPreviousResult playPrevious(boolean allowRewind, boolean shouldStopAtFirstTrack) {
		return playPrevious(allowRewind, shouldStopAtFirstTrack, false);
	}

	/**
	 * Resolves a previous press in this order: restart the current track, move to the previous
	 * playable song, stop at the first track, or wrap to the last playable song. For example, at
	 * 4500 ms with allowRewind, the player seeks to 0 and returns REWOUND; at 2000 ms it changes
	 * track.
	 */
	public PlayPreviousResult playPrevious(boolean allowRewind, boolean shouldStopAtFirstTrack, boolean checkOnlyMusic) {
		Content song;
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "playPrevious: allowRewind: " + allowRewind + ", checkOnlyMusic : " + checkOnlyMusic +  ", " + toStringEx());
		}

		int prevIndex;
		if (isRewindGapSupport()) {
			prevIndex = findPreviousOnlineSongIndex(false, checkOnlyMusic);
			song = currentPlaylist.getSongByIndex(prevIndex);
			if (allowRewind && (getCurrentPosition() >= REWIND_TO_BEGINNING_GAP_MS)) {
				startAtOffset(0);
				return PlayPreviousResult.REWOUND;
			}
		}

		// The search is repeated here because the rewind block runs only when isRewindGapSupport
		// returns true.
		prevIndex = findPreviousOnlineSongIndex(false, checkOnlyMusic);

		if (prevIndex == INVALID_PLAYLIST_INDEX) {
			if (shouldStopAtFirstTrack) {
				return PlayPreviousResult.ALREADY_AT_FIRST_TRACK;
			}
			// Searching backward from size starts at the last index, size-1, so this wraps to the
			// last playable song.
			prevIndex = findPreviousOnlineSongIndex(false, currentPlaylist.size(), checkOnlyMusic);
		}

		song = currentPlaylist.getSongByIndex(prevIndex);
		// This also covers a wrap search that found no playable song anywhere, which is reported
		// as being at the first track.
		if (song == null) {
			return PlayPreviousResult.ALREADY_AT_FIRST_TRACK;
		}

		mCurrentIndex = prevIndex;

		// Broadcast information about the previous song
		LocalBroadcastManager localBraodcastManager = ServiceLocator.get(LocalBroadcastManager.class);

		Intent broadcastIntent = new Intent(BROADCAST_TRACK_CHANGED);
		broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.TITLE, song.title);
		broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.SOURCE_ID, song.sourceId);
		broadcastIntent.putExtra(BroadcastTrackChangedIntentKeys.PLAYLIST_INDEX, mCurrentIndex);

		localBraodcastManager.sendBroadcast(broadcastIntent);

		// As in playNext, this drops any pending PREV before posting, so rapid presses collapse
		// into one init.
		mHandler.removeMessages(PREV);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(PREV), 300L);
		tryPrefetch();
		return PlayPreviousResult.CHANGED_TRACK;
	}

	protected void reset() {
		// A reset from END is only logged; the state still becomes IDLE.
		if (getState() == AudioPlayerState.END) {
			Log.w(TAG, "reset() => called in invalid state: " + getStateName(getState()));
		}
		setState(AudioPlayerState.IDLE);
	}

	protected int getInterestedMediaType() {
		// Audio media type
		return 2;
	}

	public void updateSelfOwnership() {
		currentPlaylist.takeOwnership(this, null);
	}

	/**
	 * Rebuilds the shared playlist from the adapter, keeping only items of this player's media
	 * type. With shuffle on, the playing song is found again by source id in the new list; with
	 * shuffle off, the index is cleared, even if a song was playing.
	 */
	public void makePlayList(ContentAdapter<?> adapter, boolean skipBadFiles) {
		Content nowPlayingSong = null;
		if (isShuffleOn()) {
			nowPlayingSong = getSong();
		}

		// Ownership is taken before the rebuild, so the change is made under this player's
		// ownership of the playlist.
		currentPlaylist.takeOwnership(this, null);
		currentPlaylist.makePlaylist(adapter, getInterestedMediaType(), skipBadFiles);

		if (nowPlayingSong != null) {
			setPlaylistIndexFromSourceId(nowPlayingSong.sourceId);
		}
		else {
			mCurrentIndex = INVALID_PLAYLIST_INDEX;
		}
	}

	/**
	 * Returns -1 when no song is selected, and the getters below return an empty string in that
	 * case, so callers need no null checks.
	 */
	public int getNowPlayingId() {
		Content song = getSong();
		return song != null ? song.sourceId : -1;
	}

	public String getTitle() {
		Content song = getSong();
		return song != null ? song.title : "";
	}

	public String getArtist() {
		Content song = getSong();
		return song != null ? song.artist : "";
	}

	public String getAlbum() {
		Content song = getSong();
		return song != null ? song.album : "";
	}

	/**
	 * Subclasses implement the engine-specific operations; times are in milliseconds, as the
	 * comparison with REWIND_TO_BEGINNING_GAP_MS in playPrevious shows.
	 */
	public abstract int getDuration();

	public abstract int getCurrentPosition();

	public abstract void start();

	public abstract void pause();

	public abstract void stop();

	public abstract void startAtOffset(int milis);

	public abstract void resume();

	public abstract void close();

	public Content getSong() {
		return currentPlaylist.getSongByIndex(mCurrentIndex);
	}

	public Content getSong(int sourceId) {
		return currentPlaylist.getSongById(sourceId);
	}

	/**
	 * Same search as playNext, including the wrap to index 0 when allowRepeat is set, but it only
	 * reports the song and changes no state.
	 */
	public Content getNextSong(boolean allowRepeat) {
		int nextOnlineSongIndex = findNextOnlineSongIndex(false);

		if (allowRepeat && (nextOnlineSongIndex == INVALID_PLAYLIST_INDEX)) {
			nextOnlineSongIndex = findNextOnlineSongIndex(false, nextOnlineSongIndex);
		}

		return currentPlaylist.getSongByIndex(nextOnlineSongIndex);
	}

	/**
	 * Unlike playPrevious, this uses plain index arithmetic with no device or file checks. At
	 * index 0 it returns null when stopOnFirstTrack is set, otherwise the last entry at size-1.
	 */
	public Content getPreviousSong(boolean stopOnFirstTrack) {
		int newPlaylistPosition = mCurrentIndex - 1;
		if (newPlaylistPosition < 0) {
			if (stopOnFirstTrack) {
				return null;
			}
			newPlaylistPosition = currentPlaylist.size() - 1;
		}

		return currentPlaylist.getSongByIndex(newPlaylistPosition);
	}

	public AudioPlaylist getPlayList() {
		return currentPlaylist;
	}

	public boolean isPlaying() {
		return getState().equals(AudioPlayerState.STARTED);
	}

	public boolean isPaused() {
		return getState().equals(AudioPlayerState.PAUSED);
	}

	public boolean isPreparing() {
		return getState().equals(AudioPlayerState.PREPARING);
	}

	public boolean isBuffering() {
		return getState().equals(AudioPlayerState.BUFFERING);
	}

	public boolean isIdled() {
		return getState().equals(AudioPlayerState.IDLE);
	}

	public boolean getIsNotiPaused() {
		return isNotiPaused;
	}

	public boolean setIsNotiPaused(Boolean notiPause) {
		return isNotiPaused = notiPause;
	}

	public boolean isAutoPausePlayer() {
		return autoPausePlayer;
	}

	public void setAutoPausePlayer(boolean attachValue) {
		autoPausePlayer = attachValue;
	}
	
	public boolean isStopped() {
		return getState().equals(AudioPlayerState.STOPPED);
	}

	public boolean isFailed() {
		return getState().equals(AudioPlayerState.FAILED);
	}

	public abstract boolean hasReceivedPositionUpdates();

	public int getPlaylistIndex() {
		return mCurrentIndex;
	}

	/**
	 * Sets the index without checking its range or broadcasting; getSong then reads whatever is at
	 * that index.
	 */
	public int setPlaylistIndex(int index) {
		return mCurrentIndex = index;
	}

	public int getPlaylistSize() {
		return (currentPlaylist).size();
	}

	public void setPlaylistIndexFromSourceId(int trackId) {
		mCurrentIndex = currentPlaylist.getIndexForSong(trackId);
	}

	public boolean setSongByIndex(int index, int sourceId, int deviceId, String path) {
		return currentPlaylist.setSongByIndex(index, sourceId, deviceId, path);
	}

	protected String getStateName(AudioPlayerState p) {
		String rc;
		switch (p) {
		case IDLE:
			rc = "Idle";
			break;
		case PREPARED:
			rc = "Prepared";
			break;
		case PREPARING:
			rc = "Preparing";
			break;
		case STARTED:
			rc = "Started";
			break;
		case PAUSED:
			rc = "Paused";
			break;
		case STOPPED:
			rc = "Stopped";
			break;
		case SEEK_PENDING:
			rc = "SeekPending";
			break;
		case END:
			rc = "End";
			break;
		case BUFFERING:
			rc = "Buffering";
			break;
		case FAILED:
			rc = "Failed";
			break;
		default:
			rc = "Unknown state!";
			Log.w(TAG, "Name requested for unknown state");
			break;
		}
		return rc;
	}

	// ************************************************************************************
	// Protected methods
	// ************************************************************************************

	protected void init(final Content song, boolean shouldAdvanceOnError, OnInitCompleteListener listener) {
		Log.d(TAG, "init(Song): Not Implemented.");
		if (listener != null) {
			listener.onInitComplete(this, false);
		}
	}

	/**
	 * Both state accessors synchronize on the player, so a state set on one thread is seen by
	 * readers on another.
	 */
	public synchronized AudioPlayerState getState() {
		return mState;
	}

	protected synchronized void setState(AudioPlayerState newState) {
		Log.d(TAG, "setState: from: " + mState + " to " + newState);
		mState = newState;
	}

	protected int getStateChangeReason() {
		return mStateChangeReason;
	}

	protected void setStateChangeReason(int reason) {
		mStateChangeReason = reason;
	}

	/**
	 * This calls the abstract getCurrentPosition, so it relies on the subclass being able to
	 * answer in any state.
	 */
	public String toStringEx() {
		StringBuffer sb = new StringBuffer("IAudioPlayer: ");
		sb.append(getStateName(getState()));
		sb.append(", ").append(getPlaylistIndex()).append("/").append(currentPlaylist.size());
		sb.append(" @").append(getCurrentPosition());
		sb.append(", ").append(getSong());
		return sb.toString();
	}

	/**
	 * Takes deleted ids as strings, compared with the decimal form of the playing source id. The
	 * playing id is read before the playlist changes so that its new index can be found. If that
	 * song is gone, an index past the new end is clamped; for example, index 4 in a list that
	 * shrinks to 3 becomes 2, and an empty list gives -1.
	 */
	public void onSongsDeleted(List<String> ids) {
		boolean songsAreStillPlaying = isPlaying() || isPaused();
		boolean currentSongWasDeleted = ids.contains(Integer.toString(getNowPlayingId()));
		if (songsAreStillPlaying && currentSongWasDeleted) {
			stop();
		}
		int nowPlayingId = getNowPlayingId();
		currentPlaylist.onSongsDeleted(ids);
		int index = currentPlaylist.getIndexForSong(nowPlayingId);
		if (index >= 0) {
			mCurrentIndex = index;
		}
		else if (mCurrentIndex >= currentPlaylist.size()) {
			mCurrentIndex = currentPlaylist.size() - 1;
		}
	}

	/**
	 * Stops only when the lost playlist is the one this player drives.
	 */
	public void onLostPlaylistOwnership(AudioPlaylist playlist) {
		if (playlist == currentPlaylist) {
			stop();
		}
	}

	/**
	 * Flips the stored shuffle flag, then reshuffles around the playing song only when shuffle is
	 * now on. Turning shuffle off leaves the order as it is. In both cases the index is looked up
	 * again by source id, since shuffling may move the song.
	 */
	public void onShufflePressed() {
		Content currentSong = getSong();

		SharedPreferences sp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getSharedPreferences();
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean(MUSIC_SHUFFLE_PREF_KEY, !isShuffleOn());
		e.commit();

		if (isShuffleOn()) {
			currentPlaylist.shuffle(currentSong, getShuffleSeed());
		}

		if (currentSong == null) {
			mCurrentIndex = INVALID_PLAYLIST_INDEX;
		}
		else {
			mCurrentIndex = currentPlaylist.getIndexForSong(currentSong.sourceId);
		}
	}

	public static boolean isShuffleOn() {
		SharedPreferences sp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getSharedPreferences();
		return sp.getBoolean(MUSIC_SHUFFLE_PREF_KEY, false);
	}

	/**
	 * @return A seed for use with Random to shuffle the playlist consistently.
	 */
	public static long getShuffleSeed() {
		SharedPreferences sp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getSharedPreferences();
		return sp.getLong(MUSIC_SHUFFLE_SEED_PREF_KEY, System.currentTimeMillis());
	}

	public enum RepeatMode {
		REPEAT_NONE, REPEAT_SINGLE, REPEAT_ALL
	}

	/**
	 * Cycles the stored mode NONE to ALL to SINGLE and back to NONE; getRepeatMode never returns a
	 * value outside those three, so the default branch is not reached.
	 */
	public void onRepeatPressed() {
		RepeatMode curMode = getRepeatMode();

		RepeatMode newMode;
		switch (curMode) {
		case REPEAT_NONE:
			newMode = RepeatMode.REPEAT_ALL;
			break;
		case REPEAT_ALL:
			newMode = RepeatMode.REPEAT_SINGLE;
			break;
		case REPEAT_SINGLE:
			newMode = RepeatMode.REPEAT_NONE;
			break;
		default:
			throw new RuntimeException("Unrecognized repeat mode " + curMode);
		}

		SharedPreferences sp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getSharedPreferences();
		SharedPreferences.Editor e = sp.edit();
		e.putString(MUSIC_REPEAT_PREF_KEY, newMode.name());
		e.commit();
	}

	public static RepeatMode getRepeatMode() {
		SharedPreferences sp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getSharedPreferences();
		String name = sp.getString(MUSIC_REPEAT_PREF_KEY, RepeatMode.REPEAT_NONE.name());
		RepeatMode retVal;
		// A stored name that does not match a mode falls back to REPEAT_NONE instead of throwing.
		try {
			retVal = RepeatMode.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			retVal = RepeatMode.REPEAT_NONE;
		}

		return retVal;
	}

	public enum AudioPlayerState {
		IDLE, PREPARED, PREPARING, STARTED, PAUSED, STOPPED, END, SEEK_PENDING, /**
		 * State while waiting for buffered data
		 */
		BUFFERING, FAILED
	}

	/**
	 * These are codes for the int kept in mStateChangeReason through setStateChangeReason.
	 */
	public static final int CHANGED_REASON_UNKNOWN = 0;
	public static final int CHANGED_REASON_PHONECALL = 1;
	public static final int CHANGED_REASON_FOCUS_LOST = 2;
	public static final int CHANGED_REASON_HEADSET = 3;
	public static final int CHANGED_REASON_WAITING_FOR_AUDIO_FOCUS = 4;

	public interface OnInitCompleteListener {
		void onInitComplete(IAudioPlayer thiz, boolean success);
	}

	public interface OnPlaybackStartedListener {
		void onPlaybackStarted(IAudioPlayer thiz, boolean success);
	}

	public enum PlayPreviousResult {
		REWOUND, CHANGED_TRACK, ALREADY_AT_FIRST_TRACK
	}

}
