/*
 * Polls the free space on the data partition through StatFs. It queues an event when the free MiB
 * count differs from the last one queued, so the first collect always queues.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.os.Environment;
import android.os.StatFs;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues the free and total internal storage, in whole MiB, whenever the free MiB count
 * changes.
 */
public class DiskInfoSensor extends BaseSensor {
    private static final long MIB = 1024 * 1024;
    private long lastFree = -1;

    public DiskInfoSensor(final EventQueue eventQueue) {
        super(eventQueue);
    }

    @Override
    public void collect() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // Integer division truncates, so changes that stay within the same whole MiB queue
            // nothing.
            long free = statFs.getAvailableBytes() / MIB;
            if (free != lastFree) {
                lastFree = free;
                Map<String, Object> data = new HashMap<String, Object>(2);
                data.put("free", free);
                data.put("total", statFs.getTotalBytes() / MIB);
                getEventQueue().add(new Event(9, data));
            }
        } catch (Throwable ignored) {
        }
    }
}
