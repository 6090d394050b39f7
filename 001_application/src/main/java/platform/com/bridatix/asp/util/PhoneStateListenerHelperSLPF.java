package platform.com.bridatix.asp.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

/**
 * Wraps a caller's PhoneStateListener so that the first call-state callback after start() can be
 * dropped. Registration is tracked so start and stop are idempotent.
 */
public class PhoneStateListenerHelperSLPF {

	private final boolean skipInitialCallbacksOnStart;

	private final TelephonyManager telephonyManager;
	private final PhoneStateListener callbackListener;

	private final PhoneStateListener myListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The platform delivers the current call state right after listen(); this flag
			// swallows that one delivery.
			if (skipNextCallStateChanged) {
				skipNextCallStateChanged = false;
			} else {
				callbackListener.onCallStateChanged(state, incomingNumber);
			}
		}
	};

	private boolean skipNextCallStateChanged;

	/**
	 * When this helper becomes unreachable, the guardian's finalizer runs stop() so the listener
	 * does not stay registered with TelephonyManager.
	 */
	private final Object finalizerGuardian = new Object() {
		@Override
		protected void finalize() throws Throwable {
			stop();
		}
	};

	private boolean isRegistered;

	/**
	 * Create an instance of this class for Phone State Change callbacks. You can use this class to handle the 'finalize'/'clean-up', but you can do it yourself if you prefer.
	 * 
	 * @param skipInitialCallbacksOnStart
	 *            - Set to 'true' if you don't want to receive the initial onCallStateChanged() callback when your listener is registered.
	 * @param callback
	 *            - This is your PhoneStateListener.
	 */
	public PhoneStateListenerHelperSLPF(boolean skipInitialCallbacksOnStart, PhoneStateListener callback) {
		this.callbackListener = callback;
		this.isRegistered = false;
		// The TelephonyManager can be null, for example on devices without telephony; start and
		// stop then do nothing.
		this.telephonyManager = (TelephonyManager) ServiceLocatorSLPF.get(IASPApplication2.class).getSystemService(Context.TELEPHONY_SERVICE);
		this.skipInitialCallbacksOnStart = skipInitialCallbacksOnStart;
	}

	public void start() {
		if (telephonyManager != null && !isRegistered) {
			// The skip flag is reset on every start, so each restart drops its own initial
			// callback.
			skipNextCallStateChanged = skipInitialCallbacksOnStart;
			telephonyManager.listen(myListener, PhoneStateListener.LISTEN_CALL_STATE);
			isRegistered = true;
		}
	}

	public void stop() {
		if (telephonyManager != null && isRegistered) {
			telephonyManager.listen(myListener, PhoneStateListener.LISTEN_NONE);
			isRegistered = false;
		}
	}
}
