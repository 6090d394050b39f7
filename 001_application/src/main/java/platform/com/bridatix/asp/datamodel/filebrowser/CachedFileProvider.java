/*
 * Wraps another ASPFileProvider for one device and hands out CachedFileBrowser instances built on
 * this wrapper, so that listings go through that browser's cache. The interface's browse method
 * calls getCloudStorageFileBrowser2 with no sort option and no selection. Child counts are passed
 * straight to the wrapped provider. A CachedCloudFile answers its own id, and every other file's
 * id comes from the wrapped provider. Deleting also drops each id from CachedFileBrowser's delta
 * layer for this device. Once setNonBlockingBrowser has been called, forced reloads are no longer
 * passed on to the browsers it builds.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;

import java.io.FileNotFoundException;
import java.io.IOException;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Wraps a device's own file provider (a cloud storage's, or the local one) so that its directory
 * listings are kept in CachedFileBrowser's cache. A non-blocking provider serves a cached listing
 * when there is one instead of reading the directory again.
 */
public class CachedFileProvider implements ASPFileProvider {
    private final ASPFileProvider fileProvider;
    private final Context context;
    private final DeviceSLPF device;
    /**
     * Starts false and is never cleared once setNonBlockingBrowser sets it. From then on, every
     * browser this provider builds gets forceReload false.
     */
    private boolean nonBlocking = false;

    public CachedFileProvider(ASPFileProvider fileProvider, Context context, DeviceSLPF device) {
        this.fileProvider = fileProvider;
        this.context = context;
        this.device = device;
    }

    /**
     * The id under which the file browser lists the root directory of a device.
     */
    public static String getCloudRootDirectory(DeviceSLPF device) {
        // The device is not used, so every device gets the same id. LocalFileProvider reads this
        // same value as its storage root.
        return "ROOT";
    }

    public void setNonBlockingBrowser() {
        nonBlocking = true;
    }

    ASPFileProvider getFileProvider() {
        return fileProvider;
    }

    DeviceSLPF getDevice() {
        return device;
    }

    public ASPFileBrowser<?> getCloudStorageFileBrowser2(String dir, ASPFileSortType sortType, String filter, boolean forceReload,
            String strOrgSortOption, String selection, String[] selectionArgs) throws IOException, InterruptedException {
        // With no wrapped provider there is nothing to list, so callers get null instead of a
        // browser.
        if (fileProvider == null) {
            return null;
        }
        final CachedFileBrowser browser = new CachedFileBrowser(this, dir, selection, selectionArgs);
        // The directory argument is null here; the browser got the directory id through its
        // constructor. For example, forceReload true with nonBlocking set becomes false, which
        // lets a kept listing be used.
        browser.init(null, sortType, filter, forceReload && !nonBlocking);
        return browser;
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String dir, ASPFileSortType sortType, String filter, boolean forceReload)
            throws IOException, InterruptedException {
        return getCloudStorageFileBrowser2(dir, sortType, filter, forceReload, null, null, null);
    }

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @Override
    public CloudDevice getCloudDevice() {
        return device;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
        // A cached file keeps the id it was listed under; any other file's id is asked of the
        // wrapped provider.
        return (file instanceof CachedCloudFile) ? ((CachedCloudFile) file).getCloudId() : fileProvider.getStorageGatewayFileId(file);
    }

    @Override
    public int getCountOfChild(ASPFile file) {
        return fileProvider.getCountOfChild(file);
    }

    @Override
    public int getCountOfChildDir(ASPFile file) {
        return fileProvider.getCountOfChildDir(file);
    }

    @Override
    public int deleteFiles(String deleteMode, ASPFileSortType sortType, String... files) throws IOException, InterruptedException {
        // The files are deleted first, then each id is dropped from the delta layer. Every id
        // passed in is dropped, even when the wrapped provider reports fewer deleted than were
        // asked for.
        final int deleted = fileProvider.deleteFiles(deleteMode, sortType, files);
        for (String id : files) {
            CachedFileBrowser.deltaFileLayerRemove(device.getId(), id);
        }
        return deleted;
    }
}
