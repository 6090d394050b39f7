package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.util.NetworkUtil;

/**
 * "No network connection" dialog. The user may retry or open the network settings; once there is a
 * network (on retry, or when the dialog comes back from the settings), the host hears
 * onDialogSucces and goes on, and when the user cancels, it hears onDialogCanceled. Hosts that
 * don't implement the listener just get the dialog.
 */
public class NoNetworkDialogFragment extends DialogFragment {

	public interface NoNetworkDialogListener {
		void onDialogSucces();

		void onDialogCanceled();
	}

	private boolean mOpenedSettings = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.common_no_network);
		builder.setMessage(R.string.home_noti_check_network);
		builder.setPositiveButton(R.string.app_menu_settings, null);
		builder.setNeutralButton(R.string.common_retry, null);
		// cancel(), not dismiss(), so that onCancel runs and the host hears onDialogCanceled.
		builder.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		// Without a network, only the cancel button or the back key can close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		// Settings and retry keep the dialog up while there is no network.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Set here because getButton returns null before the dialog is shown.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						mOpenedSettings = true;
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						checkNetwork();
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag marks a return from the settings screen, the only time the network is rechecked
		// on resume.
		if (mOpenedSettings) {
			mOpenedSettings = false;
			checkNetwork();
		}
	}

	private void checkNetwork() {
		// Without a network nothing happens, and the dialog stays.
		if (NetworkUtil.isNetworkAvailable() || NetworkUtil.isWiFiConnected()) {
			NoNetworkDialogListener listener = getListener();
			// The listener is fetched before dismissing; state loss is allowed so that dismissing
			// never throws once state is saved.
			dismissAllowingStateLoss();
			if (listener != null) {
				listener.onDialogSucces();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		NoNetworkDialogListener listener = getListener();
		if (listener != null) {
			listener.onDialogCanceled();
		}
	}

	private NoNetworkDialogListener getListener() {
		Activity activity = getActivity();
		return activity instanceof NoNetworkDialogListener ? (NoNetworkDialogListener) activity : null;
	}
}
