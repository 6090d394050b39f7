/*
 * Uploads a local file to a chunked file store and then registers it under a destination path in a
 * second service, using two tokens held by the superclass. upload drives the flow: it resolves the
 * django token, opens a transaction with uploadStep1, sends each 4 MiB chunk through
 * uploadStep2Rapid or uploadStep2, closes with uploadStep3, and commits the path with
 * uploadCommit, which uses either batchAddFile or the single addfile request. The request methods
 * report failure through the code and message of the returned SCloud or SCloudFile rather than by
 * throwing: local checks use negative codes, caught exceptions become -1, and otherwise the code
 * comes from the server. The fileId returned by step 1 ties the later steps together, so they must
 * run in that order.
 */
package com.nornevik.samsung_sdk.protocal;

import com.nornevik.samsung_sdk.callback.ProgressListener;
import com.nornevik.samsung_sdk.config.DjangoConfig;
import com.nornevik.samsung_sdk.entity.DjangoToken;
import com.nornevik.samsung_sdk.entity.SCloud;
import com.nornevik.samsung_sdk.entity.SCloudFile;
import com.nornevik.samsung_sdk.log.Logger;
import com.nornevik.samsung_sdk.util.ChunkFileBody;
import com.nornevik.samsung_sdk.util.CommonUtil;
import com.nornevik.samsung_sdk.util.FilenameUtils;
import com.nornevik.samsung_sdk.util.LiteStringUtils;
import com.nornevik.samsung_sdk.util.MD5Utils;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses mNornevikAccessToken and mDjangoAccessToken from AliNornevikProtocal: the first authorizes
 * the path requests (batchAddFile, addfile), the second the chunk-store requests, and upload fills
 * the second on demand, so an instance reused after upload skips the token lookup.
 */
public class AliNornevikUpload extends AliNornevikProtocal{
	/**
	 * Log tag; every status, response body and stack trace below is logged at error level under
	 * it.
	 */
	private static final String TAG = AliNornevikUpload.class.getSimpleName();
	public AliNornevikUpload(){
		
	}
	
	/**
	 * add files
	 * @param files  a json array of objects with the fields
	 * "path", "rev" (gcid), "size", "djangoId" and "oldRev"
	 */
	public SCloud batchAddFile(String files){
		// Sends the JSON array as one form POST, and a null token returns -101 without any
		// request. If the host name cannot be resolved, the same request is repeated once against
		// a fixed address with the Host header set to the original name, so the server still sees
		// the expected host.
		String url = "https://api.cloudstore.example/1/batchAddFile";
		
		SCloud sr = new SCloud();
		if (mNornevikAccessToken == null) {
			sr.setCode(-101);
			sr.setErrorMsg("token is null");
		}else {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// The array text goes through CommonUtil.encode before it is formatted into the
				// body, and the token travels as the bearer_token form field rather than as a
				// header.
				params.put("files", CommonUtil.encode(files));
				params.put("bearer_token", mNornevikAccessToken);
				
				HttpResponse sHttpResponse;
				try{
					HttpPost httpRequest = CommonUtil.createPost(url, CommonUtil.fomatterMap(params), null);
		
					HttpClient sHttpClient = CommonUtil.createHttpClient();
					sHttpResponse = sHttpClient.execute(httpRequest);
				}catch(UnknownHostException he){
					// fall back to the server address when the host name cannot be resolved
					url = "https://203.0.113.17/1/batchAddFile";
					HttpPost httpRequest = CommonUtil.createPost(url, CommonUtil.fomatterMap(params), null);
					
					httpRequest.setHeader("Host", "api.cloudstore.example");
					
					HttpClient sHttpClient = CommonUtil.createHttpClient();
					sHttpResponse = sHttpClient.execute(httpRequest);
				}
				int statusCode = sHttpResponse.getStatusLine().getStatusCode();
				Logger.e(TAG, "status == "+statusCode);
				
				String result = EntityUtils.toString(sHttpResponse.getEntity());
				Logger.e(TAG, "result == "+result);
				// Only a 200 response is parsed; for any other status the status line becomes the
				// message. The JSON code becomes the result code, so 0 means success, and for a
				// nonzero code other than 401 the message is the HTTP status line, for example
				// "HTTP/1.1 200 OK", since the body's own text is read only for 401.
				if (statusCode == 200) {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					
					sr.setCode(code);
					
					// For 401 the server's msg text is used only when present, so the message can
					// stay unset.
					if (code == 401) {
						if (!obj.isNull("msg")) {
							sr.setErrorMsg(obj.getString("msg"));
						}
					}else if (code != 0) {
						sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sr.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}catch(Exception e){
				// Any exception, including a body that is not JSON or has no code field, is logged
				// and reported as -1 with the exception's message.
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sr.setCode(-1);
				sr.setErrorMsg(e.getMessage());
			}
		}
		
		return sr;
	}
	
	/*
	 * json = {
					path=String,
					rev=String,
					oldRev=String,
					size=long,
					djangoId=String,
				},
	 */
	private JSONObject getBatchAddFileJson(String path,String gcid,String oldrev,String djangoId,long size){
		// Builds one entry of the files array; gcid is stored under the key rev and oldrev under
		// oldRev. Any exception yields null, which getOneJsonArray skips.
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("path", path);
			object.put("rev", gcid);
			object.put("oldRev", oldrev);
			object.put("size", size);
			object.put("djangoId", djangoId);
		}catch(Exception e){
			object = null;
		}
		return object;
	}
	
	/*
	 * [ json, json, ... ]
	 */
	private String getBatchAddFileJsonArray(ArrayList<JSONObject> array){
		// Serializes the entries in list order; one entry gives a one-element array. If anything
		// throws, null is returned instead of a partial string.
		JSONArray result;
		String s = null;
		try{
			result = new JSONArray();
			for(JSONObject obj:array){
				result.put(obj);
			}
			s = result.toString();
		}catch(Exception e){
			
		}
		return s;
	}
	
	/**
	 * Wraps a single file in the array form that batchAddFile expects; if the entry could not be
	 * built, the result is the empty array "[]".
	 */
	private String getOneJsonArray(String path,String gcid,String django_id,long size,String oldrev){
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		JSONObject json = getBatchAddFileJson(path, gcid, oldrev, django_id, size);
		if (json !=null) {
			array.add(json);
		}
		
		String files = getBatchAddFileJsonArray(array);
		return files;
	}
	
	//last step
	public SCloud uploadCommit(String path,String gcid,String django_id,long size,String parentRev){
		// A non-null parentRev, even an empty one, takes the batch request with that value as
		// oldRev; only null takes the single addfile request.
		if (parentRev != null) {//update
			String files = getOneJsonArray(path, gcid, django_id, size, parentRev);
			
			SCloud batch = batchAddFile(files);
			// the path is taken: retry under numbered names
			if (batch.getCode() == 10602) {
				// The renamed tries pass an empty oldRev. version is raised before each try, so
				// the names come from CommonUtil.newName with 2, 3 and so on; the try made with 11
				// is the last, giving at most ten renamed tries. The loop also stops on success or
				// on any code other than 10602, and the last try's result replaces the first one.
				int version = 1;
				SCloud tempBatch;
				while(true){
					version++;
					String tempfiles = getOneJsonArray(CommonUtil.newName(path,version), gcid, django_id, size, "");
					tempBatch = batchAddFile(tempfiles);
					if (version > 10) {
						break;
					}
					
					if (tempBatch.getCode() == 0) {
						break;
					}
					
					if (tempBatch.getCode() != 10602) {
						break;
					}
				}
				
				batch = tempBatch;
			}
			
			return batch;
		}else {//new add
			// Registers a new file with one GET whose query carries the token, the encoded path,
			// gcid, django_id and size as a decimal string. An unresolved host repeats the GET
			// once against a fixed address.
			String url = "https://api.cloudstore.example/1/addfile";
			SCloud sc = new SCloud();
			if (mNornevikAccessToken == null) {
				sc.setCode(-101);
				sc.setErrorMsg("token is null");
			}else {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("bearer_token", mNornevikAccessToken);
					params.put("path", CommonUtil.encode(path));
					params.put("gcid", gcid);
					params.put("django_id", django_id);
					params.put("size", size+"");
					
					HttpResponse sHttpResponse;
					try{
						HttpGet httpRequest = CommonUtil.createGet(url, params, null);
						
						HttpClient sHttpClient = CommonUtil.createHttpClient();
						sHttpResponse = sHttpClient.execute(httpRequest);
					}catch(UnknownHostException ue){
						url = "https://203.0.113.17/1/addfile";
						HttpGet httpRequest = CommonUtil.createGet(url, params, null);
						
						HttpClient sHttpClient = CommonUtil.createHttpClient();
						sHttpResponse = sHttpClient.execute(httpRequest);
					}
					
					int statusCode = sHttpResponse.getStatusLine().getStatusCode();
					Logger.e(TAG, "status == "+statusCode);

					String result = EntityUtils.toString(sHttpResponse.getEntity());

					Logger.e(TAG, "result == "+result);

					// The HTTP status is stored first and is replaced by the JSON code only on
					// 200, so a 500 response returns code 500 with the status line as message.
					// Here a 401 reads msg unconditionally, so a 401 body without msg ends in the
					// exception path as -1.
					sc.setCode(statusCode);
					if (statusCode == 200) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");

						sc.setCode(code);

						if (code == 401) {
							sc.setErrorMsg(obj.getString("msg"));
						}else if (code != 0) {
							sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
						}
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}catch(Exception e){
					Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
					sc.setCode(-1);
					sc.setErrorMsg(e.getMessage());
				}
			}
			
			return sc;
		}
	}
	
	/**
	 * Asks the chunk store whether a file with this md5 and gcid already exists, without sending
	 * content. On JSON code 0 the returned data fills the result; name and ext.nornevik are
	 * optional, while a missing ext or any other required field throws and gives -1.
	 */
	public SCloudFile upload_10_rapid(String md5,String gcid){
		String url = "https://up.filestore.example/rest/1.1/file/head";
		
		SCloudFile sc = new SCloudFile();
		if (mDjangoAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
		}else {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("token", mDjangoAccessToken);
				params.put("md5", md5);
				params.put("gcid", gcid);
				
				HttpGet httpRequest = CommonUtil.createGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				HttpResponse sHttpResponse = sHttpClient.execute(httpRequest);
				int statusCode = sHttpResponse.getStatusLine().getStatusCode();
				Logger.e(TAG, "status == "+statusCode);
				
				String result = EntityUtils.toString(sHttpResponse.getEntity());
				
				Logger.e(TAG, "result == "+result);
				sc.setCode(statusCode);
				if (statusCode == 200) {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					
					sc.setCode(code);
					
					if (code == 0) {
						JSONObject data = obj.getJSONObject("data");
						
						sc.setCreateTime(data.getLong("createTime"));
						sc.setFieldId(data.getString("id"));
						sc.setMd5(data.getString("md5"));
						sc.setmFileSize(data.getLong("size"));
						sc.setDjangoStatus(data.getInt("status"));
						sc.setType(data.getString("type"));
						
						if (!data.isNull("name")) {
							sc.setName(data.getString("name"));
						}
						
						JSONObject ext = data.getJSONObject("ext");
						if (!ext.isNull("nornevik")) {
							JSONObject nornevik = ext.getJSONObject("nornevik");
							
							sc.setGcid(nornevik.getString("gcid"));
						}
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}catch(Exception e){
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sc.setCode(-1);
				sc.setErrorMsg(e.getMessage());
			}
		}
		
		return sc;
	}
	
	
	/**
	 * Uploads the whole file in one multipart POST: the token is a UTF-8 form field, and the file
	 * part is a ChunkFileBody built as sequence 1 with a chunk size equal to the file length and
	 * base 0. The md5 argument is only logged, never sent.
	 */
	public SCloudFile upload_10(File file,String md5,ProgressListener listener){
		String url = "https://up.filestore.example/rest/1.0/file";
		
		SCloudFile sc = new SCloudFile();
		if (mDjangoAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
		}else {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", mDjangoAccessToken));
				
				Logger.e(TAG, "entity == md5:"+md5);
				
				MultipartEntity entity = new MultipartEntity();
				for (final NameValuePair queryParam : params) {
					StringBody stringBody = new StringBody(queryParam.getValue(), Charset.forName("UTF-8"));
					FormBodyPart fbp = new FormBodyPart(queryParam.getName(), stringBody);
					entity.addPart(fbp);
				}
				
				FileBody fb = new ChunkFileBody(file, 1, file.length(), 0L, listener);
				FormBodyPart fbpa = new FormBodyPart("file",fb);
				entity.addPart(fbpa);
				
				Logger.e(TAG, url);
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.setEntity(entity);
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				HttpResponse sHttpResponse = sHttpClient.execute(httpRequest);
				int statusCode = sHttpResponse.getStatusLine().getStatusCode();
				Logger.e(TAG, "status == "+statusCode);
				
				String result = EntityUtils.toString(sHttpResponse.getEntity());
				Logger.e(TAG, "result == "+result);
				sc.setCode(statusCode);
				if (statusCode == 200) {
					JSONObject obj = new JSONObject(result);
					
					int code = obj.getInt("code");
					sc.setCode(code);
					
					if (code == 0) {
						JSONObject data = obj.getJSONObject("data");
						sc.setCreateTime(data.getLong("createTime"));
						sc.setFieldId(data.getString("id"));
						sc.setMd5(data.getString("md5"));
						sc.setmFileSize(data.getLong("size"));
						sc.setDjangoStatus(data.getInt("status"));
						sc.setType(data.getString("type"));
						// Unlike upload_10_rapid, name is read unconditionally here, so a response
						// without it ends as -1.
						sc.setName(data.getString("name"));
						
						JSONObject ext = data.getJSONObject("ext");
						if (!ext.isNull("nornevik")) {
							JSONObject nornevik = ext.getJSONObject("nornevik");
							
							sc.setGcid(nornevik.getString("gcid"));
						}
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}catch(Exception e){
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sc.setCode(-1);
				sc.setErrorMsg(e.getMessage());
			}
		}
		
		return sc;
	}
	
	
	public SCloudFile uploadStep1(File file,String md5){
		// Opens an upload transaction and returns the server's fileId, status and chunk count,
		// which uploadStep2 and uploadStep3 then rely on. A file of length 0, which File.length
		// also reports for a missing file, gives -103 without a request.
		String url = "https://up.filestore.example/rest/1.0/file/transaction";
		SCloudFile sc = new SCloudFile();
		if (mDjangoAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
		}else {
			try {
				long fileSize = file.length();
				if (fileSize > 0) {
					// The chunk count is the size divided by 4 MiB, rounded up: 10,000,000 bytes
					// gives 2 full chunks and a remainder of 1,611,392, so number is 3. upload
					// computes the same count for its chunk loop.
					long chunkNumber = fileSize / 4194304L;
					if (fileSize % 4194304L != 0) {
						chunkNumber += 1;
					}
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("token", mDjangoAccessToken);
					// md5 is optional; upload passes null, and the query then omits it.
					if (md5 != null) {
						params.put("md5", md5);
					}
					
					params.put("size", String.valueOf(fileSize));
					params.put("number", String.valueOf(chunkNumber));
					/*
					 * 文件后缀，例如txt或doc等，不包括"."
					 */
					String extension = LiteStringUtils.trimToEmpty(FilenameUtils.getExtension(file.getName()));
					params.put("ext", extension);
					
					HttpResponse sHttpResponse = null;
					// Up to three tries, each with a new client and a Connection: close header.
					// Only a SocketException triggers another try, after a two-second sleep; any
					// other exception goes to the outer catch as -1.
					for (int i = 0; i< 3; i++) {
						try{
							HttpGet httpRequest = CommonUtil.createDjangoGet(url, params, null);
							httpRequest.addHeader("Connection", "close");
							HttpClient sHttpClient = CommonUtil.createHttpClient();
							sHttpResponse = sHttpClient.execute(httpRequest);
						}catch(SocketException e){
							Logger.e(TAG, "exception = "+e.getMessage());
							Thread.sleep(2000);
							continue;
						}
						break;
					}
					
					int statusCode = sHttpResponse.getStatusLine().getStatusCode();
					Logger.e(TAG, "status == "+statusCode);
					
					String result = EntityUtils.toString(sHttpResponse.getEntity());
					Logger.e(TAG, "result == "+result);
					
					sc.setCode(statusCode);
					
					if (statusCode == 200) {
						JSONObject obj = new JSONObject(result);
						
						int code = obj.getInt("code");
						sc.setCode(code);
						
						if (code == 0) {
							JSONObject data = obj.getJSONObject("data");
							
							sc.setCreateTime(data.getLong("createTime"));
							sc.setFieldId(data.getString("id"));
							// md5 may be null in this response and is then left unset, while
							// chunkNumber and ext are required.
							if (!data.isNull("md5")) {
								sc.setMd5(data.getString("md5"));
							}
							
							sc.setmFileSize(data.getLong("size"));
							sc.setDjangoStatus(data.getInt("status"));
							sc.setChunkNumber(data.getInt("chunkNumber"));
							
							JSONObject ext = data.getJSONObject("ext");
							if (!ext.isNull("nornevik")) {
								JSONObject nornevik = ext.getJSONObject("nornevik");
								
								sc.setGcid(nornevik.getString("gcid"));
							}
						}else {
							sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
						}
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sc.setCode(-103);
					sc.setErrorMsg("file is null");
				}
			}catch(Exception e){
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sc.setCode(-1);
				sc.setErrorMsg(e.getMessage());
			}
		}
		
		return sc;
	}
	
	
	public SCloudFile uploadStep2Rapid(String fileId,String md5,String gcid,int sequence){
		// Asks whether chunk sequence of transaction fileId is already stored, by its md5 and
		// optional gcid. On JSON code 0 the result carries the server's md5; upload treats a
		// reported md5 as the chunk being present and does not send it.
		String url = "https://up.filestore.example/rest/1.1/file/chunk/head";
		
		SCloudFile sc = new SCloudFile();
		if (mDjangoAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
		}else {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("token", mDjangoAccessToken);
				params.put("md5", md5);
				params.put("fileId", fileId);
				params.put("sequence", String.valueOf(sequence));
				if (gcid != null) {
					params.put("gcid", gcid);
				}
				
				HttpGet httpRequest = CommonUtil.createDjangoGet(url, params, null);
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				HttpResponse sHttpResponse = sHttpClient.execute(httpRequest);
				int statusCode = sHttpResponse.getStatusLine().getStatusCode();
				Logger.e(TAG, "status == "+statusCode);
				
				String result = EntityUtils.toString(sHttpResponse.getEntity());
				Logger.e(TAG, "result == "+result);
				
				sc.setCode(statusCode);
				
				if (statusCode == 200) {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					
					sc.setCode(code);
					
					if (code == 0) {
						JSONObject data = obj.getJSONObject("data");
						sc.setMd5(data.getString("md5"));
						
						if (!data.isNull("gcid")) {
							sc.setGcid(data.getString("gcid"));
						}
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}catch(Exception e){
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sc.setCode(-1);
				sc.setErrorMsg(e.getMessage());
			}
		}
		
		return sc;
	}

	public SCloudFile uploadStep2(File file,String md5,String fileId,int sequence,long baseCount,ProgressListener listener){
		// Sends one chunk as a multipart POST with token, fileId and sequence as UTF-8 form
		// fields, and the file part built by ChunkFileBody from the sequence, the fixed 4 MiB
		// chunk size and baseCount. The md5 argument is not sent; upload compares the md5 returned
		// here with its own to accept the chunk.
		String url = "https://up.filestore.example/rest/1.1/file/chunk";
		
		SCloudFile sc = new SCloudFile();
		if (mDjangoAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
		}else {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", mDjangoAccessToken));
				params.add(new BasicNameValuePair("fileId", fileId));
				params.add(new BasicNameValuePair("sequence", String.valueOf(sequence)));
				
				MultipartEntity entity = new MultipartEntity();
				for (final NameValuePair queryParam : params) {
					StringBody stringBody = new StringBody(queryParam.getValue(), Charset.forName("UTF-8"));
					
					
					FormBodyPart fbp = new FormBodyPart(queryParam.getName(), stringBody);
					
					entity.addPart(fbp);
				}
				
				FileBody fb = new ChunkFileBody(file, sequence, 4194304L, baseCount, listener);
				FormBodyPart fbpa = new FormBodyPart("file",fb);
				entity.addPart(fbpa);
				
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.setEntity(entity);
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				HttpResponse sHttpResponse = sHttpClient.execute(httpRequest);
				int statusCode = sHttpResponse.getStatusLine().getStatusCode();
				Logger.e(TAG, "status == "+statusCode);
				
				String result = EntityUtils.toString(sHttpResponse.getEntity());
				Logger.e(TAG, "result == "+result);
				
				sc.setCode(statusCode);
				
				if (statusCode == 200) {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					
					sc.setCode(code);
					
					if (code == 0) {
						JSONObject data = obj.getJSONObject("data");
						if (!data.isNull("gcid")) {
							sc.setGcid(data.getString("gcid"));
						}
						// md5 is required in a code 0 response, while gcid may be absent.
						sc.setMd5(data.getString("md5"));
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}catch(Exception e){
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sc.setCode(-1);
				sc.setErrorMsg(e.getMessage());
			}
		}
		
		return sc;
	}

	public SCloudFile uploadStep3(String fileId){
		// Posts the fileId to the same transaction URL that uploadStep1 reaches with GET, and
		// returns the transaction's current state. upload calls it until the status is 20 and
		// commits only then.
		String url = "https://up.filestore.example/rest/1.0/file/transaction";
		
		SCloudFile sc = new SCloudFile();
		if (mDjangoAccessToken == null) {
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
		}else {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("token", mDjangoAccessToken);
				params.put("fileId", fileId);
				
				HttpPost httpRequest = CommonUtil.createPost(url, CommonUtil.fomatterMap(params), null);
				HttpClient sHttpClient = CommonUtil.createHttpClient();
				HttpResponse sHttpResponse = sHttpClient.execute(httpRequest);
				int statusCode = sHttpResponse.getStatusLine().getStatusCode();
				Logger.e(TAG, "status == "+statusCode);
				
				String result = EntityUtils.toString(sHttpResponse.getEntity());
				Logger.e(TAG, "result == "+result);
				
				sc.setCode(statusCode);
				
				if (statusCode == 200) {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					
					sc.setCode(code);
					
					if (code == 0) {
						JSONObject data = obj.getJSONObject("data");
						sc.setCreateTime(data.getLong("createTime"));
						sc.setFieldId(data.getString("id"));
						sc.setMd5(data.getString("md5"));
						sc.setmFileSize(data.getLong("size"));
						sc.setDjangoStatus(data.getInt("status"));
						sc.setChunkNumber(data.getInt("chunkNumber"));
						
						JSONObject ext = data.getJSONObject("ext");
						if (!ext.isNull("nornevik")) {
							JSONObject nornevik = ext.getJSONObject("nornevik");
							
							sc.setGcid(nornevik.getString("gcid"));
						}
					}else {
						sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
					}
				}else {
					sc.setErrorMsg(sHttpResponse.getStatusLine().toString());
				}
			}catch(Exception e){
				Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
				sc.setCode(-1);
				sc.setErrorMsg(e.getMessage());
			}
		}
		
		return sc;
	}
	
	public SCloudFile upload(File sourceFile,String fileName,String destinationPath,String parentRev,ProgressListener listener){
		// The checks run in a fixed order, and each ends the call with listener.end and a code: no
		// nornevik token -101, missing file -102, token request failure with that request's own
		// code, empty file -103. They come before listener.start, so a listener sees end without
		// start in these cases.
		SCloudFile sc = new SCloudFile();
		
		if (mNornevikAccessToken == null) {
			if (listener != null) {
				listener.end("token is null");
			}
			sc.setCode(-101);
			sc.setErrorMsg("token is null");
			return sc;
		}
		
		if (sourceFile != null) {
			if (!sourceFile.exists()) {
				sc.setCode(-102);
				sc.setErrorMsg("local path not exist");
				if (listener != null) {
					listener.end("local path not exist");
				}
				return sc;
			}
		}
		
		try {
			if (mDjangoAccessToken == null) {
				// The django token is taken from the shared config if it is valid. Otherwise it is
				// fetched with the nornevik token and stored back in the config for later uploads.
				if (DjangoConfig.getInstance().isValid()) {
					mDjangoAccessToken = DjangoConfig.getInstance().getDjangoAccessToken();
				}else {
					AliNornevikToken nornevikToken = new AliNornevikToken();
					nornevikToken.setAccessToken(mNornevikAccessToken);
					
					DjangoToken djangoToken = nornevikToken.getDjangoTokenByAccessToken();
					if (djangoToken.getCode() != 0) {
						if (listener != null) {
							listener.end(djangoToken.getErrorMsg());
						}
						
						sc.setCode(djangoToken.getCode());
						sc.setErrorMsg(djangoToken.getErrorMsg());
						
						return sc;
					}
					mDjangoAccessToken = djangoToken.getmDjangoToken();
					
					DjangoConfig.getInstance().setmDjangoToken(djangoToken);
				}
			}
			if (sourceFile != null && sourceFile.length() == 0) {
				sc.setCode(-103);
				sc.setErrorMsg("file is 0 byte");
				if (listener != null) {
					listener.end("file is 0 byte");
				}
				return sc;
			}
			
			if (listener != null) {
				listener.start("length == "+sourceFile.length());
			}
			
			// md5 is passed as null, so the transaction opens without a whole-file md5; only the
			// chunk md5s are checked later.
			sc = uploadStep1(sourceFile,null);
			
			if (sc.getCode() == 0) {
				// the content is already complete on the server, only commit it
				if (sc.getDjangoStatus() == 20) {
					// The commit uses the gcid, fileId and size reported by step 1, with
					// destinationPath and fileName joined by CommonUtil.combinePath. On success
					// the result is filled in as a non-folder entry whose rev is the gcid and
					// whose modification time is the creation time; on failure the commit's code
					// and message replace those of step 1.
					SCloud commitresult = uploadCommit(CommonUtil.combinePath(destinationPath, fileName), sc.getGcid(), sc.getFieldId(),sc.getmFileSize(), parentRev);
					if (commitresult.getCode() == 0) {
						sc.setRev(sc.getGcid());
						sc.setExifType(false);
						sc.setFolder(false);
						sc.setModiTime(sc.getCreateTime());
						sc.setmFullPath(CommonUtil.combinePath(destinationPath, fileName));
						sc.setName(fileName);
						sc.setDjangoId(sc.getFieldId());
						
						if (listener != null) {
							// The end messages differ by path: "killed" here, "success" after a
							// chunked upload, and "commit failed" when a commit fails.
							listener.end("killed");
						}
					}else {
						sc.setCode(commitresult.getCode());
						sc.setErrorMsg(commitresult.getErrorMsg());
						if (listener != null) {
							listener.end("commit failed");
						}
					}
					return sc;
				}
				
				// Same rounded-up count as in uploadStep1; the loop below stops early once error
				// is set, and later chunks are then never sent.
				long fileSize = sourceFile.length();
				long chunkNumber = fileSize / 4194304L;
				if (fileSize % 4194304L != 0) {
					chunkNumber += 1;
				}
				
				boolean error = false;
				int i=0;
				long startPos = 0;
				long endPos = 0;
				String fileId = sc.getFieldId();
				while(i < chunkNumber){
					int retry = 3;
					int sequence = i + 1;
					// baseCount here is the length of this chunk: 4 MiB for every chunk except
					// possibly the last. With 10,000,000 bytes the chunks span 0 to 4,194,304,
					// 4,194,304 to 8,388,608 and 8,388,608 to 10,000,000, the last one 1,611,392
					// bytes long.
					long size = fileSize - endPos;
					long baseCount = 4194304L;
					if (size > 4194304L) {
						baseCount = 4194304L;
					}else {
						baseCount = size;
					}
					startPos = endPos;
					endPos = startPos + baseCount;
					// The chunk md5 and gcid are computed locally for this byte range and sent to
					// the rapid check, and the md5 is also compared with the one uploadStep2
					// returns; the int cast holds because a chunk is at most 4 MiB.
					String md5 = MD5Utils.getFileChunkMD5String(sourceFile, sequence, (int)baseCount);
					String gcid = CommonUtil.getFile4MCID(sourceFile, startPos, endPos);
					// Each chunk gets up to three attempts. An attempt succeeds when the rapid
					// check returns code 0 with an md5, or when uploadStep2 returns code 0 with an
					// md5 equal to the local one; otherwise retry drops and the failing code is
					// kept in sc, with -1 from the request mapped to -108. The rapid check is
					// repeated on every attempt.
					while(retry > 0){
						// try the rapid chunk check first, upload the chunk if the server does not have it
						SCloudFile stepresult = uploadStep2Rapid(fileId, md5, gcid, sequence);
						if (stepresult.getCode() == 0) {
							if (stepresult.getMd5() == null) {
								// 4194304 * i equals startPos for this chunk and is passed on as
								// baseCount.
								stepresult = uploadStep2(sourceFile, md5, fileId, sequence, 4194304 * i, listener);
								if (stepresult.getCode() == 0) {
									if (stepresult.getMd5() != null) {
										if (stepresult.getMd5().equals(md5)) {
											error = false;
											break;
										}
									}
								}
								
								retry--;
								
								error = true;
								
								if (stepresult.getCode() == -1) {
									sc.setCode(-108);
								}else {
									sc.setCode(stepresult.getCode());
								}
								sc.setErrorMsg(stepresult.getErrorMsg());
							}else {
								error = false;
								break;
							}
						}else {
							stepresult = uploadStep2(sourceFile,md5,fileId,sequence,4194304 * i,listener);
							if (stepresult.getCode() == 0) {
								if (stepresult.getMd5() != null) {
									if (stepresult.getMd5().equals(md5)) {
										error = false;
										break;
									}
								}
							}
							
							retry--;
							
							error = true;
							
							if (stepresult.getCode() == -1) {
								sc.setCode(-108);
							}else {
								sc.setCode(stepresult.getCode());
							}
							sc.setErrorMsg(stepresult.getErrorMsg());
						}
					}
					// After three failed attempts error stays true, and the upload ends with
					// listener.end "upload failed" and the last failing code and message.
					if (error) {
						break;
					}
					i++;
				}
				
				
				if (error == false) {
					// Step 3 is tried up to three times in a row with no delay. The loop ends when
					// the status is 20 and the commit has run, or when step 3 itself throws (-1,
					// reported as -109); a nonzero server code or any other status only uses up a
					// try.
					i=0;
					while(true){
						// After three tries, a result still at code 0 means the status never
						// reached 20 and becomes -109; a server error code from the last try is
						// returned unchanged.
						if (i >= 3) {
							if (sc.getCode() == 0) {
								sc.setCode(-109);
								sc.setErrorMsg("transaction not finished");
							}
							if (listener != null) {
								listener.end("commit failed");
							}
							break;
						}
						// sc is replaced by the step 3 result, so the fields from step 1 are lost
						// from here on. The fileId comes from step 1.
						sc = uploadStep3(fileId);
						if (sc.getCode() == 0) {
							if (sc.getDjangoStatus() == 20) {
								// This commit uses the gcid, fileId and size from the step 3
								// response. A commit exception (-1) is reported as -110, and other
								// commit codes pass through unchanged.
								SCloud commitresult = uploadCommit(CommonUtil.combinePath(destinationPath, fileName), sc.getGcid(), sc.getFieldId(),sc.getmFileSize(), parentRev);
								if (commitresult.getCode() == 0) {
									sc.setRev(sc.getGcid());
									sc.setExifType(false);
									sc.setFolder(false);
									sc.setModiTime(sc.getCreateTime());
									sc.setmFullPath(CommonUtil.combinePath(destinationPath, fileName));
									sc.setName(fileName);
									sc.setDjangoId(sc.getFieldId());
									
									if (listener != null) {
										listener.end("success");
									}
								}else {
									if (commitresult.getCode() == -1) {
										sc.setCode(-110);
									}else {
										sc.setCode(commitresult.getCode());
									}
									sc.setErrorMsg(commitresult.getErrorMsg());
									if (listener != null) {
										listener.end("commit failed");
									}
								}
								break;
							}
						}
						
						
						if (sc.getCode() == -1) {
							sc.setCode(-109);
							if (listener != null) {
								listener.end("commit failed");
							}
							break;
						}
						i++;
					}
				}else {
					if (listener != null) {
						listener.end("upload failed");
					}
				}
				
				
			}else {
				// Only an exception in step 1 (-1) is remapped to -107. Server error codes are
				// returned as they are.
				if(sc.getCode() == -1){
					sc.setCode(-107);
					sc.setErrorMsg("transaction exception");
				}
				if (listener != null) {
					listener.end("transaction failed");
				}
			}
		}catch(Exception e){
			// Any exception thrown here outside the request methods is reported as -1 with its
			// message, which is also passed to listener.end.
			Logger.e(TAG, "error == "+CommonUtil.getStackTrace(e));
			sc.setCode(-1);
			sc.setErrorMsg(e.getMessage());
			if (listener != null) {
				listener.end(e.getMessage());
			}
		}
		
		return sc;
	}
	
	
}
