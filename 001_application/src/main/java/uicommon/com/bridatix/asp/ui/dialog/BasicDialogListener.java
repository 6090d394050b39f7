package uicommon.com.bridatix.asp.ui.dialog;

import android.os.Bundle;

/**
 * The fragment or activity that BasicDialogBuilder.showForResult tells which button closed the
 * dialog.
 */
public interface BasicDialogListener {

	/**
	 * requestCode is the code given to showForResult. ErrorDialogBuilder passes the message id
	 * there.
	 */
	void onDialogResult(int requestCode, int which, Bundle extras);
}
