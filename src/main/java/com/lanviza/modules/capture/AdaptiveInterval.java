package com.lanviza.modules.capture;

/**
 * AdaptiveInterval is to adapt the capture rate for the screen capture module to the UI thread's
 * responsiveness.
 */
public class AdaptiveInterval {
    /**
     * Capture times in milliseconds above this double the interval, below it halve it, and exactly
     * equal leaves it unchanged.
     */
    public static final long THRESHOLD = 150;
    public static final long MAX_INTERVAL = 16000 * 2; // longest allowed sleep interval - 32s
    private final long MIN_INTERVAL; // this should be something reasonable (e.g. 1sec.)

    private long interval;

    public AdaptiveInterval(long minInterval) {
        MIN_INTERVAL = minInterval;
        interval = minInterval;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Example with minInterval 1000: slow runs give 2000, 4000 and so on up to 32000; fast runs
     * halve back down, never below 1000.
     */
    public void updateInterval(long time) {
        if (time > THRESHOLD) {
            // Everything is slow, back off
            interval = Math.min(MAX_INTERVAL, 2 * interval); // Doubling interval.
        } else if (time < THRESHOLD) {
            // Everything seems fast, up the speed
            interval = Math.max(MIN_INTERVAL, interval / 2); // Halving interval.
        }
    }
}
