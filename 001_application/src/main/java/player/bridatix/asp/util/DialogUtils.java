package player.bridatix.asp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Utility methods for showing dialogs
 *
 */
public class DialogUtils {
    private static final String TAG = "mfl_DialogUtils";

    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * @deprecated It is preferred to log the error and allow the user to find out via some user friendly means
     *
     * @param activity the Activity for which this dialog should be shown as a child
     * @param message the message to show in the dialog
     */
    @Deprecated
    public static void showDialog(Activity activity, String message) {
        showDialog(activity, R.string.common_popup_notification, message);
    }

    /**
     * @deprecated It is preferred to log the error and allow the user to find out via some user friendly means
     *
     * @param activity the Activity for which this dialog should be shown as a child
     * @param messageId the id of the String resource to show in the dialog
     */
    @Deprecated
    public static void showDialog(Activity activity, int messageId) {
        // A null activity falls back to the application's current activity; if that is also null,
        // the message is only logged and no dialog is shown.
        if (activity == null) {
            activity = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getCurrentActivity();
        }

        if (activity == null) {
            Log.e(TAG, "showDialog: no Activity to show message: " + messageId);
        } else {
            // Uses the shared simple error dialog, so the title comes from that builder rather
            // than from a string passed in here.
            ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), messageId);
        }
    }

    /**
     * @deprecated It is preferred to log the error and allow the user to find out via some user friendly means
     *
     * @param activity the Activity for which this dialog should be shown as a child
     * @param titleId the id of the String for the title
     * @param message the message to show in the dialog
     */
    @Deprecated
    private static void showDialog(Activity activity, int titleId, String message) {
        // Same fallback as the int overload: try the application's current activity, and if none
        // exists, only log the message.
        if (activity == null) {
            activity = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getCurrentActivity();
        }

        if (activity == null) {
            Log.e(TAG, "showDialog: no Activity to show message: " + message);
        } else {

            if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                Log.v(TAG, "showDialog: " + message + ", titleId: " + titleId);
            }

            // Title and message travel in the fragment arguments, so the dialog can be rebuilt
            // from them after a configuration change.
            ManagedAlertDialog newFragment = ManagedAlertDialog.create(titleId, message);

            // Commit the fragment transaction and allow stateloss, since we don't want any exceptions thrown if the activity
            // is in transition
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            // Every dialog is added under the same "alert" tag, so two calls in a row add two
            // fragments; lookups by tag find only one of them.
            transaction.add(newFragment, "alert");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * An alert dialog hosted in a DialogFragment so it persists across configuration changes
     *
     */
    public static class ManagedAlertDialog extends DialogFragment {
        /**
         * The message may be null; AlertDialog then shows the title and button with no message
         * body.
         */
        public static ManagedAlertDialog create(int titleId, String message) {
            ManagedAlertDialog dialog = new ManagedAlertDialog();
            Bundle args = new Bundle();
            args.putInt("titleId", titleId);
            args.putString("message", message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getArguments().getInt("titleId"));
            builder.setMessage(getArguments().getString("message"));
            builder.setCancelable(true);

            // The only button is the negative one, so the positive button is normally null when
            // the dialog is shown.
            builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            Dialog dialog = builder.create();

            // Button colours are set after the dialog is shown, because AlertDialog creates its
            // buttons only at that point.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);

                    // The selector tint is applied only on Lollipop and later; older releases keep
                    // the theme's button colours.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (positiveButton != null) {
                            positiveButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
                        }
                        if (negativeButton != null) {
                            negativeButton.setTextColor(getResources().getColorStateList(R.drawable.dialog_button_text_selector));
                        }
                    }
                }
            });

            return dialog;
        }
    }
}
