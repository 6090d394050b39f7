/*
 * Wraps another InputStream, logs each call at info level, then hands the call to the wrapped
 * stream unchanged and returns whatever it returns.
 */
package platform.com.bridatix.asp.dws;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InputStream;

import uicommon.com.bridatix.asp.util.Log;

@Deprecated
public class DebugingInputStream extends InputStream
{
	private static final String TAG = "mfl_" + DebugingInputStream.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Not null-checked, so a null stream makes every overridden method except the constructor
	 * throw on first use.
	 */
	private final InputStream inputStream;

	public DebugingInputStream(final InputStream inputStream)
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::DebugingInputStream:");

		this.inputStream = inputStream;
	}

	@Override
	public int available() throws IOException
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::available:");
		return inputStream.available();
	}

	@Override
	public void close() throws IOException
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::close:");
		inputStream.close();
	}

	@Override
	public int read() throws IOException
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::read:");
		return inputStream.read();
	}

	@Override
	public void mark(final int readlimit)
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::mark:");
		inputStream.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::markSupported:");
		return inputStream.markSupported();
	}

	/**
	 * read(byte[], int, int) is not overridden, so it falls back to InputStream's default, which
	 * calls read() once per byte and logs each one.
	 */
	@Override
	public int read(final byte[] buffer) throws IOException
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::read:");
		return inputStream.read(buffer);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::reset:");
		inputStream.reset();
	}

	@Override
	public long skip(final long byteCount) throws IOException
	{
		if(LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::skip:");
		return inputStream.skip(byteCount);
	}
}
