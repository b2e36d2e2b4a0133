package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the SafeDK logger that instrumented calls report through: it logs the line.
 */
public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
