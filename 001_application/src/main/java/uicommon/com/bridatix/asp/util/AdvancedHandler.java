package uicommon.com.bridatix.asp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread Handler that can be paused: messages that come due while it is paused are held
 * and delivered, in order, when it resumes.
 */
public class AdvancedHandler extends Handler {

	private final List<Message> heldMessages = new ArrayList<Message>();
	private boolean paused;

	public AdvancedHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void dispatchMessage(Message msg) {
		if (paused) {
			// Message.obtain copies the message because the looper recycles msg once
			// dispatchMessage returns.
			heldMessages.add(Message.obtain(msg));
		} else {
			super.dispatchMessage(msg);
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		// The list is copied and cleared before re-sending. The messages go back to the queue in
		// the order they were held, each due now; a pause before the looper delivers them holds
		// them again.
		final List<Message> messages = new ArrayList<Message>(heldMessages);
		heldMessages.clear();
		for (Message msg : messages) {
			sendMessage(msg);
		}
	}
}
