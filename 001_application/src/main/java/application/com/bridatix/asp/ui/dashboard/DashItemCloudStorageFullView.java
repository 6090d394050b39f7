/*
 * Storage-full card view. It writes a remote log entry each time an instance is constructed,
 * forces a fixed card size and wires its two buttons once, on the first bind. checkDismiss always
 * allows dismissal.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.SettingsActivity;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.slinkcloud.R;

public class DashItemCloudStorageFullView extends DashItemViewLayout {

	private static final String TAG = DashItemCloudStorageFullView.class.getSimpleName();
	private boolean isInit;

	public DashItemCloudStorageFullView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Log.i(TAG, "GSIM ::Almost full card appears ");
		RemoteLogger.addGsimLog("0827", null, -1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Whatever super measured is overridden: the card is always 340 by 180 dp converted to
		// pixels, regardless of the parent's measure spec.
		int width = ContentsActivity.dpToPx(mContext, 340);
		int height = ContentsActivity.dpToPx(mContext, 180);

		setMeasuredDimension(width, height);
	}

	@Override
	public void onBindViewHolder(int position) {
		mPosition = position;
		Log.d(TAG, "Position : " + mPosition);

		// isInit keeps initViews from running again when the same view is rebound, while the
		// position is still updated on every bind.
		if (!isInit) {
			initViews();
			isInit = true;
		}
	}

	@Override
	public boolean checkDismiss() {
		return true;
	}

	private void initViews() {
		TextView spaceUsedRightSide = (TextView) findViewById(R.id.textView_space_used_right_side);
		spaceUsedRightSide.setText("10% is used");

		Button addFreeCloudBtn = (Button) findViewById(R.id.btn_add_free_cloud);
		addFreeCloudBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// SettingsActivity is started from mContext, which holds the application context,
				// so FLAG_ACTIVITY_NEW_TASK is needed.
				Intent intent = new Intent(mContext, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});

		Button upgradeBtn = (Button) findViewById(R.id.btn_upgrade);
		upgradeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button starts an ACTION_VIEW intent for a fixed web address from the view's
				// own context, also adding the new-task flag.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}
		});
	}

}
