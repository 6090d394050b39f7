/*
 * Checks for an upgrade in the background behind a spinner that cannot be cancelled, then either
 * starts the upgrade flow or finishes. onCreate shows UpdateProgressDialogFragment, which creates
 * an UpdateTaskFragment. That fragment's task stores the result of UpgradeManager's
 * updatePlatformCheck in status and calls notifyStateChanged. The dialog then reacts in
 * onAsyncTaskStateChanged.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import application.com.bridatix.asp.util.UpgradeManager;

import com.samsung.android.slinkcloud.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.ui.AsyncTaskFragment;
import uicommon.com.bridatix.asp.ui.AsyncTaskWatcherDialogFragment;

public class UpgradeActivity extends Activity {
	private static final Logger logger = LoggerFactory.getLogger(UpgradeActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the dialog, so showing it again would add
		// a second one.
		if (savedInstanceState == null) {
			UpdateProgressDialogFragment progressDialogFragment = new UpdateProgressDialogFragment();
			progressDialogFragment.show(getFragmentManager(), "progressDialog");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from a launched activity ends this one.
		finish();
	}
	
	public static class UpdateProgressDialogFragment extends AsyncTaskWatcherDialogFragment {
		public UpdateProgressDialogFragment() {
			super();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Neither back nor outside touches can dismiss it, so only the task result closes it.
			setCancelable(false);

			Dialog progressDialog = new Dialog(getActivity(), R.style.loadingDialogStyle);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

			ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);

			progressDialog.addContentView(progressBar, layoutParams);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			return progressDialog;
		}

		@Override
		protected AsyncTaskFragment createAsyncTaskFragment() {
			return new UpdateTaskFragment();
		}

		@Override
		public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
			// Returns early if the dialog does not exist yet or status is still unset. True starts
			// updatePlatfromFromMarket and false only closes; both paths dismiss the dialog and
			// finish the activity.
			UpdateTaskFragment upldateTaskFragment = (UpdateTaskFragment) asyncTaskFragment;

			Dialog progressDialog = getDialog();
			if (progressDialog == null) {
				logger.error("::onAsyncTaskStateChanged::progressDialog is null");
				return;
			}
			
			if (upldateTaskFragment.status == null) {
				logger.debug("::onAsyncTaskStateChanged::status is null");
				return;
			}

			if (upldateTaskFragment.status) {
				logger.debug("::onAsyncTaskStateChanged::status is true");
				UpgradeManager.getInstance().updatePlatfromFromMarket(getActivity());
				dismiss();
				getActivity().finish();
			} else {
				logger.debug("::onAsyncTaskStateChanged::status is false");
				dismiss();
				getActivity().finish();
			}
		}
	}
	
	public static class UpdateTaskFragment extends AsyncTaskFragment {
		/**
		 * Boxed so null can mean no result yet, apart from true and false.
		 */
		public Boolean status;

		@Override
		protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
			return new AsyncTask<Bundle, Integer, Void>() {

				@Override
				protected Void doInBackground(Bundle... params) {
					// status is assigned before notifyStateChanged so the watcher sees the final
					// value.
					status = UpgradeManager.getInstance().updatePlatformCheck();
					notifyStateChanged();
					return null;
				}
			};
		}
	}
}
