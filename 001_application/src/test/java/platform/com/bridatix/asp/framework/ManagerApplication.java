package platform.com.bridatix.asp.framework;

/**
 * The platform's Application as Android starts it: the manifest's provider is created before
 * Application.onCreate (Robolectric creates providers on first use only).
 */
public class ManagerApplication extends IASPApplication2 {
    @Override
    public void onCreate() {
        getContentResolver().acquireContentProviderClient("com.samsung.android.slinkcloud.provider.cloudmanager").close();
        super.onCreate();
    }
}
