/*
 * Holds the state that every cloud back end shares and leaves the cloud operations (listing,
 * upload, copy, move, rename, delete, metadata, thumbnails) abstract for subclasses. It keeps the
 * OAuth tokens and their expiry, a cached user id, email and quota, and an authorization state.
 * Each token setter stores its value and then tells the TokenListener if one is set.
 * setAndCheckToken() also recomputes the authorization state through checkAccessToken().
 * Subclasses use the helpers for MIME types, JSON null tokens, date parsing and file-name cleanup
 * while reading cloud responses, and setCloudStorage() must come before a non-null token is
 * checked.
 */
package com.bridatix.cloud.onedrive.common;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.onedrive.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public abstract class CloudContext {

    /**
     * Called for each file found while listing a directory; loadDirectoryFiles(CloudDirectory)
     * passes the directory itself as the listener.
     */
    public interface AddFileListener {
        CloudFile addFile(CloudFile file, CloudDirectory directory);
    }

    /**
     * Notified on every change of a credential value, including resets to null, so the values can
     * be persisted outside this object.
     */
    public interface TokenListener {
        void newToken(String token);

        void newClientSecret(String accessSecret);

        void newRefreshToken(String refereshToken);

        void newExpiryDate(Date expiryDate);
    }

    /**
     * Each state carries the broadcast action sent to announce it; DUNNO is the starting state set
     * by the constructor.
     */
    public enum AuthorizationState {
        DUNNO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"),
        NO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"),
        YES("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS");

        public final String broadcast;

        private AuthorizationState(final String broadcast)
        {
            this.broadcast = broadcast;
        }
    }

    protected static final String HMAC_SHA256 = "HmacSHA256";

    protected static final String UTF_8 = "UTF-8";

    /**
     * Also used as the root directory's name and as the character that sanitizeFileName()
     * replaces.
     */
    public static final String PATH_SEPARATOR = "/";
    // Replacement for path separators found in file names
    public static final String INVALID_REPLACE_WITH = "~";

    /**
     * Read by checkAccessToken() for its bypass flag, so it must be set before a non-null token is
     * checked.
     */
    protected CloudStorageBase<? extends CloudContext> cloudStorage;
    // common properties to be initialized
    protected String accessToken;
    protected String refreshToken;
    protected long expires; // token lifetime in seconds
    protected String accessSecret;
    /**
     * Used only when the storage gateway is not bypassed; the token counts as expired once the
     * current time passes this date.
     */
    protected Date expiryDate;
    protected LoggerIF logger;    
    /**
     * Epoch milliseconds at which the access token was obtained; 0 means none, and a bypass-mode
     * token with 0 is always rejected.
     */
    protected long accessToken_acquisition_time;
    
    private String userId = null;
    private long quota = -1; // -1 means not retrieved yet
    private long available = -1; // -1 means not retrieved yet
    
    /**
     * Null when the constructor received no format, in which case dateStringToLong() returns 0.
     */
    private final SimpleDateFormat dateFormatter;
    private String email;
    
    private DatabaseHelper databaseHelper;

    /**
     * Changed only through setAndCheckAuthorizationState(); checkAuthorization() is true only for
     * YES.
     */
    private AuthorizationState authorizationState;

    TokenListener tokenListener = null;

    public CloudContext(final String dateFormat)
    {
        authorizationState = AuthorizationState.DUNNO;

        SimpleDateFormat dateFormatter = null;
        if (dateFormat != null) {
            // US locale and UTC keep parsing independent of the device's language and time zone.
            dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        this.dateFormatter = dateFormatter;
        
        this.accessToken_acquisition_time = 0;

        this.expiryDate = null;
        this.accessToken = null;
    }

    public abstract boolean copyFile(String name, String destinationId, String originFileId);

    public abstract String createDirectory(CloudDirectory parentDirectory) throws CloudUnauthorizedException;

    public abstract boolean deleteFile(CloudFile file) throws Exception;

    public abstract boolean getAccountInfo();

    public abstract boolean getDirectoryCloudId(CloudDirectory directory);

    public abstract CloudStreamInfo getFile(String fileCloudId, String revision) throws FileNotFoundException,
            IllegalStateException, CloudUnauthorizedException;

    public abstract boolean getQuotaInfo();

    protected abstract InputStream getThumbnailStream(CloudFile file) throws FileNotFoundException;

    public abstract boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener) throws Exception;
    
    public abstract boolean loadFileMetaData(CloudFile file) throws Exception;

    public abstract boolean moveFile(String newParentDirectoryId, String newName, CloudFile originFileId);

    public abstract boolean renameDirectory(CloudDirectory directory, String newName)
            throws CloudUnauthorizedException;

    public abstract boolean renameFile(String newName, CloudFile originFileId);

    public abstract ArrayList<String> search(String searchString);

    public abstract boolean uploadFile(CloudDirectory directory, String newFileName, Boolean overwriteIfExists, File srcFile, String sourceId, StreamProgressListener progressListener) throws CloudUnauthorizedException;

    public abstract boolean uploadFile(String destinationDirectoryId, String newFileName, boolean overwriteIfExists, File srcFile,
            StreamProgressListener progressListener) throws CloudUnauthorizedException;

    public LoggerIF getLogger() {
        return logger;
    }

    public void setLogger(final LoggerIF logger) {
        this.logger = logger;
    }

    public void setCloudStorage(final CloudStorageBase<? extends CloudContext> cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    /**
     * The directory itself serves as the AddFileListener, so found files are added straight to it.
     */
    public boolean loadDirectoryFiles(final CloudDirectory directory) throws Exception
    {
        return loadDirectoryFiles(directory, directory);
    }

    /**
     * Clears only the cached account data; tokens and authorization state are left as they are.
     */
    public void reset()
    {
        this.userId = null;
        this.quota = -1;
        this.available = -1;
    }

    /**
     * Always throws; the given exception is kept as the cause.
     */
    public void throwFileNotFoundException(final Exception e) throws FileNotFoundException
    {
        final FileNotFoundException fnfe = new FileNotFoundException();
        fnfe.initCause(e);
        throw fnfe;
    }


    /**
     * Looks up the lower-cased extension in the platform MimeTypeMap and falls back to a wildcard
     * type built from defaultExtension. Examples: "Photo.JPG" looks up "jpg"; "clip" with default
     * "video" gives "video/?"; "note." has an empty extension and also falls back; with no match
     * and a null default the result is null.
     */
    public String getMimeType(final String fileName, final String defaultExtension)
    {
        String mimeType = null;
        if (fileName != null)
        {
            final int lastIndexOfDot = fileName.lastIndexOf('.');
            if (lastIndexOfDot >= 0)
            {
                String extension = fileName.substring(lastIndexOfDot + 1);
                if (StringUtils.isNotEmpty(extension))
                {
                    extension = extension.toLowerCase();
                    final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                }
            }
        }

        if (mimeType == null && defaultExtension != null)
        {
            // "photo" is turned into the MIME top-level type "image", so "photo" gives "image/?".
            mimeType = defaultExtension.contentEquals("photo") ? "image" : defaultExtension;
            mimeType += "/?"; // ex: image/?, video/?, etc.
        }
        return mimeType;
    }

    /**
     * A JSON null is consumed here so the reader moves past it; when true is returned, the caller
     * must still read the value itself.
     */
    public boolean nextIsNotNull(final JsonReader reader) throws IOException
    {
        final JsonToken token = reader.peek();
        final boolean result = token != JsonToken.NULL;
        if (!result)
        {
            reader.nextNull();
        }
        return result;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setQuota(final long quota) {
        this.quota = quota;
    }

    public long getQuota() {
        return quota;
    }

    public void setAvailable(final long available) {
        this.available = available;
    }

    public long getAvailable() {
        return available;
    }

    protected long dateStringToLong(final String date) {
        // 0 is also the failure value, both for a bad string and for a missing formatter, whose
        // null reference is caught below; the error is logged.
        long result = 0;

        try
        {
            final Date d = dateFormatter.parse(date);
            result = d.getTime();
        } catch (final Exception e)
        {
            if (logger.error()) {
                logger.error("exception parsing date \"" + date + "\": " + e.getMessage());
            }
        }

        return result;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
    
    /**
     * A "/" would split a name into folders, so each one becomes "~": "a/b.txt" turns into
     * "a~b.txt". Null stays null.
     */
    protected String sanitizeFileName(final String fileName) {
        final String result;
        
        if (fileName == null) {
            result = null;
        } else {
            result = fileName.replace(PATH_SEPARATOR, INVALID_REPLACE_WITH);
            if (logger.debug() && !result.equals(fileName)) {
                logger.debug("santizeFilename: \"" + fileName + "\" -> \"" + result + "\"");
            }
        }
        return result;
    }

    public void setTokenListener(final TokenListener tokenListener)
    {
        this.tokenListener = tokenListener;
    }

    protected void resetAccessToken() {
        if (logger.info()) {
            logger.info("::resetAccessToken() called");
        }
        // Goes through setAndCheckToken(), so the listener is told and the authorization state
        // drops to NO.
        setAndCheckToken(null);
    }

    protected void resetRefreshToken() {
        if (logger.info()) {
            logger.info("::resetRefreshToken() called");
        }
        setRefreshToken(null);
    }

    /**
     * Stores the token, notifies the listener, then sets the authorization state to YES or NO from
     * checkAccessToken() and returns that result; null always ends in NO.
     */
    public boolean setAndCheckToken(final String accessToken)
    {
        if (logger.info()) {
            logger.info("::setAndCheckTokenAndSecret() : accessToken: " + (accessToken == null ? "null" : "***"));
        }
        this.accessToken = accessToken;

        if (tokenListener != null)
        {
            tokenListener.newToken(accessToken);
        }
        final boolean state = checkAccessToken();
        setAndCheckAuthorizationState(state ? AuthorizationState.YES : AuthorizationState.NO);
        return state;
    }

    public void setClientSecret(final String accessSecret)
    {
        if (logger.info()) {
            logger.info("::setAndCheckTokenAndSecret() : accessSecret: " + (accessSecret == null ? "null" : "***"));
        }
        this.accessSecret = accessSecret;

        if (tokenListener != null)
        {
            tokenListener.newClientSecret(accessSecret);
        }
    }

    public void setExpiryDate(final Date expiryDate) {
        // expiryDate must be non-null here, since it is logged with toString() before being
        // stored.
        if (logger.info()) {
            logger.info("::setExpiryDate() : expiryDate: " + expiryDate.toString());
        }
        this.expiryDate = expiryDate;

        if (tokenListener != null)
        {
            tokenListener.newExpiryDate(expiryDate);
        }
    }

    public void setRefreshToken(final String refreshToken)
    {
        if (logger.info()) {
            logger.info("::setRefreshToken() : refreshToken: " + (refreshToken == null ? "null" : "***"));
        }
        this.refreshToken = refreshToken;

        if (tokenListener != null)
        {
            tokenListener.newRefreshToken(refreshToken);
        }
    }

    /**
     * Two expiry rules apply. With the gateway bypassed, the token is treated as expired after
     * half its lifetime: with expires = 3600, a token obtained 1801 seconds ago fails and one
     * obtained 1800 seconds ago passes. Otherwise expiryDate, which must then be set, is compared
     * with the current time. An expired token is cleared from this field only, and the listener is
     * not told.
     */
    public boolean checkAccessToken() {
        boolean result = false;
        if (accessToken == null)
        {
            if (logger.info()) {
                logger.info("::checkAccessToken()::accessToken is null, return false");
            }
        } else {
            if (cloudStorage.bypassStorageGateway) {
                Log.i("testtest", "CloudContext:: checkAccessToken():: accessToken acquisition time : " + accessToken_acquisition_time);
                if (accessToken_acquisition_time == 0) {
                    Log.i("testtest", "CloudContext:: checkAccessToken():: return false");
                    return false;
                }
                
                // Integer division truncates, so 1800.9 elapsed seconds counts as 1800.
                long elapsedTime_sec = (System.currentTimeMillis() - accessToken_acquisition_time)/1000;
                long criticalTime_sec = expires/2;
                Log.i("testtest", "CloudContext:: checkAccessToken():: accessToken elapsedTime_sec : " + elapsedTime_sec);
                Log.i("testtest", "CloudContext:: checkAccessToken():: accessToken expiration time / 2 : " + criticalTime_sec);
                if (elapsedTime_sec > criticalTime_sec) {
                    Log.e("testtest", "CloudContext:: checkAccessToken():: let's regard accessToken as expired");
                    accessToken = null;
                    Log.i("testtest", "CloudContext:: checkAccessToken():: return false");
                    return false;
                }
            } else {
                final Date currentDate = new Date(System.currentTimeMillis());
                if (this.expiryDate.getTime() < currentDate.getTime() ) {
                    if (logger.info()) {
                        logger.info("::checkAccessToken()::expiryDate : " + this.expiryDate.toString());
                        logger.info("::checkAccessToken()::currentDate : " + currentDate.toString());
                        logger.info("::checkAccessToken()::accessToken is expired, return false and accessToken : null ");
                    }
                    accessToken = null;
                    return false;
                } else {
                    if (logger.info()) {
                        logger.info("::checkAccessToken()::return true");
                    }
                }
            }
            
            Log.i("testtest", "CloudContext:: checkAccessToken():: return true");
            result = true;
        }
        return result;
    }

    /**
     * Returns true only when the new state is YES.
     */
    public boolean setAndCheckAuthorizationState(final AuthorizationState state)
    {
        this.authorizationState = state;

        return checkAuthorization();
    }

    public AuthorizationState getAuthorizationState() {
        return this.authorizationState;
    }

    public boolean checkAuthorization()
    {
        return this.authorizationState == AuthorizationState.YES;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setDatabaseHelper(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

}
