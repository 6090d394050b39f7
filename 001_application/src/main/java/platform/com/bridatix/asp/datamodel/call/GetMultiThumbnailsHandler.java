/*
 * Counts how many of the listed content ids have a thumbnail that can be opened. Each id goes
 * through getThumbnailUri, which reads the entry's media_type from the provider and maps it to an
 * image or video thumbnail URI. The handler then opens and closes that URI only to test it, and
 * counts only the successes.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers GetMultiThumbnails: prepares the thumbnails of the images and videos whose ids the extra
 * CONTENTID_LIST names ("4,9,12"), and gives in method_result how many could be had.
 */
public class GetMultiThumbnailsHandler implements CallHandler {
    private static final Logger logger = LoggerFactory.getLogger(GetMultiThumbnailsHandler.class);

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        final String idList = extras.getString("CONTENTID_LIST");
        if (idList == null) {
            throw new IllegalArgumentException(method + " requires the extra CONTENTID_LIST");
        }
        final ContentResolver resolver = context.getContentResolver();
        int count = 0;
        // Entries are trimmed, so "4, 9" works, but a non-numeric entry makes Long.parseLong throw
        // NumberFormatException out of the call.
        for (String id : idList.split(",")) {
            final Uri thumbnailUri = getThumbnailUri(resolver, Long.parseLong(id.trim()));
            if (thumbnailUri == null) {
                continue;
            }
            try {
                // Opening the descriptor is the test itself; it is closed at once because only the
                // count is returned.
                final ParcelFileDescriptor thumbnail = resolver.openFileDescriptor(thumbnailUri, "r");
                if (thumbnail != null) {
                    thumbnail.close();
                    count++;
                }
            } catch (FileNotFoundException e) {
                // A missing thumbnail is logged and not counted; a failed close also skips the
                // count, because count++ comes after close.
                logger.debug("No thumbnail for {}", thumbnailUri);
            } catch (IOException e) {
                logger.debug("Trouble closing thumbnail {}", thumbnailUri);
            }
        }
        final Bundle result = new Bundle();
        result.putInt("method_result", count);
        return result;
    }

    private static Uri getThumbnailUri(ContentResolver resolver, long id) {
        // Stays 0 when the query returns no cursor or no row, which falls to the default case and
        // yields null.
        int mediaType = 0;
        final Cursor cursor = resolver.query(ASPMediaStore.Files.getEntryUri(id), new String[] {"media_type"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mediaType = cursor.getInt(0);
            }
            cursor.close();
        }
        // Type 1 maps to an image thumbnail URI and type 3 to a video one; any other type has no
        // thumbnail.
        switch (mediaType) {
            case 1:
                return CloudGatewayMediaStore.Images.Thumbnails.getEntryUri(id);
            case 3:
                return CloudGatewayMediaStore.Video.Thumbnails.getEntryUri(id);
            default:
                return null;
        }
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
