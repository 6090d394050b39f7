/*
 * Supplies three device identifiers: a content key, a candidate key and a register ID. Each getter
 * first reads a shared-preferences cache, where values are stored encrypted through NativeCall,
 * and otherwise takes the live value from DeviceUtilSLPF. The getters never write to the cache, so
 * a value is pinned only when the matching save method is called. The save methods compute the
 * live value, encrypt it and commit it, and the clear methods remove it so that later getter calls
 * fall back to the live value. getEncryptedRegisterID rebuilds a colon-separated ID with its
 * second field encrypted, or returns "ERROR" when no such field exists.
 */
package platform.com.sec.pcw.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.pcw.server.NativeCall;

import platform.com.bridatix.asp.util.DeviceUtilSLPF;

/**
 * Provides the content key, candidate key and register ID of the device,
 * cached in encrypted form in shared preferences.
 */
public class DeviceIDProviderSLPF {

    /**
     * Preferences file shared by all three cached values; the save methods here write only
     * encrypted strings to it.
     */
    private static final String NAME = "pcw_preferece";
    /**
     * Multi-process mode makes getSharedPreferences reload the file when another process has
     * changed it, which keeps the cache in step across processes.
     */
    private static final int MODE = Context.MODE_MULTI_PROCESS;

    /**
     * Preference keys, one per identifier; renaming one orphans values already stored under the
     * old key.
     */
    private static final String CONTENTKEY = "contentKey";
    private static final String CANDIDATEKEY = "candidateKey";
    private static final String REGISTERID = "registerID";

    /**
     * @return the currently cached content key, or the current one if none is
     *         cached.
     */
    public static String getContentKey(Context mContext) {
        // A cached value wins even when the device now reports something different; the live value
        // is used only when nothing is stored.
        String contentKey = getCachedContentKey(mContext);
        if (contentKey == null) {
            contentKey = getCurrentContentKey(mContext);
        }
        return contentKey;
    }

    public static String getCandidateKey(Context mContext) {
        String candidateKey = getCachedCandidateKey(mContext);
        if (candidateKey == null) {
            candidateKey = getCurrentCandidateKey(mContext);
        }
        return candidateKey;
    }

    public static String getRegisterID(Context mContext) {
        String registerID = getCachedRegisterID(mContext);
        if (registerID == null) {
            registerID = getCurrentRegisterID(mContext);
        }
        return registerID;
    }

    /**
     * @return the current content key based on device ID information.
     */
    private static String getCurrentContentKey(Context mContext) {
        // Live value; none of the getCurrent methods stores what it returns.
        return DeviceUtilSLPF.getTelephonyDeviceID(mContext);
    }

    private static String getCurrentCandidateKey(Context mContext) {
        return DeviceUtilSLPF.getExceptionalID(mContext);
    }

    private static String getCurrentRegisterID(Context mContext) {
        return DeviceUtilSLPF.getDeviceID(mContext);
    }

    /**
     * @return the last cached content key, decrypted. Returns null if no value
     *         is currently cached.
     */
    private static String getCachedContentKey(Context mContext) {
        // A missing entry yields null, which skips decryption and tells the public getter to fall
        // back to the live value.
        String key = mContext.getSharedPreferences(NAME, MODE).getString(
                CONTENTKEY, null);

        if (key != null) {
            // Reverses the encryptNativeAESUrl call made by the save methods.
            key = NativeCall.decryptNativeAESUrl(key);
        }

        return key;
    }

    /**
     * Public, unlike the other two cached readers, so callers can see null when no candidate key
     * has been saved.
     */
    public static String getCachedCandidateKey(Context mContext) {
        String key = mContext.getSharedPreferences(NAME, MODE).getString(
                CANDIDATEKEY, null);

        if (key != null) {
            key = NativeCall.decryptNativeAESUrl(key);
        }

        return key;
    }

    private static String getCachedRegisterID(Context mContext) {
        String key = mContext.getSharedPreferences(NAME, MODE).getString(
                REGISTERID, null);

        if (key != null) {
            key = NativeCall.decryptNativeAESUrl(key);
        }

        return key;
    }

    /**
     * Encrypts the current content key and saves it as the cached key value.
     * 
     * @return {@code true} if the value was successfully saved, and
     *         {@code false} otherwise
     */
    public static boolean saveCurrentContentKey(Context mContext) {
        // Reads the live value rather than the cached one, so saving replaces whatever was stored
        // before.
        String key = getCurrentContentKey(mContext);
        String encryptedNewKey = NativeCall.encryptNativeAESUrl(key);

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                NAME,
                MODE
                );
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

        mSharedPreferencesEditor.putString(CONTENTKEY, encryptedNewKey);
        // commit writes synchronously and returns whether the write reached storage, and that
        // result is what this method returns.
        return mSharedPreferencesEditor.commit();
    }

    public static boolean saveCurrentCandidateKey(Context mContext) {
        String key = getCurrentCandidateKey(mContext);
        String encryptedNewKey = NativeCall.encryptNativeAESUrl(key);

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                NAME,
                MODE
                );
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

        mSharedPreferencesEditor.putString(CANDIDATEKEY, encryptedNewKey);
        return mSharedPreferencesEditor.commit();
    }

    public static boolean saveCurrentRegisterID(Context mContext) {
        String key = getCurrentRegisterID(mContext);
        String encryptedNewKey = NativeCall.encryptNativeAESUrl(key);

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                NAME,
                MODE
                );
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

        mSharedPreferencesEditor.putString(REGISTERID, encryptedNewKey);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Clears the currently cached content key
     * 
     * @return {@code true} if the operation was successful, and {@code false}
     *         otherwise
     */
    public static boolean clearCachedContentKey(Context mContext) {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                NAME,
                MODE
                );
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

        // After removal, getContentKey falls back to the live device value.
        mSharedPreferencesEditor.remove(CONTENTKEY);
        return mSharedPreferencesEditor.commit();
    }

    public static boolean clearCachedCandidateKey(Context mContext) {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                NAME,
                MODE
                );
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

        mSharedPreferencesEditor.remove(CANDIDATEKEY);
        return mSharedPreferencesEditor.commit();
    }

    public static boolean clearCachedRegisterID(Context mContext) {

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                NAME,
                MODE
                );
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();

        mSharedPreferencesEditor.remove(REGISTERID);
        return mSharedPreferencesEditor.commit();
    }
    
    public static String getEncryptedRegisterID(Context context, String deviceID) {
        // A null ID falls back to the register ID from the cache or, if none is cached, from the
        // device.
        if (deviceID == null) {
            return getEncryptedRegisterID(context);
        } else {
            String result = "ERROR";
            
            // For "abc:123:x" the split gives three parts and the result is "abc:" plus the
            // encrypted "123". Anything after the second colon is dropped, and an ID without a
            // colon stays "ERROR".
            if (deviceID.contains(":")) {
                String[] array = deviceID.split(":");
                // split drops trailing empty strings, so "abc:" gives one part and "ERROR", while
                // ":123" gives two parts and ":" plus the encrypted "123".
                if (array.length >= 2) {
                    result = array[0]
                            + ":"
                            + NativeCall.encryptNativeAESUrl(array[1]);
                }
            }
            
            return result;
        }
    }
    
    public static String getEncryptedRegisterID(Context context) {
        String result = "ERROR";
        // Same format as the two-argument form, applied to the register ID from the cache or, if
        // none is cached, from the device.
        String deviceID = getRegisterID(context);

        if (deviceID.contains(":")) {
            String[] array = deviceID.split(":");
            if (array.length >= 2) {
                result = array[0]
                        + ":"
                        + NativeCall.encryptNativeAESUrl(array[1]);
            }
        } else {
            result = "ERROR";
        }
        
        return result;
    }
}
