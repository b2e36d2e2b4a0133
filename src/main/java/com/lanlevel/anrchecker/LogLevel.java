/*
 * Chooses between full and reduced logging for the ANR checker package.
 */
package com.lanlevel.anrchecker;

/**
 * Debug writes every line; Production drops the Debug ones.
 */
public enum LogLevel {
    Debug,
    Production
}
