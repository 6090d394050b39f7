/*
 * Singleton over a private SharedPreferences file that exposes three boolean settings. Each is a
 * BooleanPersistedField bound to its own key and to a boolean given at construction: true for
 * video optimization, false for the other two. The first getInstance call must pass a non-null
 * context, and later calls return the same instance whatever context they pass.
 */
package platform.com.samsung.android.slinkcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.common.util.prefs.BooleanPersistedField;

public class UserSettingsManager {
	private static UserSettingsManager sInstance;

	private final SharedPreferences mPreferences;
	private final BooleanPersistedField mVideoOptimization;
	private final BooleanPersistedField mMaketingPush;
	private final BooleanPersistedField mNotificationChanged;

	/**
	 * A null context fails here, on the first getInstance call only.
	 */
	private UserSettingsManager(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		// Uses the application context so the singleton holds no Activity.
		mPreferences = context.getApplicationContext().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);

		mVideoOptimization = new BooleanPersistedField(mPreferences, "video_quality_settings_enabled", true);
		mMaketingPush = new BooleanPersistedField(mPreferences, "service_info_settings_checked", false);
		mNotificationChanged = new BooleanPersistedField(mPreferences, "notification_changed", false);
	}

	public static synchronized UserSettingsManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UserSettingsManager(context);
		}

		return sInstance;
	}

	public boolean getVideoOptimizationEnabled() {
		return mVideoOptimization.getValue();
	}

	public void setVideoOptimizationEnabled(boolean enable) {
		mVideoOptimization.setValue(enable);
	}

	public boolean getMarketingPushEnabled() {
		return mMaketingPush.getValue();
	}

	public synchronized void setMarketingPushEnabled(boolean enable) {
		mMaketingPush.setValue(enable);
	}

	public boolean isNotificationChanged() {
		return mNotificationChanged.getValue();
	}

	public synchronized void setNotificationChanged(boolean changed) {
		mNotificationChanged.setValue(changed);
	}
}
