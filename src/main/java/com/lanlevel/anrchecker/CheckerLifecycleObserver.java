/*
 * Holds a flag that process lifecycle callbacks set and reset clears, which lets the checker tell
 * whether a lifecycle change happened during a check. Adding and removing the observer are posted
 * to the main looper, where ProcessLifecycleOwner requires them.
 */
package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

public class CheckerLifecycleObserver implements DefaultLifecycleObserver {
    private boolean wasPause = false;

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        wasPause = true;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        wasPause = true;
    }

    public boolean getWasPause() {
        return wasPause;
    }

    /**
     * Posting returns at once, so the observer may not yet be added when this method returns.
     */
    public void registerLifecycleObserver () {
        // Lifecycle observer should be added from the main thread
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
    }

    public void unregisterLifecycleObserver () {
        // Lifecycle observer should be removed from the main UI thread
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
    }

    public void reset() {
        wasPause = false;
    }
}
