/*
 * Base for polled sensors. It holds the event queue, fixed at construction, and leaves the reading
 * and the change detection to each collect.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.queue.EventQueue;

/**
 * A sensor polled by the SensorsCollectorTask about once a second; collect() queues an event when
 * its reading changed.
 */
public abstract class BaseSensor {
    private final EventQueue eventQueue;

    public BaseSensor(final EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    protected EventQueue getEventQueue() {
        return eventQueue;
    }

    public abstract void collect();
}
