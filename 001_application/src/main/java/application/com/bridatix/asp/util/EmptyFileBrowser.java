package application.com.bridatix.asp.util;

import android.database.DataSetObserver;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;

import java.io.IOException;
import java.util.Iterator;

import platform.com.bridatix.asp.datamodel.filebrowser.LocalASPFileSLPF;

/**
 * A browser that always has no files: counts are zero, lookups return null, the path is "", and
 * all changes are ignored.
 */
public class EmptyFileBrowser implements ASPFileBrowser<LocalASPFileSLPF> {
	@Override
	public void init(LocalASPFileSLPF currentDirectory, ASPFileSortType sortType, String mimeFilter, boolean forceReload) throws InterruptedException, IOException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public LocalASPFileSLPF getCurrentDirectory() {
		return null;
	}

	@Override
	public LocalASPFileSLPF getParentDirectory() {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public LocalASPFileSLPF getFile(int index) {
		return null;
	}

	@Override
	public LocalASPFileSLPF getFileNonBlocking(int index) {
		return null;
	}

	@Override
	public String getCurrentDirectoryAbsolutePath() {
		return "";
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void setSelected(int position, boolean selected) {
	}

	@Override
	public boolean isSelected(int position) {
		return false;
	}

	@Override
	public void selectAll() {
	}

	@Override
	public void deselectAll() {
	}

	@Override
	public boolean isAllSelected() {
		return false;
	}

	@Override
	public Iterator<Integer> getSelectedFileIndexes() {
		// Returns null, not an empty iterator, so callers must check for null.
		return null;
	}
}
