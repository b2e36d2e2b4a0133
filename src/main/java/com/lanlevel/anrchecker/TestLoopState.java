/*
 * Life cycle states of the ANR test loop.
 */
package com.lanlevel.anrchecker;

/**
 * Stopped, then Running; stop() asks for StopCalled, and the loop ends in Stopped.
 */
public enum TestLoopState {
    Stopped,
    Running,
    StopCalled
}
