/*
 * Shows an alert dialog with a message, a "do not show again" checkbox and positive/cancel
 * buttons. When the positive button is pressed, the checkbox state is stored under a caller-chosen
 * key in a private SharedPreferences file, and tryNewInstance then returns null for that key. The
 * host activity must implement DoNotShowAgainDialogListener, because every button press and
 * dismissal is forwarded to it by casting getActivity(). The constructor inputs travel in the
 * fragment's argument Bundle, and onCreateDialog rebuilds the dialog from them.
 */
package uicommon.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

public class DoNotShowAgainDialog extends DialogFragment {

	private static final String ASPND_PREF_NAME = "asp_pref_15";
	
	private AlertDialog alertDialog;
	
	/**
	 * Callbacks the host activity must implement; a host without them fails with a
	 * ClassCastException on the first click or dismissal.
	 */
	public static interface DoNotShowAgainDialogListener {
		public void onDoNotShowAgainDialogPositiveClick(DialogInterface dlg, int which, boolean doNotShowAgain);
		public void onDoNotShowAgainDialogNegativeClick(DialogInterface dlg, int which);
		public void onDoNotShowAgainDialogDismiss(DialogInterface dlg);
	}
	
	public static DoNotShowAgainDialog tryNewInstance(
			Activity hostActivity, String preferenceKey, int theTitle,
			String theMessage, int positiveButtonText) {
		// Mode 0 is Context.MODE_PRIVATE. A key never written reads as false, so the dialog is
		// shown on first use and suppressed only once a positive click has saved true.
		boolean skipDialog = hostActivity.getSharedPreferences(ASPND_PREF_NAME, 0).getBoolean(preferenceKey, false);
		return skipDialog ? null : newInstance(preferenceKey, theTitle, theMessage, positiveButtonText);
	}
	
	/**
	 * @See {@link #tryNewInstance(Activity, String, int, String, int)}
	 */
	private static DoNotShowAgainDialog newInstance(
			String preferenceKey, int theTitle,
			String theMessage, int positiveButtonText) {
		
		// Only reached when the stored flag is not true, so tryNewInstance surfaces this exception
		// in that case.
		if (TextUtils.isEmpty(preferenceKey)) {
			throw new IllegalArgumentException("preferenceKey cannot be null or empty");
		}
		
		DoNotShowAgainDialog frag = new DoNotShowAgainDialog();
		// Inputs go into the argument Bundle rather than fields, because fragment arguments are
		// restored when the framework recreates the fragment.
		Bundle args = new Bundle();
		args.putInt("title", theTitle);
		args.putString("message", theMessage);
		args.putString("preferenceKey", preferenceKey);
		args.putInt("positiveButtonText", positiveButtonText);
		
		frag.setArguments(args);
		// Back or an outside touch dismisses without saving the preference; onDismiss still
		// notifies the listener.
		frag.setCancelable(true);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// These keys must match those written in newInstance, or the values read back as 0 or
		// null.
		int theTitle = getArguments().getInt("title");
		String theMessage = getArguments().getString("message");
		final String preferenceKey = getArguments().getString("preferenceKey");
		int positiveButtonText = getArguments().getInt("positiveButtonText");

		final View doNotShowAgainView = getActivity().getLayoutInflater().inflate(
				R.layout.do_not_show_again_dialog, null);
		
		final TextView dialogText = (TextView)doNotShowAgainView.
				findViewById(R.id.do_not_show_textview_id);
		dialogText.setText(theMessage);
		
		final CheckBox cbDoNotShowAgain = (CheckBox)doNotShowAgainView.
				findViewById(R.id.do_not_show_checkbox_id);
		cbDoNotShowAgain.setSelected(false);
		
		// play the click sound manually on API 15 and below for the checkbox
		cbDoNotShowAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					v.playSoundEffect(SoundEffectConstants.CLICK);
				}
			}
		});
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(doNotShowAgainView);
		dialogBuilder.setTitle(theTitle);
		dialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, final int which) {
					// A detached fragment has no activity; a click then neither notifies the
					// listener nor saves the preference.
					if (getActivity() != null) {
						((DoNotShowAgainDialogListener)getActivity()).onDoNotShowAgainDialogPositiveClick(alertDialog, Dialog.BUTTON_POSITIVE, cbDoNotShowAgain.isChecked());
						// The listener runs before the flag is written, and the checkbox state is
						// stored as is, so an unchecked box writes false. commit writes
						// synchronously.
						getActivity().getSharedPreferences(ASPND_PREF_NAME, 0).edit().putBoolean(preferenceKey, cbDoNotShowAgain.isChecked()).commit();
					}
				}
		});
		
		// Cancel only notifies the listener and leaves the stored flag unchanged.
		dialogBuilder.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialogInterface, final int which) {
					if (getActivity() != null) {
						((DoNotShowAgainDialogListener)getActivity()).onDoNotShowAgainDialogNegativeClick(alertDialog, Dialog.BUTTON_NEGATIVE);
				    }
				}
		});
		
		// Kept in a field so the button callbacks can pass this dialog rather than their own
		// parameter.
		alertDialog = dialogBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Buttons exist only once the dialog is shown, which is why the recolouring waits
				// for onShow.
				Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
				if (Build.VERSION.SDK_INT >= 21) {					     	
					if (positiveButton != null) {
						positiveButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
					}
					if (negativeButton != null) {
						negativeButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
					}
				}
			}
		});
		return alertDialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Called after every dismissal, including those caused by either button, so a click
		// produces a click callback followed by a dismiss callback.
		super.onDismiss(dialog);
		if (getActivity() != null) {
			((DoNotShowAgainDialogListener)getActivity()).onDoNotShowAgainDialogDismiss(dialog);
		}
	}

}
