/*
 * Samples this process's memory on each collect() call and enqueues an event only when total PSS,
 * shared dirty or private dirty memory changed since the last event. The process id is captured
 * once in the constructor and reused for every sample.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.app.ActivityManager;
import android.os.Debug;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class MemoryUsageSensor extends BaseSensor {
    private static final String PSS = "pss";
    private static final String SHARED = "shared";
    private static final String PRIVATE = "private";

    /**
     * Starting at -1 means the first sample that reports different totals always produces an
     * event.
     */
    private int lastPss = -1;
    private int lastShared = -1;
    private int lastPrivate = -1;

    private ActivityManager activityManager;
    /**
     * Holds only this process's id, so the result array's entry 0 is this process.
     */
    private int[] pids;

    public MemoryUsageSensor(final EventQueue eventQueue, final ActivityManager activityManager) {
        super(eventQueue);

        this.activityManager = activityManager;
        this.pids = new int[1];
        this.pids[0] = android.os.Process.myPid();
    }

    @Override
    public void collect() {
        try {
            final Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
            // A change in any one of the three totals is enough to emit all three.
            if (lastPss != memoryInfos[0].getTotalPss() ||
                    lastShared != memoryInfos[0].getTotalSharedDirty() ||
                    lastPrivate != memoryInfos[0].getTotalPrivateDirty()) {
                lastPss = memoryInfos[0].getTotalPss();
                lastShared = memoryInfos[0].getTotalSharedDirty();
                lastPrivate = memoryInfos[0].getTotalPrivateDirty();

                Map<String, Object> data = new HashMap<String, Object>(4);
                // Values are stored as Integers, in the kilobyte units Debug.MemoryInfo reports.
                data.put(PSS, lastPss);
                data.put(SHARED, lastShared);
                data.put(PRIVATE, lastPrivate);

                // Type code 2 marks this event.
                Event event = new Event(2, data);

                getEventQueue().add(event);
            }
        } catch (final Throwable e) {
            // Ignore
        }
    }
}
