/*
 * Lists a local directory into the shared ListFileBrowser state and converts between files and
 * their ids. init reads the directory, skips hidden children, sets the current directory, the
 * parent and the path, then hands the listing to setFiles. forceRefresh plays no part, because
 * every call reads the disk.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.os.Environment;
import android.util.Base64;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileSortType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a directory of the local device's storage, hidden files left out; the storage root when no
 * directory is given.
 * A local file's id is its absolute path in URL-safe Base64.
 */
public class LocalFileBrowser extends ListFileBrowser<LocalASPFileSLPF> {
    /**
     * URL-safe with no line breaks, so an id can go into a URL or query unescaped. Encoding and
     * decoding must use these same flags.
     */
    private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String getStorageGatewayId(ASPFile file) {
        // Only local files have a path to encode; any other file is rejected instead of being
        // given an id.
        if (!(file instanceof LocalASPFileSLPF)) {
            throw new IllegalArgumentException("Not a local file: " + file);
        }
        return Base64.encodeToString(((LocalASPFileSLPF) file).getFile().getAbsolutePath().getBytes(), ID_FLAGS);
    }

    static File getFileFromStorageGatewayId(String storageGatewayId) {
        return new File(new String(Base64.decode(storageGatewayId, ID_FLAGS)));
    }

    static File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public void init(LocalASPFileSLPF directory, ASPFileSortType sortType, String filterString, boolean forceRefresh)
            throws FileNotFoundException {
        final File root = getRootDirectory();
        final File dir = (directory == null) ? root : directory.getFile();
        final File[] children = dir.listFiles();
        // listFiles returns null when the path is not a directory or can't be read; this is the
        // one failure init reports.
        if (children == null) {
            throw new FileNotFoundException("Not a readable directory: " + dir);
        }
        final List<LocalASPFileSLPF> listing = new ArrayList<LocalASPFileSLPF>();
        for (File child : children) {
            if (!child.isHidden()) {
                listing.add(new LocalASPFileSLPF(child));
            }
        }
        currentDirectory = new LocalASPFileSLPF(dir);
        // No parent is set at the storage root or at a filesystem root, so going up from inside
        // the storage stops at the storage root.
        parentDirectory = (dir.equals(root) || dir.getParentFile() == null) ? null : new LocalASPFileSLPF(dir.getParentFile());
        currentDirectoryAbsolutePath = dir.getAbsolutePath();
        setFiles(listing, sortType, filterString);
    }
}
