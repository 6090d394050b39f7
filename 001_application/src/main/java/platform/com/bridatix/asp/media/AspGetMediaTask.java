package platform.com.bridatix.asp.media;

/**
 * The one running retrieval of a media item; callers that want the same item wait on it until it
 * finishes.
 */
public class AspGetMediaTask {
	/**
	 * The item whose retrieval this task stands for; fixed for the task's life.
	 */
	private final AspMediaInfo mediaInfo;
	private MediaGetter mediaGetter;

	public AspGetMediaTask(AspMediaInfo mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	public synchronized void setMediaGetter(MediaGetter mediaGetter) {
		this.mediaGetter = mediaGetter;
	}

	/**
	 * Wakes the callers that wait for this item.
	 */
	public synchronized void finish() {
		// The getter is dropped before the waiters wake, so a finished task no longer refers to
		// it.
		mediaGetter = null;
		notifyAll();
	}

	@Override
	public String toString() {
		return "AspGetMediaTask[" + mediaInfo + ", " + mediaGetter + "]";
	}
}
