/*
 * Adapts the cloud storage interface to the Nornevik SDK client, translating SDK entities into the
 * SCloud data types. One process-wide instance holds the access token. setAuthToken stores that
 * token and pushes it into the shared SDK client, so it must run before any call that needs the
 * server. Public methods check their arguments, read the token through getAuthToken, call the SDK
 * and pass the result through a parseEntry overload. Interface features with no SDK counterpart
 * either throw SCloudNotSupportedException or return a default value without a network call.
 */
package com.samsung.scloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFile;
import android.util.Log;

import com.dropbox.client2.SamsungDropboxAPI;
import com.nornevik.samsung_sdk.AliNornevikClient;
import com.nornevik.samsung_sdk.key.ConnectionType;
import com.nornevik.samsung_sdk.key.ScreenResolution;
import com.nornevik.samsung_sdk.thumbnail.Thumbnail;
import com.nornevik.samsung_sdk.thumbnail.ThumbnailFormat;
import com.samsung.scloud.data.Collaboration;
import com.samsung.scloud.data.Collaborator;
import com.samsung.scloud.data.Comment;
import com.samsung.scloud.data.Device;
import com.samsung.scloud.data.Metadata;
import com.samsung.scloud.data.Repository;
import com.samsung.scloud.data.RepositoryInfo;
import com.samsung.scloud.data.SCloudFile;
import com.samsung.scloud.data.SCloudFolder;
import com.samsung.scloud.data.SCloudNode;
import com.samsung.scloud.data.SCloudNodeList;
import com.samsung.scloud.data.SearchResult;
import com.samsung.scloud.data.ShareInfo;
import com.samsung.scloud.data.StreamingInfo;
import com.samsung.scloud.data.Update;
import com.samsung.scloud.data.User;
import com.samsung.scloud.data.Version;
import com.samsung.scloud.exception.SCloudAuthException;
import com.samsung.scloud.exception.SCloudException;
import com.samsung.scloud.exception.SCloudIOException;
import com.samsung.scloud.exception.SCloudInvalidParameterException;
import com.samsung.scloud.exception.SCloudNotSupportedException;
import com.samsung.scloud.response.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter that fulfils SCloudAPI on top of the Nornevik SDK client. Most calls follow one pattern:
 * validate arguments, read the stored token, and call the SDK only when a token is present.
 * Without a token they return their default value (null, false, or an empty object) instead of
 * throwing.
 */
public class AlibabaAPI implements SCloudAPI{

	/**
	 * Used as the log tag, and its first seven characters are returned by getMyCloudProvider.
	 */
	private static final String TAG = "AlibabaAPI";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AlibabaAPI mInstance;
	
	/**
	 * No method in this class ever sets this to true, so isAuthSucceed reports false.
	 */
	private boolean isAuthSuccess = false;
	/**
	 * The only place the token lives; setAuthToken writes it and getAuthToken reads it, and no
	 * method clears it.
	 */
	private String accessToken = null;
	/**
	 * Upper bound of the retry count that doBackOff accepts.
	 */
	private final int MAX_RETRY = 5;
	
	private Context mContext = null;
	private boolean isAndroid = true;
	
	//for NORNEVIK SDK
	private AliNornevikClient aliAPI = null;

	/**
	 * Private so that instances come only from getInstance; it keeps the context and attaches to
	 * the SDK's own shared client.
	 */
	private AlibabaAPI(Context context) {
		mContext = context;
		
		aliAPI = AliNornevikClient.getInstance();
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create a single instance. The
	 * context from the first call is kept, and contexts passed later are ignored.
	 */
	public static synchronized AlibabaAPI getInstance(Context context) {

		if (mInstance != null) return mInstance;

		mInstance = new AlibabaAPI(context);

		return mInstance;
	}
	
	
	@Override
	public User getUserInfo() throws SCloudAuthException, SCloudIOException{
		logMessage("getUserInfo");
		Log.v("KEH", "Test AlibabaAPI getUserInfo()");
		
		com.nornevik.samsung_sdk.entity.User aliUserInfo;
		User userInfo = null;
		String authToken = null;
		
		// getAuthToken here only returns the stored field, so the catch is a formality. A null
		// token skips the SDK and yields a null User.
		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		if (authToken != null) {
			// Pushes the token into the SDK client again before the request, in case the client's
			// token differs from the stored one.
			aliAPI.setAuthToken(authToken);
			
			aliUserInfo = aliAPI.getUserInfo();
			
			if(aliUserInfo == null) {
				userInfo = null;						
			} else{
				logMessage("Quota success: total:" + aliUserInfo.getSpace_quota() + "  used: " + aliUserInfo.getSpace_used());
				// Only the two quota figures are copied from the SDK user; no other User fields
				// are set.
				userInfo = new User();
				if(userInfo!=null) {
					userInfo.setQuotaBytesTotal(aliUserInfo.getSpace_quota());
					userInfo.setQuotaBytesUsed(aliUserInfo.getSpace_used());
					
				}else{
					 logMessage("Quota failed: ");
				}
			}
		}

		return userInfo;
	}


	/**
	 * Validates the argument and reads the token, but never assigns metadata, so every call that
	 * does not throw returns null.
	 */
	@Override
	public Metadata getMetadata(String fileIdOrPath)
			throws SCloudException {
		
		if(fileIdOrPath == null || fileIdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		String authToken = null;
		Metadata metadata = null;
		logMessage("getMetadata");

		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}

		return metadata;
	}

	/**
	 * Both the folder name and the parent path must be non-empty. Without a token the caller gets
	 * an empty SCloudFolder instead of null.
	 */
	@Override
	public SCloudFolder makeFolder(String folderName, String parentPath)
			throws SCloudInvalidParameterException, SCloudAuthException, SCloudException {
		
		if(folderName == null || folderName.length() < 1 || parentPath == null|| parentPath.length() < 1)
			 throw new SCloudInvalidParameterException();
		 
		 String authToken = null;
		 SCloudFolder Folder = new SCloudFolder();
		 logMessage("makeFolder");

		 try {
		 	authToken = getAuthToken();
		 } catch (SCloudException e1) {}
		 
		 if(authToken != null){
			com.nornevik.samsung_sdk.entity.SCloudFolder Parse = aliAPI.makeFolder(folderName, parentPath);
			// The cast holds only when the SDK entry reports a folder or EXIF type, because
			// parseEntry builds an SCloudFile otherwise.
			Folder =  (SCloudFolder)parseEntry(Parse);	
		}
		 
		 return Folder;
	}

	/**
	 * Returns null without validating its argument or contacting the SDK.
	 */
	@Override
	public SCloudFolder getFolderInfo(String folderIdOrPath)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		logMessage("getFolderInfo");
		return null;
	}

	/**
	 * Returns the listed folder as one converted node. Without a token it returns a new empty
	 * SCloudFolder, so callers cannot tell "not signed in" apart from an empty result.
	 */
	@Override
	public SCloudFolder getList(String folderIdOrPath)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		
		if(folderIdOrPath == null || folderIdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		String authToken = null;
		SCloudFolder Folder = new SCloudFolder();
		logMessage("getList");
		
		// Authentication...
		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}

		//If it has authToken...
		if (authToken != null) {
			// Relies on the token that setAuthToken already pushed into the shared client, since
			// this method does not set it again.
			com.nornevik.samsung_sdk.entity.SCloudFolder Parse = aliAPI.getList(folderIdOrPath);
			
			Folder = (SCloudFolder) parseEntry(Parse);
		}
		
		return Folder;
	}

	
	/**
	 * Without a token an empty SCloudFile is returned. With a token, a null SDK result becomes
	 * null through the SCloudFile overload of parseEntry.
	 */
	@Override
	public SCloudFile getFileInfo(String filIdOrPath)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		if(filIdOrPath == null || filIdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		String authToken = null;
		SCloudFile File = new SCloudFile();

		logMessage("getFileInfo");

		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}

		if (authToken != null) {
			com.nornevik.samsung_sdk.entity.SCloudFile Parse = aliAPI.getFileInfo(filIdOrPath);
			// The SCloudFile overload copies path, size, name and revision but no timestamps.
			File = parseEntry(Parse);
			
			if(File == null) logMessage("getFileInfo return File is null");
		}

		return File;
	}


	/**
	 * overwrite is accepted but never used. The path must contain a '/' so that the parent folder
	 * can be cut from it.
	 */
	@Override
	public SCloudNode rename(String IdOrPath, String newName, boolean overwrite)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		if(IdOrPath == null || IdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		if(IdOrPath.lastIndexOf("/") == -1 || newName == null || newName.length() < 1)
			throw new SCloudInvalidParameterException();

		logMessage("rename");

		String authToken = null;
		SCloudNode node = null;

		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		if (authToken != null) {
			// new path = parent folder + new name, keeping the old extension if there is one
			StringBuilder builder = null;
			
            // If the last '.' sits after the last '/', the old extension is kept. For "/a/b.txt"
            // and "c", the '.' at 4 is after the '/' at 2, so the result is "/a/c.txt". A newName
            // that brings its own extension gets a second one ("c.txt" becomes "/a/c.txt.txt").
            // For "/a.d/b" the '.' comes before the last '/', so the result is "/a.d/c".
            if(IdOrPath.lastIndexOf(".") <= IdOrPath.lastIndexOf("/")) 
            	builder = new StringBuilder(IdOrPath.substring(0,IdOrPath.lastIndexOf("/") + 1)).append(newName);
            else
            	builder = new StringBuilder(IdOrPath.substring(0,IdOrPath.lastIndexOf("/") + 1)).append(newName).append(IdOrPath.substring(IdOrPath.lastIndexOf(".")));
            
		
            // The SDK receives the old path and the full new path, not just the new name.
            com.nornevik.samsung_sdk.entity.SCloudNode renameResult = aliAPI.rename(IdOrPath, builder.toString());
                                    
            if(renameResult != null){
            	node = parseEntry(renameResult);
			}
		}
				
		return node;
	}	

	/**
	 * Returns false when there is no token or when the SDK throws. The exception is swallowed, so
	 * a failure and a "not deleted" answer look the same.
	 */
	@Override
	public boolean delete(String fileOrFolderPath)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		
		if(fileOrFolderPath == null || fileOrFolderPath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		String authToken = null;
		boolean result = false;
		
		logMessage("delete");

		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		 
		if (authToken != null)
		{
	 		// The catch covers the SDK call, so no SDK error escapes this method.
	 		try {
	 			result = aliAPI.delete(fileOrFolderPath);

	 			logMessage("delete: " + result);
	 		} catch (Exception e) {
	 		}
		}
		
		return result;		 
	}	

	/**
	 * Downloads a server file into localFile and reports progress to the caller's listener.
	 * Without a token it returns quietly and does nothing.
	 */
	@Override
	public void getFile(final File localFile, String serverFileIdOrPath,
			boolean overwrite, final ProgressListener progressListener)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {

		if(localFile == null || serverFileIdOrPath == null || serverFileIdOrPath.length() < 1)
			 throw new SCloudInvalidParameterException();
		 
		// An existing local file is accepted only when overwrite is true.
		if(localFile.exists() && overwrite == false) 
			throw new SCloudInvalidParameterException();

		 
		logMessage("getFile");

		String authToken = null;

		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		if (authToken != null) 
		{
			// Sets the token on the client right before the download, as the other transfer
			// methods also do.
			aliAPI.setAuthToken(authToken);
			// SDK failures reach the caller as SCloudIOException.
			try {
				logMessage("getFile_localFile = "+localFile);
				logMessage("getFile_serverFileIdOrPath = "+serverFileIdOrPath);
				
				aliAPI.getFile(localFile,serverFileIdOrPath, "" , new com.nornevik.samsung_sdk.callback.ProgressListener() {
					
	                @Override
	                public void start(String start) {
	                    logMessage("getFile : start " + start);
	                } 	

		            @Override
		            public void progress(long now, long total) {
		            	logMessage("getFile : progress " + now +"total "+total);
		            	// The percentage is computed in long arithmetic: now 512 of total 2048
		            	// gives 100 * 512 / 2048 = 25. The listener is optional, so a null
		            	// listener only disables reporting.
		            	if(progressListener != null)
		            		progressListener.onUpdate(localFile.getName(),1,100L * now / total);
		            }
	               
	               @Override
	               public void end(String end) {
	                   logMessage("getFile : end " + end);
	               }
	           });
				
				logMessage("getFile: ");

			} catch (Exception e) {
				throw new SCloudIOException(e.toString());
			}
		}
	}

	/**
	 * The versioned download only logs; it validates nothing and transfers nothing.
	 */
	@Override
	public void getFile(File localFile, String serverFileIdOrPath,
			String version, boolean overwrite, ProgressListener progressListener)
			throws SCloudException {
		logMessage("getFile - X");
	}

	/**
	 * Requests a JPEG thumbnail of a server file into localFile, with the requested size mapped to
	 * the nearest SDK preset. Validation throws before the token is checked, so bad arguments fail
	 * even when signed out. progressListener is never called.
	 */
	@Override
	public SCloudFile getThumbnail(final File localFile, String serverFilePath,
			int thumbnail_type, int thumbnail_format,
			final ProgressListener progressListener)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		
		if(localFile == null || serverFilePath == null || serverFilePath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		
		SCloudFile result = null;
		String authToken = null;
		// Holds a Nornevik Thumbnail preset TYPE chosen from the requested size, not a pixel count.
		int size = 0;

		logMessage("getThumbnail:  " + localFile.getPath() + " " + serverFilePath + " type: " + thumbnail_type + " format: " + thumbnail_format);

		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
			// check format
		int format = ThumbnailFormat.JPG.TYPE; 
		// PNG is refused even though the format is reset first. Any value other than the JPEG
		// constant is rejected as well, so JPEG is the only format that passes.
		if(thumbnail_format == SCloudAPI.THUMBNAIL_PNG)
		{
			format = ThumbnailFormat.JPG.TYPE; 
			throw new SCloudInvalidParameterException("PNG is not supported");
		}
		else if(thumbnail_format != SCloudAPI.THUMBNAIL_JPEG)
			throw new SCloudInvalidParameterException("wrong thumbnail type");
		
		// get thumbnail size
		switch(thumbnail_type)
		{
		// Several sizes share a preset: 640x480 and 480x320 both map to T_580x580xzq90, and
		// 320x240 and 256x256 both map to T_270x270xzq90. Any type outside these nine cases
		// throws.
		case SCloudAPI.THUMBNAIL_2048x1536:
		{
			logMessage("getThumbnail :THUMBNAIL_2048x1536 / T_2200x2200q70");
			size = Thumbnail.T_2200x2200q70.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_1024x768:
		{
			logMessage("getThumbnail :THUMBNAIL_1024x768 / T_1200x1200q70");
			size = Thumbnail.T_1200x1200q70.TYPE;
			break;
		}	
		case SCloudAPI.THUMBNAIL_960x640:
		{
			logMessage("getThumbnail :THUMBNAIL_960x640 / T_970x970q90");
			size = Thumbnail.T_970x970q90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_640x480:
		{
			logMessage("getThumbnail :THUMBNAIL_640x480 / T_580x580xzq90");

			size = Thumbnail.T_580x580xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_480x320:
		{
			logMessage("getThumbnail :THUMBNAIL_480x320 / T_580x580xzq90");
			size = Thumbnail.T_580x580xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_320x240:
		{
			logMessage("getThumbnail :THUMBNAIL_320x240 / T_270x270xzq90");
			size = Thumbnail.T_270x270xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_256x256:
		{
			logMessage("getThumbnail :THUMBNAIL_256x256 / T_270x270xzq90");
			size = Thumbnail.T_270x270xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_128x128:
		{
			logMessage("getThumbnail :THUMBNAIL_128x128 / T_120x120xzq90");
			size = Thumbnail.T_120x120xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_64x64:
		{
			logMessage("getThumbnail :THUMBNAIL_64x64 / T_80x80xzq90");
			size = Thumbnail.T_80x80xzq90.TYPE;
			break;
		}
		default:
			throw new SCloudInvalidParameterException("wrong thumbnail size");
		}
		// Without a token the method returns null after the checks, with no request sent.
		if (authToken != null) 
		{
			aliAPI.setAuthToken(authToken);
			aliAPI.getThumbnail(localFile, serverFilePath, size,format, new com.nornevik.samsung_sdk.callback.ProgressListener() {

                    @Override
                    public void start(String start) {
                        logMessage("getThumbnail : start " + start);
                    }                                              
                    @Override
                    public void progress(long now, long total) {
                    	logMessage("getThumbnail : progress " + now +"total "+total);
                    }
                       
                    @Override
                    public void end(String end) {
                        logMessage("getThumbnail : end " + end);
                    }

	        });
		}
		
		// result is never assigned, so every path that does not throw returns null.
		return result;
		
	}

	
	/**
	 * Takes the same arguments and applies the same checks as getThumbnail, but the SDK call
	 * receives only the local file, the server path and a logging listener.
	 */
	public SCloudFile getVideoThumbnail(final File localFile, String serverFilePath,
			int thumbnail_type, int thumbnail_format,
			final ProgressListener progressListener)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		
		if(localFile == null || serverFilePath == null || serverFilePath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		
		SCloudFile result = null;
		String authToken = null;
		int size = 0;

		logMessage("getThumbnail:  " + localFile.getPath() + " " + serverFilePath + " type: " + thumbnail_type + " format: " + thumbnail_format);

		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
			// check format
		int format = ThumbnailFormat.JPG.TYPE; 
		if(thumbnail_format == SCloudAPI.THUMBNAIL_PNG)
		{
			format = ThumbnailFormat.JPG.TYPE; 
			throw new SCloudInvalidParameterException("PNG is not supported");
		}
		else if(thumbnail_format != SCloudAPI.THUMBNAIL_JPEG)
			throw new SCloudInvalidParameterException("wrong thumbnail type");
		
		// get thumbnail size; only validated here, the video thumbnail call takes no size
		switch(thumbnail_type)
		{
		case SCloudAPI.THUMBNAIL_2048x1536:
		{
			logMessage("getThumbnail :THUMBNAIL_2048x1536 / T_2200x2200q70");
			size = Thumbnail.T_2200x2200q70.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_1024x768:
		{
			logMessage("getThumbnail :THUMBNAIL_1024x768 / T_1200x1200q70");
			size = Thumbnail.T_1200x1200q70.TYPE;
			break;
		}	
		case SCloudAPI.THUMBNAIL_960x640:
		{
			logMessage("getThumbnail :THUMBNAIL_960x640 / T_970x970q90");
			size = Thumbnail.T_970x970q90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_640x480:
		{
			logMessage("getThumbnail :THUMBNAIL_640x480 / T_580x580xzq90");

			size = Thumbnail.T_580x580xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_480x320:
		{
			logMessage("getThumbnail :THUMBNAIL_480x320 / T_580x580xzq90");
			size = Thumbnail.T_580x580xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_320x240:
		{
			logMessage("getThumbnail :THUMBNAIL_320x240 / T_270x270xzq90");
			size = Thumbnail.T_270x270xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_256x256:
		{
			logMessage("getThumbnail :THUMBNAIL_256x256 / T_270x270xzq90");
			size = Thumbnail.T_270x270xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_128x128:
		{
			logMessage("getThumbnail :THUMBNAIL_128x128 / T_120x120xzq90");
			size = Thumbnail.T_120x120xzq90.TYPE;
			break;
		}
		case SCloudAPI.THUMBNAIL_64x64:
		{
			logMessage("getThumbnail :THUMBNAIL_64x64 / T_80x80xzq90");
			size = Thumbnail.T_80x80xzq90.TYPE;
			break;
		}
		default:
			throw new SCloudInvalidParameterException("wrong thumbnail size");
		}
		if (authToken != null) 
		{
			aliAPI.setAuthToken(authToken);
			// Neither format nor size is passed here, and the caller's progressListener is not
			// forwarded.
			aliAPI.getVideoThumbnail(localFile, serverFilePath, new com.nornevik.samsung_sdk.callback.ProgressListener() {

                    @Override
                    public void start(String start) {
                        logMessage("getThumbnail : start " + start);
                    }                                              
                    @Override
                    public void progress(long now, long total) {
                    	logMessage("getVideoThumbnail : progress " + now +"total "+total);
                    }
                       
                    @Override
                    public void end(String end) {
                        logMessage("getThumbnail : end " + end);
                    }

	        });
		}
		
		return result;
		
	}
	
	/**
	 * Not part of the interface. It checks the format and maps the type to pixel width and height,
	 * which are only logged. It then creates or truncates localFile and returns null.
	 */
	public SCloudFile getThumbnailWithMeta(File localFile,
			String serverFilePath, int thumbnail_type, int thumbnail_format,
			ProgressListener progressListener)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		
		if(localFile == null || serverFilePath == null || serverFilePath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		int width = 0, height = 0;
		Bitmap.CompressFormat format = null;
		logMessage("getThumbnailWithMeta:  " + localFile.getPath() + " " 
										+ serverFilePath + " type: "
										+ thumbnail_type + " format: " + thumbnail_format);

		try {
		 	getAuthToken();
		} catch (SCloudException e1) {}
		
		if (thumbnail_format == SCloudAPI.THUMBNAIL_PNG)
			format = Bitmap.CompressFormat.PNG;
		else if (thumbnail_format == SCloudAPI.THUMBNAIL_JPEG)
			format = Bitmap.CompressFormat.JPEG;
		else
			throw new SCloudInvalidParameterException("wrong thumbnail type");

		// The explicit pixel sizes match the names of the constants. Unlike getThumbnail, PNG is
		// accepted here.
		if (thumbnail_type == SCloudAPI.THUMBNAIL_2048x1536) { width = 2048; height = 1536;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_1024x768) {width = 1024; height = 768;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_320x240) { width = 320; height = 240;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_480x320) { width = 480; height = 320;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_640x480) { width = 640; height = 480;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_960x640) { width = 960; height = 640;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_256x256) { width = 256; height = 256;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_128x128) { width = 128; height = 128;}
		else if(thumbnail_type == SCloudAPI.THUMBNAIL_64x64) { width = 64; height = 64;}
		else throw new SCloudInvalidParameterException("wrong thumbnail size");

		logMessage("getThumbnailWithMeta: width = " + width + " height = " + height);

		try {
			// Opening with append false creates localFile, or empties it if it exists; the stream
			// itself is not kept.
			new FileOutputStream(localFile,false);
			return null;
		} catch (Exception e) {
			throw new SCloudIOException(e.toString());
		}
	}

	/**
	 * Lists folders with a single SDK call. maxResults and nextToken are only logged, and the
	 * token is not checked. Any SDK exception is swallowed and yields an empty list with no
	 * cursor.
	 */
	@Override
	public SCloudNodeList<SCloudFolder> getWholeFolderList(int maxResults,
			String nextToken) throws SCloudException {
		
		logMessage("getWholeFolderList:  " + maxResults + " " + nextToken);
		
		com.nornevik.samsung_sdk.entity.SCloudNodeList<com.nornevik.samsung_sdk.entity.SCloudFolder> nornevikFolderList = null;
		SCloudNodeList<SCloudFolder> nodeList = new SCloudNodeList<SCloudFolder>();
		ArrayList<SCloudFolder> nodes = new ArrayList<SCloudFolder>();
		
		try {
            nornevikFolderList = aliAPI.getWholeFolderList();
            logMessage("getWholeFolderList: ");
		} catch (Exception e) {
		}
		
		if(nornevikFolderList != null){ 
			logMessage("getWholeFolderList" + nornevikFolderList);
			// The SDK version number becomes the cursor. hasMore is always false because the whole
			// list arrives in one response.
			nodeList.setCursor(String.valueOf(nornevikFolderList.getVer()));
			nodeList.setHasMore(false);
			nodeList.setReset(nornevikFolderList.isReset());
			
			SCloudFolder updatedFolder = null;
			for(int i=0; i<nornevikFolderList.size(); i++)
			{
				if(nornevikFolderList.get(i)!=null)
				{
					updatedFolder = (SCloudFolder) parseEntry(nornevikFolderList.get(i));
				}
				
				nodes.add(updatedFolder);
			}
			
			nodeList.setNodes(nodes);
		}
		return nodeList;
	}

	
	/**
	 * Files cannot be listed in bulk through this adapter.
	 */
	@Override
	public SCloudNodeList<SCloudFile> getWholeFileList(int maxResults,
			String nextToken) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	// Streaming
	@Override
	public StreamingInfo getStreamingInfoForVideo(String filePath, String screenResolution, String connectionType) throws SCloudException {
		// The screenResolution and connectionType parameters are ignored; the request always uses
		// MP4 at fixed resolutions. Without a token the result is an empty StreamingInfo.
		if(filePath == null || filePath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		StreamingInfo ret = new StreamingInfo();
		com.nornevik.samsung_sdk.entity.StreamingInfo nornevikInfo;
		String authToken = null;
		logMessage("getStreamingInfoForVideo:" + filePath);
		
		// Authentication...
		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		//If it has authToken...
		if (authToken != null) {
			
			aliAPI.setAuthToken(authToken);

			// The LOW stream is fetched first so that its URL stays as the fallback when the HIGHT
			// request returns no URL.
			nornevikInfo = aliAPI.getStreamingInfoForVideo(filePath, ScreenResolution.LOW.TYPE, ConnectionType.MP4.TYPE);
            String URL = nornevikInfo.getUrl();
            logMessage("getStreamingInfoForVideo: LOW/MP4= " + nornevikInfo.getUrl());
            
            // prefer the high resolution stream when the server offers one
            nornevikInfo = aliAPI.getStreamingInfoForVideo(filePath, ScreenResolution.HIGHT.TYPE, ConnectionType.MP4.TYPE);
            logMessage("getStreamingInfoForVideo: HIGHT/MP4= " + nornevikInfo.getUrl());
            
            // Example: if LOW returns URL L and HIGHT returns null, L is kept; if HIGHT returns H,
            // H replaces L.
            if(nornevikInfo.getUrl() != null){
                URL = nornevikInfo.getUrl();
			}
			logMessage("getStreamingInfoForVideo: URL= " + URL);
			ret.setStreamUrl(URL);
		}
		
        
		return ret;
	}
	
	/**
	 * Validates the path and reads the token, then returns an empty StreamingInfo; the other
	 * parameters are only logged.
	 */
	public StreamingInfo mediaTranscode(String path, String screenResolution, String connectionType, String container)
			throws SCloudInvalidParameterException, SCloudAuthException,
			SCloudIOException {
		logMessage("mediaTranscode path" + path  + "screenResolution " +  screenResolution + "connectionType " + connectionType + "container " + container);

		if(path == null || path.length() < 1)
			throw new SCloudInvalidParameterException();
		
		StreamingInfo ret = new StreamingInfo();

		try {
		 	getAuthToken();
		} catch (SCloudException e1) {}
				
		return ret;
	}
	
	/**
	 * Validates the path and reads the token, but returns an empty StreamingInfo in every path
	 * that does not throw.
	 */
	@Override
	public StreamingInfo getStreamingInfoForMusic(String filePath)
			throws SCloudException {
		if(filePath == null || filePath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		StreamingInfo streamData = new StreamingInfo();
		String authToken = null;
		logMessage("getStreamingInfoForMusic");
		try {
			authToken = getAuthToken();
		} catch (SCloudException e1) {}
		return streamData;
	}

	
	/**
	 * Fetches changes since a numeric version cursor and returns the new version as the next
	 * cursor. The token is not checked here.
	 */
	@Override
	public SCloudNodeList<SCloudNode> getDeltaList(String cursor)
			throws SCloudException {
		
		SCloudNodeList<SCloudNode> nodeList = new SCloudNodeList<SCloudNode>();
		ArrayList<SCloudNode> nodes = new ArrayList<SCloudNode>();
		com.nornevik.samsung_sdk.entity.SCloudNodeList<com.nornevik.samsung_sdk.entity.SCloudNode> nornevikNodeList = null;

		logMessage("getDeltaList: cursor=" + cursor);
		try {
			// A null cursor means "from version 0". A cursor that is not a decimal int throws
			// NumberFormatException inside the try, which is logged and leaves the list empty.
			if (cursor == null)
				cursor = "0";
			nornevikNodeList = aliAPI.getDeltaList(Integer.parseInt(cursor));
		} catch (Exception e) {
			logMessage("getDeltaList : failed");
		}
		
		// A failed request is not reported as an empty delta: its nodes stay null.
		if(nornevikNodeList != null && nornevikNodeList.getCode() == 0){
			
			logMessage("getDeltaList" + nornevikNodeList);
			logMessage("getDeltaList:getCode" + nornevikNodeList.getCode());
			logMessage("getDeltaList:getStatus" + nornevikNodeList.getStatus());
			logMessage("getDeltaList:getTreeVer" + nornevikNodeList.getTreeVer());
			logMessage("getDeltaList:getShareId" + nornevikNodeList.getShareId());

			// hasMore is always false, so a caller gets all changes in this one response and
			// should store the returned cursor for the next call.
			nodeList.setCursor(String.valueOf(nornevikNodeList.getVer()));
			nodeList.setHasMore(false);
			nodeList.setReset(nornevikNodeList.isReset());
			
			SCloudNode updatedNode = null;

			for(int i=0; i<nornevikNodeList.size(); i++)
				{
					if(nornevikNodeList.get(i)!=null)
					{
						updatedNode = parseEntry(nornevikNodeList.get(i));
					}
					nodes.add(updatedNode);
				}
			
				nodeList.setNodes(nodes);
				
			}
			return nodeList;	
	}
	
	/**
	 * Returns -1 when the string does not parse.
	 */
	private long DateToLong(String dateInString) {
		long dateInLong = -1;
		
        DateFormat formatter = new SimpleDateFormat("yyyy-DD-MM'T'HH:MM:SS");

        try {

            Date date = formatter.parse(dateInString);
            dateInLong = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateInLong;
	}
	
	//Video
	public SCloudNodeList<SCloudNode> videoDelta(String cursor) throws SCloudAuthException, SCloudIOException {
		// The video and photo delta methods return null without contacting the SDK.
		logMessage("SCloudNodeList2");
		return null;
	}
	
	//Photo
	public SCloudNodeList<SCloudNode> photoDelta(String cursor)  throws SCloudAuthException, SCloudIOException
	{
		logMessage("SCloudNodeList");
		return null;
	}
	
	//Music
	public SCloudNodeList<SCloudNode> musicDelta(String cursor)  throws SCloudAuthException, SCloudIOException
	{
		// Returns an empty list with no cursor and no nodes.
		SCloudNodeList<SCloudNode> nodeList = new SCloudNodeList<SCloudNode>();
		return nodeList;
	}
	
	
	//Music Entry To SCloudFile
	private SCloudNode parseMusicEntry(SCloudNode e)
	{
		
		// Ignores its argument and returns a blank SCloudFile; the album variant below does the
		// same.
		SCloudNode ret = new SCloudFile();
		logMessage("parseMusicEntry");
		return ret;
	}
	
	//Album Entry To SCloudFile
	private SCloudNode parseAlbumEntry(SamsungDropboxAPI.AlbumEntry e)
	{
		SCloudNode ret = new SCloudFile();
		logMessage("parseAlbumEntry");
		return ret;
	}


	/**
	 * Overwriting by file name is refused outright, so only overwrite false reaches putNewFile.
	 * The source file must exist.
	 */
	@Override
	public SCloudFile putFile(File sourceFile, String fileName,
			String destinationFolderIdOrPath, boolean overwrite,
			ProgressListener progressListener) throws SCloudException {

		if(sourceFile == null || !sourceFile.exists() || fileName == null || fileName.length() < 1 || destinationFolderIdOrPath == null || destinationFolderIdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		logMessage("putFile");
		// Any call with overwrite true throws before authentication, whatever the other arguments
		// are.
		if(overwrite == true)
			throw new SCloudInvalidParameterException("Google Drive not support the overwriting the file with the filename, you should overwrite the file with file Id");
		
		return putNewFile(sourceFile, fileName, destinationFolderIdOrPath,
				progressListener);
	}

	
	/**
	 * Reads the token and returns null without uploading.
	 */
	private SCloudFile putNewFile(File sourceFile, String fileName,
			String destinationFolderIdOrPath, ProgressListener progressListener)
			throws SCloudException {
	    logMessage("putNewFile");
	   	try {
	   		getAuthToken();
	   	} catch (SCloudException e1) {}
		return null;
	}
	
	/**
	 * Uploads sourceFile into the destination folder under its local name. parentRev is only
	 * logged and overwrite is not used. Returns null when there is no token, when the SDK throws,
	 * or when the SDK reports a non-zero code.
	 */
	@Override
	public SCloudFile putFile(final File sourceFile,
			String destinationFolderIdOrPath, boolean overwrite,
			String parentRev, final ProgressListener progressListener)
			throws SCloudException {
		
		if(sourceFile == null || !sourceFile.exists() || destinationFolderIdOrPath == null || destinationFolderIdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		SCloudFile ret = null;
		logMessage("putFile2 : Start! revision = " + parentRev + " & file name is " + sourceFile.getName());
		
		String authToken = null;
		// The remote file name is always the local file's name; sourcePath is taken but not used.
		String sourceFileName   = sourceFile.getName();
		String sourcePath       = sourceFile.getPath();

		com.nornevik.samsung_sdk.entity.SCloudFile Kparse;
		
		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		if(authToken != null){
			try {
				logMessage("putFile_SourceFile = "+sourceFile);
				logMessage("putFile_SourceFileName = "+sourceFileName);
				logMessage("putFile_destinationFolderIdOrPath = "+destinationFolderIdOrPath);
				
				// The SDK listener adapts progress callbacks to the caller's ProgressListener;
				// start and end are only logged.
				Kparse = aliAPI.putFile(sourceFile,sourceFileName,destinationFolderIdOrPath,new com.nornevik.samsung_sdk.callback.ProgressListener() {

					@Override
	                public void start(String start) {
	                    logMessage("putFile : start " + start);
	                } 	
	                
		            @Override
		            public void progress(long now, long total) {
		            	logMessage("putFile : progress " + now +"total "+total);
		            	// Same percentage rule as in getFile: 300 of 1200 bytes gives 25.
		            	if(progressListener != null)
		            		progressListener.onUpdate(sourceFile.getName(),1,100L * now / total);
		               }
	               
	               @Override
	               public void end(String end) {
	                   logMessage("putFile : end " + end);

	               }
	           });
				
				// A failed upload (a code other than 0), like any SDK exception above, leaves ret null.
				ret = Kparse.getCode() == 0 ? parseEntry(Kparse) : null;
				
			} catch (Exception e) {
			}
        }
		return ret;
	}
	
	/**
	 * Stream uploads return null without reading the stream.
	 */
	@Override
	public SCloudFile putFile(FileInputStream sourceFileInputStream,
			String fileName, String destinationFolderIdOrPath, boolean overwrite,
			ProgressListener progressListener) throws SCloudException {
		logMessage("putFile3");
		return null;
	}
	
	
	/**
	 * Only logs; no zip file is written to localFile.
	 */
	@Override
	public void getFilesAsZip(File localFile, List<String> IdOrpath,boolean overwrite, ProgressListener progressListener)
			throws SCloudException {
		logMessage("getFilesAsZip");
	}

	/**
	 * Version listing and version restore return null without contacting the SDK.
	 */
	@Override
	public ArrayList<Version> getVersions(String IdOrPath) throws SCloudException {
		logMessage("getVersions");

		return null;
	}
	
	
	@Override
	public ArrayList<Version> makeCurrentVersion(String IdOrPath,
			long versionId) throws SCloudException {
		logMessage("makeCurrentVersion");
		return null;
	}
	


	/**
	 * Returns null when there is no token or when the SDK throws. The two nulls passed to the SDK
	 * request no optional settings beyond the path.
	 */
	@Override
	public String getDownloadURL(String filePath) throws SCloudException {
		if(filePath == null || filePath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		logMessage("getDownloadURL " + filePath);
		String accessURL = null;
		String authToken = null;
		
		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		if(authToken != null){ 
			aliAPI.setAuthToken(authToken);
			
			accessURL = null;
			
			try {
				accessURL = aliAPI.getDownloadURL(filePath, null, null);
				logMessage("getDownloadURL: " + accessURL);
				
			} catch (Exception e) {
			}
		}
		
		return accessURL;
	}


	/**
	 * Validates the path and reads the token but never creates a share, so it returns null.
	 */
	@Override
	public ShareInfo createShareURL(String IdOrPath, String password,long endTimestamp) throws SCloudException {
		
		if(IdOrPath == null || IdOrPath.length() < 1)
			throw new SCloudInvalidParameterException();
		
		String authToken = null;
		ShareInfo shareInfo = null;
		logMessage("createShareURL");

		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		return shareInfo;
		
	}

	/**
	 * Share lookup returns null and share removal returns false, both without contacting the SDK.
	 */
	@Override
	public ShareInfo getShareURLInfo(String IdOrPath) throws SCloudException {
		
		logMessage("getShareURLInfo");
		return null;
	}
	
	@Override
	public boolean removeShareURL(String IdOrPath) throws SCloudException {
		logMessage("removeShareURL");
		return false;
	}
	
	/**
	 * Logs the request and then always throws, so search is unavailable through this adapter.
	 */
	@Override
	public SearchResult search(String path, String query, int fileLimit,boolean includeDeleted) throws SCloudException {
		
		logMessage("search: " + path + " : " + query);
		throw new SCloudNotSupportedException();
	}	

	/**
	 * Only logs; authentication happens outside this class, and the result arrives through
	 * setAuthToken.
	 */
	@Override
	public void startAuth(Context context) throws SCloudException {

		logMessage("startAuth !!!");	
		Log.v("KEH", "Test AlibabaAPI startAuth()");

	}

	/**
	 * Reports the isAuthSuccess flag, which stays false.
	 */
	@Override
	public boolean isAuthSucceed() throws SCloudException {
		Log.v("KEH", "Test AlibabaAPI isAuthSucceed()");
		return isAuthSuccess;
	}
	
	/**
	 * A null token is rejected and the previous token stays in effect. A non-null token is stored
	 * and pushed into the shared SDK client, which methods that do not set the token themselves
	 * rely on.
	 */
	@Override
	public void setAuthToken(String token) {
		if(aliAPI != null && token != null)
		{
			this.accessToken = token;
			this.aliAPI.setAuthToken(accessToken);
		}
		else
		{
			logMessage("Token is null!");
		}

	}

	private void logMessage(String out) {
		Log.v(TAG, out);
		
	}

	
	/**
	 * Returns the stored token or null; it never throws, which is why callers' empty catch blocks
	 * never run.
	 */
	@Override
	public String getAuthToken() throws SCloudException {
		return this.accessToken == null ? null : this.accessToken;
	}

	/**
	 * For TAG "AlibabaAPI" this yields the tag without its trailing "API".
	 */
	@Override
	public String getMyCloudProvider() throws SCloudException {
		Log.v("KEH", "Test AlibabaAPI getMyCloudProvider() src = " + TAG.substring(0, 7));
		return TAG.substring(0, 7);
	}
	
	/**
	 * Calls Debug.isProductShip by reflection, since it is not part of the public API. A result of
	 * 1 means ship mode; a missing method or a failed call prints the stack trace and counts as
	 * not ship mode.
	 */
	private boolean isShipMode() {
		boolean ship = false;
		Method method;
		try {
			method = android.os.Debug.class.getMethod("isProductShip");
			int retValue = (Integer) method.invoke(null);
			if (retValue == 1) {
				ship = true;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ship;
	}

	/**
	 * Throws always, as completing authentication is not supported here.
	 */
	@Override
	public void finishAuth() throws SCloudException {
		Log.v("KEH", "Test AlibabaAPI finishAuth()");
		throw new SCloudNotSupportedException();
	}

	/**
	 * Only logs; the stored token stays in place.
	 */
	@Override
	public void logout() throws SCloudException {
		Log.v("KEH", "Test AlibabaAPI logout()");
	}

	public Context getMyContext()
	{
		return mContext;
	}

	//Backoff
	private void doBackOff(int numTry) {
		// A retry count below 0 or above MAX_RETRY returns at once without sleeping.
		if (numTry < 0 || numTry > MAX_RETRY)
			return;

		long sleep = (2 ^ ((numTry % MAX_RETRY) + 1)) * 1000;
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false for every exception.
	 */
	private boolean isRetryNeeded(Exception e) {
		return false;
	}
	
	private void handleBaiduExceptions(SCloudException e) throws SCloudAuthException,SCloudIOException 
	{
		
	}
	
	/**
	 * Converts a generic SDK node. An entry counts as a folder when the SDK marks it as EXIF type
	 * or folder; otherwise it becomes a file with MIME type, checksum, creation time and revision.
	 * Every node gets its full path as both id and absolute path, its last path segment as name,
	 * and the deleted flag.
	 */
	private SCloudNode parseEntry(com.nornevik.samsung_sdk.entity.SCloudNode e) {
		
		SCloudNode ret = null;
		if(e.isExifType() || e.isFolder())
		{
			ret = new SCloudFolder();
			ret.setNodeType(SCloudNode.TYPE_FOLDER);
		}
		else
		{
			ret = new SCloudFile();
			ret.setNodeType(SCloudNode.TYPE_FILE);
			logMessage("getmFullPath "+e.getmFullPath());
			logMessage("getType "+e.getType());
			logMessage("get isDeleted()"+e.isDeleted());
			// MIME type is guessed from the path's extension. Example: "image/jpeg" yields media
			// type "image". An unknown extension sets both fields to "etc".
			String mimeType = MediaFile.getMimeTypeForFile(e.getmFullPath());
			
			if(mimeType != null){
				((SCloudFile)ret).setMimeType(mimeType);
				((SCloudFile)ret).setMediaType(getMediaType(mimeType));
			}
			else
			{
				((SCloudFile)ret).setMimeType("etc");
				((SCloudFile)ret).setMediaType("etc");
			}
			
			((SCloudFile)ret).setMd5Checksum(e.getMd5());
			// SDK times are treated as seconds and scaled to milliseconds: 60 becomes 60000. The
			// product is computed as long, so large second counts do not overflow.
			ret.setCreatedTimestamp((e.getCreateTime())*1000L);
			
			if(e.getRev() != null)
            {
                logMessage("parseEntry:  revision = " + e.getRev() + " & file name is " + e.getmFullPath());
                ((SCloudFile) ret).setParentRev(e.getRev());
            } else {
                logMessage("parseEntry:  revision is null");
                ((SCloudFile) ret).setParentRev("0");
            }

		}		
        
        ret.setId(e.getmFullPath());
        
        ret.setSize(e.getmFileSize());        
        ret.setAbsolutePath(e.getmFullPath());
        
        // The thumbnail flag is set true for every node, whether or not the server has one.
        ret.setName(NodeName(e.getmFullPath()));
        ret.setThumbExists(true);
        ret.setUpdatedTimestamp((e.getModiTime())*1000L);
		ret.setDeleted(e.isDeleted());
        return ret;
	}
	/**
	 * Same conversion as the node overload but for SDK folder entities. It does not set the
	 * checksum or the deleted flag.
	 */
	private SCloudNode parseEntry(com.nornevik.samsung_sdk.entity.SCloudFolder e) {
		SCloudNode ret = null;

		if(e.isExifType() || e.isFolder())
		{
			ret = new SCloudFolder();
			ret.setNodeType(SCloudNode.TYPE_FOLDER);
		}
		else
		{
			ret = new SCloudFile();
			ret.setNodeType(SCloudNode.TYPE_FILE);

			String mimeType = MediaFile.getMimeTypeForFile(e.getmFullPath());
			if(mimeType != null){
				((SCloudFile)ret).setMimeType(mimeType);
				((SCloudFile)ret).setMediaType(getMediaType(mimeType));
			}
			else
			{
				((SCloudFile)ret).setMimeType("etc");
				((SCloudFile)ret).setMediaType("etc");
			}

			ret.setCreatedTimestamp((e.getCreateTime())*1000L);
			if(e.getRev() != null)
            {
                logMessage("parseEntry:  revision = " + e.getRev() + " & file name is " + e.getmFullPath());
                ((SCloudFile) ret).setParentRev(e.getRev());
            } else {
                logMessage("parseEntry:  revision is null");
                ((SCloudFile) ret).setParentRev("0");
            }			
		}
		 
        // Size is copied for folders too, whatever value the SDK reports.
        logMessage("parseEntry to SCloudFolder e.getmFullPath() = " + e.getmFullPath() + "size = " + e.getmFileSize());
        
        ret.setId(e.getmFullPath());
        ret.setSize(e.getmFileSize());        
        ret.setAbsolutePath(e.getmFullPath());
        
        ret.setName(NodeName(e.getmFullPath()));
        ret.setThumbExists(true);
        ret.setUpdatedTimestamp((e.getModiTime())*1000L);
        
		return ret;		
	}
	
	/**
	 * Converts an SDK file entity; a null input yields null. Unlike the other overloads it takes
	 * the name from the SDK, not from the path, and sets no timestamps.
	 */
	private SCloudFile parseEntry(com.nornevik.samsung_sdk.entity.SCloudFile e) {
		logMessage("parseEntry to SCloudFile");
		SCloudFile File = null;
		
		if(e==null) return null;
		else
			File = new SCloudFile();

     	logMessage("parseEntry to SCloudFile KEH e.getmFullPath() = " + e.getmFullPath()+ "e.getName = " + e.getName() + " size = " + e.getmFileSize()+"rev = "+e.getRev()+"SCloudNode.TYPE_FILE = "+SCloudNode.TYPE_FILE);
     	String mimeType = MediaFile.getMimeTypeForFile(e.getmFullPath());
		logMessage("parseEntry to SCloudFile mimeType = " + mimeType);
		if(mimeType != null){
			File.setMimeType(mimeType);
			File.setMediaType(getMediaType(mimeType));
		}
		else
		{
			File.setMimeType("etc");
			File.setMediaType("etc");
		}
		
		logMessage("parseEntry to SCloudFile pass mimetype");
		
		File.setNodeType(SCloudNode.TYPE_FILE);
     	
     	File.setId(e.getmFullPath());
     	File.setSize(e.getmFileSize());
     	// The revision is copied as is, so a missing revision stays null here rather than becoming
     	// "0".
     	File.setParentRev(e.getRev());
     	File.setName(e.getName());
        File.setAbsolutePath(e.getmFullPath());
        
     	return File;
	
	}

	
	/**
	 * Returns null for a null list and otherwise an empty SCloudFolder; list entries are not read.
	 */
	private SCloudFolder parseListToFolder(List e)
	{
		logMessage("parseListToFolder");
		if (e == null) return null;
		int tot = e.size();
		SCloudFolder Folder = null;
		
		Folder = new SCloudFolder();

		return Folder;
	}

	
	/**
	 * 47 is the character code of '/'. "/a/b.txt" gives "b.txt"; a path with no '/' gives index -1
	 * and so the whole path.
	 */
	private String NodeName(String path) {
        int ind = path.lastIndexOf(47);
        return path.substring(ind + 1,path.length());
    
	}

	/**
	 * Returns null whether or not the list is null.
	 */
	private SCloudFile parseListToFile(List e)
	{
		logMessage("parseListToFile");
		if (e == null) return null;
		
		int tot = e.size();
		
		SCloudFile File = null;
		
		return File;	
	}

	/**
	 * Returns the part before the first '/': "audio/mpeg" gives "audio". A string without '/'
	 * would make substring throw, so callers pass only MIME types found by MediaFile.
	 */
	private String getMediaType(String key){
		
		String retKey = key.substring(0, key.indexOf("/"));
	
		return retKey;
	}

	/**
	 * Push hooks are not backed by the SDK: hook lookup and trigger creation return null, and
	 * trigger removal returns false.
	 */
	public List<SamsungDropboxAPI.Hook> getHooks(String type) throws SCloudAuthException, SCloudIOException {
		return null;
	}

	public String addPushTrigger(SamsungDropboxAPI.Hook hook_type, String deltaCursor, String registrationId) throws SCloudAuthException,
			SCloudIOException {
		return null;
	}

	public boolean removePushTrigger(SamsungDropboxAPI.Hook hook_type, String triggerId) throws SCloudAuthException, SCloudIOException {
		return false;
	}
	
	private SCloudFolder parseAlbumMetadata(SamsungDropboxAPI.AlbumMetadata e)
	{
		logMessage("parseAlbumMetadata");		
		return null;
	}

	
	private SCloudFolder parseAlbum(SamsungDropboxAPI.Album e)
	{
		logMessage("parseAlbum");		
		return null;
	}
	
	/**
	 * Direct login is not supported; tokens come in through setAuthToken.
	 */
	@Override
	public User login(String ID, String password)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	/**
	 * The recycle bin and restore operations throw unconditionally.
	 */
	@Override
	public SCloudFolder getRecycleBin(String IdOrPath) throws SCloudException {
		throw new SCloudNotSupportedException();
	}
		

	@Override
	public void restoreFromRecycleBin(String recycledBinIdOrPath,
			String IdOrPath) throws SCloudException {
		throw new SCloudNotSupportedException();
	}


	/**
	 * overwrite is ignored and only fromPath is checked, so toPath goes to the SDK as given.
	 * Without a token, or when the SDK returns null, the result is null.
	 */
	@Override
	public SCloudNode copy(String fromPath, String toPath, boolean overwrite)
			throws SCloudException {
		
		if(fromPath == null || fromPath.length() < 1 || fromPath == null || fromPath.length() < 1)
			 throw new SCloudInvalidParameterException();
		
		
		String authToken = null;
		ArrayList<SCloudNode> nodes = new ArrayList<SCloudNode>();
		SCloudNodeList<SCloudNode> ret = new SCloudNodeList<SCloudNode>();
		SCloudNode node = null;

		logMessage("copy");
		
		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		 
		if(authToken != null)
		{
			// Copy and move use the token already set on the shared client, not a fresh
			// setAuthToken.
			com.nornevik.samsung_sdk.entity.SCloudNode Parse = aliAPI.copy(fromPath, toPath);

			if(Parse!=null)
        	{
        		       node = parseEntry(Parse);           
        	}               	
		} 	

		return node;
	}


	/**
	 * Same contract as copy: toPath is not validated, overwrite is ignored, and null means no
	 * token or no SDK result.
	 */
	@Override
	public SCloudNode move(String fromPath, String toPath, boolean overwrite)
			throws SCloudException {
		
			
		if(fromPath == null || fromPath.length() < 1 || fromPath == null || fromPath.length() < 1)
			 throw new SCloudInvalidParameterException();
		
		
		String authToken = null;
		SCloudNode node = null;

		logMessage("move");
		
		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		if(authToken != null)
		{
			com.nornevik.samsung_sdk.entity.SCloudNode Parse = aliAPI.move(fromPath, toPath);

			if(Parse!=null)
        	{
        		       node = parseEntry(Parse);           
        	}
		}	

		return node;
	}

	/**
	 * Collaboration and description features all throw SCloudNotSupportedException.
	 */
	@Override
	public void inviteCollaborators(String IdOrPath,
			ArrayList<Collaborator> collaborators) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public ArrayList<Collaboration> getCollaborations() throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void removeCollaboration(long collaborationId)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Collaboration getCollaboration(String IdOrPath)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void unsetDescription(String IdOrPath) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void setDescription(String IdOrPath, String message)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}


	/**
	 * Refuses any existing local file, then creates an empty localFile; no cover art is fetched
	 * from the server.
	 */
	@Override
	public void getMusicCoverArt(String serverFileIdOrPath, final File localFile)
			throws SCloudException {
		
		if(localFile == null || serverFileIdOrPath == null || serverFileIdOrPath.length() < 1)
			 throw new SCloudInvalidParameterException();
		
		// refuse to overwrite an existing local file
		if(localFile.exists()) 
			throw new SCloudInvalidParameterException();
		
		logMessage("getMusicCoverArt");

		String authToken = null;
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		
		try {
		 	authToken = getAuthToken();
		} catch (SCloudException e1) {}
		
		try {
			// Opening the stream is what creates the empty file, and a failure to create it
			// surfaces as SCloudIOException.
			new FileOutputStream(localFile,false);
		} catch (Exception e) {
			throw new SCloudIOException(e.toString());
		}
		
		logMessage("getMusicCoverArt server path : " + serverFileIdOrPath);
				
	}

	/**
	 * Comment operations are not supported and always throw.
	 */
	@Override
	public ArrayList<Comment> getComments(String IdOrPath) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void removeComment(String IdOrPath, long commentID)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Comment addComment(String IdOrPath, String message)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Comment editComment(String IdOrPath, long commentID, String message)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public ArrayList<Update> getUpdate(long beginTimeStamp, long endTimeStamp)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	/**
	 * Device profile operations, in every overload, always throw.
	 */
	@Override
	public void setDeviceProfile(Device deviceProfile) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void setDeviceProfile(String key, String value)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}
	
	@Override
	public void deleteDeviceProfile() throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Device getDeviceProfile() throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public String getDeviceProfile(String key)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}
	
	

	/**
	 * Repository management is not supported; each repository method throws.
	 */
	@Override
	public Repository createRepository(String repositoryName, long spaceAmount)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Repository createRepository(Repository repo)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public RepositoryInfo getRepositoryInfo() throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Repository getRepository(String repositoryName) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public Repository updateRepository(String repositoryName, long spaceAmount)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}
	@Override
	public Repository updateRepository(Repository repo)
			throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void setActiveRepository(String repositoryName) throws SCloudException {
		throw new SCloudNotSupportedException();
	}

	@Override
	public void deleteRepository(String repositoryName) throws SCloudException {
		throw new SCloudNotSupportedException();
	}
}
