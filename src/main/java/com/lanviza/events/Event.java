/*
 * Holds an event's type, data map and time, and serializes them to JSON. The time is measured from
 * one static session start that all events share. Events built before setSessionStartTime is first
 * called are therefore measured from 0, which makes their times epoch seconds.
 */
package com.lanviza.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One recorded event: a type, optional data and its time in seconds since the session started.
 * It is sent as {"type":N,"time":seconds,"data":{...}}.
 */
public class Event {
    /**
     * Epoch milliseconds of the current session's start, set by LanviZaImpl.startNewSession.
     */
    private static volatile long sessionStartTime = 0;

    private final int type;
    private final Map<String, ?> data;
    /**
     * Not final, because subclasses that carry their own timestamp overwrite it after the
     * constructor has stamped the current time.
     */
    private double eventTime;

    public Event(int type) {
        this(type, null);
    }

    public Event(int type, Map<String, ?> data) {
        this.type = type;
        this.data = data;
        // The time is stamped when the event is built, not when it is sent.
        this.eventTime = secondsSinceSessionStart(System.currentTimeMillis());
    }

    public static void setSessionStartTime(long epochMillis) {
        sessionStartTime = epochMillis;
    }

    static double secondsSinceSessionStart(long epochMillis) {
        // Example: a start of 10000 ms and a line at 12500 ms give 2.5 s; times before the start
        // give negative values.
        return (epochMillis - sessionStartTime) / 1000.0;
    }

    public void setEventTime(double secondsSinceSessionStart) {
        this.eventTime = secondsSinceSessionStart;
    }

    /**
     * Data values that are JSON objects (e.g. ViewNode), maps or collections are nested as JSON.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("time", eventTime);
        if (data != null) {
            // With null data the "data" key is left out entirely.
            o.put("data", new JSONObject(data));
        }
        return o;
    }

    @Override
    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            // Falls back to a short text that still shows the type when the data cannot be
            // converted.
            return "Event " + type;
        }
    }
}
