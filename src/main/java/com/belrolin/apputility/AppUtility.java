/*
 * Static app-wide helpers: the app's target SDK level, reads from the default shared preferences,
 * and the process's resident memory. Initialize stores the Application that the preference getters
 * use. Those getters return their default on any exception.
 */
package com.belrolin.apputility;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AppUtility {
    /**
     * Stays 0 until Initialize runs with a non-null Application.
     */
    public  static int AndroidTargetApi;
    private static Application _application;

    private static final String UsedRamFieldName = "VmRSS";

    public static long GetCurrentRamUsageMb() {
        // VmRSS is reported in kB, so 204800 becomes 200 MB; a missing field yields -1, which
        // integer division turns into 0.
        return ParseStatusField(UsedRamFieldName) / 1024;
    }

    public static int GetPreferenceInt(String key, int defaultValue) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_application);
            return sharedPref.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String GetPreferenceString(String key) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_application);
            return sharedPref.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    protected static void Initialize(Application application) {
        _application = application;

        try {
            if (_application != null) {
                ApplicationInfo applicationInfo = _application.getApplicationInfo();
                AndroidTargetApi = applicationInfo.targetSdkVersion;
            }
        } catch (Exception e) { }
    }

    /**
     * Scans /proc/self/status for a line starting with the key and a colon. Splitting "VmRSS:
     * 204800 kB" on whitespace gives parts[1] = 204800. Returns -1 when the file can't be read or
     * no such line has a value.
     */
    private static long ParseStatusField(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key + ":")) {
                    String[] parts = line.split("\\s+");

                    if (parts.length >= 2) {
                        return Long.parseLong(parts[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }
}
