package com.lanlevel.anrchecker;

import android.os.Handler;

/**
 * A test class which is responsible to post a test task and determine if it is complete in specified
 * timeout
 */
public class Test {
    final private int mTimeoutMs;
    final private TestCallback mTestCallback;
    final private Handler mHandler;
    final private CheckerLogger mLogger;

    public Test(int timeoutMs, Handler handler, CheckerLogger logger) {
        mTimeoutMs = timeoutMs;
        mHandler = handler;
        mLogger = logger;
        mTestCallback = new TestCallback();
    }

    /**
     * Blocks the calling thread for at most mTimeoutMs while the callback is posted to the
     * handler's looper; if that looper is stalled, the wait simply times out.
     */
    public void run() {
        synchronized (mTestCallback) {
            try {
                // Posting inside the monitor keeps the callback from notifying before this thread
                // is waiting.
                mHandler.post(mTestCallback);
                mTestCallback.wait(mTimeoutMs);
            } catch (InterruptedException e) {
                mLogger.log(LogLevel.Production, e.getMessage());
            }
        }
    }

    /**
     * Only meaningful after run() returns.
     */
    public boolean isTestSuccessful() {
        return mTestCallback.isCalled();
    }

}
