/*
 * Posts usage stats to the server at most once a day per key, where a key is built from the media
 * type and the UI-app flag. One shared instance keeps a map from each key to a last-sent time
 * persisted in private shared preferences. A single background thread does all network work.
 * recordUsageStat checks the elapsed time, then queues a task that checks again, builds an XML
 * request, posts it through AccessManager and stores the current time at the end. Early returns
 * skip that store when there is no auth info, the type is unsupported, the post fails, the
 * response is empty or it reports a non-success result.
 */
package platform.com.bridatix.asp.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.common.util.prefs.LongPersistedField;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.util.DeviceUtilSLPF;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

/**
 * Manages usage stat recording, sending at most one stat per media type
 * and client per day.
 */
public class StatsManager {
    private final static Logger logger = LoggerFactory.getLogger(StatsManager.class);
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long MIN_TIME_BETWEEN_STATS = TimeUnit.DAYS.toMillis(1);

    private static final Object instanceLock = new Object();
    private static StatsManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Maps keys such as "2_true" to their persisted last-sent time. Entries are added only by
     * recordUsageStat.
     */
    private final ConcurrentHashMap<String, LongPersistedField> lastSentTimesMap = new ConcurrentHashMap<String, LongPersistedField>();
    /**
     * A single thread runs tasks one after another, so the second time check sees any time stored
     * by an earlier task for the same key.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Returns the singleton StatsManager instance, creating it if
     * needed.
     * @param context required to create if needed
     * @return StatsManager instance
     */
    public static StatsManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        // The lock ensures only one instance is ever created, even when callers race.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new StatsManager(context);
            }
            return instance;
        }
    }

    private StatsManager(Context context) {
        // Keeps the application context for later AccessManager lookups on the background thread.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("StatsManager", Context.MODE_PRIVATE);
    }

    public boolean canRecordUsageStat(int mediaType, boolean isUIApp) {
        String key = generateKey(mediaType, isUIApp);
        LongPersistedField lastSentTime = lastSentTimesMap.get(key);
        // Reads only the in-memory map, so a key that recordUsageStat has not yet touched in this
        // process returns true. The comparison is strict: a stat sent at time T blocks until
        // T+86,400,000 and is allowed one millisecond later.
        return lastSentTime == null || System.currentTimeMillis() - lastSentTime.getValue() > MIN_TIME_BETWEEN_STATS;

    }

    public void recordUsageStat(int mediaType, boolean isUIApp) {
        String key = generateKey(mediaType, isUIApp);

        LongPersistedField lastSentTime = lastSentTimesMap.get(key);
        if (lastSentTime == null) {
            // A field with no stored value reads as 0, so a first-time key passes the elapsed-time
            // check.
            lastSentTime = new LongPersistedField(prefs, key, 0L);
            // If another thread registered the key first, its field is used instead, so every
            // caller shares one field per key.
            LongPersistedField oldValue = lastSentTimesMap.putIfAbsent(key, lastSentTime);
            if (oldValue != null) {
                lastSentTime = oldValue;
            }
        }

        if (System.currentTimeMillis() - lastSentTime.getValue() > MIN_TIME_BETWEEN_STATS) {
            final LongPersistedField finalLastSentTime = lastSentTime;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again here because a task queued earlier for the same key may
                    // already have sent the stat and updated the time.
                    if (System.currentTimeMillis() - finalLastSentTime.getValue() > MIN_TIME_BETWEEN_STATS) {
                        AccessManager accessManager = AccessManager.getInstance(context);

                        AuthInfoSLPF authInfo = accessManager.hasAuthInfo();
                        if (authInfo == null) {
                            logger.debug("Ignoring stats request because no auth info");
                            return;
                        }

                        String uri = "sup/device/stats.json";
                        int type;
                        // Media types 1 to 3 map to themselves for a non-UI client and to 3 more
                        // for a UI app. For example, mediaType 2 with isUIApp gives type 5. Any
                        // other value is dropped without sending.
                        switch (mediaType) {
                            case 1:
                                type = isUIApp ? 4 : 1;
                                break;
                            case 2:
                                type = isUIApp ? 5 : 2;
                                break;
                            case 3:
                                type = isUIApp ? 6 : 3;
                                break;
                            default:
                                logger.debug("Ignoring stats request for unsupported mediaType {}", mediaType);
                                return;
                        }

                        // Client code 4 marks the UI app and 3 marks any other caller.
                        String client = isUIApp ? "4" : "3";
                        String request = "<pcwDevice>" +
                            "<userID>" + authInfo.getUserID() + "</userID>" +
                            "<devicePhysicalAddressText>" + DeviceUtilSLPF.getDeviceID() + "</devicePhysicalAddressText>" +
                            "<client>" + client + "</client>" +
                            "<type>" + type + "</type>" +
                            "<action>1</action>" +
                            "</pcwDevice>";

                        ConcurrentHashMap<String, String> additionalHeaders = new ConcurrentHashMap<String, String>(1);
                        // The same type value is also sent as the app-type header.
                        additionalHeaders.put("app-type", "" + type);

                        String response;
                        try {
                            logger.debug("Sending stats request: client = {}, type = {}", client, type);
                            response = accessManager.executeSecurityPostWithAdditionalHeaders(uri, request, additionalHeaders);
                        } catch (IOException e) {
                            logger.warn("Trouble performing stats request", e);
                            return;
                        }

                        if (StringUtils.isEmpty(response)) {
                            logger.warn("Received empty response for stats request");
                            return;
                        }

                        try {
                            // The expected reply has the form {"response":{"result":"success"}}.
                            // The result is compared without regard to case.
                            JSONObject responseJson = new JSONObject(response).optJSONObject("response");
                            if (responseJson == null) {
                                logger.warn("No 'response' element in stats response {}", response);
                                return;
                            }

                            String success = responseJson.optString("result");
                            if (!"success".equalsIgnoreCase(success)) {
                                logger.warn("Error in stats response {}", response);
                                return;
                            }
                        } catch (JSONException e) {
                            logger.warn("Trouble parsing stats response {}", response);
                        }

                        logger.debug("Got success response for stats request: client = {}, type = {}", client, type);
                        // Storing the time here makes later checks for this key wait another full
                        // day.
                        finalLastSentTime.setValue(System.currentTimeMillis());
                    }
                }
            });
        }
    }

    private String generateKey(int mediaType, boolean isUIApp) {
        // Keys join the media type and the flag, so mediaType 1 with isUIApp false gives
        // "1_false".
        return mediaType + "_" + isUIApp;
    }
}
