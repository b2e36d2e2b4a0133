/*
 * Captures, for one activity, whether its window draws under the status bar, under the navigation
 * bar and into the display cutout, plus the root view's fitsSystemWindows flag. All of these are
 * read once in the constructor. ScreenUtility builds one per inset query and uses the flags to
 * decide which insets count. When the app both targets and runs on Android 15 or later, all three
 * areas are taken as drawn under, matching that release's enforced edge-to-edge layout.
 */
package com.belrolin.apputility;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

public class ThemeSettings {
    private boolean _windowTranslucentNavigation;
    private boolean _windowTranslucentStatus;
    /**
     * Defaults to true and stays so if the constructor returns early; the other flags default to
     * false.
     */
    private boolean _fitsSystemWindows       = true;
    private boolean _layoutInDisplayCutout;

    public ThemeSettings(Activity activity) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();

        Resources.Theme theme = activity.getTheme();
        if (theme == null) {
            return;
        }

        TypedArray ta = null;
        // Both the app's target SDK and the device must be at Android 15 or above.
        // AndroidTargetApi is 0 until AppUtility.Initialize runs, which forces the theme-attribute
        // path.
        boolean isTargetedForAndroid15 = (AppUtility.AndroidTargetApi >= Build.VERSION_CODES.VANILLA_ICE_CREAM) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM);

        try {
            if (isTargetedForAndroid15) {
                _windowTranslucentNavigation = true;
                _windowTranslucentStatus     = true;
            } else {
                // Indices 0 and 1 of the returned array follow the order of this attribute list.
                ta = theme.obtainStyledAttributes(new int[]{
                        android.R.attr.windowTranslucentNavigation,
                        android.R.attr.windowTranslucentStatus
                });

                _windowTranslucentNavigation = ta.getBoolean(0, false);
                _windowTranslucentStatus     = ta.getBoolean(1, false);
            }
        } catch (Exception e) {
        } finally {
            // Recycled in finally so the TypedArray is released even when reading fails; a failure
            // leaves both bar flags false.
            if (ta != null) {
                ta.recycle();
            }
        }

        _fitsSystemWindows = ViewCompat.getFitsSystemWindows(decorView.getRootView());

        if (isTargetedForAndroid15) {
            _layoutInDisplayCutout = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();

            // From Android P the window's cutout mode decides; below P the flag stays false.
            int layoutInDisplayCutoutMode = windowLayoutParams.layoutInDisplayCutoutMode;

            _layoutInDisplayCutout = false;

            // ALWAYS counts only on Android R and later, while SHORT_EDGES counts from P onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
                    _layoutInDisplayCutout = true;
                }
            }

            if (layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                _layoutInDisplayCutout = true;
            }
        }
    }

    public boolean getWindowTranslucentNavigation() {
        return _windowTranslucentNavigation;
    }

    public boolean getWindowTranslucentStatus() {
        return _windowTranslucentStatus;
    }

    public boolean getFitsSystemWindows() {
        return _fitsSystemWindows;
    }

    public boolean getLayoutInDisplayCutout() {
        return _layoutInDisplayCutout;
    }

    public String toString() {
        return "[ThemeAttributes: WindowTranslucentNavigation: " + _windowTranslucentNavigation +  ", " +
                                 "WindowTranslucentStatus: "     + _windowTranslucentStatus     +  ", " +
                                 "FitsSystemWindows: "           + _fitsSystemWindows           +  ", " +
                                 "LayoutInDisplayCutout: "       + _layoutInDisplayCutout + "]";
    }
}
