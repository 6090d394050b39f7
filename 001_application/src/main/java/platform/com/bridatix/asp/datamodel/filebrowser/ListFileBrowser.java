/*
 * Holds the loaded listing of one directory for its subclasses. A subclass's init sets the current
 * directory, parent and path fields and then calls setFiles, which filters, sorts, rebuilds the
 * selection and notifies the observers. The ASPFileBrowser accessors only read this shared list,
 * selection and observer set, and every position refers to the filtered, sorted list. destroy
 * invalidates and drops the observers and empties the list, but leaves the directory fields as
 * they were.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSelectionHelper;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.util.FileTypeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The part that LocalFileBrowser and CachedFileBrowser share: a loaded listing of one directory,
 * directories first and then sorted by the sort type, with the selection and the observers.
 */
abstract class ListFileBrowser<T extends ASPFile> implements ASPFileBrowser<T> {
    private final DataSetObservable observers = new DataSetObservable();
    /**
     * Stays empty until setFiles runs, so before a listing loads getCount is 0 and
     * getFileNonBlocking returns null.
     */
    private List<T> files = Collections.emptyList();
    /**
     * Sized 0 to match the empty list. setFiles replaces it with one sized to each new list, so
     * all selections are lost on every reload.
     */
    private ASPFileSelectionHelper selection = new ASPFileSelectionHelper(0);
    protected T currentDirectory;
    protected T parentDirectory;
    protected String currentDirectoryAbsolutePath;

    /**
     * Keeps the files whose name contains the filter (ignoring case), sorted, and tells the
     * observers.
     */
    protected void setFiles(List<? extends T> listing, final ASPFileSortType sortType, String filter) {
        final List<T> result = new ArrayList<T>();
        for (T file : listing) {
            // A null or empty filter keeps every file. For example, the filter "pdf" keeps
            // "Report.PDF".
            if (StringUtils.isEmpty(filter) || StringUtils.containsIgnoreCase(file.getName(), filter)) {
                result.add(file);
            }
        }
        Collections.sort(result, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                // Directories sort before files whatever the sort type or its direction, so a
                // _DESC type never puts a file above a directory.
                if (lhs.isDirectory() != rhs.isDirectory()) {
                    return lhs.isDirectory() ? -1 : 1;
                }
                // A null sort type falls back to the default sort type.
                return compareBySortType(lhs, rhs, (sortType == null) ? ASPFileSortType.getDefaultSortType() : sortType);
            }
        });
        // The selection helper marks directories by index into the sorted list, so it has to be
        // rebuilt after sorting, not before.
        final ASPFileSelectionHelper newSelection = new ASPFileSelectionHelper(result.size());
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).isDirectory()) {
                newSelection.setIsDirectory(i);
            }
        }
        // The list and the selection are swapped in before the observers are notified, so an
        // observer that reads back sees the new data.
        files = result;
        selection = newSelection;
        observers.notifyChanged();
    }

    /**
     * Compares by the sort type's key, then by lower-cased name. For example, SIZE_DESC with sizes
     * 10 and 20 gives Long.compare = -1, negated to 1, so the larger file comes first; equal sizes
     * fall through to the name.
     */
    private static int compareBySortType(ASPFile lhs, ASPFile rhs, ASPFileSortType sortType) {
        final int result;
        switch (sortType) {
            case DATE_MODIFIED_ASC:
            case DATE_MODIFIED_DESC:
                result = Long.compare(lhs.lastModified(), rhs.lastModified());
                break;
            case SIZE_ASC:
            case SIZE_DESC:
                result = Long.compare(lhs.length(), rhs.length());
                break;
            case TYPE_ASC:
            case TYPE_DESC:
                result = StringUtils.compare(FileTypeHelper.getMimeTypeForFile(lhs.getName(), null),
                        FileTypeHelper.getMimeTypeForFile(rhs.getName(), null));
                break;
            // Any other sort type, NAME_DESC among them, gives 0 here and so compares by name
            // alone.
            default:
                result = 0;
                break;
        }
        if (result != 0) {
            // The direction comes from the constant's name: any constant ending in _DESC reverses
            // the key comparison.
            return sortType.name().endsWith("_DESC") ? -result : result;
        }
        // Ties are broken by name, case-insensitively in the default locale. Only NAME_DESC
        // reverses this, so a _DESC sort on date, size or type still lists files with equal keys
        // by ascending name.
        final int byName = lhs.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
        return (sortType == ASPFileSortType.NAME_DESC) ? -byName : byName;
    }

    protected List<T> getFiles() {
        return files;
    }

    @Override
    public String getCurrentDirectoryAbsolutePath() {
        return currentDirectoryAbsolutePath;
    }

    @Override
    public T getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public T getParentDirectory() {
        return parentDirectory;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public T getFile(int position) {
        // Unlike getFileNonBlocking, a position out of range makes the list throw.
        return files.get(position);
    }

    @Override
    public T getFileNonBlocking(int position) {
        return (position < files.size()) ? files.get(position) : null;
    }

    @Override
    public boolean isAllSelected() {
        return selection.isAllSelected();
    }

    @Override
    public boolean isSelected(int position) {
        return selection.isSelected(position);
    }

    @Override
    public void selectAll() {
        selection.selectAll();
    }

    @Override
    public void deselectAll() {
        selection.deselectAll();
    }

    @Override
    public void setSelected(int position, boolean value) {
        selection.setSelected(position, value);
    }

    @Override
    public Iterator<Integer> getSelectedFileIndexes() {
        return selection.getSelectedFileIndexes();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        observers.registerObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        observers.unregisterObserver(dataSetObserver);
    }

    @Override
    public void destroy() {
        // Observers are told the data is invalid before they are unregistered, and then the list
        // is emptied. The selection and the directory fields are left as they were.
        observers.notifyInvalidated();
        observers.unregisterAll();
        files = Collections.emptyList();
    }
}
