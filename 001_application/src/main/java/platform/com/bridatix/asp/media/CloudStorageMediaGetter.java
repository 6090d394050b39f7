package platform.com.bridatix.asp.media;

import android.os.ParcelFileDescriptor;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Serves a cloud storage file: the device's plug-in opens it, and a thread pipes it to the reader.
 */
public class CloudStorageMediaGetter extends MediaGetter {
	private static final String TAG = "mfl_CloudStorageMediaGetter";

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
		if (streamInfo == null || streamInfo.getInputStream() == null) {
			throw new FileNotFoundException("No stream for " + mediaInfo);
		}
		inputStream = streamInfo.getInputStream();
		final ParcelFileDescriptor[] pipe;
		try {
			pipe = ParcelFileDescriptor.createPipe();
		} catch (IOException e) {
			IOUtils.closeQuietly(inputStream);
			throw new FileNotFoundException("No pipe: " + e.getMessage());
		}
		new Thread("CloudStorageMediaGetter") {
			@Override
			public void run() {
				final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
				try {
					IOUtils.copyLarge(inputStream, out);
				} catch (IOException e) {
					Log.w(TAG, "stream of " + mediaInfo + " ended early", e);
				} finally {
					IOUtils.closeQuietly(inputStream);
					IOUtils.closeQuietly(out);
				}
			}
		}.start();
		return pipe[0];
	}

	@Override
	public void cancel() {
		IOUtils.closeQuietly(inputStream);
	}
}
