/*
 * Serves a cloud file as a read-only descriptor: getMedia asks the device's cloud plug-in for a
 * stream, copies it into a temporary file in the provider's cache dir and opens that file. The
 * stream sits in a volatile field so that cancel, which can run on another thread, sees and closes
 * the same stream getMedia copies from.
 */
package platform.com.bridatix.asp.media;

import android.os.ParcelFileDescriptor;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

/**
 * Serves a cloud storage file: the device's plug-in opens it, it is copied to the provider's cache,
 * and the reader gets that copy, which goes from the cache as soon as it is open.
 */
public class CloudStorageMediaGetter extends MediaGetter {

	private volatile InputStream inputStream;

	public CloudStorageMediaGetter(AspMediaInfo mediaInfo, ASPMediaStoreProvider provider) {
		super(mediaInfo, provider);
	}

	@Override
	protected ParcelFileDescriptor getMedia() throws FileNotFoundException {
		final AspMediaInfo mediaInfo = getMediaInfo();
		final CloudStorageSync plugin = mediaInfo.getDevice().getCloudStorageSync();
		if (plugin == null) {
			throw new FileNotFoundException("No plug-in loaded for " + mediaInfo.getDevice());
		}
		final CloudStreamInfo streamInfo = plugin.getFile(mediaInfo.getMediaType(), mediaInfo.getSourceUri(), mediaInfo.getSourceMediaId());
		// A null info and an info without a stream both count as a missing file, as an IOException
		// while copying does too.
		if (streamInfo == null || streamInfo.getInputStream() == null) {
			throw new FileNotFoundException("No stream for " + mediaInfo);
		}
		inputStream = streamInfo.getInputStream();
		File copy = null;
		try {
			copy = File.createTempFile("cloudmedia", null, getProvider().getContext().getCacheDir());
			FileUtils.copyInputStreamToFile(inputStream, copy);
			return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException("Could not read " + mediaInfo + ": " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
			// This runs after the descriptor is open, so the copy is unlinked while open and the
			// descriptor still reads it; no cache file stays behind when copying fails, and a null
			// copy is ignored.
			FileUtils.deleteQuietly(copy);
		}
	}

	@Override
	public void cancel() {
		IOUtils.closeQuietly(inputStream);
	}
}
