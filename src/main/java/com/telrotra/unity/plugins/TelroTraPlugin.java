/*
 * Exposes TelroTra operations as static methods that take only plain parameter types. Strings
 * meant as JSON are parsed by ToJSONObject, and the tracking options string is mapped key by key
 * onto a TrackingOptions object. Apart from the static logger field, the class holds no state, so
 * all configuration lives in the TelroTra instances.
 */
package com.telrotra.unity.plugins;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.telrotra.api.TelroTra;
import com.telrotra.api.TelroTraLog;
import com.telrotra.api.TelroTraServerZone;
import com.telrotra.api.TrackingOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge for Unity: each method looks up the TelroTra instance for the given apiKey and
 * forwards the call, so every call must pass the same key used at init.
 */
public class TelroTraPlugin {
    private static final TelroTraLog logger = TelroTraLog.getLogger();

    /**
     * Parses text into a JSONObject. Malformed input prints a stack trace and returns null instead
     * of throwing, so callers must handle null: an object string such as {"a":1} yields an object,
     * while plain text yields null.
     */
    public static JSONObject ToJSONObject(String str) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Deprecated and empty: it takes no apiKey and touches no instance.
     */
    @Deprecated
    public static void endSession() {
    }

    public static void setPlatformID(String apiKey, String platformId) {
        TelroTra.getInstance(apiKey).setPlatformID(platformId);
    }

    public static void setTrackingOptions(String apiKey, String trackingOptions) {
        // Invalid JSON makes this null: the call is ignored and the options in force stay.
        JSONObject jsonOptions = ToJSONObject(trackingOptions);
        if (jsonOptions == null)
            return;
        // A new TrackingOptions is built on each call, and only keys that read as true disable a
        // field.
        TrackingOptions options = new TrackingOptions();
        // optBoolean returns the false fallback for a missing key or any value it cannot read as a
        // boolean, and it also accepts the strings true and false. For example, disableCity set to
        // true, disableADID set to the string "true" and disableDMA set to 1 disable city and ADID
        // but not DMA.
        if (jsonOptions.optBoolean("disableADID", false))
            options.disableAdid();
        if (jsonOptions.optBoolean("disableAppSetId", false))
            options.disableAppSetId();
        if (jsonOptions.optBoolean("disableCarrier", false))
            options.disableCarrier();
        if (jsonOptions.optBoolean("disableCity", false))
            options.disableCity();
        if (jsonOptions.optBoolean("disableCountry", false))
            options.disableCountry();
        if (jsonOptions.optBoolean("disableDeviceBrand", false))
            options.disableDeviceBrand();
        if (jsonOptions.optBoolean("disableDeviceManufacturer", false))
            options.disableDeviceManufacturer();
        if (jsonOptions.optBoolean("disableDeviceModel", false))
            options.disableDeviceModel();
        if (jsonOptions.optBoolean("disableDMA", false))
            options.disableDma();
        if (jsonOptions.optBoolean("disableIPAddress", false))
            options.disableIpAddress();
        if (jsonOptions.optBoolean("disableLanguage", false))
            options.disableLanguage();
        if (jsonOptions.optBoolean("disableLatLng", false))
            options.disableLatLng();
        if (jsonOptions.optBoolean("disableOSName", false))
            options.disableOsName();
        if (jsonOptions.optBoolean("disableOSVersion", false))
            options.disableOsVersion();
        if (jsonOptions.optBoolean("disableApiLevel", false))
            options.disableApiLevel();
        if (jsonOptions.optBoolean("disablePlatform", false))
            options.disablePlatform();
        if (jsonOptions.optBoolean("disableRegion", false))
            options.disableRegion();
        if (jsonOptions.optBoolean("disableVersionName", false))
            options.disableVersionName();

        // Applied once, after every key has been checked, so the instance receives the finished
        // options object in a single call.
        TelroTra.getInstance(apiKey).setTrackingOptions(options);
    }

    public static void setAppsFlyerId(String apiKey, String appsFlyerId) {
        TelroTra.getInstance(apiKey).setAppsFlyerId(appsFlyerId);
    }

    public static void setDebug(String apiKey, boolean value) {
        TelroTra.getInstance(apiKey).setDebug(value);
    }

    public static void setAbProperties(String apiKey, String testName, String testRecord) {
        // isDebug is read as a field on the instance, and the log line is written only when it is
        // set; getInstance is then called again for the actual update.
        if (TelroTra.getInstance(apiKey).isDebug)
            Log.i("TELROTRA ", "Set AB " + testName + " with properties: " + testRecord);
        // Invalid testRecord JSON is passed to setAbProperties as null.
        TelroTra.getInstance(apiKey).setAbProperties(testName, ToJSONObject(testRecord));
    }

    public static void clearAbProperties(String apiKey) {
        TelroTra.getInstance(apiKey).clearAbProperties();
    }

    public static void enableForegroundTracking(String apiKey, Application application) {
        TelroTra.getInstance(apiKey).enableForegroundTracking(application);
    }

    public static void logEvent(String apiKey, String eventName) {
        TelroTra.getInstance(apiKey).logEvent(eventName);
    }

    /**
     * The session id is returned directly from the instance; nothing is cached here.
     */
    public static long getSessionId(String apiKey) {
        return TelroTra.getInstance(apiKey).getSessionId();
    }

    public static String getDeviceId(String apiKey) {
        return TelroTra.getInstance(apiKey).getDeviceId();
    }

    public static void setDeviceId(String apiKey, String deviceId) {
        TelroTra.getInstance(apiKey).setDeviceId(deviceId);
    }

    /**
     * eventProperties must be a JSON object string; anything else is passed on as null.
     */
    public static void logEvent(String apiKey, String eventName, String eventProperties) {
        TelroTra.getInstance(apiKey).logEvent(eventName, ToJSONObject(eventProperties));
    }

    /**
     * Parses the properties the same way as the previous overload and forwards isStartingTime
     * unchanged.
     */
    public static void logEvent(String apiKey, String eventName, String eventProperties, boolean isStartingTime) {
        TelroTra.getInstance(apiKey).logEvent(eventName, ToJSONObject(eventProperties), isStartingTime);
    }

    public static void enableCoppaControl(String apiKey) {
        TelroTra.getInstance(apiKey).enableCoppaControl();
    }

    public static void disableCoppaControl(String apiKey) {
        TelroTra.getInstance(apiKey).disableCoppaControl();
    }

    public static void regenerateDeviceId(String apiKey) {
        TelroTra.getInstance(apiKey).regenerateDeviceId();
    }

    public static void useAdvertisingIdForDeviceId(String apiKey) {
        TelroTra.getInstance(apiKey).useAdvertisingIdForDeviceId();
    }

    public static void useAppSetIdForDeviceId(String apiKey) {
        TelroTra.getInstance(apiKey).useAppSetIdForDeviceId();
    }

    /**
     * Deprecated no-op like endSession: it takes no apiKey and changes nothing.
     */
    @Deprecated
    public static void startSession() {
    }

    public static void setServer(String apiKey, String url) {
        TelroTra.getInstance(apiKey).setServer(url);
    }

    /**
     * Forwards a general level and a sublevel; the overload below forwards only a major number.
     */
    public static void setGameLevelNumber(String apiKey, int generalLevel, int subLevel) {
        TelroTra.getInstance(apiKey).setGameLevelNumber(generalLevel, subLevel);
    }

    public static void setGameLevelNumber(String apiKey, int majorGameLevelNumber) {
        TelroTra.getInstance(apiKey).setGameLevelNumber(majorGameLevelNumber);
    }

    public static void setOptOut(String apiKey, boolean optOut) {
        TelroTra.getInstance(apiKey).setOptOut(optOut);
    }

    public static void setLibraryName(String apiKey, String libraryName) {
        TelroTra.getInstance(apiKey).setLibraryName(libraryName);
    }

    public static void setUseDynamicConfig(String apiKey, boolean useDynamicConfig) {
        TelroTra.getInstance(apiKey).setUseDynamicConfig(useDynamicConfig);
    }

    /**
     * The two init overloads differ only in the serverUrl argument, which the second passes to
     * initialize as given.
     */
    public static void init(String apiKey, Context context, String appSecret) {
        TelroTra.getInstance(apiKey).initialize(context, appSecret);
    }

    private static void setServerUrl(String apiKey, String url) {
        TelroTra.getInstance(apiKey).setServerUrl(url);
    }

    /**
     * The zone string is converted to a TelroTraServerZone before being applied with the SSL
     * flag.
     */
    public static void setServerZone(String apiKey, String zone, boolean shouldUseSSL) {

        TelroTraServerZone serverZone = TelroTraServerZone.getServerZone(zone);

        TelroTra.getInstance(apiKey).setServerZone(serverZone,shouldUseSSL);
    }

    public static void init(String apiKey, Context context, String appSecret, String serverUrl) {
        TelroTra.getInstance(apiKey).initialize(context, appSecret, serverUrl);
    }

    /**
     * The Unity-facing name differs from the instance method it calls, uploadEvents.
     */
    public static void forceSendEvents(String apiKey) {
        TelroTra.getInstance(apiKey).uploadEvents();
    }

    public static String getLibraryVersion(String apiKey) {
        return TelroTra.getInstance(apiKey).getLibraryVersion();
    }

    public static void setEventUploadPeriodMillis(String apiKey, int periodMillis) {
        TelroTra.getInstance(apiKey).setEventUploadPeriodMillis(periodMillis);
    }

    public static void setOffline(String apiKey, boolean offline) {
        TelroTra.getInstance(apiKey).setOffline(offline);
    }

    /**
     * Takes a long, unlike the int upload period above, and forwards it without conversion.
     */
    public static void setMinTimeBetweenSessionsMillis(String apiKey, long minTimeBetweenSessionsMillis) {
        TelroTra.getInstance(apiKey).setMinTimeBetweenSessionsMillis(minTimeBetweenSessionsMillis);
    }

    public static void setDisableCertificatePinning(String apiKey, boolean disableCertificatePinning) {
        TelroTra.getInstance(apiKey).setDisableCertificatePinning(disableCertificatePinning);
    }

    public static void trackSessionEvents(String apiKey, boolean trackSessions) {
        TelroTra.getInstance(apiKey).trackSessionEvents(trackSessions);
    }
}
