/*
 * Reads the device list from the intent, adds the lanes fragment on a fresh start only, and runs
 * one action mode for the edit actions. Each time the action mode is prepared, it asks the
 * fragment, item by item, whether a menu item is hidden, shown, or shown but disabled. Item clicks
 * go to the fragment's onOptionsItemSelected. Ending the action mode, by finish() or by the user,
 * takes the fragment out of edit mode. openActionMode must run before updateSelectionCount or
 * openEditToolbar have any effect, because both do nothing while mActionMode is null.
 */
package application.com.bridatix.asp.ui;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

import application.com.bridatix.asp.datamodel.DataModel;

/**
 * Shows the duplicated images of one set of devices in lanes (DuplicateImageMultilaneFragment).
 * The extra "DupImageInfo" holds the device count followed by the device ids. Selecting images opens
 * an action mode whose menu holds the page's edit actions.
 */
public class DuplicateImageMultilaneActivity extends LifecycleTrackingActivity {

	/**
	 * getFragment finds the fragment by this tag, including one that the fragment manager restored
	 * after the activity was recreated.
	 */
	private static final String FRAGMENT_TAG = "duplicate_image_multilane";

	/**
	 * Set in onCreate and never null afterwards; when the extra is missing it holds the single
	 * value 0, a device count of zero with no ids.
	 */
	public ArrayList<Integer> mDupImageInfo;

	/**
	 * Non-null only while an action mode is shown; onDestroyActionMode resets it so the next
	 * openActionMode can start a new one.
	 */
	private ActionMode mActionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Filled before super.onCreate, so the field is already set while the base class's
		// onCreate runs.
		mDupImageInfo = getIntent().getIntegerArrayListExtra("DupImageInfo");
		if (mDupImageInfo == null) {
			mDupImageInfo = new ArrayList<Integer>();
			mDupImageInfo.add(0);
		}
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment under FRAGMENT_TAG, so
		// adding one here as well would leave two.
		if (savedInstanceState == null) {
			DuplicateImageMultilaneFragment fragment = new DuplicateImageMultilaneFragment();
			Bundle args = new Bundle();
			// The fragment gets the id of the all-devices device rather than the id of one device.
			args.putInt(ContentsActivityInterface.INTENT_DEVICE_ID, DataModel.getInstance().getAllDevicesDevice().getId());
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		}
	}

	private ContentListFragment getFragment() {
		return (ContentListFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
	}

	public void openActionMode() {
		// A second call while an action mode is shown does nothing.
		if (mActionMode != null) {
			return;
		}
		mActionMode = startActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.contents_actionmode_menu, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				ContentListFragment fragment = getFragment();
				// Returning false tells the action mode that the menu was not updated, so items
				// keep their current state until the fragment and its adapter exist.
				if (fragment == null || fragment.getContentListAdapter() == null) {
					return false;
				}
				int itemCount = fragment.getContentAdapter() == null ? 0 : fragment.getContentAdapter().getCount();
				// the fragment's list adapter is a stand-in that counts nothing; its content adapter holds the selection
				int selected = fragment.getContentAdapter() == null ? 0 : fragment.getContentAdapter().getNumRowsMultiSelected();
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					// For example, GONE hides the item, VISIBLE shows and enables it, and any
					// other state shows it disabled.
					ContentListFragment.MenuState state = fragment.isMenuVisible(item.getItemId(), true, itemCount, selected, true);
					item.setVisible(state != ContentListFragment.MenuState.GONE);
					item.setEnabled(state == ContentListFragment.MenuState.VISIBLE);
				}
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				ContentListFragment fragment = getFragment();
				// A click is reported as unhandled when the fragment is gone.
				return fragment != null && fragment.onOptionsItemSelected(item);
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Cleared on every end of the mode, whether from closeActionMode or from the user
				// dismissing it.
				mActionMode = null;
				ContentListFragment fragment = getFragment();
				if (fragment != null && fragment.isEditing()) {
					fragment.exitEditMode();
				}
			}
		});
	}

	public void closeActionMode() {
		if (mActionMode != null) {
			// finish() leads to onDestroyActionMode, which clears mActionMode and ends the
			// fragment's edit mode.
			mActionMode.finish();
		}
	}

	/** The action mode's menu is this screen's edit toolbar. */
	public void openEditToolbar() {
		if (mActionMode != null) {
			// invalidate() runs onPrepareActionMode again, so item visibility follows the
			// fragment's current state.
			mActionMode.invalidate();
		}
	}

	public void updateSelectionCount(ContentListFragment fragment, int numItemsSelected, long sizeItemsSelected, boolean selectAllEnabled) {
		if (mActionMode != null) {
			// The title combines the count with a readable size; for example, 3 items totalling
			// 2,097,152 bytes show a size of about 2 MB. The invalidate that follows recomputes
			// which items apply to the new selection.
			mActionMode.setTitle(getString(R.string.contents_selected_count, numItemsSelected, Formatter.formatFileSize(this, sizeItemsSelected)));
			mActionMode.invalidate();
		}
	}
}
