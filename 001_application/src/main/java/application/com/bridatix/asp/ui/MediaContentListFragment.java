/*
 * Routes the play, delete, rename, details and safe-lock actions of a cursor-backed media list to
 * the selected rows of its content adapter. Play and rename run a blocking call on a new thread
 * between showLoading(8) and hideLoading(8). Delete in the all-devices view first checks whether
 * the selection spans devices or has extra copies; if so, a device picker is shown and its
 * selection callback re-enters the delete path with the chosen device ids. The delete path filters
 * a delete adapter by device and starts a modal delete activity with request code 103.
 * onActivityResult handles that result by telling the local or remote audio player which items
 * were removed.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.safelock.SafeLockActivityManager;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileBrowserUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.IPCRemoteAudioPlayer;
import uicommon.com.bridatix.asp.IPlayerController;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DetailsDialogFragment;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.SPCUtils;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public abstract class MediaContentListFragment extends CursorBasedContentListFragment implements
		CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener {

	private static final Logger logger = LoggerFactory.getLogger(MediaContentListFragment.class);

	
	/**
	 * Casts the base class's adapter, so a subclass must install a SingleMediaTypeContentAdapter
	 * or this throws ClassCastException.
	 */
	protected final SingleMediaTypeContentAdapter getMediaContentAdapter() {
		return (SingleMediaTypeContentAdapter) getContentAdapter();
	}

	protected void playOnSPCDevice() {
		ContentAdapter<?> adapter = getContentAdapter();
		playOnSPCDevice(adapter);

	}

	/**
	 * showLoading(8) here is paired with hideLoading(8) in the posted Runnable, so the indicator
	 * stays up until the worker thread has finished.
	 */
	protected void playOnSPCDevice(final ContentAdapter<?> contentAdapter) {

		showLoading(8);

		final Thread sendPlayThread = new Thread(new Runnable() {

			// This field initializer runs when the anonymous Runnable is constructed, on the
			// calling thread, so the adapter, send-to value and sort type are read before the
			// worker thread starts.
			private final JSONObject payload = SPCUtils.createNativePlayPayload(contentAdapter, getSendToDialogFragValue(), getSPCPlayerSortType());

			@Override
			public void run() {
				// startSPCNativePlayer returns false on failure, which is inverted into isError.
				final boolean isError = !SPCUtils.startSPCNativePlayer(getActivity(), getDevice(), payload);
				// The dialog, the mini controller and the loading state are handled in a Runnable
				// posted to the fragment's handler, not directly on the worker thread.
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						hideLoading(8);
						if (isError) {
							ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.play_noti_noplay);
						} else {
							SPCUtils.startMiniControllerForNScreen(getActivity(), getDevice());
						}
						// isPlaying is cleared in both outcomes, after the error dialog or the
						// mini controller has been started.
						isPlaying = false;
					}
				});

			}

		});

		sendPlayThread.start();
	}


	/** 
	 * media types don't use the list adapter
	 */
	@Override
	protected ContentListAdapter getContentListAdapter() {
		return null;
	}

	/**
	 * Callers pass true to build per-device lists for the device picker and the details dialog,
	 * and false for the delete itself.
	 */
	protected abstract SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean showAllCopies);

	protected static class MediaContentListAdapter extends CursorBasedContentAdapter {

		private final MediaContentListFragment mMediaFragment;


		public MediaContentListAdapter(MediaContentListFragment fragment) {
			super(fragment);
			mMediaFragment = fragment;
		}

		@Override
		public void onDataLoaded(ContentAdapter<?> adapter) {
			// The subclass hook runs before the base handling, so it sees the new data before
			// super.onDataLoaded processes it.
			onContentLoaded(adapter);
			super.onDataLoaded(adapter);
		}
		
		protected void onContentLoaded(ContentAdapter<?> adapter) {
		}

		@Override
		public long getSizeItemsSelected() {
			// Reports zero for the size of the selected items.
			return 0;
		}
	}

	/**
	 * The returned sort order goes into the native play payload.
	 */
	protected abstract SPCUtils.SORT getSPCPlayerSortType();

	@Override
	protected String getSendToDialogFragValue() {
		return null;
	}

	@Override
	public void onDeletePrompt() {
		SingleMediaTypeContentAdapter adapter = getMediaContentAdapter();

		if (getDevice().isAllDevicesDevice()) {

			// Only the all-devices view runs this scan, which decides between the device picker
			// and a direct delete.
			int[] selectedRowIndexes = adapter.getAllSelectedRows();
			int deviceId = 0;
			int deviceIdIndex;
			int numDevicesIndex = adapter.getColumnIndex("num_devices");

			boolean multiCopy = false;
			// The scan stops as soon as multiCopy is set. Example: rows on devices 4, 4, 7 set it
			// at the third row; rows on device 4 with num_devices 1 and then 2 set it at the
			// second.
			for (int i = 0; i < selectedRowIndexes.length && !multiCopy; i++) {
				// Rows that cannot be positioned are skipped, so deviceId is the device of the
				// first row that can be reached.
				if (!adapter.moveToPosition(selectedRowIndexes[i])) {
					continue;
				}

				if (deviceId == 0) {
					deviceId = CursorUtils.getInt(adapter, "device_id");
				}

				// Without a num_devices column, the loop stops after recording the first device,
				// leaving multiCopy false.
				if (numDevicesIndex < 0) {
					break;
				}
				deviceIdIndex = CursorUtils.getInt(adapter, "device_id");
				if (deviceId == deviceIdIndex) {
					if (adapter.getInt(numDevicesIndex) > 1) {
						multiCopy = true;
					}
				} else {
					multiCopy = true;
				}
			}
			if (multiCopy) {
				CrossDeviceDeleteSelectorFragment dialog = new CrossDeviceDeleteSelectorFragment();

				Bundle args = new Bundle();
				SingleMediaTypeContentAdapter storageDelAdapter = getDeleteContentAdapter(true);

				// Narrowing the projection and id fields to device_id gives the picker's adapter
				// one identity per device copy.
				String[] projection = new String[] { "device_id" };
				storageDelAdapter.setProjection(projection);
				storageDelAdapter.setIdFields(projection, FIELD_TYPES_NORMAL);

				args.putParcelable("CONTENT_ADAPTER", storageDelAdapter);
				args.putString("cross_device_delete_fragment", getTag());
				dialog.setArguments(args);
				dialog.show(getActivity().getFragmentManager(), "cross_device_picker");
				// The delete then continues only through onCrossDeviceDeleteSelection.
				return;
			}

			// deviceId stays 0 if no selected row could be positioned. A device that is found but
			// not present blocks the delete with a connection error; an unknown device falls
			// through to the normal prompt.
			IDevice dataModelDevice = DataModel.getInstance().getDeviceById(deviceId);
			if (dataModelDevice != null && !dataModelDevice.isPresence()) {
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.home_noti_check_connection, (Object[]) null);
				return;
			}
		}

		super.onDeletePrompt();
	}

	@Override
	public void onCrossDeviceDeleteSelection(int[] deviceIds, Bundle callbackArgs) {
		// Deletes that come from the picker always request recycle-bin support.
		doDeleteAction(deviceIds, true);
	}

	@Override
	public void onCrossDeviceDeleteCancelled(Bundle callbackArgs) {
		// Cancelling shows the connection error only when the picker reports every device
		// disconnected; otherwise it does nothing.
		boolean isAllDevicesNotPresent = callbackArgs.getBoolean("isAllDisconnected", false);
		if (isAllDevicesNotPresent) {
			ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.home_noti_check_connection, (Object[]) null);
			return;
		}
	}

	@Override
	protected void onDeleteAction(boolean isRecycleBinSupported) {
		// With no device ids, no device filter is added and the device extra comes from the
		// current view.
		doDeleteAction(null, isRecycleBinSupported);
	}

	protected void doDeleteAction(int[] deviceIds, boolean isRecycleBinSupported) {

		SingleMediaTypeContentAdapter adapter = getDeleteContentAdapter(false);


		// device_id is put first in the sort order, so rows are grouped by device. For example,
		// "title" becomes "device_id,title".
		if (StringUtils.isEmpty(adapter.getSortOrder())) {
			adapter.setSortOrder("device_id");
		} else {
			adapter.setSortOrder("device_id" + "," + adapter.getSortOrder());
		}

		if (deviceIds != null) {
			StringBuilder selection = new StringBuilder();
			// The existing selection is parenthesised before the AND, so OR terms inside it cannot
			// bind to the device clause.
			selection.append("(").append(adapter.getSelection()).append(") AND (")
				.append(UiUtils.createSqlInParameterizedString("device_id", deviceIds.length)).append(')');
			
			String selectionStr = selection.toString();
			adapter.setSelection(selectionStr);
			
			// An empty id array still gets the clause added, but no new arguments.
			if(deviceIds.length > 0){
				String [] newSelectionArgs = new String[deviceIds.length];
				for(int index = 0; index < deviceIds.length; index++){
					newSelectionArgs[index] = Integer.toString(deviceIds[index]);
				}
				
				String[] selectionArgs = adapter.getSelectionArgs();
				// The device ids are appended after the existing arguments, in array order, so
				// they line up with the placeholders added at the end of the selection.
				selectionArgs = ArrayUtils.addAll(selectionArgs, newSelectionArgs);
				adapter.setSelectionArgs(selectionArgs);
			}
		}

		CloudGatewayMediaSet set = adapter.createMediaSet();
		Intent intent = CloudGatewayFileDeleteUtils.getInstance(getActivity()).
				createModalDeleteActivityIntent(set);

		intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
		intent.putExtra("com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", isRecycleBinSupported);
		// Exactly one picked device is passed directly. Otherwise the current device's id is used
		// if it is positive, and failing that the device of the selected items.
		if (deviceIds != null && 1 == deviceIds.length) {
			intent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", deviceIds[0]);
		} else {
			/**
			 * Pass the current device ID, or, when viewing all devices, the device of the selected items.
			 */
			if (getDevice() != null) {
				logger.debug("::doDeleteAction:getDevice() : " + getDevice());
				if (getDevice().getId() > 0) {
					intent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getDevice().getId());
				}else{
					intent.putExtra("com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY", getMultiDeviceId());
				}
			}

		}

		// Request code 103 is matched in onActivityResult.
		startActivityForResult(intent, 103);
	}
	
	/**
	 * Repeats the onDeletePrompt scan but returns only deviceId. That is set once, from the first
	 * selected row that can be positioned, and is 0 when none can be.
	 */
	private int getMultiDeviceId(){
		SingleMediaTypeContentAdapter adapter = getMediaContentAdapter();
		
		int[] selectedRowIndexes = adapter.getAllSelectedRows();
		int deviceId = 0;
		int deviceIdIndex;
		int numDevicesIndex = adapter.getColumnIndex("num_devices");

		boolean multiCopy = false;
		for (int i = 0; i < selectedRowIndexes.length && !multiCopy; i++) {
			if (!adapter.moveToPosition(selectedRowIndexes[i])) {
				continue;
			}

			if (deviceId == 0) {
				deviceId = CursorUtils.getInt(adapter, "device_id");
			}

			if (numDevicesIndex < 0) {
				break;
			}
			deviceIdIndex = CursorUtils.getInt(adapter, "device_id");
			if (deviceId == deviceIdIndex) {
				if (adapter.getInt(numDevicesIndex) > 1) {
					multiCopy = true;
				}
			} else {
				multiCopy = true;
			}
		}
		return deviceId;
	}

	@Override
	protected void onSafeLockAction() {
		SafeLockActivityManager safeLockActivityManager = new SafeLockActivityManager(getActivity());
		// lockMode comes from the base class, and the result arrives under
		// SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK.
		safeLockActivityManager.startActivityForLock(this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, lockMode, new Intent());

	}

	@Override
	public void onRenameAction() {
		ContentAdapter<?> adapter = getContentAdapter();
		// With no selection, moveToPosition(-1) returns false, so nothing happens.
		int renamePos = -1; // Assume no item selected...
		if (adapter.getAllSelectedRows().length > 0) {
			renamePos = adapter.getAllSelectedRows()[0];
		}

		if (adapter.moveToPosition(renamePos)) {
			String path = CursorUtils.getString(adapter, "_display_name");
			String dirId = null;
			String fileId = CursorUtils.getString(adapter, "source_media_id");
			int deviceId = CursorUtils.getInt(adapter, "device_id");

			// Only the last path segment of the display name is offered for editing.
			File file = new File(path);
			final String filename = file.getName();

			// Final copies let the dialog and thread callbacks use these row values after the
			// cursor has moved.
			final String fileIdFinal = fileId;
			final int deviceIdFinal = deviceId;

			Log.i("CloudManager", "MediaContentListFragment::OnRenameAction(), path = " + path + ", filename = " + filename
					+ ", dirId = " + dirId + ", fileId = " + fileId + ", deviceId = " + deviceId);

			final LinearLayout linear = (LinearLayout) View.inflate(getActivity(), R.layout.rename_file, null);

			final EditText renameEdit = (EditText) linear.findViewById(R.id.rename_popup_edit);
			renameEdit.setText(filename);

			// The watcher is attached after setText, so the initial filename does not trigger it.
			renameEdit.addTextChangedListener(new TextWatcher() {
				String renameEditText = "";
				// One toast is built per watcher and reused on each overflow.
				Toast maxLengthReachedToast = Toast.makeText(getActivity().getApplicationContext(),
						String.format(getString(R.string.popup_max_characteres_reached), 50),
						Toast.LENGTH_SHORT);

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// This has to be here, or the anonymous inner class won't compile.
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 50) {
						maxLengthReachedToast.show();
					}
				}

				// Over 50 characters, the field goes back to the last accepted text. For example,
				// a 50-character name plus one typed character reverts to those 50 characters. If
				// nothing has been accepted yet, the current text is cut to its first 50
				// characters. The setText call fires the watcher again with 50 or fewer
				// characters, which takes the else branch and records the text.
				public void afterTextChanged(Editable s) {
					if (s.length() > 50) {
						if (renameEditText.equals("")) {
							renameEditText = renameEdit.getText().toString().substring(0, 50);
						}
						renameEdit.setText(renameEditText);
						renameEdit.setSelection(renameEditText.length());
					} else {
						renameEditText = renameEdit.getText().toString();
					}
				}
			});

			new AlertDialog.Builder(getActivity()).setTitle(R.string.option_rename_button)
					.setIcon(R.drawable.drawer_icn_rename_dark).setView(linear)
					.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The edited name is read when confirm is pressed, not when the dialog
							// is built.
							final EditText renameEdit = (EditText) linear.findViewById(R.id.rename_popup_edit);
							final Editable renamed = renameEdit.getText();

							MediaContentListFragment.this.showLoading(8);
							// The activity is captured once on the UI thread, and the worker and
							// its UI callback both use it.
							final Activity activity = getActivity();

							final Thread renameThread = new Thread(new Runnable() {
								@Override
								public void run() {
									CloudGatewayFileBrowserUtils fileUtils = CloudGatewayFileBrowserUtils.getInstance(activity);
									// Sends the row's device id, source media id and the new name;
									// the loading indicator is hidden after the call returns,
									// whatever its outcome.
									fileUtils.mrrControlCommand(deviceIdFinal, 3, null, fileIdFinal, renamed.toString());

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											MediaContentListFragment.this.hideLoading(8);
										}
									});

								}

							});
							renameThread.start();

						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						/*
						 * Cancel button was clicked. Do nothing.
						 */
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();

		}
	}

	@Override
	protected void onDetailsAction() {
		ContentAdapter<?> adapter = getContentAdapter();
		int detailPos = -1; // Assume no item selected...
		if (adapter.getAllSelectedRows().length > 0) {
			detailPos = adapter.getAllSelectedRows()[0];
		}

		if (adapter.moveToPosition(detailPos)) {
			DetailsDialogFragment newFrag;

			// In the all-devices view, items with more than one copy also get a per-device
			// adapter; otherwise the boolean tells the dialog whether the view is all-devices.
			if (getDevice().isAllDevicesDevice()) {
				// TODO: do we actually need to check if the item has only one copy, and send in the adapter?
				// just always sending in the adapter would simplify things
				int numDevices = CursorUtils.getInt(adapter, "num_devices");
				if (numDevices > 1) {
					SingleMediaTypeContentAdapter storageDetailsAdapter = getDeleteContentAdapter(true);
					storageDetailsAdapter.initContext(getActivity());
					// Loading happens synchronously on the calling thread, so the details dialog
					// opens with per-device data already present.
					storageDetailsAdapter.loadDataSynchronously();

					newFrag = DetailsDialogFragment.newInstance(getActivity(), adapter, storageDetailsAdapter);
				} else {
					newFrag = DetailsDialogFragment.newInstance(getActivity(), adapter, true);
				}
			} else {
				newFrag = DetailsDialogFragment.newInstance(getActivity(), adapter, false);
			}

			newFrag.show(getActivity().getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.debug("onActivityResult: " + requestCode + ", res: " + resultCode + ", data: " + data);

		switch (requestCode) {
			case 103: {
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						// The delete list is forwarded only when the embedded player is installed
						// and the native player is not possible for the current adapter.
						if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED
								&& !NativePlayerStarter.getInstance().isNativePlayerPossible(getContentAdapter(), getActivity())) {

							String[] deleteList = data.getStringArrayExtra("EXTRA_DELETE_LIST");

							// An empty remote device id sends the list to the local audio player;
							// otherwise it goes to the remote player.
							if (StringUtils.isEmpty(getRemoteDeviceId())) {
								ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getAudioPlayer()
										.onSongsDeleted(Arrays.asList(deleteList));
							} else {
								IPCRemoteAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController")
										.getRemoteAudioPlayer();

								// Ids are compared as strings. If the remote now-playing item was
								// deleted, the mini player is sent a cancel broadcast before the
								// list is passed on.
								if (Arrays.asList(deleteList).contains(Integer.toString(remoteplayer.getNowPlayingId()))) {
									Intent cancel = new Intent("com.bridatix.asp.ui.NotificationMiniPlayer.CANCEL");
									ServiceLocator.get(ASPApplication.class).getApplicationContext().sendBroadcast(cancel);
								}
								remoteplayer.onSongsDeleted(Arrays.asList(deleteList));
							}
						}
					}
				}

				break;
			}
		}
	}

	private String getRemoteDeviceId() {
		// Without the embedded player this returns null, which the caller's isEmpty check treats
		// like no remote device.
		if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
			return ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController")
					.getNotificationMiniPlayer().getRemoteDeviceID();
		}
		return null;
	}

}
