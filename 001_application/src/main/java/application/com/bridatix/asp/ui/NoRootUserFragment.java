package application.com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.android.slinkcloud.R;

/**
 * Tells a secondary or guest user that the app runs only for the device owner; closing the dialog
 * closes the activity.
 */
public class NoRootUserFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The confirm button has no handler of its own; it dismisses like the back key, and
		// onDismiss then closes the activity.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.no_root_user_message)
				.setPositiveButton(R.string.common_popup_confirm, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A rotation also dismisses the dialog; only the user's dismissal closes the activity.
		if (getActivity() != null && !getActivity().isChangingConfigurations()) {
			getActivity().finish();
		}
	}
}
