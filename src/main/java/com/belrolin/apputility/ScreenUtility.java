/*
 * Computes the screen margins, in pixels, that content should keep clear of. It reads the root
 * window insets of the activity returned by ActivityUtility.GetLastForegroundActivity. Each bar's
 * insets count only when ThemeSettings says the window draws under that bar, and GetSafeAreaInsets
 * also weighs display-cutout insets; each side's result is the largest counted inset. Both inset
 * getters return all zeros when there is no activity, window or attached insets. GetDensity gives
 * the factor for converting pixels to dp.
 */
package com.belrolin.apputility;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ScreenUtility {
    /**
     * Set by Initialize and used only for display metrics.
     */
    private static Application _application;

    protected static void Initialize(Application application) {
        _application = application;
    }

    public static NativeInsets GetSafeAreaInsets() {
        // Kept as the all-zero result for each early return below.
        NativeInsets result = new NativeInsets(0, 0, 0, 0);

        Activity activity = ActivityUtility.GetLastForegroundActivity();

        if (activity == null) {
            return result;
        }

        Window window = activity.getWindow();

        if (window == null) {
            return result;
        }

        // Null when the decor view is not attached to a window.
        WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(window.getDecorView());

        if (rootWindowInsets == null) {
            return result;
        }

        // Built on each call, so a change to the activity's theme or cutout mode is picked up the
        // next time.
        ThemeSettings themeSettings = new ThemeSettings(activity);

        Insets statusBarInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        int statusBarInsetLeft   = 0;
        int statusBarInsetTop    = 0;
        int statusBarInsetRight  = 0;
        int statusBarInsetBottom = 0;

        // Status bar insets count only when the window draws content under the bar; otherwise they
        // stay 0.
        if (themeSettings.getWindowTranslucentStatus()) {
            statusBarInsetLeft   = statusBarInsets.left;
            statusBarInsetTop    = statusBarInsets.top;
            statusBarInsetRight  = statusBarInsets.right;
            statusBarInsetBottom = statusBarInsets.bottom;
        }

        Insets navigationBarInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        int navigationBarInsetLeft   = 0;
        int navigationBarInsetTop    = 0;
        int navigationBarInsetRight  = 0;
        int navigationBarInsetBottom = 0;

        // The same gating applies to the navigation bar.
        if (themeSettings.getWindowTranslucentNavigation()) {
            navigationBarInsetLeft   = navigationBarInsets.left;
            navigationBarInsetTop    = navigationBarInsets.top;
            navigationBarInsetRight  = navigationBarInsets.right;
            navigationBarInsetBottom = navigationBarInsets.bottom;
        }

        Insets displayCutoutInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
        int displayCutoutInsetLeft   = 0;
        int displayCutoutInsetTop    = 0;
        int displayCutoutInsetRight  = 0;
        int displayCutoutInsetBottom = 0;

        // A cutout side counts only if it is strictly larger than both raw bar insets on that
        // side, compared before translucency gating. A top cutout of 80 with a status bar top of
        // 96 leaves 0, since the bar already covers it. A left cutout of 100 with both bars at 0
        // on the left counts as 100.
        if (themeSettings.getLayoutInDisplayCutout()) {
            if ((displayCutoutInsets.left > navigationBarInsets.left) && (displayCutoutInsets.left > statusBarInsets.left)) {
                displayCutoutInsetLeft = displayCutoutInsets.left;
            }

            if ((displayCutoutInsets.top > navigationBarInsets.top) && (displayCutoutInsets.top > statusBarInsets.top)) {
                displayCutoutInsetTop = displayCutoutInsets.top;
            }

            if ((displayCutoutInsets.right > navigationBarInsets.right) && (displayCutoutInsets.right > statusBarInsets.right)) {
                displayCutoutInsetRight = displayCutoutInsets.right;
            }

            if ((displayCutoutInsets.bottom > navigationBarInsets.bottom) && (displayCutoutInsets.bottom > statusBarInsets.bottom)) {
                displayCutoutInsetBottom = displayCutoutInsets.bottom;
            }
        }

        // Each side takes the largest of the three candidates: a top with status 96, navigation 0
        // and cutout 0 gives 96.
        int insetLeft   = Math.max(displayCutoutInsetLeft,   Math.max(statusBarInsetLeft,   navigationBarInsetLeft));
        int insetTop    = Math.max(displayCutoutInsetTop,    Math.max(statusBarInsetTop,    navigationBarInsetTop));
        int insetRight  = Math.max(displayCutoutInsetRight,  Math.max(statusBarInsetRight,  navigationBarInsetRight));
        int insetBottom = Math.max(displayCutoutInsetBottom, Math.max(statusBarInsetBottom, navigationBarInsetBottom));

        result = new NativeInsets(insetLeft, insetTop, insetRight, insetBottom);

        return result;
    }

    /**
     * Follows the same steps as GetSafeAreaInsets without the cutout candidate, so a side blocked
     * only by a cutout reports 0 here.
     */
    public static NativeInsets GetSystemBarsInsets() {
        NativeInsets result = new NativeInsets(0, 0, 0, 0);

        Activity activity = ActivityUtility.GetLastForegroundActivity();

        if (activity == null) {
            return result;
        }

        Window window = activity.getWindow();

        if (window == null) {
            return result;
        }

        WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(window.getDecorView());

        if (rootWindowInsets == null) {
            return result;
        }

        ThemeSettings themeSettings = new ThemeSettings(activity);

        Insets statusBarInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        int statusBarInsetLeft   = 0;
        int statusBarInsetTop    = 0;
        int statusBarInsetRight  = 0;
        int statusBarInsetBottom = 0;

        if (themeSettings.getWindowTranslucentStatus()) {
            statusBarInsetLeft   = statusBarInsets.left;
            statusBarInsetTop    = statusBarInsets.top;
            statusBarInsetRight  = statusBarInsets.right;
            statusBarInsetBottom = statusBarInsets.bottom;
        }

        Insets navigationBarInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        int navigationBarsInsetLeft   = 0;
        int navigationBarsInsetTop    = 0;
        int navigationBarsInsetRight  = 0;
        int navigationBarsInsetBottom = 0;

        if (themeSettings.getWindowTranslucentNavigation()) {
            navigationBarsInsetLeft   = navigationBarInsets.left;
            navigationBarsInsetTop    = navigationBarInsets.top;
            navigationBarsInsetRight  = navigationBarInsets.right;
            navigationBarsInsetBottom = navigationBarInsets.bottom;
        }

        // Each side takes the larger of the two gated bar insets: a bottom with status 0 and
        // navigation 48 gives 48.
        int insetLeft   = Math.max(statusBarInsetLeft,   navigationBarsInsetLeft);
        int insetTop    = Math.max(statusBarInsetTop,    navigationBarsInsetTop);
        int insetRight  = Math.max(statusBarInsetRight,  navigationBarsInsetRight);
        int insetBottom = Math.max(statusBarInsetBottom, navigationBarsInsetBottom);

        result = new NativeInsets(insetLeft, insetTop, insetRight, insetBottom);

        return result;
    }

    public static float GetDensity() {
        // Initialize must have stored the Application first.
        DisplayMetrics displayMetrics = _application.getResources().getDisplayMetrics();

        // density is the pixels-per-dp factor, so 2.75 turns 48 px into about 17.5 dp.
        return displayMetrics.density;
    }
}
