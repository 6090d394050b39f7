/*
 * Holds per-account state for one cloud backend: user id, email, quota, OAuth token and secret,
 * authorization state and a Drive client, plus helpers shared by concrete backends. Subclasses
 * implement the abstract metadata, listing, download, upload and delete calls. For listing, a
 * directory acts as its own AddFileListener. A new token goes through
 * setAndCheckAccessTokenAndSecret, which stores it, notifies any listener, then derives YES or NO
 * from whether a token is present. reset clears user id and quota but leaves tokens and
 * authorization state as they are.
 */
package com.bridatix.cloud.googledrive.common;

import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.MimeTypeMap;

import com.google.api.services.drive.Drive;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for managing specific cloud storage context.
 */
public abstract class CloudContext {
	/**
	 * Each state carries the broadcast action that announces it; DUNNO is the starting state until
	 * a token or sign-in decides YES or NO.
	 */
	public static enum AuthorizationState {
		DUNNO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"),
		NO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"),
		YES("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS");

		public final String broadcast;

		AuthorizationState(String broadcast) {
			this.broadcast = broadcast;
		}
	}

	/**
	 * Called with the new token and secret on every assignment, including null, null from
	 * resetAccessTokenAndSecret.
	 */
	public static interface AccessTokenListener {
		void newToken(String accessToken, String accessSecret);
	}

	/**
	 * Receives children as a listing is parsed; addFile returns the instance callers should keep,
	 * which may differ from the one passed in.
	 */
	public static interface AddFileListener {
		CloudFile addFile(CloudFile file, CloudDirectory source);

		void removeFile(CloudFile file);

		void removeFile(CloudFile file, CloudDirectory target);
	}

	/**
	 * sanitizeFileName swaps the path separator for this, so a name like a/b becomes a~b and
	 * cannot be read as two path parts.
	 */
	public final static String INVALID_REPLACE_WITH = "~";
	public final static String PATH_SEPARATOR = "/";

	protected final static String UTF_8 = "UTF-8";

	protected LoggerIF logger;
	protected CloudStorageBase<? extends CloudContext> cloudStorage;

	private DatabaseHelper databaseHelper;

	private String email;
	private String userId = null;
	/**
	 * -1 means not yet known; reset restores it for both quota and available space.
	 */
	private long quota = -1;
	private long available = -1;

	protected String accessToken;
	protected String accessSecret;
	protected static final String HMAC_SHA256 = "HmacSHA256";

	AccessTokenListener accessTokenListener = null;

	private AuthorizationState authorizationState = AuthorizationState.DUNNO;
	private final SimpleDateFormat dateFormatter;

	/**
	 * Set by GoogleDrive on sign-in or during an authorization check; CloudDirectory.makeFileList
	 * reads it directly.
	 */
	public Drive mDrive = null;
	
	public CloudContext(String dateFormat) {
		// Locale.US keeps month and day names parsing the same on any device; a null format leaves
		// the formatter null, and dateStringToLong then returns 0.
		dateFormatter = (dateFormat == null ? null : new SimpleDateFormat(dateFormat, Locale.US));
	}

	public LoggerIF getLogger() {
		return logger;
	}

	public void setLogger(LoggerIF logger) {
		this.logger = logger;
	}

	public void setCloudStorage(CloudStorageBase<? extends CloudContext> _cloudStorage) {
		this.cloudStorage = _cloudStorage;
	}

	public abstract boolean loadFileMetaData(CloudFile file) throws Exception;

	public boolean loadDirectoryFiles(CloudDirectory directory) throws Exception {
		// The directory is passed as its own listener, so the parsed children are appended to its
		// own list.
		return this.loadDirectoryFiles(directory, directory);
	}

	public abstract boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener) throws Exception;

	public abstract boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener, CloudStorageBase.MediaType mediaType) throws Exception;

	public abstract boolean getDirectoryCloudId(CloudDirectory directory);

	public abstract boolean getAccountInfo();

	public abstract boolean getQuotaInfo();

	public abstract CloudStreamInfo getFile(String cloudId, String offset) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException;

	protected abstract InputStream getThumbnailStream(CloudFile file) throws FileNotFoundException;

	public abstract boolean uploadFile(String parentCloudId, String name, File file, String fileId, StreamProgressListener listener) throws CloudUnauthorizedException;

	public abstract boolean createDirectory(CloudDirectory directory) throws CloudUnauthorizedException;

	public abstract boolean renameDirectory(CloudDirectory directory, String newName) throws CloudUnauthorizedException;

	public abstract boolean deleteFile(CloudFile file) throws Exception;

	public void reset() {
		userId = null;
		quota = -1;
		available = -1;
	}

	/**
	 * Wraps any exception as a FileNotFoundException with the original as cause, for callers whose
	 * signatures allow only that type.
	 */
	public void throwFileNotFoundException(Exception e) throws FileNotFoundException {
		FileNotFoundException exception = new FileNotFoundException();
		exception.initCause(e);
		throw exception;
	}

	public String getMimeType(String name, String fileType) {
		String mimeType = null;

		if (name != null) {
			// The extension after the last dot, lower-cased, is looked up in Android's
			// MimeTypeMap; for example Photo.JPG gives jpg and then image/jpeg, while a trailing
			// dot or no dot skips the lookup.
			int index = name.lastIndexOf('.');

			if (index >= 0) {
				String extension = name.substring(index + 1);

				if (StringUtils.isNotEmpty(extension)) {
					extension = extension.toLowerCase();
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
			}
		}

		// Fallback uses fileType with an unknown subtype: photo becomes image/?, video becomes
		// video/?; with no match and no fileType the result is null.
		if (mimeType == null && fileType != null) {
			if (fileType.contentEquals("photo"))
				fileType = "image";

			mimeType = fileType + "/?";
		}

		return mimeType;
	}

	/**
	 * Consumes a JSON null so the reader moves past it; on any other token nothing is consumed and
	 * the caller must read the value itself.
	 */
	public boolean nextIsNotNull(JsonReader reader) throws IOException {

		JsonToken token = reader.peek();

		boolean isNotNull = token != JsonToken.NULL;

		// skip if null
		if (!isNotNull) {
			reader.nextNull();
		}

		return isNotNull;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public long getQuota() {
		return quota;
	}

	public void setAvailable(long available) {
		this.available = available;
	}

	public long getAvailable() {
		return available;
	}

	/**
	 * Returns epoch milliseconds, or 0 when the string is null, does not match the format, or no
	 * format was given; the failure is only logged.
	 */
	protected long dateStringToLong(String dateString) {
		long newDate = 0;

		try {
			Date date = dateFormatter.parse(dateString);

			newDate = date.getTime();
		} catch (Exception e) {
			if (logger.error()) {
				logger.error("exception parsing date \"" + dateString + "\": " + e.getMessage());
			}
		}

		return newDate;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	protected String sanitizeFileName(String filename) {
		String sanitized = null;

		if (filename == null) {
			sanitized = null;
		} else {
			// Only the forward slash is replaced; a debug line is written only when the name
			// actually changed.
			sanitized = filename.replace(PATH_SEPARATOR, INVALID_REPLACE_WITH);

			if (logger.debug()) {
				if (!sanitized.equals(filename)) {
					logger.debug("santizeFilename: \"" + filename + "\" -> \"" + sanitized + "\"");
				}
			}
		}

		return sanitized;
	}

	public void setAccessTokenListener(AccessTokenListener accessTokenListener) {
		this.accessTokenListener = accessTokenListener;
	}

	protected void resetAccessTokenAndSecret() {
		setAndCheckAccessTokenAndSecret(null, null);
	}

	/**
	 * Fields are stored and the listener told before the check, so the listener sees every
	 * assignment, even one that ends in NO.
	 */
	public boolean setAndCheckAccessTokenAndSecret(String accessToken, String accessSecret) {
		if (logger.verbose()) {
			logger.verbose("access token set: " + (accessToken != null) + "; secret set: " + (accessSecret != null));
		}

		this.accessToken = accessToken;
		this.accessSecret = accessSecret;

		if (accessTokenListener != null) {
			accessTokenListener.newToken(accessToken, accessSecret);
		}

		// Access is judged only by a non-null token; the secret plays no part in the result.
		boolean accessGranted = checkAccessToken();

		setAndCheckAuthorizationState(accessGranted ? AuthorizationState.YES : AuthorizationState.NO);

		return accessGranted;
	}

	public boolean checkAccessToken() {
		return accessToken != null;
	}

	/**
	 * Returns whether the new state is YES, so a caller can set and test in one call.
	 */
	public boolean setAndCheckAuthorizationState(AuthorizationState authorizationState) {
		this.authorizationState = authorizationState;

		return checkAuthorization();
	}

	public AuthorizationState getAuthorizationState() {
		return authorizationState;
	}

	public boolean checkAuthorization() {
		return authorizationState == AuthorizationState.YES;
	}

	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	public void setDatabaseHelper(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

}
