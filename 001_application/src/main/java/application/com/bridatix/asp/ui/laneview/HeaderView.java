/*
 * Renders a lane header from an integer device id: an icon, a label, and for some devices a
 * used/total capacity row with a percentage bar. Four bind variants choose the assets for the
 * multi, single, double and triple lane layouts. They read the device from DataModelSLPF for
 * transport type, alias and capacities, and from DataModel for web storage type and capacities.
 * All four store the id in mDeviceId and return early when it repeats. Two static helpers map an
 * id to a lane or status bar colour, and two resizeProgress overloads set the capacity row widths
 * once the lane size is known.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

import uicommon.com.bridatix.asp.datamodel.IDevice;

@EViewGroup(R.layout.main_header)
public class HeaderView extends RelativeLayout {

	/**
	 * Label that shows either a string resource for a fixed id or the device alias.
	 */
	@ViewById
	TextView text;

	@ViewById
	ImageView icon;

	/**
	 * Volume text is set only by bindSingle; bind, bindDouble and bindTriple set it to GONE.
	 */
	@ViewById
	TextView volume;

	/**
	 * Container of the used, slash and total labels and the bar; bind makes it visible only for id
	 * 1 and for web storage devices.
	 */
	@ViewById
	LinearLayout header_progressbar;

	@ViewById
	TextView header_total_size;
	@ViewById
	TextView header_use_size;
	@ViewById
	TextView header_slash;
	@ViewById
	ProgressBar header_progress;

	/**
	 * Id last drawn, starting at -3 so the first bind always draws; -3 is not matched by any
	 * branch. All four bind variants share this field, so calling one variant with the id another
	 * variant just drew returns without redrawing.
	 */
	int mDeviceId = -3;

	public HeaderView(Context context) {
		super(context);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Multi-lane header with a capacity bar for id 1 and web storage. Rebinding the same id is a
	 * no-op; a device's capacity change shows in the new header that MultiLaneView.redrawHeaders
	 * has drawn.
	 */
	public void bind(final int deviceId) {

		// Skipping a repeated id avoids resetting drawables and layout params on every adapter
		// pass, but it also means capacity changes for the same id are not redrawn here.
		if (mDeviceId == deviceId) {
			return;
		} else {
			mDeviceId = deviceId;
		}
		Log.d("lane_head", "bind : device = " + deviceId);
		// Volume text belongs to the single-lane header only, so the multi-lane header hides it.
		volume.setVisibility(View.GONE);
		// Special ids such as -1 or -2 may have no DeviceSLPF entry, in which case the transport
		// type stays null and the web storage branch below cannot match.
		DeviceSLPF tempDevice = DataModelSLPF.getInstance().getDeviceById(deviceId);
		CloudGatewayDeviceTransportType tempDeviceTransportType = null;

		if (tempDevice != null) {
			tempDeviceTransportType = tempDevice.getDeviceTransportType();
		}

		// Fixed ids are tested before the transport type, so ids -1, -2, 1 and -9999 never reach
		// the web storage branch even if a device with that id reports WEB_STORAGE.
		if (deviceId == -1) {

			icon.setImageResource(R.drawable.multi_icon_cloud_add);
			text.setText(R.string.cloud);
			text.setTextColor(getResources().getColor(R.color.settings_storage_hide_text_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

			header_progressbar.setVisibility(View.GONE);

		} else if (deviceId == -2) {

			icon.setImageResource(R.drawable.multi_icon_active_all);
			text.setText(R.string.all_devices);
			text.setTextColor(getResources().getColor(R.color.basic_section_header_text_color));

			// The all-devices icon takes the wider main_header_all_icon_size width with the usual
			// height, unlike every other branch, which uses a square icon.
			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_all_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

			header_progressbar.setVisibility(View.GONE);

		} else if (deviceId == 1) {

			icon.setImageResource(R.drawable.multi_icon_active_device);
			text.setText(R.string.device);
			text.setTextColor(getResources().getColor(R.color.device_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);
			// Capacity row is shown only in this branch and the web storage branch; every other
			// branch hides it, so a reused view never keeps a stale bar.
			header_progressbar.setVisibility(View.VISIBLE);
			header_use_size.setTextColor(getResources().getColor(R.color.device_color));
			header_slash.setTextColor(getResources().getColor(R.color.device_color));
			header_total_size.setTextColor(getResources().getColor(R.color.device_color));
			header_progress.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_device_progress));
			// Capacities come from DataModel, not from the DataModelSLPF device looked up above.
			IDevice mDevice = DataModel.getInstance().getDeviceById(deviceId);
			long mTotal = mDevice.getCapacityInBytes();
			long mUsed = mDevice.getUsedCapacityInBytes();
			header_use_size.setText(UiUtils.formatShortFileSize(getContext(), mUsed));
			header_total_size.setText(UiUtils.formatShortFileSize(getContext(), mTotal));
			header_progress.setMax(100);
			// Percentage is truncated, not rounded: used 3 GB of 8 GB gives 0.375, then 37.5, then
			// 37.
			float mCurrentValue = 0;

			// A zero total keeps the bar at 0 instead of dividing by zero.
			if (mTotal != 0) {
				mCurrentValue = mUsed / (float) mTotal;
			}

			header_progress.setProgress((int) (mCurrentValue * 100));

		} else if (deviceId == -9999) {

			// Unlike the other branches, the safety box branch leaves the icon layout params as a
			// previous binding set them.
			text.setText(R.string.safety_box);
			text.setTextColor(getResources().getColor(R.color.device_color));
			icon.setImageResource(R.drawable.lock_icon_safelock);
			header_progressbar.setVisibility(View.GONE);

		} else if (tempDeviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE) {

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);
			header_progressbar.setVisibility(View.VISIBLE);
			// If the type matches none of the three known strings, the icon, label and colours
			// keep whatever the previous binding set, while the capacity text and bar below are
			// still updated.
			String tempValue = DataModel.getInstance().getDeviceById(deviceId).getWebStorageType();
			if (tempValue.equals("googledrive")) {
				icon.setImageResource(R.drawable.multi_icon_active_gdrive);
				text.setText(R.string.googledrive);
				text.setTextColor(getResources().getColor(R.color.google_drive_color));
				header_use_size.setTextColor(getResources().getColor(R.color.google_drive_color));
				header_slash.setTextColor(getResources().getColor(R.color.google_drive_color));
				header_total_size.setTextColor(getResources().getColor(R.color.google_drive_color));
				header_progress.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_googledrive_progress));
			} else if (tempValue.equals("onedrive")) {
				icon.setImageResource(R.drawable.multi_icon_active_cloud);
				text.setText(R.string.onedrive);
				text.setTextColor(getResources().getColor(R.color.one_drive_color));
				header_use_size.setTextColor(getResources().getColor(R.color.one_drive_color));
				header_slash.setTextColor(getResources().getColor(R.color.one_drive_color));
				header_total_size.setTextColor(getResources().getColor(R.color.one_drive_color));
				header_progress.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_onedrive_progress));
			} else if (tempValue.equals("dropbox")) {
				icon.setImageResource(R.drawable.multi_icon_active_dropbox);
				text.setText(R.string.dropbox);
				text.setTextColor(getResources().getColor(R.color.dropbox_color));
				header_use_size.setTextColor(getResources().getColor(R.color.dropbox_color));
				header_slash.setTextColor(getResources().getColor(R.color.dropbox_color));
				header_total_size.setTextColor(getResources().getColor(R.color.dropbox_color));
				header_progress.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_dropbox_progress));

			}

			// Same capacity calculation as for id 1: used over total, times 100, truncated, and 0
			// when the total is 0.
			IDevice mDevice = DataModel.getInstance().getDeviceById(deviceId);
			long mTotal = mDevice.getCapacityInBytes();
			long mUsed = mDevice.getUsedCapacityInBytes();
			header_use_size.setText(UiUtils.formatShortFileSize(getContext(), mUsed));
			header_total_size.setText(UiUtils.formatShortFileSize(getContext(), mTotal));
			header_progress.setMax(100);
			float mCurrentValue = 0;

			if (mTotal != 0) {
				mCurrentValue = mUsed / (float) mTotal;
			}

			header_progress.setProgress((int) (mCurrentValue * 100));

		} else if (deviceId != -100 && deviceId != 9999) {

			// Without a DeviceSLPF entry the label keeps its previous text and only the icon
			// changes.
			if (tempDevice != null) {
				text.setText(tempDevice.getAliasName());
			}

			header_progressbar.setVisibility(View.GONE);

			icon.setImageResource(R.drawable.multi_icon_dactive_device);
			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		}

	}

	/**
	 * Single-lane header: white label and single_* icons, plus an available/total volume line. The
	 * capacity row is not touched, and -1 and 9999 change only the volume text.
	 */
	public void bindSingle(final int deviceId) {
		if (mDeviceId == deviceId) {
			return;
		} else {
			mDeviceId = deviceId;
		}
		Log.d("lane_head", "bindSingle : device = " + deviceId);
		DataModelSLPF mDataModel = DataModelSLPF.getInstance();
		DeviceSLPF tempDevice = mDataModel.getDeviceById(deviceId);

		if (tempDevice != null) {

			// 1073741824 is 2^30 bytes, so the sizes are in binary gigabytes. For example, a
			// capacity of 68719476736 bytes gives 64.0 and 16106127360 available bytes gives 15.0,
			// shown as "15.0GB/64.0GB", available first.
			float mGigaByte = tempDevice.getCapacityInBytes() / 1073741824f;
			float mAGigaByte = tempDevice.getAvailableCapacityInBytes() / 1073741824f;
			// String.format without a locale uses the default one, so the decimal separator may be
			// a comma.
			volume.setText(String.format("%.1f", mAGigaByte) + "GB" + "/" + String.format("%.1f", mGigaByte) + "GB");

		} else {
			// Clears any volume from a previously bound device when this id has no DeviceSLPF
			// entry.
			volume.setText("");
		}

		if (deviceId == 1) {

			icon.setImageResource(R.drawable.single_icon_device);
			text.setText(R.string.device);
			text.setTextColor(Color.WHITE);

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == -2) {

			icon.setImageResource(R.drawable.multi_icon_active_all);
			text.setText(R.string.all_devices);
			text.setTextColor(getResources().getColor(R.color.basic_section_header_text_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_all_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == -9999) {

			text.setText(R.string.safety_box);
			text.setTextColor(Color.WHITE);
			icon.setImageResource(R.drawable.single_icon_safelock);

		} else if (deviceId != -1 && deviceId != 9999) {

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

			String tempValue = DataModel.getInstance().getDeviceById(deviceId).getWebStorageType();
			if (tempValue.equals("googledrive")) {
				icon.setImageResource(R.drawable.single_icon_gdrive);
				text.setText(R.string.googledrive);
				text.setTextColor(Color.WHITE);

			} else if (tempValue.equals("onedrive")) {
				icon.setImageResource(R.drawable.single_icon_onedrive);
				text.setText(R.string.onedrive);
				text.setTextColor(Color.WHITE);
			} else if (tempValue.equals("dropbox")) {
				icon.setImageResource(R.drawable.single_icon_dropbox);
				text.setText(R.string.dropbox);
				text.setTextColor(Color.WHITE);

			}

		}

	}

	/**
	 * Same branches and assets as bind, but with no capacity row: this method never changes
	 * header_progressbar visibility, so the row keeps whatever state an earlier bind left on this
	 * view.
	 */
	public void bindDouble(final int deviceId) {
		if (mDeviceId == deviceId) {
			return;
		} else {
			mDeviceId = deviceId;
		}
		volume.setVisibility(View.GONE);
		Log.d("lane_head", "bindDouble : device = " + deviceId);
		DataModelSLPF mDataModel = DataModelSLPF.getInstance();
		DeviceSLPF tempDevice = mDataModel.getDeviceById(deviceId);
		CloudGatewayDeviceTransportType tempDeviceTransportType = null;

		if (tempDevice != null) {
			tempDeviceTransportType = tempDevice.getDeviceTransportType();
		}
		// Branch order matches bind, so fixed ids win over the transport type test.
		if (deviceId == -1) {

			icon.setImageResource(R.drawable.multi_icon_cloud_add);
			text.setText(R.string.cloud);
			text.setTextColor(getResources().getColor(R.color.settings_storage_hide_text_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == -2) {

			icon.setImageResource(R.drawable.multi_icon_active_all);
			text.setText(R.string.all_devices);
			text.setTextColor(getResources().getColor(R.color.basic_section_header_text_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_all_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == 1) {

			icon.setImageResource(R.drawable.multi_icon_active_device);
			text.setText(R.string.device);
			text.setTextColor(getResources().getColor(R.color.device_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == -9999) {

			text.setText(R.string.safety_box);
			text.setTextColor(getResources().getColor(R.color.device_color));
			icon.setImageResource(R.drawable.lock_icon_safelock);

		} else if (tempDeviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE) {

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

			String tempValue = DataModel.getInstance().getDeviceById(deviceId).getWebStorageType();
			if (tempValue.equals("googledrive")) {
				icon.setImageResource(R.drawable.multi_icon_active_gdrive);
				text.setText(R.string.googledrive);
				text.setTextColor(getResources().getColor(R.color.google_drive_color));

			} else if (tempValue.equals("onedrive")) {
				icon.setImageResource(R.drawable.multi_icon_active_cloud);
				text.setText(R.string.onedrive);
				text.setTextColor(getResources().getColor(R.color.one_drive_color));
			} else if (tempValue.equals("dropbox")) {
				icon.setImageResource(R.drawable.multi_icon_active_dropbox);
				text.setText(R.string.dropbox);
				text.setTextColor(getResources().getColor(R.color.dropbox_color));

			}

		} else if (deviceId != -100 && deviceId != 9999) {

			// With no DeviceSLPF entry, only the icon changes and the label keeps its old text.
			if (tempDevice != null) {
				text.setText(tempDevice.getAliasName());
			}

			icon.setImageResource(R.drawable.multi_icon_dactive_device);
			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		}

	}

	/**
	 * Same branch logic and assets as bindDouble; only the log tag text differs, and the capacity
	 * row visibility is likewise left unchanged.
	 */
	public void bindTriple(final int deviceId) {
		if (mDeviceId == deviceId) {
			return;
		} else {
			mDeviceId = deviceId;
		}
		volume.setVisibility(View.GONE);
		Log.d("lane_head", "bindTriple : device = " + deviceId);
		DataModelSLPF m_DataModel = DataModelSLPF.getInstance();
		DeviceSLPF tempDevice = m_DataModel.getDeviceById(deviceId);
		CloudGatewayDeviceTransportType tempDeviceTransportType = null;

		if (tempDevice != null) {
			tempDeviceTransportType = tempDevice.getDeviceTransportType();
		}
		// Same branch order as bind: fixed ids first, then WEB_STORAGE, then the generic device
		// case.
		if (deviceId == -1) {

			icon.setImageResource(R.drawable.multi_icon_cloud_add);
			text.setText(R.string.cloud);
			text.setTextColor(getResources().getColor(R.color.settings_storage_hide_text_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == -2) {

			icon.setImageResource(R.drawable.multi_icon_active_all);
			text.setText(R.string.all_devices);
			text.setTextColor(getResources().getColor(R.color.basic_section_header_text_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_all_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == 1) {

			icon.setImageResource(R.drawable.multi_icon_active_device);
			text.setText(R.string.device);
			text.setTextColor(getResources().getColor(R.color.device_color));

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		} else if (deviceId == -9999) {

			text.setText(R.string.safety_box);
			text.setTextColor(getResources().getColor(R.color.device_color));
			icon.setImageResource(R.drawable.lock_icon_safelock);

		} else if (tempDeviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE) {

			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

			String tempValue = DataModel.getInstance().getDeviceById(deviceId).getWebStorageType();
			if (tempValue.equals("googledrive")) {
				icon.setImageResource(R.drawable.multi_icon_active_gdrive);
				text.setText(R.string.googledrive);
				text.setTextColor(getResources().getColor(R.color.google_drive_color));
			} else if (tempValue.equals("onedrive")) {
				icon.setImageResource(R.drawable.multi_icon_active_cloud);
				text.setText(R.string.onedrive);
				text.setTextColor(getResources().getColor(R.color.one_drive_color));
			} else if (tempValue.equals("dropbox")) {
				icon.setImageResource(R.drawable.multi_icon_active_dropbox);
				text.setText(R.string.dropbox);
				text.setTextColor(getResources().getColor(R.color.dropbox_color));
			}

		} else if (deviceId != -100 && deviceId != 9999) {

			if (tempDevice != null) {
				text.setText(tempDevice.getAliasName());
			}

			icon.setImageResource(R.drawable.multi_icon_dactive_device);
			ViewGroup.LayoutParams layout_params = icon.getLayoutParams();
			layout_params.width = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			layout_params.height = (int) getResources().getDimension(R.dimen.main_header_icon_size);
			icon.setLayoutParams(layout_params);

		}

	}

	/**
	 * Returns the lane background colour: device colour for id 1, lock colour for -9999, otherwise
	 * a colour chosen by the DataModel web storage type. An unmatched type returns 0, which as an
	 * ARGB int is fully transparent.
	 */
	public static int getSingleLaneBackgroundColorOf(Context context, int deviceId) {

		int color = 0;

		if (deviceId == 1) {
			color = context.getResources().getColor(R.color.device_color);
		} else if (deviceId == -9999) {
			color = context.getResources().getColor(R.color.lock_color);
		} else {
			// Every id other than 1 and -9999 is looked up in DataModel, so special ids such as -2
			// need an entry there before calling this.
			String tempValue = DataModel.getInstance().getDeviceById(deviceId).getWebStorageType();
			if (tempValue.equals("googledrive")) {
				color = context.getResources().getColor(R.color.google_drive_color);
			} else if (tempValue.equals("onedrive")) {
				color = context.getResources().getColor(R.color.one_drive_color);
			} else if (tempValue.equals("dropbox")) {
				color = context.getResources().getColor(R.color.dropbox_color);
			}
		}

		return color;
	}

	/**
	 * Same id and type mapping as getSingleLaneBackgroundColorOf, but with the statusbar_*
	 * colours; 0 is returned for an unmatched type.
	 */
	public static int getSingleLaneStatusBarColorOf(Context context, int deviceId) {

		int color = 0;

		if (deviceId == 1) {
			color = context.getResources().getColor(R.color.statusbar_device_bg_color);
		} else if (deviceId == -9999) {
			color = context.getResources().getColor(R.color.statusbar_safelock_bg_color);
		} else {
			String tempValue = DataModel.getInstance().getDeviceById(deviceId).getWebStorageType();
			if (tempValue.equals("googledrive")) {
				color = context.getResources().getColor(R.color.statusbar_googledrive_bg_color);
			} else if (tempValue.equals("onedrive")) {
				color = context.getResources().getColor(R.color.statusbar_onedrive_bg_color);
			} else if (tempValue.equals("dropbox")) {
				color = context.getResources().getColor(R.color.statusbar_dropbox_bg_color);
			}
		}

		return color;
	}

	/**
	 * The widths applied here come from this header's measured width, which is 0 before the first
	 * measure pass, so call it only after layout.
	 */
	public void resizeProgress(int lanesize) {
		int temp3 = (int) getResources().getDimension(R.dimen.multilane_process_3lane);
		int temp6 = (int) getResources().getDimension(R.dimen.multilane_process_layout_3lane);

		int process_width;
		int process_layout_width;

		switch (lanesize) {
			case 1: {
				process_width = (int) getResources().getDimension(R.dimen.multilane_process_1lane);
				process_layout_width = (int) getResources().getDimension(R.dimen.multilane_process_layout_1lane);

			}
				break;
			case 2: {
				process_width = (int) getResources().getDimension(R.dimen.multilane_process_2lane);
				process_layout_width = (int) getResources().getDimension(R.dimen.multilane_process_layout_2lane);

			}
				break;
			case 3: {
				process_width = (int) getResources().getDimension(R.dimen.multilane_process_3lane);
				process_layout_width = (int) getResources().getDimension(R.dimen.multilane_process_layout_3lane);

			}
				break;
			default:
				break;

		}

		Log.d("lane_head", "process chaged getMeasuredWidth: " + getMeasuredWidth());
		ViewGroup.LayoutParams layout_params = header_progressbar.getLayoutParams();
		Log.d("lane_head", "process chaged width: " + layout_params.width + " -> " + getMeasuredWidth());
		// Container spans the full measured width of the header.
		layout_params.width = getMeasuredWidth();
		header_progressbar.setLayoutParams(layout_params);

		ViewGroup.LayoutParams layout_params1 = header_progress.getLayoutParams();
		Log.d("lane_head", "process chaged width: " + layout_params1.width + " -> " + (getMeasuredWidth() - ContentsActivity
				.dpToPx(getContext(), 14)));
		// Bar is 14dp narrower than the header; with a measured width of 300px where 14dp converts
		// to 28px, it gets 272px.
		layout_params1.width = getMeasuredWidth() - ContentsActivity.dpToPx(getContext(), 14);
		header_progress.setLayoutParams(layout_params1);
	}

	/**
	 * Sets the capacity row widths from the lane width in pixels, with separate rules for portrait
	 * and landscape.
	 */
	public void resizeProgress(int mLaneMode, int lanewidth) {

		Log.d("lane_head", "process chaged lanewidth: " + lanewidth);
		// A zero width, for example before the lane has been measured, leaves the current widths
		// unchanged.
		if (lanewidth == 0)
			return;

		// Portrait uses plain ViewGroup params; landscape below also sets side margins, which
		// needs margin-aware params.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			ViewGroup.LayoutParams layout_params = header_progressbar.getLayoutParams();
			Log.d("lane_head", "layout chaged width: " + layout_params.width + " -> " + lanewidth);
			layout_params.width = lanewidth;
			header_progressbar.setLayoutParams(layout_params);

			ViewGroup.LayoutParams layout_params1 = header_progress.getLayoutParams();
			Log.d("lane_head", "process chaged width: " + layout_params1.width + " -> " + (lanewidth - ContentsActivity.dpToPx(getContext(), 14)));
			// Bar is the lane width less 14dp. Where 1dp is 2px, a 300px lane gives 272px, under
			// the 422px cap, while a 600px lane gives 572px, cut to 422px.
			layout_params1.width = lanewidth - ContentsActivity.dpToPx(getContext(), 14);
			if (layout_params1.width > ContentsActivity.dpToPx(getContext(), 211)) {
				layout_params1.width = ContentsActivity.dpToPx(getContext(), 211);
			}
			header_progress.setLayoutParams(layout_params1);

		} else {

			// The cast requires the container's parent to give it LinearLayout params in the
			// landscape layout; any other params type throws ClassCastException.
			LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) header_progressbar.getLayoutParams();
			Log.d("lane_head", "land layout chaged width: " + layout_params.width + " -> " + lanewidth);
			layout_params.width = lanewidth;
			// 12dp margins on both sides inset the container within the lane width just set.
			layout_params.setMargins(ContentsActivity.dpToPx(getContext(), 12), 0, ContentsActivity.dpToPx(getContext(), 12), 0);
			header_progressbar.setLayoutParams(layout_params);

			ViewGroup.LayoutParams layout_params1 = header_progress.getLayoutParams();
			Log.d("lane_head", "mLaneMode: " + mLaneMode);

			// With three lanes, the bar is the lane width less 117dp, capped at 211dp. Where 1dp
			// is 2px, a 600px lane gives 600 - 234 = 366px, and a 1000px lane gives 766px, cut to
			// 422px.
			if (mLaneMode == 3) {
				int tempwidth = lanewidth - ContentsActivity.dpToPx(getContext(), 117);
				if (tempwidth > ContentsActivity.dpToPx(getContext(), 211)) {
					tempwidth = ContentsActivity.dpToPx(getContext(), 211);
				}
				Log.d("lane_head", "land process chaged width: " + layout_params1.width + " -> " + tempwidth);
				layout_params1.width = tempwidth;
				header_progress.setLayoutParams(layout_params1);
			} else {
				// Other lane modes use the same rule: lane width less 117dp, capped at 211dp. A
				// lane narrower than 117dp gives a negative width, and a result of -1 or -2 would
				// be read as MATCH_PARENT or WRAP_CONTENT.
				int tempwidth = lanewidth - ContentsActivity.dpToPx(getContext(), 117);
				if (tempwidth > ContentsActivity.dpToPx(getContext(), 211)) {
					tempwidth = ContentsActivity.dpToPx(getContext(), 211);
				}
				Log.d("lane_head", "land process chaged width: " + layout_params1.width + " -> " + tempwidth);
				layout_params1.width = tempwidth;
				header_progress.setLayoutParams(layout_params1);
			}
		}

	}

}
