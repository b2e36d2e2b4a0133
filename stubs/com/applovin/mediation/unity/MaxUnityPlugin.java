package com.applovin.mediation.unity;

/**
 * Stand-in for the MAX Unity plugin's entry point: it owns the one ad manager of the game.
 */
public class MaxUnityPlugin {
    private static MaxUnityAdManager adManager;

    public static synchronized MaxUnityAdManager getAdManager() {
        if (adManager == null) {
            adManager = new MaxUnityAdManager();
        }
        return adManager;
    }
}
