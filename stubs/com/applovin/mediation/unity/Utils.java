package com.applovin.mediation.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the MAX Unity plugin's helpers: the current activity is Unity's.
 */
public class Utils {
    private static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
