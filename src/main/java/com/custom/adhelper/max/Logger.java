/*
 * Wraps Android Log behind one static switch that gates info and error output, and formats varargs
 * messages with the US locale.
 */
package com.custom.adhelper.max;

import android.util.Log;

import java.util.Locale;

public class Logger {

    /**
     * Enabled by default and shared by every caller in the process.
     */
    private static boolean _areLogsEnabled = true;

    public static void SetLogsEnabled(boolean enabled) {
        _areLogsEnabled = enabled;
    }

    public static void Info(String tag, String message) {
        if (!_areLogsEnabled) return;

        Log.i(tag, message);
    }

    public static void Info(String tag, String message, Object... args) {
        if (!_areLogsEnabled) return;

        // The US locale keeps number formatting the same whatever the device language is.
        Log.i(tag, String.format(Locale.US, message, args));
    }

    public static void Error(String tag, String message) {
        if (!_areLogsEnabled) return;

        Log.e(tag, message);
    }

    public static void Error(String tag, String message, Object... args) {
        if (!_areLogsEnabled) return;

        Log.e(tag, String.format(Locale.US, message, args));
    }

    /**
     * Unlike the other methods, this ignores the switch and always logs, including the stack
     * trace.
     */
    public static void Exception(String tag, String message, Exception exception) {
        Log.e(tag, message, exception);
    }
}
