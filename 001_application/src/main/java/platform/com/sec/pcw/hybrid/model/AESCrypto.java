/*
 * Derives a per-device content key string by hashing a fixed seed text plus the telephony device
 * id with MD5 and Base64-encoding the digest. Any failure is logged at error level and rethrown to
 * the caller.
 */
package platform.com.sec.pcw.hybrid.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bridatix.asp.common.util.AspLogLevels;

import java.security.MessageDigest;

import uicommon.com.bridatix.asp.util.Base64;
import uicommon.com.bridatix.asp.util.Log;

public class AESCrypto {

    private static final String TAG = "mfl_AESCrypto";

    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    public static String generateContentKey(Context context) throws Exception {
        String result = null;

        try {
            // Get the device IMEI as a seed
            String seedKey = "CONTENT_ENCRYPT_KEY_SEED_TEXT";
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            // A null device id is joined as the text "null", so every device without an id gets
            // the same key.
            imei = seedKey + imei;

            // Hash the seed using MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(imei.getBytes("UTF-8"));
            byte[] digextBytes = Base64.encode(digest.digest());

            // The result is null only when the encoder returns null; the same device id always
            // gives the same key.
            if (digextBytes != null) {
                result = new String(digextBytes,"UTF-8");
            }
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::generateContentKey:", e);
            }
            throw e;
        }

        return result;
    }

}
