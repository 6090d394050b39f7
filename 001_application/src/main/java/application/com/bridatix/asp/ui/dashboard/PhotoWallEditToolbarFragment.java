/*
 * An edit toolbar for the photo wall with seven actions, shown as a first page of at most four
 * enabled actions, a second page with the rest, or a safe-box layout. onCreate sets which actions
 * are enabled, onCreateView finds each view and registers this fragment as its touch listener, and
 * updateMenu chooses a layout from bSafeBox and bFirstPage. Each show method sets the visibility
 * of every action and records the page it shows. A release on move, copy, delete or share calls
 * the fragment held in PhotoWallDetailActivity's static field, so that activity's onCreate must
 * run first.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.samsung.android.slinkcloud.R;

public class PhotoWallEditToolbarFragment extends Fragment implements View.OnTouchListener {
    /**
     * The total matches the length of the three per-action arrays, and the visible count is the
     * size of the first page.
     */
    private static final int TOTAL_EDIT_MENU_COUNT = 7;
    private static final int TOTAL_VISIBLE_MENU_COUNT = 4;
    /**
     * These indices select one action in mEditMenuItems, mEditMenuIcons and bEnabledMenuItem.
     */
    private static final int EDIT_MENU_INDEX_MOVE = 0;
    private static final int EDIT_MENU_INDEX_COPY = 1;
    private static final int EDIT_MENU_INDEX_DELETE = 2;
    private static final int EDIT_MENU_INDEX_SHARE = 3;
    private static final int EDIT_MENU_INDEX_RENAME = 4;
    private static final int EDIT_MENU_INDEX_LOCK = 5;
    private static final int EDIT_MENU_INDEX_UNLOCK = 6;
    private View mNextMenuItem = null;
    private View mPreviousMenuItem = null;
    private View mNextMenuItemContainer = null;
    private View mEditEmptyItem = null;
    private View[] mEditMenuItems;
    private ImageView[] mEditMenuIcons;
    /**
     * This flag decides which page updateMenu shows; the show methods set it, and
     * showEditToolbar_2 falls back to the first page when the second would be empty.
     */
    private boolean bFirstPage = true;
    private boolean bSafeBox = false;
    /**
     * Holds one enabled flag per action index; only enabled actions take a place on a page.
     */
    private boolean[] bEnabledMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arrays are sized to the seven actions, and every action starts enabled with no view
        // yet.
        bEnabledMenuItem = new boolean[7];
        mEditMenuItems = new View[7];
        mEditMenuIcons = new ImageView[7];
        for (int i = 0; i < 7; i++) {
            bEnabledMenuItem[i] = true;
            mEditMenuItems[i] = null;
        }
        // Unlock starts disabled, so six actions are enabled: move to share fill the first page,
        // and rename and lock fill the second.
        bEnabledMenuItem[6] = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every action is first made visible and given its icon selector; updateMenu then hides
        // the ones that do not belong on the current page.
        View cachedView = inflater.inflate(R.layout.edit_toolbar_layout, container, false);
        mEditMenuItems[EDIT_MENU_INDEX_MOVE] = cachedView.findViewById(R.id.edit_move);
        mEditMenuItems[EDIT_MENU_INDEX_MOVE].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_MOVE].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_MOVE] = (ImageView) cachedView.findViewById(R.id.edit_move_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_MOVE].setImageResource(R.drawable.edit_icon_move_selector);

        mEditMenuItems[EDIT_MENU_INDEX_COPY] = cachedView.findViewById(R.id.edit_copy);
        mEditMenuItems[EDIT_MENU_INDEX_COPY].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_COPY].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_COPY] = (ImageView) cachedView.findViewById(R.id.edit_copy_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_COPY].setImageResource(R.drawable.edit_icon_copy_selector);

        mEditMenuItems[EDIT_MENU_INDEX_DELETE] = cachedView.findViewById(R.id.edit_delete);
        mEditMenuItems[EDIT_MENU_INDEX_DELETE].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_DELETE].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_DELETE] = (ImageView) cachedView.findViewById(R.id.edit_delete_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_DELETE].setImageResource(R.drawable.edit_icon_delete_selector);

        mEditMenuItems[EDIT_MENU_INDEX_SHARE] = cachedView.findViewById(R.id.edit_share);
        mEditMenuItems[EDIT_MENU_INDEX_SHARE].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_SHARE].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_SHARE] = (ImageView) cachedView.findViewById(R.id.edit_share_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_SHARE].setImageResource(R.drawable.edit_icon_share_selector);

        mEditMenuItems[EDIT_MENU_INDEX_RENAME] = cachedView.findViewById(R.id.edit_rename);
        mEditMenuItems[EDIT_MENU_INDEX_RENAME].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_RENAME].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_RENAME] = (ImageView) cachedView.findViewById(R.id.edit_rename_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_RENAME].setImageResource(R.drawable.edit_icon_rename_selector);

        mEditMenuItems[EDIT_MENU_INDEX_LOCK] = cachedView.findViewById(R.id.edit_lock);
        mEditMenuItems[EDIT_MENU_INDEX_LOCK].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_LOCK].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_LOCK] = (ImageView) cachedView.findViewById(R.id.edit_lock_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_LOCK].setImageResource(R.drawable.edit_icon_lock_selector);

        mEditMenuItems[EDIT_MENU_INDEX_UNLOCK] = cachedView.findViewById(R.id.edit_unlock);
        mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setOnTouchListener(this);
        mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setVisibility(View.VISIBLE);
        mEditMenuIcons[EDIT_MENU_INDEX_UNLOCK] = (ImageView) cachedView.findViewById(R.id.edit_unlock_icon);
        mEditMenuIcons[EDIT_MENU_INDEX_UNLOCK].setImageResource(R.drawable.edit_icon_unlock_selector);
        
        // The container's parent is cast to RelativeLayout when the layout is centered, so the
        // edit_toolbar_layout must place it in one.
        mNextMenuItemContainer  = cachedView.findViewById(R.id.edit_next_container);
        mNextMenuItem = cachedView.findViewById(R.id.edit_next);
        mNextMenuItem.setOnTouchListener(this);
        mPreviousMenuItem = cachedView.findViewById(R.id.edit_previous);
        mPreviousMenuItem.setOnTouchListener(this);
        mEditEmptyItem = cachedView.findViewById(R.id.edit_empty);
        // This must run after all views are assigned, because each show method uses them without
        // null checks.
        updateMenu();
        return cachedView;
    }

    private void updateMenu() {
        // The safe-box layout takes priority over the page flag.
        if (bSafeBox) {
            showEditToolbar_3();
        } else if (bFirstPage) {
            showEditToolbar_1();
        } else {
            showEditToolbar_2();
        }
    }

    /**
     * Counts the enabled actions in index order and shows the first four. With the default flags,
     * move, copy, delete and share are counted as 1 to 4 and shown; rename (5) and lock (6) are
     * hidden and set bShowNext, and unlock is hidden because it is disabled.
     */
    private void showEditToolbar_1() {
        boolean bShowNext = false;
        int totalCount = 0;
        int i;
        for (i = 0; i < TOTAL_EDIT_MENU_COUNT; i++) {
            if (bEnabledMenuItem[i]) {
                // The check is true for counts 1 to 4, the same as not exceeding
                // TOTAL_VISIBLE_MENU_COUNT.
                if (++totalCount < 5) {
                    mEditMenuItems[i].setVisibility(View.VISIBLE);
                    mEditMenuItems[i].setClickable(true);
                } else {
                    mEditMenuItems[i].setVisibility(View.GONE);
                    bShowNext = true;
                }
            } else {
                mEditMenuItems[i].setVisibility(View.GONE);
            }
        }
        // The next container and button are hidden in both cases; only when nothing overflowed is
        // the parent RelativeLayout centered.
        if (bShowNext) {
            mNextMenuItemContainer.setVisibility(View.GONE);
            mNextMenuItem.setVisibility(View.GONE);
        } else {
            ((RelativeLayout) mNextMenuItemContainer.getParent()).setGravity(Gravity.CENTER);
            mNextMenuItemContainer.setVisibility(View.GONE);
            mNextMenuItem.setVisibility(View.GONE);
        }
        mPreviousMenuItem.setVisibility(View.GONE);
        bFirstPage = true;
    }

    /**
     * Shows only the enabled actions after the fourth; with the default flags, these are rename
     * and lock.
     */
    private void showEditToolbar_2() {
        boolean isEmpty = true;
        int totalCount = 0;
        for (int i = 0; i < TOTAL_EDIT_MENU_COUNT; i++) {
            if (bEnabledMenuItem[i]) {
                if (++totalCount > TOTAL_VISIBLE_MENU_COUNT) {
                    mEditMenuItems[i].setVisibility(View.VISIBLE);
                    mEditMenuItems[i].setClickable(true);
                    isEmpty = false;
                } else {
                    mEditMenuItems[i].setVisibility(View.GONE);
                }
            } else {
                mEditMenuItems[i].setVisibility(View.GONE);
            }
        }
        // If no enabled action lies beyond the fourth, the first page is drawn instead, which sets
        // bFirstPage back to true.
        if (!isEmpty) {
            // Unlock is hidden here even if it is enabled and the loop has just made it visible.
            mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setVisibility(View.GONE);
            mEditEmptyItem.setVisibility(View.GONE);
            mNextMenuItemContainer.setVisibility(View.GONE);
            mNextMenuItem.setVisibility(View.GONE);
            mPreviousMenuItem.setVisibility(View.VISIBLE);
            bFirstPage = false;
        } else {
            showEditToolbar_1();
        }
    }

    private void showEditToolbar_3() {
        ((RelativeLayout) mNextMenuItemContainer.getParent()).setGravity(Gravity.CENTER);
        // The loop hides indices 0 to 5, move through lock; unlock at index 6 is left untouched
        // and shown below.
        for (int i = 0; i < 6; i++) {
            mEditMenuItems[i].setVisibility(View.GONE);

        }
        mNextMenuItemContainer.setVisibility(View.GONE);
        mNextMenuItem.setVisibility(View.GONE);
        mPreviousMenuItem.setVisibility(View.GONE);

        // Delete, hidden by the loop, is shown again beside the empty spacer and unlock, giving
        // the three-item safe-box layout.
        mEditMenuItems[EDIT_MENU_INDEX_DELETE].setVisibility(View.VISIBLE);
        mEditEmptyItem.setVisibility(View.VISIBLE);
        mEditMenuItems[EDIT_MENU_INDEX_UNLOCK].setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();
        // Only the release runs an action; every other touch action returns false, so the view's
        // own touch handling still gets the event.
        if (action == MotionEvent.ACTION_UP) {
            try {
                int id = v.getId();
                // The cast assumes the host is PhotoWallDetailActivity; a ClassCastException lands
                // in the catch below.
                PhotoWallDetailActivity activity = (PhotoWallDetailActivity) getActivity();
                // A detached fragment has no activity, so the touch is reported as not handled.
                if (activity == null) {
                    return handled;
                }
                switch (id) {
                    case R.id.edit_move:
                        // Move and copy share one call, with true for move and false for copy;
                        // rename, lock, unlock, next and previous match no case but are still
                        // reported as handled.
                        PhotoWallDetailActivity.mPhotoWallDetailFragment.onSendAction(true);
                        break;
                    case R.id.edit_copy:
                        PhotoWallDetailActivity.mPhotoWallDetailFragment.onSendAction(false);
                        break;
                    case R.id.edit_delete:
                        PhotoWallDetailActivity.mPhotoWallDetailFragment.onDeleteAction();
                        break;
                    case R.id.edit_share:
                        PhotoWallDetailActivity.mPhotoWallDetailFragment.onShareAction();
                        break;
                }
                handled = true;
            } catch (Exception e) {
                e.printStackTrace();
                handled = true;
            }
        }
        return handled;
    }
}
