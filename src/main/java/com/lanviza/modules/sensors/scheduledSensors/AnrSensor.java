/*
 * pendingSince switches collect between two states. When nothing is pending, collect posts the
 * tick and stamps the time; while a tick is pending, it measures how long the main thread has gone
 * without running it. The reported flag is cleared only when a new tick is posted, so each stall
 * yields one event.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.StackTraceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Main-thread watchdog: each collect() checks that the no-op posted to the main looper by an
 * earlier collect() has run. When the main thread has been stuck for 5 s, one event with the
 * main thread's stack is queued and flushed, since the system may kill the app next.
 */
public class AnrSensor extends BaseSensor {
    private static final long ANR_THRESHOLD_MILLIS = 5000;

    private final AppStateProvider stateProvider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Uptime when the pending no-op was posted, 0 when none is pending.
     */
    private volatile long pendingSince = 0;
    private boolean reported = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread; clearing the time tells the next collect that the main
            // looper is responsive again.
            pendingSince = 0;
        }
    };

    public AnrSensor(final EventQueue eventQueue, final AppStateProvider stateProvider) {
        super(eventQueue);
        this.stateProvider = stateProvider;
    }

    @Override
    public void collect() {
        long now = SystemClock.uptimeMillis();
        // Read once, so the check and the duration below use the same value even if the tick
        // clears it meanwhile.
        long since = pendingSince;
        if (since == 0) {
            reported = false;
            pendingSince = now;
            mainHandler.post(tick);
            return;
        }

        // E.g. a tick posted at uptime 10000 and still pending at 15200 gives a 5200 ms stall,
        // which is reported. Later collects during the same stall are skipped.
        if (!reported && now - since >= ANR_THRESHOLD_MILLIS) {
            reported = true;
            Map<String, Object> data = new HashMap<String, Object>(3);
            data.put("duration", now - since);
            data.put("activity", stateProvider.getCurrentActivityName());
            data.put("stackTrace", StackTraceUtils.stackTraceToString(Looper.getMainLooper().getThread().getStackTrace()));
            getEventQueue().add(new Event(11, data));
            getEventQueue().flush();
        }
    }
}
