/*
 * Shows a dialog listing the devices that hold a piece of media, lets the user tick which ones to
 * delete it from, and reports the chosen device IDs or a cancel to the hosting Activity. The
 * content adapter passed in the fragment arguments is loaded in onActivityCreated and reloaded in
 * onStart when needed. Its callbacks land in the inner list adapter, which rebuilds the device
 * list, drops stale selections and resizes the list. The selected IDs and the default-selection
 * flag live in that inner adapter; they are saved with the instance state and read back in
 * onCreate before the first load starts. The hosting Activity must implement the listener
 * interface, or onAttach throws.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.IntVector;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Collections;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DeviceSorter;

/**
 * A DialogFragment for prompting the user to selectg one or more devices from
 * which to delete a piece of media.
 */
public class CrossDeviceDeleteSelectorFragment extends DialogFragment {
	/**
	 * Argument key under which the caller must supply a Parcelable SingleMediaTypeContentAdapter
	 * before the fragment is created; onCreate reads it and the lifecycle methods use it without a
	 * null check.
	 */
	public static final String ARG_CONTENT_ADAPTER = "CONTENT_ADAPTER";

	/**
	 * Saved-state keys for the selected device IDs and for the flag that says whether the
	 * automatic selection of local devices still applies.
	 */
	private static final String SAVE_STATE_SELECTED_IDS = "SAVE_STATE_SELECTED_IDS";
	private static final String SAVE_STATE_SELECT_ALL_FIRST_TIME = "SAVE_STATE_SELECT_ALL_FIRST_TIME";

	/**
	 * Both callbacks receive the fragment's own arguments Bundle, so the caller can tell which
	 * media the dialog was about.
	 */
	public interface CrossDeviceDeleteSelectorFragmentListener {
		void onCrossDeviceDeleteSelection(int[] mSelectedDeviceIds, Bundle args);

		void onCrossDeviceDeleteCancelled(Bundle args);
	}

	private CrossDeviceDeleteSelectorFragmentListener mListener;

	private SingleMediaTypeContentAdapter mContentAdapter;
	private CrossDeviceDeleteSelectorAdapter mAdapter;

	private AlertDialog mDialog;
	private ListView mList;

	/**
	 * Time of the last onStop in milliseconds, passed to registerListener in onStart; it stays 0
	 * until the first stop.
	 */
	private long mLastDeregister = 0;
	/**
	 * Loading overlay; it stays null until onCreateDialog runs, so showLoading does nothing before
	 * then.
	 */
	private View mProgress = null;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof CrossDeviceDeleteSelectorFragmentListener) {
			mListener = (CrossDeviceDeleteSelectorFragmentListener)activity;
		} else {
			throw new IllegalStateException("The owning Activity of " + getClass().getSimpleName() + " must implement " + CrossDeviceDeleteSelectorFragmentListener.class.getSimpleName() + ".");
		}

		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.cross_device_delete_selector, null);
		mList = (ListView) view.findViewById(android.R.id.list);
		// mAdapter already exists here because onCreate runs before onCreateDialog.
		mList.setAdapter(mAdapter);

		mProgress = view.findViewById(R.id.loading_layout);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.common_popup_notification);
		// Delete
		builder.setPositiveButton(R.string.option_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The selection is read as an int array before dismissing, then handed to the
				// listener together with the arguments.
				int[] selectedDeviceIds = mAdapter.mSelectedDeviceIds.toArray();
				dismiss();

				if (mListener != null) {
					mListener.onCrossDeviceDeleteSelection(selectedDeviceIds, getArguments());
				}
			}
		});

		// Cancel
		builder.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dismiss();

				if (mListener != null) {
					mListener.onCrossDeviceDeleteCancelled(getArguments());
				}
			}
		});

		builder.setView(view);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so each key press acts once; returning false keeps
				// the dialog's default key handling, so back still closes the dialog after the
				// cancel callback.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Enter and D-pad center toggle the focused row by reusing its click listener.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
						// if enter key is pressed
						final View selectedView = mList.getSelectedView();

						if (selectedView != null) {
							selectedView.performClick();
						}
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						// if back key is pressed
						if (mListener != null) {
							mListener.onCrossDeviceDeleteCancelled(getArguments());
						}
					}

				}

				return false;
			}
		});

		mDialog = builder.create();
		// Restyles the buttons on L or later and enables Delete only if data has loaded and at
		// least one device is selected, so a freshly shown dialog with no data yet starts with
		// Delete disabled.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				final Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				final Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

				if (UiUtils.isLOrLater()) {
					if (positiveButton != null) {
						positiveButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
					}

					if (negativeButton != null) {
						negativeButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
					}

				}

				if (positiveButton != null) {
					if (mContentAdapter != null && mAdapter.mSelectedDeviceIds != null) {
						positiveButton.setEnabled(mContentAdapter.isDataLoaded() && mAdapter.mSelectedDeviceIds.size() > 0);
					}
				}
			}
		});

		return mDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContentAdapter = getArguments().getParcelable(ARG_CONTENT_ADAPTER);
		mAdapter = new CrossDeviceDeleteSelectorAdapter();

		// Restoring the flag and IDs here, before onActivityCreated starts loading, lets
		// onDataLoaded keep the user's earlier choice instead of selecting local devices again.
		if (savedInstanceState != null) {
			mAdapter.mIsDefaultSelection = savedInstanceState.getBoolean(SAVE_STATE_SELECT_ALL_FIRST_TIME);

			final int[] savedSelectedIds = savedInstanceState.getIntArray(SAVE_STATE_SELECTED_IDS);
			if (savedSelectedIds != null) {
				for (int i = 0; i < savedSelectedIds.length; i++) {
					mAdapter.mSelectedDeviceIds.insert(savedSelectedIds[i]);
				}
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SAVE_STATE_SELECT_ALL_FIRST_TIME, mAdapter.mIsDefaultSelection);

		// The array is stored only when non-empty; onCreate treats a missing array as an empty
		// selection.
		if (mAdapter.mSelectedDeviceIds.size() > 0) {
			outState.putIntArray(SAVE_STATE_SELECTED_IDS, mAdapter.mSelectedDeviceIds.toArray());
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first registration passes 0 as the last-deregister time, and loading always starts
		// here with the spinner shown.
		mContentAdapter.initContext(getActivity());
		mContentAdapter.registerListener(mAdapter, 5000, 0);
		mContentAdapter.loadData();
		showLoading(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reloads when registerListener returns true or nothing has loaded yet; otherwise the list
		// is already filled, so the spinner is just hidden.
		if (mContentAdapter.registerListener(mAdapter, 5000, mLastDeregister) || !mContentAdapter.isDataLoaded()) {
			mContentAdapter.loadData();
			showLoading(true);
		} else {
			showLoading(false);
		}

	}

	@Override
	public void onStop() {
		// The stop time is recorded before deregistering, so the next onStart can pass it to
		// registerListener.
		mLastDeregister = System.currentTimeMillis();
		mContentAdapter.deregisterListener(mAdapter);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mContentAdapter.destroy();
		super.onDestroy();
	}

	private void showLoading(boolean show) {
		if (mProgress != null) {
			mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Caches a row's views along with the ID of the device currently bound to it; click listeners
	 * read that ID when clicked, so a recycled row toggles the right device.
	 */
	private static class ViewHolder {
		public int mDeviceId;
		public final CheckBox mCheckbox;
		public final ImageView mDeviceImage;
		public final TextView mDeviceName;
		public final TextView mNotConnected;

		public ViewHolder(View view) {
			mCheckbox = (CheckBox)view.findViewById(R.id.checkbox);
			mDeviceImage = (ImageView)view.findViewById(R.id.device_image);
			mDeviceName = (TextView)view.findViewById(R.id.device_name);
			mNotConnected = (TextView)view.findViewById(R.id.not_connected);
		}
	}

	/**
	 * Serves both as the ListView adapter and as the content adapter's listener, and owns the
	 * selection state.
	 */
	private class CrossDeviceDeleteSelectorAdapter extends BaseAdapter implements ContentAdapter.ContentAdapterListener {
		private final IntVector mSelectedDeviceIds = new IntVector(10, 10, true, true);
		private final ArrayList<IDevice> mDeviceList = new ArrayList<IDevice>(10);

		/**
		 * True until the user clicks any row; while it is true, each load adds every device with
		 * LOCAL transport to the selection.
		 */
		private boolean mIsDefaultSelection = true;

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mDeviceList.get(position).getId();
		}

		/**
		 * Always reports non-empty, so the ListView never switches to an empty view.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Activity activity = getActivity();
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.cross_device_delete_item, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			final IDevice device = mDeviceList.get(position);
			viewHolder.mDeviceId = device.getId();
			viewHolder.mDeviceName.setText(device.getDisplayName());

			// Listeners are set again on every bind, and the row and its checkbox toggle the same
			// way.
			setViewOnClickListener(convertView, viewHolder);
			setViewOnClickListener(viewHolder.mCheckbox, viewHolder);

			// initialize things for the new view in case it's being recycled
			viewHolder.mDeviceImage.setImageDrawable(null);

			// Web storage devices get their icon through the shared image loader; other devices
			// get a bundled icon chosen by physical type and presence.
			if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
				CloudGatewayImageLoaderSingleton.getInstance(activity).loadDeviceIcon(device.getId(),
						CloudGatewayMediaStore.Device.IconSize.SMALL, CloudGatewayMediaStore.Device.IconTheme.LIGHT, new int[0], viewHolder.mDeviceImage);
			} else {
				viewHolder.mDeviceImage.setImageResource(DeviceHelper.getSendToIconByType(
						device.getDevicePhysicalType(), device.isPresence()));
			}

			// The checkbox state comes from the selection set, never from the recycled view.
			viewHolder.mCheckbox.setChecked(mSelectedDeviceIds.contains(viewHolder.mDeviceId));

			// mDeviceList never holds BLURAY devices, so only offline devices are greyed out and
			// made unclickable; the "not connected" label is hidden in both branches.
			if (!device.isPresence() || device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.BLURAY) {
				convertView.setEnabled(false);
				viewHolder.mDeviceName.setTextColor(getResources().getColorStateList(R.drawable.device_off_text_color_selector));

				viewHolder.mCheckbox.setEnabled(false);
				viewHolder.mNotConnected.setVisibility(View.GONE);
			} else {
				convertView.setEnabled(true);
				viewHolder.mDeviceName.setTextColor(0xFF1E1E1E);
				viewHolder.mCheckbox.setEnabled(true);
				viewHolder.mNotConnected.setVisibility(View.GONE);
			}

			return convertView;
		}

		private void setViewOnClickListener(View view, final ViewHolder viewHolder) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the device in the selection, updates the checkbox, and keeps Delete
					// enabled only while something is selected.
					final boolean deviceIsSelected = mSelectedDeviceIds.contains(viewHolder.mDeviceId);
					// update backing data
					if (deviceIsSelected) {
						mSelectedDeviceIds.remove(viewHolder.mDeviceId);
					} else {
						mSelectedDeviceIds.insert(viewHolder.mDeviceId);
					}

					// update view
					viewHolder.mCheckbox.setChecked(!deviceIsSelected);
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mSelectedDeviceIds.size() > 0);

					// the user has made some kind of selection, so we no
					// longer want the
					// default behavior of selecting all local devices
					mIsDefaultSelection = false;
				}
			});
		}

		/**
		 * Worked example: with the selection {3, 7} and cursor rows for devices 3 and 5,
		 * previouslySelected ends as {7}, which is removed, leaving {3} plus 5 if 5 is a local
		 * device and the default selection still applies.
		 */
		@Override
		public void onDataLoaded(ContentAdapter<?> adapter) {
			mDeviceList.clear();

			// Working copy of the selection; every ID found in the cursor is removed from it, so
			// what remains are IDs that are no longer present.
			final IntVector previouslySelected = new IntVector(mSelectedDeviceIds);

			final IDataModel dataModel = DataModel.getInstance();

			if (adapter.moveToFirst()) {
				do {
					final int deviceId = CursorUtils.getInt(adapter, "device_id");
					previouslySelected.remove(deviceId);

					final IDevice device = dataModel.getDeviceById(deviceId);

					if (mIsDefaultSelection && device != null && device.getDeviceTransportType() == CloudGatewayDeviceTransportType.LOCAL) {
						mSelectedDeviceIds.insert(deviceId);
					}

					// Devices missing from the data model or of BLURAY type are left out of the
					// list.
					if (device != null && device.getDevicePhysicalType() != CloudGatewayDevicePhysicalType.BLURAY) {
						mDeviceList.add(device);
					}

				} while (adapter.moveToNext());
			}

			// An empty list counts as all disconnected too.
			boolean allDisconnected = true;
			for (IDevice device : mDeviceList) {
				if (device.isPresence()) {
					allDisconnected = false;
					break;
				}
			}

			// When no listed device is present, the dialog closes and the cancel callback runs
			// with "isAllDisconnected" set on the fragment's own arguments Bundle.
			if (allDisconnected) {
				dismiss();

				if (mListener != null) {
					Bundle args = getArguments();
					args.putBoolean("isAllDisconnected", true);
					mListener.onCrossDeviceDeleteCancelled(args);
				}
			} else {
				// If any previously selected devices were not in the device
				// list, clean those selections up
				mSelectedDeviceIds.remove(previouslySelected);
				Collections.sort(mDeviceList, DeviceSorter.ALL_DEVICE_COMPARATOR);
				mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mSelectedDeviceIds.size() > 0);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mList.getLayoutParams();
				// The list height is the cell height times the device count, capped at the maximum
				// list height; with 60px cells, 3 devices and a 240px cap it is 180px, and with 5
				// devices it is 240px and the list scrolls.
				params.height = Math.min(getResources().getDimensionPixelOffset(R.dimen.cross_device_delete_cell_height)
						* mDeviceList.size(), getResources().getDimensionPixelOffset(R.dimen.cross_device_delete_list_height));
				mList.setLayoutParams(params);

				showLoading(false);
				notifyDataSetChanged();
			}
		}

		/**
		 * The data changed, so it is reloaded; the list is refreshed when onDataLoaded runs again.
		 */
		@Override
		public void onDataSetChanged(ContentAdapter<?> adapter) {
			showLoading(true);
			adapter.loadData();
		}

		@Override
		public void onDataSetInvalidated(ContentAdapter<?> adapter) {
			notifyDataSetInvalidated();
		}

		/**
		 * On failure only the spinner is hidden; the list keeps whatever it showed before.
		 */
		@Override
		public void onLoadFailed(ContentAdapter<?> adapter) {
			showLoading(false);
		}
	}

}
