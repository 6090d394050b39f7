/*
 * Collects dialog settings as keys in one Bundle and hands that Bundle, as arguments, to a dialog
 * fragment of either the framework or the support-library kind, made by a replaceable factory.
 * Both fragment kinds delegate to a shared helper. The helper builds an AlertDialog from the
 * arguments and, on dismissal, reports which button ended the dialog to a target fragment or
 * activity, and can also finish the activity. showForResult picks the result route from the
 * listener's type and records it in the arguments. Plain show records no route, so no result is
 * delivered.
 */
package uicommon.com.bridatix.asp.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.samsung.android.slinkcloud.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicDialogBuilder {

	private static final Logger logger = LoggerFactory.getLogger(BasicDialogBuilder.class);

	/**
	 * These keys are shared by the builder's setters and the helper that reads them. An int key
	 * that was never set reads as 0, which the helper treats as "omit this element".
	 */
	static final String ARG_TITLE = "ARG_TITLE";
	static final String ARG_TITLE_ID = "ARG_TITLE_ID";
	static final String ARG_MESSAGE = "ARG_MESSAGE";
	static final String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
	static final String ARG_MESSAGE_ARGS = "ARG_MESSAGE_ARGS";
	static final String ARG_POSITIVE_BUTTON_ID = "ARG_POSITIVE_BUTTON_ID";
	static final String ARG_NEGATIVE_BUTTON_ID = "ARG_NEGATIVE_BUTTON_ID";
	static final String ARG_NEUTRAL_BUTTON_ID = "ARG_NEUTRAL_BUTTON_ID";
	static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "ARG_CANCELED_ON_TOUCH_OUTSIDE";
	static final String ARG_CANCELABLE = "ARG_CANCELABLE";
	static final String ARG_CUSTOM_VIEW_ID = "ARG_CUSTOM_VIEW_ID";
	static final String ARG_FINISH_ACTIVITY_ON_DISMISS = "ARG_FINISH_ACTIVITY_ON_DISMISS";
	static final String ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE = "ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE";
	static final String ARG_EXTRAS = "ARG_EXTRAS";
	static final String ARG_SEND_RESULT_TO_FRAGMENT = "ARG_SEND_RESULT_TO_FRAGMENT";
	static final String ARG_SEND_RESULT_TO_ACTIVITY = "ARG_SEND_RESULT_TO_ACTIVITY";
	static final String ARG_RESULT_ACTIVITY_REQUEST_CODE = "ARG_RESULT_ACTIVITY_REQUEST_CODE";

	/**
	 * Used by every show method. setBasicDialogFragmentFactory can replace it, for example to
	 * supply subclasses, and it must not be null when a show runs.
	 */
	private BasicDialogFragmentFactory basicDialogFragmentFactory = new BasicDialogFragmentFactory() {
		@Override
		public BasicDialogFragmentSupportV4 createSupportV4() {
			return new BasicDialogFragmentSupportV4();
		}

		@Override
		public BasicDialogFragment create() {
			return new BasicDialogFragment();
		}
	};

	/**
	 * This same Bundle object becomes the arguments of each fragment the builder shows; it is not
	 * a copy.
	 */
	private final Bundle args;

	public enum DialogType {
		OK,
		OK_CANCEL,
		YES_NO;
	}

	public BasicDialogBuilder() {
		args = new Bundle();
	}

	public BasicDialogBuilder setDialogType(final DialogType dialogType) {
		if (dialogType == null) {
			throw new NullPointerException("dialogType is null");
		}

		// A button id of 0 hides that button, because the helper adds only non-zero ids. OK
		// therefore leaves a single button.
		switch (dialogType) {
			case YES_NO:
				setPositiveButton(android.R.string.yes);
				setNegativeButton(android.R.string.no);
				setNeutralButton(0);
				break;
			case OK_CANCEL:
				setPositiveButton(android.R.string.ok);
				setNegativeButton(android.R.string.cancel);
				setNeutralButton(0);
				break;
			case OK:
				setPositiveButton(android.R.string.ok);
				setNegativeButton(0);
				setNeutralButton(0);
				break;
			// Unreachable with the three current constants; it is hit only if a constant is added
			// without a case.
			default:
				throw new IllegalArgumentException("Unregcognized dialogType " + dialogType);
		}

		return this;
	}

	public BasicDialogBuilder setCustomView(final int customViewId) {
		args.putInt(ARG_CUSTOM_VIEW_ID, customViewId);
		return this;
	}

	/**
	 * The id and the text are exclusive. Removing the other key matters because the helper uses
	 * the text only when the id reads as 0.
	 */
	public BasicDialogBuilder setMessage(final int messageId) {
		args.putInt(ARG_MESSAGE_ID, messageId);
		args.remove(ARG_MESSAGE);
		return this;
	}

	public BasicDialogBuilder setMessage(final CharSequence message) {
		args.putCharSequence(ARG_MESSAGE, message);
		args.remove(ARG_MESSAGE_ID);
		return this;
	}

	/**
	 * These are format arguments for the message resource id. They are ignored when the message
	 * was set as text.
	 */
	public BasicDialogBuilder setMessageArgs(final Object... messageArgs) {
		args.putSerializable(ARG_MESSAGE_ARGS, messageArgs);
		return this;
	}

	public BasicDialogBuilder setTitle(final int titleId) {
		args.putInt(ARG_TITLE_ID, titleId);
		args.remove(ARG_TITLE);
		return this;
	}

	public BasicDialogBuilder setTitle(final CharSequence title) {
		args.putCharSequence(ARG_TITLE, title);
		args.remove(ARG_TITLE_ID);
		return this;
	}

	public BasicDialogBuilder setPositiveButton(final int positiveButtonId) {
		args.putInt(ARG_POSITIVE_BUTTON_ID, positiveButtonId);
		return this;
	}

	public BasicDialogBuilder setNegativeButton(final int negativeButtonId) {
		args.putInt(ARG_NEGATIVE_BUTTON_ID, negativeButtonId);
		return this;
	}

	public BasicDialogBuilder setNeutralButton(final int neutralButtonId) {
		args.putInt(ARG_NEUTRAL_BUTTON_ID, neutralButtonId);
		return this;
	}

	/**
	 * If this is never set, the helper reads false, so by default a touch outside the dialog does
	 * not cancel it.
	 */
	public BasicDialogBuilder setCanceledOnTouchOutside(final boolean canceledOnTouchOutside) {
		args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
		return this;
	}

	/**
	 * If this is never set, the helper reads true. The value governs both the AlertDialog flag and
	 * the custom back-key handler.
	 */
	public BasicDialogBuilder setCancelable(final boolean cancelable) {
		args.putBoolean(ARG_CANCELABLE, cancelable);
		return this;
	}

	public BasicDialogBuilder setBasicDialogFragmentFactory(final BasicDialogFragmentFactory basicDialogFragmentFactory) {
		this.basicDialogFragmentFactory = basicDialogFragmentFactory;
		return this;
	}

	/**
	 * On dismissal the activity gets this result code and finishes, whichever button closed the
	 * dialog, unless the dismissal path returns early.
	 */
	public BasicDialogBuilder setFinishActivityOnDismiss(final boolean finishActivityOnDismiss, final int resultCode) {
		args.putBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS, finishActivityOnDismiss);
		args.putInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE, resultCode);
		return this;
	}

	public void show(final FragmentManager fragmentmanager, final String tag) {
		final BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
		basicDialogFragment.setArguments(args);
		basicDialogFragment.show(fragmentmanager, tag);
	}

	public void show(final android.support.v4.app.FragmentManager fragmentManager, final String tag) {
		final BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
		basicDialogFragment.setArguments(args);
		basicDialogFragment.show(fragmentManager, tag);
	}

	public void showForResult(final BasicDialogListener listener, final int requestCode, final String tag) {
		showForResult(listener, requestCode, tag, null);
	}

	public void showForResult(final BasicDialogListener listener, final int requestCode, final String tag, final Bundle extras) {
		// Null extras leave any earlier ARG_EXTRAS entry untouched.
		if (extras != null) {
			args.putBundle(ARG_EXTRAS, extras);
		}

		// FragmentActivity must be checked before Activity: every FragmentActivity is an Activity
		// but needs the support fragment manager. A null listener matches no branch and reaches
		// the exception.
		if (listener instanceof Fragment) {
			final BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
			basicDialogFragment.setArguments(args);
			final Fragment targetFragment = (Fragment) listener;
			// getArguments returns the builder's own Bundle, so this route flag is written into
			// the builder too.
			basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
			// On the fragment routes the request code travels with the target fragment; on the
			// activity routes it is stored under ARG_RESULT_ACTIVITY_REQUEST_CODE.
			basicDialogFragment.setTargetFragment(targetFragment, requestCode);
			basicDialogFragment.show(targetFragment.getFragmentManager(), tag);
		} else if (listener instanceof android.support.v4.app.Fragment) {
			final BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
			basicDialogFragment.setArguments(args);
			final android.support.v4.app.Fragment targetFragment = (android.support.v4.app.Fragment) listener;
			basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
			basicDialogFragment.setTargetFragment(targetFragment, requestCode);
			basicDialogFragment.show(targetFragment.getFragmentManager(), tag);
		} else if (listener instanceof FragmentActivity) {
			final BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
			basicDialogFragment.setArguments(args);
			final FragmentActivity activity = (FragmentActivity) listener;
			basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
			basicDialogFragment.getArguments().putInt(ARG_RESULT_ACTIVITY_REQUEST_CODE, requestCode);
			basicDialogFragment.show(activity.getSupportFragmentManager(), tag);
		} else if (listener instanceof Activity) {
			final BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
			basicDialogFragment.setArguments(args);
			final Activity activity = (Activity) listener;
			basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
			basicDialogFragment.getArguments().putInt(ARG_RESULT_ACTIVITY_REQUEST_CODE, requestCode);
			basicDialogFragment.show(activity.getFragmentManager(), tag);
		} else {
			throw new IllegalArgumentException("listener must be either a Fragment or an Activity");
		}

	}

	/**
	 * One instance lives inside each fragment. It builds the dialog, acts as the click listener
	 * for every button, and keeps the clicked button in which until dismissal reports it.
	 */
	private static class BasicDialogFragmentHelper implements DialogInterface.OnClickListener {

		private int which = DialogInterface.BUTTON_NEGATIVE;// the default if the dialog is dismissed in any way other than clicking one of the buttons

		public Dialog onCreateDialog(final Bundle savedInstanceState, final Context context, final Bundle args) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final int titleId = args.getInt(ARG_TITLE_ID);
			// A non-zero title id wins; otherwise the text is used, which is null when no title
			// was set.
			if (titleId != 0) {
				builder.setTitle(titleId);
			} else {
				builder.setTitle(args.getCharSequence(ARG_TITLE));
			}

			final int messageId = args.getInt(ARG_MESSAGE_ID);
			if (messageId != 0) {
				// With messageArgs, the resource is formatted through getString. For example, a
				// resource "Delete %1$s?" with args {"a.txt"} becomes "Delete a.txt?".
				final Object[] messageArgs = (Object[]) args.getSerializable(ARG_MESSAGE_ARGS);
				final String message;
				if (messageArgs != null) {
					message = context.getString(messageId, messageArgs);
				} else {
					message = context.getString(messageId);
				}
				builder.setMessage(message);
			} else {
				builder.setMessage(args.getCharSequence(ARG_MESSAGE));
			}

			final int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
			if (positiveButtonId != 0) {
				builder.setPositiveButton(positiveButtonId, this);
			}

			final int negativeButtonId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
			if (negativeButtonId != 0) {
				builder.setNegativeButton(negativeButtonId, this);
			}

			final int neutralButtonId = args.getInt(ARG_NEUTRAL_BUTTON_ID);
			if (neutralButtonId != 0) {
				builder.setNeutralButton(neutralButtonId, this);
			}

			builder.setCancelable(args.getBoolean(ARG_CANCELABLE, true));

			final Dialog dialog = builder.create();
			final Resources r = context.getResources();

			// The buttons are looked up once the dialog shows. On API 21 and later, positive and
			// negative text gets the selector colors and neutral is left unchanged; older levels
			// keep the defaults. The null checks cover buttons that were omitted.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					final Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					final Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
					if (Build.VERSION.SDK_INT >= 21) {
						if (positiveButton != null) {
							positiveButton.setTextColor(r.getColorStateList(R.drawable.dialog_button_text_selector));
						}
						if (negativeButton != null) {
							negativeButton.setTextColor(r.getColorStateList(R.drawable.dialog_button_text_selector));
						}
					}
				}
			});

			dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));

			final int customViewId = args.getInt(ARG_CUSTOM_VIEW_ID);
			if (customViewId != 0) {
				// The view is inflated without a parent, then added to the dialog's custom frame
				// at full width and wrapped height.
				final View customView = dialog.getLayoutInflater().inflate(customViewId, null);
				final FrameLayout fl = (FrameLayout) dialog.findViewById(android.R.id.custom);
				fl.addView(customView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
					// Back closes a cancelable dialog, and the key is reported as handled; other
					// keys are left to default handling.
					if ((keyCode != KeyEvent.KEYCODE_BACK) || !args.getBoolean(ARG_CANCELABLE, true)) {
						return false;
					}
					if ((keyCode == KeyEvent.KEYCODE_BACK) &&
							((positiveButtonId == R.string.edit_copy_text) ||
									(positiveButtonId == R.string.edit_unlock_text) ||
									(positiveButtonId == R.string.edit_lock_text))) {
						// back key reports a neutral result for copy, unlock and lock dialogs
						which = DialogInterface.BUTTON_NEUTRAL;
					}
					// Dismissing here leads to the fragment's onDismiss, which reports which. For
					// other positive ids, which is still the negative default.
					dialog.dismiss();
					return true;
				}
			});

			return dialog;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The button is stored before dismissing so that the dismissal callback reports it.
			this.which = which;
			dialog.dismiss();
		}

		public void onDismiss(final DialogInterface dialog, final Bundle args, final Object targetFragment, final int targetRequestCode, final Activity activity) {
			// With no activity, the helper only logs: no result is sent and nothing is finished.
			if (activity == null) {
				logger.warn("activity is null when dismissing dialog {}", dialog);
			} else {
				BasicDialogListener listener = null;
				int requestCode = 0;

				if (args.getBoolean(ARG_SEND_RESULT_TO_FRAGMENT)) {
					if (targetFragment == null) {
						logger.warn("targetFragment is null when dismissing dialog {}", dialog);
						// Returning here also skips the finish-activity step below.
						return;
					}
					listener = (BasicDialogListener) targetFragment;
					requestCode = targetRequestCode;
				} else if (args.getBoolean(ARG_SEND_RESULT_TO_ACTIVITY)) {
					listener = (BasicDialogListener) activity;
					requestCode = args.getInt(ARG_RESULT_ACTIVITY_REQUEST_CODE);
				}

				// Plain show sets neither route flag, so no listener is called, but the finish
				// step still runs.
				if (listener != null) {
					listener.onDialogResult(requestCode, which, args.getBundle(ARG_EXTRAS));
				}

				if (args.getBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS)) {
					activity.setResult(args.getInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE));
					activity.finish();
				}
			}
		}
	}

	public static class BasicDialogFragment extends android.app.DialogFragment {

		private final BasicDialogFragmentHelper helper = new BasicDialogFragmentHelper();

		@Override
		public void show(final FragmentManager manager, final String tag) {
			// A second show with a tag that is already present is dropped with a warning instead
			// of stacking another dialog.
			if (manager.findFragmentByTag(tag) != null) {
				logger.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
			} else {
				super.show(manager, tag);
			}
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return helper.onCreateDialog(savedInstanceState, getActivity(), getArguments());
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			// The superclass dismissal runs first; then the helper reports the result and may
			// finish the activity.
			super.onDismiss(dialog);
			helper.onDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
		}
	}

	public static class BasicDialogFragmentSupportV4 extends DialogFragment {

		private final BasicDialogFragmentHelper helper = new BasicDialogFragmentHelper();

		@Override
		public void show(final android.support.v4.app.FragmentManager manager, final String tag) {
			if (manager.findFragmentByTag(tag) != null) {
				logger.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
			} else {
				super.show(manager, tag);
			}
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return helper.onCreateDialog(savedInstanceState, getActivity(), getArguments());
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			super.onDismiss(dialog);
			helper.onDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
		}
	}

	/**
	 * Lets callers supply both fragment kinds. The builder calls create for framework managers and
	 * createSupportV4 for support managers and activities.
	 */
	public interface BasicDialogFragmentFactory {
		public BasicDialogFragment create();

		public BasicDialogFragmentSupportV4 createSupportV4();
	}
}
