/*
 * Abstract base for one cloud account's connection. It keeps the account state (user id, quota,
 * email, authorization state and tokens), a UTC date parser, and helpers for MIME types, JSON
 * nulls and file names, while subclasses implement the remote listing, transfer and edit
 * operations. Token and secret setters store the value and then pass it to the optional
 * TokenListener. setAndCheckToken also derives the authorization state from the token, so a
 * non-null token gives YES and null gives NO. Many methods use logger without a null check, so
 * setLogger must be called before them.
 */
package com.bridatix.cloud.alibaba.common;

import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.MimeTypeMap;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.alibaba.exception.CloudUnauthorizedException;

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
   public static final String PATH_SEPARATOR = "/";
   public static final String INVALID_REPLACE_WITH = "~";

   /**
    * Each state carries a broadcast action string; DUNNO is the starting state until a token is
    * set or cleared.
    */
   public enum AuthorizationState {
      DUNNO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"),
      NO("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"),
      YES("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS");

      public final String broadcast;

      AuthorizationState(String broadcast) {
         this.broadcast = broadcast;
      }
   }

   private String userId = null;
   /**
    * -1 means not yet known; reset() puts both back to -1.
    */
   private long quota = -1L, available = -1L;
   private String email;
   private AuthorizationState authorizationState = AuthorizationState.DUNNO;
   private DatabaseHelper databaseHelper;
   /**
    * Null when the constructor gets a null format; parsing then fails inside dateStringToLong and
    * yields 0.
    */
   final private SimpleDateFormat dateFormatter;
   protected LoggerIF logger;
   protected static final String HMAC_SHA256 = "HmacSHA256";
   protected static final String UTF_8 = "UTF-8";
   protected CloudStorageBase<? extends CloudContext> cloudStorage;
   /**
    * Locale.US keeps month and day names independent of the device language, and UTC makes parsed
    * times absolute.
    */
   public CloudContext(String dateFormat) {
      SimpleDateFormat dateFormatter_local = null;

      if (dateFormat != null) {
         dateFormatter_local = new SimpleDateFormat(dateFormat, Locale.US);
         dateFormatter_local.setTimeZone(TimeZone.getTimeZone("UTC"));
      }

      dateFormatter = dateFormatter_local;
      accessToken_acquisition_time = 0;
      expiryDate = null;
      accessToken = null;
   }

   public LoggerIF getLogger() {
      return logger;
   }

   public void setLogger(LoggerIF logger) {
      this.logger = logger;
   }
   public void setCloudStorage(CloudStorageBase<? extends CloudContext> _cloudStorage) {
      cloudStorage = _cloudStorage;
   }

   /**
    * The directory serves as its own AddFileListener, so each child the subclass lists is passed
    * back to CloudDirectory.addFile.
    */
   public boolean loadDirectoryFiles(CloudDirectory directory) throws Exception {
      return loadDirectoryFiles(directory, directory);
   }

   /**
    * Only the account identity and quota go back to unknown; the tokens, email and authorization
    * state are kept.
    */
   public void reset() {
      userId = null;
      quota = available = -1L;
   }

   public interface AddFileListener {
      public CloudFile addFile(CloudFile cf, CloudDirectory parent_to_cf);
   }

   abstract public boolean getAccountInfo();

   abstract public boolean getQuotaInfo();

   abstract public boolean getDirectoryCloudId(CloudDirectory directory);

   abstract public boolean loadFileMetaData(CloudFile cloudFile) throws Exception;

   /**
    * Implementations hand each listed child to listener.addFile, along with the directory it
    * belongs to.
    */
   abstract public boolean loadDirectoryFiles(CloudFile directory,
                                              AddFileListener listener) throws Exception;

   abstract public String createDirectory(CloudDirectory cloudParentDirectory) throws CloudUnauthorizedException;

   abstract public boolean renameDirectory(CloudDirectory directory, String fileName) throws CloudUnauthorizedException;

   abstract public boolean renameFile(String newFileName, CloudFile cloudFile);

   abstract public boolean deleteFile(CloudFile cloudFile) throws Exception;

   abstract protected InputStream getThumbnailStream(final CloudFile cloudFile)
           throws FileNotFoundException;

   abstract public CloudStreamInfo getFile(String cloudId, final String range)
           throws FileNotFoundException, IllegalStateException,
           CloudUnauthorizedException;

   abstract public boolean uploadFile(CloudDirectory directory,
                                      String fileName, Boolean overwrite, File file,
                                      String mime_type, final StreamProgressListener listener)
           throws CloudUnauthorizedException;

   abstract public boolean uploadFile(String cloudId, String fileName,
                                      boolean createNewRevision, File inFile,
                                      final StreamProgressListener listener)
           throws CloudUnauthorizedException;

   abstract public boolean copyFile(String fromCloudId, String toCloudId, String fileName);

   abstract public boolean moveFile(String oldFileId, String newParentCloudId, CloudFile cloudFile);

   abstract public ArrayList<String> search(String query);

   /**
    * The original exception is attached as the cause, so callers limited to FileNotFoundException
    * still see what failed.
    */
   public void throwFileNotFoundException(Exception e)
           throws FileNotFoundException {
      final FileNotFoundException fnfe = new FileNotFoundException();
      fnfe.initCause(e);
      throw fnfe;
   }

   /**
    * Token fields set through the setters below; the setters also notify tokenListener.
    */
   protected String accessSecret, accessToken, refreshToken;
   protected long accessToken_acquisition_time;
   protected long expires;
   protected Date expiryDate;

   /**
    * The extension after the last dot is lowercased and looked up in MimeTypeMap. For example,
    * "Photo.JPG" looks up "jpg". If nothing is found, the container becomes a wildcard type, so a
    * name "notes" with container "photo" gives "image/?". The result is null when both steps fail
    * and container is null.
    */
   public String getMimeType(String name, String container) {
      String mimeType = null;
      if (name != null) {
         int dot = name.lastIndexOf('.');
         if (dot >= 0) {
            String extension = name.substring(dot + 1);
            // A name ending in a dot has an empty extension and skips the lookup.
            if (StringUtils.isNotEmpty(extension)) {
               mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
         }
      }
      if (mimeType == null && container != null) {
         if (container.contentEquals("photo")) {
            container = "image";
         }
         mimeType = container + "/?";
      }
      return mimeType;
   }

   /**
    * A JSON null is consumed here so the reader moves past it; callers read the value only when
    * this returns true.
    */
   public boolean nextIsNotNull(JsonReader reader) throws IOException {
      boolean isNotNull = reader.peek() != JsonToken.NULL;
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
    * Returns epoch milliseconds, or 0 after logging when the string cannot be parsed.
    */
   protected long dateStringToLong(String date) {
      long dateLong = 0;
      try {
         Date parsedDate = dateFormatter.parse(date);
         dateLong = parsedDate.getTime();
      } catch (Exception e) {
         if (logger.error()) {
            logger.error("exception parsing date \"" + date + "\": " + e.getMessage());
         }
      }
      return dateLong;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public String getEmail() { return email; }

   /**
    * Path separators are replaced so a name cannot be read as a path. For example, "a/b" becomes
    * "a~b"; null stays null.
    */
   protected String sanitizeFileName(String name) {
      String newName = name;
      if (name == null) {
         newName = null;
      } else {
         newName = name.replace(PATH_SEPARATOR, INVALID_REPLACE_WITH);
         if (logger.debug() && !newName.equals(name)) {
            logger.debug("santizeFilename: \"" + name + "\" -> \"" + newName + "\"");
         }
      }
      return newName;
   }

   public interface TokenListener {
      public void newToken(String token);

      public void newClientSecret(String secret);

      public void newExpiryDate(Date expiryDate);

      public void newRefreshToken(String token);
   }

   /**
    * Null means token changes are stored without any notification.
    */
   TokenListener tokenListener = null;

   public void setTokenListener(TokenListener listener) {
      tokenListener = listener;
   }

   /**
    * Goes through setAndCheckToken, so the listener receives null and the authorization state
    * becomes NO.
    */
   protected void resetAccessToken() {
      if (logger.info()) {
         logger.info("::resetAccessToken() called");
      }

      this.setAndCheckToken(null);
   }

   protected void resetRefreshToken() {
      if (logger.info()) {
         logger.info("::resetRefreshToken() called");
      }

      this.setRefreshToken(null);
   }

   /**
    * The order is: store the token, notify the listener, check it, then record YES or NO. As
    * checkAccessToken only tests for null, any non-null token gives YES here with no request to
    * the server.
    */
   public boolean setAndCheckToken(String accessToken) {
      if (logger.info()) {
         logger.info("::setAndCheckTokenAndSecret() : accessToken: " + (accessToken != null ? "<set>" : "null"));
      }

      this.accessToken = accessToken;
      if (tokenListener != null) {
         tokenListener.newToken(accessToken);
      }
      boolean result = checkAccessToken();
      setAndCheckAuthorizationState(result ? AuthorizationState.YES : AuthorizationState.NO);
      return result;
   }

   public void setClientSecret(String accessSecret) {
      if (logger.info()) {
         logger.info("::setAndCheckTokenAndSecret() : accessSecret: " + (accessSecret != null ? "<set>" : "null"));
      }

      this.accessSecret = accessSecret;
      if (tokenListener != null) {
         tokenListener.newClientSecret(accessSecret);
      }
   }

   /**
    * expiryDate is dereferenced for logging whenever info logging is on, so it must be non-null
    * then.
    */
   public void setExpiryDate(Date expiryDate) {
      if (logger.info()) {
         logger.info("::setExpiryDate() : expiryDate: " + expiryDate.toString());
      }

      this.expiryDate = expiryDate;
      if (tokenListener != null) {
         tokenListener.newExpiryDate(expiryDate);
      }
   }

   public void setRefreshToken(String refreshToken) {

      if (logger.info()) {
         logger.info("::setRefreshToken() : refreshToken: " + (refreshToken != null ? "<set>" : "null"));
      }

      this.refreshToken = refreshToken;
      if (tokenListener != null) {
         tokenListener.newRefreshToken(refreshToken);
      }
   }

   
   /**
    * The only check is whether a token is present; result is never set to false.
    */
   public boolean checkAccessToken() {
      boolean result = true;

      if (this.accessToken == null) {
         logger.info("CloudContext::checkAccessToken()::accessToken is null, return false");
         return false;
      }
      logger.info("CloudContext::checkAccessToken():: return true");
      return result;
   }

   /**
    * Returns true only when the new state is YES.
    */
   public boolean setAndCheckAuthorizationState(AuthorizationState authorizationState) {
      this.authorizationState = authorizationState;
      return checkAuthorization();
   }

   public AuthorizationState getAuthorizationState() {
      return authorizationState;
   }

   /**
    * DUNNO and NO both count as not authorized.
    */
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
