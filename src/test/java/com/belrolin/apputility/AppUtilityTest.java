/*
 * Robolectric tests of the app utility classes as they stand after app start. They cover the
 * target API, density and volume reads, the foreground and background callback, RAM and preference
 * reads, and the safe-area and system-bar insets. Activities started here are kept in controller,
 * so tearDown always takes them through pause, stop and destroy and leaves no live activity for
 * the next test.
 */
package com.belrolin.apputility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowManager;


import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void appStartSetsUpTheUtilities() {
        // No call sets these values up, so app start alone must have filled them in.
        assertEquals(34, AppUtility.AndroidTargetApi);
        assertEquals(app.getResources().getDisplayMetrics().density, ScreenUtility.GetDensity(), 0f);
        assertEquals(15, SoundUtility.getMaxVolume());
    }

    @Test
    public void volumeComesFromTheAudioManager() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume, maximum and mute are each set separately, so each getter is shown to read its
        // own value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        shadowOf(audio).setStreamMaxVolume(12);
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        assertEquals(List.of(6, 12, true),
                List.of(SoundUtility.getVolume(), SoundUtility.getMaxVolume(), SoundUtility.isMuted()));
    }

    @Test
    public void callbackHearsForegroundAndBackground() {
        List<String> heard = new ArrayList<>();
        AppStateListener.setCallback(new AppStateCallback() {
            public void onForeground() { heard.add("foreground"); }
            public void onBackground() { heard.add("background"); }
        });
        // setup takes the activity through resume, which must raise exactly one foreground call.
        controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("foreground"), heard);
        controller.pause().stop();
        // The background call comes from delayed work on the main looper. Idling one second of
        // looper time lets it run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("foreground", "background"), heard);
        controller.destroy();
        // Cleared so that tearDown does not destroy the activity a second time.
        controller = null;
    }

    @Test
    public void ramUseAndPreferences() throws Exception {
        long rssKb = 0;
        // Reads this process's resident set size in kB from the kernel, as a measure that does not
        // depend on the code under test.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("VmRSS:")) rssKb = Long.parseLong(line.split("\\s+")[1]);
            }
        }
        long usedMb = AppUtility.GetCurrentRamUsageMb();
        // Dividing kB by 1024 gives MB. For 512000 kB that is 500, so usedMb must fall between 301
        // and 699. The margin allows for memory changing between the two reads.
        assertTrue(usedMb > 0 && Math.abs(usedMb - rssKb / 1024) < 200);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("level", 7).putString("name", "Ann").commit();
        assertEquals(7, AppUtility.GetPreferenceInt("level", -1));
        // A missing int key gives the supplied default, and a missing string key gives the empty
        // string.
        assertEquals(-1, AppUtility.GetPreferenceInt("missing", -1));
        assertEquals("Ann", AppUtility.GetPreferenceString("name"));
        assertEquals("", AppUtility.GetPreferenceString("missing"));
    }

    @Test
    public void insetsFollowThemeWindowAndRootInsets() throws Exception {
        // With no activity started, both insets are zero.
        assertInsets(ScreenUtility.GetSafeAreaInsets(), 0, 0, 0, 0);
        assertInsets(ScreenUtility.GetSystemBarsInsets(), 0, 0, 0, 0);

        // Translucent bars, an 80 px status bar, a 96 px top cutout and a 48 px navigation bar.
        Activity activity = startActivity(true, 80, 96);
        // The safe area takes the larger top value, 96 from the cutout, while the system bars
        // report the status bar's 80. Both include the 48 at the bottom.
        assertInsets(ScreenUtility.GetSafeAreaInsets(), 0, 96, 0, 48);
        assertInsets(ScreenUtility.GetSystemBarsInsets(), 0, 80, 0, 48);
        assertEquals(activity, ActivityUtility.GetLastForegroundActivity());
    }

    @Test
    public void untranslucentBarsCountOnlyWhenTargetingAndroid15() throws Exception {
        // With bars that are not translucent, the system bars count nothing at the default target
        // API. The same insets count once the target is 35.
        startActivity(false, 80, 0);
        assertInsets(ScreenUtility.GetSystemBarsInsets(), 0, 0, 0, 0);
        int targetApi = AppUtility.AndroidTargetApi;
        AppUtility.AndroidTargetApi = 35;
        try {
            assertInsets(ScreenUtility.GetSystemBarsInsets(), 0, 80, 0, 48);
        } finally {
            AppUtility.AndroidTargetApi = targetApi;
        }
    }

    @Test
    public void cutoutSideCoveredByABarDoesNotCount() throws Exception {
        // The status bar (100) is taller than the cutout (96), so the cutout adds nothing and,
        // with bars that are not translucent, the safe area stays zero.
        startActivity(false, 100, 96);
        assertInsets(ScreenUtility.GetSafeAreaInsets(), 0, 0, 0, 0);
    }

    /**
     * Builds the activity, applies the theme, and lets content use the cutout area. It then writes
     * made-up insets straight into the view root's last-insets field, which the screen utility
     * calls above go on to read.
     */
    private Activity startActivity(boolean translucent, int statusBar, int cutout) throws Exception {
        controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        if (translucent) {
            // The theme must be set before setup creates the window, or it would not apply to it.
            activity.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
        }
        controller.setup();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(params);

        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, statusBar, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, cutout, 0, 0))
                .build();
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // Reflection is needed because the field is private. The test depends on the field keeping
        // this name in the platform class.
        Field last = ViewRootImpl.class.getDeclaredField("mLastWindowInsets");
        last.setAccessible(true);
        last.set(root, insets);
        return activity;
    }

    private static void assertInsets(NativeInsets insets, int left, int top, int right, int bottom) {
        // Comparing lists makes a failure show all four sides at once.
        assertEquals(List.of(left, top, right, bottom),
                List.of(insets.left, insets.top, insets.right, insets.bottom));
    }
}
