/*
 * Presents one cloud directory as a filtered, sorted, selectable list for a browsing view. init
 * resolves the directory (the given one, or the storage's app directory when none is given), holds
 * its files, keeps only entries whose names contain the filter pattern, and sorts them with
 * directories first. Each entry is wrapped in a FilteredFile with its own selection flag. The
 * browser keeps selectedCount and directoryCount in step with those flags, and isAllSelected and
 * the selected-index iterator rely on the two counts. destroy releases the held directory and
 * drops the list.
 */
package com.bridatix.cloud.alibaba.common;

import android.database.DataSetObserver;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;

import java.io.IOException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CloudFileBrowser implements ASPFileBrowser<CloudFile> {

    /**
     * Directory currently shown; setDirectory holds its files while it is current and releases
     * them when it is replaced or cleared.
     */
    CloudDirectory directory;
    CloudDirectory fileBrowserRootDir;
    /**
     * Created on the first registration and reset to null when the last observer is removed.
     */
    Set<DataSetObserver> observers;
    /**
     * Entries in display order; null before init and after destroy, which the accessors treat as
     * an empty list.
     */
    List<FilteredFile> filtered;
    /**
     * Number of selected non-directory entries in filtered; changed through
     * FilteredFile.setSelected and reset to zero by doFilter and destroy.
     */
    int selectedCount = 0;
    ASPFileSortType fileSortType = ASPFileSortType.values()[0];
    /**
     * Number of directory entries in filtered, counted while doFilter builds the list.
     */
    int directoryCount = 0;

    final CloudStorageBase<? extends CloudContext> cloudStorage;

    public CloudFileBrowser(final CloudStorageBase<? extends CloudContext> cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    @Override
    public void init(final CloudFile path, final ASPFileSortType sortType, final String filterPattern, final boolean forceRelaod)
        throws InterruptedException, IOException {
        CloudDirectory dir;
        // A null path means the storage's app directory; a path that is not a directory is
        // rejected before any state changes.
        if (path != null) {
            if (!path.isDirectory()) {
                throw new IOException("not a directory");
            }
            else {
                dir = (CloudDirectory) path;
            }
        }
        else {
            dir = cloudStorage.getAppDirectory();
        }

        // Filtering must come after setDirectory because doFilter reads the directory, and sorting
        // after filtering because doSort reorders the list that doFilter builds.
        setDirectory(dir);

        doFilter(filterPattern);
        sort(sortType);
    }

    @Override
    protected void finalize() throws Throwable {
        // An undestroyed browser still releases its held files when it is finalized.
        destroy();
    }

    @Override
    public void destroy() {
        // Exceptions are logged and swallowed, so destroy never throws; a second call is harmless
        // because setDirectory(null) then has nothing to release.
        try {
            setDirectory(null);
            filtered = null;
            selectedCount = 0;
        }
        catch (final Exception e) {
            Log.d("mfl_CloudFileBrowser", "::destroy exception - ", e);
        }
    }

    private synchronized void setDirectory(final CloudDirectory dir) {
        // Releasing before switching keeps holds balanced: each directory that got holdFiles gets
        // one releaseFiles when it stops being current, even when the same directory is set again.
        if (directory != null) {
            directory.releaseFiles();
        }

        this.directory = dir;

        if (this.directory != null) {
            this.directory.holdFiles();
        }
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        if (observers == null) {
            observers = new HashSet<DataSetObserver>();
        }
        observers.add(observer);

    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        // The set is dropped once it is empty, so a browser without observers holds no set.
        if (observers != null && observers.remove(observer) && observers.isEmpty()) {
            observers = null;
        }
    }

    private void callAllObserversInvalidated() {
        if (observers != null) {
            for (final DataSetObserver obs : observers) {
                obs.onInvalidated();
            }
        }
    }

    @Override
    public String getCurrentDirectoryAbsolutePath() {
        // A directory without a parent is the root and reports "/"; others report their stored
        // path, and null is returned before init.
        return directory == null ? null : directory.getParent() == null ? "/" : directory.getPath();
    }

    // ////////////////////////////////////////////////////////////////
    // /////////////////////// Filtering methods ///////////////////////
    // ////////////////////////////////////////////////////////////////

    private void sort(final ASPFileSortType sortType) throws InterruptedException, IOException {
        // A null sort type falls back to ascending modification date; the chosen type is kept in
        // fileSortType for doSort.
        fileSortType = sortType == null ? ASPFileSortType.DATE_MODIFIED_ASC : sortType;
        doSort();
    }

    private void doFilter(final String filterPattern) throws IOException {
        if (directory == null) {
            throw new IOException("browser has not been init'ed");
        }

        final int count = directory.getCount(cloudStorage);
        filtered = new ArrayList<FilteredFile>(count);
        // Newly built FilteredFile objects start unselected, so both counters restart at zero for
        // the rebuilt list.
        selectedCount = 0;
        directoryCount = 0;
        for (int ii = 0; ii < count; ii++) {
            final CloudFile file = directory.getFile(ii);
            if (file != null) { // can it ever be null??
                final String name = file.getName();

                // Matching is a case-sensitive substring test: pattern "jpg" keeps "a.jpg" but not
                // "a.JPG". A null pattern keeps everything, and a file with a null name is dropped
                // whenever a pattern is given.
                if (filterPattern == null || name != null && name.contains(filterPattern)) {
                    final FilteredFile ff = new FilteredFile(file);
                    filtered.add(ff);

                    if (file.isDirectory()) {
                        directoryCount++;
                    }
                }
            }
            else {
                throw new RuntimeException("file is null! wtf?!? index was in range!!!");
            }
        }
    }

    private void doSort() {
        // Arrays.sort on objects is stable, so entries the comparator ranks equal keep their
        // filtered order; selection flags travel with the FilteredFile objects and survive the
        // reorder.
        final FilteredFile[] array = filtered.toArray(new FilteredFile[filtered.size()]);

        Arrays.sort(array, new FilteredFileComparator(fileSortType));

        filtered = new ArrayList<FilteredFile>(Arrays.asList(array));
    }

    // ////////////////////////////////////////////////////////////////
    // /////////////////////// Browser methods ///////////////////////
    // ////////////////////////////////////////////////////////////////

    @Override
    public CloudFile getCurrentDirectory() {
        return directory == null ? null : directory;
    }

    @Override
    public CloudFile getParentDirectory() {
        return directory == null ? null : directory.getParent();
    }

    @Override
    public int getCount() {
        return filtered == null ? 0 : filtered.size();
    }

    @Override
    public CloudFile getFile(final int position) throws InterruptedException, IOException {
        // Both accessors read the already-built list; a position outside it makes ArrayList.get
        // throw IndexOutOfBoundsException.
        return filtered == null ? null : filtered.get(position).file;
    }

    @Override
    public CloudFile getFileNonBlocking(final int position) {
        return filtered == null ? null : filtered.get(position).file;
    }

    @Override
    public void setSelected(final int position, final boolean b) {
        // Selecting a directory entry has no effect, because FilteredFile.setSelected skips
        // directories.
        final FilteredFile ff = filtered == null ? null : filtered.get(position);
        if (ff != null) {
            ff.setSelected(b);
        }
    }

    @Override
    public boolean isSelected(final int position) {
        final FilteredFile ff = filtered == null ? null : filtered.get(position);
        return ff == null ? false : ff.isSelected();
    }

    @Override
    public void selectAll() {
        selectAll(true);
    }

    @Override
    public void deselectAll() {
        selectAll(false);
    }

    private void selectAll(final boolean select) {
        if (filtered != null) {
            final int count = getCount();
            for (int ii = 0; ii < count; ii++) {
                filtered.get(ii).setSelected(select);
            }
        }
    }

    @Override
    public boolean isAllSelected() {
        // True only when at least one non-directory entry exists and all of them are selected.
        // With 5 entries of which 2 are directories, selectedCount must be 3; a list holding only
        // directories always gives false.
        return filtered != null && filtered.size() - directoryCount == selectedCount && filtered.size() > directoryCount;
    }

    @Override
    public Iterator<Integer> getSelectedFileIndexes() {
        // Each call returns a fresh iterator that has already located the first selected index.
        return new SelectedIterator();
    }

    // ////////////////////////////////////////////////////////////////
    // ////////////////////////// misc //////////////////////////////
    // ////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        String sPath = getCurrentDirectoryAbsolutePath();
        if (sPath == null) {
            sPath = "???";
        }

        return "CloudFileBrowser: " + sPath + ", files: " + getCount();
    }

    /**
     * Orders entries for doSort: directoryFirstDiff decides first, and the chosen sort type
     * applies only when it returns 0.
     */
    private static class FilteredFileComparator implements Comparator<FilteredFile> {

        private final ASPFileSortType sortType;

        public FilteredFileComparator(final ASPFileSortType sortType) {
            this.sortType = sortType;
        }

        @Override
        public int compare(final FilteredFile lhs, final FilteredFile rhs) {
            // With NAME_DESC, directories a and b and files x and y sort as a, b, y, x:
            // directories come first and, among themselves, stay in ascending name order.
            int rc = directoryFirstDiff(lhs, rhs);
            if (rc == 0) {
                switch (sortType) {
                case NAME_ASC:
                    rc = nameDiff(lhs, rhs);
                    break;
                case NAME_DESC:
                    rc = nameDiff(rhs, lhs);
                    break;
                case TYPE_ASC:
                    rc = typeDiff(lhs, rhs);
                    break;
                case TYPE_DESC:
                    rc = typeDiff(rhs, lhs);
                    break;
                case SIZE_ASC:
                    rc = sizeDiff(lhs, rhs);
                    break;
                case SIZE_DESC:
                    rc = sizeDiff(rhs, lhs);
                    break;
                case DATE_MODIFIED_ASC:
                    rc = lastModifiedDiff(lhs, rhs);
                    break;
                case DATE_MODIFIED_DESC:
                    rc = lastModifiedDiff(rhs, lhs);
                    break;
                case DURATION_ASC:
                    rc = durationDiff(lhs, rhs);
                    break;
                case DURATION_DESC:
                    rc = durationDiff(rhs, lhs);
                    break;
                default:
                    rc = 0;
                    break;
                }
            }

            return rc;
        }

        protected int lastModifiedDiff(final FilteredFile lhs, final FilteredFile rhs) {
            // Returning the sign of the long difference, instead of casting it to int, keeps large
            // gaps from losing or flipping their sign. Equal values fall back to name order, which
            // is reversed too for descending sorts because the arguments arrive swapped.
            final long diff = lhs.file.lastModified() - rhs.file.lastModified();
            return diff == 0 ? nameDiff(lhs, rhs) : diff > 0 ? 1 : -1;
        }

        protected int sizeDiff(final FilteredFile lhs, final FilteredFile rhs) {
            final long diff = lhs.file.length() - rhs.file.length();
            return diff == 0 ? nameDiff(lhs, rhs) : diff > 0 ? 1 : -1;
        }

        protected int nameDiff(final FilteredFile lhs, final FilteredFile rhs) {
            final CollationKey lk = lhs.file.getNameCollationKey();
            final CollationKey rk = rhs.file.getNameCollationKey();
            // Null keys, from files without a name, sort before all others; two nulls compare
            // equal.
            return lk == null && rk == null ? 0 : lk == null ? -1 : rk == null ? 1 : lk.compareTo(rk);
        }

        protected int typeDiff(final FilteredFile lhs, final FilteredFile rhs) {
            final String ext1 = extension(lhs.file.getName());
            final String ext2 = extension(rhs.file.getName());
            // There is no name tie-break here, so files with the same extension keep the order
            // they had before sorting.
            return stringDiff(ext1, ext2);
        }

        protected int directoryFirstDiff(final FilteredFile lhs, final FilteredFile rhs) {
            final int dirV1 = lhs.file instanceof CloudDirectory ? 0 : 1;
            final int dirV2 = rhs.file instanceof CloudDirectory ? 0 : 1;
            // Directories map to 0 and files to 1, so directories sort first. Two directories are
            // ordered by name unless a duration sort is active; then 0 is returned and
            // durationDiff orders them.
            return sortType != ASPFileSortType.DURATION_ASC && sortType != ASPFileSortType.DURATION_DESC && dirV1 == 0 && dirV2 == 0 ? nameDiff(lhs,
                    rhs) : dirV1 - dirV2;
        }

        protected int durationDiff(final FilteredFile lhs, final FilteredFile rhs) {
            // Reads the duration field directly, which the protected access allows because both
            // classes share a package.
            final long diff = lhs.file.duration - rhs.file.duration;
            return diff == 0 ? nameDiff(lhs, rhs) : diff > 0 ? 1 : -1;
        }

        protected String extension(final String s) {
            String ext = null;

            if (s != null) {
                // Takes the text after the last dot, so "archive.tar.gz" gives "gz"; a name with
                // no dot gives null, which stringDiff places first.
                final int lastIndexOfDot = StringUtils.lastIndexOf(s, '.');
                if (lastIndexOfDot >= 0) {
                    ext = s.substring(lastIndexOfDot + 1);
                }
            }
            return ext;
        }

        protected int stringDiff(final String s1, final String s2) {
            // Null values sort first; the others compare ignoring case, so "JPG" and "jpg" rank
            // equal.
            return s1 == null && s2 == null ? 0 : s1 == null ? -1 : s2 == null ? 1 : s1.compareToIgnoreCase(s2);
        }

    }

    /**
     * Non-static so that setSelected can update the enclosing browser's selectedCount.
     */
    private class FilteredFile {

        final CloudFile file;
        private boolean selected;

        private FilteredFile(final CloudFile file) {
            this.file = file;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(final boolean select) {
            // Changes only on a real state change and never for directories, so selectedCount
            // always equals the number of selected non-directory entries; setting true twice
            // counts once.
            if (this.selected != select && !file.isDirectory()) {
                this.selected = select;
                CloudFileBrowser.this.selectedCount += select ? 1 : -1;
            }
        }

        @Override
        public String toString() {
            return file.toString();
        }
    }

    private class SelectedIterator implements Iterator<Integer> {
        /**
         * next holds the index the next call returns, or -1 when none is left; last holds the
         * index just returned, for use by remove.
         */
        private int next = -1, last = -1;

        private SelectedIterator() {
            // Primes the iterator: this call sets next to the first selected index searched from 0
            // and discards the initial -1.
            next();
        }

        @Override
        public boolean hasNext() {
            return next >= 0;
        }

        @Override
        public final Integer next() {
            last = next;
            next = lookForNext(next + 1);
            return last;
        }

        @Override
        public void remove() {
            // remove works only right after next, because last is reset to -1 once an entry has
            // been removed.
            if (filtered == null || last < 0 || last >= filtered.size()) {
                throw new RuntimeException("can't remove");
            }
            final FilteredFile ff = filtered.get(last);
            if (ff == null) {
                throw new RuntimeException("can't remove");
            }

            // Deselecting first makes selectedCount drop by one; the removed entry was selected
            // and so was not a directory, which leaves directoryCount correct.
            ff.setSelected(false);

            filtered.remove(last);

            // Later entries shift down by one, so the search restarts at the removed index: with
            // selections at 2 and 5, after removing 2 the former 5 sits at 4 and is found from 2.
            next = lookForNext(last);
            last = -1;
        }

        private int lookForNext(int pos) {
            int next = -1;

            // The selected count excludes folders. If the size of the filtered list equals the number
            // of folders, then nothing can be selected and we always return next==-1
            if (filtered != null && filtered.size() != directoryCount) {
                for (; pos < filtered.size(); pos++) {
                    final FilteredFile ff = filtered.get(pos);
                    if (ff != null && ff.isSelected()) {
                        next = pos;
                        break;
                    }
                }
            }

            return next;
        }
    }
}
