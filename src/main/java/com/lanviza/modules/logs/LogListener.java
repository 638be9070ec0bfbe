package com.lanviza.modules.logs;

/**
 * Receives the lines read by a {@link LogReader}.
 */
public interface LogListener {

    /**
     * @param timestampMillis the log line's time, epoch milliseconds
     * @param level           one letter, e.g. "D" or "E"
     */
    void onNewLog(long timestampMillis, String level, String tag, String text);

    /**
     * The reader could not read any logs.
     */
    void onLogFailure();
}
