package platform.com.bridatix.asp.datamodel.call;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.File;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Answers DeleteFile (arg = the file's row id): deletes the row, and the file itself with its entry
 * in the device's media store when it is on the local device. method_result is 0 when the row was
 * deleted, -1 otherwise.
 */
public class DeleteCallHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();
        // A null or non-numeric arg throws NumberFormatException, and no result is returned.
        result.putInt("method_result", delete(context.getContentResolver(), Long.parseLong(arg)) ? 0 : -1);
        return result;
    }

    private boolean delete(ContentResolver resolver, long rowId) {
        final Uri entryUri = ASPMediaStore.Files.getEntryUri(rowId);
        String path = null;
        // If no row matches, path stays null, so the file branch is skipped and only the provider
        // delete is tried.
        int mediaType = 0;
        long deviceId = 0;
        final Cursor cursor = resolver.query(entryUri, new String[] {"device_id", "_data", "media_type"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                deviceId = cursor.getLong(0);
                path = cursor.getString(1);
                mediaType = cursor.getInt(2);
            }
            cursor.close();
        }
        final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);
        if (device != null && device.getDeviceTransportType() == CloudGatewayDeviceTransportType.LOCAL && path != null) {
            // The result of the file delete is ignored; the media store entry and the row go even
            // if the file stays.
            new File(path).delete();
            // as the app's own local deletes do, so that the next local sync doesn't bring the file back
            final Uri mediaStoreUri = mediaType == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : mediaType == 2 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : mediaType == 3 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
            // Types 1, 2 and 3 pick images, audio and video; any other type uses the generic
            // external files table. Entries are matched by path, so every entry for that path is
            // removed.
            resolver.delete(mediaStoreUri, "_data=?", new String[] {path});
        }
        // The row is deleted last, after the lookups that needed its device and path.
        return resolver.delete(entryUri, null, null) > 0;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
