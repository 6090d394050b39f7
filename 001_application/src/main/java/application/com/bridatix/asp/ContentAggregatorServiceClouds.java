/*
 * Runs queued intents one at a time on a background worker thread and picks the work by the
 * intent's action string. Nothing is done unless the application's wasHome() check passes;
 * otherwise the intent is only logged. Three actions lead to work: an update check through
 * UpgradeManager, a notification check, and sending device info to the cloud gateway portal. Any
 * other action string, or a null one, passes through without effect. A LinkageError sets a static
 * flag on ASPApplication, and other exceptions are logged and swallowed, so the service always
 * returns normally.
 */
package application.com.bridatix.asp;

import android.app.IntentService;
import android.content.Intent;

import application.com.bridatix.asp.util.AspNotificationManager;
import application.com.bridatix.asp.util.UpgradeManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFrameworkUserPortal;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Wrapper class for clouds service.
 */
public class ContentAggregatorServiceClouds extends IntentService
{
	private static final String TAG = "mfl_ContentAggregatorService";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	public static final String ACTION_SIGNIN = ContentAggregatorServiceClouds.class.getName() + ".SIGNIN";
	@Deprecated
	public static final String ACTION_PROMOTION_CHECK = ContentAggregatorServiceClouds.class.getName() + ".PROMOTION_CHECK";
	public static final String ACTION_UPDATE_CHECK = ContentAggregatorServiceClouds.class.getName() + ".UPDATE_CHECK";
	public static final String ACTION_NOTIFICATION_CHECK = ContentAggregatorServiceClouds.class.getName() + ".NOTIFICATION_CHECK";
	public static final String SERVICE_ON_CREATE_INTENT = ContentAggregatorServiceClouds.class.getName() + "_SERVICE_ON_CREATE_INTENT";
	public static final String ACTION_SAMSUNG_HUB_CHECK = ContentAggregatorServiceClouds.class.getName() + ".SAMSUNG_HUB_CHECK";
	public static final String ACTION_SET_USER_DEVICE = ContentAggregatorServiceClouds.class.getName() + ".DEVICE_CHECK";

	public ContentAggregatorServiceClouds()
	{
		super(ContentAggregatorServiceClouds.class.getSimpleName());
	}

	@Override
	public void onHandleIntent(final Intent intent)
	{
		// A null intent gives a null action; StringUtils.equals handles null, so no branch below
		// matches and the call only logs.
		final String action = (null == intent) ? null : intent.getAction();

		try
		{
			if (LOG_LEVEL.canLog(Log.VERBOSE)) Log.v(TAG, "onHandleIntent: " + action + ", " + intent);

			// All three actions wait for this check; an intent that arrives before it passes is
			// dropped, not queued for later.
			if (ServiceLocator.get(ASPApplication.class).wasHome())
			{
				Log.i(TAG, "::onHandleIntent: user has logged in; doing full start up of " +
						getClass().getSimpleName());

				if (StringUtils.equals(ACTION_UPDATE_CHECK, action))
				{
					final UpgradeManager tmpUpgrageManager = ServiceLocator.get(UpgradeManager.class);
					// The locator may return null for UpgradeManager, and the update check is then
					// skipped without any log.
					if (null != tmpUpgrageManager)
					{
						tmpUpgrageManager.updateUICheck();
					}
				}
				else if (StringUtils.equals(ACTION_NOTIFICATION_CHECK, action))
				{
					AspNotificationManager.doNotificationCheck();
				}
				else if (StringUtils.equals(ACTION_SET_USER_DEVICE, action))
				{
					// The portal is fetched again on each intent; setDeviceInfo runs synchronously
					// on this worker thread.
					CloudGatewayFrameworkUserPortal portal = null;
					portal = CloudGatewayFrameworkUserPortal.getInstance(this);
					portal.setDeviceInfo();
				}
			}
			else
			{
				Log.i(TAG, "::onHandleIntent: quitting " + getClass().getSimpleName() + " because user has not logged in yet");
			}
		}
		catch (LinkageError criticalError)
		{
			// LinkageError is an Error, not an Exception, so it needs its own catch; it is taken
			// to mean a mismatched library version and sets ASPApplication.bWrongVersionDisable
			// for other code to read.
			criticalError.printStackTrace();
			Log.e("ERROR", "wrong version disabled");
			ASPApplication.bWrongVersionDisable = true;
		}
		catch (Exception e)
		{
			// Swallowing the exception lets the service finish this intent and move on to the next
			// one in its queue.
			e.printStackTrace();
			Log.e(TAG, "::onHandleIntent: failed handling " + action + ": " + e);
		}
	}
}
