package uicommon.com.bridatix.asp.util;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;

/**
 * A cached thumbnail file with the ImageInfo it was made for.
 */
public class FileImageInfo {

	private final ImageInfo imageInfo;
	private final File file;

	public FileImageInfo(ImageInfo imageInfo, File file) {
		this.imageInfo = imageInfo;
		this.file = file;
	}

	/** The ImageInfo is read from the info file that the cache wrote beside the data file; null if unreadable. */
	public FileImageInfo(File infoFile, File dataFile) {
		ImageInfo info = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(infoFile));
			// Any failure, from a missing file to a class that no longer matches the written
			// ImageInfo, is logged and leaves imageInfo null. The data file is kept either way.
			info = (ImageInfo) in.readObject();
		} catch (Exception e) {
			Log.w("mfl_FileImageInfo", "Unable to read " + infoFile, e);
		} finally {
			// closeQuietly takes the null left when the stream could not be opened.
			IOUtils.closeQuietly(in);
		}
		this.imageInfo = info;
		this.file = dataFile;
	}

	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	public File getFile() {
		return file;
	}
}
