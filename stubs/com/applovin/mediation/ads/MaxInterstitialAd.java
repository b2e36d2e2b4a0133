package com.applovin.mediation.ads;

/**
 * Stand-in for the MAX ad SDK's interstitial ad. No network: a load makes the ad ready, and
 * destroy makes it not ready.
 */
public class MaxInterstitialAd {
    private boolean ready;

    /**
     * Ready at once; the SDK loads asynchronously.
     */
    public void loadAd() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
    }
}
