package com.bridatix.asp.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The class AspLogLevels can set/get the log levels.
 */
public class AspLogLevels {

	/**
	 * Process-wide log switches and levels. They are static and mutable, and loadLogLevels
	 * overwrites them without synchronization.
	 */
	private static final String TAG = "mfl_" + AspLogLevels.class.getSimpleName();

	/**
	 * Switch on for Bugsense logging.
	 */
	public static boolean BUGSENSE_LOGGING = false;

	/**
	 * Make a copy of the logcat files upon a crash.
	 */
	public static boolean SAVE_LOG_ON_CRASH = AspLogLevels.BUGSENSE_LOGGING;

	/**
	 * Enables logging of the native agent.
	 */
	public static boolean ASP_NATIVE_AGENT_LOG_ENABLE = true;

	/**
	 * General log level.
	 */
	public static LogLevel LOGLEVEL_GENERAL = new LogLevel(-1);

	/**
	 * View log level.
	 */
	public static LogLevel LOGLEVEL_VIEW = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Cache log level.
	 */
	public static LogLevel LOGLEVEL_CACHE = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Transport log level.
	 */
	public static LogLevel LOGLEVEL_TRANSPORT = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Unlike its neighbours, LOGLEVEL_VERSION is never loaded or saved.
	 */
	public static LogLevel LOGLEVEL_BROADCAST = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * DWS log level.
	 */
	public static LogLevel LOGLEVEL_DWS = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Media provider log level.
	 */
	public static LogLevel LOGLEVEL_MEDIA_PROVIDER = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Sync log level.
	 */
	public static LogLevel LOGLEVEL_SYNC = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Cloud log level.
	 */
	public static LogLevel LOGLEVEL_CLOUD = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * MediaPlayer log level.
	 */
	public static LogLevel LOGLEVEL_MEDIAPLAYER = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * DLNA log level.
	 */
	public static LogLevel LOGLEVEL_DLNA = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * HttpServer log level.
	 */
	public static LogLevel LOGLEVEL_HTTPSERVER = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * HttpInputStream log level.
	 */
	public static LogLevel LOGLEVEL_HTTPINPUTSTREAM = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * NTS log level.
	 */
	public static LogLevel LOGLEVEL_NTS = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * Version log level.
	 */
	public static LogLevel LOGLEVEL_VERSION = new LogLevel(LOGLEVEL_GENERAL);

	/**
	 * The name of the file where log levels are stored.
	 */
	public static String LOG_FILENAME = AspLogLevels.class.getSimpleName();

	/**
	 * Load the log levels which can later be retrieved via the get methods for
	 * LogLevel. If the levels are not set yet and the file LOG_FILENAME.xml is
	 * present on the external storage, this method tries to copy it into
	 * <code>shared_prefs</code> on the private partition.
	 * 
	 * @param ctx
	 *            the context.
	 */
	public static void loadLogLevels(final Context ctx) {
		// getInt returning -1 is the marker for levels not stored yet; only then is an external
		// copy looked for.
		SharedPreferences prefs = ctx.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);

		// check whether levels are already set or copy file from external storage (if available)
		if (prefs == null || prefs.getInt("LOGLEVEL_GENERAL", -1) == -1) {
			final File external = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME + ".xml");
			if (external.exists()) {
				File out = null;
				try {
					// Resolves to the app's shared_prefs directory through the cache directory's
					// parent. A failed copy is ignored, so the defaults below still apply.
					out = new File(ctx.getCacheDir(), "../shared_prefs");
					Log.d(TAG, "loadLogLevels: using external: " + external.getAbsolutePath());
					FileUtils.copyFileToDirectory(external, out);
					// The same SharedPreferences instance may be returned as before; the
					// multi-process flag makes it reload the just-copied file from disk.
					prefs = ctx.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				} catch (IOException ignore) {
				}
			}

			if (prefs == null) {
				return;
			}
		} else {
			Log.d(TAG, "loadLogLevels: loading: " + LOG_FILENAME);
		}
		// load shared preferences

		BUGSENSE_LOGGING = prefs.getBoolean("BUGSENSE_LOGGING", BUGSENSE_LOGGING);
		SAVE_LOG_ON_CRASH = prefs.getBoolean("SAVE_LOG_ON_CRASH", SAVE_LOG_ON_CRASH);
		ASP_NATIVE_AGENT_LOG_ENABLE = prefs.getBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", ASP_NATIVE_AGENT_LOG_ENABLE);

		// setValue ignores anything outside 2 to 7, so a missing key (-1) keeps the current level.
		LOGLEVEL_GENERAL.setValue(prefs.getInt("LOGLEVEL_GENERAL", -1));
		LOGLEVEL_VIEW.setValue(prefs.getInt("LOGLEVEL_VIEW", -1));
		LOGLEVEL_CACHE.setValue(prefs.getInt("LOGLEVEL_CACHE", -1));
		LOGLEVEL_TRANSPORT.setValue(prefs.getInt("LOGLEVEL_TRANSPORT", -1));
		LOGLEVEL_BROADCAST.setValue(prefs.getInt("LOGLEVEL_BROADCAST", -1));
		LOGLEVEL_DWS.setValue(prefs.getInt("LOGLEVEL_DWS", -1));
		LOGLEVEL_MEDIA_PROVIDER.setValue(prefs.getInt("LOGLEVEL_MEDIA_PROVIDER", -1));
		LOGLEVEL_SYNC.setValue(prefs.getInt("LOGLEVEL_SYNC", -1));
		LOGLEVEL_CLOUD.setValue(prefs.getInt("LOGLEVEL_CLOUD", -1));
		LOGLEVEL_MEDIAPLAYER.setValue(prefs.getInt("LOGLEVEL_MEDIAPLAYER", -1));
		LOGLEVEL_DLNA.setValue(prefs.getInt("LOGLEVEL_DLNA", -1));
		LOGLEVEL_HTTPSERVER.setValue(prefs.getInt("LOGLEVEL_HTTPSERVER", -1));
		LOGLEVEL_HTTPINPUTSTREAM.setValue(prefs.getInt("LOGLEVEL_HTTPINPUTSTREAM", -1));
		LOGLEVEL_NTS.setValue(prefs.getInt("LOGLEVEL_NTS", -1));

		// special STRICT MODE
		boolean strictMode = prefs.getBoolean("STRICT_MODE", false);
		// StrictMode is applied only when the flag is true. It is never turned back off here.
		if (strictMode) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskWrites()
					.detectNetwork()
					.penaltyLog().build());

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}
	}

	/**
	 * Save the modified log levels. Please note that you have to
	 * {@link #loadLogLevels(Context)} before to ensure that all the log levels
	 * are properly initialized with any default values, otherwise defined in
	 * the LOG_FILENAME.xml.
	 * 
	 * @param ctx
	 *            the context.
	 */
	public static void saveLogLevels(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			// General items
			editor.putBoolean("BUGSENSE_LOGGING", BUGSENSE_LOGGING);
			editor.putBoolean("SAVE_LOG_ON_CRASH", SAVE_LOG_ON_CRASH);
			editor.putBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", ASP_NATIVE_AGENT_LOG_ENABLE);

			// keep the stored strict mode flag
			final boolean strictMode = prefs.getBoolean("STRICT_MODE", false);
			editor.putBoolean("STRICT_MODE", strictMode);

			editor.putInt("LOGLEVEL_GENERAL", LOGLEVEL_GENERAL.value());
			editor.putInt("LOGLEVEL_VIEW", LOGLEVEL_VIEW.value());
			editor.putInt("LOGLEVEL_CACHE", LOGLEVEL_CACHE.value());
			editor.putInt("LOGLEVEL_TRANSPORT", LOGLEVEL_TRANSPORT.value());
			editor.putInt("LOGLEVEL_BROADCAST", LOGLEVEL_BROADCAST.value());
			editor.putInt("LOGLEVEL_DWS", LOGLEVEL_DWS.value());
			editor.putInt("LOGLEVEL_MEDIA_PROVIDER", LOGLEVEL_MEDIA_PROVIDER.value());
			editor.putInt("LOGLEVEL_SYNC", LOGLEVEL_SYNC.value());
			editor.putInt("LOGLEVEL_CLOUD", LOGLEVEL_CLOUD.value());
			editor.putInt("LOGLEVEL_MEDIAPLAYER", LOGLEVEL_MEDIAPLAYER.value());
			editor.putInt("LOGLEVEL_DLNA", LOGLEVEL_DLNA.value());
			editor.putInt("LOGLEVEL_HTTPSERVER", LOGLEVEL_HTTPSERVER.value());
			editor.putInt("LOGLEVEL_HTTPINPUTSTREAM", LOGLEVEL_HTTPINPUTSTREAM.value());
			editor.putInt("LOGLEVEL_NTS", LOGLEVEL_NTS.value());

			// Cloud Sub Levels
			final String[] CLOUD_LEVELS = { "SugarSyncLogLevel.LOGLEVEL", "NDriveLogLevel.LOGLEVEL", "DROP_BOX_LogLevel.LOGLEVEL",
					"SKY_DRIVE_LogLevel.LOGLEVEL", "V_DISK_LogLevel.LOGLEVEL", "BAIDU_LogLevel.LOGLEVEL" };
			int curValue;
			// Any cloud sub-level not stored yet is written with the current cloud level as its
			// value. Values already stored are kept as they are.
			for (String cloud : CLOUD_LEVELS) {
				curValue = prefs.getInt(cloud, LOGLEVEL_CLOUD.value());
				editor.putInt(cloud, curValue);
			}
			// commit writes synchronously, so this call blocks the calling thread.
			editor.commit();
		}
	}

	/**
	 * The lowest log level that passes {@link #canLog(int)}.
	 */
	public static class LogLevel {
		private int level;

		/**
		 * Sets the level.
		 * 
		 * @param level
		 *            the initial log level.
		 */
		public LogLevel(int level) {
			this.level = level;
		}

		/**
		 * Copies the level value once. Later changes to the source are not followed, so each
		 * category loads its own value.
		 */
		public LogLevel(LogLevel l) {
			this.level = l.level;
		}

		/**
		 * Gets the level
		 * 
		 * @return the log level.
		 */
		public int value() {
			return this.level;
		}

		/**
		 * See if this level test is ok
		 * 
		 * @param compare
		 *            the level to compare with.
		 * @return whether conditional log test is ok.
		 */
		public boolean canLog(int compare) {
			// A message passes when its priority is at least this level, e.g. a level of 4 lets 4
			// through 7 pass.
			return compare >= this.level;
		}

		/**
		 * Sets the log level; values outside 2..7 are ignored.
		 * 
		 * @param level
		 *            a valid log level.
		 */
		public void setValue(int level) {
			if (level >= 2 && level <= 7) {
				this.level = level;
			}
		}
	}

}
