/*
 * Serves the local device's storage through ASPFileProvider. Each browse builds a new
 * LocalFileBrowser, and ids are turned into files with LocalFileBrowser's Base64 decoding. Child
 * counts list the file's children again on every call, and deleting removes each id's file or
 * whole directory tree.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Browses and deletes the files of the local device's storage. Directory ids are those of
 * LocalFileBrowser; an empty id or ROOT is the storage root.
 */
public class LocalFileProvider implements ASPFileProvider {
    private final Context context;
    private final DeviceSLPF device;

    public LocalFileProvider(Context context, DeviceSLPF device) {
        this.context = context;
        this.device = device;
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
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String dir, ASPFileSortType sortType, String filter, boolean forceReload)
            throws IOException {
        final LocalFileBrowser browser = new LocalFileBrowser();
        // A null or empty id, or ROOT as returned by CachedFileProvider.getCloudRootDirectory,
        // lists the storage root. Any other id is decoded as a Base64 path.
        final boolean isRoot = StringUtils.isEmpty(dir) || "ROOT".equals(dir);
        // The caller's forceReload is not passed on; true is always sent.
        browser.init(isRoot ? null : new LocalASPFileSLPF(LocalFileBrowser.getFileFromStorageGatewayId(dir)), sortType, filter, true);
        return browser;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
        return LocalFileBrowser.getStorageGatewayId(file);
    }

    @Override
    public int getCountOfChild(ASPFile file) {
        return countChildren(file, false);
    }

    @Override
    public int getCountOfChildDir(ASPFile file) {
        return countChildren(file, true);
    }

    private static int countChildren(ASPFile file, boolean directoriesOnly) {
        // A file that is not local, is not a directory or can't be read counts as having no
        // children, so the result is 0 and not an error.
        final File[] children = (file instanceof LocalASPFileSLPF) ? ((LocalASPFileSLPF) file).getFile().listFiles() : null;
        int count = 0;
        if (children != null) {
            for (File child : children) {
                if (!directoriesOnly || child.isDirectory()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Deletes the files and directories with the given ids; returns how many were deleted.
     */
    @Override
    public int deleteFiles(String deleteMode, ASPFileSortType sortType, String... files) {
        int deleted = 0;
        for (String id : files) {
            // deleteQuietly removes a directory with its contents and returns false instead of
            // throwing, so a failed or missing file is simply not counted. For example, three ids
            // with one missing file give 2.
            if (FileUtils.deleteQuietly(LocalFileBrowser.getFileFromStorageGatewayId(id))) {
                deleted++;
            }
        }
        return deleted;
    }
}
