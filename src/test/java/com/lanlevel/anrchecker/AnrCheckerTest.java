/*
 * Drives AnrChecker under Robolectric and watches it through the java.util.logging logger named
 * ANR. A handler copies every message into lines, and the tests block on that list until state and
 * check messages appear. The possible and falseAnr futures are completed by the checker's two
 * callbacks and carry the JSON dump. The tests cover a real block that is reported and cached, a
 * recovery reported as false, stop and restart, level filtering in CheckerLogger, and the
 * thread-dump filter.
 */
package com.lanlevel.anrchecker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Instrumentation mode runs the main looper on its own thread. That lets runOnMainSync work and
 * lets the main thread be blocked while the test thread keeps running.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnrCheckerTest {
    private final List<String> lines = new ArrayList<>();
    /**
     * publish may run on the checker's thread. It appends under the lines lock and wakes any
     * waitFor in progress.
     */
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) {
            synchronized (lines) { lines.add(r.getMessage()); lines.notifyAll(); }
        }
        @Override public void flush() {}
        @Override public void close() {}
    };
    /**
     * Filled by the callback passed as the possible argument. complete keeps only the first value,
     * so a repeated report does not change it.
     */
    private final CompletableFuture<String> possible = new CompletableFuture<>();
    private final CompletableFuture<String> falseAnr = new CompletableFuture<>();
    private AnrChecker checker;

    @Before
    public void setUp() {
        Logger.getLogger("ANR").addHandler(handler);
    }

    @After
    public void tearDown() throws Exception {
        // A run is still live when more Running than Stopped lines were logged. It is stopped and
        // awaited here so that no checker loop outlives the test.
        int runs = count("state: Running");
        if (checker != null && runs > count("state: Stopped")) {
            checker.stop();
            waitFor("state: Stopped", runs);
        }
        Logger.getLogger("ANR").removeHandler(handler);
    }

    /**
     * Only the one-argument form completes the future; the no-argument OnCallback does nothing.
     */
    private static ICallback callback(CompletableFuture<String> f) {
        return new ICallback() {
            @Override public void OnCallback() {}
            @Override public void OnCallback(String data) { f.complete(data); }
        };
    }

    private void start(int healthTimeout) {
        ICallback p = callback(possible), f = callback(falseAnr);
        // The checker is built and assigned on the main looper thread. runOnMainSync returns only
        // after that, so checker is set before setContext is called on it.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                checker = new AnrChecker(50, 500, healthTimeout, 0, false, false, false, 3, p, f));
        checker.setContext(RuntimeEnvironment.getApplication());
        checker.start();
    }

    /**
     * waitFor calls this while already holding the lock, which the reentrant monitor allows.
     */
    private int count(String s) {
        synchronized (lines) {
            return (int) lines.stream().filter(l -> l.contains(s)).count();
        }
    }

    /**
     * Waits until at least n messages contain s, for at most 10 seconds in all. wait releases the
     * lock so publish can add lines, and each publish wakes it to recount. left is asserted
     * positive first, so wait is never called with 0, which would block with no limit.
     */
    private void waitFor(String s, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (lines) {
            while (count(s) < n) {
                long left = end - System.currentTimeMillis();
                assertTrue("no " + n + " x " + s + " in " + lines, left > 0);
                lines.wait(left);
            }
        }
    }

    /**
     * The dump must be a JSON object titled ANR Report, and each entry of callstacks describes one
     * thread.
     */
    private static List<JSONObject> threads(String dump) throws Exception {
        assertTrue(dump, dump.trim().startsWith("{\"title\":\"ANR Report\""));
        JSONArray a = new JSONObject(dump.trim()).getJSONArray("callstacks");
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    @Test
    public void reportsAndSavesAnrOnlyWhileMainThreadIsBlocked() throws Exception {
        // A health timeout of 300, against 6000 in the false-ANR test, is what decides whether the
        // test ANR is kept as real.
        start(300);
        // Three passed checks with neither callback fired show that an idle main thread is not
        // reported.
        waitFor("Anr check passed", 3);
        assertFalse(possible.isDone() || falseAnr.isDone());

        // The thread flagged supervised in the resulting dump must be in the BLOCKED state.
        checker.generateTestAnr();
        String dump = possible.get(15, SECONDS);
        JSONObject main = threads(dump).stream().filter(t -> t.optBoolean("supervised")).findFirst().get();
        assertEquals("BLOCKED", main.getString("state"));

        checker.stop();
        waitFor("state: Stopped", 1);
        // The saved report is handed out once: the second call returns the empty string.
        String saved = checker.getCashedStackTrace();
        assertTrue(saved, saved.contains("ANR Report"));
        assertEquals("", checker.getCashedStackTrace());
    }

    @Test
    public void recoveryWithinHealthTimeoutGivesFalseAnrWithSameDumpAndSavesNothing() throws Exception {
        // With 6000 the main thread recovers in time, so falseAnr receives the very same dump and
        // nothing is cached.
        start(6000);
        checker.generateTestAnr();
        String dump = possible.get(15, SECONDS);
        assertTrue(dump.contains("ANR Report"));
        assertEquals(dump, falseAnr.get(15, SECONDS));
        assertEquals("", checker.getCashedStackTrace());
    }

    @Test
    public void stopEndsLoopAndStartRunsItAgain() throws Exception {
        start(300);
        waitFor("Anr check passed", 1);
        checker.stop();
        // stop logs StopCalled first, and Stopped only once the loop has returned.
        waitFor("state: StopCalled", 1);
        waitFor("state: Stopped", 1);
        // Passed checks are counted before the restart, so the new run must add at least one more.
        int passed = count("Anr check passed");
        checker.start();
        // The single worker starts a second run only after the first one has returned.
        waitFor("state: Running", 2);
        waitFor("Anr check passed", passed + 1);
        // The restart begins a fresh test cycle: the start message appears twice in all and resume
        // never does.
        assertEquals(2, count("Calling start of test cycle"));
        assertEquals(0, count("Calling resume"));
    }

    @Test
    public void productionDropsDebugLines() {
        // A Production-level logger drops Debug lines and keeps Production ones, both sent to the
        // ANR logger the handler watches.
        CheckerLogger logger = new CheckerLogger(LogLevel.Production);
        logger.log(LogLevel.Debug, "debug-line");
        logger.log(LogLevel.Production, "production-line");
        assertEquals(0, count("debug-line"));
        assertEquals(1, count("production-line"));
    }

    @Test
    public void dumpKeepsGivenFramesAndOnlyBlockedThreadsAndMain() throws Exception {
        // With the second argument false, the dump is filtered until setLogAllThreads(true) is
        // called.
        CheckerLogger logger = new CheckerLogger(LogLevel.Debug, false);
        Object monitor = new Object();
        Thread blocked = new Thread(() -> { synchronized (monitor) { monitor.notify(); } }, "blocked-by-test");
        List<JSONObject> filtered, all;
        // Both dumps are taken while the test holds monitor, so blocked-by-test is still BLOCKED
        // in them. The loop spins until the thread has actually reached the synchronized block,
        // since start alone does not ensure that.
        synchronized (monitor) {
            blocked.start();
            while (blocked.getState() != Thread.State.BLOCKED) Thread.yield();
            // The filtered dump keeps only BLOCKED threads and main, so the running test thread,
            // which is not main in this looper mode, is left out.
            filtered = threads(logger.getThreadsState(2));
            logger.setLogAllThreads(true);
            all = threads(logger.getThreadsState(2));
        }
        blocked.join();
        String me = Thread.currentThread().getName();
        List<String> names = new ArrayList<>();
        for (JSONObject t : filtered) {
            names.add(t.getString("name"));
            assertTrue(t.toString(), t.getString("state").equals("BLOCKED") || t.getString("name").equalsIgnoreCase("main"));
        }
        assertTrue(names.contains("blocked-by-test"));
        assertFalse(names.contains(me));
        int maxFrames = 0;
        names.clear();
        for (JSONObject t : all) {
            names.add(t.getString("name"));
            JSONArray stack = t.optJSONArray("stack");
            maxFrames = Math.max(maxFrames, stack == null ? 0 : stack.length());
        }
        assertTrue(names.contains(me));
        // The test thread certainly has more than two frames, so a maximum of exactly 2 shows that
        // getThreadsState(2) cuts each stack to two frames.
        assertEquals(2, maxFrames);
    }
}
