/*
 * Tracks the device's latest GPS position, accuracy and visible-satellite count, and on each
 * collect() call enqueues one event only when any of those four values differs from what was last
 * sent. onLocationChanged stores the position fields and, on its first successful call, registers
 * a GPS status listener that refreshes the satellite count. collect() compares the current fields
 * with the last-sent copies, updates the copies and builds the event map. The callbacks and
 * collect() share state only through these plain fields, and the satellite count stays 0 until at
 * least one location update has arrived.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class GpsLocationSensor extends BaseSensor {
    private static final String LAT = "lat";
    private static final String LONG = "long";
    private static final String ACCURACY = "accuracy";
    private static final String SAT_COUNT = "satCount";

    /**
     * Passed back into getGpsStatus so the manager can refill the same object; the first call
     * passes null and gets a new one.
     */
    private GpsStatus gpsStatus = null;
    private LocationManager locationManager;

    private double latitude = 0;
    private double longitude = 0;
    private float accuracy = 0;
    private int satCount = 0;

    /**
     * The last-sent values start at 0, the same as the current values, so collect() sends nothing
     * until some reading moves away from 0.
     */
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    private float lastAccuracy = 0;
    private int lastSatCount = 0;

    /**
     * Guards against registering the status listener more than once.
     */
    private boolean gpsStatusListenerInitialized = false;

    public GpsLocationSensor(final EventQueue eventQueue, final LocationManager locationManager) {
        super(eventQueue);
        this.locationManager = locationManager;
    }

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        // GpsStatus exposes satellites only as an Iterable, so the count comes from walking it.
        private int countSatellites(Iterable<GpsSatellite> satellites) {
            int count = 0;

            for (GpsSatellite sat : satellites) {
                count++;
            }

            return count;
        }

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                // Only satellite-status events refresh the count; start, stop and first-fix events
                // fall through unhandled.
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    try {
                        gpsStatus = locationManager.getGpsStatus(gpsStatus);
                        satCount = countSatellites(gpsStatus.getSatellites());
                    } catch (Exception e) {}
                    break;
            }
        }
    };

    private void initializeGpsStatusListener() {
        if (!gpsStatusListenerInitialized) {
            locationManager.addGpsStatusListener(gpsStatusListener);
            gpsStatusListenerInitialized = true;
        }
    }

    /**
     * Set by the first failure and never cleared, so only that first exception is logged.
     */
    private boolean exceptionFloodProtection = false;

    public void onLocationChanged(Location location) {
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // A location without an accuracy estimate is recorded as accuracy 0.
            accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
            // Registration waits for the first location update, and is skipped if reading the
            // location throws.
            initializeGpsStatusListener();
        } catch (Exception e) {
            if (!exceptionFloodProtection) {
                Log.e(Config.TAG, "Error in onLocationChange", e);
                exceptionFloodProtection = true;
            }
        }
    }

    @Override
    public void collect() {
        boolean changed = false;

        // Every field is checked and copied, even after one change is found, so all last values
        // match what is sent. For example, if only satCount goes from 5 to 7, the event still
        // carries the unchanged position with satCount 7.0.
        if (lastLatitude != latitude) {
            lastLatitude = latitude;
            changed = true;
        }

        if (lastLongitude != longitude) {
            lastLongitude = longitude;
            changed = true;
        }

        if (lastAccuracy != accuracy) {
            lastAccuracy = accuracy;
            changed = true;
        }

        if (lastSatCount != satCount) {
            lastSatCount = satCount;
            changed = true;
        }

        if (changed) {
            Map<String, Object> data = new HashMap<String, Object>(4);
            data.put(LAT, lastLatitude);
            data.put(LONG, lastLongitude);
            // Accuracy and satellite count are cast so all four map values are Doubles.
            data.put(ACCURACY, (double) lastAccuracy);
            data.put(SAT_COUNT, (double) lastSatCount);

            // Type code 6 marks this event.
            Event e = new Event(6, data);
            getEventQueue().add(e);
        }
    }
}
