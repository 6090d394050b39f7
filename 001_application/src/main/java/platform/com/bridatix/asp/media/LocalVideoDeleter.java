/*
 * Wires the shared local-media deleter to videos and overrides processLinkedFileDeletes to remove
 * caption files whose paths are stored in the row's values.
 */
package platform.com.bridatix.asp.media;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

public class LocalVideoDeleter extends BaseLocalMediaDeleter {
		private static final Logger logger = LoggerFactory.getLogger(LocalVideoDeleter.class);
		/**
		 * Columns of the row's ContentValues whose values are caption file paths.
		 */
		private static final String[] DELETE_FILE_FIELDS = {
			"caption_uri",
			"caption_index_uri",
		};

		/**
		 * @param device
		 */
		public LocalVideoDeleter(DeviceSLPF device) {
			super(device,
				ASPMediaStore.Video.Media.CONTENT_URI,
				new ASPMediaStore.Video.Journal(),
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}

		/* (non-Javadoc)
		 * @see platform.com.bridatix.asp.media.BaseLocalMediaDeleter#getLogTag()
		 */
		@Override
		protected String getLogTag() {
			return logger.getName();
		}

		@Override
		protected void processLinkedFileDeletes(ContentValues cv, String origFilePath) {
			// Missing or empty values and paths with no file behind them are skipped; origFilePath
			// is not read here.
			for (int i = 0; i < DELETE_FILE_FIELDS.length; i++) {
				String path = cv.getAsString(DELETE_FILE_FIELDS[i]);
				if (StringUtils.isNotEmpty(path)) {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}

}
