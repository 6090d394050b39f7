/*
 * Keeps a settings JSON object as text under one key in a private SharedPreferences file, and
 * rebuilds an NTSSettings from it. save writes or removes that key. load reads it back and passes
 * the parsed JSON to parseNTSSettings, which splits each "host:port" entry of the serverInfo
 * object with parseServer and parseServerPort. A successful parse also binds the result in
 * ServiceLocator, and any parse failure yields null instead of a partly filled object.
 */
package uicommon.com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.common.util.AspLogLevels;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class NTSSettingsStorageHelper {

    private static final String TAG = "mfl_NTS_NTSSettingsStorageHelper";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

    private static final String SETTINGS_KEY = "settingsKey";
    private static final String STORAGE_TYPE = "ntsSettings";

    /**
     * Passing null makes save remove the stored key, so a later load returns null.
     */
    public void reset() {
        save(null);
    }

    /**
     * Null input and empty text both remove the key instead of storing an empty string; commit
     * writes synchronously, so a load right after sees the new value.
     */
    public void save(JSONObject ntsSettingsJson) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        if (ntsSettingsJson != null) {
            String ntsData = ntsSettingsJson.toString();
            if (StringUtils.isEmpty(ntsData)) {
                editor.remove(SETTINGS_KEY);
            } else {
                editor.putString(SETTINGS_KEY, ntsData);
            }
        } else {
            editor.remove(SETTINGS_KEY);
        }
        editor.commit();
    }

    /**
     * Returns null when nothing is stored, when the stored text is not valid JSON, or when
     * parseNTSSettings rejects it.
     */
    public NTSSettings load() {
        String serializedSettings = getSharedPreferences().getString(SETTINGS_KEY, "");
        NTSSettings settings = null;

        if (!StringUtils.isEmpty(serializedSettings)) {
            try {
                JSONObject json = new JSONObject(serializedSettings);
                settings = parseNTSSettings(json);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to load NTSSetings from storage", e);
            }
        }

        return settings;
    }

    /**
     * All four serverInfo fields are required: getString throws JSONException for a missing key,
     * and the catch then discards the partly built object. Example: a TURNServer of "h:3478" sets
     * server "h" and port 3478, while ConnPort is kept as unparsed text.
     */
    public NTSSettings parseNTSSettings(JSONObject ntsSettingsJson) {

        NTSSettings ntsSettings = new NTSSettings();
        try {
            JSONObject ntsInfo = ntsSettingsJson.getJSONObject("serverInfo");

            String ntsTurnServer = ntsInfo.getString("TURNServer");
            ntsSettings.setNtsTurnServer(parseServer(ntsTurnServer));
            ntsSettings.setNtsTurnServerPort(parseServerPort(ntsTurnServer));

            String ntsPresenceServer = ntsInfo.getString("PresenceServer");
            ntsSettings.setNtsPresenceServer(parseServer(ntsPresenceServer));
            ntsSettings.setNtsPresenceServerPort(parseServerPort(ntsPresenceServer));

            String ntsStunServer = ntsInfo.getString("STUNServer");
            ntsSettings.setNtsStunServer(parseServer(ntsStunServer));
            ntsSettings.setNtsStunServerPort(parseServerPort(ntsStunServer));

            String ntsConnectPort = ntsInfo.getString("ConnPort");
            ntsSettings.setNtsConnectPort(ntsConnectPort);

            // The debug text is built only when the configured NTS level is DEBUG or more verbose,
            // which skips the string concatenation otherwise.
            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
                Log.d(TAG, "::parseNTSSettings: NTS Server Info: " + ntsSettings);
            }

            // Binding runs only after every field has parsed, so ServiceLocator never receives an
            // object that the catch would null out.
            ServiceLocator.bind(ntsSettings, NTSSettings.class);
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "Json parse error: [" + ntsSettingsJson + "]");
            ntsSettings = null;
        }
        return ntsSettings;
    }

    // Parsing the Top URL
    public static String parseServer (String url) {
        // Cuts at the first colon only, and a colon at index 0 or no colon leaves the string as it
        // is: "h:3478" gives "h", and ":3478" stays ":3478". Null or empty input is returned
        // unchanged.
        if (!StringUtils.isEmpty(url)) {
            int portIndex = url.indexOf(':');
            if (portIndex > 0) {
                String serverUrl = url.substring(0, portIndex);
                url = serverUrl;
            }
        }
        return url;
    }

    // Parsing the Port number
    public static int parseServerPort (String url) {
        // 80 is used when there is no colon after the first character, so "h" gives 80; "h:"
        // leaves an empty port string, and "h:1:2" leaves "1:2".
        int portNumber = 80;
        if (!StringUtils.isEmpty(url)) {
            int portIndex = url.indexOf(':');
            if (portIndex > 0) {
                String portUrl = url.substring(portIndex + 1);
                // A non-numeric port throws NumberFormatException, which parseNTSSettings catches
                // and turns into a null result.
                portNumber = Integer.parseInt(portUrl);
            }
        }
        return portNumber;
    }
    
    private SharedPreferences getSharedPreferences() {
        // Looks up the application through ServiceLocator on each call, so every read and write
        // goes to the same "ntsSettings" preferences file.
        IASPApplication application = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        SharedPreferences sp = application.getSharedPreferences(STORAGE_TYPE, Context.MODE_PRIVATE);
        return sp;
    }
}
