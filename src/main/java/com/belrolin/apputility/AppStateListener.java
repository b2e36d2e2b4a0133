/*
 * Forwards process-wide foreground and background changes to one registered AppStateCallback.
 * Initialize creates a single instance and registers it with ProcessLifecycleOwner. The process
 * lifecycle's onStart and onStop then drive invokeAppForeground, and the other lifecycle events
 * are ignored.
 */
package com.belrolin.apputility;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

public class AppStateListener implements DefaultLifecycleObserver {
    private AppStateCallback appStateCallback;
    private static AppStateListener instance;

    /**
     * Initialize must run first, since this writes into the shared instance; passing null stops
     * further notifications.
     */
    public static void setCallback(AppStateCallback appStateCallback) {
        instance.appStateCallback = appStateCallback;
    }

    public static void Initialize() {
        if (instance == null) {
            instance = new AppStateListener();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
        }
    }

    private void invokeAppForeground(boolean isForeground) {
        // The field is read once so that a concurrent setCallback cannot swap it between the null
        // check and the call.
        AppStateCallback cb = appStateCallback;

        if (cb != null) {
            if (isForeground) {
                cb.onForeground();
            } else {
                cb.onBackground();
            }
        }
    }

// -- DefaultLifecycleObserver Implementation --

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        invokeAppForeground(true);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        invokeAppForeground(false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }
}
