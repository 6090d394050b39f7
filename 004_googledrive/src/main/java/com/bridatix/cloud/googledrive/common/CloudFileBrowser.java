/*
 * Presents the entries of one CloudDirectory as a filtered, sorted list whose entries can be
 * selected by index. init picks the directory, falling back to the storage's app directory when
 * none is given. It then pins the directory with holdFiles, releasing the previous one, wraps each
 * entry whose name matches the filter and sorts the wrappers. A comparator puts directories first.
 * Selection lives in each wrapper, and two shared counters, selectedCount and directoryCount,
 * track the totals; directories can never be selected. destroy releases the directory and drops
 * the list, after which the accessors return null or 0.
 */
package com.bridatix.cloud.googledrive.common;

import android.database.DataSetObserver;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.util.Log;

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
	 * An inner (non-static) class, so that setSelected can update the browser's selectedCount.
	 */
	private class FilteredFile {
		final CloudFile file;
		private boolean selected;

		private FilteredFile(CloudFile file) {
			this.file = file;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			// The count changes only on a real transition, so repeated calls cannot count twice,
			// and a directory never becomes selected.
			if (this.selected != selected && !file.isDirectory()) {
				this.selected = selected;
				//adjust selected count
				CloudFileBrowser.this.selectedCount += (selected ? 1 : -1);
			}
		}

		@Override
		public String toString() {
			return file.toString();
		}
	}

	private static class FilteredFileComparator implements Comparator<FilteredFile> {

		private final ASPFileSortType sortType;

		public FilteredFileComparator(ASPFileSortType sortType) {
			this.sortType = sortType;
		}

		@Override
		public int compare(FilteredFile o1, FilteredFile o2) {
			// The directory/file split decides first; the chosen sort type only breaks ties it
			// leaves.
			int rv = directoryFirstDiff(o1, o2);
			if (rv == 0) {
				switch (sortType) {
				// Any sort type not listed compares equal, so the stable sort keeps the
				// directory's own order.
				default:
					rv = 0;
					break;
				case SIZE_ASC:
					rv = sizeDiff(o1, o2);
					break;
				case SIZE_DESC:
					rv = sizeDiff(o2, o1);
					break;
				case DATE_MODIFIED_ASC:
					rv = lastModifiedDiff(o1, o2);
					break;
				case DATE_MODIFIED_DESC:
					rv = lastModifiedDiff(o2, o1);
					break;
				case NAME_ASC:
					rv = nameDiff(o1, o2);
					break;
				case NAME_DESC:
					rv = nameDiff(o2, o1);
					break;
				case TYPE_ASC:
					rv = typeDiff(o1, o2);
					break;
				case TYPE_DESC:
					rv = typeDiff(o2, o1);
					break;
				case DURATION_ASC:
					rv = durationDiff(o1, o2);
					break;
				case DURATION_DESC:
					rv = durationDiff(o2, o1);
					break;
				}
			}
			return rv;
		}

		protected int lastModifiedDiff(FilteredFile o1, FilteredFile o2) {
			long rv = (o1.file.lastModified() - o2.file.lastModified());
			// The long difference is reduced to its sign before the int cast, and equal values
			// fall back to ascending name order.
			rv = (rv == 0 ? nameDiff(o1, o2) : (rv > 0 ? 1 : -1));
			return (int) rv;
		}

		protected int sizeDiff(FilteredFile o1, FilteredFile o2) {
			long rv = (o1.file.length() - o2.file.length());
			rv = (rv == 0 ? nameDiff(o1, o2) : (rv > 0 ? 1 : -1));
			return (int) rv;
		}

		protected int nameDiff(FilteredFile o1, FilteredFile o2) {
			CollationKey o1l = o1.file.getNameCollationKey();
			CollationKey o2l = o2.file.getNameCollationKey();
			// Null keys sort before non-null ones, and two nulls compare equal.
			return (o1l == null && o2l == null) ? 0 : ((o1l == null) ? -1 : ((o2l == null) ? 1 : o1l.compareTo(o2l)));
		}

		protected int typeDiff(FilteredFile o1, FilteredFile o2) {
			// Equal extensions compare equal, with no name tie-break, so such files keep their
			// earlier relative order.
			String query = extension(o1.file.getName());
			String template = extension(o2.file.getName());
			return stringDiff(query, template);
		}

		// Sort first by duration, then by name
		protected int durationDiff(FilteredFile o1, FilteredFile o2) {
			// Reads the duration field directly, which works because both classes are in the same
			// package.
			long rv = (o1.file.duration - o2.file.duration);
			rv = (rv == 0 ? nameDiff(o1, o2) : (rv > 0 ? 1 : -1));
			return (int) rv;
		}

		/**
		 * Returns the text after the last dot, for example "gz" for "a.tar.gz", or null when the
		 * name has no dot or is null.
		 */
		protected String extension(String s) {
			String rv = null;
			if (s != null) {
				int loc = StringUtils.lastIndexOf(s, '.');
				if (loc >= 0) {
					rv = s.substring(loc + 1);
				}
			}
			return rv;
		}

		protected int stringDiff(String query, String template) {
			// Null extensions sort first; otherwise the comparison ignores case, so "JPG" ties
			// with "jpg".
			return ((query == null && template == null) ? 0 :
					((query == null) ? -1 :
							((template == null) ? 1 :
									query.compareToIgnoreCase(template))));  //case doesn't matter
		}

		/**
		 * A directory gets 0 and a file gets 1, so a directory before a file gives -1. Two files
		 * give 0, which leaves the sort type to decide. Two directories are ordered by ascending
		 * name for every sort type except the two duration types, where they give 0 and are
		 * ordered by duration instead.
		 */
		protected int directoryFirstDiff(FilteredFile o1, FilteredFile o2) {
			int o1val = ((o1.file instanceof CloudDirectory) ? 0 : 1);
			int o2val = ((o2.file instanceof CloudDirectory) ? 0 : 1);
			return (sortType == ASPFileSortType.DURATION_ASC || sortType == ASPFileSortType.DURATION_DESC)
					|| o1val != 0 || o2val != 0 ? (o1val - o2val) : nameDiff(o1, o2);
		}
	}

	/**
	 * Yields the indexes of selected entries in ascending order and supports removing the last one
	 * returned.
	 */
	private class SelectedIterator implements Iterator<Integer> {

		private int next;
		private int last;

		private SelectedIterator() {
			next = -1;
			last = -1;
			// Primes the search so that hasNext is correct before the first call.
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
			// remove is only valid right after next: a second remove, or one before any next,
			// finds last at -1 and throws.
			if (CloudFileBrowser.this.filtered == null || last < 0 || last >= CloudFileBrowser.this.filtered.size()) {
				throw new RuntimeException("can't remove");
			}
			FilteredFile ff = CloudFileBrowser.this.filtered.get(last);
			if (ff == null) {
				throw new RuntimeException("can't remove");
			}
			// Only selected entries are removed, and those are never directories, so
			// directoryCount stays accurate without adjustment.
			ff.setSelected(false);//this decrements CloudFileBrowser.this.selectedCount
			CloudFileBrowser.this.filtered.remove(last);
			// Removal shifts the later entries down by one, so the search restarts at the removed
			// index.
			next = lookForNext(last);//because removal makes indexes in filtered decrease
			last = -1;
		}

		private int lookForNext(int start) {
			int rv = -1;
			//if filtered is null or...
			if (CloudFileBrowser.this.filtered != null &&
					//only directories are selected
					CloudFileBrowser.this.filtered.size() != CloudFileBrowser.this.directoryCount) {
				for (int i = start; i < CloudFileBrowser.this.filtered.size(); i++) {
					FilteredFile ff = CloudFileBrowser.this.filtered.get(i);
					if (ff != null && ff.isSelected()) {
						rv = i;
						break;
					}
				}
			}
			return rv;
		}
	}

	final CloudStorageBase<? extends CloudContext> cloudStorage;
	/**
	 * Null before init and after destroy; doSort replaces it with a new list.
	 */
	List<FilteredFile> filtered;
	CloudDirectory directory;
	Set<DataSetObserver> observers;
	/**
	 * Counts selected non-directory entries; FilteredFile.setSelected keeps it in step.
	 */
	int selectedCount = 0;
	ASPFileSortType fileSortType = ASPFileSortType.values()[0];
	/**
	 * Number of directories in filtered, set by doFilter.
	 */
	int directoryCount = 0;

	public CloudFileBrowser(CloudStorageBase<? extends CloudContext> cloudStorage) {
		this.cloudStorage = cloudStorage;
	}

	// ==================================================================
	// ASPFileBrowser
	// ==================================================================

	@Override
	public void init(CloudFile directory, ASPFileSortType fileSortType, String filter, boolean forceRefresh)
			throws InterruptedException, IOException {

		Log.e("CM_GoogleDrive","CloudFileBrowser::init(), file: " + directory + ", forceRelaod : " + forceRefresh);

		final CloudDirectory realDir;
		// The argument must already be a CloudDirectory, because only that subclass passes
		// isDirectory().
		if (directory != null) {
			if (!directory.isDirectory()) {
				throw new IOException("not a directory");
			}
			realDir = (CloudDirectory) directory;
		} else {
			realDir = cloudStorage.getAppDirectory();
			// The app directory is unloaded before use, so its entries are fetched again rather
			// than served from its earlier contents.
			realDir.unloadFiles();
		}
		setDirectory(realDir);

		// do filtering and sorting
		doFilter(filter);
		sort(fileSortType);
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
	}

	public void destroy() {
		Log.e("CM_GoogleDrive",">>> destroy");
		try {
			setDirectory(null);
			filtered = null;
			selectedCount = 0;
		} catch (Exception e) {
			Log.d("CM_GoogleDrive","::destroy exception - ", e);
		}
	}

	/**
	 * The old directory is released before the new one is held, so each holdFiles is paired with
	 * one releaseFiles here.
	 */
	private synchronized void setDirectory(CloudDirectory currentDir) {
 		Log.i("CM_GoogleDrive","CloudFileBrowser::setDirectory(), directory = " + currentDir);
		Log.i("CM_GoogleDrive","CloudFileBrowser::setDirectory(), previos directory = " + directory);
		if ( directory != null ) {
			directory.releaseFiles();
		}
		directory = currentDir;
		if ( directory != null ) {
			directory.holdFiles();
		}
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = new HashSet<DataSetObserver>();
		}
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// The set is discarded once its last observer is removed, and the next register creates it
		// again.
		if (observers != null && observers.remove(observer) && observers.isEmpty()) {
			observers = null;
		}
	}

	private void callAllObserversInvalidated() {
		if (observers != null) {
			for (DataSetObserver observer : observers) {
				observer.onInvalidated();
			}
		}
	}

	private void sort(ASPFileSortType sortType)
			throws InterruptedException, IOException {
		// A null sort type falls back to DATE_MODIFIED_ASC.
		this.fileSortType = (sortType == null) ? ASPFileSortType.DATE_MODIFIED_ASC : sortType;
		doSort();
	}

	private void doFilter(String filterString) throws IOException {
 		Log.i("CM_GoogleDrive","CloudFileBrowser:: doFilter(), filter = " + filterString );
		if (directory == null) {
			throw new IOException("browser has not been init'ed");
		}
		final int count = directory.getCount(cloudStorage);
 		Log.i("CM_GoogleDrive","CloudFileBrowser:: doFilter(), getCount() returns " + count );
		filtered = new ArrayList<FilteredFile>(count);
		// do filtering
		selectedCount = 0;
		directoryCount = 0;
		for (int i = 0; i < count; i++) {
			CloudFile file = directory.getFile(i);
			if (file == null) {
				throw new RuntimeException("file is null! wtf?!? index was in range!!!");
			}
			String name = file.getName();
			// The match is a case-sensitive substring test. A null filter keeps every entry, while
			// a non-null filter drops entries with null names.
			if (filterString == null || (name != null && name.contains(filterString))) {
				FilteredFile ff = new FilteredFile(file);
				filtered.add(ff);
				Log.i("CM_GoogleDrive","CloudFileBrowser:: doFilter(), added file to filtered is = " + ff);
				if (file.isDirectory()) {
					directoryCount++;
				}
			}
		}
	}

	private void doSort() {
		// Arrays.sort on objects is stable. The result is copied into an ArrayList so that
		// SelectedIterator.remove can shrink it.
		FilteredFile[] files = filtered.toArray(new FilteredFile[filtered.size()]);
		Arrays.sort(files, new FilteredFileComparator(fileSortType));
		filtered = new ArrayList<FilteredFile>(Arrays.asList(files));
	}

	@Override
	public CloudFile getCurrentDirectory() {
		return ((directory == null) ? null : directory);
	}

	public String getCurrentDirectoryAbsolutePath() {
		// A directory without a parent is reported as "/".
		return ((directory == null) ? null :
				(directory.getParent() == null ? "/" : directory.getPath()));
	}

	@Override
	public CloudFile getParentDirectory() {
		return ((directory == null) ? null : directory.getParent());
	}

	public int getCount() {
		return ((filtered == null) ? 0 : filtered.size());
	}

	@Override
	public CloudFile getFile(int index) throws InterruptedException, IOException {
		// An index outside 0..getCount()-1 makes ArrayList.get throw IndexOutOfBoundsException.
		return ((filtered == null) ? null : filtered.get(index).file);
	}

	@Override
	public CloudFile getFileNonBlocking(int index) {
		return ((filtered == null) ? null : filtered.get(index).file);
	}

	public void setSelected(int position, boolean selected) {
		FilteredFile ff = ((filtered == null) ? null : filtered.get(position));
		if (ff != null) {
			ff.setSelected(selected);
		}
	}

	public boolean isSelected(int position) {
		FilteredFile ff = ((filtered == null) ? null : filtered.get(position));
		return ((ff == null) ? false : ff.isSelected());
	}

	public void selectAll() {
		selectAll(true);
	}

	public void deselectAll() {
		selectAll(false);
	}

	/**
	 * Directories are skipped inside FilteredFile.setSelected, so selecting all marks only files.
	 */
	private void selectAll(boolean selected) {
		if (filtered != null) {
			final int count = getCount();
			for (int i = 0; i < count; i++) {
				filtered.get(i).setSelected(selected);
			}
		}
	}

	public boolean isAllSelected() {
		// True only when at least one file exists and all files are selected. With 5 entries of
		// which 2 are directories, 3 selected gives true, while a list of only directories gives
		// false.
		return filtered != null && (filtered.size() - directoryCount == selectedCount) && (filtered.size() > directoryCount);
	}

	public Iterator<Integer> getSelectedFileIndexes() {
		return new SelectedIterator();
	}

	@Override
	public String toString() {
		String path = getCurrentDirectoryAbsolutePath();
		if (path == null) {
			path = "???";
		}
		return "CloudFileBrowser: " + path + ", files: " + getCount();
	}
}
