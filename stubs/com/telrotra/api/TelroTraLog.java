/*
 * Stand-in for the analytics client library: a small replacement written from the calls
 * TelroTraPlugin makes. The plugin only fetches the logger, so this is a bare handle.
 */
package com.telrotra.api;

public class TelroTraLog {
    private static final TelroTraLog INSTANCE = new TelroTraLog();

    private TelroTraLog() {
    }

    public static TelroTraLog getLogger() {
        return INSTANCE;
    }
}
