/*
 * Wraps a cloud storage REST API behind methods that list, create, copy, move, rename, delete,
 * inspect and search remote files and folders. Each request method first checks the access token
 * inherited from the base class, then builds a GET request with its parameters through CommonUtil.
 * It retries once against a fixed fallback host only when the primary host name cannot be
 * resolved. It then maps the HTTP status and the JSON body onto the result's code and message. The
 * paging loops call the single-page methods repeatedly, and getDeltaList either chains delta pages
 * or, from cursor zero, combines a full file listing with two delta calls.
 */
package com.nornevik.samsung_sdk.protocal;

import com.nornevik.samsung_sdk.entity.SCloudFile;
import com.nornevik.samsung_sdk.entity.SCloudFolder;
import com.nornevik.samsung_sdk.entity.SCloudFolderOrFile;
import com.nornevik.samsung_sdk.entity.SCloudNode;
import com.nornevik.samsung_sdk.entity.SCloudNodeList;
import com.nornevik.samsung_sdk.entity.SearchResult;
import com.nornevik.samsung_sdk.entity.Version;
import com.nornevik.samsung_sdk.exception.SCloudException;
import com.nornevik.samsung_sdk.log.Logger;
import com.nornevik.samsung_sdk.util.CommonUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state of its own beyond the token read from the base class. Each call builds its own
 * request and asks CommonUtil for a client, so the methods do not depend on call order.
 */
public class AliNornevikFile extends AliNornevikProtocal
{
	/**
	 * Log tag for every Logger.e call here. Routine status codes and response bodies are also
	 * logged at that level.
	 */
	private static final String TAG = AliNornevikFile.class.getSimpleName();

	/**
	 * Does nothing; the inherited token must be set before any request, otherwise the
	 * object-returning methods report code -101 and delete and getHistoryFileInfo throw.
	 */
	public AliNornevikFile()
	{

	}

	/**
	 * 获取文件列表
	 * @param path 文件夹名称
	 * @param hash 哈希值
	 * @return SCloudFolder SCloudFolder里面包含SCloudFile 子文件
	 */
	public SCloudFolder getFileList(String path,String hash)
	{
		// Primary endpoint; it is replaced only in the UnknownHostException branch below.
		String url = "https://api.cloud-storage.example/1/list";
		SCloudFolder sFolder = new SCloudFolder();

		// The token guard runs before any network work and returns at once with code -101 and a
		// fixed message.
		if(mNornevikAccessToken == null)
		{
			sFolder.setCode(-101);
			sFolder.setErrorMsg("token is null");
			return sFolder;
		}

		try
		{
			// These three are declared outside the inner try so that the primary attempt and the
			// fallback attempt fill the same variables, which the status handling below reads.
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			// The hash is optional: null leaves the parameter out entirely, while the path is
			// always sent encoded.
			if(hash!=null){
				params.put("hash", hash);
			}
			params.put("path", CommonUtil.encode(path));
			try{
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				// In this method the fallback URL also has the raw path appended after the
				// endpoint, in addition to the encoded path parameter.
				url = "https://203.0.113.17/1/list" + path;
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			// The code is set to the HTTP status before parsing, so a successful listing leaves
			// code 200 and not 0, unlike the endpoints below that read a JSON code.
			sFolder.setCode(status);
			if (status == 200)
			{
				Logger.e(TAG,"result == "+result);
				// parseList returns null when the body was accepted. Any returned string turns the
				// result into code -106 with that string as the message.
				String error = parseList(sFolder, result);
				if(error!=null){
					sFolder.setCode(-106);
					sFolder.setErrorMsg(error);
				}
			}else{
				// On a non-200 reply the code stays the HTTP status, for example 404, and the
				// message is the full status line.
				sFolder.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			// This also catches JSON and parsing failures thrown while reading the body, so the
			// caller always gets an object back.
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sFolder.setCode(-1);
			sFolder.setErrorMsg(e.getMessage());
		}
		return sFolder;
	}

	/**
	 * Fills the given folder from a listing body and returns null on acceptance, the server error
	 * code on "error", or an exception message on malformed input. A status other than "ok" or
	 * "error" also returns null, with only the status stored.
	 */
	private String parseList(SCloudFolder sCloudFolder, String result)
	{
		try
		{
			JSONObject kobject = new JSONObject(result);
			// The status is stored before it is checked. A missing key throws here and comes back
			// as the exception message.
			sCloudFolder.setStatus(kobject.getString("status"));
			if("ok".equals(sCloudFolder.getStatus())){
				sCloudFolder.setHash(kobject.getString("hash"));
				JSONArray kArray = kobject.getJSONArray("contents");
				// The list is created lazily inside the loop. An empty contents array therefore
				// leaves it null, and setList(null) is what the folder receives.
				ArrayList<SCloudFolderOrFile> list = null ;
				for (int i = 0; i < kArray.length(); i++)
				{
					if (list == null)
					{
						list = new ArrayList<SCloudFolderOrFile>();
					}
					SCloudFolderOrFile scloudFile = null;
					JSONObject kJsonObject = kArray.getJSONObject(i);
					// isFolder picks the subclass. Every entry must carry all four keys; one
					// missing key aborts the whole parse before setList, so no partial list is
					// kept.
					if(kJsonObject.getBoolean("isFolder")){
						scloudFile = new SCloudFolder();
					}else{
						scloudFile = new SCloudFile();
					}
					scloudFile.setmFullPath(kJsonObject.getString("fullPath"));
					scloudFile.setmFileSize(kJsonObject.getLong("fileSize"));
					scloudFile.setModificationDate(kJsonObject.getString("modificationDate"));
					scloudFile.setFolder(kJsonObject.getBoolean("isFolder"));
					list.add(scloudFile);
				}
				sCloudFolder.setList(list);
			}else if("error".equals(kobject.getString("status"))){
				String errCode = "error";
				// Falls back to the literal "error" when errorCode is absent or JSON null, so the
				// caller always gets a non-null string and maps it to -106.
				if(!kobject.isNull("errorCode")){
					errCode = kobject.getString("errorCode");
				}
				return errCode;
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			return e.getMessage();
		}
		return null;
	}

	/**
	 * 创建文件夹
	 * @param folderName 文件名称
	 * @param parentPath 文件路径
	 * @return SCloudFolder
	 */
	public SCloudFolder makeFolder(String folderName, String parentPath)
	{
		String url = "https://api.cloud-storage.example/1/create_folder";
		SCloudFolder sFolder = new SCloudFolder();
		if(mNornevikAccessToken == null)
		{
			sFolder.setCode(-101);
			sFolder.setErrorMsg("token is null");
			return sFolder;
		}
		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			// The full path is made by plain concatenation, so parentPath must end with a
			// separator: "/docs/" plus "new" gives "/docs/new", while "/docs" plus "new" gives
			// "/docsnew".
			String path = CommonUtil.encode(parentPath + folderName);
			params.put("path",path);
			try{
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/create_folder";
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			// As in getFileList, success leaves code 200; only the JSON status can turn it into
			// -106.
			sFolder.setCode(status);
			if (status == 200)
			{
				Logger.e(TAG,"result == "+result);
				// A body whose status is neither "ok" nor "error" keeps code 200 with only the
				// status stored and no folder fields filled.
				JSONObject kobject = new JSONObject(result);
				sFolder.setStatus(kobject.getString("status"));
				if("error".equals(kobject.getString("status"))){
					sFolder.setCode(-106);
					// errorCode is read without a null check here. If the key is absent, getString
					// throws, and the outer catch reports code -1 instead of -106.
					sFolder.setErrorMsg(kobject.getString("errorCode"));
				}else if("ok".equals(kobject.getString("status"))){
					// On success the folder's fields come from the arguments, not from the
					// response body.
					sFolder.setFolderName(folderName);
					sFolder.setmFullPath(parentPath + folderName);
					sFolder.setFolder(true);
				}
			}else{
				sFolder.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sFolder.setCode(-1);
			sFolder.setErrorMsg(e.getMessage());
		}
		return sFolder;
	}

	/**
	 * copy文件或者文件夹
	 * @param fromPath
	 * @param toPath
	 */
	public SCloudNode copy(String fromPath, String toPath)
	{
		String url = "https://api.cloud-storage.example/1/copy";
		// Uses the base node type; on success only the status and the full path, set to the
		// destination, are filled.
		SCloudNode sFolder = new SCloudNode();
		if(mNornevikAccessToken == null)
		{
			sFolder.setCode(-101);
			sFolder.setErrorMsg("token is null");
			return sFolder;
		}
		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			// Both the source and the destination are encoded separately and sent as two
			// parameters.
			params.put("path", CommonUtil.encode(fromPath));
			params.put("destination_path", CommonUtil.encode(toPath));
			try{
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/copy";
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			sFolder.setCode(status);
			if (status == 200)
			{
				Logger.e(TAG,"result == "+result);
				JSONObject kobject = new JSONObject(result);
				sFolder.setStatus(kobject.getString("status"));
				if("error".equals(kobject.getString("status"))){
					sFolder.setCode(-106);
					sFolder.setErrorMsg(kobject.getString("errorCode"));
				}else if("ok".equals(kobject.getString("status"))){
					// The returned path is the requested destination as passed in, before
					// encoding.
					sFolder.setmFullPath(toPath);
				}
			}else{
				sFolder.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sFolder.setCode(-1);
			sFolder.setErrorMsg(e.getMessage());
		}
		return sFolder;
	}

	/**
	 * move文件或者文件夹
	 * @param fromPath
	 * @param toPath
	 */
	public SCloudNode move(String fromPath, String toPath)
	{
		String url = "https://api.cloud-storage.example/1/move";
		// Same flow as copy against the move endpoint; rename relies on this method for its token
		// check and its network call.
		SCloudNode sFolder = new SCloudNode();
		if(mNornevikAccessToken == null)
		{
			sFolder.setCode(-101);
			sFolder.setErrorMsg("token is null");
			return sFolder;
		}
		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("path", CommonUtil.encode(fromPath));
			params.put("destination_path", CommonUtil.encode(toPath));
			try{
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/move";
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			sFolder.setCode(status);
			if (status == 200)
			{
				Logger.e(TAG,"result == "+result);
				JSONObject kobject = new JSONObject(result);
				sFolder.setStatus(kobject.getString("status"));
				if("error".equals(kobject.getString("status"))){
					sFolder.setCode(-106);
					sFolder.setErrorMsg(kobject.getString("errorCode"));
				}else if("ok".equals(kobject.getString("status"))){
					// As with copy, the node's path becomes the destination the caller asked for.
					sFolder.setmFullPath(toPath);
				}
			}else{
				sFolder.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sFolder.setCode(-1);
			sFolder.setErrorMsg(e.getMessage());
		}
		return sFolder;
	}

	/**
	 * rename
	 * @param path
	 * @param newName
	 */
	public SCloudNode rename(String path, String newName)
	{
		// Pre-created so the catch below has an object to mark with code -1 if building the path
		// throws.
		SCloudNode sFolder = new SCloudNode();
		try{
			String fromPath = path;
			String toPath = null;
			// The segment count decides the target. "/a.txt" splits into ["", "a.txt"] (length 2),
			// giving "/new"; "/docs/a.txt" splits into three parts, giving "/docs/new". A path
			// with no slash makes substring(0, -1) throw, which ends in code -1.
			String[] p = path.split("/");
			if(p.length!=2){
				toPath = path.substring(0, path.lastIndexOf("/"))+"/"+newName;
			}else{
				toPath = "/"+newName;
			}
			// The result object is replaced by move's result, so the code and message come from
			// the move request.
			sFolder = move(fromPath, toPath);
		}catch (Exception e) {
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sFolder.setCode(-1);
			sFolder.setErrorMsg(e.getMessage());
		}
		return sFolder;
	}

	/**
	 * 删除文件
	 * @param filePath 要删除的文件路径
	 * @return 删除成功返回true
	 */
	public boolean delete(String filePath)throws SCloudException
	{
		String url = "https://api.cloud-storage.example/1/delete";
		if(mNornevikAccessToken == null)
		{
			// Thrown before the try block, so this exception reaches the caller as built, without
			// the -106 or status codes used below.
			throw new SCloudException("token is null");
		}

		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("path", CommonUtil.encode(filePath));

			try{
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/delete";
				httpRequest = CommonUtil.createGet(url, params, mNornevikAccessToken);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			if (status == 200)
			{
				Logger.e(TAG,"result == "+result);
				JSONObject kobject = new JSONObject(result);
				if("ok".equals(kobject.getString("status"))){
					return true;
				}else if("error".equals(kobject.getString("status"))){
					SCloudException se;
					// Uses the server's errorCode as the message when present; otherwise it uses
					// the HTTP status line.
					if(!kobject.isNull("errorCode")){
						se=new SCloudException(kobject.getString("errorCode"));
					}else{
						se=new SCloudException(sHttpResponse.getStatusLine().toString());
					}
					se.setCode(-106);
					throw se;
				}else{
					// A status string that is neither "ok" nor "error" is also treated as a
					// failure.
					SCloudException se=new SCloudException(sHttpResponse.getStatusLine().toString());
					se.setCode(-106);
					throw se;
				}
			}else{
				SCloudException se=new SCloudException(sHttpResponse.getStatusLine().toString());
				// A non-200 reply carries the HTTP status as its code.
				se.setCode(status);
				throw se;
			}
		}
		catch (Exception e)
		{
			// Every failure inside the try, including the exceptions thrown above, leaves here as
			// a new SCloudException built from the message alone.
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			throw new SCloudException(e.getMessage());
		}
	}

	/**
	 * 获取文件或者文件夹信息
	 * @param path 文件路径
	 */
	public SCloudFolderOrFile getFolderOrFileInfo(String path,boolean isDir)
	{
		String url = "https://api.cloud-storage.example/1/nodeinfo";
		// The subtype is chosen from isDir before the token check, so even an error result has the
		// type the caller asked for.
		SCloudFolderOrFile sFolder;
		if(isDir){
			sFolder = new SCloudFolder();
		}else{
			sFolder = new SCloudFile();
		}
		if(mNornevikAccessToken == null)
		{
			sFolder.setCode(-101);
			sFolder.setErrorMsg("token is null");
			return sFolder;
		}
		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("path", CommonUtil.encode(path));
			// The directory flag is sent as "1" or "0".
			params.put("isdir", isDir?"1":"0");
			// The token goes into the query as bearer_token, and null is passed where the earlier
			// methods pass the token to createGet.
			params.put("bearer_token", mNornevikAccessToken);
			try{
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/nodeinfo";
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG,"result == "+result);
			// The HTTP status is stored first and then replaced by the JSON code on a 200 reply.
			// Success here is therefore code 0, not 200.
			sFolder.setCode(status);
			if (status == 200)
			{
				JSONObject kobject = new JSONObject(result);
				int code = kobject.getInt("code");
				sFolder.setCode(code);
				if(code==0){
					// Every listed key is required. A missing one throws partway through, leaving
					// some fields set and the code overwritten with -1 by the catch.
					JSONObject json = kobject.getJSONObject("data");
					sFolder.setmFullPath(json.getString("pathName"));
					sFolder.setmFileSize(json.getLong("size"));
					sFolder.setFolder(json.getBoolean("isDir"));
					sFolder.setRev(json.getString("rev"));
					sFolder.setExifType(json.getBoolean("isExifType"));
					sFolder.setCreateTime(json.getLong("createTime"));
					sFolder.setModiTime(json.getLong("modiTime"));
					sFolder.setDjangoId(json.getString("django_id"));
				}else if(code==401){
					sFolder.setErrorMsg(kobject.getString("msg"));
				}else{
					sFolder.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}else{
				sFolder.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sFolder.setCode(-1);
			sFolder.setErrorMsg(e.getMessage());
		}
		return sFolder;
	}

	/**
	 * 	获取该文件的版本
	 * @param path 文件路径
	 */
	public ArrayList<Version> getHistoryFileInfo(String path)throws SCloudException
	{
		String url = "https://api.cloud-storage.example/1/history";
		// Assigned only on the success path; every other path throws, so a normal return carries
		// the parsed list.
		ArrayList<Version> sList = null ;

		if(mNornevikAccessToken == null)
		{
			throw new SCloudException("token is null");
		}
		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("path", CommonUtil.encode(path));
			// As with nodeinfo, the token travels as a query parameter.
			params.put("bearer_token", mNornevikAccessToken);

			try{
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/history";
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG,"result == "+result);
			if (status == 200)
			{
				JSONObject kobject = new JSONObject(result);
				int code = kobject.getInt("code");
				if(code==0){
					JSONArray kArray = kobject.getJSONArray("data");
					if(kArray== null){
						SCloudException se=new SCloudException(sHttpResponse.getStatusLine().toString());
						se.setCode(-106);
						throw se;
					}
					// Every entry must carry all seven keys. Otherwise the parse throws and the
					// caller gets an SCloudException with the JSON error message.
					ArrayList<Version> list = new ArrayList<Version>();
					for (int i = 0; i < kArray.length(); i++)
					{
						Version scloudFile = new Version();
						JSONObject KJsonObject = kArray.getJSONObject(i);
						scloudFile.setTime(KJsonObject.getLong("time"));
						scloudFile.setSize(KJsonObject.getLong("size"));
						scloudFile.setRev(KJsonObject.getString("rev"));
						scloudFile.setVersion(KJsonObject.getInt("version"));
						scloudFile.setAction(KJsonObject.getString("action"));
						scloudFile.setTerminalType(KJsonObject.getString("terminalType"));
						scloudFile.setTerminalName(KJsonObject.getString("terminalName"));

						list.add(scloudFile);
					}
					sList = list;
				}else{
					SCloudException se=new SCloudException(sHttpResponse.getStatusLine().toString());
					// A non-zero server code becomes the exception code, with the status line as
					// its message.
					se.setCode(code);
					throw se;
				}
			}else{
				SCloudException se=new SCloudException(sHttpResponse.getStatusLine().toString());
				se.setCode(status);
				throw se;
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			// All failures above, including the ones built in this method, are rethrown as a fresh
			// exception carrying only the message.
			throw new SCloudException(e.getMessage());
		}
		return sList;
	}

	/**
	 *搜索文件
	 *@param path 文件路径
	 */
	public SearchResult search(String path,String query,int fileLimit,boolean includeDeleted)
	{
		String url = "https://api.cloud-storage.example/1/search";
		SearchResult sr = new SearchResult();

		if(mNornevikAccessToken == null)
		{
			sr.setCode(-101);
			sr.setErrorMsg("token is null");
			return sr;
		}

		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("path", CommonUtil.encode(path));
			// Both the folder path and the query text are encoded; the limit is sent as a decimal
			// string.
			params.put("query", CommonUtil.encode(query));
			params.put("limit", fileLimit+"");
			// Whether deleted entries are included is sent as "1" or "0".
			params.put("includeDel", includeDeleted?"1":"0");
			params.put("bearer_token", mNornevikAccessToken);
			try{
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/search";
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			Logger.e(TAG,"result == "+result);
			if (status == 200)
			{
				JSONObject kobject = new JSONObject(result);
				int code = kobject.getInt("code");
				// The result code is the JSON code, so a successful search reports 0.
				sr.setCode(code);
				if(code==0){
					JSONArray kArray = kobject.getJSONArray("data");
					if(kArray!= null){
						ArrayList<SCloudNode> list = new ArrayList<SCloudNode>();
						for (int i = 0; i < kArray.length(); i++)
						{
							SCloudNode sNode = new SCloudNode();
							JSONObject kJsonObject = kArray.getJSONObject(i);
							sNode.setmFullPath(kJsonObject.getString("pathName"));
							sNode.setmFileSize(kJsonObject.getLong("size"));
							sNode.setFolder(kJsonObject.getBoolean("isDir"));
							sNode.setRev(kJsonObject.getString("rev"));
							// The search reply's "time" key is stored as the node's creation time.
							sNode.setCreateTime(kJsonObject.getLong("time"));

							list.add(sNode);
						}
						sr.setScloudNodes(list);
					}
				}else if(code==401){
					// A 401 keeps the server's msg; other codes get the status line as their
					// message.
					sr.setErrorMsg(kobject.getString("msg"));
				}else{
					sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}else{
				sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sr.setCode(-1);
			sr.setErrorMsg(e.getMessage());
		}
		return sr;
	}

	/**
	 * Pages through the file list 1000 entries at a time until a page reports a non-zero code or
	 * no more data, then returns everything gathered. The returned code is that of the last page,
	 * so an error on a later page still leaves earlier entries in the result. The page call for
	 * files sets hasMore and a next token when a page comes back full.
	 */
	private SCloudNodeList<SCloudFile> getWholeFileList(){
		SCloudNodeList<SCloudFile> result = new SCloudNodeList<SCloudFile>();
		String nextToken = null;
		do{
			SCloudNodeList<SCloudFile> nodeList = getWholeFileList(1000, nextToken);
			result.setCode(nodeList.getCode());
			result.setErrorMsg(nodeList.getErrorMsg());
			result.addAll(nodeList);
			nextToken = nodeList.getNextToken();
			Logger.e(TAG,"nextToken == "+nextToken);
			if(nodeList.getCode()!=0||!nodeList.hasMore()){
				break;
			}
		}while(true);
		return result;
	}
	
	/**
	 * 	full list获取全量文件列表
	 */
	public SCloudNodeList<SCloudFile> getWholeFileList(int maxResults,String nextToken)
	{
		// Shares its endpoint with getWholeFolderList but also sends onlyDir=0, and its primary
		// attempt uses the non-logging request builder.
		String url = "https://api.cloud-storage.example/1/getWholeList";
		SCloudNodeList<SCloudFile> sr = new SCloudNodeList<SCloudFile>();

		if(mNornevikAccessToken == null)
		{
			sr.setCode(-101);
			sr.setErrorMsg("token is null");
			return sr;
		}

		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("limit", maxResults+"");
			params.put("onlyDir", "0");
			params.put("bearer_token", mNornevikAccessToken);
			if(nextToken!=null){
				// The paging token is decoded by CommonUtil.getFromString into the start offset.
				// The first page sends no start at all.
				params.put("start", CommonUtil.getFromString(nextToken));
			}
			try{
				httpRequest = CommonUtil.createGetNoLog(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/getWholeList";
				// The fallback uses the logging request builder, unlike the primary attempt above.
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			if (status == 200)
			{
				JSONObject kobject = new JSONObject(result);
				int code = kobject.getInt("code");
				sr.setCode(code);
				if(code==0){
					JSONArray kArray = kobject.getJSONArray("data");
					if(kArray!= null){
						// A page exactly as long as the limit means more may follow. The next
						// token is the previous offset plus this page's length: with a limit of
						// 1000, the first full page yields a token for 1000 and the next full page
						// one for 2000.
						if(kArray.length()==maxResults){
							sr.setHasMore(true);
							if(nextToken!=null){
								String sToken = CommonUtil.getFromString(nextToken);
								// The decoded token must parse as an int; otherwise the outer
								// catch turns the page into code -1.
								int iToken = Integer.parseInt(sToken);
								sr.setNextToken(CommonUtil.getStringFromInt(iToken+kArray.length()));
							}else{
								sr.setNextToken(CommonUtil.getStringFromInt(kArray.length()));
							}
						}else{
							// A short page ends paging. If exactly 1000 entries remain, one more
							// request returns an empty page, whose length 0 then stops the loop.
							sr.setHasMore(false);
						}
						for (int i = 0; i < kArray.length(); i++)
						{
							SCloudFile fNode = new SCloudFile();
							JSONObject kJsonObject = kArray.getJSONObject(i);
							fNode.setmFullPath(kJsonObject.getString("pathName"));
							fNode.setmFileSize(kJsonObject.getLong("size"));
							fNode.setFolder(kJsonObject.getBoolean("isDir"));
							fNode.setRev(kJsonObject.getString("rev"));
							fNode.setCreateTime(kJsonObject.getLong("createTime"));
							fNode.setModiTime(kJsonObject.getLong("modiTime"));
							// This endpoint names the key "jangoId", whereas nodeinfo uses
							// "django_id".
							fNode.setDjangoId(kJsonObject.getString("jangoId"));
							fNode.setExifType(kJsonObject.getBoolean("isExifType"));
							sr.add(fNode);
						}
					}
				}else if(code==401){
					// msg is optional on a 401, so the message may stay unset.
					if(!kobject.isNull("msg")){
						sr.setErrorMsg(kobject.getString("msg"));
					}
				}else{
					sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}else{
				sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sr.setCode(-1);
			sr.setErrorMsg(e.getMessage());
		}
		return sr;
	}

	/**
	 * Pages 1000 at a time like the private file loop. It stops on a non-zero page code or when a
	 * page reports no more data, returning the last page's code together with all nodes gathered
	 * so far.
	 */
	public SCloudNodeList<SCloudFolder> getWholeFolderList(){
		SCloudNodeList<SCloudFolder> result = new SCloudNodeList<SCloudFolder>();
		String nextToken = null;
		do{
			SCloudNodeList<SCloudFolder> nodeList = getWholeFolderList(1000, nextToken);
			result.setCode(nodeList.getCode());
			result.addAll(nodeList);
			nextToken = nodeList.getNextToken();
			Logger.e(TAG,"nextToken == "+nextToken);
			if(nodeList.getCode()!=0||!nodeList.hasMore()){
				break;
			}
		}while(true);
		return result;
	}

	/**
	 * fullfolder获取全量文件夹列表
	 */
	public SCloudNodeList<SCloudFolder> getWholeFolderList(int maxResults,String nextToken)
	{
		// Same endpoint and paging rules as the file variant, but it sends no onlyDir parameter
		// and builds entries as folders.
		String url = "https://api.cloud-storage.example/1/getWholeList";
		SCloudNodeList<SCloudFolder> sr = new SCloudNodeList<SCloudFolder>();

		if(mNornevikAccessToken == null)
		{
			sr.setCode(-101);
			sr.setErrorMsg("token is null");
			return sr;
		}

		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("limit", maxResults+"");
			params.put("bearer_token", mNornevikAccessToken);
			if(nextToken!=null){
				params.put("start", CommonUtil.getFromString(nextToken));
			}
			try{
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/getWholeList";
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			// Unlike the file variant, this logs the whole response body.
			Logger.e(TAG,"result == "+result);
			if (status == 200)
			{
				JSONObject kobject = new JSONObject(result);
				int code = kobject.getInt("code");
				sr.setCode(code);
				if(code==0){
					JSONArray kArray = kobject.getJSONArray("data");
					if(kArray!= null){
						// The token arithmetic matches the file variant: offset plus page length
						// whenever a page comes back full.
						if(kArray.length()==maxResults){
							sr.setHasMore(true);
							if(nextToken!=null){
								String sToken = CommonUtil.getFromString(nextToken);
								int iToken = Integer.parseInt(sToken);
								sr.setNextToken(CommonUtil.getStringFromInt(iToken+kArray.length()));
							}else{
								sr.setNextToken(CommonUtil.getStringFromInt(kArray.length()));
							}
						}else{
							sr.setHasMore(false);
						}
						for (int i = 0; i < kArray.length(); i++)
						{
							SCloudFolder fNode = new SCloudFolder();
							JSONObject kJsonObject = kArray.getJSONObject(i);
							fNode.setmFullPath(kJsonObject.getString("pathName"));
							fNode.setmFileSize(kJsonObject.getLong("size"));
							fNode.setFolder(kJsonObject.getBoolean("isDir"));
							fNode.setRev(kJsonObject.getString("rev"));
							fNode.setCreateTime(kJsonObject.getLong("createTime"));
							fNode.setModiTime(kJsonObject.getLong("modiTime"));
							fNode.setDjangoId(kJsonObject.getString("jangoId"));
							fNode.setExifType(kJsonObject.getBoolean("isExifType"));

							sr.add(fNode);
						}
					}
				}else if(code==401){
					if(!kobject.isNull("msg")){
						sr.setErrorMsg(kobject.getString("msg"));
					}
				}else{
					sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}else{
				sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sr.setCode(-1);
			sr.setErrorMsg(e.getMessage());
		}
		return sr;
	}
	
	/**
	 * 	单次拉取增量
	 */
	private SCloudNodeList<SCloudNode> getSingleDeltaList(int cursor)
	{
		// Fetches one window of changes starting at the given version and reports through ver,
		// treeVer and hasMore whether the caller must ask again.
		String url = "https://api.cloud-storage.example/1/delta";
		SCloudNodeList<SCloudNode> sr = new SCloudNodeList<SCloudNode>();

		if(mNornevikAccessToken == null)
		{
			sr.setCode(-101);
			sr.setErrorMsg("token is null");
			return sr;
		}

		try
		{
			HttpGet httpRequest = null;
			HttpClient sHttpClient = null ;
			HttpResponse sHttpResponse = null ;
			
			// A negative cursor is rejected with -111 before any request. Zero passes this check,
			// but getDeltaList never sends zero here.
			if(cursor<0){
				sr.setCode(-111);
				sr.setErrorMsg("cursor is invalid");
				return sr;
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ver", cursor+"");
			params.put("bearer_token", mNornevikAccessToken);
			// The window spans 500 versions: a cursor of 1200 sends ver=1200 and endVer=1700.
			params.put("endVer", (cursor+500)+"");
			try{
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}catch (UnknownHostException e) {
				url = "https://203.0.113.17/1/delta";
				httpRequest = CommonUtil.createGet(url, params, null);
				sHttpClient = CommonUtil.createHttpClient();
				sHttpResponse = sHttpClient.execute(httpRequest);
			}
			int status = sHttpResponse.getStatusLine().getStatusCode();
			Logger.e(TAG,"status == "+status);
			String result = EntityUtils.toString(sHttpResponse.getEntity());
			// Logs at most the first 15 characters of the body, since delta replies can be long.
			Logger.e(TAG,"result == "+result.substring(0, Math.min(15, result.length())));
			if (status == 200)
			{
				JSONObject kobject = new JSONObject(result);
				int code = kobject.getInt("code");
				sr.setCode(code);
				if(code==0){
					JSONObject jobject = kobject.getJSONObject("data");
					if(jobject!= null){
						sr.setShareId(jobject.getInt("shareId"));
						sr.setReset(jobject.getBoolean("reset"));
						int ver = jobject.getInt("ver");
						int treeVer = jobject.getInt("treeVer");
						// More is pending while the version the server reached is below the tree's
						// current version. For example, ver 1700 against treeVer 2000 sets
						// hasMore.
						if(ver<treeVer){
							sr.setHasMore(true);
						}else{
							sr.setHasMore(false);
						}
						sr.setVer(ver);
						sr.setTreeVer(treeVer);
						JSONArray kArray = jobject.getJSONArray("delta");
						if(kArray!= null){
							for (int i = 0; i < kArray.length(); i++)
							{
								SCloudNode fNode = new SCloudNode();
								JSONObject kJsonObject = kArray.getJSONObject(i);
								fNode.setmFullPath(kJsonObject.getString("path"));
								fNode.setmFileSize(kJsonObject.getLong("size"));
								fNode.setFolder(kJsonObject.getBoolean("isDir"));
								fNode.setRev(kJsonObject.getString("rev"));
								// Both timestamps are the local clock in seconds at parse time,
								// not values from the response.
								fNode.setModiTime(System.currentTimeMillis() / 1000);
								fNode.setCreateTime(System.currentTimeMillis() / 1000);
								fNode.setDjangoId(kJsonObject.getString("jangoId"));
								fNode.setAction(kJsonObject.getString("action"));
								
								// Only a "fileDel" action, compared without case, marks the node
								// deleted; "fileAdd" and any other action leave it not deleted.
								if("fileDel".equalsIgnoreCase(fNode.getAction())){
									fNode.setDeleted(true);
								}else if("fileAdd".equalsIgnoreCase(fNode.getAction())){
									fNode.setDeleted(false);
								}else{
									fNode.setDeleted(false);
								}
								fNode.setHasSubFolder(false);
								sr.add(fNode);
							}
						}
					}
				}else if(code==401){
					if(!kobject.isNull("msg")){
						sr.setErrorMsg(kobject.getString("msg"));
					}
				}else{
					sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}else{
				sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG,"error == "+CommonUtil.getStackTrace(e));
			sr.setCode(-1);
			sr.setErrorMsg(e.getMessage());
		}
		return sr;
	}
	
	/**
	 * 获取增量信息
	 * 返回的treeVer 是下一个请求的cursor
	 */
	public SCloudNodeList<SCloudNode> getDeltaList(int cursor){
		if(cursor!=0){
			SCloudNodeList<SCloudNode> result = new SCloudNodeList<SCloudNode>();
			int mCursor = cursor;
			SCloudNodeList<SCloudNode> nodeList = null;
			do{
				nodeList = getSingleDeltaList(mCursor);
				result.setCode(nodeList.getCode());
				result.addAll(nodeList);
				// The next window starts at the version the last reply reached. From cursor 100, a
				// reply with ver 600 and treeVer 900 continues at 600; a reply with ver 900 and
				// treeVer 900 stops.
				mCursor = nodeList.getVer();
				Logger.e(TAG,"mCursor == "+mCursor);
				// A negative cursor gets -111 on the first call and stops the loop at once.
				if(nodeList.getCode()!=0||!nodeList.hasMore()){
					break;
				}
			}while(true);
			
			// Both fields are set from the last page's treeVer, so in the trace above the caller
			// receives 900.
			result.setVer(nodeList.getTreeVer());
			result.setTreeVer(nodeList.getTreeVer());
			// The code and message come from the last page fetched, while the nodes from all
			// earlier pages stay in the result.
			result.setCode(nodeList.getCode());
			result.setErrorMsg(nodeList.getErrorMsg());
			result.setShareId(nodeList.getShareId());
			result.setReset(nodeList.isReset());
			
			return result;
		}else{
			//全量拉取fullList
			SCloudNodeList<SCloudNode> list  = new SCloudNodeList<SCloudNode>();
			SCloudNodeList<SCloudFile> wholeFiles = getWholeFileList();
			
			// Each listed file becomes a plain node marked as an addition. A null item still adds
			// an empty node, so the sizes of the two lists stay equal.
			for(int i=0;i<wholeFiles.size();i++){
				SCloudNode node = new SCloudNode();
				SCloudFile item = wholeFiles.get(i);
				if(item!=null){
					node.setmFullPath(item.getmFullPath());
					node.setmFileSize(item.getmFileSize());
					node.setFolder(item.isFolder());
					node.setRev(item.getRev());
					// Only the modification time is copied; the creation time the listing provides
					// is not.
					node.setModiTime(item.getModiTime());
					node.setDjangoId(item.getDjangoId());
					node.setAction("fileAdd");
					node.setDeleted(false);
				}
				list.add(node);
			}
			
			//拉取一次delta
			SCloudNodeList<SCloudNode> sSr1 = getSingleDeltaList(1);
			
			//全量拉取结束拉取delta，注意DeltaList的cursor是上一次delta的treever
			SCloudNodeList<SCloudNode> sSr = getSingleDeltaList(sSr1.getTreeVer());
			
			// The shareId and reset flag come from the second delta call, as do the code and
			// message unless the full file list failed. A failure in the full file list replaces
			// the code and message, and the nodes gathered so far are still returned.
			list.setVer(sSr.getTreeVer());
			list.setTreeVer(sSr.getTreeVer());
			list.setCode(sSr.getCode());
			list.setErrorMsg(sSr.getErrorMsg());
			list.setShareId(sSr.getShareId());
			list.setReset(sSr.isReset());
			if(wholeFiles.getCode()!=0){
				list.setCode(wholeFiles.getCode());
				list.setErrorMsg(wholeFiles.getErrorMsg());
			}
		
			return list;
		}
	}
	
}
