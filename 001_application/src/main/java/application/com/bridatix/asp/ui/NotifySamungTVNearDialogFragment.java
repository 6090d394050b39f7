/*
 * Builds a notification dialog that shows the TV-found help text in the do-not-show-again layout,
 * with the checkbox hidden. Its single confirm button dismisses the dialog.
 */
package application.com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

public class NotifySamungTVNearDialogFragment extends DialogFragment {   
	/**
	 * Kept so the button listener can dismiss the dialog. It is assigned by create() before the
	 * dialog can be shown or clicked.
	 */
	private Dialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
		
    	View dialog = getActivity().getLayoutInflater().inflate(R.layout.do_not_show_again_dialog, null);
    	
		TextView dialogText = (TextView) dialog.findViewById(R.id.do_not_show_textview_id);       
		dialogText.setText(getString(R.string.tv_found_help_text));
		
		CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.do_not_show_checkbox_id);
		// Hidden because this message offers no opt-out.
		checkBox.setVisibility(View.GONE);
		
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
		adBuilder.setTitle(getString(R.string.common_popup_notification));
		adBuilder.setPositiveButton(R.string.common_popup_confirm, new OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mDialog.dismiss();			
			}
			
		});			
		adBuilder.setView(dialog);
		mDialog = adBuilder.create();
		// Called after create(), on the built dialog.
		UiUtils.setDialogButtonTextColor(mDialog, getResources());
		return mDialog;
    } 	
}
