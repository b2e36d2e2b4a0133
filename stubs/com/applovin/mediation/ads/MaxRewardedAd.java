package com.applovin.mediation.ads;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MAX ad SDK's rewarded ad: one shared instance an ad unit. No network: a load
 * makes the ad ready, and destroy makes it not ready and lets go of the shared instance.
 */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private boolean ready;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    /**
     * The activity is ignored here.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return getInstance(adUnitId);
    }

    /**
     * Ready at once, with no network load or callback, unlike the SDK.
     */
    public void loadAd() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
        synchronized (MaxRewardedAd.class) {
            instances.remove(adUnitId);
        }
    }
}
