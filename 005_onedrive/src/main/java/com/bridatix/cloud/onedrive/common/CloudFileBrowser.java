/*
 * Presents the entries of one cloud directory as a filtered, sorted list with per-entry selection,
 * for a file-browsing UI. init picks the directory (the app directory when no root is given).
 * doFilter then builds the list of FilteredFile wrappers, and doSort reorders it with
 * FilteredFileComparator; the order matters because sorting reads the list that filtering built.
 * Selection lives on each wrapper, while the outer selectedCount and directoryCount summarize it
 * for isAllSelected and SelectedIterator. Directories are never selectable, and switching
 * directories releases the files held for the previous one.
 */
package com.bridatix.cloud.onedrive.common;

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

/**
 * Abstracts a filtered and sorted view of a CloudDirectory. Uses a
 * representation of the files that is independent of any UI-specific classes.
 * Files whose names do not contain the filter are left out of the view.
 */
public class CloudFileBrowser implements ASPFileBrowser<CloudFile> {

	/**
	 * Only setDirectory assigns this, so every holdFiles on a directory is matched by a
	 * releaseFiles when it is replaced or the browser is destroyed.
	 */
	CloudDirectory directory; // current directory
	CloudDirectory fileBrowserRootDir;
	/**
	 * Null before init and after destroy; the index-based getters then report zero entries or null
	 * instead of failing.
	 */
	List<FilteredFile> filtered; // filtered & sorted
	/**
	 * Number of selected non-directory entries; it stays exact because FilteredFile.setSelected
	 * only adjusts it on a real change.
	 */
	int selectedCount = 0;
	Set<DataSetObserver> observers;
	ASPFileSortType fileSortType = ASPFileSortType.values()[0];
	/**
	 * Directory entries in the current list, so the selectable count is filtered.size() minus
	 * this.
	 */
	int directoryCount = 0;
	
	final CloudStorageBase<? extends CloudContext> cloudStorage;

	private class FilteredFile {
		final CloudFile file;
		private boolean selected;

		private FilteredFile(CloudFile file) {
			this.file = file;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean x) {
			// Ignoring repeats and directories keeps selectedCount equal to the flags actually
			// set; selecting a folder is silently a no-op.
			if ( selected != x && !file.isDirectory() ) {
				selected = x;
				selectedCount += x ? 1 : -1;
			}
		}

		@Override
		public String toString() {
			return file.toString();
		}
	}

	public CloudFileBrowser(final CloudStorageBase<? extends CloudContext> aCloudStorage) {
		cloudStorage = aCloudStorage;
	}
	@Override
	public void init(final CloudFile root, final ASPFileSortType sortType, final String filter,
			final boolean forceRefresh) throws InterruptedException, IOException {
		CloudDirectory dir;
		// A non-directory root is rejected before any state changes, so the previous directory
		// stays held.
		if (root != null) {
			if (!root.isDirectory()) {
				throw new IOException("not a directory");
			}
			dir = (CloudDirectory) root;
		} else {
			dir = cloudStorage.getAppDirectory();
		}
		// Filtering must follow setDirectory because it reads the new directory's entries, and
		// sorting must follow filtering because it reorders the list filtering produced.
		setDirectory(dir);
		doFilter(filter);
		sort(sortType);
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
	}

	/**
	 * Releases the held directory and empties the list; any exception is logged at debug level
	 * rather than thrown, so finalize does not propagate it.
	 */
	public void destroy() {
		try {
			setDirectory(null);
			filtered = null;
			selectedCount = 0;
		} catch (Exception e) {
			Log.d("mfl_CloudFileBrowser", "::destroy exception - ", e);
		}
	}

	private synchronized void setDirectory(final CloudDirectory newDir) {
		// release the files of the previous directory and hold those of the new one
		if (directory != null) {
			directory.releaseFiles();
		}
		directory = newDir;
		if (directory != null) {
			directory.holdFiles();
		}
	}

	public void registerDataSetObserver(final DataSetObserver observer) {
		// A HashSet, so registering the same observer twice keeps one entry; the set is created
		// lazily and unregister drops it once empty.
		if (observers == null) {
			observers = new HashSet<DataSetObserver>();
		}
		observers.add(observer);
	}

	public void unregisterDataSetObserver(final DataSetObserver observer) {
		if ((observers != null) && observers.remove(observer) && observers.isEmpty()) {
			observers = null;
		}
	}

	private void callAllObserversInvalidated() {
		if (observers != null) {
			for (final DataSetObserver observer : observers) {
				observer.onInvalidated();
			}
		}
	}

	private void sort(final ASPFileSortType sortType) throws InterruptedException, IOException {
		this.fileSortType = sortType == null ? ASPFileSortType.DATE_MODIFIED_ASC : sortType;
		doSort();
	}

	private void doFilter(final String filter) throws IOException {
		if (directory == null) {
			throw new IOException("browser has not been init'ed");
		}

		final int fileCount = this.directory.getCount(cloudStorage);
		this.filtered = new ArrayList<FilteredFile>(fileCount);
		// Fresh wrappers start unselected, so both counters restart at zero along with the list.
		this.selectedCount = 0;
		this.directoryCount = 0;
		for (int i = 0; i < fileCount; i++) {
			final CloudFile f = this.directory.getFile(i);
			if (f == null) {
				// shouldn't ever happen if index was in range
				throw new RuntimeException("file is null! wtf?!? index was in range!!!");
			}
			final String name = f.getName();
			// A null filter keeps every entry; otherwise the match is a case-sensitive substring
			// test and entries with a null name are dropped. For example, filter "jpg" keeps
			// "a.jpg" but not "a.JPG".
			if ((filter == null) || ((name != null) && name.contains(filter))) {
				this.filtered.add(new FilteredFile(f));
				if (f.isDirectory()) {
					this.directoryCount++;
				}
			}
		}
	}

	private static class FilteredFileComparator implements Comparator<FilteredFile> {
		private final ASPFileSortType sortType;

		public FilteredFileComparator(final ASPFileSortType sortType1) {
			this.sortType = sortType1;
		}

		@Override
		public int compare(final FilteredFile e1, final FilteredFile e2) {
			// Directories always precede files, and the chosen sort key decides only when
			// directoryFirstDiff returns 0. Because two folders are ordered by ascending name
			// inside directoryFirstDiff, the descending sorts still list folders A to Z unless
			// their names collate equal.
			int result = directoryFirstDiff(e1, e2);

			if (result == 0) {
				switch (this.sortType) {
				case DATE_MODIFIED_ASC:
					result = lastModifiedDiff(e1, e2);
					break;
				case DATE_MODIFIED_DESC:
					result = lastModifiedDiff(e2, e1);
					break;
				case SIZE_ASC:
					result = sizeDiff(e1, e2);
					break;
				case SIZE_DESC:
					result = sizeDiff(e2, e1);
					break;
				case NAME_ASC:
					result = nameDiff(e1, e2);
					break;
				case NAME_DESC:
					result = nameDiff(e2, e1);
					break;
				case TYPE_ASC:
					result = typeDiff(e1, e2);
					break;
				case TYPE_DESC:
					result = typeDiff(e2, e1);
					break;
				case DURATION_ASC:
					result = durationDiff(e1, e2);
					break;
				case DURATION_DESC:
					result = durationDiff(e2, e1);
					break;
				default:
					result = 0;
					break;
				}
			}

			return result;
		}

		protected int lastModifiedDiff(final FilteredFile e1, final FilteredFile e2) {
			// if modification times are the same, sort by name
			final long diff = e1.file.lastModified() - e2.file.lastModified();
			// Returns the sign of the long difference rather than casting it, since narrowing a
			// gap such as 5,000,000,000 to int would wrap and could flip the order; equal values
			// fall back to name order.
			return (diff == 0) ? nameDiff(e1, e2) : diff > 0 ? 1 : -1;
		}

		protected int sizeDiff(final FilteredFile e1, final FilteredFile e2) {
			// if file sizes are the same, sort by name
			final long diff = e1.file.length() - e2.file.length();
			return (diff == 0) ? nameDiff(e1, e2) : diff > 0 ? 1 : -1;
		}

		protected int nameDiff(final FilteredFile e1, final FilteredFile e2) {
			final CollationKey k1 = e1.file.getNameCollationKey();
			final CollationKey k2 = e2.file.getNameCollationKey();
			return (k1 == null) ? ((k2 == null) ? 0 : -1) : ((k2 == null) ? 1 : k1.compareTo(k2));
		}

		protected int typeDiff(final FilteredFile e1, final FilteredFile e2) {
			// Extensions compare case-insensitively with no name tie-break; a name without a dot
			// has a null extension and sorts before any name with one.
			return stringDiff(extension(e1.file.getName()), extension(e2.file.getName()));
		}

		protected int durationDiff(final FilteredFile e1, final FilteredFile e2) {
			// sort shorter items first
			// if file durations are the same or unavailable, sort by name
			final long diff = e1.file.duration - e2.file.duration;
			return (diff == 0) ? nameDiff(e1, e2) : diff > 0 ? 1 : -1;
		}

		protected String extension(final String fileName) {
			String res = null;
			if (fileName != null) {
				// Takes the text after the last dot: "archive.tar.gz" gives "gz", and ".profile"
				// gives "profile".
				final int i = StringUtils.lastIndexOf(fileName, '.');
				if (i >= 0) {
					res = fileName.substring(i + 1);
				}
			}
			return res;
		}

		protected int stringDiff(final String s1, final String s2) {
			return (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareToIgnoreCase(s2));
		}

		protected int directoryFirstDiff(final FilteredFile e1, final FilteredFile e2) {
			final int f1 = e1.file instanceof CloudDirectory ? 0 : 1; // directories
                                                          // first
			final int f2 = e2.file instanceof CloudDirectory ? 0 : 1;

			// For duration sorts two folders tie here (0 - 0), so the duration comparison orders
			// them instead of their names.
			if ((this.sortType != ASPFileSortType.DURATION_ASC) && (this.sortType != ASPFileSortType.DURATION_DESC)
					&& (f1 == 0) && (f2 == 0)) {
				// both 0 (folders) so put in name order in alphabetical order
				return nameDiff(e1, e2);
			}
			return f1 - f2;
			
		}
	}

	private void doSort() {
		// Copies to an array, sorts, then wraps the result in a new ArrayList because
		// Arrays.asList alone is fixed-size and SelectedIterator.remove must be able to remove
		// from the list.
		final FilteredFile[] filteredArray = this.filtered.toArray(new FilteredFile[this.filtered.size()]);
		Arrays.sort(filteredArray, new FilteredFileComparator(this.fileSortType));
		this.filtered = new ArrayList<FilteredFile>(Arrays.asList(filteredArray));
	}

	@Override
	public CloudFile getCurrentDirectory() {
		return (directory == null) ? null : directory;
	}


	public String getCurrentDirectoryAbsolutePath() {
		return (directory == null) ? null : ((directory.getParent() == null) ? "/" : directory.getPath());
	}

	@Override
	public CloudFile getParentDirectory() {
		return (directory == null) ? null : directory.getParent();
	}

	public int getCount() {
		return (this.filtered == null) ? 0 : this.filtered.size();
	}

	@Override
	public CloudFile getFile(final int index) throws InterruptedException, IOException {
		// An index outside 0..getCount()-1 throws IndexOutOfBoundsException from List.get.
		return (this.filtered == null) ? null : this.filtered.get(index).file;
	}

	@Override
	public CloudFile getFileNonBlocking(final int index) {
		return (this.filtered == null) ? null : this.filtered.get(index).file;
	}

	public void setSelected(final int index, final boolean selected) {
		final FilteredFile f = (this.filtered == null) ? null : this.filtered.get(index);
		if (f != null) {
			f.setSelected(selected);
		}
	}

	public boolean isSelected(final int index) {
		final FilteredFile f = (this.filtered == null) ? null : this.filtered.get(index);
		return (f == null) ? false : f.isSelected();
	}

	public void selectAll() {
		selectAll(true);
	}

	public void deselectAll() {
		selectAll(false);
	}

	private void selectAll(final boolean selected) {
		if (this.filtered != null) {
			final int count = getCount();
			for (int i = 0; i < count; i++) {
				this.filtered.get(i).setSelected(selected);
			}
		}
	}

	/**
	 * True only when at least one file exists and every file is selected: with 5 entries, 2 of
	 * them folders, 3 selected gives true, while a list holding only folders gives false.
	 */
	public boolean isAllSelected() {
		// check the files are not all folders
		return ((this.filtered != null) && ((this.filtered.size() - this.directoryCount) == this.selectedCount) && (this.filtered.size() > this.directoryCount));
	}

	/**
	 * Yields the indexes of selected entries in list order; 'next' holds the index to return next
	 * (-1 when there is none), and 'last' holds the one just returned, which remove consumes.
	 */
	private class SelectedIterator implements Iterator<Integer> {
		private int next = -1;
		private int last = -1;

		private SelectedIterator() {
			// Primes the iterator by finding the first selected index from 0; the -1 that next()
			// returns here is discarded.
			next();
		}

		@Override
		public boolean hasNext() {
			return this.next >= 0;
		}

		@Override
		public final Integer next() {
			this.last = this.next;
			this.next = lookForNext(this.next + 1);
			return this.last;
		}

		@Override
		public void remove() {
			if ((filtered == null) || (this.last < 0) || (this.last >= filtered.size())) {
				throw new RuntimeException("can't remove");
			}
			final FilteredFile f = filtered.get(this.last);
			if (f == null) {
				throw new RuntimeException("can't remove");
			}
			// Deselecting before removal keeps selectedCount consistent; since only files are
			// selectable, directoryCount is unaffected.
			f.setSelected(false);
			filtered.remove(this.last);
			// Removal shifts the following entries down by one, so the search resumes at the
			// removed index; last is cleared so that a second remove without next throws.
			this.next = lookForNext(this.last);
			this.last = -1;
		}

		private int lookForNext(final int start) {
			int result = -1;
			// When every entry is a directory nothing can be selected, so the scan is skipped.
			if ((filtered != null) && (filtered.size() != directoryCount)) {
				int i = start;
				while (i < filtered.size()) {
					final FilteredFile f = filtered.get(i);
					if ((f != null) && f.isSelected()) {
						result = i;
						break;
					}
					i++;
				}
			}
			return result;
		}
	}

	public Iterator<Integer> getSelectedFileIndexes() {
		return new SelectedIterator();
	}

	@Override
	public String toString() {
		String res = getCurrentDirectoryAbsolutePath();
		if (res == null) {
			res = "???";
		}
		return "CloudFileBrowser: " + res + ", files: " + getCount();
	}
}
