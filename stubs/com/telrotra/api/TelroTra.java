/*
 * Stand-in for the analytics client library: a small replacement written from the calls
 * TelroTraPlugin makes. Events are kept in memory, in order, and posted as JSON to the server
 * address on a single worker thread.
 */
package com.telrotra.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TelroTra {
    private static final String TAG = "TelroTra";
    private static final String LIBRARY_VERSION = "0.1.0";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final Set<String> COPPA_FIELDS = new HashSet<>(Arrays.asList(
            TrackingOptions.ADID, TrackingOptions.APP_SET_ID, TrackingOptions.CITY,
            TrackingOptions.IP_ADDRESS, TrackingOptions.LAT_LNG));
    private static final Map<String, TelroTra> instances = new HashMap<>();

    public boolean isDebug;

    private final String apiKey;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, JSONObject> abProperties = new LinkedHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "telrotra-upload");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> periodicUpload;

    private SharedPreferences prefs;
    private String appSecret;
    private String serverUrl = zoneUrl(TelroTraServerZone.getServerZone(null), true);
    private String deviceId;
    private String carrier;
    private String versionName;
    private long sessionId = -1;
    private long lastEventTime = -1;
    private long minTimeBetweenSessionsMillis = 5 * 60 * 1000;
    private boolean trackSessionEvents;
    private boolean foregroundTracking;
    private boolean optOut;
    private boolean offline;
    private boolean coppaControl;
    private TrackingOptions trackingOptions = new TrackingOptions();
    private String platformId;
    private String appsFlyerId;
    private String libraryName = "telrotra-api";
    private Integer gameLevel;
    private Integer gameSubLevel;
    private boolean useDynamicConfig;
    private boolean disableCertificatePinning;
    private boolean useAdvertisingIdForDeviceId;
    private boolean useAppSetIdForDeviceId;

    private TelroTra(String apiKey) {
        this.apiKey = apiKey;
    }

    /** One client per api key, created on first use. */
    public static synchronized TelroTra getInstance(String apiKey) {
        TelroTra client = instances.get(apiKey);
        if (client == null) {
            client = new TelroTra(apiKey);
            instances.put(apiKey, client);
        }
        return client;
    }

    public void initialize(Context context, String appSecret) {
        initialize(context, appSecret, null);
    }

    /**
     * Loads (or creates and stores) the device id, reads the device fields and starts the first
     * session; a non-null serverUrl replaces the server address.
     */
    public synchronized void initialize(Context context, String appSecret, String serverUrl) {
        this.appSecret = appSecret;
        if (serverUrl != null) {
            this.serverUrl = serverUrl;
        }
        prefs = context.getSharedPreferences("telrotra." + apiKey, Context.MODE_PRIVATE);
        if (deviceId == null) {
            deviceId = prefs.getString(DEVICE_ID_KEY, null);
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        saveDeviceId();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = telephony == null ? null : telephony.getNetworkOperatorName();
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        if (sessionId < 0) {
            startSession(System.currentTimeMillis());
        }
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null, false);
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        logEvent(eventType, eventProperties, false);
    }

    public synchronized void logEvent(String eventType, JSONObject eventProperties, boolean isStartingTime) {
        long now = System.currentTimeMillis();
        addEvent(eventType, eventProperties, isStartingTime, now, sessionId);
        if (sessionId >= 0) {
            lastEventTime = now;
        }
    }

    /** Posts the kept events on the worker thread; they are dropped once the server answers 2xx. */
    public void uploadEvents() {
        executor.execute(this::upload);
    }

    /** Uploads every periodMillis from now on; 0 or less stops the periodic upload. */
    public synchronized void setEventUploadPeriodMillis(int periodMillis) {
        if (periodicUpload != null) {
            periodicUpload.cancel(false);
        }
        periodicUpload = periodMillis > 0
                ? executor.scheduleAtFixedRate(this::upload, periodMillis, periodMillis, TimeUnit.MILLISECONDS)
                : null;
    }

    public synchronized void enableForegroundTracking(Application application) {
        if (foregroundTracking) {
            return;
        }
        foregroundTracking = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                onEnterForeground(System.currentTimeMillis());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                onExitForeground(System.currentTimeMillis());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public synchronized long getSessionId() {
        return sessionId;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        saveDeviceId();
    }

    public synchronized void regenerateDeviceId() {
        setDeviceId(UUID.randomUUID().toString());
    }

    /** No advertising id on this host: the device id stays as it is. */
    public synchronized void useAdvertisingIdForDeviceId() {
        useAdvertisingIdForDeviceId = true;
    }

    /** No app set id on this host: the device id stays as it is. */
    public synchronized void useAppSetIdForDeviceId() {
        useAppSetIdForDeviceId = true;
    }

    public synchronized void setAbProperties(String testName, JSONObject testRecord) {
        if (testRecord == null) {
            abProperties.remove(testName);
        } else {
            abProperties.put(testName, testRecord);
        }
    }

    public synchronized void clearAbProperties() {
        abProperties.clear();
    }

    public synchronized void setGameLevelNumber(int majorGameLevelNumber) {
        gameLevel = majorGameLevelNumber;
        gameSubLevel = null;
    }

    public synchronized void setGameLevelNumber(int generalLevel, int subLevel) {
        gameLevel = generalLevel;
        gameSubLevel = subLevel;
    }

    public synchronized void setPlatformID(String platformId) {
        this.platformId = platformId;
    }

    public synchronized void setAppsFlyerId(String appsFlyerId) {
        this.appsFlyerId = appsFlyerId;
    }

    public synchronized void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public synchronized void setTrackingOptions(TrackingOptions options) {
        trackingOptions = options;
    }

    public synchronized void enableCoppaControl() {
        coppaControl = true;
    }

    public synchronized void disableCoppaControl() {
        coppaControl = false;
    }

    /** Opting out drops the kept events and keeps none until opted in again. */
    public synchronized void setOptOut(boolean optOut) {
        this.optOut = optOut;
        if (optOut) {
            events.clear();
        }
    }

    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized void setMinTimeBetweenSessionsMillis(long minTimeBetweenSessionsMillis) {
        this.minTimeBetweenSessionsMillis = minTimeBetweenSessionsMillis;
    }

    public synchronized void trackSessionEvents(boolean trackSessions) {
        trackSessionEvents = trackSessions;
    }

    public synchronized void setServer(String url) {
        serverUrl = url;
    }

    public synchronized void setServerUrl(String url) {
        serverUrl = url;
    }

    public synchronized void setServerZone(TelroTraServerZone zone, boolean useSSL) {
        serverUrl = zoneUrl(zone, useSSL);
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public synchronized void setUseDynamicConfig(boolean useDynamicConfig) {
        this.useDynamicConfig = useDynamicConfig;
    }

    public synchronized void setDisableCertificatePinning(boolean disableCertificatePinning) {
        this.disableCertificatePinning = disableCertificatePinning;
    }

    public String getLibraryVersion() {
        return LIBRARY_VERSION;
    }

    private static String zoneUrl(TelroTraServerZone zone, boolean useSSL) {
        return (useSSL ? "https://" : "http://") + zone.getHost() + "/";
    }

    private void saveDeviceId() {
        if (prefs != null) {
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
    }

    private synchronized void onEnterForeground(long now) {
        if (sessionId >= 0 && now - lastEventTime > minTimeBetweenSessionsMillis) {
            startSession(now);
        }
    }

    private synchronized void onExitForeground(long now) {
        if (sessionId >= 0) {
            lastEventTime = now;
        }
    }

    private void startSession(long now) {
        if (sessionId >= 0 && trackSessionEvents) {
            addEvent("session_end", null, false, lastEventTime, sessionId);
        }
        sessionId = now;
        lastEventTime = now;
        if (trackSessionEvents) {
            addEvent("session_start", null, false, now, sessionId);
        }
    }

    private void addEvent(String eventType, JSONObject properties, boolean isStartingTime, long time, long session) {
        if (optOut) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event_type", eventType);
            event.put("time", time);
            event.put("session_id", session);
            event.put("device_id", deviceId);
            event.put("event_properties", properties == null ? new JSONObject() : new JSONObject(properties.toString()));
            event.put("is_starting_time", isStartingTime);
            JSONObject ab = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : abProperties.entrySet()) {
                ab.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
            }
            event.put("ab_properties", ab);
            event.put("game_level", gameLevel);
            event.put("game_sub_level", gameSubLevel);
            event.put("platform_id", platformId);
            event.put("appsflyer_id", appsFlyerId);
            event.put("library", libraryName);
            putField(event, TrackingOptions.DEVICE_BRAND, Build.BRAND);
            putField(event, TrackingOptions.DEVICE_MANUFACTURER, Build.MANUFACTURER);
            putField(event, TrackingOptions.DEVICE_MODEL, Build.MODEL);
            putField(event, TrackingOptions.OS_NAME, "android");
            putField(event, TrackingOptions.OS_VERSION, Build.VERSION.RELEASE);
            putField(event, TrackingOptions.API_LEVEL, Build.VERSION.SDK_INT);
            putField(event, TrackingOptions.PLATFORM, "Android");
            putField(event, TrackingOptions.LANGUAGE, Locale.getDefault().getLanguage());
            putField(event, TrackingOptions.COUNTRY, Locale.getDefault().getCountry());
            putField(event, TrackingOptions.CARRIER, carrier);
            putField(event, TrackingOptions.VERSION_NAME, versionName);
            events.add(event);
            if (isDebug) {
                Log.d(TAG, "Logged " + event);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Event " + eventType + " not logged", e);
        }
    }

    /** Null values are left out, as are fields disabled by the tracking options or COPPA control. */
    private void putField(JSONObject event, String field, Object value) throws JSONException {
        if (value != null && !trackingOptions.isDisabled(field) && !(coppaControl && COPPA_FIELDS.contains(field))) {
            event.put(field, value);
        }
    }

    private void upload() {
        List<JSONObject> batch;
        String url;
        synchronized (this) {
            if (offline || events.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(events);
            url = serverUrl;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("api_key", apiKey);
            payload.put("events", new JSONArray(batch));
            int status = post(url, payload.toString());
            if (status >= 200 && status < 300) {
                synchronized (this) {
                    events.removeAll(batch);
                }
            }
            if (isDebug) {
                Log.d(TAG, "Uploaded " + batch.size() + " events to " + url + ": HTTP " + status);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Upload to " + url + " failed", e);
        }
    }

    private static int post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
