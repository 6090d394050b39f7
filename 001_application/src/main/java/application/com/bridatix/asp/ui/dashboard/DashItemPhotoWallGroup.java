/*
 * Holds one photo wall group: its thumbnails, its query info, the first and last taken times, and
 * a storage id that defaults to -1.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class DashItemPhotoWallGroup {
	public ArrayList<Bitmap> mThumbBmpArray = new ArrayList<Bitmap>();
	public DashItemPhotoWallInfo mDashItemPhotoWallInfo;
	public long mFirstDateTaken = 0;
	public long mLastDateTaken = 0;
	public int oneStorageId = -1;
}
