/*
 * Drives the bottom edit toolbar shown while items are selected in the host ContentsActivity.
 * updateMenu recomputes which of the seven actions are enabled from the selected tab's media type
 * and selection, then redraws one of three layouts: page one, page two, or a delete-and-unlock
 * page used when bSafeBox is set. A lift on a toolbar item either sends the selection to the tab's
 * ContentListFragment or starts TargetSelectionActivity for move or copy. The chosen target then
 * comes back through onActivityResult. Public busy flags record which action was last started;
 * only the setters clear them.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;

import com.bridatix.asp.common.content.ContentAdapter;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

import uicommon.com.bridatix.asp.util.Log;

public class EditToolbarFragment extends Fragment implements View.OnTouchListener {

	private ContentsActivity mContentActivity = null;

	/**
	 * Set by the move (true) and copy (false) touches, and read back in onActivityResult as the
	 * move-or-copy argument of onSendToAction.
	 */
	public static boolean sbMoveOrCopy = false;
	/**
	 * Each flag is set true by its touch in onTouch and is cleared only through the matching
	 * setter. Unlock sets isLocking as well.
	 */
	private boolean isLocking = false;
	private boolean isDeleting = false;
	private boolean isTransfering = false;
	private boolean isSharing = false;
	private boolean isRenaming = false;

	/**
	 * Used both to start TargetSelectionActivity and to recognise its reply in onActivityResult.
	 * The activity, not this fragment, starts the request, so the reply reaches the fragment only
	 * if the activity passes it on.
	 */
	public static final int INTENT_TO_TARGET_SELECTION_ACTIVITY = 8000;

	/**
	 * Seven slots are paged four at a time: page one holds the first four counted slots and page
	 * two holds the rest.
	 */
	private static final int TOTAL_EDIT_MENU_COUNT = 7;
	private static final int TOTAL_VISIBLE_MENU_COUNT = 4;

	/**
	 * These indexes address all four per-slot arrays, so an array entry must sit at the position
	 * named here.
	 */
	private static final int EDIT_MENU_INDEX_MOVE = 0;
	private static final int EDIT_MENU_INDEX_COPY = 1;
	private static final int EDIT_MENU_INDEX_DELETE = 2;
	private static final int EDIT_MENU_INDEX_LOCK = 3;
	private static final int EDIT_MENU_INDEX_SHARE = 4;
	private static final int EDIT_MENU_INDEX_RENAME = 5;
	private static final int EDIT_MENU_INDEX_UNLOCK = 6;

	private View mNextMenuItem = null;
	private View mPreviousMenuItem = null;
	private View mNextMenuItemContainer = null;
	private View mEditEmptyItem_mid = null;
	private View mEditEmptyItem_1 = null;
	private View mEditEmptyItem_2 = null;
	private View mEditEmptyItem_3 = null;

	/* 0:move 1:copy 2:delete 3:lock 4:share 5:rename 6:unlock */
	private int[] mIconNorImageResources = { R.drawable.edit_icon_move_selector,
		R.drawable.edit_icon_copy_selector,
		R.drawable.edit_icon_delete_selector,
		R.drawable.edit_icon_lock_selector,
		R.drawable.edit_icon_share_selector,
		R.drawable.edit_icon_rename_selector,
		R.drawable.edit_icon_unlock_selector };

	/**
	 * Drawn instead of the normal selectors when bDisableAllMenu keeps a disabled slot on screen;
	 * indexed like mIconNorImageResources.
	 */
	private int[] mIconDimImageResources = { R.drawable.edit_icon_move_dim,
		R.drawable.edit_icon_copy_dim,
		R.drawable.edit_icon_delete_dim,
		R.drawable.edit_icon_lock_dim,
		R.drawable.edit_icon_share_dim,
		R.drawable.edit_icon_rename_dim,
		R.drawable.edit_icon_lock_dim };

	/**
	 * bFirstPage and bSafeBox choose which page updateMenu and disableAllMenu redraw. bSafeBox is
	 * raised by the image branch of updateMenuAccordingtoMediaType and cleared on hide.
	 */
	private boolean bFirstPage = true;
	private boolean bSafeBox = false;
	private boolean bDisableAllMenu = false;

	/**
	 * Per-slot enable flags, read by the page builders to show, dim or hide each slot.
	 */
	private boolean[] bEnabledMenuItem;
	private View[] mEditMenuItems; // move,copy,delete,lock,share,rename,unlock
	private View[] mEditMenuIcons;
	private View[] mEditMenuText;

	/**
	 * Every slot starts enabled except unlock, the same default that enableAllMenu restores.
	 */
	public EditToolbarFragment() {
		super();
		bEnabledMenuItem = new boolean[TOTAL_EDIT_MENU_COUNT];
		mEditMenuItems = new View[TOTAL_EDIT_MENU_COUNT];
		mEditMenuIcons = new View[TOTAL_EDIT_MENU_COUNT];
		mEditMenuText = new View[TOTAL_EDIT_MENU_COUNT];

		for (int toolbarButtonPosition = 0; toolbarButtonPosition < TOTAL_EDIT_MENU_COUNT; toolbarButtonPosition++) {
			bEnabledMenuItem[toolbarButtonPosition] = true;
			mEditMenuItems[toolbarButtonPosition] = null;
		}
		bEnabledMenuItem[EDIT_MENU_INDEX_UNLOCK] = false;

		isLocking = false;
		isDeleting = false;
		isTransfering = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		View vEditToolbar = null;
		vEditToolbar = inflater.inflate(R.layout.edit_toolbar_layout, container, false);

		// Each slot keeps its touchable container, plus its icon and label separately, so the page
		// builders can swap the icon and fade the text. Assignment is by index, so the order of
		// these blocks has no effect.
		mEditMenuItems[EDIT_MENU_INDEX_MOVE] = vEditToolbar.findViewById(R.id.edit_move);
		mEditMenuItems[EDIT_MENU_INDEX_MOVE].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_MOVE] = vEditToolbar.findViewById(R.id.edit_move_icon);
		mEditMenuText[EDIT_MENU_INDEX_MOVE] = vEditToolbar.findViewById(R.id.edit_move_text);

		mEditMenuItems[EDIT_MENU_INDEX_COPY] = vEditToolbar.findViewById(R.id.edit_copy);
		mEditMenuItems[EDIT_MENU_INDEX_COPY].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_COPY] = vEditToolbar.findViewById(R.id.edit_copy_icon);
		mEditMenuText[EDIT_MENU_INDEX_COPY] = vEditToolbar.findViewById(R.id.edit_copy_text);

		mEditMenuItems[EDIT_MENU_INDEX_DELETE] = vEditToolbar.findViewById(R.id.edit_delete);
		mEditMenuItems[EDIT_MENU_INDEX_DELETE].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_DELETE] = vEditToolbar.findViewById(R.id.edit_delete_icon);
		mEditMenuText[EDIT_MENU_INDEX_DELETE] = vEditToolbar.findViewById(R.id.edit_delete_text);

		mEditMenuItems[EDIT_MENU_INDEX_LOCK] = vEditToolbar.findViewById(R.id.edit_lock);
		mEditMenuItems[EDIT_MENU_INDEX_LOCK].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_LOCK] = vEditToolbar.findViewById(R.id.edit_lock_icon);
		mEditMenuText[EDIT_MENU_INDEX_LOCK] = vEditToolbar.findViewById(R.id.edit_lock_text);

		mEditMenuItems[EDIT_MENU_INDEX_UNLOCK] = vEditToolbar.findViewById(R.id.edit_unlock);
		mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_UNLOCK] = vEditToolbar.findViewById(R.id.edit_unlock_icon);
		mEditMenuText[EDIT_MENU_INDEX_UNLOCK] = vEditToolbar.findViewById(R.id.edit_unlock_text);

		mEditMenuItems[EDIT_MENU_INDEX_RENAME] = vEditToolbar.findViewById(R.id.edit_rename);
		mEditMenuItems[EDIT_MENU_INDEX_RENAME].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_RENAME] = vEditToolbar.findViewById(R.id.edit_rename_icon);
		mEditMenuText[EDIT_MENU_INDEX_RENAME] = vEditToolbar.findViewById(R.id.edit_rename_text);

		mEditMenuItems[EDIT_MENU_INDEX_SHARE] = vEditToolbar.findViewById(R.id.edit_share);
		mEditMenuItems[EDIT_MENU_INDEX_SHARE].setOnTouchListener(this);
		mEditMenuIcons[EDIT_MENU_INDEX_SHARE] = vEditToolbar.findViewById(R.id.edit_share_icon);
		mEditMenuText[EDIT_MENU_INDEX_SHARE] = vEditToolbar.findViewById(R.id.edit_share_text);

		mNextMenuItemContainer = vEditToolbar.findViewById(R.id.edit_next_container);
		mNextMenuItem = vEditToolbar.findViewById(R.id.edit_next);
		mNextMenuItem.setOnTouchListener(this);

		mPreviousMenuItem = vEditToolbar.findViewById(R.id.edit_previous);
		mPreviousMenuItem.setOnTouchListener(this);

		mEditEmptyItem_mid = vEditToolbar.findViewById(R.id.edit_empty);
		mEditEmptyItem_1 = vEditToolbar.findViewById(R.id.edit_empty_left1);
		mEditEmptyItem_2 = vEditToolbar.findViewById(R.id.edit_empty_left2);
		mEditEmptyItem_3 = vEditToolbar.findViewById(R.id.edit_empty_left3);

		// The cast assumes the host is a ContentsActivity. It must come before updateMenu, because
		// the update helpers dereference mContentActivity.
		mContentActivity = (ContentsActivity) getActivity();

		// This first draw passes updateMenu's guard because the rename slot was just found.
		updateMenu();

		return vEditToolbar;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bConsumed = false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			ContentListFragment contentFragment = null;
			// Any exception thrown by an action is printed and swallowed, and the lift still
			// counts as consumed.
			try {
				switch (v.getId()) {
					case R.id.edit_move:
						Log.i("EditToolbarFragment", "edit_move selected.");
						isTransfering = true;
						sbMoveOrCopy = true;
						// MOVE_MODE tells the target picker this is a move. SELECTED_INFO copies
						// the action-mode info text so the picker can show what was selected.
						Intent intentForMove = new Intent(getActivity().getApplicationContext(), TargetSelectionActivity.class);
						intentForMove.putExtra("MOVE_MODE", true);

						if (null != mContentActivity) {
							final TextView infoView = (TextView) mContentActivity
								.findViewById(R.id.actionmode_text_info);
							String sText = infoView.getText().toString();
							intentForMove.putExtra("SELECTED_INFO", sText);
						}

						// Started on the activity with the shared request code, so the result is
						// delivered to the activity first.
						this.getActivity().startActivityForResult(intentForMove, INTENT_TO_TARGET_SELECTION_ACTIVITY);
						break;

					case R.id.edit_copy:
						Log.i("EditToolbarFragment", "edit_copy selected.");
						isTransfering = true;
						sbMoveOrCopy = false;
						Intent intentForCopy = new Intent(getActivity().getApplicationContext(), TargetSelectionActivity.class);
						intentForCopy.putExtra("MOVE_MODE", false);

						if (null != mContentActivity) {
							final TextView infoView = (TextView) mContentActivity
								.findViewById(R.id.actionmode_text_info);
							String sText = infoView.getText().toString();
							intentForCopy.putExtra("SELECTED_INFO", sText);
						}

						this.getActivity().startActivityForResult(intentForCopy, INTENT_TO_TARGET_SELECTION_ACTIVITY);
						break;

					case R.id.edit_delete:
						Log.i("EditToolbarFragment", "edit_delete selected.");
						isDeleting = true;
						// Delete only asks the tab to prompt; the removal itself is done by
						// ContentListFragment.
						contentFragment = getSelectedTab();
						if (contentFragment != null) {
							contentFragment.onDeletePrompt();
						}
						break;

					case R.id.edit_lock: {
						Log.i("EditToolbarFragment", "edit_lock selected.");
						isLocking = true;
						contentFragment = getSelectedTab();
						if (contentFragment != null) {
							// The lock mode is set before onSafeLockAction so that the action runs
							// in the right direction; unlock below follows the same order with
							// UNLOCK.
							contentFragment.showLoadingTimeout(5000L);
							contentFragment.setLockMode(SafeLockActivityManager.LOCK);
							contentFragment.onSafeLockAction();
						}
					}
						break;
					case R.id.edit_unlock: {
						Log.i("EditToolbarFragment", "edit_unlock selected.");
						isLocking = true;
						contentFragment = getSelectedTab();
						if (contentFragment != null) {
							contentFragment.showLoadingTimeout(5000L);
							contentFragment.setLockMode(SafeLockActivityManager.UNLOCK);
							contentFragment.onSafeLockAction();
						}
					}
						break;
					case R.id.edit_next:
						Log.i("EditToolbarFragment", "edit_next selected.");
						// Next and previous only flip between the two pages; the enable flags stay
						// unchanged.
						showEditToolbar_2();
						break;

					case R.id.edit_previous:
						Log.i("EditToolbarFragment", "edit_previous selected.");
						showEditToolbar_1();
						break;

					case R.id.edit_share:
						Log.i("EditToolbarFragment", "edit_share selected.");
						isSharing = true;
						contentFragment = getSelectedTab();
						if (contentFragment != null)
							contentFragment.onShareAction();
						break;

					case R.id.edit_rename:
						Log.i("EditToolbarFragment", "edit_rename selected.");
						isRenaming = true;
						contentFragment = getSelectedTab();
						if (contentFragment != null)
							contentFragment.onRenameAction();
						break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			bConsumed = true;
		}
		return bConsumed;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Hiding always clears bSafeBox. So when the toolbar is shown again, page three is drawn only
	 * if updateMenu raised bSafeBox in between; otherwise page one is drawn.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {

		if (hidden) {
			bSafeBox = false;
		} else {
			if (bSafeBox == false) {
				showEditToolbar_1();
			} else {
				showEditToolbar_3();
			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * Counts slots in index order. Enabled slots always count; disabled slots count only when
	 * bDisableAllMenu is set, and they are then drawn dimmed and unclickable. Counts one to four
	 * are shown, and later ones are hidden and turn on Next. Example: move, copy, delete, lock,
	 * share and rename enabled give counts one to six, so share and rename are hidden and Next
	 * appears.
	 */
	private void showEditToolbar_1() {
		Log.i("EDT", "showEditToolbar_1");

		boolean bHasNext = false;
		int nVisibleCount = 0;

		// Page-two spacers and the page-three middle spacer never appear on page one.
		mEditEmptyItem_mid.setVisibility(View.GONE);
		mEditEmptyItem_1.setVisibility(View.GONE);
		mEditEmptyItem_2.setVisibility(View.GONE);
		mEditEmptyItem_3.setVisibility(View.GONE);

		for (int i = 0; i < TOTAL_EDIT_MENU_COUNT; i++) {
			if (mEditMenuItems[i] == null) {
				Log.i("EDT", "showEditToolbar_1 - mEditMenuItems[i] is null");
				continue;
			}

			if (bEnabledMenuItem[i]) {
				nVisibleCount++;

				if (nVisibleCount < 5) {
					mEditMenuItems[i].setVisibility(View.VISIBLE);
					((ImageView) (mEditMenuIcons[i])).setImageResource(mIconNorImageResources[i]);
					((TextView) (mEditMenuText[i])).setAlpha(1f);
					mEditMenuItems[i].setClickable(true);
				} else {
					mEditMenuItems[i].setVisibility(View.GONE);
					bHasNext = true;
				}
			} else if (bDisableAllMenu) {
				nVisibleCount++;
				if (nVisibleCount < 5) {
					((ImageView) (mEditMenuIcons[i])).setImageResource(mIconDimImageResources[i]);
					((TextView) (mEditMenuText[i])).setAlpha(0.5f);
					mEditMenuItems[i].setClickable(false);
					mEditMenuItems[i].setVisibility(View.VISIBLE);
				} else {
					mEditMenuItems[i].setVisibility(View.GONE);
					bHasNext = true;
				}
			} else {
				mEditMenuItems[i].setVisibility(View.GONE);
			}
		}

		if (bHasNext == true) {
			Log.i("EDT", "mNextMenuItemContainer visible");
			mNextMenuItemContainer.setVisibility(View.VISIBLE);
			mNextMenuItem.setVisibility(View.VISIBLE);
		} else {
			if (mNextMenuItemContainer == null) {
				Log.i("EDT", "showEditToolbar_1 - mNextMenuItemContainer] is null");
			} else {
				mNextMenuItemContainer.setVisibility(View.GONE);
				mNextMenuItem.setVisibility(View.GONE);
			}

		}
		if (mPreviousMenuItem != null) mPreviousMenuItem.setVisibility(View.GONE);
		bFirstPage = true;
	}

	/**
	 * Mirrors page one's count, but shows only the slots counted after the fourth. If none
	 * qualifies, it falls back to page one, so Next can never open an empty page.
	 */
	private void showEditToolbar_2() {
		Log.i("EDT", "showEditToolbar_2");

		boolean bEmpty = true;//is empty
		int nVisibleCount = 0;

		for (int i = 0; i < TOTAL_EDIT_MENU_COUNT; i++) {
			if (mEditMenuItems[i] == null) {
				Log.i("EDT", "showEditToolbar_2 - mEditMenuItems[i] is null");
				continue;
			}

			if (bEnabledMenuItem[i]) {
				nVisibleCount++;
				if (nVisibleCount > 4) {
					mEditMenuItems[i].setVisibility(View.VISIBLE);
					((ImageView) (mEditMenuIcons[i])).setImageResource(mIconNorImageResources[i]);
					((TextView) (mEditMenuText[i])).setAlpha(1f);
					mEditMenuItems[i].setClickable(true);
					bEmpty = false;
				} else {
					mEditMenuItems[i].setVisibility(View.GONE);
				}
			} else if (bDisableAllMenu) {
				nVisibleCount++;
				if (nVisibleCount > 4) {
					((ImageView) (mEditMenuIcons[i])).setImageResource(mIconDimImageResources[i]);
					((TextView) (mEditMenuText[i])).setAlpha(0.5f);
					mEditMenuItems[i].setClickable(false);
					mEditMenuItems[i].setVisibility(View.VISIBLE);
					bEmpty = false;
				} else {
					mEditMenuItems[i].setVisibility(View.GONE);
				}
			} else {
				mEditMenuItems[i].setVisibility(View.GONE);
			}
		}

		if (bEmpty == false) {
			// Unlock is hidden here even when the loop showed it, but it has already added to
			// nVisibleCount and so still affects which spacers are used.
			mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setVisibility(View.GONE);
			mEditEmptyItem_mid.setVisibility(View.GONE);
			mNextMenuItemContainer.setVisibility(View.GONE);
			mNextMenuItem.setVisibility(View.GONE);
			mPreviousMenuItem.setVisibility(View.VISIBLE);
			bFirstPage = false;

			// The number of slots on this page picks the left spacers that pad the row. Example:
			// six counted slots give 6 - 4 = 2, so spacers one and two are shown and spacer three
			// is hidden. This branch needs a count above four, and the count cannot exceed seven,
			// so only the cases 1 to 3 can occur.
			switch (nVisibleCount - TOTAL_VISIBLE_MENU_COUNT) {
				case 1:
					mEditEmptyItem_1.setVisibility(View.VISIBLE);
					mEditEmptyItem_2.setVisibility(View.VISIBLE);
					mEditEmptyItem_3.setVisibility(View.VISIBLE);
					break;
				case 2:
					mEditEmptyItem_1.setVisibility(View.VISIBLE);
					mEditEmptyItem_2.setVisibility(View.VISIBLE);
					mEditEmptyItem_3.setVisibility(View.GONE);
					break;
				case 3:
					mEditEmptyItem_1.setVisibility(View.VISIBLE);
					mEditEmptyItem_2.setVisibility(View.GONE);
					mEditEmptyItem_3.setVisibility(View.GONE);
					break;
			}
		} else {
			showEditToolbar_1();
		}
	}

	/**
	 * Hides the first six slots (unlock is outside the loop), then shows only delete, the middle
	 * spacer and unlock. It leaves bFirstPage as it was and does not reset delete's icon or
	 * clickable state, so those keep whatever the last page one or two draw gave them.
	 */
	private void showEditToolbar_3() {
		Log.i("EDT", "showEditToolbar_3");
		mEditEmptyItem_1.setVisibility(View.GONE);
		mEditEmptyItem_2.setVisibility(View.GONE);
		mEditEmptyItem_3.setVisibility(View.GONE);

		for (int i = 0; i < TOTAL_EDIT_MENU_COUNT - 1; i++) {
			if (mEditMenuItems[i] == null) {
				Log.i("EDT", "showEditToolbar_3 - mEditMenuItems[i] is null");
				continue;
			}

			mEditMenuItems[i].setVisibility(View.GONE);
		}

		mNextMenuItemContainer.setVisibility(View.GONE);
		mNextMenuItem.setVisibility(View.GONE);
		mPreviousMenuItem.setVisibility(View.GONE);
		mEditMenuItems[EDIT_MENU_INDEX_DELETE].setVisibility(View.VISIBLE);
		mEditEmptyItem_mid.setVisibility(View.VISIBLE);
		mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setVisibility(View.VISIBLE);
		// as the other pages do for the items they show: it takes the touch, so onTouch hears the finger lift
		mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setClickable(true);
	}


	/**
	 * Plain refresh: the media-type rules are applied before the selection rules.
	 */
	protected void updateMenu() {
		updateMenu(false);
	}

	/**
	 * The rename-slot check stands for "views exist", so calls made before onCreateView do
	 * nothing. Passing true skips the media-type reset, which keeps the current lock, unlock,
	 * rename and bSafeBox settings and applies only the selection rules. The media-type rules run
	 * first because the selection rules then narrow the rename or lock choices.
	 */
	protected void updateMenu(boolean bRenameEnabled) {
		Log.d("EditToolbarFragment::updateMenu", "updateMenu() is called");
		if (mEditMenuItems[EDIT_MENU_INDEX_RENAME] != null) {
			if (false == bRenameEnabled) {
				updateMenuAccordingtoMediaType();
			}

			updateMenuAccordingtoSelection();

			if (bSafeBox) {
				showEditToolbar_3();
			} else if (bFirstPage) {
				showEditToolbar_1();
			} else {
				showEditToolbar_2();
			}
		}
	}

	/**
	 * Media type 0 narrows rename by selection count, and type 1 narrows lock by the selected
	 * rows; other types leave the flags set by the media-type pass.
	 */
	private void updateMenuAccordingtoSelection() {
		int nMediaType = mContentActivity.getSelectedTab().getMediaType();
		// 0: no specific media type, 1: image
		if (nMediaType == 0) {
			updateRenameMenu();
		} else {
			if (nMediaType == 1) {
				updateLockMenu();
			}
		}
	}

	/**
	 * Lock stays enabled only if every selected row in every adapter has media_type 1 and an
	 * is_lock value other than 1. Example: two selected images, one with is_lock 1, disable lock.
	 * With nothing selected the scan is skipped and lock is enabled. A null adapter list returns
	 * without changing the flag.
	 */
	private void updateLockMenu() {
		int nNumItemsSelected = mContentActivity.getSelectedTab().getContentListAdapter().getNumItemsSelected();
		int nMediaType = mContentActivity.getSelectedTab().getMediaType();

		boolean isImages = true;

		if (nNumItemsSelected != 0 &&
			(nMediaType == 1 || nMediaType == 0)) {
			ArrayList<ContentAdapter<?>> adap = mContentActivity.getSelectedTab().getContentAdapters();
			if (adap == null) {

				Log.d("INFO", "updateLockMenu() :: couldn't get content adapters");
				return;
			}

			try {
				for (ContentAdapter<?> cursor : adap) {
					int mediaTypeIndex = cursor.getColumnIndex("media_type");
					int isLockIndex = cursor.getColumnIndex("is_lock");
					int idIndex = cursor.getColumnIndex("_id");
					int[] selectedRows = cursor.getAllSelectedRows();
					for (int i = 0; i < selectedRows.length; ++i) {
						// A row that cannot be reached stops the scan of this adapter only, and
						// the verdict found so far stands.
						boolean isOk = cursor.moveToPosition(selectedRows[i]);
						if (!isOk) {
							break;
						}
						if (cursor.getInt(mediaTypeIndex) != 1) {
							Log.d("EditToolbarFragment::updateMenuAccordingtoSelectionCount",
								"content type = " + cursor.getType(mediaTypeIndex));
							isImages = false;
							break;
						}

						int islock = cursor.getInt(isLockIndex);
						int id = cursor.getInt(idIndex);
						Log.d("ToolBar", "islock:" + islock + "/ id:" + id);

						if (cursor.getInt(isLockIndex) == 1) {
							Log.d("EditToolbarFragment::updateMenuAccordingtoSelectionCount",
								"locked images are included in a selection");
							isImages = false;
							break;
						}
					}
				}
			} catch (Exception e) {
				// On an exception the verdict reached before the failure is still applied below.
				e.printStackTrace();
			}
		}

		if (isImages == false) {
			bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = false;
		} else {
			bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = true;
		}
	}

	/**
	 * Rename is enabled for zero or one selected item and disabled for two or more.
	 */
	private void updateRenameMenu() {
		int nNumItemsSelected = mContentActivity.getSelectedTab().getContentListAdapter().getNumItemsSelected();

		if (nNumItemsSelected > 1) {
			bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = false;
		} else {
			bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = true;
		}
	}

	/**
	 * Sets base flags per media type, following the log text: image 1, video 2, audio 3, document
	 * 15, and 0 for no specific type. An unknown type leaves every flag as it was.
	 */
	private void updateMenuAccordingtoMediaType() {
		int nMediaType = mContentActivity.getSelectedTab().getMediaType();
		switch (nMediaType) {
			case 0:
				Log.d("EditToolbarFragment::updateMenu", "Media type = none (maybe in All file)");
				bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = false;
				bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = true; // enable
																	// rename
														 		    // in all
														 		    // file label
				break;

			case 1:
				Log.d("EditToolbarFragment::updateMenu", "Media type = image");
				bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = false;

				// For images, the tab's lock ability decides between lock and unlock. Whichever is
				// chosen also sets bSafeBox, and that flag selects page three on the next redraw.
				if (mContentActivity.getSelectedTab().isPossibleToLock()) {
					bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = true;
					bEnabledMenuItem[EDIT_MENU_INDEX_UNLOCK] = false;
					bSafeBox = false;
				} else {
					bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = false;
					bEnabledMenuItem[EDIT_MENU_INDEX_UNLOCK] = true;
					bSafeBox = true;
				}
				break;

			case 3:
				Log.d("EditToolbarFragment::updateMenu", "Media type = audio");
				bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = false;
				bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = false;

				break;

			case 2:
				Log.d("EditToolbarFragment::updateMenu", "Media type = video");
				bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = false;
				bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = false;
				break;

			case 15:
				Log.d("EditToolbarFragment::updateMenu", "Media type = document");
				bEnabledMenuItem[EDIT_MENU_INDEX_LOCK] = false;
				bEnabledMenuItem[EDIT_MENU_INDEX_RENAME] = false;
				break;

			default:
				Log.d("EditToolbarFragment::updateMenu", "Unkwon Media Type");
				break;
		}
	}

	/**
	 * Returns null when the fragment is detached or the host is not a ContentsActivity, because
	 * instanceof is false for null. Every caller in this class checks for null.
	 */
	protected ContentListFragment getSelectedTab() {
		Activity activity = getActivity();
		final ContentListFragment selectedTabFragment;
		if (activity instanceof ContentsActivity) {
			selectedTabFragment = ((ContentsActivity) activity).getSelectedTab();
		} else {
			Log.d("EditToolbarFragment", "getSelectedTab() returns null");
			selectedTabFragment = null;
		}
		return selectedTabFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == INTENT_TO_TARGET_SELECTION_ACTIVITY) {
			switch (resultCode) {
				case Activity.RESULT_OK: {
					String targetPath = data.getStringExtra("SELECTED_TARGET_PATH");
					int targetDeviceId = data.getIntExtra("TARGET_DEVICE_ID", DataModel
						.getInstance().getAllDevicesDevice().getId());
					Log.i("EditToolbarFrag", ":: OnActivityResult : Target path: " + targetPath);

					ContentListFragment contentFragment = getSelectedTab();
					if (contentFragment != null) {
						contentFragment.onSendToAction(sbMoveOrCopy, targetDeviceId, targetPath);

						contentFragment.exitEditMode();
					}

				}
				break;

				default:
					break;
			}
		}
	}

	/**
	 * The getters and setters expose the busy flags so outside code can see an action in progress
	 * and clear it when that action finishes.
	 */
	public final boolean isLocking() {
		return isLocking;
	}

	public void setIsLocking(boolean bLock) {
		isLocking = bLock;
	}

	public final boolean isDeleting() {
		return isDeleting;
	}

	public void setIsDeleting(boolean bDelete) {
		isDeleting = bDelete;
	}

	public final boolean isTransfering() {
		return isTransfering;
	}

	public void setIsTransfering(boolean bTransfering) {
		isTransfering = bTransfering;
	}

	public final boolean isSharing() {
		return isSharing;
	}
	public void setIsSharing(boolean bSharing) {
		isSharing = bSharing;
	}

	public final boolean isRenaming() {
		return isRenaming;
	}
	public void setIsRenaming(boolean bRenaming) {
		isRenaming = bRenaming;
	}

	/**
	 * Neither branch redraws. Passing true only lets later draws keep disabled slots dimmed;
	 * passing false restores the default enable flags. A redraw needs updateMenu or
	 * disableAllMenu.
	 */
	public void setDisableAllMenu(boolean b) {
		bDisableAllMenu = b;

		if (bDisableAllMenu == false) {
			enableAllMenu();
		}
	}

	/**
	 * Clears every enable flag, then redraws the current page. With bDisableAllMenu set, slots
	 * stay in place, dimmed and unclickable; otherwise every slot on page one or two is hidden.
	 */
	public void disableAllMenu() {
		for (int i = 0; i < bEnabledMenuItem.length; i++) {
			bEnabledMenuItem[i] = false;
		}

		if (bSafeBox) {
			showEditToolbar_3();
		} else if (bFirstPage) {
			showEditToolbar_1();
		} else {
			showEditToolbar_2();
		}
	}

	/**
	 * Restores the constructor defaults: everything enabled except unlock, and dimming turned off.
	 */
	private void enableAllMenu() {
		bDisableAllMenu = false;

		for (int i = 0; i < bEnabledMenuItem.length; i++) {
			bEnabledMenuItem[i] = true;
		}
		bEnabledMenuItem[EDIT_MENU_INDEX_UNLOCK] = false;
	}

}
