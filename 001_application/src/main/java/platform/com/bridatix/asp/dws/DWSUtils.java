/*
 * Holds the media service's relative URL prefixes and builds download URIs by appending an encoded
 * file path to the download prefix.
 */
package platform.com.bridatix.asp.dws;

import platform.com.bridatix.asp.util.UtilityPluginSLPF;

public class DWSUtils
{
	public static final String MEDIA_DOWNLOAD_PATH = "v1/media/download/";
	public static final String IMAGE_THUMBNAIL_PATH = "v1/images/thumbnail/";
	public static final String VIDEO_THUMBNAIL_PATH = "v1/video/thumbnail/";
	public static final String ALBUM_ART_PATH = "v1/audio/albumart/";
	public static final String VIDEO_CAPTION_PATH = "v1/video/caption/";

	public static String makeDownloadUriFromPath(final String filePath)
	{
		// A null path yields null; otherwise the path passes through
		// UtilityPluginSLPF.getEncryptStr before being appended.
		return filePath == null ? null : DWSUtils.MEDIA_DOWNLOAD_PATH + UtilityPluginSLPF.getEncryptStr(filePath);
	}
}
