/*
 * Turns a browsed directory into cursor rows on demand, using the file browser that the base class
 * holds in mFileBrowserRef. fillWindow walks the browser's files from the requested position, and
 * putRow writes each column of mColumns. Provider-backed values are looked up through getMediaRow
 * at most once per row. getCount and getExtras read the same browser, and each gives nothing when
 * no browser is held.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.IOException;

import platform.com.bridatix.asp.datamodel.BaseASPFileBrowserCrossProcessCursor;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

/**
 * The rows of a file_browser2 query: one per file of the directory, in the file browser's order,
 * with the FileBrowserColumns that the projection names (without a projection, all of them and the
 * media_type, full_uri, is_lock and what its thumbnail loader reads, the file's row id, orientation, size, album,
 * device and data path; all but media_type and device_id are those of the file's row in the provider).
 */
public class CachedFileBrowserCursor extends BaseASPFileBrowserCrossProcessCursor {
    /**
     * Used when the query has no projection, and this order becomes the cursor's column order.
     * Each name needs a case in putRow, or its column comes out null.
     */
    private static final String[] DEFAULT_COLUMNS = {"_id", "mime_type", "_display_name", "document_id", "last_modified", "_size",
            "local_data", "asp_media_id", "icon", "home_sync_flags", "media_type", "full_uri", "is_lock", "orientation", "width", "height",
            "album_id", "device_id", "_data"};

    /**
     * Either DEFAULT_COLUMNS or the caller's projection as given; it sets both getColumnNames and
     * the column count of every window.
     */
    private final String[] mColumns;
    private final ContentResolver mResolver;

    public CachedFileBrowserCursor(Context context, long deviceId, String directoryId, String[] projection, String sortOrder,
            String filter, String selection, String[] selectionArgs) throws InterruptedException, IOException {
        // The projection is not passed to the base constructor; it is kept here and read by
        // putRow.
        super(context, deviceId, directoryId, sortOrder, filter, true, selection, selectionArgs);
        mColumns = (projection == null) ? DEFAULT_COLUMNS : projection;
        mResolver = context.getContentResolver();
    }

    @Override
    public String[] getColumnNames() {
        return mColumns;
    }

    /**
     * The directory itself, as the file list reads it (DirectoryInfoColumns): its id, path and name, and its
     * parent's id (none at the top).
     */
    @Override
    public Bundle getExtras() {
        // Stays empty when no browser is held. An IOException from reading an id is rethrown
        // unchecked, because getExtras declares no checked exceptions.
        final Bundle extras = new Bundle();
        final ASPFileBrowser<?> browser = (mFileBrowserRef == null) ? null : mFileBrowserRef.getFileBrowser();
        if (browser != null) {
            try {
                extras.putString("document_id", getStorageGatewayId(browser.getCurrentDirectory()));
                extras.putString("parent_id", getStorageGatewayId(browser.getParentDirectory()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            extras.putString("path", browser.getCurrentDirectoryAbsolutePath());
            extras.putString("_display_name", getLocalizedFileName(browser.getCurrentDirectory()));
        }
        return extras;
    }

    @Override
    public int getCount() {
        // With no browser held, the cursor is empty.
        return (mFileBrowserRef == null) ? 0 : mFileBrowserRef.getFileBrowser().getCount();
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        // A window handed in by the caller replaces the current one before it is cleared and set
        // up for this fill.
        if (window != null && window != mWindow) {
            setWindow(window);
        }
        clearOrCreateWindow2(getClass().getSimpleName());
        // Rows are numbered from position, so window row 0 holds file number position, and putRow
        // gets both numbers.
        mWindow.setStartPosition(position);
        mWindow.setNumColumns(mColumns.length);
        final ASPFileBrowser<?> browser = (mFileBrowserRef == null) ? null : mFileBrowserRef.getFileBrowser();
        try {
            for (int row = position; browser != null && row < browser.getCount(); row++) {
                // When the window is full or a column put fails, the half-written row is freed and
                // filling stops; the caller can then ask again from the next position.
                if (!mWindow.allocRow() || !putRow(browser.getFile(row), row, row - position)) {
                    mWindow.freeLastRow();
                    break;
                }
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked because fillWindow cannot throw it. An interrupt
            // restores the thread's flag and keeps the rows filled so far.
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes one file's columns into window row rowNum and returns false at the first put that
     * fails, so fillWindow can free the row.
     */
    private boolean putRow(ASPFile file, int position, int rowNum) throws IOException {
        // Fetched at most once per row and shared by all provider-backed columns: with full_uri
        // and width both projected, only one query runs.
        ContentValues media = null;
        for (int idx = 0; idx < mColumns.length; idx++) {
            final boolean added;
            switch (mColumns[idx]) {
                case "_id":
                    // The _id is the file's position in the listing, not the provider row id, so
                    // the third file gets 2.
                    added = addLongToWindow((long) position, rowNum, idx);
                    break;
                case "mime_type":
                    added = addStringToWindow(getMimeTypeForFile(file), rowNum, idx);
                    break;
                case "_display_name":
                    added = addStringToWindow(getLocalizedFileName(file), rowNum, idx);
                    break;
                case "document_id":
                    added = addStringToWindow(getStorageGatewayId(file), rowNum, idx);
                    break;
                case "last_modified":
                    added = addLongToWindow(file.lastModified(), rowNum, idx);
                    break;
                case "_size":
                    added = addLongToWindow(file.length(), rowNum, idx);
                    break;
                case "local_data":
                    added = addStringToWindow((file instanceof LocalASPFileSLPF) ? ((LocalASPFileSLPF) file).getFile().getAbsolutePath() : null,
                            rowNum, idx);
                    break;
                case "icon":
                    added = addLongToWindow(getCannedIconIdForFile(file), rowNum, idx);
                    break;
                case "home_sync_flags":
                    added = addLongToWindow(getHomeSyncFlags(file), rowNum, idx);
                    break;
                case "media_type":
                    // Derived from the file's mime type here rather than read from the provider
                    // row.
                    added = addLongToWindow((long) UiUtilsSLPF.getMediaType(getMimeTypeForFile(file)), rowNum, idx);
                    break;
                case "full_uri":
                case "_data":
                    media = (media == null) ? getMediaRow(file) : media;
                    // An empty media row, as for a folder, makes getAsString return null for these
                    // columns.
                    added = addStringToWindow(media.getAsString(mColumns[idx]), rowNum, idx);
                    break;
                case "asp_media_id":
                case "is_lock":
                case "orientation":
                case "width":
                case "height":
                case "album_id":
                    media = (media == null) ? getMediaRow(file) : media;
                    added = addLongToWindow(media.getAsLong(mColumns[idx]), rowNum, idx);
                    break;
                case "device_id":
                    // Every row carries the cursor's own device id.
                    added = addLongToWindow(mDeviceId, rowNum, idx);
                    break;
                default:
                    // A projected name with no case here gets a null cell instead of failing the
                    // query.
                    added = mWindow.putNull(rowNum, idx);
                    break;
            }
            if (!added) {
                return false;
            }
        }
        return true;
    }

    /**
     * The file's row id (as asp_media_id), full_uri, is_lock, orientation, size, album and _data in the provider: a file of
     * the device by its path, a cloud's by its id, which is its source_media_id there. Empty for a folder or a file
     * that the provider doesn't hold.
     */
    private ContentValues getMediaRow(ASPFile file) throws IOException {
        final ContentValues row = new ContentValues();
        if (!file.isDirectory()) {
            final boolean local = file instanceof LocalASPFileSLPF;
            // Aliasing _id as asp_media_id makes the copied ContentValues key match the column
            // name that putRow looks up.
            final Cursor cursor = mResolver.query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id AS asp_media_id", "full_uri", "is_lock",
                    "orientation", "width", "height", "album_id", "_data"},
                    "device_id=? AND " + (local ? "_data" : "source_media_id") + "=?",
                    new String[] {String.valueOf(mDeviceId), local ? ((LocalASPFileSLPF) file).getFile().getAbsolutePath() : getStorageGatewayId(file)}, null);
            if (cursor != null) {
                // Only the first matching row is copied; with no match the values stay empty.
                if (cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                }
                cursor.close();
            }
        }
        return row;
    }
}
