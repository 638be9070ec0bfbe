/*
 * Records up to MAX_LOG_THROWABLE throwables per session as meta events on the session's event
 * queue, each marked with the developer source. Both onLogThrowable overloads route to a log
 * method: a string is stored as given and a Throwable as its flattened stack trace.
 * onStartNewSession resets the count.
 */
package com.lanviza.modules.logThrowable;

import android.content.Context;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.library.json.JSONObject;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.StackTraceUtils;

public class LogThrowable extends LifecycleCallbacks {
    private static final String SOURCE_TYPE_DEVELOPER = "developer";
    private static final String SOURCE_TYPE_LOGS = "logs";
    static final int MAX_LOG_THROWABLE = 5;
    private final AppStateProvider stateProvider;
    /**
     * Counts only events actually queued; calls made while the event queue is null are dropped
     * without using up a slot.
     */
    private int count = 0;

    private void log(String throwable) {
        // With the limit of 5, the sixth and later calls in a session do nothing until
        // onStartNewSession resets count.
        if (count < MAX_LOG_THROWABLE) {
            EventQueue eventQueue = stateProvider.getEventQueue();
            if (eventQueue != null) {
                JSONObject data = new JSONObject();
                data.put("throwable", throwable);
                data.put("source", SOURCE_TYPE_DEVELOPER);
                eventQueue.addMetaEvent(24, "data", data);
                count++;
            }
        }
    }

    public LogThrowable(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    private void log(Throwable throwable) {
        if (count < MAX_LOG_THROWABLE) {
            EventQueue eventQueue = stateProvider.getEventQueue();
            if (eventQueue != null) {
                JSONObject data = new JSONObject();
                data.put("throwable", StackTraceUtils.flattenStackTrace(throwable));
                data.put("source", SOURCE_TYPE_DEVELOPER);
                eventQueue.addMetaEvent(24, "data", data);
                count++;
            }
        }

    }

    @Override
    public void onLogThrowable(String throwable) {
        log(throwable);
    }

    @Override
    public void onLogThrowable(Throwable throwable) {
        log(throwable);
    }

    @Override
    public void onStartNewSession(Context context) {
        count = 0;
    }
}
