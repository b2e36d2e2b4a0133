/*
 * Robolectric tests of device data collection. AndroidUserData reports to a recording proxy, and
 * the tests check the order and content of its five callbacks. They also check that repeated calls
 * are cached and queued, where the CPU name comes from, and the emulator and root checks. setUp
 * fixes Build to a release phone so both checks start out false. GateActivity lets a test hold the
 * collection inside its telephony lookup, which creates overlapping calls.
 */
package com.belrolin.analytics;

import static com.belrolin.analytics.utilities.EmulatorDetector.isEmulator;
import static com.belrolin.analytics.utilities.RootChecker.isRootedDevice;
import static com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly;
import static com.google.common.util.concurrent.Uninterruptibles.sleepUninterruptibly;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidUserDataTest {
    /**
     * An activity whose telephony service lookup can be made to stall on a latch, counting how
     * often it stalled. With gate null it behaves like a plain activity.
     */
    public static class GateActivity extends Activity {
        /**
         * Volatile because the thread that collects the data reads it while the test thread sets
         * it.
         */
        volatile CountDownLatch gate;
        final AtomicInteger waits = new AtomicInteger();

        @Override
        public Object getSystemService(String name) {
            if (gate != null && TELEPHONY_SERVICE.equals(name)) {
                waits.incrementAndGet();
                // Bounded to ten seconds, so a test that never opens the gate still ends.
                awaitUninterruptibly(gate, 10, SECONDS);
            }
            return super.getSystemService(name);
        }
    }

    /**
     * Records each proxy call as a string. setCpuInfo keeps only name, source and vendor.
     * setMemoryInfo keeps only its last value, which the first test expects to equal the available
     * memory it set.
     */
    static class Rec implements AndroidUserDataProxy {
        /**
         * A thread-safe list, because calls arrive on the collecting thread while the test reads
         * them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        public void setDeviceInfo(String b, String m, String a, boolean r, boolean e) {
            calls.add(b + " " + m + " " + a + " " + r + " " + e);
        }
        public void setCpuInfo(String n, String s, String v, int x, int y) {
            calls.add(n + " " + s + " " + v);
        }
        public void setMemoryInfo(long a, long b, long c, long d, long f) {
            calls.add("ram " + f);
        }
        public void setMiscellaneous(String c, String t, boolean h) {
            calls.add(c + " " + t + " " + h);
        }
        public void sendCompleted() {
            calls.add("done");
            done.countDown();
        }
        /**
         * Fails the test if sendCompleted does not arrive within ten seconds.
         */
        List<String> await() throws Exception {
            assertTrue(done.await(10, SECONDS));
            return calls;
        }
    }

    private GateActivity act;

    @Before
    public void setUp() {
        // Build values of a release phone, so neither the emulator check nor the root check fires
        // unless a test changes them.
        act = Robolectric.buildActivity(GateActivity.class).create().get();
        ShadowBuild.setFingerprint("google/husky/husky:15/AP4A/1:user/release-keys");
        ShadowBuild.setHardware("husky");
        ShadowBuild.setProduct("husky");
        ShadowBuild.setTags("release-keys");
    }

    private List<String> collect() throws Exception {
        var p = new Rec();
        new AndroidUserData(act, "Mali-G715").getAllData(p);
        return p.await();
    }

    /**
     * Points CpuData at a temporary file holding the given text and returns the second recorded
     * call, which is the CPU entry. The old path is restored and the file deleted even if
     * collection fails.
     */
    private String cpuWith(String cpuinfo) throws Exception {
        var old = CpuData.cpuInfoPath;
        var f = Files.writeString(Files.createTempFile("cpu", ""), cpuinfo);
        CpuData.cpuInfoPath = f.toString();
        try {
            return collect().get(1);
        } finally {
            CpuData.cpuInfoPath = old;
            Files.delete(f);
        }
    }

    @Test
    public void sendsDeviceDataToProxy() throws Exception {
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setSystemOnChipModel("Tensor G3");
        ShadowBuild.setSystemOnChipManufacturer("Google");
        shadowOf(act.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Orange");
        shadowOf(act.getSystemService(AudioManager.class)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        var mem = new ActivityManager.MemoryInfo();
        mem.availMem = 123456789L;
        shadowOf(act.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        // The order is device, CPU, memory, miscellaneous, completed. Wired headphones make the
        // last flag true, and the time zone is the id of the JVM default.
        assertEquals(List.of("google Google 35 false false", "Tensor G3 s Google", "ram 123456789",
                "Orange " + TimeZone.getDefault().getID() + " true", "done"), collect());
    }

    @Test
    public void secondCallIsAnsweredFromCache() throws Exception {
        // An empty GPU name, so the renderer check cannot flag an emulator.
        var data = new AndroidUserData(act, "");
        Rec p1 = new Rec(), p2 = new Rec();
        data.getAllData(p1);
        var first = p1.await();
        // Changing Build after the first answer must not show up in the second, which proves the
        // second answer comes from the stored result.
        ShadowBuild.setBrand("second");
        data.getAllData(p2);
        assertEquals(first, p2.await());
        // Still five calls: the second request did not send to the first proxy again.
        assertEquals(5, p1.calls.size());
    }

    @Test
    public void ignoresNullAndQueuesCallDuringCollection() throws Exception {
        var data = new AndroidUserData(act, "");
        // A null proxy only logs an error, which the next assertion reads back from the log.
        data.getAllData(null);
        assertTrue(ShadowLog.getLogsForTag("AndroidUserData").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.equals("Received AndroidUserDataProxy is null")));
        // From here on the telephony lookup blocks, so p2 arrives while p1's collection is still
        // in progress.
        act.gate = new CountDownLatch(1);
        Rec p1 = new Rec(), p2 = new Rec();
        data.getAllData(p1);
        data.getAllData(p2);
        act.gate.countDown();
        assertEquals(p1.await(), p2.await());
        assertEquals(5, p2.calls.size());
        // A single stall means only one collection ran. p2 was answered from the queue with the
        // same data.
        assertEquals(1, act.waits.get());
    }

    @Test
    public void callQueuedAsCollectionEndsIsAnswered() throws Exception {
        var data = new AndroidUserData(act, "");
        Rec p1 = new Rec(), p2 = new Rec();
        // Saved so the hooked stream can be taken out afterwards.
        var old = ShadowLog.stream;
        // The second call's warning comes between its status check and its queueing: the
        // collection is let finish there.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Runs on the second call's thread. Opening the gate lets the first collection
                // finish, and the 200 ms sleep gives it time to complete before the second call
                // goes on to queue itself.
                if (line.contains("still in progress")) {
                    act.gate.countDown();
                    awaitUninterruptibly(p1.done, 1, SECONDS);
                    sleepUninterruptibly(200, MILLISECONDS);
                }
            }
        };
        try {
            act.gate = new CountDownLatch(1);
            data.getAllData(p1);
            data.getAllData(p2);
            // Equal lists show that a call queued just as collection ended still got the data
            // instead of being left waiting.
            assertEquals(p1.await(), p2.await());
        } finally {
            ShadowLog.stream = old;
        }
    }

    @Test
    public void cpuNameFallsBackToCpuinfoThenBoard() throws Exception {
        // An empty SoC model forces the fallback to the cpuinfo text.
        ShadowBuild.setSystemOnChipModel("");
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        // The Hardware line wins over model name, so the name is the Hardware value, the source is
        // l and the vendor is QTI.
        assertEquals("Qualcomm Technologies, Inc SM8150 l QTI",
                cpuWith("model name\t: ARMv8\nHardware\t: Qualcomm Technologies, Inc SM8150\n"));
        int sdk = Build.VERSION.SDK_INT;
        // At SDK 30, with cpuinfo text holding neither key, the expected name comes from
        // Build.BOARD, with source s and Build.HARDWARE as vendor.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ShadowBuild.setBoard("msmnile");
            ShadowBuild.setHardware("qcom");
            assertEquals("msmnile s qcom", cpuWith("processor\t: 0\n"));
        } finally {
            // Restored in finally because SDK_INT is a static field shared by later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void detectsEmulatorAndRoot() {
        // With the release Build from setUp and no renderer name, nothing matches.
        assertFalse(isEmulator(act, null));
        assertTrue(isEmulator(act, "Android Emulator OpenGL ES Translator"));
        assertTrue(isEmulator(act, "Google SwiftShader"));
        // ranchu is in the hardware list, so Build alone now flags an emulator.
        ShadowBuild.setHardware("ranchu");
        assertTrue(isEmulator(act, null));
        ShadowBuild.setHardware("husky");
        // Hardware is put back first, so only the generic fingerprint prefix triggers here.
        ShadowBuild.setFingerprint("generic/sdk/generic:9/1:eng/test-keys");
        assertTrue(isEmulator(act, null));

        assertFalse(isRootedDevice());
        // Build.TAGS holding test-keys is enough for root; no su file is needed.
        ShadowBuild.setTags("test-keys");
        assertTrue(isRootedDevice());
    }
}
