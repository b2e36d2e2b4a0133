/*
 * Two hooks the game implements to hear when the app moves to the foreground or to the background.
 */
package com.belrolin.apputility;

/**
 * Implemented by the game and handed in with AppStateListener.setCallback.
 */
public interface AppStateCallback {
    void onForeground();
    void onBackground();
}
