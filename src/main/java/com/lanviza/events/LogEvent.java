/*
 * Packs level, tag and text into the data map of event 13. The time set at construction is then
 * replaced by the line's own time, given either as seconds since session start or as epoch
 * milliseconds.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Event 13: one log line with its level, tag and text.
 */
public class LogEvent extends Event {

    /**
     * @param timeSec seconds since the session started
     */
    public LogEvent(double timeSec, String level, String tag, String text) {
        this(timeSec, level, tag, text, false);
    }

    /**
     * @param epochMillis the time of the line as epoch milliseconds
     */
    public LogEvent(long epochMillis, String level, String tag, String text) {
        this(secondsSinceSessionStart(epochMillis), level, tag, text, false);
    }

    LogEvent(double timeSec, String level, String tag, String text, boolean encrypted) {
        super(13, data(level, tag, text, encrypted));
        // Must come after super, which stamps the construction time; without it every line would
        // be timed when it was built instead of when it was logged.
        setEventTime(timeSec);
    }

    private static Map<String, Object> data(String level, String tag, String text, boolean encrypted) {
        // A capacity of 4 matches the most keys this map can hold.
        Map<String, Object> data = new HashMap<>(4);
        data.put("level", level);
        data.put("tag", tag);
        data.put("text", text);
        // For plain lines the "encrypted" key is left out rather than set to false.
        if (encrypted) {
            data.put("encrypted", true);
        }
        return data;
    }
}
