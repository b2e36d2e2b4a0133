/*
 * Tracks live activities through application lifecycle callbacks, so GetLastForegroundActivity can
 * return the one most recently resumed. The callbacks and the getter share the list and all
 * synchronize on the class monitor. Initialize must run before the list holds anything.
 */
package com.belrolin.apputility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are not destroyed, in the order they last came to the foreground.
 */
public class ActivityUtility {
    /**
     * Ordered from the oldest resume to the newest, so the last element is the most recent. An
     * activity appears at most once.
     */
    private static List<Activity> _foregroundOrder = new ArrayList<>();

    protected static void Initialize(Application application) {
        // A fresh list drops any activities left from an earlier Initialize.
        _foregroundOrder = new ArrayList<>();

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (ActivityUtility.class) {
                    // Removing before adding moves an activity that resumes again to the end
                    // instead of listing it twice. Resuming A, then B, then A again gives [B, A].
                    _foregroundOrder.remove(activity);
                    _foregroundOrder.add(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (ActivityUtility.class) {
                    // Paused or stopped activities stay in the list; only destruction removes one.
                    // The last entry may therefore be in the background.
                    _foregroundOrder.remove(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Returns null when no activity has come to the foreground, or all that did are destroyed.
     */
    public static synchronized Activity GetLastForegroundActivity() {
        if (_foregroundOrder.isEmpty()) {
            return null;
        }
        return _foregroundOrder.get(_foregroundOrder.size() - 1);
    }
}
