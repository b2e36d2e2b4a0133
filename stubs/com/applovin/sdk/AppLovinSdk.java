package com.applovin.sdk;

/**
 * Stand-in for the MAX ad SDK's entry class: only the SDK version, a value read at run time.
 */
public class AppLovinSdk {
    /**
     * Not final here; the SDK declares a constant.
     */
    public static String VERSION = "13.3.1";
}
