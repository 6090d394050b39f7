/*
 * Wires the shared local-media deleter to images: the constructor passes the base class the app's
 * image media URI, a new image journal and the platform's external image URI, and the log tag is
 * this class's logger name.
 */
package platform.com.bridatix.asp.media;

import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

public class LocalImageDeleter extends BaseLocalMediaDeleter {
	private static final Logger logger = LoggerFactory.getLogger(LocalImageDeleter.class);

	/**
	 * @param device
	 */
	public LocalImageDeleter(DeviceSLPF device) {
		super(device,
			ASPMediaStore.Images.Media.CONTENT_URI,
			new ASPMediaStore.Images.Journal(),
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/* (non-Javadoc)
	 * @see platform.com.bridatix.asp.media.BaseLocalMediaDeleter#getLogTag()
	 */
	@Override
	protected String getLogTag() {
		return logger.getName();
	}
}
