/*
 * A list fragment base that shows the rows of one ContentAdapter, keeps the list's scroll position
 * across reloads and rotations, and drives the loading spinner. It also starts the player,
 * send-to, share and delete-size flows from the current selection. onCreate restores the adapter
 * from the saved bundle or builds a default one. onActivityCreated then registers the inner
 * CursorBasedContentAdapter as its listener, calls prepareContentAdapter(null) and loads if
 * needed. The listener saves the position on invalidation and restores it when loading ends,
 * through the savedScroll fields that onSaveInstanceState also persists. onStart, onStop and
 * editingChanged pause and resume change notifications, and onDestroy deregisters the listener and
 * destroys the adapter.
 */
package application.com.bridatix.asp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.MediaColumns;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;
import com.sec.android.touchwiz.widget.TwLangIndexScrollView;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;

/**
 * Subclasses supply the default adapter, the listener instance, analytics logging and the search
 * preparation that decides whether a reload is needed.
 */
public abstract class CursorBasedContentListFragment extends ContentListFragment {
	private static final Logger logger = LoggerFactory.getLogger(CursorBasedContentListFragment.class);
	/**
	 * Intent extra key that onShareAction fills with the current device id.
	 */
	public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
	/**
	 * SQL column definition that counts rows under the BaseColumns._COUNT alias.
	 */
	protected static final String DEFAULT_COUNT_DEF = "COUNT(*) AS " + BaseColumns._COUNT;
	protected static final String[] FIELD_IDS_NORMAL = { BaseColumns._ID };
	protected static final int[] FIELD_TYPES_NORMAL = { 1 };
	/**
	 * Projection that selects every column plus the row count from DEFAULT_COUNT_DEF.
	 */
	protected static final String[] PROJECTION_WITH_COUNT = { "*", CursorBasedContentListFragment.DEFAULT_COUNT_DEF };
	/**
	 * Counts distinct device_id values; NUM_DEVICES is the alias used to read the result back.
	 */
	protected static final String NUM_DEVICES_DEF = "COUNT(DISTINCT device_id) AS num_devices";
	protected static final String NUM_DEVICES = "num_devices";
	/**
	 * Thumbnail edge in pixels, read from list_thumbnail_size in onCreate.
	 */
	protected int imageSize;


	/**
	 * List adapter view over the fragment's single ContentAdapter that also receives its load
	 * callbacks; count and selection queries go straight to the fragment's adapter instead of
	 * keeping their own copy.
	 */
	abstract static class CursorBasedContentAdapter extends ContentListAdapter implements ContentAdapter.ContentAdapterListener {

		protected final CursorBasedContentListFragment cursorFragment;
		/**
		 * Whether the list had rows when the data was last invalidated, so onDataLoaded can tell
		 * whether the list switched between empty and non-empty.
		 */
		private boolean hadItems = false;

		/**
		 * One-shot request, consumed by the next onDataSetInvalidated, to jump to the top instead
		 * of keeping the old position.
		 */
		private boolean scrollToTopOnDataLoad = false;

		public CursorBasedContentAdapter(CursorBasedContentListFragment f) {
			super(f);
			cursorFragment = f;
		}

		protected final ContentAdapter<?> getContentAdapter() {
			return cursorFragment.getContentAdapter();
		}

		@Override
		public int getCount() {
			return cursorFragment.getContentAdapter().getCount();
		}

		@Override
		public int getNumItemsSelected() {
			int numberOfSelectedItems = 0;
			// Outside edit mode this reports 0 even if the adapter still holds flagged rows.
			if (cursorFragment.contentAdapter.isEditing()) {
				numberOfSelectedItems = cursorFragment.contentAdapter.getNumRowsMultiSelected();
			}
			return numberOfSelectedItems;
		}

		/**
		 * Called if it is known that the underlying dataset is going to change.
		 * The list is then scrolled to the top once the new data is loaded.
		 */
		public void scrollToTopOnDataLoad() {
			scrollToTopOnDataLoad = true;
		}

		@Override
		public boolean isDataLoaded() {
			return cursorFragment.contentAdapter.isDataLoaded();
		}

		@Override
		public void onDataSetInvalidated(ContentAdapter<?> adapter) {
			// The row count is captured before the reload so it can be compared with the count
			// after loading.
			hadItems = getCount() > 0;
			// The top request is cleared as it is used, so only one reload scrolls to the top.
			if (scrollToTopOnDataLoad) {
				scrollToTopOnDataLoad = false;
				cursorFragment.savedScrollAtTop = true;
				cursorFragment.savedScrollY = 0;
				cursorFragment.savedScrollOrientation = fragment.getCurrentOrientation();
			} else if (fragment.getView() != null) {
				ListView listView = fragment.getListView();
				if (listView != null) {
					retainListViewPosition(listView);
				}
			}

			notifyDataSetInvalidated();
		}

		@Override
		public void onDataLoaded(ContentAdapter<?> adapter) {
			boolean hasItems = getCount() > 0;
			// Notifying before positioning lets the ListView see the new rows that
			// setListViewPosition selects.
			notifyDataSetChanged();

			if (fragment.getView() != null) {
				final ListView listView = fragment.getListView();
				if (listView != null) {
					setListViewPosition(listView);
				}
			}
			// Hides the spinner shown with the same argument by onDataSetChanged,
			// onActivityCreated, onStart or editingChanged.
			fragment.hideLoading(1);
			// May show the spinner again when the loaded list is empty and the device is still
			// syncing.
			cursorFragment.hideIfNotFirstSync();
			fragment.setupViewState();

			// The options menu is rebuilt only when emptiness changed, for example from 0 rows
			// before the reload to 3 after, and only while this fragment's menu is visible.
			if ((hasItems != hadItems) && cursorFragment.getMenuVisibility()) {
				if (cursorFragment.getActivity() != null) {
					cursorFragment.getActivity().invalidateOptionsMenu();
				}
			}
			// The scroll index is set up again after every load so it matches the new rows.
			cursorFragment.initTwScrollIndex();
		}

		@Override
		public void onDataSetChanged(ContentAdapter<?> adapter) {
			// While editing, changes are ignored so the rows and their selection do not shift
			// under the user; editingChanged reloads once editing ends.
			if (adapter.isEditing()) {
				return;
			}

			// Shows the spinner and saves the position before reloading; onDataLoaded or
			// onLoadFailed hides it again.
			fragment.showLoading(1);
			if (cursorFragment.getListView() != null) {
				retainListViewPosition(cursorFragment.getListView());
			}
			adapter.loadData();
		}

		@Override
		public void onLoadFailed(ContentAdapter<?> adapter) {
			fragment.hideLoading(1);
		}

		@Override
		protected void setAllSelected(boolean selected) {
			// In the all-devices view, select-all leaves offline rows unselected; deselecting, or
			// any other device, uses the adapter's bulk call.
			if (cursorFragment.getDevice().isAllDevicesDevice() && selected) {
				for (int i = 0; i < cursorFragment.getContentAdapter().getCount(); i++) {
					cursorFragment.getContentAdapter().setRowMultiSelected(i, !isOfflineContent(cursorFragment.getContentAdapter(), i));
				}
			} else {
				cursorFragment.contentAdapter.setAllRowsMultiSelected(selected);
			}
		}

		/**
		 * If a subclass adds extra rows before the section headers, this method
		 * should be overridden to account for the difference.
		 */
		protected int translateAdapterPosToCursorPos(int adapterPos) {
			// Identity mapping: with no extra rows, adapter position and cursor position are the
			// same number.
			return adapterPos;
		}

		/**
		 * If a subclass adds extra rows before the section headers, this method
		 * should be overridden to account for the difference.
		 */
		protected int translateCursorPosToAdapterPos(int cursorPos) {
			return cursorPos;
		}

		@Override
		protected void retainListViewPosition(ListView list) {
			// Any exception while saving the position is printed and swallowed, so a failed save
			// never stops the reload that follows.
			try {
				retainListViewPositionPrivate(list);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Saves the scroll state as an anchor row plus a pixel offset. The single selected row is
		 * the anchor; if it is off screen, the first visible row becomes the anchor and is stored
		 * back as the selected row. savedScrollY is the anchor view's window y minus the list's
		 * window y; for a row at y=420 in a list at y=300 the offset is 120.
		 */
		private void retainListViewPositionPrivate(ListView list) {
			if (list != null && getContentAdapter().isDataLoaded()) {
				int top = fragment.getFirstVisiblePosition(list);
				int bottom = fragment.getLastVisiblePosition(list);
				// With the list at row 0 and a selected row below -1, the state is simply recorded
				// as at the top.
				if (top == 0 && getContentAdapter().getSingleSelectedRow() < -1) {
					cursorFragment.savedScrollAtTop = true;
					cursorFragment.savedScrollY = 0;
					cursorFragment.savedScrollOrientation = fragment.getCurrentOrientation();
				} else if (top >= 0 && bottom >= 0) {
					int selected = translateCursorPosToAdapterPos(getContentAdapter().getSingleSelectedRow());
					if (selected < top || selected > bottom) {
						// The stored row is a cursor position, so the adapter position is
						// translated back first.
						getContentAdapter().setSingleSelectedRow(translateAdapterPosToCursorPos(top));
						selected = top;
					}

					cursorFragment.savedScrollOrientation = fragment.getResources().getConfiguration().orientation;
					cursorFragment.savedScrollAtTop = false;

					View view = fragment.getListItemViewForPosition(selected);
					if (view != null) {
						int[] location = new int[2];
						view.getLocationInWindow(location);
						cursorFragment.savedScrollY = location[1];

						list.getLocationInWindow(location);
						cursorFragment.savedScrollY -= location[1];
					} else {
						cursorFragment.savedScrollY = 0;
					}
				}
			}
		}

		@Override
		protected void setListViewPosition(ListView list) {
			if (list != null && getContentAdapter().isDataLoaded()) {
				int last = getContentAdapter().getSingleSelectedRow();
				// A negative selected row means no anchor and is left untranslated, which skips
				// the restore below.
				if (last >= 0) {
					last = translateCursorPosToAdapterPos(getContentAdapter().getSingleSelectedRow());
				}
				int top = fragment.getFirstVisiblePosition(list);
				int bottom = fragment.getLastVisiblePosition(list);
				if (cursorFragment.savedScrollAtTop) {
					list.setSelection(0);
					cursorFragment.savedScrollAtTop = false;
				} else if (last >= 0 && (last < top || last > bottom)) {
					// An offset measured in the other orientation does not fit this layout, so the
					// anchor goes to the top edge instead.
					if (cursorFragment.savedScrollOrientation != fragment.getCurrentOrientation()) {
						cursorFragment.savedScrollY = 0;
					}

					list.setSelectionFromTop(last, cursorFragment.savedScrollY);

					cursorFragment.savedScrollY = 0;
					cursorFragment.savedScrollOrientation = 0;
				}
			}
		}

		@Override
		protected boolean isAllSelected() {
			boolean isAllSelected = false;
			if (cursorFragment.getDevice().isAllDevicesDevice()) {
				int numberOfOfflineContents = 0;
				for (int i = 0; i < getContentAdapter().getCount(); i++) {
					if (isOfflineContent(getContentAdapter(), i)) {
						numberOfOfflineContents++;
					}
				}
				if (getContentAdapter().getCount() != numberOfOfflineContents) {
					if (getContentAdapter().getCount() - numberOfOfflineContents == getContentAdapter().getSelectionCursor().getCount()) {
						isAllSelected = true;
					} else {
						isAllSelected = false;
					}
				}
			} else {
				isAllSelected = getContentAdapter().isAllSelected();
			}
			return isAllSelected;
		}

		@Override
		public void searchContent(String query) {
			// prepareContentAdapter reports whether the query changed the adapter, and only then
			// is the data reloaded.
			if (cursorFragment.prepareContentAdapter(query)) {
				getContentAdapter().loadData();
			}

		}
	}

	/**
	 * Sets up drag multi-selection. Start seeds a set of positions, each row dragged over toggles
	 * in that set, and stop replaces the adapter's selection with it.
	 */
	protected void setDefaultMultiSelectedListener(ListView listView, int itemCount) {
		// Drag selection is turned off for an empty list and the listener removed. ListView has it
		// only on the maker's builds, so it is reached by reflection.
		if (itemCount == 0) {
			ReflectionUtils.invoke(listView, "setEnableDragBlock", false);
			ReflectionUtils.invoke(listView, "setTwMultiSelectedListener", (Object) null);
		} else {
			ReflectionUtils.invoke(listView, "setEnableDragBlock", true);
			// The anonymous object's public methods are named after the listener's callbacks and
			// are reached through the proxy ReflectionUtils builds for that interface name.
			ReflectionUtils.invoke(listView, "setTwMultiSelectedListener", ReflectionUtils.proxy("android.widget.AdapterView$OnTwMultiSelectedListener", new Object() {
				// Screen orientation at drag start; a drag that ends in a different orientation is
				// discarded.
				int orientation = -1;
				// Cursor positions chosen by the current drag, seeded from the existing selection
				// when already editing.
				ArrayList<Integer> mTwDragSelectedItemArray = new ArrayList<Integer>();

				public void twMultiSelectedStart(int x, int y) {
					if (getActivity() != null) {
						orientation = UiUtils.getScreenOrientation(getActivity());
					}
					// Seeding with the current selection makes a drag add to or remove from it
					// rather than replace it.
					if (isEditing()) {
						int[] selected = getContentAdapter().getAllSelectedRows();
						logger.debug("OnTwMultiSelectStart {} selected", Arrays.toString(selected));
						for (int position : selected) {
							mTwDragSelectedItemArray.add(position);
						}
					}
				}

				// Both start signatures lead to the same start handling.
				public void OnTwMultiSelectStart() {
					twMultiSelectedStart(-1, -1);

				}

				public void OnTwMultiSelectStart(int x, int y) {
					twMultiSelectedStart(x, y);

				}

				public void twMultiSelectedStop(int x, int y) {
					// A rotation during the drag makes the collected positions meaningless, so
					// they are dropped without changing the selection.
					if (getActivity() != null && orientation != UiUtils.getScreenOrientation(getActivity())) {
						mTwDragSelectedItemArray.clear();
						return;
					}
					// The drag result is applied only when the list has selectable files; the
					// collected set is cleared in either case.
					if (getContentListAdapter().hasSelectableFiles()) {

						// A drag that picked rows outside edit mode first switches the activity
						// into edit mode.
						if (!isEditing() && mTwDragSelectedItemArray.size() > 0) {
							((ContentsActivity) getActivity()).getActivityEditMode();
						}
						// Clearing first makes the final selection exactly the drag set.
						getContentAdapter().setAllRowsMultiSelected(false);

						for (Integer selectedposition : mTwDragSelectedItemArray) {
							getContentAdapter().setRowMultiSelected(selectedposition, true);
						}
						getContentListAdapter().reloadListView(true);

						updateSelection(getContentListAdapter().getNumItemsSelected(), getContentListAdapter().isAllSelected());
					}
					mTwDragSelectedItemArray.clear();
				}

				// Only the (x, y) stop signature applies the drag; this one does nothing.
				public void OnTwMultiSelectStop() {
				}

				public void OnTwMultiSelectStop(int x, int y) {
					twMultiSelectedStop(x, y);

				}

				public void onTwMultiSelected(AdapterView<?> parent, View currentView, int position, long id, boolean isShiftpress,
						boolean isCtrlpress, boolean isPenpress) {

					logger.debug("onTwMultiSelected call position = " + position + ",  PenPress is = " + isPenpress);
					// Header rows are subtracted so the position is a cursor index; with a first
					// item index of 1, view position 4 becomes row 3.
					if (getContentListAdapter().getFirstItemIdex() > 0) {
						position = position - getContentListAdapter().getFirstItemIdex();
					}

					boolean isOfflineContent = false;
					// Offline rows exist only in the all-devices view and are never added to a
					// drag.
					if (getDevice().isAllDevicesDevice()) {
						ContentAdapter<?> adapter = getContentAdapter();
						isOfflineContent = getContentListAdapter().isOfflineContent(adapter, position);
					}

					// Negative positions, such as headers left after the subtraction, are skipped.
					if (position >= 0) {
						if (!isOfflineContent) {
							addDragItemToListArray(currentView, position);
						}
					}
				}

				private void addDragItemToListArray(View currentView, int position) {
					// Toggle: passing over a row twice removes it again. The Integer cast makes
					// remove drop the value rather than the element at that index.
					if (mTwDragSelectedItemArray.contains(position)) {
						mTwDragSelectedItemArray.remove((Integer) position);
					} else {
						mTwDragSelectedItemArray.add(position);
					}

				}

			}));
		}
	}

	/**
	 * Bundle keys under which onSaveInstanceState and onCreate carry the three scroll fields.
	 */
	private static final String SAVE_STATE_SCROLL_TOP = "SAVE_STATE_SCROLL_TOP";
	private static final String SAVE_STATE_SCROLL_Y = "SAVE_STATE_SCROLL_Y";
	private static final String SAVE_STATE_SCROLL_ORIENTATION = "SAVE_STATE_SCROLL_ORIENTATION";

	/**
	 * Owned by this fragment: restored or created in onCreate, parcelled in onSaveInstanceState,
	 * destroyed in onDestroy.
	 */
	private ContentAdapter<?> contentAdapter = null;
	/**
	 * Scroll state shared with the inner adapter, which writes it in retainListViewPosition and
	 * consumes it in setListViewPosition.
	 */
	protected boolean savedScrollAtTop = false;
	protected int savedScrollY = 0;
	/**
	 * 0 means no orientation has been recorded.
	 */
	protected int savedScrollOrientation = 0;
	/**
	 * Set by the first accepted startPlayer call so repeated taps do not launch the player twice;
	 * onResume clears it.
	 */
	protected boolean consecutivelyTouchcheck = false;

	/**
	 * Used only when no adapter comes back from saved state.
	 */
	protected abstract ContentAdapter<?> instantiateDefaultContentAdapter();

	protected abstract CursorBasedContentAdapter getCursorBasedContentAdapter();

	@Override
	protected abstract void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory category, IDevice device);

	/**
	 * Called with null when the activity is created and with the query from searchContent; returns
	 * true when the adapter must reload.
	 */
	protected abstract boolean prepareContentAdapter(String manualSearchText);

	@Override
	public ContentAdapter<?> getContentAdapter() {
		return contentAdapter;
	}

	@Override
	public ArrayList<ContentAdapter<?>> getContentAdapters() {
		// Always a one-element list holding the single adapter.
		ArrayList<ContentAdapter<?>> adapters = new ArrayList<ContentAdapter<?>>();
		adapters.add(contentAdapter);
		return adapters;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle[] bundles = new Bundle[] { savedInstanceState, getArguments() };

		// Read in every onCreate, including after state restoration.
		imageSize = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
		if (savedInstanceState != null) {
			// The adapter comes back from the parcel written in onSaveInstanceState; the scroll
			// values default to not-at-top, offset 0 and no orientation.
			contentAdapter = (ContentAdapter<?>) savedInstanceState.getParcelable("mfl_CONTENT_ADAPTER");

			savedScrollAtTop = savedInstanceState.getBoolean(SAVE_STATE_SCROLL_TOP, false);
			savedScrollOrientation = savedInstanceState.getInt(SAVE_STATE_SCROLL_ORIENTATION, 0);
			savedScrollY = savedInstanceState.getInt(SAVE_STATE_SCROLL_Y, 0);
		}

		// With no saved state, or with no parcel under the key, a fresh adapter is built.
		if (contentAdapter == null) {
			contentAdapter = instantiateDefaultContentAdapter();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter gets the activity context before the listener is registered and data is
		// loaded.
		contentAdapter.initContext(getActivity());
		// The returned flag says whether the data changed while no listener was registered.
		boolean changedSinceDeregister = contentAdapter.registerListener(getCursorBasedContentAdapter(), 5000, 0);

		prepareContentAdapter(null);

		// Loads when nothing is loaded yet or the restored data is stale; the listener hides the
		// spinner when loading ends.
		if (!contentAdapter.isDataLoaded() || changedSinceDeregister) {
			showLoading(1);
			contentAdapter.loadData();
		}

		// Data that is already loaded gets its scroll index now rather than waiting for the next
		// onDataLoaded.
		if (contentAdapter.isDataLoaded()) {
			initTwScrollIndex();
		}

		setDevicePreviousNetworkMode();
	}

	/**
	 * Default column whose value names an option; subclasses may return another column.
	 */
	protected String getOptionNameForColumn() {
		return MediaColumns.DISPLAY_NAME;
	}

	@Override
	protected void editingChanged(boolean editing) {
		contentAdapter.setIsEditing(editing);
		CursorBasedContentAdapter adapter = getCursorBasedContentAdapter();

		if (!editing && contentAdapter.resumeDataSetChangedNotifications(adapter)) {
			logger.debug("Reloading data after coming out of edit mode.");
			showLoading(1);
			contentAdapter.loadData();
		} else if (editing) {
			contentAdapter.pauseDataSetChangedNotifications(adapter);
		}

		super.editingChanged(editing);
	}

	@Override
	public void onStop() {
		// Changes that arrive while the fragment is stopped are held back instead of triggering
		// reloads.
		super.onStop();
		CursorBasedContentAdapter adapter = getCursorBasedContentAdapter();
		contentAdapter.pauseDataSetChangedNotifications(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		CursorBasedContentAdapter adapter = getCursorBasedContentAdapter();

		// Reloads on start only when changes were held back while stopped.
		if (contentAdapter.resumeDataSetChangedNotifications(adapter)) {
			showLoading(1);
			contentAdapter.loadData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the spinner state; a load still in progress keeps it showing.
		hideIfNotFirstSync();
		if (contentAdapter.isLoading()) {
			showLoading(1);
		}

		// Returning to the fragment allows the next tap to start the player again.
		consecutivelyTouchcheck = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The adapter is saved under the same key that onCreate reads.
		outState.putParcelable("mfl_CONTENT_ADAPTER", contentAdapter);

		outState.putInt(SAVE_STATE_SCROLL_Y, savedScrollY);
		outState.putInt(SAVE_STATE_SCROLL_ORIENTATION, savedScrollOrientation);
		outState.putBoolean(SAVE_STATE_SCROLL_TOP, savedScrollAtTop);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The listener is removed before destroy, and the adapter is not used after this.
		contentAdapter.deregisterListener(getCursorBasedContentAdapter());
		contentAdapter.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (!handled) {
			// Menu items are left to the superclass.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	protected void startPlayer(int pos, String remoteDisplayId, int controllerType) {
		// Convenience overloads pass null for the adapter and for the force flag.
		startPlayer(pos, remoteDisplayId, null, null, controllerType);
	}

	protected void startPlayer(int pos, String remoteDisplayId, ContentAdapter<?> contentAdapter, int controllerType) {
		startPlayer(pos, remoteDisplayId, contentAdapter, null, controllerType);
	}

	/**
	 * With no adapter given, a filtered copy of the fragment's adapter is used. The native player
	 * is preferred. Otherwise the media-proxy check decides whether the player activity is
	 * launched with the adapter and display details as extras. When neither applies, the tap guard
	 * is cleared.
	 */
	protected void startPlayer(int pos, String remoteDisplayId, ContentAdapter<?> contentAdapter, Boolean forcePlayerStart, int controllerType) {

		// Edit mode is captured up front and passed to the player as IS_VIDEO_SELECT_MODE.
		boolean isVideoSelectMode = isEditing();
		// Only the first tap starts a player; later taps return until onResume clears the flag
		// again, or until no player applies and the flag is cleared below.
		if (true != consecutivelyTouchcheck) {
			consecutivelyTouchcheck = true;
		} else {
			return;
		}

		if (contentAdapter == null) {
			contentAdapter = this.getContentAdapter().createFilteredAdapter(false);
		}
		if (NativePlayerStarter.getInstance().isNativePlayerPossible(contentAdapter, getActivity())) {
			logger.debug("startPlayer: start index:{}" + pos + ", cursor displayable count: " + contentAdapter.getCount());
			NativePlayerStarter.getInstance().launchNativeListPlayer(contentAdapter, getActivity(), getDevice());
		} else {

			boolean bUseAspPlayer = NativePlayerStarter.playVideoUsingMediaProxy(getActivity(), getContentAdapter());
			if (bUseAspPlayer) {
				// Without a pref key no help toast is requested; with a key the stored flag, false
				// until the first launch, decides it.
				boolean toasted = true;
				String prefKey = getPlayerToastedPrefKey();

				if (StringUtils.isNotEmpty(prefKey)) {
					toasted = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean(prefKey, false);
				}

				Intent i = new Intent();
				i.setClassName("com.samsung.android.cloudmanager", "player.bridatix.asp.ui.PlayerActivity");
				// The return id comes from the fragment's own adapter, while CONTENT_ADAPTER
				// carries the chosen one.
				i.putExtra("RETURN_CONTENT_ID", this.contentAdapter.instantiateId());
				i.putExtra("REMOTE_DISPLAY_ID", remoteDisplayId);
				i.putExtra("PLAYER_MODE", 0);
				i.putExtra("PLAYER_HELP_TOAST", !toasted);

				i.putExtra("CONTENT_ADAPTER", contentAdapter);

				i.putExtra("PLAYER_CONTROLLER_TYPE", controllerType);
				// The force flag is sent only when the caller supplied one.
				if (forcePlayerStart != null) {
					i.putExtra("FORCE_PLAYER_START", forcePlayerStart);
				}

				i.putExtra("IS_VIDEO_SELECT_MODE", isVideoSelectMode);
				IDevice device = getDevice();
				if (device != null && device.isAllDevicesDevice()) {
					i.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST);
				}
				if (device != null) {
					logger.trace("::startPlayer() : PLAYER_SELECTED_DEVICE : {}", device.getId());
					i.putExtra("PLAYER_SELECTED_DEVICE", device.getId());
				}
				getActivity().startActivityForResult(i, 101);

				// After the first launch with a key the flag is stored, so later launches skip the
				// help toast; commit writes it synchronously.
				if (StringUtils.isNotEmpty(prefKey) && !toasted) {
					SharedPreferences settings = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(prefKey, true);
					editor.commit();
				}
			} else {
				// No player could start, so the guard is cleared and the next tap is accepted.
				consecutivelyTouchcheck = false;
			}
		}
	}

	/**
	 * An empty, loaded list on a device that is still syncing shows the spinner instead of the
	 * empty state; every other case hides it with View.INVISIBLE.
	 */
	protected void hideIfNotFirstSync() {
		if (contentAdapter != null && contentAdapter.isDataLoaded() && contentAdapter.getCount() == 0 && getDevice().isSyncing()) {
			showLoading(0);
		} else {
			hideLoading(View.INVISIBLE);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	protected ContentAdapter<?> getSendToContentAdapter() {
		// The send and move flows work on a filtered copy created with the flag true, not on the
		// list's adapter itself.
		return contentAdapter.createFilteredAdapter(true);
	}

	@Override
	protected void onSendToAction(boolean bMove) {
		if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
			showDialog(R.string.failed_to_connect);
		} else {
			IDevice sourceDevice = getContextSourceDevice();
			if (sourceDevice == null || !sourceDevice.isPresence()) {
				showDialog(R.string.send_connect_detail);
				return;
			}

			if (getContentAdapter().getNumRowsMultiSelected() > 2000) {
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum,
						String.valueOf(2000));
				return;
			}

			ContentAdapter<?> adapter = getSendToContentAdapter();
			CloudGatewayMediaSet mediaSet = adapter.createMediaSet();
			CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
			options.allowCloudStorageTargetDevice = true;

			// Multi sources (only in AllDevices)
			if (getDevice().isAllDevicesDevice()) {
				// Items from several source devices are possible only in the all-devices view.
				options.multiSource = true;
			} else {
				options.multiSource = false;
			}

			// Delete source files
			options.deleteSourceFilesWhenTransferIsComplete = bMove;

			// SecureContainer
			boolean isSourceSecure = false;
			// A secure file list requests a secure transfer; the source counts as secure only when
			// its physical type is SPC.
			if (getContentListAdapter() instanceof FileListFragment.FileAdapter) {
				FileListFragment.FileAdapter fileAdapter = (FileListFragment.FileAdapter) getContentListAdapter();
				if (fileAdapter.isSecure()) {
					options.homesyncSecureTransfer = true;

					if (sourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC)) {
						isSourceSecure = true;
					}
				}
			}

			String value = getSendToDialogFragValue();
			boolean isFilesOrDocumentsTabSource = false;
			// Only these two tab values mark the source as the files or documents tab.
			if ("document".equals(value) || "file_lane".equals(value)) {
				isFilesOrDocumentsTabSource = true;
			}

			if (!isWaitingForActivityResult) {
				Intent intent = CloudGatewayActionItem.createSendToActivityIntent(mediaSet, options);
				// set slink themes
				intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
				intent.putExtra("isFilesOrDocumentsTabSource", isFilesOrDocumentsTabSource);
				intent.putExtra("isSourceSecure", isSourceSecure);
				intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);

				getActivity().startActivityForResult(intent, 102);
				isWaitingForActivityResult = true;
			}
		}
	}

	@Override
	protected void onSendToAction(boolean bMove, final int targetId) {
		if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
			showDialog(R.string.failed_to_connect);
		} else {
			IDevice sourceDevice = getContextSourceDevice();
			if (sourceDevice == null || !sourceDevice.isPresence()) {
				showDialog(R.string.send_connect_detail);
				return;
			}

			if (getContentAdapter().getNumRowsMultiSelected() > 2000) {
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum,
						String.valueOf(2000));
				return;
			}

			ContentAdapter<?> adapter = getSendToContentAdapter();
			final CloudGatewayMediaSet mediaSet = adapter.createMediaSet();
			final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
			options.allowCloudStorageTargetDevice = true;

			// Multi sources (only in AllDevices)
			if (getDevice().isAllDevicesDevice()) {
				options.multiSource = true;
			} else {
				options.multiSource = false;
			}

			// Delete source files
			options.deleteSourceFilesWhenTransferIsComplete = bMove;

			// SecureContainer
			if (getContentListAdapter() instanceof FileListFragment.FileAdapter) {
				FileListFragment.FileAdapter fileAdapter = (FileListFragment.FileAdapter) getContentListAdapter();
				if (fileAdapter.isSecure()) {
					options.homesyncSecureTransfer = true;

					if (sourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC)) {
					}
				}
			}

			String value = getSendToDialogFragValue();
			if ("document".equals(value) || "file_lane".equals(value)) {
			}

			Log.i("devlog", "::onSendToAction");
			// The transfer runs on a background thread, and getActivity is read when the task runs
			// rather than now.
			CachedExecutorService.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					CloudGatewayFileTransferUtils.getInstance(getActivity()).transferFiles(mediaSet, targetId, options);
				}
			});
		}
	}

	@Override
	protected void onSendToAction(boolean bMove, final int targetId, final String targetPath) {
		if (dataModel.getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF) {
			showDialog(R.string.failed_to_connect);
		} else {
			IDevice sourceDevice = getContextSourceDevice();
			if (sourceDevice == null || !sourceDevice.isPresence()) {
				showDialog(R.string.send_connect_detail);
				return;
			}

			if (getContentAdapter().getNumRowsMultiSelected() > 2000) {
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum,
						String.valueOf(2000));
				return;
			}

			ContentAdapter<?> adapter = getSendToContentAdapter();
			final CloudGatewayMediaSet mediaSet = adapter.createMediaSet();
			final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
			options.allowCloudStorageTargetDevice = true;

			// Multi sources (only in AllDevices)
			if (getDevice().isAllDevicesDevice()) {
				options.multiSource = true;
			} else {
				options.multiSource = false;
			}

			// Delete source files
			options.deleteSourceFilesWhenTransferIsComplete = bMove;

			// SecureContainer
			if (getContentListAdapter() instanceof FileListFragment.FileAdapter) {
				FileListFragment.FileAdapter fileAdapter = (FileListFragment.FileAdapter) getContentListAdapter();
				if (fileAdapter.isSecure()) {
					options.homesyncSecureTransfer = true;

					if (sourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC)) {
					}
				}
			}

			// Target path
			options.targetDirectoryPath = targetPath;

			Log.i("CursorBasedListFragment", "::onSendToAction");
			CachedExecutorService.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					CloudGatewayFileTransferUtils.getInstance(getActivity()).transferFiles(mediaSet, targetId, options);
				}
			});

			// The event label is "source, target" in display names, and the event code depends on
			// whether this is a move or a copy.
			String value = DataModel.getInstance().getDeviceById(targetId).getDisplayName();
			String label = getDevice().getDisplayName() + ", " + value;
			// The count is read from the fragment's adapter while the background transfer may
			// still be running.
			int selectedData = getContentAdapter().getNumRowsMultiSelected();
			if (bMove) {
				RemoteLogger.addGsimLog("0824", label, selectedData);
			} else {
				RemoteLogger.addGsimLog("0825", label, selectedData);
			}

			/* gsim logging for transfers to the local device */
			if (DataModel.getInstance().getDeviceById(targetId).isLocalDevice()) {
				String from = getDevice().getDisplayName();
				RemoteLogger.addGsimLog("0822", from, selectedData);
			}
		}
	}

	@Override
	protected boolean onShareAction() {
		IDevice sourceDevice = getContextSourceDevice();
		if (sourceDevice != null && sourceDevice.isPresence()) {
			CloudGatewayMediaSet mediaSet = contentAdapter.createMediaSet();
			Intent intent = new Intent(getActivity().getApplicationContext(), ShareViaActivity.class);
			mediaSet.writeToIntent(intent);

			logger.trace("::onShareAction() : device:{}", getDevice());
			intent.putExtra(EXTRA_DEVICE_ID, getDevice().getId());
			getActivity().startActivityForResult(intent, 104);
			return true;
		} else {
			showDialog(R.string.send_connect_detail);
			return false;
		}
	}

	protected String getTwIndexTitleField() {
		// Default of no title field; subclasses may return one.
		return null;
	}

	/**
	 * Returns early when TwLangIndexScrollView is not available, when there is no view, or when
	 * the index view has another type. Otherwise it themes the index, moves the list to the row
	 * from UiUtils.setScrollPosition when that is not -1, hides the index, removes list padding
	 * and turns on the normal scrollbar.
	 */
	private void initTwScrollIndex() {
		// check if support TouchWiz
		if (!UiUtils.isExistTwIndexScrollView()) {
			logger.debug("Unsupported TwIndexScrollView");
			return;
		}

		View v = getView();
		if (v == null) {
			logger.debug("Null view!");
			return;
		}

		TwLangIndexScrollView scrollView;
		try {
			View viewOrg = v.findViewById(R.id.list_scroll_index);
			if (viewOrg instanceof TwLangIndexScrollView) {
				scrollView = (TwLangIndexScrollView) viewOrg;
			} else {
				return;
			}
			if (scrollView == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		scrollView.setIndexScrollViewTheme(1);

		if (getContentListAdapter() != null && getContentAdapter() != null) {
			ListView listView = (ListView) v.findViewById(android.R.id.list);
			int scrollIndex = UiUtils.setScrollPosition(getContentAdapter(), 1);
			if (scrollIndex > -1) {
				listView.setSelectionFromTop(scrollIndex, 0);
			}
			scrollView.setVisibility(View.GONE);
			listView.setPadding(0, 0, 0, 0);
			listView.setVerticalScrollBarEnabled(true);
		} else {
			logger.debug("null adapter or cursor!");
		}
	}

	@Override
	protected void setupTopCell(boolean isEditing) {
	}

	@Override
	public IDevice getContextSourceDevice() {
		IDevice device;
		if (getDevice().isAllDevicesDevice()) {
			getContentAdapter().getSelectionCursor().moveToFirst();
			int deviceId = CursorUtils.getIntOrThrow(getContentAdapter().getSelectionCursor(), "device_id");
			device = dataModel.getDeviceById(deviceId);
			if (device == null) {
				logger.warn("No device with id " + deviceId);
			}
		} else {
			device = getDevice();
		}
		return device;
	}

	@Override
	protected ContextItemType getContextItemType(View view) {
		// Reads media_type from the adapter's current row and maps 0 to FILE, 1 to PHOTO, 2 to
		// AUDIO, 3 to VIDEO and 15 to DOCUMENT; any other value throws IllegalStateException. The
		// view argument is not consulted.
		int mediaType = CursorUtils.getIntOrThrow(getContentAdapter(), "media_type");
		ContextItemType type;
		switch (mediaType) {
		case 0:
			type = ContextItemType.FILE;
			break;
		case 1:
			type = ContextItemType.PHOTO;
			break;
		case 2:
			type = ContextItemType.AUDIO;
			break;
		case 3:
			type = ContextItemType.VIDEO;
			break;
		case 15:
			type = ContextItemType.DOCUMENT;
			break;
		default:
			throw new IllegalStateException("Unable to translate mediaType " + mediaType + " into a ContextItemType");
		}
		return type;
	}

	public void refreshAfterDelete() {
		// Reloads without showing the spinner; the listener callbacks update the list when loading
		// ends.
		getContentAdapter().loadData();
	}

	@Override
	protected void loadTotalFileSizeSelectedForDelete() {
		loadTotalFileSizeSelectedForDelete(contentAdapter);
	}

	/**
	 * A different adapter, or edit mode, sums the sizes of every selected row in the background;
	 * otherwise the single selected row's size is read at once. Both paths call onDeletePrompt
	 * with whether 5% of the smallest drive capacity covers the size. With a capacity of
	 * 200,000,000 that is 10,000,000, so three files totalling 12,000,000 give false.
	 */
	protected void loadTotalFileSizeSelectedForDelete(final ContentAdapter<?> contentAdapter) {
		if (contentAdapter != this.contentAdapter || this.contentAdapter.isEditing()) {
			final AsyncTask<ContentAdapter<?>, Void, Long> asyncTask = new AsyncTask<ContentAdapter<?>, Void, Long>() {
				@Override
				protected Long doInBackground(ContentAdapter<?>... params) {
					long totalDeleteSize = 0;
					// The sum comes from the fragment's adapter selection cursor; an empty cursor
					// gives 0.
					Cursor cursor = getContentAdapter().getSelectionCursor();
					if (cursor.moveToFirst()) {
						do {
							totalDeleteSize += CursorUtils.getLong(cursor, MediaColumns.SIZE);
							publishProgress();
						} while (cursor.moveToNext());
					}
					return totalDeleteSize;
				}

				@Override
				protected void onPostExecute(Long result) {
					// A detached fragment skips the prompt.
					if (getActivity() != null) {
						hideLoading(0);
						// The cast truncates the 5% value toward zero.
						long recycleBinMemoryOnDevice = (long) (getDevice().getSmallestDriveCapacity() * 0.05);
						onDeletePrompt(recycleBinMemoryOnDevice >= result);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Don't throw up a loading spinner until we've spent some time to
			// do the calculation.
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The spinner is shown only if the task is still running 500 ms later;
					// onPostExecute hides it.
					if (!AsyncTask.Status.FINISHED.equals(asyncTask.getStatus())) {
						showLoading(0);
					}
				}
			}, 500);
		} else {
			// With no single selected row, or a failed move, the size stays Long.MAX_VALUE, so the
			// prompt gets false unless the 5% value also reaches Long.MAX_VALUE.
			long fileSize = Long.MAX_VALUE;
			int index = this.contentAdapter.getSingleSelectedRow();
			if (index >= 0) {
				if (this.contentAdapter.moveToPosition(this.contentAdapter.getSingleSelectedRow())) {
					fileSize = CursorUtils.getLong(this.contentAdapter, Files.FileColumns.SIZE);
				}
			}
			long recycleBinMemoryOnDevice = (long) (getDevice().getSmallestDriveCapacity() * 0.05);
			onDeletePrompt(recycleBinMemoryOnDevice >= fileSize);
		}
	}
}
