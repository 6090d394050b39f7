package uicommon.com.bridatix.asp.util;

import android.database.Cursor;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The one playlist that the audio players share: the songs of the list that the user played
 * from, in play order, owned by the player that plays them.
 */
public class AudioPlaylist {

	/**
	 * Created with the class, so every player gets the same list and owner.
	 */
	private static final AudioPlaylist INSTANCE = new AudioPlaylist();

	private final List<IAudioPlayer.Content> songs = new ArrayList<IAudioPlayer.Content>();
	private boolean advanceOnError;
	private IAudioPlayer owningPlayer;

	public static AudioPlaylist getInstance() {
		return INSTANCE;
	}

	/**
	 * The playlist becomes the adapter's rows of the given media type, shuffled when shuffle is
	 * on; skipBadFiles tells the players to go on to the next song when one fails.
	 */
	public synchronized void makePlaylist(ContentAdapter<?> adapter, int mediaType, boolean skipBadFiles) {
		// The former songs are gone even when the adapter has no rows.
		songs.clear();
		advanceOnError = skipBadFiles;
		// Without a media_type column every row is taken, and each is given the requested
		// mediaType.
		final boolean hasMediaType = adapter.getColumnIndex("media_type") >= 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows the adapter cannot move to are skipped, not taken as empty songs.
			if (adapter.moveToPosition(i) && (!hasMediaType || CursorUtils.getInt(adapter, "media_type") == mediaType)) {
				songs.add(songFromCursor(adapter, mediaType));
			}
		}
		if (IAudioPlayer.isShuffleOn()) {
			// The shared seed with no first song gives the same order from the same rows and seed.
			shuffle(null, IAudioPlayer.getShuffleSeed());
		}
	}

	private static IAudioPlayer.Content songFromCursor(Cursor cursor, int mediaType) {
		final IAudioPlayer.Content song = new IAudioPlayer.Content();
		song.sourceId = CursorUtils.getInt(cursor, "_id");
		song.deviceId = CursorUtils.getInt(cursor, "device_id");
		song.sourceMediaId = CursorUtils.getString(cursor, "source_media_id");
		song.data = CursorUtils.getString(cursor, "_data");
		song.mimeType = CursorUtils.getString(cursor, "mime_type");
		song.displayName = CursorUtils.getString(cursor, "_display_name");
		song.mediaType = mediaType;
		song.uri = CursorUtils.getString(cursor, "full_uri");
		song.thumbUri = CursorUtils.getString(cursor, "thumbnail_uri");
		song.artist = CursorUtils.getString(cursor, "artist");
		song.artistId = CursorUtils.getInt(cursor, "artist_id");
		song.album = CursorUtils.getString(cursor, "album");
		song.albumId = CursorUtils.getInt(cursor, "album_id");
		song.sourceAlbumId = CursorUtils.getString(cursor, "source_album_id");
		song.title = CursorUtils.getString(cursor, "title");
		song.size = CursorUtils.getLong(cursor, "_size");
		song.duration = CursorUtils.getInt(cursor, "duration");
		song.captionType = CursorUtils.getString(cursor, "caption_type");
		song.captionURI = CursorUtils.getString(cursor, "caption_uri");
		song.captionIndexURI = CursorUtils.getString(cursor, "caption_index_uri");
		song.dupId = CursorUtils.getInt(cursor, "dup_id");
		// ImageInfo is built for the requested mediaType, not read from a column.
		song.imageInfo = ImageInfo.fromCursor(cursor, mediaType);
		return song;
	}

	public synchronized int size() {
		return songs.size();
	}

	/** The song at the index, or null when the index is outside the playlist. */
	public synchronized IAudioPlayer.Content getSongByIndex(int index) {
		// The -1 from getIndexForSong lands here, so getSongById returns null for an unknown id.
		return index >= 0 && index < songs.size() ? songs.get(index) : null;
	}

	public synchronized IAudioPlayer.Content getSongById(int sourceId) {
		return getSongByIndex(getIndexForSong(sourceId));
	}

	/** The index of the song with the id, or -1. */
	public synchronized int getIndexForSong(int sourceId) {
		// A linear scan. When ids repeat, the first song in play order wins.
		for (int i = 0; i < songs.size(); i++) {
			if (songs.get(i).sourceId == sourceId) {
				return i;
			}
		}
		return -1;
	}

	/** Points the song at the index to where it now is; false when there is no such song. */
	public synchronized boolean setSongByIndex(int index, int sourceId, int deviceId, String path) {
		final IAudioPlayer.Content song = getSongByIndex(index);
		if (song == null) {
			return false;
		}
		// The song object is changed in place and keeps its position, so any holder of it sees the
		// new ids and path.
		song.sourceId = sourceId;
		song.deviceId = deviceId;
		song.data = path;
		return true;
	}

	public synchronized boolean shouldAdvanceOnError() {
		return advanceOnError;
	}

	/** Shuffles the songs by the seed; the given song, if any, goes first. */
	public synchronized void shuffle(IAudioPlayer.Content firstSong, long seed) {
		// The whole list is shuffled first; the first song is then moved to the front while the
		// rest keep the seeded order. remove matches by equals, and a song not in the list is not
		// added.
		Collections.shuffle(songs, new Random(seed));
		if (firstSong != null && songs.remove(firstSong)) {
			songs.add(0, firstSong);
		}
	}

	/** Drops the songs whose ids (as decimal text) are given. */
	public synchronized void onSongsDeleted(List<String> ids) {
		for (Iterator<IAudioPlayer.Content> it = songs.iterator(); it.hasNext();) {
			// Ids are compared as decimal text: sourceId 42 matches "42" but not "042" or " 42".
			if (ids.contains(Integer.toString(it.next().sourceId))) {
				it.remove();
			}
		}
	}

	public synchronized IAudioPlayer getOwningPlayer() {
		return owningPlayer;
	}

	/**
	 * The new owner (null: none) takes the playlist; the former owner is told that it lost it,
	 * unless it is the one that gives it up.
	 */
	public void takeOwnership(IAudioPlayer newOwner, IAudioPlayer releasingPlayer) {
		final IAudioPlayer formerOwner;
		// The former owner is called after the lock is released, so its callback can use the
		// playlist without this call holding the lock.
		synchronized (this) {
			formerOwner = owningPlayer;
			owningPlayer = newOwner;
		}
		// No call when the owner stays the same or when the former owner gives the playlist up
		// itself. Replacing the owner with null still tells the former one.
		if (formerOwner != null && formerOwner != newOwner && formerOwner != releasingPlayer) {
			formerOwner.onLostPlaylistOwnership(this);
		}
	}

	/** A cursor over the songs whose ids are in the list (not in it, if inverse); all for a null list. */
	public synchronized Cursor makeCursor(List<Long> ids, boolean inverse) {
		final List<IAudioPlayer.Content> rows = new ArrayList<IAudioPlayer.Content>();
		for (IAudioPlayer.Content song : songs) {
			// sourceId is widened to Long to match the list. "!= inverse" flips the test: with ids
			// [3], false keeps only song 3 and true keeps all but 3. A null list keeps every song,
			// whatever inverse says.
			if (ids == null || ids.contains(Long.valueOf(song.sourceId)) != inverse) {
				rows.add(song);
			}
		}
		return new IAudioPlayer.PlayListCursor(rows);
	}
}
