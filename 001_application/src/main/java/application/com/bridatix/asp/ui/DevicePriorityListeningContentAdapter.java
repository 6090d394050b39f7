package application.com.bridatix.asp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;

import application.com.bridatix.asp.datamodel.DataModel;

/**
 * The all-devices list's adapter: besides the content's own changes, a change of the devices'
 * priority tells its listeners to reload, since the list is ordered by it.
 */
public class DevicePriorityListeningContentAdapter extends SingleMediaTypeContentAdapter {

	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Kept in a field so that destroy unregisters the same instance that initContext registered.
	 */
	private final BroadcastReceiver mPriorityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyListenersDataSetChanged();
		}
	};

	@Override
	public void initContext(Context context) {
		super.initContext(context);
		// Registers only once, however often initContext runs; destroy clears the manager so that
		// a later initContext registers again.
		if (mBroadcastManager == null) {
			mBroadcastManager = LocalBroadcastManager.getInstance(context);
			mBroadcastManager.registerReceiver(mPriorityReceiver, new IntentFilter(DataModel.BROADCAST_DEVICE_PRIORITY_CHANGED));
		}
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mPriorityReceiver);
			mBroadcastManager = null;
		}
	}
}
