/*
 * Blocks the main looper on purpose by contending for the shared TestLoop monitor. The generator
 * keeps only that TestLoop reference and does nothing until run is called.
 */
package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Makes a test ANR: a background thread takes the test loop's monitor and keeps it for
 * LockSpanMs, while a task posted to the main thread waits for that monitor, so the main thread
 * is BLOCKED until the lock is let go.
 */
public class TestAnrGenerator {
    private static final int LockSpanMs = 5000;

    private final TestLoop mTestLoop;

    public TestAnrGenerator(TestLoop testLoop) {
        mTestLoop = testLoop;
    }

    /**
     * Returns once the lock is held and the blocking task is posted.
     */
    public void run() {
        // The latch makes run wait until the helper thread really owns the monitor. Without it,
        // the posted task could take the lock first and the main thread would not block.
        final CountDownLatch locked = new CountDownLatch(1);

        Thread lockingThread = new Thread(() -> {
            synchronized (mTestLoop) {
                locked.countDown();
                try {
                    Thread.sleep(LockSpanMs);
                } catch (InterruptedException ignored) {
                }
            }
        }, "AnrCheckerLockedThread");
        lockingThread.start();

        try {
            locked.await();
        } catch (InterruptedException e) {
            // If this thread is interrupted, nothing is posted, so no block happens.
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (mTestLoop) {
                // The main thread has waited here for the locked thread.
            }
        });
    }
}
