/*
 * Callback through which the installed crash handler passes each uncaught exception onward.
 */
package com.lanviza.crashhandler;

/**
 * Receives uncaught exceptions from {@link CrashHelper}, on the crashing thread, before the app
 * dies.
 */
public interface CrashDelegate {
    void didCrash(Thread thread, Throwable e);
}
