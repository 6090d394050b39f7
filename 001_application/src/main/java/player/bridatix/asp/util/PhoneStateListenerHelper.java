package player.bridatix.asp.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;

/**
 * Helper class which wraps a PhoneStateListener for call state changes.
 * It can optionally skip the first call state callback delivered after
 * the listener is registered.
 *
 */
public class PhoneStateListenerHelper {
	private final PhoneStateListener callbackListener;
	private boolean isRegistered;
	private final boolean skipInitialCallbacksOnStart;
	private boolean skipNextCallStateChanged;
	private final TelephonyManager telephonyManager;
	
	public PhoneStateListenerHelper(boolean skipInitialCallbacksOnStart, PhoneStateListener callback) {
		this.telephonyManager = (TelephonyManager) ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.callbackListener = callback;
		this.isRegistered = false;
		this.skipInitialCallbacksOnStart = skipInitialCallbacksOnStart;
	}

	public void start() {
		// A null TelephonyManager (a device without telephony) makes start and stop do nothing.
		if ((telephonyManager != null) && !isRegistered) {
			// The skip flag is re-armed on each start, because registering delivers the current
			// call state at once.
			skipNextCallStateChanged = this.skipInitialCallbacksOnStart;
			// Registers the internal listener rather than the caller's, so the skip logic can
			// filter what reaches the caller.
			telephonyManager.listen(myListener, PhoneStateListener.LISTEN_CALL_STATE);
			isRegistered = true;
		}
	}	
	
	public void stop() {
		if ((telephonyManager != null) && isRegistered) {
			telephonyManager.listen(myListener, PhoneStateListener.LISTEN_NONE);
			isRegistered = false;
		}
	}
	
	/** our implementation of the PhoneStateListener to capture events */
	private final PhoneStateListener myListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Skip the callback that arrives right after registering, if requested
			
			if (skipNextCallStateChanged) {
				skipNextCallStateChanged = false;
				return;
			}
			
			callbackListener.onCallStateChanged(state, incomingNumber);
		}
	};
	
	/**
	 * When this helper becomes unreachable, the guardian's finalizer unregisters the listener in
	 * case stop was never called.
	 */
	private final Object finalizerGuardian = new Object() {
		@Override
		protected void finalize() throws Throwable {
			stop();
		}
	};
}
