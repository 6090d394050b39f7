/*
 * Turns a view's touch stream into tap or hold callbacks. A press held past the system key-repeat
 * timeout sends START, then REPEAT every 250 ms with a rising count, and the release sends END; a
 * release before the timeout sends onTap. Timing runs on a main-looper Handler that reposts one
 * shared runnable, whose triggered flag and repeatCount carry the state between events. Events are
 * never consumed, so the view's own handling still runs.
 */
package player.bridatix.asp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class RepeatingOnTouchListener implements View.OnTouchListener {
    private final Handler handler;
    private final HoldEventRunnable repeatEvent;
    private final RepeatingOnTouchCallbacks callbacks;

    protected static final long REPEAT_DELAY_MILLIS = ViewConfiguration.getKeyRepeatTimeout();
    protected static final int REPEATS_PER_SECOND = 4;
    /**
     * 1000 / 4 gives an interval of 250 ms between repeats.
     */
    protected static final long REPEAT_INTERVAL_MILLIS = 1000 / REPEATS_PER_SECOND;

    public interface RepeatingOnTouchCallbacks {
        public void onHold(HoldEventType holdEventType, int repeatCount);
        public void onTap();
    }

    public enum HoldEventType {START, REPEAT, END}

    public RepeatingOnTouchListener(RepeatingOnTouchCallbacks repeatCallback) {
        // The main looper makes every hold callback run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        repeatEvent = new HoldEventRunnable();

        if (repeatCallback == null) {
            throw new IllegalArgumentException("repeatCallback may not be null");
        }

        callbacks = repeatCallback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing first keeps only one runnable pending if a DOWN arrives while one is
                // still queued.
                handler.removeCallbacks(repeatEvent);
                repeatEvent.triggered = false;
                handler.postDelayed(repeatEvent, REPEAT_DELAY_MILLIS);

                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(repeatEvent);

                if(repeatEvent.triggered) {
                    // finish hold
                    callbacks.onHold(HoldEventType.END, repeatEvent.repeatCount);
                } else {
                    callbacks.onTap();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatEvent);
                // CANCEL always reports END, even when no hold started, with whatever count the
                // runnable holds.
                callbacks.onHold(HoldEventType.END, repeatEvent.repeatCount);
                break;
        }

        //We return false because we want to keep passing it along;
        //if we returned true the event would be consumed here
        //and the rest of the chain would not see it
        return false;
    }

    class HoldEventRunnable implements Runnable {
        public boolean triggered;
        public int repeatCount;

        @Override
        public void run() {
            HoldEventType holdEventType;
            if(triggered) {
                // START resets the count to 0 and each REPEAT adds one, so a hold reports START 0,
                // then REPEAT 1, REPEAT 2, and so on.
                repeatCount++;
                holdEventType = HoldEventType.REPEAT;
            } else {
                repeatCount = 0;
                holdEventType = HoldEventType.START;
            }

            callbacks.onHold(holdEventType, repeatCount);
            triggered = true;

            // Reposts itself indefinitely; only UP or CANCEL removing it stops the repeats.
            handler.postDelayed(this, REPEAT_INTERVAL_MILLIS); //repeat after the interval
        }

    }
}
