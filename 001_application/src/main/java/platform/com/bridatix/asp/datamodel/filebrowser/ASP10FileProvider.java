/*
 * Adapts one DeviceSLPF to the ASPFileProvider interface by delegating to ASP10FileBrowser.
 * Browsing builds a new browser on each call for the directory resolved from a storage gateway id.
 * Deletion instead borrows a shared, loaded browser from ASPFileBrowserManager, selects the
 * matching entries, deletes them and hands the browser back. Child counts are not computed and
 * report zero.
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
import java.util.ArrayList;
import java.util.HashSet;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

public class ASP10FileProvider implements ASPFileProvider {
    private final Context mContext;
    private final DeviceSLPF mDevice;

    public ASP10FileProvider(Context context, DeviceSLPF device) {
        // Keeps the application context rather than the caller's, so the provider does not hold on
        // to a shorter-lived context.
        mContext = context.getApplicationContext();
        mDevice = device;
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public CloudDevice getCloudDevice() {
        return mDevice;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
        // The cast means the file must be an ASP10File; any other ASPFile type raises
        // ClassCastException.
        return ASP10FileBrowser.getStorageGatewayFileId((ASP10File) file);
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String storageGatewayID, ASPFileSortType sortType, String filter,
            boolean forceReload) throws InterruptedException, IOException {
        ASP10FileBrowser result = new ASP10FileBrowser(mDevice, mContext);
        result.setApplyFileSortAfterLoad(true);
        // The directory is resolved from the id before init runs, and init receives the caller's
        // sort type, filter and reload flag unchanged.
        ASP10File dir = ASP10FileBrowser.getFileFromStorageGatewayId(mDevice, storageGatewayID);
        result.init(dir, sortType, filter, forceReload);
        return result;
    }

    @Override
    public int getCountOfChild(ASPFile dir) {
        // not implemented for SLPF
        return 0;
    }

    @Override
    public int getCountOfChildDir(ASPFile dir) {
        // not implemented for SLPF
        return 0;
    }

    @Override
    public int deleteFiles(String directoryStorageGatewayId, ASPFileSortType sortType, String... storageGatewayFileIdsToDelete)
            throws InterruptedException, IOException {
        ASPFileBrowserManager manager = ASPFileBrowserManager.getInstance();
        // The shared browser is keyed by this device, the directory id, the sort type and a null
        // filter; the release in finally passes the same values so the manager finds the same
        // entry.
        ASPFileBrowserManager.ASPFileBrowserReference browserRef = manager.getLoadedFileBrowser(this, directoryStorageGatewayId, sortType, null);
        ASP10FileBrowser browser = (ASP10FileBrowser) browserRef.getFileBrowser();
        int failedNum = storageGatewayFileIdsToDelete.length;
        // Both counters start at the requested count, so if an exception is caught below the
        // method returns n - n = 0.
        int selectedNum = failedNum;
        try {
            // A set gives constant-time lookups while the browser entries are scanned; duplicate
            // ids collapse, and only entries actually selected count in the result.
            final HashSet<String> idsToDelete = new HashSet<String>(storageGatewayFileIdsToDelete.length);
            for (String id : storageGatewayFileIdsToDelete) {
                idsToDelete.add(id);
            }

            int selectedCount = 0;
            // Each entry's gateway id is looked up in the set, and matching rows are marked for
            // the bulk delete.
            for (int i = 0; i < browser.getCount(); i++) {
                if (idsToDelete.contains(ASP10FileBrowser.getStorageGatewayFileId(browser.getFile(i)))) {
                    browser.setSelected(i, true);
                    selectedCount++;
                }
            }

            // Only rows selected in the loop above are removed; the returned list holds the
            // entries that could not be deleted.
            ArrayList<ASP10File> failed = browser.deleteSelectedFiles();
            // A null failure list means every selected file was deleted, e.g. 3 selected and null
            // returned gives 3 - 0 = 3.
            failedNum = (failed == null) ? 0 : failed.size();
            // Example: 4 ids requested, 3 found and selected, and 1 failure gives a result of 3 -
            // 1 = 2.
            selectedNum = selectedCount;
        } catch (IOException e) {

        } catch (InterruptedException e) {

        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            // Releasing in finally lowers the manager's counts even when deletion throws, as long
            // as a browser was obtained.
            if (browser != null) {
                manager.releaseLoadedFileBrowser(browserRef, mDevice.getId(), directoryStorageGatewayId, sortType, null, null);
            }
        }
        return (selectedNum - failedNum);
    }
}
