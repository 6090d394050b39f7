package application.com.bridatix.asp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import application.com.bridatix.asp.ASPApplication;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.WeakReferencingHandler;

/**
 * Shows queued dialogs one at a time in the order they were added. The head of the list is the
 * dialog that is shown or waiting to be shown.
 */
public class DialogManager {
	private static final String TAG = "mfl_DialogManager";

	private static final int DELAYED_DISPLAY_MS = 500;
	private static final int WHAT_DELAYED_SHOW = 10;

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private static final int FAKE_RELOAD_KEY_CODE = 285;
	private static final int FAKE_RELOAD_KEY_ACTION = 2;


	private final Handler mHandler = new WeakReferencingHandler<DialogManager>(this) {
		@Override
		public void handleMessage(Message msg, DialogManager mgr) {
			if (msg.what == WHAT_DELAYED_SHOW) {
				mgr.showNextDialog(null);
			}
		}
	};

	private final List<Dialog> mDialogList = new ArrayList<Dialog>();
	private final Map<Dialog, DialogInterface.OnDismissListener> mDialogDismissMap = new HashMap<Dialog, DialogInterface.OnDismissListener>();

	public void showDialog(Dialog dialog, DialogInterface.OnDismissListener dismissListener) {
		final int numDialogs;

		synchronized (mDialogList) {
			mDialogList.add(dialog);
			numDialogs = mDialogList.size();

			if (dismissListener != null) {
				mDialogDismissMap.put(dialog, dismissListener);
			}
		}

		// Only the first dialog in an empty queue is shown right away; later ones wait until the
		// head is dismissed.
		if (numDialogs == 1) {
			showNextDialog(null);
		} else if (LOG_LEVEL.canLog(Log.VERBOSE)) {
			Log.v(TAG, "showDialog: queued dialog: " + dialog + ", total: " + numDialogs);
		}
	}

	public void showNextDialog(Activity ownerActivity) {
		final Dialog dialog = getNextDialog();

		if (dialog == null) {
			return;
		}

		if (dialog.isShowing()) {
			Log.v(TAG, "showDialog: already showing!");
			return;
		}

		if (ownerActivity == null) {
			ownerActivity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
		}

		if (ownerActivity == null) {
			Log.d(TAG, "showNextDialog: no Activity!");
			return;
		}

		dialog.setOwnerActivity(ownerActivity);
		// Chaining through this listener is what moves the queue forward: dismissing the head
		// removes it and then shows the next one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
					Log.v(TAG, "onDismiss: dialog: " + d);
				}

				dismissDialog((Dialog) d, true);
				showNextDialog(null);
			}
		});

		if (LOG_LEVEL.canLog(Log.VERBOSE)) {
			Log.v(TAG, "showNextDialog: showing dialog: " + dialog);
		}

		try {
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "showNextDialog: Exception: " + e.getMessage(), e);

			// Remove this one from the queue...
			dismissDialog(dialog, true);

			// ...and show the next one in a bit
			showNextDialogDelayed();
		}
	}

	/**
	 * At most one delayed show is pending at a time, and nothing is scheduled when the queue is
	 * empty.
	 */
	public void showNextDialogDelayed() {
		final Message msg = mHandler.obtainMessage(WHAT_DELAYED_SHOW);

		// un-schedule any other messages
		mHandler.removeMessages(WHAT_DELAYED_SHOW);

		if (getNextDialog() != null) {
			mHandler.sendMessageDelayed(msg, DELAYED_DISPLAY_MS);
		}
	}

	private Dialog getNextDialog() {
		synchronized (mDialogList) {
			return mDialogList.size() > 0 ? mDialogList.get(0) : null;
		}
	}

	public void dismissDialog(final Dialog dialog, final boolean removeFromQueue) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				dismissDialogInner(dialog, removeFromQueue);
			}
		};
		if (!UiUtils.runOnUiThread(r)) {
			if (LOG_LEVEL.canLog(Log.VERBOSE)) {
				Log.v(TAG, "dismissDialog: posted to run on UI thread.." + dialog + ", remove: " + removeFromQueue);
			}
		}
	}

	/**
	 * A null dialog means the current head of the queue.
	 */
	private void dismissDialogInner(Dialog dialog, boolean removeFromQueue) {
		if (dialog == null) {
			dialog = getNextDialog();
		}
		if (dialog == null) {
			return;
		}

		// Clearing the listener first keeps dismiss() from re-entering this method through the
		// chaining listener, so the next dialog is not shown twice.
		mHandler.removeMessages(WHAT_DELAYED_SHOW);
		dialog.setOnDismissListener(null);

		// only dismiss a dialog that is currently showing
		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "dismissCurrentDialog: Exception: " + e.getMessage(), e);
				// A dialog that fails to dismiss is dropped from the queue anyway, so the queue is
				// not stuck on it.
				removeFromQueue = true;
			}
		}
		if (removeFromQueue) {
			final DialogInterface.OnDismissListener listener;
			synchronized (mDialogList) {
				mDialogList.remove(dialog);
				listener = mDialogDismissMap.remove(dialog);
			}

			if (listener != null) {
				// The caller's listener runs only when the dialog leaves the queue, and runs at
				// most once because its map entry is removed.
				listener.onDismiss(dialog);
			}
		}
	}

	public void clearAllDialogs() {
		synchronized (mDialogList) {
			mDialogList.clear();
			mDialogDismissMap.clear();
		}
	}

	/**
	 * Sends a synthetic key event to focused queued dialogs; receivers can recognise it with
	 * isReloadKeyEvent.
	 */
	public void reload() {
		synchronized (mDialogList) {
			for (Dialog d : mDialogList) {
				if (d != null && d.getCurrentFocus() != null) {
					d.dispatchKeyEvent(new KeyEvent(FAKE_RELOAD_KEY_ACTION, FAKE_RELOAD_KEY_CODE));
				}
			}
		}
	}

	public static boolean isReloadKeyEvent(KeyEvent event) {
		return (event != null && FAKE_RELOAD_KEY_ACTION == event.getAction() && FAKE_RELOAD_KEY_CODE == event.getKeyCode());
	}
}
