package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Browses one directory of a CachedFileProvider's device. Each listing read from the device's own
 * provider is kept per device and directory; a non-blocking browser serves the kept listing when
 * there is one. The delta layer applies the app's own changes (new folder, delete, rename) to the
 * kept listings until the next read. Cloud files are listed as CachedCloudFile, local ones as
 * they are. A selection "document_id = ?" keeps only the file with that id.
 */
public class CachedFileBrowser extends ListFileBrowser<ASPFile> {
    /**
     * Kept listings by "deviceId/directoryId". The delta layer changes these lists in place. The
     * lock on sListings guards both maps.
     */
    private static final Map<String, List<ASPFile>> sListings = new HashMap<String, List<ASPFile>>();
    // the current and parent directory and the path of each kept listing, for a browser that serves it
    private static final Map<String, Object[]> sDirectories = new HashMap<String, Object[]>();

    private final CachedFileProvider provider;
    private final String directoryId;
    private final String documentId;

    CachedFileBrowser(CachedFileProvider provider, String directoryId, String selection, String[] selectionArgs) {
        this.provider = provider;
        // A null or empty directory id means the device root, listed under "ROOT".
        this.directoryId = StringUtils.isEmpty(directoryId) ? CachedFileProvider.getCloudRootDirectory(provider.getDevice()) : directoryId;
        // Any selection that mentions document_id counts, and only the first selection argument is
        // used as the id.
        this.documentId = (selection != null && selection.contains("document_id") && selectionArgs != null && selectionArgs.length > 0)
                ? selectionArgs[0] : null;
    }

    private static String key(int deviceId, String directoryId) {
        // Device 3 and directory "abc" give "3/abc". deltaFileLayerRemove relies on the "3/"
        // prefix, which keeps device 31's keys apart from device 3's.
        return deviceId + "/" + directoryId;
    }

    @Override
    public void init(ASPFile directory, ASPFileSortType sortType, String filterString, boolean forceRefresh)
            throws IOException, InterruptedException {
        final String key = key(provider.getDevice().getId(), directoryId);
        List<ASPFile> listing;
        Object[] directories;
        synchronized (sListings) {
            // A forced refresh skips the kept listing and reads the directory again.
            listing = forceRefresh ? null : sListings.get(key);
            directories = sDirectories.get(key);
        }
        // The read runs outside the lock, so two browsers may read the same directory at once. The
        // last one to finish replaces the kept listing.
        if (listing == null) {
            listing = read();
            synchronized (sListings) {
                sListings.put(key, listing);
                sDirectories.put(key, new Object[] {currentDirectory, parentDirectory, currentDirectoryAbsolutePath});
                // the root's listing stands under the cloud's own id of the root as well, under which the app's changes to it come
                if ("ROOT".equals(directoryId)) {
                    final String rootKey = key(provider.getDevice().getId(), getId(currentDirectory));
                    sListings.put(rootKey, listing);
                    sDirectories.put(rootKey, sDirectories.get(key));
                }
            }
        } else if (directories != null) {
            currentDirectory = (ASPFile) directories[0];
            parentDirectory = (ASPFile) directories[1];
            currentDirectoryAbsolutePath = (String) directories[2];
        }
        // The selection builds a new list, so the kept listing stays whole.
        if (documentId != null) {
            final List<ASPFile> selected = new ArrayList<ASPFile>();
            for (ASPFile file : listing) {
                if (documentId.equals(getId(file))) {
                    selected.add(file);
                }
            }
            listing = selected;
        }
        setFiles(listing, sortType, filterString);
    }

    private List<ASPFile> read() throws IOException, InterruptedException {
        final boolean isRoot = "ROOT".equals(directoryId);
        // The device's provider gets null for the root rather than "ROOT".
        final ASPFileBrowser<?> browser = provider.getFileProvider().getCloudStorageFileBrowser(isRoot ? null : directoryId, null, null,
                true);
        if (browser == null) {
            throw new FileNotFoundException("No directory " + directoryId + " on device " + provider.getDevice().getId());
        }
        // Local files stay as they are, because their id is derived from their path.
        final boolean isLocal = browser instanceof LocalFileBrowser;
        final List<ASPFile> listing = new ArrayList<ASPFile>();
        try {
            for (int i = 0; i < browser.getCount(); i++) {
                final ASPFile file = browser.getFile(i);
                listing.add(isLocal ? file : new CachedCloudFile(file, provider.getFileProvider().getStorageGatewayFileId(file)));
            }
            currentDirectory = browser.getCurrentDirectory();
            parentDirectory = browser.getParentDirectory();
            currentDirectoryAbsolutePath = browser.getCurrentDirectoryAbsolutePath();
        } finally {
            browser.destroy();
        }
        return listing;
    }

    /**
     * Returns null when the provider has no id for the file.
     */
    private String getId(ASPFile file) {
        try {
            return provider.getStorageGatewayFileId(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException for a file that is neither a CachedCloudFile nor local.
     */
    private static String getCachedId(ASPFile file) {
        return (file instanceof CachedCloudFile) ? ((CachedCloudFile) file).getCloudId() : LocalFileBrowser.getStorageGatewayId(file);
    }

    static void clearListings() {
        synchronized (sListings) {
            sListings.clear();
            sDirectories.clear();
        }
    }

    private static void notifyChange(DeviceSLPF device, Context context, String parentDirectoryId) {
        context.getContentResolver().notifyChange(CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(device.getId(),
                parentDirectoryId), null);
    }

    /**
     * The id of the directory with the given name in the kept listing of the parent, or null.
     */
    public static String deltaFileLayerFind(int deviceId, String name, String parentDirectoryId) {
        synchronized (sListings) {
            final List<ASPFile> listing = sListings.get(key(deviceId, parentDirectoryId));
            if (listing != null) {
                for (ASPFile file : listing) {
                    // The name match is exact and case-sensitive. The first matching directory
                    // wins.
                    if (file.isDirectory() && file.getName().equals(name)) {
                        return getCachedId(file);
                    }
                }
            }
        }
        return null;
    }

    public static void deltaFileLayerAdd(DeviceSLPF device, Context context, String name, String parentDirectoryId, String newId,
            boolean isDirectory) {
        synchronized (sListings) {
            final List<ASPFile> listing = sListings.get(key(device.getId(), parentDirectoryId));
            // The new file is added only when the parent's listing is kept. Otherwise the next
            // read finds it. Its size is 0 and its modified time is now.
            if (listing != null) {
                listing.add(new CachedCloudFile(newId, name, isDirectory, 0, System.currentTimeMillis(), false, false));
            }
        }
        // Observers are told even when no listing is kept.
        notifyChange(device, context, parentDirectoryId);
    }

    /**
     * Drops the file from every kept listing of the device, and the kept listing of the file
     * itself when it is a directory.
     */
    public static void deltaFileLayerRemove(int deviceId, String fileId) {
        synchronized (sListings) {
            // A removed directory's own listing goes first. Then every listing of the device is
            // scanned for the file.
            sListings.remove(key(deviceId, fileId));
            final String prefix = deviceId + "/";
            for (Map.Entry<String, List<ASPFile>> entry : sListings.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    for (Iterator<ASPFile> it = entry.getValue().iterator(); it.hasNext();) {
                        if (fileId.equals(getCachedId(it.next()))) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Renames the file in the kept listing of its parent. A local file's id changes with its name,
     * so that listing is dropped and read again.
     */
    public static void deltaFileLayerRename(DeviceSLPF device, Context context, String parentDirectoryId, String fileId, String newName,
            boolean isDirectory) {
        synchronized (sListings) {
            final String key = key(device.getId(), parentDirectoryId);
            final List<ASPFile> listing = sListings.get(key);
            if (listing != null) {
                for (int i = 0; i < listing.size(); i++) {
                    final ASPFile file = listing.get(i);
                    if (fileId.equals(getCachedId(file))) {
                        if (file instanceof CachedCloudFile) {
                            listing.set(i, ((CachedCloudFile) file).renamed(newName));
                        } else {
                            // Removing the entry during the loop is fine, because the loop stops
                            // right after it.
                            sListings.remove(key);
                        }
                        break;
                    }
                }
            }
        }
        notifyChange(device, context, parentDirectoryId);
    }
}
