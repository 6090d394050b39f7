package platform.com.bridatix.asp;

import org.robolectric.Robolectric;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import platform.com.bridatix.asp.framework.IASPApplication2;

/**
 * The app as Android starts it: the manifest's provider is made before the application's onCreate.
 */
public class TestApplication extends IASPApplication2 {
	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(ASPMediaStoreProvider.class, "com.samsung.android.slinkcloud.provider.cloudmanager");
		super.onCreate();
	}
}
