/*
 * Implements ASPFileProvider for a device whose storage can't be browsed. It keeps only the
 * context and the device, gives no browser, reports zero children and zero deletions, and answers
 * every id lookup with FileNotFoundException.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;

import java.io.FileNotFoundException;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * The provider of a device whose files can't be browsed: no browser, no files.
 */
public class EmptyFileProvider implements ASPFileProvider {
    private final Context context;
    private final DeviceSLPF device;

    public EmptyFileProvider(Context context, DeviceSLPF device) {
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
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String dir, ASPFileSortType sortType, String filter, boolean showHidden) {
        // Callers must cope with a null browser here, just as they must for a CachedFileProvider
        // that has no wrapped provider.
        return null;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
        throw new FileNotFoundException("No files on this device");
    }

    @Override
    public int getCountOfChild(ASPFile file) {
        return 0;
    }

    @Override
    public int getCountOfChildDir(ASPFile file) {
        return 0;
    }

    @Override
    public int deleteFiles(String deleteMode, ASPFileSortType sortType, String... files) {
        return 0;
    }
}
