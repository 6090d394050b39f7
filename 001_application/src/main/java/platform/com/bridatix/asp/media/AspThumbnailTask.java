package platform.com.bridatix.asp.media;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

/**
 * The one running fetch of a thumbnail; callers that want the same thumbnail wait on it until it
 * finishes.
 */
public class AspThumbnailTask {
	private final ImageInfo imageInfo;
	private final ThumbnailGetter thumbnailGetter;

	public AspThumbnailTask(ImageInfo imageInfo, ThumbnailGetter thumbnailGetter) {
		this.imageInfo = imageInfo;
		this.thumbnailGetter = thumbnailGetter;
	}

	/**
	 * Wakes the callers that wait for this thumbnail.
	 */
	public synchronized void finish() {
		// notifyAll rather than notify, so every caller waiting on this task's monitor wakes, not
		// just one.
		notifyAll();
	}

	@Override
	public String toString() {
		return "AspThumbnailTask[" + imageInfo + ", " + thumbnailGetter + "]";
	}
}
