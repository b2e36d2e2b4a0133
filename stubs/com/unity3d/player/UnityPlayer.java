package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which hosts the game and is not here: only the static
 * currentActivity that the host sets to the game's activity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
