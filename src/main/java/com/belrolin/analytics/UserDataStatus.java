/*
 * Tracks the stage of AndroidUserData's one-time collection: not started, running, or finished.
 */
package com.belrolin.analytics;

public enum UserDataStatus
{
    None,
    InitializationInProgress,
    Initialized
}
