/*
 * Keeps one static handler as the default uncaught exception handler for all threads. install
 * records the handler it displaces and the first one it ever displaced. When an exception arrives,
 * the handler reports it to the delegate and then passes it down that chain. The handling flag
 * makes a nested call skip the delegate and go straight to the first displaced handler. install
 * and uninstall are synchronized with each other, while the handler reads the volatile fields
 * without taking a lock.
 */
package com.lanviza.crashhandler;

import android.util.Log;

import com.lanviza.Config;

/**
 * Installs one default uncaught exception handler that reports to the delegate and then chains to
 * the handler it replaced, so the app still dies the normal way.
 */
public final class CrashHelper {
    /**
     * The handler reads this once into a local, so an uninstall on another thread cannot null it
     * between the check and the call.
     */
    private static volatile CrashDelegate delegate;
    /**
     * Set on the first uncaught exception and never cleared here, so hasAppCrashed stays true from
     * then on.
     */
    private static volatile boolean crashed = false;
    /**
     * True while some thread is inside the handler; a call that enters during that time skips the
     * delegate and goes to original.
     */
    private static volatile boolean handling = false;
    /**
     * The handler replaced by the latest install, and the one replaced by the first install. A
     * foreign handler that wrapped ours and was then wrapped again calls back into ours; that
     * second call goes straight to the first handler, so the chain never loops.
     */
    private static Thread.UncaughtExceptionHandler previous;
    private static Thread.UncaughtExceptionHandler original;

    private static final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            if (handling) {
                if (original != null) {
                    original.uncaughtException(thread, e);
                }
                return;
            }
            handling = true;
            crashed = true;
            // A delegate that throws is only logged, so the previous handler still receives the
            // exception.
            try {
                CrashDelegate d = delegate;
                if (d != null) {
                    d.didCrash(thread, e);
                }
            } catch (Throwable t) {
                Log.e(Config.TAG, "Failed to report crash", t);
            }
            // The finally resets the flag even if the previous handler throws, so a later crash is
            // reported again.
            try {
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            } finally {
                handling = false;
            }
        }
    };

    private CrashHelper() {
    }

    public static boolean hasAppCrashed() {
        return crashed;
    }

    /**
     * Safe to call again: when our handler is already the default only the delegate changes.
     */
    public static synchronized void install(CrashDelegate crashDelegate) {
        delegate = crashDelegate;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second install would record our own handler as previous, and the
        // handler would then call itself.
        if (current != handler) {
            previous = current;
            // Only the first displaced handler is kept here, and it may be null; nested calls are
            // sent to it.
            if (original == null) {
                original = current;
            }
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public static synchronized void uninstall() {
        // If another handler has since been installed on top of ours, the default is left as it is
        // and only the delegate is dropped, so our handler then just passes exceptions on.
        if (Thread.getDefaultUncaughtExceptionHandler() == handler) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        delegate = null;
    }
}
