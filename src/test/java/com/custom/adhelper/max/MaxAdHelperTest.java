/*
 * Exercises MaxAdHelper against the stub MAX plugin under Robolectric. Ads are loaded through the
 * one shared MaxUnityAdManager and then destroyed through a helper, and a Result object records
 * what the helper reported. The tests cover successful destruction of interstitial and rewarded
 * ads, and the errors for null, unknown and stale ad unit ids. They also cover the critical error
 * seen with VERSION at 13.0.0 and no current activity, the logger switch, and the MaxAdHelperUtils
 * helpers. The stub plugin hands out one manager for the whole process, so each test uses its own
 * ad unit ids to keep loaded ads from crossing over.
 */
package com.custom.adhelper.max;

import static com.applovin.mediation.MaxAdFormat.INTERSTITIAL;
import static com.applovin.mediation.MaxAdFormat.REWARDED;
import static org.junit.Assert.*;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.unity.MaxUnityAdManager;
import com.applovin.mediation.unity.MaxUnityPlugin;
import com.applovin.sdk.AppLovinSdk;
import com.custom.adhelper.max.destroyer.IMaxAdDestroyResultData;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MaxAdHelperTest {
    /**
     * Records each setter call the helper makes. success is a Boolean so that it stays null when
     * SetIsSuccess is never called, which is how the error cases are told apart from an explicit
     * false.
     */
    static class Result implements IMaxAdDestroyResultData {
        Boolean success;
        String id;
        String error;
        boolean critical;
        public void SetIsSuccess(boolean s) { success = s; }
        public void SetAdUnitId(String a) { id = a; }
        public void SetErrorMessage(String m) { error = m; }
        public void SetIsCriticalError(boolean c) { critical = c; }
    }

    /**
     * The stub plugin returns one manager for the whole process, and every MaxAdHelper in these
     * tests finds the ads loaded through it.
     */
    private final MaxUnityAdManager manager = MaxUnityPlugin.getAdManager();
    private final MaxAdHelper helper = new MaxAdHelper();

    /**
     * Calls the helper and returns the result at once, so the assertions rely on the helper
     * filling the result before it returns.
     */
    private static Result destroy(MaxAdHelper h, boolean rewarded, String id) {
        Result r = new Result();
        if (rewarded) h.TryDestroyRewardedAd(id, r); else h.TryDestroyInterstitialAd(id, r);
        return r;
    }

    /**
     * Every result checked through here must be non-critical; the one critical case is asserted by
     * hand in reportsErrors.
     */
    private static void assertResult(Result r, String id, String error, Boolean success) {
        assertEquals(id, r.id);
        assertEquals(error, r.error);
        assertEquals(success, r.success);
        assertFalse(r.critical);
    }

    @Test
    public void destroysLoadedInterstitialAndRewardedAds() {
        manager.loadInterstitial("inter-ok");
        manager.loadRewardedAd("rew-ok");
        // Taken before the destroy, because the stub's destroy removes the shared instance from
        // its map. A later getInstance would return a fresh, never-loaded object and prove
        // nothing.
        MaxRewardedAd shared = MaxRewardedAd.getInstance("rew-ok");
        assertResult(destroy(helper, false, "inter-ok"), "inter-ok", null, true);
        assertResult(destroy(helper, true, "rew-ok"), "rew-ok", null, true);
        assertFalse(manager.hasAdView("inter-ok", INTERSTITIAL));
        assertFalse(manager.hasAdView("rew-ok", REWARDED));
        assertFalse(shared.isReady());
        // A second helper reaches the same shared manager, so its not-found errors show the ads
        // are gone from the manager itself.
        MaxAdHelper other = new MaxAdHelper();
        assertEquals(Constants.Errors.GetAdNotFoundErrorMessage(INTERSTITIAL, "inter-ok"),
                destroy(other, false, "inter-ok").error);
        assertEquals(Constants.Errors.GetAdNotFoundErrorMessage(REWARDED, "rew-ok"),
                destroy(other, true, "rew-ok").error);
    }

    @Test
    public void reportsErrors() {
        // A null id yields the null-id error, with no ad unit id recorded and no success flag set.
        assertResult(destroy(helper, false, null), null, Constants.Errors.AD_UNIT_ID_NULL, null);
        assertResult(destroy(helper, true, null), null, Constants.Errors.AD_UNIT_ID_NULL, null);
        assertResult(destroy(helper, false, "inter-none"), "inter-none",
                Constants.Errors.GetAdNotFoundErrorMessage(INTERSTITIAL, "inter-none"), null);
        assertResult(destroy(helper, true, "rew-none"), "rew-none",
                Constants.Errors.GetAdNotFoundErrorMessage(REWARDED, "rew-none"), null);
        // The stub's MaxRewardedAd.destroy drops the shared instance, but the manager still maps
        // rew-stale to that destroyed, not-ready ad. The helper reports it as not loaded and
        // leaves its ad view in place.
        manager.loadRewardedAd("rew-stale");
        MaxRewardedAd.getInstance("rew-stale").destroy();
        assertResult(destroy(helper, true, "rew-stale"), "rew-stale",
                Constants.Errors.GetAdNotLoadedErrorMessage(REWARDED, "rew-stale"), null);
        assertTrue(manager.hasAdView("rew-stale", REWARDED));

        // Both are process-wide statics read by other tests, so they are saved here and restored
        // in finally.
        String version = AppLovinSdk.VERSION;
        Activity activity = UnityPlayer.currentActivity;
        try {
            // With VERSION at 13.0.0 and no current activity, destroying a loaded rewarded ad ends
            // in a critical error rather than a not-found or not-loaded one.
            AppLovinSdk.VERSION = "13.0.0";
            UnityPlayer.currentActivity = null;
            manager.loadRewardedAd("rew-old");
            Result r = destroy(helper, true, "rew-old");
            assertTrue(r.critical);
            assertEquals("Cannot get current activity", r.error);

            // Same VERSION but with a Robolectric activity present: the destroy now succeeds, and
            // the shared rewarded instance is no longer ready.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
            manager.loadRewardedAd("rew-old-act");
            MaxRewardedAd shared = MaxRewardedAd.getInstance("rew-old-act");
            assertResult(destroy(helper, true, "rew-old-act"), "rew-old-act", null, true);
            assertFalse(shared.isReady());
        } finally {
            AppLovinSdk.VERSION = version;
            UnityPlayer.currentActivity = activity;
        }
    }

    @Test
    public void setLoggerEnabledGatesHelperLogs() {
        try {
            // Constructing a MaxAdHelper logs under this tag only while logging is on. The switch
            // is set on one helper and observed through new ones, so it is not kept per instance.
            int logs = ShadowLog.getLogsForTag("CustomAdHelper").size();
            helper.SetLoggerEnabled(false);
            new MaxAdHelper();
            assertEquals(logs, ShadowLog.getLogsForTag("CustomAdHelper").size());
            helper.SetLoggerEnabled(true);
            new MaxAdHelper();
            assertTrue(ShadowLog.getLogsForTag("CustomAdHelper").size() > logs);
        } finally {
            // Turned back on in finally, because the switch outlives this helper and would silence
            // logging in later tests.
            helper.SetLoggerEnabled(true);
        }
    }

    @Test
    public void utilsGiveEventParametersExecutorAndVersionChecks() throws Exception {
        // The stub manager's parameter builder is private; only adUnitId of the returned object is
        // asserted.
        MaxAdHelperUtils u = MaxAdHelperUtils.GetInstance();
        JSONObject params = u.GetDefaultAdEventParameters(u.GetMaxUnityAdManager(), "OnAdLoaded",
                new MaxAd("util-ad", REWARDED));
        assertEquals("util-ad", params.getString("adUnitId"));

        // The pool is a private static of the manager. It is read by reflection to show the utils
        // hand back that very executor.
        Field pool = MaxUnityAdManager.class.getDeclaredField("threadPoolExecutor");
        pool.setAccessible(true);
        assertSame(pool.get(null), u.GetThreadPoolExecutor());
        Thread main = Thread.currentThread();
        AtomicReference<Thread> ran = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Robolectric runs the test on its main thread, so the task goes elsewhere, and the latch
        // waits up to 5 seconds for it.
        u.ExecuteNotInMainThread(() -> { ran.set(Thread.currentThread()); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(main, ran.get());
        AtomicReference<Boolean> inline = new AtomicReference<>();
        // From a thread that is not main, the task runs inline: once ExecuteNotInMainThread
        // returns, ran already holds the calling thread.
        Thread other = new Thread(() -> {
            u.ExecuteNotInMainThread(() -> ran.set(Thread.currentThread()));
            inline.set(ran.get() == Thread.currentThread());
        });
        other.start();
        other.join(5000);
        assertEquals(Boolean.TRUE, inline.get());

        // With the stub at 13.3.1, the equality check matches only that exact string.
        // Greater-or-equal holds for 13.3.0 and 13.3.1 but not for 13.10.0, so parts are compared
        // as numbers; compared as text, 13.3.1 would sort above 13.10.0.
        assertTrue(MaxAdHelperUtils.IsApplovinVersionEqual(AppLovinSdk.VERSION));
        assertFalse(MaxAdHelperUtils.IsApplovinVersionEqual("13.3.0"));
        assertTrue(MaxAdHelperUtils.IsApplovinVersionGreaterOrEqual("13.3.0"));
        assertTrue(MaxAdHelperUtils.IsApplovinVersionGreaterOrEqual("13.3.1"));
        assertFalse(MaxAdHelperUtils.IsApplovinVersionGreaterOrEqual("13.10.0"));
    }
}
