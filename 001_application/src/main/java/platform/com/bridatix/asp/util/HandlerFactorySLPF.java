package platform.com.bridatix.asp.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Starts a thread with its own looper and hands back a Handler on it; quitting the handler's
 * looper ends the thread.
 */
public class HandlerFactorySLPF {
    private static final HandlerFactorySLPF sInstance = new HandlerFactorySLPF();

    public static HandlerFactorySLPF getInstance() {
        return sInstance;
    }

    private HandlerFactorySLPF() {
    }

    public Handler start(Handler.Callback callback) throws InterruptedException {
        return start(HandlerFactorySLPF.class.getSimpleName(), callback);
    }

    public Handler start(String name, Handler.Callback callback) throws InterruptedException {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        // Thread.interrupted clears the flag. The new thread is quit so that it is not left
        // running with no handler to stop it.
        if (Thread.interrupted()) {
            thread.quit();
            throw new InterruptedException("Interrupted while starting " + name);
        }
        // getLooper blocks until the thread has prepared its looper.
        return new Handler(thread.getLooper(), callback);
    }
}
