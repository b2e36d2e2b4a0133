/*
 * Stand-in for the analytics client library: a small replacement written from the calls
 * TelroTraPlugin makes. Each zone names its server host (example hostnames only).
 */
package com.telrotra.api;

public enum TelroTraServerZone {
    US("api.telrotra.example"),
    EU("api.eu.telrotra.example");

    private final String host;

    TelroTraServerZone(String host) {
        this.host = host;
    }

    String getHost() {
        return host;
    }

    /** Matches the zone name ignoring case; an unknown name or null gives US. */
    public static TelroTraServerZone getServerZone(String name) {
        for (TelroTraServerZone zone : values()) {
            if (zone.name().equalsIgnoreCase(name)) {
                return zone;
            }
        }
        return US;
    }
}
