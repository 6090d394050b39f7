/*
 * Appends pipe-delimited, timestamped statistics lines to one active log file, in the log
 * directory given by the AnalyticsUploaderSetting singleton. It renames that file to a timestamped
 * backup once the clock has moved into a different 20-minute window from the file's last write.
 * Each call runs write, then writeTofile, which first runs checkOldFile to create the directory or
 * move the stale file aside. The line is appended only when that check returns true. The
 * class-level lock on write makes the rotation check and the append one step for all callers of
 * write. The two enums define numeric event categories and item codes.
 */
package application.com.sec.pcw.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.util.Log;

public class AnalyticsLogger {
	private static final String TAG = "mfl_AnalyticsLogger";
	
	static final int QUEUE_WAIT_TIME = 250;
	/**
	 * 3,600,000 ms, used to find how far a timestamp lies inside its hour.
	 */
	static final long MSEC_ONE_HOUR = 1 * 3600 * 1000; // One hour milliseconds
	/**
	 * 1,200,000 ms, the width of each rotation window, which gives three windows per hour.
	 */
	static final long MSEC_TWENTY_MINUTES = 20 * 60 * 1000; // 20 minute milliseconds
	/**
	 * Suffix shared by the active file and its rotated backups.
	 */
	static final String LOG_EXTENTION = ".log";
	
	/**
	 * Category codes run from 100 to 112 and match the first three digits of the item codes listed
	 * under them.
	 */
	public enum AnalyticsCategory {
		ENTER_DEVICES_OR_STORAGES(100),
		ENTER_CONTENT_VIEW_PAGES(101),
		SEND_DOWNLOAD_CONTENTS(102), 
		SHARE_CONTENTS(103),
		PLAY_CONTENTS(104),
		USE_CHANGEPLAYER(105),
		DELETE_CONTENTS(106),
		LONG_PRESS_ON_MAINPAGE(107),
		ACTION_ON_MAINPAGE(108),
		CHANGE_SORT_OPTIONS(109),
		CHANGE_SETTINGS(110),
		SEARCH(111),
		DRAWER(112),
		;		
		
		private final int value;
		private AnalyticsCategory(int value) {
			this.value= value;
		}
	};
	
	/**
	 * Most item codes are the category code times 1000 plus a running index, so ENTER_DROPBOX at
	 * 100002 is item 2 of category 100. A few break this pattern, such as 110511, and NONE uses
	 * -1.
	 */
	public enum AnalyticsItemCode {
		// 100. enter device or service
		ENTER_SUGARSYNC(100001), 
		ENTER_DROPBOX(100002),
		ENTER_NDRIVE(100003),
		ENTER_VDISK(100004),
		ENTER_SKYDRIVE(100005),
		ENTER_CURRENT_DEVICE(100006),
		ENTER_NOT_CURRENT_DEVICE(100007),
		ENTER_BAIDU(100008),
		ENTER_BOX(100009),
		ENTER_PC(100010),
		ENTER_SMARTPHONE(100011),
		ENTER_TABLET(100012),
		ENTER_BD(100013),
		ENTER_HOMESYNC(100014),
		ENTER_TV(100015),
		ENTER_GUIDEPAGE(100016),
		
		// 101. enter content view pages
		ENTER_PHOTO_TAB_STORAGE(101001), 
		ENTER_MUSIC_TAB_STORAGE(101002),
		ENTER_VIDEO_TAB_STORAGE(101003),
		ENTER_FILE_TAB_STORAGE(101004),
		ENTER_PHOTO_TAB_CURRENT_DEVICE(101005),
		ENTER_MUSIC_TAB_CURRENT_DEVICE(101006),
		ENTER_VIDEO_TAB_CURRENT_DEVICE(101007),
		ENTER_FILE_TAB_CURRENT_DEVICE(101008),
		ENTER_PHOTO_TAB_NOT_CURRENT_DEVICE(101009),
		ENTER_MUSIC_TAB_NOT_CURRENT_DEVICE(101010),
		ENTER_VIDEO_TAB_NOT_CURRENT_DEVICE(101011),
		ENTER_FILE_TAB_NOT_CURRENT_DEVICE(101012),
		ENTER_DOCUMENT_TAB_STORAGE(101013),
		ENTER_DOCUMENT_CURRENT_DEVICE(101014),
		ENTER_DOCUMENT_NOT_CURRENT_DEVICE(101015),
		ENTER_PHOTO_TAB_ALL_CONTENT_VIEW(101016),
		ENTER_MUSIC_TAB_ALL_CONTENT_VIEW(101017),
		ENTER_VIDEO_TAB_ALL_CONTENT_VIEW(101018),
		ENTER_DOCUMENT_TAB_ALL_CONTENT_VIEW(101019),
		ENTER_PHOTO_TAB_PC(101020),
		ENTER_MUSIC_TAB_PC(101021),
		ENTER_VIDEO_TAB_PC(101022),
		ENTER_FILE_TAB_PC(101023),
		ENTER_DOCUMENT_TAB_PC(101024),
		ENTER_PHOTO_TAB_OTHER_SMARTPHONE(101025),
		ENTER_MUSIC_TAB_OTHER_SMARTPHONE(101026),
		ENTER_VIDEO_TAB_OTHER_SMARTPHONE(101027),
		ENTER_FILE_TAB_OTHER_SMARTPHONE(101028),
		ENTER_DOCUMENT_TAB_OTHER_SMARTPHONE(101029),
		ENTER_PHOTO_TAB_TABLET(101030),
		ENTER_MUSIC_TAB_TABLET(101031),
		ENTER_VIDEO_TAB_TABLET(101032),
		ENTER_FILE_TAB_TABLET(101033),
		ENTER_DOCUMENT_TAB_TABLET(101034),
		ENTER_PHOTO_TAB_HOME_SYNC(101035),
		ENTER_MUSIC_TAB_HOME_SYNC(101036),
		ENTER_VIDEO_TAB_HOME_SYNC(101037),
		ENTER_FILE_TAB_HOME_SYNC(101038),
		ENTER_DOCUMENT_TAB_HOME_SYNC(101039),
		ENTER_PHOTO_TAB_BD(101040),
		ENTER_MUSIC_TAB_BD(101041),
		ENTER_VIDEO_TAB_BD(101042),

		// 102. send / download content
		SEND_PHOTO_FROM_CURRENT_DEVICE_TO_STORAGE(102001), 
		SEND_MUSIC_FROM_CURRENT_DEVICE_TO_STORAGE(102002),
		SEND_VIDEO_FROM_CURRENT_DEVICE_TO_STORAGE(102003),
		SEND_FILE_FROM_CURRENT_DEVICE_TO_STORAGE(102004),
		SEND_PHOTO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(102005),
		SEND_MUSIC_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(102006),
		SEND_VIDEO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(102007),
		SEND_FILE_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(102008),
		DOWNLOAD_PHOTO_FROM_STORAGE_TO_CURRENT_DEVICE(102009),
		DOWNLOAD_MUSIC_FROM_STORAGE_TO_CURRENT_DEVICE(102010),
		DOWNLOAD_VIDEO_FROM_STORAGE_TO_CURRENT_DEVICE(102011),
		DOWNLOAD_FILE_FROM_STORAGE_TO_CURRENT_DEVICE(102012),
		DOWNLOAD_PHOTO_FROM_PC_TO_CURRENT_DEVICE(102013), 
		DOWNLOAD_MUSIC_FROM_PC_TO_CURRENT_DEVICE(102014),
		DOWNLOAD_VIDEO_FROM_PC_TO_CURRENT_DEVICE(102015),
		DOWNLOAD_FILE_FROM_PC_TO_CURRENT_DEVICE(102016),
		DOWNLOAD_PHOTO_FROM_NOT_PC_TO_CURRENT_DEVICE(102017),
		DOWNLOAD_MUSIC_FROM_NOT_PC_TO_CURRENT_DEVICE(102018),
		DOWNLOAD_VIDEO_FROM_NOT_PC_TO_CURRENT_DEVICE(102019),
		DOWNLOAD_FILE_FROM_NOT_PC_TO_CURRENT_DEVICE(102020),

		// 103. share contents
		SHARE_PHOTO_CURRENT_DEVICE(103001),
		SHARE_MUSIC_CURRENT_DEVICE(103002),
		SHARE_VIDEO_CURRENT_DEVICE(103003),
		SHARE_FILES_CURRENT_DEVICE(103004),
		SHARE_PHOTO_STORAGE(103005),
		SHARE_MUSIC_STORAGE(103006),
		SHARE_VIDEO_STORAGE(103007),
		SHARE_FILES_STORAGE(103008),
		SHARE_PHOTO_DEVICES_NOT_CURRENT_DEVICE(103009),
		SHARE_MUSIC_DEVICES_NOT_CURRENT_DEVICE(103010),
		SHARE_VIDEO_DEVICES_NOT_CURRENT_DEVICE(103011),
		SHARE_FILES_DEVICES_NOT_CURRENT_DEVICE(103012),
		SHARE_PHOTO_PC(103013),
		SHARE_MUSIC_PC(103014),
		SHARE_VIDEO_PC(103015),
		SHARE_FILES_PC(103016),
		SHARE_PHOTO_NOT_CURRENT_NOT_PC(103017),
		SHARE_MUSIC_NOT_CURRENT_NOT_PC(103018),
		SHARE_VIDEO_NOT_CURRENT_NOT_PC(103019),
		SHARE_FILES_NOT_CURRENT_NOT_PC(103020),

		// 104. play contents
		PLAY_PHOTO_CURRENT_DEVICE(104001), 
		PLAY_MUSIC_CURRENT_DEVICE(104002),
		PLAY_VIDEO_CURRENT_DEVICE(104003),
		PLAY_FILE_CURRENT_DEVICE(104004),
		PLAY_PHOTO_STORAGE(104005),
		PLAY_MUSIC_STORAGE(104006),
		PLAY_VIDEO_STORAGE(104007),
		PLAY_FILE_STORAGE(104008),
		PLAY_PHOTO_DEVICES_NOT_CURRENT_DEVICE(104009),
		PLAY_MUSIC_DEVICES_NOT_CURRENT_DEVICE(104010),
		PLAY_VIDEO_DEVICES_NOT_CURRENT_DEVICE(104011),
		PLAY_FILE_DEVICES_NOT_CURRENT_DEVICE(104012),
		OPEN_DOCUMENT_CURRENT_DEVICE(104013),
		OPEN_DOCUMENT_STORAGE(104014),
		PLAY_PHOTO_PC(104015),
		PLAY_MUSIC_PC(104016),
		PLAY_VIDEO_PC(104017),
		PLAY_FILE_PC(104018),
		OPEN_DOCUMENT_PC(104019),
		PLAY_PHOTO_NOT_CURRENT_NOT_PC(104020),
		PLAY_MUSIC_NOT_CURRENT_NOT_PC(104021),
		PLAY_VIDEO_NOT_CURRENT_NOT_PC(104022),
		PLAY_FILE_NOT_CURRENT_NOT_PC(104023),
		OPEN_DOCUMENT_NOT_CURRENT_NOT_PC(104024),

		// 105. use change player
		USE_CHANGE_PLAYER_PHOTO_CURRENT_DEVICE(105001), 
		USE_CHANGE_PLAYER_MUSIC_CURRENT_DEVICE(105002),
		USE_CHANGE_PLAYER_VIDEO_CURRENT_DEVICE(105003),
		USE_CHANGE_PLAYER_PHOTO_STORAGE(105004),
		USE_CHANGE_PLAYER_MUSIC_STORAGE(105005),
		USE_CHANGE_PLAYER_VIDEO_STORAGE(105006),
		USE_CHANGE_PLAYER_PHOTO_DEVICES_NOT_CURRENT_DEVICE(105007),
		USE_CHANGE_PLAYER_MUSIC_DEVICES_NOT_CURRENT_DEVICE(105008),
		USE_CHANGE_PLAYER_VIDEO_DEVICES_NOT_CURRENT_DEVICE(105009),
		USE_CHANGE_PLAYER_PHOTO_PC(105010),
		USE_CHANGE_PLAYER_MUSIC_PC(105011),
		USE_CHANGE_PLAYER_VIDEO_PC(105012),
		USE_CHANGE_PLAYER_PHOTO_NOT_CURRENT_DEVICE_NOT_PC(105013),
		USE_CHANGE_PLAYER_MUSIC_NOT_CURRENT_DEVICE_NOT_PC(105014),
		USE_CHANGE_PLAYER_VIDEO_NOT_CURRENT_DEVICE_NOT_PC(105015),

		// 106. delete contents
		DELETE_PHOTO_CURRENT_DEVICE(106001), 
		DELETE_MUSIC_CURRENT_DEVICE(106002),
		DELETE_VIDEO_CURRENT_DEVICE(106003),
		DELETE_FILE_CURRENT_DEVICE(106004),
		DELETE_PHOTO_STORAGE(106005),
		DELETE_MUSIC_STORAGE(106006),
		DELETE_VIDEO_STORAGE(106007),
		DELETE_FILE_STORAGE(106008),
		DELETE_PHOTO_DEVICES_NOT_CURRENT_DEVICE(106009),
		DELETE_MUSIC_DEVICES_NOT_CURRENT_DEVICE(106010),
		DELETE_VIDEO_DEVICES_NOT_CURRENT_DEVICE(106011),
		DELETE_FILE_DEVICES_NOT_CURRENT_DEVICE(106012),
		DELETE_DOCUMENT_CURRENT_DEVICE(106013),
		DELETE_DOCUMENT_STORAGE(106014),
		DELETE_DOCUMENT_PC(106015),
		DELETE_PHOTO_NOT_CURRENT_DEVICE_NOT_PC(106016),
		DELETE_MUSIC_NOT_CURRENT_DEVICE_NOT_PC(106017),
		DELETE_VIDEO_NOT_CURRENT_DEVICE_NOT_PC(106018),
		DELETE_FILE_NOT_CURRENT_DEVICE_NOT_PC(106019),
		DELETE_DOCUMENT_NOT_CURRENT_DEVICE_NOT_PC(106020),

		// 107. long press on main page
		CHANGE_DEVICE_NAME_MAIN_PAGE_LONG_PRESS(107001),
		DEREGISTER_DEVICE_MAIN_PAGE_LONG_PRESS(107002),
		DISPLAY_DEVICE_INFORMATION_MAIN_PAGE_LONG_PRESS(107003),
		SIGNING_OUT_STORAGE_MAIN_PAGE_LONG_PRESS(107004),
		DISPLAY_STORAGE_INFORMATION_MAIN_PAGE_LONG_PRESS(107005),

		// 108. action on main page
		SELECT_STORAGE_ADD_BUTTON_MAIN_PAGE(108001),
		SELECT_PC_REGISTER_GUIDE_BUTTON_MAIN_PAGE(108002),
		SELECT_SETTINGS_HARDWARE_KEY(108003),
		SELECT_FAQ_HARDWARE_KEY(108004),

		// 109. change sort options
		CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_PHOTO_TAB(109001),
		CHANGE_SORT_OPTIONS_TO_DATE_CREATED_PHOTO_TAB(109002),
		CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_MUSIC_TAB(109003),
		CHANGE_SORT_OPTIONS_TO_ALBUM_MUSIC_TAB(109004),
		CHANGE_SORT_OPTIONS_TO_ARTIST_MUSIC_TAB(109005),
		CHANGE_SORT_OPTIONS_TO_GENRE_MUSIC_TAB(109006),
		CHANGE_SORT_OPTIONS_TO_A_Z_MUSIC_TAB(109007),
		CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_VIDEO_TAB(109008),
		CHANGE_SORT_OPTIONS_TO_SIZE_VIDEO_TAB(109009),
		CHANGE_SORT_OPTIONS_TO_A_Z_VIDEO_TAB(109010),
		CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_FILE_TAB(109011),
		CHANGE_SORT_OPTIONS_TO_A_Z_FILE_TAB(109012),
		CHANGE_SORT_OPTIONS_TO_FILE_TYPE_FILE_TAB(109013),
		CHANGE_SORT_OPTIONS_TO_SIZE_FILE_TAB(109014),
		CHANGE_SORT_OPTIONS_TO_LOCATION_PHOTO_TAB(109015),
		
		// 110. change settings
		REGISTER_A_STORAGE_FROM_SETTINGS(110001),
		DEREGISTER_A_STORAGE_FROM_SETTINGS(110002),
		CHANGING_DEVICE_NAME_FROM_SETTINGS(110003),
		CHANGING_LOCATION_TO_FILE_SAVE_FROM_SETTINGSS(110004),
		TURNING_ON_VIDEO_OPTIMIZATION_FROM_SETTINGS(110005),
		SETTING_A_LOCK_FROM_SETTINGS(110006),
		ENTER_SAMSUNG_ACCOUNT_INFORMATION_FROM_SETTINGS(110007),
		ENTER_CUSTOMER_SUPPORT_FROM_SETTINGS(110008),
		ENTER_SERVICE_INFORMATTION_FROM_SETTINGS_INFORMATION(110009),
		DEVICE_USING_AUTO_UPLOAD(110011),
		DEVICE_NOT_USING_AUTO_UPLOAD(110511),
		DEVICE_SAVE_PHOTOS_IN_PC(110012),
		DEVICE_SAVE_PHOTOS_IN_SUGARSYNC(110013),
		DEVICE_SAVE_PHOTOS_IN_DROPBOX(110014),
		DEVICE_SAVE_PHOTOS_IN_NDRIVE(110015),
		DEVICE_SAVE_PHOTOS_IN_VDISK(110016),
		DEVICE_SAVE_PHOTOS_IN_SKYDRIVE(110017),
		AUTO_UPLOAD_ON_LOCATION_TO_SAVE_PHOTO_NOT_SELECTED(110018),
		DEVICE_ONLY_PHOTO_TO_BE_UPLOADED(110019),
		DEVICE_VIDEO_AND_PHOTO_TO_BE_UPLOADED(110020),
		DEVICE_UPLOAD_CONTENTS_WITH_ONLY_WI_FI(110021),
		DEVICE_UPLOAD_CONTENTS_WITH_3G_LTE_WI_FI(110022),	
		NUMBER_DEVICES_BAIDU_LOCATION_TO_SAVE_PHOTO(110023),
		NUMBER_DEVICES_BOX_LOCATION_TO_SAVE_PHOTO(110024),
		NUMBER_DEVICES_HOME_SYNC_LOCATION_TO_SAVE_PHOTO(110025),
		NUMBER_DEVICES_UPLOAD_FROM_NOW(110026),
		NUMBER_DEVICES_UPLOAD_ALL_CONTENTS(110027),
		ENTER_NOTIFICATIONS_SETTING(110028),
		NUMBER_DEVICES_UNSELECT_AUTO_UPLOAD(110029),
		NUMBER_DEVICES_UNSELECT_SERVICE_INFO(110030),

		// 111. search
		SELECTING_SEARCH_BUTTON(111001),

		// 112. drawer
		CHANGE_DEVICE_NAME_BY_DROP_DOWN_MENU(112001),
		DEREGISTER_DEVICE_BY_DROP_DOWN_MENU(112002),
		ENTER_DEVICE_INFO_BY_DROP_DOWN_MENU(112003),
		DEREGISTER_STORAGE_BY_DROP_DOWN_MENU(112004),		
		ENTER_STORAGE_INFO_BY_DROP_DOWN_MENU(112005),
		SELECT_STORAGE_ADD_BUTTON(112006),
		SELECT_REMOTE_WAKEUP_PC_ON_BY_DROP_DOWN_MENU(112007),
		SELECT_REMOTE_WAKEUP_PC_OFF_BY_DROP_DOWN_MENU(112008),

		NONE(-1);			
		
		private final int value;
		private AnalyticsItemCode(int value) {
			this.value= value;
		}
	};
	
	public static synchronized boolean log(final Context context, final AnalyticsCategory analyticsCategory, final AnalyticsItemCode analyticsItemCode) {
		return true;
	}
	
	/**
	 * Appends one line to the statistics log, when the settings are bound and allow logging.
	 */
	public static synchronized void write(final String... fields) {
		// The singleton may be null, and then the event is dropped silently. The private helpers
		// below call getInstance again and rely on this check having passed.
		final AnalyticsUploaderSetting settings = AnalyticsUploaderSetting.getInstance();
		if (settings != null && settings.isLogAllowed()) {
			// A new SimpleDateFormat on each call means the class, which is not thread-safe, is
			// never shared. The pattern gives a 14-digit local date and time.
			final String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
			// For write("A", "B") the line is the 14-digit stamp followed by |A|B and a newline.
			// With no fields it is the stamp followed by a lone | and the newline.
			writeTofile(time + '|' + StringUtils.join(fields, '|') + '\n');
		}
	}

	/**
	 * Appends one formatted line to the active file, after checkOldFile has made sure the
	 * directory exists and any stale file has been moved aside. If that check returns false, the
	 * line is dropped rather than written to the old file.
	 */
	private static void writeTofile(final String data) {
		if (checkOldFile()) {
			// The path is built by plain concatenation, so getLogPath must end with a separator
			// for the file to land inside the directory that checkOldFile creates.
			String filePath = AnalyticsUploaderSetting.getInstance().getLogPath() + "statistics" + LOG_EXTENTION;
			File fileObj = new File(filePath);
			
			FileWriter writer = null;
			try {
				// Append mode keeps the earlier lines of the current window, and the file is
				// created on the first write.
				writer = new FileWriter(fileObj, true);
				writer.write(data);
				// Closing inside the try sends flush and close errors to the catch. closeQuietly
				// in finally covers the case where the constructor or write threw, and closing an
				// already closed writer again has no effect.
				writer.close();
			} catch (Exception ex) {
				// Any failure is logged and swallowed, so the caller never sees an exception and
				// the line is lost.
				Log.e(TAG, "::log: exception: " + ex);
			} finally {
				IOUtils.closeQuietly(writer);
			}
		}
	}

	/**
	 * Returns true when the active file may be appended to. That means the directory exists or was
	 * created, and either there is no file yet, the file is still in the current 20-minute window,
	 * or it was renamed to a backup. A false return makes writeTofile skip the write.
	 */
	private static boolean checkOldFile() {
		SimpleDateFormat dateFormat;
		
		boolean result = true;
		String logPath = AnalyticsUploaderSetting.getInstance().getLogPath();
		
		File logDir = new File(logPath);
		if (!logDir.exists()) {
			// mkdirs also creates any missing parent directories. If it fails, nothing is written
			// for this call, and the next call tries again.
			result = logDir.mkdirs();
			if (!result) {
				Log.e(TAG, "::checkOldFile:cannot make logs directory!" + logPath);
				return result;
			}
		}
		
		// This must be the same name that writeTofile builds, or the rotation check would look at
		// a different file from the one being appended.
		String filePath = logPath + "statistics" + LOG_EXTENTION;
		File fileObj = new File(filePath);
		
		// If file isn't exist, just return true;
		if (!fileObj.exists())
			return result;
		
		// compare last modified time at current time to create new file if needed
		long lastModifiedTime = fileObj.lastModified();
		long currentTime = System.currentTimeMillis();
		// Time elapsed since the last append to the active file.
		long diffTime = currentTime - lastModifiedTime;
		// This step and the next reduce the modification time to its offset inside its
		// epoch-aligned hour, from 0 up to just under 3,600,000.
		long oldFileHour = lastModifiedTime / MSEC_ONE_HOUR;
		long lessOneHour = lastModifiedTime - (oldFileHour * MSEC_ONE_HOUR);
		// oldFileHour is reused here to hold the 20-minute slot of that offset: 0, 1 or 2.
		oldFileHour = lessOneHour / MSEC_TWENTY_MINUTES;
		// Adding the elapsed time to the same offset places the current moment in a slot counted
		// from the start of the file's hour, so any slot past 2 means a later hour. Example: a
		// file modified 15 minutes into the hour has offset 900,000 and slot 0. Seven minutes
		// later, 1,320,000 / 1,200,000 = 1, a new slot, so the file rotates. Three minutes later,
		// 1,080,000 / 1,200,000 = 0, and it does not.
		long currentFileHour = (lessOneHour + diffTime) / MSEC_TWENTY_MINUTES;
		if (oldFileHour != currentFileHour) {
			dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			// The backup is named after the file's last modification time, which falls in the
			// window whose lines it holds, not after the current time. The stamp uses the default
			// time zone.
			String oldFileDate = dateFormat.format(new Date(lastModifiedTime));
			
			// A file last modified at stamp S becomes statistics_S.log, and a new statistics.log
			// starts on the following append.
			String callLogBackup = logPath + "statistics" + '_' + oldFileDate + LOG_EXTENTION;
			
			// if is difference between two date, change file name. 
			File fileObjBackup = new File(callLogBackup);
			// rename file
			result = fileObj.renameTo(fileObjBackup);
			// A failed rename returns false, so the line is not appended to the stale file. The
			// same check runs again on the next write.
			if (!result) {
				Log.e(TAG, "::checkOldFile:cannot rename file to " + callLogBackup + "!");
			} else {
				Log.v(TAG, "Analytics log created : " + callLogBackup);
			}
		}
		
		return result;
	}
}
