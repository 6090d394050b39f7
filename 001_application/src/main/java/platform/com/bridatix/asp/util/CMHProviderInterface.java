/*
 * Collects the strings and Uri objects that client code needs to address one content provider: its
 * authority, its table and view names, the content URIs built from those names, a few extra key
 * strings, and the column names of each table. AUTHORITY_URI is parsed once from the authority,
 * and every table URI appends a path to it, so all of them share one scheme and authority. Column
 * names are grouped into small nested interfaces, one per table or view. ImageColumns and
 * VideoColumns implement several of these groups, which exposes the combined constants under one
 * name.
 */
package platform.com.bridatix.asp.util;

import android.net.Uri;

public interface CMHProviderInterface {
	/**
	 * This and the other String fields with literal values are compile-time constants, so the
	 * compiler copies their values into the code that reads them. Changing a value therefore
	 * requires recompiling those callers. AUTHORITY_URI below is built from this value when the
	 * interface is initialized.
	 */
	public static final String AUTHORITY = "com.samsung.cmh";
	public static final String RAWQUERY = "rawquery";
	/**
	 * Each table or view name from here to SMARTCROPVIEW_TABLE_NAME has a matching Uri further
	 * down, built by appending the name to AUTHORITY_URI.
	 */
	public static final String FILES_TABLE_NAME = "files";
	public static final String IMAGES_TABLE_NAME = "images";
	public static final String VIDEO_TABLE_NAME = "video";
	public static final String USERTAG_TABLE_NAME = "usertag";
	public static final String CALENDAR_EVENT_TABLE_NAME = "calendarevent";
	public static final String LOCATION_TABLE_NAME = "location";
	public static final String SCENE_TABLE_NAME = "scene";
	public static final String SHOT_TABLE_NAME = "shotmode";
	public static final String WEATHER_TABLE_NAME = "weather";
	public static final String CATEGORY_TABLE_NAME = "category";
	public static final String POI_TABLE_NAME = "poi";
	public static final String FACES_TABLE_NAME = "faces";
	public static final String PERSONS_TABLE_NAME = "persons";
	public static final String KEY_FACES_TABLE_NAME = "key_faces";
	public static final String MOMENT_TABLE_NAME = "moment";
	public static final String STORY_TABLE_NAME = "story";
	public static final String DETAILED_IMAGES_TABLE_NAME = "detailed_imagesview";
	public static final String DETAILED_VIDEOS_TABLE_NAME = "detailed_videosview";
	public static final String CLUSTER_TABLE_NAME = "cluster";
	public static final String DAYCLUSTER_TABLE_NAME = "daycluster";
	public static final String TIMELINEVIEW_TABLE_NAME = "timelineview";
	public static final String TAGVIEW_TABLE_NAME = "tagview";
	public static final String SMARTCROPVIEW_TABLE_NAME = "smartcropview";

	/**
	 * These operation strings sit beside the table names, but no Uri is built from them here.
	 */
	public static final String NOTIFY_CLOUD_THUMBNAILS = "notifyCloudThumbnail";
	public static final String FETCH_CLOUD_THUMBNAILS = "fetchCloudThumbnail";

	/**
	 * This must stay declared before the table URIs, because their initializers read it by simple
	 * name, and a use before the declaration would be an illegal forward reference. Unlike the
	 * Strings, the Uri fields are not compile-time constants, so reading one of them triggers
	 * initialization of the interface.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri FILES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, FILES_TABLE_NAME);
	public static final Uri USERTAG_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, USERTAG_TABLE_NAME);
	public static final Uri CALENDAR_EVENT_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, CALENDAR_EVENT_TABLE_NAME);
	public static final Uri SCENE_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, SCENE_TABLE_NAME);
	public static final Uri LOCATION_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, LOCATION_TABLE_NAME);
	public static final Uri SHOT_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, SHOT_TABLE_NAME);
	public static final Uri WEATHER_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, WEATHER_TABLE_NAME);
	public static final Uri POI_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, POI_TABLE_NAME);
	public static final Uri CATEGORY_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, CATEGORY_TABLE_NAME);
	public static final Uri DETAILED_IMAGES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, DETAILED_IMAGES_TABLE_NAME);
	public static final Uri DETAILED_VIDEOS_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, DETAILED_VIDEOS_TABLE_NAME);
	public static final Uri FACES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, "external/" + FACES_TABLE_NAME);
	/**
	 * Persons and key faces take an internal/ prefix while faces take external/, so their paths
	 * are not just the bare table names.
	 */
	public static final Uri PERSONS_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, "internal/" + PERSONS_TABLE_NAME);
	public static final Uri MOMENT_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, MOMENT_TABLE_NAME);
	public static final Uri STORY_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, STORY_TABLE_NAME);
	public static final Uri CLUSTER_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, CLUSTER_TABLE_NAME);
	public static final Uri DAYCLUSTER_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, DAYCLUSTER_TABLE_NAME);
	public static final Uri TIMELINE_VIEW_URI = Uri.withAppendedPath(AUTHORITY_URI, TIMELINEVIEW_TABLE_NAME);
	public static final Uri TAG_VIEW_URI = Uri.withAppendedPath(AUTHORITY_URI, TAGVIEW_TABLE_NAME);
	public static final Uri KEY_FACES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, "internal/" + KEY_FACES_TABLE_NAME);

	public static final Uri IMAGES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, IMAGES_TABLE_NAME);
	public static final Uri VIDEOS_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, VIDEO_TABLE_NAME);
	public static final Uri SMARTCROP_VIEW_URI = Uri.withAppendedPath(AUTHORITY_URI, SMARTCROPVIEW_TABLE_NAME);

	/**
	 * These have no modifiers, but as fields of an interface they are still public, static and
	 * final, just like the fully spelled constants above.
	 */
	String GROUP_BY = "groupBy";
	String HAVING = "having";
	String LIMIT = "limit";

	/**
	 * Types nested in an interface are implicitly public and static, so this enum is reachable as
	 * CMHProviderInterface.CategoryType from any package.
	 */
	enum CategoryType {
		/**
		 * The numeric codes are passed explicitly, so getValue keeps returning the same number
		 * even if constants are reordered. At present the codes happen to equal the ordinals 0 to
		 * 8.
		 */
		USER_TAG(0), 
		CALENDAR_EVENT(1), 
		LOCATION(2), 
		PERSON(3), 
		SCENE(4), 
		SUB_SCENE(5), 
		SHOT_MODE(6), 
		POI(7), 
		WEATHER(8);

		/**
		 * The constructor is the only code that assigns this field, so each constant keeps the
		 * code it was declared with.
		 */
		private int mValue;

		private CategoryType(int val) {
			this.mValue = val;
		}

		/**
		 * Returns the explicit code, not ordinal(); for example, WEATHER returns 8 and PERSON
		 * returns 3.
		 */
		public int getValue() {
			return this.mValue;
		}
	}
	
	/**
	 * No explicit values are given here, so anything based on ordinal() shifts if constants are
	 * inserted or reordered. At present NAME_LOCATION has ordinal 0 and CATEGORY has ordinal 9.
	 */
	enum TagFlags {
		NAME_LOCATION, PERSON, USER_TAG, CALENDAR_EVENT, IMAGE_SCREENER, IMAGE_SCENE, IMAGE_SUBSCENE, POI_LOCATION, STORY, CATEGORY;
	}

	public static final String NOTIFY_OPERATION_TAGUPDATE = "TAG_UPDATE";

	/**
	 * Each nested column interface holds only column-name strings. A class that implements one, as
	 * ImageColumns does, can use its names without the interface prefix.
	 */
	interface ICommonColumns {
		public static final String FIELD_FILE_ID = "file_id";
	}

	interface ITagColumns {
		public static final String FIELD_TAGS_DATA = "tag_data";
	}

	interface ICategoryColumns {
		public static final String FIELD_CATEGORY_NAME = "category_name";
		public static final String FIELD_CATEGORY_TYPE = "category_type";
		public static final String FIELD_MEDIA_COUNT = "media_count";
		public static final String FIELD_DISPLAY_COUNT = "display_count";
	}

	interface IClusterColumns {
		/**
		 * Cluster and day-cluster columns use camelCase strings, while most other tables use
		 * snake_case, so a name has to be written exactly as its value appears.
		 */
		public static final String CLUSTER_ID = "clusterId";
		public static final String CLUSTER_FILE_ID = "clusterFileId";
		public static final String CLUSTER_START_TIME = "clusterStartTime";
		public static final String CLUSTER_END_TIME = "clusterEndTime";
		public static final String CLUSTER_LOCATION = "clusterLocation";		
	}
	
	interface IDayClusterColumns {
		public static final String FIELD_CLUSTER_DAY_ID = "clusterDayId";
		public static final String FIELD_CLUSTER_DAY_FILE_ID = "clusterDayFileId";
		public static final String FIELD_CLUSTER_DAY_START_TIME = "clusterDayStartTime";
		public static final String FIELD_CLUSTER_DAY_END_TIME = "clusterDayEndTime";
		public static final String FIELD_CLUSTER_DAY_LOCATIONS = "clusterDayLocations";
		public static final String FIELD_CLUSTER_DAY_LATITUDE = "clusterDayLatitude";
		public static final String FIELD_CLUSTER_DAY_LONGITUDE = "clusterDayLongitude";
	}

	/**
	 * This is the largest column set and is inherited by both ImageColumns and VideoColumns.
	 * FIELD_ID is "_id" and FIELD_DATA is "_data", the same strings held by IFaceColumns.FACE_ID,
	 * IKeyFaceColumns._ID and the file-path columns of moments and stories.
	 */
	interface IFilesColumns {
		public static final String FIELD_ID = "_id";
		public static final String FIELD_STORAGE_ID = "storage_id";
		public static final String FIELD_MEDIA_TYPE = "media_type";
		public static final String FIELD_FORMAT = "format";
		public static final String FIELD_PARENT = "parent";
		public static final String FIELD_PARENT_CLOUD_ID = "parent_cloud_id";
		public static final String FIELD_MIME_TYPE = "mime_type";
		public static final String FIELD_TITLE = "title";
		public static final String FIELD_TITLE_BUCKET = "title_bucket";
		public static final String FIELD_DESCRIPTION = "description";
		public static final String FIELD_PICASA_ID = "picasa_id";
		public static final String FIELD_ISPRIVATE = "isprivate";
		public static final String FIELD_LATITUDE = "latitude";
		public static final String FIELD_LONGITUDE = "longitude";
		public static final String FIELD_DATETAKEN = "datetaken";
		public static final String FIELD_ORIENTATION = "orientation";
		public static final String FIELD_MINI_THUMB_MAGIC = "mini_thumb_magic";
		public static final String FIELD_BOOKMARK = "bookmark";
		public static final String FIELD_CATEGORY = "category";
		public static final String FIELD_ISPLAYED = "isPlayed";
		public static final String FIELD_RESUMEPOS = "resumePos";
		public static final String FIELD_DATA = "_data";
		public static final String FIELD_SIZE = "_size";
		public static final String FIELD_DISPLAY_NAME = "_display_name";
		public static final String FIELD_SCAN_PRIORITY = "scan_pri";
		public static final String FIELD_DATE_ADDED = "date_added";
		public static final String FIELD_DATE_MODIFIED = "date_modified";
		public static final String FIELD_BUCKET_ID = "bucket_id";
		public static final String FIELD_BUCKET_DISPLAY_NAME = "bucket_display_name";
		public static final String FIELD_URI = "uri";
		public static final String FIELD_WIDTH = "width";
		public static final String FIELD_HEIGHT = "height";
		public static final String FIELD_ALBUM = "album";
		public static final String FIELD_ALBUM_ID = "album_id";
		public static final String FIELD_YEAR = "year";
		public static final String FIELD_YEAR_NAME = "year_name";
		public static final String FIELD_ARTIST = "artist";
		public static final String FIELD_ARTIST_ID = "artist_id";
		public static final String FIELD_TITLE_KEY = "title_key";
		public static final String FIELD_TITLE_LABEL = "title_label";
		public static final String FIELD_LABEL_ID = "label_id";
		public static final String FIELD_ALBUM_ARTIST = "album_artist";
		public static final String FIELD_TYPE3DVIDEO = "type3dvideo";
		public static final String FIELD_MEDIA_GROUP_ID = "group_id";
		public static final String FIELD_MEDIA_ID = "media_id";
		public static final String FIELD_SOURCE_MEDIA_ID = "source_media_id";
		public static final String FIELD_GROUP_INDEX = "group_index";
		public static final String FIELD_STORAGE_TYPE = "storage_type";
		public static final String FIELD_RECORDING_MODE = "recording_mode";
		public static final String FIELD_IS_NOTIFICATION = "is_notification";
		public static final String FIELD_IS_ALARM = "is_alarm";
		public static final String FIELD_IS_RINGTONE = "is_ringtone";
		public static final String FIELD_IS_MUSIC = "is_music";
		public static final String FIELD_IS_PODCAST = "is_podcast";
		public static final String FIELD_IS_ALARM_THEME = "is_alarm_theme";
		public static final String FIELD_IS_NOTIFICATION_THEME = "is_notification_theme";
		public static final String FIELD_IS_RINGTONE_THEME = "is_ringtone_theme";
		public static final String FIELD_TRACK = "track";
		public static final String FIELD_GENRE_NAME = "genre_name";
		public static final String FIELD_LANGUAGE = "language";
		public static final String FIELD_FACE_COUNT = "face_count";
		public static final String FIELD_IS_SOUND = "is_sound";
		public static final String FIELD_RECORDINGTYPE = "recordingtype";
		public static final String FIELD_SERVICEFLAG = "serviceflag";
		public static final String FIELD_MINI_THUMB_DATA = "mini_thumb_data";
		public static final String FIELD_COLOR_VALUE = "color";
		public static final String FIELD_BURSTSHOT_ID = "burstshot_id";
		public static final String FIELD_BEST_IMAGE = "best_image";
		public static final String FIELD_RECENTLY_ADDED_REMOVE_FLAG = "recently_added_remove_flag";
		public static final String FIELD_ADDR = "addr";
		public static final String FIELD_SMARTCROP_RECT = "smartcrop_rect";
		public static final String FIELD_SPHERICAL_MOSAIC = "spherical_mosaic";
		public static final String FIELD_REUSABLE = "reusable";
		public static final String FIELD_IS_DRM = "is_drm";
		public static final String FIELD_JUST_SHOT = "just_shot";
		public static final String FIELD_FULL_URI = "full_uri";
		public static final String FIELD_THUMBNAIL_URI = "thumbnail_uri";
		public static final String FIELD_VIDEO_VIEW_MODE = "video_view_mode";
		public static final String FIELD_IS_DUPLICATE = "is_duplicate";
		public static final String FIELD_DUPLICATE_ID = "duplicate_id";
		public static final String FIELD_COMPOSER = "composer";
		public static final String FIELD_DEVICE_ID = "device_id";
		public static final String FIELD_AUDIO_CODEC_INFO = "audio_codec_info";
		public static final String FIELD_VIDEO_CODEC_INFO = "video_codec_info";
		public static final String FIELD_DURATION = "duration";
		public static final String FIELD_BIT_DEPTH = "bit_depth";
		public static final String FIELD_SAMPLING_RATE = "sampling_rate";
		public static final String FIELD_IS_MEMO = "is_memo";
		public static final String FIELD_SEF_FILE_TYPE = "sef_file_type";
		public static final String FIELD_IS_FAVORITE = "is_favorite";
		public static final String FIELD_IS_SECRETBOX = "is_secretbox";
		public static final String FIELD_IS_360_VIDEO = "is_360_video";
		public static final String FIELD_MOST_PLAYED = "most_played";
		public static final String FIELD_RECENTLY_PLAYED = "recently_played";
		public static final String FIELD_LOCALISED_NAME = "localised_name";
		public static final String FIELD_LANGAGECODE = "langagecode";
		public static final String FIELD_WEATHER_ID = "weather_ID";
		public static final String FIELD_CITY_ID = "city_ID";
		public static final String FIELD_HUMIDITY = "humidity";
		public static final String FIELD_CLOUD_THUMBNAIL_CACHE = "cloudCachePath";
		public static final String FIELD_RESOLUTION = "resolution";
		public static final String FIELD_IMAGE_QUALITY = "image_quality";
		public static final String FIELD_IMAGE_CLUSTERID = "image_clusterid";
		public static final String FIELD_IMAGE_SCREENER = "image_screener";
		public static final String FIELD_FATVOLUME_ID = "fatvolume_id";
		public static final String FIELD_TAGS = "tags";
		public static final String FIELD_DELETED = "deleted";
	}

	/**
	 * Only ImageColumns includes this group, so scene columns cannot be reached through
	 * VideoColumns.
	 */
	interface ISceneColumns {
		public static final String FIELD_SCENE_NAME = "scene_name";
		public static final String FIELD_IS_SUBSCENE = "is_subscene";
	}

	interface ILocationColumns {
		public static final String FIELD_COUNTRY_NAME = "country_name";
		public static final String FIELD_COUNTRY_CODE = "country_code";
		public static final String FIELD_ADMIN_AREA = "admin_area";
		public static final String FIELD_SUB_ADMIN_AREA = "sub_admin_area";
		public static final String FIELD_LOCALITY = "locality";
		public static final String FIELD_SUB_LOCALITY = "sub_locality";
		public static final String FIELD_STREET_NAME = "street_name";
		public static final String FIELD_STREET_NUMBER = "street_number";
		public static final String FIELD_PREMISES = "premises";
		public static final String FIELD_POSTAL_CODE = "postal_code";
		public static final String FIELD_LOCALE = "locale";
	}

	/**
	 * Like the scene group, this appears in ImageColumns only, not in VideoColumns.
	 */
	interface ICalendarEventColumns {
		public static final String FIELD_EVENT_TITLE = "eventTitle";
		public static final String FIELD_EVENT_ID = "event_id";
	}
	
	interface IUserTagsColumns {
		public static final String FIELD_USER_TAG_DATA = "user_tag_data";
	}

	interface IWeatherColumns {
		public static final String FIELD_WEATHER_TEXT = "weather_text";
		public static final String FIELD_WEATHER_ICON = "weather_icon";
		public static final String FIELD_TEMPERATURE = "temperature";
		public static final String FIELD_LOCALIZED_NAME = "localized_name";
		public static final String FIELD_UNIT = "unit";
		public static final String FIELD_RELATIVE_HUMIDITY = "relative_humidity";
		public static final String FIELD_ALTITUDE = "altitude";
	}
	
	interface IPOIColumns {
		public static final String FIELD_POI_NAME = "poi_name";
		public static final String FIELD_POI_CITY = "poi_city";
	}

	/**
	 * Unlike most other groups, these constants carry no FIELD_ prefix, so their names are the
	 * bare column words.
	 */
	interface IPersonsColumns {
		public static final String NAME = "name";
		public static final String COVER = "cover";
		public static final String USER_DATA = "user_data";
		public static final String FLAG = "flag";
	}

	interface IFaceColumns {
		/**
		 * FACE_ID, MEDIA_ID and DEVICE_ID hold the same strings as IFilesColumns.FIELD_ID,
		 * FIELD_MEDIA_ID and FIELD_DEVICE_ID. They are separate constants, so changing one leaves
		 * the others unchanged.
		 */
		public static final String FACE_ID = "_id";
		public static final String MEDIA_ID = "media_id";
		public static final String POS_LEFT = "pos_left";
		public static final String POS_TOP = "pos_top";
		public static final String POS_RIGHT = "pos_right";
		public static final String POS_BOTTOM = "pos_bottom";
		public static final String PERSON_ID = "person_id";
		public static final String DEVICE_ID = "device_id";
		public static final String DATA = "data";
		public static final String GROUP_ID = "group_id";
		public static final String RECOMMANDED_ID = "recommended_id";
		public static final String USEABLE = "usable";
		public static final String SIMILARITY = "similarity";
		public static final String AUTO_GROUP = "auto_group";
		public static final String IMAGE_ID = "image_id";

		public static final String SIMILARITY_URI = "similarity_uri";
		public static final String FACE_DATA = "face_data";
	}

	/**
	 * This group repeats the group_id and face_data strings of IFaceColumns as its own independent
	 * constants, and adds the right_count, wrong_count and card_id columns.
	 */
	interface IKeyFaceColumns {
		public static final String _ID = "_id";
		public static final String GROUP_ID = "group_id";
		public static final String FACE_DATA = "face_data";
		public static final String FACE_ID = "face_id";

		public static final String PERSON_ID = "person_id";

		public static final String RIGHT_COUNT = "right_count";
		public static final String WRONG_COUNT = "wrong_count";
		public static final String CARD_ID = "card_id";
	}

	/**
	 * The moment file id column is "fileid", which is a different string from
	 * ICommonColumns.FIELD_FILE_ID ("file_id"), so the two cannot be used interchangeably.
	 */
	interface IMomentColumns {
		public static final String MOMENT_ID = "moment_id";
		public static final String MOMENT_FILE_ID = "fileid";
		public static final String MOMENT_COVER_UTI = "cover";
		public static final String MOMENT_FILE_URI = "uri";
		public static final String MOMENT_FILE_PATH = "_data";
		public static final String MOMENT_TYPE = "type";
		public static final String MOMENT_TITLE = "title";
		public static final String MOMENT_LOCATION = "location";
		public static final String MOMENT_CREATION_TIME = "creation_time";
		public static final String MOMENT_START_TIME = "start_time";
		public static final String MOMENT_END_TIME = "end_time";
		public static final String MOMENT_MEDIA_COUNT = "media_count";
		public static final String MOMENT_PRIVATE_DATA = "private_data";
	}

	/**
	 * Several story columns reuse strings found elsewhere: "fileid" as in moments, and
	 * "datetaken", "_data", "mime_type" and "latitude"/"longitude" as in IFilesColumns. Each is
	 * still its own constant.
	 */
	interface IStoriesColumns {
		public static final String STORY_ID = "story_id";
		public static final String STORY_FILE_ID = "fileid";
		public static final String STORY_COVER_URI = "cover";
		public static final String STORY_FILE_URI = "uri";
		public static final String STORY_FILE_DATE_TAKEN = "datetaken";
		public static final String STORY_FILE_PATH = "_data";
		public static final String STORY_TYPE = "type";
		public static final String STORY_TITLE = "title";
		/**
		 * This holds the same string as STORY_TABLE_NAME, but the two are independent, so editing
		 * one does not update the other.
		 */
		public static final String STORY_TABLE = "story";
		public static final String STORY_LOCATION = "location";
		public static final String STORY_LATITUDE = "latitude";
		public static final String STORY_LONGITUDE = "longitude";
		public static final String STORY_CREATION_TIME = "creation_time";
		public static final String STORY_START_TIME = "start_time";
		public static final String STORY_END_TIME = "end_time";
		public static final String STORY_MEDIA_COUNT = "media_count";
		public static final String STORY_TAGS = "story_tags";
		public static final String STORY_CONTACTS = "contacts";
		public static final String STORY_CONTACTS_STATUS = "contacts_status";
		public static final String STORY_PRIVATE_DATA = "private_data";
		public static final String STORY_FILE_MIMETYPE = "mime_type";
		public static final String STORY_OWNER = "owner";
		public static final String STORY_IS_FILE_NEEDED_FOR_DISPLAY = "is_needed_for_display";
		public static final String STORY_FILE_NETWORK_ID = "network_id";
		public static final String STORY_FILE_MEDIA_ID = "media_id";
		public static final String STORY_HIGHLIGHT_VIDEO = "highlight_video";
		public static final String STORY_DEVICE_ID = "device_id";
		public static final String STORY_STORAGE_TYPE = "storage_type";
		public static final String STORY_IS_VISIBLE = "is_visible";
		public static final String STORY_IS_MANUAL = "is_manual";
		public static final String STORY_IS_SUGGESTION = "is_suggestion";
		public static final String STORY_UGCI = "ugci";		
		public static final String STORY_FILE_SHARED = "is_shared";
	}

	/**
	 * Classes nested in an interface are implicitly public and static. By implementing seven
	 * column interfaces, this class inherits all their constants. If two of those interfaces ever
	 * declared the same field name, using that name through ImageColumns would fail to compile as
	 * ambiguous, so new column constants need names unique across the group. None of the current
	 * names clash.
	 */
	final class ImageColumns implements IFilesColumns, ISceneColumns,ILocationColumns, ICalendarEventColumns, IPOIColumns, IWeatherColumns, IUserTagsColumns {
		
		/**
		 * These plural names ("event_ids", "eventTitles", "scene_names", "user_tags") are strings
		 * distinct from the singular event_id, eventTitle, scene_name and user_tag_data inherited
		 * above.
		 */
		public static final String CALENDAR_EVENT_IDS = "event_ids";
		public static final String CALENDAR_EVENT_TITLES = "eventTitles";
		public static final String SCENE_NAMES = "scene_names";
		public static final String USER_TAGS = "user_tags";
	}

	/**
	 * This follows the same scheme as ImageColumns but leaves out ISceneColumns and
	 * ICalendarEventColumns, so scene and calendar-event names cannot be referenced through
	 * VideoColumns.
	 */
	final class VideoColumns implements IFilesColumns, ILocationColumns, IPOIColumns, IWeatherColumns, IUserTagsColumns {
		
		/**
		 * This is declared again here because USER_TAGS belongs to the two classes, not to
		 * IUserTagsColumns. Both copies hold "user_tags", which is separate from
		 * FIELD_USER_TAG_DATA and FIELD_TAGS.
		 */
		public static final String USER_TAGS = "user_tags";
	}
}
