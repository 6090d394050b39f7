/*
 * Manages the user's Safe Lock key. A native store holds an encrypted master key, and a server
 * keeps a Base64 copy that is posted through AccessManager. getInstance runs the native
 * initialization once, except on a cloud gateway. Creating or changing a password uploads the new
 * encrypted key, downloads it again, checks that the two copies match, installs it natively and
 * verifies the password against it. isValidPassword saves a white-box form of a correct password
 * in preferences, and isValidStoredPassword later decrypts that form without asking the user. The
 * try count is kept in preferences, while the lockout seconds and the bypass flag are kept only in
 * memory.
 */
package platform.com.samsung.android.slinkcloud.safelock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.IASPApplication2;

public class SafeLockKeyManager {

    /**
     * Single shared instance, created lazily by getInstance and never cleared.
     */
    private static SafeLockKeyManager mSingleKeyManager = null;

    /**
     * Set before the native init call runs, so that init is attempted at most once per process,
     * whether or not it succeeds.
     */
    public static boolean mIsSwMazeInit = false;
    public static final String TAG = SafeLockKeyManager.class.getSimpleName();
    /**
     * Results of isValidPassword. NETWORK_ERROR_INT reuses 2 and KEY_NOT_EXIST_INT reuses 3, so
     * read a result only against the method that returned it.
     */
    public static final int VALID = 0;
    public static final int INVALID = 1;
    public static final int UNKNOWN = 3;

    public static final int ACCOUNT_SIGN_OUT = 2;

    /**
     * Activity request and result codes; the values 123 to 133 are all distinct from one another.
     */
    public static final int ACTIVITY_RESULT_SAFELOCK = 123;
    public static final int ACTIVITY_RESET_AGREE = 124;
    public static final int ACTIVITY_RESET = 127;
    public static final int RESULT_RESET_PASSWORD = 128;
    public static final int ACTIVITY_SAMSUNG_ACCOUNT_SIGNIN = 129;
    public static final int ACTIVITY_RESULT_CLEANTHUMB = 130;
    public static final int ACTIVITY_CHANGE_PASSWORD = 131;
    public static final int ACTIVITY_SAMSUNG_ACCOUNT_SIGNOUT = 132;
    public static final int ACTIVITY_NETWORK_DISABLE = 133;
    public static final int ACTIVITY_PASSWORD_CREATE_CHECK = 126;
    public static final int NETWORK_ERROR_INT = 2;
    public static final int KEY_NOT_EXIST_INT = 3;
    public static final int KEY_EXIST_INT = 4;
    public static final int ACTIVITY_SETTING = 125;

    /**
     * Sentinel strings that getUserKeyFromServer returns in place of a key. Callers test for them
     * with equals or contains.
     */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String KEY_NOT_EXIST = "NOT_EXIST";

    /**
     * Preferences file that holds the try count under "tc" and the Base64 white-box password under
     * PK_KEY.
     */
    private static final String PREF_NAME = "CT";
    private static final String PK_KEY = "PK_KEY";

    /**
     * Seconds left before another attempt is allowed. waitToTry counts it down, and a successful
     * createUserKey resets it to zero.
     */
    private int mLeaveSec = 0;

    private boolean mBypassForLock = false;

    private final Context mContext;

    private SafeLockKeyManager(Context context) {
        mContext = context;
    }

    /**
     * The instance is stored before the native init runs, so a null return happens only on the
     * call that created it, and any later call returns the stored instance.
     */
    public static SafeLockKeyManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (mSingleKeyManager == null) {
            mSingleKeyManager = (new SafeLockKeyManager(context));
            if (!IASPApplication2.isCloudGateway()) {
                boolean ret = InitializeAPK(context);
                if (!ret) {
                    return null;
                }
            }
        }
        return mSingleKeyManager;
    }

    /**
     * Passes the app's code, package, native library and cache paths to the native init. The last
     * argument is 1 when logging is enabled and 0 otherwise. A nonzero native result, or a second
     * call after the flag is set, gives false.
     */
    private static boolean InitializeAPK(Context context) {
        int l;
        if (!mIsSwMazeInit) {
            mIsSwMazeInit = true;
            String codePath = context.getPackageCodePath();
            String packagePath = context.getPackageName();
            String libPath = context.getApplicationInfo().nativeLibraryDir;
            String cachePath = "";
            File cacheDirFile = context.getCacheDir();
            if (cacheDirFile != null) {
                cachePath = cacheDirFile.toString();
            }
            l = Log.isLoggable() ? 1 : 0;

            int ret = APKIV.swmaze_init(codePath, packagePath, libPath, cachePath, l);
            Log.d(TAG, "initialization finished [version 160811]");
            if (ret != 0) {
                Log.d(TAG, "initialization fail::  return : " + ret);
                return false;
            }
            return true;
        }
        return false;
    }

    public void setBypassForLock(boolean bypassForLock) {
        mBypassForLock = bypassForLock;
    }

    public boolean getBypassForLock() {
        return mBypassForLock;
    }

    public void setLeaveSec(int sec) {
        mLeaveSec = sec;
    }

    public int getLeaveSec() {
        return mLeaveSec;
    }

    /**
     * commit writes synchronously, so the count is on disk before this returns.
     */
    public void setTryCount(int tryCount) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tc", tryCount);
        editor.commit();
    }

    /**
     * Returns -1 when no count was ever stored, or when reading "tc" throws, for example because
     * it holds a value of another type.
     */
    public int getTryCount() {
        int i = -1;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            i = sharedPreferences.getInt("tc", -1);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Returns one of four results: the Base64 key, KEY_NOT_EXIST when the server error contains
     * CMS_1003, NETWORK_ERROR for any other error or an empty response, or null when the native
     * store rejects the key.
     */
    public String getUserKeyFromServer() {
        Log.d(TAG, "::getUserKeyFromServer");
        String uri = "sup/user/getkeys.json";
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");

        String userKey = "NETWORK_ERROR";
        try {
            String response = AccessManager.getInstance(mContext).executeSecurityPost(uri, request.toString());
            if (response != null && response.length() != 0) {
                if (StringUtils.contains(response, "<error>")) {
                    Log.d(TAG, "::getUserKeyFromServer error : " + response);
                    if (StringUtils.contains(response, "CMS_1003")) {
                        userKey = KEY_NOT_EXIST;
                    } else {
                        userKey = NETWORK_ERROR;
                    }
                } else {
                    Log.d(TAG, "::getUserKeyFromServer response : ");
                    JSONObject keyVO = new JSONObject(response).getJSONObject("KeyVO");
                    if (keyVO != null) {
                        String timestamp = keyVO.getString("timestamp");
                        Log.d(TAG, "::getUserKeyFromServer timestamp : " + timestamp);
                        userKey = keyVO.getString("userKey");
                        // Side effect: the downloaded key is installed into the native store here,
                        // so callers that only want to know whether a key exists also load it.
                        int ret = SafeLockNative.set_enc_master_key(Base64.decode(userKey, Base64.NO_WRAP));
                        if (ret == SafeLockNative.VERIFY_FAIL) {
                            Log.d(TAG, "fail : " + APKIV.swmaze_get_status());

                            userKey = null;
                        } else {
                            Log.d(TAG, "::getUserKeyFromServer user key received");
                        }
                    }
                }
            } else {
                userKey = NETWORK_ERROR;
            }
        } catch (Exception e) {
            String errMessage = e.getMessage();
            e.printStackTrace();
            Log.d(TAG, "::getUserKeyFromServer exception - " + errMessage);
        }

        return userKey;
    }

    /**
     * Sends the Base64 key inside an XML KeyVO body. It returns the server's timestamp,
     * NETWORK_ERROR on an error or empty response, and null if an exception is thrown.
     */
    private String setUserKeyToServer(String userKey) {
        Log.d(TAG, "::setUserKeyToServer");

        String timestamp = null;
        String uri = "sup/user/setkeys.json";
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
                .append("<KeyVO>")
                .append("<userKey>").append(userKey).append("</userKey>")
                .append("</KeyVO>");

        try {
            String response = AccessManager.getInstance(mContext).executeSecurityPost(uri, request.toString());
            if (response != null && response.length() != 0) {
                if (StringUtils.contains(response, "<error>")) {
                    timestamp = NETWORK_ERROR;
                    Log.d(TAG, "::setUserKeyFromServer error : " + response);
                } else {
                    Log.d(TAG, "::setUserKeyFromServer response : ");
                    JSONObject keyVO = new JSONObject(response).getJSONObject("KeyVO");
                    if (keyVO != null) {
                        timestamp = keyVO.getString("timestamp");
                        Log.d(TAG, "::setUserKeyFromServer timestamp : " + timestamp);
                    }
                }
            } else {
                timestamp = NETWORK_ERROR;
            }
        } catch (Exception e) {
            String errMessage = e.getMessage();
            Log.d(TAG, "::setUserKeyFromServer exception : " + errMessage);
        }

        return timestamp;
    }

    /**
     * Checks the native store first and asks the server only when no encrypted key is installed
     * locally. A found server key is installed as a side effect.
     */
    public int isExistUserKey() {
        if (SafeLockNative.is_exist_enc_master_key() == SafeLockNative.EXIST) {
            return KEY_EXIST_INT;
        } else {
            String userKey = getUserKeyFromServer();
            // A null key means the native store rejected the download, and that is reported as a
            // network error too.
            if (userKey == null) {
                return NETWORK_ERROR_INT;
            } else if (userKey.equals(NETWORK_ERROR)) {
                return NETWORK_ERROR_INT;
            } else if (userKey.equals(KEY_NOT_EXIST)) {
                return KEY_NOT_EXIST_INT;
            }
        }

        return KEY_EXIST_INT;
    }

    /**
     * Returns true only after the whole chain succeeds: native key creation, upload, re-download,
     * an exact string match, native install and a password check. Any failing step leaves the
     * result false.
     */
    public boolean createUserKey(String password) {
        Log.d(TAG, "::createUserKey");

        boolean ret = false;
        byte[] masterKey = SafeLockNative.create_master_key(password);

        if (masterKey == null) {
            Log.d(TAG, "fail : " + APKIV.swmaze_get_status());

        } else {
            String returnedDecodedUserKey = null;
            // NO_WRAP keeps the Base64 on one line, so the string sent and the string read back
            // can be compared with equals.
            String userKey = Base64.encodeToString(masterKey, Base64.NO_WRAP);
            if (userKey != null) {
                String timestamp = setUserKeyToServer(userKey);
                if (timestamp == null || StringUtils.contains(timestamp, NETWORK_ERROR)) {
                    Log.d(TAG, "::createUserKey server response error");
                    return ret;
                }

                Log.d(TAG, "::createUserKey timestamp : " + timestamp);

                // Reading the key back confirms that the server stored exactly the uploaded value
                // before it is trusted locally.
                returnedDecodedUserKey = getUserKeyFromServer();
            }

            if (returnedDecodedUserKey != null && !masterKey.equals(NETWORK_ERROR) && !masterKey.equals(KEY_NOT_EXIST)) {
                if (returnedDecodedUserKey.equals(userKey)) {
                    int val = SafeLockNative.set_enc_master_key(Base64.decode(returnedDecodedUserKey, Base64.NO_WRAP));
                    if (val == SafeLockNative.VERIFY_FAIL) {
                        Log.d(TAG, "fail : " + APKIV.swmaze_get_status());
                    } else {
                        val = SafeLockNative.check_password(password);
                        if (val == SafeLockNative.VERIFY_FAIL) {
                            Log.d(TAG, "fail : " + APKIV.swmaze_get_status());
                        } else {
                            Log.d(TAG, "[Get] User SafeLock key - userKey received");
                            // A freshly created password clears the failed-attempt count and any
                            // remaining wait.
                            setTryCount(0);
                            setLeaveSec(0);
                            ret = true;
                        }
                    }
                } else {
                    Log.d(TAG, "[Get] User SafeLock key - error : not same");
                    Log.d(TAG, "[Get] User SafeLock key - userKeyFromServer  is null");
                }
            }
        }
        return ret;
    }

    /**
     * Returns VALID, INVALID, NETWORK_ERROR_INT, or UNKNOWN when native verification fails. If no
     * encrypted key is installed, it fetches one from the server, which installs it, and checks
     * again once.
     */
    public int isValidPassword(String pass) {
        Log.d(TAG, "::isValidPassword");

        int isValidCurrentPass = SafeLockNative.check_password(pass);
        if (isValidCurrentPass == SafeLockNative.VERIFY_FAIL) {
            Log.d(TAG, "fail : " + APKIV.swmaze_get_status());
        } else if (isValidCurrentPass == SafeLockNative.ENC_MASTER_KEY_NOT_EXIST) {
            String userKey = getUserKeyFromServer();
            if (userKey == null) {
                Log.d(TAG, "::isValidPassword getUserFromServer Error");
                return NETWORK_ERROR_INT;
            } else if (userKey.equals(NETWORK_ERROR)) {
                return NETWORK_ERROR_INT;
            } else if (userKey.equals(KEY_NOT_EXIST)) {
                return NETWORK_ERROR_INT;
            }
            isValidCurrentPass = SafeLockNative.check_password(pass);
            if (isValidCurrentPass == SafeLockNative.VERIFY_FAIL) {
                Log.d(TAG, "::isValidPassword fail : " + APKIV.swmaze_get_status());
            } else if (isValidCurrentPass == SafeLockNative.SUCCESS) {
                Log.d(TAG, "::isValidPassword  success");
                return VALID;
            } else {
                Log.d(TAG, "::isValidPassword fail ret : " + isValidCurrentPass);
                return INVALID;
            }
        } else if (isValidCurrentPass == SafeLockNative.SUCCESS) {
            Log.d(TAG, "::isValidPassword  success");

            // Only the first-try success path stores the white-box password; the retry path above
            // returns VALID without saving it.
            byte[] pkBytes = SafeLockNative.get_wb_password(pass);

            SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Encoded with DEFAULT flags to match the DEFAULT decode in isValidStoredPassword.
            String data = Base64.encodeToString(pkBytes, Base64.DEFAULT);
            editor.putString(PK_KEY, data);
            editor.commit();

            return VALID;
        } else {
            Log.d(TAG, "::isValidPassword fail ret : " + isValidCurrentPass);
            return INVALID;
        }

        return UNKNOWN;
    }

    public boolean isValidStoredPassword() {
        // This only proceeds when the local store or the server has a key.
        if (isExistUserKey() == KEY_EXIST_INT) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Stays 0 when PK_KEY is empty, so with no saved white-box password the result is
            // false.
            int result = 0;
            try {
                if (!prefs.getString(PK_KEY, "").equals("")) {
                    byte[] pkBytes = Base64.decode(prefs.getString(PK_KEY, ""), Base64.DEFAULT);
                    result = SafeLockNative.decrypt_master_key_with_whitebox(pkBytes);
                }

                if (result > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The current password is checked first through isValidPassword, which also saves its
     * white-box form. The new key then goes through the same upload, re-download, match, install
     * and check chain as createUserKey. Unlike createUserKey, it leaves the try count and wait
     * time unchanged.
     */
    public boolean changePassword(String currentPass, String newPass) {
        Log.d(TAG, "::changePassword");

        boolean ret = false;
        if (isValidPassword(currentPass) == VALID) {

            byte[] newKey = SafeLockNative.recreate_master_key(currentPass, newPass);
            if (newKey == null) {
                Log.d(TAG, "::changePassword fail : " + APKIV.swmaze_get_status());
            } else {
                String encodedUserKey = Base64.encodeToString(newKey, Base64.NO_WRAP);
                String timeStamp = setUserKeyToServer(encodedUserKey);
                Log.d(TAG, "::changePassword timestamp : " + timeStamp);
                if (timeStamp != null && !StringUtils.contains(timeStamp, NETWORK_ERROR)) {
                    String userKeyFromServer = getUserKeyFromServer();
                    if (userKeyFromServer != null && !userKeyFromServer.equals(NETWORK_ERROR)
                            && !userKeyFromServer.equals(KEY_NOT_EXIST)) {
                        if (userKeyFromServer.equals(encodedUserKey)) {
                            byte[] returnedDecodedUserKey = Base64.decode(userKeyFromServer, Base64.NO_WRAP);

                            int val = SafeLockNative.set_enc_master_key(returnedDecodedUserKey);
                            if (val == SafeLockNative.VERIFY_FAIL) {
                                Log.d(TAG, "::changePassword timestamp fail : " + APKIV.swmaze_get_status());
                            } else {
                                val = SafeLockNative.check_password(newPass);
                                if (val == SafeLockNative.VERIFY_FAIL) {
                                    Log.d(TAG, "::changePassword timestamp fail : " + APKIV.swmaze_get_status());
                                } else {
                                    Log.d(TAG, "::changePassword user key updated");
                                    ret = true;
                                }
                            }
                        } else {
                            Log.d(TAG, "::changePassword error :  sync fail");
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Starts a Timer thread that runs at once and then every second. Each tick lowers mLeaveSec by
     * one until it reaches 0, and the next tick cancels the timer. For example, with 3 seconds
     * left, the ticks at 0s, 1s and 2s reach 0, and the tick at 3s stops the timer.
     */
    public void waitToTry() {
        final Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (getLeaveSec() > 0) {
                    setLeaveSec(getLeaveSec() - 1);
                } else {
                    setLeaveSec(0);
                    timer.cancel();
                    timer.purge();
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Returns the native hash unchanged, which can be null. A null result is only logged.
     */
    public byte[] getMasterKeyHash() {
        byte[] hash = SafeLockNative.get_master_key_hash();
        if (hash == null) {
            Log.d(TAG, "::getMasterKeyHash fail : " + APKIV.swmaze_get_status());
        }
        return hash;
    }

    /**
     * True only for a non-null hash that is neither empty nor equal to sixteen zero bytes.
     */
    public boolean isExistHash() {
        boolean result = false;
        byte[] hash = SafeLockNative.get_master_key_hash();
        byte[] zeroHash = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (hash == null) {
            Log.d(TAG, "::isExistHash hash null");
        } else if (hash.length == 0 || Arrays.equals(hash, zeroHash)) {
            Log.d(TAG, "::isExistHash hash  : 0");
        } else {
            result = true;
        }

        return result;
    }

    public void resetEncryptedMasterKey() {
        Log.d(TAG, "::resetEncryptedMasterKey");

        // Java zero-fills new arrays, so this installs 48 zero bytes in place of the encrypted
        // key. The native result is ignored.
        byte[] resetMasterKey = new byte[48];
        SafeLockNative.set_enc_master_key(resetMasterKey);
    }

    public void canceledByActivity() {
        return;
    }

}
