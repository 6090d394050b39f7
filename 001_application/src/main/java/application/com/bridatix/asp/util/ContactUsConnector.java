package application.com.bridatix.asp.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the device has the app that takes the user's "contact us" questions, which the
 * contact-us menu item opens.
 */
public class ContactUsConnector {
	private static final String CONTACT_US_PACKAGE = "com.samsung.android.voc";

	private static ContactUsConnector sInstance;

	private final Context mContext;

	public static synchronized ContactUsConnector getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept so the singleton holds no activity.
			sInstance = new ContactUsConnector(context.getApplicationContext());
		}
		return sInstance;
	}

	private ContactUsConnector(Context context) {
		mContext = context;
	}

	public boolean getIsContactUsSupported() {
		try {
			// Asked on every call, so installing or removing the app shows at once;
			// NameNotFoundException means it is not installed.
			mContext.getPackageManager().getPackageInfo(CONTACT_US_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
