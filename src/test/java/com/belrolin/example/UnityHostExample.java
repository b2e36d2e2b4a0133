/*
 * Runs the plugins one after another against a Robolectric app and prints each result with an
 * [example] prefix. INSTRUMENTATION_TEST looper mode keeps the test on its own thread, so the
 * activity lifecycle and the ANR checker's construction go through onMainThread while the plugins'
 * background work can finish. Each section waits on a latch or on the collector before the next
 * one begins. The activity is stopped and destroyed at the end, so the app-state callback prints
 * foreground first and background last.
 */
package com.belrolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.applovin.mediation.unity.MaxUnityAdManager;
import com.applovin.mediation.unity.MaxUnityPlugin;
import com.belrolin.analytics.AndroidUserData;
import com.belrolin.analytics.AndroidUserDataProxy;
import com.belrolin.apputility.AppStateCallback;
import com.belrolin.apputility.AppStateListener;
import com.belrolin.apputility.AppUtility;
import com.belrolin.apputility.NativeInsets;
import com.belrolin.apputility.ScreenUtility;
import com.belrolin.apputility.SoundUtility;
import com.custom.adhelper.max.MaxAdHelper;
import com.custom.adhelper.max.destroyer.IMaxAdDestroyResultData;
import com.lanlevel.anrchecker.AnrChecker;
import com.lanlevel.anrchecker.ICallback;
import com.telrotra.collector.EventCollector;
import com.telrotra.unity.plugins.TelroTraPlugin;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * Plays Unity's part: the app starts as Android starts it (Robolectric, with the manifest's
 * providers), then each plugin is called once the way the game's scripts call it, and what comes
 * back is printed. Run alone: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Set before the activity starts, so its first resume is heard.
        AppStateListener.setCallback(new AppStateCallback() {
            public void onForeground() { print("app state: foreground"); }
            public void onBackground() { print("app state: background"); }
        });
        // A one-element array carries the result out of the main-thread lambda, which cannot
        // assign a local variable.
        ActivityController<?>[] controllers = new ActivityController<?>[1];
        onMainThread(() -> controllers[0] = Robolectric.buildActivity(Activity.class).setup());
        ActivityController<?> controller = controllers[0];
        Activity activity = (Activity) controller.get();
        // Set by hand so that code reading the Unity player's current activity sees this one.
        UnityPlayer.currentActivity = activity;

        CountDownLatch collected = new CountDownLatch(1);
        // This renderer name is on no emulator list, so only Build could flag an emulator.
        new AndroidUserData(activity, "Adreno (TM) 640").getAllData(new AndroidUserDataProxy() {
            public void setDeviceInfo(String brand, String manufacturer, String api, boolean rooted, boolean emulator) {
                print("device: brand=" + brand + " manufacturer=" + manufacturer + " api=" + api
                        + " rooted=" + rooted + " emulator=" + emulator);
            }
            public void setCpuInfo(String name, String source, String vendor, int maxFreq, int minFreq) {
                print("cpu: name=" + name + " source=" + source + " vendor=" + vendor
                        + " maxFreq=" + maxFreq + " minFreq=" + minFreq);
            }
            public void setMemoryInfo(long free, long total, long extFree, long extTotal, long ram) {
                print("memory: storage " + free + "/" + total + " external " + extFree + "/" + extTotal
                        + " free RAM at start " + ram);
            }
            public void setMiscellaneous(String carrier, String timeZone, boolean headphones) {
                print("misc: carrier='" + carrier + "' timeZone=" + timeZone + " headphones=" + headphones);
            }
            public void sendCompleted() {
                print("device data: completed");
                collected.countDown();
            }
        });
        // The return value is ignored: if collection takes longer than ten seconds, the example
        // goes on and prints whatever it has.
        collected.await(10, TimeUnit.SECONDS);

        // commit writes synchronously, so the read just below sees 12.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("best_level", 12).commit();
        print("RAM use: " + AppUtility.GetCurrentRamUsageMb() + " MB, preference best_level = "
                + AppUtility.GetPreferenceInt("best_level", 0));
        print("safe area: " + insets(ScreenUtility.GetSafeAreaInsets()) + ", system bars: "
                + insets(ScreenUtility.GetSystemBarsInsets()) + ", density: " + ScreenUtility.GetDensity());
        print("volume: " + SoundUtility.getVolume() + "/" + SoundUtility.getMaxVolume()
                + " muted=" + SoundUtility.isMuted());

        MaxUnityAdManager adManager = MaxUnityPlugin.getAdManager();
        adManager.loadInterstitial("inter-unit");
        adManager.loadRewardedAd("rewarded-unit");
        MaxAdHelper adHelper = new MaxAdHelper();
        // The rewarded unit is destroyed twice so both results are printed side by side.
        adHelper.TryDestroyInterstitialAd("inter-unit", new PrintedResult("interstitial destroy"));
        adHelper.TryDestroyRewardedAd("rewarded-unit", new PrintedResult("rewarded destroy"));
        adHelper.TryDestroyRewardedAd("rewarded-unit", new PrintedResult("rewarded destroy again"));

        CountDownLatch anrReported = new CountDownLatch(1);
        AnrChecker[] checker = new AnrChecker[1];
        // Built on the main thread through runOnMainSync. The numeric and boolean arguments are
        // passed as they stand.
        onMainThread(() -> checker[0] = new AnrChecker(100, 300, 300, 0, false, false, false, 3,
                new ICallback() {
                    public void OnCallback() { }
                    public void OnCallback(String dump) {
                        // Only the first report is printed. Later reports count the latch down
                        // again, which has no further effect.
                        if (anrReported.getCount() > 0) print("possible ANR, dump: " + dump);
                        anrReported.countDown();
                    }
                }, null));
        checker[0].setContext(app);
        checker[0].start();
        // Half a second lets the checker's loop run before the test ANR is raised.
        Thread.sleep(500);
        // Blocks the main thread, which leads to the report the next line waits for, for up to
        // fifteen seconds.
        checker[0].generateTestAnr();
        anrReported.await(15, TimeUnit.SECONDS);
        checker[0].stop();
        // The dump is read twice: first only its length is printed, then the second read is
        // printed in full to show what remains.
        String saved = checker[0].getCashedStackTrace();
        print("saved dump: " + saved.length() + " characters, read again: '" + checker[0].getCashedStackTrace() + "'");

        // A local collector whose URL becomes the plugin's server, so the sent events can be read
        // back here.
        EventCollector collector = new EventCollector(0);
        collector.start();
        String key = "example-api-key";
        TelroTraPlugin.init(key, app, "example-secret");
        TelroTraPlugin.setServer(key, collector.getUrl());
        TelroTraPlugin.logEvent(key, "level_start", "{\"level\":1}");
        TelroTraPlugin.logEvent(key, "level_complete", "{\"level\":1,\"stars\":3}");
        // Sends the two queued events now instead of waiting.
        TelroTraPlugin.forceSendEvents(key);
        // Waits for both events, for at most ten seconds.
        collector.awaitEvents(2, 10000);
        for (JSONObject event : collector.getEvents()) {
            print("collector received: " + event.getString("event_type") + " " + event.get("event_properties")
                    + " device " + event.getString("device_id") + " session " + event.getLong("session_id"));
        }
        collector.stop();

        // Stopping before destroying, then idling the looper for a second, lets the delayed
        // background call print.
        onMainThread(() -> controller.pause().stop());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        onMainThread(controller::destroy);
    }

    /**
     * runOnMainSync returns only after the task has run on the main thread, so results written by
     * the task are visible afterwards.
     */
    private static void onMainThread(Runnable task) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(task);
    }

    private static String insets(NativeInsets insets) {
        return "(" + insets.left + ", " + insets.top + ", " + insets.right + ", " + insets.bottom + ")";
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Prints each field the ad helper sets on a destroy result, tagged with the name it was given.
     */
    private static class PrintedResult implements IMaxAdDestroyResultData {
        private final String name;

        PrintedResult(String name) {
            this.name = name;
        }

        public void SetIsSuccess(boolean isSuccess) { print(name + ": success=" + isSuccess); }
        public void SetAdUnitId(String adUnitId) { print(name + ": ad unit id=" + adUnitId); }
        public void SetErrorMessage(String message) { print(name + ": error=" + message); }
        public void SetIsCriticalError(boolean isCriticalError) { print(name + ": critical=" + isCriticalError); }
    }
}
