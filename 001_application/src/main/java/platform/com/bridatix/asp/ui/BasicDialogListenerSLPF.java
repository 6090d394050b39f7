package platform.com.bridatix.asp.ui;

import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;

/**
 * The platform's name for the listener of the app's dialogs.
 */
public interface BasicDialogListenerSLPF extends BasicDialogListener {
}
