/*
 * Declares a content source that is both a Cursor and Parcelable. It adds listener registration
 * with pausable change notifications, a load lifecycle with stale and loaded states, an optional
 * section adapter, and single and multi row selection by row index or by id. It also declares
 * factories for a media set and a filtered adapter.
 */
package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.util.HashMap;
import java.util.Set;

public interface ContentAdapter<T extends ContentId> extends Cursor, Parcelable {

    /**
     * Callbacks receive the adapter that raised them, so one listener can serve several adapters.
     */
    public interface ContentAdapterListener {
        void onDataSetChanged(ContentAdapter<?> adapter);

        void onDataLoaded(ContentAdapter<?> adapter);

        void onDataSetInvalidated(ContentAdapter<?> adapter);

        void onLoadFailed(ContentAdapter<?> adapter);

    }

    void initContext(Context context);

    boolean registerListener(ContentAdapterListener listener, long clientId, long loaderId);

    boolean resumeDataSetChangedNotifications(ContentAdapterListener listener);

    void pauseDataSetChangedNotifications(ContentAdapterListener listener);

    void deregisterListener(ContentAdapterListener listener);

    void destroy();

    boolean isDestroyed();

    boolean isLoading();

    boolean isDataStale();

    boolean isDataLoaded();

    void loadData();

    void loadDataSynchronously();

    SectionContentAdapter<?> getSectionContentAdapter();

    void setSectionContentAdapter(SectionContentAdapter<?> contentAdapter);

    void setIsEditing(boolean isEditing);

    boolean isEditing();

    Cursor getSelectionCursor();

    HashMap<T, Integer> getIdIndexes(Set<T> objectIdSet);

    int getNumRowsMultiSelected();

    int getRowOfId(T objectId);

    int[] getAllSelectedRows();

    void setAllRowsMultiSelected(boolean newState);

    void setRowMultiSelected(int rowIndex, boolean newState);

    void setIdMultiSelected(T objectId, boolean newState);

    T instantiateId();

    boolean isRowMultiSelected(int rowIndex);

    void setSingleSelectedRow(int selectedRow);

    void setSingleSelectedId(T selectedId);

    T getSingleSelectedId();

    int getSingleSelectedRow();

    boolean isAllSelected();

    CloudGatewayMediaSet createMediaSet();

    /**
     * One implementation names this parameter forceFilterFromSelection and builds the copy's
     * filter from the current selection when it is true or while editing.
     */
    ContentAdapter<T> createFilteredAdapter(boolean makeCopy);

}
