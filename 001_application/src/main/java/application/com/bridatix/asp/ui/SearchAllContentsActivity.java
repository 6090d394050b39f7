/*
 * Runs a keyword search over all media and shows the results in an expandable list grouped by
 * media type, with a saved search history shown when there are no results. Text typed into the
 * action-bar field only updates mSearchFilter. A submit (IME search key, Enter, or a history tap)
 * or a filter change calls searchResultLoadData, which builds the SQL selection on a worker thread
 * and loads the content adapter. onDataLoaded then rebuilds the list adapter, and
 * setDefaultDisplay decides which of the list, guide text, history or no-result view is visible.
 * The per-group row arrays decide how many rows each group shows and grow as the user asks for
 * more; focusViewInfo tracks the D-pad highlight. Histories are read from preferences in onResume
 * and written back in onPause.
 */
package application.com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.SearchUtils;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.content.AspReadLockableSectionContentAdapter;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayViewerUtils;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.IPlayerController;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.PlayerConstants;

/**
 * Receives three kinds of callbacks. Content adapter callbacks refresh the list, the filter
 * fragment reports filter changes, and the TextWatcher follows edits in the search field.
 */
public class SearchAllContentsActivity extends LifecycleTrackingActivity implements ContentAdapter.ContentAdapterListener,
		SearchAllContentFilterFragment.FilterListener, TextWatcher {

	/**
	 * Group ids, used as indexes into the four per-group arrays below. They are not the media_type
	 * column values (1, 2, 3 and 15), which getGroupIdFromMediaType converts into these ids.
	 */
	public static final int PHOTO = 0;
	public static final int MUSIC = 1;
	public static final int VIDEO = 2;
	public static final int DOCUMENT = 3;
	/**
	 * Means no media type filter. It is never used as an array index; onDataLoaded and
	 * setQueryParams test for it before indexing.
	 */
	public static final int ALL = -1;
	/**
	 * Preferences key under which the history list is stored as a JSON array string.
	 */
	private static final String HISTORY_LIST = "search_history_list";
	
	/**
	 * Cell view ids that LayoutHolder.init looks up in order. Its length of eight is the most
	 * cells one row holder can bind.
	 */
	private static final int[] CELL_IDS = { R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, };
	/**
	 * Number of items added each time a group expands. For grid groups it is divided by the cells
	 * per row; for example, with 3 photo cells per row, 15 / 3 gives 5 rows.
	 */
	private static final int MAX_CHILD_COUNT = 15;
	/**
	 * One slot per group id from 0 to 3.
	 */
	private static final int MAX_GROUP_COUNT = 4;
	private static final String TAG = SearchAllContentsActivity.class.getSimpleName();

	// for reset group cnt
	private int[] mGroupRowsToLoad = new int[MAX_GROUP_COUNT];
	/**
	 * Default rows per group, set once by setValues(true). Rows to load go back to these after
	 * every new search and whenever an expanded group is collapsed.
	 */
	private final int[] mDefaultGroupRowsToLoad = new int[MAX_GROUP_COUNT];
	/**
	 * Rows added per expansion. For example, the music and document groups get 15 rows because
	 * they show one item per row.
	 */
	private final int[] mExpGroupRowCounts = new int[MAX_GROUP_COUNT];
	/**
	 * Cells per row: 1 for music and documents, and a resource value for photos and videos. Rows
	 * multiplied by cells gives the number of items a group shows.
	 */
	private final int[] mChildViewCounts = new int[MAX_GROUP_COUNT];
	
	/**
	 * Thumbnail size in pixels, passed to the image loader as both width and height.
	 */
	private final int[] mImageSizes = new int[MAX_GROUP_COUNT];

	private SearchAllContentFilterFragment mSearchAllContentFilterFragment;
	/**
	 * One row per media_type with a distinct _id count. Its section start rows locate each group's
	 * run of rows inside mContentAdapter.
	 */
	private AspReadLockableSectionContentAdapter mSectionAdapter = null;
	/**
	 * Holds every result row. Cells reach them by absolute cursor position, computed as section
	 * start plus offset.
	 */
	private SingleMediaTypeContentAdapter mContentAdapter = null;
	/**
	 * Replaced by each initDataLoad call. Every instance keeps the adapters that were current when
	 * it was built.
	 */
	private ExpandableListAdapter mExpandableListAdapter = null;
	private ExpandableListView searchAllContentsListView = null;
	private SearchFilter mSearchFilter = new SearchFilter();

	/**
	 * Terms that highlight colours. setQueryParams sets it to the whole trimmed search string, so
	 * exactly one substring is matched.
	 */
	private String[] searchSplit = { "" };
	/**
	 * Set when a new search starts so that the next onDataLoaded resets the row counts and
	 * rebuilds the list adapter instead of only notifying it.
	 */
	private boolean resetGroupRowsAfterLoad = false;

	/**
	 * Read from the action bar in setActionBar. It is 0 if the bar has not been laid out yet. It
	 * is used in the list height sum and in the touch region check.
	 */
	private int actionbarHeight = 0;
	/**
	 * Height of the filter's top section. It is measured once by a layout listener added in
	 * onWindowFocusChanged.
	 */
	private int filterHeight = 0;
	/**
	 * Top offset used by setSelectionFromTop while navigating with the D-pad.
	 */
	private int listScrollOffset = 0;
	/**
	 * Y coordinate of the last ACTION_DOWN, compared with the ACTION_UP position in
	 * dispatchTouchEvent.
	 */
	private float touchDownY = 0;

	private ImageView searchKeywordDeleteView = null;
	private ImageView searchIcon = null;
	private SearchAutoComplete mAutoCompleteTextView;
	
	/**
	 * Most recent query first. onQueryTextSubmit moves a repeated query back to the front instead
	 * of adding it twice.
	 */
	private LinkedList<String> mHistories = new LinkedList<>();
	private ListView mHistoryListView;
	private LinearLayout mShowMoreLayout;
	private LinearLayout mHistoryClear;
	/**
	 * Read from preferences in each onResume. When false, submits are not recorded and onPause
	 * does not save.
	 */
	private boolean mIsHistoryEnabled;
	/**
	 * When false and there are more than three histories, only the first three are listed,
	 * followed by a "view more" footer.
	 */
	private boolean mIsShowMore = false;
	private final static int SEARCH_KEYWORD_MAX_LENGTH = 100;
	/**
	 * Created with the activity on the main thread, so the runnables it posts run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters here. setValues fills the group arrays before anything reads them.
		// setActionBar creates mAutoCompleteTextView, which the history listeners and the delayed
		// keyboard use. initAdapter runs before the list is bound.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_all_contents);

		setValues(true);

		setActionBar();
		
		mSearchAllContentFilterFragment = (SearchAllContentFilterFragment) getSupportFragmentManager().findFragmentById(
			R.id.search_filter_fragment);
		mSearchAllContentFilterFragment.setFilterListener(this);

		initAdapter();

		searchAllContentsListView = (ExpandableListView) findViewById(R.id.list);
		searchAllContentsListView.setGroupIndicator(null);
		
		// The footer row is inflated separately and is attached by refreshHistoryList only when
		// there are more than three histories.
		mHistoryListView = (ListView) findViewById(R.id.history_layout).findViewById(R.id.search_history_list);
		mShowMoreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_history_more_item, null);
		mHistoryClear = (LinearLayout) mShowMoreLayout.findViewById(R.id.search_history_clear_all_layout);
		
		// Clear-all empties only the in-memory list. Preferences keep the old list until onPause
		// saves the empty one, and only when history is enabled.
		mHistoryClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHistories.clear();
				setDefaultDisplay();
			}
		});
		
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside the shown items belong to the footer row and are ignored. For
				// example, collapsed with five histories, rows 0 to 2 are items and position 3 is
				// the footer.
				if((mIsShowMore && position < mHistories.size())
						|| (!mIsShowMore && position < 3)) {
					String selectedHistory = mHistories.get(position);
					// setText fires afterTextChanged, which stores the word in mSearchFilter
					// before onQueryTextSubmit reads it back from there.
					mAutoCompleteTextView.setText(selectedHistory);
					mAutoCompleteTextView.setSelection(mAutoCompleteTextView.getText().length());
					onQueryTextSubmit(selectedHistory);
				}
			}
		});

		// Forces the soft keyboard open 500 ms later, after onCreate has returned, so the search
		// field is focused with the keyboard showing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) SearchAllContentsActivity.this.
						getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mAutoCompleteTextView, InputMethodManager.SHOW_FORCED);
			}
		}, 500);


	}

	/**
	 * Computes per-group sizing: thumbnail size, cells per row and rows per expansion. On the
	 * first call it sets the defaults. On later calls, made after a configuration change, it keeps
	 * the number of items shown in expanded photo and video groups by converting old rows into
	 * rows of the new width.
	 */
	private void setValues(boolean isInit) {
		int prevNumItemsPhotos = 0;
		int prevNumItemsVideo = 0;

		if (isInit) {
			//default num rows to load per group
			mDefaultGroupRowsToLoad[DOCUMENT] = 2;
			mDefaultGroupRowsToLoad[MUSIC] = 2;
			mDefaultGroupRowsToLoad[VIDEO] = 1;
			mDefaultGroupRowsToLoad[PHOTO] = 1;
			mGroupRowsToLoad = mDefaultGroupRowsToLoad.clone();
		} else {
			// Item totals are taken before the cell counts are reloaded, because the new
			// configuration may give different counts. For example, 2 rows of 4 cells gives 8
			// items.
			prevNumItemsPhotos = mGroupRowsToLoad[PHOTO] * mChildViewCounts[PHOTO];
			prevNumItemsVideo = mGroupRowsToLoad[VIDEO] * mChildViewCounts[VIDEO];
		}

		// thumbnail sizes per group
		mImageSizes[DOCUMENT] = mImageSizes[MUSIC] = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
		mImageSizes[PHOTO] = getResources().getDimensionPixelSize(R.dimen.search_photo_cell_width);
		mImageSizes[VIDEO] = getResources().getDimensionPixelSize(R.dimen.search_video_cell_thumb_width);

		//num cells in a row
		mChildViewCounts[DOCUMENT] = mChildViewCounts[MUSIC] = 1;
		mChildViewCounts[PHOTO] = getResources().getInteger(R.integer.search_photo_count);
		mChildViewCounts[VIDEO] = getResources().getInteger(R.integer.search_video_count);

		//num rows to add on expansion
		mExpGroupRowCounts[DOCUMENT] = mExpGroupRowCounts[MUSIC] = MAX_CHILD_COUNT;
		// Integer division. For example, with 4 cells per row, 15 / 4 gives 3 rows, which is 12
		// items.
		mExpGroupRowCounts[PHOTO] = MAX_CHILD_COUNT / mChildViewCounts[PHOTO];
		mExpGroupRowCounts[VIDEO] = MAX_CHILD_COUNT / mChildViewCounts[VIDEO];

		if (!isInit) {
			// Only groups expanded beyond their default are converted. For example, 8 items at 3
			// new cells per row gives 8 / 3 = 2 rows.
			if (mGroupRowsToLoad[PHOTO] > mDefaultGroupRowsToLoad[PHOTO]) {
				mGroupRowsToLoad[PHOTO] = prevNumItemsPhotos / mChildViewCounts[PHOTO];
			}
			if (mGroupRowsToLoad[VIDEO] > mDefaultGroupRowsToLoad[VIDEO]) {
				mGroupRowsToLoad[VIDEO] = prevNumItemsVideo / mChildViewCounts[VIDEO];
			}
		}
	}

	/**
	 * Runs from onCreate and again from onConfigurationChanged. Each call sets the custom view
	 * again and binds a new search field with fresh listeners, which is why the caller copies the
	 * old text across.
	 */
	private void setActionBar() {

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);

		actionBar.setCustomView(R.layout.search_action_view);

		// At onCreate the bar may not be measured yet, so this can be 0.
		actionbarHeight = actionBar.getHeight();

		listScrollOffset = getResources().getDimensionPixelSize(R.dimen.search_content_focus_offset);

		searchIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.hint_image);
		searchKeywordDeleteView = (ImageView) actionBar.getCustomView().findViewById(R.id.search_delete);
		// Clears the text, reopens the keyboard, resets the filters and rebuilds the adapters.
		// resetData clears the empty-view tag, so the guide or the history is shown again.
		searchKeywordDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.clearFocus();
				mAutoCompleteTextView.requestFocus();
				mAutoCompleteTextView.setText("");
				
				InputMethodManager imm = (InputMethodManager) SearchAllContentsActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mAutoCompleteTextView, InputMethodManager.SHOW_FORCED);
				
				if (mSearchAllContentFilterFragment != null) {
					mSearchAllContentFilterFragment.resetFilters();
				}
				
				resetData();
				setDefaultDisplay();
			}

		});

		mAutoCompleteTextView = (SearchAutoComplete) actionBar.getCustomView().findViewById(R.id.search);
		mAutoCompleteTextView.addTextChangedListener(this);
		// The suggestion drop-down is given the same history list object that the history ListView
		// uses.
		mAutoCompleteTextView.setAdapter(new SearchWordListAdapter(this, mHistories));
		mAutoCompleteTextView.requestFocus();
		// LengthFilter.filter returns null when the edit fits and non-null when it had to cut the
		// input, so the toast appears only when text beyond 100 characters is dropped.
		InputFilter[] filter = { new InputFilter.LengthFilter(SEARCH_KEYWORD_MAX_LENGTH) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence result = super.filter(source, start, end, dest, dstart, dend);
				if (result != null) {
					String maximumReached = String.format(
						getResources().getString(R.string.popup_max_characteres_reached),
						SEARCH_KEYWORD_MAX_LENGTH);
					Toast.makeText(getApplicationContext(), maximumReached, Toast.LENGTH_LONG).show();
				}
				return result;
			}
		} };
		mAutoCompleteTextView.setFilters(filter);
		
		setHintImage(true);
		
		String searchText = getString(R.string.app_menu_search);
		mAutoCompleteTextView.setHint("       " + searchText);
		
		// Sets TextView's private cursor drawable field by reflection. If this fails, the stack
		// trace is printed and the default cursor stays.
		try {
			java.lang.reflect.Field mCursorDrawableResField = android.widget.TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableResField.setAccessible(true);
			mCursorDrawableResField.set(mAutoCompleteTextView, R.drawable.search_view_cursor_color);

		} catch (Exception e){
			e.printStackTrace();
		}
		
		// The IME search key submits the current text and consumes the action. Other IME actions
		// fall through to the default handling.
		mAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onQueryTextSubmit(mAutoCompleteTextView.getText().toString());
					ret = true;
				}
				return ret;
			}
		});
		
		// Picking a suggestion forwards a click to the row view, so the row's own listener decides
		// what happens.
		mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.performClick();
			}
		});

		// Back is consumed only when the gap below the content is larger than the minimum keyboard
		// height, taken here to mean the keyboard is open. The keyboard is hidden on key up. The
		// local actionbarHeight here is the title bar dimension, not the field. For example, with
		// a screen of 1920, layout plus bar of 1000 and a minimum of 400, the gap of 920 exceeds
		// 400, so back is handled.
		mAutoCompleteTextView.setBackKeyListener(new SearchAutoComplete.OnSearchBackKeyListener() {
			@Override
			public boolean onSearchBackPressed(boolean isKeyActionUp) {
				boolean isHandled = false;
				
			    View search_all_layout = findViewById(R.id.search_contents);
			    int actionbarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
			    int keypadMinHeight = getResources().getDimensionPixelSize(R.dimen.search_keypad_minimum_height);
			    int layoutHeight = search_all_layout.getHeight() + actionbarHeight;
			    // getScreenHeight returns 0 when its reflection call fails, and then back is not
			    // consumed.
			    int screenHeight = getScreenHeight();		    
			    
			    if ((screenHeight > 0) && ((screenHeight - layoutHeight) > keypadMinHeight)) {
					if (isKeyActionUp) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
					}
					
					isHandled = true;
			    }
				return isHandled;
			}
		});
		
	}
	
	/**
	 * Grey tint while shown; hidden while the field has text.
	 */
	private void setHintImage(boolean isShow) {
		if (isShow) {
			searchIcon.setColorFilter(0xff8d8d8d);
			searchIcon.setVisibility(View.VISIBLE);
		} else {
			searchIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes sizing for the new configuration, rebuilds the action bar, restores the typed
		// text with the cursor at its end, and redraws the list at its new measured height.
		super.onConfigurationChanged(newConfig);


		// Runs before the list is notified, so getChildrenCount and getChildView see the new cells
		// per row.
		setValues(false);
		String prevText = null;
		if (mAutoCompleteTextView != null && mAutoCompleteTextView.getText() != null) {
			prevText = mAutoCompleteTextView.getText().toString();
		}
		setActionBar();
		if (mAutoCompleteTextView != null) {
			if (prevText != null) {
				// setText on the new field fires afterTextChanged, which restores the filter word
				// and the icon state.
				mAutoCompleteTextView.setText(prevText);
				mAutoCompleteTextView.setSelection(prevText.length());
			}
		}
		if (mExpandableListAdapter != null) {
			mExpandableListAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(searchAllContentsListView);
		}

		// If a D-pad highlight is showing, it is removed and focus goes back to the search field,
		// because the rows under it were rebuilt.
		if (getFocusMode() && focusViewInfo != null && focusViewInfo.focusView != null) {
			if (focusViewInfo.focusView.getVisibility() == View.VISIBLE) {
				focusViewInfo.clearFocus();
				mAutoCompleteTextView.requestFocus();
			}
		}
	}

	/**
	 * Returns false and does nothing for an empty or whitespace-only query. The search itself
	 * reads mSearchFilter's word, not this argument, so callers must put the text in the field
	 * first.
	 */
	public boolean onQueryTextSubmit(String query) {
		boolean ret = false;
		
		if (!query.trim().isEmpty()) {
			// A query already in history is removed and added again at the front, so each query
			// appears once.
			if (mIsHistoryEnabled && !"".equals(query)) {
				if (mHistories.contains(query)) {
					mHistories.remove(query);
				}
				mHistories.addFirst(query);
			}
			// false makes this toggle the keyboard instead of hiding it by window token.
			dismissKeyboardWithOption(false);
			searchResultLoadData();
			// Rebuilds the history adapter so that the new order is shown.
			refreshHistoryList();
			ret = true;
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		// Re-reads the history switch and the histories from preferences on each resume, replacing
		// the in-memory list, then picks the visible view.
		super.onResume();

		// read histories and set the list adapter
		SharedPreferences prefs = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		mIsHistoryEnabled = prefs.getBoolean("search_history_enabled", true);
		mHistories.clear();
		
		if (mIsHistoryEnabled) {
			loadHistories();
		}
		
		setDefaultDisplay();
	}

	@Override
	protected void onPause() {

		// Saves histories before the activity pauses. With history disabled, nothing is written
		// and the stored list is left as it was.
		if (mIsHistoryEnabled) {
			saveHistories();
		}

		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
		
		super.onPause();
	}

	/**
	 * Starts a search with the current filter. It tags the empty view "LoadData" so that an empty
	 * result shows the no-result message. It records the submitted word that highlight needs. Then
	 * it builds the query and loads on a worker thread while the loading layout is shown.
	 */
	private void searchResultLoadData() {
		final String keyword = mSearchFilter.getWord();
		resetGroupRowsAfterLoad = true;

		// setDefaultDisplay reads this tag. An empty tag or no tag shows the guide or history,
		// "FilterSelected" shows nothing, and any other value shows the no-result message.
		findViewById(R.id.search_empty).setTag("LoadData");
		
		mSearchFilter.setSubmitWord(keyword);

		// Label for the analytics event. ALL and any other value keep "All".
		String filterType = "All";
		switch (mSearchFilter.getMediaType()) {
		case PHOTO:
			filterType = "Photo";
			break;
		case MUSIC:
			filterType = "Music";
			break;
		case VIDEO:
			filterType = "Video";
			break;
		case DOCUMENT:
			filterType = "Document";
			break;
		}
		
		AnalyticsManager.logEvent(getApplicationContext(), "Search", "Type - " + filterType);

		showLoading();

		// Off the UI thread. Every view change is posted back with runOnUiThread, and the finally
		// block always hides the loading layout.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// loadData runs only when some query parameter changed. Repeating the same
					// search leaves the old results and just refreshes the visible view.
					if (setQueryParams(mContentAdapter, mSearchFilter.getMediaType())) {
						mContentAdapter.loadData();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setDefaultDisplay();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * With false, the keyboard is toggled, so it hides if shown and shows if hidden. With true, it
	 * is hidden through the field's window token, falling back to a toggle when there is no field.
	 */
	private void dismissKeyboardWithOption(boolean bUseHide) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!bUseHide) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		} else {
			if (mAutoCompleteTextView != null) {
				imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
			} else {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// An IndexOutOfBoundsException during text handling is printed and swallowed so that
		// typing continues.
		try {
			onQueryTextChange(s.toString());
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the delete button and the hint icon by whether the text is empty, and stores the word.
	 * It never starts a search; only a submit or a filter change does.
	 */
	public boolean onQueryTextChange(String newText) {
		if (mAutoCompleteTextView != null) {
			if (newText.isEmpty()) {
				if (searchKeywordDeleteView != null) {
					searchKeywordDeleteView.setVisibility(View.GONE);
				}
				setHintImage(true);
			} else {
				if (searchKeywordDeleteView != null) {
					searchKeywordDeleteView.setVisibility(View.VISIBLE);
				}
				setHintImage(false);
			}
		}

    	mSearchFilter.setWord(newText);


		return true;
	}
	
	public Editable getSearchText() {
		return mAutoCompleteTextView != null ? mAutoCompleteTextView.getText() : null;
	}
	
	/**
	 * Asks each web-storage device that is signed in to search its files. Null results are
	 * skipped. It returns an empty list when nothing matches, and callers test the size before
	 * building the id clause.
	 */
	private ArrayList<String> getMediaIdListAfterSearchingCloudStorage(final String keyword) {
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		ArrayList<String> searchResult = new ArrayList<>();
		for (DeviceSLPF device : dataModel.getDevices()) {
			if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE && device.isWebStorageSignedIn()) {
				ArrayList<String> result = device.getCloudStorageSync().search(keyword);
				if (result != null) {
					searchResult.addAll(result);
				}
			}
		}
		return searchResult;
	}

	/**
	 * Chooses the content, section and notification URIs for the media type and builds one WHERE
	 * clause shared by both adapters. Its shape is (term LIKE [OR location][OR cloud ids]) AND
	 * date AND locations AND media_type != ?. It returns true when any setter reported a change.
	 * For example, the word "rome" with PHOTO and no other filters gives "(keyword LIKE … OR
	 * (geo_loc…))AND media_type != ?" with the arguments escaped "rome" and "16".
	 */
	private boolean setQueryParams(SingleMediaTypeContentAdapter adapter, int mediaType) {

		Uri contentUri;
		Uri sectionUri;
		Uri notificationUri;

		switch (mediaType) {
		case ALL:
			contentUri = ASPMediaStore.AllMediaSearch.getGroupByFileIdUri();
			sectionUri = ASPMediaStore.AllMediaSearch.getGeneralGroupingUri("media_type");
			notificationUri = ASPMediaStore.buildContentUri("");
			break;
		case PHOTO:
			contentUri = ASPMediaStore.Images.Keywords.getGroupByFileIdUri();
			sectionUri = ASPMediaStore.Images.Keywords.getGeneralGroupingUri("media_type");
			notificationUri = ASPMediaStore.Images.Media.CONTENT_URI;
			break;
		case MUSIC:
			contentUri = ASPMediaStore.Audio.Keywords.getGroupByFileIdUri();
			sectionUri = ASPMediaStore.Audio.Keywords.getGeneralGroupingUri("media_type");
			notificationUri = ASPMediaStore.Audio.Media.CONTENT_URI;
			break;
		case VIDEO:
			contentUri = ASPMediaStore.Video.Keywords.getGroupByFileIdUri();
			sectionUri = ASPMediaStore.Video.Keywords.getGeneralGroupingUri("media_type");
			notificationUri = ASPMediaStore.Video.Media.CONTENT_URI;
			break;
		case DOCUMENT:
			contentUri = ASPMediaStore.Documents.Keywords.getGroupByFileIdUri();
			sectionUri = ASPMediaStore.Documents.Keywords.getGeneralGroupingUri("media_type");
			notificationUri = ASPMediaStore.Documents.Media.CONTENT_URI;
			break;
		default:
			// The message reports mSearchFilter's type, which is the value searchResultLoadData
			// passes in.
			throw new IllegalStateException("Unknown media type " + mSearchFilter.getMediaType());
		}

		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<>();

		// add params from search text
		final String SearchStr = StringUtils.trimToEmpty(mSearchFilter.getWord());
		// The term is bound through the ? placeholder and wrapped in % wildcards in SQL. ESCAPE
		// declares backslash as the LIKE escape character for the text that
		// createEscapedSelectionArg produces.
		final String likeStatement = "keyword LIKE '%' || ? || '%' ESCAPE '\\'";
		if (StringUtils.isNotEmpty(SearchStr)) {
			// The whole string is one term, so the loop runs once. It is stored so that highlight
			// colours the same term.
			searchSplit = new String[] { SearchStr };

			for (int i = 0; i < searchSplit.length; i++) {
				String searchMatcher = searchSplit[i].trim();
				if (StringUtils.isNotEmpty(searchMatcher)) {
					searchMatcher = UiUtils.createEscapedSelectionArg(searchMatcher);
					
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(likeStatement);
					selectionArgs.add(searchMatcher);
				}
			}
			
			// For all media or photos, the term also matches place-name columns, OR-ed in, so a
			// photo can be found by its place even when no keyword matches.
			if (mediaType == ALL || mediaType == PHOTO) {
				selection.append(" OR (");
				selection.append(getLocationQuery(SearchStr));
				selection.append(')');
			}

			if (mediaType == ALL || mediaType == DOCUMENT) {
				//search for files on cloud storages
				ArrayList<String> mediaIdList = getMediaIdListAfterSearchingCloudStorage(SearchStr);
				if (mediaIdList.size() > 0) {
					selection.append(" OR (");
					selection.append(getMediaIdQuery(mediaIdList));
					selection.append(')');
				}
			}

			// Brackets the OR-ed term clauses so that the conditions ANDed after them apply to the
			// whole group, for example "(A OR (B))".
			if (selection.length() > 0) {
				selection.append(')');
				selection.insert(0, '(');
			}
		}

		// add params about date
		if (mSearchFilter.getDate() > 0) {
			if (selection.length() > 0) {
				selection.append(" AND" + " ");
			}
			selection.append('(');
			selection.append("date_added").append(">=?)");
			selectionArgs.add(Long.toString(mSearchFilter.getDate() / 1000));
		}

		// add params about location
		if ((mediaType == ALL || mediaType == PHOTO) && mSearchFilter.getLocation().size() > 0) {
			StringBuilder locationQuery = new StringBuilder();
			for (int i = 0; i < mSearchFilter.getLocation().size(); i++) {
				locationQuery.append("(" + getLocationQuery(mSearchFilter.getLocation().get(i)) + ")");

				if (i != mSearchFilter.getLocation().size() - 1) {
					locationQuery.append(" AND ");
				}
			}

			if (selection.length() > 0) {
				selection.append(" AND (");
				selection.append(locationQuery);
				selection.append(')');
			} else {
				selection.append(locationQuery);
			}
		}

		// Gives the adapter the URI to watch for changes; a change reaches onDataSetChanged.
		adapter.setNotificationUri(getContentResolver(), notificationUri);

		if (selection.length() > 0) {
			selection.append("AND" + " ");
		}

		// Every query excludes rows whose media_type is 16, bound as the last argument.
		selection.append("media_type").append(" != ?");
		selectionArgs.add("16");

		String selectionStr = selection.toString();
		String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

		if (StringUtils.isEmpty(selectionStr)) {
			selectionStr = "_id" + " IS NOT NULL";
			selectionArgsArray = null;
		}

		// The non-short-circuit |= makes every setter run even after one has already reported a
		// change.
		boolean changed = false;
		changed |= adapter.setUri(contentUri);
		changed |= adapter.setProjection(null);
		changed |= adapter.setSelection(selectionStr);
		changed |= adapter.setSelectionArgs(selectionArgsArray);

		switch (mediaType) {
		case PHOTO:
			// Photos sort by datetaken first. The other types sort by media_type, then title.
			changed |= adapter.setSortOrder("datetaken,media_type,title COLLATE LOCALIZED");
			break;

		case VIDEO:
		case MUSIC:
		case DOCUMENT:
		case ALL:
		default:
			changed |= adapter.setSortOrder("media_type,title COLLATE LOCALIZED");
			break;
		}
		
		// The section adapter gets the same selection and arguments, so its per-media_type
		// distinct _id counts match the rows in the content adapter.
		AspReadLockableSectionContentAdapter sectionAdapter = (AspReadLockableSectionContentAdapter) adapter.getSectionContentAdapter();
		if (sectionAdapter != null) {
			changed |= sectionAdapter.setUri(sectionUri);
			changed |= sectionAdapter.setProjection(new String[] { "media_type",
				"COUNT(DISTINCT " + "_id" + ") AS _count" });
			changed |= sectionAdapter.setSelection(selectionStr);
			changed |= sectionAdapter.setSelectionArgs(selectionArgsArray);
			changed |= sectionAdapter.setSortOrder("media_type");
		}

		return changed;
	}

	/**
	 * Returns four OR-ed case-insensitive LIKE tests over sub-locality, locality, province and
	 * country, without outer brackets, which the callers add. The value is inlined rather than
	 * bound because the callers append this text into the selection string directly.
	 */
	private String getLocationQuery(String location) {
		// the value is embedded in a quoted SQL literal, so single quotes are doubled
		String s = StringUtils.replace(UiUtils.createEscapedSelectionArg(location), "'", "''");
		return "geo_loc_sub_locality LIKE '%' || '" + s + "' || '%' COLLATE NOCASE ESCAPE '\\' OR "
				+ "geo_loc_locality LIKE '%' || '" + s + "' || '%' COLLATE NOCASE ESCAPE '\\' OR "
				+ "geo_loc_province LIKE '%' || '" + s + "' || '%' COLLATE NOCASE ESCAPE '\\' OR "
				+ "geo_loc_country LIKE '%' || '" + s + "' || '%' COLLATE NOCASE ESCAPE '\\'";
	}
	
	/**
	 * Builds OR-ed LIKE tests on source_media_id, one per id, with no OR after the last. The list
	 * must not be empty, because the final get(i) reads index 0. For example, ids a and b give
	 * "…LIKE '%' || 'a' || '%' ESCAPE '\' OR …LIKE '%' || 'b' || '%' ESCAPE '\'".
	 */
	private String getMediaIdQuery(ArrayList<String> mediaIdList) {
		StringBuilder query = new StringBuilder();
		int i = 0;
		for (; i < mediaIdList.size() - 1; i++) {
			String mediaId = StringUtils.replace(UiUtils.createEscapedSelectionArg(mediaIdList.get(i)), "'", "''");
			query.append("source_media_id");
			query.append(" LIKE '%' || '");
			query.append(mediaId);
			query.append("' || '%' ESCAPE '\\' OR ");
		}
		
		String mediaId = StringUtils.replace(UiUtils.createEscapedSelectionArg(mediaIdList.get(i)), "'", "''");
		query.append("source_media_id");
		query.append(" LIKE '%' || '");
		query.append(mediaId);
		query.append("' || '%' ESCAPE '\\'");
		return query.toString();
	}

	@Override
	public void onDataSetChanged(ContentAdapter<?> adapter) {
		if (mContentAdapter != null) {
			mContentAdapter.loadData();
		}
	}

	@Override
	public void onDataSetInvalidated(ContentAdapter<?> adapter) {
		// Passes invalidation on to the list, which then drops its views.
		if (mExpandableListAdapter != null) {
			mExpandableListAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	protected void onDestroy() {
		// Deregisters before destroying so that no callback reaches this activity after teardown.
		super.onDestroy();

		if (mContentAdapter != null) {
			mContentAdapter.deregisterListener(this);
			mContentAdapter.destroy();
		}
	}

	@Override
	public void onDataLoaded(ContentAdapter<?> adapter) {

		if (resetGroupRowsAfterLoad) {
			resetGroupRowsAfterLoad = false;
			int tagType = mSearchFilter.getMediaType();

			/* reset the rows to load to their defaults */
			System.arraycopy(mDefaultGroupRowsToLoad, 0, mGroupRowsToLoad, 0, mDefaultGroupRowsToLoad.length);

			if (tagType == ALL) {
				// no need to modify the default group rows to load
			} else {
				// a single filtered type shows its expanded row count
				mGroupRowsToLoad[tagType] = mExpGroupRowCounts[tagType];
			}
			initDataLoad();
		} else if (mExpandableListAdapter != null) {
			mExpandableListAdapter.notifyDataSetChanged();
		}
		for (int i = 0; i < mSectionAdapter.getCount(); i++) {
			searchAllContentsListView.expandGroup(i, false);
		}

		setDefaultDisplay();
		
	}

	@Override
	public void onLoadFailed(ContentAdapter<?> adapter) {
		Log.d(TAG, "onLoadFailed::");
	}

	/**
	 * Picks the flat position to scroll to after expanding. If the group's rows run past the last
	 * visible row, it moves the target only far enough to reveal them. For example, with target
	 * 10, 6 rows, last visible 12 and first visible 3, toMoveCnt is 4 and 3 + 4 = 7 < 10, so the
	 * target becomes 8.
	 */
	private int getScrollPos(int groupPos, int targetPos) {
		int childCnt = mExpandableListAdapter.getChildrenCount(groupPos);
		int lastPos = searchAllContentsListView.getLastVisiblePosition();

	    int toMoveCnt = (targetPos + childCnt) - lastPos;

	    if(toMoveCnt > 0) {
	        final int firstPos = searchAllContentsListView.getFirstVisiblePosition();
	        if(firstPos + toMoveCnt < targetPos) {
	        	targetPos = firstPos + toMoveCnt + 1;
	        }
	    }

		return targetPos;
	}

	/**
	 * The first expansion from the default replaces the count with the expansion count, and later
	 * ones add to it. For example, music goes 2, then 15, then 30 rows.
	 */
	private void resetGroupRowsToLoad(final int groupId) {
		if (mGroupRowsToLoad[groupId] <= mDefaultGroupRowsToLoad[groupId]) {
			mGroupRowsToLoad[groupId] = mExpGroupRowCounts[groupId];
		} else {
			mGroupRowsToLoad[groupId] += mExpGroupRowCounts[groupId];
		}
	}

    /**
     * Returns true if expansion happened.  Returns false
     * if group is already fully expanded.
     */
	private boolean doGroupExpansion(final int groupId, final int groupPos) {
		// Items shown are rows times cells. For example, 1 photo row of 4 cells is 4 items,
		// compared with the section's total.
		int itemsLoaded = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
		if (itemsLoaded >= mSectionAdapter.getNumRowsInSection(groupPos)) {
			return false;
		}
		resetGroupRowsToLoad(groupId);
		mExpandableListAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Binds a fresh list adapter to the current adapters and recomputes the list height. It also
	 * installs a group-click handler that toggles a group between its default size and its first
	 * expansion.
	 */
	private void initDataLoad() {
		mExpandableListAdapter = new ExpandableListAdapter();
		searchAllContentsListView.setAdapter(mExpandableListAdapter);
		setListViewHeightBasedOnChildren(searchAllContentsListView);

		searchAllContentsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPos, final long id) {
				mExpandableListAdapter.isShowMoreView[groupPos] = !mExpandableListAdapter.isShowMoreView[groupPos];

				/* play sound on expand/collapse of group */
				v.playSoundEffect(SoundEffectConstants.CLICK);

				final AspReadLockableSectionContentAdapter sectionAdapter = mSectionAdapter;
				int groupId = getGroupIdFromMediaType(mExpandableListAdapter.getGroupMediaType(groupPos));
				int itemsLoaded = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
				// A group at its default size expands on click; any larger size collapses back to
				// the default.
				boolean expanding = mGroupRowsToLoad[groupId] == mDefaultGroupRowsToLoad[groupId] ? true : false;
				// Nothing beyond the default to show, so the click is consumed with no change.
				if (itemsLoaded >= sectionAdapter.getNumRowsInSection(groupPos) && expanding) {
					return true;
				}
				if (expanding) {
					doGroupExpansion(groupId, groupPos);
				} else {
					mGroupRowsToLoad[groupId] = mDefaultGroupRowsToLoad[groupId];
					mExpandableListAdapter.notifyDataSetChanged();
				}

				if (expanding) {
					final int targetPos = parent.getPositionForView(v);
					// Posted so that the scroll runs after the list has laid out the new rows. It
					// is skipped when the group's row count is 0.
					searchAllContentsListView.post(new Runnable() {
						@Override
						public void run() {
							if (searchAllContentsListView != null) {
								if (mGroupRowsToLoad[groupId] == 0) {
									return;
								}
								searchAllContentsListView.smoothScrollToPositionFromTop(getScrollPos(groupPos, targetPos), 0);
							}
						}
					});
				}
				setListViewHeightBasedOnChildren(searchAllContentsListView);

				// Returning true stops ExpandableListView's own collapse, so groups stay expanded
				// and a click only changes their row count.
				return true;
			}
		});
	}
	
	/**
	 * Sets the list height to the sum of every group and row view, built fresh from null
	 * convertViews and measured at most the list's width. Group headers add only their top and
	 * bottom padding; rows add their measured height plus bottom padding.
	 */
	private void setListViewHeightBasedOnChildren(ExpandableListView listView) {
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

		int groupCount = mExpandableListAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
        	View listGroupItem = mExpandableListAdapter.getGroupView(i, true, null, searchAllContentsListView);
			listGroupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listGroupItem.getPaddingTop();
			totalHeight += listGroupItem.getPaddingBottom();

			int childCount = mExpandableListAdapter.getChildrenCount(i);
    	
			for (int j = 0; j < childCount; j++) {
				boolean isLastChild = j == childCount - 1 ? true : false;
				View listItem = mExpandableListAdapter.getChildView(i, j, isLastChild, null, searchAllContentsListView);
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
				totalHeight += listItem.getPaddingBottom();
			}
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Two action bar heights are added to the sum. When actionbarHeight is still 0, nothing
		// extra is added.
		params.height = actionbarHeight*2 + totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Converts media_type column values to group ids. Any other value gives -1, which makes array
	 * lookups in callers throw; getChildrenCount catches that and reports 0 rows.
	 */
	private int getGroupIdFromMediaType(int mediaType) {
		int groupId = -1;

		switch (mediaType) {
		case 1:
			groupId = PHOTO;
			break;
		case 2:
			groupId = MUSIC;
			break;
		case 3:
			groupId = VIDEO;
			break;
		case 15:
			groupId = DOCUMENT;
			break;
		default:
			break;
		}
		return groupId;
	}

	/**
	 * Localized group title; an unknown id gives an empty string.
	 */
	private String getGroupNameFromGroupId(int groupId) {
		String groupName = "";

		switch (groupId) {
		case PHOTO:
			groupName = this.getResources().getString(R.string.list_photo);
			break;
		case MUSIC:
			groupName = this.getResources().getString(R.string.list_music);
			break;
		case VIDEO:
			groupName = this.getResources().getString(R.string.list_video);
			break;
		case DOCUMENT:
			groupName = this.getResources().getString(R.string.list_documents);
			break;
		default:
			break;
		}

		return groupName;
	}

	/**
	 * Returns null when the embedded player is not installed or when looking up its controller
	 * throws.
	 */
	private String getRemoteDeviceId() {
		String ret = null;

		if (!ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
			return ret;
		}

		try {
			IPlayerController controller = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
			ret = controller.getNotificationMiniPlayer().getRemoteDeviceID();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Opens the selected item in a player. When the caller passes no adapter, a filtered copy is
	 * created here and closed at the end. The native single-item player is used when possible;
	 * otherwise, when the media proxy path applies, a player activity is started by explicit class
	 * name with its extras.
	 */
	protected void startPlayer(final String remoteDisplayId, ContentAdapter<?> contentAdapter, final Boolean startPlayback, int playerType){
		boolean isContentAdapterCreated = false;
		if (contentAdapter == null)
		{
			isContentAdapterCreated = true;
			contentAdapter = mContentAdapter.createFilteredAdapter(true);
			Log.d(TAG, "contentAdapter is null... createFilteredAdapter.."+"SearchMode");
		}
		if (NativePlayerStarter.getInstance().isNativePlayerPossible(contentAdapter, this)) {

			// The possibility check uses contentAdapter, while this launch and the extras below
			// pass mContentAdapter, which the click handler has positioned on the selected row.
			NativePlayerStarter.getInstance().launchNativeSingleItemPlayer(mContentAdapter, this, false);

		} else {

			SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
			Boolean toasted = pref.getBoolean("search_player_toasted", false);

			if (NativePlayerStarter.playVideoUsingMediaProxy(this, mContentAdapter)) {
				/* launch enhanced player */
				Intent intent = new Intent();
				intent.setClassName("com.samsung.android.cloudmanager", "player.bridatix.asp.ui.PlayerActivity");

				intent.putExtra("RETURN_CONTENT_ID", mContentAdapter.instantiateId());
				intent.putExtra("REMOTE_DISPLAY_ID", remoteDisplayId);
				intent.putExtra("PLAYER_MODE", 1);
				// true until the first proxy launch, after which the saved flag turns the help
				// toast off for later launches.
				intent.putExtra("PLAYER_HELP_TOAST", !toasted);
				intent.putExtra("CONTENT_ADAPTER", mContentAdapter);
				intent.putExtra("PLAYER_CONTROLLER_TYPE", playerType);

				if (startPlayback != null) {
					intent.putExtra("FORCE_PLAYER_START", startPlayback);
				}

				IDevice myDevice = ServiceLocator.getWithClassName(IDevice.class, "Device");
				// The launching-activity extra is added only when the current device is the
				// all-devices device.
				if (myDevice != null && myDevice.isAllDevicesDevice()) {
					intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST);
				}

				startActivity(intent);

				SharedPreferences.Editor e = pref.edit();
				e.putBoolean("search_player_toasted", true);
				e.commit();
			}
		}
		// Closes only an adapter this method created itself.
		if(isContentAdapterCreated)
			contentAdapter.close();
	}
	

	/**
	 * Binds a click on convertView to one absolute cursor position. The click selects that row.
	 * Documents open in the viewer by _id; other types start a player, with playback forced for
	 * video and with the remote display id when one exists. Any exception is logged with its
	 * message.
	 */
	private void setOnClickListener(final ViewHolder holder, final Cursor cursor, final View convertView, final int grouId, final int cursorPos) {

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mContentAdapter.moveToPosition(cursorPos);
					mContentAdapter.setSingleSelectedRow(cursorPos);
					ContentAdapter<?> contentAdapter = mContentAdapter.createFilteredAdapter(true);
					if (grouId == DOCUMENT) {
						// Moves to the stored selected row again and reads _id there, so the
						// viewer gets the clicked item.
						if (!mContentAdapter.moveToPosition(mContentAdapter.getSingleSelectedRow())) {
							Log.d(TAG, "Failed to move cursor to row {}" + mContentAdapter.getSingleSelectedRow());
						} else {
							long id = CursorUtils.getLong(mContentAdapter, "_id");
							Intent intent = CloudGatewayViewerUtils.getInstance(getApplicationContext()).createStartDocumentViewerIntent(id);
							intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
							startActivity(intent);
						}
					} else {
						Boolean startPlayback = null;
						if (grouId == VIDEO) {
							startPlayback = true;
						}
						int playerType = grouId;
						// getRemoteDeviceId is called again for the argument; without a remote id,
						// the cursor is moved back to the selected row before starting locally.
						if (StringUtils.isNotBlank(getRemoteDeviceId())) {
							startPlayer(getRemoteDeviceId(), contentAdapter, startPlayback, playerType);
						} else {
							mContentAdapter.moveToPosition(mContentAdapter.getSingleSelectedRow());
							startPlayer(null, contentAdapter, startPlayback, playerType);
						}
					}


				} catch (Exception e) {
					Log.e("CM", e.getMessage());
				}

			}
		});
	}

	/**
	 * Colours every case-insensitive occurrence of each term in searchSplit. For example, for
	 * "Rome Trip" and the term "ro", a span covers 0 to 2, and the next search from index 2 finds
	 * nothing. With no submitted word, or with "<unknown>" when check_unknown is set, the text is
	 * shown plain.
	 */
	private void highlight(TextView tv, String orig, boolean check_unknown) {

		if (tv == null) {
			return;
		}

		if (orig == null) {
			return;
		}

		if (StringUtils.isBlank(mSearchFilter.getSubmitWord())) {
			tv.setText(orig);
			return;
		}

		if (check_unknown) {
			if ("<unknown>".equals(orig) || "<unknown>".equals(orig)) {
				tv.setText(orig);
				return;
			}
		}

		SpannableString sp = new SpannableString(orig);

		for (String str : searchSplit) {
			int start, end = 0;
			do {
				start = orig.toLowerCase().indexOf(str.toLowerCase(), end);

				if (start >= 0) {
					end = start + str.length();
					sp.setSpan(new ForegroundColorSpan(Color.rgb(93, 161, 203)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} while (start >= 0);
		}

		tv.setText(sp);

	}

	/**
	 * Hides every view, then shows one. With results, only the list shows. Without results, the
	 * empty-view tag decides: no tag or an empty tag shows the guide text when there is no history
	 * and the history list otherwise; "FilterSelected" shows nothing; any other tag, such as
	 * "LoadData", shows the no-result message.
	 */
	public void setDefaultDisplay() {

		View no_result_layout = findViewById(R.id.no_result_layout);
		TextView tw = (TextView) findViewById(R.id.search_empty);
		View search_history_layout = findViewById(R.id.history_layout);

		no_result_layout.setVisibility(View.GONE);
		tw.setVisibility(View.GONE);
		search_history_layout.setVisibility(View.GONE);

		// True when the adapter is missing or holds no rows.
		boolean isNull = (mContentAdapter != null ? (mContentAdapter.getCount() > 0 ? false : true) : true);
		if (isNull) {
			searchAllContentsListView.setVisibility(View.GONE);
			
			if ((tw.getTag() == null) || tw.getTag().equals("")) {
				if (mHistories == null || mHistories.isEmpty()) {
					String guideText = tw.getText().toString();
					tw.setText(guideText);
					tw.setVisibility(View.VISIBLE);
					search_history_layout.setVisibility(View.GONE);
				} else {
					tw.setVisibility(View.GONE);
					search_history_layout.setVisibility(View.VISIBLE);
				}
				no_result_layout.setVisibility(View.GONE);
			} else if ((tw.getTag() != null) && !tw.getTag().equals("FilterSelected")) {
				tw.setVisibility(View.GONE);
				search_history_layout.setVisibility(View.GONE);
				no_result_layout.setVisibility(View.VISIBLE);
				TextView textview = (TextView) no_result_layout.findViewById(R.id.default_textview);
				textview.setText(getResources().getText(R.string.search_no_result_found));
			} else {
				tw.setVisibility(View.GONE);
				search_history_layout.setVisibility(View.GONE);
			}
		
		} else {
			no_result_layout.setVisibility(View.GONE);
			tw.setVisibility(View.GONE);
			search_history_layout.setVisibility(View.GONE);
			searchAllContentsListView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onFilterChanged(int mediaType, int date, Set<String> locations, boolean isFilterSelected) {
		mSearchFilter.setMediaType(mediaType);
		// The date id is mapped to a time threshold. An id with no mapping, such as -1, gives 0,
		// meaning no date filter.
		mSearchFilter.setDate(date);
		mSearchFilter.setLocation(locations);
		
		if (mediaType < 0 && date < 0 && StringUtils.isEmpty(mSearchFilter.getWord())) {
			resetData();
			if (isFilterSelected) {
				// Set after resetData, which clears the tag, so that only a reset caused by
				// deselecting a filter shows neither guide nor history.
				findViewById(R.id.search_empty).setTag("FilterSelected");
			}
			setDefaultDisplay();
		} else {
			searchResultLoadData();
		}
		
		String keyword = mSearchFilter.getWord();
		// An empty word hides the keyboard by window token.
		if (StringUtils.equals("", keyword)){
			dismissKeyboardWithOption(true);
		}

	}

	/**
	 * Replaces any existing adapter, deregistering and destroying it first, with a new content
	 * adapter and a section adapter grouped on media_type. It registers this activity for the load
	 * and change callbacks.
	 */
	private void initAdapter() {
		if (mContentAdapter != null) {
			mContentAdapter.deregisterListener(this);
			mContentAdapter.destroy();
		}

		mContentAdapter = new SingleMediaTypeContentAdapter();
		mSectionAdapter = new AspReadLockableSectionContentAdapter("media_type", 1);
		mContentAdapter.setSectionContentAdapter(mSectionAdapter);
		mContentAdapter.initContext(this);
		mContentAdapter.registerListener(this, 2000, 0);
	}

	private void resetData() {

		// New adapters start empty, and the new list adapter is bound to them, so old results
		// disappear from the list.
		initAdapter();
		initDataLoad();

		findViewById(R.id.search_empty).setTag("");
	}

	/**
	 * Calls Display.getRealSize by reflection, which includes the system bars. It returns 0 if the
	 * call fails.
	 */
	private int getScreenHeight() {
		int screenHeight = 0;
		
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    try {
            Class.forName("android.view.Display").getMethod("getRealSize", Point.class).invoke(display, size);
    	    screenHeight = size.y;

        } catch (Exception e) {
			e.printStackTrace();
        }
	    
	    return screenHeight;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Filter height is measured only while it is still 0. The layout listener removes itself
		// once it reads a positive height.
		if (filterHeight == 0 && (mSearchAllContentFilterFragment != null && mSearchAllContentFilterFragment.getView() != null)) {
			final View v = mSearchAllContentFilterFragment.getView().findViewById(R.id.search_contents_top);
			if (v != null) {
				final ViewTreeObserver observer = v.getViewTreeObserver();
				ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						filterHeight = v.getHeight();
						if (filterHeight > 0) {
							observer.removeOnGlobalLayoutListener(this);
						}
					}
				};
				observer.addOnGlobalLayoutListener(onGlobalLayoutListener);
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch ends D-pad focus mode: the highlight is hidden and the filter can take focus
		// again.
		setFocusMode(false);
		int eventHeight = getResources().getDimensionPixelSize(R.dimen.search_touch_event_height);
		// The swipe check applies only while the filter's top section is not visible.
		if (!isFilterView()) {
			return super.dispatchTouchEvent(ev);
		}
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (isFilterView()) {
				// An upward swipe that starts within the filter and bar area and is longer than
				// eventHeight is consumed on ACTION_UP. For example, a press at 100 and a release
				// at 20 with eventHeight 50 gives 80 > 50, so the event is consumed.
				if (touchDownY < filterHeight+actionbarHeight) {
					if (touchDownY - ev.getY() > eventHeight) {
						return true;
					}
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}


	private boolean isFilterView() {
		// True when the top filter section is hidden or gone.
		return (View.VISIBLE != findViewById(R.id.search_filter_fragment).findViewById(R.id.search_contents_top).getVisibility());
	}

	/**
	 * While the list has D-pad focus, the filter's descendants are blocked from taking focus.
	 * Moving above the first row unblocks them.
	 */
	private void setFilterFocusable(boolean isFocus) {
		ViewGroup top_layout = null;
		if (getSupportFragmentManager() != null 
				&& mSearchAllContentFilterFragment != null
				&& mSearchAllContentFilterFragment.getView() != null
		) {
			top_layout = (ViewGroup) mSearchAllContentFilterFragment.getView().findViewById(R.id.search_contents_top);
		}
		if (top_layout != null) {
			if (!isFocus) {
				top_layout.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			} else {
				top_layout.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
		}
	}

	/**
	 * Row kinds stored in the focus view tags, which D-pad navigation reads back.
	 */
	private enum ExViewType {
		GROUP,
		CHILD,
		MORE,
	};


	/**
	 * Tag on a row's focus view. cellCount gives the number of cells that left and right
	 * navigation wrap over.
	 */
	static class ExViewCellInfo {
		public int groupPosition = -1;
		public int childPosition = -1;
		public int cellCount = -1;
		public ExViewType isType = ExViewType.MORE;

		public ExViewCellInfo(int groupPosition, int childPosition, int cellCount, ExViewType type) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.cellCount = cellCount;
			this.isType = type;
		}
	}

	/**
	 * Reads the ExViewCellInfo tag of a row. Rows whose root has no tag, such as group and more
	 * rows, use their focus_view. Rows tagged with a LayoutHolder use their own focus_view when
	 * present and otherwise the first cell's. A null view gives null.
	 */
	private ExViewCellInfo getListFocusInfo(View convertView) {
		ExViewCellInfo result = null;
		if (convertView != null) {
			if (convertView.getTag() == null) {
				View focus = convertView.findViewById(R.id.focus_view);
				result = (ExViewCellInfo) focus.getTag();
			} else {
				// item
				View focus = convertView.findViewById(R.id.focus_view);
				if (focus != null) {
					result = (ExViewCellInfo) focus.getTag();
				} else {
					// child item
					LayoutHolder layoutHolder = (LayoutHolder) convertView.getTag();
					ViewHolder viewHolder = layoutHolder.holders[0];
					if (viewHolder.focus != null) {
						result = (ExViewCellInfo) viewHolder.focus.getTag();
					}
				}
			}
		}
		return result;
	}
	/**
	 * Untagged rows count as GROUP.
	 */
	private ExViewType getListViewType(View convertView) {
		ExViewCellInfo info  = getListFocusInfo(convertView);
		return info != null ? info.isType : ExViewType.GROUP;
	}
	/**
	 * With no info, 3 cells are assumed.
	 */
	private int getListViewMaxCnt(View convertView) {
		ExViewCellInfo info  = getListFocusInfo(convertView);
		return info != null ? info.cellCount : 3;
	}
	/**
	 * True from a key down until the next touch.
	 */
	private boolean isFocusMode = false;
	private void setFocusMode(boolean isMode) {
		if (isMode) {
			isFocusMode = true;
		} else {
			isFocusMode = false;
			focusViewInfo.clearFocus();
			setFilterFocusable(true);
		}
	}
	private boolean getFocusMode() {
		return isFocusMode;
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		View v = getCurrentFocus();

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			setFocusMode(true);
		}

		if (v instanceof ExpandableListView) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				View convertView = searchAllContentsListView.getSelectedView();
				// Y is re-read from the list's selection on each key down, while X carries over
				// between rows.
				focusViewInfo.position_Y = searchAllContentsListView.getSelectedItemPosition();
				int cellCnt = getListViewMaxCnt(convertView);
				switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP:
					focusViewInfo.position_Y--;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					focusViewInfo.position_Y++;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (focusViewInfo.position_X > 0) {
						focusViewInfo.position_X--;
					} else {
						// Left from the first cell wraps to the last cell of the previous row. For
						// example, with 4 cells, X goes from 0 to 3 and Y decreases by 1.
						focusViewInfo.position_X = cellCnt-1;
						focusViewInfo.position_Y--;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (focusViewInfo.position_X < cellCnt-1) {
						focusViewInfo.position_X++;
					} else {
						focusViewInfo.position_X = 0;
						focusViewInfo.position_Y++;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// Enter or centre clicks the last highlighted view, whose click listener opens
					// the item or toggles the group.
					focusViewInfo.clickView();
					break;
				}
				// Above the first row, the filter becomes focusable so focus can move up into it.
				if (focusViewInfo.position_Y < 0) {
					setFilterFocusable(true);
				} else {
					setFilterFocusable(false);
				}
				
				focusViewInfo.clearFocus();
				searchAllContentsListView.setSelectionFromTop(focusViewInfo.position_Y, listScrollOffset);

			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				searchAllContentsListView.post(new Runnable() {
					@Override
					public void run() {
						try {
							focusViewInfo.clearFocus();
							View convertView = searchAllContentsListView.getSelectedView();
							if (convertView != null) {
								focusViewInfo.viewType = getListViewType(convertView);
								
								switch (focusViewInfo.viewType) {
								case GROUP:
								case MORE:
									focusViewInfo.setFocusView(convertView);
									focusViewInfo.position_X = 0;
									break;
								case CHILD:
									LayoutHolder layoutHolder = (LayoutHolder) convertView.getTag();
									if (layoutHolder != null) {
										ViewHolder viewHolder = layoutHolder.holders[focusViewInfo.position_X];
										// Steps X left past null holders and GONE cells so the
										// highlight lands on a shown cell of a short last row.
										while (viewHolder == null || viewHolder.layout_cell.getVisibility() == View.GONE) {
											viewHolder = layoutHolder.holders[--focusViewInfo.position_X];
										}
										focusViewInfo.setFocusView(viewHolder.layout_cell);
									}
									break;
								default:
									break;
								}
							}
							focusViewInfo.setFocus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} else if (v instanceof ListView) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					focusViewInfo.clickView();
					break;
				}
				focusViewInfo.clearFocus();
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				View convertView = ((ListView) v).getSelectedView();
				if (convertView != null) {
					focusViewInfo.setFocusView(convertView);
					focusViewInfo.setFocus();
				}
			}
		} else {
			// For any other focused view, the list highlight is cleared after the event.
			searchAllContentsListView.post(new Runnable() {
				@Override
				public void run() {
					focusViewInfo.clearFocus();
				}
			});
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * One shared instance, read by key and touch dispatch and by onConfigurationChanged.
	 */
	private final FocusViewInfo focusViewInfo = new FocusViewInfo();

	/**
	 * clickView is the row or cell that Enter clicks. focusView is its focus_view child, whose
	 * visibility is the highlight. A null view leaves both unchanged.
	 */
	private class FocusViewInfo {
		public View focusView = null;
		public View clickView = null;
		public int position_X = 0;
		public int position_Y = 0;
		public ExViewType viewType = null;
		public void setFocusView(View v) {
			if (v != null) {
				clickView = v;
				focusView = v.findViewById(R.id.focus_view);
			}
		}
		public void clearFocus() {
			if (focusView != null) {
				focusView.setVisibility(View.GONE);
			}
		}
		public void setFocus() {
			if (focusView != null) {
				focusView.setVisibility(View.VISIBLE);
			}
		}
		public void clickView() {
			if (clickView != null) {
				clickView.performClick();
			}
		}
	}

	/**
	 * Views of one result cell. init(View) binds a cell found by cell id inside a multi-cell row;
	 * init(View, int) binds a row without cell ids, using the row root as the cell.
	 */
	public static class ViewHolder {
		TextView name;
		TextView subname;
		TextView devicename;
		View layout_cell;
		ImageView subtitle;
		ImageView imageview;
		ImageView background;
		TextView albumname;
		View focus;

		/**
		 * Returns a reused cell to a blank, non-clickable state: texts hidden and the image
		 * cleared to a transparent background. setBackground is used on Jelly Bean and later, the
		 * older call before that.
		 */
		public void reset() {
			layout_cell.setClickable(false);
			layout_cell.setFocusable(false);
			layout_cell.setBackgroundResource(R.drawable.search_result_group_backgound);
			name.setVisibility(View.GONE);
			subname.setVisibility(View.GONE);
			devicename.setVisibility(View.GONE);
			if (imageview != null) {
				imageview.setImageDrawable(null);
				if (UiUtils.isJellyBeanOrLater()) {
					imageview.setBackground(new ColorDrawable(0));
				} else {
					imageview.setBackgroundDrawable(new ColorDrawable(0));
				}
				imageview.setVisibility(View.VISIBLE);
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			if (background != null) {
				background.setVisibility(View.VISIBLE);
			}
			if (albumname != null) {
				albumname.setVisibility(View.GONE);
			}
		}

		public void init(View cell) {
			layout_cell = cell;
			layout_cell.setClickable(false);
			layout_cell.setFocusable(false);
			layout_cell.setBackgroundResource(R.drawable.search_result_group_backgound);
			name = (TextView) layout_cell.findViewById(R.id.name);
			albumname = (TextView) layout_cell.findViewById(R.id.albumname);
			subname = (TextView) layout_cell.findViewById(R.id.subname);
			devicename = (TextView) layout_cell.findViewById(R.id.device_name);
			background= (ImageView) layout_cell.findViewById(R.id.cell_background);
			imageview = (ImageView) layout_cell.findViewById(R.id.cell_image);
			subtitle= (ImageView) layout_cell.findViewById(R.id.subtitle_icon);
			focus= layout_cell.findViewById(R.id.subtitle_icon);
		}

		public void init(View cell, int requiredResId) {
			layout_cell = cell;
			if (layout_cell != null) {
				imageview = (ImageView) layout_cell.findViewById(R.id.picture);
				name = (TextView) layout_cell.findViewById(R.id.name);
				albumname = (TextView) layout_cell.findViewById(R.id.albumname);
				subname = (TextView) layout_cell.findViewById(R.id.subname);
				devicename = (TextView) layout_cell.findViewById(R.id.device_name);
				background= (ImageView) layout_cell.findViewById(R.id.cell_background);
				focus= layout_cell.findViewById(R.id.focus_view);
			}
		}
	}

	/**
	 * Row tag holding one ViewHolder per cell.
	 */
	public static class LayoutHolder {
		private final ViewHolder[] holders = new ViewHolder[CELL_IDS.length];
		private int numCellsLoaded = 0;

		private void reset() {
			for (int i = 0; i < holders.length; i++) {
				if (holders[i] != null) {
					holders[i].reset();
				}
			}
		}
		/**
		 * Binds cells by id in order until the first missing one; numCellsLoaded is how many were
		 * found. A row without cell0 gets a single holder on its root, and numCellsLoaded stays 0.
		 */
		private void init(View convertView, int requiredResId) {
			int i = 0;
			for (; i < CELL_IDS.length; i++) {
				View cell = convertView.findViewById(CELL_IDS[i]);
				if (cell != null) {
					holders[i] = new ViewHolder();
					holders[i].init(cell);
				} else {
					if (0 == i) {
						holders[0] = new ViewHolder();
						holders[0].init(convertView, requiredResId);
					}
					break;
				}
			}
			numCellsLoaded = i;
		}
	}


	/**
	 * Groups are section rows, one per media type with its count. Children are rows of cells plus
	 * an optional trailing "more" row. Both adapters are captured at construction, so a later
	 * initAdapter does not affect an existing instance.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Indexed by group position: 1 when items remain beyond the shown rows. getChildrenCount
		 * sets it, and getChildView reads it to decide whether the last child is a "more" row.
		 */
		int[] moreViewCnt = { 0, 0, 0, 0 };
		boolean[] isShowMoreView = { false, false, false, false };
		final AspReadLockableSectionContentAdapter mResultSectionAdapter = mSectionAdapter;
		final SingleMediaTypeContentAdapter mResultContentAdapter = mContentAdapter;

		/**
		 * Fills the group name and "(count)" and tags the focus view as a GROUP row for D-pad
		 * navigation.
		 */
		protected void bindGroupView(View view, int groupPosition, boolean isExpanded) {
			if (mResultSectionAdapter.moveToPosition(groupPosition)) {
				int mediaType = CursorUtils.getInt(mResultSectionAdapter, "media_type");
				int groupId = getGroupIdFromMediaType(mediaType);
				int itemCount = CursorUtils.getInt(mResultSectionAdapter, "_count");

				TextView group_Name = (TextView) view.findViewById(R.id.group_name);
				TextView item_Count = (TextView) view.findViewById(R.id.item_count);
				View focus = view.findViewById(R.id.focus_view);
				ExViewCellInfo info = new ExViewCellInfo(groupPosition, -1, 1, ExViewType.GROUP);
				focus.setTag(info);

				String groupName = getGroupNameFromGroupId(groupId);
				group_Name.setText(groupName);
				item_Count.setText("(" + Integer.toString(itemCount) + ")");
			}
		}

		public ExpandableListAdapter() {}

		@Override
		public int getChildrenCount(final int groupPos) {
			int cnt = 0;
			try {
				int groupId = getGroupIdFromMediaType(getGroupMediaType(groupPos));
				int fullCount = mResultSectionAdapter.getNumRowsInSection(groupPos);
				int maxCount = Math.min(fullCount, mGroupRowsToLoad[groupId] * mChildViewCounts[groupId]);
				fullCount = maxCount / mChildViewCounts[groupId];

				if (maxCount % mChildViewCounts[groupId] > 0) {
					fullCount ++;
				}
				int numItemsLoaded = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
				int nextCnt = (mResultSectionAdapter.getNumRowsInSection(groupPos) - numItemsLoaded);
				if (nextCnt > 0) {
					moreViewCnt[groupPos] = 1;
				} else {
					moreViewCnt[groupPos] = 0;
				}
				cnt = fullCount + moreViewCnt[groupPos];

			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException be) {
				be.printStackTrace();
			}
			return cnt;
		}

		/**
		 * Moves the section cursor as a side effect, so callers that rely on its position must
		 * move it again.
		 */
		private int getGroupMediaType(final int groupPos) {
			mResultSectionAdapter.moveToPosition(groupPos);
			return CursorUtils.getInt(mResultSectionAdapter, "media_type");
		}

		@Override
		public int getChildTypeCount() {
			return 3;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			int type = -1;

			mResultSectionAdapter.moveToPosition(groupPosition);

			int mediaType = CursorUtils.getInt(mResultSectionAdapter, "media_type");
			switch (mediaType) {
			case 1:
				type = 0;
				break;
			case 2:
			case 15:
				type = 2;
				break;
			case 3:
				type = 1;
				break;
			default:
				break;
			}
			return type;
		}

		@Override
		public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {

			int sectionStart = mResultSectionAdapter.getSectionStartRow(groupPos);
			mResultSectionAdapter.moveToPosition(groupPos);
			int mediaType = CursorUtils.getInt(mResultSectionAdapter, "media_type");
			int groupId = getGroupIdFromMediaType(mediaType);

			int requiredResId = 0;
			requiredResId = R.layout.search_list_item;
			if (groupId == PHOTO) {
				requiredResId = R.layout.search_cell_photo_layout;
			} else if (groupId == VIDEO) {
				requiredResId = R.layout.search_cell_video_layout;
			} else if (groupId == DOCUMENT) {
				requiredResId = R.layout.search_list_document_item;
			}
			if (isLastChild && (moreViewCnt[groupPos] == 1)) {
				convertView = getLayoutInflater().inflate(R.layout.search_more, null);
				setupMoreView(convertView, childPos, isLastChild, groupId, groupPos);

			} else {

				LayoutHolder layoutHolder = null;
				if (convertView != null) {
					layoutHolder = (LayoutHolder) convertView.getTag();
				}
				// A row view is reused only when its holder's cell count equals the group's cells
				// per row; otherwise a fresh layout is inflated.
				if (layoutHolder == null || layoutHolder.numCellsLoaded != mChildViewCounts[groupId]) {
					if (layoutHolder != null) {
						layoutHolder.reset();
					}

					layoutHolder = new LayoutHolder();

					convertView = getLayoutInflater().inflate(requiredResId, null);

					ViewGroup childLayout = (ViewGroup) convertView.findViewById(R.id.search_cell_layout);
					if (childLayout != null) {
						if (!isLastChild) {
							childLayout.setBackgroundColor(getResources().getColor(R.color.search_content_list_bg));
						} else {
							childLayout.setBackgroundResource(R.drawable.search_result_more_backgound);
							// 12 dp converted to pixels for the current density, used as bottom
							// padding for the group's last row.
							int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
							convertView.setPadding(0, 0, 0, dp);
						}
					}

					layoutHolder.init(convertView, requiredResId);
					convertView.setTag(layoutHolder);
				} else {
					layoutHolder.reset();
				}

				// Cell i shows row sectionStart + cells × childPos + i, and cells at or beyond
				// limit are hidden. For example, with a section starting at 5, 4 cells and 10
				// items over 3 rows, the limit is 15 and row 2 covers 13 to 16: 13 and 14 are
				// shown, 15 and 16 are invisible.
				int baseCursorPos = sectionStart + layoutHolder.numCellsLoaded * childPos;
				final int limit = sectionStart + Math.min(mResultSectionAdapter.getNumRowsInSection(groupPos),
						mGroupRowsToLoad[groupId] * mChildViewCounts[groupId]);

				if (layoutHolder.numCellsLoaded > 1) {
					for (int i = 0; i < layoutHolder.numCellsLoaded; i++) {
						setupView(layoutHolder.holders[i], baseCursorPos + i, limit, convertView, groupId);
					}
				} else {
					setupView(layoutHolder.holders[0], sectionStart + childPos, limit, convertView, groupId);
				}
			}

			return convertView;
		}

		/**
		 * Binds one cell to a cursor row when the position is below the limit. Otherwise the cell
		 * is blanked and made INVISIBLE so the row keeps its spacing. Text, thumbnail and click
		 * are bound only when the row's device_id resolves to a known device; with an unknown
		 * device, the cell stays visible with blank content.
		 */
		private void setupView(ViewHolder viewHolder, final int childPos, int limit, View convertView, int groupId) {
			if (viewHolder != null) {
				if(childPos < limit && mResultContentAdapter.moveToPosition(childPos)){
					int mediaType = CursorUtils.getInt(mResultContentAdapter, "media_type");
					Context context = getApplicationContext();
					viewHolder.layout_cell.setVisibility(View.VISIBLE);

					// The tag stores the group id and the absolute row for D-pad navigation.
					ExViewCellInfo info = new ExViewCellInfo(groupId, childPos, mChildViewCounts[groupId], ExViewType.CHILD);
					if (viewHolder.focus != null) {
						viewHolder.focus.setTag(info);
					}

					int deviceId = CursorUtils.getInt(mResultContentAdapter, "device_id");

					IDataModel model = DataModel.getInstance();
					IDevice mDevice = model.getDeviceById(deviceId);
					Log.d(TAG, "::setupView() : mDevice" + mDevice);
					if (mDevice != null) {
						viewHolder.devicename.setVisibility(View.VISIBLE);
						viewHolder.devicename.setText(mDevice.getDisplayName());
						viewHolder.name.setVisibility(View.VISIBLE);
						// The first line is highlighted. The second line is shown for every media
						// type except 2.
						highlight(viewHolder.name, SearchUtils.getFirstLineForSearchResults(context, mResultContentAdapter), false);
						String subText = SearchUtils.getSecondLineForSearchAllResults(context, mResultContentAdapter);
						if (StringUtils.isNotEmpty(subText)) {
							if (mediaType != 2) {
								viewHolder.subname.setText(subText);
								viewHolder.subname.setVisibility(View.VISIBLE);
							}
						} else {
							viewHolder.subname.setVisibility(View.GONE);
						}


						// Per-type tweaks: type 1 hides the name. Type 2 highlights the subtitle
						// and album text but leaves them hidden. Type 3 shows the caption icon
						// when caption_uri is set. Type 15 shows a file-type background chosen
						// from _display_name.
						switch (mediaType) {
							case 1:
								viewHolder.name.setVisibility(View.GONE);
								break;
							case 2:
								if (StringUtils.isNotEmpty(subText)) {
									highlight(viewHolder.subname, subText, true);
									viewHolder.subname.setVisibility(View.GONE);
								} else {
									viewHolder.subname.setVisibility(View.GONE);
								}

								String albumText = CursorUtils.getString(mResultContentAdapter, "album");
								if (StringUtils.isNotEmpty(albumText)) {
									highlight(viewHolder.albumname, albumText, true);
									viewHolder.albumname.setVisibility(View.GONE);
								} else {
									try {
										viewHolder.albumname.setVisibility(View.GONE);
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
								}
								break;
							case 3:
                                String caption = CursorUtils.getString(mResultContentAdapter, "caption_uri");
								if (viewHolder.subtitle != null) {
									if (StringUtils.isNotEmpty(caption)) {
										viewHolder.subtitle.setVisibility(View.VISIBLE);
									} else {
										viewHolder.subtitle.setVisibility(View.GONE);
									}
								}
								break;
                            case 15:
                                String fullFilename = CursorUtils.getString(mResultContentAdapter, "_display_name");
                                viewHolder.background.setBackgroundResource(UiUtils.getFileTypeResourceId(fullFilename, false));
								if (viewHolder.imageview != null) {
									viewHolder.imageview.setVisibility(View.VISIBLE);
								}
                                break;
							default:
								break;
						}

						CloudGatewayImageLoader.ImageContainer imageContainer = null;
						// type 2 items only get a thumbnail when they are on device 1
						if (mediaType != 15
								&& !(mediaType == 2
								&& mediaType == 2 && deviceId != 1)) {
							imageContainer
									= CloudGatewayImageLoaderSingleton.getInstance(SearchAllContentsActivity.this.getApplicationContext()).loadImageFromCursor(
									mResultContentAdapter, viewHolder.imageview, mImageSizes[groupId], mImageSizes[groupId],
									50,
									R.color.image_background_color,
									R.color.noimage_color);
						}
						// Types 1 and 3 with a started thumbnail load make the cell clickable;
						// everything else makes the whole row the click target.
						if (imageContainer != null && (mediaType == 1 || mediaType == 3)) {
							setOnClickListener(viewHolder, mResultContentAdapter, viewHolder.layout_cell, groupId, childPos);
						} else {
							setOnClickListener(viewHolder, mResultContentAdapter, convertView, groupId, childPos);
						}
					}
				} else {
					viewHolder.reset();
					viewHolder.layout_cell.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Shows how many items remain and grows the group on click. The scroll target is the
		 * "more" row's position minus headerPos: 2 for list groups, 1 for photo and video, or the
		 * expansion count once the group has grown past its first expansion. For example, music
		 * going from 15 to 30 rows gives headerPos 15.
		 */
		private void setupMoreView(View convertView, final int childPos, final boolean isLastChild, final int groupId, final int groupPos) {
			int numItemsLoaded = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
			TextView more_count = (TextView) convertView.findViewById(R.id.more_count);
			View focus = convertView.findViewById(R.id.focus_view);
			ExViewCellInfo info = new ExViewCellInfo(groupId, -1, 1, ExViewType.MORE);
			focus.setTag(info);

			// For example, 40 music items with 15 rows of 1 cell leaves 25, shown as "(25)".
			int nextCnt = (mResultSectionAdapter.getNumRowsInSection(groupPos) - numItemsLoaded);
			more_count.setText("(" + nextCnt + ")");

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null) {
						int headerPos = 2;
						if (searchAllContentsListView != null) {
							resetGroupRowsToLoad(groupId);
							searchAllContentsListView.expandGroup(groupPos);
							mExpandableListAdapter.notifyDataSetChanged();

							if (groupId == PHOTO || groupId == VIDEO) {
								headerPos = 1;
							}

							if (mGroupRowsToLoad[groupId] > mExpGroupRowCounts[groupId]) {
									headerPos = mExpGroupRowCounts[groupId];
							}
							final int targetPos = searchAllContentsListView.getPositionForView(v) - headerPos;

							// Posted so that the height update and the scroll run after the list
							// has laid out the added rows.
							searchAllContentsListView.post(new Runnable() {
								@Override
								public void run() {
									if (searchAllContentsListView != null) {

										setListViewHeightBasedOnChildren(searchAllContentsListView);
										searchAllContentsListView.smoothScrollToPositionFromTop(getScrollPos(groupPos, targetPos), 0);
									}
								}
							});
						}
					}
				}
			});

		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			// Returns the child's _id boxed, not a data object.
			return getChildId(groupPosition, childPosition);
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			// Treats childPosition as an item offset from the section's first row.
			final int start = mResultSectionAdapter.getSectionStartRow(groupPosition);
			mResultContentAdapter.moveToPosition(childPosition + start);
			return CursorUtils.getLong(mResultContentAdapter, "_id");
		}

		@Override
		public Object getGroup(final int groupPosition) {
			return getGroupId(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mResultSectionAdapter.getCount();
		}

		@Override
		public long getGroupId(int groupPosition) {
			mResultSectionAdapter.moveToPosition(groupPosition);
			// The group id is the section's media_type value.
			return CursorUtils.getLong(mResultSectionAdapter, "media_type");
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			// Puts the low 8 bits of the group id at bits 24 to 31 and ORs in the child id with
			// its top byte cleared. For example, group 3 and child 5 give 50331648 | 5 = 50331653.
			return ((groupId & 0xFF) << 24) | (~(0xFFL << 56) & childId);
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			// Same shift without a child. For example, 15 gives 251658240.
			return ((groupId & 0xFF) << 24);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Inflates only when there is no view to reuse; the height pass always passes null, so
			// it always gets a fresh view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_result_group, parent, false);
			}
			bindGroupView(convertView, groupPosition, isExpanded);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are not stable, so the list does not reuse views by id across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

    /**
     * Search state shared by typing, filtering and loading. todayTime is midnight of the day the
     * filter was created, and the date thresholds count back from it.
     */
    private static class SearchFilter {
    	private String word = "";
    	private long date = 0;
    	private int mediaType = ALL;
    	private ArrayList<String> location = new ArrayList<>();
    	private final long todayTime;
    	
		private String submitWord;

    	public SearchFilter() {
    		Calendar cal = Calendar.getInstance();
    		cal.set(Calendar.AM_PM, Calendar.AM);
    		cal.set(Calendar.HOUR, 0);
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);
    		todayTime = cal.getTimeInMillis();
    	}
    	
        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public long getDate() {
        	return date;
        }
        
        /**
         * Ids 0 to 5 map to 365, 183, 30, 7 and 1 days before todayTime, and todayTime itself. Any
         * other id gives 0, which setQueryParams treats as no date filter. For example, id 3 gives
         * todayTime minus 604,800,000 ms.
         */
        public void setDate(int id) {
        	switch (id) {
        	case 0:
        		date = todayTime - 365 * DateUtils.DAY_IN_MILLIS;
        		break;
        	case 1:
        		date = todayTime - 183 * DateUtils.DAY_IN_MILLIS;
        		break;
        	case 2:
        		date = todayTime - 30 * DateUtils.DAY_IN_MILLIS;
        		break;
        	case 3:
        		date = todayTime - 7 * DateUtils.DAY_IN_MILLIS;
        		break;
        	case 4:
        		date = todayTime - DateUtils.DAY_IN_MILLIS;
        		break;
        	case 5:
        		date = todayTime;
        		break;
    		default:
    			date = 0;
    			break;			
			}
        }

        public ArrayList<String> getLocation() {
        	return location;
        }
        
        /**
         * A null set keeps the previous locations; otherwise the set is copied into a new list in
         * its iteration order.
         */
        public void setLocation(Set<String> list) {
        	if(list != null){
        		location = new ArrayList<>(list);
        	}
        }

    	public int getMediaType() {
    		return mediaType;
    	}
    	
    	public void setMediaType(int id) {
    		mediaType = id;
    	}
    	
        public String getSubmitWord() {
			return submitWord;
		}

		/**
		 * Set when a search starts; highlight shows plain text while it is blank.
		 */
		public void setSubmitWord(String submitWord) {
			this.submitWord = submitWord;
		}
    }
	
	/**
	 * Search box whose suggestions come from the history list. performCompletion does nothing, so
	 * picking a suggestion does not replace the text. enoughToFilter is always true, so the
	 * drop-down can open with no text typed. Back and Enter keys are handled before the IME sees
	 * them.
	 */
	public static class SearchAutoComplete extends AutoCompleteTextView {
		OnSearchBackKeyListener mBackKeyListener;
		private boolean isFilterView = true;

		@Override
		public void performCompletion() {
			
		}

		@Override
		public void showDropDown() {
			try {
				int cnt = this.getAdapter().getCount();
				if (cnt > 0 && isFilterView()) {
					super.showDropDown();
				} else {
					if (this.isPopupShowing()) {
						dismissDropDown();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean enoughToFilter() {
			return true;
		}
		
		public boolean isFilterView() {
			return isFilterView;
		}
		
		public SearchAutoComplete(Context context) {
			super(context);
		}

		public SearchAutoComplete(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			boolean ret = true;
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if(mBackKeyListener != null) {
					boolean isKeyActionUp = (event.getAction() == KeyEvent.ACTION_UP);
					
					if (mBackKeyListener.onSearchBackPressed(isKeyActionUp)) {
						return ret;
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.isLongPress()) {
						// Long click on the item to enter edit mode.
						int s = getListSelection();
						SearchWordListAdapter adapter = (SearchWordListAdapter) getAdapter();
						adapter.setEditMode(s);
						return ret;
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					int s = getListSelection();
					if (s == AdapterView.INVALID_POSITION) {
						String word = getText().toString();
						if (word.isEmpty()) {
							showDropDown();
						} else {
							// Fires the editor action listener that setActionBar installed, which
							// submits the text.
							onEditorAction(EditorInfo.IME_ACTION_SEARCH);
						}
					} else {
						Adapter a = getAdapter();
						// getView with null arguments builds a fresh row for the selected
						// position, and the click runs that row's own listener.
						View v = a.getView(s,  null,  null);
						v.performClick();
					}
				}
			}

			ret = super.dispatchKeyEventPreIme(event);
			return ret;
		}
		
		public void setBackKeyListener(OnSearchBackKeyListener listener) {
			mBackKeyListener = listener;
		}
		
		public interface OnSearchBackKeyListener {
			boolean onSearchBackPressed(boolean isKeyActionUp);
		}
	}

	/**
	 * Appends each string of the stored JSON array to mHistories, which onResume has just cleared.
	 * Malformed JSON is printed, and entries read before the error stay in the list.
	 */
	private void loadHistories() {
		SharedPreferences sharedPreferences = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		
		try {
			String json = sharedPreferences.getString(HISTORY_LIST, "");
			if (json != null && !json.equals("")) {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					mHistories.add(jsonArray.getString(i));
				}
				refreshHistoryList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveHistories() {
		if (mHistories != null) {
			SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			// The whole list is written as one JSON array; commit writes synchronously before
			// onPause continues.
			edit.putString(HISTORY_LIST, new JSONArray(mHistories).toString());
			edit.commit();
		}
	}

	/**
	 * Holds a snapshot of the histories: only the first three when collapsed with four or more,
	 * otherwise all of them. It must be rebuilt by refreshHistoryList after the histories change.
	 */
	private class SearchHistoryListAdapter extends BaseAdapter {
		private final SearchAllContentsActivity mSearchAllContentsActivity;
		private final ArrayList<String> mHistoryList;
		private HistoryItemCancelOnClickListener mHistoryItemCancelOnClickListener;

		public SearchHistoryListAdapter(SearchAllContentsActivity searchAllContentsActivity, LinkedList<String> histories) {
			mSearchAllContentsActivity = searchAllContentsActivity;
			
			int size = histories.size();
			mHistoryList = new ArrayList<String>();
			if (!mIsShowMore && size >= 4) {
				for (int i = 0; i < 3; i++) {
					mHistoryList.add(histories.get(i));
				}
			} else {
				mHistoryList.addAll(histories);
			}
			
			mHistoryItemCancelOnClickListener = new HistoryItemCancelOnClickListener();
		}

		@Override
		public int getCount() {
			return mHistoryList.size();
		}

		@Override
		public String getItem(int index) {
			return mHistoryList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) mSearchAllContentsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.search_history_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView.findViewById(R.id.search_history_item_text);
				viewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.search_history_item_cancel);
				viewHolder.divider = (ImageView) convertView.findViewById(R.id.search_history_item_divider);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.textView.setText(getItem(position));
			// The row position is stored on the cancel button and read back when it is clicked.
			viewHolder.imageButton.setTag(Integer.valueOf(position));
			viewHolder.imageButton.setOnClickListener(mHistoryItemCancelOnClickListener);
			
			int last = mHistoryList.size() - 1;
			int size = mHistories.size();
			// The last row's divider is hidden when there are fewer than four histories, because
			// no footer follows it then.
			if (position == last && size < 4) {
				viewHolder.divider.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.divider.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
	    private class ViewHolder {
	        public TextView textView;
	        public ImageButton imageButton;
	        public ImageView divider;
	    }

		private class HistoryItemCancelOnClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Unboxed to int, so LinkedList.remove(int) removes by index. The snapshot is a
				// prefix of mHistories, so its positions match.
				int position = (Integer) v.getTag();
				mHistories.remove(position);
				
				if (mHistories.isEmpty()) {
					setDefaultDisplay();
				}
				
				refreshHistoryList();
			}
		}
	}
	
	/**
	 * Builds a new adapter and re-adds the footer only when there are more than three histories,
	 * then sets its text and arrow to match mIsShowMore.
	 */
	private void refreshHistoryList() {
		SearchHistoryListAdapter searchHistoryListAdapter = new SearchHistoryListAdapter(this, mHistories);
		// The footer is removed first so that it is never added twice across refreshes.
		mHistoryListView.removeFooterView(mShowMoreLayout);
		
		if(mHistories.size() > 3) {
			mHistoryListView.addFooterView(mShowMoreLayout);
			mShowMoreLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeHistoryListStatus();
				}
			});
			
			TextView moreText = (TextView) mShowMoreLayout.findViewById(R.id.search_history_more_item_text);			
			ImageView moreImage = (ImageView) mShowMoreLayout.findViewById(R.id.search_history_more_item_expander);
			moreImage.setColorFilter(0x7f000000);
			if (mIsShowMore) {
				moreText.setText(getString(R.string.view_less));
				moreImage.setImageResource(R.drawable.tw_expander_close_mtrl_alpha);
			} else {
				moreText.setText(getString(R.string.view_more));
				moreImage.setImageResource(R.drawable.tw_expander_open_mtrl_alpha);
			}
		}
			
		mHistoryListView.setAdapter(searchHistoryListAdapter);
	}
	
	/**
	 * Toggles between three and all histories and shows the clear-all link only while all are
	 * shown. It also toggles the keyboard and rebuilds the list.
	 */
	private void changeHistoryListStatus() {
		if (mIsShowMore) {
			mIsShowMore = false;
			dismissKeyboardWithOption(false);
			mHistoryClear.setVisibility(View.GONE);
		} else {
			mIsShowMore = true;
			dismissKeyboardWithOption(false);
			mHistoryClear.setVisibility(View.VISIBLE);
		}
		
		refreshHistoryList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The home button hides the keyboard, ignoring any failure, and finishes the activity.
		case android.R.id.home:
			try {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
			}
			finish();
			break;
		default:
            result = super.onOptionsItemSelected(item);
            break;
		}
		return result;
	}

	/**
	 * Shown while a search runs; hidden from the worker thread's finally block through
	 * runOnUiThread.
	 */
	private void showLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.GONE);
	}

}
