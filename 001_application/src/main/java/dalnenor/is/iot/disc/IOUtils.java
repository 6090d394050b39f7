package dalnenor.is.iot.disc;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stream helpers.
 */
public class IOUtils {

    /**
     * Collects streams as they are opened and closes them all, the last one first. Every stream is
     * closed even when one of them throws; the first exception is rethrown at the end.
     */
    public static class Closer implements Closeable {
        private final Deque<Closeable> mStack = new ArrayDeque<Closeable>(4);

        public static Closer create() {
            return new Closer();
        }

        public <C extends Closeable> C register(final C closeable) {
            if (closeable != null) {
                // Adding at the front makes close() run the last-registered stream first. A null
                // is skipped and returned as is, so register can wrap an open call inline.
                mStack.addFirst(closeable);
            }
            return closeable;
        }

        @Override
        public void close() throws IOException {
            IOException thrown = null;
            while (!mStack.isEmpty()) {
                try {
                    // The stream is removed before it is closed, so one that throws is not closed
                    // again by a later close().
                    mStack.removeFirst().close();
                } catch (IOException e) {
                    // Later exceptions are dropped so that the first one stays the one reported.
                    if (thrown == null) {
                        thrown = e;
                    }
                }
            }
            if (thrown != null) {
                throw thrown;
            }
        }
    }
}
