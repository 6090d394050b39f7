/*
 * Wraps an HTTP response body so that closing the stream also shuts down the HttpClient's
 * connection manager, tying the client's lifetime to the stream. Commons IO's ProxyInputStream
 * calls beforeRead before each read, and this class runs the same check for available, skip and
 * reset. Any of these on an interrupted thread aborts the optional request and throws
 * InterruptedIOException. close() closes the body before or after the shutdown, depending on the
 * consumeContentBeforeShutdown flag.
 */
package com.bridatix.asp.common.io.util;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class InputStreamWithHttpClient extends ProxyInputStream {
    private final static String TAG = "mfl_" + InputStreamWithHttpClient.class.getSimpleName();
    /**
     * Public and mutable, so logging for every instance can be changed at run time; messages are
     * written only while its value is at most android.util.Log.VERBOSE.
     */
    public static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPINPUTSTREAM;

    /**
     * With no request there is nothing to abort: interruption still throws, and close only closes
     * the body and shuts down the client.
     */
    private static final HttpRequestBase DEFAULT_REQUEST = null;
    private static final boolean DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN = true;

    /**
     * Owned by this stream: close() shuts its connection manager down, so the client cannot be
     * reused afterwards; null skips the shutdown.
     */
    private final HttpClient mClient;
    /**
     * True means close the body and then shut down the connection manager; false reverses that
     * order.
     */
    private final boolean closeBeforeShutdown;
    //optional request, aborted when the thread is interrupted
    private HttpRequestBase request;

    public InputStreamWithHttpClient(final InputStream in, final HttpClient client) {
        this(in, client, DEFAULT_REQUEST, DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN);
    }

    public InputStreamWithHttpClient(final InputStream in, final HttpClient client, final HttpRequestBase request) {
        this(in, client, request, DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN);
    }

    public InputStreamWithHttpClient(final InputStream in, final HttpClient client, final boolean consumeContentBeforeShutdown) {
        this(in, client, DEFAULT_REQUEST, consumeContentBeforeShutdown);
    }

    /**
     * All shorter constructors end here, passing a null request and true for the flag wherever
     * they omit them.
     */
    public InputStreamWithHttpClient(final InputStream in, final HttpClient client, final HttpRequestBase request, final boolean consumeContentBeforeShutdown) {
        super(in);
        mClient = client;
        this.request = request;
        closeBeforeShutdown = consumeContentBeforeShutdown;
    }

    @Override
    public void close() throws IOException {


        if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) Log.v(TAG, "close()ing inputStream");
        // isInterrupted() leaves the interrupt flag set, so the caller still sees the interruption
        // after close returns.
        if (Thread.currentThread().isInterrupted()) {
            if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) Log.v(TAG, "thread was interrupted");
            if (request != null) {
                try {
                    if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) Log.v(TAG, "aborting request");
                    // Aborting first ends the exchange before the body is closed; any exception is
                    // ignored so the rest of close still runs.
                    request.abort();
                    // Clearing it keeps the later branch from aborting a second time.
                    request = null;
                } catch (final Exception e) {
                    //ignored
                }
            }
        }
        if (closeBeforeShutdown) {
            if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) Log.v(TAG, "super.close()");
            super.close();
        }


        if (mClient != null) {
            if (LOG_LEVEL.value() <= android.util.Log.VERBOSE)
                Log.v(TAG, "shutting down connection manager");
            // Closes the connections the client manages; in the default order the body has already
            // been closed by now.
            mClient.getConnectionManager().shutdown();
        }

        // Here the connections are already shut down, so aborting and closing may fail with
        // SocketException, which is only logged; other IOExceptions still propagate.
        if (closeBeforeShutdown == false) {
            try {
                if (request != null) {
                    if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) Log.v(TAG, "aborting request");
                    request.abort();
                }
                if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) Log.v(TAG, "super.close()");
                super.close();
            } catch (final SocketException e) {
                if (LOG_LEVEL.value() <= android.util.Log.VERBOSE)
                    Log.v(TAG, "exception in request.abort() or super.close()", e);
            }
        }
    }

    @Override
    public int available() throws IOException {
        // -1 is passed because no byte count applies; the call only checks for interruption before
        // delegating.
        beforeRead(-1);
        return super.available();
    }

    @Override
    public synchronized void mark(final int readlimit) {
        super.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return super.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        beforeRead(-1);
        super.reset();
    }

    @Override
    public long skip(final long n) throws IOException {
        beforeRead(-1);
        return super.skip(n);
    }

    @Override
    public void beforeRead(final int n) throws InterruptedIOException {
        // On interrupt the request, if any, is aborted once and cleared, and
        // InterruptedIOException is thrown on every call while the flag stays set.
        if (Thread.currentThread().isInterrupted()) {
            if (request != null) {
                try {
                    request.abort();
                    request = null;
                } catch (final Exception e) {
                    //ignored
                }
            }
            throw new InterruptedIOException();
        }
    }
}
