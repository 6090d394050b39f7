package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.ui.fileview.OnChangingPagerViewListener;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayViewerUtils;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageRequest;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.IASPApplication2;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DetailsDialogFragment;
import uicommon.com.bridatix.asp.ui.ImageWorkerView;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.BundleReadingUtils;
import uicommon.com.bridatix.asp.util.Log;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

/**
 * Fragment for displaying a list of files.
 */

public class FileListFragment extends CursorBasedContentListFragment {

	public static final String INTENT_PERSONAL = "INTENT_PERSONAL";
	public static final String INTENT_PRIVATE = "INTENT_PRIVATE";

	/**
	 * Auto-scroll while drag-selecting: when the finger is within AUTO_DRAG_RANGE pixels of the
	 * list's top or bottom edge, each move event shifts the first visible row by AUTO_DRAG_SPEED
	 * pixels.
	 */
	private static final int AUTO_DRAG_SPEED = 100;
	private static final int AUTO_DRAG_RANGE = 250;

	private static final Logger logger = LoggerFactory.getLogger(FileListFragment.class);

	// this is equivalent to the list position we are associated with
	private static int mCurrentDevice = 0;
	/**
	 * Read from saved state or the arguments under "jumpto_mediaType". The value "private" makes
	 * onActivityCreated and onActivityResult start the vault loading activity and, on a failed
	 * result, finish the activity.
	 */
	protected String mJumpToMediaType = null;
	/**
	 * Static, so shared by every instance; the edit-mode row tap on the local device sets it to
	 * whether that fragment's mSelectedCount is above zero.
	 */
	public static boolean sIsLocalSelected = false;

	/**
	 * Records the page number in the static mCurrentDevice and passes it as the "empty" argument;
	 * onCreate treats a value of -1 as a placeholder page whose view is hidden.
	 */
	public static FileListFragment create(int pageNumber) {
		mCurrentDevice = pageNumber;
		FileListFragment fragment = new FileListFragment();
		Bundle args = new Bundle();
		args.putInt("empty", pageNumber);
		fragment.setArguments(args);
		return fragment;
	} // create

	/**
	 * Links a neighbouring list so the touch listener set in onStart mirrors drag-selection moves
	 * and auto-scroll onto it.
	 */
	public void setNextListFrg(FileListFragment frg) {
		mNextListFrg = frg;
	}

	/**
	 * Columns requested by the one-row adapter built when a row with media type 1 is tapped; that
	 * adapter queries the images content URI with this projection, filtered by full_uri.
	 */
	public static final String[] DEFAULT_PROJECTION = {
			"_id",
			"device_id",
			"source_media_id",
			"date_added",
			"date_modified",
			"datetaken",
			"full_uri",
			"_data",
			"mime_type",
			"media_type",
			"_display_name",
			"title",
			"burst_dup_id",
			"burst_id",
			"dup_id",
			"thumb_width",
			"thumb_height",
			"width",
			"height",
			"orientation",
			"_size",
			"is_lock",
			"parent_cloud_id",
			"is_loading"
	};

	/**
	 * Keys for the directory depth and current directory id written in onSaveInstanceState and
	 * read back in onCreate; VISIBLE_LANE_COUNT is read from the "slpf_pref_20" preferences.
	 */
	private static final String SAVE_STATE_DIR_DEPTH = "SAVE_STATE_DIR_DEPTH";
	private static final String SAVE_STATE_CURR_DIR = "SAVE_STATE_CURR_DIR";
	private static final String VISIBLE_LANE_COUNT = "VISIBLE_LANE_COUNT";
	/**
	 * Created in onCreate; many methods use it without a null check, so they expect onCreate to
	 * have run.
	 */
	protected FileAdapter mFileAdapter;
	/**
	 * Id of the directory being shown; null is passed as is to setQueryInfo, and onDataLoaded
	 * fills it from the cursor bundle's "document_id" while it is still null.
	 */
	private String mDirectoryId;
	/**
	 * Directory that was current before the last setDirectoryIdAndReload; onLoadFailed restores
	 * mDirectoryId to it so a failed load leaves the old folder current.
	 */
	private String mPreviousDirectoryId;
	/**
	 * Depth below the starting directory: raised when a folder row is opened, lowered by back or
	 * the up cell; back only navigates while it is above zero.
	 */
	private int mNumDirectoriesEntered = 0;
	private FileListFragment mNextListFrg = null;
	/**
	 * Current lane mode, set from preferences in onCreate and read by the row builders to pick
	 * cell height, text style, thumbnail size and margins.
	 */
	private VIEW_SIZE_TYPE mIsFull = VIEW_SIZE_TYPE.LANE_2;
	public static enum VIEW_SIZE_TYPE {
		LANE_3,
		LANE_2,
		LANE_1
	};

	/**
	 * When true, the list touch listener forwards pointer positions to mChangingViewListener and,
	 * on finger up, asks it to send the dragged files; cleared on up, cancel or leaving edit mode.
	 */
	private boolean mIsDragDropMode = false;
	/**
	 * True for a placeholder page (argument "empty" of -1): its view is gone and the path bar and
	 * the connection error dialog are skipped.
	 */
	private boolean mIsDummy = false;
	private LinearLayout mHeaderLayout = null;
	private LinearLayout mFilePathLayout = null;
	/**
	 * Displayed path built by appending "/" plus each opened folder's name and trimmed at the last
	 * slash on going up; devices other than the local one show it in the path bar in place of the
	 * cursor's path.
	 */
	private String mFullPath = "";
	private SingleMediaTypeContentAdapter mSelectedSingleMediaTypeContentAdapter;
	/**
	 * Set by a long press outside edit mode to start drag-selection; while true, move events
	 * select each row passed over and finger up or cancel ends it.
	 */
	private boolean mDragFileMode = false;
	/**
	 * Selection count of the adapter when drag-selection began, used to log how many rows the drag
	 * added.
	 */
	private int mSelectedCountWhenDragStarted;
	/**
	 * Cursor row last selected and first selected during drag-selection, both -1 when none;
	 * postIndex of -1 tells getSelectListitemPosition that the next row hit is the first.
	 */
	int postIndex = -1;
	int startIndex = -1;
	/**
	 * Net number of checkbox toggles made through edit-mode row taps in this fragment; it drives
	 * sIsLocalSelected.
	 */
	private int mSelectedCount = 0;
	protected ContentObserver mContentObserver = null;

	/**
	 * Sort choices; prepareContentAdapter maps each to an ORDER BY string, and the constant's name
	 * is stored on the device through setFileSortOrder.
	 */
	enum SortType {
		SORT_DATE_MODIFIED,
		SORT_FILE_TYPE,
		SORT_FILE_NAME,
		SORT_FILE_SIZE
	} // enum SortType

	/**
	 * Index-to-sort table shared by the sort dialog (setSortByChoiceList, onSortByChoiceMade) and
	 * setSort, so its order has to line up with the entries of R.array.file_sortby_options.
	 */
	private static final SortType[] ASP_SORT_MAP = {
			SortType.SORT_DATE_MODIFIED,
			SortType.SORT_FILE_TYPE,
			SortType.SORT_FILE_NAME,
			SortType.SORT_FILE_SIZE
	};
	/**
	 * Receives drag-and-drop positions; set through setOnChangingViewListener and dereferenced by
	 * the touch listener whenever mIsDragDropMode is on.
	 */
	OnChangingPagerViewListener mChangingViewListener;

	/**
	 * Half alpha is used for the up cell when it can't go up, for folder rows in edit mode and for
	 * the path separators.
	 */
	private static final float DISABLED_ITEM_ALPHA = 0.5f;
	private static final float ENABLED_ITEM_ALPHA = 1f;

	/**
	 * Callback for target selection mode: after each load the host activity receives the folder's
	 * path on the local device, or its document id on other devices.
	 */
	public interface OnTargetSelectedListener {
		void onTargetSelected(String targetPath);
	}

	/**
	 * Taken from the "TARGET_SELECTION_MODE" argument; when set, only folders are listed, file
	 * rows don't react to taps and the header is left as laid out.
	 */
	boolean mTargetSelectionMode = false;
	OnTargetSelectedListener mTargetSelectedListener;

	@Override
	protected ContentListAdapter getContentListAdapter() {
		return mFileAdapter;
	}

	@Override
	protected int getMediaType() {
		return 0;
	}

	/**
	 * This list offers neither lock nor unlock of items.
	 */
	@Override
	protected boolean isPossibleToLock() {
		return false;
	}

	@Override
	protected boolean isPossibleToUnlock() {
		return false;
	}

	/**
	 * Leaving edit mode also drops a pending drag-and-drop so a later touch isn't forwarded to
	 * mChangingViewListener.
	 */
	@Override
	public void exitEditMode() {
		super.exitEditMode();
		if (mIsDragDropMode) {
			mIsDragDropMode = false;
		}
	}

	@Override
	public void enterEditMode() {
		super.enterEditMode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Computed first because onActivityCreated and onActivityResult use it to decide whether
		// the vault loading activity is started.
		isSPC = (getDevice() != null && getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC);

		SharedPreferences pref = getActivity().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		// The lane count defaults to 3; the value 3 gives LANE_3, 1 gives LANE_1 and any other
		// value, such as 2 or 0, gives LANE_2.
		int lane_count = pref.getInt(VISIBLE_LANE_COUNT, 3);
		Log.d("shlee", "OnCreate >>>> set is full: " + lane_count);
		if (lane_count == 3) {
			setIsFull(VIEW_SIZE_TYPE.LANE_3);
		} else if (lane_count == 1) {
			setIsFull(VIEW_SIZE_TYPE.LANE_1);
		} else {
			setIsFull(VIEW_SIZE_TYPE.LANE_2);
		}
		Bundle args = getArguments();
		if (args != null) {
			// A page number of -1 from create marks a placeholder page.
			if (args.getInt("empty") == -1) {
				mIsDummy = true;
				Log.e("shlee", "make dummy fragment");
			}

			mTargetSelectionMode = args.getBoolean("TARGET_SELECTION_MODE", false);
			if (mTargetSelectionMode) {
				// The cast throws ClassCastException if the hosting activity doesn't implement
				// OnTargetSelectedListener.
				mTargetSelectedListener = (OnTargetSelectedListener) getActivity();
			}
		}

		// restore any state first
		if (savedInstanceState != null) {
			// Depth and directory come only from saved state; a fresh fragment starts at depth 0
			// with a null directory, so its first query carries no directory id.
			mNumDirectoriesEntered = savedInstanceState.getInt(SAVE_STATE_DIR_DEPTH, 0);
			mDirectoryId = savedInstanceState.getString(SAVE_STATE_CURR_DIR, null);
		}

		// Read under the same key onSaveInstanceState writes, so the jump request survives
		// recreation.
		mJumpToMediaType = BundleReadingUtils.getString("jumpto_mediaType", savedInstanceState, getArguments());

		mFileAdapter = new FileAdapter(this);
		// The sort stored for the device is applied before any load so the first query already
		// uses it.
		mFileAdapter.setSortOption(getSortTypeForCurrentDevice());
	} // onCreate

	private FileBrowserContentAdapter getFileContentAdapter() {
		return (FileBrowserContentAdapter) getContentAdapter();
	}

	@Override
	protected ContentAdapter<?> instantiateDefaultContentAdapter() {
		FileBrowserContentAdapter contentAdapter = new FileBrowserContentAdapter();
		return contentAdapter;
	} // instantiateDefaultContentAdapter

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.file_list, container, false);
		// A placeholder page keeps its inflated view but hides it and skips all header setup.
		if (mIsDummy) {
			result.setVisibility(View.GONE);
		} else {
			mHeaderLayout = ((LinearLayout) result.findViewById(R.id.file_list_header));
			// Outside target selection the header is hidden at once, but its icon and label are
			// still filled so showHeader can reveal a ready header.
			if (mTargetSelectionMode == false) {
				mHeaderLayout.setVisibility(View.GONE);
				ImageView headerIcon = (ImageView) result.findViewById(R.id.header_icon);
				TextView headerName = (TextView) result.findViewById(R.id.header_text);
				if (getDevice().isLocalDevice()) {
					headerIcon.setImageResource(R.drawable.multi_icon_active_device);
					headerName.setTextColor(getResources().getColor(R.color.device_color));
					headerName.setText(R.string.device);
				} else if (getDevice().isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
					// Only the three web-storage type strings compared here change the header; any
					// other type keeps the layout's defaults.
					String storageType = getDevice().getWebStorageType();
					if (storageType.equals("dropbox")) {
						headerIcon.setImageResource(R.drawable.multi_icon_active_dropbox);
						headerName.setTextColor(getResources().getColor(R.color.dropbox_color));
						headerName.setText(R.string.dropbox);
					} else if (storageType.equals("googledrive")) {
						headerIcon.setImageResource(R.drawable.multi_icon_active_gdrive);
						headerName.setTextColor(getResources().getColor(R.color.google_drive_color));
						headerName.setText(R.string.googledrive);
					} else if (storageType.equals("onedrive")) {
						headerIcon.setImageResource(R.drawable.multi_icon_active_cloud);
						headerName.setTextColor(getResources().getColor(R.color.one_drive_color));
						headerName.setText(R.string.onedrive);
					}
				}
			}
		}
		return result;
	}

	public void setDragMode(boolean flag) {
		mIsDragDropMode = flag;
	}

	public boolean getDragFileMode() {
		return mDragFileMode;
	}

	/**
	 * Hit-tests the visible rows at a fixed x of 100 pixels and the given y in list coordinates,
	 * returning the first child whose hit rectangle holds that point, or null. Any exception
	 * during the scan is printed and the result stays null.
	 */
	public View getListitemPosition(float y) {
		ListView listView = getListView();
		View view = null;
		int firstListItemPosition = listView.getFirstVisiblePosition();
		int i = firstListItemPosition + listView.getChildCount() - 1;
		Rect rect = new Rect();
		try {
			for (int childIndex = 0; childIndex < listView.getChildCount(); childIndex++) {

				View child = listView.getChildAt(childIndex);
				child.getHitRect(rect);

				if (rect.contains(100, (int) y)) {
					view = child;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (view != null) {
			String str = ((TextView) view.findViewById(R.id.name)).getText().toString();
			Log.d("shlee_d", "select :  " + str);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Options menu participation is turned on here, once the activity exists.
		setHasOptionsMenu(true);

		boolean lockSetting = false;
		if (getActivity() != null) {
			getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		}

		// Start the HomeSync private vault login if needed.
		if (!lockSetting && (isSPC && "private".equals(mJumpToMediaType))) {
			startHomesyncVaultLoadingActivity();
		}
	} // onActivityCreated

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			logAnalyticsDataForFilesTab(AnalyticsLogger.AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Drag and long-press handlers are installed only where multi-selection is supported and
		// not in target selection mode.
		if (UiUtils.isMultiSelectionSupported()) {
			ListView list = getListView();
			if (list != null && mTargetSelectionMode == false) {
				setDefaultMultiSelectedListener(list, getContentAdapter().getCount());

				// Two modes share this listener: drag-selection (mDragFileMode) consumes move
				// events, while drag-and-drop (mIsDragDropMode) only observes events and returns
				// false so the list still gets them.
				list.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mDragFileMode) {
							if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

								// Rows added by the drag, counting the row that started it:
								// starting at 1 selected and ending at 5 gives 5 - 1 + 1 = 5. The
								// value is only logged.
								int selectedCount = mFileAdapter.getNumItemsSelected() - mSelectedCountWhenDragStarted + 1;

								Log.d("multiselection", "finish.. selected count : " + selectedCount);

								mDragFileMode = false;
								Log.d("shlee_d", "DragMode >>> Cancel :: mDragFileMode=" + mDragFileMode);
								Log.d("shlee_d", "DragMode >>> Cancel :: action =" + event.getAction());
								// Resetting both indices makes the next drag start fresh in
								// getSelectListitemPosition.
								postIndex = -1;
								startIndex = -1;

							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								Log.d("shlee_d", "DragMode >>> Move ");
								// Selects the row under the finger first, then auto-scrolls when
								// near an edge.
								getSelectListitemPosition(event.getY());

								// Near the bottom edge, keeping the first visible row but moving
								// its top up by AUTO_DRAG_SPEED scrolls the content 100 pixels;
								// for a 1200-pixel list this begins once y passes 950.
								if (event.getY() > getListView().getHeight() - AUTO_DRAG_RANGE) {
									getListView().setSelectionFromTop(getListView().getFirstVisiblePosition(),
											getListView().getChildAt(0).getTop() - AUTO_DRAG_SPEED);
									if (mNextListFrg != null) {
										mNextListFrg.getListView().setSelectionFromTop(mNextListFrg.getListView().getFirstVisiblePosition(),
												mNextListFrg.getListView().getChildAt(0).getTop() - AUTO_DRAG_SPEED);
									}
								}
								// Near the top edge the same shift goes the other way and reveals
								// earlier rows.
								if (event.getY() < AUTO_DRAG_RANGE) {
									getListView().setSelectionFromTop(getListView().getFirstVisiblePosition(),
											getListView().getChildAt(0).getTop() + AUTO_DRAG_SPEED);
									if (mNextListFrg != null) {
										mNextListFrg.getListView().setSelectionFromTop(mNextListFrg.getListView().getFirstVisiblePosition(),
												mNextListFrg.getListView().getChildAt(0).getTop() + AUTO_DRAG_SPEED);
									}
								}
								// The neighbouring list is hit-tested at the same y, so one
								// gesture extends the selection in both lists.
								if (mNextListFrg != null) {
									mNextListFrg.getSelectListitemPosition(event.getY());
								}
								// Consuming the move keeps the list from scrolling under the
								// finger while rows are being selected.
								return true;
							}
						}

						if (mIsDragDropMode) {
							// Finger up ends the mode and asks the listener to send the dragged
							// files; cancel only ends it. The final position below is still
							// reported in both cases.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								mIsDragDropMode = false;
								mChangingViewListener.setDragMode(mIsDragDropMode);
								mChangingViewListener.sendTofile();
								Log.d("shlee_d", "Doing DragMode");
							} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
								Log.d("shlee_d", "Cancel DragMode");
								mIsDragDropMode = false;
								mChangingViewListener.setDragMode(mIsDragDropMode);
							}
							Rect ret = new Rect();
							getListView().getGlobalVisibleRect(ret);
							Log.d("shlee_d", "left:" + ret.left);
							// The x is shifted by the list's left edge from getGlobalVisibleRect
							// so the listener gets a global x; y is passed in list coordinates.
							mChangingViewListener.dragFile(event.getX() + ret.left, event.getY());
						}
						return false;
					}
				});
				// Long-pressing a file row, not a folder, checks it, makes it the drag start row
				// and vibrates for 20 ms. Returning false leaves the press unconsumed, so the
				// row's own long-press listener set in getView still runs.
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

						position--; // the header is the first row
						ViewHolder holder = (ViewHolder) view.getTag();
						if (holder.isDirectory == false) {
							Log.d("shlee_d", "Selected Count ::" + mFileAdapter.getNumItemsSelected() + "   check_all: " + mFileAdapter.isAllSelected());
							CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);

							cb.setChecked(true);
							getContentAdapter().setRowMultiSelected(position, true);

							postIndex = startIndex = position;
							Log.d("shlee_d", "Selected " + position + ": " + ((TextView) view.findViewById(R.id.name)).getText());
							if (getActivity() != null) {
								Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(20);
							}

						}
						return false;
					}
				});
			} else {
				logger.error("getListView() returns null. failed to set multi selected listener");
			}
		} // if
	} // onStart

	/**
	 * The directory is kept on the IDevice object itself, so it lasts as long as that device
	 * object does.
	 */
	protected String getPersistedDirectoryForDevice(IDevice device) {
		return device.getFileDirectory();
	}

	protected void setPersistedDirectoryForDevice(IDevice device, String persistedDirectory) {
		device.setFileDirectory(persistedDirectory);
	}

	/**
	 * Reads the sort name stored on the device; an empty value or a name that isn't a SortType
	 * constant (valueOf throws) falls back to SORT_DATE_MODIFIED. A stored "SORT_FILE_SIZE"
	 * restores the size sort.
	 */
	private SortType getSortTypeForCurrentDevice() {
		SortType result = SortType.SORT_DATE_MODIFIED;
		if (getDevice() != null) {
			String sortStr = getDevice().getFileSortOrder();
			if (StringUtils.isNotEmpty(sortStr)) {
				try {
					result = SortType.valueOf(sortStr);
				} catch (Exception e) {

				}
			}
		}
		return result;
	}

	/**
	 * Writes only when the name differs, so an unchanged sort isn't stored again on each pause.
	 */
	private void setSortTypeForCurrentDevice(SortType sortType) {
		if (getDevice() != null) {
			String currSort = getDevice().getFileSortOrder();
			String newSort = sortType.toString();
			if (!newSort.equals(currSort)) {
				getDevice().setFileSortOrder(newSort);
			}
		}
	}

	/**
	 * One drag-selection step: hit-tests like getListitemPosition, turns the hit child into a
	 * cursor row and checks it. The first row hit (postIndex -1) also becomes startIndex, the same
	 * row again does nothing, and any new row is added. This method only adds rows, and each
	 * addition refreshes the selection summary; casting the activity to ContentsActivity needs
	 * that host, and any exception is caught and printed.
	 */
	private View getSelectListitemPosition(float y) {
		ListView listView = getListView();
		View view = null;
		int firstListItemPosition = listView.getFirstVisiblePosition();
		int i = firstListItemPosition + listView.getChildCount() - 1;
		Rect rect = new Rect();
		try {
			int childIndex = 0;
			for (childIndex = 0; childIndex < listView.getChildCount(); childIndex++) {

				View child = listView.getChildAt(childIndex);
				child.getHitRect(rect);

				if (rect.contains(100, (int) y)) {
					view = child;
					break;
				}
			}
			// Child index to cursor row: list position is first visible plus child index, minus
			// one for the up cell, so first visible 5 and child 2 give row 6. When nothing was
			// hit, view stays null and this value goes unused.
			childIndex += (firstListItemPosition - 1);

			if (view != null) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);

				if (postIndex != childIndex) Log.d("shlee_d", "Select idx: " + childIndex + "  post: " + postIndex + "  start: " + startIndex);
				if (postIndex == -1) {
					cb.setChecked(true);
					getContentAdapter().setRowMultiSelected(childIndex, true);
					// Count and size come from the adapter of the activity's selected tab, which
					// updateSelection then shows with this adapter's all-selected state.
					int all_count = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getNumItemsSelected();
					long all_size = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getSizeItemsSelected();
					postIndex = childIndex;
					startIndex = childIndex;
					Log.d("shlee_d", "Selected: " + childIndex);

					updateSelection(all_count, all_size, mFileAdapter.isAllSelected());

				} else if (postIndex == childIndex) {
					postIndex = childIndex;
				} else {

					cb.setChecked(true);
					getContentAdapter().setRowMultiSelected(childIndex, true);
					int all_count = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getNumItemsSelected();
					long all_size = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getSizeItemsSelected();
					postIndex = childIndex;
					Log.d("shlee_d", "Selected: " + childIndex);

					updateSelection(all_count, all_size, mFileAdapter.isAllSelected());

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 is also the code used by startHomesyncVaultLoadingActivity and by the
		// change-password menu item.
		final int REQUEST_CODE_CHANGE_PASSWORD = 3;

		switch (requestCode) {
		case REQUEST_CODE_CHANGE_PASSWORD:
			// On success the jump request is cleared so it can't start the vault loading activity
			// again, then row 2 is selected and, if that row is a folder, opened.
			if (resultCode == Activity.RESULT_OK) {
				mJumpToMediaType = null;
				getContentAdapter().moveToPosition(2);
				getContentAdapter().setSingleSelectedRow(2);
				FileBrowserContentAdapter contentAdapter = getFileContentAdapter();

				int pos = contentAdapter.getSingleSelectedRow();
				if (pos >= 0 && contentAdapter.moveToPosition(2)) {
					if ("vnd.android.document/directory".equals(CursorUtils.getString(contentAdapter, "mime_type"))) {
						setDirectoryIdAndReload(CursorUtils.getString(contentAdapter, "document_id"));
					}
				}
			} else if ("private".equals(mJumpToMediaType)) {
				getDevice().setHomeSyncVaultLogined(false);
				getActivity().finish();
			} else if (resultCode != 99) {
				getDevice().setHomeSyncVaultLogined(false);
				setDirectoryIdAndReload(null);
			}
			break;

		// Code 4 is the one promptOpenFile uses for the viewer and code 100 is handled alike: on
		// success the vault loading activity is started again for a private jump on an SPC device.
		case 4:
		case 100:
			if (resultCode == Activity.RESULT_OK) {
				if (isSPC && "private".equals(mJumpToMediaType)) {
					startHomesyncVaultLoadingActivity();
				}
			}

			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	} // onActivityResult

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves depth, directory and jump type so onCreate can bring back the same folder after
		// recreation.
		outState.putInt(SAVE_STATE_DIR_DEPTH, mNumDirectoriesEntered);
		outState.putString(SAVE_STATE_CURR_DIR, mDirectoryId);
		outState.putString("jumpto_mediaType", mJumpToMediaType);
	} // onSaveInstanceState

	@Override
	public void onPause() {
		super.onPause();
		if (mFileAdapter != null) {
			// Persists the adapter's sort on the device at each pause so
			// getSortTypeForCurrentDevice restores it next time.
			setSortTypeForCurrentDevice(mFileAdapter.getSortOption());
		}
	} // onPause

	/**
	 * Reads a value such as "path", "parent_id", "document_id" or "_display_name" of the directory
	 * shown from the cursor's bundle; returns "" when there is no adapter.
	 */
	public String getCursorBundleInfo(String strField) {
		String content = "";
		FileBrowserContentAdapter fileAdapter = (FileBrowserContentAdapter) getContentAdapter();
		if (fileAdapter != null) {
			content = fileAdapter.getCursorBundleInfo(strField);
		}
		Log.i("FLF", "getCursorBundleInfo strField=" + strField + ",content=" + content);
		return content;
	}

	@Override
	public boolean onBackPressed() {
		boolean result = true;
		if (isEditing()) {
			getActivity();
		}

		// The base class gets the first chance at back; only when it declines does back climb one
		// directory, and at depth 0 the result is false so the activity handles back.
		if (!super.onBackPressed()) {
			if (mNumDirectoriesEntered > 0) {
				getActivity().invalidateOptionsMenu();
				mNumDirectoriesEntered--;
				// Drops the last segment of the shown path: "/Music/Live" becomes "/Music".
				int lastSlash = mFullPath.lastIndexOf('/');
				if (lastSlash >= 0) {
					mFullPath = mFullPath.substring(0, lastSlash);
				}
				// The parent id comes from the loaded cursor's bundle; an empty parent means no
				// reload takes place.
				String parent = getCursorBundleInfo("parent_id");
				if (StringUtils.isNotEmpty(parent)) {
					setDirectoryIdAndReload(parent);
				}
			} else {
				result = false;
			}
		}
		return result;
	} // onBackPressed

	public void setOnChangingViewListener(OnChangingPagerViewListener onChangingPagerViewListener) {
		mChangingViewListener = onChangingPagerViewListener;
	}

	/**
	 * True when the adapter's flag marks the current folder as secure; it hides sharing and
	 * changes folder and file icons.
	 */
	private boolean isSecured() {
		return mFileAdapter.isSecure();
	}

	@Override
	protected MenuState isMenuVisible(int menuId, boolean editModeOn, int totalItems, int selectedItems, boolean containsLocalDevice) {
		// No adapter, or edit mode, makes every item GONE here, including ones the base class
		// would show; otherwise the ids listed are decided here and the rest go to the base class.
		MenuState visible = MenuState.VISIBLE;
		if (mFileAdapter == null) {
			visible = MenuState.GONE;
		} else if (editModeOn) {
			visible = MenuState.GONE;
		}
		else {
			switch (menuId) {
			case R.id.ab_item_search_id:
			case R.id.option_refresh:
			case R.id.option_file_transfer_manager:
			case R.id.option_settings:
				visible = !editModeOn ? MenuState.VISIBLE : MenuState.GONE;
				break;
			case R.id.ab_item_editmode_id:
				// Edit mode is offered only when at least one file follows the folders and no load
				// is running; otherwise the item shows disabled.
				visible = mFileAdapter.getFileCount() > 0 && !getContentAdapter().isLoading()
						? MenuState.VISIBLE
						: MenuState.DISABLED;
				break;
			case R.id.actionbutton_play:
				visible = MenuState.GONE;
				break;
			case R.id.actionbutton_share:
				// Share is hidden in a secured folder or when isBluRay is set, and otherwise shown
				// only with a selection.
				visible = isSecured() || isBluRay ? MenuState.GONE : (selectedItems > 0
						? MenuState.VISIBLE
						: MenuState.GONE);
				break;
			case R.id.actionbutton_sendto:
				// Send-to needs exactly one selected item and a local device among the candidates.
				visible = containsLocalDevice && selectedItems == 1 ? MenuState.VISIBLE : MenuState.GONE;
				break;

			case R.id.actionbutton_change_display:
				visible = MenuState.GONE;
				break;
			case R.id.option_sortby:
				visible = editModeOn ? MenuState.GONE : (mFileAdapter.getFileCount() > 0 ? MenuState.VISIBLE : MenuState.GONE);
				break;

			case R.id.option_change_password:
				visible = isSecured() ? MenuState.VISIBLE : MenuState.GONE;
				break;

			case R.id.option_faq:
				visible = !editModeOn ? MenuState.VISIBLE : MenuState.GONE;
				break;
			case R.id.option_beta_feedback:
				visible = IASPApplication2.IS_CLOUD_MANAGER_FOR_CBT ? MenuState.VISIBLE : MenuState.GONE;
				break;

			default:
				visible = super.isMenuVisible(menuId,
						editModeOn,
						totalItems,
						selectedItems,
						containsLocalDevice);
				break;
			}
		}
		return visible;
	}

	@Override
	protected boolean isContextMenuItemVisible(int itemId,
			IDevice contextSourceDevice,
			ContextItemType contextItemType) {

		boolean ret = true;

		// Share-via is removed from the context menu of a secured folder.
		if (itemId == R.string.option_sharevia && isSecured()) {
			ret = false;
		} else {
			ret = super.isContextMenuItemVisible(itemId,
					contextSourceDevice,
					contextItemType);
		}
		return ret;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu); // sets up common stuff
	} // onPrepareOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.debug("onOptionItemSelected: item id:{}, name:{}", item.getItemId(), item.getTitle());
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.option_refresh:
			// Refresh is ignored while a load runs; otherwise it shows the spinner through
			// showLoadingTimeout(1000), reloads and scrolls to the top.
			if (!getContentAdapter().isLoading()) {
				showLoadingTimeout(1000);
				getContentAdapter().loadData();
				handled = true;
				setScrollTop(0);
			}
			break;

		case R.id.option_change_password:
			// Opens the vault loading activity in change mode; the activity, not this fragment,
			// starts it with request code 3, the code onActivityResult handles as a password
			// change.
			int request_code_change_password = 3;
			Intent intent = new Intent(
					"com.samsung.android.sdk.slinkcloud.HomeSyncVaultLoadingActivity");
			intent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY",
					getDevice().getId());
			intent.putExtra("com.samsung.android.sdk.slinkcloud.CHANGE_OPTION_EXTRA_KEY",
					true);

			if (getActivity() != null) {
				getActivity().startActivityForResult(intent,
						request_code_change_password);
			}

			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	} // onOptionsItemSelected

	@Override
	protected String getSendToDialogFragValue() {
		return "file_lane";
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected ContextItemType getContextItemType(View view) {
		// The row's ViewHolder decides whether context actions treat the row as a folder or a
		// file.
		ViewHolder holder = (ViewHolder) view.getTag();
		return (holder.isDirectory ? ContextItemType.DIRECTORY : ContextItemType.FILE);
	}

	private boolean isDirectory(Cursor cursor) {
		// Folders are recognised only by the document MIME type "vnd.android.document/directory".
		return "vnd.android.document/directory".equals(CursorUtils.getString(cursor, "mime_type"));
	}

	@Override
	protected void onDetailsAction() {
		FileBrowserContentAdapter contentAdapter = getFileContentAdapter();
		int[] selectedRows = contentAdapter.getAllSelectedRows();
		if (selectedRows != null && selectedRows.length == 1
				&& contentAdapter.moveToPosition(selectedRows[0])) {

			boolean isDirectory = isDirectory(contentAdapter);

			DetailsDialogFragment newFrag = new DetailsDialogFragment();
			Bundle content = new Bundle();
			content.putInt("dialogType", isDirectory ? 6 : 5);
			content.putBoolean("isWebStorage", isWebStorage);

			String displayName = CursorUtils.getString(contentAdapter, "_display_name");
			Long dateModified = CursorUtils.getLong(contentAdapter, "last_modified");
			Long size = CursorUtils.getLong(contentAdapter, "_size");
			StringBuilder locationBuilder = new StringBuilder(getCursorBundleInfo("path"));
			String directoryName = getCursorBundleInfo("_display_name");

			// Whenever the bundle has a path, the location is rebuilt as "/" plus the current
			// directory name: backslashes become slashes, each slash gets spaces around it and the
			// prefix "/ secdata / Userdir /" collapses to "/". A directory named "Music" gives " /
			// Music".
			if (!TextUtils.isEmpty(locationBuilder.toString())) {
				locationBuilder.delete(0, locationBuilder.length());
				locationBuilder.append("/");
				if (directoryName != null) {
					locationBuilder.append(directoryName);
				}
				String newStr = StringUtils.removeEnd(locationBuilder.toString(), "\\");
				newStr = StringUtils.replace(newStr, "\\", "/");
				newStr = StringUtils.replace(newStr, "/", " / ");
				newStr = StringUtils.replace(newStr, "/ secdata / Userdir /", "/");

				locationBuilder.delete(0, locationBuilder.length());
				locationBuilder.append(newStr);
			}

			content.putString("file_name", displayName);
			content.putLong("file_size", size);
			content.putLong("mod_date", dateModified);
			content.putString("location", locationBuilder.toString());
			newFrag.setArguments(content);

			newFrag.show(getActivity().getFragmentManager(), "dialog");
		}
	}

	@Override
	protected void setupViewState() {
		super.setupViewState();
		setFilePathTextViewText();
	}

	/**
	 * Rebuilds the path bar: a device icon and name in the device's colour, then one text per path
	 * segment with " / " separators and the last segment in bold, then a scroll to the bar's right
	 * end after 100 ms so the deepest folder is in view.
	 */
	private void setFilePathTextViewText() {
		View main = getView();
		if (main != null && mIsDummy == false) {
			StringBuilder textBuilder = new StringBuilder();
			if (getContentAdapter() != null) {
				String str = getCursorBundleInfo("path");
				getCursorBundleInfo("_display_name");
				// The local device shows the cursor's path; other devices show mFullPath, built
				// from folder names as they are opened.
				if (!getDevice().isLocalDevice()) {
					str = mFullPath;
				}

				// Normalises the path: backslashes to slashes, one trailing and one leading slash
				// removed, "/secdata/Userdir/" collapsed and "storage/emulated/0" dropped.
				// "/storage/emulated/0/DCIM/Camera/" becomes "/DCIM/Camera".
				if (!TextUtils.isEmpty(str)) {
					textBuilder.append(str);
					str = textBuilder.toString();
					str = StringUtils.replace(str, "\\", "/");
					str = StringUtils.removeEnd(str, "/");
					str = StringUtils.removeStart(str, "/");
					str = StringUtils.replace(str, "/secdata/Userdir/", "/");
					str = StringUtils.replace(str, "storage/emulated/0", "");

					textBuilder.delete(0, textBuilder.length());
					textBuilder.append(str);
				} else {
					textBuilder.delete(0, textBuilder.length());
					textBuilder.append(mFullPath);
				}
			}

			String str = textBuilder.toString();
			// Splitting "/DCIM/Camera" yields "", "DCIM" and "Camera"; the empty segment gets no
			// separator but still adds an empty text view.
			String[] strs = str.split("/");

			mFilePathLayout = ((LinearLayout) main.findViewById(R.id.file_path_layout));
			if (mFilePathLayout != null) {
				mFilePathLayout.setVisibility(View.VISIBLE);
				mFilePathLayout.removeAllViews();
				String path = "";

				// cloud icon
				ImageView cloudIcon = new ImageView(getActivity());
				// Name and separator colour follow the device type; a device matched by none of
				// the branches below stays black.
				int iconColor = Color.BLACK;
				if (getDevice().isLocalDevice()) {
					cloudIcon.setImageResource(R.drawable.section_icon_device);
					iconColor = getResources().getColor(R.color.device_color);
				} else if (getDevice().isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
					if (getDevice().getWebStorageType().equals("dropbox")) {
						cloudIcon.setImageResource(R.drawable.section_icon_dropbox);
						iconColor = getResources().getColor(R.color.dropbox_color);
					} else if (getDevice().getWebStorageType().equals("googledrive")) {
						cloudIcon.setImageResource(R.drawable.section_icon_gdrive);
						iconColor = getResources().getColor(R.color.google_drive_color);
					} else if (getDevice().getWebStorageType().equals("onedrive")) {
						cloudIcon.setImageResource(R.drawable.section_icon_onedrive);
						iconColor = getResources().getColor(R.color.one_drive_color);
					}
				}
				int fileListPathIconWidth = (int) getResources().getDimension(R.dimen.file_list_path_icon_width);
				int fileListPathIconHeight = (int) getResources().getDimension(R.dimen.file_list_path_icon_height);
				int fileListPathIconPadding = (int) getResources().getDimension(R.dimen.file_list_path_icon_padding);
				cloudIcon.setLayoutParams(new ViewGroup.LayoutParams(fileListPathIconWidth, fileListPathIconHeight));
				cloudIcon.setPadding(0, 0, fileListPathIconPadding, 0);
				mFilePathLayout.addView(cloudIcon);

				// Device name
				TextView filePathDeviceName = new TextView(getActivity());
				filePathDeviceName.setText(getDevice().getDisplayName());
				filePathDeviceName.setTextAppearance(getActivity(), R.style.file_path_text_style);
				filePathDeviceName.setTextColor(iconColor);
				mFilePathLayout.addView(filePathDeviceName);

				// The loop index also decides boldness: only the last entry of strs, "Camera" in
				// the example, is bold.
				for (int i = 0; i < strs.length; i++) {
					if (!strs[i].equals("")) {
						TextView splitSlash = new TextView(getActivity());
						splitSlash.setPadding(3, 0, 4, 0);
						splitSlash.setText(" / ");
						splitSlash.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
						splitSlash.setTextColor(iconColor);
						splitSlash.setAlpha(DISABLED_ITEM_ALPHA);
						mFilePathLayout.addView(splitSlash);
					}
					path = strs[i];
					TextView filePathTextView = new TextView(getActivity());
					filePathTextView.setText(path);
					filePathTextView.setTextAppearance(getActivity(), R.style.file_path_text_style);
					filePathTextView.setTextColor(iconColor);
					if (i == (strs.length - 1)) {
						filePathTextView.setTypeface(null, Typeface.BOLD);
					}
					mFilePathLayout.addView(filePathTextView);
				}

				final HorizontalScrollView path_scroll = (HorizontalScrollView) main.findViewById(R.id.file_path_scroll);
				// Delayed so the bar has been measured; scrolling by the child's measured width
				// reaches the right end.
				path_scroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						path_scroll.scrollTo(path_scroll.getChildAt(0).getMeasuredWidth(), 0);
					}
				}, 100L);

			}
		} else {
			logger.debug("Null view!");
		}
	}

	@Override
	protected void setEmptyListView() {
		View main = getView();
		if (main != null && getActivity() != null) {
			ImageView emptyListIcon = (ImageView) getView().findViewById(R.id.empty_list_icon);
			TextView emptyList = (TextView) getView().findViewById(R.id.empty_list);
			TextView emptyList2 = (TextView) getView().findViewById(R.id.empty_list_text2);
			ScrollView emptyScrollView = (ScrollView) getView().findViewById(R.id.emptyScrollView1);

			boolean isEmptyListOnTargetSelectionMode = false;
			// mFileAdapter.getCount includes the up cell: 3 files and no folders give 3 + 1 - 3 =
			// 1 in target mode, so the folder counts as empty.
			if (mTargetSelectionMode && mFileAdapter.getCount() == 1) {
				isEmptyListOnTargetSelectionMode = true;
			}

			if (getContentAdapter() == null || getContentAdapter().getCount() == 0
					|| isEmptyListOnTargetSelectionMode) {
				if (emptyScrollView != null) {
					emptyScrollView.setVisibility(View.VISIBLE);
				}
				emptyList.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				emptyList.setText(R.string.no_items);

				if (emptyListIcon.getVisibility() != View.VISIBLE) {
					animateEmptyView(emptyList, emptyList2);
				}
				emptyList.setVisibility(View.VISIBLE);
				emptyList2.setVisibility(View.VISIBLE);

				if (emptyScrollView != null) {
					emptyScrollView.setBackgroundColor(getResources().getColor(R.color.file_list_item_bg));
				}
			} else {
				clearAnimiationEmptyView(emptyList, emptyList2);
				emptyList.setVisibility(View.GONE);
				emptyList2.setVisibility(View.GONE);
				if (emptyScrollView != null) {
					emptyScrollView.setVisibility(View.GONE);
				}
			}
		} else {
			logger.debug("Null view!");
		}
	}

	/**
	 * Opens a file row in the library's viewer: selects the row, builds a media set from it and
	 * starts the viewer through the activity with request code 4, then logs the play.
	 * consecutivelyTouchcheck is set before opening, so while it stays true further taps open
	 * nothing; any exception is logged and swallowed.
	 */
	private void promptOpenFile(int pos) {
		try {
			if (getContentAdapter().moveToPosition(pos)) {
				if (true != consecutivelyTouchcheck) { // prevent continuous
														// touch
					consecutivelyTouchcheck = true;

					getContentAdapter().setSingleSelectedRow(pos);
					Intent intent = CloudGatewayViewerUtils.getInstance(getActivity())
							.createStartFileViewerIntent(getContentAdapter().createMediaSet());

					intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);

					FileAdapter fileAdapter = (FileAdapter) getContentListAdapter();
					// A secured folder marks the viewer intent as private.
					if (fileAdapter.isSecure()) {
						intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_HOMESYNC_IS_PRIVATE", true);
					}

					if (getActivity() != null) {
						getActivity().startActivityForResult(intent, 4);
					}
					logAnalyticsDataForPlayFile(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS);
				}
			}
		} catch (Exception e) {
			Log.e("INFO", "promptOpenFile Err");
		}

	}

	@Override
	protected void setListviewHoverEnable(boolean enable) {
		// Changes hover only on the name view of rows attached to the list at this moment.
		final ListView listview = getListView();
		final int childCount = listview.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View name = listview.getChildAt(i).findViewById(R.id.name);
			if (name != null) {
				UiUtils.setHoverEnabled(name, enable);
			}
		} // for
	} // setListviewHoverEnable

	/**
	 * Only stores the lane mode; rows pick it up when they are next bound.
	 */
	public void setIsFull(VIEW_SIZE_TYPE isful) {
		Log.d("shlee", "set is full: " + isful);
		mIsFull = isful;
	}

	/**
	 * The index is used directly in ASP_SORT_MAP (0 date, 1 type, 2 name, 3 size), so callers pass
	 * 0 to 3.
	 */
	public void setSort(int id) {
		if (mFileAdapter != null) {
			SortType sortType = getSortMap()[id];
			mFileAdapter.setSortOptionAndReload(sortType);
		}
	}

	/**
	 * Hands a thumbnail request for the cursor's current row to the shared image loader, showing a
	 * placeholder meanwhile and an unsupported-file image on error. A null cursor or view, a
	 * negative media id or any failed column read returns false with nothing loaded; the dimension
	 * is used for both width and height of the request.
	 */
	public static boolean loadThumbNailFromFileCursor(Context context, Cursor cursor, ImageWorkerView imgView,
			int nDimension, int media_id) {
		if (cursor == null || imgView == null) {
			return false;
		}
		try {
			// A media_id of 0 or less counts as none and the "asp_media_id" column is read
			// instead; a missing "device_id" column throws inside the try and returns false.
			int nMediaId = media_id > 0 ? media_id : cursor.getInt(cursor.getColumnIndex("asp_media_id"));
			if (nMediaId < 0) {
				return false;
			}
			int nMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
			int nOrientation = cursor.getInt(cursor.getColumnIndex("orientation"));
			int nWidth = cursor.getInt(cursor.getColumnIndex("width"));
			int nHeight = cursor.getInt(cursor.getColumnIndex("height"));
			long nAlbumId = cursor.getLong(cursor.getColumnIndex("album_id"));
			int deviceId = cursor.getInt(cursor.getColumnIndexOrThrow("device_id"));
			android.util.Log.i("INFO", "Media Info from Cursor: nMediaType=" + nMediaType + ",nOrientation=" + nOrientation
					+ ",nWidth=" + nWidth + ",nHeight=" + nHeight + ",nAlbumId=" + nAlbumId + ",deviceId=" + deviceId);
			imgView.setErrorImageResource(R.drawable.myfiles_list_unsupport);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		CloudGatewayImageRequest imageRequest = CloudGatewayImageRequest.createFromCursorByFileBrowser(cursor,
				nDimension, nDimension, 1);
		imgView.setImageResource(R.drawable.myfiles_list_theme);
		CloudGatewayImageLoaderSingleton.getInstance(context).loadImage(imageRequest, imgView, null);
		return true;
	}

	/**
	 * List adapter over the file cursor with position 0 reserved for the up cell. It holds the
	 * committed and the pending sort and the load callbacks that keep the fragment's directory
	 * state in step with the loaded data.
	 */
	class FileAdapter extends CursorBasedContentAdapter {
		private static final long MS_IN_A_DAY = 86400000L;
		/**
		 * sortOption is the sort of the data shown; loadingSortType is the sort asked for by a
		 * load in progress and is copied into sortOption when that load succeeds.
		 */
		private SortType sortOption = SortType.SORT_DATE_MODIFIED;
		private SortType loadingSortType = null;
		/**
		 * True when the cursor has rows at or after the first file position; when false, file rows
		 * get no long-press handler.
		 */
		private boolean hasSelectableFiles = false;

		/**
		 * Flag read by isSecure (value 1) and isPersonal (value 2); onDataLoaded sets it to 0 on
		 * each load.
		 */
		private int mHomeSyncFlags = 0;

		public FileAdapter(CursorBasedContentListFragment container) {
			super(container);
		}

		public SortType getSortOption() {
			return sortOption;
		}

		public void setSortOption(SortType option) {
			sortOption = option;
		}

		@Override
		protected boolean hasSelectableFiles() {
			return hasSelectableFiles;
		}

		/**
		 * Position 1 is the first real item, because position 0 is the up cell.
		 */
		@Override
		protected int getFirstItemIdex() {
			return 1;
		}

		/**
		 * Returns false and does nothing when the option is already in effect. Otherwise records
		 * it as pending, asks for a scroll to top on load, rebuilds the query and reloads unless a
		 * load is already running; the return is true even when no reload starts.
		 */
		public boolean setSortOptionAndReload(SortType option) {
			boolean changed = true;
			if (sortOption != option) {
				scrollToTopOnDataLoad();
				loadingSortType = option;
				if (prepareContentAdapter(null) && !getContentAdapter().isLoading()) {
					showLoading(1); // show the loading wheel while reloading with the new sort option
					getContentAdapter().loadData();
				}
			}
			else {
				changed = false;
			}
			return changed;
		}

		public boolean isSecure() {
			return mHomeSyncFlags == 1;
		}

		public boolean isPersonal() {
			return mHomeSyncFlags == 2;
		}

		@Override
		public void onDataLoaded(ContentAdapter<?> adapter) {
			Log.d("shlee", "FileListFragment::: onDataLoaded:: " + getDevice().getDisplayName());
			// loadingSortType stays set afterwards, so it keeps taking precedence in
			// prepareContentAdapter; after this line both hold the same value.
			if (loadingSortType != null) {
				sortOption = loadingSortType;
			}

			mHomeSyncFlags = 0;
			// With a null directory, the loaded folder's own document id becomes current, so up
			// navigation and rename later have a real id.
			if (mDirectoryId == null) {
				mDirectoryId = getCursorBundleInfo("document_id");
			}
			FileBrowserContentAdapter fileAdapter = (FileBrowserContentAdapter) adapter;
			hasSelectableFiles = fileAdapter.getFirstFilePos() < fileAdapter.getCount();

			super.onDataLoaded(adapter); // has to go after the initialization above

			setEmptyListView();

			if (UiUtils.isMultiSelectionSupported()) {
				ListView list = getListView();
				if (list != null) {
					setDefaultMultiSelectedListener(list, adapter.getCount());
				} else {
					logger.error("getListView() returns null. failed to set multi selected listener");
				}
			}
			if (mTargetSelectionMode) {
				String targetPath;
				if (getDevice().isLocalDevice()) {
					targetPath = getCursorBundleInfo("path");
				} else {
					targetPath = getCursorBundleInfo("document_id");
				}
				mTargetSelectedListener.onTargetSelected(targetPath);
			}
		}

		@Override
		public void onLoadFailed(ContentAdapter<?> adapter) {
			super.onLoadFailed(adapter); // has to go at the top

			Log.i("INFO", "filelist onLoadFailed");

			if (getDevice() != null && !getDevice().isLocalDevice() && fragment.getActivity() instanceof LifecycleTrackingActivity) {
				LifecycleTrackingActivity activity = (LifecycleTrackingActivity) fragment.getActivity();

				if (activity.getLifecycleState() >= 2 && !activity.hasSavedInstanceState()) {

					CloudGatewayFileBrowserUtils aspFileBrowser = CloudGatewayFileBrowserUtils
							.getInstance(fragment.getActivity());

					int errCode = aspFileBrowser.getErrorCode();

					if (errCode == 1) {
						ErrorDialogBuilder.showSimpleErrorDialog(fragment.getActivity().getFragmentManager(), R.string.files_folder_no_admin);

					} else if (errCode == 2) {
						ErrorDialogBuilder.showSimpleErrorDialog(fragment.getActivity().getFragmentManager(), R.string.access_upper_folders_is_not_allowed);
					} else if (getDevice().getDeviceTransportType().equals(CloudGatewayDeviceTransportType.WEB_STORAGE)) {

						if (getDevice().isSyncing()) {
							Toast.makeText(getActivity(), R.string.error_msg_syncing, Toast.LENGTH_LONG);
							Log.d("shlee",
									"Sync Err :: now Syncuing => " + getDevice().getDisplayName());
						} else if (getDevice().isWebStorageSignedIn()) {
							Toast.makeText(getActivity(), R.string.error_msg_syncing, Toast.LENGTH_LONG);
							Log.d("shlee",
									"Sync Err :: now Syncuing => " + getDevice().getDisplayName());
						}
					}

					else {
						if (getDevice().getId() != 9999 && !mIsDummy) {
							ErrorDialogBuilder.showSimpleErrorDialog(fragment.getActivity().getFragmentManager(), R.string.failed_to_connect);
						}

					}

				}
			}

			// Rolling back keeps mDirectoryId pointing at the folder whose data is still on
			// screen.
			mDirectoryId = mPreviousDirectoryId;
		} // onLoadFailed

		@Override
		public int getCount() {
			int count = getContentAdapter().getCount() + 1; // +1 for the

			// top cell
			if (mTargetSelectionMode) {
				// Only folders can be used for a target location.
				Cursor cursor = getContentAdapter();
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					if (!"vnd.android.document/directory".equals(CursorUtils.getString(cursor, "mime_type"))) {
						count--;
					}
				}
			}

			return count;
		}

		/**
		 * Rows from the first file position to the end: 10 rows with first file position 3 give 7.
		 * Used by the edit-mode and sort menu checks.
		 */
		public int getFileCount() {
			FileBrowserContentAdapter cursor = (FileBrowserContentAdapter) getContentAdapter();
			return cursor.getCount() - cursor.getFirstFilePos();
		}

		@Override
		public int getViewTypeCount() {
			return 2; // Up directory folder is the 2nd type
		}

		/**
		 * Position 0 uses the up-cell layout and every other position the item layout, so recycled
		 * views stay within their own type.
		 */
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		} // getItemViewType

		/**
		 * Builds the up cell, enabled only when the bundle has a parent id and a display name and
		 * edit mode is off. A tap lowers the depth and trims mFullPath only while depth is above
		 * zero, but reloads the parent in any case. Cell height, text style, back-button size and
		 * margins follow the lane mode.
		 */
		private View setupTopCell(View convertView, ViewGroup parent) {
			// handle the top cell as a special case
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.file_list_up_cell, null);
			}

			LinearLayout divider = (LinearLayout) convertView.findViewById(R.id.divider);
			if (divider != null) {
				if (mIsFull == VIEW_SIZE_TYPE.LANE_1) {
					divider.setPadding(0, 0, 0, 0);

				} else {
					int padding = (int) getResources().getDimension(R.dimen.file_list_divider_padding);
					divider.setPadding(padding, 0, padding, 0);
				}
			}

			ImageView backCellButton = (ImageView) convertView.findViewById(R.id.back_button);
			TextView tv = (TextView) convertView.findViewById(R.id.name);
			TextView caption = (TextView) convertView.findViewById(R.id.caption);
			RelativeLayout backCell = (RelativeLayout) convertView.findViewById(R.id.backbtn_cell);

			final String parentDir = getCursorBundleInfo("parent_id");
			// The name only has to be non-empty after this replacement for the cell to allow going
			// up.
			final String currName = StringUtils.replace(getCursorBundleInfo("_display_name"), "/storage/emulated/0/", "/");
			final boolean canGoUp = StringUtils.isNotEmpty(parentDir)
					&& StringUtils.isNotEmpty(currName)
					&& !isEditing(); // no going up while in

			// edit mode
			View.OnClickListener goUp = null;
			float itemAlpha;
			// A disabled cell gets a null listener, so taps on it do nothing.
			if (!canGoUp) {
				itemAlpha = DISABLED_ITEM_ALPHA;
			} else {
				itemAlpha = ENABLED_ITEM_ALPHA;
				goUp = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mNumDirectoriesEntered > 0) {
							mNumDirectoriesEntered--;
							int lastSlash = mFullPath.lastIndexOf('/');
							if (lastSlash >= 0) {
								mFullPath = mFullPath.substring(0, lastSlash);
							}
						}
						setDirectoryIdAndReload(parentDir);
					}
				};
			}
			tv.setAlpha(itemAlpha);
			caption.setAlpha(itemAlpha);
			backCellButton.setEnabled(canGoUp);
			backCellButton.setAlpha(itemAlpha);
			backCellButton.setOnClickListener(goUp);

			convertView.setOnClickListener(goUp);
			convertView.setEnabled(canGoUp);

			// A placeholder page also removes the empty-list view and hides the back button.
			if (mIsDummy) {
				removeEmptyListView();
				backCellButton.setVisibility(View.GONE);
			}

			// set cell size
			LinearLayout list_cell = (LinearLayout) convertView.findViewById(R.id.cell_ll);
			ViewGroup.LayoutParams layoutP = list_cell.getLayoutParams();
			// If the layout supplied no params, new ones with the normal cell height are made; the
			// lane branches below apply them.
			if (layoutP == null) {
				layoutP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) getResources().getDimension(R.dimen.file_list_cell_height));
			}

			// change Thumbnail size
			if (mIsFull == VIEW_SIZE_TYPE.LANE_1) {
				layoutP.height = (int) getResources().getDimension(R.dimen.file_list_cell_height);
				list_cell.setLayoutParams(layoutP);
				tv.setTextAppearance(getActivity().getApplicationContext(), R.style.file_list_view_text_single_lane);
				int imagesize = (int) getResources().getDimension(R.dimen.file_thumbnail_size);
				ViewGroup.LayoutParams layoutParams = backCellButton.getLayoutParams();
				layoutParams.width = imagesize;
				layoutParams.height = imagesize;
				backCellButton.setLayoutParams(layoutParams);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) backCell.getLayoutParams();
				param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				param.rightMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				backCell.setLayoutParams(param);

			} else if (mIsFull == VIEW_SIZE_TYPE.LANE_2) {
				layoutP.height = (int) getResources().getDimension(R.dimen.file_list_cell_height);
				list_cell.setLayoutParams(layoutP);
				tv.setTextAppearance(getActivity().getApplicationContext(), R.style.file_list_view_text_multi_lane);
				int imagesize = (int) getResources().getDimension(R.dimen.file_thumbnail_size_dual_view);
				ViewGroup.LayoutParams layoutParams = backCellButton.getLayoutParams();
				layoutParams.width = imagesize;
				layoutParams.height = imagesize;
				backCellButton.setLayoutParams(layoutParams);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) backCell.getLayoutParams();
				param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				param.rightMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				backCell.setLayoutParams(param);
			} else if (mIsFull == VIEW_SIZE_TYPE.LANE_3) {
				layoutP.height = (int) getResources().getDimension(R.dimen.file_list_cell_three_height);
				list_cell.setLayoutParams(layoutP);
				tv.setTextAppearance(getActivity().getApplicationContext(), R.style.file_list_view_text_three_lane);
				int imagesize = (int) getResources().getDimension(R.dimen.file_thumbnail_size_three_view);
				ViewGroup.LayoutParams layoutParams = backCellButton.getLayoutParams();
				layoutParams.width = imagesize;
				layoutParams.height = imagesize;
				backCellButton.setLayoutParams(layoutParams);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) backCell.getLayoutParams();
				param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_three_marginLeft);
				param.rightMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_three_marginRight);
				backCell.setLayoutParams(param);
			}
			return convertView;
		} // setupTopCell

		@Override
		public View getView(int viewPos, View convertView, ViewGroup parent) {
			View result = null;
			if (viewPos == 0) {
				result = setupTopCell(convertView, parent);
			} else {
				Cursor cursor = getContentAdapter();
				final int position = viewPos - 1;
				cursor.moveToPosition(position);
				if (mTargetSelectionMode
						&& !"vnd.android.document/directory".equals(CursorUtils.getString(cursor, "mime_type"))) {
					// Do not show files when in folder selection mode.
				} else {
					final ViewHolder holder;
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = getLayoutInflater().inflate(R.layout.file_list_item, null);
						holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
						holder.imageBox = (RelativeLayout) convertView.findViewById(R.id.imageBox);
						holder.imageview = (ImageWorkerView) convertView.findViewById(R.id.picture);
						holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);

						holder.name = (TextView) convertView.findViewById(R.id.name);
						holder.subname = (LinearLayout) convertView.findViewById(R.id.subname_layout);
						holder.subname1 = (TextView) convertView.findViewById(R.id.subname1);
						holder.subname2 = (TextView) convertView.findViewById(R.id.subname2);
						holder.endLine = (LinearLayout) convertView.findViewById(R.id.end_line);
						holder.cellRootView = convertView;
						holder.listFocus = (ImageView) convertView.findViewById(R.id.list_focus);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					try {
						// Holder fields are refreshed on every bind because a recycled view may
						// have shown another row.
						holder.isDirectory = "vnd.android.document/directory".equals(CursorUtils.getString(cursor, "mime_type"));
						holder.fileId = CursorUtils.getString(cursor, "document_id");
						holder.full_uri = CursorUtils.getString(cursor, "full_uri");
						holder.mimeType = CursorUtils.getString(cursor, "mime_type");
					} catch (Exception e) {
						Log.d("shlee", "File Pos Exception");
						getContentAdapter().loadData();
						return null;
					}
					// In edit mode a tap on a file row toggles its checkbox and selection, and
					// folder rows ignore the tap. On tablets a pressed view hands the tap to the
					// checkbox's own click so its listener updates the selection.
					if (isEditing()) {
						convertView.setClickable(true);
						final CheckBox editModeCheckbox = holder.checkbox;
						final ViewHolder holder1 = holder;
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								if (editModeCheckbox != null && !holder1.isDirectory) {
									if (isTablet && view.isPressed()) {
										editModeCheckbox.performClick();
									} else {

										// Flips the box, adjusts mSelectedCount and, on the local
										// device, sets sIsLocalSelected to whether it stays above
										// zero, then marks the cursor row and refreshes the
										// selection summary.
										boolean checked = !editModeCheckbox.isChecked();
										editModeCheckbox.setChecked(checked);
										Log.d("shlee_d", "Select idx:::::: " + position);
										if (checked) mSelectedCount++;
										else mSelectedCount--;
										IDevice dev = getDevice();
										if (dev != null && dev.isLocalDevice()) {
											if (mSelectedCount > 0) sIsLocalSelected = true;
											else sIsLocalSelected = false;
										}
										getContentAdapter().setRowMultiSelected(position, checked);

										int all_count = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getNumItemsSelected();
										long all_size = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getSizeItemsSelected();

										updateSelection(all_count, all_size, mFileAdapter.isAllSelected());
									}
								}
							}
						});
					} else {
						// Outside edit mode a tap opens a folder, does nothing for a file in
						// target selection mode, sends the three hosted document types to a fixed
						// external component by URL, and plays or opens other files.
						convertView.setClickable(false);
						final ViewHolder holder1 = holder;
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								logger.debug("CLICKED " + String.valueOf(holder1));

								// The shared cursor is moved to this row first because the column
								// reads below and createMediaSet use its current position.
								getContentAdapter().moveToPosition(position);
								getContentAdapter().setSingleSelectedRow(position);

								if (holder1.isDirectory) {
									String parentDir = getCursorBundleInfo("parent_id");
									final boolean canGoUp = StringUtils.isNotEmpty(parentDir);
									// The home_sync_flags check only applies when the current
									// directory has no parent id; any other folder is entered,
									// adding depth and the folder's name to mFullPath.
									if ((!canGoUp)
											&& (CursorUtils.getInt(getContentAdapter(),
													"home_sync_flags") == 1)) {
										// locked private folder: ask for the vault password first
										startHomesyncVaultLoadingActivity();
									} else {
										scrollToTopOnDataLoad();
										mNumDirectoriesEntered++;
										mFullPath += ("/" + holder1.name.getText());
										setDirectoryIdAndReload(holder1.fileId);
									}
								} else if (mTargetSelectionMode) {
									// do nothing
								} else if (isGoogleDocs(holder1.mimeType)) {
									// The row's full_uri is handed to a fixed activity component;
									// startActivity needs that component to be installed.
									Uri link = Uri.parse(holder1.full_uri);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									ComponentName component = new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.openurl.OpenUrlActivity");
									intent.setComponent(component);
									intent.setData(link);
									getActivity().startActivity(intent);

								} else // play content which is not a
								// directory
								{

									// Media type 1 is played in the app's player from a one-row
									// adapter over the images content URI matched by full_uri, or
									// sent to the safe-lock flow when is_lock is 1; every other
									// type goes to promptOpenFile.
									int media_id = getContentAdapter().getInt(getContentAdapter().getColumnIndex("media_type"));
									Log.d("shlee_test", "mediaid: " + String.valueOf(media_id));
									if (media_id == 1) {
										int isLock = getContentAdapter().getInt(getContentAdapter().getColumnIndex("is_lock"));

										getContentAdapter().createMediaSet();

										// The adapter is kept in a field so onPlayAction can start
										// the same item later.
										mSelectedSingleMediaTypeContentAdapter = new SingleMediaTypeContentAdapter();
										mSelectedSingleMediaTypeContentAdapter.setUri(CloudGatewayMediaStore.Images.Media.CONTENT_URI);
										mSelectedSingleMediaTypeContentAdapter.setProjection(DEFAULT_PROJECTION);
										mSelectedSingleMediaTypeContentAdapter.setSelection("full_uri = ?");
										mSelectedSingleMediaTypeContentAdapter.setSelectionArgs(new String[] {
												holder1.full_uri
										});

										Log.d("shlee_test", "FileList >> id: " + holder1.fileId + " DisplayName: " + holder1.name.getText());
										if (isLock == 1) {
											// The CLEAN_THUMB mode makes onSafeLockAction use the
											// clean-thumb result code.
											lockMode = SafeLockActivityManager.CLEAN_THUMB;
											onSafeLockAction();
										} else {
											startPlayer(mSelectedSingleMediaTypeContentAdapter, false);
										}
									} else {
										promptOpenFile(position);
									}
								}
							}
						});

						// A long-press handler is set only on file rows of a list that has files,
						// outside target selection mode.
						if (!hasSelectableFiles || holder.isDirectory || mTargetSelectionMode) {
							convertView.setOnLongClickListener(null);
						} else {
							// A long press on a checked row in edit mode starts drag-and-drop with
							// a snapshot of the row. Otherwise it enters edit mode, selects this
							// row and turns on drag-selection, keeping the selection count as its
							// baseline.
							convertView.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
									boolean handled = false;
									if (isEditing() && cb.isChecked()) {
										Log.d("shlee_d", "Set To Drop___Mode~~!!");
										Log.d("shlee_d", "FileListFragment >>>  setToDragMode");
										// The drawing cache supplies the bitmap the activity drags
										// around.
										v.buildDrawingCache();
										Bitmap bitmap = v.getDrawingCache();
										((ContentsActivity) getActivity()).setToDragMode(bitmap);
										handled = true;
									} else {
										setupViewState();
										((ContentsActivity) getActivity()).getActivityEditMode();
										getContentAdapter().setRowMultiSelected(position, true);

										int all_count = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getNumItemsSelected();
										long all_size = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getSizeItemsSelected();

										updateSelection(all_count, all_size, false);
										// select multi drag mode
										mDragFileMode = true;
										Log.d("shlee_d", "DragMode >>> Set :: mDragFileMode=" + mDragFileMode);
										mSelectedCountWhenDragStarted = mFileAdapter.getNumItemsSelected();

										Log.d("multiselection", "start count : " + mSelectedCountWhenDragStarted);
									}
									return handled;
								}
							});
						}
					}

					// Checkbox, sub-line and name are reset so a recycled view shows no stale
					// state before processAspFile fills them.
					holder.checkbox.setVisibility(View.GONE);
					holder.subname.setVisibility(View.GONE);
					holder.name.setText("");

					// set cell size

					LinearLayout list_cell = (LinearLayout) convertView.findViewById(R.id.main_list_cell);
					ViewGroup.LayoutParams layoutP = list_cell.getLayoutParams();
					if (layoutP == null) {
						layoutP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								(int) getResources().getDimension(R.dimen.file_list_cell_height));
					}
					// Only the cell height depends on the lane mode here; LANE_3 uses the shorter
					// three-lane height.
					if (mIsFull == VIEW_SIZE_TYPE.LANE_1) {
						layoutP.height = (int) getResources().getDimension(R.dimen.file_list_cell_height);
						list_cell.setLayoutParams(layoutP);
					} else if (mIsFull == VIEW_SIZE_TYPE.LANE_2) {
						layoutP.height = (int) getResources().getDimension(R.dimen.file_list_cell_height);
						list_cell.setLayoutParams(layoutP);
					} else if (mIsFull == VIEW_SIZE_TYPE.LANE_3) {
						layoutP.height = (int) getResources().getDimension(R.dimen.file_list_cell_three_height);
						list_cell.setLayoutParams(layoutP);
					}

					Log.d("shlee", "processAspFile >> " + getDevice().getDisplayName() + " isfull :: "
							+ String.valueOf(mIsFull));

					processAspFile(cursor, position, holder);
					result = convertView;
				}
			}// if (viewPos == 0)
			return result;
		} // getView

		@Override
		public long getSizeItemsSelected() {
			return 0;
		}

		/**
		 * Binds one row: converts the modification time, picks an icon or thumbnail, fills the
		 * sub-lines (folder label and date, or size and date), sets up the checkbox for files,
		 * applies lane sizing and dims folders while editing.
		 */
		private void processAspFile(Cursor cursor, int position, ViewHolder holder) {
			long dateAdded = CursorUtils.getLong(cursor, "last_modified");
			final long limitedDate = 10000000000L; // a ridiculously far off
													// date - just to see if
													// we're measuring seconds
			if (dateAdded < limitedDate) {
				// 1400000000 is below the limit, so it is scaled to 1400000000000 ms; values
				// already in milliseconds are far above 10000000000 and pass unchanged.
				dateAdded *= 1000L;
			}
			Date ASPdate = new Date(dateAdded);
			final int cursorIconId = CursorUtils.getInt(cursor, "icon");
			final int media_id = CursorUtils.getInt(cursor, "asp_media_id");

			final String filename = CursorUtils.getString(cursor, "_display_name");
			final int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));

			cursor.getInt(cursor.getColumnIndex("media_type"));
			Log.i("INFO", "dateAdded=" + dateAdded + ",did=" + getDevice());
			boolean enabled = false;
			// Reset on each bind; only the media type 1 branch below sets it to the row's media
			// id.
			holder.imageview.mRowID = -1;

			if (holder.isDirectory) {
				// A non-zero icon column is a drawable id looked up in the target package's
				// resources through the package manager; otherwise the folder icon depends on
				// isSecured.
				if (cursorIconId != 0) {
					Log.i("INFO", "cursorIconId=" + cursorIconId);
					holder.imageview.setImageDrawable(getActivity().getPackageManager()
							.getDrawable(ASPApplication.getTargetPackageName(),
									cursorIconId,
									null));
				} else if (isSecured()) {
					holder.imageview.setImageResource(R.drawable.myfiles_list_folder_l);
				} else {
					holder.imageview.setImageResource(R.drawable.myfiles_list_folder);
				}

				// Date and time use the device's locale formats, joined by a space.
				String strDate = DateFormat.getDateFormat(getActivity()).format(ASPdate) + " "
						+ DateFormat.getTimeFormat(getActivity()).format(ASPdate);

				String count = "";
				final FileBrowserContentAdapter contentAdapter = getFileContentAdapter();
				if (!contentAdapter.moveToPosition(position)) {
					Log.d("shlee", "folder count ::: err : position");
				} else {
					Log.d("shlee", "folder name ::: " + CursorUtils.getString(contentAdapter, "_display_name"));
					Log.d("shlee", "folder count ::: " + count);
				}

				// count string
				String count_items = getString(R.string.fileview_item_folder);
				holder.subname1.setText(count_items);
				holder.subname2.setText(strDate);

				holder.imageview.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(View.GONE);
				holder.checkbox.setOnClickListener(null);

				// Folders are disabled and dimmed in edit mode, since only files are selectable.
				if (!isEditing()) {
					enabled = true;
				} else {
					enabled = false;
				}

			} else {
				// Type 1 gets a 200-pixel square thumbnail keyed by media id; other files use the
				// row's icon id when non-zero, else an icon picked from the file name and the
				// secured state.
				if (mediaType == 1) {

					holder.imageview.mRowID = media_id;
					Log.i("INFO", "media_type=" + mediaType + " media_id=" + media_id + " name= " + ASPApplication.getTargetPackageName());

					loadThumbNailFromFileCursor(getActivity(), cursor, holder.imageview, 200, media_id);
				} else if (cursorIconId != 0) {
					Log.i("INFO", "cursorIconId=" + cursorIconId + " name= " + ASPApplication.getTargetPackageName());
					holder.imageview.setImageDrawable(getActivity().getPackageManager().getDrawable(
							ASPApplication.getTargetPackageName(), cursorIconId, null));
				} else {
					Log.i("INFO", "cursorIconId=" + cursorIconId);
					Log.i("INFO", "cursorIconId=" + cursorIconId + " name= " + filename);
					holder.imageview.setImageResource(UiUtils.getFileTypeResourceId(filename, isSecured()));
				}

				String strDate = DateFormat.getDateFormat(getActivity()).format(ASPdate) + " "
						+ DateFormat.getTimeFormat(getActivity()).format(ASPdate);
				long fileSize = CursorUtils.getLong(cursor, "_size");
				String file_size = UiUtils.formatShortFileSize(getActivity(), fileSize);

				holder.subname1.setText(file_size);

				holder.subname2.setText(strDate);
				setupCheckbox(holder, filename, position);
				enabled = true;

			}

			// One lane shows the size and date sub-line and a one-line name; two and three lanes
			// hide the sub-line, allow two name lines and pad the end line.
			if (mIsFull == VIEW_SIZE_TYPE.LANE_1) {
				holder.subname.setVisibility(View.VISIBLE);
				holder.name.setTextAppearance(getActivity().getApplicationContext(), R.style.file_list_view_text_single_lane);
				holder.name.setSingleLine(true);
				int imagesize = (int) getResources().getDimension(R.dimen.file_thumbnail_size);
				ViewGroup.LayoutParams layoutParams = holder.imageview.getLayoutParams();
				layoutParams.width = imagesize;
				layoutParams.height = imagesize;
				holder.imageview.setLayoutParams(layoutParams);
				holder.endLine.setPadding(0, 0, 0, 0);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.imageBox.getLayoutParams();
				param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				param.rightMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				holder.imageBox.setLayoutParams(param);

			} else if (mIsFull == VIEW_SIZE_TYPE.LANE_2) {
				holder.subname.setVisibility(View.GONE);
				holder.name.setTextAppearance(getActivity().getApplicationContext(), R.style.file_list_view_text_multi_lane);
				holder.name.setSingleLine(false);
				holder.name.setMaxLines(2);
				int imagesize = (int) getResources().getDimension(R.dimen.file_thumbnail_size_dual_view);
				ViewGroup.LayoutParams layoutParams = holder.imageview.getLayoutParams();
				layoutParams.width = imagesize;
				layoutParams.height = imagesize;
				holder.imageview.setLayoutParams(layoutParams);
				int padding = (int) getResources().getDimension(R.dimen.file_list_divider_padding);
				holder.endLine.setPadding(padding, 0, padding, 0);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.imageBox.getLayoutParams();
				param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				param.rightMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				holder.imageBox.setLayoutParams(param);
			} else if (mIsFull == VIEW_SIZE_TYPE.LANE_3) {
				holder.subname.setVisibility(View.GONE);
				holder.name.setTextAppearance(getActivity().getApplicationContext(), R.style.file_list_view_text_three_lane);
				holder.name.setSingleLine(false);
				holder.name.setMaxLines(2);
				int imagesize = (int) getResources().getDimension(R.dimen.file_thumbnail_size_three_view);
				ViewGroup.LayoutParams layoutParams = holder.imageview.getLayoutParams();
				layoutParams.width = imagesize;
				layoutParams.height = imagesize;
				holder.imageview.setLayoutParams(layoutParams);
				int padding = (int) getResources().getDimension(R.dimen.file_list_divider_padding);
				holder.endLine.setPadding(padding, 0, padding, 0);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.imageBox.getLayoutParams();
				param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_three_marginLeft);
				param.rightMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_three_marginRight);
				holder.imageBox.setLayoutParams(param);
			}
			holder.name.setText(filename);
			// Disabled rows are drawn at half alpha.
			float alpha = enabled ? ENABLED_ITEM_ALPHA : DISABLED_ITEM_ALPHA;

			holder.cellRootView.setEnabled(enabled);

			holder.imageview.setAlpha(alpha);
			holder.name.setAlpha(alpha);
		} // processAspFile

		/**
		 * In edit mode the checkbox shows the row's selection state and the thumbnail box loses
		 * its left margin to make room; outside edit mode the box is hidden and unchecked and the
		 * lane's left margin comes back.
		 */
		private void setupCheckbox(final ViewHolder holder, String filename, final int position) {
			holder.checkbox.setVisibility(isEditing() ? View.VISIBLE : View.GONE);
			if (isEditing()) {
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.imageBox.getLayoutParams();
				param.leftMargin = 0;
				holder.imageBox.setLayoutParams(param);
			} else {
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.imageBox.getLayoutParams();
				if (mIsFull != VIEW_SIZE_TYPE.LANE_3) {
					param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_margin);
				} else {
					param.leftMargin = (int) getResources().getDimension(R.dimen.file_thumbnail_three_marginLeft);
				}
				holder.imageBox.setLayoutParams(param);
			}

			if (isEditing()) {
				holder.checkbox.setChecked(getContentAdapter().isRowMultiSelected(position));
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checkbox clicks on folder rows are ignored; for files the cursor row's
						// selection follows the box and the summary is refreshed with this
						// adapter's all-selected state.
						if (!holder.isDirectory) {
							CheckBox cb = null;
							if (v instanceof CheckBox) {
								cb = (CheckBox) v;
							}

							if (cb != null) {
								getContentAdapter().setRowMultiSelected(position, cb.isChecked());

								int all_count = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getNumItemsSelected();
								long all_size = ((ContentsActivity) getActivity()).getSelectedTab().getContentListAdapter().getSizeItemsSelected();

								updateSelection(all_count, all_size, isAllSelected());
							}
						}
					}
				});
				// The checkbox's tag holds the file name.
				holder.checkbox.setTag(filename);
			} else {
				holder.checkbox.setChecked(false);

			}
		}

	} // FileAdapter

	/**
	 * Per-row view references and row data kept on each item view's tag; the tap handlers read
	 * isDirectory, fileId, full_uri and mimeType as captured at bind time, and toString gives
	 * fileId or "<null>" for the click log.
	 */
	public static class ViewHolder {
		private LinearLayout subname;
		private TextView subname2;
		private TextView name;
		private LinearLayout endLine;
		public RelativeLayout imageBox;
		private TextView subname1;
		private ImageWorkerView imageview;
		private String fileId;
		private String full_uri;
		private ImageView innerCheckbox;
		public CheckBox checkbox;
		public boolean isDirectory = false;
		private String mimeType;
		private View cellRootView;
		public ImageView listFocus;

		@Override
		public String toString() {
			return fileId == null ? "<null>" : fileId;
		}
	} // ViewHolder

	private SortType[] getSortMap() {
		return ASP_SORT_MAP;
	}

	private int getSortChoiceListResourceId() {
		return R.array.file_sortby_options;
	}

	@Override
	protected void setSortByChoiceList(SortByDialogValues setValues) {
		SortType[] map = getSortMap();
		setValues.sortByChoiceList = getSortChoiceListResourceId();
		setValues.sortByCurrentSelection = ArrayUtils.indexOf(map, mFileAdapter.getSortOption());
	}

	@Override
	protected void onSortByChoiceMade(final int sortByChoice) {

		SortType[] map = getSortMap();
		// Indexes outside the map are ignored; analytics are logged only when the sort actually
		// changes.
		if (sortByChoice >= 0 && sortByChoice < map.length) {
			if (mFileAdapter.setSortOptionAndReload(map[sortByChoice])) {
				logAnalyticsDataSortType(map[sortByChoice]);
			}
		}

	} // onSortByChoiceMade

	/**
	 * Each of the four sorts has its own analytics item code; the event is logged under
	 * CHANGE_SORT_OPTIONS.
	 */
	void logAnalyticsDataSortType(SortType sortType) {
		logger.debug("Enter logAnalyticsDataSortType() with sortByChoice:{}", sortType);

		AnalyticsLogger.AnalyticsItemCode itemCode = AnalyticsLogger.AnalyticsItemCode.NONE;
		switch (sortType) {
		case SORT_DATE_MODIFIED:
			itemCode = AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_FILE_TAB;
			break;
		case SORT_FILE_NAME:
			itemCode = AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_A_Z_FILE_TAB;
			break;
		case SORT_FILE_TYPE:
			itemCode = AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_FILE_TYPE_FILE_TAB;
			break;
		case SORT_FILE_SIZE:
			itemCode = AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_SIZE_FILE_TAB;
			break;
		default:
			break;
		}
		AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SORT_OPTIONS, itemCode);
	}

	/**
	 * Logs a delete by transport type first; web storage logs under DELETE_CONTENTS and stops,
	 * while local and other deletes may add a second event for a device that is neither a PC nor
	 * the local one.
	 */
	void logAnalyticsDataForDeleteFile(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataForDeleteFile() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());
		if (getDevice() != null) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_FILE_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS, AnalyticsLogger.AnalyticsItemCode.DELETE_FILE_STORAGE);
				return; // no more log in this case
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_FILE_DEVICES_NOT_CURRENT_DEVICE);
				break;
			default:
				logger.error("::logAnalyticsDataForDeleteFile: Unexpected transport type.");
				break;
			}

			if ((getDevice().getDevicePhysicalType() != CloudGatewayDevicePhysicalType.PC) && !getDevice().isLocalDevice()) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_FILE_NOT_CURRENT_DEVICE_NOT_PC);
			}
		} // if
	} // logAnalyticsDataForDeleteFile

	@Override
	protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory analyticsCategory, IDevice targetDevice) {
		logger.trace("::logAnalyticsDataForSending() : analyticsCategory:{} TargetDevice:{}", analyticsCategory, targetDevice);
		if (getDevice() != null && targetDevice != null && getDevice().isLocalDevice()) {
			if (targetDevice.getDeviceTransportType().equals(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
				AnalyticsLogger.log(getActivity(), analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_STORAGE);
			} else {
				AnalyticsLogger.log(getActivity(), analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);
			}
		}
	} // logAnalyticsDataForSending

	/**
	 * Same two-step pattern as deletes: transport type first, then PC or another non-local device,
	 * with web storage stopping after its first event.
	 */
	void logAnalyticsDataForPlayFile(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataForPlayFile() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());
		if (getDevice() != null) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_FILE_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_FILE_STORAGE);
				return;// no more log
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_FILE_DEVICES_NOT_CURRENT_DEVICE);
				break;
			default:
				break;
			}
			if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_FILE_PC);
			} else if (!getDevice().isLocalDevice()) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_FILE_NOT_CURRENT_NOT_PC);
			}
		}
	}

	/**
	 * Unlike the other helpers, web storage doesn't return early here, so it can also log a
	 * physical-type event.
	 */
	void logAnalyticsDataForFilesTab(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataForFilesTab() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());
		if (getDevice() != null) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_STORAGE);
				break;
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_NOT_CURRENT_DEVICE);
				break;
			default:
				break;
			}
			if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_PC);
			} else if (!getDevice().isLocalDevice() && (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_PHONE
					|| getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_OTHER_SMARTPHONE);
			} else if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_TAB) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_TABLET);
			} else if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_FILE_TAB_HOME_SYNC);
			}
		}
	}

	/**
	 * Share logging follows the play pattern, with web storage stopping after its first event.
	 */
	void logAnalyticsDataForFileShare(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataFoFileShare() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());
		if (getDevice() != null) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SHARE_FILES_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SHARE_FILES_STORAGE);
				return; // no more log
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SHARE_FILES_DEVICES_NOT_CURRENT_DEVICE);
				break;
			default:
				break;
			}
			if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SHARE_FILES_PC);
			} else if (!getDevice().isLocalDevice()) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SHARE_FILES_NOT_CURRENT_NOT_PC);
			}
		}
	}

	@Override
	public boolean prepareContentAdapter(String query) {
		FileBrowserContentAdapter fileContentAdapter = getFileContentAdapter();
		String sortOrder = null;

		SortType sortType = mFileAdapter.loadingSortType;
		if (sortType == null) {
			sortType = mFileAdapter.sortOption;
		}

		switch (sortType) {
		case SORT_DATE_MODIFIED:
			sortOrder = "last_modified DESC";
			break;
		case SORT_FILE_NAME:
			sortOrder = "_display_name";
			break;
		case SORT_FILE_TYPE:
			sortOrder = "mime_type";
			break;
		case SORT_FILE_SIZE:
			sortOrder = "_size DESC";
			break;
		} // switch (sortOption)

		return fileContentAdapter.setQueryInfo(getDevice().getId(),
				mDirectoryId,
				null,
				sortOrder);
	} // prepareContentAdapter

	private void setDirectoryIdAndReload(String directoryId) {
		// Skips only a request for the directory already loading; any other call remembers the old
		// id for onLoadFailed, sets the new one and, when the query was set, shows the spinner,
		// clears the single selection and loads.
		if (!ObjectUtils.equals(directoryId, mDirectoryId) || !getContentAdapter().isLoading()) {
			mPreviousDirectoryId = mDirectoryId;
			mDirectoryId = directoryId;

			Log.d("shlee", "FileListFragment::: setDirectoryIdAndReload:: dirId:" + directoryId);

			if (prepareContentAdapter(null)) {
				showLoading(1);
				// Clearing the single selection keeps a row picked in the old folder from carrying
				// over to the new one.
				getContentAdapter().setSingleSelectedId(null);
				getContentAdapter().loadData();
			}
		}
	} // setDirectoryIdAndReload

	@Override
	protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
		return mFileAdapter;
	}

	@Override
	public void onRenameAction() {
		ContentAdapter<?> contentAdapter = getContentAdapter();
		int id = -1;
		// With no selection id stays -1, moveToPosition(-1) returns false and nothing happens.
		if (contentAdapter.getAllSelectedRows().length > 0) {
			id = contentAdapter.getAllSelectedRows()[0];
		}
		if (contentAdapter.moveToPosition(id)) {
			Cursor cursor = contentAdapter;
			String path = CursorUtils.getString(cursor,
					"_display_name");
			String dirId = null;
			final String fileId = CursorUtils.getString(cursor,
					"document_id");
			final int deviceId = getDevice().getId();
			// The name goes through File so only the part after the last separator is kept:
			// "a/b.txt" gives "b.txt".
			File file = new File(path);

			String filename = file.getName();
			android.util.Log.i("CloudManager",
					"FileListFragment::OnRenameAction(), path = " + path + ", filename = " + filename + ", dirId = " + dirId + ", fileId = " + fileId + ", deviceId = " + deviceId);

			// Only the last dot splits the name: "archive.tar.gz" shows "archive.tar" and keeps
			// "gz".
			int dotIndex = filename.lastIndexOf(".");
			// names without a dot have no extension to keep
			final String extension = dotIndex >= 0 ? filename.substring(dotIndex + 1, filename.length()) : null;
			if (dotIndex >= 0) {
				filename = filename.substring(0, dotIndex);
			}

			final LinearLayout linear = (LinearLayout) View.inflate(getActivity(), R.layout.rename_file, null);

			final EditText renameEdit = (EditText) linear.findViewById(R.id.rename_popup_edit);
			renameEdit.setText(filename);
			renameEdit.setSelectAllOnFocus(true);
			// Enforces the 50-character cap: text of up to 50 is remembered, and longer text is
			// replaced by the last remembered text, or by its first 50 characters when nothing was
			// remembered yet, with the cursor moved to the end.
			renameEdit.addTextChangedListener(new TextWatcher() {
				String renameEditText = "";
				// The toast is made once per dialog and reused for each overflow.
				Toast maxLengthReachedToast = Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.popup_max_characteres_reached), 50), Toast.LENGTH_SHORT);

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 50) {
						maxLengthReachedToast.show();
					}

				}

				public void afterTextChanged(Editable s) {

					if (s.length() <= 50) {

						renameEditText = renameEdit.getText().toString();
					} else {

						if (renameEditText.equals("")) {
							renameEditText = renameEdit.getText().toString().substring(0, 50);
						}
						renameEdit.setText(renameEditText);
						renameEdit.setSelection(renameEditText.length());
					}
				}
			});

			final AlertDialog tmpDlg = new AlertDialog.Builder(getActivity()).setTitle(
					R.string.option_rename_button).setView(linear).setPositiveButton(
					R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The kept extension is put back before comparing and sending, so
							// "photo" with kept "jpg" becomes "photo.jpg".
							EditText renameEdit = (EditText) linear.findViewById(R.id.rename_popup_edit);
							final Editable renamed = renameEdit.getText();
							boolean isDuplicated = false;
							Cursor cursor = getContentAdapter();
							if (cursor != null) {
								try {
									cursor.moveToFirst();
									// A rename is rejected when any row's display name equals the
									// new text plus the kept extension exactly. The comparison
									// includes no case folding.
									do {
										String strDisp = CursorUtils.getString(cursor, "_display_name");
										if (strDisp != null && strDisp.equals(renamed.toString() + (extension != null ? "." + extension : ""))) {
											Toast.makeText(getActivity().getApplicationContext(), getString(R.string.used_file_name), Toast.LENGTH_SHORT).show();
											isDuplicated = true;
											break;
										}
									} while (cursor.moveToNext());
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							// The command runs on its own thread; the activity is captured first
							// because the callback has to reach it on the UI thread to hide the
							// spinner and refresh without scrolling. Edit mode is left at once,
							// before the command ends.
							if (!isDuplicated) {
								showLoading(8);
								final Activity activity = getActivity();
								new Thread(new Runnable() {
									public void run() {
										CloudGatewayFileBrowserUtils fileApiUtils = CloudGatewayFileBrowserUtils.getInstance(activity);
										fileApiUtils.mrrControlCommand(deviceId,
												3,
												mDirectoryId,
												fileId,
												renamed.toString() + (extension != null ? "." + extension : ""));
										activity.runOnUiThread(new Runnable() {
											public void run() {
												hideLoading(8);
												refreshFilelist(false);
											}
										});
									}
								}).start();

								exitEditMode();
							} else {
								// On a duplicate, after the toast, the dialog opens again with the
								// original name.
								onRenameAction();
							}
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {

				}
			}).create();
			// The keyboard opens together with the dialog.
			tmpDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			// Disables confirm while the box is empty, so an empty name can't be submitted.
			renameEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() == 0) {
						tmpDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} else {
						tmpDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			tmpDlg.show();

		}
	}

	/**
	 * Starts the vault loading activity for this device, bringing an existing instance to the
	 * front, with request code 3, the code onActivityResult checks.
	 */
	private void startHomesyncVaultLoadingActivity() {
		final Intent homeSyncVaultLoadingActivityIntent = new Intent("com.samsung.android.sdk.slinkcloud.HomeSyncVaultLoadingActivity");
		homeSyncVaultLoadingActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getDevice().getId());
		homeSyncVaultLoadingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (getActivity() != null) {
			getActivity().startActivityForResult(homeSyncVaultLoadingActivityIntent, 3);
		}
	}

	@Override
	protected void onDeleteAction(boolean useRecycleBin) {
		if (getDevice() == null) {
			logger.debug("::doDeleteAction:getDevice() : null ");
			return;
		}
		CloudGatewayMediaSet mediaSet = getContentAdapter().createMediaSet();
		Intent modalDeleteActivityIntent = CloudGatewayFileDeleteUtils.getInstance(getActivity())
				.createModalDeleteActivityIntent(mediaSet);

		modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);

		modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", useRecycleBin);

		String[] fileIDS = mediaSet.getIds();
		if (fileIDS != null && fileIDS.length > 0) {
			// collect the display name of each selected file
			ArrayList<String> arrayDisplayNames = new ArrayList<String>();
			int[] selectedRows = getFileContentAdapter().getAllSelectedRows();
			// Names are gathered in selection order, and gathering stops at the first row the
			// cursor can't reach.
			for (int i = 0; i < selectedRows.length; i++) {
				if (getFileContentAdapter().moveToPosition(selectedRows[i])) {
					arrayDisplayNames.add(CursorUtils.getString(getFileContentAdapter(), "_display_name"));
				} else {
					break;
				}
			}
			modalDeleteActivityIntent.putStringArrayListExtra("FILE_NAME_ARRAY", arrayDisplayNames);

			// The device id extra and the remote log entry are added only for a positive device
			// id.
			if (getDevice().getId() > 0) {
				logger.debug("::doDeleteAction:getDevice() : " + getDevice());
				modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getDevice().getId());

				RemoteLogger.addGsimLog("0823", getDevice().getDisplayName(), getContentAdapter().getNumRowsMultiSelected());
			}
			String deviceName = getDevice().getDisplayName();
			int selectedCount = getContentAdapter().getNumRowsMultiSelected();
			AnalyticsManager.logEvent(getActivity(), "File delete", "(by menu) in " + deviceName + ", " + selectedCount + " files");
			modalDeleteActivityIntent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", getContentAdapter().getNumRowsMultiSelected());
			startActivityForResult(modalDeleteActivityIntent, 103);
			logAnalyticsDataForDeleteFile(AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS);
		} else {
			logger.debug("::doDeleteAction:getDevice() : null fileids");
		}
	}

	@Override
	protected boolean onShareAction() {
		boolean shared = false;
		CloudGatewayMediaSet mediaSet = getFileContentAdapter().createFilteredAdapter(false).createMediaSet();
		Intent shareViaIntent = new Intent(getActivity().getApplicationContext(), ShareViaActivity.class);

		mediaSet.writeToIntent(shareViaIntent);

		IDevice device = getDevice();
		if (device != null && device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)
				&& isIncludeMusicFile(mediaSet)) {
			ErrorDialogBuilder.showSimpleErrorDialog(getActivity().getFragmentManager(), R.string.music_file_share_error);
		} else {
			getActivity().startActivityForResult(shareViaIntent,
					104);
			logAnalyticsDataForFileShare(AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS);
			shared = true;
		}
		return shared;
	}

	@Override
	protected void onSafeLockAction() {
		SafeLockActivityManager activityManager = new SafeLockActivityManager(getActivity());
		int requestCode = lockMode == SafeLockActivityManager.CLEAN_THUMB ? SafeLockKeyManager.ACTIVITY_RESULT_CLEANTHUMB : SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK;
		activityManager.startActivityForLock(this, requestCode, lockMode, new Intent());
	}

	/**
	 * Checks each selected row's extension against the platform MIME map and returns true at the
	 * first type starting with "audio": "Song.MP3" is lowered to "mp3", which maps to an audio
	 * type. Names with no dot or ending in a dot are skipped, and the scan stops at the first
	 * unreachable row.
	 */
	private boolean isIncludeMusicFile(CloudGatewayMediaSet mediaSet) {
		boolean isIncludeMusicFile = false;
		int[] selectedRows = getFileContentAdapter().getAllSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {

			if (getFileContentAdapter().moveToPosition(selectedRows[i])) {
				String displayName = CursorUtils.getString(getFileContentAdapter(), "_display_name");
				int lastIndexOfDot = displayName.lastIndexOf('.');
				if (lastIndexOfDot >= 0) {
					String extension = displayName.substring(lastIndexOfDot + 1);
					if (StringUtils.isNotEmpty(extension)) {
						extension = extension.toLowerCase();

						if (extension != null) {
							extension = extension.toLowerCase(Locale.US);
						}

						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (mimeType != null && mimeType.startsWith("audio")) {
							isIncludeMusicFile = true;
							break;
						}
					}
				}
			} else {
				break;
			}
		}
		return isIncludeMusicFile;
	}

	/**
	 * True when the MIME type equals, ignoring case, one of the three hosted document types
	 * listed; null or any other type gives false.
	 */
	private boolean isGoogleDocs(String file_mimeType) {

		boolean isGoogleDoc = true;
		String[] mimeTypesOfGoogleDocs = new String[] {
				"application/vnd.google-apps.document",
				"application/vnd.google-apps.spreadsheet",
				"application/vnd.google-apps.presentation"
		};

		for (String types : mimeTypesOfGoogleDocs) {
			if (file_mimeType != null && types.equalsIgnoreCase(file_mimeType)) {
				return isGoogleDoc;
			} else {
				isGoogleDoc = false;
			}
		}

		return isGoogleDoc;
	}

	public void setisWaitingForActivityResult(boolean value) {
		isWaitingForActivityResult = value;
	}

	public CursorBasedContentAdapter getFileAdapter() {
		return mFileAdapter;
	}

	/**
	 * Pager-facing entry points that pass straight to the base class's send-to actions.
	 */
	public void onSendToActionViaPager(boolean bMove) {
		super.onSendToAction(bMove);
	}

	public void onSendToActionViaPager(boolean bMove, int targetDeviceId) {
		super.onSendToAction(bMove, targetDeviceId);
	}

	public void onSendToActionViaPager(boolean bMove, int targetDeviceId, String targetPath) {
		super.onSendToAction(bMove, targetDeviceId, targetPath);
	}

	/**
	 * Deletes with the recycle-bin option set to true, whatever bMove is.
	 */
	public void onDeleteActionViaPager(boolean bMove) {
		onDeleteAction(true);
	}

	public int getFileCount() {
		return mFileAdapter != null ? mFileAdapter.getFileCount() : 0;
	}

	/**
	 * Calls the base class's onShareAction, not this class's override.
	 */
	public boolean onShareActionViaPager() {
		return super.onShareAction();
	}

	/**
	 * Stores the requested mode in the inherited lockMode field before starting the lock flow.
	 */
	public void onSafeLockActionViaPager(int lockMode) {
		this.lockMode = lockMode;
		onSafeLockAction();
	}

	public void showHeader() {
		if (mHeaderLayout != null) {
			mHeaderLayout.setVisibility(View.VISIBLE);
		}

		if (mFilePathLayout != null) {
			mFilePathLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * INVISIBLE keeps the header's space, so the list doesn't shift when it is hidden.
	 */
	public void hideHeader() {
		if (mHeaderLayout != null) {
			mHeaderLayout.setVisibility(View.INVISIBLE);
		}
		if (mFilePathLayout != null) {
			mFilePathLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void showSort() {
		showSortByDialog();
	}

	/**
	 * Starts the player activity named by explicit package and class with the adapter and player
	 * flags, through the activity with request code 101. A null startPlayback leaves out
	 * FORCE_PLAYER_START, and the device id is added only when there is a device.
	 */
	public void startPlayer(SingleMediaTypeContentAdapter filteredAdapter, Boolean startPlayback) {
		final Intent intent = new Intent();
		intent.setClassName("com.samsung.android.cloudmanager", "player.bridatix.asp.ui.PlayerActivity");
		intent.putExtra("PLAYER_MODE", 0);
		intent.putExtra("PLAYER_FROM_FILELIST", true);
		intent.putExtra("CONTENT_ADAPTER", filteredAdapter);
		intent.putExtra("PLAYER_CONTROLLER_TYPE", 0);

		if (startPlayback != null) {
			intent.putExtra("FORCE_PLAYER_START", startPlayback);
		}

		intent.putExtra("IS_VIDEO_SELECT_MODE", false);
		IDevice myDevice = getDevice();
		if (myDevice != null) {
			intent.putExtra("PLAYER_SELECTED_DEVICE",
					myDevice.getId());
		}

		getActivity().startActivityForResult(intent, 101);
	}

	/**
	 * Builds an adapter that queries the device's file list for the one document id given, ordered
	 * by datetaken descending.
	 */
	private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter(String fileid) {
		SingleMediaTypeContentAdapter result = new SingleMediaTypeContentAdapter();

		Uri uri = CloudGatewayMediaStore.FileBrowser.FileList2.getDefaultFileListUri(getDevice().getId());
		String sortSrt = "datetaken DESC";
		String[] args = {
				fileid
		};
		result.setQueryParams(uri,
				null,
				"document_id = ?",
				args,
				sortSrt);

		return result;
	}

	/**
	 * Passes true so a refresh scrolls to the top; the rename path calls the private form with
	 * false to keep the position.
	 */
	public void refreshFilelist() {
		refreshFilelist(true);
	}

	private void refreshFilelist(boolean scrollToTop) {

		// Skipped while a load runs; otherwise it shows the spinner through
		// showLoadingTimeout(1000) and reloads.
		if (!getContentAdapter().isLoading()) {
			showLoadingTimeout(1000);
			getContentAdapter().loadData();
			if (scrollToTop) {
				setScrollTop(0);
			}
		}
	}

	@Override
	protected void onPlayAction() {
		super.onPlayAction();

		if (mSelectedSingleMediaTypeContentAdapter != null) {
			startPlayer(mSelectedSingleMediaTypeContentAdapter, false);
		}
	}
}
