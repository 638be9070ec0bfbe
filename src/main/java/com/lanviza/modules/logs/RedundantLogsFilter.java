/*
 * Keeps the last accepted line and its time, and only accepted lines update them. A dropped repeat
 * therefore does not extend the window.
 */
package com.lanviza.modules.logs;

/**
 * Drops a log line that repeats the previous accepted line (same level, tag and text) within a
 * second, so a spamming loop does not flood the event queue while periodic lines still pass.
 */
public class RedundantLogsFilter {
    private static final long REPEAT_WINDOW_MILLIS = 1000;

    private String lastLine = null;
    private long lastAcceptedTime = 0;

    /**
     * @return false when the line should be dropped
     */
    public boolean accept(String level, String tag, String text) {
        // Joining the parts into one string lets a single equals cover level, tag and text.
        String line = level + "/" + tag + ":" + text;
        long now = System.currentTimeMillis();
        // E.g. a line repeated every 100 ms passes at 0, 1000 and 2000 ms, because at 1000 the
        // difference is no longer below the window.
        if (line.equals(lastLine) && now - lastAcceptedTime < REPEAT_WINDOW_MILLIS) {
            return false;
        }
        lastLine = line;
        lastAcceptedTime = now;
        return true;
    }
}
