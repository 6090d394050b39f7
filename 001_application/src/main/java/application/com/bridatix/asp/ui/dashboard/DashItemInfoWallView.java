/*
 * Transfer-failure card view. On every bind it looks up its views, scans the file-transfer retry
 * cache for the first errored task not in automatic retry, and fills the title and status from
 * that task. The retry button broadcasts a retry request carrying the task's session id. It then
 * removes the card at its bound position from DashboardManager and broadcasts a dashboard event.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.DashboardManager;

import com.samsung.android.slinkcloud.R;

import platform.com.bridatix.asp.filetransfer.FileTransferManager;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.filetransfer.FileTransferTask;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class DashItemInfoWallView extends DashItemViewLayout {

	private static final String TAG = DashItemInfoWallView.class.getSimpleName();

	private TextView tvTitle;
	private TextView tvStatus;
	private TextView tvSizePerStatus;
	private TextView tvProgressPercent;
	private ProgressBar progressBar;
	private View progressLayout;
	private Button buttonCommand;

	/**
	 * The chosen task is never cleared between binds, so if a later scan finds no match, the
	 * previously picked task is still the one retried.
	 */
	private FileTransferTask fileTransferTask;

	public DashItemInfoWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// super still measures the children, and then the card's own size is forced to 340 by 210
		// dp in pixels.
		int width = ContentsActivity.dpToPx(getContext(), 340);
		int height = ContentsActivity.dpToPx(getContext(), 210);

		setMeasuredDimension(width, height);
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.information_wall_title);
		tvStatus = (TextView) findViewById(R.id.tv_iw_status);
		progressLayout = findViewById(R.id.layout_iw_progress);
		progressBar = (ProgressBar) findViewById(R.id.iw_progress_bar);
		tvSizePerStatus = (TextView) findViewById(R.id.textView_progressBarStatus);
		tvProgressPercent = (TextView) findViewById(R.id.textView_progressPercent);
		buttonCommand = (Button) findViewById(R.id.btn_iw_command);
	}

	@Override
	public void onBindViewHolder(int position) {
		mPosition = position;
		Log.d(TAG, "Position : " + mPosition);

		// View lookups run on every bind, before setViews writes to these fields.
		initViews();
		setViews();
	}

	@Override
	public boolean checkDismiss() {
		return true;
	}

	private void setViews() {
		FileTransferManager fileTransferManager = FileTransferManagerSingleton.getInstance(mContext);
		if (fileTransferManager != null) {
			// Pick the first failed task that is not waiting for an automatic retry
			for (FileTransferTask task : fileTransferManager.getRetryCache().snapshot().values()) {
				if (task.errorOccurred() && !task.checkDuringAutoRetry()) {
					fileTransferTask = task;
					break;
				}
			}
		}

		// If no task qualifies and none was picked earlier, the views keep their layout defaults
		// and the button gets no listener.
		if (fileTransferTask != null) {
			if (fileTransferTask.getOptions().deleteSourceFilesWhenTransferIsComplete) {
				tvTitle.setText(getResources().getString(R.string.failed_to_move_file_simple));
			} else {
				tvTitle.setText(getResources().getString(R.string.failed_to_copy));
			}

			String firstFileName = fileTransferTask.getFirstFileName();
			int numberOfFiles = fileTransferTask.getNumberOfFiles();
			String targetDevice = fileTransferTask.getTargetDevice().getDisplayName();
			String status;
			// A single file uses the one-file message with the file name and target. Otherwise the
			// count passed excludes the named file; for example, 5 files give the first name and
			// 4.
			if (numberOfFiles == 1) {
				status = String.format(getResources().getString(R.string.failed_to_copy_file), firstFileName, targetDevice);
			} else {
				status = String.format(getResources().getString(R.string.failed_to_copy_files), firstFileName, (numberOfFiles - 1), targetDevice);
			}
			progressLayout.setVisibility(View.GONE);
			// The button is wired to retry only here, so it does nothing until a failed task has
			// been found.
			buttonCommand.setOnClickListener(retryClick);
			tvStatus.setText(status);
		}
	}

	private final OnClickListener retryClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The retry broadcast goes through the application context obtained from
			// ServiceLocator, keyed by the task's session id. The card is then removed by
			// mPosition, so the manager's list must still match the position from the last bind.
			if (fileTransferTask != null) {

				AnalyticsManager.logEvent(mContext, "Use dashboard card", "InfoWall, re-try upload");
				Intent retryIntent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
				retryIntent.putExtra("sessionId", fileTransferTask.getSessionId());

				Context context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
				LocalBroadcastManager.getInstance(context).sendBroadcast(retryIntent);

				// Clear dashboard again.
				DashboardManager.getInstance(mContext).removeDashItem(mPosition);
				Intent broadcastIntent = new Intent("DashboardManager.BROADCAST_DASHBOARD_EVENT");
				broadcastIntent.putExtra("DashboardManager.DASHBOARD_EVENT", 1);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
			}

		}
	};

}
