package platform.com.bridatix.asp.media;

import java.util.ArrayList;

/**
 * Told how a delete task goes: what it deletes, how far it is, and how it ended.
 */
public interface IDeleteProgress {
	void setFileNames(ArrayList<String> fileNames);

	/**
	 * The first file's name, and how many files are to go.
	 */
	void setFileInfo(String aFileName, int numDeletes);

	/**
	 * Called once per deleted file, with count going from 1 to total.
	 */
	void onProgress(int count, int total);

	void onComplete(int total);

	void onCancelled();
}
