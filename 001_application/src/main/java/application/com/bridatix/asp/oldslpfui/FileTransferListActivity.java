package application.com.bridatix.asp.oldslpfui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.slinkcloud.R;

import application.com.bridatix.asp.datamodel.DataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;

/**
 * The file transfer manager: the transfer sessions that the provider holds, newest first, each with its
 * files, state, target device and size. The auto upload's notification asks for the auto uploads
 * (isAutoUpload); otherwise it lists the user's own transfers.
 */
public class FileTransferListActivity extends ListActivity {
	private static final String[] FROM = {"firstFileName", "state"};
	private static final int[] TO = {android.R.id.text1, android.R.id.text2};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, "transferarchive=?",
				new String[] {getIntent().getBooleanExtra("isAutoUpload", false) ? "1" : "0"}, "createdTime DESC");
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, FROM, TO,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor row, int columnIndex) {
				((TextView) view).setText(view.getId() == android.R.id.text1 ? describeFiles(row) : describeTransfer(row));
				return true;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		((CursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroy();
	}

	private String describeFiles(Cursor row) {
		String first = CursorUtils.getString(row, "firstFileName");
		int more = CursorUtils.getInt(row, "numFiles") - 1;
		return more > 0 ? getString(R.string.file_transfer_list_files, first, more) : first;
	}

	private String describeTransfer(Cursor row) {
		final int state;
		switch (ASPMediaStore.FileTransferState.fromCursor(row)) {
			case COMPLETE:
				state = R.string.file_transfer_completed;
				break;
			case CANCELLED:
				state = R.string.noti_transfer_cancelled;
				break;
			case ERROR:
				state = R.string.transfer_error_title_msg;
				break;
			default:
				state = R.string.notification_title_transferring;
				break;
		}
		IDevice target = DataModel.getInstance().getDeviceById(CursorUtils.getLong(row, "targetDeviceId"));
		return getString(R.string.file_transfer_list_state, getString(state), target == null ? "" : target.getDisplayName(),
				Formatter.formatFileSize(this, CursorUtils.getLong(row, "transferSize")));
	}
}
