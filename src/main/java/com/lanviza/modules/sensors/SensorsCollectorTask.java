/*
 * On each timer run, calls every registered sensor in list order. Muting skips whole runs but
 * keeps the sensors, so unmute resumes the same set; only removeAllSensors empties it.
 */
package com.lanviza.modules.sensors;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.modules.sensors.scheduledSensors.BaseSensor;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls every added sensor on each run unless muted. The list is copy-on-write because sensors
 * are added from the HTTP callback thread while run() is on the recorder timer.
 */
public class SensorsCollectorTask extends TimerTask {
    private final List<BaseSensor> sensors = new CopyOnWriteArrayList<>();
    /**
     * volatile so that mute and unmute called on other threads are seen by the next run on the
     * timer thread.
     */
    private volatile boolean muted = false;

    public void addSensor(BaseSensor sensor) {
        sensors.add(sensor);
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        muted = true;
    }

    public void removeAllSensors() {
        sensors.clear();
    }

    @Override
    public void run() {
        if (muted) {
            return;
        }
        // The loop walks a snapshot, so sensors added or cleared during a run take effect on the
        // next run.
        for (BaseSensor sensor : sensors) {
            // One failing sensor must not stop the others.
            try {
                sensor.collect();
            } catch (Throwable t) {
                Log.e(Config.TAG, "Sensor " + sensor.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    public void unmute() {
        muted = false;
    }
}
