package platform.com.bridatix.asp.util;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import platform.com.bridatix.asp.datamodel.filebrowser.CachedCloudFile;
import platform.com.bridatix.asp.datamodel.filebrowser.LocalASPFileSLPF;

/**
 * File helpers for transfers and caches. Storage that is busy (a card being scanned) can fail a
 * first open or size read, so those are retried a few times.
 */
public class AspFileUtilsSLPF {

	private static final int RETRY_COUNT = 3;
	private static final long RETRY_WAIT_MS = 200;

	public static void copyFile(File source, File target) throws IOException {
		FileUtils.copyFile(source, target);
	}

	/**
	 * Moves source to target. When target exists and needRename is set, the file gets a free name
	 * "name (n).ext" beside it; otherwise target is replaced. Returns where the file now is.
	 */
	public static File moveFile(File source, File target, boolean needRename) throws IOException {
		File dest = target;
		if (dest.exists()) {
			if (needRename) {
				final String base = FilenameUtils.getBaseName(target.getName());
				final String ext = FilenameUtils.getExtension(target.getName());
				// Counts from 1 to the first free name: with "a.jpg" taken, the file becomes "a
				// (1).jpg", then "a (2).jpg". A name with no extension gets no dot.
				for (int i = 1; dest.exists(); i++) {
					dest = new File(target.getParentFile(), base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
				}
			} else {
				// Commons IO moveFile refuses an existing destination, so the old file is deleted
				// first.
				FileUtils.forceDelete(dest);
			}
		}
		FileUtils.moveFile(source, dest);
		return dest;
	}

	/**
	 * True when target exists with the same content as source.
	 */
	public static boolean chcekDuplicateFile(File source, File target) throws IOException {
		return target.exists() && FileUtils.contentEquals(source, target);
	}

	public static void deletePrivateFile(File file) {
		FileUtils.deleteQuietly(file);
	}

	public static long getFileSizeWithRetry(File file) {
		long size = file.length();
		for (int i = 0; size == 0 && i < RETRY_COUNT && !file.exists(); i++) {
			sleep();
			size = file.length();
		}
		return size;
	}

	public static OutputStream openFileOutputStreamWithRetry(File file, boolean append) throws FileNotFoundException {
		// Opens up to RETRY_COUNT + 1 times: one try plus three retries 200 ms apart, about 600 ms
		// of waiting before the last FileNotFoundException is thrown.
		for (int i = 0;; i++) {
			try {
				return new FileOutputStream(file, append);
			} catch (FileNotFoundException e) {
				if (i >= RETRY_COUNT) {
					throw e;
				}
				sleep();
			}
		}
	}

	/**
	 * The id that names a file within its device: the path of a local file, the cloud id of a
	 * cloud file.
	 */
	public static String getUriFromASPFile(ASPFile aspFile) {
		if (aspFile instanceof LocalASPFileSLPF) {
			return ((LocalASPFileSLPF) aspFile).getFile().getAbsolutePath();
		} else if (aspFile instanceof CachedCloudFile) {
			return ((CachedCloudFile) aspFile).getCloudId();
		}
		// Any other file falls back to its name.
		return aspFile.getName();
	}

	private static void sleep() {
		try {
			Thread.sleep(RETRY_WAIT_MS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can see it; the retry goes on without the
			// full wait.
			Thread.currentThread().interrupt();
		}
	}
}
