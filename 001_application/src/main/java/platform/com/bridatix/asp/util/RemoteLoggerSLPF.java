/*
 * Collects rotated log files from a log directory, packs them into a size-capped zip archive and
 * posts each pending archive to a server as a multipart form upload. A run goes through
 * uploadLogs, which moves files into a scheduled subfolder, drops archives a week or more old from
 * the zip subfolder, zips the scheduled files newest first and then sends every .zip in the zip
 * subfolder. The three folders are derived from the constructor's log path and are shared by all
 * steps. Each upload is preceded by a HEAD probe and carries an X-DID header, an HMAC-SHA256 hex
 * string of the registered device ID keyed by the last underscore-separated part of the archive
 * name.
 */
package platform.com.bridatix.asp.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import platform.com.sec.pcw.service.DeviceIDProviderSLPF;

import uicommon.com.bridatix.asp.util.HashUtils;
import uicommon.com.bridatix.asp.util.Log;

public class RemoteLoggerSLPF {
    private static final String TAG = "mfl_RemoteLogger";
    private static final String SLINK_PLATFORM = "slinkplatform";

    private final Context context;
    private final String serverURL;
    private final String logPath;
    private final String zipPath;
    private final String scheduledLogPath;
    private final String tempLogFileName;

    private final String CRLF = "\r\n";

    /**
     * Cap of 104,857,600 bytes (100 MiB) on the running total of file sizes, used both when moving
     * files and when adding them to an archive; the totals are ints, which hold this range.
     */
    private final int LOG_MAX_SIZE = 1024 * 1024 * 100;
    private final int COMPRESSION_LEVEL = 9;
    private final int BUFFER_SIZE = 1024;

    private final long DAY_MILLISECONS = 1000 * 60 * 60 * 24;
    /**
     * Seven days, 604,800,000 ms; anything in the zip folder at least this old is deleted before
     * uploading.
     */
    private final long OLD_LOG_TIME = DAY_MILLISECONS * 7;

    /**
     * logPath is joined to the subfolder names by plain concatenation, so it needs a trailing
     * separator: "logs/" gives "logs/zip/" and "logs/scheduled/", whereas "logs" would give
     * "logszip/". logFileName is the prefix that compression matches as logFileName followed by
     * '_'.
     */
    public RemoteLoggerSLPF(Context context, String serverURL, String logPath, String logFileName) {
        this.context = context;
        this.serverURL = serverURL;
        this.logPath = logPath;
        this.zipPath = logPath + "zip/";
        this.scheduledLogPath = logPath + "scheduled/";
        this.tempLogFileName = logFileName;
    }

    /**
     * The order matters: compression reads only the scheduled folder that moveLogFile fills, and
     * uploading after compression lets the archive made in this run be sent in the same run. Old
     * archives are removed first, so archives left unsent for a week or more are dropped rather
     * than retried.
     */
    public void uploadLogs() {
        Log.d(TAG, "Enter uploadLogs()");
        moveLogFile();
        deleteOldLog();
        compression();
        uploadLogFiles();
    }

    private void moveLogFile() {
        File file = null;
        int fileSizeSum = 0;

        File logDirectory = new File(logPath);

        if (logDirectory.exists()) {
            File scheduledDirectory = new File(scheduledLogPath);
            if (!scheduledDirectory.exists()) {
                if (!scheduledDirectory.mkdirs()) {
                    Log.e(TAG, "can not make scheduled directory : " + scheduledLogPath);
                    return;
                }
            }

            File[] existDirectory = logDirectory.listFiles();

            int fileCount = existDirectory.length;

            for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
                file = existDirectory[fileIndex];
                // Only files whose names contain an underscore are candidates. Each candidate's
                // size is added before the check and the total never shrinks, so once it reaches
                // the cap every later file stays put. For example, with 60 MB and 50 MB files in
                // list order, the first is moved (total 60 MB) and the second is left for a later
                // run (total 110 MB).
                if (file.isFile() && file.getName().indexOf("_") != -1) {
                    fileSizeSum += file.length();
                    if (fileSizeSum < LOG_MAX_SIZE) {
                        File temp = new File(scheduledLogPath + file.getName());
                        file.renameTo(temp);
                    }
                }
            }
        }
    }

    private void deleteOldLog() {
        File zipDirectory = new File(zipPath);

        if (zipDirectory.exists()) {

            long now = (new Date()).getTime(), lmt;
            File[] fileList = zipDirectory.listFiles();
            for (File file : fileList) {
                lmt = file.lastModified();
                Log.d(TAG, "log file age - now: " + now + ", lmt: " + lmt + ", age: " + (now - lmt) * 1.0 / DAY_MILLISECONS);
                // Every file in the zip folder is checked, not only .zip files. A file 8 days old
                // has an age of 691,200,000 ms, which is over the limit, so it is deleted.
                if (now - lmt >= OLD_LOG_TIME) {
                    Log.d(TAG, "delete old log file...");
                    file.delete();
                }
            }
        }
    }

    private void compression() {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        File zipDirectory = new File(zipPath);

        if (!zipDirectory.exists()) {
            if (!zipDirectory.mkdirs()) {
                Log.e(TAG, "can not make zip directory : " + zipPath);
                return;
            }
        }

        File scheduledDirectory = new File(scheduledLogPath);

        // list() returns null when the scheduled folder is missing or unreadable, so this check
        // also covers the case where moveLogFile could not create it.
        if (scheduledDirectory.list() == null) {
            Log.d(TAG, "scheduledDirectory.list() is null");
            return;
        }

        if (scheduledDirectory.exists() && scheduledDirectory.list().length > 0) {
            String zipFileName = null;

            String deviceId = getDeviceID();
            String hashHeader;
            hashHeader = getDeviceID();
            try {
                // The hash covers the ID from its sixth character on, after ':' has been replaced
                // by '_'. If SHA-1 is unavailable, the name falls back to the full underscore-form
                // ID assigned just above.
                hashHeader = HashUtils.shaOne(deviceId.substring(5));
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "HashUtils fails with : " + e);
            }
            String currTime = getCurrTime();
            // Used when the package version cannot be read. Dots in a read version are replaced,
            // so 3.1.2 becomes 3_1_2 and the only '.' left in the archive name is the one before
            // zip, which makeMsg relies on when cutting out the signing key.
            String currVer = "2_0";
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                currVer = pi.versionName;
                currVer = currVer.replace('.', '_');
            } catch (Exception e) {
                Log.e(TAG, "::onCreate: Failed to get package info for logging version info", e);
            }

            // Resulting shape: STAT_<hash>_<yyyyMMddHHmmss>_slinkplatform_3_1_2.zip.
            zipFileName = "STAT" +
                    "_" + hashHeader +
                    "_" + currTime +
                    "_" + SLINK_PLATFORM +
                    "_" + currVer +
                    ".zip";
            String zipFilePath = zipPath + zipFileName;

            List<File> fileList = new ArrayList<File>();
            File[] files = scheduledDirectory.listFiles();
            for (File file : files) {
                // Only files containing the configured log name followed by '_' are selected;
                // other files in the scheduled folder are left there.
                if (file.isFile() && file.getName().indexOf(tempLogFileName + "_") != -1) {
                    fileList.add(file);
                }
            }

            Object[] objs = fileList.toArray();
            Log.d(TAG, "files length : " + objs.length);

            if (objs.length > 0) {

                BufferedInputStream bin = null;

                try {
                    // LogFileComparator orders the files newest first, so when the size cap is
                    // reached, the oldest files are the ones left out of the archive.
                    Arrays.sort(objs, new LogFileComparator<Object>());

                    fos = new FileOutputStream(zipFilePath);
                    zos = new ZipOutputStream(fos);
                    zos.setLevel(COMPRESSION_LEVEL);

                    int fileSizeSum = 0;

                    for (int idx = 0; idx < objs.length; idx++) {
                        File file = (File) objs[idx];

                        fileSizeSum += file.length();

                        // Files past the cap get no entry, yet the deletion below still runs for
                        // them, so every selected file leaves the scheduled folder in this pass.
                        if (fileSizeSum < LOG_MAX_SIZE) {
                            try {
                                ZipEntry zipEntry = new ZipEntry(file.getName());

                                bin = new BufferedInputStream(new FileInputStream(file));
                                zos.putNextEntry(zipEntry);

                                byte[] buffer = new byte[BUFFER_SIZE];
                                int cnt = 0;
                                // Copy the log file into the zip entry.
                                while ((cnt = bin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                    zos.write(buffer, 0, cnt);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Compression Exception: " + e);
                            } finally {
                                // closeEntry is reached whether or not copying succeeded, so the
                                // next file starts a fresh entry.
                                if (zos != null) {
                                    zos.closeEntry();
                                }

                                if (bin != null) {
                                    bin.close();
                                }
                            }
                        }

                        // When immediate deletion fails, the file is only marked for removal at
                        // virtual machine exit, so a later run in the same process can still pick
                        // it up.
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }

                    zos.close();
                    fos.close();

                } catch (ZipException e) {
                    Log.e(TAG, "Compression ZipException: " + e);

                    // On a ZipException the partly written archive is deleted, so the upload step
                    // never sends it.
                    if (new File(zipFilePath).delete()) {
                        Log.w(TAG, "Deleting empty file... " + zipFileName);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Compression IOException: " + e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "Compression Exception: " + e);
                } finally {
                    try {
                        zos.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Compression IOException: " + e);
                    }
                    try {
                        fos.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Compression IOException: " + e);
                    }
                }
            } else {
                Log.d(TAG, "Log file not found.");
            }
        }
    }

    private void uploadLogFiles() {
        File zip = new File(zipPath);
        String fileName = null;
        String filePath = null;
        boolean uploadSuccess = false;

        if (zip.exists()) {

            // Each .zip is sent on its own and deleted only after upload returns true. A file that
            // fails or throws stays for the next run, and because the try sits inside the loop,
            // the later files are still tried.
            File[] files = zip.listFiles();
            int fileCount = files.length;

            for (int idx = 0; idx < fileCount; idx++) {
                try {
                    fileName = files[idx].getName();
                    filePath = zipPath + fileName;
                    if (fileName != null && fileName.endsWith(".zip")) {
                        Log.d(TAG, "SERVER URL and File Path: " + serverURL + "/ " + filePath);
                        if (upload(serverURL, filePath, fileName)) {
                            Log.i(TAG, "Upload complete: " + serverURL + "/ " + filePath);
                            uploadSuccess = true;
                            File file = new File(filePath);
                            if (file.delete()) {
                                Log.d(TAG, "Deleting uploaded file... ");
                            }
                        } else {
                            uploadSuccess = false;
                            Log.e(TAG, "Failed to upload file...");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "uploadLogFiles - exception: " + e);
                    uploadSuccess = false;
                }
            }

            // uploadSuccess holds the result of the last .zip attempted. When it is true, the
            // other files still in the zip folder are deleted, but zips whose upload failed
            // earlier in the loop are kept for a later run.
            if (uploadSuccess) {
                if (zip.listFiles() != null) {
                    File[] uploadFiles = zip.listFiles();
                    int uploadFilesCount = uploadFiles.length;

                    for (int idx = 0; idx < uploadFilesCount; idx++) {
                        File uploadFile = uploadFiles[idx];
                        if (uploadFile != null && !uploadFile.getName().endsWith(".zip")) {
                            if (!uploadFile.delete())
                                uploadFile.deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when three things hold: a HEAD request to the URL answers 200, the
     * multipart POST built by makeMsg answers 200, and a chunk of the reply parses as JSON whose
     * result field is "success" or "ok" in any letter case. Any exception along the way yields
     * false.
     */
    private boolean upload(String urlStr, String filePath, String fileName) {
        Log.d(TAG, "Enter upload( URL:" + urlStr + " File:" + filePath + " FileName:" + fileName + " )");

        boolean flag = true;
        BufferedInputStream bin = null;

        try {
            URL liveCafeURL = new URL(urlStr);
            HttpURLConnection connHead = (HttpURLConnection) liveCafeURL.openConnection();
            connHead.setRequestMethod("HEAD");
            int headStatus = connHead.getResponseCode();
            Log.i(TAG, "head response: " + headStatus);
            if (headStatus != 200) {
                flag = false;
                Log.e(TAG, "Please check ResponseCode: " + connHead.getResponseCode());
            } else {
                HttpURLConnection conn = (HttpURLConnection) liveCafeURL.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                makeMsg(conn, filePath, fileName);
                // getResponseCode sends the body written by makeMsg and waits for the reply, so it
                // has to come after makeMsg.
                Log.i(TAG, "response code : " + conn.getResponseCode());

                if (conn.getResponseCode() != 200) {
                    flag = false;
                    Log.e(TAG, "Please check ResponseCode: " + conn.getResponseCode());
                } else {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = 0;

                    InputStream is = conn.getInputStream();
                    bin = new BufferedInputStream(is);
                    Log.i(TAG, "msg: " + conn.getResponseMessage());

                    // flag is reset here, so a 200 reply with an empty or unparseable body counts
                    // as a failure. Each read of up to 1024 bytes is parsed as a separate JSON
                    // object, and the loop stops at the first success.
                    flag = false;
                    while ((len = bin.read(buffer)) != -1) {
                        try {
                            JSONObject jObj = new JSONObject(new String(buffer, 0, len));

                            String res = jObj.getString("result").toLowerCase(Locale.US);
                            if (res.equals("success") || res.equals("ok")) {
                                flag = true;
                                Log.i(TAG, "Upload: Upload complete. FileName: " + fileName);
                                break;
                            } else {
                                flag = false;
                                Log.e(TAG, "Upload failed with " + res);
                            }
                        } catch (JSONException e) {
                            flag = false;
                            Log.e(TAG, "Upload failed : " + e);
                        }
                    }

                    if (!flag) {
                        Log.i(TAG, "len : " + len);
                    }

                    is.close();
                    bin.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Upload failed : " + e);
            flag = false;
        }

        return flag;
    }

    /**
     * Sets the headers, then writes one multipart part named upload that holds the raw archive
     * bytes, framed by the same boundary sent in Content-Type. The headers must be set before
     * getOutputStream, which fixes the order here. I/O errors are only logged, so upload learns
     * the outcome from the response code.
     */
    private void makeMsg(HttpURLConnection conn, String filePath, String fileName) {

        DataOutputStream dos = null;
        FileInputStream fin = null;
        String lineEnd = CRLF;
        String twoHyphens = "--";
        int bytesAvailable = 0;
        int bufferSize = 0;
        int maxBufferSize = BUFFER_SIZE;
        byte[] buffer;
        int bytesRead = -1;

        try {
            String boundary = generateBoundary();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);

            // The key is the text between the last '_' and the last '.': for
            // ..._slinkplatform_3_1_2.zip it is "2", and with the default version 2_0 it is "0".
            String BCC = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
            String xDid = generateHmacSHA256Signature(getOriginalDeviceID(), BCC);

            conn.setRequestProperty("X-DID", xDid);
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"upload\";" +
                    "filename=\"" + fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            fin = new FileInputStream(filePath);

            // The chunk size follows available(), capped at 1024 bytes. Once available() reaches
            // 0, the read asks for 0 bytes, returns 0 and ends the loop.
            bytesAvailable = fin.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fin.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = fin.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fin.read(buffer, 0, bufferSize);
            }

            dos.writeBytes(lineEnd);
            // The boundary followed by two hyphens closes the multipart body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            fin.close();
            dos.flush();

        } catch (IOException e) {
            Log.e(TAG, "makeMsg: " + e);
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "makeMsg: " + ex);
            }
        }
    }

    /**
     * Returns 1 when the second file is newer, so sorting puts the most recently modified file
     * first. Equal times compare as 0 and keep their list order, since Arrays.sort on objects is
     * stable. Elements are cast to File, so it only works on File arrays.
     */
    private static class LogFileComparator<T> implements Comparator<T> {

        @Override
        public int compare(T object1, T object2) {
            int returnValue = 0;
            File key1 = (File) object1;
            File key2 = (File) object2;
            if (key2.lastModified() == key1.lastModified()) {
                returnValue = 0;
            } else if (key2.lastModified() > key1.lastModified()) {
                returnValue = 1;
            } else {
                returnValue = -1;
            }
            return returnValue;
        }
    }

    /**
     * Returns the MAC of data keyed by key as lowercase hex with no zero padding: byte 0x0A
     * becomes "a" rather than "0a", so the string can be shorter than 64 characters. Any exception
     * yields an empty string.
     */
    private String generateHmacSHA256Signature(String data, String key) {
        String result = "";
        String HMAC_SHA256_ALGORITHM = "HmacSHA256";

        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA256_ALGORITHM);

            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));

            StringBuffer check = new StringBuffer();
            for (int i = 0; i < rawHmac.length; i++) {
                check.append(Integer.toHexString(rawHmac[i] & 0xFF));
            }

            result = check.toString();

        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return result;
    }

    /**
     * Timestamp with second resolution in the default time zone, formatted with US locale digits;
     * two calls within the same second return the same text.
     */
    private String getCurrTime() {
        String DAY_FORMAT = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_FORMAT,
                Locale.US);
        Date currDate = new Date();
        return sdf.format(currDate);
    }

    /**
     * Registered ID with every ':' replaced by '_', or a fixed fallback when none is registered;
     * compression hashes the result from its sixth character on.
     */
    String getDeviceID() {
        String tmp = DeviceIDProviderSLPF.getRegisterID(context);
        if (tmp == null) {
            tmp = "DEFAULT:00000000";
        }

        return tmp.replace(":", "_");
    }

    /**
     * Returns the part after the first ':'. An ID with no colon gives an indexOf of -1, so
     * substring(0) returns it whole; "ABC:123" yields "123".
     */
    private String getOriginalDeviceID() {
        String tmp = DeviceIDProviderSLPF.getRegisterID(context);
        if (tmp == null) {
            tmp = "00000000";
        } else {
            tmp = tmp.substring(tmp.indexOf(":") + 1);
        }
        return tmp;
    }

    /**
     * Dashes followed by the current timestamp, so the boundary changes at most once per second.
     */
    private String generateBoundary() {
        return "---------------------------" + getCurrTime();
    }
}
