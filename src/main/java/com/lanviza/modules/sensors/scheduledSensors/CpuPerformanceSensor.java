/*
 * Derives CPU usage from the change in this process's utime+stime ticks between two collects,
 * divided by the elapsed time across all cores. The first collect only stores a baseline. Every
 * successful read moves the baseline, so each event covers the interval since the previous
 * collect.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues this process's CPU usage, in percent of all cores, whenever the whole percent changes.
 * It reads the process's own /proc/self/stat, which stays readable where /proc/stat is not
 * (Android 8 and later).
 */
public class CpuPerformanceSensor extends BaseSensor {
    /**
     * USER_HZ on Linux and Android: utime and stime count 10 ms ticks.
     */
    private static final long MILLIS_PER_TICK = 10;

    /**
     * At least 1, so the usage division never divides by zero cores.
     */
    private final int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
    private long lastTicks = -1;
    private long lastTime = 0;
    private int lastUsage = -1;

    public CpuPerformanceSensor(final EventQueue eventQueue) {
        super(eventQueue);
    }

    /**
     * utime plus stime, fields 14 and 15; the fields are counted after the ")" that ends the
     * command name, which may itself hold spaces.
     */
    private static long readProcessTicks() throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"));
        try {
            String line = reader.readLine();
            // lastIndexOf(')') + 2 skips the paren and the space after it, so fields[0] is field 3
            // and fields[11] and fields[12] are fields 14 and 15.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } finally {
            reader.close();
        }
    }

    @Override
    public void collect() {
        try {
            long ticks = readProcessTicks();
            // A monotonic clock in ms, so wall-clock changes do not skew the interval.
            long now = System.nanoTime() / 1000000;
            if (lastTicks >= 0 && now > lastTime) {
                // E.g. 50 ticks (500 ms of CPU) over 1000 ms on 4 cores gives 50*10*100 / 4000 =
                // 12 percent, after truncation; the result is capped at 100.
                int usage = (int) Math.min(100, (ticks - lastTicks) * MILLIS_PER_TICK * 100 / ((now - lastTime) * cores));
                if (usage != lastUsage) {
                    lastUsage = usage;
                    Map<String, Object> data = new HashMap<String, Object>(2);
                    data.put("usage", usage);
                    data.put("cores", cores);
                    getEventQueue().add(new Event(1, data));
                }
            }
            lastTicks = ticks;
            lastTime = now;
        } catch (Throwable ignored) {
            // /proc not readable
        }
    }
}
