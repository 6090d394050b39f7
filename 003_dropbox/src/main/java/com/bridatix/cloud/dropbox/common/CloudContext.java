/*
 * Holds the per-account state a cloud backend needs: access token and secret, authorization state,
 * user id, email and quota figures. It also declares the abstract file operations each backend
 * implements. Setting a token through setAndCheckAccessTokenAndSecret notifies the optional
 * AccessTokenListener, then stores YES or NO depending on whether a token is present;
 * checkAuthorization reads that state. Shared helpers cover MIME type guessing, JSON null
 * skipping, date parsing and file name sanitizing. The logger, owning storage and DatabaseHelper
 * are reached by other classes through this context.
 */
package com.bridatix.cloud.dropbox.common;

import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.MimeTypeMap;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.dropbox.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class CloudContext {
	protected static final String HMAC_SHA256 = "HmacSHA256";
	protected static final String UTF_8 = "UTF-8";

	/**
	 * Replacement for path separators in file names.
	 */
	public static final String INVALID_REPLACE_WITH = "~";
    
	/**
	 * In sanitizeFileName this separator is swapped for INVALID_REPLACE_WITH inside names.
	 */
	public static final String PATH_SEPARATOR = "/";

    /**
     * Must be set before use: checkAccessToken, checkAuthorization, sanitizeFileName and the date
     * parser call it with no null check.
     */
    protected LoggerIF logger;
    protected CloudStorageBase<? extends CloudContext> cloudStorage;
    private DatabaseHelper databaseHelper;
    
    private String userId = null;
    private String email;
    /**
     * Quota and available space read -1 until a backend sets them; reset puts them back to -1.
     */
    private long quota = -1;
    private long available = -1;
    
    protected String accessToken;
    protected String accessSecret;
    
    /**
     * Receives each entry found by loadDirectoryFiles; CloudDirectory implements it to build its
     * child list.
     */
    public interface AddFileListener {
        public CloudFile addFile(CloudFile file, CloudDirectory parentDirectory);
        public void removeFile(CloudFile file, CloudDirectory parentDirectory);
    }
    
    public interface AccessTokenListener {
    	public void newToken(String accessToken, String accessSecret);
    }
    
    AccessTokenListener accessTokenListener = null;
    
    /**
     * Null when constructed with a null pattern; dateStringToLong then hits an exception and
     * returns 0.
     */
    private final SimpleDateFormat dateFormatter;

	/**
	 * Each state carries the broadcast action string for that outcome.
	 */
	public enum AuthorizationState {
		DUNNO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"), NO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"), YES("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS");

        public final String broadcast;
        
        AuthorizationState(String action) {
            this.broadcast = action;
        }
    }
    
    /**
     * Starts as DUNNO until the first setAndCheck call.
     */
    private AuthorizationState authorizationState = AuthorizationState.DUNNO;

    public CloudContext(String dateFormatPattern) {
    	// Locale.US keeps parsing of month and day names independent of the device language.
    	dateFormatter = dateFormatPattern != null ? new SimpleDateFormat(dateFormatPattern, Locale.US) : null;
    }

    public LoggerIF getLogger() {
        return logger;
    }

    public void setLogger(LoggerIF _logger) {
        logger = _logger;
    }

    public void setCloudStorage(CloudStorageBase<? extends CloudContext> _cloudStorage) {
        cloudStorage = _cloudStorage;
    }

    public abstract boolean getQuotaInfo();
    public abstract boolean getAccountInfo();
    public abstract CloudStreamInfo getFile(String cloudId, String request_range) throws FileNotFoundException,
    	IllegalStateException, CloudUnauthorizedException;
    public abstract boolean getDirectoryCloudId(CloudDirectory directory);
    public abstract boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener) throws Exception;
    public abstract boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener, CloudStorageBase.MediaType mediaType) throws Exception;

    /**
     * The directory serves as its own listener, so loaded entries are added to it directly.
     */
    public boolean loadDirectoryFiles(CloudDirectory directory) throws Exception {
        return loadDirectoryFiles(directory, directory);
    }

    public abstract boolean copyFile(String sourceCloudId, String targetCloudId, CloudFile newInstance);
    public abstract boolean moveFile(String sourceCloudId, String targetCloudId, CloudFile newInstance);
    public abstract boolean renameFile(String filename, CloudFile file);
	public abstract boolean loadFileMetaData(CloudFile file) throws Exception;
	public abstract boolean deleteFile(CloudFile file) throws Exception;
	public abstract String createDirectory(CloudDirectory directory) throws CloudUnauthorizedException;
	public abstract boolean uploadFile(CloudDirectory parentDirectory, String filename, Boolean overwrite, File sourceFile, String mimeType, StreamProgressListener listener) throws CloudUnauthorizedException;    
	public abstract boolean renameDirectory(CloudDirectory directory, String newName) throws CloudUnauthorizedException;
	
	
    /**
     * Clears only the user id and quota figures; email, tokens and authorization state are kept.
     */
    public void reset() {
    	userId = null;
    	quota = -1;
    	available = -1;
    }

	/**
	 * Keeps the original exception as the cause, since FileNotFoundException has no cause
	 * constructor.
	 */
	public void throwFileNotFoundException(Exception e) throws FileNotFoundException {
		FileNotFoundException fnfe = new FileNotFoundException();
		fnfe.initCause(e);
		throw fnfe;
	}

	/**
	 * Uses the text after the last dot, lowercased: "Photo.JPG" gives "jpg", which MimeTypeMap
	 * maps to "image/jpeg". With no match it builds a wildcard from media: "photo" gives "image/?"
	 * and "video" gives "video/?". With no extension and null media the result is null.
	 */
	public String getMimeType(String name, String media) {
		int extension;
		String mimeType = null;
		if((name != null) && ((extension = name.lastIndexOf('.')) >= 0)) {
			String fileExtension = name.substring(extension + 1);
			if(StringUtils.isNotEmpty(fileExtension)) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
			}
		}
		if((mimeType == null) && (media != null)) {
			if(media.contentEquals("photo")) {
				media = "image";
			}
			mimeType = media + "/?";
		}
		return mimeType;
	}

	/**
	 * Peeks without consuming a real value; a JSON null is consumed here so the caller can move on
	 * to the next name.
	 */
	public boolean nextIsNotNull(JsonReader reader) throws IOException {
		boolean result = false;
	    JsonToken token = reader.peek();
		if(token != JsonToken.NULL) {
			result = true;
		}
		if(!result) {
			reader.nextNull();
		}
		return result;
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
	 * Any parse failure, including a null date or a null formatter, is logged and yields 0.
	 */
	protected long dateStringToLong(String date) {
		long local = 0;
		
		try {
			local = dateFormatter.parse(date).getTime();
		} catch (Exception e) {
            if(logger.error())
                logger.error("exception parsing date \"" + date + "\": " + e.getMessage());
		}
		
		return local;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}

	/**
	 * Example: "a/b.txt" becomes "a~b.txt"; null stays null.
	 */
	protected String sanitizeFileName(String name) {
		// path separators are not allowed inside a file name
		String cloudFileName;
		if(name == null) {
			cloudFileName = null;
		} else {
			cloudFileName = name.replace( PATH_SEPARATOR, INVALID_REPLACE_WITH );
			if( logger.debug() && !cloudFileName.equals( name )) {
				logger.debug("santizeFilename: \"" + name + "\" -> \"" + cloudFileName + "\"");
			}
		}
		
		return cloudFileName;
	}
	
	
	public void setAccessTokenListener(AccessTokenListener listener) {
		accessTokenListener = listener;
	}
	
	/**
	 * Clearing both values also sets the state to NO through the normal setter.
	 */
	protected void resetAccessTokenAndSecret() {
		setAndCheckAccessTokenAndSecret(null, null);
	}
	
	/**
	 * Steps run in this order: store, notify the listener (which may receive nulls), check, then
	 * record YES or NO.
	 */
	public boolean setAndCheckAccessTokenAndSecret(String token, String secret) {	
		boolean authorized = true;
		
		if(logger.verbose()) {
			logger.verbose("access token set: " + (token != null) + "; secret set: " + (secret != null));
		}
		accessToken = token;
		accessSecret = secret;
		if(accessTokenListener != null) {
			accessTokenListener.newToken(accessToken, accessSecret);
		}
		
		authorized = checkAccessToken();
		setAndCheckAuthorizationState(authorized ? AuthorizationState.YES : AuthorizationState.NO);
		
		return authorized;
	}

	/**
	 * Checks only that a token is present; no request is made to the service.
	 */
	public boolean checkAccessToken() {
		logger.info("CloudContext::checkAccessToken() called");
		if (accessToken == null) logger.info("CloudContext::checkAccessToken(), accessToken is null ");
        return accessToken != null;
    }


	/**
	 * Stores the state and returns whether it is now YES.
	 */
	public boolean setAndCheckAuthorizationState( AuthorizationState authorizationState ) {
		this.authorizationState = authorizationState;
		return checkAuthorization();
	}

	public AuthorizationState getAuthorizationState() { 
		return authorizationState; 
	}
	
    public boolean checkAuthorization() {
    	logger.info("CloudContext::checkAuthorization(), authorizationState" + authorizationState);

        return AuthorizationState.YES == authorizationState;
    }

    /**
	 * @return the databaseHelper
	 */
	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	/**
	 * @param databaseHelper
	 *            the databaseHelper to set
	 */
	public void setDatabaseHelper(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Backend-specific stream of a file's thumbnail; it fails with FileNotFoundException.
	 */
	protected abstract InputStream getThumbnailStream( CloudFile cloudFile ) throws FileNotFoundException;
}
