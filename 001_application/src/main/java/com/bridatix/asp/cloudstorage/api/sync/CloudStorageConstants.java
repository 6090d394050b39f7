/*
 * Gathers string constants shared by storage gateway plug-ins and the main application. They cover
 * a user-agent value, the cloud root and media folder names, a log-level preferences name, and
 * placeholders for a missing album or artist. They also hold provider type keys and the pieces of
 * an OAuth 1.0 header. Nothing is computed here; the values matter only because both sides compare
 * or concatenate the same text.
 */
package com.bridatix.asp.cloudstorage.api.sync;

/**
 * Class to hold some common string constants used to communicate between the storage gateway
 * provider and the main ASP application.
 * 
 */
public class CloudStorageConstants
{
	public static final String HTTP_HEADER_USERAGENT_VALUE = "SamsungCloud";
	
    public static final String ROOT_FOLDER_PATH = "Samsung Link";
    
    
    public static final String OLD_ROOT_FOLDER_PATH = "AllShare Play";
	
	public static final String PHOTO_FOLDER = "Photos";

	public static final String VIDEO_FOLDER = "Videos";

	public static final String MUSIC_FOLDER = "Music";
	
	public static final String DOCUMENTS_FOLDER = "Documents";
	
	public static final String FILES_FOLDER = "Files";
	
	public static final String ASP_LOGLEVEL_PREFS = "AspLogLevels";
	
    /**
     * We keep album names and artist names in sync with the f/s.
     * To represent a file with no album/artist we use this special folder name.
     */
    public static final String UNKNOWN_ALBUM_FOLDER_NAME = "_unknown_";
    /**
     * A track whose tag reads <unknown> is filed under the folder _unknown_. The angle brackets
     * stay out of folder names because some file systems, such as Windows ones, forbid them.
     */
    public static final String UNKNOWN_ALBUM_TAG = "<unknown>";

    public static final String UNKNOWN_ARTIST_FOLDER_NAME = "_unknown_";
    /**
     * The artist placeholders repeat the album values exactly, so the text alone never shows
     * whether a placeholder stands for an album or an artist.
     */
    public static final String UNKNOWN_ARTIST_TAG = "<unknown>";
	
	/**
	 * Use this class to store common storage provider names.
	 *
	 */
	public static final class StorageTypeNames {
		
		/**
		 * The provider keys vary in case and spacing, such as dropbox, YouSendIt and google drive,
		 * so a lookup only matches when it uses the exact string.
		 */
		public static final String SERVICE_PROVIDER_DEFAULT = "defaultstorage";

        public static final String SERVICE_PROVIDER_DROPBOX = "dropbox";

        public static final String SERVICE_PROVIDER_BOX = "box";

        public static final String SERVICE_PROVIDER_SKYDRIVE = "skydrive";

        public static final String SERVICE_PROVIDER_GDRIVE = "google drive";

        public static final String SERVICE_PROVIDER_PICASA = "picasa";

        public static final String SERVICE_PROVIDER_SUGARSYNC = "sugarsync";

		public static final String SERVICE_PROVIDER_YSI = "YouSendIt";

		public static final String SERVICE_PROVIDER_VDISK = "vdisk";

		public static final String SERVICE_PROVIDER_BAIDU = "baidu";

		public static final String SERVICE_PROVIDER_WEIBO = "weibo";

        public static final String SERVICE_PROVIDER_NDRIVE = "ndrive";
        
        public static final String SERVICE_PROVIDER_QZONE = "qzone";
        
        public static final String SERVICE_PROVIDER_FACEBOOK = "facebook";
        
        public static final String SERVICE_PROVIDER_TWITTER = "twitter";

        public static final String SERVICE_PROVIDER_DT = "Deutsche Telekom";

        public static final String SERVICE_PROVIDER_FLICKR = "flickr";

        public static final String SERVICE_PROVIDER_YOUTUBE = "youtube";

        public static final String SERVICE_PROVIDER_FMSTORY = "family Story";

        public static final String SERVICE_PROVIDER_SWIFT = "swift";
        
        public static final String SERVICE_PROVIDER_MULTI = "multi";
	}

	public static final class Oauth{
		/**
		 * Each PARAM_ constant already ends in '=', so a caller appends only the value. For
		 * example, PARAM_NONCE followed by abc gives oauth_nonce=abc.
		 */
		public static final String HEADER_AUTH="Authorization";
		public static final String PARAM_REALM="OAuth realm=";
		public static final String PARAM_CONSUMER_KEY="oauth_consumer_key=";
		public static final String PARAM_SIGNATURE_METHOD="oauth_signature_method=";
		public static final String PARAM_SIGNATRUE="oauth_signature=";
		/**
		 * This is the method name that goes after PARAM_SIGNATURE_METHOD in the header.
		 */
		public static final String HMAC_SHA1="HMAC-SHA1";
		public static final String PARAM_TIMESTAMP="oauth_timestamp=";
		public static final String PARAM_NONCE="oauth_nonce=";
		public static final String PARAM_TOKEN="oauth_token=";
		/**
		 * TOKEN, TOKENSECRET and CALLBACKURL have no '=', so they act as plain keys rather than
		 * header prefixes. Their text must be matched exactly as written.
		 */
		public static final String TOKEN="Token";
		public static final String TOKENSECRET="TokenSecret";
        public static final String CALLBACKURL = "CallbacdkURL";
	}
}
