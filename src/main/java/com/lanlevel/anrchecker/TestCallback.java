/*
 * A flag that run sets on whichever thread runs it, and that isCalled reads. Both methods
 * synchronize on this object, so a thread waiting on it sees the change after notifyAll.
 */
package com.lanlevel.anrchecker;

/**
 * The task that Test posts to the main thread: running it marks it called and wakes the Test that
 * waits on this object.
 */
public class TestCallback implements Runnable {
    private boolean mCalled = false;

    @Override
    public synchronized void run() {
        mCalled = true;
        notifyAll();
    }

    public synchronized boolean isCalled() {
        return mCalled;
    }
}
