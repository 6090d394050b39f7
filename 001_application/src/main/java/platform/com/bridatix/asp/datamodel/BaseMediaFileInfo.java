/*
 * Base for media file tables that fills in missing date and MIME values before an insert and opens
 * file content by device transport. openFile reads the row's device, media type and location under
 * the database read lock, then picks a getter: local, remote through reflection, or cloud storage.
 * The private API permission is held for the whole open and released in every case.
 * getStreamContentType reads the MIME type of the context URI through the provider.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.media.AspMediaInfo;
import platform.com.bridatix.asp.media.CloudStorageMediaGetter;
import platform.com.bridatix.asp.media.LocalMediaGetter;
import platform.com.bridatix.asp.media.MediaGetter;

public abstract class BaseMediaFileInfo extends PublicMediaInfo {

  /**
   * Returned by getJoinedTableColumnNames for the joined table.
   */
  protected static final String[] JOINED_COLUMN_NAMES = {
      "_id",
      "_data",
      "thumb_data",
      "source_media_id"
  };

  @Override
  public String[] getStreamContentType(final MediaInfoContext mediaInfoContext) {
    String out = null;
    final String[] projection = {"mime_type"};

    Cursor cursor = null;
    try {
      cursor = mediaInfoContext.provider.query(mediaInfoContext.uri, projection, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        out = cursor.getString(0);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // A missing row or null MIME type gives null rather than an empty array.
    return (out != null) ? new String[]{out} : null;
  }

  private AspMediaInfo queryMediaInfo(final MediaInfoContext mediaInfoContext, final long rowId) {
    final String[] projection = {
        "device_id",
        "source_media_id",
        "media_type",
        "full_uri",
        "_data"
    };
    Cursor cursor = null;
    AspMediaInfo aspMediaInfo = null;

    // Hold a read lock for this block since we are referencing the non-thread-safe device management infrastructure
    final Long transactionId = mediaInfoContext.dbLock.readLock();
    try {
      cursor = mediaInfoContext.db.query(getQueryTableName(mediaInfoContext), projection, "_id=?",
          new String[]{Long.toString(rowId)}, null, null, null);
      if (cursor != null) {
        int sourceMediaIdIndex = cursor.getColumnIndex("source_media_id");
        int deviceIdIndex = cursor.getColumnIndex("device_id");
        int mediaTypeIndex = cursor.getColumnIndex("media_type");

        if (cursor.moveToFirst()) {
          final String sourceMediaId = cursor.getString(sourceMediaIdIndex);

          final int deviceId = cursor.getInt(deviceIdIndex);
          final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);

          if (device != null) {
            // Local devices store the path in _data; every other transport reads full_uri.
            final int uriColumnIndex = cursor
                .getColumnIndex((device.getDeviceTransportType() == CloudGatewayDeviceTransportType.LOCAL) ? "_data"
                    : "full_uri");

            final int mediaType = cursor.getInt(mediaTypeIndex);
            final String fullUri = cursor.getString(uriColumnIndex);

            // The result stays null when the row is missing or its device id is unknown, which
            // openFile reports as FileNotFoundException.
            aspMediaInfo = new AspMediaInfo(rowId, device, mediaType, sourceMediaId, mediaInfoContext.uri, fullUri);
          }
        }
      }
    } finally {
      mediaInfoContext.dbLock.readUnlock(transactionId);
      if (cursor != null) {
        cursor.close();
      }
    }

    return aspMediaInfo;
  }

  @Override
  public ParcelFileDescriptor openFile(final MediaInfoContext mediaInfoContext, final long rowId) throws FileNotFoundException, InterruptedException {
    MediaGetter mediaGetter = null;
    // Acquired before any lookup so the finally block can release it on every exit, including both
    // FileNotFoundException throws.
    mediaInfoContext.provider.acquirePrivateApiPermission();
    try {
      final AspMediaInfo aspMediaInfo = queryMediaInfo(mediaInfoContext, rowId);
      if (aspMediaInfo != null) {
        final DeviceSLPF device = aspMediaInfo.getDevice();
        switch (device.getDeviceTransportType()) {
          case LOCAL:
            mediaGetter = new LocalMediaGetter(aspMediaInfo, mediaInfoContext.provider);
            break;
          case SLINK:
            // Inside the cloud gateway build no remote getter is created, so SLINK rows end in the
            // "No ImageMediaGetter" exception.
            if (!IASPApplication2.IS_CLOUD_GATEWAY) {
              // The remote media getter is instantiated through reflection.
              try {
                Class clazz = Class.forName("d2d.com.samsung.media.ASP10RemoteMediaGetter");
                Constructor constructor = clazz.getConstructor(AspMediaInfo.class, ASPMediaStoreProvider.class);
                mediaGetter = (MediaGetter) constructor.newInstance(aspMediaInfo, mediaInfoContext.provider);
              } catch (Exception e) {
                e.printStackTrace();
                mediaGetter = null;
              }
            }
            break;
          case WEB_STORAGE:
            mediaGetter = new CloudStorageMediaGetter(aspMediaInfo, mediaInfoContext.provider);
            break;
        }
      } else {
        throw new FileNotFoundException("Record does not exist for Uri: " + mediaInfoContext.uri);
      }

      // Also reached for transport types the switch does not handle.
      if (mediaGetter == null) {
        throw new FileNotFoundException("No ImageMediaGetter has been implemented.");
      }
      return mediaGetter.openMedia();
    } finally {
      mediaInfoContext.provider.releasePrivateApiPermission();
    }
  }

  @Override
  public long handleInsert(final MediaInfoContext mediaInfoContext, final ContentValues updateValues, final ContentValues originalValues) {
    // Called as the system is attempting to insert into the query table view.  Do whatever management is necessary and
    // then forward the request on to the base implementation.  Use our private implementation methods as necessary.
    if (!updateValues.containsKey("date_added")) {
      Long current = System.currentTimeMillis() / 1000;
      if (updateValues.containsKey("date_modified")) {
        current = updateValues.getAsLong("date_modified");
      } else {
        updateValues.put("date_modified", current);
      }
      updateValues.put("date_added", current);
    } else if (!updateValues.containsKey("date_modified")) {
      Long current = updateValues.getAsLong("date_added");
      updateValues.put("date_modified", current);
    }

    String type = updateValues.getAsString("mime_type");
    // The derived type is stored only when non-empty, so an unknown extension leaves mime_type
    // unset.
    if (StringUtils.isEmpty(type)) {
      // Mime-type not provided.  Derive it from the name.
      final String name = updateValues.getAsString("_display_name");
      type = FileTypeHelper.getMimeTypeForFile(name, null);
      if (StringUtils.isNotEmpty(type)) {
        updateValues.put("mime_type", type);
      }
    }

    return super.handleInsert(mediaInfoContext, updateValues, originalValues);
  }

  @Override
  protected String[] getJoinedTableColumnNames() {
    return JOINED_COLUMN_NAMES;
  }
}
