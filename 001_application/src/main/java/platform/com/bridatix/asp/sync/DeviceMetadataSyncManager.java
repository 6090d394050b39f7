package platform.com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Syncs the metadata of one device into the media provider. A sync runs only when the subclass
 * says it should; after it, the device's thumbnails can be prefetched.
 */
public abstract class DeviceMetadataSyncManager extends SingleThreadedSyncManagerSLPF {

	protected final DeviceSLPF device;

	protected DeviceMetadataSyncManager(Context context, DeviceSLPF device) {
		super(context);
		this.device = device;
	}

	public DeviceSLPF getDevice() {
		return device;
	}

	@Override
	protected final void doSync(Intent reason) {
		if (shouldSync(reason)) {
			doSyncInner(reason);
		}
	}

	protected abstract boolean shouldSync(Intent reason);

	protected abstract void doSyncInner(Intent reason);

	/**
	 * Asks ASPThumbnailPrefetcherService to prefetch this device's thumbnails.
	 */
	protected void startPrefetchService() {
		// An explicit intent to the prefetch service that names the device only by its id.
		final Intent intent = new Intent(ASPThumbnailPrefetcherService.ACTION_PREFETCH_DEVICE, null, mContext, ASPThumbnailPrefetcherService.class);
		intent.putExtra(ASPThumbnailPrefetcherService.EXTRA_DEVICE_ID, device.getId());
		mContext.startService(intent);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + device + "]";
	}
}
