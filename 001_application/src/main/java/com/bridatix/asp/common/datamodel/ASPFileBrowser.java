/*
 * Contract for a positional listing of one directory: init loads it with a sort type, filter
 * string and refresh flag, and afterwards files are read by index, either blocking or
 * non-blocking. Selection is tracked per position, and observers are told of changes until destroy
 * ends it.
 */
package com.bridatix.asp.common.datamodel;

import android.database.DataSetObserver;

import java.io.IOException;
import java.util.Iterator;

public interface ASPFileBrowser<T extends ASPFile> {
    String getCurrentDirectoryAbsolutePath();

    T getCurrentDirectory();

    T getParentDirectory();

    int getCount();

    /**
     * May block and can be interrupted; getFileNonBlocking is the alternative for callers that
     * must not wait.
     */
    T getFile(int position) throws IOException, InterruptedException;

    T getFileNonBlocking(int position);

    boolean isAllSelected();

    boolean isSelected(int position);

    void selectAll();

    void deselectAll();

    void setSelected(int position, boolean value);

    Iterator<Integer> getSelectedFileIndexes();

    void init(final T directory, final ASPFileSortType sortType, String filterString, boolean forceRefresh) throws IOException, InterruptedException;

    void registerDataSetObserver(DataSetObserver dataSetObserver);

    void unregisterDataSetObserver(DataSetObserver dataSetObserver);

    void destroy();
}
