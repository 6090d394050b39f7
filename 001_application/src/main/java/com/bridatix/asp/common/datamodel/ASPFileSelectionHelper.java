/*
 * Tracks which of a fixed number of list positions are checked, keeping a running count so
 * isAllSelected needs no scan. Directories are marked through setIsDirectory and stay internally
 * "selected", so isSelected, deselectAll and the iterator treat them as never selected while the
 * counter still includes them. Positions must lie in 0 to filesCount-1; the arrays never grow.
 */
package com.bridatix.asp.common.datamodel;

import java.util.Iterator;

public class ASPFileSelectionHelper {

    private final int totalCount;
    /**
     * Raw checked state per position, true for every directory position, so read it through
     * isSelected rather than directly.
     */
    private final boolean[] selectedIndexes;
    private final boolean[] directoryIndexes;

    /**
     * Number of true entries in selectedIndexes, directories included; setSelected keeps it in
     * step by counting only real changes.
     */
    private int selectedCount;
    private int directoryCount;
    {
        selectedCount = 0;
        directoryCount = 0;
    }

    public ASPFileSelectionHelper(final int filesCount) {
        totalCount = filesCount;
        selectedIndexes = new boolean[totalCount];
        directoryIndexes = new boolean[totalCount];
    }

    public boolean isSelected(int position) {
        return selectedIndexes[position] && !directoryIndexes[position];
    }

    public void setSelected(int position, boolean selected) {
        // Setting a position to the value it already has leaves the count unchanged, so repeated
        // calls are harmless.
        final boolean alreadySelected = selectedIndexes[position];

        if ((selected) && (!alreadySelected)) {
            selectedCount++;
        } else if ((!selected) && (alreadySelected)) {
            selectedCount--;
        }

        selectedIndexes[position] = selected;
    }

    public void setIsDirectory(int position) {
        //we "select" directories to avoid displaying checkboxes for them but in fact they're not selected
        final boolean alreadyDirectory = directoryIndexes[position];

        // A second call for the same position is ignored, so directoryCount counts each directory
        // once.
        if (!alreadyDirectory) {
            directoryCount++;
            directoryIndexes[position] = true;
            setSelected(position, true);
        }
    }

    public boolean isAllSelected() {
        // Every position, directories included, must be selected, and at least one must be a plain
        // file. With 5 entries of which 2 are directories, selectAll gives 5 == 5 and 5 > 2, so
        // true; with 3 entries that are all directories, 3 == 3 but 3 > 3 fails, so false.
        return (selectedCount == totalCount) && (selectedCount > directoryCount);
    }

    public void selectAll() {
        // Positions that are already selected, directories included, leave the count untouched.
        for (int i = 0; i < totalCount; i++) {
            setSelected(i, true);
        }
    }

    public void deselectAll() {
        for (int i = 0; i < totalCount; i++) {
            // Directories are skipped so they stay internally selected and keep counting toward
            // selectedCount.
            if (!directoryIndexes[i]) {
                setSelected(i, false);
            }
        }
    }

    public Iterator<Integer> getSelectedFileIndexes() {
        return new Iterator<Integer>() {
            // The first match is found when the iterator is created; each later one is looked up
            // inside next(), reading the live arrays.
            private int index = getNextSelected(0);
            private int lastReturned = -1;

            @Override
            public boolean hasNext() {
                return index != -1;
            }

            @Override
            public Integer next() {
                final int retVal = index;
                lastReturned = retVal;
                // The following position is found now, so if it is deselected before the next call
                // to next(), it is still returned.
                index = getNextSelected(index + 1);
                return retVal;
            }

            private int getNextSelected(int start) {
                for (int i = start; i < totalCount; i++) {
                    if (isSelected(i)) {
                        return i;
                    }
                }
                return -1;
            }


            @Override
            public void remove() {
                // Only the last position returned by next() is deselected; a second remove()
                // without another next() does nothing.
                if (lastReturned != -1) {
                    setSelected(lastReturned, false);
                    lastReturned = -1;
                }
            }
        };
    }
}
