/*
 * Callback contract through which the lane view tells its host about selection changes, horizontal
 * scrolling, size changes and drag moves of the selected sources.
 */
package application.com.bridatix.asp.ui.laneview;

import java.util.List;

public interface ISourceChangeListener {

    void onChangedSelection(List<Source> selectedList);

    void onHScrollChange(int nX);

    void onStartedSelection();

    void onSelectedSingleSource(Source source);

    void onSizeChange(int currentSize);

    /**
     * Callback method of source selection when multiselect-state
     *
     * @param source
     */
    void onSelectedWhenEditMode(Source source);
    void onMovedSelectedSources(List<Integer> dragSourcePosition,int aInsertPosition, List<Source> aSelectedSourceLists);

}
