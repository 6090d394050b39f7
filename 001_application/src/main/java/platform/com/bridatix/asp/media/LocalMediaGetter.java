/*
 * Opens a locally stored media item read-only for the base getter's openMedia, which calls
 * getMedia; cancel has nothing to stop.
 */
package platform.com.bridatix.asp.media;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

public class LocalMediaGetter extends MediaGetter{

	/**
	 * @param mediaInfo
	 * @param provider
	 */
	public LocalMediaGetter(AspMediaInfo mediaInfo, ASPMediaStoreProvider provider) {
		super(mediaInfo, provider);
	}

	/* (non-Javadoc)
	 * @see platform.com.bridatix.asp.media.MediaGetter#getMedia()
	 */
	@Override
	protected ParcelFileDescriptor getMedia() throws FileNotFoundException {
		// The source URI string is used directly as a file path; if the file cannot be opened,
		// ParcelFileDescriptor.open throws FileNotFoundException.
		ParcelFileDescriptor result = ParcelFileDescriptor.open(new File(getMediaInfo().getSourceUri()), ParcelFileDescriptor.MODE_READ_ONLY);

		if (result == null) {
			throw new FileNotFoundException("Local image not found.");
		} 

		return result;
	}

	/* (non-Javadoc)
	 * @see platform.com.bridatix.asp.media.MediaGetter#cancel()
	 */
	@Override
	public void cancel() {
	}

}
