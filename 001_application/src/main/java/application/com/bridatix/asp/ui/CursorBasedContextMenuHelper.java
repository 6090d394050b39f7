/*
 * Builds the long-press context menu for a row of a media cursor and routes the chosen item to a
 * ContextMenuActionHandler. onCreateContextMenu moves the cursor to the pressed position, looks up
 * the row's source device in the shared DataModel, and maps the media_type column to a
 * ContextItemType. It then adds each item from a fixed list that isContextMenuItemVisible allows
 * for that device and type. Each menu item's ID is its string resource ID, so
 * onContextItemSelected can route a selection back with one switch.
 */
package application.com.bridatix.asp.ui;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.ContentListFragment.ContextItemType;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;

public class CursorBasedContextMenuHelper {

	private static final Logger logger = LoggerFactory.getLogger(CursorBasedContextMenuHelper.class);

	/**
	 * The array order becomes the menu order, and each entry serves as both the item ID and the
	 * title.
	 */
	private static final int[] CONTEXT_MENU_ITEMS = new int[] {
			R.string.option_sendto,
			R.string.option_sharevia,
			R.string.option_change_display,
			R.string.option_delete,
			R.string.app_menu_detail,
	};

	public interface ContextMenuActionHandler {
		void onShareViaAction(AdapterView.AdapterContextMenuInfo info);

		void onDetailsAction(AdapterView.AdapterContextMenuInfo info);

		void onChangeDisplayAction(AdapterView.AdapterContextMenuInfo info);

		void onDeleteAction(AdapterView.AdapterContextMenuInfo info);

		void onSendToAction(AdapterView.AdapterContextMenuInfo info);
	}

	private final IDataModel dataModel = DataModel.getInstance();

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Cursor contentCursor) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Failing to reach the row throws rather than building a menu for the wrong item.
		final boolean moved = contentCursor.moveToPosition(info.position);

		if (!moved) {
			throw new IllegalStateException("Failed to move cursor to position " + info.position);
		}

		IDevice contextSourceDevice = getContextSourceDevice(contentCursor);

		// If the row has no known device, a warning is logged and the menu stays empty.
		if (contextSourceDevice == null) {
			logger.warn("Could not create context menu because no source device found for cursor row {}", DatabaseUtils.dumpCurrentRowToString(contentCursor));
			return;
		}

		final int mediaType = CursorUtils.getIntOrThrow(contentCursor, "media_type");
		final ContextItemType contextItemType = getContextItemType(mediaType);

		String title = CursorUtils.getString(contentCursor, UiUtils.getDisplayNameColumnForMediaType(mediaType));

		// A header is set only when the display-name column holds a non-empty value.
		if (StringUtils.isNotEmpty(title)) {
			menu.setHeaderTitle(title);
		}

		for (int i = 0; i < CONTEXT_MENU_ITEMS.length; i++) {
			int resId = CONTEXT_MENU_ITEMS[i];
			if (isContextMenuItemVisible(resId, contextSourceDevice, contextItemType)) {
				final MenuItem menuItem = menu.add(0, resId, i, resId);
				menuItem.setEnabled(true);
			}
		}

	}

	protected IDevice getContextSourceDevice(Cursor contentCursor) {
		final int deviceId = CursorUtils.getIntOrThrow(contentCursor, "device_id");
		return dataModel.getDeviceById(deviceId);
	}

	/**
	 * Media types not listed here throw, which aborts menu creation for that row.
	 */
	protected ContextItemType getContextItemType(int mediaType) {
		switch (mediaType) {
			// audio
			case 2:
				return ContextItemType.AUDIO;

			// video
			case 3:
				return ContextItemType.VIDEO;

			// image
			case 1:
				return ContextItemType.PHOTO;

			// plain file
			case 0:
				return ContextItemType.FILE;

			// document
			case 15:
				return ContextItemType.DOCUMENT;
		}
		throw new IllegalStateException("Unable to translate mediaType " + mediaType + " into a ContextItemType");
	}

	/**
	 * Example: an AUDIO row on a non-BLURAY device shows Send to, Change display, Delete and
	 * Details, but not Share via. Called from onCreateContextMenu, only the five types from
	 * getContextItemType arrive here.
	 */
	protected boolean isContextMenuItemVisible(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
		if (contextItemType == null) {
			logger.error("::isContextMenuItemVisible:ContextItemType contextItemType was NULL.");
			return false;
		}

		switch (resourceId) {
			case R.string.app_menu_detail:
				return ((contextItemType != ContextItemType.ALBUM) && (contextItemType != ContextItemType.GENRE) && (contextItemType != ContextItemType.IMAGE_LOCATION));

			case R.string.option_sendto:
				return (!contextItemType.equals(ContextItemType.DIRECTORY));

			case R.string.option_sharevia:
				return ((contextItemType == ContextItemType.PHOTO
						|| contextItemType == ContextItemType.VIDEO || contextItemType == ContextItemType.DOCUMENT ||
						contextItemType == ContextItemType.FILE)
						&& !contextSourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY));

			case R.string.option_delete:
				return !contextSourceDevice.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY) &&
						!contextItemType.equals(ContextItemType.DIRECTORY);

			case R.string.option_change_display:
				return (contextItemType == ContextItemType.PHOTO || contextItemType == ContextItemType.VIDEO
						|| contextItemType == ContextItemType.AUDIO || contextItemType == ContextItemType.ALBUM || contextItemType == ContextItemType.GENRE);
		}
		// Every ID added to CONTEXT_MENU_ITEMS needs a case here, or building the menu throws.
		throw new IllegalArgumentException("Unknown context menu item with resourceId " + resourceId);
	}

	/**
	 * Details, and Delete on the local device, are always enabled; everything else requires the
	 * local device's network mode to be on and the source device to be present.
	 */
	protected boolean isContextMenuItemEnabled(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
		if (resourceId == R.string.app_menu_detail
				|| (resourceId == R.string.option_delete && contextSourceDevice.isLocalDevice())) {
			return true;
		} else {
			return dataModel.getLocalDevice().getDeviceNetworkMode()
					!= CloudGatewayNetworkMode.OFF && contextSourceDevice.isPresence();
		}
	}

	/**
	 * Returns false for item IDs this helper does not own, so the caller can pass them on; the
	 * cast assumes the menu was opened from an AdapterView.
	 */
	public boolean onContextItemSelected(MenuItem item, ContextMenuActionHandler handler) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
			case R.string.app_menu_detail:
				handler.onDetailsAction(info);
				break;

			case R.string.option_change_display:
				handler.onChangeDisplayAction(info);
				break;

			case R.string.option_delete:
				handler.onDeleteAction(info);
				break;

			case R.string.option_sharevia:
				handler.onShareViaAction(info);
				break;

			case R.string.option_sendto:
				handler.onSendToAction(info);
				break;

			default:
				return false;
		}

		return true;
	}

}
