/*
 * Builds OK-only error dialogs through one private builder method. They are shown through the
 * platform or the support fragment manager, as finishing the activity on dismiss, or for a result
 * to a BasicDialogListener.
 */
package uicommon.com.bridatix.asp.ui.dialog;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * One-button error dialogs built with BasicDialogBuilder; the message id is the dialog's tag and,
 * for a result, its request code.
 */
public class ErrorDialogBuilder {

	private static BasicDialogBuilder build(final int messageId, final Object... messageArgs) {
		final BasicDialogBuilder builder = new BasicDialogBuilder().setDialogType(BasicDialogBuilder.DialogType.OK).setMessage(messageId);
		// A call with no format arguments passes an empty array, which leaves the message
		// arguments unset.
		if (messageArgs != null && messageArgs.length > 0) {
			builder.setMessageArgs(messageArgs);
		}
		return builder;
	}

	public static void showSimpleErrorDialog(final FragmentManager fragmentManager, final int messageId, final Object... messageArgs) {
		// The tag is the id as text, so message 42 gets tag "42" and one message shows under one
		// tag.
		build(messageId, messageArgs).show(fragmentManager, String.valueOf(messageId));
	}

	public static void showSimpleErrorDialog(final android.support.v4.app.FragmentManager fragmentManager, final int messageId,
			final Object... messageArgs) {
		build(messageId, messageArgs).show(fragmentManager, String.valueOf(messageId));
	}

	/** The activity finishes, cancelled, when the dialog closes. */
	public static void showSimpleErrorDialogAndFinish(final FragmentManager fragmentManager, final int messageId) {
		build(messageId).setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED).show(fragmentManager, String.valueOf(messageId));
	}

	public static void showSimpleErrorDialogForResult(final BasicDialogListener listener, final int messageId) {
		build(messageId).showForResult(listener, messageId, String.valueOf(messageId));
	}

	public static void showSimpleErrorDialogForResult(final BasicDialogListener listener, final int titleId, final int messageId) {
		// The title is set on top of the same OK dialog; the request code stays the message id,
		// not the title id.
		build(messageId).setTitle(titleId).showForResult(listener, messageId, String.valueOf(messageId));
	}
}
