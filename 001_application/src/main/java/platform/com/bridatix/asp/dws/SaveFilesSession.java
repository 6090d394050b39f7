package platform.com.bridatix.asp.dws;

/**
 * A session in which another device saves files to this one, as the file transfer manager keeps
 * and cancels it.
 */
public interface SaveFilesSession {
	/**
	 * The id under which the manager keeps and looks up the session.
	 */
	String getSessionId();

	boolean isAutoUpload();

	boolean isInProgress();

	/**
	 * Drops what the session holds once the manager forgets it.
	 */
	void cleanup();
}
