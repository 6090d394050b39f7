/*
 * Builds up to MAX_GROUPS day groups from the gateway's image store by reading the rows newest
 * first and cutting them at each local day boundary. Each count call reloads the groups and then
 * replaces mGroups. The day key ties groups to cards in mCardGroups, and removed days in
 * mRemovedDays. A group that is still present is reused across reloads, so its decoded thumbnails
 * are not decoded again. Every public method is synchronized on the instance that these maps
 * belong to.
 */
package application.com.bridatix.asp.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import application.com.bridatix.asp.ui.dashboard.DashItem;
import application.com.bridatix.asp.ui.dashboard.DashItemPhotoWall;
import application.com.bridatix.asp.ui.dashboard.DashItemPhotoWallGroup;
import application.com.bridatix.asp.ui.dashboard.DashItemPhotoWallInfo;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The photo wall groups of the dashboard: the latest days on which at least MIN_PHOTOS photos were
 * taken, on any device, newest first. Each photo wall card shows one group; a group whose card was
 * dismissed is not made again.
 */
public class PhotoWallManager {
	private static final int MIN_PHOTOS = 5;
	private static final int MAX_GROUPS = 3;
	private static final int MAX_THUMBNAILS = 10;
	/**
	 * The target edge in pixels for decoded thumbnails; images are sampled down toward it.
	 */
	private static final int THUMBNAIL_SIZE = 512;

	private static PhotoWallManager sInstance;

	private final Context mContext;
	/** groups by the start of their day */
	private final LinkedHashMap<Long, DashItemPhotoWallGroup> mGroups = new LinkedHashMap<Long, DashItemPhotoWallGroup>();
	/**
	 * Maps each card to the day key of the group it shows.
	 */
	private final HashMap<DashItem, Long> mCardGroups = new HashMap<DashItem, Long>();
	/**
	 * Days whose card was removed; loadGroups skips their rows so no group is built for them.
	 */
	private final HashSet<Long> mRemovedDays = new HashSet<Long>();

	public static synchronized PhotoWallManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PhotoWallManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private PhotoWallManager(Context context) {
		mContext = context;
	}

	/**
	 * Reads the photos again and gives the number of groups.
	 */
	public synchronized int getPhotoWallGroupCount() {
		loadGroups();
		return mGroups.size();
	}

	public synchronized DashItemPhotoWallGroup getPhotoWallGroup(int index) {
		// Indexes follow insertion order, which is newest day first; a list copy is made on each
		// call.
		return index >= 0 && index < mGroups.size() ? new ArrayList<DashItemPhotoWallGroup>(mGroups.values()).get(index) : null;
	}

	/**
	 * The card's group; a card that has none yet takes the newest group that no other card shows.
	 */
	public synchronized DashItemPhotoWallGroup getPhotoWallGroup(DashItem dashItem) {
		Long day = mCardGroups.get(dashItem);
		// A saved day can be missing after a reload, for example when no longer enough photos were
		// found; the card then takes a new group.
		if (day == null || !mGroups.containsKey(day)) {
			day = null;
			for (Long candidate : mGroups.keySet()) {
				if (!mCardGroups.containsValue(candidate)) {
					day = candidate;
					break;
				}
			}
			if (day == null) {
				return null;
			}
			mCardGroups.put(dashItem, day);
		}
		return mGroups.get(day);
	}

	public synchronized int getPhotoWallGroupIndex(DashItemPhotoWallGroup group) {
		return new ArrayList<DashItemPhotoWallGroup>(mGroups.values()).indexOf(group);
	}

	public synchronized void removePhotoWallGroup(DashItemPhotoWall dashItem) {
		// Does nothing when the card has no group, so that day stays eligible.
		Long day = mCardGroups.remove(dashItem);
		if (day != null) {
			mRemovedDays.add(day);
			mGroups.remove(day);
		}
	}

	private void loadGroups() {
		Cursor cursor = mContext.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI,
				new String[] {"device_id", "datetaken", "_data", "thumb_data"}, "media_type=? AND datetaken>0",
				new String[] {String.valueOf(CloudGatewayMediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)}, "datetaken DESC");
		if (cursor == null) {
			return;
		}
		LinkedHashMap<Long, DashItemPhotoWallGroup> groups = new LinkedHashMap<Long, DashItemPhotoWallGroup>();
		try {
			long day = -1;
			DashItemPhotoWallGroup group = null;
			int count = 0;
			List<String> paths = new ArrayList<String>();
			// Stops once MAX_GROUPS groups are found, or at the end of the cursor.
			while (groups.size() < MAX_GROUPS) {
				boolean more = cursor.moveToNext();
				long dateTaken = more ? cursor.getLong(1) : 0;
				// A change of day, or the end of the rows, closes the current day before the next
				// one starts.
				if (!more || startOfDay(dateTaken) != day) {
					if (group != null && count >= MIN_PHOTOS) {
						// Reusing the group already held for this day keeps its thumbnails and the
						// object the cards refer to.
						groups.put(day, mGroups.containsKey(day) ? mGroups.get(day) : finishGroup(group, day, paths));
					}
					if (!more) {
						break;
					}
					day = startOfDay(dateTaken);
					group = mRemovedDays.contains(day) ? null : new DashItemPhotoWallGroup();
					count = 0;
					paths.clear();
					if (group != null) {
						// Rows come sorted by date taken, newest first, so the first row of a day
						// gives its latest time. The assignment at 676 runs for each row, so it
						// ends on the earliest time.
						group.mLastDateTaken = dateTaken;
						group.oneStorageId = cursor.getInt(0);
					}
				}
				if (group != null) {
					count++;
					group.mFirstDateTaken = dateTaken;
					if (group.oneStorageId != cursor.getInt(0)) {
						// -1 marks a day whose photos come from more than one device.
						group.oneStorageId = -1;
					}
					// Prefers the thumbnail path (column 3) and falls back to the file path
					// (column 2).
					String path = cursor.getString(3) != null ? cursor.getString(3) : cursor.getString(2);
					if (path != null && paths.size() < MAX_THUMBNAILS) {
						paths.add(path);
					}
				}
			}
		} finally {
			cursor.close();
		}
		// Runs only after a full read; when the query returns null, the old groups stay.
		mGroups.clear();
		mGroups.putAll(groups);
	}

	private DashItemPhotoWallGroup finishGroup(DashItemPhotoWallGroup group, long day, List<String> paths) {
		// The card's query covers the day from its start up to the start of the next day,
		// excluding the latter.
		group.mDashItemPhotoWallInfo = new DashItemPhotoWallInfo(mContext.getString(R.string.photo_wall_title_first),
				"media_type=? AND datetaken>=? AND datetaken<?", new String[] {
						String.valueOf(CloudGatewayMediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(day), String.valueOf(nextDay(day))});
		for (String path : paths) {
			Bitmap bitmap = decodeThumbnail(path);
			if (bitmap != null) {
				group.mThumbBmpArray.add(bitmap);
			}
		}
		return group;
	}

	private static Bitmap decodeThumbnail(String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// For example, a 4000×3000 image gives 4000/512 = 7, which BitmapFactory rounds down to a
		// power of two, 4; an image smaller than 512 pixels gives 0, so 1 is used.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Midnight of the local day in the default time zone.
	 */
	private static long startOfDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static long nextDay(long day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(day);
		// Adding a calendar day, rather than a fixed 24 hours, keeps the bound right on days when
		// the clock shifts.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
}
