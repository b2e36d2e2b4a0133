package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

/**
 * Anr test loop. It runs in background thread and make Test pass though handler periodically. If test fails,
 * it enters 'anr health check' mode, dispatch an anr confirmation timeout and wait for a positive check.
 * After that it will call 'after anr' callback and continue the test loop
 */
public class TestLoop implements Runnable {
    final private int mCheckInterval;
    final private int mCheckTimeout;
    final private int mHealthPositiveCheckTimeout;

    final private Supplier<Boolean> mLifecycleStateGetter;
    final private SimpleCallback mStartTestCallback;

    final private CheckerLogger mLogger;
    final private Consumer<TestLoopState> mTestLoopStateCallback;
    final private Consumer<Boolean> mTestResultCallback;
    final private SimpleCallback mPossibleAnrDetectedCallback;
    final private SimpleCallback _falseAnrDetectedCallback;
    private volatile TestLoopState mLoopState;
    final private Thread mCurrentThread;

    final private Handler mHandler;

    /**
     * Public constructor
     *
     * @param checkInterval               Interval between anr checks
     * @param checkTimeout                Timeout for one check
     * @param healthPositiveCheckTimeout  Timeout before confirming anr
     * @param lifecycleStateGetter        Getter for lifecyclie state determining if the test should be lifted
     * @param startTestCallback           Callback to dispatch test execution
     * @param testLoopStateCallback       Callback to notify about state changes
     * @param testResultCallback          Callback to notify about test result
     * @param possibleAnrDetectedCallback Callback to notify about the moment when anr is possible
     * @param falseAnrDetectedCallback    Called when it's possible to recover from detected anr
     */
    public TestLoop(int checkInterval, int checkTimeout, int healthPositiveCheckTimeout, CheckerLogger logger, Supplier<Boolean> lifecycleStateGetter, SimpleCallback startTestCallback, Consumer<TestLoopState> testLoopStateCallback, Consumer<Boolean> testResultCallback, SimpleCallback possibleAnrDetectedCallback, SimpleCallback falseAnrDetectedCallback) {
        mCheckInterval = checkInterval;
        mCheckTimeout = checkTimeout;
        mHealthPositiveCheckTimeout = healthPositiveCheckTimeout;

        mLifecycleStateGetter = lifecycleStateGetter;
        mStartTestCallback = startTestCallback;

        mTestLoopStateCallback = testLoopStateCallback;
        mTestResultCallback = testResultCallback;
        mPossibleAnrDetectedCallback = possibleAnrDetectedCallback;
        _falseAnrDetectedCallback = falseAnrDetectedCallback;

        mLoopState = TestLoopState.Stopped;

        mLogger = logger;
        mHandler = new Handler(Looper.getMainLooper());
        // Captures the thread that builds the loop; waits below use its monitor, so the loop
        // should be built on the thread that calls run().
        mCurrentThread = Thread.currentThread();
    }


    /**
     * Handler for loop stop
     */
    private void handleStopCall() {
        if (mLoopState == TestLoopState.StopCalled) {
            setLoopState(TestLoopState.Stopped);
        }
    }

    /**
     * Process test results:
     * <p>
     * 1. Report success
     * <p>
     * 2. Attempt to recover from suspected ANR
     *
     * @param test Finished test
     */
    private void handleTestResult(Test test) {
        boolean testPassed = test.isTestSuccessful();
        // A true lifecycle state counts as a pass even when the posted test did not complete.
        boolean lifeCyclePassed = mLifecycleStateGetter.get();

        if (testPassed || lifeCyclePassed) {
            mTestResultCallback.accept(true);
            return;
        }

        // Failure path: give the main thread mHealthPositiveCheckTimeout more milliseconds, then
        // recheck the same test before reporting.
        try {
            mLogger.log(LogLevel.Debug, "Anr detected");
            if (null != mPossibleAnrDetectedCallback) {
                mPossibleAnrDetectedCallback.invoke();
            }
            synchronized (mCurrentThread) {
                // Nothing visible notifies this monitor, so this acts as a plain sleep of the full
                // timeout.
                mCurrentThread.wait(mHealthPositiveCheckTimeout);
                mLogger.log(LogLevel.Debug, "Anr health check passed");
                boolean testPassedAfter = test.isTestSuccessful();
                boolean lifeCyclePassedAfter = mLifecycleStateGetter.get();
                boolean recovered = testPassedAfter || lifeCyclePassedAfter;
                // Reports a false alarm only when the earlier check failed and a later check
                // passed.
                if (recovered && null != _falseAnrDetectedCallback) {
                    _falseAnrDetectedCallback.invoke();
                }
                // Exactly one result is reported per test, true or false; an interrupt skips
                // reporting entirely.
                mTestResultCallback.accept(recovered);
            }
        } catch (InterruptedException e) {
            mLogger.log(LogLevel.Production, e.getMessage());
        }
    }

    /**
     * Callers hold the loop's lock except run(), so the state callback may be invoked from both
     * the loop thread and callers of stop or resume.
     */
    private void setLoopState(TestLoopState testLoopState) {
        mLoopState = testLoopState;
        mTestLoopStateCallback.accept(testLoopState);
    }

    /**
     * Get loop state
     *
     * @return current state
     */
    synchronized public TestLoopState getState() {
        return mLoopState;
    }

    /**
     * Resume the loop
     */
    synchronized public void resume() {
        setLoopState(TestLoopState.Running);
    }

    /**
     * Main loop method, return when stopped
     */
    @Override
    public void run() {
        // The state becomes Running before the first check, so stop() called earlier has no
        // effect.
        setLoopState(TestLoopState.Running);

        // stop() only requests StopCalled; the loop finishes its current check and exits on the
        // next pass through handleStopCall.
        while (mLoopState != TestLoopState.Stopped) {
            try {
                synchronized (mCurrentThread) {
                    // Pause of mCheckInterval milliseconds between checks; an interrupt skips this
                    // cycle but keeps looping.
                    mCurrentThread.wait(mCheckInterval);
                }

                mStartTestCallback.invoke();

                Test test = new Test(mCheckTimeout, mHandler, mLogger);
                test.run();

                handleTestResult(test);
                handleStopCall();

            } catch (InterruptedException e) {
                mLogger.log(LogLevel.Production, e.getMessage());
            }
        }
    }

    /**
     * Stop the loop
     */
    synchronized public void stop() {
        // Only a running loop can be asked to stop, so repeated calls are ignored.
        if (mLoopState != TestLoopState.Running) return;
        setLoopState(TestLoopState.StopCalled);
    }
}
